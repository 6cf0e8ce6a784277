/*
 * Loads a firmware file's frames and hands them out one at a time, each behind a four-byte header.
 * A caller loops while hasNexFrameData is true and calls getNextFrameData each time. It can then
 * check a device reply with validateLastFrameFrameCounter against the counter of the frame just
 * handed out. The lock keeps the index and that counter consistent between threads.
 */
package de.eq3.tools.liblandevice.async.impl;

import de.eq3.tools.liblandevice.exceptions.InvalidFirmwareFileException;
import de.eq3.tools.liblandevice.utils.FirmwareFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class FirmwareUpdateHandler {

  private final ReentrantLock lock = new ReentrantLock();
  private final List<byte[]> firmwareData;
  private int frameIndex = 0;
  private boolean encryptionNeeded = false;
  /**
   * Big-endian counter bytes of the frame most recently returned; both bytes are zero before the
   * first call.
   */
  private byte[] lastFrameFramecounterBytes = new byte[2];

  public FirmwareUpdateHandler(String firmwarefileName) throws FileNotFoundException, InvalidFirmwareFileException {
    FirmwareFile firmware = new FirmwareFile(new FileInputStream(firmwarefileName));
    firmwareData = firmware.getFrames();
  }


  public boolean hasNexFrameData() {
    boolean hasNextFrame = false;
    try {
      lock.lock();
      hasNextFrame = firmwareData != null && frameIndex < firmwareData.size();
    } finally {
      lock.unlock();
    }
    return hasNextFrame;
  }


  /**
   * Callers must check hasNexFrameData first, because List.get throws IndexOutOfBoundsException
   * past the end. The index advances even for a null frame, which returns null and leaves the
   * recorded counter unchanged.
   */
  public byte[] getNextFrameData() {
    byte[] frameData = null;
    try {
      lock.lock();
      frameData = firmwareData.get(frameIndex);
      int i = frameIndex;
      frameIndex++;

      if(frameData == null) {
        return null;
      }

      int length = frameData.length;

      // Bytes 0-1 hold the frame index and bytes 2-3 the data length, both big-endian and cut to
      // 16 bits. For example, frame 258 with 100 bytes starts 01 02 00 64.
      byte[] framepayload = new byte[length +4];
      framepayload[0] = (byte) ((i >> 8) & 0xFF);
      framepayload[1] = (byte) ((i >> 0) & 0xFF);
      framepayload[2] = (byte) ((length >> 8) & 0xFF);
      framepayload[3] = (byte) ((length >> 0) & 0xFF);
      System.arraycopy(frameData, 0, framepayload, 4, length);

      lastFrameFramecounterBytes[0] = framepayload[0];
      lastFrameFramecounterBytes[1] = framepayload[1];

      return framepayload;

    } finally {
      lock.unlock();
    }
  }


  public boolean isEncryptionNeeded() {
    return encryptionNeeded;
  }


  public void setEncryptionNeeded(boolean encryptionNeeded) {
    this.encryptionNeeded = encryptionNeeded;
  }


  /**
   * Compares only the first two bytes of the reply; a null or shorter array fails.
   */
  public boolean validateLastFrameFrameCounter(final byte[] bytes) {
    if(bytes == null || bytes.length < 2) {
      return false;
    }

    return lastFrameFramecounterBytes[0] == bytes[0] && lastFrameFramecounterBytes[1] == bytes[1];
  }
}
