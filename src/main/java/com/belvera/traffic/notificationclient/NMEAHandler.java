package com.belvera.traffic.notificationclient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Takes the NMEA sentences read by DataListener: RMC fixes set the vessel's position, DOR door
 * status goes to AutomaticGateListener. Also starts the PA and bridge audio and the PA video.
 */
public class NMEAHandler {
    private static NMEAHandler theInstance;

    /** Last valid position as {lat, lon} in degrees; null before the first valid fix. */
    private volatile double[] position;

    public static NMEAHandler getInstance() {
        if (theInstance == null) theInstance = new NMEAHandler();
        return theInstance;
    }

    public void handleSentence(String sentence) {
        String[] fields = sentence.split(",");
        if (fields[0].endsWith("RMC") && fields.length > 6 && fields[2].equals("A")) {
            double lat = toDegrees(fields[3]);
            double lon = toDegrees(fields[5]);
            position = new double[] { fields[4].equals("S") ? -lat : lat, fields[6].equals("W") ? -lon : lon };
        } else if (fields[0].endsWith("DOR") && fields.length > 7) {
            AutomaticGateListener.getInstance().setDoorStatus(fields[7]);
        }
    }

    /** ddmm.mmmm or dddmm.mmmm to degrees. */
    private static double toDegrees(String value) {
        double v = Double.parseDouble(value);
        double degrees = Math.floor(v / 100);
        return degrees + (v - degrees * 100) / 60;
    }

    /** Names of the traser (Context.TRASER) whose area holds the last valid position, in settings order. */
    public ArrayList<String> getTraseListInside() {
        ArrayList<String> inside = new ArrayList<String>();
        double[] p = position;
        if (p == null || Context.TRASER.isBlank()) return inside;
        for (String trase : Context.TRASER.split(";")) {
            String[] nameAndCorners = trase.split(":");
            String[] corners = nameAndCorners[1].trim().split("\\s+");
            boolean in = false;
            // ray casting: count the edges crossed by a line from the position towards growing lon
            for (int i = 0, j = corners.length - 1; i < corners.length; j = i++) {
                String[] a = corners[i].split(","), b = corners[j].split(",");
                double aLat = Double.parseDouble(a[0]), aLon = Double.parseDouble(a[1]);
                double bLat = Double.parseDouble(b[0]), bLon = Double.parseDouble(b[1]);
                if ((aLat > p[0]) != (bLat > p[0]) && p[1] < (bLon - aLon) * (p[0] - aLat) / (bLat - aLat) + aLon) {
                    in = !in;
                }
            }
            if (in) inside.add(nameAndCorners[0].trim());
        }
        return inside;
    }

    /** Plays the files one after another on the PA, unless PA audio plays or a silence period runs. */
    public static void playPAAudio(final String[] files, boolean unused) {
        final DefaultSoundCardPlayer player = DefaultSoundCardPlayer.getInstance();
        if (player.isPlayingSoundOnPA() || SilenceSoundOutput.getInstance().isRunning()) {
            System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" PA output busy or silenced, not playing "+String.join(", ", files));
            return;
        }
        new Thread(() -> {
            for (String file : files) player.playWithoutCreatingThread(file, 50, false);
        }).start();
    }

    public static void playBridgeAudio(final String[] files, String message, boolean unused1, boolean unused2,
            String unused3, Object unused4, boolean unused5, boolean unused6) {
        System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" "+message);
        new Thread(() -> {
            for (String file : files) DefaultSoundCardPlayer.getInstance().playWithoutCreatingThread(file, 50, true);
        }).start();
    }

    /** Starts Context.PA_VIDEO_COMMAND after the delay without waiting for it. */
    public static void playPAVideo(final long delayMillis) {
        if (Context.PA_VIDEO_COMMAND.isBlank()) return;
        new Thread(() -> {
            try {
                Thread.sleep(delayMillis);
                new ProcessBuilder(Context.PA_VIDEO_COMMAND.trim().split("\\s+")).inheritIO().start();
            } catch (IOException | InterruptedException e) {
                System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+" Unable to start PA video: "+e.toString());
            }
        }).start();
    }
}
