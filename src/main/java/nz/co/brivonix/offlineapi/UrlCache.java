package nz.co.brivonix.offlineapi;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import nz.co.brivonix.freecampingnz.util.Utils;

/**
 * The app's offline pages cache: each URL is fetched fresh and its response stored on disk, and
 * the stored copy is served when the fetch fails (no network, site down).
 */
public class UrlCache {
	private static final String TAG = "UrlCache";
	private final File mDir;
	private final String mUserAgent;

	public UrlCache(Context context, String userAgent) {
		mDir = new File(context.getFilesDir(), "urlcache");
		mUserAgent = userAgent;
	}

	/**
	 * Returns the page at url, fresh when it can be fetched and stored otherwise, or null when
	 * neither can be had.
	 */
	public WebResourceResponse load(String url) {
		// One file per URL, named by the URL's MD5; every successful fetch overwrites it.
		File file = new File(mDir, Utils.md5(url));
		String contentType;
		byte[] body;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestProperty("User-Agent", mUserAgent);
			// Any answer other than 200 is treated like a network failure and falls back to the
			// stored copy.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			contentType = conn.getContentType() != null ? conn.getContentType() : "text/html";
			body = readAll(conn.getInputStream());
			mDir.mkdirs();
			// The content type is stored first, then the body.
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			// writeUTF writes a two-byte length before the text; readUTF below reads the same
			// layout, so both orders must match.
			out.writeUTF(contentType);
			out.write(body);
			out.close();
		} catch (Exception e) {
			Log.d(TAG, "Fetch failed, using the stored copy of " + url + ": " + e);
			// Also reached on a malformed URL. When there is no stored file, the method returns
			// null.
			try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
				contentType = in.readUTF();
				body = readAll(in);
			} catch (IOException notStored) {
				return null;
			}
		}
		// "text/html; charset=utf-8" gives the mime type and the encoding.
		String[] parts = contentType.split(";");
		String encoding = null;
		// Only parameters after the first ';' are checked, and a later charset wins over an
		// earlier one; with none, the encoding stays null.
		for (int i = 1; i < parts.length; i++) {
			if (parts[i].trim().toLowerCase().startsWith("charset=")) {
				// Eight characters drop "charset=", e.g. " charset=utf-8" trimmed gives "utf-8".
				encoding = parts[i].trim().substring(8);
			}
		}
		return new WebResourceResponse(parts[0].trim(), encoding, new ByteArrayInputStream(body));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// read returns -1 at end of stream, which ends the loop; a 0 can't occur with a non-empty
		// buffer.
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		// The stream it was given is closed here, the connection's included.
		in.close();
		return out.toByteArray();
	}
}
