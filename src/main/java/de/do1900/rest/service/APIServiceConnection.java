/*
 * Talks to a bound service through Messengers: it turns each typed request into a Message and
 * routes the replies back to the caller's ServiceResponseInterface. Each send takes a fresh id
 * from msgIdCounter, puts it in the bundle, and maps it in msgIdToSRI to the caller's tag and
 * handler; replyTo points at this Handler. handleMessage reads the original request back out of
 * the reply, finds the pair by its id, and calls the progress, response, error or timeout
 * callback. Only the last three remove the mapping. Sending works only after onServiceConnected
 * has set messenger; otherwise the caller gets handleServerError at once.
 */
package de.do1900.rest.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;

import de.do1900.persistence.data.ImageInformation;
import de.do1900.persistence.data.Location;

public class APIServiceConnection extends Handler implements ServiceConnection {

	/**
	 * Names the service both by action and by explicit package and class.
	 */
	public static Intent createServiceConnectionIntent() {
		Intent intent= new Intent(
				"de.do1900.android.rest.service.Do1900Service");
		intent.setClassName("de.do1900",
				"de.do1900.android.rest.service.Do1900Service");
		return intent;
	}

	/**
	 * Reply codes carried in Message.what; handleMessage checks them together with
	 * PROGRESS_CHANGED.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_ERROR = 1;
	public static final int STATUS_TIMEOUT = 2;
	
	/**
	 * Request codes sent as Message.what; GET_IMAGE also decides how the result is read back.
	 */
	public static final int GET_API_VERSION = 100;
	public static final int GET_CITIES = 101;
	public static final int GET_CATEGORIES = 102;
	public static final int GET_LOCATIONS = 200;
	public static final int GET_IMAGE = 300;
	public static final int DELETE_LOCATION = 2000;
	public static final int DELETE_IMAGE = 2010;
	public static final int CREATE_LOCATION = 3000;
	public static final int CREATE_IMAGEINFORMATION= 3010;
	public static final int UPDATE_LOCATION = 4000;
	public static final int UPDATE_IMAGE = 4010;
	public static final int PROGRESS_CHANGED = 5000;
	
	/**
	 * Bundle keys shared with the service; PARAMETER_REQUEST carries the original request Message
	 * inside each reply.
	 */
	public static final String PARAMETER_REQUEST = "request";
	public static final String PARAMETER_REQUEST_CITY = "city";
	public static final String PARAMETER_REQUEST_DISTANCE = "distance";
	public static final String PARAMETER_REQUEST_LOCATION_LATITUDE = "latitude";
	public static final String PARAMETER_REQUEST_LOCATION_LONGITUDE = "longitude";
	public static final String PARAMETER_REQUEST_IMAGESOURCE = "image";
	public static final String PARAMETER_REQUEST_CATEGORY = "cat";
	public static final String PARAMETER_RESULT = "result";
	public static final String PARAMETER_ID = "id";
	public static final String PARAMETER_LOCATION = "location";
	public static final String PARAMETER_IMAGEINFORMATION = "info";
	public static final String PARAMETER_PROGRESS = "progress";
	public static final String PARAMETER_IMAGE_WIDTH = "width";
	public static final String PARAMETER_IMAGE_HEIGHT = "height";
	public static final String PARAMETER_PATH = "path"; 
	
	/**
	 * Key for the correlation id that sendMessage puts into every outgoing bundle.
	 */
	private static final String PARAMETER_MSG_ID = "messageid";
	
	private final Object msgIdLock = new Object();
	/**
	 * Starts at 0 and is pre-incremented, so the first id is 1.
	 */
	private long msgIdCounter = 0L;
	
	/**
	 * Pending requests by id, each holding the tag to pass back and the handler to call.
	 */
	private LongSparseArray<Pair<Object,ServiceResponseInterface>> msgIdToSRI= new LongSparseArray<Pair<Object,ServiceResponseInterface>>();
	private ServiceStateInterface serviceStateInterface;
	private Messenger messenger;
	
	public APIServiceConnection(ServiceStateInterface serviceStateInterface) {
		this.serviceStateInterface=serviceStateInterface;
	}

	@Override
	public void handleMessage(Message response) {
		// The reply carries the request Message as a Parcelable, and its bundle holds the id set
		// by sendMessage.
		Message request = response.getData().getParcelable(PARAMETER_REQUEST);
		long messageId=request.getData().getLong(PARAMETER_MSG_ID);
		Pair<Object, ServiceResponseInterface> pair=msgIdToSRI.get(messageId);
		Bundle responseData=response.getData();
		// Progress leaves the mapping in place, so later progress and the final status still find
		// it.
		if (response.what == PROGRESS_CHANGED) {
			pair.second.handleProgressChanged(pair.first,responseData.getInt(PARAMETER_PROGRESS));
		} else if (response.what == STATUS_OK) {
			synchronized (msgIdToSRI) {
				msgIdToSRI.remove(messageId);
			}
			Object result=null;
			if (responseData.containsKey(PARAMETER_RESULT)) {
				if (request!=null) {
					// Image results are read as Parcelable and all others as Serializable;
					// BitmapCache expects a Bitmap here.
					if (request.what == GET_IMAGE) {
						result=responseData.getParcelable(PARAMETER_RESULT);
					} else {
						result=responseData.getSerializable(PARAMETER_RESULT);
					}
				} else {
					Log.d(APIServiceConnection.class.getName(), "PARAMETER_REQUEST was null...");
				}
			} else {
				Log.d(APIServiceConnection.class.getName(), "Got Response. {"+pair.first+"} : No Data contained.");
			}
			if (result!=null) {
				Log.d(APIServiceConnection.class.getName(), "Got Response. {"+pair.first+"} : "+result.getClass().getName());
			}
			// Called even when result is null, for example when the reply has no result key.
			pair.second.handleServiceResponse(pair.first,result);
		} else if (response.what == STATUS_ERROR) {
			synchronized (msgIdToSRI) {
				msgIdToSRI.remove(messageId);
			}
			pair.second.handleServerError(pair.first);
		} else if (response.what == STATUS_TIMEOUT) {
			synchronized (msgIdToSRI) {
				msgIdToSRI.remove(messageId);
			}
			pair.second.handleServerTimeout(pair.first);
		}
	}

	private void sendMessage(Object tag,
			ServiceResponseInterface serviceResponseInterface, Bundle bundle,
			int messageCode) {
		if (tag instanceof String) {
			Log.d(APIServiceConnection.class.getName(), "Got Request.  {"+tag+"}");
		} else {
			Log.d(APIServiceConnection.class.getName(), "Got Request.  {null}");
		}
		if (bundle == null) {
			bundle = new Bundle();
		}
		long myMsgId;
		synchronized (msgIdLock) {
			// The id is drawn under msgIdLock, so concurrent senders never share one.
			myMsgId = ++msgIdCounter;
		}
		Message message = Message.obtain(null, messageCode);
		bundle.putLong(PARAMETER_MSG_ID,myMsgId);
		message.setData(bundle);
		// The service answers to this Handler, so the replies are handled in handleMessage.
		message.replyTo = new Messenger(this);
		
		// The mapping is stored before sending, so that a fast reply finds it.
		synchronized (msgIdToSRI) {
			msgIdToSRI.put(myMsgId, new Pair<Object, ServiceResponseInterface>(tag, serviceResponseInterface));
		}

		try {
			messenger.send(message);
		} catch (Exception e) {
			synchronized (msgIdToSRI) {
				msgIdToSRI.remove(myMsgId);
			}
			e.printStackTrace();
			// Not bound, or the service is gone: the request fails at once.
			serviceResponseInterface.handleServerError(tag);
		}
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Once messenger is cleared, later sends fall through to handleServerError; requests
		// already pending stay in msgIdToSRI.
		messenger=null;
		serviceStateInterface.onServiceDisconnected();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		messenger = new Messenger(service);
		serviceStateInterface.onServiceConnected();
	}

	/**
	 * Uses the same GET_LOCATIONS code as the search overloads, but sends only an id.
	 */
	public void getLocation(Object tag,
			ServiceResponseInterface serviceResponseInterface,long id) {
		Bundle b = new Bundle();
		b.putLong(PARAMETER_ID, id);
		sendMessage(tag, serviceResponseInterface, b, GET_LOCATIONS);
	}

	public void getLocations(Object tag,
			ServiceResponseInterface serviceResponseInterface, double latitude,
			double longitude, Double distance, Long categoryId) {
		Bundle b = new Bundle();
		b.putDouble(PARAMETER_REQUEST_LOCATION_LATITUDE, latitude);
		b.putDouble(PARAMETER_REQUEST_LOCATION_LONGITUDE, longitude);
		// Optional filters are left out of the bundle when null rather than sent as defaults.
		if (distance != null) {
			b.putDouble(PARAMETER_REQUEST_DISTANCE, distance);
		}
		if (categoryId != null) {
			b.putLong(PARAMETER_REQUEST_CATEGORY, categoryId);
		}
		sendMessage(tag, serviceResponseInterface, b, GET_LOCATIONS);
	}

	public void getLocations(Object tag,
			ServiceResponseInterface serviceResponseInterface, String city, Long categoryId) {
		Bundle b = new Bundle();
		b.putString(PARAMETER_REQUEST_CITY, city);
		if (categoryId != null) {
			b.putLong(PARAMETER_REQUEST_CATEGORY, categoryId);
		}
		sendMessage(tag, serviceResponseInterface, b, GET_LOCATIONS);
	}

	private void sendMessage(Object tag,
			ServiceResponseInterface serviceResponseInterface,
			int messageCode) {
		// The null bundle is replaced by an empty one in the full overload.
		sendMessage(tag, serviceResponseInterface, null, messageCode);
	}

	public void getVersion(Object tag,
			ServiceResponseInterface serviceResponseInterface) {
		sendMessage(tag, serviceResponseInterface, GET_API_VERSION);
	}

	public void getCities(Object tag,
			ServiceResponseInterface serviceResponseInterface) {
		sendMessage(tag, serviceResponseInterface, GET_CITIES);
	}

	public void getCategories(Object tag,
			ServiceResponseInterface serviceResponseInterface) {
		sendMessage(tag, serviceResponseInterface, GET_CATEGORIES);
	}

	public void deleteLocation(Object tag,
			ServiceResponseInterface serviceResponseInterface, Location location) {

		Bundle b = new Bundle();
		b.putLong(PARAMETER_ID, location.getId());
		sendMessage(tag, serviceResponseInterface, b, DELETE_LOCATION);
	}

	public void deleteImage(Object tag,
			ServiceResponseInterface serviceResponseInterface, ImageInformation imageInformation) {

		Bundle b = new Bundle();
		b.putLong(PARAMETER_ID, imageInformation.getId());
		sendMessage(tag, serviceResponseInterface, b, DELETE_IMAGE);
	}

	public void createLocation(Object tag,
			ServiceResponseInterface serviceResponseInterface, Location location) {
		
		Bundle b = new Bundle();
		b.putSerializable(PARAMETER_LOCATION, location);
		sendMessage(tag, serviceResponseInterface, b, CREATE_LOCATION);
	}

	public void updateLocation(Object tag,
			ServiceResponseInterface serviceResponseInterface, Location location) {
		
		Bundle b = new Bundle();
		b.putSerializable(PARAMETER_LOCATION, location);
		sendMessage(tag, serviceResponseInterface, b, UPDATE_LOCATION);
	}

	public void postImageInformation(Object tag,
			ServiceResponseInterface serviceResponseInterface, long locationID, ImageInformation imageInformation,String imagePath) {
		Bundle b = new Bundle();
		b.putLong(PARAMETER_ID, locationID);
		b.putString(PARAMETER_REQUEST_IMAGESOURCE, imagePath);
		b.putSerializable(PARAMETER_IMAGEINFORMATION, imageInformation);
		sendMessage(tag, serviceResponseInterface, b, CREATE_IMAGEINFORMATION);
	}

	public void putImageInformation(Object tag,
			ServiceResponseInterface sri, long imageID,	ImageInformation imageInformation) {
		Bundle b = new Bundle();
		b.putLong(PARAMETER_ID, imageID);
		b.putSerializable(PARAMETER_IMAGEINFORMATION, imageInformation);
		sendMessage(tag, sri, b, UPDATE_IMAGE);
	}

	public void getImage(Object tag,
			ServiceResponseInterface serviceResponseInterface,	ImageInformation imageInformation) {
		// Without a size, the bundle holds only the id.
		getImage(tag, serviceResponseInterface, imageInformation, null, null);
	}
	
	public void getImage(Object tag,
			ServiceResponseInterface serviceResponseInterface,	ImageInformation imageInformation,Integer width,Integer height) {
		Log.d("ImageRequest","Bundeling Data for ImageRequest.");
		
		
		Bundle b = new Bundle();
		b.putLong(PARAMETER_ID, imageInformation.getId());
		// A size is sent only when both sides are given; a single side is dropped.
		if (width != null && height != null) {
			b.putInt(PARAMETER_IMAGE_WIDTH, width);
			b.putInt(PARAMETER_IMAGE_HEIGHT, height);
		}
		sendMessage(tag, serviceResponseInterface, b, GET_IMAGE);
	}
}
