/*
 * Signals a server response that reported an error. Only the two-argument constructor and the
 * getException factory record the error code and message that the getters return.
 */
package com.zenrera.common.tools.net;

public class ResponseErrorException extends ServerException {

  private static final long serialVersionUID = 1607674663876097610L;
  
  private String mErrorCode = null;
  private String mErrorMessage = null;
  
  public static ResponseErrorException getException( String errorcode, String message ) {
    return new ResponseErrorException(errorcode, message);
  }

  /**
   * The error code and message getters stay null when this constructor or the one taking a
   * Throwable is used.
   */
  public ResponseErrorException( String message ) {
    super(message);
  }
  
  public ResponseErrorException( String errorcode, String message ) {
    super(errorcode, message);
    mErrorCode = errorcode;
    mErrorMessage = message;
  }

  public ResponseErrorException( String message, Throwable throwable ) {
    super( message, throwable );
  }
  
  public String getErrorCode() {
    return mErrorCode;
  }
  
  public String getErrorMessage() {
    return mErrorMessage;
  }
  
}
