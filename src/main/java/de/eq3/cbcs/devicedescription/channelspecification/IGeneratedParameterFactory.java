package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Factory of parameters that are generated from the attributes of a channel type (e.g. its <code>count</code>)
 * instead of being listed one by one.
 *
 * @param <T> the kind of parameter
 */
public interface IGeneratedParameterFactory<T> {

    /**
     * @param attributes the attributes of the channel type
     * @return the parameters for these attributes
     */
    HashMap<ParameterMapKey, T> getParameterMap(Map<String, Object> attributes);

    /**
     * @param attributes the attributes of the channel type
     * @return the keys of {@link #getParameterMap(Map)}
     */
    List<ParameterMapKey> getParameterMapKeys(Map<String, Object> attributes);
}
