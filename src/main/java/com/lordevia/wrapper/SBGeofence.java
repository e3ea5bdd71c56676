/*
 * Holds a named circular area: a centre latitude and longitude and a radius, all doubles that read
 * 0 until set. None of the setters checks range or units.
 */
package com.lordevia.wrapper;

public class SBGeofence {

    private String name;
    private double latitude;
    private double longitude;
    private double radius;

    public SBGeofence() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
