/*
 * Both answers come from CollectionUtils.isDebuggable, so isProductionMode is always its opposite
 * and the two never agree.
 */
package util;

import app.util2.CollectionUtils;

/**
 * The build mode: a debuggable build is a debug build, any other runs in production mode.
 */
public final class GameLibrary {

    private GameLibrary() {
    }

    public static boolean isDebugBuild() {
        return CollectionUtils.isDebuggable();
    }

    public static boolean isProductionMode() {
        return !isDebugBuild();
    }
}
