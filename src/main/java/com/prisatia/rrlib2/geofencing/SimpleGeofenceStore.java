package com.prisatia.rrlib2.geofencing;

/**
 * Storage for geofences; MainGeo holds a field of this type and keeps nothing in it.
 */
public class SimpleGeofenceStore {
}
