/*
 * Holds this app's custom permission name strings, each one prefixed with the package name.
 */
package com.ralvavan.dp.mykiosk;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.ralvavan.dp.mykiosk.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.ralvavan.dp.mykiosk.permission.MAPS_RECEIVE";
  }
}
