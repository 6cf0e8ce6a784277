/*
 * Carries UDP requests to devices on port 43439 and hands received responses to one listener.
 * Construction goes through the interfaces that are up and neither loopback nor virtual, and
 * collects their broadcast addresses. It opens one broadcast socket and, per interface with an
 * IPv4 address, tries to open a multicast socket joined to 224.0.0.1. It then starts the receiver
 * threads and a single send thread. sendRequest only queues a request; the send thread picks the
 * transports from the opcode and the device's reachability flags, starts a timer thread, and
 * transmits. stop ends the send and receiver threads, closes the sockets and clears the lists.
 */
package de.eq3.tools.liblandevice.async.impl;

import de.eq3.tools.liblandevice.NetworkInfo;
import de.eq3.tools.liblandevice.async.impl.exception.SendFailedException;
import de.eq3.tools.liblandevice.async.impl.response.AsyncExceptionResponse;
import de.eq3.tools.liblandevice.utils.UdpDevice;
import de.eq3.tools.liblandevice.utils.UdpRequest;
import de.eq3.tools.liblandevice.utils.UdpResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class NetworkIO {

  private static final int DEFAULT_PORT = 43439;

  
  /**
   * Holds only sockets that joined the group, and each multicast send goes out once on every one
   * of them.
   */
  List<MulticastSocket> multicastSockets = new LinkedList<MulticastSocket>();
  DatagramSocket broadcastSocket = null;
  /**
   * Text form of the broadcast address of each accepted interface address; each broadcast send
   * targets every entry.
   */
  List<String> broadcastAddresses = new LinkedList<String>();
  List<NetworkInterface> networkInterfaces = new LinkedList<NetworkInterface>();
  private List<NetworkInfo> networkInfos = new LinkedList<NetworkInfo>();

  /**
   * Only the receiver of the last multicast socket started is kept here. stop still ends the
   * others, because closing their sockets breaks their blocking receive.
   */
  ReceiverThread multicastReceiver;
  List<ReceiverThread> broadCastReceiver = new LinkedList<ReceiverThread>();

  private final int senderId;
  SendThread sendThread;
  /**
   * Shared by the receiver threads, the per-request unicast threads and the timer threads, so its
   * callbacks arrive on several threads.
   */
  final UdpResponseReceiveListener receiveListener;

  
  public NetworkIO(final int senderId, final UdpResponseReceiveListener receiveListener) {
    this.senderId = senderId;
    this.receiveListener = receiveListener;
    
    start();
  }

  
  /**
   * Sockets are opened first because the receivers read from them at once and the send thread uses
   * them.
   */
  private void start() {
    initSockets();
    startReceiver();
    startSendThread();
  }

  
  
  /**
   * Each thread is flagged and then interrupted. The send thread, blocked in take, wakes with
   * InterruptedException and its loop then sees the flag.
   */
  public void stop() {
    sendThread.requestExit();
    // no multicast receiver exists when no usable interface was found
    if(multicastReceiver != null) {
      multicastReceiver.requestExit();
    }
    
    for(ReceiverThread receiverThread : broadCastReceiver) {
      receiverThread.requestExit();
    }
    
    // a blocking receive does not end on interrupt: closing the sockets ends the receivers
    multicastSockets.forEach(MulticastSocket::close);
    if(broadcastSocket != null) {
      broadcastSocket.close();
    }
    sendThread = null;
    multicastReceiver = null;
    broadCastReceiver.clear();
    multicastSockets.clear();
    broadcastAddresses.clear();
    broadcastSocket = null;
    networkInterfaces.clear();
    networkInfos.clear();
  }

  
  private void startSendThread() {
    sendThread = new SendThread();
    sendThread.start();
  }

  
  /**
   * Each multicast socket gets its own receiver, labelled with its interface name; if that name
   * cannot be read, the socket gets none. One more receiver reads replies that arrive on the
   * shared broadcast socket and labels them ANY.
   */
  private void startReceiver() {
    for(MulticastSocket multicastSocket : multicastSockets) {
      try {
        multicastReceiver = new ReceiverThread(SocketType.MULTICAST, multicastSocket, receiveListener, multicastSocket.getNetworkInterface().getName());
        multicastReceiver.start();
      } catch(SocketException socketException) {

      }
    }
    
    ReceiverThread receiverThread= new ReceiverThread(SocketType.BROADCAST, broadcastSocket, receiveListener, "ANY");
    broadCastReceiver.add(receiverThread);
    receiverThread.start();
  }




  /**
   * The broadcast socket is bound to a port the system picks, and the broadcast receiver reads on
   * that same socket.
   */
  private void initSockets() {
    try {
      broadcastSocket = new DatagramSocket();
      broadcastSocket.setBroadcast(true);
      broadcastSocket.setReuseAddress(true);
      
      SocketAddress mcGroupAddress = new InetSocketAddress("224.0.0.1", DEFAULT_PORT);

      Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
      while(networkInterfaces.hasMoreElements()) {
        NetworkInterface ni = networkInterfaces.nextElement();

        if(ni.isLoopback() || ni.isVirtual() || !ni.isUp()) {
          continue;
        }
        
        
        this.networkInterfaces.add(ni);

        // Only addresses that have a broadcast address, in practice IPv4 ones, add an entry.
        for(InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
          if(interfaceAddress.getBroadcast() != null) {
            broadcastAddresses.add(interfaceAddress.getBroadcast().getHostAddress());
          }
        }


        // The first IPv4 address, if there is one, is recorded in NetworkInfo. Interfaces without
        // one get neither a multicast socket nor an entry.
        InetAddress bindAddr = java.util.Collections.list(ni.getInetAddresses()).stream().filter(a -> a instanceof java.net.Inet4Address).findFirst().orElse(null);
        if(bindAddr != null) {

          MulticastSocket multicastSocket = null;
          try {
            multicastSocket = new MulticastSocket(0);
            multicastSocket.setTimeToLive(5);
            multicastSocket.setNetworkInterface(ni);
            multicastSocket.joinGroup(mcGroupAddress, ni);
            multicastSockets.add(multicastSocket);
          } catch(IOException e) {
            // no multicast on this interface: it is still reached by broadcast, the other interfaces are set up
            e.printStackTrace();
            if(multicastSocket != null) {
              multicastSocket.close();
            }
          }

          // Recorded even when the multicast setup above failed.
          NetworkInfo networkInfo = new NetworkInfo();
          networkInfo.setIP(bindAddr.getHostAddress());
          networkInfo.setNetworkInterfaceName(ni.getName());
          networkInfos.add(networkInfo);
        }
      }
    } catch(SocketException e) {
      throw new UncheckedIOException(e); // without the broadcast socket or the interfaces nothing can be sent: the start fails
    }
  }


  /**
   * Returns the internal list, which stop empties.
   */
  public List<NetworkInfo> getNetworkInfos(){
    return networkInfos;
  }

  /**
   * Sends the same bytes to every broadcast address on the device port. A failure on one address
   * is reported to the request's handler and the remaining addresses are still tried, so one
   * request can yield several failure responses.
   */
  private void sendAsBroadcast(RequestInformation requestInformation) {
    UdpRequest request = requestInformation.getUdpRequest();
    for(String address: broadcastAddresses) {
      try {
        DatagramPacket datagramPacket = new DatagramPacket(request.getBytes(), request.getBytes().length,
            InetAddress.getByName(address), DEFAULT_PORT);
        broadcastSocket.send(datagramPacket);
      } catch(IOException e) {
        requestInformation.getResponseHandler().handle(new AsyncExceptionResponse(new SendFailedException(e)));
      }
    }
  }
  

  /**
   * Sends once per multicast socket, so a request goes out on every interface that joined the
   * group. Failures are reported per socket, as in the broadcast case.
   */
  private void sendAsMulticast(RequestInformation requestInformation) {
    UdpRequest request = requestInformation.getUdpRequest();

    for(MulticastSocket multicastSocket: multicastSockets) {
      try {
        multicastSocket.send(new DatagramPacket(request.getBytes(), request.getBytes().length, InetAddress.getByName("224.0.0.1"), DEFAULT_PORT));
      } catch(IOException e) {
        e.printStackTrace();
        requestInformation.getResponseHandler().handle(new AsyncExceptionResponse(new SendFailedException(e)));
      }
    }
  }
  

  /**
   * Targets the address learned from identify and falls back to the runtime IP configuration's
   * address. With neither address, nothing is sent and only the timer's time-limit callback
   * follows.
   */
  private void sendAsUnicast(final RequestInformation requestInformation) {
    DatagramSocket socket = null;

    try {
      final UdpRequest udpRequest = requestInformation.getUdpRequest();
      InetAddress inetAddress = requestInformation.getUdpDevice().getIdentifyAddress();
      if (inetAddress == null
          && requestInformation.getUdpDevice().getRuntimeIPConfiguration()!=null
          &&requestInformation.getUdpDevice().getRuntimeIPConfiguration().getIpAddress() != null) {
         inetAddress =requestInformation.getUdpDevice().getRuntimeIPConfiguration().getIpAddress();

      }
      if(inetAddress != null) {
        // A fresh socket per request, so its reply comes back to a port that only the thread below
        // reads.
        socket = new DatagramSocket(0);
        final DatagramSocket finalSocket = socket;
        final InetAddress finalInetAddress = inetAddress;
        
        // This thread passes on the first datagram that parses as a response, with the target
        // address and no interface name, and then ends. The request timeout is checked only
        // between datagrams, because each receive can block for up to 50 s. A receive timeout
        // throws SocketTimeoutException, which is an IOException, so it ends the thread and closes
        // the socket.
        Thread t = new Thread(new Runnable() {
          
          @Override
          public void run() {
            try {  
              long timeout = System.currentTimeMillis() + requestInformation.getTimeout();
              UdpResponse udpResponse;
              while(true) {
                if(System.currentTimeMillis() > timeout) {
                  break;
                }

                finalSocket.setSoTimeout(50000);

                DatagramPacket datagram = new DatagramPacket(new byte[1024], 1024);

                finalSocket.receive(datagram);

                udpResponse  = new UdpResponse(datagram.getData());

                if(udpResponse != null && udpResponse.isResponse() && receiveListener != null) {
                  receiveListener.onUdpResponseReceived(udpResponse, SocketType.UNICAST, finalInetAddress, null);
                  break;
                }
              }
            } catch (IOException e) {
              e.printStackTrace();
            }finally {
              if(finalSocket != null) {
                finalSocket.close();
              }
            }
          }
        });
        t.start();
        
        socket.send(new DatagramPacket(udpRequest.getBytes(), udpRequest.getBytes().length, inetAddress, DEFAULT_PORT));
      }
    } catch(Exception e) {
      e.printStackTrace();
      requestInformation.getResponseHandler().handle(new AsyncExceptionResponse(new SendFailedException(e)));
    }
  }
  


  /**
   * Stores the bytes on the request and queues it; the send thread transmits it later, in the
   * order requests were queued.
   */
  public void sendRequest(RequestInformation requestInformation, UdpRequest udpRequest) {
    requestInformation.setUdpRequest(udpRequest);
    sendThread.addToSendQueue(requestInformation);
  }

  /**
   * Sleeps for the request's timeout, then reports the time limit together with the transports
   * used, whether or not a response arrived. An interrupt ends it without a report.
   */
  private class TimeoutThread extends Thread {

    private final RequestInformation requestInformation;
    private final boolean unicast;
    private final  boolean broadcast;
    private final boolean multicast;

    public TimeoutThread(RequestInformation requestInformation, boolean unicast, final boolean broadcast, final boolean multicast) {
      this.requestInformation = requestInformation;
      this.unicast = unicast;
      this.broadcast = broadcast;
      this.multicast = multicast;
    }


    @Override
    public void run() {
      try {
        Thread.currentThread().sleep(requestInformation.getTimeout());
        receiveListener.onUdpResponseTimelimitReached(requestInformation, unicast, broadcast, multicast);
      } catch(InterruptedException e) {

      }
    }
  }


  /**
   * The single consumer of the queue, so requests are prepared and sent one at a time, in order.
   */
  private class SendThread extends Thread {

    private boolean stopped = false;
    BlockingQueue<RequestInformation> sendQueue = new LinkedBlockingQueue<RequestInformation>();


    void requestExit() {
      this.stopped = true;
      this.interrupt();
    }


    /**
     * Stamps the send time and starts the timer before any bytes go out, so the time limit counts
     * from this point.
     */
    private void prepareForSend(RequestInformation requestInformation, final boolean unicast, final boolean broadcast, final boolean multicast) {
      long now = System.currentTimeMillis();
      requestInformation.setSendTimestamp(now);
      new TimeoutThread(requestInformation, unicast, broadcast, multicast).start();
    }


    @Override
    public void run() {
      while(!stopped) {
        try {
          RequestInformation requestInformation = sendQueue.take();
          UdpRequest udpRequest = requestInformation.getUdpRequest();
          UdpDevice udpDevice = requestInformation.getUdpDevice();
          boolean sendUnicast = false;
          boolean sendMulticast = false;
          boolean sendBroadcast = false;

          // An Identify with no serial number and exactly one of the broadcast and multicast flags
          // set uses only that transport. Any other Identify falls through and goes out on both,
          // like GetNetworkAddress and SetConfig. For example, serial null with broadcast true and
          // multicast false sends by broadcast only; with both flags true it sends on both.
          switch(udpRequest.getOpcode()) {

            case Identify:
              if(udpDevice.getSerialNumber() == null && udpDevice.isReachableByBroadcast() != udpDevice.isReachableByMulticast()) {
                // a search (no serial number) that the caller restricted to broadcast or to multicast
                sendBroadcast = udpDevice.isReachableByBroadcast();
                sendMulticast = udpDevice.isReachableByMulticast();
                break;
              }
            case GetNetworkAddress:
            case SetConfig:
              sendBroadcast = true;
              sendMulticast = true;
              break;
              
            // The first attempt, while the retry count still equals the default, is unicast only.
            // Later attempts fall through to the WriteUpdate rule.
            case InitUpdate:
              if(requestInformation.getRetries() == RequestInformation.DEFAULT_RETRIES) {
                sendUnicast = true;
                break;
              }

            case WriteUpdate:
              // Uses unicast if the device is flagged as reachable that way, else multicast, else
              // broadcast. With no flag set nothing is sent, but the timer still runs.
              if(udpDevice.isReachableByUnicast()) {
                sendUnicast = true;
              } else {
                if(udpDevice.isReachableByMulticast()) {
                  sendMulticast = true;
                } else if(udpDevice.isReachableByBroadcast()) {
                  sendBroadcast = true;
                }
              }

              break;

            default:
              
              // Unicast also needs a known identify address. With no reachability flag set, both
              // group transports are used.
              if(udpDevice.isReachableByUnicast() && udpDevice.getIdentifyAddress() != null) {
                sendUnicast = true;
              } else if(udpDevice.isReachableByMulticast()){
                sendMulticast = true;
              } else if(udpDevice.isReachableByBroadcast()) {
                sendBroadcast = true;
              } else {
                sendBroadcast = true;
                sendMulticast = true;
              }
              
          }

          prepareForSend(requestInformation, sendUnicast, sendBroadcast, sendMulticast);
          
          if(sendUnicast == true) {
            sendAsUnicast(requestInformation);
          }
          if(sendBroadcast) {
            sendAsBroadcast(requestInformation);
          }
          if(sendMulticast) {
            sendAsMulticast(requestInformation);
          }
        } catch(InterruptedException e) {
          //Stop thread
        }
      }
    }


    public void addToSendQueue(RequestInformation requestInformation) {
      sendQueue.add(requestInformation);
    }
  }


  /**
   * Reads datagrams from one socket until it is stopped or until receive throws, as it does when
   * stop closes the socket. It forwards each datagram that parses as a response.
   */
  private class ReceiverThread extends Thread {

    private final DatagramSocket socket;
    private final SocketType socketType;
    private final String interfaceName;

    private boolean stopped = false;
    private final UdpResponseReceiveListener receiveListener;


    public ReceiverThread(final SocketType socketType, final DatagramSocket socket, final UdpResponseReceiveListener receiveListener, final String interfaceName) {
      this.socketType = socketType;
      this.socket = socket;
      this.receiveListener = receiveListener;
      this.interfaceName = interfaceName;
    }


    public void requestExit() {
      this.stopped = true;
      this.interrupt();
    }


    @Override
    public void run() {
      int read = 0;

      try {
        while(read >= 0 && !stopped) {
          try {
            // Datagrams longer than 1024 bytes are cut to fit, and UdpResponse is given the whole
            // buffer rather than only the received length.
            DatagramPacket dgramPacket = new DatagramPacket(new byte[1024], 0, 1024);
            socket.receive(dgramPacket);

            if(dgramPacket.getLength() > 0) {
              UdpResponse response = new UdpResponse(dgramPacket.getData());

              if(response.isResponse() && receiveListener != null) {
                // Forwards the sender's address and the label this thread was created with.
                receiveListener.onUdpResponseReceived(response, socketType, dgramPacket.getAddress(), interfaceName);
              }
            }
          } catch(SocketTimeoutException e) {
            //do nothing here
          }
        }
      } catch(IOException e) {
      }
    }
  }
}
