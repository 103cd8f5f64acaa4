/*
 * Opens the serial port named by Context.SELECTED_NMEA_SERIAL_PORT once, on the first getInstance
 * call, and hands the same SerialPort to every caller. The port is opened with a 2000 ms timeout
 * and set to DataListener.NMEA_BAUD_RATE, 8 data bits, 1 stop bit and no parity. Any Exception or
 * Error is logged together with the port name instead of being thrown.
 */
package com.belvera.traffic.notificationclient;

import java.util.Date;

import purejavacomm.CommPortIdentifier;
import purejavacomm.SerialPort;

public class IOBoardCOM {
	private static IOBoardCOM theInstance;
	private SerialPort sPort;

	public static IOBoardCOM getInstance() {
		if (theInstance == null) theInstance = new IOBoardCOM();
		return theInstance;
	}

	private IOBoardCOM() {
		initCOM();
	}

    /**
     * Returns null when initCOM could not open the port.
     */
    public SerialPort getSerialPort() {
        return sPort;
    }

    private void initCOM(){
    	String selectedPort = Context.SELECTED_NMEA_SERIAL_PORT;
        try {
            CommPortIdentifier comPort = CommPortIdentifier.getPortIdentifier(selectedPort);
            sPort = (SerialPort) comPort.open("Read-Write",2000);
            sPort.setSerialPortParams(DataListener.NMEA_BAUD_RATE, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
		        SerialPort.PARITY_NONE);            

        } catch (Exception e) {
        	System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+" Unable to initCOM: "+e.toString());
        	System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+" Selected port: "+selectedPort);
            e.printStackTrace();
        } catch (Error er) {
            System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+" Unable to initCOM: "+er.toString());
            System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+" Selected port: "+selectedPort);
            er.printStackTrace();
        }
    }
}
