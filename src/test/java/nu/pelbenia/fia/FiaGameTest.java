/*
 * Exercises the Fia engine through a FiaPanel built afresh for each test, with red to move. Move
 * rules are checked by calling validMove with spots taken from a player's path, and single turns
 * are run by doPlayer with the dice or the remote player replaced. One test lets four computer
 * players play a whole game while it polls the panel. Pieces are put on the board by moving them
 * from -1, the home position the tests read back after a knock-out. Each test ends by clearing the
 * engine's keepRunning flag and restoring System.out.
 */
package nu.pelbenia.fia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A local game through FiaPanel and GameEngine, and the rules of GameEngine.validMove and doPlayer.
 */
public class FiaGameTest {
    /**
     * Captured when the test object is built, before setUp replaces System.out, so tearDown can
     * restore it.
     */
    PrintStream out = System.out;
    FiaPanel panel;
    Player red, yellow;

    @Before
    public void setUp() {
        // the engine traces every candidate spot it looks at
        System.setOut(new PrintStream(new DummyOutputStream()));
        panel = new FiaPanel(false);
        red = panel.redPlayer;
        yellow = panel.yellowPlayer;
        panel.currentPlayer = red;
    }

    @After
    public void tearDown() {
        panel.engine.keepRunning = false;
        System.setOut(out);
    }

    @Test
    public void computerPlayersPlayALocalGameToTheEnd() throws Exception {
        SetupPanel setup = panel.engine.getSetupPanel();
        SetupPanel.PlayerTypeSelector[] selectors = { setup.redPlayerType, setup.yellowPlayerType,
                setup.bluePlayerType, setup.greenPlayerType };
        for (int i = 0; i < selectors.length; i++)
            selectors[i].setSelectedItem("Computer");
        setup.startButton.doClick();
        // Polls every 50 ms for up to a minute; the assertion after the loop then reports a game
        // that did not finish in time.
        long end = System.currentTimeMillis() + 60000;
        while (!"**** GAME OVER ****".equals(panel.messages[0]) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals("**** GAME OVER ****", panel.messages[0]);
        assertNotNull(panel.bronze);
        for (int p = 0; p < 4; p++)
            for (int i = 0; i < 4; i++)
                assertEquals(76, panel.players[p].getPieces()[i].getPosition());

        setup.resetButton.doClick();
        assertEquals(-1, panel.players[0].getPieces()[0].getPosition());
        assertEquals("Human", setup.redPlayerType.getSelectedItem());
    }

    boolean valid(Piece piece, int position, int dice) {
        return panel.engine.validMove(piece, position, dice);
    }

    Piece place(Player player, int piece, int position) {
        // Moves the piece from home, -1, to the given spot and returns it so a test can pass it to
        // valid.
        panel.movePieceFromTo(player.getPlayer(), piece, -1, position);
        return player.getPieces()[piece];
    }

    @Test
    public void aPieceLeavesHomeOnASixOrAOne() {
        Piece piece = red.getPieces()[0];
        int[] path = red.getPath();
        // From home a 6 may go to the start, path[0], or six steps on, while a 1 reaches only the
        // start and path[1] is refused.
        assertTrue(valid(piece, path[0], 6));
        assertTrue(valid(piece, path[6], 6));
        assertTrue(valid(piece, path[0], 1));
        assertFalse(valid(piece, path[1], 1));
        for (int dice = 2; dice <= 5; dice++) {
            assertFalse(valid(piece, path[0], dice));
            assertFalse(valid(piece, path[dice], dice));
        }
        // only the player in turn moves
        assertFalse(valid(yellow.getPieces()[0], yellow.getPath()[0], 6));
    }

    @Test
    public void aPieceMovesByTheDiceAlongItsPath() {
        Piece piece = place(red, 0, 4);
        assertTrue(valid(piece, 9, 5));
        assertFalse(valid(piece, 10, 5));
        // yellow's path runs on past spot 55 to spot 0
        piece = place(yellow, 0, 50);
        panel.currentPlayer = yellow;
        assertTrue(valid(piece, 0, 6));
        assertFalse(valid(piece, 56, 6));
    }

    @Test
    public void ownPiecesBlockTheirSpotAndTheWayThere() {
        Piece piece = place(red, 0, 4);
        place(red, 1, 9);
        assertFalse(valid(piece, 9, 5));
        // A 6 from 4 would pass over the own piece on 9 to reach 10, and that is refused as well.
        assertFalse(valid(piece, 10, 6));
        // the way is yellow's own path: 30 is off it, 5 before its start, 54 on it past 55
        panel.currentPlayer = yellow;
        piece = place(yellow, 0, 10);
        place(yellow, 1, 30);
        assertTrue(valid(piece, 57, 4));
        place(yellow, 2, 5);
        // A move out of home is not blocked by the own piece on 5.
        assertTrue(valid(yellow.getPieces()[3], 14, 6));
        piece = place(yellow, 3, 52);
        panel.movePieceFromTo(yellow.getPlayer(), 1, 30, 54);
        // 52 + 6 = 58 wraps to spot 2 and passes the own piece on 54, so the move is refused.
        assertFalse(valid(piece, 2, 6));
    }

    @Test
    public void theGoalTakesTheExactRollAndAnOvershootBouncesBack() {
        int[] path = red.getPath();
        Piece piece = place(red, 0, path[56]);
        // Index 56 plus 4 is index 60, the goal spot 76; a 3 falls one short of it.
        assertTrue(valid(piece, 76, 4));
        assertFalse(valid(piece, 76, 3));
        // 56 + 6 = 62 is two past the goal: back to 58
        assertTrue(valid(piece, path[58], 6));
        assertFalse(valid(piece, 76, 6));
    }

    @Test
    public void landingOnAnOpponentSendsItHome() {
        Piece runner = place(red, 0, 2);
        Piece victim = place(yellow, 0, 5);
        red.setType(2);
        // every roll is a 3
        panel.engine.setRandom(new Random() {
            public int nextInt(int bound) {
                return 2;
            }
        });
        // With the rolls fixed, red's turn moves the piece 2 + 3 onto yellow's piece at 5.
        panel.engine.doPlayer(red, 0);
        assertEquals(5, runner.getPosition());
        assertEquals(-1, victim.getPosition());
        assertFalse(panel.getSpot(5).containsPiecesOf(yellow));
        assertEquals("Knuff! Yellow's piece goes home.", panel.messages[0]);
    }

    @Test
    public void aRemotePlayersTurnEndsWhenItHasNoMoveAfterASix() {
        red.setType(3);
        // The stub hands out a move out on a 6, then a null move, and a third request fails the
        // test, so the turn must end with the null that follows the six.
        final Move[] moves = { new Move(red.getPieces()[0], null, red.getStart(), 6), null };
        panel.engine.setRemotePlayer(0, new RemotePlayer() {
            int turn = 0;

            public RemoteMove doTurn(int player) {
                if (turn == moves.length)
                    throw new AssertionError("the turn should have ended");
                return new RemoteMove(player, moves[turn++], true);
            }
        });
        panel.engine.doPlayer(red, 0);
        assertEquals(0, red.getPieces()[0].getPosition());
    }
}
