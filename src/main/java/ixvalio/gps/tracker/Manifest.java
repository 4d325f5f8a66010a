/*
 * Holds two custom permission names as string constants, each prefixed with the app package name.
 */
package ixvalio.gps.tracker;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "ixvalio.gps.tracker.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "ixvalio.gps.tracker.permission.MAPS_RECEIVE";
  }
}
