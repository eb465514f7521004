/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.fenlaro.piano.stars;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.fenlaro.piano.stars.permission.C2D_MESSAGE";
    }
}
