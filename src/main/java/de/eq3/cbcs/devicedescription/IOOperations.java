package de.eq3.cbcs.devicedescription;

/**
 * The operations a parameter allows: a bit set of {@link #READ} and {@link #WRITE}.
 */
public class IOOperations {

    public static final byte READ = 0x01;
    public static final byte WRITE = 0x02;

    private final int operations;

    public IOOperations(final int operations) {
        this.operations = operations;
    }

    public boolean isReadable() {
        return (this.operations & READ) != 0;
    }

    public boolean isWritable() {
        return (this.operations & WRITE) != 0;
    }
}
