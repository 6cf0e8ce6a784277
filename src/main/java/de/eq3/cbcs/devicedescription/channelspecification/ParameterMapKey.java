package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.Objects;

/**
 * Key of a parameter in a channel's parameter map: the parameter id and, where the same id is described in several
 * ways, the subtype of the description.
 */
public class ParameterMapKey {

    private final String parameterID;

    private final String subtype;

    public ParameterMapKey(final String parameterID) {
        this(parameterID, null);
    }

    public ParameterMapKey(final String parameterID, final String subtype) {
        this.parameterID = parameterID;
        this.subtype = subtype;
    }

    public String getParameterID() {
        return this.parameterID;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ParameterMapKey)) {
            return false;
        }
        final ParameterMapKey other = (ParameterMapKey) obj;
        return Objects.equals(this.parameterID, other.parameterID) && Objects.equals(this.subtype, other.subtype);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.parameterID, this.subtype);
    }

    @Override
    public String toString() {
        return this.subtype == null ? this.parameterID : this.parameterID + "/" + this.subtype;
    }
}
