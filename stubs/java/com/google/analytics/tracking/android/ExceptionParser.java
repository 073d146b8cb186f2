// Stand-in for Google Analytics v2's ExceptionParser (the SDK can't be had here): turns an uncaught
// exception into the description an exception hit carries.
package com.google.analytics.tracking.android;

public interface ExceptionParser {
	String getDescription(String threadName, Throwable throwable);
}
