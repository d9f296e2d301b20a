package com.daltator.wififree.models;

import com.google.android.gms.maps.model.LatLng;

/**
 * The unified hotspot shown on the map and in the list, whatever service it came from. Two
 * hotspots are equal when they share type and id (see getIdAndType).
 */
public class Hotspot {

    /** 0 daltator, 1 roaming, 2 off, 3 default network. A new hotspot starts as off. */
    private int type = 2;
    private String id;
    private String ssid;
    private String address;
    private String nasName;
    private String locale;
    private String hostname;
    private String coordenadas;
    private String description;
    private boolean active;
    private float rating;
    private int roaming;
    private double distance;
    private double latitude;
    private double longitude;
    private LatLng latLng;

    public Hotspot(double lat, double lng) {
        this.latitude = lat;
        this.longitude = lng;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Type 1 with id "42" gives "1-42", so equal ids of different types stay distinct.
     */
    public String getIdAndType() {
        return type + "-" + id;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
        this.latLng = null;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
        this.latLng = null;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setNasName(String nasName) {
        this.nasName = nasName;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setCoordenadas(String coordenadas) {
        this.coordenadas = coordenadas;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setRoaming(int roaming) {
        this.roaming = roaming;
    }

    /**
     * Built from the current coordinates on first use after they change.
     */
    public LatLng getLatLng() {
        if (latLng == null)
            latLng = new LatLng(latitude, longitude);
        return latLng;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Hotspot && getIdAndType().equals(((Hotspot) o).getIdAndType());
    }

    @Override
    public int hashCode() {
        return getIdAndType().hashCode();
    }
}
