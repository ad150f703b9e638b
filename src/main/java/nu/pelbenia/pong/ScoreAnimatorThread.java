/*
 * Runs as a minimum-priority daemon thread, so it never keeps the program alive on its own.
 * Roughly once a second it rerolls the panel's auto-pilot slack when auto-pilot is on. It then
 * walks the displayed score toward the real one, repainting the status after each step.
 */
package nu.pelbenia.pong;

import java.util.Random;

import nu.pelbenia.mm.Debug;

/**
 * This thread is responsible for animating the score display.
 * <p>
 *  
 * Also triggers auto-pilot waggling ;)
 * 
 */


class ScoreAnimatorThread extends Thread {
  
  PongPanel pong;
  Random random = new Random();
  int delta = 10;
  
  public ScoreAnimatorThread(PongPanel pong) {
    
    this.pong = pong;
    setName("ScoreUpdater");
    setPriority(Thread.MIN_PRIORITY);
    setDaemon(true);
    
  }

  public void run() {
    try {
      while (true) {
        if (pong.autoPilot) {
          // The slack falls in the range -50 to 49.
          pong.autoPilotSlack = random.nextInt(100) - 50;
          Debug.trace("auto pilot slack: " + pong.autoPilotSlack);
        }
        try {
          if (pong.realScore != pong.displayScore) {
            // Steps shrink as the gap closes. Going from 0 to 1250, the display shows 1000, 1100,
            // 1200, 1210 through 1240, then 1241 through 1249, and the assignment after the loops
            // sets 1250.
            adjustDelta();
            while (pong.realScore > pong.displayScore + delta) {
              pong.displayScore += delta;
              pong.repaintStatus();
              adjustDelta();
              Thread.sleep(10);
            }
            while (pong.realScore < pong.displayScore - delta) {
              pong.displayScore -= delta;
              pong.repaintStatus();
              adjustDelta();
              Thread.sleep(10);
            }
            pong.displayScore = pong.realScore;
            pong.repaintStatus();
          }
          // An interrupt only cuts this sleep short, and the loop carries on. Any other exception
          // ends the thread after it is reported.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
      }
    } catch (Exception e) {
      PongPanel.handleException("Animation thread exception", "An exception occured in a game thread.", e, true);
    }
  }
  
  void adjustDelta() {
    int sDelta = Math.abs(pong.realScore - pong.displayScore);
    if (sDelta <= 10) delta = 1;
    else if (sDelta <= 100) delta = 10;
    else if (sDelta <= 1000) delta = 100;
    else delta = 1000;    
  }  
}
