package com.draravel.deviantart.network;

import android.os.AsyncTask;

import com.draravel.deviantart.model.MediaSet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.output.StringBuilderWriter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Media client that downloads the RSS XML file and parses it with an XML
 * pull parser.
 */
public class MediaClient {
	public static final int STATUS_CODE_OK = 200;

	/**
	 * This not the general EOF, it just makes the same meaning on
	 * {@link InputStreamReader#read()}
	 */
	private static final int EOF = -1;

	/**
	 * Returns null when the task is cancelled, including cancellation during parsing, which
	 * arrives as InterruptedException. Any other failure is rethrown as NetworkException.
	 */
	public static MediaSet getMediaSet(String uri, AsyncTask<?, ?, ?> task) throws NetworkException {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(uri);
			connection = (HttpURLConnection) url.openConnection();

			if (task != null && task.isCancelled())
				return null;

			// For an HTTP error status this throws, and that ends up wrapped in NetworkException.
			InputStream stream = connection.getInputStream();

			// The whole body is read before parsing, so cancellation can be checked between reads.
			String content = toString(stream, task);
			// toString returns null on cancel; this check keeps null out of StringReader.
			if (task != null && task.isCancelled())
				return null;

			return pullParse(new StringReader(content), task);
		} catch (Throwable t) {
			if (t instanceof NetworkException) {
				throw (NetworkException) t;
			} else if (t instanceof InterruptedException) {
				// ignore it
			} else {
				throw new NetworkException("Error when retrieve media set", t);
			}
		} finally {
			// Failures while disconnecting are ignored so they cannot replace the result or the
			// original exception.
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Throwable t) {
				}
			}
		}

		return null;
	}

	static MediaSet pullParse(StringReader content, AsyncTask<?, ?, ?> task) throws Exception {
		try {
			// create a XmlPullParserFactory
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// get XmlPullParser from the factory
			XmlPullParser parser = factory.newPullParser();
			// set xml pull parser without ns support
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// set the buffer xml source to the parser
			parser.setInput(content);

			// Moves to the root element; MediaPull then expects channel as its first child
			// element.
			parser.nextTag();

			MediaPull pull = new MediaPull();
			return pull.getMediaSet(parser, task);

		} finally {
			content.close();
		}
	}

	/**
	 * Get the string from the stream, or null if the task is cancelled.
	 */
	private static String toString(final InputStream instream, AsyncTask<?, ?, ?> task)
			throws IOException {
		String result = null;
		if (instream != null) {
			// The body is always decoded as UTF-8, whatever the response declares.
			final StringBuilderWriter sw = new StringBuilderWriter();
			final InputStreamReader in = new InputStreamReader(new BufferedInputStream(instream),
					"UTF-8");
			try {

				final char[] buffer = new char[4096];
				for (;;) {
					final int n = in.read(buffer);
					if (EOF == n) {
						break;
					}

					// Checked after each chunk of up to 4096 chars.
					if (task != null && task.isCancelled()) {
						return null;
					}

					sw.write(buffer, 0, n);
				}
				result = sw.toString();
			} finally {
				try {
					sw.close();
					in.close();
				} catch (Throwable t) {
				}
			}

		}
		return result;
	}

}
