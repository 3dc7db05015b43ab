/*
 * Runs a brick-breaking ball game on a plain AWT component. The constructor loads levels, images
 * and sound and creates two worker threads; start() resets the game and starts them. Mouse and key
 * listeners move the paddle, release the ball and change settings. paint builds Rectangle shapes
 * for the paddle, ball and bricks once their images have fully loaded, and afterwards draws from
 * those shapes. Per-brick state lives in parallel [x][y] arrays rebuilt by setupBricks, bonusBalls
 * is guarded by its own monitor, and the status text is guarded by statusMessageLock.
 */
package nu.pelbenia.pong;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.swing.JOptionPane;
import javax.swing.RepaintManager;

import nu.pelbenia.misc.Utils;
import nu.pelbenia.mm.FileImageLoader;
import nu.pelbenia.mm.ImageLoader;
import nu.pelbenia.mm.Sound;

/**
 * Overrides update to call paint directly, so the background fill at the start of paint is the
 * only clearing done before each frame.
 */
public class PongPanel
    extends Component
    implements ImageObserver, MouseMotionListener, MouseListener, KeyListener {

    /**
     * Written on the event thread and read elsewhere. After mouseMoved, mouseX is the paddle's
     * intended left edge rather than the raw pointer x. It also seeds the paddle's x when paint
     * first builds paddleShape.
     */
    volatile int mouseX = 0;
    volatile int mouseY = 0;
    /**
     * paint replaces screenDim when the component size changes. playDim is the same size minus a
     * 50-pixel band at the bottom, where paintText draws the status line.
     */
    Dimension screenDim = new Dimension();
    Dimension playDim = new Dimension();
    
    /**
     * Only read here, by paintText. realScore is the value that gameplay changes.
     */
    int displayScore = -10000; // score at startup
    int initBalls = 5;
    /**
     * Reset to initBalls by resetGame. Reaching zero means game over.
     */
    int balls = initBalls;
    Image ball;
    /**
     * Stays null until paint sees the ball image fully loaded. Code that moves the ball has to run
     * after that.
     */
    Shape ballShape = null;
    boolean started = false;
    boolean paused = false;
    boolean allLevelsCompleted = false;
    boolean autoPilot = false;
    /**
     * Starts true because autoPilot starts false. While true, movePaddle carries the ball along on
     * top of the paddle.
     */
    boolean ballStuckToPaddle = !autoPilot;
    int baseVelocity = 7;
    int ballXdirInit = 0;
    /**
     * Computed once at construction as -7, so later '+' or '-' key changes to baseVelocity do not
     * alter the direction that resetPaddle restores.
     */
    int ballYdirInit = -baseVelocity;
    int ballXdirection = ballXdirInit;
    int ballYdirection = ballYdirInit;
    Image paddle;
    Image bonusBall;
    Image zCursor;
    Shape paddleShape = null;
    /**
     * Bounding rectangle of the bricks whose shapes were built in the latest paintBricks pass.
     */
    Shape allBricksShape = null;
    int paddleY;
    int nukedBricks = 0;
    int totalBricks = 0;
    /**
     * brickTypes values index the bricks image array, so they must lie in 0..10. -1 marks an empty
     * cell.
     */
    static int BRICK_TYPES = 11;
    Image[] bricks;
    LevelLoader levels;
    Level currentLevel = null;
    int initLevelNo = 0;
    int currentLevelNo = 0;
    
    int bricksX = 0;
    int bricksY = 0;
    /**
     * All of these per-brick arrays are indexed [x][y], with x as the column and y as the row.
     * setupBricks allocates them at the level's size.
     */
    Shape[][] brickShapes = null; // for "damage tracking"
    boolean[][] bricksActive = null;
    boolean[][] bricksFlashed = null;
    long[][] bricksFlashTimers = null;
    int[][] brickTypes = null; // for reference
    int[][] brickHits = null; // accumulator for tracking
    int[][] brickReqHits = null; // how many hits needed to knock it out
    Level.Bonus[][] bonuses = null;
    /**
     * Holds BonusBall objects. Every access synchronizes on the list itself, because painting and
     * other threads both touch it.
     */
    List bonusBalls = new LinkedList(); // BonusBall

    Thread scoreUpdater = null;
    Thread ballMover = null;
    Sound sound = new Sound();
    Random random = new Random();
    /**
     * Set to a value in -50..49 on each click while autopilot is on. moveBall adds it to the
     * paddle target.
     */
    int autoPilotSlack = 0; // random offset of the autopilot paddle

    /**
     * Time in milliseconds of the last gameOver call. gameOverFor measures from it.
     */
    long gameOverSince = 0;
   
    // debug vars
    boolean crosshair = false;
    final int KSTATE_NONE = 0;
    final int KSTATE_DEBUG = 1;
    final int KSTATE_LEVEL = 2;
    /**
     * After 'd' or 'j', the next typed key is read as an argument in the matching state, then the
     * state goes back to KSTATE_NONE.
     */
    int keyState = KSTATE_NONE; // for multi key sequence commands

    int realScore = 0;
    /**
     * status sets statusDisplayLimit to now plus this keep time.
     */
    long statusKeepTime = 2000; // ms
    long statusDisplayLimit = 0;
    String statusMessage = null;
    /**
     * Guards statusMessage, statusDisplayLimit and showStatus together, so paintText never pairs a
     * message with a stale flag.
     */
    Object statusMessageLock = new Object();
    boolean showStatus = false;
    /**
     * Set by paintCredits to a full-width band. paint compares its clip to this rectangle to tell
     * a credits-only repaint.
     */
    Rectangle creditsRect = null;
    Font creditsFont = new Font("serif", Font.PLAIN, 20);
    /**
     * The long run of spaces keeps the two parts far apart as the line scrolls across.
     */
    String creditsMessage = "Press \'r\' to restart."
        + "                                                                           "
        + "Copyright (c) 2002 Jordan Example";
    AttributedString creditsAs = null;
    
    /**
     * Set by paintText to a full-width band. repaintStatus and paint use it the same way
     * creditsRect is used.
     */
    Rectangle scoreRect = null;
    Font ballFont = new Font("sansserif", Font.PLAIN, 10);

    /**
     * Horizontal position of the credits as a fraction, which paintCredits maps onto a span wider
     * than the screen.
     */
    double creditsX = 1;
    boolean showCredits = false;
    
    public PongPanel() throws IOException {
        // Level 0, no autopilot, and the default level file, image loader and sound.
        this(0, false, false, null, null, null);
    }
    
    public PongPanel(int initLevelNo, boolean autoPilot, boolean autoPilotFrameMissCompensator, Sound sound,
                     LevelLoader customLevelLoader, ImageLoader customImageLoader)
        throws IOException {
        // The frame-miss flag is passed on to init as given.
        init(initLevelNo, autoPilot, autoPilotFrameMissCompensator, sound, customLevelLoader, customImageLoader);
    }

    protected void initLevels(LevelLoader customLevelLoader) {
        // Stores the loader as given; init substitutes the default file-based loader for null.
        levels = customLevelLoader;
    }
       
    protected void initImages(ImageLoader customImageLoader) throws IOException {
        // A null loader falls back to FileImageLoader.
        ImageLoader il = (customImageLoader != null) ? customImageLoader : new FileImageLoader(getToolkit());
        paddle = il.loadImage("paddle.gif", "paddle");
        ball = il.loadImage("ball.gif", "ball");
        bonusBall = il.loadImage("bonusball.gif", "bonusball");
        
        // Brick images use 1-based file names, while the array is 0-based. Brick type 0 uses
        // brick1.gif.
        bricks = new Image[BRICK_TYPES];
        for (int i = 0; i < BRICK_TYPES; i++)
            bricks[i] = il.loadImage("brick" + (i + 1) + ".gif", "brick" + (i + 1));

        zCursor = il.loadImage("blank32x32.gif", "zcursor");
        // Must come after zCursor is loaded, because cursor 0 is built from that image.
        setCursor(0);
        // Gives BonusBall its image before revealBonus can create any instance.
        BonusBall.setImage(bonusBall);
    }
    
    protected void initSounds(Sound customSound) throws IOException {
        // A null argument gets a fresh Sound, replacing the one made at field initialization.
        sound = (customSound != null) ? customSound : new Sound();
    }
    
    protected void initThreads() {
        // Threads are only created here. start() starts them, after resetGame has built the brick
        // arrays.
        ballMover = new BallMoverThread(this);
        scoreUpdater = new ScoreAnimatorThread(this);
    }
    
    protected void toggleCursor() {
        // Flips between the blank cursor (0) and the crosshair (1) and records which one is
        // active.
        if (crosshair) {
            setCursor(0);
            crosshair = false;
            return;
        }
        // else
        setCursor(1);
        crosshair = true;
    }
    
    /**
     * Accepts only 0 or 1. Any other value throws InternalError. Cursor 0 is a custom cursor from
     * the blank image, with its hotspot at (15, 15).
     */
    protected void setCursor(int cursor) {
        switch (cursor) {
            case 0:
                setCursor(getToolkit().createCustomCursor(zCursor, new Point(15, 15), "no cursor"));
                break;
            case 1:
                setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                break;
            default:
                throw new InternalError("invalid cursor type " + cursor);
        }
    }
    
    protected void init(int initLevelNo, boolean autoPilot, boolean autoPilotFrameMissCompensator,
                        Sound customSound, LevelLoader customLevelLoader, ImageLoader customImageLoader)
        throws IOException {
        // Order matters: levels before images, images before sound, then threads. Listeners are
        // attached last, so no event arrives before the fields they use exist.
        this.initLevelNo = initLevelNo;
        currentLevelNo = this.initLevelNo;
        // The default level file is a relative path, resolved against the process working
        // directory.
        initLevels((customLevelLoader != null) ? customLevelLoader : new LevelLoader(new File("levels.txt")));
        initImages(customImageLoader);
        initSounds(customSound);
        initThreads();
        
        // setup environment
        setBackground(Color.black);

        // auto pilot
        setAutoPilot(autoPilot);
                
        // misc setup
        addMouseMotionListener(this);
        addMouseListener(this);
        addKeyListener(this);
        // scoreRect is still null here, so repaintStatus requests nothing. The message appears
        // with the first full paint, because showStatus is already true.
        status("press \"h\" for help");
    }
    
    public void start() {
        // Takes keyboard focus so keyTyped receives keys without a click.
        requestFocus();
        resetGame();
        ballMover.start();
        scoreUpdater.start();
        // Set last; mouseClicked ignores clicks until then.
        started = true;
    }
    
    // MouseMotionListener
        
    public void mouseMoved(MouseEvent me) {
        // Autopilot and pause both freeze mouse control of the paddle.
        if (autoPilot) { return; }
        if (paused) { return; }
        
        // paddleShape is null until the paddle image has loaded and been painted once.
        Rectangle ps = (Rectangle) paddleShape;
        mouseX = me.getX();
        mouseY = me.getY();

        if (ps != null) {
            // Centres the paddle under the pointer. A pointer at x=300 with an 80-pixel paddle
            // gives a left edge of 260.
            mouseX -= ps.width / 2;
        }
        
        // Moves only when the edge actually changes and stays strictly inside
        // 0..playWidth-paddleWidth. With 800 wide and an 80-pixel paddle, 260 moves, while 0 or
        // 720 does not.
        if (ps != null && mouseX != ps.x
            && mouseX > 0
            && mouseX < (playDim.getWidth() - ps.width)) {
            movePaddle(mouseX, paddleY);
        }
    }
    public void mouseDragged(MouseEvent me) { } 

    // MouseListener

    public void mouseClicked(MouseEvent me) {
        // Clicks before start() would touch state that resetGame has not prepared.
        if (!started) { return; } // don't do anything until game start'd
        
        // Middle button toggles autopilot and does nothing else, even when no balls are left.
        if ((me.getModifiers() & InputEvent.BUTTON2_MASK) == InputEvent.BUTTON2_MASK) {
            autoPilot = !autoPilot;
            setAutoPilot(autoPilot);
            Debug.trace("autopilot: " + autoPilot);
            return;
        }

        if (balls == 0) { return; }
                
        // Releases a stuck ball and swaps the intro sound for the gameplay sound. A click with the
        // ball already in flight does neither.
        if (ballStuckToPaddle) {
            ballStuckToPaddle = !ballStuckToPaddle;
            sound.playSound("gameplay", -1);
            sound.stopSound("intro");
        }

        if (autoPilot) {
            // Each click picks a new paddle offset, so autopilot does not always hit the ball at
            // the same spot.
            autoPilotSlack = random.nextInt(100) - 50;
        }
        Debug.trace("bstp: " + ballStuckToPaddle);
    }

    public void mouseEntered(MouseEvent me) { }
    public void mouseExited(MouseEvent me) { }
    public void mousePressed(MouseEvent me) { }
    public void mouseReleased(MouseEvent me) { }

    // KeyListener
    
    public void keyTyped(KeyEvent ke) {
        Debug.trace("-- KeyEvent: " + ke);

        // In KSTATE_NONE keys are commands. The other two states consume exactly one key and then
        // drop back to KSTATE_NONE.
        switch (keyState) {
            case KSTATE_NONE:
                switch (ke.getKeyChar()) {
                    case 'p':
                        paused = !paused;
                        if (paused) {
                            status("paused");
                        } else {
                            status("un-paused");
                        }
                        break;
                    case 's':
                        if (sound.isMuted()) {
                            status("sound enabled");
                            sound.unmute();
                        } else {
                            status("sound disabled");
                            sound.mute();
                        }
                        break;
                    case 'g':
                        status("faked game over");
                        // Forcing balls to 1 before lostBall makes the count reach 0, so the real
                        // game-over path runs.
                        balls = 1;
                        lostBall();
                        repaint();
                        break;
                    case 'r':
                        status("game reset");
                        resetPaddle();
                        resetGame();
                        repaint();
                        break;
                    case 'i':
                        status("randomized level");
                        // Integer.MAX_VALUE is the level number that paintText shows as "random"
                        // and that levelComplete reloads instead of advancing.
                        initLevelNo = Integer.MAX_VALUE;
                        resetPaddle();
                        resetGame();
                        repaint();
                        break;
                    case 'j':
                        status("type desired level number");
                        keyState = KSTATE_LEVEL;
                        break;
                    case '+':
                        // Only baseVelocity changes here, with no bound in either direction.
                        // ballYdirInit keeps its construction-time value.
                        baseVelocity++;
                        status("velocity " + baseVelocity);
                        break;
                    case '-':
                        baseVelocity--;
                        status("velocity " + baseVelocity);
                        break;
                    case '!':
                        status("game started interactively");
                        start();
                        break;
                    case 'c':
                        toggleCursor();
                        break;
                    case 'd':
                        status("type a debug command");
                        keyState = KSTATE_DEBUG;
                        break;
                    case 'h':
                        showHelp();
                        break;
                }
                break;
            case KSTATE_DEBUG:
                switch (ke.getKeyChar()) {
                    case 'z':
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // Digit keys parse to 0..9 and become the debug level.
                        int i = -1;
                        try {
                            i = Integer.parseInt(new Character(ke.getKeyChar()).toString());
                        } catch (NumberFormatException e) {
                            throw new InternalError(e.toString());
                        }
                        Debug.level = i;
                        status("debug level " + ke.getKeyChar());
                        break;
                    case 'q':
                        // Switches the RepaintManager's double buffering for this component tree.
                        RepaintManager.currentManager(this).setDoubleBufferingEnabled(true);
                        status("double buffering enabled");
                        break;
                    case 'w':
                        RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
                        status("double buffering disabled");
                        break;
                    default:
                        status("??");
                }
                keyState = KSTATE_NONE;
                break;
            case KSTATE_LEVEL:
                int nl = -1;
                try {
                    // Only one key is read, so levels 1 through 9 can be typed. A non-digit
                    // reports "bad number" and leaves nl at -1.
                    nl = Integer.parseInt(new Character(ke.getKeyChar()).toString());
                } catch (NumberFormatException e) {
                    status("bad number");
                }
                if (nl > -1) {
                    // Typed numbers are 1-based while indexes are 0-based, matching paintText.
                    // Typing '3' loads index 2.
                    changeLevel(nl - 1);
                    status("jumping to level " + nl);
                }
                keyState = KSTATE_NONE;
                break;
        }
    }
    
    public void keyPressed(KeyEvent ke) { }
    public void keyReleased(KeyEvent ke) { }
    
    void revealBonus(Level.Bonus b, int x, int y) {
        // Lock the list because paintBonusBalls iterates it during painting.
        synchronized (bonusBalls) {
            BonusBall bb = new BonusBall(b, x, y);
            bonusBalls.add(bb);
            Debug.trace("revealing BB " + bb);
        }
    }
    
    void executeBonus(Level.Bonus b) {
        // 'B' adds a ball, 'L' completes the level at once, 'S' adds b.arg points. Other letters
        // are only traced.
        switch (b.letter) {
            case 'B':
                balls++;
                status("extra ball!");
                repaintStatus();
                break;
            case 'L':
                levelComplete();
                break;
            case 'S':
                incrementScore(b.arg);
                status("bonus " + b.arg + " points!");
                repaintStatus();
                break;
            default:
                Debug.trace("Unknown bonus: " + new String(new char[] {b.letter}));
        }
    }
    
    public void setAutoPilot(boolean onoff) {
        // Turning autopilot on frees a stuck ball. Turning it off leaves ballStuckToPaddle as it
        // is.
        if (onoff) { // release the ball from the paddle
            autoPilot = true;
            if (ballStuckToPaddle) { ballStuckToPaddle = false; }
        }
        autoPilot = onoff;
    }
    
    public void setupBricks(Level level) {
        // The level's brick grid is used directly as brickTypes and is not copied here.
        brickTypes = level.getBricks();
        bricksX = brickTypes.length;
        // Row count comes from the first column, so the grid must have at least one column of
        // equal-length columns.
        bricksY = brickTypes[0].length;
        totalBricks = 0;
        nukedBricks = 0;
        int totalHits = 0;
        
        // Fresh arrays leave every brickShapes entry null, so paintBricks rebuilds all brick
        // rectangles for the new level.
        brickShapes = new Shape[bricksX][bricksY];
        bricksActive = new boolean[bricksX][bricksY];
        bricksFlashed = new boolean[bricksX][bricksY];
        bricksFlashTimers = new long[bricksX][bricksY];
        brickHits = new int[bricksX][bricksY];
        brickReqHits = new int[bricksX][bricksY];
        bonuses = level.getBonuses();
        
        Debug.trace("Level: " + (currentLevelNo == Integer.MAX_VALUE ? "random" : "" + currentLevelNo));
        for (int y = 0; y < bricksY; y++) {
            for (int x = 0; x < bricksX; x++) {
                brickHits[x][y] = 0;
                bricksFlashed[x][y] = false;
                bricksFlashTimers[x][y] = 0;
                // With debugging on, prints the grid row by row. Each cell shows the bonus letter
                // or a space, then the required hits padded to three characters, or three spaces
                // for an empty cell.
                if (Debug.level > 0) { 
                    System.out.print("[");
                    if (bonuses[x][y] != null) {
                            System.out.print(new String(new char[] {bonuses[x][y].letter}));
                    } else {
                            System.out.print(" ");
                    }
                }
                // Empty cells stay inactive, are not counted in totalBricks, and keep brickReqHits
                // at 0.
                if (brickTypes[x][y] == -1) {
                    bricksActive[x][y] = false;
                    if (Debug.level > 0) { System.out.print("   "); }
                } else {
                    brickReqHits[x][y] = level.getBrickReqHits(x, y);
                    totalHits += brickReqHits[x][y];
                    bricksActive[x][y] = true;
                    totalBricks++;
                    if (Debug.level > 0) { System.out.print(pad(3, '0', "" + brickReqHits[x][y])); }
                }
                if (Debug.level > 0) { System.out.print("]"); }
            }
            if (Debug.level > 0) { System.out.println(";"); }
        }
        Debug.trace("Brick count: " + totalBricks + ", total hits req'd: " + totalHits);
    }

    public static String pad(int len, char c, String s) {
        // Delegates to Utils.pad.
        return Utils.pad(len, c, s);
    }
    
    public void resetGame() {
        // Restores balls, score and level to their starting values. initLevelNo may have been
        // switched to the random level by the 'i' key.
        balls = initBalls;
        realScore = 0;
        allLevelsCompleted = false;
        nukedBricks = 0;
        sound.stopAllSounds();
        resetPaddle();
        // Interrupted after realScore is reset, the same signal incrementScore sends after each
        // score change.
        if (scoreUpdater != null) { scoreUpdater.interrupt(); }
        currentLevelNo = initLevelNo;
        currentLevel = levels.getLevel(currentLevelNo);
        Debug.trace("resetGame(): currentLevelNo: " + currentLevelNo + ", currentLevel: " + currentLevel);
        setupBricks(currentLevel);
        repaint();
    }
    
    public void resetPaddle() {
        // Intro sound plays only while balls remain, so after lostBall ends the game, only the
        // game-over sound continues.
        sound.stopSound("gameplay");
        if (!isGameOver()) { sound.playSound("intro", -1); }
        // Bonus balls in flight are discarded whenever the ball returns to the paddle.
        synchronized (bonusBalls) { bonusBalls.clear(); }
        ballStuckToPaddle = true;
        Rectangle bs = (Rectangle) ballShape;
        Rectangle ps = (Rectangle) paddleShape;
        if (bs != null && ps != null) {
            // Centres the ball on the paddle's top edge. A paddle at x=100, 80 wide, with a
            // 10-wide ball puts the ball at x=135. Skipped until paint has created both shapes.
            bs.setLocation(ps.x + ps.width / 2 - bs.width / 2, ps.y - bs.height);
        }
        ballXdirection = ballXdirInit;
        ballYdirection = ballYdirInit;
    }

    public void lostBall() {
        // Order matters: the count drops before isGameOver is checked both here and inside
        // resetPaddle.
        balls--;
        // Each lost ball costs 1000 points.
        incrementScore(-1000);
        sound.playSound("lostball");
        if (isGameOver()) { gameOver(); }
        sound.stopSound("gameplay");
        resetPaddle();
        repaint();
    }
    
    public void gameOver() {
        sound.playSound("gameover", -1);
        // Game-over time starts here. gameOverFor reports the elapsed milliseconds.
        gameOverSince = System.currentTimeMillis();
    }
    
    public boolean isGameOver() { return balls == 0; }
    
    public long gameOverFor() {
        // Returns 0 while balls remain; otherwise the milliseconds since gameOver ran.
        if (!isGameOver()) { return 0; }
        return System.currentTimeMillis() - gameOverSince;
    }
    
    public void brickDead(int x, int y) {
        // A hit that knocks a brick out and an ordinary hit play the same sound.
        sound.playSound("brickhit1");
    }
    
    public void brickHit(int x, int y) {
        sound.playSound("brickhit1");
    }
    
    public void changeLevel(int levelNo) {
        // Bricks are rebuilt before currentLevelNo is updated. The paddle reset puts the ball back
        // on the paddle for the new level.
        currentLevel = levels.getLevel(levelNo);
        setupBricks(currentLevel);
        currentLevelNo = levelNo;
        resetPaddle();
        repaint();
    }
    
    public void levelComplete() {
        sound.playSound("levelcomplete");
        
        // A random level is reloaded under the same number rather than advanced, and still awards
        // 10000 points.
        if (currentLevelNo == Integer.MAX_VALUE) {
            currentLevel = levels.getLevel(currentLevelNo);
            setupBricks(currentLevel);
            resetPaddle();
            incrementScore(10000);
            repaint();
            return;
        }
        
        // Advances first. If the loader has no next level, the counter keeps the incremented value
        // and the cleared brick field stays as it is.
        currentLevel = levels.getLevel(++currentLevelNo);
        if (currentLevel == null) {
            allLevelsCompleted = true;
            incrementScore(10000);
            resetPaddle();
            repaint();
            return;
        }
        
        status("level completed!");
        incrementScore(10000);
        changeLevel(currentLevelNo);
    }
        
    void movePaddle(int newx, int newy) {
        // Needs paddleShape to exist. The clone keeps the old area so that both the vacated and
        // the new area are repainted.
        Rectangle ps = (Rectangle) paddleShape;
        Rectangle oldImageRect = (Rectangle) ps.clone();
        ps.setLocation(newx, newy);

        if (ballStuckToPaddle && ballShape != null) { 
            // In autopilot a stuck ball is freed rather than carried. This also means movePaddle
            // never calls moveBall then, so the two cannot recurse into each other.
            if (autoPilot) {
                ballStuckToPaddle = false;
            } else {
                Rectangle bs = (Rectangle) ballShape;
                moveBall(ps.x + ps.width / 2 - bs.width / 2, ps.y - bs.height);
            }
        }
        repaint(oldImageRect.x, oldImageRect.y, oldImageRect.width, oldImageRect.height);
        repaint(ps.x, ps.y, ps.width, ps.height);
    }
    
    /**
     * Needs ballShape to exist. Repaints the old and new ball areas only, not the whole component.
     */
    public void moveBall(int newx, int newy) {
        Rectangle bs = (Rectangle) ballShape;
        Rectangle oldImageRect = (Rectangle) bs.clone();
        bs.setLocation(newx, newy);
        repaint(oldImageRect.x, oldImageRect.y, oldImageRect.width, oldImageRect.height);
        repaint(bs.x, bs.y, bs.width, bs.height);
        if (autoPilot) {
            // Autopilot aims the paddle at the ball plus the slack. Ball x=400, paddle width 80
            // and slack 10 give a paddle x of 370.
            movePaddle(newx - paddleShape.getBounds().width / 2 + autoPilotSlack, paddleY);
        }
    }
    
    /**
     * Only realScore changes. The interrupt signals scoreUpdater after every change.
     */
    void incrementScore(int d) {
        realScore += d;
        scoreUpdater.interrupt();
    }
    
    public void paintBricks(Graphics g) {
        // Each cell takes one of three paths: build its shape once the image has loaded, draw it
        // at its shape, or show a white flash until its timer expires.
        boolean painted = false;
        
        int x0 = -1;
        int y0 = -1;
        int x1 = -1;
        int y1 = -1;
        int bx = -1;
        int by = -1;
        
        int minx = Integer.MAX_VALUE;
        int maxx = -1;
        int miny = Integer.MAX_VALUE;
        int maxy = -1;
        
        for (int y = 0; y < bricksY; y++) {
            for (int x = 0; x < bricksX; x++) {
                int bt = brickTypes[x][y];
                Image brickImage = null;
                if (bt != -1) { brickImage = bricks[bt]; }
                
                // drawImage at (0,0) doubles as a load check, returning true only once the image
                // is complete. The && order means empty cells never reach it with a null image.
                if (bricksActive[x][y] && brickShapes[x][y] == null
                        && g.drawImage(brickImage, 0, 0, this)) {
                    if (x < minx) { minx = x; }
                    if (x > maxx) { maxx = x; }
                    if (y > maxy) { maxy = y; }
                    if (y < miny) { miny = y; }
                    bx = brickImage.getWidth(null);
                    by = brickImage.getHeight(null);
                    // Places bricks on a grid sized by the brick image. A 40x20 brick at column 3,
                    // row 2 gets Rectangle(120, 40, 40, 20).
                    brickShapes[x][y] = new Rectangle(bx * x, by * y, bx, by);
                    painted = true;
                } else if (!bricksFlashed[x][y] && brickShapes[x][y] != null && bricksActive[x][y]) {
                    g.drawImage(brickImage, brickShapes[x][y].getBounds().x, brickShapes[x][y].getBounds().y, null);
                } else if (bricksFlashed[x][y]) {
                    long now = System.currentTimeMillis();
                    // Once the deadline passes, the flag clears and a full repaint brings back the
                    // normal brick, or nothing if it is now inactive.
                    if (now > bricksFlashTimers[x][y]) {
                        bricksFlashed[x][y] = false;
                        bricksFlashTimers[x][y] = 0;
                        repaint();
                    } else {
                        Rectangle rect = brickShapes[x][y].getBounds();
                        g.setColor(Color.white);
                        // Filling one pixel short on each side leaves a thin dark seam between
                        // adjacent flashes.
                        g.fillRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
                        // Requests another repaint of the cell each pass so the flash keeps being
                        // redrawn until its deadline.
                        repaint(rect.x, rect.y, rect.width, rect.height);
                    }
                }
            }
        }
                
        boolean initAllBricksShape = true;
        if (painted) {
            if (initAllBricksShape) {
                // Uses the size of the last brick built for all of them. Columns 0..9 of 40-wide
                // bricks give x0=0, x1=360 and a width of 400.
                x0 = minx * bx;
                y0 = miny * by;
                x1 = maxx * bx;
                y1 = maxy * by;
                allBricksShape = new Rectangle(x0, y0, x1 - x0 + bx, y1 - y0 + by);
                initAllBricksShape = false;
            }
            // A full repaint follows any newly built shape, so bricks first drawn at (0,0)
            // reappear in place.
            repaint();
        }
    }
    
    public void flashBrick(int x, int y, long ms) {
        // Only marks the brick. paintBricks shows the white flash and clears it once the time in
        // ms has passed.
        bricksFlashed[x][y] = true;
        bricksFlashTimers[x][y] = System.currentTimeMillis() + ms;
    }
    
    void status(String message) {
        synchronized (statusMessageLock) {
            statusMessage = message;
            statusDisplayLimit = System.currentTimeMillis() + statusKeepTime;
            showStatus = true;
            // Repaint is requested while holding the lock. It only schedules painting, so
            // paintText takes the same lock later without conflict.
            repaintStatus();
        }
    }
    
    public void paintCredits(Graphics ogg) {
        // Hidden credits draw nothing, even when called directly.
        if (!showCredits) { return; }
        Graphics2D g = (Graphics2D) ogg;
        FontRenderContext frc = g.getFontRenderContext();
        
        // The attributed credits text is built once and reused on later paints.
        if (creditsAs == null) {
            creditsAs = new AttributedString(creditsMessage);
            creditsAs.addAttribute(TextAttribute.FONT, creditsFont, 0, creditsMessage.length());
        }
        
        AttributedCharacterIterator aci = creditsAs.getIterator();
        
        TextLayout tl = new TextLayout(aci, frc);
        float stringWidth = (float) tl.getBounds().getWidth();
        float stringHeight = (float) tl.getBounds().getHeight();
        
        float lowerBound = -stringWidth;
        float upperBound = (float) screenDim.getWidth();
        upperBound += stringWidth;
      
        // Maps creditsX onto a span from -width to screen+width. With screen 800 and text 400, the
        // span is 1600; creditsX=0 gives x=400 and creditsX=1 gives x=2000.
        double x = Math.round((Math.abs(lowerBound - upperBound) * creditsX) - lowerBound);
        // The baseline sits five text heights above the bottom of the component.
        double y = screenDim.getHeight() - (stringHeight * 5);
        
        AffineTransform translate = AffineTransform.getTranslateInstance(x, y);
        Shape shape = tl.getOutline(translate);
        
        creditsRect = new Rectangle(shape.getBounds());
        // Widened to the full play width so the whole band is cleared on the next credits-only
        // repaint.
        creditsRect.setBounds(0, creditsRect.y, playDim.width, creditsRect.height);
        
        g.setColor(getBackground());
        g.fillRect(0, creditsRect.y, playDim.width, creditsRect.height);
        
        g.setColor(Color.gray);
        g.setStroke(new BasicStroke(1));
        g.draw(shape);

        g.setColor(Color.cyan);
        g.fill(shape);
    }
    
    public void paintText(Graphics ogg) {
        Graphics2D g = (Graphics2D) ogg;
        
        int sh = 100;
        
        FontRenderContext frc = g.getFontRenderContext();        

        // Font size is 100/5, so 20 points.
        Font f = new Font("sansserif", Font.PLAIN, sh / 5);
        StringBuffer msgBuff = new StringBuffer();
        // Builds one line, for example "Balls: 5, score: -10000, level: 1", with optional
        // completion and status prefixes.
        if (allLevelsCompleted) {
            msgBuff.append("ALL LEVELS COMPLETED - ");
        }
        synchronized (statusMessageLock) {
            if (showStatus) {
                msgBuff.append(statusMessage);
                msgBuff.append(" - ");
            }
        }
        if (balls == 0) {
            msgBuff.append("GAME OVER, score: ");
        } else {
            msgBuff.append("Balls: ");
            msgBuff.append(balls);
            msgBuff.append(", score: ");
        }
        msgBuff.append(displayScore);
        msgBuff.append(", level: ");
        // Shows the level 1-based, or "random" for Integer.MAX_VALUE.
        msgBuff.append((currentLevelNo == Integer.MAX_VALUE ? "random" : "" + (currentLevelNo + 1)));
        String s = msgBuff.toString();
        
        AttributedString as = new AttributedString(s);
        as.addAttribute(TextAttribute.FONT, f, 0, s.length());
        AttributedCharacterIterator aci = as.getIterator();
        TextLayout tl = new TextLayout(aci, frc);
        
        float stringWidth = (float) tl.getBounds().getWidth();
        float stringHeight = (float) tl.getBounds().getHeight();
        
        // Right-aligns the text 40 pixels from the right edge, one text height above the bottom.
        AffineTransform translate = AffineTransform.getTranslateInstance(screenDim.getWidth() - stringWidth - 40, screenDim.getHeight() - stringHeight);
        Shape shape = tl.getOutline(translate);

        scoreRect = new Rectangle(shape.getBounds());
        scoreRect.setBounds(0, scoreRect.y, playDim.width, scoreRect.height);
        
        g.setColor(getBackground());
        // The clearing fill starts 3 pixels above the band and keeps the band's height.
        g.fillRect(0, scoreRect.y - 3, playDim.width, scoreRect.height);
        
        g.setColor(Color.gray);
        g.setStroke(new BasicStroke(1));
        g.draw(shape);

        g.setColor(Color.white);
        g.fill(shape);
    }
    
    public void paintBonusBalls(Graphics g) {
        synchronized (bonusBalls) {
            // An empty list stops the bonus sound. Otherwise it is requested again on every paint
            // while bonus balls exist.
            if (bonusBalls.size() == 0) {
                sound.stopSound("bonus");
                return;
            }
            
            sound.playSound("bonus", 0, false);

            for (Iterator i = bonusBalls.iterator(); i.hasNext(); ) {
                BonusBall ball = (BonusBall) i.next();
                Point bp = ball.getPosition();
                Rectangle sb = ball.getShape().getBounds();

                // The letter is drawn only once the bonus image has fully loaded, starting at the
                // ball's centre.
                if (g.drawImage(ball.getImage(), bp.x, bp.y, this)) {
                    g.setColor(Color.black);
                    g.setFont(ballFont);
                    g.drawString(ball.getLetterString(), bp.x + sb.width / 2, bp.y + sb.height / 2);
                }
            }
        }
    }
    
    public void update(Graphics ogg) {
        // Skipping the default clearing avoids a blank flash before paint fills only the clip.
        paint(ogg);
    }
    
    /**
     * The order of checks matters: size first, then the clip fill, then the two band-only cases,
     * then the full frame.
     */
    public void paint(Graphics g) {
        Dimension dim = getSize();
        if (!screenDim.equals(dim)) {
            screenDim = dim;
            playDim = new Dimension(screenDim.width, screenDim.height - 50);
            // Image.getHeight returns -1 until the size is known, so paddleY can be off by one
            // until the paddle shape is built.
            paddleY = playDim.height - paddle.getHeight(null);
        }
                
        Rectangle bounds = g.getClip().getBounds();
        g.setColor(getBackground());
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

        // A clip exactly equal to the credits or score band means only that band was requested, so
        // the rest of the frame is left alone.
        if (showCredits && bounds.equals(creditsRect)) {
            paintCredits(g);
            return;
        }
        if (bounds.equals(scoreRect)) {
            paintText(g);
            return;
        }
        
        // The first successful draw of the paddle image builds its shape at mouseX. A repaint then
        // draws it in place.
        if (paddleShape == null && g.drawImage(paddle, 0, 0, this)) {
            paddleY = playDim.height - paddle.getHeight(null);
            paddleShape = new Rectangle(mouseX, paddleY,
                    paddle.getWidth(null), paddle.getHeight(null));
            Debug.trace("init paddle shape " + paddleShape);
            repaint();
        } else if (paddleShape != null) {
            g.drawImage(paddle, paddleShape.getBounds().x, paddleShape.getBounds().y, null);
        }
        
        if (paddleShape != null) {
            if (ballShape == null && g.drawImage(ball, 0, 0, this)) {
                // The ball's left edge starts at the paddle's midpoint. resetPaddle later centres
                // it.
                ballShape = new Rectangle(paddleShape.getBounds().x + paddleShape.getBounds().width / 2,
                                          paddleShape.getBounds().y - ball.getHeight(null), 
                                          ball.getWidth(null), ball.getHeight(null));
                Debug.trace("init ball shape " + ballShape);
                repaint();
            } else if (ballShape != null && started && balls > 0) {
                g.drawImage(ball, ballShape.getBounds().x, ballShape.getBounds().y, null);
            }
        }
        paintBonusBalls(g);
        paintBricks(g);
        paintText(g);
        if (showCredits) {
            paintCredits(g);
        }
    }
    
    // convenience
    public void repaintStatus() {
        // Does nothing until paintText has set scoreRect once.
        if (scoreRect != null) {
            repaint(scoreRect.x, scoreRect.y, scoreRect.width, scoreRect.height);
        }
    }
    
    public void repaintCredits(double x, boolean show) {
        // Stores the position and visibility. The repaint covers the band from the last paint,
        // where the old text is.
        creditsX = x;
        showCredits = show;
        if (creditsRect != null) {
            repaint(creditsRect.x, creditsRect.y, creditsRect.width, creditsRect.height);
        }
    }
    
    // ImageObserver
    
    // called by toolkit from other threads while image is being fetched
    public boolean imageUpdate(Image img, int infoFlags, int x, int y, int w, int h) {
        // Returning false after ALLBITS stops further notifications for that image. true keeps
        // them coming while it loads.
        if ((infoFlags & ALLBITS) == ALLBITS) {
            repaint();
            return false;
        }
        return true;
    }
    
    public static void showHelp() {
        // Shown through a modal dialog, so the calling thread waits until it is closed.
        modalDialog(JOptionPane.INFORMATION_MESSAGE, 
            "Pong Help",
            "In game, the paddle follows mouse movements.\n" +
            "Left mouse button releases ball.\n" +
            "Middle mouse button toggles auto pilot.\n" +
            "\"p\" pauses the game, while \"r\" restarts it.\n" +
            "\"s\" toggles sound on or off.\n" +
            "\"c\" toggles crosshair cursor.\n" +
            "\"h\" displays this message.\n" +
            "\n(there are some other command also, but they are boring)");
    }

    void initializeGraphics(Component c) {
        RepaintManager rm = RepaintManager.currentManager(this);
    }
    
    public static void modalDialog(int type, String title, String message) {
        // A null parent lets JOptionPane use its default frame.
        JOptionPane.showMessageDialog(null, message, title,  type);
    }
    
    public static void errorDialog(String title, String message) {
        modalDialog(JOptionPane.ERROR_MESSAGE, title, message);
    }
    
    public static void criticalErrorDialog(String errMsg) {
        errorDialog("Critical Pong Error", errMsg);
    }

    public static void criticalError(String errMsg) {
        // Exits only after the modal dialog has been dismissed.
        criticalErrorDialog(errMsg);
        System.exit(1);
    }
    
    public static void handleException(String title, String message, Throwable e) {
        handleException(title, message, e, true);
    }
    
    public static void handleException(String title, String message, Throwable e, boolean critical) {
        StringWriter sw = new StringWriter();
        // Captures the full stack trace as text for the dialog.
        e.printStackTrace(new PrintWriter(sw));
        
        StringBuffer sb = sw.getBuffer();
        int tn = 0;
        // Replaces each tab with seven spaces and removes carriage returns, rescanning from the
        // start each time. "\tat X" becomes "       at X".
        while (-1 < (tn = sb.toString().indexOf("\t"))) {
            sb.deleteCharAt(tn);
            sb.insert(tn, "       ");
        }
        while (-1 < (tn = sb.toString().indexOf("\r"))) {
            sb.deleteCharAt(tn);
        }
        
        errorDialog(title, message + "\n" + "In thread " + Thread.currentThread().getName() + ":\n" + sb.toString());
        // Non-critical calls return after the dialog; critical ones end the process with status 1.
        if (critical) {
            System.exit(1);
        }
    }

    static {
        // Runs once when the class is first loaded and prints its name with a notice to standard
        // output.
        System.out.println(PongPanel.class.getName() + " loaded - copyright (c) 2002 Jordan Example <jordan@pong.example>");
    }
}
