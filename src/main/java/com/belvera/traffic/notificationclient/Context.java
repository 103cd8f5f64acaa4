package com.belvera.traffic.notificationclient;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Properties;

/**
 * Static settings of the client. Each one can be set in the settings file under its field name.
 */
public class Context {
    public static String SELECTED_NMEA_SERIAL_PORT = "/dev/ttyS0";
    public static boolean AUTOMATIC_GATE_INTEGRATION = false;
    public static boolean PLAY_NO_EN = false;
    public static boolean PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO = false;
    public static String AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO = "";

    /** Port on which the reg system's requests are served. */
    public static int LISTEN_PORT = 9000;
    /** Where gate states are sent (AutomaticGateListener). */
    public static String REG_SYSTEM_HOST = "localhost";
    public static int REG_SYSTEM_PORT = 9001;
    /** Program and arguments, split on spaces, started with the security announcement; empty for none. */
    public static String PA_VIDEO_COMMAND = "";
    /** Areas as name:lat,lon lat,lon lat,lon..., separated by ';' (NMEAHandler). */
    public static String TRASER = "";

    public static void load(String path) throws IOException, IllegalAccessException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
        for (Field field : Context.class.getFields()) {
            String value = properties.getProperty(field.getName());
            if (value == null) continue;
            value = value.trim();
            if (field.getType() == boolean.class) field.setBoolean(null, Boolean.parseBoolean(value));
            else if (field.getType() == int.class) field.setInt(null, Integer.parseInt(value));
            else field.set(null, value);
        }
        System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Settings loaded from "+path);
    }
}
