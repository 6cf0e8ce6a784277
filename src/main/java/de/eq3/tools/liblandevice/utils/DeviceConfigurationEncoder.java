/*
 * Converts device-specific configuration values to and from a byte stream of records. Each record
 * is a two-byte id, a value laid out by the parameter's data type, and a separator byte. Encoding
 * writes the records in id-string order and escapes separator and escape bytes inside ids and
 * values. Decoding splits at separators, undoes the escaping and consumes each record from the
 * front. Ids are looked up as decimal strings, and ids without a description are skipped.
 */
package de.eq3.tools.liblandevice.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceConfigurationEncoder
{
	/**
	 * Ends each record; it is written raw, so any data byte with this value must be escaped.
	 */
	private static final byte SEPERATOR = -3;
	private static final byte ESCAPE = -4;

	public static Map<String, Object> getParameterValues(Map<String, DeviceConfigurationParameter> configurationParameterDescriptions, byte[] payload)
	{
		Map<String, Object> values = new HashMap<>();

		List<Byte> bytes = new ArrayList<Byte>();
		for (byte b : payload)
		{
			bytes.add(b);
		}
		List<List<Byte>> paramArray = getEncodedID_ParameterByteArrays(bytes);

		for (List<Byte> list : paramArray)
		{
			byte[] idBytes = new byte[2];
			readBytes(list, idBytes);
			int id = ByteArrayUtils.readInt(idBytes, 0, idBytes.length);
			String idString = Integer.toString(id);
			DeviceConfigurationParameter parameter = configurationParameterDescriptions.get(idString);
			if (parameter != null)
			{
				switch (parameter.getDataType())
				{
				case BOOL:
					values.put(idString, readByte(list) != 0);
					break;
				case STRING:
				case STRINGENC:
					// The length is the position of the first zero byte left in the record, so the
					// string must be zero-terminated; the terminator itself stays unread.
					byte[] stringBytes = new byte[list.indexOf((byte) 0)];
					readBytes(list, stringBytes);
					values.put(idString, new String(stringBytes));
					break;
				case UINT8:
					byte[] uint8Bytes = new byte[1];
					readBytes(list, uint8Bytes);
					values.put(idString, ByteArrayUtils.readInt(uint8Bytes, 0, uint8Bytes.length));
					break;
				case UINT16:
					byte[] uint16Bytes = new byte[2];
					readBytes(list, uint16Bytes);
					values.put(idString, ByteArrayUtils.readInt(uint16Bytes, 0, uint16Bytes.length));
					break;
				case UINT32:
					byte[] uint32Bytes = new byte[4];
					readBytes(list, uint32Bytes);
					values.put(idString, ByteArrayUtils.readLong(uint32Bytes, 0, uint32Bytes.length));
					break;
				}
			}
		}

		return values;
	}

	private static List<List<Byte>> getEncodedID_ParameterByteArrays(List<Byte> bytes)
	{
		boolean escape = false;

		List<Byte> parameterArray = new ArrayList<Byte>();
		List<List<Byte>> outputList = new ArrayList<List<Byte>>();

		for (Byte b : bytes)
		{
			// Bytes after the last separator are never added to the output, so a record without a
			// trailing separator is dropped.
			if (b == SEPERATOR)
			{
				outputList.add(parameterArray);
				parameterArray = new ArrayList<Byte>();
				continue;
			}
			if (b == ESCAPE)
			{
				escape = true;
				continue;
			}
			if (escape)
			{
				// Restores the escaped byte by setting its top bit; for example, 0x7D becomes
				// 0xFD, the separator.
				b = (byte) (b | 0x80);
				escape = false;
			}

			parameterArray.add(b);
		}

		return outputList;
	}

	public static byte[] getParameterBytes(Map<String, DeviceConfigurationParameter> configurationParameterDescriptions, Map<String, Object> newValues)
	{
		List<Byte> bytes = new ArrayList<Byte>();

		List<String> ids = new ArrayList<String>();
		ids.addAll(newValues.keySet());
		// Sorting is by string, so for ids "9" and "10" the record for "10" is written first.
		Collections.sort(ids);
		for (String id : ids)
		{
			DeviceConfigurationParameter parameter = configurationParameterDescriptions.get(id);
			if (parameter != null)
			{
				int identifier = Integer.parseInt(id);
				addBytes(bytes,ByteArrayUtils.getBytes(identifier, 2));
				switch (parameter.getDataType())
				{
				case BOOL:
					if (Boolean.TRUE.equals(newValues.get(id)))
					{
						bytes.add((byte) 1);
					}
					else
					{
						bytes.add((byte) 0);
					}
					break;
				case STRING:
				case STRINGENC:
					addBytes(bytes, newValues.get(id).toString().getBytes());
					bytes.add((byte) 0);
					break;
				case UINT8:
					// UINT8 and UINT16 values must be Integer and UINT32 values Long; any other
					// type makes the cast throw ClassCastException.
					addBytes(bytes, ByteArrayUtils.getBytes(((Integer) newValues.get(id)).intValue(), 1));
					break;
				case UINT16:
					addBytes(bytes, ByteArrayUtils.getBytes(((Integer) newValues.get(id)).intValue(), 2));
					break;
				case UINT32:
					addBytes(bytes, ByteArrayUtils.getBytes(((Long) newValues.get(id)).longValue(), 4));
					break;
				}

				bytes.add(SEPERATOR);
			}
		}

		byte[] result = new byte[bytes.size()];
		for (int i = 0; i < bytes.size(); i++)
		{
			result[i] = bytes.get(i);
		}

		return result;
	}

	private static byte readByte(List<Byte> bytes)
	{
		byte b = bytes.get(0);
		// Removes the byte from the front, so successive reads consume a record in order: the id
		// first, then the value.
		bytes.remove(0);
		return b;
	}

	private static void readBytes(List<Byte> bytes, byte[] targetArray)
	{
		for (int i = 0; i < targetArray.length; i++)
		{
			targetArray[i] = readByte(bytes);
		}
	}

	private static void addBytes(List<Byte> list, byte[] newBytes)
	{
		for (int i = 0; i < newBytes.length; i++)
		{
			if (newBytes[i] == SEPERATOR || newBytes[i] == ESCAPE)
			{
				list.add(ESCAPE);
				// Clearing the top bit turns 0xFD into 0x7D, which can no longer be mistaken for a
				// separator; the decoder sets the bit again.
				list.add((byte) (newBytes[i] & 0x7F));
			} else {
			  list.add(newBytes[i]);
			}
		}
	}

}
