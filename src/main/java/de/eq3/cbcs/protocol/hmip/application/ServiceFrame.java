/*
 * Service application frame: setPayload splits the payload into a ServiceType from its first byte
 * and the remaining service data, and getPayload joins them again in the same layout. The service
 * type stays null until setPayload succeeds.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Service frame of a device: the {@link ServiceType} byte and the data of that service.
 */
public class ServiceFrame extends AbstractApplicationFrame {

    private ServiceType serviceType;

    /**
     * Starts empty so getPayload never copies from null.
     */
    private byte[] serviceData = new byte[0];

    public ServiceFrame(final ApplicationHeader header) {
        super(header);
    }

    public ServiceType getServiceType() {
        return this.serviceType;
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_SERVICE;
    }

    @Override
    public byte[] getPayload() {
        // One extra byte for the type, so 3 bytes of service data give a 4-byte payload with the
        // type at index 0; setPayload must have run first, since serviceType is read here.
        final byte[] payload = new byte[this.serviceData.length + 1];
        payload[0] = this.serviceType.getValue();
        System.arraycopy(this.serviceData, 0, payload, 1, this.serviceData.length);
        return payload;
    }

    @Override
    public void setPayload(final byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        if (payload.length < 1) {
            throw new InvalidParameterLengthException("ServiceFrame has no payload");
        }
        // The type is resolved before serviceData is replaced, so an unknown type byte throws and
        // leaves both fields as they were.
        this.serviceType = ServiceType.getByValue(payload[0]);
        this.serviceData = ByteArrayUtils.readToEnd(payload, 1);
    }
}
