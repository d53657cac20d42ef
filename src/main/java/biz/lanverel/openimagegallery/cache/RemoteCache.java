/*
 * Exchanges cached API responses with a remote cache server over HTTP POST requests carrying JSON.
 * putCache gzip-compresses and Base64-encodes each entry's response, then sends them all in one
 * "put_cache" request. getCache sends one "get_cache" request for a list of lookups and turns the
 * reply's "results" array, matched to the lookups by index, into CacheResult objects. Along the
 * way it stores the server's overload delays and rate-limit values in preferences. Both go through
 * request, which checks connectivity, opens a certificate-pinned connection for https URLs, posts
 * the JSON and reads back a raw-deflate body; the class keeps no instance state between calls.
 */
package biz.lanverel.openimagegallery.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import biz.lanverel.openimagegallery.AppConfig;
import biz.lanverel.openimagegallery.Pixabay.PixabayContentSource;
import biz.lanverel.openimagegallery.PrefsHelper;
import android.util.Base64;
import biz.lanverel.openimagegallery.util.GzipUtils;
import biz.lanverel.openimagegallery.util.JsonValidator;
import biz.lanverel.openimagegallery.util.NetworkUtils;
import biz.lanverel.openimagegallery.util.StreamUtils;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cache manager which connects to remote cache to get request responses
 */

public class RemoteCache {

	final static String TAG = "a";

	/**
	 * Outcome of a cache call; Unk is the default before any outcome is known and is also used for
	 * unrecognised server replies.
	 */
	public enum CacheStatus {
		Unk,
		Ok,
		NoNetworkConnection,
		ConnectionFailed,
		ParseError,
		NotCached
	}

	/**
	 * One lookup sent to the server; tagSearch is sent as the string "1" or "0".
	 */
	public static class CacheRequest {
		public String url = ""; // url
		public String urlRaw = ""; // raw url
		public String api = ""; // api

		public boolean tagSearch = false; // is_tag_search
	}

	/**
	 * Per-lookup outcome from getCache; the numeric fields stay 0 unless the server returned a
	 * cached entry.
	 */
	public static class CacheResult {
		public CacheStatus status = CacheStatus.Unk;
		public String message; // error message
		public String response = ""; // response from cache
		public String requestUrl = ""; // request url in cache
		public int timestamp = 0; // timestamp from cache server
		public int age = 0; // age from cache server
		public int apiKeyId = 0; // api key id
	}

	/**
	 * One response to store; putCache overwrites response in place with its compressed, encoded
	 * form.
	 */
	public static class CacheEntry {
		public String requestUrl = ""; // request_url
		public String requestUrlRaw = ""; // request_url_raw
		public String response = ""; // response from the server
	}

	/**
	 * Builds a trust store holding only the single certificate bundled in the app assets, so the
	 * returned connection accepts only servers whose chain validates against it. The caller still
	 * has to configure, connect and disconnect the connection.
	 */
	public static HttpsURLConnection openPinnedConnection(final Context context, final String url) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		InputStream caInput = new BufferedInputStream(context.getApplicationContext().getAssets().open("vps342716.ovh.net.crt"));
		Certificate ca;
		try {
			ca = cf.generateCertificate(caInput);
		} finally {
			caInput.close();
		}

		// Create a KeyStore containing our trusted CAs
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// A KeyStore must be loaded before entries can be added; loading from null creates an
		// empty one.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);

		// Create a TrustManager that trusts the CAs in our KeyStore
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);

		// Create an SSLContext that uses our TrustManager
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, tmf.getTrustManagers(), null);

		// Tell the URLConnection to use a SocketFactory from our SSLContext
		URL url1 = new URL(url);
		HttpsURLConnection urlConnection = (HttpsURLConnection) url1.openConnection();
		SSLSocketFactory socketFactory = sslContext.getSocketFactory();
		// The socket factory is set on this connection only, so other connections keep the default
		// trust settings.
		urlConnection.setSSLSocketFactory(socketFactory);
		return urlConnection;
	}

	/**
	 * Posts json to the cache server at the given path and appends the decoded reply to response,
	 * which the caller should pass in empty. Any non-200 status, a missing body or any other
	 * exception gives ConnectionFailed; no network gives NoNetworkConnection without trying.
	 */
	private CacheStatus request(Context context, String url_base, String json, StringBuilder response, boolean gzipped) {
		if (!NetworkUtils.isNetworkConnected(context)) {
			return CacheStatus.NoNetworkConnection;
		}

		URLConnection conn = null;
		String url, encoding = "UTF-8";
		try {
			if (!TextUtils.isEmpty("")) {
				System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
			}
			// The full URL is the configured server base plus the path; only an https base leads
			// to the pinned connection.
			url = AppConfig.cacheServerUrl + url_base;
			if (!url.contains("https://")) {
				conn = NetworkUtils.openConnection(url + "?testmode=1");
			}
			if (url.contains("https://")) {
				conn = openPinnedConnection(context, url);
			} else {
				conn = NetworkUtils.openConnection(url);
			}
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			String userpass = "USERNAME:PASSWORD";
			String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), 3);
			httpConn.setRequestProperty("Authorization", basicAuth);
			httpConn.setRequestProperty("Content-Type", "application/json");
			httpConn.setRequestProperty("Accept", "text/plain, application/octet-stream");
			if (!TextUtils.isEmpty("")) {
				httpConn.setRequestProperty("Host", "");
			}
			httpConn.setUseCaches(false);
			httpConn.setRequestProperty("User-Agent", "ELL");
			// Both timeouts are 120000 ms, so one slow call can block its thread for up to two
			// minutes while connecting and again while reading.
			httpConn.setConnectTimeout(120000);
			httpConn.setReadTimeout(120000);
			httpConn.setRequestMethod("POST");
			// setDoOutput must be set before getOutputStream, which would otherwise throw
			// ProtocolException.
			httpConn.setDoOutput(true);

			OutputStream out = httpConn.getOutputStream();

			InputStream in = StreamUtils.stringToStream(json, encoding);
			try {
				StreamUtils.copy(in, out);
			} finally {
				in.close();
				out.flush();
				out.close();
			}

			httpConn.connect();
			// getResponseCode sends the request if needed and waits for the status line; non-200
			// replies return before any body is read.
			int status = httpConn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				return CacheStatus.ConnectionFailed;
			}

			InputStream is_in;
			if (status == HttpURLConnection.HTTP_OK) {
				is_in = httpConn.getInputStream();
			} else {
				is_in = httpConn.getErrorStream();
			}
			if (is_in == null) {
				return CacheStatus.ConnectionFailed;
			}
			InputStreamReader isReader;
			if (gzipped) {
				// Inflater(true) expects raw deflate data without a zlib header, which is the form
				// the server must send when gzipped is true.
				InflaterInputStream inflInputStream = new InflaterInputStream(is_in, new Inflater(true));
				isReader = new InputStreamReader(inflInputStream);
			} else {
				isReader = new InputStreamReader(is_in);
			}
			try {
				char[] inputBuffer = new char[1024];
				int l = 0;
				// Reads in 1024-char chunks until end of stream; the reader uses the platform
				// default charset, not the UTF-8 used for the request body.
				while ((l = isReader.read(inputBuffer)) != -1) {
					response.append(inputBuffer, 0, l);
				}
			} finally {
				isReader.close();
			}
			if (status == HttpURLConnection.HTTP_OK) {
				return CacheStatus.Ok;
			} else {
				return CacheStatus.ConnectionFailed;
			}
		} catch (EOFException e) {
			Crashlytics.logException(e);
			return CacheStatus.Ok;
		} catch (IOException e) {
			Crashlytics.logException(e);
			return CacheStatus.ConnectionFailed;
		} catch (Throwable th) {
			Crashlytics.logException(th);
			return CacheStatus.ConnectionFailed;
		} finally {
			// Runs on every path, so the connection is always released, including after an early
			// return.
			if (conn != null) {
				HttpURLConnection httpURLConn = (HttpURLConnection) conn;
				httpURLConn.disconnect();
			}
		}
	}

	/**
	 * If compression fails partway, entries already handled keep their encoded responses and the
	 * method returns ConnectionFailed without contacting the server.
	 */
	public CacheStatus putCache(Context context, List<CacheEntry> entries) {
		for (int i = 0; i < entries.size(); i++) {
			try {
				CacheEntry entry = entries.get(i);
				entry.response = Base64.encodeToString(GzipUtils.compress(entry.response), 3);
			} catch (IOException e) {
				Crashlytics.logException(e);
				return CacheStatus.ConnectionFailed;
			}
		}

		JSONObject requestJson = new JSONObject();
		StringBuilder response = new StringBuilder();
		try {
			requestJson.put("action", "put_cache");

			JSONArray request_urls = new JSONArray();
			for (int i = 0; i < entries.size(); i++) {
				CacheEntry entry = entries.get(i);
				JSONObject jentry = new JSONObject();
				jentry.put("request_url", entry.requestUrl);
				jentry.put("response", entry.response);
				jentry.put("request_url_raw", entry.requestUrlRaw);
				request_urls.put(jentry);
			}
			requestJson.put("request_urls", request_urls);

			// The request is sent only after every entry has been encoded, as one batch.
			CacheStatus requestStatus = request(context, "/freepics_cache/cache_v1.php", requestJson.toString(), response, true);

			if (requestStatus != CacheStatus.Ok) {
				return requestStatus;
			}

			/* result json - object with "error" key, "dberror" means failure */
			String result = new JSONObject(response.toString()).getString("error");
			// An empty "error" gives Unk; any value other than "dberror", such as "ok", counts as
			// success.
			if (TextUtils.isEmpty(result)) {
				return CacheStatus.Unk;
			}

			if ("dberror".equals(result)) {
				return CacheStatus.ConnectionFailed;
			}

			return CacheStatus.Ok;
		} catch (JSONException e) {
			Crashlytics.logException(e);
			return CacheStatus.ParseError;
		}
	}

	/**
	 * Returns one CacheResult per entry of the reply's "results" array, paired with urls by
	 * position. Transport failure returns an empty list, and a JSON error returns whatever was
	 * built before it.
	 */
	public List<CacheResult> getCache(Context context, List<CacheRequest> urls) {
		List<CacheResult> results = new ArrayList<>();

		JSONObject requestJson = new JSONObject();
		StringBuilder response = new StringBuilder();
		try {
			requestJson.put("action", "get_cache");

			JSONArray request_urls = new JSONArray();
			for (int i = 0; i < urls.size(); i++) {
				CacheRequest req_url = urls.get(i);
				JSONObject jentry = new JSONObject();
				jentry.put("url", req_url.url);
				jentry.put("url_raw", req_url.urlRaw);
				jentry.put("is_tag_search", req_url.tagSearch ? "1" : "0");
				jentry.put("api", req_url.api);

				request_urls.put(jentry);
			}
			requestJson.put("request_urls", request_urls);

			CacheStatus requestStatus = request(context, "/freepics_cache/cache_v1.php", requestJson.toString(), response, true);

			if (requestStatus != CacheStatus.Ok) {
				return results;
			}

			/* result json - "results" array with error and, on success, result object for each url */
			JSONObject reply_top = new JSONObject(response.toString());
			// When present, both delay fields are required; a missing max key throws JSONException
			// and aborts the whole parse.
			if (reply_top.has("x_overload_delay_min")) {
				String delay_min = reply_top.getString("x_overload_delay_min");
				String delay_max = reply_top.getString("x_overload_delay_max");
				try {
					PrefsHelper.setServerOverloadDelay(context, Integer.parseInt(delay_min), Integer.parseInt(delay_max));
				} catch (NumberFormatException e) {
					Crashlytics.logException(e);
					Log.e(PixabayContentSource.class.getSimpleName(), "Limits parsing failed", e);
				}
			}
			JSONArray reply_array = reply_top.getJSONArray("results");
			for (int i = 0; i < reply_array.length(); i++) {
				JSONObject result = reply_array.getJSONObject(i);
				CacheResult cached = new CacheResult();
				results.add(cached);
				cached.status = requestStatus; /* CacheStatus.Ok */
				// Assumes the server answers in request order: result i belongs to urls.get(i).
				CacheRequest request = urls.get(i);
				cached.requestUrl = request.url; /* temporary copy - it is overwritten if cache result found */

				String err = result.getString("error");
				// An empty or "requesterror" code is a failure whose text comes from "msg"; if
				// "msg" is missing, JSONException aborts the loop.
				if (TextUtils.isEmpty(err) || "requesterror".equals(err)) {
					cached.status = CacheStatus.ConnectionFailed;
					cached.message = result.getString("msg");
				} else if (TextUtils.isEmpty(err) || "dberror".equals(err)) {
					cached.status = CacheStatus.ConnectionFailed;
				} else if ("not_cached".equals(err)) {
					// "not_cached" means the server holds no entry; the temporary requestUrl is
					// kept.
					cached.status = CacheStatus.NotCached;
				} else if (!"ok".equals(err)) {
					cached.status = CacheStatus.Unk;
				} else {
					JSONObject result_cached = result.getJSONObject("result");
					String result_resp = result_cached.getString("response");
					String json_response;
					try {
						// Reverses putCache's encoding: Base64 decode, then decompress; a failure
						// in either step marks only this result ParseError and moves on.
						byte[] buf = Base64.decode(result_resp, 3);
						json_response = GzipUtils.decompressToString(buf);
					} catch (IllegalArgumentException e) {
						Crashlytics.logException(e);
						cached.status = CacheStatus.ParseError;
						cached.message = e.getMessage();
						continue;
					} catch (IOException e) {
						Crashlytics.logException(e);
						cached.status = CacheStatus.ParseError;
						cached.message = e.getMessage();
						continue;
					}

					if (!JsonValidator.isValidJson(json_response)) {
						cached.status = CacheStatus.ParseError;
						// Keeps at most the first 15 characters as a hint: a 40-character body
						// keeps 15, a 5-character body keeps all 5.
						cached.message = json_response.substring(0, Math.min(15, json_response.length()));
						continue;
					}
					cached.response = json_response;
					cached.requestUrl = result_cached.getString("request_url");
					cached.timestamp = result_cached.getInt("timestamp");
					cached.age = result_cached.getInt("age");
					cached.apiKeyId = result_cached.getInt("api_key_id");
					// The remaining and reset keys are read only when the limit key exists, and
					// all three must be integers or none of the later preferences are updated.
					if (result_cached.has("X-RateLimit-Limit")) {
						String rateLimit = result_cached.getString("X-RateLimit-Limit");
						String rateRemaining = result_cached.getString("X-RateLimit-Remaining");
						String rateReset = result_cached.getString("X-RateLimit-Reset");
						try {
							PrefsHelper.setPixabayLimit(context, Integer.parseInt(rateLimit));
							PrefsHelper.setPixabayRemaining(context, Integer.parseInt(rateRemaining));
							PrefsHelper.setPixabayReset(context, Integer.parseInt(rateReset));
							// Stores the current time in seconds so that the reset value can later
							// be related to the moment it was received.
							PrefsHelper.setPixabayTimestamp(context, (int) (System.currentTimeMillis() / 1000));
						} catch (NumberFormatException e) {
							Crashlytics.logException(e);
							Log.e(PixabayContentSource.class.getSimpleName(), "Limits parsing failed", e);
						}
					}
				}
			}
		} catch (JSONException e) {
			// Results added before the error stay in the returned list, with the failing one
			// possibly left half-filled.
			Crashlytics.logException(e);
		}

		return results;
	}
}
