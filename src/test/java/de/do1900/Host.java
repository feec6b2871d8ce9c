package de.do1900;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import de.do1900.android.rest.service.Do1900Service;
import de.do1900.rest.service.APIServiceConnection;
import de.do1900.rest.service.ServiceResponseInterface;
import de.do1900.rest.service.ServiceStateInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The host's part under Robolectric, for the tests and the example: sets the stand-in service up,
 * binds to it and delivers the messages on the main looper.
 */
public final class Host {

	public static <C extends APIServiceConnection> C bind(C connection) {
		Application application = RuntimeEnvironment.getApplication();
		Intent intent = APIServiceConnection.createServiceConnectionIntent();
		Do1900Service service = Robolectric.setupService(Do1900Service.class);
		shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
		application.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		idle();
		return connection;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A PNG of the given size in the app's files folder, for uploading.
	 */
	public static String writeImage(int width, int height) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "upload.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	/**
	 * Sends one request and delivers its replies.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T call(Consumer<Replies> request) {
		Replies replies = new Replies();
		request.accept(replies);
		idle();
		return (T) replies.result;
	}

	/**
	 * Records what the connection tells of the binding.
	 */
	public static class States implements ServiceStateInterface {
		public final List<String> told = new ArrayList<String>();

		@Override
		public void onServiceConnected() {
			told.add("connected");
		}

		@Override
		public void onServiceDisconnected() {
			told.add("disconnected");
		}
	}

	/**
	 * Records the replies of a request.
	 */
	public static class Replies implements ServiceResponseInterface {
		public Object result;
		public Object errorTag;
		public Object timeoutTag;
		public final List<String> progress = new ArrayList<String>();

		@Override
		public void handleServiceResponse(Object tag, Object serviceResponse) {
			result = serviceResponse;
		}

		@Override
		public void handleServerTimeout(Object tag) {
			timeoutTag = tag;
		}

		@Override
		public void handleServerError(Object tag) {
			errorTag = tag;
		}

		@Override
		public void handleProgressChanged(Object tag, int progressStatus) {
			progress.add(tag + " " + progressStatus);
		}
	}
}
