/*
 * Downloads a URL with one blocking HTTP GET straight into a local file. stop() may be called from
 * another thread to abort it. download() reports a bad URI as ClientException, any status other
 * than 200 as HttpException, and parse, state, protocol, host or I/O failures as NetworkException.
 * The volatile request and aborted flag are the state shared by the two methods.
 */
package nz.co.brivonix.freecampingnz.util;

import android.net.ParseException;

import com.zenrera.common.tools.Log;
import com.zenrera.common.tools.net.ClientException;
import com.zenrera.common.tools.net.HttpException;
import com.zenrera.common.tools.net.NetworkException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebFile {
	
	private final static String TAG = WebFile.class.getSimpleName();
	
	private String mRemoteUrl;
	private File mLocalFile;
	
	/**
	 * Volatile so that stop() on another thread sees the request once download() assigns it, and
	 * sees null before that.
	 */
	private volatile HttpGet mRequest = null;
	private volatile boolean mAborted = false;
	
	public WebFile(String remoteUrl, File localFile) {
		mRemoteUrl = remoteUrl;
		mLocalFile = localFile;
	}
	
	public void download() throws NetworkException, ClientException, HttpException {
		Log.d(TAG, "GET: " + mRemoteUrl);
		
		HttpClient client = null;
		try {
            HttpParams httpParameters = new BasicHttpParams();
            // Connecting may take up to 20 seconds, and each wait for data up to 15 seconds.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
            HttpConnectionParams.setSoTimeout(httpParameters, 15000);

            client = new DefaultHttpClient(httpParameters);

            URI u = new URI(mRemoteUrl);
            mRequest = new HttpGet(u);
            
            // Skip the request if already stopped
            if (mAborted) return;

            // If stop() runs during this call or during the copy below, the abort makes the
            // blocking call end with an exception that the catches convert.
            HttpResponse responseGet = client.execute(mRequest);

            if (responseGet == null || responseGet.getStatusLine() == null) {
                throw new NetworkException("No response");
            }

            int errCode = responseGet.getStatusLine().getStatusCode();

            // Any other status, 206 included, throws before the local file is opened, so the file
            // is left untouched.
            if (errCode != 200) {
                throw new HttpException(String.valueOf(errCode), responseGet.getStatusLine().getReasonPhrase());
            }

            // Writing the entity to the local file also consumes it.
            OutputStream out = new FileOutputStream(mLocalFile);
            try {
                responseGet.getEntity().writeTo(out);
            } finally {
                out.close();
            }

        } catch (ParseException e) {
            throw new NetworkException("Web parse error", e);
        } catch (IllegalStateException e) {
            throw new NetworkException("Network is not available", e);
        } catch (ClientProtocolException e) {
            throw new NetworkException("Protocol error", e);
        } catch (UnknownHostException e) {
            throw new NetworkException("Unknown host", e);
        } catch (IOException e) {
            throw new NetworkException("Network error", e);
        } catch (URISyntaxException e) {
            throw new ClientException("Bad Uri: " + mRemoteUrl, e);
        } finally {
            // Closes the connection, whether the download succeeded or not.
            if (client != null)
                client.getConnectionManager().shutdown();
        }

	}
	
	/**
	 * Stop downloading.
	 */
	public void stop() {
		// The flag is set before the abort so a download that has not yet built its request still
		// returns at the check after creating it.
		mAborted  = true;
		if (mRequest != null)
			mRequest.abort();
	}

}
