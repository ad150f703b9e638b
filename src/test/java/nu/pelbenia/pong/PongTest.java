/*
 * Checks LevelLoader's parsing and errors, and the collision steps of BallMoverThread called one
 * at a time on a PongPanel of fixed size, without running the thread. Each test starts from LEVELS
 * with sound off. The ball helper places the ball, sets its direction and frees it from the
 * paddle; one check method is then called and the panel's fields are read back.
 */
package nu.pelbenia.pong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;

import nu.pelbenia.mm.Sound;

/**
 * LevelLoader, and BallMoverThread's checks on a PongPanel.
 */
public class PongTest {
    /**
     * Level one has one row of two bricks, the first needing 2 hits and the second 1 with bonus L;
     * level two's '.' leaves an empty place beside a one-hit brick.
     */
    static final String LEVELS = "# two levels\nlevel one\n2 1L\nend\n\nlevel two\n. 1\nend\n";
    PongPanel pong;
    BallMoverThread mover;

    static LevelLoader load(String text) throws PongException {
        return new LevelLoader(new ByteArrayInputStream(text.getBytes()));
    }

    @Before
    public void setUp() throws Exception {
        pong = new PongPanel(0, false, false, new Sound(false), load(LEVELS), null);
        // bricks 200 wide from y 30, paddle 100 wide at y 260 of the 280 high play area
        pong.setBounds(0, 0, 400, 300);
        mover = new BallMoverThread(pong);
    }

    void ball(int x, int y, int dx, int dy) {
        pong.ballStuckToPaddle = false;
        pong.moveBall(x, y);
        pong.ballXdirection = dx;
        pong.ballYdirection = dy;
    }

    @Test
    public void levelLoaderReadsBricksHitsAndBonuses() throws Exception {
        LevelLoader loader = load(LEVELS);
        assertEquals(2, loader.getLevelCount());
        Level one = loader.getLevel(0);
        assertEquals("one", one.name);
        // reqHits is indexed by column, then row, so [1][0] is the second brick of the first row.
        assertEquals(2, one.reqHits[0][0]);
        assertEquals(1, one.reqHits[1][0]);
        assertNull(one.bonuses[0][0]);
        assertEquals('L', one.bonuses[1][0].letter);
        assertEquals(0, loader.getLevel(1).reqHits[0][0]);
        assertEquals(3, new LevelLoader(getClass().getClassLoader().getResourceAsStream("data/levels.txt")).getLevelCount());
    }

    @Test
    public void levelLoaderRefusesWhatItCannotRead() {
        String[][] cases = {
            { "level a\n1 x\nend\n", "line 3: bad brick \"x\"" },
            { "level a\n1Q\nend\n", "line 3: unknown bonus \"Q\"" },
            { "level a\n1 1\n1\nend\n", "line 3: row has 1 bricks" },
            { "level a\n1\n", "line 2: level \"a\" has no \"end\"" },
            { "1 1\n", "line 1: \"level <name>\" expected" },
            { "# nothing\n", "line 1: no levels" },
        };
        for (int i = 0; i < cases.length; i++) {
            try {
                load(cases[i][0]);
                fail("accepted " + cases[i][0]);
            } catch (PongException e) {
                // Each message must start with "Level data, " and the expected text, and may go on
                // after it.
                assertTrue(e.getMessage(), e.getMessage().startsWith("Level data, " + cases[i][1]));
            }
        }
    }

    @Test
    public void bricksBreakAfterTheirHitsAndTheLastEndsTheLevel() {
        ball(50, 40, 0, -5);
        // A ball at (50, 40) going up lies in the left brick; the first hit leaves the brick
        // active and turns the ball down.
        assertTrue(mover.checkBrickCollision());
        assertEquals(1, pong.brickHits[0][0]);
        assertTrue(pong.bricksActive[0][0]);
        assertEquals(5, pong.ballYdirection);
        ball(50, 40, 0, -5);
        mover.checkBrickCollision();
        assertFalse(pong.bricksActive[0][0]);
        assertEquals(300, pong.realScore);

        // The right brick needs one hit. Breaking it clears level one, loads level two with its
        // single brick and sticks the ball to the paddle.
        ball(250, 40, 0, -5);
        mover.checkBrickCollision();
        assertEquals(1, pong.currentLevelNo);
        assertEquals(1, pong.totalBricks);
        assertEquals(0, pong.nukedBricks);
        assertTrue(pong.ballStuckToPaddle);

        // clearing the last level ends the game
        ball(250, 40, 0, -5);
        mover.checkBrickCollision();
        assertTrue(pong.gameOverTime != 0);
    }

    @Test
    public void theBallBouncesOffWallsAndPaddle() {
        pong.movePaddle(150);
        // With the paddle at 150, a ball at x 195 bounces straight back up at the same speed.
        ball(195, 252, 0, 5);
        assertTrue(mover.checkPaddleCollision());
        assertEquals(0, pong.ballXdirection);
        assertEquals(-5, pong.ballYdirection);
        // off centre, the ball goes off sideways and climbs slower
        ball(235, 252, 0, 5);
        mover.checkPaddleCollision();
        assertEquals(4, pong.ballXdirection);
        assertEquals(-3, pong.ballYdirection);

        ball(2, 100, -5, 5);
        // At the left wall the x direction turns from -5 to 5.
        int[] next = mover.checkEdgeCollision();
        assertEquals(5, pong.ballXdirection);
        assertEquals(2, next[0]);
    }

    @Test
    public void aLostBallCostsALifeAndAfterTheLastAKeyStartsAgain() {
        for (int lives = 2; lives >= 0; lives--) {
            // At y 268 the ball is below the paddle line of 260, so it is lost and the check
            // returns null.
            ball(100, 268, 0, 5);
            assertNull(mover.checkEdgeCollision());
            assertEquals(lives, pong.lives);
            assertTrue(pong.ballStuckToPaddle);
        }
        assertEquals("GAME OVER", pong.statusText);
        // Moves the game over two seconds into the past before space is pressed.
        pong.gameOverTime -= 2000;
        pong.keyPressed(new KeyEvent(pong, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
        assertEquals(3, pong.lives);
        assertEquals(0, pong.gameOverFor());
    }

    @Test
    public void aBonusFallsFromItsBrickAndCountsWhenCaught() {
        ball(250, 40, 0, -5);
        mover.checkBrickCollision();
        assertEquals(1, pong.bonusBalls.size());
        pong.movePaddle(150);
        // Capped at 200 steps so that a bonus that is never caught still ends the loop.
        for (int i = 0; i < 200 && pong.bonusBalls.size() > 0; i++)
            mover.bonusBalls();
        assertEquals(0, pong.bonusBalls.size());
        // The L bonus gives a fourth life.
        assertEquals(4, pong.lives);
        assertEquals("Extra life!", pong.statusText);
    }
}
