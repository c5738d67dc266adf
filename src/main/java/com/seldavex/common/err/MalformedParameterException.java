/*
 * Unchecked exception for a parameter whose value or format is refused.
 */
package com.seldavex.common.err;

public class MalformedParameterException extends RuntimeException {

  public MalformedParameterException() {
  }

  public MalformedParameterException(String message) {
    super(message);
  }
}
