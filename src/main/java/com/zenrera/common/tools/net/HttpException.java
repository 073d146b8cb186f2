package com.zenrera.common.tools.net;

/**
 * The server answered with a status the caller does not accept; built from the status code and
 * the reason phrase.
 */
public class HttpException extends NetworkException {

  private static final long serialVersionUID = 1L;

  public HttpException( String code, String message ) {
    // Reads e.g. "HTTP 404: Not Found".
    super("HTTP " + code + ": " + message);
  }
}
