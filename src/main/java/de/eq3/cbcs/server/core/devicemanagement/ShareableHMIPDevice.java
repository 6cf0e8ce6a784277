package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import io.vertx.core.shareddata.Shareable;

/**
 * A device kept in the LocalMap devicemanagement.hmip.devices; the map hands out this object itself.
 */
public class ShareableHMIPDevice extends HMIPDevice implements Shareable {

    public ShareableHMIPDevice(String id, ListenerMode listenerMode) {
        super(id, listenerMode);
    }
}
