package com.gallavio.androidsync;

/**
 * Custom permission names declared by the application.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission required to receive C2D_MESSAGE broadcast from the Google GCM Service.
     */
    public static final java.lang.String C2D_MESSAGE="com.telus.cloudapp.permission.C2D_MESSAGE";
  }
}
