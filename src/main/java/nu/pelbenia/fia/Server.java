/*
 * Runs a TCP server for a multiplayer board game that matches connected clients into games and
 * relays their messages. The Accepter thread accepts sockets and newClient wraps each one in a
 * Client and starts a ClientReader thread. That thread reads an int type and an object per message
 * and hands them to clientMessage, which changes the shared lists clients, games, pendingWatchers
 * and lastClientDices, each guarded by synchronizing on itself. All outgoing messages go through
 * one QueuedSender into each client's object stream. Clients report their own state changes back
 * through Observer.update, and a timer thread and a shutdown hook also send to clients. The
 * constructor binds the port and starts the helper threads, and start() must then be called to
 * begin accepting.
 */
package nu.pelbenia.fia;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import nu.pelbenia.io.QueuedSender;
import nu.pelbenia.io.SpyInputStream;
import nu.pelbenia.io.SpyOutputStream;

/**
 * The server for the FIA network game.
 */
public class Server implements Observer {
    /**
     * Cache of boxed Integers for 0..9999, filled by the static block and handed out by integer()
     * so that common ids, indexes and dice totals reuse one object.
     */
    private final static Integer[] ints = new Integer[10000];
    /**
     * Set once when the class loads; log lines print milliseconds since this moment, and WELCOME
     * sends it to each client next to the current time.
     */
    private final static long initTime;
    static int defaultPort = 16366;
    /**
     * Next game id, post-incremented in newGame, so the first game gets id 1 and later ones 2, 3
     * and so on.
     */
    int gameCount = 1;
    ServerSocket serverSocket;
    Accepter accepter;
    Object gameLock = new Object();
    /**
     * Every connected Client, including ones that have not finished CLIENT_HELLO; all iteration
     * and changes lock this list.
     */
    Collection clients = new LinkedList();
    Collection games = new LinkedList();
    /**
     * GameWatch entries whose watcher still waits for a GAME_STATE reply from a player of the
     * watched game.
     */
    List pendingWatchers = new LinkedList();
    Random random = new Random();
    /**
     * Maps a client id to the last roll the server made for that client inside a game; the
     * client's next GAME_MOVE removes the entry and checks its claimed roll against it.
     */
    Map lastClientDices = new HashMap();
    /**
     * MD5 digest handed to each new Game as its starting dice digest.
     */
    MessageDigest emptyMd;
    Date serverStart;
    /**
     * One send queue shared by all clients, so socket writes happen on the sender's thread rather
     * than on reader threads.
     */
    QueuedSender sender = null;
    int port;

    static {
        for (int i = 0; i < ints.length; i++) {
            ints[i] = new Integer(i);
        }

        // Taken after the cache is filled, as the zero point for log times.
        initTime = System.currentTimeMillis();
    }

    /**
     * Constructor for Server.
     */
    public Server() throws IOException {
        this(defaultPort);
    }

    /**
     * Constructor for Server.
     */
    public Server(int port) throws IOException {
        this.port = port;
        // Binding happens here, so a port already in use fails the constructor with an IOException
        // before any thread is started; the Accepter is created but not started until start().
        serverSocket = new ServerSocket(port);
        accepter = new Accepter(this);
        sender = new QueuedSender();
        sender.start();

        try {
            // The Java platform requires every implementation to provide MD5, so the catch turns
            // an unexpected failure into an unchecked exception.
            emptyMd = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.toString());
        }

        // start checksum request thread
        Thread checksumRequester = new Thread() {
                // Loops until the thread dies, asking the players of every active game for a game
                // checksum at random intervals.
                public void run() {
                    setName("ChecksumRequester");
                    boolean running = true;

                    while (running) {
                        // sleep between 60 and 90 seconds
                        try {
                            // nextInt(30) yields 0..29, so the pause is 60 to 89 seconds; for
                            // example 15 gives (15 + 60) * 1000 = 75000 ms.
                            Thread.sleep((random.nextInt(30) + 60) * 1000);
                        } catch (InterruptedException e) {
                            // An interrupt ends this thread by throwing an Error out of run.
                            throw new InternalError(
                                "interrupted during sleep blah blah");
                        }

                        // Streams are collected while holding the clients lock and queued only
                        // after it is released, so the lock is not held during enqueueing.
                        List outputs = new LinkedList();

                        synchronized (clients) {
                            for (Iterator it = clients.iterator();
                                    it.hasNext();) {
                                Client client = (Client) it.next();

                                // Only clients in a started game are asked; a game with several
                                // players has its flag set and its checksums cleared once for each
                                // of them in this pass.
                                if ((client.getGame() != null) &&
                                        client.getGame().isActive()) {
                                    client.getGame().pendingChecksums = true;
                                    client.getGame().clearChecksums();
                                    outputs.add(client.output);
                                }
                            }
                        }

                        // The same CHECKSUM request is queued once for every collected stream.
                        sender.enqueueAll(outputs.toArray(),
                            new Message(Message.CHECKSUM));
                    }
                }
            };
        checksumRequester.start();

        // notify clients if the server dies
        Runtime.getRuntime().addShutdownHook(new Thread() {
                // Runs when the JVM exits so connected clients get a final notice.
                public void run() {
                    setName("FiaShutdownHook");
                    shutdown();
                }
            });
    }

    /**
     * Run the Server.
     *
     */
    public static void main(String[] args) throws Throwable {
        new Server().start();
    }

    /**
     * Activate the server.
     *
     */
    public void start() {
        // Accepting begins only here; serverStart records when the server went live.
        accepter.start();
        System.out.println("FIA Server v0.1 started.");
        serverStart = new Date();
    }

    /**
     * Expects a non-negative value: anything above 9999 is boxed freshly, while a negative value
     * reaches the array lookup and throws ArrayIndexOutOfBoundsException.
     */
    private static final Integer integer(int i) {
        if (i > ints.length - 1) {
            return new Integer(i);
        } else {
            return ints[i];
        }
    }

    /**
     * Flushes queued output first, then for each client queues a notice and flushes again before
     * closing its socket, so the notice is written before the connection drops.
     */
    void shutdown() {
        error("*** server shutdown.");

        try {
            sender.flush();

            synchronized (clients) {
                for (Iterator it = clients.iterator(); it.hasNext();) {
                    Client client = (Client) it.next();

                    try {
                        client.send(new Message(Message.SERVER_INFO,
                                "The server is shutting down NOW."));
                        sender.flush();

                        // Clients made by the no-argument constructor have no socket.
                        if (client.socket != null) {
                            client.socket.close();
                        }
                    } catch (Exception e) {
                        error("Exception: " + e);
                    }
                }
            }

            // run is cleared before the server socket closes, so the accept that the close
            // interrupts leads the Accepter loop to exit instead of accepting again.
            accepter.run = false;
            serverSocket.close();
        } catch (Exception e) {
            error("Exception during shutdown: " + e);
        }
    }

    /**
     * Called on the Accepter thread; the Client constructor opens the output stream and its data
     * file before the next accept runs.
     */
    public void newClient(Socket socket) throws IOException {
        Client client = new Client(socket, sender);
        // The observer is registered before the reader starts, so the state changes made by the
        // first CLIENT_HELLO already reach update.
        client.addObserver(this);

        ClientReader reader = new ClientReader(this, client);

        trace("new client: " + client);

        // Added before the reader starts, so the greeting's client count and any broadcast include
        // this client.
        synchronized (clients) {
            clients.add(client);
        }

        reader.start();
    }

    /**
     * Handle notifications from clients.
     * The client will notify observers when nick, game or login state changes.
     *
     */
    public void update(Observable client, Object arg) {
        // Observable.notifyObservers only calls this after setChanged, so it runs just for real
        // state changes or for a pending changed flag.
        if (client instanceof Client) {
            Client cl = (Client) client;

            // Only clients that completed CLIENT_HELLO are announced; the clone sends a snapshot
            // of the client's fields rather than the live object.
            if (cl.ok()) {
                try {
                    broadcast(new Message(Message.CLIENT_UPDATE, cl.clone()));
                } catch (CloneNotSupportedException e) {
                    throw new InternalError();
                } catch (IOException e) {
                    throw new RuntimeException(e.toString());
                }
            }
        }
    }

    /**
     * Called once by the reader thread as it exits; removing the client first keeps the broadcasts
     * below from being queued to its closed socket.
     */
    public void clientDisconnected(Client client) throws IOException {
        trace("lost client: " + client);

        synchronized (clients) {
            clients.remove(client);
        }

        // Leaving the game also deletes the game when this was its last player.
        if (client.getGame() != null) {
            removeFromGame(client, client.getGame());
        }

        // The client is also dropped as a watcher of every game.
        synchronized (games) {
            for (Iterator it = games.iterator(); it.hasNext();) {
                ((Game) it.next()).removeWatcher(client);
            }
        }

        // Only clients that had logged in were announced, so only they are announced as gone.
        if (client.ok()) {
            broadcast(new Message(Message.CLIENT_LOGOUT, client));
        }
    }

    /**
     * Runs on the sending client's reader thread, so calls for different clients run at the same
     * time and rely on the locks on the shared lists.
     */
    public void clientMessage(Client client, Message msg) throws IOException {
        trace("RCV <" + client.getId() + ">: " + msg);
        // Marks the client changed without notifying, so the next notifying setter calls update
        // even if its own value is unchanged.
        client.setLastActive(System.currentTimeMillis());

        Game game = client.getGame();
        Object contents = msg.getContents();
        Iterator coll = null;

        // For collection contents the cases below read values with coll.next() in a fixed order
        // that the client must follow.
        if (msg.getContents() instanceof Collection) {
            coll = ((Collection) contents).iterator();
        }

        Integer game_id = null;
        String g_password = null;
        Object response = null;

        switch (msg.getType()) {
        // Login or re-login: takes the requested nick, makes it unique, then sends the client its
        // data and announces it.
        case Message.CLIENT_HELLO:
            String requestNick = (String) contents;

            if (requestNick != null) {
                // use only the part before the first colon
                StringTokenizer st = new StringTokenizer(requestNick, ":",
                        true);
                // With delimiters returned, "bob:x" yields "bob", ":x" yields ":" which is
                // rejected, and an empty string yields no token, so the existing hex nick is kept
                // in the last two cases.
                String reqNick = st.hasMoreTokens() ? st.nextToken() : null;

                if (((reqNick != null) && !reqNick.equals(":") &&
                        (reqNick != null)) && !reqNick.equals("")) {
                    client.setNickName(reqNick);
                }
            }

            boolean nickChanged = false;
            String oldNick = client.getNickName();

            synchronized (clients) {
                boolean occupied = false;

                // Prefixes an underscore and rescans from the start until no other client has the
                // nick; "bob" taken becomes "_bob", and if that is also taken, "__bob".
                do {
                    occupied = false;

                    for (Iterator it = clients.iterator();
                            !occupied && it.hasNext();) {
                        Client c = (Client) it.next();

                        // Ids are compared rather than objects so that the client does not clash
                        // with itself.
                        if ((c.getId() != client.getId()) &&
                                c.getNickName().equals(
                                    client.getNickName())) {
                            occupied = true;
                            nickChanged = true;
                            client.setNickName("_" + client.getNickName());
                        }
                    }
                } while (occupied);
            }

            if (nickChanged) {
                trace("nick auto-changed from " + oldNick + " to " +
                    client.getNickName());
                client.send(new Message(Message.SERVER_INFO,
                        "Supplied nick name was occupied, your nick name " +
                        "is now " + client.getNickName()));
            }

            try {
                // send the client its own data
                client.send(new Message(Message.CLIENTID,
                        client.clone()));

                // The WELCOME payload is [current server time, initTime] in milliseconds.
                List timeinfo = new LinkedList();
                timeinfo.add(new Long(System.currentTimeMillis()));
                timeinfo.add(new Long(initTime));
                client.send(new Message(Message.WELCOME, timeinfo));

                // The client gets its own data as CLIENTID while every other connected client gets
                // NEW_CLIENT.
                broadcastExcept(client,
                    new Message(Message.NEW_CLIENT, client.clone()));

                // Comes last; on the first login the flag change notifies update, which broadcasts
                // CLIENT_UPDATE to everyone, this client included.
                client.setOK(true);
            } catch (CloneNotSupportedException e) {
                throw new InternalError();
            }

            break;

        // Chat: the text is wrapped with a snapshot of the sender and sent to every connected
        // client, the sender included.
        case Message.CLIENT_BROADCAST:
            try {
                broadcast(new Message(Message.CLIENT_BROADCAST,
                        new SayMessage((Client) client.clone(),
                            (String) contents)));
            } catch (CloneNotSupportedException e) {
                throw new InternalError();
            }

            break;
        // The new nick is applied and broadcast as [client id, old nick, new nick]; setNickName
        // also notifies update, which sends CLIENT_UPDATE for a logged-in client.
        case Message.NICK_CHANGE:
            String newNick = (String) contents;
            trace("Changing nick of " + client + " to " + newNick);

            String old = client.getNickName();
            client.setNickName(newNick);
            trace("New client data: " + client);

            List tuple = new LinkedList();
            tuple.add(integer(client.getId()));
            tuple.add(old);
            tuple.add(newNick);
            broadcast(new Message(Message.NICK_CHANGE, tuple));

            break;
        // Contents are a game id, or null to join any open game; the password variant sends a
        // collection [game id, password].
        case Message.JOIN_GAME:
        case Message.JOIN_GAME_PASSWORD:
            if (msg.getType() == Message.JOIN_GAME_PASSWORD) {
                game_id = (Integer) coll.next();
                g_password = (String) coll.next();
            }

            // For plain JOIN_GAME the whole contents is the id, possibly null.
            if (game_id == null) {
                game_id = (Integer) contents;
            }

            // A client may be in only one game at a time.
            if (client.getGame() != null) {
                client.send(new Message(Message.GAME_JOIN_FAILED,
                        "You must leave the game you are currently in " +
                        "first."));

                return;
            }

            // Holding the games lock makes finding or creating a game and joining it one step with
            // respect to other code that locks the list.
            synchronized (games) {
                Game joinGame = null;

                // Auto-match picks the first game in list order that is not started, not full, not
                // hidden and has no password; if none exists, a new game is created and added.
                if (game_id == null) {
                    Game currentGame = null;

                    for (Iterator it = games.iterator();
                            (currentGame == null) && it.hasNext();) {
                        Game g = (Game) it.next();

                        if (!g.isActive() && (g.clientCount() != Game.MAX_CLIENTS) &&
                                !g.isHidden() && !g.hasPassword()) {
                            currentGame = g;
                        }
                    }

                    if (currentGame == null) {
                        currentGame = newGame(client);
                        games.add(currentGame);
                    }

                    joinGame = currentGame;
                } else {
                    // getGame also locks games, which is allowed because the same thread already
                    // holds that monitor.
                    Game currentGame = getGame(game_id);

                    if (currentGame == null) {
                        client.send(new Message(Message.GAME_JOIN_FAILED,
                                "No game with id " + game_id));

                        return;
                    }

                    if (currentGame.isActive()) {
                        client.send(new Message(Message.GAME_JOIN_FAILED,
                                "Game " + game_id +
                                " has already been started."));

                        return;
                    }

                    joinGame = currentGame;
                }

                if (joinGame == null) {
                    client.send(new Message(Message.GAME_JOIN_FAILED,
                            "unknown error"));

                    return;
                }

                // The password is checked only for games that have one; a password sent for an
                // open game is ignored.
                if (joinGame.hasPassword()) {
                    if ((g_password == null) ||
                            !joinGame.checkPassword(g_password)) {
                        client.send(new Message(Message.GAME_JOIN_FAILED,
                                "Invalid password"));

                        return;
                    }
                }

                if (!joinGame.getClients().contains(client)) {
                    joinGame.addClient(client);
                    client.setGame(joinGame);

                    List gameInfo = new LinkedList();

                    try {
                        gameInfo.add(client.clone());
                        gameInfo.add(joinGame.clone());
                    } catch (CloneNotSupportedException e) {
                        throw new InternalError();
                    }

                    // Every connected client gets GAME_JOINED with [client snapshot, game
                    // snapshot]; setGame has already notified update for the change.
                    broadcast(new Message(Message.GAME_JOINED, gameInfo));
                } else {
                    client.send(new Message(Message.GAME_JOIN_FAILED,
                            "You are already in that game."));

                    return;
                }
            }

            break;
        // Lists snapshots of all games except hidden ones.
        case Message.LIST_GAMES:

            Collection clone = new LinkedList();

            synchronized (games) {
                for (Iterator it = games.iterator(); it.hasNext();) {
                    try {
                        Game g = (Game) it.next();

                        if (!g.isHidden()) {
                            clone.add(g.clone());
                        }
                    } catch (CloneNotSupportedException e) {
                        throw new InternalError(e.toString());
                    }
                }
            }

            client.send(new Message(Message.LIST_GAMES, clone));

            break;
        // Contents are the id of the game to leave; the return inside the block releases the games
        // lock.
        case Message.LEAVE_GAME:

            synchronized (games) {
                Game g = getGame((Integer) contents);

                if ((g != null) && g.getClients().contains(client)) {
                    removeFromGame(client, g);
                } else {
                    client.send(new Message(Message.ERROR,
                            "No such game."));
                }

                return;
            }

        // Any player in the game may start it; the code checks only membership and that the game
        // is not yet running.
        case Message.START_GAME:
            Game g;

            if ((g = client.getGame()) == null) {
                client.send(new Message(Message.ERROR,
                        "You're not in a game."));

                return;
            }

            if (g.isActive()) {
                client.send(new Message(Message.ERROR,
                        "Game already started."));

                return;
            }

            g.setActive(true);

            // The START_GAME payload is [index of the first player, copy of the player list].
            List gameStart = new LinkedList();
            gameStart.add(integer(g.getFirstClient()));
            gameStart.add(g.getClientsCopy());

            // A fresh java.util.Random is sent before START_GAME; since Random is Serializable,
            // every receiver gets the same generator state and draws the same sequence.
            broadcast(g, new Message(Message.RANDOM, new Random()));

            broadcast(g, new Message(Message.START_GAME, gameStart));

            break;
        // Contents are [claimed dice Integer, IMove, dice Checksum]; problems are only reported to
        // all clients, and the move is forwarded either way.
        case Message.GAME_MOVE:
            if (game == null) {
                client.send(new Message(Message.ERROR,
                        "You're not in a game."));

                return;
            }

            Integer clientDice = (Integer) coll.next();
            IMove move = (IMove) coll.next();
            Checksum serverMD = (Checksum) coll.next();

            // remove consumes the recorded roll, so each roll backs one move; for example a server
            // roll of 4 followed by a move claiming 5 produces a SERVER_INFO warning.
            synchronized (lastClientDices) {
                Integer dice = (Integer) lastClientDices.remove(integer(
                            client.getId()));

                // not null if previous roll by this client
                if ((move != null) &&
                        ((dice == null) ||
                            (dice.intValue() != move.getDiceRoll())) // bad roll
                 ) {
                    broadcast(new Message(Message.SERVER_INFO,
                            "Bad dice value in move from client " + client +
                            "): expected " +
                            ((dice != null) ? dice.toString() : "none") +
                            ", got " + move.getDiceRoll()));
                }
            }

            // Compares the client's dice digest with the one the game built from server rolls via
            // updateDiceMD.
            if (!game.checkDiceMD(serverMD)) {
                broadcast(new Message(Message.SERVER_INFO,
                        "Dice checksum mismatch from " + client +
                        ", clients may be out of synch"));
            }

            // The move goes to the other players and to the watchers, not back to the mover.
            broadcastExcept(client, game, msg); // copy the move

            break;
        // Defaults to one six-sided die with no modifier; contents [sides, dices, modifier]
        // override these in order.
        case Message.DICE:

            int sides = 6;
            int dices = 1;
            int modifier = 0;

            if (contents != null) {
                try {
                    sides = ((Integer) coll.next()).intValue();
                    dices = ((Integer) coll.next()).intValue();
                    // Missing trailing entries keep their defaults: [8] rolls 1d8, while [8, 2, 3]
                    // rolls two d8 plus 3, giving 5..19.
                    modifier = ((Integer) coll.next()).intValue();
                } catch (NoSuchElementException e) {
                }
            }

            Game rG = client.getGame();

            List rollMsg = new LinkedList();

            int diceRoll = 0;

            for (int i = 0; i < dices; i++) {
                // Each die gives 1..sides; sides must be positive or nextInt throws
                // IllegalArgumentException.
                diceRoll += random.nextInt(sides) + 1;
            }

            diceRoll += modifier;

            // In a game the payload is [player index, total]; outside a game it is just [total].
            if (rG != null) {
                rollMsg.add(integer(rG.getClientIndex(client)));
            }

            rollMsg.add(integer(diceRoll));

            // not in a game, only the sender gets the roll
            if (rG == null) {
                client.send(new Message(Message.DICE, rollMsg));

                return;
            }

            // Folds the roll into the game's dice digest, which GAME_MOVE later compares with the
            // client's checksum.
            rG.updateDiceMD(diceRoll);

            // Recorded for checking the next move; a second roll before a move overwrites the
            // first.
            synchronized (lastClientDices) {
                lastClientDices.put(integer(client.getId()),
                    integer(diceRoll));
            }

            // Players and watchers all see the roll, the roller included.
            broadcast(rG, new Message(Message.DICE, rollMsg));

            break;
        case Message.RPC:

            RpcMessage rpc = (RpcMessage) contents;

            break;
        // Reply to the periodic request; a client without a game causes the NullPointerException
        // that is logged, and a mismatch reported by setChecksum is announced to everyone.
        case Message.CHECKSUM:
            Checksum result = (Checksum) contents;

            try {
                client.getGame().setChecksum(client, result);
            } catch (NullPointerException npe) {
                error("Attempt to set checksum for non-existant " +
                    "game, client: " + client);
            } catch (BadClientException bce) {
                broadcast(new Message(Message.SERVER_INFO,
                        "Game checksum mismatch from " + client +
                        ", clients may be out of synch"));
            }

            break;
        // Starting a watch asks the game's players for their state; the watcher is only added when
        // a GAME_STATE reply arrives.
        case Message.WATCH:
            game_id = (Integer) contents;

            if (game_id == null) {
                client.send(new Message(Message.ERROR,
                        "You must specify a game ID"));

                return;
            }

            g = getGame(game_id);

            if (g == null) {
                client.send(new Message(Message.ERROR,
                        "No such game ID"));

                return;
            }

            // The watch stores ids, not references, so the GAME_STATE handler looks both up again
            // and can tell if either has gone.
            GameWatch watch = new GameWatch(client.getId(), g.getId());

            synchronized (pendingWatchers) {
                pendingWatchers.add(watch);
            }

            // The state request goes to players only, not to existing watchers.
            broadcastPlayers(g, new Message(Message.GAME_STATE));

            client.send(new Message(Message.WATCH, watch));
            client.send(new Message(Message.SERVER_INFO,
                    "Pending watch: waiting for game state information..."));

            break;
        // Contents are a game id; the client is removed from that game's watchers.
        case Message.UNWATCH:

            game_id = (Integer) contents;

            if (game_id == null) {
                client.send(new Message(Message.ERROR,
                        "You must specify a game ID"));

                return;
            }

            g = getGame(game_id);

            if (g == null) {
                client.send(new Message(Message.ERROR,
                        "No such game ID"));

                return;
            }

            g.removeWatcher(client);
            client.send(new Message(Message.SERVER_INFO,
                    "You are now watching game " + game_id));

            break;
        // Marks the sender's index as finished; when setAndCheckFinished returns true, all clients
        // get [game id, finish list entries] and the game is set inactive, so START_GAME can run
        // it again.
        case Message.GAME_FINISH:
            if ((game != null) &&
                    game.setAndCheckFinished(game.getClientIndex(client))) {
                List finishMessage = new LinkedList();
                finishMessage.add(integer(game.getId()));
                finishMessage.addAll(game.getFinishList());
                broadcast(new Message(Message.GAME_FINISH, finishMessage));
                game.setActive(false);
            }

            break;
        // A player's reply to a state request; one reply serves every pending watch on that game,
        // and each matched watch is removed.
        case Message.GAME_STATE:

            GameState state = (GameState) contents;

            synchronized (pendingWatchers) {
                for (Iterator it = pendingWatchers.iterator();
                        it.hasNext();) {
                    GameWatch w = (GameWatch) it.next();

                    if (w.getGame() != state.game.getId()) {
                        continue; // not this game
                    }

                    Client cl = getClient(w.getPlayer());
                    Game ga = getGame(w.getGame());

                    // the watcher or the game has gone since the watch
                    if ((cl == null) || (ga == null)) {
                        // Watches whose client or game no longer exists are dropped without
                        // sending anything.
                        it.remove();

                        continue;
                    }

                    // add to watchers and send the state
                    ga.addWatcher(cl);

                    try {
                        // The game field is replaced with a server-side snapshot taken after
                        // addWatcher, so the watcher sees itself listed.
                        state.game = (Game) ga.clone();
                    } catch (CloneNotSupportedException e) {
                        throw new InternalError("Clone blah blah");
                    }

                    cl.send(new Message(Message.GAME_STATE, state));
                    it.remove();
                }
            }

            break;
        default:
            System.out.println("** Unhandled client message: " + msg);
            System.out.println("** From: " + client);

            break;
        }
    }

    /**
     * The snapshot and the player index are taken before removeClient, since the index cannot be
     * looked up once the client is gone.
     */
    void removeFromGame(Client client, Game g)
        throws IOException {
        List msgList = new LinkedList();

        try {
            msgList.add(client.clone());
            msgList.add(integer(g.getId()));
            msgList.add(integer(g.getClientIndex(client)));
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }

        g.removeClient(client);
        client.setGame(null);
        // Every connected client gets LEAVE_GAME with [client snapshot, game id, former index].
        broadcast(new Message(Message.LEAVE_GAME, msgList));

        // A game with no players left is removed from the list and can no longer be found by id.
        if (g.clientCount() == 0) {
            synchronized (games) {
                games.remove(g);
            }
        }
    }

    /**
     * Linear search by id; returns null when no game matches.
     */
    Game getGame(int id) {
        synchronized (games) {
            for (Iterator it = games.iterator(); it.hasNext();) {
                Game cur = (Game) it.next();

                if (cur.getId() == id) {
                    return cur;
                }
            }
        }

        return null;
    }

    /**
     * Linear search by id; returns null when the client has disconnected.
     */
    Client getClient(int id) {
        synchronized (clients) {
            for (Iterator it = clients.iterator(); it.hasNext();) {
                Client cur = (Client) it.next();

                if (cur.getId() == id) {
                    return cur;
                }
            }
        }

        return null;
    }

    Game newGame(Client client) {
        // Not synchronized itself; the JOIN_GAME path calls it while holding the games lock.
        return new Game(gameCount++, client, emptyMd);
    }

    public synchronized void broadcastPlayers(Game game, Message msg)
        throws IOException {
        // A null exclusion means Client.equals(null) returns false, so every player is included.
        broadcastPlayersExcept(null, game, msg);
    }

    /**
     * All broadcast methods lock the Server, so the queued messages of one broadcast do not
     * interleave with those of another.
     */
    public synchronized void broadcastPlayersExcept(Client client, Game game,
        Message msg) throws IOException {
        Collection recipients = game.getClients();

        List outputs = new LinkedList();

        synchronized (recipients) {
            for (Iterator it = recipients.iterator(); it.hasNext();) {
                Client c = (Client) it.next();

                // Null entries in the player list are skipped.
                if ((c != null) && !c.equals(client)) {
                    outputs.add(c.output);
                }
            }
        }

        sender.enqueueAll(outputs.toArray(), msg);
    }

    public synchronized void broadcast(Game game, Message msg)
        throws IOException {
        // Reaches players and watchers alike.
        broadcastExcept(null, game, msg);
    }

    public synchronized void broadcastExcept(Client client, Game game,
        Message msg) throws IOException {
        // Players are queued first, then watchers in a separate enqueue.
        broadcastPlayersExcept(client, game, msg);

        // then the watchers
        List outputs = new LinkedList();
        // Watchers are a Set kept by the game and locked while it is copied.
        Set gameWatch = game.getWatchers();

        synchronized (gameWatch) {
            for (Iterator it = gameWatch.iterator(); it.hasNext();) {
                Client c = (Client) it.next();

                if ((c != null) && ((client == null) || !c.equals(client))) {
                    outputs.add(c.output);
                }
            }
        }

        sender.enqueueAll(outputs.toArray(), msg);
    }

    public synchronized void broadcast(Message msg)
        throws IOException {
        // Reaches every connected client, including ones that have not logged in.
        broadcastExcept(null, msg);
    }

    public synchronized void broadcastExcept(Client client, Message msg)
        throws IOException {
        List outputs = new LinkedList();

        synchronized (clients) {
            for (Iterator it = clients.iterator(); it.hasNext();) {
                Client c = (Client) it.next();

                // Clients are matched by id via Client.equals.
                if ((client != null) && c.equals(client)) {
                    continue;
                }

                outputs.add(c.output);
            }
        }

        sender.enqueueAll(outputs.toArray(), msg);
    }

    /**
     * One reader thread per connection; it turns the socket's byte stream into calls on the Server
     * until the stream ends or errors pile up.
     */
    static class ClientReader extends Thread {
        private final Server server;
        boolean run;
        Socket socket;
        Client client;
        int errorCount;
        /**
         * Errors are never reset, so the loop stops once errorCount exceeds 5, that is on the
         * sixth class error over the connection's life.
         */
        int errorTreshold;

        /**
         * This constructor leaves client null, so setClient must be called before start, since run
         * reads the client at once.
         */
        public ClientReader(final Server server) {
            this.server = server;
            run = true;
            errorCount = 0;
            errorTreshold = 5;
            socket = null;
            client = null;
        }

        public ClientReader(final Server server, Client client) {
            this.server = server;
            run = true;
            errorCount = 0;
            errorTreshold = 5;
            this.client = client;
            socket = client.getSocket();
        }

        public void setClient(Client client) {
            this.client = client;
            socket = client.getSocket();
        }

        /* This is the worker thread. */
        public void run() {
            // The name "C-<id>" appears in every log line this thread writes.
            setName("C-" + client.getId());

            try {
                // The greeting and the counts are queued before any input is read.
                client.send(new Message(Message.SERVER_HELLO,
                        "Welcome to FIA Server 0.0"));
                client.send(new Message(Message.SERVER_INFO,
                        (server.clients.size() +
                        " connected clients in ") + server.games.size() +
                        " games."));

                // Bytes read from the socket are also copied into a file named after the client
                // id, in the directory the Client constructor creates.
                SpyInputStream spy = new SpyInputStream(socket.getInputStream());
                spy.setAutoStatus(true);

                File in = new File("../spydata",
                        client.getId() + ".in");

                // An older file for the same id is replaced.
                if (in.exists()) {
                    in.delete();
                }

                if (in.createNewFile()) {
                    trace("saving input in " + in.getAbsolutePath());
                    spy.addSpy(new FileOutputStream(in));
                }

                // Each message is read as an int type followed by an object, which must match the
                // order the client writes them.
                ObjectInputStream input = new FiaInputStream(spy);

                while (run) {
                    try {
                        // Java evaluates arguments left to right, so readInt runs before
                        // readObject.
                        Message msg = new Message(input.readInt(),
                                input.readObject());
                        server.clientMessage(client, msg);
                    } catch (ClassNotFoundException cnf_e) {
                        errorCount++;
                        error("Client sent unknown class: " +
                            cnf_e.getMessage());
                    } catch (InvalidClassException e) {
                        errorCount++;
                        client.send(new Message(Message.ERROR,
                                "Server did not understand your message, " +
                                "version mismatch."));
                    } finally {
                        // Runs after every message, successful ones included, so the counter is
                        // checked on each pass.
                        if (errorCount > errorTreshold) {
                            error("Too many errors, disconnecting client.");
                            run = false;
                        }
                    }
                }
            } catch (EOFException e) {
                error("Client socket closed.");
            } catch (IOException ioe) {
                error("I/O error while reading from client: " +
                    ioe.getClass().getName() + ": " + ioe.getMessage());
            } catch (Exception e) {
                error("Uncaught exception from client " + client + ": " + e);
                e.printStackTrace(System.out);
            }

            // The socket is closed before clientDisconnected removes the client from lists and
            // games.
            try {
                socket.close();
                server.clientDisconnected(client);
            } catch (IOException e) {
                error("I/O error while closing socket: " + e.getMessage());
            }

            trace("ClientReader for " + client + " exiting.");
        }
    }

    /**
     * Blocks in accept and hands each socket to newClient; exceptions are logged and the loop
     * retries until shutdown clears run.
     */
    static class Accepter extends Thread {
        private final Server server;
        boolean run;

        Accepter(final Server server) {
            this.server = server;
            run = true;
        }

        public void run() {
            setName("Accepter");

            while (run) {
                try {
                    server.newClient(server.serverSocket.accept());
                } catch (SocketException se) {
                    error("Socket exception: " + se.getMessage());
                } catch (IOException e) {
                    error("I/O error during accept: " + e);
                }
            }
        }
    }

    // Prints the time stamp and the thread name before the log message.
    static void error(String msg) {
        System.out.println((System.currentTimeMillis() - initTime) +
            "_" + Thread.currentThread().getName() + ": " + msg);
    }

    /**
     * Writes the same format as error.
     */
    static void trace(String msg) {
        System.out.println((System.currentTimeMillis() - initTime) +
            "_" + Thread.currentThread().getName() + ": " + msg);
    }

    /**
     * Client state changes made through setters call setChanged and notifyObservers, which reaches
     * Server.update; socket, output and sender are transient, so snapshots sent to other clients
     * carry only the plain fields.
     */
    static class Client extends Observable implements Serializable, Cloneable {
        static int clientCount = 0;
        /**
         * Each new instance takes the next value of the static counter, starting at 1; clones keep
         * the id, so equals treats a snapshot as the same client.
         */
        int id = ++clientCount;
        InetAddress address;
        /**
         * Numbers RPC messages sent by sendRpc.
         */
        int rpcCounter = 0;
        long lastActive = 0;
        Game game = null;
        String nickName = null;
        /**
         * False until the first CLIENT_HELLO completes; broadcasts about the client depend on it.
         */
        boolean ok = false;
        transient Socket socket;
        transient ObjectOutputStream output = null;
        transient QueuedSender sender = null;

        public Client() {
            socket = null;
            address = null;
            // The nick starts as the hex identity hash, so it is never null.
            nickName = Integer.toHexString(System.identityHashCode(this));
        }

        public Client(Socket socket, QueuedSender sender)
            throws IOException {
            this.socket = socket;

            // Bytes written to the client are also copied into ../spydata/<id>.out; the directory
            // is created here on first use.
            SpyOutputStream spy = new SpyOutputStream(socket.getOutputStream());
            spy.setAutoStatus(true);

            File spydata = new File("../spydata");

            if (!spydata.exists()) {
                if (!spydata.mkdir()) {
                    error("unable to create " + spydata);
                } else {
                    error("created " + spydata);
                }
            }

            File out = new File(spydata, id + ".out");

            if (out.exists()) {
                out.delete();
            }

            if (out.createNewFile()) {
                trace("saving output in " + out.getAbsolutePath());
                spy.addSpy(new FileOutputStream(out));
            }

            // Messages are written through this stream by the shared sender.
            output = new FiaOutputStream(spy);
            address = socket.getInetAddress();
            this.sender = sender;
            nickName = Integer.toHexString(System.identityHashCode(this)); // weird nick
        }

        public int getId() {
            return id;
        }

        /**
         * Only a real change sets the flag, so setting the same value again notifies nobody unless
         * a change is already pending.
         */
        public void setOK(boolean ok) {
            if (ok != this.ok) {
                setChanged();
            }

            this.ok = ok;
            notifyObservers();
        }

        public boolean ok() {
            return ok;
        }

        public void setLastActive(long newActive) {
            if (lastActive != newActive) {
                setChanged();
            }

            lastActive = newActive;
        }

        public long getLastActive() {
            return lastActive;
        }

        public String getNickName() {
            return nickName;
        }

        /**
         * An unchanged nick does not mark the client changed.
         */
        public void setNickName(String nick) {
            if (!nickName.equals(nick)) {
                setChanged();
            }

            nickName = nick;
            notifyObservers();
        }

        public InetAddress getAddress() {
            return address;
        }

        public Socket getSocket() {
            return socket;
        }

        /**
         * Marks a change when moving to a different non-null game or between no game and a game;
         * moving to null is caught by the second test.
         */
        public void setGame(Game game) {
            if ((game != null) && !game.equals(this.game)) {
                setChanged();
            }

            if ((game == null) != (this.game == null)) {
                setChanged();
            }

            this.game = game;
            notifyObservers();
        }

        public Game getGame() {
            return game;
        }

        /**
         * Wraps the message in an RpcMessage carrying an increasing number, the original type and
         * its contents.
         */
        public synchronized void sendRpc(Message msg)
            throws IOException {
            send(new Message(Message.RPC,
                    new RpcMessage(rpcCounter++, msg.getType(),
                        msg.getContents())));
        }

        /**
         * Only queues the message; the QueuedSender writes it to this client's stream later on its
         * own thread.
         */
        public synchronized void send(Message msg)
            throws IOException {
            trace("SND <" + getId() + ">: " + msg);
            sender.enqueue(output, msg);
        }

        /**
         * Equality is by id alone, so a clone equals the live client.
         */
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            return ((Client) o).getId() == getId();
        }

        public String toString() {
            return "[Client ID: " + getId() + ", nick: " + getNickName() +
            ", host: " + address.getHostAddress() + "]";
        }

        /**
         * Shallow copy: the clone shares the game and address references with the original.
         */
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            nickName = in.readUTF();
        }

        /**
         * The nick is written after the default fields and must be read back in the same order by
         * readObject.
         */
        private void writeObject(ObjectOutputStream out)
            throws IOException {
            out.defaultWriteObject();
            out.writeUTF(nickName);
        }
    }
}
