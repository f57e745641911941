/*
 * Performs one HTTP request described by a Def on an AsyncTask. doInBackground opens the
 * connection, sends the headers and an optional form body, and reads the status and the answer
 * body into a Result. onPostExecute then hands that Result to the Def's listener on the main
 * thread. The Def is read only from the background run.
 */
package com.renvaria.common;

import android.os.AsyncTask;

import com.renvaria.ConnectionListener.FailureType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends one HTTP request off the main thread and hands the result to the listener on the main
 * thread.
 */
public class AsyncUrlLoader extends AsyncTask<Void, Void, AsyncUrlLoader.Result> {

	public interface Listener {
		public void onFinished(AsyncUrlLoader asyncUrlLoader, Result result);
	}

	public static class Def {
		public URL url;
		public String httpMethod;
		public Map<String, String> headers;
		public Listener listener;
		/**
		 * Stays null unless setBody runs; a null body means no output and no Content-Type header.
		 */
		private byte[] body;

		/**
		 * Sends the params form-encoded, e.g. {user=a b} as "user=a+b".
		 */
		public void setBody(final Map<String, String> params) {
			final StringBuilder form = new StringBuilder();
			try {
				// Fields follow the map's iteration order, so a LinkedHashMap keeps the order
				// given.
				for (final Map.Entry<String, String> param : params.entrySet()) {
					if (form.length() > 0) {
						form.append('&');
					}
					form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(param.getValue(), "UTF-8"));
				}
			} catch (final UnsupportedEncodingException e) {
				// UTF-8 is always supported by Java, so this cannot be reached.
				throw new AssertionError(e);
			}
			// An empty map yields an empty array, not null, so the request still sends a
			// zero-length form body.
			body = form.toString().getBytes(StandardCharsets.UTF_8);
		}
	}

	public static class Result {
		/** The body of the answer; for an error status, the error body. */
		public String response;
		/** 0 when no answer came. */
		public int httpStatusCode;
		public Exception exception;
		/** Null only for a 2xx answer. */
		public FailureType failureType;
	}

	private final Def def;

	public AsyncUrlLoader(final Def def) {
		this.def = def;
	}

	@Override
	protected Result doInBackground(final Void... params) {
		final Result result = new Result();
		try {
			final HttpURLConnection connection = (HttpURLConnection) def.url.openConnection();
			try {
				connection.setRequestMethod(def.httpMethod);
				if (def.headers != null) {
					for (final Map.Entry<String, String> header : def.headers.entrySet()) {
						connection.setRequestProperty(header.getKey(), header.getValue());
					}
				}
				if (def.body != null) {
					connection.setDoOutput(true);
					// Set after the caller's headers, so it replaces any Content-Type they gave.
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					try (OutputStream out = connection.getOutputStream()) {
						out.write(def.body);
					}
				}
				// Sends the request and reads the status line; an IOException here leaves
				// httpStatusCode at 0.
				result.httpStatusCode = connection.getResponseCode();
				// Integer division picks the class: 204/100 is 2, while 302/100 is 3 and counts as
				// a failure.
				final boolean succeeded = result.httpStatusCode / 100 == 2;
				// The error stream can be null, in which case readText gives a null response.
				result.response = readText(succeeded ? connection.getInputStream() : connection.getErrorStream());
				result.failureType = succeeded ? null : FailureType.HTTP;
			} finally {
				connection.disconnect();
			}
		} catch (final IOException e) {
			result.exception = e;
			result.failureType = FailureType.CONNECTION;
		}
		return result;
	}

	@Override
	protected void onPostExecute(final Result result) {
		// The listener is optional; without one the result is dropped.
		if (def.listener != null) {
			def.listener.onFinished(this, result);
		}
	}

	/**
	 * Reads the stream to its end in 4096-byte chunks, closes it, and decodes it as UTF-8 whatever
	 * charset the answer named.
	 */
	private static String readText(final InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		try (InputStream stream = in) {
			final ByteArrayOutputStream text = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int n;
			while ((n = stream.read(buffer)) != -1) {
				text.write(buffer, 0, n);
			}
			return new String(text.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
