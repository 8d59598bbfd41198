/*
 * Plain holder for one banner's id, type, content and bitmap.
 */
package net.norridex.banners;

import android.graphics.Bitmap;

final class Banner
{
	int mId = 0;
	int mType = 0;
	String mContent = null;
	Bitmap mBitmap = null;
}
