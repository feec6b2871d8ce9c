/*
 * Keeps decoded images in an in-memory LRU cache with an 8 MiB budget, falls back to image files
 * in the app cache directory, and otherwise asks the service for them. setImage builds a key from
 * the image id and the larger requested side and delivers a hit at once; on a miss it registers
 * the receiver in tag2View, and only the first receiver for a path calls
 * serviceConnection.getImage, with the path as tag. handleServiceResponse writes the bitmap to
 * that path, stores it in memory, hands it to every waiting receiver and drops the entry. Error
 * and timeout drop the entry without delivering anything. All access to tag2View happens under its
 * own lock.
 */
package de.do1900.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;

import de.do1900.persistence.data.ImageInformation;
import de.do1900.rest.service.APIServiceConnection;
import de.do1900.rest.service.ServiceResponseInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BitmapCache extends LruCache<String, Bitmap> implements
		ServiceResponseInterface {

	private static BitmapCache bitmapCache;
	/**
	 * Returns the shared cache and creates it with the given context on the first call; contexts
	 * passed on later calls are ignored.
	 */
	public static BitmapCache instance(Context context) {
		if (bitmapCache != null) {
			return bitmapCache;
		}
		bitmapCache = new BitmapCache(context);
		return bitmapCache;
	}
	/**
	 * Budget in the units returned by sizeOf, which are bytes: 8*1024*1024 = 8,388,608.
	 */
	private final static int cacheSize = 8*1024*1024;
	private Context context;
	// The cache key is the file path of the image in the app's cache directory.
	private String genKey(ImageInformation imageInformation, Integer size) {
		// Example: cache dir /c, id 42 and size 1920 give "/c/42_1920.jpg".
		return context.getCacheDir().getAbsolutePath()+File.separator+imageInformation.getId()+"_"+size+".jpg";
	}
	private BitmapCache(Context context) {
		super(cacheSize);
		this.context=context;
		// Screen size in pixels is read once, and the setImage overloads without explicit
		// dimensions derive their sizes from it.
		DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
		width=dm.widthPixels;
		height=dm.heightPixels;
	}
	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Each entry costs its pixel bytes plus its key bytes, so a 1080x1920 ARGB_8888 bitmap
		// alone takes 8,294,400 of the 8,388,608 bytes.
		return value.getByteCount()+key.getBytes().length;
	}
	@Override
	public void handleServiceResponse(Object tag, Object serviceResponse) {
		Log.d("ImageRequest","Got ImageRequest Response.");
		// Any other tag or result type, including a null result, is ignored, and its receivers
		// stay registered.
		if (!(tag instanceof String && serviceResponse instanceof Bitmap)) {
			return;
		}
		String path=(String)tag;
		Bitmap bitmap=(Bitmap)serviceResponse;
		// The parent directory is everything before the last separator and is created before the
		// file is written.
		File dataDir=new File(path.substring(0, path.lastIndexOf(File.separator)));
		if (!dataDir.exists()) {
			dataDir.mkdirs();
		}
		// Write failures are only printed; the bitmap still goes into memory and to the receivers.
		try (FileOutputStream fOut = new FileOutputStream(new File(path))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
			fOut.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		put(path,bitmap);
		synchronized (tag2View) {
			List<ImageReceiver> imageReceiver = tag2View.get(tag);
			for ( ImageReceiver receiver : imageReceiver) {
				receiver.setImageBitmap(bitmap);
			}
			// Removing the entry means the next miss for this path starts a new request.
			tag2View.remove(tag);
		}
	}
	@Override
	public void handleServerTimeout(Object tag) {
		System.out.println(tag);
		// The receivers get nothing, but a later setImage for this path asks again.
		synchronized (tag2View) {
			tag2View.remove(tag);
		}
	}
	@Override
	public void handleServerError(Object tag) {
		System.out.println(tag);
		// The receivers get nothing, but a later setImage for this path asks again.
		synchronized (tag2View) {
			tag2View.remove(tag);
		}
	}
	@Override
	public void handleProgressChanged(Object tag, int progressStatus) {
		System.out.println(tag);
	}

	/**
	 * Maps each key path to the receivers waiting on its pending request; an entry exists only
	 * while a request for that path is outstanding.
	 */
	private Map<String,List<ImageReceiver>> tag2View = new HashMap<String,List<ImageReceiver>>();
	private final int width;
	private final int height;
	// On a cache miss, try to load the image from the file on disk.
	@Override
	protected Bitmap create(String key) {
		// The key is the file path itself, so a bitmap written earlier by handleServiceResponse is
		// found here.
		File file = new File(key);
		if (file.exists()) {
			BitmapFactory.Options options=new BitmapFactory.Options();
			Bitmap bitmap=BitmapFactory.decodeFile(key,options);
			if ( bitmap!= null ) {
				put(key, bitmap);
			}
			return bitmap;
		} else {
			// The base create returns null, so get reports a miss.
			return super.create(key);
		}
	}
	public void setImage(final ImageReceiver imageView, final ImageInformation imageInformation, APIServiceConnection serviceConnection, int scale) {
		// Example: a 1080x1920 screen with scale 4 gives 270x480 and key size 480; a scale of 0
		// throws ArithmeticException.
		setImage(imageView, imageInformation, serviceConnection, width/scale, height/scale);
	}
	public void setImage(final ImageReceiver imageView, final ImageInformation imageInformation, APIServiceConnection serviceConnection) {
		setImage(imageView, imageInformation, serviceConnection, width, height);
	}
	public void setImage(final ImageReceiver imageView, final ImageInformation imageInformation, APIServiceConnection serviceConnection, int width, int height) {
		// Only the larger side enters the key, so 270x480 and 480x270 share one entry and one
		// file.
		final String path=genKey(imageInformation, Math.max(width, height));
		synchronized (tag2View) {
			Bitmap bitmap=get(path);
			if (bitmap!=null) {
				imageView.setImageBitmap(bitmap);
				Log.d("ImageRequest","Loaded image from Disk.");
			} else {
				Log.d("ImageRequest","Query image Data from Server.");
				boolean newRequest=false;
				List<ImageReceiver> presentViews=tag2View.get(path);
				if (presentViews==null) {
					presentViews=new ArrayList<ImageReceiver>();
					tag2View.put(path, presentViews);
					newRequest=true;
				}
				presentViews.add(imageView);
				// Later callers for the same path only join the list and are served by the same
				// response.
				if (newRequest) {
					Log.d("ImageRequest","Send query to Server.");
					serviceConnection.getImage(path, this, imageInformation,width,height);
				} else {
					Log.d("ImageRequest","Added Query to existing receiverList.");
				}
			}
		}
	}
}
