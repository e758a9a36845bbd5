package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Stand-in for Google Play services' image loader (see README): decodes the image at a file: URI
 * and hands it over on the main looper; a missing or unreadable one comes as null, not requested.
 */
public class ImageManager {

	public interface OnImageLoadedListener {
		void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}

	private final Context mContext;

	private ImageManager(Context context) {
		mContext = context;
	}

	public static ImageManager create(Context context) {
		return new ImageManager(context);
	}

	public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
		// Only file: URIs load here, decoded on the calling thread; the real loader fetches
		// network images and decodes them off the main thread.
		boolean found = "file".equals(uri.getScheme()) && new File(uri.getPath()).isFile();
		Bitmap bitmap = found ? BitmapFactory.decodeFile(uri.getPath()) : null;
		final Drawable drawable = bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
		new Handler(Looper.getMainLooper()).post(() -> listener.onImageLoaded(uri, drawable, drawable != null));
	}
}
