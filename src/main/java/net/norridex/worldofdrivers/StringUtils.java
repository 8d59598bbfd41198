package net.norridex.worldofdrivers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Text helpers for the requests that NetworkUtils sends; the server and the geocoder speak UTF-8.
 */
public class StringUtils {

	public static String getStringFromStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = is.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toString("UTF-8");
	}

	public static String urlEncode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
