/*
 * Checks the Fia network layer at three levels. The framed object streams and QueuedSender are run
 * on byte buffers, whole sessions run between a Server on a free port and Client windows whose
 * consoles are polled for text, and Game's checksum and copy rules are run on bare Server.Client
 * objects. The session helpers must run in order, connectAnnaAndBert, then joinOneGame, then the
 * start, since each one relies on the server, windows and game id the earlier one stored in the
 * fields. tearDown shuts down any server a test started and puts System.out back.
 */
package nu.pelbenia.fia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StreamCorruptedException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

import nu.pelbenia.io.QueuedSender;

/**
 * The protocol, the server with real clients, and a game's checksum rules.
 */
public class NetworkTest {
    PrintStream out = System.out;
    Server server;

    @After
    public void tearDown() {
        // Only the session tests start a server; the others leave the field null.
        if (server != null)
            server.shutdown();
        System.setOut(out);
    }

    @Test
    public void messagesRoundTripThroughTheQueuedSender() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream output = new FiaOutputStream(bytes);
        QueuedSender sender = new QueuedSender(output);
        sender.start();
        sender.enqueue(new Message(Message.SERVER_INFO, "hello"));
        sender.enqueue(new Message(Message.LIST_GAMES));
        // flush is relied on to have written both queued messages before the buffer is read back.
        sender.flush();

        ObjectInputStream input = new FiaInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // Each message arrives as an int type followed by its contents object.
        Message m = new Message(input.readInt(), input.readObject());
        assertEquals(Message.SERVER_INFO, m.getType());
        assertEquals("hello", m.getContents());
        m = new Message(input.readInt(), input.readObject());
        assertEquals(Message.LIST_GAMES, m.getType());
        assertEquals(null, m.getContents());

        // The buffer is reused for a stream that carries only the standard object stream header,
        // which FiaInputStream's constructor rejects.
        bytes.reset();
        new ObjectOutputStream(bytes).close();
        try {
            new FiaInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            fail("a plain object stream has no FIA header");
        } catch (StreamCorruptedException e) {
            assertEquals("Invalid FIA magic header", e.getMessage());
        }
    }

    @Test
    public void aFailingStreamDoesNotStopDeliveryToTheOthers() throws Exception {
        ObjectOutputStream broken = new ObjectOutputStream(new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("gone");
            }
        }) {
            // Left empty so that the ObjectOutputStream constructor, which writes its header, does
            // not already fail on the throwing stream.
            protected void writeStreamHeader() {
            }
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream good = new FiaOutputStream(bytes);
        QueuedSender sender = new QueuedSender();
        sender.start();
        // Redirected before the failing write so that anything printed about it stays off the
        // console.
        System.setOut(new PrintStream(new DummyOutputStream()));
        // The same message goes to both streams; the first one's IOException must not keep it from
        // reaching the second.
        sender.enqueueAll(new Object[] { broken, good }, new Message(Message.SERVER_INFO, "still here"));
        sender.flush();
        ObjectInputStream input = new FiaInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(Message.SERVER_INFO, input.readInt());
        assertEquals("still here", input.readObject());
    }

    /** A Fia window's panel with its client connected to the test's server. */
    class Window {
        FiaPanel panel = new FiaPanel(false);
        JTextArea console = new JTextArea();
        Client client;

        /**
         * Needs the server field set, since the port is read from its socket. The connect box is
         * ticked before the Client is built, and the constructor returns only once the console
         * shows the server's reply about the nick.
         */
        Window(String nick) throws Exception {
            panel.engine.getSetupPanel().connectBox.setSelected(true);
            client = new Client(nick, "localhost", server.serverSocket.getLocalPort(), console, panel);
            client.start();
            waitFor("** Your nick name is");
        }

        void waitFor(String text) throws InterruptedException {
            // Polls every 20 ms for up to two minutes, then fails with the whole console in the
            // message so that a wrong reply can be seen.
            long end = System.currentTimeMillis() + 120000;
            while (console.getText().indexOf(text) == -1 && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertTrue("console should say " + text + " but has:\n" + console.getText(),
                       console.getText().indexOf(text) != -1);
        }
    }

    Window anna, bert;
    /**
     * Id of the game that joinOneGame joined.
     */
    int id;

    /** The test's server, with anna connected and bert, who also asked for "anna", as _anna. */
    void connectAnnaAndBert() throws Exception {
        System.setOut(new PrintStream(new DummyOutputStream()));
        // Port 0 lets the system pick a free port, which Window reads back from serverSocket.
        server = new Server(0);
        server.start();
        anna = new Window("anna");
        // bert asks for the nick anna as well, and the server gives him _anna instead.
        bert = new Window("anna");
        bert.waitFor("your nick name is now _anna");
    }

    /** anna and bert chat, join one game and start it. */
    void startAGame(boolean autoPilot) throws Exception {
        connectAnnaAndBert();

        anna.client.doCommand("/NICK bo");
        // bert's console names anna by the id her client got from the server.
        bert.waitFor("anna (id " + anna.client.serverClient.getId() + ") has changed their nick name to bo");
        bert.client.doCommand("hello all");
        anna.waitFor("<_anna> hello all");

        joinOneGame();
        anna.client.doCommand("/LIST");
        // The game has four slots, two of them still empty.
        anna.waitFor("Game " + id + ": inactive: bo*, _anna, [empty slot], [empty slot]");

        // Set before /START: true lets both boards play their own moves, while false leaves them
        // waiting for a move by hand.
        anna.panel.autoPilot = bert.panel.autoPilot = autoPilot;
        anna.client.doCommand("/START");
        // anna, who joined first, is red and bert is yellow.
        anna.waitFor("You are color RED");
        bert.waitFor("You are color YELLOW");
    }

    /** anna joins the first open game, and bert the same. */
    void joinOneGame() throws Exception {
        // With no id, /JOIN takes the first open game; its id is then read from anna's client.
        anna.client.doCommand("/JOIN");
        anna.waitFor("** You have joined game");
        id = anna.client.inGame.getId();
        bert.client.doCommand("/JOIN " + id);
        bert.waitFor("\tslot 1: _anna (you)");
    }

    /**
     * Both consoles announce game id finished, and each board saw the other's moves: both end
     * with all pieces of both in the goal.
     */
    void bothBoardsPlayTheGameToItsEnd() throws Exception {
        anna.waitFor("*** Game " + id + " has been finished. Winner was ");
        bert.waitFor("*** Game " + id + " has been finished. Winner was ");
        // Only players 0 and 1 are checked, the two that anna and bert play.
        for (int p = 0; p < 2; p++)
            for (int i = 0; i < 4; i++) {
                assertEquals(76, anna.panel.players[p].getPieces()[i].getRealPosition());
                assertEquals(76, bert.panel.players[p].getPieces()[i].getRealPosition());
            }
    }

    @Test
    public void twoClientsJoinStartAndPlayAGameThroughTheServer() throws Exception {
        startAGame(true);
        bothBoardsPlayTheGameToItsEnd();
    }

    @Test
    public void aClientThatPartsARunningGameJoinsAgainAndPlaysTheNextToItsEnd() throws Exception {
        startAGame(true);
        long end = System.currentTimeMillis() + 30000;
        // Waits until anna's engine has counted ten turns, so the game is well under way when both
        // leave.
        while (anna.panel.engine.turnCount < 10 && System.currentTimeMillis() < end)
            Thread.sleep(10);
        anna.client.doCommand("/PART");
        anna.waitFor("** You have left game " + id);
        bert.client.doCommand("/PART");
        bert.waitFor("** You have left game " + id);
        // both boards' games stop
        for (Window w : new Window[] { anna, bert }) {
            end = System.currentTimeMillis() + 30000;
            while (!"[game engine in sleep mode]".equals(w.panel.messages[0]) && System.currentTimeMillis() < end)
                Thread.sleep(10);
            assertEquals("[game engine in sleep mode]", w.panel.messages[0]);
            // Cleared so that later waits, such as joinOneGame's "** You have joined game", cannot
            // match text from the first game, and so that the checks for "Bad move" and "mismatch"
            // see only the second game.
            w.console.setText("");
        }
        joinOneGame();
        // The autoPilot flags set by startAGame still hold, so the second game plays itself too.
        anna.client.doCommand("/START");
        bothBoardsPlayTheGameToItsEnd();
        assertEquals(-1, anna.console.getText().indexOf("Bad move"));
        assertEquals(-1, anna.console.getText().indexOf("mismatch"));
    }

    @Test
    public void twoMovesOfOnePlayerReadBeforeTheBoardTakesThemAreTakenInOrder() throws Exception {
        System.setOut(new PrintStream(new DummyOutputStream()));
        FiaPanel panel = new FiaPanel(false);
        // This Client is never started; it serves only as red's remote player, and its messages
        // are handed in by calling serverMessage directly.
        Client client = new Client("anna", "localhost", 0, new JTextArea(), panel);
        Player red = panel.redPlayer;
        red.setType(3);
        panel.engine.setRemotePlayer(0, client);
        panel.currentPlayer = red;
        // out on a 6, then on by 4
        client.serverMessage(new Message(20, Arrays.asList(0, new IMove(0, 0, -1, 0, 6), null, false)));
        client.serverMessage(new Message(20, Arrays.asList(0, new IMove(0, 0, 0, 4, 4), null, false)));
        // Both moves are queued before the turn starts, and doPlayer must take them in arrival
        // order to end on spot 4.
        panel.engine.doPlayer(red, 0);
        // Cleared by hand, since tearDown does not touch this panel.
        panel.engine.keepRunning = false;
        assertEquals(4, red.getPieces()[0].getRealPosition());
    }

    @Test
    public void aThirdClientWatchesTheRunningGame() throws Exception {
        startAGame(false);
        // With moves left to hand, the game stops at a player's turn, so carl's board can be
        // compared with anna's while nothing moves.
        waitUntilAPlayerIsToMoveByHand();
        Window carl = new Window("carl");
        carl.client.doCommand("/WATCH " + id);
        carl.waitFor("_anna is color YELLOW");
        // the board is set up once the engine runs
        long end = System.currentTimeMillis() + 30000;
        while (carl.panel.currentPlayer == null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        for (int p = 0; p < 4; p++)
            for (int i = 0; i < 4; i++)
                assertEquals(anna.panel.players[p].getPieces()[i].getRealPosition(),
                             carl.panel.players[p].getPieces()[i].getRealPosition());
        assertEquals(anna.panel.currentPlayer.getPlayer(), carl.panel.currentPlayer.getPlayer());

        bert.client.doCommand("/PART");
        bert.waitFor("** You have left game " + id);
    }

    @Test
    public void aWatchOfAGameNotYetStartedLeavesItsPlayersConnected() throws Exception {
        connectAnnaAndBert();
        joinOneGame();
        Window carl = new Window("carl");
        carl.client.doCommand("/WATCH " + id);
        carl.waitFor("Pending watch: waiting for game state information...");
        anna.client.doCommand("/START");
        anna.waitFor("You are color RED");
        bert.waitFor("You are color YELLOW");
        // carl leaves with his watch still pending; the next watcher is still shown the game
        carl.client.socket.close();
        waitUntilAPlayerIsToMoveByHand();
        Window dora = new Window("dora");
        dora.client.doCommand("/WATCH " + id);
        dora.waitFor("_anna is color YELLOW");
    }

    /** The game stands still once a player is to move by hand. */
    void waitUntilAPlayerIsToMoveByHand() throws InterruptedException {
        // Returns after 30 seconds even if no one is waiting; the test's later waits then fail
        // instead.
        long end = System.currentTimeMillis() + 30000;
        while (!isWaitingForAMove(anna) && !isWaitingForAMove(bert) && System.currentTimeMillis() < end)
            Thread.sleep(20);
    }

    boolean isWaitingForAMove(Window w) {
        // messages[0] may be null, so it is checked before the search.
        return w.panel.messages[0] != null && w.panel.messages[0].indexOf("please make your move") != -1;
    }

    @Test
    public void mistakesAreAnsweredInTheConsole() throws Exception {
        System.setOut(new PrintStream(new DummyOutputStream()));
        server = new Server(0);
        server.start();
        Window cecil = new Window("cecil");
        cecil.client.doCommand("/JOIN 99");
        cecil.waitFor("** Failed to join game: No game with id 99");
        cecil.client.doCommand("/START");
        // /START outside a game draws an error from the server, while /PART gets a reply that
        // starts with "**".
        cecil.waitFor("Error message from server: You're not in a game.");
        cecil.client.doCommand("/PART");
        cecil.waitFor("** You're not in a game.");
        cecil.client.doCommand("/JOIN x");
        cecil.waitFor("** Error: game ID is not an integer");
        // a game with a password takes only those who give it
        cecil.client.doCommand("/JOIN");
        cecil.waitFor("** You have joined game");
        int game = cecil.client.inGame.getId();
        // The password is set straight on the server's Game object, and a join must then give it
        // after the game id.
        server.getGame(game).setPassword("secret");
        Window dora = new Window("dora");
        dora.client.doCommand("/JOIN " + game);
        dora.waitFor("** Failed to join game: Invalid password");
        dora.client.doCommand("/JOIN " + game + " secret");
        dora.waitFor("** You have joined game " + game);
    }

    @Test
    public void aGameTakesOneMatchingChecksumFromEachClientWhenAsked() throws Exception {
        System.setOut(new PrintStream(new DummyOutputStream()));
        Server.Client a = new Server.Client(), b = new Server.Client();
        a.address = b.address = InetAddress.getLoopbackAddress();
        Game game = new Game(1, a, MessageDigest.getInstance("MD5"));
        game.addClient(a);
        game.addClient(b);
        Checksum ck = new Checksum(new byte[] { 1, 2 });
        try {
            // Refused while the game has not asked for checksums, since pendingChecksums starts
            // false.
            game.setChecksum(a, ck);
            fail("no checksums asked for");
        } catch (BadClientException e) {
        }
        game.pendingChecksums = true;
        game.setChecksum(a, ck);
        try {
            // Each client may send only one checksum per round.
            game.setChecksum(a, ck);
            fail("a second checksum from one client");
        } catch (BadClientException e) {
        }
        try {
            // b's bytes differ from a's in the second byte, so the checksum is refused.
            game.setChecksum(b, new Checksum(new byte[] { 1, 3 }));
            fail("a checksum that differs");
        } catch (BadClientException e) {
        }
        // Checksums compare by their bytes: a new Checksum with a's values is accepted, and once
        // both clients have sent one, the pending flag clears.
        game.setChecksum(b, new Checksum(new byte[] { 1, 2 }));
        assertEquals(false, game.pendingChecksums);
    }

    @Test
    public void aGameIsCopiedWithAFinishedPlayerWhoHasLeft() throws Exception {
        Server.Client a = new Server.Client(), b = new Server.Client();
        Game game = new Game(1, a, MessageDigest.getInstance("MD5"));
        game.addClient(a);
        game.addClient(b);
        // Finishing and then leaving must not drop a from the finish list of a clone.
        game.setAndCheckFinished(0);
        game.removeClient(a);
        assertEquals(Arrays.asList(a), ((Game) game.clone()).getFinishList());
    }
}
