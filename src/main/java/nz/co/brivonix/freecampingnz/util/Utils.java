package nz.co.brivonix.freecampingnz.util;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.format.DateUtils;

import com.zenrera.common.tools.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import nz.co.brivonix.freecampingnz.App;

public class Utils {

	/**
	 * Normalize value
	 * @param lonVal Value to norm
	 * @return Normalized value in 0..360 interval
	 */
	public static double norm(double lonVal) {
				
		while (lonVal > 360) lonVal -= 360;
				
		while (lonVal < -360) lonVal += 360;
		
		if (lonVal < 0) {
			lonVal += 360;
		}
		
		return lonVal;
	}
	
	/**
	 * Get declension format from one of three forms depend on number
	 * @param number Input number
	 * @param one Used form if number can be 1
	 * @param two	Used form if number > 1
	 * @param many Used form if number > 10 or number = 0
	 * @return One of input parameters
	 */
	public static String declensionNumber(int number, String one, String two, String many) {
		String res = many;
		
		// Only the last two digits matter: 11 to 19 take the many form, otherwise the last digit
		// picks one (1), two (2 to 4) or many.
		number = number % 100;
		if ((number >= 10) && (number < 20))
			res = many;
		else {
			if (number % 10 == 1)
				res = one;
			
			if (number % 10 > 1 && number % 10 < 5)
				res = two;	
		}
		
		return res;
	}
	
	/**
	 * Get string with identificator.
	 * 
	 * @param key - Identificator 
	 * @return String with idenfificator or null if identifficator not found.
	 */
	public static String getStringWithKey(String key) {
		Context context = App.getContext();
		int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
		// getIdentifier returns 0 when no string resource has that name.
		if (id == 0) return null;
		return context.getString(id);
	}
	
	/**
	 * Create MD5 hash from string (hex digits of each byte, without zero padding)
	 * @param text String to encode
	 * @return MD5 string
	 */
	public static String md5(String text) {
		   try {
		        MessageDigest md = MessageDigest.getInstance("MD5");
		        md.update(text.getBytes());
		        byte[] array = md.digest();
		        StringBuffer sb = new StringBuffer();
		        for (int i = 0; i < array.length; ++i) {
		          // Bytes below 0x10 yield a single hex digit, so the result can be shorter than
		          // 32 characters and two hashes can collide as strings.
		          sb.append(Integer.toHexString(array[i] & 0xFF));
		       }
		        return sb.toString();
		    } catch (NoSuchAlgorithmException e) {
		    	e.printStackTrace();
		    }
		    return null;
		}
	
	/**
	 * Get MD5 file name for URL and extension of target file.
	 * @param url URL of remote file
	 * @return MD5 name
	 */
	public static String fileNameForURL(String url) {
		String md5Name = md5(url); // Make MD5 hash of URL
		// The extension follows the last dot, cut at '?' before a query string; a dot only before
		// the last '/' (e.g. in the host) or no dot at all leaves it empty.
		String extension = url.substring(url.lastIndexOf('.') + 1);
		int argumentIdx = extension.lastIndexOf('?');
		if (argumentIdx != -1) {
			extension = extension.substring(0, argumentIdx);
		}
		if (extension.indexOf('/') != -1) {
			extension = "";
		}
		return md5Name + "." + extension;
	}
	
	/**
	 * Get string top specif time in relation to current time in 'sec ago', 'min ago' or 'hours ago'.
	 * @param testTime Specif time
	 * @param curTime Current time.
	 * @param minResolution Not used
	 * @return Relative time string, or null if the difference is a day or more
	 */
	public static String relativeTimeSpanString(long testTime, long curTime, long minResolution) {
		String val = null;
		
		long timeDiff = Math.abs(curTime - testTime);
		
		// Only a zero difference counts as now, since timeDiff is never negative after Math.abs.
		if (timeDiff < 1 && timeDiff >= 0) {
			val = "now";
		} else if (timeDiff < DateUtils.MINUTE_IN_MILLIS) {
			// Differences from 1 to 999 ms give "0 sec ago".
			val = (timeDiff / DateUtils.SECOND_IN_MILLIS) + " sec ago";
		} else if (timeDiff < DateUtils.HOUR_IN_MILLIS) {
			val = (timeDiff / DateUtils.MINUTE_IN_MILLIS) + " min ago";
		} else if (timeDiff < DateUtils.DAY_IN_MILLIS) {
			val = (timeDiff / DateUtils.HOUR_IN_MILLIS) + " hours ago";
		}
		
		return val;
	}
	
	/**
	 * Log memory allocated by app in MB.
	 */
	public static void showMemoryAllocatedDump() {
		long nativeHeapSize = Debug.getNativeHeapAllocatedSize();
		long dalvikHeapSize = Runtime.getRuntime().totalMemory();
		long dalvikHeapFreeSize = Runtime.getRuntime().freeMemory();

		long globalHeapAlocatedSize = dalvikHeapSize - dalvikHeapFreeSize;

		long otherHeapSize = dalvikHeapSize - dalvikHeapFreeSize - nativeHeapSize;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		}

		double nativeHeap = nativeHeapSize / 1024.0 / 1024;
		double globalHeap = globalHeapAlocatedSize / 1024.0 / 1024;
		double dalvikHeapFree = dalvikHeapFreeSize / 1024.0 / 1024;


		Log.i("Memory", "Used heap native: " + globalHeap);
	}
	
	/**
	 * Log free and total heap memory for the app.
	 */
	public static void showMemoryDump() {
		long dalvikHeapSize = Runtime.getRuntime().totalMemory();
		long dalvikHeapFreeSize = Runtime.getRuntime().freeMemory();

		double uSize = dalvikHeapSize / 1024.0 / 1024;
		double fSize = dalvikHeapFreeSize / 1024.0 / 1024;

		Log.i("Memory", String.format("Free: %.2f/%.2f", fSize, uSize));
	}
	
	public static boolean isApiLevelSupported(int requiredApiLevel) {
		return (android.os.Build.VERSION.SDK_INT >= requiredApiLevel);
	}
	
	public static boolean compareDoubles(double d1, double d2) {
		// Equality within an absolute tolerance of 1e-6, independent of magnitude.
		return Math.abs(d1 - d2)<= 0.000001;
	}
	
}
