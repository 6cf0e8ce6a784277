package de.eq3.cbcs.devicedescription;

/**
 * Description of a state parameter of a channel (a value the device reports, like STATE or LEVEL).
 */
public class StateParameter {

    private final String id;

    private final LogicalType logicalType;

    public StateParameter(final String id, final LogicalType logicalType) {
        this.id = id;
        this.logicalType = logicalType;
    }

    public String getId() {
        return this.id;
    }

    public LogicalType getLogicalType() {
        return this.logicalType;
    }
}
