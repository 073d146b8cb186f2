package com.zenrera.common.tools.net;

/**
 * The server reported an error of its own; optionally built from an error code and a message.
 */
public class ServerException extends NetworkException {

  private static final long serialVersionUID = 1L;

  public ServerException( String message ) {
    super(message);
  }

  public ServerException( String errorcode, String message ) {
    // Gives "errorcode: message". A null code prints as "null".
    super(errorcode + ": " + message);
  }

  public ServerException( String message, Throwable throwable ) {
    super(message, throwable);
  }
}
