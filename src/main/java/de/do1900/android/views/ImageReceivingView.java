/*
 * A FrameLayout that shows a progress bar until an image arrives through setImageBitmap, then
 * hides the bar and shows the bitmap. Each of the three constructors calls init, which inflates
 * image_receive_view and adds it as a child.
 */
package de.do1900.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import de.do1900.Service.R;
import de.do1900.android.utils.ImageReceiver;

public class ImageReceivingView extends FrameLayout implements ImageReceiver {

	private ImageView imageView;
	private ProgressBar progressBar;
	
	public ImageReceivingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ImageReceivingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageReceivingView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// The layout is inflated without a root and attached by addView.
		View layout = inflate(context, R.layout.image_receive_view, null);
		imageView=layout.findViewById(R.id.image_receive_view_image);
		progressBar=layout.findViewById(R.id.progressBar1);
		addView(layout);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// INVISIBLE keeps the bar's space in the layout, unlike GONE.
		progressBar.setVisibility(View.INVISIBLE);
		imageView.setImageBitmap(bitmap);
	}

	public ImageView getImageView() {
		return imageView;
	}
	
}
