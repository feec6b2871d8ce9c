package de.do1900.persistence.data;

import java.io.Serializable;

/**
 * The information of an image of a location. Travels in request and reply Bundles as a
 * Serializable.
 */
public class ImageInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
