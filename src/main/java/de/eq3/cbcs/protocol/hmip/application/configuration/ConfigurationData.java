package de.eq3.cbcs.protocol.hmip.application.configuration;

/**
 * One byte of a parameter list: its index in the list and its value.
 */
public class ConfigurationData {

    private final byte index;

    private final byte value;

    public ConfigurationData(final byte index, final byte value) {
        this.index = index;
        this.value = value;
    }

    public byte getIndex() {
        return this.index;
    }

    public byte getValue() {
        return this.value;
    }
}
