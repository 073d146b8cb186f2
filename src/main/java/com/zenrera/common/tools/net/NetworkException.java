package com.zenrera.common.tools.net;

/**
 * The request could not be made or got no usable answer (no connection, unknown host, protocol
 * or read error).
 */
public class NetworkException extends Exception {

  private static final long serialVersionUID = 1L;

  public NetworkException( String message ) {
    super(message);
  }

  /**
   * Keeps the underlying error as the cause, so its trace is kept too.
   */
  public NetworkException( String message, Throwable throwable ) {
    super(message, throwable);
  }
}
