/*
 * Checks Sound and FileImageLoader on the clips and images shipped as resources. Sound reads a
 * list of name = file lines. With sound enabled, each line loads a clip under its name, and clips
 * are then played, stopped and unloaded by that name. A disabled Sound loads none and ignores play
 * requests.
 */
package nu.pelbenia.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.swing.ImageIcon;

import org.junit.Test;

/**
 * Sound with the shipped clips (on ALSA's null device where there is no sound card), and
 * FileImageLoader.
 */
public class MmTest {

    @Test
    public void soundLoadsAndPlaysTheClipsNamedInItsProperties() throws Exception {
        Sound sound = new Sound(true);
        sound.loadSounds(getClass().getClassLoader().getResourceAsStream("data/audio.txt"));
        // data/audio.txt names six clips.
        assertEquals(6, sound.soundClips.size());
        sound.playSound("hit");
        sound.playSound("lost", 2, false);
        sound.stopSound("lost");
        sound.stopAllSounds();
        sound.unloadSound("hit");
        try {
            sound.playSound("hit");
            fail("hit was unloaded");
        } catch (ClipNotFoundException e) {
            // The exception's message is the clip name.
            assertEquals("hit", e.getMessage());
        }
        sound.mute();
        // Once muted, a play request does not fail, even for the unloaded clip.
        sound.playSound("hit");
    }

    @Test
    public void aMissingClipFileIsASoundException() throws Exception {
        try {
            new Sound(true).loadSounds(new ByteArrayInputStream("gone = missing.wav".getBytes()));
            fail("missing.wav does not exist");
        } catch (SoundException e) {
            // The message names both the clip and the missing file.
            assertEquals("Audio resource \"gone\" (file missing.wav) not found", e.getMessage());
        }
    }

    @Test
    public void aDisabledSoundLoadsAndPlaysNothing() throws Exception {
        Sound sound = new Sound(false);
        sound.loadSounds(getClass().getClassLoader().getResourceAsStream("data/audio.txt"));
        assertEquals(0, sound.soundClips.size());
        sound.playSound("hit");
    }

    @Test
    public void fileImageLoaderLoadsAShippedImage() throws Exception {
        ImageLoader loader = new FileImageLoader(Toolkit.getDefaultToolkit());
        // pall.gif is 120 pixels wide.
        assertEquals(120, new ImageIcon(loader.loadImage("pall.gif", "pall")).getIconWidth());
        try {
            loader.loadImage("nothing.gif", "nothing");
            fail("nothing.gif does not exist");
        } catch (IOException e) {
        }
    }
}
