/*
 * Serves one request per TCP connection: the constructor starts a thread that reads a single line,
 * matches it against numeric request codes, writes one reply line and closes the socket. Replies
 * are 200 for success or 400 for failure, or carry data such as the trase list or the
 * post-departure file name. The work itself is passed to NMEAHandler, SilenceSoundOutput and
 * AutomaticGateListener. The static flags are shared by all handler threads.
 */
package com.belvera.traffic.notificationclient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InputHandler implements Runnable {
    private Socket s;    
    public static String PROTOCOL_REQUEST_HELLO = "1000";
    public static String PROTOCOL_REQUEST_KILL_PA_OUTPUT = "2000";
    public static String PROTOCOL_REQUEST_TRASE_LIST = "3000";
    public static String PROTOCOL_REQUEST_START_SECURITY_INFO = "4000";
    public static String PROTOCOL_REQUEST_START_CUSTOM_AUDIO_FILE = "5000";
    public static String PROTOCOL_REQUEST_AUTOMATIC_GATE_OPEN = "6000";
    public static String PROTOCOL_REQUEST_AUTOMATIC_GATE_CLOSED = "7000";
    public static String PROTOCOL_REQUEST_AUTOMATIC_GATE_UNKNOWN = "8000";
    public static String PROTOCOL_REQUEST_START_POST_DEPARTURE_AUDIO_FILE = "9000";
    public static String PROTOCOL_REQUEST_POST_DEPARTURE_AUDIO_FILE_ENABLED = "10000";


    public static String PROTOCOL_REPLY_SUCCESS = "200";
    public static String PROTOCOL_REPLY_FAILURE = "400";
    public static String PROTOCOL_REPLY_NO_TRASE = "NA";

    /**
     * Only the first hello that arrives while gate integration is on pushes the gate state, and
     * firstRun stays true until such a push happens. FIRST_HELLO_RECEIVED records that any hello
     * has arrived.
     */
    public static boolean firstRun = true;
    public static boolean FIRST_HELLO_RECEIVED = false;

    /**
     * Starts the handler thread at once, so from here on the socket belongs to that thread.
     */
    public InputHandler(Socket s) {
        this.s = s;
        new Thread(this).start();
    }
    
    public void run() {
        try {
            String input;

            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));

            input = reader.readLine();
            // A client that disconnects before sending a line ends here. EOFException is an
            // IOException, so it is printed and the socket is still closed below.
            if(input == null) throw new EOFException("Connection closed before a request");
            if(input.equals(PROTOCOL_REQUEST_HELLO)){
                writer.write(PROTOCOL_REPLY_SUCCESS);
                writer.newLine();
                writer.flush();
                FIRST_HELLO_RECEIVED = true;

                if(firstRun && Context.AUTOMATIC_GATE_INTEGRATION){
                    AutomaticGateListener.getInstance().dispatchCurrentStateToRegSystem();
                    firstRun = false;
                }
            }
            else if(input.equals(PROTOCOL_REQUEST_KILL_PA_OUTPUT)){
                // A second line carries the silence period, which is parsed as a long and passed
                // to SilenceSoundOutput. A missing or non-numeric period is passed as -1, which it
                // refuses.
                input = reader.readLine();
                long timeFrame;
                try {
                    timeFrame = Long.parseLong(input);
                } catch (NumberFormatException e) {
                    timeFrame = -1;
                }
                if(SilenceSoundOutput.getInstance().start(timeFrame)){
                    writer.write(PROTOCOL_REPLY_SUCCESS);
                }
                else{
                    writer.write(PROTOCOL_REPLY_FAILURE);
                }
                writer.newLine();
                writer.flush();
            }
            else if(input.equals(PROTOCOL_REQUEST_TRASE_LIST)){
                ArrayList<String> traseList = NMEAHandler.getInstance().getTraseListInside();
                // An empty list is answered with NA rather than an empty line. Otherwise the
                // entries are joined with '#', so [A, B, C] becomes A#B#C.
                if(traseList.isEmpty()){
                    writer.write(PROTOCOL_REPLY_NO_TRASE);
                    writer.newLine();
                    writer.flush();
                }
                else{
                    StringBuilder builder = new StringBuilder();
                    for(int i=0;i<traseList.size();i++){
                        builder.append(traseList.get(i));
                        if(i!=traseList.size()-1){
                            builder.append("#");
                        }
                    }
                    writer.write(builder.toString());
                    writer.newLine();
                    writer.flush();
                }

            }
            else if(input.equals(PROTOCOL_REQUEST_START_SECURITY_INFO)){
                // The reply is success even when the chosen file is missing and nothing is played.
                String filename = System.getProperty("user.home")+"/ferry/res/announce.mp3";

                if(Context.PLAY_NO_EN){
                    filename = System.getProperty("user.home")+"/ferry/res/announce_no_en.mp3";
                }

                if(new File(filename).exists()) {
                    NMEAHandler.playPAAudio(new String[] { filename }, false);
                    NMEAHandler.playPAVideo(0L);
                }
                
                writer.write(PROTOCOL_REPLY_SUCCESS);
                writer.newLine();
                writer.flush();
            }
            else if(input.startsWith(PROTOCOL_REQUEST_START_CUSTOM_AUDIO_FILE)){
                // Expected format is "5000#name", where the name is resolved under ~/ferry/res.
                // Without a name the res folder itself is checked, which fails below.
                String[] arguments = input.split("#");
                String file = arguments.length > 1 ? arguments[1] : "";
                String resFile = System.getProperty("user.home") + "/ferry/res/" + file;

                // isInsideFolder is checked before exists, so a name such as ../x.mp3 that
                // resolves outside res is refused even if that file exists.
                if (isInsideFolder(new File(System.getProperty("user.home") + "/ferry/res/"), new File(resFile))
                        && new File(resFile).exists()) {
                    NMEAHandler.playBridgeAudio(new String[]{resFile}, "Playing pre departure audio file", false, false, "", null, false, false);
                    writer.write(PROTOCOL_REPLY_SUCCESS);
                    writer.newLine();
                    writer.flush();
                } else {
                    writer.write(PROTOCOL_REPLY_FAILURE);
                    writer.newLine();
                    writer.flush();
                }
            }
            else if(input.startsWith(PROTOCOL_REQUEST_START_POST_DEPARTURE_AUDIO_FILE)){
                // Both post-departure requests fail when the feature is off in Context or the
                // configured file is missing under ~/ferry/res.
                if (Context.PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO) {
                    String postFile = System.getProperty("user.home") + "/ferry/res/" + Context.AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO;
                    if (new File(postFile).exists()) {
                        NMEAHandler.playPAAudio(new String[]{postFile}, false);
                        writer.write(PROTOCOL_REPLY_SUCCESS);
                        writer.newLine();
                        writer.flush();
                    } else {
                        writer.write(PROTOCOL_REPLY_FAILURE);
                        writer.newLine();
                        writer.flush();
                    }
                }
                else{
                    writer.write(PROTOCOL_REPLY_FAILURE);
                    writer.newLine();
                    writer.flush();
                }
            }
            else if(input.startsWith(PROTOCOL_REQUEST_POST_DEPARTURE_AUDIO_FILE_ENABLED)){
                if (Context.PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO) {
                    String postFile = System.getProperty("user.home") + "/ferry/res/" + Context.AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO;
                    if (new File(postFile).exists()) {
                        // The reply carries the configured file name after the code, for example
                        // 200#after.mp3.
                        writer.write(PROTOCOL_REPLY_SUCCESS+"#"+Context.AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO);
                        writer.newLine();
                        writer.flush();
                    } else {
                        writer.write(PROTOCOL_REPLY_FAILURE);
                        writer.newLine();
                        writer.flush();
                    }
                }
                else{
                    writer.write(PROTOCOL_REPLY_FAILURE);
                    writer.newLine();
                    writer.flush();
                }
            }
            else{
                // Unknown codes get a failure reply.
                writer.write(PROTOCOL_REPLY_FAILURE);
                writer.newLine();
                writer.flush();
            }

            // Closing either wrapper closes the socket stream. The explicit s.close below still
            // runs when an IOException has skipped these lines.
            reader.close();
            writer.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try {
            s.close();
        } catch (IOException ex) {
            Logger.getLogger(InputHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Handler terminated");
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. The separator is
     * appended so that a sibling such as res2 does not count as inside res, and the res folder
     * itself is not counted as inside. getCanonicalPath can throw IOException, which run handles
     * like a connection error.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
}
