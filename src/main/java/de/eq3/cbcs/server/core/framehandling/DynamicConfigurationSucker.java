/*
 * Collects configuration data for one device channel across several numbered parameter lists, one
 * response frame at a time, and then turns the raw bytes into logical values. The constructor
 * gives each list an empty data buffer, an unknown end index (-1) and a start index of 0.
 * addResponseData appends a frame's data and picks the list to request next, returning -1 once no
 * list is pending. The update methods adjust the index range, resetParameterLists reopens lists
 * for another pass, and getNextIndexStart gives the index for the next request. After collection,
 * getLogicalValuesFromData rebuilds each parameter's bytes by index, shifts them and converts
 * them.
 */
package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceChannelConfigurationMapKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DynamicConfigurationSucker
{
    /**
     * Returned by addResponseData in place of a list number once every known list is in
     * finishedParameterLists.
     */
    public static final byte FINISHED_LAST_PARAMETERLIST_NUMBER = -1;

    private final DeviceChannelConfigurationMapKey key;
    /**
     * Parameter descriptions by list number and parameter name; the constructor keeps the caller's
     * map itself, and resetParameterLists adds new lists to it.
     */
    private final SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists;
    /**
     * Raw data entries per list in arrival order; duplicates are kept, and in
     * getLogicalValuesFromData a later entry for the same index overwrites an earlier one.
     */
    private final SortedMap<Integer, ArrayList<ConfigurationData>> parameterListsData;
    /**
     * A value of -1 means no end is known yet; any other value is compared as unsigned 0..255.
     */
    private final SortedMap<Integer, Byte> lastParameterIndexOfEachParameterList;
    private final SortedMap<Integer, Byte> firstParameterIndexOfEachParameterList;
    /**
     * Lists whose end was reached; resetParameterLists removes them from here again.
     */
    private final SortedSet<Integer> finishedParameterLists;

    public DynamicConfigurationSucker(DeviceChannelConfigurationMapKey key,
            SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists)
    {
        this.key = key;
        this.parameterLists = parameterLists;
        this.parameterListsData = new TreeMap<>();
        this.lastParameterIndexOfEachParameterList = new TreeMap<>();
        this.firstParameterIndexOfEachParameterList = new TreeMap<>();
        this.finishedParameterLists = new TreeSet<>();

        // Create empty lists
        for (Integer listNumber : this.parameterLists.keySet())
        {
            parameterListsData.put(listNumber, new ArrayList<ConfigurationData>());
            lastParameterIndexOfEachParameterList.put(listNumber, (byte) -1);
            firstParameterIndexOfEachParameterList.put(listNumber, (byte)0);
        }
    }

    public DeviceChannelConfigurationMapKey getKey()
    {
        return key;
    }

    /**
     * Adds response data
     * 
     * @param configurationFrame
     * @return Returns the next parameter list number, to receive data from or
     *         the dynamic config sucker has finished all parameter lists and
     *         receives <code>-1</code>.
     */
    public byte addResponseData(ResponseConfigurationDataFrame configurationFrame)
    {
        // Ermittle aktuelle PList-Nummer über Frame
        Integer parameterListNumber = (int) configurationFrame.getParameterListNumber();

        // Ermittle Liste, um die neuen Daten hinzuzufügen
        ArrayList<ConfigurationData> parameterListData = parameterListsData.get(parameterListNumber);

        // Füge alle Daten hinzu
        for (ConfigurationData configurationData : configurationFrame.getConfigurationParameters())
        {
            // A frame for a list number the constructor or resetParameterLists never set up yields
            // a null list above and a NullPointerException here.
            parameterListData.add(configurationData);
        }

        if (!indexEndIsReached(configurationFrame, parameterListNumber))
        {
            // While the end is not reached, the same list is asked for again.
            return configurationFrame.getParameterListNumber();
        }

        finishedParameterLists.add(parameterListNumber);
        // Pending lists are all known lists minus the finished ones. Because the TreeSet is
        // sorted, the lowest pending number is returned: lists {0, 1, 3} with 0 finished gives 1.
        Set<Integer> pendingParameterLists = new TreeSet<>(parameterLists.keySet());
        pendingParameterLists.removeAll(finishedParameterLists);

        if (pendingParameterLists.size() == 0)
        {
            return FINISHED_LAST_PARAMETERLIST_NUMBER;
        }

        // Return with any open parameter-list
        return pendingParameterLists.iterator().next().byteValue();
    }

    private boolean indexEndIsReached(ResponseConfigurationDataFrame configurationFrame, Integer parameterListNumber)
    {
        // An end flag set in the frame finishes the list whatever the stored indices say.
        if (configurationFrame.isEndReached())
        {
            return true;
        }

        byte indexEnd = lastParameterIndexOfEachParameterList.get(parameterListNumber).byteValue();
        // Without a known end index only the frame's end flag can finish the list.
        if (indexEnd == -1)
        {
            return false;
        }

        // Unsigned comparison: with an end of 0x7F (127) and a last id of 0x80 (128), 128 > 127
        // finishes the list, where a signed comparison would read -128. A last id equal to the end
        // does not finish the list.
        return (configurationFrame.getLastParameterId() & 0xff) > (indexEnd & 0xff);
    }

    /**
     * The first failed conversion throws, and no partial map is returned.
     */
    public HashMap<String, Object> getLogicalValuesFromData() throws ConversionException
    {
        HashMap<String, Object> logicalParameters = new HashMap<String, Object>();

        for (Integer parameterListNumber : parameterLists.keySet())
        {
            HashMap<String, ConfigurationParameter> parameters = parameterLists.get(parameterListNumber);
            ArrayList<ConfigurationData> parameterListData = parameterListsData.get(parameterListNumber);

            for (String parameterKey : parameters.keySet())
            {
                ConfigurationParameter parameter = parameters.get(parameterKey);
                ITypeConverter converter = parameter.getTypeConverter();
                // Byte span example: lengthByte 1, indexBit 4, lengthBit 6 gives 1, then 2 because
                // bits are used, then 3 because 4 + 6 exceeds 8.
                int numberOfBytes = parameter.getLengthByte();

                if (parameter.getLengthBit() != 0
                        || parameter.getIndexBit() != 0)
                {
                    numberOfBytes++;
                }

                if (parameter.getLengthBit()
                        + parameter.getIndexBit() > 8)
                {
                    numberOfBytes++;
                }

                byte parameterData[] = new byte[numberOfBytes];

                // Lese Daten fuer einen Parameter
                for (ConfigurationData singleData : parameterListData)
                {

                    // Parameter liegen ungesigned vor!
                    int dataIndex = singleData.getIndex() & 0xff;

                    // Only data at indices from indexByte up to indexByte + numberOfBytes - 1 is
                    // copied. With indexByte 5 and two bytes, indices 5 and 6 go to positions 0
                    // and 1, and bytes never received stay 0.
                    if ((dataIndex >= parameter.getIndexByte())
                            && (dataIndex < parameter.getIndexByte() + numberOfBytes))
                    {
                        parameterData[dataIndex - parameter.getIndexByte()] = singleData.getValue();
                    }
                }

                // Verschiebe Parameter
                parameterData = parameter.shiftPhysicalToLogical(parameterData);

                // Wandle Parameter
                Object value = converter.convertPhysicalToLogical(parameterData);

                // All lists share one result map, walked in ascending list order, so a name used
                // in two lists keeps the value of the higher list number.
                logicalParameters.put(parameterKey, value);
            }

        }

        return logicalParameters;
    }

    public void updateIndexEndForParameterLists(
            SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists, byte indexEnd)
    {
        // Only list numbers this instance already tracks are changed; others in the argument are
        // ignored.
        for (Integer listNumber : parameterLists.keySet())
        {
            if (this.lastParameterIndexOfEachParameterList.containsKey(listNumber))
            {
                byte currentIndexEnd = lastParameterIndexOfEachParameterList.get(listNumber).byteValue();
                // The end only grows, compared unsigned, or is set when still unknown: a current
                // end of 0x10 and a new end of 0x08 keeps 0x10.
                if (currentIndexEnd == -1 || (currentIndexEnd & 0xff) < (indexEnd & 0xff))
                {
                    this.lastParameterIndexOfEachParameterList.put(listNumber, indexEnd);
                }
            }
        }
    }

    public void updateIndexStartForParameterLists(
            SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists, byte indexStart)
    {
        for (Integer listNumber : parameterLists.keySet())
        {
            if (this.firstParameterIndexOfEachParameterList.containsKey(listNumber))
            {
                byte currentIndexStart = firstParameterIndexOfEachParameterList.get(listNumber).byteValue();
                // The start only moves lower, compared unsigned.
                if ((currentIndexStart & 0xff) > (indexStart & 0xff))
                {
                    this.firstParameterIndexOfEachParameterList.put(listNumber, indexStart);
                }
            }
        }
    }

    public void resetParameterLists(SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists)
    {
        // putIfAbsent keeps existing descriptions and already collected data, so a new pass
        // appends to the old data; each list's finished mark is cleared and its indices are set
        // back to -1 and 0.
        parameterLists.forEach((listNumber, v) -> {
            this.parameterLists.putIfAbsent(listNumber, v);
            this.parameterListsData.putIfAbsent(listNumber, new ArrayList<ConfigurationData>());
            this.finishedParameterLists.remove(listNumber);
            this.lastParameterIndexOfEachParameterList.put(listNumber, (byte) -1);
            this.firstParameterIndexOfEachParameterList.put(listNumber, (byte)0);
        });
    }

    public byte getNextIndexStart(ResponseConfigurationDataFrame responseFrame)
    {
        if (!responseFrame.isEndReached())
        {
            // While the end is not reached, the next request starts at this frame's last parameter
            // id, unchanged and not incremented.
            return responseFrame.getLastParameterId();
        }
        
        // Once the end is reached the list's recorded start is used. The list number is cast to
        // int because the keys are Integer, and a Byte key would not work for this map.
        return firstParameterIndexOfEachParameterList.get((int)responseFrame.getParameterListNumber()).byteValue();
    }
}
