package de.eq3.tools.liblandevice.utils;

/**
 * Description of one device configuration parameter, as one entry
 * {@code id,name,DATATYPE} of the reply to a get device configuration
 * structure request.
 */
public class DeviceConfigurationParameter {

	/**
	 * data types of parameter values; STRINGENC values travel encrypted only
	 */
	public enum DataType {
		BOOL, STRING, STRINGENC, UINT8, UINT16, UINT32
	}

	private final String id;

	private final String name;

	private final DataType dataType;

	/**
	 * @param description
	 *            entry {@code id,name,DATATYPE}
	 * @throws IllegalArgumentException
	 *             when the entry has too few fields, no decimal id or an
	 *             unknown data type
	 */
	public DeviceConfigurationParameter(String description) {
		String[] fields = description.split(",");
		if (fields.length < 3) {
			throw new IllegalArgumentException("Invalid parameter description: " + description);
		}
		this.id = Integer.toString(Integer.parseInt(fields[0].trim()));
		this.name = fields[1].trim();
		this.dataType = DataType.valueOf(fields[2].trim());
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public DataType getDataType() {
		return dataType;
	}

	@Override
	public String toString() {
		return id + "," + name + "," + dataType;
	}
}
