/* Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members this app calls. */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends requests with HttpURLConnection off the main thread and answers on the main thread. It
 * keeps no cache, so every request goes to the network.
 */
public class HttpUtils {
	static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "xutils");
			thread.setDaemon(true);
			return thread;
		}
	});
	private final int connTimeout;

	public HttpUtils() {
		this(15000);
	}

	public HttpUtils(int connTimeout) {
		this.connTimeout = connTimeout;
	}

	/** Nothing is cached here, so every expiry is already 0. */
	public HttpUtils configCurrentHttpCacheExpiry(long currRequestExpiry) {
		// The expiry argument is ignored, whereas xUtils stores it as the lifetime of cached GET
		// responses.
		return this;
	}

	/**
	 * Returns nothing, where xUtils returns an HttpHandler that can cancel the request, and it
	 * calls only onSuccess or onFailure, never onStart or onLoading.
	 */
	@SuppressWarnings("unchecked")
	public <T> void send(final HttpRequest.HttpMethod method, final String url,
			final RequestCallBack<T> callBack) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(connTimeout);
					connection.setReadTimeout(connTimeout);
					connection.setRequestMethod(method.name());
					int code = connection.getResponseCode();
					if (code / 100 != 2) {
						throw new HttpException("HTTP " + code, null);
					}
					final String body = new String(readAll(connection.getInputStream()), "UTF-8");
					onMain(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<T>((T) body));
						}
					});
				} catch (final Exception e) {
					final HttpException error = e instanceof HttpException ? (HttpException) e
							: new HttpException(e.toString(), e);
					onMain(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(error, error.getMessage());
						}
					});
				}
			}
		});
	}

	static void onMain(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
