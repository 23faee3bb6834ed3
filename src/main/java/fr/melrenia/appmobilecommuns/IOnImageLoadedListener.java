/*
 * Single callback receiving a URL string together with its loaded Bitmap.
 */
package fr.melrenia.appmobilecommuns;

import android.graphics.Bitmap;

public interface IOnImageLoadedListener
{
	public void onImageLoaded(String szUrl, Bitmap imageBitmap);
}
