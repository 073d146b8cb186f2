package com.zenrera.common.tools.net;

/**
 * The request was wrong on this side (e.g. a bad URI), so it never reached the network.
 */
public class ClientException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Keeps the underlying error as the cause.
   */
  public ClientException( String message, Throwable throwable ) {
    super(message, throwable);
  }
}
