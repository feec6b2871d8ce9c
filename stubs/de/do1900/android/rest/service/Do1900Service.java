/*
 * Stand-in for the back end's service, which can't be had here. Test code only, outside the
 * library's jar: it answers every request of APIServiceConnection from an in-memory store, as the
 * service's message protocol says. It never times out.
 */
package de.do1900.android.rest.service;

import static de.do1900.rest.service.APIServiceConnection.*;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.do1900.persistence.data.ImageInformation;
import de.do1900.persistence.data.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class Do1900Service extends Service {

	public static final int API_VERSION = 1;
	private static final int CHUNK = 64 * 1024;

	private final Map<Long, Location> locations = new TreeMap<Long, Location>();
	private final Map<Long, ImageInformation> images = new TreeMap<Long, ImageInformation>();
	private long nextLocationId = 1;
	private long nextImageId = 1;

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message request) {
			Message reply = Message.obtain(null, STATUS_OK);
			try {
				if (request.what == GET_IMAGE) {
					reply.getData().putParcelable(PARAMETER_RESULT, getImage(request.getData()));
				} else {
					Serializable result = answer(request);
					if (result != null) {
						reply.getData().putSerializable(PARAMETER_RESULT, result);
					}
				}
			} catch (Exception e) {
				reply.what = STATUS_ERROR;
			}
			send(request, reply);
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	private Serializable answer(Message request) throws Exception {
		Bundle data = request.getData();
		long id = data.getLong(PARAMETER_ID);
		switch (request.what) {
		case GET_API_VERSION:
			return API_VERSION;
		case CREATE_LOCATION:
		case UPDATE_LOCATION:
			Location location = (Location) data.getSerializable(PARAMETER_LOCATION);
			if (request.what == CREATE_LOCATION) {
				location.setId(nextLocationId++);
			} else {
				known(locations, location.getId());
			}
			locations.put(location.getId(), location);
			return location;
		case DELETE_LOCATION:
			known(locations, id);
			locations.remove(id);
			return null;
		case GET_LOCATIONS:
			return getLocations(data);
		case GET_CITIES:
		case GET_CATEGORIES:
			TreeSet<Serializable> values = new TreeSet<Serializable>();
			for (Location l : locations.values()) {
				values.add(request.what == GET_CITIES ? l.getCity() : Long.valueOf(l.getCategoryId()));
			}
			return new ArrayList<Serializable>(values);
		case CREATE_IMAGEINFORMATION:
			known(locations, id);
			ImageInformation created = (ImageInformation) data.getSerializable(PARAMETER_IMAGEINFORMATION);
			created.setId(nextImageId);
			copy(request, new File(data.getString(PARAMETER_REQUEST_IMAGESOURCE)), imageFile(nextImageId++));
			images.put(created.getId(), created);
			return created;
		case UPDATE_IMAGE:
			known(images, id);
			ImageInformation updated = (ImageInformation) data.getSerializable(PARAMETER_IMAGEINFORMATION);
			updated.setId(id);
			images.put(id, updated);
			return updated;
		case DELETE_IMAGE:
			known(images, id);
			images.remove(id);
			imageFile(id).delete();
			return null;
		default:
			throw new IllegalArgumentException("Unknown request " + request.what);
		}
	}

	/**
	 * The stored image, scaled to fit inside width x height when both are given.
	 */
	private Bitmap getImage(Bundle data) {
		long id = data.getLong(PARAMETER_ID);
		known(images, id);
		Bitmap bitmap = BitmapFactory.decodeFile(imageFile(id).getPath());
		if (bitmap == null) {
			throw new IllegalStateException("Unreadable image " + id);
		}
		if (data.containsKey(PARAMETER_IMAGE_WIDTH)) {
			float scale = Math.min(data.getInt(PARAMETER_IMAGE_WIDTH) / (float) bitmap.getWidth(),
					data.getInt(PARAMETER_IMAGE_HEIGHT) / (float) bitmap.getHeight());
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
		}
		return bitmap;
	}

	private Serializable getLocations(Bundle data) {
		if (data.containsKey(PARAMETER_ID)) {
			long id = data.getLong(PARAMETER_ID);
			known(locations, id);
			return locations.get(id);
		}
		ArrayList<Location> found = new ArrayList<Location>();
		final double latitude = data.getDouble(PARAMETER_REQUEST_LOCATION_LATITUDE);
		final double longitude = data.getDouble(PARAMETER_REQUEST_LOCATION_LONGITUDE);
		String city = data.getString(PARAMETER_REQUEST_CITY);
		for (Location l : locations.values()) {
			boolean otherCategory = data.containsKey(PARAMETER_REQUEST_CATEGORY)
					&& l.getCategoryId() != data.getLong(PARAMETER_REQUEST_CATEGORY);
			boolean otherCity = city != null && !city.equals(l.getCity());
			boolean tooFar = data.containsKey(PARAMETER_REQUEST_DISTANCE)
					&& metres(l, latitude, longitude) > data.getDouble(PARAMETER_REQUEST_DISTANCE);
			if (!otherCategory && !otherCity && !tooFar) {
				found.add(l);
			}
		}
		if (city == null) {
			found.sort(Comparator.comparingDouble(l -> metres(l, latitude, longitude)));
		}
		return found;
	}

	private static float metres(Location l, double latitude, double longitude) {
		float[] results = new float[1];
		android.location.Location.distanceBetween(latitude, longitude, l.getLatitude(), l.getLongitude(), results);
		return results[0];
	}

	private static void known(Map<Long, ?> store, long id) {
		if (!store.containsKey(id)) {
			throw new IllegalArgumentException("Unknown id " + id);
		}
	}

	private File imageFile(long id) {
		return new File(getFilesDir(), "image_" + id);
	}

	/**
	 * Copies the uploaded file in chunks, with a PROGRESS_CHANGED reply after each.
	 */
	private void copy(Message request, File source, File target) throws IOException {
		long length = source.length();
		long done = 0;
		byte[] buffer = new byte[CHUNK];
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				done += n;
				Message progress = Message.obtain(null, PROGRESS_CHANGED);
				progress.getData().putInt(PARAMETER_PROGRESS, (int) (done * 100 / length));
				send(request, progress);
			}
		}
	}

	/**
	 * Every reply carries a copy of the request: the original is recycled once its handler returns.
	 */
	private static void send(Message request, Message reply) {
		reply.getData().putParcelable(PARAMETER_REQUEST, Message.obtain(request));
		try {
			request.replyTo.send(reply);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
