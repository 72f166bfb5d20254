/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package com.telrinia.ooredoo.android.eztoken;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.telrinia.ooredoo.android.eztoken.permission.C2D_MESSAGE";
        public static final String EzTokenpermission="com.telrinia.ooredoo.android.eztoken.receiver.EzTokenpermission";
    }
}
