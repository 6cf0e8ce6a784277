package de.eq3.cbcs.util.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The settings of the crRFD service: key=value pairs of the properties file(s) that the start loads.
 */
public final class ServiceProperties
{
    private static final Properties PROPERTIES = new Properties();

    private ServiceProperties()
    {
    }

    /**
     * Adds the settings of a properties file; a key that is set again takes the new value.
     */
    public static void load(String fileName) throws IOException
    {
        try (InputStream in = Files.newInputStream(Paths.get(fileName)))
        {
            PROPERTIES.load(in);
        }
    }

    public static String get(String key)
    {
        return PROPERTIES.getProperty(key);
    }

    public static String get(String key, String defaultValue)
    {
        return PROPERTIES.getProperty(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue)
    {
        String value = get(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public static boolean getBool(String key, boolean defaultValue)
    {
        String value = get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
