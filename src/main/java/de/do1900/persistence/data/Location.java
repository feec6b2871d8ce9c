/*
 * Holds one stored location as plain fields with a getter and setter for each, and is Serializable
 * so it can be put into a Bundle. Until a setter runs, the id and category id are 0, the
 * coordinates are 0.0 and the city is null.
 */
package de.do1900.persistence.data;

import java.io.Serializable;

/**
 * A stored location. Travels in request and reply Bundles as a Serializable.
 */
public class Location implements Serializable {

	/**
	 * The serial version is fixed, so a serialized Location stays readable on the other side as
	 * long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private String city;
	private double latitude;
	private double longitude;
	private long categoryId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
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

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}
}
