/*
 * Low-priority daemon thread that, about once a second, rerolls the panel's auto-pilot slack when
 * auto pilot is on. It also steps the displayed score toward the real score, repainting the status
 * after each step. It reads and writes the shared panel's fields directly.
 */
package nu.pelbenia.pong;

import java.util.Random;

class ScoreAnimatorThread extends Thread {
    PongPanel pong;
    Random random = new Random();
    int delta = 10;

    public ScoreAnimatorThread(PongPanel pong) {
	this.pong = pong;
	this.setName("ScoreUpdater");
	this.setPriority(Thread.MIN_PRIORITY);
	this.setDaemon(true);
    }
    
    public void run() {
	try {
	    while (true) {
		if (pong.autoPilot) {
		    // The slack is drawn from -50 to 49.
		    pong.autoPilotSlack = random.nextInt(100)-50;
		    Debug.trace("auto pilot slack: " + pong.autoPilotSlack);
		}

		try {
		    
		    if (pong.realScore != pong.displayScore) {
			adjustDelta();
			// The loop stops only once displayScore reaches realScore plus delta, so it
			// overshoots; e.g. real 250 from 0 climbs 100, 200, 210 to 250, then 251, before the
			// exact assignment below.
			while(pong.realScore > pong.displayScore - delta) {
			    pong.displayScore += delta;
			    pong.repaintStatus();
			    adjustDelta();
			    Thread.sleep(10);
			}
			while(pong.realScore < pong.displayScore - delta) {
			    pong.displayScore -= delta;
			    pong.repaintStatus();
			    adjustDelta();
			    Thread.sleep(10);
			}
			pong.displayScore = pong.realScore;
			pong.repaintStatus();
		    }
		    Thread.sleep(1000);
		} catch(InterruptedException e) {}
	    }
	} catch(Exception e) {
	    PongPanel.handleException("Animation thread exception", "An exception occured in a game thread.", e, true);
	}
    }

    // step size grows with the remaining distance to the real score
    void adjustDelta() {
	int d = Math.abs(pong.realScore - pong.displayScore);
	if (d <= 10) delta = 1;
	else if (d <= 100) delta = 10;
	else if (d <= 1000) delta = 100;
	else delta = 1000;
    }
}
