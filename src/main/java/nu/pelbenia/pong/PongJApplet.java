/*
 * Applet entry point that reads optional page parameters, builds a sound manager and a level
 * loader from classpath resources, and places a started game panel in the applet. The parameters
 * are read first because they set the debug level, sound and start level passed to the panel.
 */
package nu.pelbenia.pong;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import nu.pelbenia.mm.Sound;

public class PongJApplet extends JApplet {
    
    public String[][] getParameterInfo() {
	
	return new String[][]{
	    {"debug", "0-5", "Debug level"},
	    {"nosound", "boolean", "Sound disabled"},
	    {"startlevel", "integer", "level to start at" },
	    {"randomize", "boolean", "randomize levels" }
	};
	    
    }

    public void init() {
	try {
	    boolean sound = true;
	    int startLevel = 0;
	    if (getParameter("debug") != null) {
		Debug.level = Integer.parseInt(getParameter("debug"));
	    }
	    if (getParameter("nosound") != null) {
		sound = !Boolean.valueOf(getParameter("nosound")).booleanValue();
	    }
	    
	    if (getParameter("startlevel") != null) {
		// The page value is one-based; e.g. startlevel=3 gives index 2.
		startLevel = Integer.parseInt(getParameter("startlevel"))-1;
	    }
	    
	    if (getParameter("randomize") != null) {
		// When randomize is true, this replaces any startlevel value with Integer.MAX_VALUE; false
		// keeps it.
		startLevel = Boolean.valueOf(getParameter("randomize")).booleanValue() ? Integer.MAX_VALUE : startLevel;
	    }

	    ClassLoader cl = getClass().getClassLoader();
	    
	    Sound manager = new Sound(sound);
	    manager.loadSounds(cl.getResourceAsStream("data/audio.txt"));

	    PongPanel p = new PongPanel(startLevel, false, false, manager,
					new LevelLoader(cl.getResourceAsStream("data/levels.txt")), null);

	    this.getContentPane().add(p);
	    this.addKeyListener(p);

	    p.start();
										
	} catch(Exception e) {
	    // A non-numeric debug or startlevel value ends up here and is shown in a dialog.
	    JOptionPane.showMessageDialog(null, "An unhandled error has occured:\n" + 
					  e.toString(),
					  "Error", JOptionPane.ERROR_MESSAGE);
	}
    }

}
