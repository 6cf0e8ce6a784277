/*
 * Declares asynchronous device searches that report found devices to a handler. Each search is
 * bounded by a wait time and can be narrowed by a device type pattern and by transport.
 */
package de.eq3.tools.liblandevice.async;

import de.eq3.tools.liblandevice.utils.UdpDevice;

public interface AsyncDeviceFinder {

  void listCubes(final int waitTime, final ResponseHandler<UdpDevice> responseHandler);

  void listCubes(final int waitTime, final String deviceTypeRegExFilter, final ResponseHandler<UdpDevice> responseHandler);

  void listCubes(final int waitTime, final String deviceTypeRegExFilter, final boolean useBroadcast, final boolean useMulticast, final ResponseHandler<UdpDevice> responseHandler);
}
