/*
 * Declares the asynchronous operations on one LAN device, grouped as system, standard, test,
 * configuration, restart and update calls. Each operation takes the target UdpDevice and a handler
 * that receives the outcome as an AsyncResponse, while start and stop take an untyped handler.
 * TestFind calls start and waits for its handler before sending any other request, and it calls
 * stop last.
 */
package de.eq3.tools.liblandevice.async;

import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpDevice;

import java.util.Map;

public interface AsyncLanDeviceUtils {

  //System
  void start(final ResponseHandler responseHandler);

  void stop(final ResponseHandler responseHandler);


  //Standard
  void identify(final UdpDevice device, final ResponseHandler<UdpDevice> responseHandler);

  void startApplication(final UdpDevice device, final ResponseHandler<UdpDevice> responseHandler);

  void startBootloader(final UdpDevice device, final ResponseHandler<UdpDevice> responseHandler);


  void getRuntimeIPConfiguration(final UdpDevice device, final ResponseHandler<UdpDevice> responseHandler);

  void getIPConfiguration(final UdpDevice device, final ResponseHandler<UdpDevice> responseHandler);
  
  void setIPConfiguration(final UdpDevice device, final IPConfiguration ipConfiguration, final ResponseHandler<UdpDevice> responseHandler);


    void getTestStatus(final UdpDevice device, final ResponseHandler<UdpDevice> responseHandler);

    void setTestStatus(final UdpDevice device, final byte testStatus, final ResponseHandler<UdpDevice> responseHandler);


  void getDeviceConfigurationParameterDescription(final UdpDevice device, final ResponseHandler<UdpDevice> responseHandler);

  /**
   * Reads one parameter chosen by its id, while the setter below takes several values at once as a
   * map keyed by String.
   */
  void getDeviceConfigurationParameter(final UdpDevice device, final String parameterId, final ResponseHandler<UdpDevice> responseHandler);

  void setDeviceConfigurationParameter(final UdpDevice device, Map<String, Object> deviceConfigurationParameterValueMap, final ResponseHandler<UdpDevice> responseHandler);


  void startReboot(final UdpDevice device, final ResponseHandler<UdpDevice> responseHandler);

  void startFacotryReset(final UdpDevice device, final  ResponseHandler<UdpDevice> responseHandler);


  /**
   * Unlike the other operations, this one also returns a byte array besides notifying the handler.
   */
  byte[] sendProductionTestCommand(final UdpDevice device, final byte[] productionTestCommandAsBytes, final ResponseHandler<UdpDevice> responseHandler);

  void keyExchange(final UdpDevice device, final byte[] key, final ResponseHandler<UdpDevice> responseHandler);


  void firmwareUpdate(final UdpDevice device,final String firmwareFileFullName,final ResponseHandler<UdpDevice> responseHandler);
}
