/*
 * Holds one geofence's fixed settings and turns them into a Play services Geofence on request;
 * each call to toGeofence builds a new Geofence from the same values.
 */
package com.prisatia.rrlib2.geofencing;

import com.google.android.gms.location.Geofence;

/**
 * One geofence around a business location, turned into a Play services Geofence.
 */
public class SimpleGeofence {
    private final String mId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final long mExpirationDuration;
    private final int mTransitionType;

    /**
     * radius is in metres and expiration in milliseconds, with Geofence.NEVER_EXPIRE for none.
     * transition is a bit mask of Geofence transition types, such as ENTER | EXIT.
     */
    public SimpleGeofence(String geofenceId, double latitude, double longitude, float radius,
                          long expiration, int transition) {
        mId = geofenceId;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mExpirationDuration = expiration;
        mTransitionType = transition;
    }

    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(mId)
                .setTransitionTypes(mTransitionType)
                .setCircularRegion(mLatitude, mLongitude, mRadius)
                .setExpirationDuration(mExpirationDuration)
                .build();
    }
}
