/*
 * Holds the whole game state: the order of levels, the current level's brick grids (all indexed
 * [x][y]), the paddle and ball shapes, the bonus balls, the score and the lives. The constructor
 * loads the bonus-ball image and sets up the first game, and start() launches the two threads that
 * call back into moveBall, lostBall, incrementScore and the other methods. Key presses move the
 * paddle, release the ball or toggle pause, and after game over they start a new game. loadLevel,
 * layoutBricks and paintComponent lock the panel so that painting does not see grids half rebuilt.
 * bonusBalls has a lock of its own.
 */
package nu.pelbenia.pong;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

import nu.pelbenia.mm.FileImageLoader;
import nu.pelbenia.mm.Sound;

/**
 * The brick game: a paddle, a ball and the bricks of the current level above a status strip.
 * BallMoverThread moves the ball and checks its collisions, ScoreAnimatorThread counts the
 * displayed score up; both call back here. Also the KeyListener the frame or applet hands its
 * keys to.
 */
public class PongPanel extends JPanel implements KeyListener {
    static final int STATUS_HEIGHT = 20, BALL_SIZE = 10, PADDLE_WIDTH = 100, PADDLE_HEIGHT = 10,
        PADDLE_STEP = 20, BRICK_HEIGHT = 15, BRICKS_TOP = 30, LIVES = 3;
    /**
     * Indexed by hits left minus one, clamped in paintComponent: one hit left is cyan, and nine or
     * more is light gray.
     */
    static final Color[] brickColors = { Color.cyan, Color.green, Color.yellow, Color.orange,
        Color.red, Color.magenta, Color.pink, Color.blue, Color.lightGray };

    Sound sound;
    LevelLoader levelLoader;
    int startLevel;
    /** The level numbers in the order they are played; levelIndex is the current one. */
    List levelOrder;
    int levelIndex;
    int currentLevelNo;

    /**
     * Stays zero until the first setBounds, which sets it to the panel size minus the status
     * strip.
     */
    Dimension playDim = new Dimension(0, 0);
    Shape ballShape;
    /**
     * Pixel steps for each move; both are 0 while the ball sits on the paddle.
     */
    int ballXdirection, ballYdirection;
    int baseVelocity = 5;
    /** Always a Rectangle. */
    Shape paddleShape;
    int paddleWidth;
    boolean ballStuckToPaddle = true;
    boolean paused = false;
    boolean autoPilot;
    int autoPilotSlack = 0;
    Random random = new Random();

    int bricksX, bricksY;
    Shape[][] brickShapes;
    boolean[][] bricksActive;
    int[][] brickHits, brickReqHits;
    Level.Bonus[][] bonuses;
    /**
     * The time in milliseconds until which each brick is drawn white.
     */
    long[][] flashUntil;
    int nukedBricks, totalBricks;
    List bonusBalls = new LinkedList();

    int realScore, displayScore, lives;
    boolean showStatus = false;
    long statusDisplayLimit;
    String statusText = "";
    /** When the game ended, 0 while it goes on. */
    long gameOverTime = 0;
    double creditsX;
    boolean creditsShowing = false;

    ScoreAnimatorThread scoreAnimator;

    /**
     * @param startLevel the level to begin with, Integer.MAX_VALUE for all levels in random order
     * @param reserved both callers pass false; not used
     * @param reservedRef both callers pass null; not used
     */
    public PongPanel(int startLevel, boolean autoPilot, boolean reserved, Sound sound,
                     LevelLoader levelLoader, Object reservedRef) throws PongException {
        this.startLevel = startLevel;
        this.autoPilot = autoPilot;
        this.sound = sound;
        this.levelLoader = levelLoader;
        // The value Integer.MAX_VALUE skips the range check, because it selects all levels.
        if (startLevel != Integer.MAX_VALUE && (startLevel < 0 || startLevel >= levelLoader.getLevelCount()))
            throw new PongException("There is no level " + startLevel + ".");
        try {
            BonusBall.setImage(new ImageIcon(new FileImageLoader(getToolkit()).loadImage("bonusball.gif", "bonusball")).getImage());
        } catch (IOException e) {
            throw new PongException(e.getMessage());
        }
        setBackground(Color.black);
        // Runs before any setBounds, so stickBall finds no paddle and uses x 0; with playDim 0 by
        // 0, movePaddle clamps x to 0 and puts the paddle at y -20 until setBounds centres it.
        newGame();
    }

    /**
     * Starts the ball mover and the score animator.
     */
    public void start() {
        // The animator is assigned before either thread runs, so incrementScore can interrupt it
        // from the first point scored.
        scoreAnimator = new ScoreAnimatorThread(this);
        new BallMoverThread(this).start();
        scoreAnimator.start();
    }

    void newGame() {
        realScore = displayScore = 0;
        lives = LIVES;
        gameOverTime = 0;
        paddleWidth = PADDLE_WIDTH;
        levelOrder = new ArrayList();
        // Plays from startLevel to the last level in file order; for example, 5 levels and
        // startLevel 2 give 2, 3, 4. Integer.MAX_VALUE takes every level, shuffled.
        for (int i = (startLevel == Integer.MAX_VALUE ? 0 : startLevel); i < levelLoader.getLevelCount(); i++)
            levelOrder.add(new Integer(i));
        if (startLevel == Integer.MAX_VALUE)
            Collections.shuffle(levelOrder, random);
        levelIndex = 0;
        loadLevel();
    }

    synchronized void loadLevel() {
        currentLevelNo = ((Integer) levelOrder.get(levelIndex)).intValue();
        Level level = levelLoader.getLevel(currentLevelNo);
        bricksX = level.reqHits.length;
        // Because the arrays are [x][y], the inner length is the row count.
        bricksY = level.reqHits[0].length;
        brickShapes = new Shape[bricksX][bricksY];
        bricksActive = new boolean[bricksX][bricksY];
        brickHits = new int[bricksX][bricksY];
        brickReqHits = new int[bricksX][bricksY];
        bonuses = new Level.Bonus[bricksX][bricksY];
        flashUntil = new long[bricksX][bricksY];
        totalBricks = nukedBricks = 0;
        for (int x = 0; x < bricksX; x++) {
            for (int y = 0; y < bricksY; y++) {
                brickReqHits[x][y] = level.reqHits[x][y];
                bonuses[x][y] = level.bonuses[x][y];
                bricksActive[x][y] = brickReqHits[x][y] > 0;
                if (bricksActive[x][y]) totalBricks++;
            }
        }
        // Painting walks the same list under this lock.
        synchronized (bonusBalls) {
            bonusBalls.clear();
        }
        layoutBricks();
        stickBall();
        setStatus("Level " + (currentLevelNo + 1) + ": " + level.name);
        repaint();
    }

    synchronized void layoutBricks() {
        // Guards a setBounds that comes before any level is loaded.
        if (brickShapes == null) return;
        // Integer division: a width of 640 and 10 columns give 64 px per column, with each brick
        // 62 wide after a 1 px margin on each side; left-over pixels at the right stay empty.
        int width = playDim.width / bricksX;
        for (int x = 0; x < bricksX; x++)
            for (int y = 0; y < bricksY; y++)
                if (brickReqHits[x][y] > 0)
                    brickShapes[x][y] = new Rectangle(x * width + 1, BRICKS_TOP + y * BRICK_HEIGHT + 1,
                                                      width - 2, BRICK_HEIGHT - 2);
    }

    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        playDim = new Dimension(width, height - STATUS_HEIGHT);
        layoutBricks();
        movePaddle((width - paddleWidth) / 2);
    }

    void movePaddle(int x) {
        // Clamps the paddle inside the play area; for example, a width of 640 and a paddle of 100
        // allow x from 0 to 540.
        x = Math.max(0, Math.min(x, playDim.width - paddleWidth));
        paddleShape = new Rectangle(x, playDim.height - 2 * PADDLE_HEIGHT, paddleWidth, PADDLE_HEIGHT);
        if (ballStuckToPaddle) placeBallOnPaddle();
        // The repaint band covers the paddle and a ball resting on it.
        repaint(0, playDim.height - 3 * PADDLE_HEIGHT - BALL_SIZE, getWidth(), 3 * PADDLE_HEIGHT + BALL_SIZE);
    }

    void placeBallOnPaddle() {
        Rectangle p = paddleShape.getBounds();
        // Centres the ball on the paddle, one pixel above its top edge.
        ballShape = new Ellipse2D.Double(p.x + (p.width - BALL_SIZE) / 2, p.y - BALL_SIZE - 1, BALL_SIZE, BALL_SIZE);
    }

    /**
     * Puts the ball back on the paddle; the autopilot releases it again after a second.
     */
    void stickBall() {
        ballStuckToPaddle = true;
        ballXdirection = ballYdirection = 0;
        // Moving the paddle to its own x snaps the stuck ball onto it.
        movePaddle(paddleShape == null ? 0 : paddleShape.getBounds().x);
        // After game over no timer is set, so the ball stays put until a new game.
        if (autoPilot && gameOverTime == 0) {
            Timer t = new Timer(1000, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    releaseBall();
                }
            });
            t.setRepeats(false);
            t.start();
        }
    }

    void releaseBall() {
        // A second press or a late timer finds the ball already moving, or the game over, and does
        // nothing.
        if (!ballStuckToPaddle || gameOverTime != 0) return;
        // The sideways step is from -2 to 2, and the ball always starts upward at baseVelocity.
        ballXdirection = random.nextInt(5) - 2;
        ballYdirection = -baseVelocity;
        ballStuckToPaddle = false;
    }

    void moveBall(int x, int y) {
        Rectangle old = ballShape.getBounds();
        ballShape = new Ellipse2D.Double(x, y, BALL_SIZE, BALL_SIZE);
        // Repainting the union of the old and new bounds erases the ball's old image.
        Rectangle r = old.union(ballShape.getBounds());
        repaint(r.x, r.y, r.width, r.height);
        // The autopilot centres the paddle under the ball's centre, offset by autoPilotSlack.
        if (autoPilot)
            movePaddle(x + BALL_SIZE / 2 + autoPilotSlack - paddleWidth / 2);
    }

    /**
     * The ball fell past the paddle: a life is gone, and with the last one the game.
     */
    void lostBall() {
        lives--;
        if (lives <= 0) {
            gameOverTime = System.currentTimeMillis();
            play("gameover");
            setStatus("GAME OVER");
        } else {
            play("lost");
            setStatus("Ball lost, " + lives + (lives == 1 ? " life" : " lives") + " left");
        }
        // gameOverTime is set before stickBall, so that on the last life the autopilot schedules
        // no release.
        stickBall();
        repaint();
    }

    long gameOverFor() {
        return (gameOverTime == 0) ? 0 : System.currentTimeMillis() - gameOverTime;
    }

    void brickHit(int x, int y) {
        play("hit");
    }

    void brickDead(int x, int y) {
        play("break");
    }

    void flashBrick(int x, int y, int millis) {
        // paintComponent draws the brick white while now is before this time, and the timer
        // repaints it once the time has passed so it returns to its normal colour.
        flashUntil[x][y] = System.currentTimeMillis() + millis;
        final Rectangle r = brickShapes[x][y].getBounds();
        Timer t = new Timer(millis, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaint(r.x, r.y, r.width, r.height);
            }
        });
        t.setRepeats(false);
        t.start();
    }

    void incrementScore(int points) {
        // realScore changes at once; displayScore is counted up to it by the animator.
        realScore += points;
        // wakes the animator to count the display up now
        if (scoreAnimator != null) scoreAnimator.interrupt();
    }

    void revealBonus(Level.Bonus bonus, int x, int y) {
        synchronized (bonusBalls) {
            bonusBalls.add(new BonusBall(bonus, x, y));
        }
    }

    /**
     * A bonus ball was caught by the paddle.
     */
    void executeBonus(Level.Bonus bonus) {
        play("bonus");
        switch (bonus.letter) {
        case 'W':
            // Grows by 40 up to 300, for example 100, 140 and on to 300. The 20 px shift left
            // keeps the centre in place when the full 40 is added.
            paddleWidth = Math.min(paddleWidth + 40, 3 * PADDLE_WIDTH);
            movePaddle(paddleShape.getBounds().x - 20);
            setStatus("Wider paddle!");
            break;
        case 'L':
            lives++;
            setStatus("Extra life!");
            break;
        case 'P':
            incrementScore(1000);
            setStatus("1000 points!");
            break;
        }
    }

    /**
     * All bricks are gone: on to the next level, or the game is won.
     */
    void levelComplete() {
        play("level");
        levelIndex++;
        if (levelIndex < levelOrder.size()) {
            loadLevel();
        } else {
            // Clearing the last level also sets gameOverTime, so "GAME OVER" is drawn and a key
            // pressed after one second starts a new game.
            gameOverTime = System.currentTimeMillis();
            stickBall();
            setStatus("All levels cleared!");
            repaint();
        }
    }

    void setStatus(String text) {
        statusText = text;
        // Marks the text as due to go three seconds from now.
        statusDisplayLimit = System.currentTimeMillis() + 3000;
        showStatus = true;
        repaintStatus();
    }

    void repaintStatus() {
        repaint(0, playDim.height, getWidth(), STATUS_HEIGHT);
    }

    void repaintCredits(double x, boolean show) {
        creditsX = x;
        creditsShowing = show;
        repaint(0, playDim.height / 2, getWidth(), 30);
    }

    void play(String key) {
        sound.playSound(key);
    }

    protected synchronized void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        long now = System.currentTimeMillis();
        for (int x = 0; x < bricksX; x++) {
            for (int y = 0; y < bricksY; y++) {
                if (brickShapes[x][y] == null || !bricksActive[x][y]) continue;
                // For example, 0 hits left is clamped to index 0 (cyan), and 12 hits left to index
                // 8 (light gray).
                int left = brickReqHits[x][y] - brickHits[x][y];
                g.setColor(now < flashUntil[x][y] ? Color.white
                           : brickColors[Math.min(Math.max(left, 1), brickColors.length) - 1]);
                g2.fill(brickShapes[x][y]);
            }
        }
        g.setColor(Color.lightGray);
        g2.fill(paddleShape);
        g.setColor(Color.white);
        g2.fill(ballShape);
        synchronized (bonusBalls) {
            for (Iterator it = bonusBalls.iterator(); it.hasNext(); ) {
                BonusBall b = (BonusBall) it.next();
                g.drawImage(b.getImage(), b.x, b.y, null);
                g.setColor(Color.black);
                g.drawString(b.getLetterString(), b.x + 4, b.y + 13);
            }
        }
        int mid = playDim.height / 2;
        g.setColor(Color.white);
        if (paused)
            g.drawString("PAUSED", playDim.width / 2 - 25, mid);
        if (gameOverTime != 0)
            g.drawString("GAME OVER", playDim.width / 2 - 35, mid);
        if (creditsShowing)
            g.drawString("Final score " + realScore + "   -   PONG.pelbenia.nu   -   press any key to play again",
                         (int) (creditsX * playDim.width), mid + 20);
        g.setColor(Color.darkGray);
        g.fillRect(0, playDim.height, getWidth(), STATUS_HEIGHT);
        g.setColor(Color.white);
        g.drawString("Score: " + displayScore + "    Lives: " + lives + "    Level: " + (currentLevelNo + 1),
                     5, playDim.height + 15);
        if (showStatus)
            g.drawString(statusText, playDim.width / 2, playDim.height + 15);
    }

    public void keyPressed(KeyEvent e) {
        // For the first second after game over, keys still go to the switch below; only after that
        // does any key restart.
        if (gameOverFor() > 1000) {
            newGame();
            return;
        }
        switch (e.getKeyCode()) {
        case KeyEvent.VK_LEFT:
            movePaddle(paddleShape.getBounds().x - PADDLE_STEP);
            break;
        case KeyEvent.VK_RIGHT:
            movePaddle(paddleShape.getBounds().x + PADDLE_STEP);
            break;
        case KeyEvent.VK_SPACE:
            releaseBall();
            break;
        case KeyEvent.VK_P:
            // Only the flag changes here, and the whole panel is repainted to show or hide
            // "PAUSED".
            paused = !paused;
            repaint();
            break;
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    static void criticalError(String message) {
        System.err.println(message);
        JOptionPane.showMessageDialog(null, message, "Pong error", JOptionPane.ERROR_MESSAGE);
    }

    static void handleException(String title, String message, Throwable t) {
        handleException(title, message, t, false);
    }

    /**
     * @param fatal true when the thread that met it has ended and the game cannot go on
     */
    static void handleException(String title, String message, Throwable t, boolean fatal) {
        // fatal only adds a line to the message shown.
        t.printStackTrace();
        JOptionPane.showMessageDialog(null, message + "\n" + t + (fatal ? "\nThe game cannot continue." : ""),
                                      title, JOptionPane.ERROR_MESSAGE);
    }
}
