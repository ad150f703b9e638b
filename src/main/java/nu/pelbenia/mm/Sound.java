package nu.pelbenia.mm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Sound "sub-"system.
 * Implements our glue between the underlying sound implementation(s)
 * of the JVM and our internal requirements.
 */
public class Sound {

    /** Initial RT */
    static long initTime = System.currentTimeMillis();
    /** Map of clip names to actual sound buffers. */
    HashMap soundClips = new HashMap();
    /** If set, all sound output is disabled. */
    boolean muted = false;
    /** If unset, all sound requests are ignored. */
    boolean enabled = true;

    public Sound() {}

    public Sound(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Load sound definitions from a properties stream.
     * Each property names a clip key and gives its file name, resolved
     * relative to the "basedir" property (default "aures/") and loaded
     * through ClassLoader.getResourceAsStream.
     * File names ending in ".gz" are decompressed while loading.
     * @param is an InputStream for the properties
     * @throws IOException in case of resource retrieval problems
     */
    public void loadSounds(InputStream is) throws IOException {
        Properties prop = new Properties();
        prop.load(is);
        Enumeration e = prop.propertyNames();
        ClassLoader cl = this.getClass().getClassLoader();
        String basedir = prop.getProperty("basedir", "aures/");
        // A trailing slash is ensured so "sounds" and "sounds/" both resolve "a.wav" to
        // "sounds/a.wav".
        if (!basedir.endsWith("/"))
            basedir += "/";
        while (e.hasMoreElements()) {
            String pname = (String)e.nextElement();
            // The base directory entry is configuration, not a clip, so it is not loaded.
            if ("basedir".equals(pname))
                // we're not interested in this.
                continue;
            String filename = prop.getProperty(pname);
            // automagically unzip gzipped sound files.
            boolean gzipped = filename.endsWith(".gz");
            InputStream ris = cl.getResourceAsStream(basedir + filename);
            // One missing resource aborts the whole load; clips loaded before it stay in the map.
            if (ris == null)
                throw new SoundException("Audio resource \"" + pname +
                                         "\" (file " + filename +
                                         ") not found");
            try (ris) {
                loadSound(ris, pname, gzipped);
            }
        }
    }

    /**
     * Load the specified sound clip file with the requested key.
     * Files whose name ends in ".gz" are decompressed while loading.
     * @param f the filesystem location to load from
     * @param key the key by which the clip will be identified
     * @throws IOException if the file cannot be opened
     */
    public void loadSound(File f, String key) throws IOException {
        Debug.trace("sound clip file: " + f);
        // Compression is judged by file name only, not by the file contents.
        boolean gzipped = f.getName().endsWith(".gz");
        try (InputStream fis = new FileInputStream(f)) {
            loadSound(fis, key, gzipped);
        }
    }

    /**
     * Load an uncompressed sound clip from the given input stream.
     * @param is an InputStream to read the clip from
     * @param key an identifier to associate with the loaded clip
     * @throws IOException declared for callers; load failures are
     *         reported as SoundException
     */
    public void loadSound(InputStream is, String key) throws IOException {
        loadSound(is, key, false);
    }

    public void loadSound(InputStream is, String key, boolean gzipped)
            throws IOException {
        // A disabled sound system silently skips loading, leaving the key absent; a later
        // playSound still returns early rather than throwing.
        if (! enabled)
            return;
        // All access to the clip map is synchronized on the map itself, so loading, playing,
        // stopping and unloading from different threads do not interleave.
        synchronized (soundClips) {
            try {
                InputStream leaf = is;
                if (gzipped)
                    leaf = new GZIPInputStream(leaf);
                InputStream bis = new BufferedInputStream(leaf);
                AudioInputStream ais =
                    AudioSystem.getAudioInputStream(bis);
                // The buffer size is frame count times frame size, e.g. 22050 frames of 4 bytes
                // give 88200 bytes. An unknown frame length is -1, which gives a negative size;
                // the int cast applies to the frame length before multiplying, so very long clips
                // can overflow.
                DataLine.Info dli = new DataLine.Info(Clip.class,
                                                      ais.getFormat(), (int)
                                                      ais.getFrameLength() *
                                                      ais.
                                                      getFormat().
                                                      getFrameSize());
                Clip clip = (Clip)AudioSystem.getLine(dli);
                clip.open(ais);
                // Loading a key a second time replaces the mapping and closes the earlier clip.
                Clip old = (Clip)soundClips.put(key, clip);
                if (old != null)
                    old.close();
                Debug.trace("loaded sound with key \"" + key +
                            "\" from stream " + is);
            } catch (UnsupportedAudioFileException e) {
                throw new SoundException("Audio media unsupported by host platform: "
                                         + e.getMessage());
            } catch (IOException e) {
                throw new SoundException("I/O error while loading audio clip \"" +
                                         key + "\": " + e.getMessage());
            } catch (LineUnavailableException e) {
                throw new SoundException("Unable to acquire audio access: " +
                                         e.getMessage());
            }
        }
    }

    /**
     * Play the clip identified by key only once.
     * @see #playSound(String, int, boolean)
     */
    public void playSound(String key) {
        playSound(key, 0, true);
    }

    /**
     * Play a sound and repeat it the specified number of times
     * (this can also be zero).
     * @see #playSound(String, int, boolean)
     */
    public void playSound(String key, int loop) {
        playSound(key, loop, true);
    }

    /**
     * Play a sound from its beginning.
     * Does nothing while the sound system is disabled or muted.
     * @param key the identifier of the sound to play
     * @param loop how many times it should be repeated
     * @param overlap if true, the clip is restarted even when it is
     *        already playing; otherwise a playing clip is left alone
     */
    public void playSound(String key, int loop, boolean overlap) {
        // Playing while muted is a silent no-op, unlike an unknown key, which throws.
        if (! enabled || muted)
            return;
        synchronized (soundClips) {
            Clip clip = (Clip)soundClips.get(key);
            if (clip == null)
                throw new ClipNotFoundException(key);
            // rewind before starting.
            if (overlap || ! clip.isActive()) {
                // Rewinding first makes every start play from the beginning, even if the clip was
                // stopped partway or ran to its end.
                clip.setFramePosition(0);
                // A loop count of 0 plays the clip once; loop also starts playback, so start
                // afterwards adds nothing but is harmless.
                clip.loop(loop);
                clip.start();
            }
        }
    }

    /**
     * Stop the specified sound if playing.
     * @param key sound identifier to stop playing
     */
    public void stopSound(String key) {
        if (! enabled)
            return;
        synchronized (soundClips) {
            Clip clip = (Clip)soundClips.get(key);
            if (clip == null)
                throw new ClipNotFoundException(key);
            if (clip.isActive()) {
                Debug.trace("stopping \"" + key + "\"/0x" +
                            Integer.
                            toHexString(System.identityHashCode(clip)));
                clip.stop();
            }
        }
    }

    /**
     * Stop all sound clips.
     */
    public void stopAllSounds() {
        // Stopping does not depend on the enabled flag, since a disabled system holds no clips.
        synchronized (soundClips) {
            Set entries = soundClips.entrySet();
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                Clip clip = (Clip)entry.getValue();
                if (clip.isActive()) {
                    Debug.trace("stopping \"" + entry.getKey() +
                                "\"/0x" +
                                Integer.toHexString(System.identityHashCode(clip)));
                    clip.stop();
                }
            }
        }
    }

    /**
     * Unload the specified sound clip.
     * After calling this method calling playSound, stopSound or this
     * method itself, by passing the same key, will cause a
     * ClipNotFoundException to be thrown.
     * @param key sound identifier to unload
     */
    public void unloadSound(String key) {
        synchronized (soundClips) {
            // stopSound runs before removal so an unknown key already throws ClipNotFoundException
            // there; the null check below is only reached if stopSound returned early while the
            // sound system is disabled.
            stopSound(key);
            Clip clip = (Clip)soundClips.remove(key);
            if (clip == null)
                throw new ClipNotFoundException(key);
            clip.close();
        }
    }

    /**
     * Stop any playing sounds and silence future playback
     * until unmute is called.
     */
    public void mute() {
        // The flag is set before stopping so nothing new starts while clips are being stopped.
        muted = true;
        stopAllSounds();
    }

    public void unmute() {
        muted = false;
    }

    /**
     * Returns true if the sound system hasn't been explicitly _disabled_.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns true if the sound system has been muted.
     */
    public boolean isMuted() {
        return muted;
    }
}
