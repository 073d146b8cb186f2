package com.zenrera.common.tools;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns exceptions into text for error reports.
 */
public class ErrorReporter {

	/**
	 * The stack trace of the exception; with withCauses the traces of its causes too, otherwise
	 * only its own frames.
	 */
	public String getExceptionStackTrace(Throwable throwable, boolean withCauses) {
		StringWriter result = new StringWriter();
		// printStackTrace also writes each "Caused by" chain. The other branch writes the same
		// head line and frames without them.
		if (withCauses) {
			throwable.printStackTrace(new PrintWriter(result));
		} else {
			// toString gives the class name and the message.
			result.append(throwable.toString()).append('\n');
			for (StackTraceElement element : throwable.getStackTrace()) {
				result.append("\tat ").append(element.toString()).append('\n');
			}
		}
		return result.toString();
	}
}
