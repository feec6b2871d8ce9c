/*
 * A subclass of APIServiceConnection records the tag of every getImage call, and the cache passes
 * the path of its file for that image as this tag. Before each test, a location is created and a
 * 200x100 PNG is uploaded for it through Host.call. The tests then count the recorded requests and
 * the bitmaps the receiver gets, to show when the cache asks the service, shares a request, or
 * serves a bitmap from memory or from the file.
 */
package de.do1900.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import de.do1900.Host;
import de.do1900.persistence.data.ImageInformation;
import de.do1900.persistence.data.Location;
import de.do1900.rest.service.APIServiceConnection;
import de.do1900.rest.service.ServiceResponseInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * BitmapCache is a singleton: each test asks for another size, so that no test finds another's
 * image.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

	/**
	 * Each entry is the tag of one getImage call, which the assertions read as a file path.
	 */
	private final List<String> requestedPaths = new ArrayList<String>();
	private final List<Bitmap> received = new ArrayList<Bitmap>();
	/**
	 * Appends each delivered bitmap, so the list follows the order in which bitmaps are delivered.
	 */
	private final ImageReceiver receiver = received::add;
	private final BitmapCache cache = BitmapCache.instance(RuntimeEnvironment.getApplication());
	private APIServiceConnection connection;
	private ImageInformation image;

	@Before
	public void upload() throws Exception {
		connection = Host.bind(new APIServiceConnection(new Host.States()) {
			@Override
			public void getImage(Object tag, ServiceResponseInterface sri, ImageInformation info, Integer width, Integer height) {
				// The request is recorded first, so it is counted even when the service answers it
				// with an error.
				requestedPaths.add((String) tag);
				super.getImage(tag, sri, info, width, height);
			}
		});
		// Host.call idles the looper, so the created location with its id is there before the
		// upload needs it.
		Location location = Host.call(r -> connection.createLocation("create", r, new Location()));
		String path = Host.writeImage(200, 100);
		image = Host.call(r -> connection.postImageInformation("post", r, location.getId(), new ImageInformation(), path));
	}

	@Test
	public void twoReceiversOfOnePathShareOneRequestAndItsFile() {
		// The file name uses the larger side of the requested box. 40x30 and 30x40 both give
		// "_40", so the second call joins the first pending request.
		cache.setImage(receiver, image, connection, 40, 30);
		cache.setImage(receiver, image, connection, 30, 40);
		Host.idle();
		assertEquals(1, requestedPaths.size());
		assertTrue(requestedPaths.get(0).endsWith(File.separator + image.getId() + "_40.jpg"));
		assertTrue(new File(requestedPaths.get(0)).exists());
		assertEquals(2, received.size());
		assertSame(received.get(0), received.get(1));
		// The service fits 200x100 into a 40x40 box, giving 40x20, so both receivers get the same
		// 40-pixel-wide bitmap.
		assertEquals(40, received.get(0).getWidth());
	}

	@Test
	public void servesALaterCallFromMemoryThenFromTheFile() {
		cache.setImage(receiver, image, connection, 60, 60);
		Host.idle();
		// No idle follows this call or the one after the eviction, so both bitmaps are delivered
		// at once, without the service.
		cache.setImage(receiver, image, connection, 60, 60);
		cache.evictAll();
		// The memory is empty after evictAll, but the file written for the first request remains.
		// The bitmap is decoded anew from it, which is why it is a different object with the same
		// width.
		cache.setImage(receiver, image, connection, 60, 60);
		assertEquals(1, requestedPaths.size());
		assertEquals(3, received.size());
		assertSame(received.get(0), received.get(1));
		assertNotSame(received.get(0), received.get(2));
		assertEquals(60, received.get(2).getWidth());
	}

	@Test
	public void asksAgainAfterAnError() {
		ImageInformation unknown = new ImageInformation();
		// One past the uploaded id names no stored image, so the service answers with an error.
		unknown.setId(image.getId() + 1);
		cache.setImage(receiver, unknown, connection, 70, 70);
		Host.idle();
		cache.setImage(receiver, unknown, connection, 70, 70);
		// A failed request is not remembered: the second call asks the service again instead of
		// giving up.
		assertEquals(2, requestedPaths.size());
	}

	@Test
	public void asksForTheDisplaySizeDividedByTheScale() {
		DisplayMetrics display = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		// With scale 2, the requested box is the display size halved on each side.
		cache.setImage(receiver, image, connection, 2);
		Host.idle();
		// Worked the same way as the cache: the file name uses the longer of the two display
		// sides, halved.
		int side = Math.max(display.widthPixels, display.heightPixels) / 2;
		assertTrue(requestedPaths.get(0).endsWith(File.separator + image.getId() + "_" + side + ".jpg"));
		// The display stands upright, so the width bounds the wide image.
		assertEquals(display.widthPixels / 2, received.get(0).getWidth());
	}
}
