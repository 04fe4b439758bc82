/*
 * Declares the string name of the app's REMOTE_API permission.
 */
package com.zenratra.vpn;

public final class Manifest {
    public static final class permission {
        public static final String REMOTE_API="com.zenratra.vpn.REMOTE_API";
    }
}
