/*
 * Drives geofencing end to end under Robolectric. Homer starts MainGeo, which asks for fine
 * location permission. MainGeo then reads the merchant's locations from the test server and keeps
 * one geofence per placed location, plus a PendingIntent for transitions. The test sends that
 * PendingIntent an enter transition as Google Play services would, runs the transition service on
 * the delivered intent, and checks the single notification and the server log. MainGeo's private
 * fields are read through reflection, and Play services availability is forced through a static
 * shadow field that is reset after each test.
 */
package com.prisatia.rrlib2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.Geofence;
import com.prisatia.rrlib2.geofencing.GeofenceTransitionsIntentService;
import com.prisatia.rrlib2.geofencing.MainGeo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 15: geofences registered from the merchant's locations, and their messages shown on entry. */
public class GeofenceTest extends AppTest {
    /**
     * Member app key used both to log in and to match the server's log line for the message
     * request.
     */
    private static final String APP_KEY = "9f0bb939ff76d1c10f283793afbb0f76";
    /**
     * Extra key under which the transition type travels in the intent; the delivered intent is
     * checked to still carry it.
     */
    private static final String TRANSITION = "com.google.android.location.intent.extra.transition";

    @After
    public void resetPlayServices() {
        // The availability field is static, so without this reset a SUCCESS set by one test would
        // carry into later tests.
        ShadowGoogleApiAvailability.availability = ConnectionResult.SERVICE_INVALID;
    }

    /** A private field of the MainGeo singleton, set to null first when asked. */
    @SuppressWarnings("unchecked")
    private static <T> T mainGeo(String name, boolean clear) {
        try {
            // The field is looked up by name, so a renamed field fails the test with an
            // AssertionError instead of a checked exception.
            Field f = MainGeo.class.getDeclaredField(name);
            f.setAccessible(true);
            // Clearing happens before the read, so a clear request always returns null.
            if (clear) {
                f.set(MainGeo.getInstance(), null);
            }
            return (T) f.get(MainGeo.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** One triggering geofence, as Play services puts it in the transition intent. */
    private static byte[] marshalled(Geofence geofence) {
        // The geofence is written through its Parcelable form and marshalled to bytes, the shape
        // of each entry in the geofence list extra.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    @Test
    public void homerRegistersTheLocationsAndEnteringOneShowsItsMessage() throws Exception {
        // MainGeo is a singleton, so a list kept from an earlier test would satisfy the waits
        // below without this clear.
        mainGeo("mGeofenceList", true);
        // The server formats its replies, and a location with no latitude is skipped alone.
        server.indented = true;
        // Copies the first location as GL150 with an empty latitude and inserts it at index 1,
        // between GL100 and GL200. The two-geofence result below then shows that only that
        // location was dropped.
        Map<String, String> unplaced = new HashMap<>(server.geoLocations.get(0));
        unplaced.put("id", "GL150");
        unplaced.put("lat", "");
        server.geoLocations.add(1, unplaced);
        ShadowGoogleApiAvailability.availability = ConnectionResult.SUCCESS;
        Homer homer = Robolectric.buildActivity(Homer.class).setup().get();
        // Without the permission MainGeo asks for it; Homer starts it again once granted.
        waitFor(() -> shadowOf(homer).getLastRequestedPermission() != null
                && shadowOf(homer).getLastRequestedPermission().requestCode == 34);
        ShadowActivity.PermissionsRequest asked = shadowOf(homer).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // No geofences are built before the permission is granted.
        assertNull(mainGeo("mGeofenceList", false));
        // The grant is recorded in the shadow first, so the callback below sees the permission as
        // held when it starts MainGeo again.
        shadowOf(homer.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        homer.onRequestPermissionsResult(34, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // The list fills only after the server replies, so the test polls until it has entries.
        waitFor(() -> {
            List<?> list = mainGeo("mGeofenceList", false);
            return list != null && !list.isEmpty();
        });
        List<Geofence> geofences = mainGeo("mGeofenceList", false);
        assertEquals(2, geofences.size());
        assertEquals("GL100", geofences.get(0).getRequestId());
        assertEquals(39.781721, geofences.get(0).getLatitude(), 1e-6);
        assertEquals(-89.650148, geofences.get(0).getLongitude(), 1e-6);
        assertEquals("GL200", geofences.get(1).getRequestId());
        // The 150 radius and enter-only transition come from GL200's server data; GL100's
        // coordinates are compared to six decimals.
        assertEquals(150f, geofences.get(1).getRadius(), 0f);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, geofences.get(1).getTransitionTypes());

        // Play services reports entering an unknown location and GL100 through the registered PendingIntent.
        logIn(APP_KEY, "3e711345073418d53f54aec8e1139675");
        // The first trigger is GL999, unknown to the server but built with the same settings; the
        // second is the registered GL100 itself.
        ArrayList<byte[]> triggering = new ArrayList<>();
        triggering.add(marshalled(new Geofence.Builder().setRequestId("GL999").setCircularRegion(39.78, -89.65, 150)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()));
        triggering.add(marshalled(geofences.get(0)));
        // Earlier started services are cleared, so the next one read is the service this
        // PendingIntent starts.
        shadowOf(homer.getApplication()).clearStartedServices();
        PendingIntent registered = mainGeo("mGeofencePendingIntent", false);
        // Sending with a fill-in intent merges the transition extras into the registered intent
        // before the service is started.
        registered.send(context, 0, new Intent()
                .putExtra(TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", triggering));
        Intent delivered = shadowOf(homer.getApplication()).getNextStartedService();
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, delivered.getIntExtra(TRANSITION, -1));
        // Robolectric does not run a started service by itself, so the service is built from the
        // delivered intent and handed that intent directly.
        Robolectric.buildService(GeofenceTransitionsIntentService.class, delivered).create().get().onStartCommand(delivered, 0, 1);

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // The unknown location was asked first (one request at a time), and posted nothing.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The notification text must be GL100's message from the server's location data.
        assertEquals(server.geoLocations.get(0).get("message"), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The expected log line carries the local date in yyyyMMdd form, taken when the test runs.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue(server.log.contains("GETActBcnMessage: location GL100 for member key '" + APP_KEY + "' on " + today));
    }
}
