/*
 * Outcome given to a handler: success or failure with its cause, a result, and a final-response
 * flag.
 */
package de.eq3.tools.liblandevice.async;

public interface AsyncResponse<T> {

  boolean succeeded();

  boolean failed();

  T result();

  Throwable cause();

  boolean finalResponse();
}
