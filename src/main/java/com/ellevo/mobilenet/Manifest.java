/*
 * Exposes one custom permission name as a string constant.
 */
package com.ellevo.mobilenet;

public final class Manifest {
    public static final class permission {
        /**
         * A compile-time constant, so callers inline this value when compiled.
         */
        public static final String MAPS_RECEIVE="com.ellevo.mobilenet.permission.MAPS_RECEIVE";
    }
}
