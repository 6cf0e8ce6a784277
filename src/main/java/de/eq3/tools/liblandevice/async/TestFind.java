/*
 * Exercises the asynchronous API from a main thread. It starts the utilities, runs one identify
 * search, sends 100 IP-configuration requests, prints how many succeeded and failed, then stops.
 * The handlers run on other threads and release the main thread through signalize. waitFor blocks
 * on the shared monitor with a timeout, so each step moves on after its time limit even when no
 * response comes.
 */
package de.eq3.tools.liblandevice.async;

import de.eq3.tools.liblandevice.async.impl.AsyncLanDeviceUtilsImpl;
import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpDevice;

import java.util.LinkedList;
import java.util.List;

public class TestFind {

  /** set by a signal that came before its wait began, so that it is not lost */
  private boolean signalled = false;

  /**
   * Returns at once if a signal is pending, otherwise waits up to the timeout in milliseconds.
   * Either way it clears the flag, so the next wait needs a new signal.
   */
  private void waitFor(final Object waitObj, final long timeout) {
    synchronized(waitObj) {
      try {
        if(!signalled) {
          waitObj.wait(timeout);
        }
        signalled = false;
      } catch(InterruptedException e) {
      }
    }
  }


  private void signalize(final Object waitObj) {
    synchronized(waitObj) {
      signalled = true;
      waitObj.notifyAll();
    }
  }


  public void test() {
    final Object syncObj = new Object();

    final AsyncLanDeviceUtils asyncLanDeviceUtils = new AsyncLanDeviceUtilsImpl();
    asyncLanDeviceUtils.start(new ResponseHandler() {

      @Override
      public void handle(final AsyncResponse response) {
        // A failed start ends the process with status 1.
        if(response.failed()) {
          System.exit(1);
        } else {
          signalize(syncObj);
        }
      }
    });

    waitFor(syncObj, 10000);


    final UdpDevice dev = new UdpDevice();
    dev.setType("eQ3-SP2AP*");
    dev.setSerialNumber("KAA0181795");

    final List<UdpDevice> devicesList = new LinkedList<UdpDevice>();
    asyncLanDeviceUtils.identify(dev , new ResponseHandler<UdpDevice>() {
      @Override
      public void handle(AsyncResponse<UdpDevice> response) {
        // Non-final responses carry found devices, and the final one releases the wait.
        if(response.finalResponse()) {
          signalize(syncObj);
        } else {
          if(response.succeeded()) {
            devicesList.add(response.result());
            System.out.println(response.result().toString());
          }
        }
      }
    });

    waitFor(syncObj, 6000); // past the search's own 5 s: its end signal must not fall to the first read

    // One-element arrays let the anonymous handlers change counts that belong to this method.
    final int[]failCount ={0};
    final int[]succCount ={0};

    for(int i = 0; i < 100; i++) {

      asyncLanDeviceUtils.getIPConfiguration(dev, new ResponseHandler<UdpDevice>() {
        @Override
        public void handle(AsyncResponse<UdpDevice> response) {
          if(response.succeeded()) {
            succCount[0]++;
            System.out.println(response.result().getIpConfiguration().toString());
          } else {
            failCount[0]++;
          }

          signalize(syncObj);
        }
      });

      dev.setIpConfiguration(new IPConfiguration());
      // A reply that arrives after these 2 s leaves the flag set, so the next wait returns at
      // once.
      waitFor(syncObj, 2000);
    }

    System.out.println("Statistic");
    System.out.println("Succeeded: " + succCount[0]);
    System.out.println("Failed:    " + failCount[0]);

    asyncLanDeviceUtils.stop(new ResponseHandler() {
      @Override
      public void handle(AsyncResponse response) {
        signalize(syncObj);
      }
    });
    
    waitFor(syncObj, 10000);

  }




  public static void main(String args[]) {
    TestFind testFind = new TestFind();
    testFind.test();
    System.out.println("Test done");
  }
}
