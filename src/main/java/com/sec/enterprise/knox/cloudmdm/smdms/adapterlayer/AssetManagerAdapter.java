package com.sec.enterprise.knox.cloudmdm.smdms.adapterlayer;

import android.content.res.AssetManager;

/**
 * A utility class for Asset Manager.
 *
 */
public class AssetManagerAdapter {

    /**
     * Gets an instance of the asset manager.
     *
     * @return an instance of the asset manager.
     */
    public static AssetManager getAssetManager() {
        // Each call builds a new AssetManager. Nothing is cached or shared between callers.
        return new AssetManager();
    }

    /**
     * Adds an asset path to a specified object.
     *
     * @param am the specified object.
     * @param path a path to add.
     *
     * @return the value returned by the asset manager for the added path.
     */
    public static int addAssetPath(AssetManager am, String path) {
        // The platform result is passed back unchanged, and callers interpret it. am must be
        // non-null.
        return am.addAssetPath(path);
    }
}
