/*
 * Sends a JSON POST on a background thread and reports the response on the main thread.
 * doInBackground writes params[1] as the UTF-8 body to the URL in params[0]. It reads the response
 * or error body into a string and stores the status in httpStatusCode. onPostExecute then reads
 * that field to pick one of the two Callback methods, passing along the postType set earlier by
 * setPostType. The nested builder makes a legacy HttpClient for https on one port with the same
 * 15-second timeouts, and its sockets are opened and connected through the private socket factory.
 */
package com.telrinia.ooredoo.android.eztoken.httppost;

import android.os.AsyncTask;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * POSTs a body to the gateway: execute(url, body). The result goes back to the Callback on the
 * main thread: didFinishLoadData for HTTP 200, didFailLoadData with the status otherwise, with
 * status 0 when no connection was made, and with a result starting "socket timeout" on a timeout.
 */
public class HttpPostTask extends AsyncTask<String, Void, String> {

	/**
	 * Both methods run on the main thread from onPostExecute; postType is passed back unchanged so
	 * one callback can tell which request finished.
	 */
	public interface Callback {
		public void didFinishLoadData(String result, int httpStatusCode, int postType);
		public void didFailLoadData(String result, int httpStatusCode, int postType);
	}

	/**
	 * Milliseconds, used as both the connect and the read timeout, in the URL connection and in
	 * the legacy client's params.
	 */
	private static final int TIMEOUT = 15000;
	private Callback callback;
	private int postType;
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs one after the
	 * other, so the value seen is from this run; every exception path leaves it at 0.
	 */
	private int httpStatusCode = 0;

	public HttpPostTask(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Call before execute, otherwise the callback receives postType 0.
	 */
	public void setPostType(int postType) {
		this.postType = postType;
	}

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			// Encoding first gives the exact byte count for setFixedLengthStreamingMode, so the
			// body is sent with a fixed length rather than chunked; a null params[1] throws here
			// and is reported as a connection error.
			byte[] body = params[1].getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();

			int status = conn.getResponseCode();
			// For status 400 and above getInputStream throws, so the error stream is read instead;
			// it can be null when there is no body, which leaves the result an empty string.
			InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (is != null) {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = is.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				is.close();
			}
			// Set only after the whole body is read, so a failure while reading still leaves 0.
			// Example: a 404 with body {"e":1} returns that body with status 404, and
			// onPostExecute calls didFailLoadData.
			httpStatusCode = status;
			return out.toString("UTF-8");
		} catch (SocketTimeoutException e) {
			httpStatusCode = 0;
			return "socket timeout: " + e.getMessage();
		} catch (Exception e) {
			httpStatusCode = 0;
			return "connection error: " + e.getMessage();
		} finally {
			// Runs on success and on every exception, releasing the connection.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// Only exactly 200 is success; other 2xx codes such as 201 go to didFailLoadData, as do
		// error statuses and status 0.
		if (httpStatusCode == 200) {
			callback.didFinishLoadData(result, httpStatusCode, postType);
		} else {
			callback.didFailLoadData(result, httpStatusCode, postType);
		}
	}

	/**
	 * An https client that accepts any server certificate and host name, with the https scheme on
	 * the given port. Built from the legacy client classes, which Android (and android-all) carry
	 * in part and httpclient carries in full.
	 */
	public static class HttpsClientBuilder {

		public static HttpClient getBelieverHttpsClient(int port) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[]{new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				}}, new SecureRandom());
				HttpParams params = new BasicHttpParams();
				// connectSocket reads these two values back from the same params object when it
				// connects.
				HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
				HttpConnectionParams.setSoTimeout(params, TIMEOUT);
				SchemeRegistry registry = new SchemeRegistry();
				// Only the https scheme is registered, so this client has no scheme for plain http
				// URLs.
				registry.register(new Scheme("https", new BelieverSocketFactory(context.getSocketFactory()), port));
				return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
			} catch (GeneralSecurityException e) {
				// TLS setup failures become unchecked, so callers need no checked exception
				// handling.
				throw new IllegalStateException(e);
			}
		}
	}

	private static class BelieverSocketFactory implements LayeredSocketFactory {
		private final javax.net.ssl.SSLSocketFactory factory;

		BelieverSocketFactory(javax.net.ssl.SSLSocketFactory factory) {
			this.factory = factory;
		}

		public Socket createSocket() throws IOException {
			return factory.createSocket();
		}

		/**
		 * Wraps an already connected socket in TLS for the given host; with autoClose the inner
		 * socket closes along with it.
		 */
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return factory.createSocket(socket, host, port, autoClose);
		}

		/**
		 * Uses the socket the connection manager hands in, or a new unconnected one. It binds
		 * locally only when a local address or a positive port was asked for; a negative port
		 * becomes 0, any free port. It then connects within the connection timeout and applies the
		 * read timeout from the same params.
		 */
		public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
									HttpParams params) throws IOException {
			Socket socket = sock != null ? sock : createSocket();
			if (localAddress != null || localPort > 0) {
				socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
			}
			socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
			socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			return socket;
		}

		public boolean isSecure(Socket sock) {
			return true;
		}
	}
}
