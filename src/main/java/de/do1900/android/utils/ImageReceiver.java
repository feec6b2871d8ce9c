/*
 * Takes a bitmap once the cache or the service has it.
 */
package de.do1900.android.utils;

import android.graphics.Bitmap;

public interface ImageReceiver {
	public void setImageBitmap(Bitmap bitmap);
}
