/*
 * Resolves World.getMinHeight once by reflection so that minHeight also works on server APIs
 * without it.
 */
package fyi.coolapps.uncast;

import java.lang.reflect.Method;

import org.bukkit.World;

/**
 * The seam for one API that older servers lack.
 */
final class Compat {

    private Compat() {
    }

    /**
     * Null when the method is absent; minHeight then, and on any invoke failure, returns 0.
     */
    private static final Method MIN_HEIGHT =
            method(World.class, "getMinHeight");

    /** The lowest y of the world, or 0 where the API has no getMinHeight. */
    static int minHeight(World world) {
        if (MIN_HEIGHT != null) {
            try {
                return ((Number) MIN_HEIGHT.invoke(world)).intValue();
            } catch (Throwable ignored) {
            }
        }
        return 0;
    }

    // ------------------------------------------------------------------ //

    private static Method method(Class<?> owner, String name, Class<?>... params) {
        try {
            return owner.getMethod(name, params);
        } catch (NoSuchMethodException | SecurityException ex) {
            return null;
        }
    }

}
