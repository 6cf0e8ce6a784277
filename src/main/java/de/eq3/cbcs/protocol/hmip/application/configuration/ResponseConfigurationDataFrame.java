/*
 * Configuration response frame: setPayload decodes the list number, the end flag and the index and
 * value pairs into fields, and getPayload encodes them again in the same layout.
 * getLastParameterId reports the index of the last pair. Each setPayload call replaces the whole
 * parameter list.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.application.AbstractApplicationFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.ArrayList;
import java.util.List;

/**
 * A device's answer to a request for configuration data. Payload: the parameter list number, a flag byte (0x01: the
 * end of the list is reached) and pairs of parameter index and value.
 */
public class ResponseConfigurationDataFrame extends AbstractApplicationFrame {

    private static final byte END_REACHED = 0x01;

    private byte parameterListNumber;

    private boolean endReached;

    /**
     * getConfigurationParameters hands out this list itself, so changes a caller makes show up in
     * the next getPayload.
     */
    private List<ConfigurationData> configurationParameters = new ArrayList<>();

    public ResponseConfigurationDataFrame(final ApplicationHeader header) {
        super(header);
    }

    public byte getParameterListNumber() {
        return this.parameterListNumber;
    }

    /**
     * @return the index of the last parameter byte in this frame, 0 if it holds none
     */
    public byte getLastParameterId() {
        // Takes the index of the last pair in payload order, not the largest index: pairs with
        // indexes 0x05 then 0x03 give 0x03. A real pair with index 0 also gives 0.
        return this.configurationParameters.isEmpty() ? 0
                : this.configurationParameters.get(this.configurationParameters.size() - 1).getIndex();
    }

    public boolean isEndReached() {
        return this.endReached;
    }

    public List<ConfigurationData> getConfigurationParameters() {
        return this.configurationParameters;
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE;
    }

    @Override
    public byte[] getPayload() {
        // Two fixed bytes plus two per pair, so three pairs give 8 bytes.
        final byte[] payload = new byte[2 + 2 * this.configurationParameters.size()];
        payload[0] = this.parameterListNumber;
        // Only the end flag bit is written back; other bits of the flag byte read by setPayload
        // are not kept.
        payload[1] = this.endReached ? END_REACHED : 0;
        int index = 2;
        for (final ConfigurationData data : this.configurationParameters) {
            payload[index++] = data.getIndex();
            payload[index++] = data.getValue();
        }
        return payload;
    }

    @Override
    public void setPayload(final byte[] payload) throws InvalidParameterLengthException {
        // The length must be even and at least 2: 2 is the bare header with no pairs and 6 holds
        // two pairs, while 5 would leave an index without a value and is rejected.
        if (payload.length < 2 || payload.length % 2 != 0) {
            throw new InvalidParameterLengthException("ResponseConfigurationDataFrame has invalid payload length " + payload.length);
        }
        this.parameterListNumber = payload[0];
        this.endReached = (payload[1] & END_REACHED) != 0;
        // A new list is built instead of clearing the old one, so a list obtained earlier from
        // getConfigurationParameters keeps its old content.
        this.configurationParameters = new ArrayList<>();
        for (int index = 2; index < payload.length; index += 2) {
            this.configurationParameters.add(new ConfigurationData(payload[index], payload[index + 1]));
        }
    }
}
