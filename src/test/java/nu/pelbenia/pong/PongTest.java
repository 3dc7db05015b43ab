/*
 * Tests the game as a player starts it: startPong calls Pong.main in this JVM and takes the panel
 * from its showing window. click and type post events on the system queue, so they pass through
 * the game's own event routing. Options that end the process run in a child JVM through childPong
 * instead. The applet test gives PongJApplet an in-memory AppletStub. closeWindows disposes every
 * window after each test, so a window left by one test cannot satisfy the next.
 */
package nu.pelbenia.pong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

/**
 * The desktop start (Pong.main, its options and its event routing) and the applet start.
 */
public class PongTest
{
	@After
	public void closeWindows()
	{
		// Also called by PlayTest after each of its tests.
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++)
			windows[i].dispose();
	}

	/** Starts the game in this JVM as a player does, and returns the panel of its window. */
	static PongPanel startPong(String[] args)
	{
		Pong.main(args);
		Frame[] frames = Frame.getFrames();
		// Searches the frames from the end of the list, and takes only a showing JFrame whose
		// first content component is a PongPanel; if none is found, this is an assertion error.
		for (int i = frames.length - 1; i >= 0; i--)
			if (frames[i].isShowing() && frames[i] instanceof JFrame
				&& ((JFrame)frames[i]).getContentPane().getComponent(0) instanceof PongPanel)
				return (PongPanel)((JFrame)frames[i]).getContentPane().getComponent(0);
		throw new AssertionError("no game window");
	}

	static void post(AWTEvent event)
	{
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
	}

	static void click(PongPanel pong, int modifiers)
	{
		// One click at (30, 30); the modifiers choose the button, BUTTON1 to release the ball and
		// BUTTON2 to turn the autopilot off in these tests.
		post(new MouseEvent(pong, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), modifiers, 30, 30, 1, false));
	}

	static void type(PongPanel pong, char key)
	{
		// A KEY_TYPED event must carry VK_UNDEFINED as its key code, so only the character says
		// which key was typed.
		post(new KeyEvent(pong, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, key));
	}

	static void pause(long ms)
	{
		// Wraps an interruption in an AssertionError, so callers need no throws clause.
		try
		{ Thread.sleep(ms); }
		catch (InterruptedException e)
		{ throw new AssertionError(e); }
	}

	/** Runs Pong.main in a child JVM, since its options end in System.exit; returns exit code and output. */
	static String childPong(String[] args) throws Exception
	{
		// Runs java from the current JVM's home with the relative class path target/classes, so
		// the test must run from the project root; the given options follow the main class.
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = "target/classes";
		command[3] = "nu.pelbenia.pong.Pong";
		System.arraycopy(args, 0, command, 4, args.length);
		// Stderr is merged, and the output is read to its end before waitFor, so a child that
		// fills the pipe cannot block. The result is the code, a colon, then the output, for
		// example "0:" followed by the help text.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1; )
			out.write(b);
		return process.waitFor() + ":" + out;
	}

	@Test
	public void startsWithTheShippedLevelsAndSounds()
	{
		PongPanel pong = startPong(new String[0]);
		// Without options the shipped level file gives three levels, and the first has 32 bricks.
		assertTrue(pong.started);
		assertTrue(pong.sound.isEnabled());
		assertEquals(3, pong.levels.levelCount());
		assertEquals(0, pong.currentLevelNo);
		assertEquals(32, pong.totalBricks);
		for (int i = 0; i < 100 && pong.ballShape == null; i++)
			pause(50);
		assertNotNull("paddle and ball painted", pong.ballShape);
	}

	@Test
	public void keysTypedAtTheGameReachThePanel()
	{
		PongPanel pong = startPong(new String[] { "-nosound" });
		// Typed keys reach the panel only once it holds focus. After p, j and 2 the game is
		// expected to be paused at level number 1. Typing i then sets the level number to
		// Integer.MAX_VALUE, the value that -random also gives.
		for (int i = 0; i < 100 && !pong.isFocusOwner(); i++)
			pause(50);
		assertTrue(pong.isFocusOwner());
		type(pong, 'p');
		type(pong, 'j');
		type(pong, '2');
		for (int i = 0; i < 100 && pong.currentLevelNo != 1; i++)
			pause(50);
		assertTrue(pong.paused);
		assertEquals(1, pong.currentLevelNo);
		type(pong, 'i');
		for (int i = 0; i < 100 && pong.currentLevelNo != Integer.MAX_VALUE; i++)
			pause(50);
		assertEquals(Integer.MAX_VALUE, pong.currentLevelNo);
	}

	@Test
	public void eventThreadErrorsShowTheInternalErrorDialog()
	{
		PongPanel pong = startPong(new String[] { "-nosound" });
		// An InternalError thrown on the event thread must open a dialog titled Internal Pong
		// Error and leave the game window showing.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{ throw new InternalError("test error"); }
		});
		Dialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++)
		{
			pause(50);
			Window[] windows = Window.getWindows();
			for (int j = 0; j < windows.length; j++)
				if (windows[j].isShowing() && windows[j] instanceof Dialog
					&& "Internal Pong Error".equals(((Dialog)windows[j]).getTitle()))
					dialog = (Dialog)windows[j];
		}
		assertNotNull(dialog);
		dialog.dispose();
		assertTrue(pong.isShowing());
	}

	@Test
	public void optionsChooseLevelSoundAndAutoPilot()
	{
		// -startlevel 2 gives level number 1, since the default start is level number 0.
		PongPanel pong = startPong(new String[] { "-nosound", "-startlevel", "2" });
		assertEquals(1, pong.currentLevelNo);
		assertFalse(pong.sound.isEnabled());

		assertEquals(Integer.MAX_VALUE, startPong(new String[] { "-nosound", "-random" }).currentLevelNo);

		pong = startPong(new String[] { "-nosound", "-auto" });
		assertTrue(pong.autoPilot);
		click(pong, InputEvent.BUTTON2_MASK);
		for (int i = 0; i < 100 && pong.autoPilot; i++)
			pause(50);
		assertFalse(pong.autoPilot);
	}

	@Test
	public void helpAndMissingLevelFileEndThePongCommand() throws Exception
	{
		// Each help flag must exit with 0 and print the usage text; a missing level file must exit
		// with 1 and name the file.
		String[] help = { "-?", "-h", "--help" };
		for (int i = 0; i < help.length; i++)
		{
			String result = childPong(new String[] { help[i] });
			assertTrue(result, result.startsWith("0:") && result.contains("-startlevel <n>    starts at level <n>"));
		}
		String result = childPong(new String[] { "-levels", "missing.txt" });
		assertTrue(result, result.startsWith("1:") && result.contains("Level file \"missing.txt\" not found."));
	}

	@Test
	public void appletStartsAtItsParameters()
	{
		// The parameters match the desktop options: nosound for -nosound, startlevel for
		// -startlevel, and randomize for -random. The stub answers only getParameter, with null
		// bases and context.
		final Properties parameters = new Properties();
		parameters.setProperty("nosound", "true");
		parameters.setProperty("startlevel", "2");
		AppletStub stub = new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return parameters.getProperty(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		};
		PongJApplet applet = new PongJApplet();
		applet.setStub(stub);
		applet.init();
		PongPanel pong = (PongPanel)applet.getContentPane().getComponent(0);
		assertTrue(pong.started);
		assertFalse(pong.sound.isEnabled());
		assertEquals(1, pong.currentLevelNo);

		// The same stub is reused, so the second applet still sees nosound and startlevel; with
		// randomize added, the level number becomes Integer.MAX_VALUE.
		parameters.setProperty("randomize", "true");
		applet = new PongJApplet();
		applet.setStub(stub);
		applet.init();
		assertEquals(Integer.MAX_VALUE, ((PongPanel)applet.getContentPane().getComponent(0)).currentLevelNo);
	}
}
