/*
 * Implements device searches by delegating to an AsyncLanDeviceUtilsImpl that the constructor
 * starts with the given handler. The two shorter overloads search over both broadcast and
 * multicast, and the first one passes null as the type filter.
 */
package de.eq3.tools.liblandevice.async.impl;

import de.eq3.tools.liblandevice.async.AsyncDeviceFinder;
import de.eq3.tools.liblandevice.async.ResponseHandler;
import de.eq3.tools.liblandevice.utils.UdpDevice;

public class AsyncDeviceFinderImpl implements AsyncDeviceFinder {

  private AsyncLanDeviceUtilsImpl aldu = new AsyncLanDeviceUtilsImpl();


  public AsyncDeviceFinderImpl(final ResponseHandler responseHandler) {
    aldu.start(responseHandler);
  }


  @Override
  public void listCubes(int waitTime, ResponseHandler<UdpDevice> responseHandler) {
    aldu.identify(responseHandler, null, waitTime, true, true);
  }


  @Override
  public void listCubes(int waitTime, String type, ResponseHandler<UdpDevice> responseHandler) {
    aldu.identify(responseHandler, type, waitTime, true, true);
  }

  @Override
  public void listCubes(int waitTime, String type, boolean broadcast, boolean multicast, ResponseHandler<UdpDevice> responseHandler) {
    aldu.identify(responseHandler, type, waitTime, broadcast, multicast);
  }

}
