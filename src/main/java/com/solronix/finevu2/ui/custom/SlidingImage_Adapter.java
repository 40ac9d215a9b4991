/*
 * Supplies pages of captured images to a ViewPager from a list of file paths. instantiateItem
 * inflates a page, decodes the image at that position into a zoomable SubsamplingScaleImageView,
 * attaches the page to the container and returns the page view as its key. isViewFromObject
 * matches on that same view and destroyItem removes it. On Android 10 and later the image is read
 * through a content Uri looked up by file name, and on older versions straight from the file path.
 */
package com.solronix.finevu2.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.solronix.finevu2.R;
import com.solronix.finevu2.util.FileManager;
import com.solronix.finevu2.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;

public class SlidingImage_Adapter extends PagerAdapter {
	private static final String TAG = SlidingImage_Adapter.class.getSimpleName();

	private LayoutInflater inflater;
	private Context context;
	private ArrayList<String> malCaptureImg;

	public SlidingImage_Adapter(Context context, ArrayList<String> path, TextView tvIndex) {
		this.context = context;
		this.malCaptureImg = path;
	}

	@Override public int getCount() {
		return malCaptureImg.size();
	}

	@Override public boolean isViewFromObject(View view, Object object) {
		// The key is the page root returned by instantiateItem; the cast requires that root to be
		// a RelativeLayout.
		return view == ((RelativeLayout) object);
	}

	@Override public Object instantiateItem(ViewGroup container, int position) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View imageLayout = inflater.inflate(R.layout.slidingimages_layout, container, false);

		try {
			Logger.d(TAG, "# [instantiateItem] : " + malCaptureImg.get(position));

			final SubsamplingScaleImageView imageView = imageLayout.findViewById(R.id.imageView);

			// The name is the text after the last '/', so "a/b/c.jpg" gives "c.jpg", and a path
			// with no '/' is used whole because lastIndexOf returns -1.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: load the image through MediaStore by file name
				String name = malCaptureImg.get(position).substring(malCaptureImg.get(position).lastIndexOf("/") + 1);
				Logger.d(TAG, "# [instantiateItem] name : "+name);
				Uri uri = FileManager.getImagesUri(context, name);
				InputStream in = null;
				try {
					in = context.getContentResolver().openInputStream(uri);
					// The whole image is decoded into memory at once; a failure here is printed
					// and the page is still attached and returned without an image.
					Bitmap bm = BitmapFactory.decodeStream(in);
					imageView.setImage(ImageSource.bitmap(bm));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						// close() can throw IOException. The outer handler catches it and still
						// adds the layout to the container.
						in.close();
					}
				}

			} else {
				Logger.d(TAG, "# [instantiateItem] filePathName : " + malCaptureImg.get(position));
				// Below Android 10 the image is decoded directly from its file system path.
				imageView.setImage(ImageSource.bitmap(BitmapFactory.decodeFile(malCaptureImg.get(position))));
			}

			// If anything above throws, the handler below adds the layout to the container, so the
			// returned page key is always attached.
			container.addView(imageLayout);
		} catch (Exception e) {
			e.printStackTrace();
			// Adding a view that already has a parent throws, so the layout is added only when the
			// try block failed before attaching it.
			if (imageLayout.getParent() == null) {
				container.addView(imageLayout);
			}
		}

		return imageLayout;
	}

	@Override public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the page view that instantiateItem returned for this position.
		container.removeView((View) object);
		container.invalidate();
	}

}
