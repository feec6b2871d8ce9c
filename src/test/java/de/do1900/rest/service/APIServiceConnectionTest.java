/*
 * Tests each request of APIServiceConnection against the service that Host.bind sets up anew for
 * every test, so each test starts from an empty store. Most requests go through Host.call, which
 * sends the request, idles the main looper and returns the last result. States records the binding
 * events. Errors, progress and timeouts are read from a Replies object that the test passes
 * itself.
 */
package de.do1900.rest.service;

import static de.do1900.Host.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.do1900.Host;
import de.do1900.Host.Replies;
import de.do1900.android.rest.service.Do1900Service;
import de.do1900.persistence.data.ImageInformation;
import de.do1900.persistence.data.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class APIServiceConnectionTest {

	/**
	 * Records "connected" and "disconnected" in the order the connection reports them.
	 */
	private final Host.States states = new Host.States();
	private APIServiceConnection connection;

	@Before
	public void bind() {
		connection = Host.bind(new APIServiceConnection(states));
	}

	/**
	 * Builds a Location with every field set, including the id, so it can also serve as an update.
	 */
	private static Location location(long id, String city, double latitude, double longitude, long categoryId) {
		Location location = new Location();
		location.setId(id);
		location.setCity(city);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setCategoryId(categoryId);
		return location;
	}

	private Location create(String city, double latitude, double longitude, long categoryId) {
		// The id 0 passed here is ignored on create; the returned Location carries the id the
		// service assigned.
		return call(r -> connection.createLocation("create", r, location(0, city, latitude, longitude, categoryId)));
	}

	/**
	 * Reduces results to ids, so that order and membership can be compared without comparing
	 * Location objects.
	 */
	private static List<Long> ids(List<Location> locations) {
		List<Long> ids = new ArrayList<Long>();
		for (Location location : locations) {
			ids.add(location.getId());
		}
		return ids;
	}

	@Test
	public void bindsTheServiceAndTellsTheStateInterface() {
		// The host's stand-in binds any intent: the component must name the service itself.
		assertEquals(new ComponentName("de.do1900", Do1900Service.class.getName()),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
		assertEquals(Arrays.asList("connected"), states.told);
		RuntimeEnvironment.getApplication().unbindService(connection);
		Host.idle();
		assertEquals(Arrays.asList("connected", "disconnected"), states.told);
		Replies replies = new Replies();
		// No idle is needed: once unbound, the connection reports the error to the caller at once.
		connection.getVersion("unbound", replies);
		assertEquals("unbound", replies.errorTag);
	}

	@Test
	public void getsTheVersion() {
		// call returns a generic value, so the cast unboxes the Integer reply before comparing it.
		assertEquals(Do1900Service.API_VERSION, (int) call(r -> connection.getVersion("version", r)));
	}

	@Test
	public void queriesTheLocations() {
		Location berlin = create("Berlin", 52.52, 13.40, 1);
		Location hamburg = create("Hamburg", 53.55, 9.99, 2);
		Location potsdam = create("Potsdam", 52.39, 13.06, 1);

		// Cities come back sorted and without duplicates. Categories 1, 2, 1 collapse to 1 and 2.
		assertEquals(Arrays.asList("Berlin", "Hamburg", "Potsdam"), call(r -> connection.getCities("cities", r)));
		assertEquals(Arrays.asList(1L, 2L), call(r -> connection.getCategories("categories", r)));
		assertEquals("Hamburg", ((Location) call(r -> connection.getLocation("one", r, hamburg.getId()))).getCity());
		// A null category means no category filter, so only the city decides.
		assertEquals(Arrays.asList(berlin.getId()), ids(call(r -> connection.getLocations("city", r, "Berlin", null))));
		// Berlin has category 1, so asking for city Berlin with category 2 finds nothing.
		assertEquals(Arrays.asList(), ids(call(r -> connection.getLocations("city", r, "Berlin", 2L))));
		// With no city given, results are sorted by distance from (52.40, 13.07): Potsdam first,
		// then Berlin, then Hamburg. Null distance and category filter nothing out.
		assertEquals(Arrays.asList(potsdam.getId(), berlin.getId(), hamburg.getId()),
				ids(call(r -> connection.getLocations("near", r, 52.40, 13.07, null, null))));
		// Berlin is about 26 km away, within 50 km. Hamburg is excluded by both its distance and
		// its category 2.
		assertEquals(Arrays.asList(potsdam.getId(), berlin.getId()),
				ids(call(r -> connection.getLocations("near", r, 52.40, 13.07, 50000.0, 1L))));
		// Potsdam is about 1.3 km from the point (0.01° of latitude and 0.01° of longitude), so it
		// is the only one within 2000 m.
		assertEquals(Arrays.asList(potsdam.getId()),
				ids(call(r -> connection.getLocations("near", r, 52.40, 13.07, 2000.0, null))));
	}

	@Test
	public void updatesAndDeletesLocations() {
		Location berlin = create("Berlin", 52.52, 13.40, 1);
		Location hamburg = create("Hamburg", 53.55, 9.99, 2);
		// The update keeps Berlin's id, so the same entry is renamed rather than a new one being
		// added.
		call(r -> connection.updateLocation("update", r, location(berlin.getId(), "Bremen", 53.08, 8.80, 1)));
		assertEquals(Arrays.asList("Bremen", "Hamburg"), call(r -> connection.getCities("cities", r)));

		// A delete reply carries no result, so call returns null.
		assertNull(call(r -> connection.deleteLocation("delete", r, hamburg)));
		assertEquals(Arrays.asList("Bremen"), call(r -> connection.getCities("cities", r)));
		Replies replies = new Replies();
		connection.getLocation("gone", replies, hamburg.getId());
		Host.idle();
		// Asking for the deleted id gives an error, not an empty result.
		assertEquals("gone", replies.errorTag);
	}

	@Test
	public void postsGetsPutsAndDeletesImages() throws Exception {
		Location berlin = create("Berlin", 52.52, 13.40, 1);
		Replies posted = new Replies();
		connection.postImageInformation("post", posted, berlin.getId(), new ImageInformation(), Host.writeImage(200, 100));
		Host.idle();
		// Progress entries are the tag followed by the percent. The last one is 100 once the whole
		// file has been copied.
		assertEquals("post 100", posted.progress.get(posted.progress.size() - 1));
		ImageInformation info = (ImageInformation) posted.result;

		Bitmap full = call(r -> connection.getImage("image", r, info));
		assertEquals(Arrays.asList(200, 100), Arrays.asList(full.getWidth(), full.getHeight()));
		// The aspect ratio is kept: 200x100 scaled into 50x50 gives 50x25.
		Bitmap scaled = call(r -> connection.getImage("image", r, info, 50, 50));
		assertEquals(Arrays.asList(50, 25), Arrays.asList(scaled.getWidth(), scaled.getHeight()));

		// The put replaces the information stored under an existing id, and the reply keeps that
		// id.
		ImageInformation put = call(r -> connection.putImageInformation("put", r, info.getId(), new ImageInformation()));
		assertEquals(info.getId(), put.getId());

		// After the delete, neither the information nor the image file can be fetched, so the
		// request below gets an error.
		assertNull(call(r -> connection.deleteImage("delete", r, info)));
		Replies replies = new Replies();
		connection.getImage("gone", replies, info);
		Host.idle();
		assertEquals("gone", replies.errorTag);
	}

	@Test
	public void routesATimeoutToItsTag() throws RemoteException {
		List<Message> requests = new ArrayList<Message>();
		// This calls onServiceConnected by hand with a Messenger that only records requests and
		// never answers. Message.obtain copies each request, because the looper recycles the
		// original after handleMessage returns.
		connection.onServiceConnected(null, new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message request) {
				requests.add(Message.obtain(request));
			}
		}).getBinder());
		Replies replies = new Replies();
		connection.getVersion("slow", replies);
		Host.idle();

		// A hand-made timeout reply carries the recorded request, the same way service replies do.
		// The connection uses that request to find the caller and the tag "slow".
		Message timeout = Message.obtain(null, APIServiceConnection.STATUS_TIMEOUT);
		timeout.getData().putParcelable(APIServiceConnection.PARAMETER_REQUEST, requests.get(0));
		requests.get(0).replyTo.send(timeout);
		Host.idle();
		assertEquals("slow", replies.timeoutTag);
	}
}
