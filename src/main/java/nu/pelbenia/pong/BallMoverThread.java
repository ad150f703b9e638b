/*
 * Animates the game on a daemon thread that loops until interrupted, sleeping 20 or 40 per pass.
 * Each pass moves the bonus balls. Unless the game is paused, the ball is stuck to the paddle or
 * there is no ball shape, it then runs the paddle, brick and edge checks in that order. These
 * rewrite the direction fields on the shared PongPanel, so later checks and the final move see
 * earlier bounces. The loop also scrolls credits once gameOverFor() exceeds 1000 and hides an
 * expired status line.
 */
package nu.pelbenia.pong;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import nu.pelbenia.mm.Debug;

public class BallMoverThread extends Thread {

    static volatile int instanceCount = 0;
    PongPanel pong;
    boolean creditsShowing = false;
    /**
     * As a daemon it never keeps the JVM alive; the counter only makes thread names distinct.
     */
    BallMoverThread(PongPanel pong) {
        setName("BallMover " + instanceCount++);
        setPriority(Thread.MAX_PRIORITY);
        setDaemon(true);
        this.pong = pong;
    }
    
    /**
     * Cleared when the sleep is interrupted, so the loop ends after the pass in which the
     * interrupt is seen.
     */
    boolean keepGoing = true;
    public void run() {
        try {
            while (keepGoing) {
                int origXdir = pong.ballXdirection;
                int origYdir = pong.ballYdirection;
                bonusBalls();
                long now = System.currentTimeMillis();
                if (!pong.paused && !pong.ballStuckToPaddle && pong.ballShape != null) {
                    checkPaddleCollision();
                    checkBrickCollision();
                    final int[] coords = checkEdgeCollision();
                    // Null means the ball passed the bottom and lostBall was called; continue then
                    // skips the move, credits, status and sleep for this pass.
                    if (coords == null) continue;
                    final int newX = coords[0];
                    final int newY = coords[1];
                    if (origXdir != pong.ballXdirection || origYdir != pong.ballYdirection) {
                        Debug.trace("new direction:" +
                            ((origXdir != pong.ballXdirection) ? (" x: " + origXdir + " -> " + pong.ballXdirection) : "") +
                            ((origYdir != pong.ballYdirection) ? (" y: " + origYdir + " -> " + pong.ballYdirection) : "")
                        );
                    }
                    pong.moveBall(newX, newY);
                }
                
                // The first pass past the threshold restarts the credits at 1.0; leaving that
                // state repaints them with false so they are hidden.
                if (pong.gameOverFor() > 1000) {
                    if (!creditsShowing) {
                        Debug.trace("showing credits...");
                        creditsX = 1.0;
                        creditsShowing = true;
                    }
                    updateCredits();
                }
                else {
                    if (creditsShowing) {
                        Debug.trace("hiding credits");
                        creditsShowing = false;
                        pong.repaintCredits(0, false);
                    }
                }
                
                if (pong.showStatus && pong.statusDisplayLimit < now) {
                    pong.showStatus = false;
                    pong.repaintStatus();
                }
                
                try {
                    if (creditsShowing) Thread.sleep(40);
                    else                Thread.sleep(20);
                } catch (InterruptedException ex1) {
                    Debug.trace("animation thread shut interrupted...");
                    keepGoing = false;
                }
            }
        } catch (Exception ex1) {
            PongPanel.handleException("Animation thread exception",
                        "An exception occured in a game thread.", ex1, true);
        }
        
    }
    double creditsX = 1.0;
    /**
     * Steps creditsX by 0.0025 from 1.0 down past -1, then restarts at 1.0, so one sweep takes
     * about 800 calls.
     */
    void updateCredits() {
            creditsX -= 0.0025;
            if (creditsX < -1) creditsX = 1.0;
            pong.repaintCredits(creditsX, true);
    }
    
   
    /**
     * Runs every pass, even while paused; run ignores the result. Iterating under the list's
     * monitor and removing through the iterator keeps removal from breaking the loop.
     */
    boolean bonusBalls() {
        synchronized (pong.bonusBalls) {
            if (pong.bonusBalls.size() == 0) return false;
            for (Iterator balls = pong.bonusBalls.iterator(); balls.hasNext(); ) {
                final BonusBall b = (BonusBall)balls.next();
                final Shape bs = b.getShape();
                // A ball touching the paddle's bounds is removed and its bonus applied. Otherwise
                // it falls 3 pixels and is dropped once past the play height, a test skipped while
                // that height is 0.
                if (pong.paddleShape != null && bs.intersects(pong.paddleShape.getBounds())) {
                    Debug.trace("intersection for BB " + b);
                    balls.remove();
                    pong.executeBonus(b.getBonus());
                }
                else {
                    b.incrementY(3);
                    if (pong.playDim.height > 0 && b.getPosition().y > pong.playDim.height) {
                        Debug.trace("BB " + b + " out of screen (" + b.getPosition() + "/" + pong.playDim + ")");
                        balls.remove();
                    }
                }
                final Rectangle bBounds = bs.getBounds();
                pong.repaint(bBounds.x - bBounds.height,
                             bBounds.y - bBounds.height,
                             bBounds.width*2,
                             bBounds.height*2
                );
                
            }
            return true;
        }
    }
    
    /**
     * Returns the next top-left corner, reflecting off the left, right and top walls. At x 1 with
     * direction -3, the raw position -2 flips the direction to 3 and gives 1. The left and top
     * tests use abs, so a positive direction stays positive.
     */
    int[] checkEdgeCollision() {
        int newX = pong.ballShape.getBounds().x + pong.ballXdirection;
        int newY = pong.ballShape.getBounds().y + pong.ballYdirection;
        if (newX < 0) {
            pong.ballXdirection = Math.abs(pong.ballXdirection);
            newX = newX + pong.ballXdirection;
        }
        if (newX > (pong.playDim.getWidth() - pong.ballShape.getBounds().width)) {
            pong.ballXdirection = -pong.ballXdirection;
            newX = newX + pong.ballXdirection;
        }
        if (newY < 0) {
            pong.ballYdirection = Math.abs(pong.ballYdirection);
            newY = newY + pong.ballYdirection;
        }
        // The bottom wall counts as losing the ball: the direction is reversed, lostBall is called
        // and null returned, so no position is used.
        if (newY > (pong.playDim.getHeight() - pong.ballShape.getBounds().height)) {
            pong.ballYdirection = -pong.ballYdirection;
            newY = newY + pong.ballYdirection;
            pong.lostBall();
            return null;
        }
        return(new int[] { newX, newY });
    }

    /**
     * Handles at most one brick per call, returning true on the first active brick whose bounds
     * meet the ball's bounds.
     */
    boolean checkBrickCollision() {
            boolean clean = true;
            for (int y = 0; y < pong.bricksY; y++) {
                for (int x = 0; x < pong.bricksX; x++) {
                    if (pong.brickShapes[x][y] != null && pong.bricksActive[x][y] &&
                        pong.brickShapes[x][y].getBounds().intersects(pong.ballShape.getBounds())) {

                        // Each touch counts a hit. Reaching the required count kills the brick;
                        // otherwise it flashes with 50 per remaining hit, e.g. 3 required and 1
                        // taken gives 100.
                        pong.brickHits[x][y]++;
                        if (pong.brickHits[x][y] >= pong.brickReqHits[x][y]) {
                            pong.brickDead(x, y);
                            pong.bricksActive[x][y] = false;
                            pong.nukedBricks++;
                            pong.repaint(pong.brickShapes[x][y].getBounds().x,
                                    pong.brickShapes[x][y].getBounds().y,
                                    pong.brickShapes[x][y].getBounds().width,
                                    pong.brickShapes[x][y].getBounds().height);
                            // Score counts this hit: a brick needing 2 hits scores (2+1)*100 = 300
                            // when it dies.
                            pong.incrementScore((pong.brickHits[x][y] + 1)*100);
                        }
                        else {
                            pong.brickHit(x, y);
                            pong.flashBrick(x, y, (pong.brickReqHits[x][y] - pong.brickHits[x][y])*50);
                            pong.repaint(pong.brickShapes[x][y].getBounds().x,
                                    pong.brickShapes[x][y].getBounds().y,
                                    pong.brickShapes[x][y].getBounds().width,
                                    pong.brickShapes[x][y].getBounds().height);
                        }
                        
                        final Rectangle2D isect = pong.brickShapes[x][y].getBounds().createIntersection(
                                 pong.ballShape.getBounds2D());
                        // The overlap's shape picks the bounce. Narrower than tall means a side
                        // hit and flips X, or Y when X is 0; otherwise Y flips.
                        if (isect.getWidth() < isect.getHeight()) {
                            if (pong.ballXdirection != 0) {
                                pong.ballXdirection  = inv(pong.ballXdirection);
                            }
                            else {
                                pong.ballYdirection = inv(pong.ballYdirection);
                            }
                        }
                        else {
                            pong.ballYdirection = inv(pong.ballYdirection);
                        }
                        // Revealed on the first touch even if the brick survives, then cleared so
                        // later touches cannot release it again.
                        if (pong.bonuses[x][y] != null) {
                            pong.revealBonus(pong.bonuses[x][y], pong.brickShapes[x][y].getBounds().x,
                                    pong.brickShapes[x][y].getBounds().y);
                            pong.bonuses[x][y] = null;
                        }
                        Debug.trace("brick coll " + x + ":" + y + " @ " + isect.toString() + ", " +
                                (pong.totalBricks - pong.nukedBricks) + " to go");
                        clean = false;
                        if (pong.nukedBricks == pong.totalBricks) {
                            Debug.trace("******************* level " + pong.currentLevelNo + " completed.");
                            pong.levelComplete();
                        }
                        return true;
                    }
                }
            }
            return false;
    }
   /**
    * Negates a nonzero value, e.g. 4 to -4 and -4 to 4; 0 stays 0.
    */
   protected int inv(int i) {
       if (i == 0) return i;
       return(i > 0 ? -i : Math.abs(i));
   }

    /**
     * Applies only while the ball moves down and overlaps the paddle. X gains up to 5 from the
     * offset off the paddle center and is clamped to baseVelocity in size; Y becomes baseVelocity
     * minus half of X, pointing up.
     */
    boolean checkPaddleCollision() {
        if (pong.ballYdirection > 0 && pong.ballShape.intersects(pong.paddleShape.getBounds2D())) {
            final int baseYvelocity = -pong.baseVelocity;
            final int paddleCenter = pong.paddleShape.getBounds().x + (pong.paddleShape.getBounds().width / 2);
            final int diff = (pong.ballShape.getBounds().x +
                        (pong.ballShape.getBounds().width / 2)) - paddleCenter;
            // Take a paddle at x 0, width 100 (center 50) and a ball at x 80, width 10 (center
            // 85). Then diff is 35, relhit 0.7 and velDiff round(3.5) = 4, so X 2 becomes 6. With
            // baseVelocity 8 there is no clamp, and Y becomes -(8 - 3) = -5.
            float relhit = (float)Math.abs(diff) / (float)(pong.paddleShape.getBounds().width / 2);
            int velDiff = Math.round(relhit*5);
            if (diff < 0) velDiff = -velDiff;
            pong.ballXdirection += velDiff;
            if (Math.abs(pong.ballXdirection) > Math.abs(baseYvelocity)) {
                if (pong.ballXdirection < 0) pong.ballXdirection = baseYvelocity;
                else                    pong.ballXdirection = Math.abs(baseYvelocity);
            }
            pong.ballYdirection = Math.abs(baseYvelocity) - Math.abs((pong.ballXdirection/2));
            Debug.trace(
                "diff: " + diff + ", velDiff: " + velDiff + ", relhit: " + relhit);
            pong.ballYdirection = -pong.ballYdirection;
            return true;
        }
        return false;
    }
    
}
