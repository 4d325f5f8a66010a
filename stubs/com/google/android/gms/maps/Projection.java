// Stand-in of the Google Maps API class com.google.android.gms.maps.Projection: a snapshot of the camera, in Web Mercator with 256 dp tiles.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final LatLng oTarget;
    private final int iAncho, iAlto;
    private final double dAnchoMundo; // width of the whole world in px at this zoom

    /**
     * Takes no bearing or tilt, unlike the real Projection, which follows a rotated or tilted
     * camera.
     */
    Projection(LatLng oTarget, float fZoom, int iAncho, int iAlto, float fDensidad) {
        this.oTarget = oTarget;
        this.iAncho = iAncho;
        this.iAlto = iAlto;
        this.dAnchoMundo = AnchoMundo(fZoom, fDensidad);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = MundoX(location.longitude) - MundoX(oTarget.longitude);
        if (dx < -0.5) dx += 1;
        if (dx >= 0.5) dx -= 1;
        double dy = MundoY(location.latitude) - MundoY(oTarget.latitude);
        return new Point((int) Math.round(iAncho / 2.0 + dx * dAnchoMundo), (int) Math.round(iAlto / 2.0 + dy * dAnchoMundo));
    }

    public LatLng fromScreenLocation(Point point) {
        double fx = MundoX(oTarget.longitude) + (point.x - iAncho / 2.0) / dAnchoMundo;
        double fy = MundoY(oTarget.latitude) + (point.y - iAlto / 2.0) / dAnchoMundo;
        return new LatLng(LatitudDeY(fy), fx * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        double dNorte = fromScreenLocation(new Point(0, 0)).latitude;
        double dSur = fromScreenLocation(new Point(0, iAlto)).latitude;
        double dOeste, dEste;
        if (iAncho >= dAnchoMundo) {
            dOeste = -180;
            dEste = Math.nextDown(180.0);
        } else {
            dOeste = fromScreenLocation(new Point(0, 0)).longitude;
            dEste = fromScreenLocation(new Point(iAncho, 0)).longitude;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(dSur, dOeste), new LatLng(dNorte, dEste)));
    }

    static double AnchoMundo(float fZoom, float fDensidad) {
        return 256.0 * fDensidad * Math.pow(2, fZoom);
    }

    /** Longitude as a fraction of the world width, 0 at -180. */
    static double MundoX(double dLongitud) {
        return (dLongitud + 180) / 360;
    }

    /** Latitude as a fraction of the world height, 0 at the top (about 85.05 N). */
    static double MundoY(double dLatitud) {
        double s = Math.sin(Math.toRadians(dLatitud));
        s = Math.min(Math.max(s, -0.9999), 0.9999);
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double LatitudDeY(double fy) {
        fy = Math.min(Math.max(fy, 0), 1);
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * fy))));
    }
}
