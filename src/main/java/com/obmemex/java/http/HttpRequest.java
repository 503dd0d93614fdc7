/*
 * getUrl and postUrl both go through requestUrl. For GET, the parameters are encoded into the URL
 * by buildRequestUrl; for any other method, the same encoded text is written as the body. The
 * timeouts come from AppSettings, and the answer is read with read from whichever stream fits the
 * status code.
 */
package com.obmemex.java.http;

import com.obmemex.common.notification.configuration.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP requests with URL-encoded parameters: in the query for GET, as a form body otherwise. No
 * method throws: a request that gets no answer gives a response with no content and code 503.
 */
public class HttpRequest {

	public static String buildRequestUrl(String url, Map<String, String> params) {
		String query = encode(params);
		// With no parameters, or a null map, the URL comes back unchanged; a map {q=a b} gives
		// url?q=a+b, because URLEncoder turns a space into a plus.
		return query.isEmpty() ? url : url + "?" + query;
	}

	public static HttpResponse getUrl(String url) {
		return requestUrl(url, "GET", null, null);
	}

	public static HttpResponse postUrl(String url, Map<String, String> params) {
		return requestUrl(url, "POST", params, null);
	}

	public static HttpResponse requestUrl(String url, String method, Map<String, String> params,
			Map<String, String> headers) {
		try {
			// The method name is compared without case, so "get" is also sent as GET, and the name
			// is upper-cased before it is set.
			boolean isGet = "GET".equalsIgnoreCase(method);
			HttpURLConnection connection = (HttpURLConnection) new URL(
					isGet ? buildRequestUrl(url, params) : url).openConnection();
			connection.setRequestMethod(method.toUpperCase());
			connection.setConnectTimeout(AppSettings.HTTP_CONNECT_TIMEOUT);
			connection.setReadTimeout(AppSettings.HTTP_READ_TIMEOUT);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (!isGet) {
				// Output must be enabled before getOutputStream is called. The Content-Type set
				// next replaces any Content-Type the caller passed in headers.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(encode(params).getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = connection.getResponseCode();
			// For codes of 400 and up, getInputStream would throw, so the error stream is read
			// instead; when that stream is null, the content is null.
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			return new HttpResponse(code, in == null ? null : read(in));
		} catch (IOException e) {
			// Any IOException, a malformed URL included, turns into code 503 with no content.
			return new HttpResponse(HttpURLConnection.HTTP_UNAVAILABLE, null);
		}
	}

	private static String encode(Map<String, String> params) {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// The separator goes only between pairs, so no leading or trailing ampersand is
				// written. Pairs follow the map's iteration order.
				if (query.length() > 0) {
					query.append('&');
				}
				// A null value is written as the text "null", because String.valueOf is applied
				// before encoding.
				query.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8));
			}
		}
		return query.toString();
	}

	private static String read(InputStream in) throws IOException {
		// The stream is closed here whether or not reading it succeeds.
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			input.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}
