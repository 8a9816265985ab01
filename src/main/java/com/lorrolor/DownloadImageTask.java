package com.lorrolor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image (the URL given to execute) and shows it in an ImageView. When done it hides
 * the progressBar spinner beside the view, then tells the delegate or runs the Runnable.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	/**
	 * Told the result of the download: the bitmap, or null when it failed. It is a Runnable only so
	 * that (imageView, null) picks this constructor instead of being ambiguous; run() is unused.
	 */
	public interface DownloadImageDelegate extends Runnable {
		void imageDownloadFinished(ImageView imgView, Bitmap img);

		default void run() {
		}
	}

	private ImageView imageView;
	private DownloadImageDelegate delegate;
	private Runnable onDone;

	public DownloadImageTask(ImageView imageView) {
		this.imageView = imageView;
	}

	public DownloadImageTask(ImageView imageView, DownloadImageDelegate delegate) {
		this.imageView = imageView;
		this.delegate = delegate;
	}

	public DownloadImageTask(ImageView imageView, Runnable onDone) {
		this.imageView = imageView;
		this.onDone = onDone;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			try {
				InputStream in = connection.getInputStream();
				return BitmapFactory.decodeStream(in);
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Image download failed: " + urls[0], e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (imageView != null) {
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			// Callers show this spinner before starting the download.
			View parent = (View) imageView.getParent();
			if (parent != null) {
				View spinner = parent.findViewById(R.id.progressBar);
				if (spinner != null) {
					spinner.setVisibility(View.INVISIBLE);
				}
			}
		}
		if (delegate != null) {
			delegate.imageDownloadFinished(imageView, bitmap);
		} else if (onDone != null) {
			onDone.run();
		}
	}
}
