/*
 * Tests game rules on a panel that panel() sizes to 596 by 412, resets and paints on an offscreen
 * image, so that its ball and paddle shapes exist. ballAt sets the ball's place and direction; the
 * test then calls the mover's collision and bonus checks by hand and reads the panel's fields
 * afterwards. Only the first test runs the real game, through PongTest.startPong, and polls its
 * state.
 */
package nu.pelbenia.pong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import nu.pelbenia.mm.Sound;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Play: the ball, the bricks, the levels, lost balls and bonus balls.
 * The rules are tried on a panel that is painted once and not started, so that no thread moves the ball.
 */
public class PlayTest
{
	/**
	 * Loaded once in loadSounds before any test, and shared by every panel the tests build.
	 */
	static Sound sound = new Sound();

	@BeforeClass
	public static void loadSounds() throws IOException
	{
		sound.loadSounds(PlayTest.class.getClassLoader().getResourceAsStream("data/audio.txt"));
	}

	@After
	public void closeWindows()
	{
		// Disposes every window, including the one that startPong opens.
		new PongTest().closeWindows();
	}

	static PongPanel panel(String levels) throws IOException
	{
		PongPanel pong = new PongPanel(0, false, false, sound, LevelLoaderTest.load(levels), null);
		pong.setSize(596, 412);
		pong.resetGame();
		Graphics g = new BufferedImage(596, 412, BufferedImage.TYPE_INT_RGB).getGraphics();
		g.setClip(0, 0, 596, 412);
		// Painting creates the ball and paddle shapes that ballAt and the bonus test cast to
		// Rectangle; the wall checks below rely on the 596 by 412 size, bouncing at x 3 and 583
		// and at y 3.
		pong.paint(g);
		return pong;
	}

	/**
	 * Moves the ball's rectangle and sets both direction components, then returns the panel's
	 * mover so that one check can be called on it directly; the cast requires the mover to be a
	 * BallMoverThread.
	 */
	static BallMoverThread ballAt(PongPanel pong, int x, int y, int xdir, int ydir)
	{
		((Rectangle)pong.ballShape).setLocation(x, y);
		pong.ballXdirection = xdir;
		pong.ballYdirection = ydir;
		return (BallMoverThread)pong.ballMover;
	}

	@Test
	public void releasedBallClearsTheLevelsInPlay() throws IOException
	{
		File file = File.createTempFile("levels", ".txt");
		file.deleteOnExit();
		FileWriter out = new FileWriter(file);
		out.write("StartLevel 1 1 1\n[a]\nEndLevel\nStartLevel 2 1 1\n[a]\nEndLevel\n");
		out.close();
		PongPanel pong = PongTest.startPong(new String[] { "-levels", file.getPath() });
		for (int i = 0; i < 100 && pong.ballShape == null; i++)
			PongTest.pause(50);
		PongTest.click(pong, InputEvent.BUTTON1_MASK);
		// Waits up to five seconds for the next level to begin with the ball stuck again. 10200 is
		// 200 for the single type a brick plus 10000 for the finished level, and clearing the
		// second level doubles it to 20400.
		for (int i = 0; i < 100 && (pong.currentLevelNo == 0 || !pong.ballStuckToPaddle); i++)
			PongTest.pause(50);
		assertEquals(1, pong.currentLevelNo);
		assertEquals(10200, pong.realScore);
		assertTrue(pong.ballStuckToPaddle);

		PongTest.click(pong, InputEvent.BUTTON1_MASK);
		for (int i = 0; i < 100 && (!pong.allLevelsCompleted || !pong.ballStuckToPaddle); i++)
			PongTest.pause(50);
		assertTrue(pong.allLevelsCompleted);
		assertEquals(20400, pong.realScore);
	}

	@Test
	public void ballBouncesOffWallsAndOffThePaddleByWhereItHits() throws IOException
	{
		PongPanel pong = panel("StartLevel 1 1 1\n[a]\nEndLevel\n");
		ballAt(pong, 3, 200, -7, 7).checkEdgeCollision();
		assertEquals(7, pong.ballXdirection);
		ballAt(pong, 583, 200, 7, 7).checkEdgeCollision();
		assertEquals(-7, pong.ballXdirection);
		ballAt(pong, 200, 3, 0, -7).checkEdgeCollision();
		assertEquals(7, pong.ballYdirection);

		// At x 27 the ball meets the paddle's middle and goes straight back up. At x 59, its right
		// end, the ball's direction becomes 5 and -5. At x 200 it misses the paddle.
		assertTrue(ballAt(pong, 27, 345, 0, 7).checkPaddleCollision()); // middle of the paddle
		assertEquals(0, pong.ballXdirection);
		assertEquals(-7, pong.ballYdirection);
		assertTrue(ballAt(pong, 59, 345, 0, 7).checkPaddleCollision()); // its right end
		assertEquals(5, pong.ballXdirection);
		assertEquals(-5, pong.ballYdirection);
		assertFalse(ballAt(pong, 200, 345, 0, 7).checkPaddleCollision());
	}

	@Test
	public void bricksDieAfterTheirHitsAndTheLastCompletesTheLevel() throws IOException
	{
		PongPanel pong = panel("StartLevel 1 2 1\n[a][e]\nEndLevel\n");
		// The type a brick dies on its one hit, adds 200 and reverses the vertical direction. The
		// type e brick at x 60 only flashes on its first hit; its second hit adds 300, plus 10000
		// for clearing the only level.
		assertTrue(ballAt(pong, 10, 10, 0, -7).checkBrickCollision());
		assertFalse(pong.bricksActive[0][0]);
		assertEquals(200, pong.realScore);
		assertEquals(7, pong.ballYdirection);

		ballAt(pong, 60, 10, 0, -7).checkBrickCollision();
		assertTrue(pong.bricksActive[1][0]);
		assertTrue(pong.bricksFlashed[1][0]);
		assertEquals(200, pong.realScore);
		assertFalse(pong.allLevelsCompleted);

		ballAt(pong, 60, 10, 0, -7).checkBrickCollision();
		assertFalse(pong.bricksActive[1][0]);
		assertEquals(200 + 300 + 10000, pong.realScore);
		assertTrue(pong.allLevelsCompleted);
	}

	@Test
	public void lostBallsCostPointsAndTheFifthEndsTheGame() throws IOException
	{
		PongPanel pong = panel("StartLevel 1 1 1\n[a]\nEndLevel\n");
		// Each pass drops a moving ball at y 355 with downward motion. checkEdgeCollision returns
		// null, the ball count falls from 4 to 0, and the ball sticks to the paddle again. Five
		// losses total -5000. gameOverFor stays 0 until the game is over and is positive after a
		// short pause.
		for (int i = 4; i >= 0; i--)
		{
			assertFalse(pong.isGameOver());
			assertEquals(0, pong.gameOverFor());
			pong.ballStuckToPaddle = false;
			assertEquals(null, ballAt(pong, 200, 355, 0, 7).checkEdgeCollision());
			assertEquals(i, pong.balls);
			assertTrue(pong.ballStuckToPaddle);
		}
		assertEquals(-5000, pong.realScore);
		assertTrue(pong.isGameOver());
		PongTest.pause(20);
		assertTrue(pong.gameOverFor() > 0);
	}

	/**
	 * Steps the bonus balls by hand, up to 200 times, until each has been caught or lost.
	 */
	static void fall(PongPanel pong)
	{
		BallMoverThread mover = (BallMoverThread)pong.ballMover;
		for (int i = 0; i < 200 && !pong.bonusBalls.isEmpty(); i++)
			mover.bonusBalls();
		assertTrue(pong.bonusBalls.isEmpty());
	}

	@Test
	public void bonusBallsCaughtByThePaddleRunTheirBonus() throws IOException
	{
		PongPanel pong = panel("StartLevel 1 2 1\n[a][a]\nBonus S 500 1 0\nEndLevel\nStartLevel 2 1 1\n[a]\nEndLevel\n");
		// Breaking the right brick at x 60 releases the level's S bonus, and the paddle moved to x
		// 40 catches it for 500 points.
		ballAt(pong, 60, 10, 0, -7).checkBrickCollision();
		assertEquals(1, pong.bonusBalls.size());
		((Rectangle)pong.paddleShape).setLocation(40, pong.paddleY);
		fall(pong);
		assertEquals(200 + 500, pong.realScore);

		// A B bonus caught at x 40 raises the balls to 6. One revealed at x 300 falls past the
		// paddle and leaves 6. A caught L bonus moves to the next level and adds 10000.
		pong.revealBonus(new Level.Bonus('B', 1), 40, 300);
		fall(pong);
		assertEquals(6, pong.balls);

		pong.revealBonus(new Level.Bonus('B', 1), 300, 300); // missed
		fall(pong);
		assertEquals(6, pong.balls);

		pong.revealBonus(new Level.Bonus('L', 0), 40, 300);
		fall(pong);
		assertEquals(1, pong.currentLevelNo);
		assertEquals(200 + 500 + 10000, pong.realScore);
	}
}
