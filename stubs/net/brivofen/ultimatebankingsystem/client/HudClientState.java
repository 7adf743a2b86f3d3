package net.brivofen.ultimatebankingsystem.client;

import net.brivofen.ultimatebankingsystem.api.UltimateBankingApiProvider;
import net.minecraft.client.Minecraft;

/** Stand-in for UBS's HUD state: the signed-in user's primary balance as the HUD prints it. */
public final class HudClientState {
    private HudClientState() {
    }

    public static String getBalanceText() {
        return UltimateBankingApiProvider.primaryBalance(Minecraft.getInstance().getUser().getProfileId());
    }
}
