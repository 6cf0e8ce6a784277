package de.eq3.cbcs.util.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Helpers for the byte arrays of frames and keys.
 */
public final class ByteArrayUtils
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private ByteArrayUtils()
    {
    }

    /**
     * @return the bytes as upper case hex text without separators; an empty text for null.
     */
    public static String getHexString(byte[] data)
    {
        if (data == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data)
        {
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * @param hex hex text, two digits a byte
     * @return the bytes the text describes
     * @throws IllegalArgumentException when the text is no hex text of whole bytes
     */
    public static byte[] getBytes(String hex)
    {
        if (hex.length() % 2 != 0)
        {
            throw new IllegalArgumentException("Hex string of odd length: " + hex);
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
        {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
            {
                throw new IllegalArgumentException("No hex string: " + hex);
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * @param key a key as a person enters it
     * @return the 16 byte AES key of it: the MD5 digest of its UTF-8 bytes
     */
    public static byte[] convertKeyStringToBytes(String key)
    {
        try
        {
            return MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the {@code length} bytes from {@code offset} on
     * @throws IndexOutOfBoundsException when the data is shorter
     */
    public static byte[] readBytes(byte[] data, int offset, int length)
    {
        if (offset < 0 || length < 0 || offset + length > data.length)
        {
            throw new IndexOutOfBoundsException(
                    "Cannot read " + length + " bytes at " + offset + " of " + data.length + " bytes");
        }
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    /**
     * @return the bytes from {@code offset} to the end
     */
    public static byte[] readToEnd(byte[] data, int offset)
    {
        return readBytes(data, offset, data.length - offset);
    }

    /**
     * @throws InvalidParameterLengthException when the parameter is null or not {@code length} bytes long
     */
    public static void validateParameterLength(byte[] parameter, int length, String name)
            throws InvalidParameterLengthException
    {
        if (parameter == null || parameter.length != length)
        {
            throw new InvalidParameterLengthException("Parameter " + name + " must have " + length + " bytes but has "
                    + (parameter == null ? "none" : String.valueOf(parameter.length)));
        }
    }

    /**
     * @return the bytes written to a buffer that was not flipped: 0 to its position
     */
    public static byte[] getUsedData(ByteBuffer buffer)
    {
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}
