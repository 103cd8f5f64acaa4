/*
 * Plays one audio file per call through the default Java Sound output, blocking the calling thread
 * until the line has drained. playWithoutCreatingThread marks the PA or bridge output as busy.
 * Paths ending in .opus are read as Ogg packets, decoded by a native Opus decoder that the
 * constructor creates once, and written as 16-bit PCM to a SourceDataLine. Every other path, local
 * or starting with http, is decoded by AudioSystem. Pan and gain are set through line controls
 * before streaming, and the PA line is kept in a shared field so closePlayingSound can stop it
 * from another thread.
 */
package com.belvera.traffic.notificationclient;

import de.jarnbjo.ogg.EndOfOggStreamException;
import de.jarnbjo.ogg.FileStream;
import de.jarnbjo.ogg.LogicalOggStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Date;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

public class DefaultSoundCardPlayer {
    private static DefaultSoundCardPlayer theInstance;
    
    /**
     * Volatile so that threads other than the playing one see the updates. PA and bridge are
     * tracked separately, so finishing one output does not clear the busy state of the other.
     */
    private volatile boolean	isPlayingOnPA;
    private volatile boolean	isPlayingOnBridge;
    private volatile boolean	isPlaying;
    
    /**
     * Holds a line only while a non-bridge (PA) file plays and is reset to null afterwards.
     * Because of this, closePlayingSound can reach the PA output but never a bridge line.
     */
    private volatile SourceDataLine paLine;	
    
    /**
     * decodeOpus reads back decodedSamples*2 bytes of 16-bit output from a one-channel decoder.
     * The longest Opus packet, 120 ms at 48000, gives 5760 samples, which is 11520 bytes and fits
     * in this buffer.
     */
    private static int BUFFER_SIZE = 11520; // 2 (16 bits) * 5760 (num samples per packet for 120ms)
	private static int INPUT_SAMPLE_RATE = 48000;
	private static int OUTPUT_SAMPLE_RATE = 48000;

    /**
     * Native decoder handle from Opus.decoder_create. It stays 0 if the library failed to load or
     * the JVM is not 64-bit.
     */
    private long opusState;

    /**
     * Reused for every packet by decodeOpus, which is synchronized because this buffer and the
     * decoder state are shared by concurrent plays.
     */
    private ByteBuffer decodeBuffer = ByteBuffer.allocate(BUFFER_SIZE);

    
    /**
     * The first call creates the instance, which also runs the one-time Opus decoder setup in the
     * constructor.
     */
    public static DefaultSoundCardPlayer getInstance() {
        if (theInstance == null) {
            theInstance = new DefaultSoundCardPlayer();
        }
        return theInstance;
    }
    
    private DefaultSoundCardPlayer() {
    	isPlayingOnPA = false;
    	isPlayingOnBridge = false;
    	isPlaying = false;
    	
        // the Opus native library is only loaded on a 64-bit JVM
        if(System.getProperty("sun.arch.data.model").trim().equals("64")){
            try {
                // Creates one mono decoder at 48000 Hz. Both Exceptions and Errors, such as a
                // missing native library, are caught, so non-Opus files can still be played.
                opusState = Opus.decoder_create(INPUT_SAMPLE_RATE, 1);
            }
            catch (Exception w) {
                System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+" Opus audio not supported (Exception)");
                w.printStackTrace();
            }
            catch (Error w) {
                System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+" Opus audio not supported (Error)");
                w.printStackTrace();
            }
        } else{
            System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+" Opus audio only supported on 64-bit env. Will not load library.");
        }
    }

    public boolean isPlayingSoundOnPA() {
    	return isPlayingOnPA;	
    }
    
    public boolean isPlayingSoundOnBridge() {
    	return isPlayingOnBridge;	
    }
    
    public boolean isPlayingSound() {
    	return isPlaying;	
    }
    
    /**
     * Stops the current PA line, if there is one; any exception is only printed. Bridge playback
     * is unaffected because its line is never stored in paLine.
     */
    public void closePlayingSound() {
    	try {
    		if (paLine != null) paLine.stop();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public static void main(String[] args) {
        getInstance().playWithoutCreatingThread("C:\\Development\\Gitlabs\\traffic-legacy\\NotificationClient\\tmp.opus", 50, true);
    }
    
    /**
     * These only set the shared isPlaying flag. playWithoutCreatingThread clears that flag when it
     * finishes and the other output is idle, even if it was set here.
     */
    public void lockOutput(){
        isPlaying = true;
    }
    
    public void unlockOutput(){
        isPlaying = false;
    }
    
    /**
     * Blocks the calling thread until playback ends. Exceptions and Errors from decoding or from
     * the audio system are logged rather than thrown, so the flag reset at the end runs after
     * every failure. pan is a percentage in which 50 means centred.
     */
    public void playWithoutCreatingThread(final String filename, final int pan, boolean isBridge) {
        // The decoder is chosen by suffix alone: anything not ending in .opus, URLs included, goes
        // to the AudioSystem path.
        boolean isOpus = filename.endsWith(".opus");
        
        if (isBridge) isPlayingOnBridge = true;
        else isPlayingOnPA = true;
        
        isPlaying = true;
        try {
            System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Playing "+filename+" on default sound card. Opus="+isOpus);

        	if(isOpus){
        	    playOpusOnDefaultSoundCard(filename, pan, isBridge);
        	} else{
        	    playMp3OnDefaultSoundCard(filename, pan, isBridge);
        	}
        } catch (Exception e){
                System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Problem playing file "+filename+" - "+e.getMessage());
        } catch (Error e){
        	System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Problem playing file "+filename+" - "+e.getMessage());
        }
        
        if (isBridge) isPlayingOnBridge = false;
        else isPlayingOnPA = false;

        // Recomputed rather than simply cleared, so isPlaying stays true while the other output is
        // busy. For example, if the bridge finishes while PA is still playing, the result is false
        // || true = true.
        isPlaying = isPlayingOnPA || isPlayingOnBridge;
    }
    
    private void playOpusOnDefaultSoundCard(String filePath, int pan_in_percent, boolean isBridge) throws Exception {
    	File file = new File(filePath);
        if(file.exists()) {
            // Any value other than 50 switches to a two-channel line and applies the PAN control.
            boolean pan = (pan_in_percent!=50);
            int channels = (pan) ? 2:1;
            // The decoder produces mono 16-bit samples at 48000 Hz, which is 96000 bytes per
            // second. A stereo line at 24000 Hz with 4-byte frames also takes 96000 bytes per
            // second, so playback speed is unchanged while successive samples alternate between
            // left and right. The mono case uses 48000 Hz with 2-byte frames.
            int rate = OUTPUT_SAMPLE_RATE/channels;
            AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, channels, channels*2, rate, false);
            SourceDataLine line = AudioSystem.getSourceDataLine(audioFormat);
            if (line != null) {
            	// Published before open so that closePlayingSound can stop the line while it is
            	// streaming.
            	if (!isBridge) paLine = line;	
                line.open();
    	        line.start();
    	        if(line.isControlSupported(FloatControl.Type.MASTER_GAIN)){
    	            System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" MASTER GAIN control is supported");
    	            FloatControl volume = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
    	            // MASTER_GAIN is in decibels. setValue throws IllegalArgumentException if 6.0
    	            // is above the control's maximum, which ends this play through the caller's
    	            // catch.
    	            volume.setValue(6.0f);
    	            System.out.println("min: "+volume.getMinimum()+", max: "+volume.getMaximum());
    	        }
    	        
                if (pan) {
                	if(line.isControlSupported(FloatControl.Type.PAN)){
                		FloatControl pan_controller = (FloatControl) line.getControl(FloatControl.Type.PAN);
                		// Maps 0..100 percent linearly onto the control's range. With a range of
                		// -1 to 1, 25 percent gives 25*2/100 - 1 = -0.5, and 100 percent gives
                		// 1.0.
                		float value = ((pan_in_percent * (pan_controller.getMaximum() - pan_controller.getMinimum())) / 100.0f) + pan_controller.getMinimum();
                        pan_controller.setValue(value);
                        System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" PAN control is supported, setting value "+pan_in_percent+"% ("+value+")");
                        streamOpus(line, file);
                	} else {
                		// In this branch nothing is streamed, so the line is opened, drained and
                		// closed without any audio.
                		System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+" Pan control type not supported for OPUS");
                	}
                } else{
                    streamOpus(line, file);
                }
                // drain waits until every written sample has played; calling stop first would cut
                // off the end of the sound.
                line.drain();
                line.stop();
                line.close();
            }
            // Cleared even when no line was obtained, so a later closePlayingSound cannot act on
            // an old line.
            if (!isBridge) paLine = null;
        } else {
        	System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+" Cannot find file "+file.getName());
        }
    }

    private void playMp3OnDefaultSoundCard(String filePath, int pan_in_percent, boolean isBridge) throws Exception {
    	System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Playing mp3 file...");
    	// Paths starting with http are opened as URLs and skip the file existence check.
    	boolean isWeb = filePath.startsWith("http"); 
        File file = new File(filePath);
        if(!file.exists() && !isWeb) {
        	System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+" Cannot find file "+file.getName());
        } else {
        	System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Mp3 file exists, getting audio input stream...");
    
        	// get audio input stream	
	        AudioInputStream in = isWeb ? AudioSystem.getAudioInputStream(new URL(filePath)) : AudioSystem.getAudioInputStream(file);
	        
	        System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Getting audio format...");
	        // The target is signed 16-bit PCM with the source's channel count and rate. The
	        // getAudioInputStream(outFormat, in) calls below convert to it and throw
	        // IllegalArgumentException if no installed converter supports that conversion.
	        AudioFormat outFormat = getOutFormat(in.getFormat());
	
	        System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Getting source line...");
	        SourceDataLine line = AudioSystem.getSourceDataLine(outFormat);
	        if (line != null) {
	        	if (!isBridge) paLine = line;
		        System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Opening line...");
		        line.open(outFormat);
		        System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Starting line...");
		        line.start();
		
		        boolean pan = (pan_in_percent!=50);
		        
		        // Uses the same rule that 50 means centred, but the line keeps the file's own
		        // channel count instead of switching to stereo.
		        if (pan) {
			        if (line.isControlSupported(FloatControl.Type.PAN)) {
			            FloatControl pan_controller = (FloatControl)line.getControl(FloatControl.Type.PAN);
			            float value = ((pan_in_percent * (pan_controller.getMaximum() - pan_controller.getMinimum())) / 100.0f) + pan_controller.getMinimum();
			            pan_controller.setValue(value);
			            System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" PAN control is supported, setting value "+pan_in_percent+"% ("+value+")");
			            System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Pan - streaming...");
			            streamMp3(AudioSystem.getAudioInputStream(outFormat, in), line);
			        }
			        else {
			        	System.out.println("[WARNING] "+new Date(System.currentTimeMillis()).toString()+" Pan control type not supported");
			        }
		        }
		        else {
		            System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" No pan - getting stream...");
		            streamMp3(AudioSystem.getAudioInputStream(outFormat, in), line);
		        }
		        line.drain();
		        line.stop();
		        line.close();
	        }
	        if (!isBridge) paLine = null;
	        in.close();
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1; because the loop starts with
     * n=0, the first write is empty. Exceptions are printed rather than thrown, so the caller
     * still drains and closes the line.
     */
    private void streamMp3(AudioInputStream in, SourceDataLine line) {
        try {
            System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Creating buffer..");
            byte[] buffer = new byte[4096];
            System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Writing to line...");
            for(int n=0; n!=-1; n=in.read(buffer, 0, buffer.length)) {
                line.write(buffer, 0, n);
            }
            System.out.println("[INFO] "+new Date(System.currentTimeMillis()).toString()+" Done writing to line");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }	

    /**
     * Walks every logical stream in the Ogg file in order, decoding each packet and writing the
     * PCM to the line. write blocks until all bytes are accepted, which paces the loop to playback
     * speed. EndOfOggStreamException ends only the current logical stream, and packets the decoder
     * rejects are skipped.
     */
    private void streamOpus(SourceDataLine speaker, File audioFile) throws Exception {
        try (RandomAccessFile source = new RandomAccessFile(audioFile, "r")) {
            FileStream oggFile = new FileStream(source);

            Collection<LogicalOggStream> streams=oggFile.getLogicalStreams();
            for(LogicalOggStream stream : streams){
                byte[] nextPacket = stream.getNextOggPacket();
                while (nextPacket != null) {
                    try {
                        byte[] decodedData = decodeOpus(nextPacket);
                        if(decodedData!=null){
                            speaker.write(decodedData, 0, decodedData.length);
                        }
                        nextPacket = stream.getNextOggPacket();
                    } catch (EndOfOggStreamException e) {
                        nextPacket = null;
                    }
                }
            }
        }
    }
	
    /**
     * Keeps the source's channel count and sample rate but forces 16-bit signed little-endian
     * samples. For example, stereo at 44100 Hz gives 4-byte frames at 44100 frames per second.
     */
    private AudioFormat getOutFormat(AudioFormat inFormat) {
        final int ch = inFormat.getChannels();

        final float rate = inFormat.getSampleRate();
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, ch, ch * 2, rate,false);
    }

    private void splitByteArray(byte[] fileContent, byte[] fileContentLeft, byte[] fileContentRight){
        for(int i=0;i < fileContent.length;i+=4){
            fileContentLeft[i]=fileContent[i];
            fileContentLeft[i+1]=fileContent[i+1];
            fileContentRight[i+2]=fileContent[i+2];
            fileContentRight[i+3]=fileContent[i+3];
        }
    }
    
    /**
     * frameSize is the number of samples the packet holds and caps how many samples decode writes.
     * The output is read back as decodedSamples*2 bytes: a 20 ms packet gives 960 samples, which
     * is 1920 bytes.
     */
    private synchronized byte[] decodeOpus(byte[] packetData){
	      int frameSize = Opus.decoder_get_nb_samples(opusState, packetData, 0, packetData.length);
	      int decodedSamples = Opus.decode(opusState, packetData, 0, packetData.length, decodeBuffer.array(), 0, frameSize, 0);
	        
            // a negative result is a decoder error; the packet is skipped
            if (decodedSamples<0){
                decodeBuffer.clear();
                return null;
            }
            // Setting the position and then calling flip makes the readable window [0,
            // decodedSamples*2). clear afterwards resets the buffer for the next packet.
            decodeBuffer.position(decodedSamples*2);
            decodeBuffer.flip();
            byte[] decodedData = new byte[decodeBuffer.remaining()];
            decodeBuffer.get(decodedData);
            decodeBuffer.clear();
            return decodedData;
    }
}
