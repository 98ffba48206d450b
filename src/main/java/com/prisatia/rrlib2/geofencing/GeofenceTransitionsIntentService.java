/*
 * Handles the geofence events Play services delivers and acts only on entries; errors and any
 * other transition are dropped. For each geofence entered, it makes one RRNotificationsActBeacon
 * call with the geofence's request id, the saved MIXAPP key and today's date.
 */
package com.prisatia.rrlib2.geofencing;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.prisatia.rrlib2.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives the geofence transitions Play services reports. On entering a geofence it asks the
 * server for that location's message, which RRNotificationsActBeacon shows.
 */
public class GeofenceTransitionsIntentService extends IntentService {
    private static final String TAG = "GeofenceTransitionsIS";

    public GeofenceTransitionsIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent == null || geofencingEvent.hasError()) {
            Log.e(TAG, "Geofencing error");
            return;
        }
        if (geofencingEvent.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER) {
            return;
        }
        // Empty when nothing is saved under MIXAPP.
        String appMix = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), 0)
                .getString(Constants.StringConstant.MYINFORMATION_MIXAPP.value(), "");
        // A single date, written as eight digits of year, month and day in the default time zone,
        // serves every geofence in this event.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The request id is the one given when the geofence was built, such as SimpleGeofence's
        // geofeneId.
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            new RRNotificationsActBeacon().doACTBEACONNotification(geofence.getRequestId(),
                    getApplicationContext(), appMix, "", today);
        }
    }
}
