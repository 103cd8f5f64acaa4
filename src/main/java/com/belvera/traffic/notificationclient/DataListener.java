/*
 * Collects bytes from the serial port into lines and passes each non-empty line to NMEAHandler on
 * the port's event thread. Both CR and LF end a line, so a CRLF pair gives one sentence plus an
 * empty line, which is skipped.
 */
package com.belvera.traffic.notificationclient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import purejavacomm.SerialPort;
import purejavacomm.SerialPortEvent;
import purejavacomm.SerialPortEventListener;

/**
 * Reads the NMEA serial port and hands each complete sentence (line) to NMEAHandler.
 */
public class DataListener implements SerialPortEventListener {
    /** NMEA 0183 rate. */
    public static int NMEA_BAUD_RATE = 4800;

    private InputStream in;
    /**
     * Keeps a partial sentence between events, because one sentence can arrive over several
     * DATA_AVAILABLE events.
     */
    private StringBuilder line = new StringBuilder();

    public DataListener(SerialPort port) throws IOException {
        in = port.getInputStream();
    }

    public void serialEvent(SerialPortEvent event) {
        if (event.getEventType() != SerialPortEvent.DATA_AVAILABLE) return;
        try {
            // Reads only bytes that are already buffered, so the handler returns instead of
            // blocking on the port.
            while (in.available() > 0) {
                int c = in.read();
                if (c == '\n' || c == '\r') {
                    try {
                        if (line.length() > 0) NMEAHandler.getInstance().handleSentence(line.toString());
                    } catch (RuntimeException e) {
                        // a garbled sentence must not end the reading of the port
                        System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+" Unable to handle NMEA sentence "+line+": "+e.toString());
                    }
                    // Cleared even after a failed sentence, so the next sentence starts empty.
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
        } catch (IOException e) {
            System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+" Unable to read NMEA port: "+e.toString());
        }
    }
}
