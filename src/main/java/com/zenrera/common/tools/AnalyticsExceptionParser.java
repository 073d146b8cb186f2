/*
 * Builds the exception description sent to Google Analytics: the thread name, then the stack trace
 * text produced by the app's error reporter.
 */
package com.zenrera.common.tools;

import com.google.analytics.tracking.android.ExceptionParser;

import nz.co.brivonix.freecampingnz.App;

public class AnalyticsExceptionParser implements ExceptionParser {
	@Override
    public String getDescription(String p_thread, Throwable p_throwable) {
		return "Thread: " + p_thread + ", Exception: " + App.getErrorReporter().getExceptionStackTrace(p_throwable, true);
    } 		
}
