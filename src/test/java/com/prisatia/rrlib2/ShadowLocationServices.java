/*
 * Robolectric replaces LocationServices' two client factories with dynamic proxies, so a test
 * drives location by hand. The fused client's proxy and deliver() share the static lastFix and
 * callbacks: after deliver(), getLastLocation yields that fix and each registered LocationCallback
 * receives it. Because the state is static, it outlives an activity; the @Resetter method clears
 * it between tests, which Robolectric does for a registered shadow. The settings proxy answers
 * every call as success.
 */
package com.prisatia.rrlib2;

import android.app.Activity;
import android.location.Location;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test-side stand-in for the device's fused location service, as Play services would run it: the
 * newest fix answers last-location lookups, each new fix goes to the callbacks that live-update
 * requests registered, and the location settings are on.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {
    /**
     * Null until the first deliver(), so getLastLocation() then completes with a null result, as
     * for a device with no known fix.
     */
    private static Location lastFix;
    private static final List<LocationCallback> callbacks = new ArrayList<>();

    @Resetter
    public static void reset() {
        lastFix = null;
        callbacks.clear();
    }

    /** A new fix from the device: it becomes the last location and reaches every live-update callback. */
    public static void deliver(double lat, double lng) {
        lastFix = new Location("fused");
        lastFix.setLatitude(lat);
        lastFix.setLongitude(lng);
        // The loop runs over a copy, so a callback may call removeLocationUpdates inside
        // onLocationResult without a ConcurrentModificationException on the shared list.
        for (LocationCallback callback : new ArrayList<>(callbacks)) {
            callback.onLocationResult(LocationResult.create(Collections.singletonList(lastFix)));
        }
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(ShadowLocationServices.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    // The proxy dispatches by method name alone, so every overload of a handled
                    // name takes the same branch. Any other method throws, which makes an
                    // unexpected call visible in a test.
                    switch (method.getName()) {
                        case "getLastLocation":
                            return Tasks.forResult(lastFix);
                        case "requestLocationUpdates":
                            // Whatever overload is used, its second argument must be the
                            // LocationCallback; a callback registered twice is stored twice.
                            callbacks.add((LocationCallback) args[1]);
                            return Tasks.forResult(null);
                        case "removeLocationUpdates":
                            // List.remove drops only the first equal entry, so one removal leaves
                            // a second registration of the same callback in place.
                            callbacks.remove(args[0]);
                            return Tasks.forResult(null);
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) {
        // Every SettingsClient method, whatever its name or arguments, gets the same completed
        // task carrying a RESULT_SUCCESS response.
        return (SettingsClient) Proxy.newProxyInstance(ShadowLocationServices.class.getClassLoader(),
                new Class<?>[] {SettingsClient.class},
                (proxy, method, args) -> Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null))));
    }
}
