package net.brivofen.ultimatebankingsystem.api;

import java.util.UUID;

/** Stand-in for UBS's server API. */
public interface UltimateBankingApi {
    boolean isServerAvailable();

    String resolvePlaceholder(UUID playerId, String token);
}
