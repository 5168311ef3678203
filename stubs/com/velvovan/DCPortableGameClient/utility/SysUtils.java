package com.velvovan.DCPortableGameClient.utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Stand-in for the game engine's utilities (the engine is not rebuilt): the save dump and the
 * plain HTTP request that the app's own code calls.
 */
public class SysUtils {

	/**
	 * A JSON object mapping each file name in filesDir to its text, or null when it holds no file.
	 */
	public static String dumpSaveGames(String filesDir) {
		File[] files = new File(filesDir).listFiles(File::isFile);
		if (files == null || files.length == 0) {
			return null;
		}
		try {
			JSONObject dump = new JSONObject();
			for (File file : files) {
				dump.put(file.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			}
			return dump.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Makes the HTTP request and returns the response body, or null when it fails.
	 */
	public static String getURL(int requestID, String url, String method, String body, Object headers, Object listener) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			if (body != null && !method.equals("GET")) {
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				in.transferTo(response);
				return response.toString(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
