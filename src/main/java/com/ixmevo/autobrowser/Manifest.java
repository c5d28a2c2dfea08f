/*
 * Declares the UPDATE_DEVICE_STATS permission name as a nested string constant.
 */
package com.ixmevo.autobrowser;

public final class Manifest {

    public static final class permission {
        public static final String UPDATE_DEVICE_STATS = "android.permission.UPDATE_DEVICE_STATS";
    }
}
