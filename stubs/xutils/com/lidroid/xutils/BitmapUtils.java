/* Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members this app calls. */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/** Fetches and decodes images off the main thread and sets them on their ImageViews. */
public class BitmapUtils {
	/** The address each ImageView was last asked to show, so a recycled view gets only its own. */
	private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

	public BitmapUtils(Context context) {
	}

	public void display(final ImageView imageView, final String uri) {
		wanted.put(imageView, uri);
		HttpUtils.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				byte[] data;
				try {
					data = HttpUtils.readAll(new URL(uri).openStream());
				} catch (Exception e) {
					return;
				}
				final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				HttpUtils.onMain(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && uri.equals(wanted.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}
