/*
 * Holds a single permission-name string constant under a nested permission class.
 */
package com.evbedor.anfang;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE =
                "com.evbedor.anfang.permission.JPUSH_MESSAGE";
    }
}
