package com.wellario.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects kept for the app that is running.
 */
public class JObjectUtil {
    private static final Map<String, Object> objects = new HashMap<String, Object>();

    /** Empties what is kept for the app that ran before. */
    public static void clean() {
        // Everything kept is dropped; the map is shared by the whole process.
        objects.clear();
    }
}
