/*
 * Tests an image loader that reads images from a classpath name, a file path or an input stream
 * and keeps each under a key, so that getImage returns the very object loadImage returned. The
 * sizes checked come from the shipped images: the ball is 10 wide, and the paddle is 64 wide and
 * 10 high.
 */
package nu.pelbenia.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

public class FileImageLoaderTest
{
	FileImageLoader loader = new FileImageLoader(Toolkit.getDefaultToolkit());

	@Test
	public void imagesLoadFromTheClasspathFilesAndStreams() throws IOException
	{
		Image image = loader.loadImage("ball.gif", "ball");
		assertSame(image, loader.getImage("ball"));
		assertEquals(10, image.getWidth(null));

		// Copies the classpath paddle image byte by byte to a temporary file, so that the path and
		// stream forms load a file that lies outside the classpath.
		File file = File.createTempFile("paddle", ".gif");
		file.deleteOnExit();
		OutputStream out = new FileOutputStream(file);
		InputStream in = getClass().getClassLoader().getResourceAsStream("images/paddle.gif");
		for (int b; (b = in.read()) != -1; )
			out.write(b);
		out.close();
		image = loader.loadImage(file.getPath(), "file");
		assertSame(image, loader.getImage("file"));
		assertEquals(64, image.getWidth(null));

		image = loader.loadImage(new FileInputStream(file), "stream");
		assertSame(image, loader.getImage("stream"));
		assertEquals(10, image.getHeight(null));
	}

	/**
	 * Six bytes of GIF header with no image data must give null and leave nothing stored under the
	 * key; the timeout fails the test if loading hangs instead.
	 */
	@Test(timeout = 10000)
	public void corruptImageIsNotLoaded() throws IOException
	{
		assertNull(loader.loadImage(new ByteArrayInputStream("GIF89a".getBytes()), "corrupt"));
		assertNull(loader.getImage("corrupt"));
	}

	@Test(expected = ImageLoaderException.class)
	public void imageThatIsNowhereIsAnError() throws IOException
	{
		loader.loadImage("nowhere.gif", "nowhere");
	}
}
