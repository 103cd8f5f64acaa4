/*
 * Turns the door status field of DOR sentences into one of three protocol codes and keeps the
 * latest one. When gate integration is on and the first hello has been received, it sends each
 * change to the reg system over a new socket. NMEAHandler calls setDoorStatus.
 * dispatchCurrentStateToRegSystem can also be called on its own to send the stored state again.
 */
package com.belvera.traffic.notificationclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;

/**
 * Holds the gate state learnt from the NMEA DOR (door status) sentences and sends it to the reg
 * system as InputHandler's 6000 (open), 7000 (closed) or 8000 (unknown).
 */
public class AutomaticGateListener {
    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static AutomaticGateListener theInstance;
    /**
     * Starts as unknown, so a first O or C counts as a change, while a first unrecognised status
     * is dropped by the equality check below.
     */
    private String state = InputHandler.PROTOCOL_REQUEST_AUTOMATIC_GATE_UNKNOWN;

    public static AutomaticGateListener getInstance() {
        if (theInstance == null) theInstance = new AutomaticGateListener();
        return theInstance;
    }

    /** Door status field of a DOR sentence: O open, C closed, anything else unknown. */
    public void setDoorStatus(String status) {
        String newState = status.equals("O") ? InputHandler.PROTOCOL_REQUEST_AUTOMATIC_GATE_OPEN
                : status.equals("C") ? InputHandler.PROTOCOL_REQUEST_AUTOMATIC_GATE_CLOSED
                : InputHandler.PROTOCOL_REQUEST_AUTOMATIC_GATE_UNKNOWN;
        // Only changes go on, so a repeated status is neither logged nor sent.
        if (newState.equals(state)) return;
        state = newState;
        System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Gate state "+state);
        // A change made while integration is off or before the first hello is only stored, and a
        // later dispatch call can still send it.
        if (Context.AUTOMATIC_GATE_INTEGRATION && InputHandler.FIRST_HELLO_RECEIVED) {
            dispatchCurrentStateToRegSystem();
        }
    }

    public void dispatchCurrentStateToRegSystem() {
        // Uses one connection per state: writes the code as one line, waits for one reply line for
        // the log, then closes. Any failure is only logged, and the state is not retried.
        try (Socket s = new Socket(Context.REG_SYSTEM_HOST, Context.REG_SYSTEM_PORT)) {
            PrintWriter writer = new PrintWriter(s.getOutputStream(), true);
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
            writer.println(state);
            System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Sent gate state "+state+" to reg system, reply: "+reader.readLine());
        } catch (IOException e) {
            System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+" Unable to send gate state to reg system: "+e.toString());
        }
    }
}
