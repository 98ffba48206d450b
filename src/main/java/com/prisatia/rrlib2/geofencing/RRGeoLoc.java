/*
 * Plain mutable holder for one location's latitude, longitude, radius and id.
 */
package com.prisatia.rrlib2.geofencing;

public class RRGeoLoc {

    public double geoLat = 0;
    public double geoLong = 0;
    public float geoRange = 0;
    public String geoLocID = "0000";


}
