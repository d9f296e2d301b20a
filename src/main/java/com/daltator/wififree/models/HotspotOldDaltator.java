/*
 * Hotspot record that is both a map GeoPoint, stored as whole microdegrees, and a holder of double
 * coordinates, a cached LatLng and descriptive fields with plain getters and setters. The
 * two-argument constructor sets all three coordinate forms at once. The no-argument one leaves
 * them at 0 and latLng null until getLatLng builds it.
 */
package com.daltator.wififree.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;

public class HotspotOldDaltator extends GeoPoint {

    public static final int TYPE_DALTATOR = 0;
    public static final int TYPE_ROAMING = 1;
    public static final int TYPE_OFF_WIFI = 2;
    public static final int TYPE_DEFAULT_NETWORK = 3;

    // ATTRIBUTES
    private int type = TYPE_OFF_WIFI;
    private String id;
    private String nasName;
    private String locale;
    private String location_Address;
    private String hostname;
    private int roaming;
    private double distance;
    private double latitude;
    private double longitude;
    private LatLng latLng;
    private String SSID;
    private boolean active;
    private int daysAgo;
    private float rating;
    private String coordenadas;
    private String description;

    public HotspotOldDaltator() {
    	super(0,0);
    }
    
    public HotspotOldDaltator(double lat, double lng) {
    	// Scales degrees by 1E6 and casts, which truncates toward zero: 2.5 becomes 2500000 and
    	// -0.1234567 becomes -123456.
    	super((int)(lat*1E6), (int)(lng*1E6));
		this.latitude = lat;
		this.longitude = lng;
		// Built from the double fields, not from the truncated GeoPoint values.
		this.latLng = new LatLng(getLatitude(), getLongitude());
	}

	public String getNasName() {
        return nasName;
    }

    public String getId() {
        return id;
    }

    /**
     * Joins type and id with a dash: type 1 and id "42" give "1-42", and a null id gives "1-null".
     */
    public String getIdAndType() {
        return type + "-" + id;
    }

	public void setId(String id) {
		this.id = id;
	}

	public String getLocationAddress() {
        return location_Address;
    }

    public void setLocationAddress(String locationAddress) {
        this.location_Address = locationAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        // Changes only this double; the GeoPoint microdegrees and any LatLng already cached by
        // getLatLng keep the old position.
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        // As with setLatitude, the GeoPoint values and the cached LatLng are not updated.
        this.longitude = longitude;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String sSID) {
        SSID = sSID;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getDaysAgo() {
        return daysAgo;
    }

    public void setDaysAgo(int daysAgo) {
        this.daysAgo = daysAgo;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getCoordenadas() {
        return coordenadas;
    }

    public void setCoordenadas(String coordenadas) {
        this.coordenadas = coordenadas;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getRoaming() {
        return roaming;
    }

    public void setRoaming(int roaming) {
        this.roaming = roaming;
    }

    public void setNasName(String nasName) {
        this.nasName = nasName;
    }

    public LatLng getLatLng(){
    	// Builds the LatLng on first use and returns that same instance afterwards.
    	if (this.latLng == null)
    		this.latLng = new LatLng(this.getLatitude(), this.getLongitude());
    	return this.latLng;
    }

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
}
