// Stand-in of the Google Maps API class com.google.android.gms.maps.model.LatLngBounds (with its Builder).
package com.google.android.gms.maps.model;

/**
 * Has no equals, unlike the real LatLngBounds, which compares southwest and northeast.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /** southwest.longitude may be greater than northeast.longitude: the box then crosses the 180th meridian. */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && ContieneLongitud(southwest.longitude, northeast.longitude, point.longitude);
    }

    static boolean ContieneLongitud(double dOeste, double dEste, double dLongitud) {
        if (dOeste <= dEste) {
            return dOeste <= dLongitud && dLongitud <= dEste;
        }
        return dOeste <= dLongitud || dLongitud <= dEste;
    }

    public static final class Builder {
        private double dSur = Double.POSITIVE_INFINITY, dNorte = Double.NEGATIVE_INFINITY;
        private double dOeste = Double.NaN, dEste = Double.NaN;

        public Builder() {
        }

        /** Widens the box the least way, east or west (east on a tie), so the point is inside. */
        public Builder include(LatLng point) {
            dSur = Math.min(dSur, point.latitude);
            dNorte = Math.max(dNorte, point.latitude);
            double dLng = point.longitude;
            if (Double.isNaN(dOeste)) {
                dOeste = dLng;
                dEste = dLng;
            } else if (!ContieneLongitud(dOeste, dEste, dLng)) {
                double dHaciaOeste = ((dOeste - dLng) % 360 + 360) % 360;
                double dHaciaEste = ((dLng - dEste) % 360 + 360) % 360;
                if (dHaciaOeste < dHaciaEste) {
                    dOeste = dLng;
                } else {
                    dEste = dLng;
                }
            }
            return this;
        }

        /** Throws IllegalStateException when no point was included. */
        public LatLngBounds build() {
            if (Double.isNaN(dOeste)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(dSur, dOeste), new LatLng(dNorte, dEste));
        }
    }
}
