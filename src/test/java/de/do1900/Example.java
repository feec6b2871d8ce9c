/*
 * Runs as a single Robolectric test: the class is both the state listener and the response
 * listener, so every reply of every request lands in handleServiceResponse. That method keeps only
 * the latest reply in lastResponse. run therefore calls Host.idle after each batch of requests and
 * reads lastResponse only then, relying on the replies being delivered in the order the requests
 * were sent. Progress, timeout and error callbacks only print and never touch lastResponse.
 */
package de.do1900;

import android.content.Context;
import android.view.View;

import de.do1900.Service.R;
import de.do1900.android.utils.BitmapCache;
import de.do1900.android.views.ImageReceivingView;
import de.do1900.persistence.data.ImageInformation;
import de.do1900.persistence.data.Location;
import de.do1900.rest.service.APIServiceConnection;
import de.do1900.rest.service.ServiceResponseInterface;
import de.do1900.rest.service.ServiceStateInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, run by `mvn -q test -Dtest=Example` (the test suite skips it): binds to
 * the service, creates two locations, asks for the cities, uploads an image for one of them and
 * shows it in an ImageReceivingView through the BitmapCache, printing each reply as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class Example implements ServiceStateInterface, ServiceResponseInterface {

	/**
	 * Overwritten by every successful reply, including the city list and null results, so it holds
	 * only the reply delivered last.
	 */
	private Object lastResponse;

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		APIServiceConnection connection = Host.bind(new APIServiceConnection(this));

		// Neither location sets a category, so both keep category id 0.
		connection.createLocation("create Hamburg", this, location("Hamburg", 53.55, 9.99));
		connection.createLocation("create Berlin", this, location("Berlin", 52.52, 13.40));
		Host.idle();
		// Both creates are answered during the idle above, in the order they were sent. The last
		// reply is therefore Berlin's Location, and it carries the id that the upload below needs.
		Location berlin = (Location) lastResponse;
		connection.getCities("cities", this);
		// The cities reply comes first and the upload's result comes last. Progress replies only
		// print, so after the next idle lastResponse is the uploaded ImageInformation.
		connection.postImageInformation("upload", this, berlin.getId(), new ImageInformation(), Host.writeImage(320, 240));
		Host.idle();

		ImageReceivingView view = new ImageReceivingView(context);
		// The final 4 is a divisor of the display size. The cache asks for the display's longer
		// side divided by 4, as BitmapCacheTest checks with 2.
		BitmapCache.instance(context).setImage(view, (ImageInformation) lastResponse, connection, 4);
		Host.idle();
		// The idle above lets the image request be answered. Before a bitmap arrives the view's
		// drawable is null, so reading its size earlier would fail.
		System.out.println("shown: " + view.getImageView().getDrawable().getIntrinsicWidth() + "x"
				+ view.getImageView().getDrawable().getIntrinsicHeight() + ", progress bar "
				+ (view.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
	}

	/**
	 * Only the city and the coordinates are set. The id stays 0 and the category id stays 0.
	 */
	private static Location location(String city, double latitude, double longitude) {
		Location location = new Location();
		location.setCity(city);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Override
	public void onServiceConnected() {
		System.out.println("connected");
	}

	@Override
	public void onServiceDisconnected() {
		System.out.println("disconnected");
	}

	@Override
	public void handleServiceResponse(Object tag, Object serviceResponse) {
		lastResponse = serviceResponse;
		// String.valueOf covers a null reply and the city list. Locations and images get a shorter
		// text below.
		String text = String.valueOf(serviceResponse);
		if (serviceResponse instanceof Location) {
			text = ((Location) serviceResponse).getCity();
		} else if (serviceResponse instanceof ImageInformation) {
			text = "image " + ((ImageInformation) serviceResponse).getId();
		}
		System.out.println(tag + ": " + text);
	}

	@Override
	public void handleServerTimeout(Object tag) {
		System.out.println(tag + ": timed out");
	}

	@Override
	public void handleServerError(Object tag) {
		System.out.println(tag + ": error");
	}

	@Override
	public void handleProgressChanged(Object tag, int progressStatus) {
		System.out.println(tag + ": " + progressStatus + "%");
	}
}
