/*
 * Callback invoked with each AsyncResponse produced for a request.
 */
package de.eq3.tools.liblandevice.async;

public interface ResponseHandler<T> {

  void handle(AsyncResponse<T> response);
}
