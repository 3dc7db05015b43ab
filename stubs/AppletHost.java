/*
 * Stand-in for the applet's host, a browser's Java plug-in or appletviewer, neither of
 * which exists for the Java this project runs on. It does the host's part and no more:
 * it hands PongJApplet the name=value parameters given on its command line, puts it in
 * a frame of the game's size, calls init() and start() and gives it the keyboard focus.
 *
 *   java -cp target/pong.jar stubs/AppletHost.java nosound=true startlevel=2
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;

import nu.pelbenia.pong.PongJApplet;

public class AppletHost implements AppletStub
{
	Properties parameters = new Properties();

	public static void main(String args[])
	{
		AppletHost host = new AppletHost();
		for (int i = 0; i < args.length; i++)
		{
			String[] pair = args[i].split("=", 2);
			host.parameters.setProperty(pair[0], pair[1]);
		}

		PongJApplet applet = new PongJApplet();
		applet.setStub(host);
		JFrame frame = new JFrame("PONG.pelbenia.nu! (applet)");
		frame.setResizable(false);
		frame.getContentPane().add(applet);
		frame.setSize(596, 440);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		applet.init();
		frame.setVisible(true);
		applet.start();
		applet.requestFocus();
	}

	/**
	 * Always true here, but a real host reports an applet active only between start() and stop().
	 */
	public boolean isActive()
	{ return true; }

	public URL getDocumentBase()
	{ return null; }

	public URL getCodeBase()
	{ return null; }

	public String getParameter(String name)
	{ return parameters.getProperty(name); }

	public AppletContext getAppletContext()
	{ return null; }

	public void appletResize(int width, int height)
	{ }
}
