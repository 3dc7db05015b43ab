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
 * Used to manipulate sound effects.
 *
 */
public class Sound
{
    static long initTime = System.currentTimeMillis();

    /**
     * Maps keys to opened Clips; also the monitor for every clip operation.
     */
    HashMap soundClips = new HashMap();
    boolean muted = false;
    /**
     * When false, loads and plays are skipped and no clip is ever stored.
     */
    boolean enabled = true;

    /**
     * Instantiate a usable sound engine.
     */
    public Sound()
    {
    }

    /**
     * Instantiate an enabled or disabled sound engine.
     * @param  enabled should sound be enabled
     */
    public Sound(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Load all sound effects from stream.<p>
     *
     * Here's what a resource file should look like:<p>
     *
     *<pre>
     *# Properties-style file for Aures
     *
     *basedir= sfx/
     *server_startup=Esmeralda.wav
     *</pre>
     *
     * For each name defined in the resource file, a corresponding
     * sound effect of that file is sought in the classpath of the
     * application, under the <code>basedir</code> prefix. This means
     * that if you want folders like <i>sfx/aures/</i> and <i>sfx-nosnd/aures/</i>,
     * you can specify one of them in the <code>basedir</code> attribute.<p>
     *
     * In your code, you can refer to the loaded sounds by their keys,
     * in the preceding example, <code>server_startup</code>.
     *
     * @param inStr the stream from which to load the wave properties file.
     * @throws IOException if there is a problem reading from the stream
     * @throws SoundException if for some reason the file could not be found.
     * This can happen, e.g., if the wave format is unrecognized by the platform.
     */
    public void loadSounds(InputStream inStr) throws IOException
    {
        final Properties rs = new Properties();

        rs.load(inStr);

        Enumeration names = rs.propertyNames();

        ClassLoader loader = getClass().getClassLoader();
        // Used when the file has no basedir entry.
        String baseDir = rs.getProperty("basedir", "aures/");

        // The base dir is joined to the file name by plain concatenation, so without the slash
        // "sfx" and "a.wav" would give "sfxa.wav".
        if (!baseDir.endsWith("/"))
            baseDir += "/";    // important

        while (names.hasMoreElements())
        {
            String key = (String) names.nextElement();

            // basedir is a setting, not a sound key.
            if ("basedir".equals(key)) // TODO: a bit hacky?
                continue;
            String wave = rs.getProperty(key);

            // Compression is detected from the file name suffix only.
            boolean gzipped = wave.endsWith(".gz");

            // Looked up through the class loader, so the path is relative to the classpath root.
            InputStream soundResource = loader.getResourceAsStream(baseDir + wave);

            // TODO: we could define a formal recovery strategy for these events
            if (soundResource == null)
                throw new SoundException("Audio resource \"" + key + "\" (file " + wave + ") not found");

            loadSound(soundResource, key, gzipped);
        }
    }

    /**
     * Loads a sound effect from file.
     * @param f the file to load
     * @param key the key of the clip
     * @throws IOException if there's an I/O error while loading
     * @throws SoundException if there's some problem with the audio input,
     * e.g., a problem with the audio format.
     */
    public void loadSound(File f, String key) throws IOException
    {
        Debug.trace("sound clip file: " + f);

        boolean gzipped = f.getName().endsWith(".gz");
        loadSound(new FileInputStream(f), key, gzipped);
    }

    /**
     * Loads a sound effect from a non-compressed stream.
     * @param in the stream to load from
     * @param key the key of the clip
     * @throws IOException if there's an I/O error while loading
     * @throws SoundException if there's some problem with the audio input,
     * e.g., a problem with the audio format.
     */
    public void loadSound(InputStream in, String key) throws IOException
    {
        loadSound(in, key, false);
    }

    /**
     * Loads a sound effect from a stream, which may be gzip compressed.
     * @param in the stream to load from
     * @param key the key of the clip
     * @param gzipped whether the stream is gzip compressed
     * @throws IOException if there's an I/O error while loading
     * @throws SoundException if there's some problem with the audio input,
     * e.g., a problem with the audio format.
     */
    public void loadSound(InputStream in, String key, boolean gzipped) throws IOException
    {
        // The stream is ignored and no clip registered, so a later unloadSound for this key throws
        // ClipNotFoundException.
        if (!enabled)   // no way, Jack, your hot licks won't cut it
            return;
        
        synchronized (soundClips)
        {
            try
            {
                InputStream source = in;
                if (gzipped)
                    source = new GZIPInputStream(source);
                // AudioSystem needs mark/reset support to probe the format, which the buffer
                // provides.
                source = new BufferedInputStream(source);

                AudioInputStream audioIn = AudioSystem.getAudioInputStream(source);
                // The buffer size is frame count times frame size, the whole clip in bytes; e.g.
                // 22050 frames of 4 bytes give 88200.
                Clip clip = (Clip) AudioSystem.getLine(new DataLine.Info(Clip.class,
                        audioIn.getFormat(),
                        (int) audioIn.getFrameLength() * audioIn.getFormat().getFrameSize()));

                clip.open(audioIn);

                // Loading an existing key replaces its map entry.
                soundClips.put(key, clip);
                Debug.trace("loaded sound with key \"" + key + "\" from stream " + in);
            }
            catch (UnsupportedAudioFileException e)
            {
                // All three failures are rethrown as unchecked SoundException; I/O errors while
                // decoding surface as SoundException, not IOException.
                throw new SoundException("Audio media unsupported by host platform: " + e.getMessage());
            }
            catch (IOException e)
            {
                throw new SoundException("I/O error while loading audio clip \"" + key + "\": " + e.getMessage());
            }
            catch (LineUnavailableException e)
            {
                throw new SoundException("Unable to acquire audio access: " + e.getMessage());
            }
        }
    }

    /**
     * The default play method, which restarts the sound effect from
     * the beginning with a loop count of 0.
     * @param  key key of the sound effect to play
     * @throws ClipNotFoundException if the clip was not present in the
     * underlying Map.
     */
    public void playSound(String key)
    {
        playSound(key, 0, true);
    }

    /**
     * Starts playback of a sound clip from the beginning, even if it's
     * already playing, and makes it loop according to <code>loopCount</code>.
     * @param key the key of the sound clip to play
     * @param loopCount the loop count to use
     * @throws ClipNotFoundException if the clip was not present in the
     * underlying Map.
     */
    public void playSound(String key, int loopCount)
    {
        playSound(key, loopCount, true);
    }

    /**
     * Starts playback of a sound clip.
     * @param  key key of the sound effect to play
     * @param  loopCount the loop count to use
     * @param  forceStart if the sound effect should be restarted even
     * if it's already playing.
     * @throws ClipNotFoundException if the clip was not present in the
     * underlying Map.
     */
    public void playSound(String key, int loopCount, boolean forceStart)
    {
        // Requests are dropped before the key is checked, so an unknown key throws only while
        // sound is enabled and unmuted.
        if (!enabled || muted)
            return;
            
        synchronized (soundClips)
        {
            Clip clip = (Clip) soundClips.get(key);

            if (clip == null)
                throw new ClipNotFoundException(key);

            // Without forceStart an active clip keeps playing from where it is.
            if (forceStart || !clip.isActive())
            {
                clip.setFramePosition(0);   // rewind
                // A loop count of 0 plays once; n plays the clip n extra times.
                clip.loop(loopCount);       // set loop mode
                clip.start();
            }
        }
    }

    /**
     * Stops a running sound. If the clip is not being played,
     * this method returns immediately.
     * @param key key of the sound to stop
     * @throws ClipNotFoundException if the clip was not present in the
     * underlying Map.
     */
    public void stopSound(String key)
    {
        // Returns even for unknown keys.
        if (!enabled)
            return;
        
        synchronized (soundClips)
        {
            Clip clip = (Clip) soundClips.get(key);

            if (clip == null)
                throw new ClipNotFoundException(key);

            if (clip.isActive())
            {
                Debug.trace("stopping \"" + key + "\"/0x" + Integer.toHexString(System.identityHashCode(clip)));
                clip.stop();
            }
        }
    }

    /**
     * Stops all running sounds that are loaded in this sound handler.
     */
    public void stopAllSounds()
    {
        // Ignores the muted and enabled flags, so mute() can use it to silence everything.
        synchronized (soundClips)
        {
            Set entries = soundClips.entrySet();

            for (Iterator it = entries.iterator(); it.hasNext();)
            {
                Map.Entry me = (Map.Entry) it.next();
                Clip clip = (Clip) me.getValue();
                if (clip.isActive())
                {
                    Debug.trace("stopping \"" + me.getKey() + "\"/0x" + Integer.toHexString(System.identityHashCode(clip)));
                    clip.stop();
                }
            }
        }
    }

    /**
     * Unloads the sound with the specified key. If the sound
     * is currently being played, it's stopped first.
     * @param key the key of the sound effect to unload
     * @throws ClipNotFoundException if the clip was not present in the
     * underlying Map.
     */
    public void unloadSound(String key)
    {
        synchronized (soundClips)
        {
            // Runs under the already held monitor. With sound disabled it returns at once, the
            // remove finds nothing and this method throws.
            stopSound(key);
            Clip clip = (Clip) soundClips.remove(key);

            if (clip == null)
                throw new ClipNotFoundException(key);

            // Releases the audio line acquired when the clip was loaded.
            clip.close();
        }
    }

    /**
     * Mutes this sound component. All calls to {@link #playSound(String)} will
     * be ignored, and {@link #stopAllSounds()} will automatically be called.
     * <p>
     * To resume sounds, use {@link #unmute()}.
     */
    public void mute()
    {
        // Set before stopping so that play calls made from now on are refused.
        muted = true;
        stopAllSounds();
    }

    /**
     * Unmute sound. This will not start playback of any sounds,
     * but only unlock the component for playback operations again.
     * <p>
     * To disable sounds, use {@link #mute()}.
     */
    public void unmute()
    {
        muted = false;
    }

    /**
     * Returns true if sound has been disabled in the constructor.
     * <p>
     * @return false if sound has been disabled, otherwise true
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Returns true if sound is currently muted. This is false to begin
     * with, and can be changed using the <code>mute()</code> and
     * <code>unmute()</code> methods.
     * <p>
     * @return true if muted. Note that this does not indicate if the
     * reference to this object is <code>null</code>.
     */
    public boolean isMuted()
    {
        return muted;
    }
}
