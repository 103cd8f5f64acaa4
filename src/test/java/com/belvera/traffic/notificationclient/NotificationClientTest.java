/*
 * Starts NotificationClient once inside this JVM for all tests. Its settings file points to a
 * pseudo-terminal for NMEA input, to a local socket listener acting as the reg system, and to
 * fixed TRASER areas. The tests then drive the client through its TCP port, the pseudo-terminal
 * and the shared static Context fields. Playback is observed through the file SOUND_CARD, which
 * grows while audio plays, so the helpers wait on its length and on the player's state. All tests
 * share one client and its static state, so each test resets the Context flags it changes and
 * clears the sound card before checking playback.
 */
package com.belvera.traffic.notificationclient;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the client as its start joins it, against the stand-ins: a socat pty as the NMEA device,
 * stubs/.asoundrc as the sound card (HOME set by Surefire) and a listener here as the reg system.
 */
class NotificationClientTest {
    /**
     * Port of the client started in this JVM. The client started as a separate process uses PORT +
     * 1, so both can listen at the same time.
     */
    static final int PORT = 19000;
    /**
     * Becomes user.home before the client starts, so RES below it is where the tests put the files
     * that requests name.
     */
    static final File HOME = new File("target/home").getAbsoluteFile();
    static final File RES = new File(HOME, "ferry/res");
    static final File SOUND_CARD = new File("/tmp/notificationclient-soundcard.pcm");
    static final Path MP3 = Path.of("src/test/resources/tone.mp3");
    static final Path OPUS = Path.of("src/test/resources/tone.opus");
    /** 0.5 s of 20 ms packets, then 0.5 s of 60 ms packets, in one stream. */
    static final Path VARIED_OPUS = Path.of("src/test/resources/frames-20-then-60ms.opus");
    /**
     * Holds each line the reg system receives, in arrival order. poll with a timeout waits for
     * sends, which happen on other threads.
     */
    static final BlockingQueue<String> regSystem = new LinkedBlockingQueue<>();
    static Process nmeaDevice;

    @BeforeAll
    static void startClient() throws Exception {
        RES.mkdirs();
        System.setProperty("user.home", HOME.getPath());
        // Two linked pseudo-terminals: the client reads nmea-client, and whatever nmea() writes to
        // nmea-device arrives there as serial input.
        nmeaDevice = new ProcessBuilder("socat", "pty,raw,echo=0,link=target/nmea-client",
                "pty,raw,echo=0,link=target/nmea-device").start();
        // Port 0 picks a free port, which is written into the settings as REG_SYSTEM_PORT.
        ServerSocket reg = new ServerSocket(0);
        Thread regThread = new Thread(() -> {
            while (true) {
                try (Socket s = reg.accept()) {
                    // Records one line per connection and answers 200, matching the single line
                    // written and single reply read by dispatchCurrentStateToRegSystem.
                    regSystem.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                    s.getOutputStream().write("200\n".getBytes());
                } catch (Exception e) {
                    return;
                }
            }
        });
        // Daemon thread, so the endless accept loop does not keep the JVM running after the tests.
        regThread.setDaemon(true);
        regThread.start();
        Path settings = Path.of("target/test.properties");
        // Areas a and b overlap where lat is 59.5 to 60 and lon is 10.5 to 11. Area c has negative
        // lat and lon, so a position can fall in two areas, one area or none, and southern and
        // western signs are tested.
        Files.writeString(settings, "SELECTED_NMEA_SERIAL_PORT=" + new File("target/nmea-client").getAbsolutePath() + "\nLISTEN_PORT=" + PORT
                + "\nREG_SYSTEM_PORT=" + reg.getLocalPort() + "\nPA_VIDEO_COMMAND=touch target/video-started\n"
                + "TRASER=a:59.0,10.0 59.0,11.0 60.0,11.0 60.0,10.0;b:59.5,10.5 59.5,11.5 60.5,11.5 60.5,10.5;"
                + "c:-10.0,-20.0 -10.0,-19.0 -9.0,-19.0 -9.0,-20.0\n");
        while (!new File("target/nmea-device").exists()) Thread.sleep(50);
        // main keeps accepting connections and never returns, so it runs on its own daemon thread.
        Thread client = new Thread(() -> {
            try {
                NotificationClient.main(new String[] { settings.toString() });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        client.setDaemon(true);
        client.start();
        // Blocks until the client accepts connections. The reply itself is not checked.
        requestOnceListening(PORT, "1234");
    }

    /** Sends the request as soon as the client started on the port listens. */
    static String requestOnceListening(int port, String request) throws Exception {
        // Makes up to 100 attempts 100 ms apart, about 10 s in all, and retries only refused
        // connections.
        for (int i = 0; i < 100; i++) {
            try {
                return requestOn(port, request);
            } catch (ConnectException e) {
                Thread.sleep(100);
            }
        }
        // fail always throws; the return only gives the method its String result.
        return fail("the client did not start");
    }

    @AfterAll
    static void stopNmeaDevice() {
        nmeaDevice.destroy();
    }

    static String request(String... lines) throws Exception {
        return requestOn(PORT, lines);
    }

    /**
     * Writes every line before reading, then returns the first reply line, or null if the client
     * closes without replying.
     */
    static String requestOn(int port, String... lines) throws Exception {
        try (Socket s = new Socket("localhost", port)) {
            PrintWriter writer = new PrintWriter(s.getOutputStream(), true);
            for (String line : lines) writer.println(line);
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }

    static void nmea(String sentence) throws Exception {
        // CRLF ends the sentence for DataListener. Each call opens, writes to and closes the
        // device end.
        Files.writeString(Path.of("target/nmea-device"), sentence + "\r\n");
    }

    static String awaitReply(String expected, String request) throws Exception {
        String reply = request(request);
        // Retries up to 50 times, 100 ms apart, because the serial thread updates the position
        // asynchronously. The last reply is returned so a failing assert shows it.
        for (int i = 0; i < 50 && !reply.equals(expected); i++) {
            Thread.sleep(100);
            reply = request(request);
        }
        return reply;
    }

    static void res(Path data, String name) throws Exception {
        Files.copy(data, new File(RES, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Waits for the PA to be free, then empties the stand-in sound card. */
    static void clearSoundCard() throws Exception {
        while (DefaultSoundCardPlayer.getInstance().isPlayingSoundOnPA()) Thread.sleep(50);
        // After deletion, a length of 0 means nothing has played since.
        SOUND_CARD.delete();
    }

    static boolean soundCardReceivesAudio() throws Exception {
        // Waits up to about 10 s for the first bytes.
        for (int i = 0; i < 100 && SOUND_CARD.length() == 0; i++) Thread.sleep(100);
        return SOUND_CARD.length() > 0;
    }

    /** Waits for the playback that the sound card receives to end, then gives the bytes it received. */
    static long soundCardBytesPlayed() throws Exception {
        // Fails here if nothing arrived, so a zero length is never returned.
        assertTrue(soundCardReceivesAudio());
        while (DefaultSoundCardPlayer.getInstance().isPlayingSound()) Thread.sleep(50);
        return SOUND_CARD.length();
    }

    static boolean isOpen(File file) throws Exception {
        // Scans this JVM's open descriptors under /proc, which exists only on Linux, to see
        // whether a played file is still open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalFile().equals(file.getCanonicalFile())) return true;
        }
        return false;
    }

    static boolean soundCardStaysSilent() throws Exception {
        // The 1 s pause gives playback time to start before a missing file is taken as silence.
        Thread.sleep(1000);
        return !SOUND_CARD.exists();
    }

    /**
     * Starts the class in a new JVM with this test's classpath and discards its output, so that
     * client can use its own settings and be destroyed.
     */
    static ProcessBuilder java(Class<?> main, String... args) {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), main.getName());
        builder.command().addAll(List.of(args));
        return builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
    }

    @Test
    void clientStartedWithoutItsNmeaPortServesRequests() throws Exception {
        Path settings = Path.of("target/no-port.properties");
        // The serial port does not exist, so the client must still load its settings and serve
        // requests without a DataListener.
        Files.writeString(settings, "SELECTED_NMEA_SERIAL_PORT=/dev/no-such-port\nLISTEN_PORT=" + (PORT + 1) + "\n");
        Process client = java(NotificationClient.class, settings.toString()).start();
        try {
            // Any reply shows serving started; 400 is the answer expected for 1234.
            assertEquals("400", requestOnceListening(PORT + 1, "1234"));
        } finally {
            client.destroy();
        }
    }

    @Test
    void gateStateIsPushedFromTheFirstHelloOn() throws Exception {
        Context.AUTOMATIC_GATE_INTEGRATION = true;
        // A closed status before any hello: it is stored but must not be sent yet.
        nmea("$IIDOR,E,120000,WT,,,1,C,,Gate");
        Thread.sleep(500);
        assertTrue(regSystem.isEmpty());
        // The hello 1000 is followed by a send of the stored 7000. The hello flag is static and
        // stays set for the rest of the run.
        assertEquals("200", request("1000"));
        assertEquals("7000", regSystem.poll(5, SECONDS));
        nmea("$IIDOR,E,120001,WT,,,1,O,,Gate");
        assertEquals("6000", regSystem.poll(5, SECONDS));

        Context.AUTOMATIC_GATE_INTEGRATION = false;
        // While integration is off, the state becomes closed without a send. The X that follows
        // differs from closed, so it counts as a change and arrives as 8000.
        nmea("$IIDOR,E,120002,WT,,,1,C,,Gate");
        Thread.sleep(500);
        Context.AUTOMATIC_GATE_INTEGRATION = true;
        nmea("$IIDOR,E,120003,WT,,,1,X,,Gate");
        assertEquals("8000", regSystem.poll(5, SECONDS));
    }

    @Test
    void traseListFollowsTheLastValidFix() throws Exception {
        // Returns NA while no valid fix has set a position.
        assertEquals("NA", request("3000"));
        // A valid fix with empty coordinates makes parsing throw. DataListener logs the error, and
        // the position stays unset.
        nmea("$GPRMC,1,A,,N,,E,,");
        // 5945.000 gives 59 + 45/60 = 59.75, and 01045.000 gives 10.75. This point is inside both
        // a and b, and the names are joined by # in settings order.
        nmea("$GPRMC,120000.00,A,5945.000,N,01045.000,E,0.0,0.0,161226,,,A*00");
        assertEquals("a#b", awaitReply("a#b", "3000"));
        // Gives 59.25, 10.25, which is inside a only. A GNRMC sentence counts because only the RMC
        // suffix is checked.
        nmea("$GNRMC,120001.00,A,5915.000,N,01015.000,E,0.0,0.0,161226,,,A*00");
        assertEquals("a", awaitReply("a", "3000"));
        // Status V is not a valid fix, so the previous position stays.
        nmea("$GPRMC,120002.00,V,5945.000,N,01045.000,E,0.0,0.0,161226,,,A*00");
        Thread.sleep(500);
        assertEquals("a", request("3000"));
        // 9.5 S and 19.5 W become -9.5 and -19.5, which is inside c.
        nmea("$GPRMC,120003.00,A,0930.000,S,01930.000,W,0.0,0.0,161226,,,A*00");
        assertEquals("c", awaitReply("c", "3000"));
        // A lat of 61.0 is north of every area, so the reply is NA again.
        nmea("$GPRMC,120004.00,A,6100.000,N,01000.000,E,0.0,0.0,161226,,,A*00");
        assertEquals("NA", awaitReply("NA", "3000"));
    }

    @Test
    void securityInfoPlaysTheAnnouncementAndStartsTheVideo() throws Exception {
        res(MP3, "announce.mp3");
        File video = new File("target/video-started");
        video.delete();
        clearSoundCard();
        // 4000 is expected to play announce.mp3 from res on the PA and to run PA_VIDEO_COMMAND,
        // which creates target/video-started.
        assertEquals("200", request("4000"));
        // 16000 samples × 2 channels × 2 bytes = 64000 bytes per second.
        assertTrue(soundCardBytesPlayed() >= 64000); // 1 s of 16 kHz stereo
        for (int i = 0; i < 50 && !video.exists(); i++) Thread.sleep(100);
        assertTrue(video.exists());

        // With PLAY_NO_EN on, the same request is still answered 200, but nothing reaches the
        // sound card.
        Context.PLAY_NO_EN = true;
        clearSoundCard();
        assertEquals("200", request("4000"));
        assertTrue(soundCardStaysSilent());
        Context.PLAY_NO_EN = false;
    }

    @Test
    void killPAOutputSilencesThePAForThePeriodOnly() throws Exception {
        res(MP3, "announce.mp3");
        res(OPUS, "bridge.opus");
        clearSoundCard();
        assertEquals("200", request("4000"));
        // The first 2000 request starts a silence period. A second one while that period runs gets
        // 400, just as SilenceSoundOutput.start returns false while running.
        assertEquals("200", request("2000", "3000"));
        assertEquals("400", request("2000", "3000"));
        clearSoundCard();
        // PA audio stays silent during the period, but bridge audio still plays, because
        // playBridgeAudio does not check the silence.
        assertEquals("200", request("4000"));
        assertTrue(soundCardStaysSilent());
        assertEquals("200", request("5000#bridge.opus"));
        assertTrue(soundCardReceivesAudio());

        while (SilenceSoundOutput.getInstance().isRunning()) Thread.sleep(50);
        clearSoundCard();
        // Once the period has ended, PA audio plays again.
        assertEquals("200", request("4000"));
        assertTrue(soundCardReceivesAudio());
    }

    @Test
    void customAudioPlaysOnTheBridgeFromResOnly() throws Exception {
        res(OPUS, "bridge.opus");
        Files.copy(OPUS, new File(HOME, "ferry/outside.opus").toPath(), StandardCopyOption.REPLACE_EXISTING);
        clearSoundCard();
        // 5000#name plays a file from res on the bridge. The 96000 below is 48000 samples × 1
        // channel × 2 bytes.
        assertEquals("200", request("5000#bridge.opus"));
        assertTrue(soundCardBytesPlayed() >= 96000); // 1 s of 48 kHz mono
        // A name that leaves res through .. gets 400, and so does a file that does not exist.
        assertEquals("400", request("5000#../outside.opus"));
        assertEquals("400", request("5000#missing.opus"));

        res(VARIED_OPUS, "varied.opus");
        clearSoundCard();
        assertEquals("200", request("5000#varied.opus"));
        assertTrue(soundCardBytesPlayed() >= 96000);
        // The file must be closed once playback of the stream with mixed packet lengths has ended.
        assertFalse(isOpen(new File(RES, "varied.opus")));
    }

    @Test
    void connectionClosedBeforeARequestIsClosed() throws Exception {
        // Shutting down the output before sending a request must make the client close the
        // connection. read then returns -1 within 5 s instead of timing out.
        try (Socket s = new Socket("localhost", PORT)) {
            s.shutdownOutput();
            s.setSoTimeout(5000);
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    void postDepartureAudioNeedsTheSettingAndTheFile() throws Exception {
        // 10000 and 9000 need both the setting and the file in res, and a missing file gives 400.
        Context.AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO = "post.mp3";
        Context.PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO = true;
        new File(RES, "post.mp3").delete();
        assertEquals("400", request("10000"));
        assertEquals("400", request("9000"));

        res(MP3, "post.mp3");
        clearSoundCard();
        // 10000 puts the file name in its reply, and 9000 plays it.
        assertEquals("200#post.mp3", request("10000"));
        assertEquals("200", request("9000"));
        assertTrue(soundCardReceivesAudio());

        Context.PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO = false;
        assertEquals("400", request("10000"));
        assertEquals("400", request("9000"));
    }

    @Test
    void playerPlaysMp3FromAUrlAndPannedOpus() throws Exception {
        // Port 0 gives a free port. The handler serves the whole mp3 so a URL can be played.
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/tone.mp3", exchange -> {
            byte[] body = Files.readAllBytes(MP3);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        DefaultSoundCardPlayer player = DefaultSoundCardPlayer.getInstance();
        clearSoundCard();
        // playWithoutCreatingThread plays on the calling thread, so the sound card already holds
        // data when it returns.
        player.playWithoutCreatingThread("http://localhost:" + http.getAddress().getPort() + "/tone.mp3", 0, false);
        assertTrue(SOUND_CARD.length() > 0);
        http.stop(0);

        SOUND_CARD.delete();
        // After a play on the calling thread returns, isPlayingSound must be false.
        player.playWithoutCreatingThread(OPUS.toString(), 100, true);
        assertTrue(SOUND_CARD.length() > 0);
        assertFalse(player.isPlayingSound());
    }

    @Test
    void playerMainPlaysItsTestFileOnTheBridge() throws Exception {
        File dir = Files.createTempDirectory(Path.of("target"), "player").toFile();
        // On Linux the backslashes are ordinary characters, so this is one file name in the
        // temporary working directory that the player's main is expected to open.
        Files.copy(OPUS, new File(dir, "C:\\Development\\Gitlabs\\traffic-legacy\\NotificationClient\\tmp.opus").toPath());
        clearSoundCard();
        Process player = java(DefaultSoundCardPlayer.class).directory(dir).start();
        // The player must exit with 0 and leave data on the sound card.
        assertEquals(0, player.waitFor());
        assertTrue(SOUND_CARD.length() > 0);
    }
}
