package com.ixdezo.api;

/**
 * Error raised by the scripting API. Unchecked, so API methods throw it without a throws clause
 * and it ends the running script unless the script catches it.
 */
public class APIException extends RuntimeException {

  public APIException(String message)
  {
    super(message);
  }

  public APIException(Throwable cause)
  {
    super(cause);
  }

  public APIException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
