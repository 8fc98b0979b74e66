/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.quarirex.sunsilkdiary;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.quarirex.sunsilkdiary.permission.C2D_MESSAGE";
    }
}
