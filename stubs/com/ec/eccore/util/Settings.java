// Stand-in for the application server's configuration: reads /settings.properties, a system property of the same name wins.
package com.ec.eccore.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Settings {

    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = Settings.class.getResourceAsStream("/settings.properties")) {
            if (in != null) {
                PROPERTIES.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read settings.properties", e);
        }
    }

    private Settings() {
    }

    /** The value of a setting, or null when it is not set. */
    public static String get(String key) {
        return System.getProperty(key, PROPERTIES.getProperty(key));
    }
}
