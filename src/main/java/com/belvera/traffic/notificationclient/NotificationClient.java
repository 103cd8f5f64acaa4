package com.belvera.traffic.notificationclient;

import java.net.ServerSocket;
import java.util.Date;

import purejavacomm.SerialPort;

/**
 * Start of the client: loads the settings (the first argument, or ~/ferry/notificationclient.properties),
 * reads the NMEA port when it could be opened and serves each connection with an InputHandler.
 */
public class NotificationClient {
    public static void main(String[] args) throws Exception {
        Context.load(args.length > 0 ? args[0] : System.getProperty("user.home") + "/ferry/notificationclient.properties");

        SerialPort port = IOBoardCOM.getInstance().getSerialPort();
        if (port != null) {
            port.addEventListener(new DataListener(port));
            port.notifyOnDataAvailable(true);
        }

        ServerSocket server = new ServerSocket(Context.LISTEN_PORT);
        System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Listening on port "+Context.LISTEN_PORT);
        while (true) {
            new InputHandler(server.accept());
        }
    }
}
