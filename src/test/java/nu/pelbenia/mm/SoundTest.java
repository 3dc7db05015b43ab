/*
 * Tests loading clips from a properties stream whose basedir entry locates the named files, and
 * loading a gzipped clip from a file. It also covers playing, muting, unloading, and a disabled
 * sound that loads nothing. The tests read the sound's soundClips map directly to reach the clip
 * under a key, so they depend on its values being javax.sound Clip objects.
 */
package nu.pelbenia.mm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import javax.sound.sampled.Clip;

import org.junit.Test;

/**
 * Sound clips, played on the device that ALSA_CONFIG_PATH names (stubs/asound.conf in the build).
 */
public class SoundTest
{
	/**
	 * JUnit creates a new test instance for each test, so each test starts with an empty Sound and
	 * clips loaded in one test do not carry over.
	 */
	Sound sound = new Sound();

	static InputStream properties(String text)
	{
		return new ByteArrayInputStream(text.getBytes());
	}

	/** Whether the clip plays within a second. */
	boolean playing(String key) throws InterruptedException
	{
		// Polls isActive up to 20 times at 50 ms, so a clip that starts later than about a second
		// counts as not playing.
		Clip clip = (Clip)sound.soundClips.get(key);
		for (int i = 0; i < 20 && !clip.isActive(); i++)
			Thread.sleep(50);
		return clip.isActive();
	}

	@Test
	public void clipsLoadFromTheBasedirAndFromGzippedFiles() throws Exception
	{
		// This basedir has no trailing slash while the other tests use one, so both forms must
		// find the same clip.
		sound.loadSounds(properties("basedir=sounds\nhit=brickhit1.wav\n"));
		sound.playSound("hit", -1);
		assertTrue(playing("hit"));

		// The temporary copy is compressed with gzip under a .wav.gz name, so loadSound must
		// decompress it before the clip can play.
		File file = File.createTempFile("intro", ".wav.gz");
		file.deleteOnExit();
		GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file));
		InputStream in = getClass().getClassLoader().getResourceAsStream("sounds/intro.wav");
		for (int b; (b = in.read()) != -1; )
			out.write(b);
		out.close();
		sound.loadSound(file, "intro");
		sound.playSound("intro", -1);
		assertTrue(playing("intro"));
		sound.stopAllSounds();
	}

	@Test
	public void missingClipsAreErrors() throws IOException
	{
		try
		{
			// A missing file is expected to raise SoundException on load; afterwards its key is
			// unknown, so playing it raises ClipNotFoundException, as does playing a key after
			// unloadSound.
			sound.loadSounds(properties("basedir=sounds/\nmissing=missing.wav\n"));
			fail("missing clip loaded");
		}
		catch (SoundException e)
		{ }
		try
		{
			sound.playSound("missing");
			fail("unknown clip played");
		}
		catch (ClipNotFoundException e)
		{ }
		sound.loadSounds(properties("basedir=sounds/\nhit=brickhit1.wav\n"));
		sound.unloadSound("hit");
		try
		{
			sound.playSound("hit");
			fail("unloaded clip played");
		}
		catch (ClipNotFoundException e)
		{ }
	}

	@Test
	public void mutedSoundPlaysNothingUntilUnmuted() throws Exception
	{
		sound.loadSounds(properties("basedir=sounds/\nintro=intro.wav\n"));
		// While muted, playSound must leave the clip inactive for the whole second that playing
		// waits.
		sound.mute();
		sound.playSound("intro", -1);
		assertFalse(playing("intro"));
		sound.unmute();
		sound.playSound("intro", -1);
		assertTrue(playing("intro"));
		sound.stopAllSounds();
	}

	@Test
	public void disabledSoundLoadsAndPlaysNothing() throws IOException
	{
		// Sound(false) is disabled: loading the shipped list must leave the map empty, and playing
		// or stopping a key that was never loaded must not throw.
		sound = new Sound(false);
		sound.loadSounds(getClass().getClassLoader().getResourceAsStream("data/audio.txt"));
		assertTrue(sound.soundClips.isEmpty());
		sound.playSound("intro");
		sound.stopSound("intro");
	}
}
