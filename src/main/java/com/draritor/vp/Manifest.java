package com.draritor.vp;

public final class Manifest {
    /**
     * Holds permission name constants as static strings, so they can be referenced without an
     * instance.
     */
    public static final class permission {
        /**
         * The name of the permission.
         */
        public static final String C2D_MESSAGE = "com.draritor.gcm.permission.C2D_MESSAGE";
    }
}
