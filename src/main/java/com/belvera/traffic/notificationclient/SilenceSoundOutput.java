package com.belvera.traffic.notificationclient;

import java.util.Date;

/**
 * Stops the PA announcement now playing and keeps the PA output silent for a period.
 */
public class SilenceSoundOutput {
    private static SilenceSoundOutput theInstance;
    private volatile boolean running;

    public static SilenceSoundOutput getInstance() {
        if (theInstance == null) theInstance = new SilenceSoundOutput();
        return theInstance;
    }

    public boolean isRunning() {
        return running;
    }

    /** Returns false while a period already runs, or for a negative period. */
    public synchronized boolean start(final long periodMillis) {
        if (running || periodMillis < 0) return false;
        running = true;
        final DefaultSoundCardPlayer player = DefaultSoundCardPlayer.getInstance();
        player.closePlayingSound();
        player.lockOutput();
        System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" PA output silenced for "+periodMillis+" ms");
        new Thread(() -> {
            try {
                Thread.sleep(periodMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            player.unlockOutput();
            running = false;
            System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" PA output silence ended");
        }).start();
        return true;
    }
}
