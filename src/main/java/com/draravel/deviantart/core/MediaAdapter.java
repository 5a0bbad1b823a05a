/*
 * Grid adapter for media items. newView caches the child views in a ViewHolder stored as the
 * view's tag, and bindView fills in title, size and date text and starts an asynchronous thumbnail
 * load through Universal Image Loader. A shared placeholder item turns a cell into a spinner, and
 * an optional MediaSelectDetector colours selected items yellow.
 */
package com.draravel.deviantart.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.pro.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class MediaAdapter extends POJOListAdapter<MediaItem> {

	private final DateFormat dateFormat;
	/**
	 * Optional; while it is null no item is drawn as selected.
	 */
	private MediaSelectDetector detector;
	/**
	 * Passed to Utils.getGridThumbnailLink to choose each cell's thumbnail link.
	 */
	private final int gridWidth;

	public MediaAdapter(Context context, int layout, List<MediaItem> items, int gridWidth) {
		super(context, layout, items);
		dateFormat = Utils.getDateFormat(context.getContentResolver());
		this.gridWidth = gridWidth;
	}

	public void setMediaSelectDetector(MediaSelectDetector detector) {
		this.detector = detector;
	}

	@Override
	protected View newView(ViewGroup parent, int position) {
		View view = super.newView(parent, position);

		// Built once per inflated view; recycled views reach this holder again through getTag in
		// bindView.
		ViewHolder holder = new ViewHolder();
		holder.nameText = (TextView) view.findViewById(R.id.title);
		holder.descText = (TextView) view.findViewById(R.id.description);
		holder.imageView = (ImageView) view.findViewById(R.id.image);
		holder.textArea = view.findViewById(R.id.textArea);
		holder.loadingCircle = (ProgressBar) view.findViewById(R.id.progress);

		view.setTag(holder);
		return view;
	}

	@Override
	protected void bindView(View view, Context context, MediaItem obj) {
		ViewHolder holder = (ViewHolder) view.getTag();

		// Identity check against Constants.DUMMY_LOADING. Visibility is set in both branches
		// because a recycled view may last have shown either kind of item.
		if (obj == Constants.DUMMY_LOADING) {
			holder.loadingCircle.setVisibility(View.VISIBLE);
			holder.textArea.setVisibility(View.INVISIBLE);
			holder.imageView.setVisibility(View.INVISIBLE);
			return;
		} else {
			holder.loadingCircle.setVisibility(View.INVISIBLE);
			holder.textArea.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.VISIBLE);
		}

		boolean selected = (detector != null && detector.isSelected(obj));

		holder.nameText.setText(obj.title);
		holder.nameText.setTextColor(selected ? Color.YELLOW : Color.WHITE);

		// Width and height arrive as strings and are rounded half up by adding 0.5 before
		// truncation, so "799.6" becomes 800. A value that is not numeric throws out of bindView.
		StringBuilder builder = new StringBuilder();

		// image size
		builder.append((int) (Double.parseDouble(obj.content.width) + 0.5)).append('\u2715')
				.append((int) (Double.parseDouble(obj.content.height) + 0.5));

		// A date that fails to parse is logged and left out, and the size text is still shown.
		if (obj.pubDate != null) {
			try {
				Date date = Constants.DateFormat.parse(obj.pubDate);
				builder.append("  ").append(dateFormat.format(date));
			} catch (Exception e) {
				Log.e(Constants.TAG, "Error when handling data formatting on " + obj.pubDate, e);
			}
		}

		holder.descText.setText(builder.toString());
		holder.descText.setTextColor(selected ? Color.YELLOW : Color.WHITE);

		// The link is kept as the ImageView tag, so a recycled view already showing this link is
		// neither cleared nor loaded again, which would restart the fade-in.
		String link = Utils.getGridThumbnailLink(obj, gridWidth);

		if (!link.equals(holder.imageView.getTag())) {

			holder.imageView.setTag(link);
			// Clearing first stops a recycled cell from showing the previous item's image while
			// the new one loads.
			holder.imageView.setImageDrawable(null);
			FadeInBitmapDisplayer displayer = new FadeInBitmapDisplayer(Constants.FADEIN_INTERVAL);

			// RGB_565 uses two bytes per pixel instead of four, and integer sampling decodes a
			// reduced bitmap, which keeps memory use down.
			DisplayImageOptions opts = new DisplayImageOptions.Builder().cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.displayer(displayer).build();

			try {

				ImageLoader.getInstance().displayImage(link, holder.imageView, opts,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

								// An out-of-memory cause prompts a garbage-collection request, and
								// the cell then shows the error drawable; errors while setting it
								// are ignored.
								if (failReason != null && failReason.getCause() instanceof OutOfMemoryError) {
									System.gc();
								}

								try {
									if (view instanceof ImageView) {
										((ImageView) view).setImageResource(R.drawable.loaderror);
									}
								} catch (Throwable t) {
									// ignore
								}
							}
						});
			} catch (OutOfMemoryError oom) {
				System.gc();

				try {
					holder.imageView.setImageResource(R.drawable.loaderror);
				} catch (Throwable t) {
					// ignore
				}
			}
		}
	}

	final class ViewHolder {
		TextView nameText;
		TextView descText;
		ImageView imageView;
		View textArea;
		ProgressBar loadingCircle;
	}

}
