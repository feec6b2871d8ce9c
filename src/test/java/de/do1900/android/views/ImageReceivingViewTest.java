/*
 * Builds a fresh ImageReceivingView and checks that its progress bar is visible while the image
 * view has no drawable. It then checks that setImageBitmap hides the bar as INVISIBLE, not GONE,
 * and shows the very Bitmap object it was given, with no copy or scaling.
 */
package de.do1900.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ProgressBar;

import de.do1900.Service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageReceivingViewTest {

	@Test
	public void showsProgressUntilTheBitmapComes() {
		ImageReceivingView view = new ImageReceivingView(RuntimeEnvironment.getApplication());
		ProgressBar progressBar = view.findViewById(R.id.progressBar1);
		assertEquals(View.VISIBLE, progressBar.getVisibility());
		assertNull(view.getImageView().getDrawable());

		// The 4x3 size is arbitrary; only the object's identity is checked.
		Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		view.setImageBitmap(bitmap);
		assertEquals(View.INVISIBLE, progressBar.getVisibility());
		assertSame(bitmap, ((BitmapDrawable) view.getImageView().getDrawable()).getBitmap());
	}
}
