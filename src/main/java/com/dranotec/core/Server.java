package com.dranotec.core;

/**
 * The game's hook into the engine's storage: it brings settings and save data up to the current
 * version, builds game objects from data files the engine does not know, and names the update
 * server.
 */
public abstract class Server {
    /**
     * The update server. A setting (system property star_reaction.update_url); by default it
     * points at this machine.
     */
    public static String baseUrl = System.getProperty("star_reaction.update_url", "http://localhost:8080/star_reaction/");

    /** The folder of the user's files, relative to the working directory or absolute. */
    public static String userPath = "";

    /** The version the data is brought up to. */
    public float currentVersion = 0;

    /**
     * Brings Core.settings up to date.
     *
     * @return true when they were already current; otherwise it is called again.
     */
    public abstract boolean upgradeGlobalData();

    /**
     * Brings save data up to date.
     *
     * @return true when it was already current; otherwise it is called again.
     */
    public abstract boolean upgradeSaveData(Entity2 saveData);

    /**
     * Builds the game object a data file describes.
     *
     * @return The object, or null if the header is not the game's.
     */
    public abstract Entity2 createScreen(String data);

    /**
     * @return A loader of the game's own, or null for the engine's.
     */
    public abstract Assets createLoader();
}
