/*
 * Edits an existing stash artwork or uploads a picked gallery image to the stash through OAuth
 * form posts. The form is filled from an Artwork taken from saved state or the intent, and the
 * submit button is enabled by refreshSubmitStatus based on the dirty flag and the picked file.
 * submitArtwork runs an AsyncTask that first makes sure the access token is not near expiry, then
 * either posts only the non-blank text fields for the existing stashid, or uploads the file as
 * multipart with progress and queries the metadata of the new item to build a fresh Artwork. On
 * success that Artwork is returned to the caller as a RESULT_OK extra and the activity finishes.
 */
package com.draravel.deviantart;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.dialog.DummyProgressDialog;
import com.draravel.deviantart.dialog.UploadProgressDialog;
import com.draravel.deviantart.model.Artwork;
import com.draravel.deviantart.network.NetworkException;
import com.draravel.deviantart.network.UriConstants;
import com.draravel.deviantart.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ArtworkActivity extends AdActionBarActivity {
	/**
	 * Both the text-only update and the file upload post here; only an upload is followed by a
	 * metadata query.
	 */
	private static final String SUBMIT_URI = "https://www.deviantart.com/api/oauth2/stash/submit";
	private static final String METADATA_URI = "https://www.deviantart.com/api/oauth2/stash/metadata";

	/**
	 * Request code matched in onActivityResult for the gallery picker.
	 */
	private static final int REQUEST_GALLERY = 1;
	private static final String STATE_MEDIA = "state_media";
	private static final String STATE_FOLDER_ID = "state_folder_id";
	private static final String STATE_FOLDER_PATH = "state_folder_path";

	private Artwork artwork;
	private File selectedFile;
	/**
	 * -1 means no folder; the value is neither saved to the instance state nor sent with an
	 * upload.
	 */
	private long folderId = -1;
	private String folderPath;
	/**
	 * Set by any text edit or successful image pick; for an existing artwork it alone decides
	 * whether submit is enabled.
	 */
	private boolean dirty = false;

	private ImageView imageView;
	private ProgressBar progressView;
	private Button browseBtn;

	private EditText titleText;
	private TextView folderText;
	private EditText commentText;
	private EditText keywordsText;
	private Button submitBtn;

	// The progress dialog shown when no new file is uploaded
	private DummyProgressDialog progressDialog;
	// The progress dialog shows mainly the upload state
	private UploadProgressDialog uploadDialog;
	/**
	 * Kept in a field so dismissing the upload dialog can cancel the running task.
	 */
	private AsyncTask<Void, Integer, Pair<Artwork, Throwable>> mTask;

	/**
	 * One watcher shared by the three text fields; it is attached only after onCreate fills them,
	 * so prefilled values do not mark the form dirty.
	 */
	private TextWatcher dirtyListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			dirty = true;
			refreshSubmitStatus();
		}
	};

	@Override
	protected int getLayoutRes() {
		return R.layout.submit;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over intent extras; each value falls back to the intent only when the
		// state left it unset, meaning null or -1.
		if (savedInstanceState != null) {
			artwork = savedInstanceState.getParcelable(STATE_MEDIA);
			folderPath = savedInstanceState.getString(STATE_FOLDER_PATH);
			folderId = savedInstanceState.getLong(STATE_FOLDER_ID, -1l);
		}
		if (artwork == null) {
			artwork = getIntent().getParcelableExtra(Constants.MEDIA);
		}
		if (folderId == -1l) {
			folderId = getIntent().getLongExtra(Constants.FOLDER_ID, -1l);
		}
		if (folderPath == null) {
			folderPath = getIntent().getStringExtra(Constants.FOLDER_PATH);
		}

		imageView = (ImageView) findViewById(R.id.image);
		progressView = (ProgressBar) findViewById(R.id.progress);
		browseBtn = (Button) findViewById(R.id.browse);

		titleText = (EditText) findViewById(R.id.title);
		folderText = (TextView) findViewById(R.id.folder);
		commentText = (EditText) findViewById(R.id.comment);
		keywordsText = (EditText) findViewById(R.id.keywords);
		submitBtn = (Button) findViewById(R.id.submit);

		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A newly picked local file takes precedence over the existing artwork's content
				// link.
				String link = null;
				if (selectedFile != null) {
					link = Uri.fromFile(selectedFile).toString();
				} else if (artwork != null) {
					link = artwork.content;
				}
				if (link != null) {
					Intent intent = new Intent();
					intent.setClass(ArtworkActivity.this, ImageActivity.class);
					intent.putExtra(Constants.MEDIA_LINK, link);
					startActivity(intent);
				}
			}
		});

		if (folderPath != null) {
			folderText.setText(folderPath);
		}

		if (artwork != null) {
			titleText.setText(artwork.title);
			commentText.setText(artwork.comment);
			keywordsText.setText(artwork.keywords);

			DisplayImageOptions opts = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
			// The image is loaded without a target view, and onLoadingComplete sets it only when
			// imageView has no drawable yet, so an image picked while this load runs is not
			// replaced.
			ImageLoader.getInstance().loadImage(artwork.content, opts, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					try {
						if (progressView != null) {
							progressView.setVisibility(View.GONE);
						}

						if (failReason != null && failReason.getCause() != null) {
							Utils.ToastError(ArtworkActivity.this, R.string.mediaError, failReason.getCause());
						}

						if (view instanceof ImageView) {
							((ImageView) view).setImageResource(R.drawable.loaderror);
						}
					} catch (Throwable e) {
						// An OutOfMemoryError while handling the result only triggers a garbage
						// collection request; any other error is ignored.
						if (e instanceof OutOfMemoryError) {
							System.gc();
						}
					}
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (progressView != null) {
						progressView.setVisibility(View.GONE);
					}
					try {
						if (imageView != null && imageView.getDrawable() == null) {
							imageView.setImageDrawable(new BitmapDrawable(getResources(), loadedImage));
						}
					} catch (Throwable e) {
						if (e instanceof OutOfMemoryError) {
							System.gc();
						}
					}

				}
			});
		} else {
			// Without an artwork there is nothing to load, so the spinner is hidden at once.
			progressView.setVisibility(View.GONE);
		}

		// Attached after the setText calls above so that prefilling does not set dirty.
		titleText.addTextChangedListener(dirtyListener);
		commentText.addTextChangedListener(dirtyListener);
		keywordsText.addTextChangedListener(dirtyListener);

		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitArtwork();
			}
		});

		browseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picked image comes back through onActivityResult with REQUEST_GALLERY.
				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, REQUEST_GALLERY);
			}
		});
	}

	private void submitArtwork() {
		// A new task is created on every submit and replaces the one in mTask.
		mTask = new AsyncTask<Void, Integer, Pair<Artwork, Throwable>>() {

			@Override
			protected void onPreExecute() {
				// With no picked file nothing is uploaded, so a plain dialog is shown; with a
				// file, the upload dialog receives byte counts, and dismissing it cancels the
				// task, which the writeTo loop below notices.
				if (selectedFile == null) {
					progressDialog = new DummyProgressDialog(ArtworkActivity.this);
					progressDialog.show();
				} else {
					uploadDialog = new UploadProgressDialog(ArtworkActivity.this, selectedFile);
					uploadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							if (mTask != null) {
								mTask.cancel(true);
							}
						}
					});
					uploadDialog.show();
				}
			}

			@Override
			protected Pair<Artwork, Throwable> doInBackground(Void... params) {
				try {
					// Obtained before either branch; this may make a token refresh request first.
					String accessToken = checkExpiration();

					if (selectedFile == null) {
						if (artwork != null) {
							List<NameValuePair> requestBody = new ArrayList<NameValuePair>();
							requestBody.add(new BasicNameValuePair("access_token", accessToken));
							String title = titleText.getText().toString();
							String comment = commentText.getText().toString();
							String keyword = keywordsText.getText().toString();
							// Whitespace-only fields are left out of the request, so the server
							// keeps the item's earlier values; non-blank values are sent
							// untrimmed.
							if (title.trim().length() > 0) {
								requestBody.add(new BasicNameValuePair("title", title));
							}
							if (comment.trim().length() > 0) {
								requestBody.add(new BasicNameValuePair("artist_comments", comment));
							}
							if (keyword.trim().length() > 0) {
								requestBody.add(new BasicNameValuePair("keywords", keyword));
							}

							// stashid and folderid name the stash item whose text is updated.
							requestBody.add(new BasicNameValuePair("stashid", Long.toString(artwork.stashid)));
							requestBody.add(new BasicNameValuePair("folderid", Long.toString(artwork.folderid)));

							HttpPost post = new HttpPost(SUBMIT_URI);
							post.setEntity(new UrlEncodedFormEntity(requestBody, HTTP.UTF_8));
							HttpResponse res = Utils.getHttpClient().execute(post);

							String message = EntityUtils.toString(res.getEntity(), HTTP.UTF_8);
							JSONObject json = new JSONObject(message);
							// Failure is detected by an error_description key in the JSON body,
							// not by the HTTP status; a body that is not JSON throws and is
							// returned as a failure.
							if (json.has("error_description")) {
								throw new NetworkException(json.getString("error_description"));
							}

							// Only the fields that were sent change; the server keeps the others.
							if (comment.trim().length() > 0) {
								artwork.comment = comment;
							}
							if (title.trim().length() > 0) {
								artwork.title = title;
							}
							if (keyword.trim().length() > 0) {
								artwork.keywords = keyword;
							}

							return new Pair<Artwork, Throwable>(artwork, null);
						} else {
							// Reached only with neither file nor artwork, a state in which
							// refreshSubmitStatus keeps submit disabled; onPostExecute treats the
							// null artwork as a failure.
							return new Pair<Artwork, Throwable>(null, null);
						}
					} else {
						// Submit the artwork
						Charset UTF8 = Charset.forName(HTTP.UTF_8);
						MultipartEntity content = new MultipartEntity();
						content.addPart("access_token", new StringBody(accessToken));

						String title = titleText.getText().toString();
						String comment = commentText.getText().toString();
						String keyword = keywordsText.getText().toString();
						if (title.trim().length() > 0) {
							content.addPart("title", new StringBody(title, UTF8));
						}
						if (comment.trim().length() > 0) {
							content.addPart("artist_comments", new StringBody(comment, UTF8));
						}
						if (keyword.trim().length() > 0) {
							content.addPart("keywords", new StringBody(keyword, UTF8));
						}

						// For an existing artwork its stashid and folderid go with the upload;
						// otherwise the folderId from the intent is sent, and -1 sends no folder
						// at all.
						if (artwork != null) {
							content.addPart("stashid", new StringBody(Long.toString(artwork.stashid)));
							content.addPart("folderid", new StringBody(Long.toString(artwork.folderid)));
						} else if (folderId != -1) {
							content.addPart("folderid", new StringBody(Long.toString(folderId)));
						}

						InputStream in = new FileInputStream(selectedFile);
						HttpPost post = new HttpPost(SUBMIT_URI);

						// writeTo copies the file in 4096-byte reads, checks isCancelled before
						// each write so a cancel aborts with an IOException, and publishes each
						// chunk's size; a 10,000-byte file whose reads return full buffers
						// publishes 4096, 4096 and 1808.
						InputStreamBody body = new InputStreamBody(in, selectedFile.getName()) {

							@Override
							public void writeTo(OutputStream out) throws IOException {
								if (out == null) {
									throw new IllegalArgumentException("Output stream may not be null");
								}
								InputStream in = getInputStream();
								try {
									byte[] tmp = new byte[4096];

									int l;
									while ((l = in.read(tmp)) != -1) {
										if (isCancelled()) {
											throw new IOException("interrupted");
										}
										out.write(tmp, 0, l);
										publishProgress(l);
									}

									out.flush();
								} finally {
									// getInputStream returns the stream passed to the constructor,
									// the same one the finally block after execute closes.
									getInputStream().close();
								}
							}

						};
						content.addPart("file", body);
						post.setEntity(content);

						HttpResponse res;
						try {
							res = Utils.getHttpClient().execute(post);
						} finally {
							// writeTo closes it too, but a request can fail before the body is written.
							in.close();
						}
						String message = EntityUtils.toString(res.getEntity(), HTTP.UTF_8);

						JSONObject json = new JSONObject(message);
						if (json.has("error_description")) {
							throw new NetworkException(json.getString("error_description"));
						}
						// The new item's stashid is read as a string and passed straight to the
						// metadata query.
						String newStashId = json.getString("stashid");

						// Called again because the upload can take long enough for the token to
						// enter the 60-second refresh window.
						accessToken = checkExpiration();
						// Query the metadata
						List<NameValuePair> requestBody = new ArrayList<NameValuePair>();
						requestBody.add(new BasicNameValuePair("access_token", accessToken));
						requestBody.add(new BasicNameValuePair("stashid", newStashId));

						HttpPost post2 = new HttpPost(METADATA_URI);
						post2.setEntity(new UrlEncodedFormEntity(requestBody, HTTP.UTF_8));
						HttpResponse res2 = Utils.getHttpClient().execute(post2);

						String message2 = EntityUtils.toString(res2.getEntity(), HTTP.UTF_8);
						JSONObject json2 = new JSONObject(message2);
						if (json2.has("error_description")) {
							throw new NetworkException(json2.getString("error_description"));
						}

						// This local shadows the field; ArtworkActivity.this.artwork still refers
						// to the artwork being edited, if any.
						Artwork artwork = new Artwork();
						artwork.stashid = json2.getLong("stashid");
						artwork.folderid = json2.getLong("folderid");
						artwork.title = json2.getString("title");
						// A JSON null keywords value is stored as an empty string.
						if (json2.get("keywords") == JSONObject.NULL) {
							artwork.keywords = "";
						} else {
							artwork.keywords = json2.getString("keywords");
						}

						// Seconds since the epoch by integer division; 5,250 ms gives "5".
						artwork.creationTime = Long.toString(System.currentTimeMillis() / 1000);
						// The comment is taken from the form, not from the metadata response. An empty
						// one is not sent, so an existing artwork keeps its own.
						if (comment.trim().length() > 0 || ArtworkActivity.this.artwork == null) {
							artwork.comment = comment;
						} else {
							artwork.comment = ArtworkActivity.this.artwork.comment;
						}

						// The content and thumbnail links come from the original and 300W entries
						// of the files object.
						JSONObject files = json2.getJSONObject("files");
						artwork.content = files.getString("original");
						artwork.thumbnail = files.getString("300W");

						return new Pair<Artwork, Throwable>(artwork, null);
					}
				} catch (Throwable e) {
					// Every failure, including the IOException thrown on cancel, is returned as
					// the second value with a null artwork.
					return new Pair<Artwork, Throwable>(null, e);
				}
			}

			// Reads the stored tokens and refreshes them when the expiry is 60,000 ms away or
			// less; a missing expiry defaults to 0, so a refresh is always made then. With
			// expires_in 3600 the new expiry is now plus 3,600,000 ms.
			private String checkExpiration() throws Throwable {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ArtworkActivity.this);
				long currentTime = System.currentTimeMillis();
				long expiredTime = sp.getLong(Constants.PREF_EXPIRED_TIME, 0);
				String refreshToken = sp.getString(Constants.PREF_REFRESH_TOKEN, null);
				String accessToken = sp.getString(Constants.PREF_ACCESS_TOKEN, null);

				// ensure the expiration time
				if (expiredTime - currentTime <= 60000) {
					List<NameValuePair> requestBody = new ArrayList<NameValuePair>();
					requestBody.add(new BasicNameValuePair("grant_type", "refresh_token"));
					requestBody.add(new BasicNameValuePair("client_id", Constants.CLIENT_ID));
					requestBody.add(new BasicNameValuePair("client_secret", Constants.CLIENT_SECRET));
					requestBody.add(new BasicNameValuePair("refresh_token", refreshToken));

					HttpPost post = new HttpPost(UriConstants.TOKEN_URI);
					post.setEntity(new UrlEncodedFormEntity(requestBody, HTTP.UTF_8));

					HttpResponse res = Utils.getHttpClient().execute(post);
					String message = EntityUtils.toString(res.getEntity(), HTTP.UTF_8);
					JSONObject json = new JSONObject(message);
					if (json.has("error_description")) {
						throw new NetworkException(json.getString("error_description"));
					}

					int expiredIn = json.getInt("expires_in");
					accessToken = json.getString("access_token");
					refreshToken = json.getString("refresh_token");
					expiredTime = currentTime + expiredIn * 1000;

					// Committed before returning, so the second call after an upload sees the new
					// expiry and tokens.
					sp.edit().putString(Constants.PREF_ACCESS_TOKEN, accessToken).putString(Constants.PREF_REFRESH_TOKEN, refreshToken).putLong(Constants.PREF_EXPIRED_TIME, expiredTime)
							.commit();
				}

				return accessToken;
			}

			@Override
			protected void onPostExecute(Pair<Artwork, Throwable> result) {
				try {
					// Whichever dialog was shown is dismissed and cleared; errors while dismissing
					// are ignored.
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					if (uploadDialog != null) {
						uploadDialog.dismiss();
						uploadDialog = null;
					}
				} catch (Throwable e) {
				}

				if (!isCancelled()) {
					// A null artwork means failure; the second value holds the cause, which is
					// null in the no-file, no-artwork case.
					if (result.first == null) {
						Utils.ToastError(ArtworkActivity.this, R.string.operation_failed, result.second);
					} else {
						Intent intent = new Intent();
						// The caller receives the updated or newly created Artwork under
						// Constants.MEDIA.
						intent.putExtra(Constants.MEDIA, result.first);
						setResult(RESULT_OK, intent);

						finish();
					}
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (uploadDialog != null) {
					// Each value is the byte count of one written chunk, not a running total.
					uploadDialog.publishProgress(values[0]);
				}
			}

		};

		mTask.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recomputed on each resume, so the button also reflects a file picked while the activity
		// was in the background.
		refreshSubmitStatus();
	}

	/**
	 * Without an artwork, submit needs a picked file; with one, it needs dirty, which an edit or a
	 * picked file sets.
	 */
	private void refreshSubmitStatus() {
		if (artwork == null) {
			submitBtn.setEnabled(selectedFile != null);
		} else {
			submitBtn.setEnabled(dirty);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick or a result with no data is ignored.
		if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK && data != null) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			// The picked content Uri is resolved to a file path through the MediaStore DATA
			// column.
			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			String path = null;
			// A provider without a cursor, a row or the DATA column leaves the path null.
			if (cursor != null) {
				try {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (cursor.moveToFirst() && columnIndex != -1) {
						path = cursor.getString(columnIndex);
					}
				} finally {
					cursor.close();
				}
			}

			if (path == null) {
				Utils.ToastError(ArtworkActivity.this, R.string.operation_failed, new FileNotFoundException("open failed: No such file or directory"));
			} else {
				selectedFile = new File(path);

				if (progressView != null) {
					progressView.setVisibility(View.GONE);
				}

				if (selectedFile.exists()) {

					// The file Uri is decoded before display; dirty is set and submit refreshed
					// only when the file exists.
					ImageLoader.getInstance().displayImage(Uri.decode(Uri.fromFile(selectedFile).toString()), imageView);
					dirty = true;
					refreshSubmitStatus();
				} else {
					Utils.ToastError(ArtworkActivity.this, R.string.operation_failed, new FileNotFoundException("open failed: No such file or directory"));
				}

			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only set values are saved, so on restore the unset ones fall back to the intent extras
		// in onCreate.
		if (artwork != null) {
			outState.putParcelable(STATE_MEDIA, artwork);
		}
		if (folderId != -1) {
			outState.putLong(STATE_FOLDER_ID, folderId);
		}
		if (folderPath != null) {
			outState.putString(STATE_FOLDER_PATH, folderPath);
		}
	}
}
