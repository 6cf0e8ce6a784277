package de.eq3.cbcs.server.core.task.targetinterface;

/**
 * Response to the tasks of an access point: this address cannot be reached.
 */
public class AddressUnreachTaskResponse {

    private final byte[] unreachableAddress;

    public AddressUnreachTaskResponse(byte[] unreachableAddress) {
        this.unreachableAddress = unreachableAddress;
    }

    public byte[] getUnreachableAddress() {
        return unreachableAddress;
    }
}
