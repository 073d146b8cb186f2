/*
 * Compresses a bitmap to a JPEG file at a given path on the caller's thread. It then flushes and
 * closes the stream on a background thread. An optional listener is notified through a Handler on
 * the calling thread once that succeeds. OnSaveComplite hands the listener the path, with a File
 * and Uri derived from it on demand.
 */
package nz.co.brivonix.freecampingnz.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.zenrera.common.tools.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EventListener;

public class SaveBitmap {

	 private static final String LOG_TAG = SaveBitmap.class.getName(); // for logging
	private OnSaveListener m_onSaveListener = null;
	
	public void run( final Bitmap bitmap, final String path) {
    	
    	// Saving is attempted only when external storage is mounted; otherwise an error is logged
    	// and the listener is never called.
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
			try {
				final OutputStream fOut = new FileOutputStream(path);
				// Quality 85 on the 0 to 100 JPEG scale.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
								
				// The no-argument Handler binds to the calling thread's Looper, so the listener
				// runs on that thread. On a thread without a Looper the constructor throws, and
				// the catch below logs it.
				Handler handler = new Handler() {
					   @Override
					   public void handleMessage(Message message) {
						   // The listener is read when the message arrives, so one set after run()
						   // but before completion is still notified.
						   if (m_onSaveListener != null) {
							   m_onSaveListener.onComplite(new OnSaveComplite(path));
						   }
					   }
					};
 
					Thread threadSave = new Thread() {
					   @Override
					   public void run() {
					        try {
					            fOut.flush();
					            fOut.close();
					            Log.i(LOG_TAG, "Save complete");
					        } catch (IOException e) {
					            Log.e(LOG_TAG,"Error: " + e.getMessage());
					            return;
					        }
					        // The completion message is sent only when flush and close succeeded.
					        Message message = handler.obtainMessage(1, null);
					        handler.sendMessage(message);
					    }
					};
					          
				Log.i(LOG_TAG, "Save " + path);
					
				threadSave.start();
			} catch (Exception e) {
				Log.e(LOG_TAG,"Error: " + e.getMessage());
			}
			
		} else {
			Log.e(LOG_TAG,"Memory card is not available");
		}
		
    }
	
	public void setOnSaveListener(OnSaveListener listener) {
		m_onSaveListener = listener;
	}
	/**
	 * Interface for save complete listener.
	 *
	 */
	public interface OnSaveListener extends EventListener {
		
		/**
		 * Save event complete method.
		 * @param data - result of save image.
		 */
		abstract void onComplite(OnSaveComplite data);
	}
	
	/**
	 * Caches File and Uri after first use; getUri builds a file URI through getFile.
	 */
	public class OnSaveComplite {
		
		private String m_path;
		private Uri m_uri = null;
		private File m_file = null;
		
		public OnSaveComplite(String path) {
			m_path = path;
		}
		
		public String getPath() {
			return m_path;
		}
		
		public File getFile() {
			
			if (m_file != null) return m_file;
			
			m_file = new File(m_path);
			
			return m_file;
		}
		
		public Uri getUri() {
			
			if (m_uri != null) return m_uri;
			
			m_uri = Uri.fromFile(getFile());		
			
			return m_uri;
		}
	}
}
