package de.eq3.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Holds the settings of the CCU components: key=value pairs of the properties file(s) that the start loads.
 */
public final class PropertyHolder
{
    private static final PropertyHolder INSTANCE = new PropertyHolder();

    private final Properties properties = new Properties();

    private PropertyHolder()
    {
    }

    public static PropertyHolder getInstance()
    {
        return INSTANCE;
    }

    /**
     * Adds the settings of a properties file; a key that is set again takes the new value.
     */
    public void load(String fileName) throws IOException
    {
        try (InputStream in = Files.newInputStream(Paths.get(fileName)))
        {
            properties.load(in);
        }
    }

    public String getProperty(String key)
    {
        return properties.getProperty(key);
    }
}
