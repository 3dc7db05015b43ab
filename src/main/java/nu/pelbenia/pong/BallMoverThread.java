/*
 * Runs the game's animation loop on its own thread, moving the ball, falling bonus balls, the
 * credits scroll and the status timeout against state held in a shared PongPanel. Each pass first
 * moves bonus balls. When play is live, it then tests paddle, bricks and edges in that order, and
 * each test may change the panel's ball direction before the ball is moved. Passes sleep 20 ms, or
 * 40 ms while credits scroll, and the loop stops when keepGoing turns false, which an interrupt
 * during the sleep also sets.
 */
package nu.pelbenia.pong;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.RectangularShape;
import java.util.Iterator;

public class BallMoverThread extends Thread
{
	/**
	 * Counts constructed threads so that each one gets a distinct name.
	 */
	static volatile int instanceCount = 0;
	PongPanel pong;
	boolean creditsShowing = false;

	BallMoverThread(PongPanel pong)
	{
		setName("BallMover "+instanceCount++);
		setPriority(Thread.MAX_PRIORITY);
		// Daemon, so a running mover does not keep the JVM alive after the other threads end.
		setDaemon(true);
		this.pong=pong;
	}

	boolean keepGoing = true;

	public void run()
	{
		try
		{
			while (keepGoing)
			{
				// Direction before this pass, kept only to trace whether the collision checks
				// changed it.
				int xdir = pong.ballXdirection;
				int ydir = pong.ballYdirection;

				bonusBalls();
				long start = System.currentTimeMillis();
				// Ball physics stop while the game is paused, the ball rests on the paddle, or no
				// ball shape exists yet; bonus balls, credits and status still update.
				if (!(pong.paused || pong.ballStuckToPaddle || pong.ballShape == null))
				{
					checkPaddleCollision();
					checkBrickCollision();
					
					int[] newPos = checkEdgeCollision();
					// Null means the ball passed the bottom and lostBall was called; the pass goes
					// straight back to the loop top, without moving the ball or sleeping.
					if (newPos == null)
						continue;
					
					
					int x = newPos[0];
					int y = newPos[1];
					
					if (xdir != pong.ballXdirection || ydir != pong.ballYdirection)
						Debug.trace("new direction:"+((xdir != pong.ballXdirection) ? " x: "+xdir+" -> "+pong.ballXdirection : "")+((ydir != pong.ballYdirection) ? " y: "+ydir+" -> "+pong.ballYdirection : ""));
					
					pong.moveBall(x, y);
				}
				
				// Once gameOverFor exceeds 1000 the credits scroll, and the first such pass
				// restarts them from creditsX 1.
				if (pong.gameOverFor() > 1000)
				{
					if (!creditsShowing)
					{
						Debug.trace("showing credits...");
						creditsX = 1;
						creditsShowing = true;
					}
					updateCredits();
				}
				else
				{
					if (creditsShowing)
					{
						Debug.trace("hiding credits");
						creditsShowing = false;
						pong.repaintCredits(0.0, false);
					}
				}
				
				// start is this pass's timestamp, so the status hides on the first pass after its
				// display limit.
				if (pong.showStatus && pong.statusDisplayLimit < start)
				{
					pong.showStatus=false;
					pong.repaintStatus();
				}

				try
				{
					if (creditsShowing)
						Thread.sleep(40);
					else
						Thread.sleep(20);
				}
				catch (InterruptedException ie)
				{
					Debug.trace("animation thread shut interrupted...");
					keepGoing = false;
				}
			}
		}
		catch (Exception e)
		{
			PongPanel.handleException("Animation thread exception", "An exception occured in a game thread.", e, true);
		}
	}

	double creditsX = 1;
	
	void updateCredits()
	{
		// At 0.0025 per pass, a sweep from 1 to -1 takes 800 passes, roughly 32 s at the 40 ms
		// credits sleep.
		creditsX -= 0.0025;
		if (creditsX < -1)
			creditsX = 1;
		pong.repaintCredits(creditsX, true);
	}

	/**
	 * Moves or collects each falling bonus ball while holding the list's lock; returns false only
	 * when the list is empty.
	 */
	boolean bonusBalls()
	{
		synchronized (pong.bonusBalls)
		{
			if (pong.bonusBalls.size() == 0)
				return false;

			Iterator iter = pong.bonusBalls.iterator();
			while (iter.hasNext())
			{
				BonusBall bb = (BonusBall)iter.next();
				Shape border = bb.getShape();
				
				// Touching the paddle's bounds collects the ball: it is removed and its bonus
				// applied instead of being moved.
				if (pong.paddleShape != null && border.intersects(pong.paddleShape.getBounds()))
				{
					Debug.trace("intersection for BB "+bb);
					iter.remove();
					pong.executeBonus(bb.getBonus());
				}			
				else
				{
					bb.incrementY(3);
					
					// Off-screen removal waits until the play height is known, since with height 0
					// every ball would count as below it.
					if (pong.playDim.height > 0 && bb.getPosition().y > pong.playDim.height)
					{
						Debug.trace("BB "+bb+" out of screen ("+bb.getPosition()+"/"+pong.playDim+")");
						iter.remove();
					}
				}
				// border was taken before the move, so this repaints a region twice the ball's
				// size, shifted up and left by its height, around the spot it held before moving.
				Rectangle bounds = border.getBounds();
				pong.repaint(bounds.x-bounds.height, bounds.y-bounds.height, bounds.width*2, bounds.height*2);
			}
			return true;
		}
	}

	int[] checkEdgeCollision()
	{
			int x = pong.ballShape.getBounds().x + pong.ballXdirection;
			int y = pong.ballShape.getBounds().y + pong.ballYdirection;

			if (x < 0)
			{
				// Taking abs forces rightward motion whatever the current sign, then x steps once
				// by the new direction; x -2 with direction -4 becomes direction 4 and x 2.
				pong.ballXdirection = Math.abs(pong.ballXdirection);
				x += pong.ballXdirection;
			}
			if (x > pong.playDim.getWidth() - pong.ballShape.getBounds().width)
			{
				pong.ballXdirection = -pong.ballXdirection;
				x += pong.ballXdirection;
			}
			if (y < 0)
			{
				pong.ballYdirection = Math.abs(pong.ballYdirection);
				y += pong.ballYdirection;
			}
			// Only the bottom edge loses the ball: the direction flips, lostBall is called, and
			// null tells run not to move it.
			if (y > pong.playDim.getHeight() - pong.ballShape.getBounds().height)
			{
				pong.ballYdirection = -pong.ballYdirection;
				y += pong.ballYdirection;
				pong.lostBall();
				return null;
			}

			return new int[] {x,y};
	}

	/**
	 * Scans rows, then columns, and handles only the first active brick overlapping the ball, so
	 * at most one brick is hit per pass; returns whether one was.
	 */
	boolean checkBrickCollision()
	{
		for (int i = 0; i < pong.bricksY; i++)
			for (int j = 0; j < pong.bricksX; j++)
				if (pong.brickShapes[j][i] != null)
					if (pong.bricksActive[j][i] && pong.brickShapes[j][i].getBounds().intersects(pong.ballShape.getBounds()))
					{
							pong.brickHits[j][i]++;
							// Once hits reach the required count the brick dies and scores
							// (hits+1)*100, for example 200 for a one-hit brick.
							if (pong.brickHits[j][i] >= pong.brickReqHits[j][i])
							{
								pong.brickDead(j, i);
								pong.bricksActive[j][i] = false;
								pong.nukedBricks++;
								pong.repaint( 
									pong.brickShapes[j][i].getBounds().x, 
									pong.brickShapes[j][i].getBounds().y, 
									pong.brickShapes[j][i].getBounds().width, 
									pong.brickShapes[j][i].getBounds().height 
								);
								pong.incrementScore((pong.brickHits[j][i]+1)*100);
							}
							else
							{
								pong.brickHit(j, i);
								// Flash length grows with the hits left: a 3-hit brick hit once
								// flashes for (3-1)*50 = 100.
								pong.flashBrick(j, i, (pong.brickReqHits[j][i]-pong.brickHits[j][i])*50);
								pong.repaint(
									pong.brickShapes[j][i].getBounds().x, 
									pong.brickShapes[j][i].getBounds().y, 
									pong.brickShapes[j][i].getBounds().width, 
									pong.brickShapes[j][i].getBounds().height
								);
							}
							
							
							
							Rectangle rect = pong.brickShapes[j][i].getBounds();
							RectangularShape intersection = rect.createIntersection( pong.ballShape.getBounds2D() );
							// An overlap narrower than it is tall means a side was struck, so x
							// reverses; otherwise y reverses. With no horizontal motion, a side
							// hit reverses y instead.
							if (intersection.getWidth() < intersection.getHeight())
							{
								if (pong.ballXdirection != 0)
									pong.ballXdirection = inv( pong.ballXdirection );
								else
									pong.ballYdirection = inv( pong.ballYdirection );
							}
							else
							{
								pong.ballYdirection = inv( pong.ballYdirection );
							}
							
							// Releases the hidden bonus at the brick's corner and clears it so
							// that it appears only once.
							if (pong.bonuses[j][i] != null)
							{
								pong.revealBonus( pong.bonuses[j][i], pong.brickShapes[j][i].getBounds().x, pong.brickShapes[j][i].getBounds().y);
								pong.bonuses[j][i] = null;
							}


							Debug.trace("brick coll "+j+":"+i+" @ "+intersection.toString()+", "+(pong.totalBricks-pong.nukedBricks)+" to go");
							
							if (pong.nukedBricks == pong.totalBricks)
							{
								Debug.trace("******************* level "+pong.currentLevelNo+" completed.");
								pong.levelComplete();
							}

							return true;
					}
			return false;
	}

	/**
	 * Sign flip: 5 gives -5, -5 gives 5, 0 stays 0.
	 */
	protected int inv(int i)
	{
		if (i == 0)
			return i;
		if (i > 0)
			return -i;
		else
			return Math.abs(i);
	}

	boolean checkPaddleCollision()
	{
		// Only a ball moving down bounces, so a ball still overlapping the paddle after bouncing
		// up is not hit again.
		if (pong.ballYdirection > 0 && pong.ballShape.intersects( pong.paddleShape.getBounds2D())) {

			int basevel = -pong.baseVelocity;
			int paddleCenterX = pong.paddleShape.getBounds().x + pong.paddleShape.getBounds().width / 2;
			int diff = (pong.ballShape.getBounds().x + pong.ballShape.getBounds().width / 2) - paddleCenterX;
			float reld = (float) Math.abs(diff) / (pong.paddleShape.getBounds().width / 2);
			// Steers by up to 5 toward the side that was hit. Example: baseVelocity 6, paddle 60
			// wide, ball centre 15 right of the paddle centre: reld 0.5, velDiff round(2.5)=3; x
			// direction 2 becomes 5, under the cap of 6; y becomes 6 - 5/2 = 4, then -4 to go up.
			int velDiff = Math.round(5.0f * reld);
			if (diff < 0)
				velDiff = -velDiff;

			pong.ballXdirection += velDiff;
			if (Math.abs(pong.ballXdirection) > Math.abs(basevel))
			{
				if (pong.ballXdirection < 0)
					pong.ballXdirection = basevel;
				else
					pong.ballXdirection = Math.abs(basevel);
			}
			// Vertical speed shrinks as horizontal speed grows, using integer halving.
			pong.ballYdirection = Math.abs(basevel) - Math.abs(pong.ballXdirection / 2);
			Debug.trace("diff: "+diff+", velDiff: "+velDiff+", relhit: "+reld);
			pong.ballYdirection = -pong.ballYdirection;

			return true;
		}
		return false;
	}
}
