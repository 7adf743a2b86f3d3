package net.minecraft.client;

import java.util.UUID;

/** Stand-in for the game's signed-in user. */
public class User {
    private final String name;
    private final UUID profileId;

    /**
     * This stub's User holds only a name and an id, unlike the game's User, which also carries an
     * access token.
     */
    public User(String name, UUID profileId) {
        this.name = name;
        this.profileId = profileId;
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return profileId;
    }
}
