package com.draravel.deviantart.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.draravel.deviantart.AuthorActivity;
import com.draravel.deviantart.ImageActivity;
import com.draravel.deviantart.MainActivity;
import com.draravel.deviantart.WebActivity;
import com.draravel.deviantart.core.CategoryRegistry;
import com.draravel.deviantart.core.CategorySelectedListener;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.model.Category;
import com.draravel.deviantart.model.DescriptionInfo;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.pro.R;
import com.draravel.deviantart.view.ImageView2;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DetailsFragment extends Fragment {

	/**
	 * Both image views are kept as fields so that onDestroy can recycle their bitmaps.
	 */
	private ImageView2 imageView;
	private ImageView2 authorIcon;

	private MediaItem item;
	/**
	 * Kept so that onDestroy can cancel a load still in progress.
	 */
	private AsyncTask<Void, Void, Bitmap> task;

	private View progressView;
	
	/**
	 * Shared formatter for the time part, appended after the locale date in onCreateView.
	 */
	private static final DateFormat timeFormat = new SimpleDateFormat(
			"HH:mm:ss", Locale.getDefault());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.detail_info, null);

		this.item = getArguments().getParcelable(Constants.MEDIA);
		if (this.item != null) {
			imageView = (ImageView2) view.findViewById(R.id.image);
			progressView = view.findViewById(R.id.progress);
			
			task = new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					// Any Throwable, including out-of-memory errors on large images, is logged and
					// turned into null, so onPostExecute shows the error image.
					try {
						DisplayImageOptions opts = new DisplayImageOptions.Builder()
						.cacheOnDisc(true).build();
						return ImageLoader.getInstance().loadImageSync(
								item.content.link, opts);
					} catch (Throwable t) {
						Log.e(Constants.TAG,
								"Error when loading image:", t);
						return null;
					}
				}
				
				@Override
				protected void onCancelled(Bitmap result) {
					// A bitmap that arrives after cancellation will never be shown, so it is
					// recycled at once.
					if(result != null){
						result.recycle();
					}
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					// Errors here, such as getResources failing after the fragment has been
					// detached, are swallowed so that a late result cannot crash the screen.
					try {
						if (imageView != null) {
							// A null or recycled bitmap cannot be drawn, so the error image is
							// shown instead, from a bitmap of its own that onDestroy may recycle.
							if (result == null || result.isRecycled()) {
								imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loaderror));
							} else {
								imageView
										.setImageDrawable(new BitmapDrawable(
												getResources(), result));
							}
						}

						if (progressView != null) {
							progressView.setVisibility(View.GONE);
						}
					} catch (Throwable t) {
						// catch any error
					}
				}
			};
			Utils.executeTaskOnExecutor(task, new Void[0]);

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openImage(item);
				}
			});

			TextView titleView = (TextView) view.findViewById(R.id.title);
			titleView.setText(item.title);
			
			LinearLayout categoriesView = (LinearLayout) view.findViewById(R.id.categories);
			Category category = CategoryRegistry.findCategory(getActivity(), item.category);
			// An item whose category is not in the registry gets no breadcrumb row.
			if(category == null){
				categoriesView.setVisibility(View.GONE);
			}else{
				CategoryRegistry.buildCategoriesDetailsView(inflater, categoriesView, category, new CategorySelectedListener() {
					
					@Override
					public void onSelected(Category category) {
						// Reopens the main screen at the selected category; the path goes under
						// CATEGORY_PATH, the key that CategoryFragment reads from its arguments,
						// and this screen is then closed.
						Intent intent = new Intent(getActivity(), MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.putExtra(Constants.CATEGORY_PATH,
								CategoryRegistry
								.getCategoryPath(category));
						
						getActivity().startActivity(intent);
						getActivity().finish();
					}
				});
			}
			
			TextView resolutionView = (TextView) view
					.findViewById(R.id.resolution);
			StringBuilder builder = new StringBuilder();
			// round to whole pixels
			double width = Double.valueOf(item.content.width);
			// Adding 0.5 before truncating rounds half up, e.g. "1023.6" by "768.2" becomes
			// "1024✕768".
			builder.append((int) (width + 0.5));
			builder.append('\u2715');
			double height = Double.valueOf(item.content.height);
			builder.append((int) (height + 0.5));
			resolutionView.setText(builder.toString());

			TextView timeView = (TextView) view.findViewById(R.id.date);
			try {
				// If the publish date cannot be parsed, the error is logged and the date view is
				// hidden instead of showing a bad value.
				Date date = Constants.DateFormat.parse(item.pubDate);
				timeView.setText(Utils
						.getDateFormat(
								getActivity().getContentResolver()).format(
								date)
						+ " " + timeFormat.format(date));
			} catch (Exception e) {
				Log.e(Constants.TAG,
						"Error when parsing pub date: " + item.pubDate, e);
				timeView.setVisibility(View.GONE);
			}

			TextView copyrightView = (TextView) view
					.findViewById(R.id.copyright);
			copyrightView.setText(item.author.copyright);

			// Decides between the WebView and the plain text view for the description.
			decorateDescription(item.description, view);

			authorIcon = (ImageView2) view.findViewById(R.id.authorIcon);
			// RGB_565 uses 2 bytes per pixel instead of 4 for the small author icon.
			DisplayImageOptions opts = new DisplayImageOptions.Builder()
					.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoader.getInstance().displayImage(item.author.iconLink,
					authorIcon, opts, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							// The icon becomes clickable only once its image has loaded, whereas
							// the author name is clickable at once.
							installAuthorListener(view);
						}
					});

			TextView authorView = (TextView) view.findViewById(R.id.author);
			authorView.setText(item.author.name);
			installAuthorListener(authorView);

			TextView authorLink = (TextView) view.findViewById(R.id.authorLink);
			// The link text is wrapped in an HTML underline so that it looks like a link; the
			// colour is set separately below.
			authorLink
					.setText(Html.fromHtml(MessageFormat.format("<u>{0}</u>",
							item.author.copyrightLink)));
			authorLink.setTextColor(getResources()
					.getColor(R.color.link_color));
			installLinkListener(authorLink, item.author.copyrightLink);

			TextView linkView = (TextView) view.findViewById(R.id.link);
			linkView.setText(Html.fromHtml(MessageFormat.format("<u>{0}</u>",
					item.link)));
			linkView.setTextColor(getResources().getColor(R.color.link_color));
			installLinkListener(linkView, item.link);

			WebView webView = (WebView) view.findViewById(R.id.webView);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Links behind the outgoing-redirect prefix are unwrapped so that the target
					// address is opened directly.
					if (url.startsWith("http://www.deviantart.com/users/outgoing?")) {
						url = url.replace("http://www.deviantart.com/users/outgoing?",
								"");
					}
					
					// open in system handlers
					if (url.toLowerCase(Locale.US).startsWith("mailto:") 
							|| url.toLowerCase(Locale.US).startsWith("tel:")){
						// mailto and tel links go to a system handler; if none is installed, a
						// short toast is shown instead.
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						} catch (ActivityNotFoundException exception) {
							Toast.makeText(view.getContext(),
									R.string.operation_failed,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						openLink(url);
					}
					// Returning true stops the WebView from navigating by itself, so the
					// description stays in place.
					return true;
				}
			});
		}

		return view;
	}
	
	private void installLinkListener(View view, final String link) {
		// The final link is captured so that each view opens its own address in WebActivity.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink(link);
			}
		});
	}
	
	private void installAuthorListener(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked at click time because the listener can outlive the item it was created
				// for.
				if (item != null && item.author != null) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), AuthorActivity.class);
					intent.putExtra(Constants.AUTHOR,
							item.author.name);
					intent.putExtra(Constants.AUTHOR_ICON,
							item.author.iconLink);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * An empty description leaves both views as the layout defines them. HTML content goes to the
	 * WebView and anything else to the text view, and each branch hides the other view.
	 */
	private void decorateDescription(DescriptionInfo desc, View container) {
		TextView descriptionView = (TextView) container
				.findViewById(R.id.description);
		WebView webView = (WebView) container.findViewById(R.id.webView);

		String content = desc.content;

		if (content == null || content.length() == 0) {
			return;
		}

		if ("html".equals(desc.type)) {
			if (content != null) {
				// Strips a leading CDATA marker and a trailing "]]>" before rendering.
				if (content.startsWith("<![CDATA[")) {
					content = content.substring("<![CDATA[".length());
				}

				if (content.endsWith("]]>")) {
					// 3 is the length of "]]>".
					content = content.substring(0, content.length() - 3);
				}

				String mimeType = "text/html";
				String encoding = "utf-8";

				webView.setVisibility(View.VISIBLE);
				descriptionView.setVisibility(View.GONE);

				// 0 is a fully transparent colour, so the screen's own background shows behind the
				// HTML.
				webView.setBackgroundColor(0);
				WebSettings settings = webView.getSettings();
				settings.setDefaultFontSize(12);

				// With no base URL, relative links in the description have nothing to resolve
				// against.
				webView.loadDataWithBaseURL(null, content, mimeType, encoding,
						null);
			}
		} else {
			webView.setVisibility(View.GONE);
			descriptionView.setVisibility(View.VISIBLE);
			descriptionView.setText(content);
		}
	}

	private void openImage(MediaItem item) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ImageActivity.class);
		// Only the image link is passed, and ImageActivity loads the image again from it.
		intent.putExtra(Constants.MEDIA_LINK, item.content.link);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {

		// cancel(true) interrupts the background load; a result that still arrives goes to
		// onCancelled and is recycled there.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}

		cleanImageView(imageView);
		cleanImageView(authorIcon);

		super.onDestroy();
	}

	private void cleanImageView(ImageView source) {
		// Only bitmap drawables hold a bitmap that can be recycled; other drawables are left
		// alone.
		if (source != null && source.getDrawable() instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) source.getDrawable()).getBitmap();
			// The drawable is detached before recycling so that the view never draws a recycled
			// bitmap.
			source.setImageDrawable(null);
			bitmap.recycle();
		}
	}

	private void openLink(String link) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), WebActivity.class);
		// The link travels under the MEDIA key, which WebActivity reads.
		intent.putExtra(Constants.MEDIA, link);
		startActivity(intent);
	}

}
