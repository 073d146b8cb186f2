package nz.co.brivonix.freecampingnz.util;

import android.net.ParseException;
import android.util.Base64;

import com.zenrera.common.tools.Log;
import com.zenrera.common.tools.net.ClientException;
import com.zenrera.common.tools.net.HttpException;
import com.zenrera.common.tools.net.Network;
import com.zenrera.common.tools.net.NetworkException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class is loading file from URL and save file to target folder.
 * During download loading progress send to interface ProgressListener with progress param.
 * If param m_allowResume is true loading will be resumed in next time from last position.
 */
public class CloudFile {
    private long m_contentLength;
    private long m_loadedLength;
    private HttpClient m_httpClient;
    private File m_localFile;
    private String m_remoteUrl;
    private boolean m_allowResume = false;
    private volatile boolean m_isCancelled = false;
    private HttpGet m_request;
    private ProgressListener m_progressListener;
    private final String TEMP_FILE_SUFFIX = "_temp";
    private float m_loadingProgress;

    /**
     * Get progress call in this listener
     */
    public interface ProgressListener {
        /**
         * Called every time download progess grows by at least 5%, and once on completion
         * @param file Interent file which download progressed
         * @param progress Ranged from 0.0f to 1.0f
         */
        public void cloudFileChangedProgress(CloudFile file, float progress);
    }

    /**
     * Default constructor
     * @param remoteUrl URL of remote file
     * @param localFile Local file which will be getting after download
     */
    public CloudFile(String remoteUrl, File localFile) {
        m_remoteUrl = remoteUrl;
        m_localFile = localFile;
    }

    /**
     * If this param set true internet file loading will be resumed from place where loading was cancelled.
     * @param value If true loading resumed
     */
    public void setAllowResume(boolean value) {
        m_allowResume = value;
    }

    /**
     * Cancel file downloading
     */
    public void cancel() {
        m_isCancelled = true;
    }

    /**
     * Return true if downloading manual cancelled
     * @return If true downloading cancelled by user code
     */
    public boolean isCancelled() {
        return m_isCancelled;
    }

    /**
     * Set listener which will got progress callback
     * @param listener
     */
    public void setProgressListener(ProgressListener listener) {
        m_progressListener = listener;
    }

    /**
     * Remove file on device memory.
     * @return If true file deleted
     */
    public boolean removeLocalFile() {
        if (m_localFile.exists()) {
            boolean res = m_localFile.delete();
            Log.i("CloudFile", "Remove local file: " + res);

            if (!res) return false;
        }
        return true;
    }

    /**
     * Get URL specified in cunstructor
     * @return URL of target file
     */
    public String remoteUrl() {
        return m_remoteUrl;
    }

    /**
     * Download data from remote URL.
     * If resume is allowed and download already started, it will be resumed from last position.
     * Downloading progress will notify via ProgressListener and progress param.
     * @return If true data downloaded.
     */
    public boolean download() {
        try {
            URL url = new URL(m_remoteUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }

        try {
            Map<String, String> headers = new HashMap<String, String>();
            String creds = "USERNAME:PASSWORD";
            String authString = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
            headers.put("Authorization", authString);

            HttpEntity res = get(m_remoteUrl, headers);
            // The first request always fetches the whole body; its length is taken as the full
            // size even when resuming.
            m_contentLength = res.getContentLength();

            if (m_allowResume) {
                String fileName = new StringBuilder(m_localFile.getAbsolutePath()).append(TEMP_FILE_SUFFIX).toString();
                File out = new File(fileName);

                // Try find already loaded file and resume.
                if (out.exists()) {
                    m_loadedLength = out.length();
                    // Progress starts from the bytes already on disk, so the 5% threshold is
                    // measured from where the earlier download stopped.
                    m_loadingProgress = (float)m_loadedLength / (float)m_contentLength;
                    Log.i("CloudFile", "Resume loading: " + m_loadedLength + "/" + m_contentLength);

                    headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                    headers.put("Authorization", authString);
                    // The range runs to the content length, one past the last byte index; servers
                    // clip an end past the file.
                    headers.put("Range", "bytes=" + m_loadedLength + "-" + m_contentLength);
                    headers.put("Accept-Ranges", "bytes");
                    // This second response replaces the first, whose entity is left unread and
                    // whose connection is shut down.
                    m_httpClient.getConnectionManager().shutdown();
                    res = get(m_remoteUrl, headers);

                    Log.d("CloudFile", "Headers: " + headers);

                    // A server that ignores the range answers with the whole body and no
                    // Content-Range (in any case); that body replaces the partial data.
                    if (!headers.containsKey("Content-Range")) {
                        m_loadedLength = 0;
                        m_loadingProgress = 0;
                        if (!removeTempLocalFile()) return false;
                    }
                }
            } else {
                Log.i("CloudFile", "Resume not supported. Try remove temp file.");
                // Without resume any earlier partial data is removed so the append in
                // saveRemoteFile starts from an empty file.
                if (!removeTempLocalFile()) {
                    Log.e("CloudFile", "Temp file not removed!");
                    return false;
                }
            }

            // A zero-length body gives a content length of 0, so later progress division yields
            // infinity or NaN.
            Log.i("CloudFile", "Start loading: " + m_loadedLength + "/" + m_contentLength);
            return saveRemoteFile(res.getContent());
        } catch (HttpException e) {
            Log.e("CloudFile", "download: ", e);
        } catch (NetworkException e) {
            Log.e("CloudFile", "download: ", e);
        } catch (ClientException e) {
            Log.e("CloudFile", "download: ", e);
        } catch (IOException e) {
            Log.e("CloudFile", "download: ", e);
        } catch (IllegalStateException e) {
            Log.e("CloudFile", "download: ", e);
        } catch (Exception e) {
            Log.e("CloudFile", "download: ", e);
        }

        return false;
    }

    /**
     * Make HTTP GET request to URI.
     * @param uri URI for HTTP GET request.
     * @param headers Headers which request must to send.
     * @return HTTP response data.
     * @throws NetworkException
     * @throws ClientException
     * @throws HttpException
     */
    private HttpEntity get(String uri, Map<String, String> headers)
            throws NetworkException, ClientException, HttpException {
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
            HttpConnectionParams.setSoTimeout(httpParameters, 15000);

            m_httpClient = new DefaultHttpClient(httpParameters);

            URI u = new URI(uri);
            m_request = new HttpGet(u);
            Network.addHeaders(m_request, headers);

            HttpResponse responseGet = m_httpClient.execute(m_request);

            if (responseGet == null || responseGet.getStatusLine() == null) {
                throw new NetworkException("No response");
            }

            int errCode = responseGet.getStatusLine().getStatusCode();
            Log.i("CloudFile", "errCode="+errCode);

            // 206 is accepted because a Range request answers with partial content.
            if (errCode != 200 && errCode != 206) {
                throw new HttpException(String.valueOf(errCode), responseGet.getStatusLine().getReasonPhrase());
            }

            HttpEntity resEntityGet = responseGet.getEntity();
            // Response headers are copied back into the caller's map.
            Network.readHeaders(responseGet, headers);
            return resEntityGet;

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
            throw new ClientException("Bad Uri: " + uri, e);
        }
    }

    /**
     * Save downloaded bytes to device.
     * @param istream Will save bytes from this Stream.
     * @return If true will download completed.
     */
    private boolean saveRemoteFile(InputStream istream) {
        try {
            String fileName = new StringBuilder(m_localFile.getAbsolutePath()).append(TEMP_FILE_SUFFIX).toString();
            File out = new File(fileName);

            // The temp file is opened in append mode, so resumed bytes follow the data already
            // saved.
            final FileOutputStream fOut = new FileOutputStream(out, true);

            Log.d("CloudFile", "File length: " + out.length());

            try {
                int BUFFER_SIZE = 1024;
                byte[] buffer = new byte[BUFFER_SIZE];
                int len = 0;

                while ((len = istream.read(buffer, 0, buffer.length)) >= 0) {
                    fOut.write(buffer, 0, len);
                    m_loadedLength = m_loadedLength + len;
                    // Cancellation is checked only after each buffer is written, so a read blocked
                    // on the network is not interrupted until data or a timeout arrives.
                    if (m_isCancelled) {
                        long start = System.currentTimeMillis();
                        fOut.close();
                        long stop = System.currentTimeMillis() - start;
                        Log.i("CloudFile", "out file closing: " + stop / 1000 + " sec");
                        // Shutting down the connection manager and aborting the request releases
                        // the socket; the temp file is kept for a later resume.
                        m_httpClient.getConnectionManager().shutdown();
                        m_request.abort();

                        stop = System.currentTimeMillis() - start - stop;
                        Log.i("CloudFile", "istream closing: " + stop / 1000 + " sec");

                        Log.i("CloudFile", "Cancelling loading. loaded: "  + m_loadedLength + ". Content length: " + m_contentLength);
                        return false;
                    }

                    if (m_progressListener != null) {
                        float progress = (float)m_loadedLength / (float)m_contentLength;
                        // The listener fires only when progress has grown by at least 0.05 since
                        // the last report, e.g. at 0.05, 0.10 and so on.
                        if (progress - m_loadingProgress >= 0.05) {
                            m_loadingProgress = progress;
                            m_progressListener.cloudFileChangedProgress(this, progress);
                            Log.i("CloudFile", "File length: " + out.length());
                        }
                    }
                }

                if (m_progressListener != null) {
                    // Completion is always reported as 1.0, even if the byte count differs from
                    // the content length.
                    m_progressListener.cloudFileChangedProgress(this, 1.f);
                }

            } catch (Exception e) {
                Log.e("CloudFile", "saveRemoteFile: ", e);
                e.printStackTrace();
                fOut.close();
                istream.close();
                // On a read or write failure the partial temp file is deleted, so a later resume
                // restarts from zero.
                removeTempLocalFile();
                return false;
            }

            Log.i("CloudFile", "loaded content: " + m_loadedLength + ". Content length: " + m_contentLength);
            fOut.close();
            istream.close();

            // An empty temp file is treated as a failure and the existing local file is left
            // untouched.
            if (out.length() > 0)
            {
                // The old local file must be gone before renameTo, which can fail when the target
                // exists.
                boolean res = removeLocalFile();
                if (!res) {
                    removeTempLocalFile();
                    return false;
                } else {
                    // Rename temp file
                    res = out.renameTo(new File(m_localFile.getAbsolutePath()));
                    return res;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CloudFile", "saveRemoteFile: ", e);
        }

        return false;
    }

    private BufferedInputStream getStreamFromURL(URL url) {
        if (url == null) return null;

        BufferedInputStream bm = null;
        try {
            URLConnection conn = url.openConnection();

            conn.setConnectTimeout(20000);
            conn.connect();
            bm = new BufferedInputStream(conn.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bm;
    }

    /**
     * Overload for a plain stream: it truncates the temp file rather than appending and reports no
     * progress.
     */
    private boolean saveRemoteFile(BufferedInputStream istream) {

        try {
            String fileName = new StringBuilder(m_localFile.getAbsolutePath()).append(TEMP_FILE_SUFFIX).toString();
            File out = new File(fileName);

            final OutputStream fOut = new FileOutputStream(out);

            try {
                int BUFFER_SIZE = 1024;
                byte[] buffer = new byte[BUFFER_SIZE];
                int len = 0;

                while ((len = istream.read(buffer, 0, buffer.length)) >= 0) {
                    fOut.write(buffer, 0, len);
                }
            } catch (Exception e) {
                fOut.close();
                istream.close();
                removeTempLocalFile();
                return false;
            }

            fOut.close();
            istream.close();

            if (out.length() > 0) {
                Log.i("CloudFile", "Load completed> remove localFile.");
                boolean res = removeLocalFile();
                if (!res) {
                    removeTempLocalFile();
                } else {
                    // Rename temp file
                    Log.i("CloudFile", "Load completed> rename temp file.");
                    res = out.renameTo(new File(m_localFile.getAbsolutePath()));
                    return res;
                }
            }
        } catch (Exception e) {
            // Any failure is reported as an unsuccessful save
        }
        return false;
    }

    /**
     * Remove temporary file with loading data.
     * @return If true file deleted.
     */
    private boolean removeTempLocalFile() {
        String fileName = new StringBuilder(m_localFile.getAbsolutePath()).append(TEMP_FILE_SUFFIX).toString();
        File out = new File(fileName);

        if (out.exists()) {
            boolean res = out.delete();
            Log.i("CloudFile", "Remove temp file: " + res);

            if (!res) return false;
        }
        return true;
    }
}
