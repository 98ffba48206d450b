/*
 * Receives the fused provider's last known location and stores its latitude and longitude on the
 * MEvisit screen with locSource 2, or starts location updates there when none is cached.
 */
package com.prisatia.rrlib2;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

class MEvisitLastLocationListener implements OnSuccessListener<Location> {
    final MEvisit evisit;

    MEvisitLastLocationListener(final MEvisit evisit) {
        this.evisit = evisit;
    }

    @Override
    public void onSuccess(Location location) {
        if (location != null) {
            evisit.mcurrent_lat = location.getLatitude();
            evisit.mcurrent_long = location.getLongitude();
            evisit.locSource = 2;
        } else {
            evisit.createLocationListener();
        }
    }
}
