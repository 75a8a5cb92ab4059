/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package net.telrerio.android;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "net.telrerio.android.permission.C2D_MESSAGE";
    }
}
