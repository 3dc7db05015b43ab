/*
 * Starts the game: parses command-line options, loads level data and sounds, puts a PongPanel in a
 * fixed-size window centred on screen and starts it. Setup exceptions are reported through
 * PongPanel's error handlers, and only ClipNotFoundException and PongException go to
 * criticalError.
 */
package nu.pelbenia.pong;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.JFrame;

import nu.pelbenia.mm.ClipNotFoundException;
import nu.pelbenia.mm.Sound;

public class Pong
{
	public static void main(String args[])
	{
		try
		{
			// route event dispatch thread exceptions to EventExceptionHandler
			System.setProperty("sun.awt.exception.handler", "nu.pelbenia.pong.EventExceptionHandler");
			// Also catches uncaught exceptions on any other thread.
			Thread.setDefaultUncaughtExceptionHandler(new EventExceptionHandler());

			JFrame frame = new JFrame("PONG.pelbenia.nu!");
			frame.setResizable(false);
			
			boolean cheatActive = false;
			int level = 0;
			boolean soundEnabled = true;
			
			LevelLoader levelLoader = null;
			// An option that needs a value takes it with iter.next(); if the value is missing, the
			// NoSuchElementException ends up in the last catch.
			for (Iterator iter = Arrays.asList(args).iterator(); iter.hasNext(); )
			{
				String arg = (String)iter.next();
				if (arg.equals("-nosound"))
					soundEnabled = false;
				// Apart from -nosound and the help check, the options form one else-if chain;
				// -random sets level to Integer.MAX_VALUE, which LevelLoader treats as a request
				// for a random level, and -startlevel counts from 1 while levels count from 0.
				if (arg.equals("-auto"))
					cheatActive = true;
				else if (arg.equals("-random"))
					level = Integer.MAX_VALUE;
				else if (arg.equals("-debuglevel"))
					Debug.level = Integer.parseInt((String)iter.next());
				else if (arg.equals("-startlevel"))
					level = Integer.parseInt((String)iter.next()) - 1;
				else if (arg.equals("-levels"))
				{
					// A file named with -levels replaces the bundled level data, and a missing
					// file ends the program with status 1.
					File f = new File((String)iter.next());
					if (!f.exists())
					{
						System.out.println("Level file \""+f.getName()+"\" not found.");
						System.exit(1);
					}
					else
						levelLoader = new LevelLoader( f );
				}
				if (arg.equals("-?") || arg.equals("--help") || arg.equals("-h"))
				{
					String NL = System.getProperty("line.separator");
					System.out.println("Available command-line options: "+NL
						+ "\t-auto              enabled auto-pilot (bugs may occur)"+NL
						+ "\t-nosound           disables sound output"+NL
						+ "\t-random            randomizes levels"+NL
						+ "\t-startlevel <n>    starts at level <n>"+NL
						+ "\t-levels < file>     loads level data from < file>"+NL
						+ "\t-?                 this message"
					);
					System.exit(0);
				}
			}

			
			ClassLoader cl = PongPanel.class.getClassLoader();
			
			// Without -levels, the level data comes from the classpath resource data/levels.txt.
			if (levelLoader == null)
				levelLoader = new LevelLoader( cl.getResourceAsStream("data/levels.txt") );
			
			Sound sound = new Sound(soundEnabled);
			sound.loadSounds( cl.getResourceAsStream("data/audio.txt") );
			
			PongPanel pong = new PongPanel(level, cheatActive, false, sound, levelLoader, null);

			Container content = frame.getContentPane();
			content.add(pong);

			Dimension dim = new Dimension(596, 440);
			frame.setSize(dim);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

			Dimension screenDim = frame.getToolkit().getScreenSize();
			// Centres the window by subtracting half its size from half the screen size.
			frame.setLocation( new Point(screenDim.width/2 - dim.width/2, screenDim.height/2 - dim.height/2) );
			
			frame.show();
			frame.requestFocus();

			// Keys reach the panel through the frame, which was given the focus.
			frame.addKeyListener(pong);
			pong.start();
		}
		catch (ClipNotFoundException e)
		{
			PongPanel.criticalError("The game attempted to use a sound clip that has not been loaded ("+e.getMessage()+").");
		}
		catch (PongException e)
		{
			PongPanel.criticalError(e.getMessage()+"\nThe game cannot continue. Sorry.");
		}
		catch (Exception e)
		{
			PongPanel.handleException("Internal Pong Error", "An unhandled exception has occured:", e);
		}
	}
}
