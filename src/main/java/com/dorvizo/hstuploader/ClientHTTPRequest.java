/*
 * Builds a URL-encoded form body from a map of parameters, posts it with HttpURLConnection and
 * returns the reply stream. pipe then reads that stream fully as UTF-8 text and closes it, so
 * callers chain the two as pipe(post(url, params)).
 */
package com.dorvizo.hstuploader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts parameters to a web page as an HTML form and reads its reply.
 */
public class ClientHTTPRequest {

	public static InputStream post(URL url, Map<String, String> parameters) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			// The ampersand goes only between pairs, so an empty map posts an empty body. A map
			// holding a=1 and b=2 gives a=1&b=2, in the map's iteration order.
			if (form.length() > 0) {
				form.append('&');
			}
			// URLEncoder turns spaces into plus signs, which is the form encoding that the
			// Content-Type below declares. A null key or value throws NullPointerException here.
			form.append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
		}
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		// HttpURLConnection throws an IOException here for a status of 400 or above, so a refused
		// post reaches the caller as an exception rather than as a reply body.
		return connection.getInputStream();
	}

	public static String pipe(InputStream in) throws IOException {
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

}
