/*
 * Runs a chat-and-game client for one server connection on its own thread, and acts as the board
 * engine's remote player. The run loop reads typed messages from the socket and dispatches each
 * one in serverMessage, which updates the chat text, the panel and the shared game fields. The
 * engine's thread calls dice, doTurn and didTurn. The first two block on diceLock or turnLock
 * until the reader thread delivers the matching DICE or GAME_MOVE message and notifies. User input
 * goes through doCommand, and every outgoing message goes through send to the QueuedSender that
 * run starts.
 */
package nu.pelbenia.fia;

import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.JTextArea;

import nu.pelbenia.io.QueuedSender;
import nu.pelbenia.io.SpyOutputStream;

public class Client extends Thread implements RemotePlayer
{
 /**
  * Shared boxed zero, used as the third dice parameter in both the default and the custom
  * parameter lists.
  */
 static Integer zero = new Integer(0);
 /**
  * Default dice parameters [6, 1, 0], reused by dice() whenever it is called with n == 6 and b ==
  * 1 so that no new list is built.
  */
 static List diceParameters = new LinkedList();
 static
 {
  // dice roll constraints
  diceParameters.add(new Integer(6));
  diceParameters.add(new Integer(1));
  diceParameters.add(zero);
 }

 JTextArea textArea;
 FiaPanel fiaPanel;

 Socket socket = null;
 ObjectOutputStream output = null;
 ObjectInputStream input = null;
 String host;
 int port;
 /**
  * Guards remoteMoves: doTurn waits on it, and the reader thread notifies it when a move, a
  * departure or the end of the game arrives.
  */
 Object turnLock = new Object();
 /**
  * Guards dice and waitingForDice between dice() on the engine thread and the DICE handler on the
  * reader thread.
  */
 Object diceLock = new Object();
 /**
  * MD5 digest handed to the game through setDiceMD whenever this client joins or starts watching a
  * game.
  */
 MessageDigest emptyMd;
 /**
  * Latest roll from the server; dice() sets it to Integer.MIN_VALUE before waiting, so it can tell
  * whether a reply came.
  */
 int dice = -1;
 boolean waitingForDice = false;
 // each player's moves in the order they came, until the board takes them
 LinkedList[] remoteMoves = { new LinkedList(), new LinkedList(), new LinkedList(), new LinkedList() };
 
 /**
  * A /JOIN typed while already in a game is stored here, a /PART is sent, and the line is replayed
  * once the server confirms this client's LEAVE_GAME.
  */
 String pendingJoinCommand = null;
 Game inGame = null;
 /**
  * Clients by board slot, filled from START_GAME or from a watched GAME_STATE; null marks an empty
  * or departed slot.
  */
 Server.Client[] gameClients = new Server.Client[Game.MAX_CLIENTS];
 Server.Client serverClient = null;
 QueuedSender sender = null;
 String nick = null;
 

 /**
  * Cleared when the connection ends or a send fails; isActive reports it, and the read loop checks
  * it only between messages.
  */
 boolean run = true;
 
 /**
  * Set by a WATCH message; the next GAME_STATE then builds the board from the server's snapshot
  * instead of being answered.
  */
 boolean pendingWatch = false;
 boolean watching = false;
 boolean autoJoin = false; // Auto /JOIN once connected?
 
 public Client(String nick, String host, int port, JTextArea textArea, FiaPanel fiaPanel)
 {
  super();
  this.nick = nick;
  this.host = host;
  this.port = port;
  this.textArea = textArea;
  this.fiaPanel = fiaPanel;

  // Registers with the engine before the thread starts, so the engine can reach this client as
  // soon as it exists.
  fiaPanel.engine.setClient(this);
  
  setName("FiaClient");
  try {
   // MD5 is required; if it is missing, the checked exception becomes a RuntimeException, so
   // construction fails.
   emptyMd = MessageDigest.getInstance("MD5");
  } catch (NoSuchAlgorithmException e) {
   throw new RuntimeException(e.toString());
  }
 }

 public void run()
 {
  try
  {
   // Connecting happens here on the client thread, so the constructor never blocks on the network.
   socket = new Socket(host, port);
   
   println("** Connected to " + host);
   
   SpyOutputStream s = new SpyOutputStream(socket.getOutputStream());
   s.setAutoStatus(true);
   output = new FiaOutputStream(s);
   input = new FiaInputStream(socket.getInputStream());
   
   // The sender must be started before the read loop, because serverMessage replies, for example
   // to SERVER_HELLO, through send().
   sender = new QueuedSender(output);
   sender.start();
   
   while (run && socket != null)
   {
    // Java evaluates arguments left to right, so the int message type is read before its object
    // payload, which matches the order on the wire.
    serverMessage(new Message(input.readInt(), input.readObject()));
   }
  }
  catch (ConnectException ce)
  {
   println("Error connecting to server (" + ce.getMessage() + ")");
  }
  catch (InvalidClassException ce)
  {
   println("Your client is not compatible with this server, please upgrade.");
  }
  catch (ClassNotFoundException ce)
  {
   println("Server sent unknown data of type: " + ce.getMessage());
  }
  catch (EOFException eof)
  {
   println("Connection terminated.");
  }
  catch (IOException e)
  {
   println("I/O error while reading from server: " + e);
  }
  catch (Exception e)
  {
   e.printStackTrace();
   fiaPanel.alert("Unexpected error in FIA client:\n" + e.toString() + "Restart the application.");
  }
  finally
  {
   // Whatever ends the loop, run becomes false; the empty catch also swallows the failure when the
   // socket was never created.
   run = false;
   try {
    socket.close();
   } catch (Exception e) {
   }
  }
 }
 
 /**
  * Set from WELCOME; with local clock 10,000 and server clock 9,400 it is 600, so time() returns
  * the local clock minus 600.
  */
 long timeDiff = 0; // local_time - server_time
 
 public long time()
 {
  return System.currentTimeMillis() - timeDiff;
 }

 /**
  * Receive a message from the server.
  */
 void serverMessage(Message m) throws IOException
 {
  trace("RECV: " + m);
  switch (m.getType())
  {
   // There is no break here, so after answering the probe the handler falls into SERVER_INFO and
   // prints the contents if they are non-null.
   case Message.SERVER_HELLO: // probe
    send(new Message(Message.CLIENT_HELLO, (nick != null ? nick : "") + ": aye! FIA client v0.0"));
   case Message.SERVER_INFO: // text
    if (m.getContents() != null) {
     println("Server: " + m.getContents());
    }
    break;
   case Message.CLIENT_BROADCAST: // public message
    SayMessage say = (SayMessage) m.getContents();
    println("<" + say.getSource().getNickName() + "> " + say.getMessage());
    break;
   case Message.NICK_CHANGE: // nick change
    // Contents are [client id, old nick, new nick]. The id comparison needs serverClient, which is
    // set by CLIENTID.
    Iterator nickChange = ((Collection) m.getContents()).iterator();
    int cid = ((Integer) nickChange.next()).intValue();
    String oldnick = (String) nickChange.next();
    String newnick = (String) nickChange.next();
    
    if (cid == serverClient.getId())
    {
     serverClient.setNickName(newnick);
     nick = newnick;
     fiaPanel.engine.setupPanel.setNickName(nick);
     
     println("Your nick name has been changed to \""
       + newnick + "\"");
    }
    else
    {
     println(oldnick + " (id " + cid + ") has changed their nick name to " + newnick);
    }
    break;
   case Message.CLIENTID: // connected
    // Server has tossed us an ID
    serverClient = (Server.Client) m.getContents();
    println("** Your nick name is \"" + serverClient.getNickName() + "\".");
    println("** Use the /NICK command to change your nick name.");
    
    // update setup panel
    fiaPanel.engine.setupPanel.setNickName(serverClient.getNickName());
    nick = serverClient.getNickName();
    break;
   case Message.GAME_JOINED: // joined game
    // Contents are [joining client, game]. An own join lists the slots and adopts the game with a
    // fresh digest. Another client joining this game resets its dice digest.
    Iterator j = ((Collection) m.getContents()).iterator();
    Server.Client srcClient = (Server.Client) j.next();
    Game g = (Game) j.next();
    
    if (serverClient != null && srcClient.getId() == serverClient.getId())
    {
     println("** You have joined game " + g.getId());
     println("** Members of game " + g.getId() + ":");
     int slot = 0;
     for (Iterator i = g.getClients().iterator(); i.hasNext(); slot++)
     {
      Server.Client cl = (Server.Client) i.next();
      println("\tslot " + slot + ": " + (
        cl != null ? 
          cl.getNickName() + (cl.getId() == serverClient.getId() ? " (you)" : "")
          : "<empty>"
          ));
     }
     println("** End of members listing.");

     inGame = g;
     inGame.setDiceMD(emptyMd);
    }
    else if (inGame != null && g.getId() == inGame.getId())
    {
     inGame.resetDiceMD();
     println("** " + srcClient.getNickName() + " has joined game " + g.getId());
    }
    else
    {
     println("(" + srcClient.getNickName() + " has joined game " + g.getId() + ")");
    }
    break;
   case Message.GAME_JOIN_FAILED: // join failed
    String errorString = (String) m.getContents();
    println("** Failed to join game: " + errorString);
    break;
   case Message.LIST_GAMES: // game listing
    Collection l = (Collection) m.getContents();
    println("** game listing follows:");
    for (Iterator i = l.iterator(); i.hasNext(); )
    {
     g = (Game) i.next();
     StringBuffer clstr = new StringBuffer();
     for (Iterator pi = g.getClients().iterator(); pi.hasNext(); )
     {
      Server.Client cl = (Server.Client) pi.next();
      if (cl == null)
      {
       clstr.append("[empty slot]");
      }
      else
      {
       trace("__ " + cl + "@" + Integer.toHexString(cl.hashCode()));
       clstr.append(cl.getNickName());
       // Own entries are marked with '*' in the listing, and the current game is marked with '*'
       // after its id below.
       if (cl.equals(serverClient))
       {
        clstr.append("*");
       }
      }
      
      if (pi.hasNext()) {
       clstr.append(", ");
      }
     }
     println("Game " + g.getId() + (g.equals(inGame) ? "*" : "") + ": " +
             (g.isActive() ? "playing" : "inactive") + ": " + clstr);
    }
    println("** end of game listing");
    break;
   case Message.LEAVE_GAME: // left game
    // Contents are [client, game id], followed by the departing slot, which is read only when the
    // departure is from the running game.
    Iterator partInfo = ((Collection) m.getContents()).iterator();
    srcClient = (Server.Client) partInfo.next();
    Integer gameID = (Integer) partInfo.next();
    if (srcClient.equals(serverClient))
    {
     println("** You have left game " + gameID);
     inGame = null;
     // Stopping the engine and clearing the queues under turnLock, then notifying, wakes a waiting
     // doTurn; it finds an empty queue with the game stopped and returns a null move.
     synchronized (turnLock)
     {
      // the board's game stops, as Reset game stops a local one
      fiaPanel.engine.setRunning(false);
      for (int i = 0; i < remoteMoves.length; i++)
       remoteMoves[i].clear();
      turnLock.notifyAll();
     }
     fiaPanel.setupInitialGameState();
     
     if (pendingJoinCommand != null)
     {
      doCommand(pendingJoinCommand);
      pendingJoinCommand = null;
     }
     
     break;
    }
    
    if (fiaPanel.engine.gameRunning && inGame != null && gameID.intValue() == inGame.getId())
    {
     // If the departing slot is the one on turn, a null move is queued so that doTurn stops
     // waiting for it. The slot then becomes type 4, as empty slots do at game start.
     int player = ((Integer) partInfo.next()).intValue();
     
     if (player == fiaPanel.currentPlayer.getPlayer())
     {
      synchronized (turnLock)
      {
       remoteMoves[player].add(new RemoteMove(player, null, false));
       turnLock.notifyAll();
      }
     }
     gameClients[player] = null;
     fiaPanel.players[player].setType(4);
     fiaPanel.engine.println("Player " + fiaPanel.players[player].getName() + " has left the game.");
     break;
    }
    else if (inGame != null && gameID.intValue() == inGame.getId())
    {
     println("** " + srcClient.getNickName() + " has left game " + gameID);
     break;
    }
    println("(" + srcClient.getNickName() + " has left game " + gameID + ")");
    break;
   case Message.ERROR: // error
    String errorMessage = (String) m.getContents();
    println("Error message from server: " + errorMessage);
    break;
   case Message.START_GAME: // game starting
    // Assumes a GAME_JOINED for this client came earlier; inGame must be non-null here.
    println("** Game " + inGame.getId() + " starting...");
    inGame.resetDiceMD();
    fiaPanel.setupInitialGameState();
    
    // Contents are [start player, list of clients by slot].
    List gameStart = (List) m.getContents();
    Integer startPlayer = (Integer) gameStart.get(0);
    Iterator startClients = ((List) gameStart.get(1)).iterator();
    
    int slot2 = 0;
    while (startClients.hasNext())
    {
     gameClients[slot2] = (Server.Client) startClients.next();
     if (gameClients[slot2] != null)
     {
      fiaPanel.players[slot2].name = gameClients[slot2].getNickName();
      String color = fiaPanel.players[slot2].getOriginalName().toUpperCase();
      if (gameClients[slot2].equals(serverClient))
      {
       // In this client, type 1 marks its own slot, type 3 a slot played by another client through
       // this object, and type 4 an empty slot.
       fiaPanel.players[slot2].setType(1);
       println("You are color " + color);
      }
      else
      {
       println(gameClients[slot2].getNickName() + " is color " + color);
       fiaPanel.players[slot2].setType(3);
       fiaPanel.engine.setRemotePlayer(slot2, this);
      }
     }
     else
     {
      fiaPanel.players[slot2].setType(4);
     }
     slot2++;
    }
    // The engine is set up while holding the setup panel's monitor, and notify wakes one thread
    // waiting on it.
    synchronized (fiaPanel.engine.setupPanel)
    {
     fiaPanel.engine.setStartPlayer(startPlayer.intValue());
     fiaPanel.engine.setRunning(true);
     fiaPanel.engine.setupPanel.notify();
    }
    break;
   case Message.NEW_CLIENT: // client connected
    Server.Client cl = (Server.Client) m.getContents();
    println("** " + cl.getNickName() + " has connected from " + cl.getAddress().getHostAddress());
    break;
   case Message.CLIENT_LOGOUT: // client disconnected
    cl = (Server.Client) m.getContents();
    println("** " + cl.getNickName() + " has disconnected");
    break;
   case Message.RANDOM: // random source
    trace("Set random source to " + m.getContents().toString());
    fiaPanel.engine.setRandom((Random) m.getContents());
    break;
   case Message.GAME_MOVE: // move
    synchronized (turnLock)
    {
     // Contents are [player, IMove or null, a third element skipped below, finished flag]; didTurn
     // puts its Checksum in that third place.
     Iterator moveInfo = ((Collection) m.getContents()).iterator();
     int player = ((Integer) moveInfo.next()).intValue();
     IMove im = (IMove) moveInfo.next();
     Move move = null;
     if (im != null)
     {
      move = im.toMove(fiaPanel);
     }
     moveInfo.next();
     boolean finished = ((Boolean) moveInfo.next()).booleanValue();
     
     // Moves for this client's own type-1 slot are dropped. All others are queued per player for
     // doTurn.
     if (fiaPanel.players[player].getType() != 1)
     {
      trace("received move " + im + " from server, notifying...");
      remoteMoves[player].add(new RemoteMove(player, move, finished));
      turnLock.notifyAll();
     }
     else
     {
      trace("ignoring my own move from server (" + im + ")");
     }
    }
    
    break;
   case Message.DICE: // dice
    synchronized (diceLock)
    {
     // A one-element payload is just [roll], sent outside a game to the client that asked;
     // otherwise it is [player, roll].
     Collection rollMsg = (Collection) m.getContents();
     Iterator rollInfo = rollMsg.iterator();
     // outside a game the server sends only the roll, and only to the one who asked
     Player p = (rollMsg.size() == 1) ? null : fiaPanel.players[((Integer) rollInfo.next()).intValue()];
     dice = ((Integer) rollInfo.next()).intValue();
     
     // Every roll seen in a played game feeds the game's dice digest, but no roll does while
     // watching.
     if (!watching && inGame != null)
     {
      inGame.updateDiceMD(dice);
     }

     // A roll with no player or for the own slot answers dice(). Notifying only when someone is
     // waiting means a stray roll wakes no one.
     if (p == null || p.getType() == 1) 
     {
      if (waitingForDice)
      {
       trace("notifying, got dice " + dice);
       diceLock.notifyAll();
      }
      waitingForDice = false;
     }
     else
     {
      trace("player " + p.getName() + " dice response " + dice);

      // An opponent's roll is only kept as display text.
      fiaPanel.lastOpponentDice = p.getName() + "'s dice: " + dice;
     }
    }
    break;
   case Message.WELCOME: // server info
    // Contents are [server time, server start time], both in milliseconds.
    List timeinfo = (List) m.getContents();
    long serverTime = ((Long) timeinfo.get(0)).longValue();
    long startTime = ((Long) timeinfo.get(1)).longValue();
    timeDiff = System.currentTimeMillis() - serverTime;
    trace("Server time diff is " + timeDiff);
    println("** Server time is " + new Date(serverTime));
    println("** Server has been up since " + new Date(startTime));

    if (autoJoin)
    {
     doCommand("/JOIN");
    }

    break;
   case Message.CHECKSUM: // checksum request
    // Answers with the engine checksum and the time adjusted to the server clock.
    send(new Message(Message.CHECKSUM, 
            new Checksum(fiaPanel.engine.getChecksum(), time()))); 
    break;
   case Message.WATCH: // watch
    if (!pendingWatch)
    {
     pendingWatch = true;
    }
    else
    {
     trace("Unexpected WATCH message from server (" + m + ")");
    }
    break;
   case Message.GAME_FINISH: // game finished
    Iterator finishInfo = ((Collection) m.getContents()).iterator();
    Integer gid = (Integer) finishInfo.next();
    cl = (Server.Client)finishInfo.next();
    println("*** Game " + gid + " has been finished. Winner was " + cl.getNickName());
    if (inGame != null && gid.intValue() == inGame.getId())
    {
     println("*** To play a new game, use /JOIN and/or /START it.");
    }
    break;
   case Message.GAME_STATE: // game state
    // A snapshot is used only when a watch is pending or this client is in a game.
    if (!pendingWatch && inGame == null)
    {
     trace("Ignoring GAME_STATE from server since not in game.");
     return;
    }
    
    if (pendingWatch)
    {
     GameState gs = (GameState) m.getContents();

     fiaPanel.setupInitialGameState();
     for (int i = 0; i < gs.game.clients.length; i++)
     {
      gameClients[i] = gs.game.clients[i];
      if (gs.game.clients[i] != null)
      {
       fiaPanel.players[i].name = gameClients[i].getNickName();
       String color = fiaPanel.players[i].getOriginalName().toUpperCase();
       
       println(gameClients[i].getNickName() + " is color " + color);

       fiaPanel.players[i].setType(3);
       fiaPanel.engine.setRemotePlayer(i, this);
       
       // The snapshot gives positions per slot and piece; -1 means the piece is unplaced, so only
       // pieces with a position are moved, starting from -1.
       for (int piece = 0; piece < gs.piecePositions[i].length; piece++)
       {
        if (gs.piecePositions[i][piece] != -1)
        {
         fiaPanel.movePieceFromTo(i, piece, -1, gs.piecePositions[i][piece]);
        }
       }
      }
      else
      {
       fiaPanel.players[i].setType(4);
      }
     }
     synchronized (fiaPanel.engine.setupPanel)
     {
      inGame = gs.game;
      inGame.setDiceMD(emptyMd);
      // A current player of -1 leaves the start player the engine already has.
      if (gs.currentPlayer != -1)
      {
       fiaPanel.engine.setStartPlayer(gs.currentPlayer);
      }
      fiaPanel.engine.turnCount = gs.turnCount;
      fiaPanel.lastOpponentDice = "" + gs.currentDice;
      fiaPanel.engine.networkPlay = true;
      fiaPanel.engine.setRunning(true);
      fiaPanel.engine.setupPanel.notify();
     }
     
     watching = true;
     pendingWatch = false;
    }
    else if (fiaPanel.currentPlayer != null && fiaPanel.currentPlayer.getType() == 1)
    {
     // report the current board to the server
     int[][] piecePositions = new int[4][];
     for (int i = 0; i < piecePositions.length; i++)
     {
      if (gameClients[i] != null)
      {
       piecePositions[i] = new int[fiaPanel.players[i].pieces.length];
       for (int k = 0; k < fiaPanel.players[i].pieces.length; k++)
       {
        piecePositions[i][k] = fiaPanel.players[i].pieces[k].getRealPosition();
       }
      }
      else
      {
       piecePositions[i] = new int[0];
      }
     }
     
     try {
      send(new Message(Message.GAME_STATE, new GameState(
              (Game) inGame.clone(), piecePositions, 
              (fiaPanel.currentPlayer != null ? fiaPanel.currentPlayer.getPlayer() : -1),
              fiaPanel.lastDiceRoll)));
     } catch (CloneNotSupportedException cne) {
      throw new InternalError(cne.getClass().getName());
     }
    }
    else
    {
     // Only the client whose player is on turn answers a state request.
     trace("Not in turn - ignoring GAME_STATE request.");
     return;
    }
    break;
   default:
    trace("Unhandled message " + m);
  }
 }
 
 /**
  * Roll a dice.
  */
 public int dice(int n, int b)
 {
  // The reader thread needs diceLock to handle DICE, and wait() releases it. So the request, the
  // flag and the sentinel are all set before any reply can be processed.
  synchronized (diceLock)
  {
   waitingForDice = true;
   fiaPanel.lastOpponentDice = null;
   try
   {
    List lst = diceParameters;
    // For example, dice(6, 1) sends the shared [6, 1, 0], while dice(3, 1) sends a new list [3, 1,
    // 0].
    if (n != 6 || b != 1)
    {
     // non-default constraints
     lst = new LinkedList();
     lst.add(new Integer(n));
     lst.add(new Integer(b));
     lst.add(zero);
    }
    send(new Message(Message.DICE, lst));
    dice = Integer.MIN_VALUE;
    fiaPanel.engine.println("waiting for server dice response.");
    diceLock.wait();
    // If the wait ends without a reply storing a roll, dice still holds the sentinel, and that is
    // reported as an InternalError.
    if (dice == Integer.MIN_VALUE)
    {
     throw new InternalError("Dice unchanged.");
    }
    return dice;
   }
   catch (InterruptedException ie)
   {
    throw new InternalError("Interrupted during wait()");
   }
   catch (IOException ioe)
   {
    println("I/O error: " + ioe.toString());
    run = false;
   }
   // Reached only after a send failure; the sentinel value is returned and run is already false.
   return Integer.MIN_VALUE;
  }
 }
 
 public boolean isActive() { return run; }
 
 /**
  * Do a turn by the given player.
  */
 public RemoteMove doTurn(int player)
 {
  // Waits on turnLock until the reader queues a move for this player or the engine stops. A
  // stopped game with nothing queued yields a null move. Null moves are returned without
  // validation. Any other move must pass the engine's validMove before it is removed from the
  // queue.
  RemoteMove move;
  
  synchronized (turnLock)
  {
   try
   {
    fiaPanel.engine.println("Waiting for " + fiaPanel.players[player].getName() + "'s move...");
    // Resets the displayed dice roll while a remote player is on turn.
    fiaPanel.lastDiceRoll = -1;
    
    while (remoteMoves[player].isEmpty() && fiaPanel.engine.gameRunning)
    {
     trace("waiting for move from player " + player);
     turnLock.wait();
    }
    if (remoteMoves[player].isEmpty()) // the game has stopped
    {
     return new RemoteMove(player, null, false);
    }
    move = (RemoteMove) remoteMoves[player].getFirst();
    
    if (move.move != null)
    {
     if (!fiaPanel.engine.validMove(move.move))
     {
      throw new BadClientException("Invalid move from player " + player + ": " + move.move);
     }
     else
     {
      trace("received move OK.");
     }
    }
   
    trace("doTurn(): received " + move.move);
   
    remoteMoves[player].removeFirst();
   }
   catch (InterruptedException ie)
   {
    throw new InternalError("Interrupted during wait()");
   }
  }
  
  return move;
 }
 
 /**
  * Notify of a turning done by a player.
  */
 public void didTurn(Player player, Move move, boolean isFinished)
 {
  // Sends [player, IMove or null, Checksum of the dice digest and server-adjusted time, finished]
  // as GAME_MOVE.
  if (inGame == null) // a turn that ends after leaving the game goes nowhere
  {
   return;
  }
  try
  {
   List out = new LinkedList();
   out.add(new Integer(player.getPlayer()));
   out.add(move != null ? move.toIMove() : null);
   out.add(new Checksum(inGame.getDiceDigest(), time()));
   out.add(isFinished ? Boolean.TRUE : Boolean.FALSE);
   send(new Message(Message.GAME_MOVE, out));
  }
  catch (IOException ioe)
  {
   run = false;
   println("I/O error sending to server: " + ioe.toString());
  }
 }

 /**
  * Called from the reader thread as well as from command handling; every line gets a trailing
  * newline.
  */
 void println(String str)
 {
  textArea.append(str + "\n");
 }
 
 void changeNick(String newnick) throws IOException
 {
  send(new Message(Message.NICK_CHANGE, newnick));
 }
 
 void sendPublicMessage(String message) throws IOException
 {
  send(new Message(Message.CLIENT_BROADCAST, message));
 }
 
 /**
  * Synchronized, so each enqueue and flush pair from the UI, engine and reader threads completes
  * before another starts.
  */
 synchronized void send(Message m) throws IOException
 {
  sender.enqueue(m);
  sender.flush();
 }
 
    
 /** 
  * Evaluate a command typed by the user.
  */
 public void doCommand(String line)
 {
  try
  {
   // Any line without a leading '/' is chat and is broadcast as is.
   if (!line.startsWith("/"))
   {
    sendPublicMessage(line);
    return;
   }

   StringTokenizer st = new StringTokenizer(line, " ");
   // Commands are case-insensitive, so "/join 3" gives "JOIN". A bare "/" gives an empty name and
   // ends at "Unknown command".
   String cmd = st.nextToken().substring(1).toUpperCase();

   if (cmd.equals("HELP"))
   {
    println("Available commands:");
    println("\tNICK\tHELP\tJOIN\tLIST");
    println("\tSTART\tPART");
    return;
   }

   if (cmd.equals("START"))
   {
    send(new Message(Message.START_GAME));
    return;
   }

   if (cmd.equals("NICK"))
   {
    if (!st.hasMoreTokens())
    {
     println("Please enter a nick name.");
     return;
    }
    String newnick = st.nextToken();
    changeNick(newnick);
    return;
   }

   if (cmd.equals("LIST"))
   {
    send(new Message(Message.LIST_GAMES));
    return;
   }
   
   if (cmd.equals("PART"))
   {
    if (inGame == null)
    {
     println("** You're not in a game.");
     return;
    }
    send(new Message(Message.LEAVE_GAME,
                     new Integer(inGame.getId())));
    return;
   }

   if (cmd.equals("JOIN"))
   {
    if (inGame != null)
    {
     pendingJoinCommand = line;
     doCommand("/PART");
     return;
    }

    // Without arguments, JOIN_GAME carries no contents. "/JOIN 3" sends JOIN_GAME with 3, and
    // "/JOIN 3 pw" sends JOIN_GAME_PASSWORD with [3, "pw"]. Tokens after the password are ignored.
    if (st.hasMoreTokens())
    {
     Object join = null;
     String arg = st.nextToken();
     Integer gameID;
     try {
      gameID = new Integer(arg);
     } catch (NumberFormatException nfe) {
      println("** Error: game ID is not an integer");
      return;
     }
     if (st.hasMoreTokens())
     {
      String pwd = st.nextToken();
      List in = new LinkedList();
      in.add(gameID);
      in.add(pwd);
      send(new Message(Message.JOIN_GAME_PASSWORD, in));
     }
     else
     {
      send(new Message(Message.JOIN_GAME, gameID));
     }
    }
    else
    {
     send(new Message(Message.JOIN_GAME));
    }
    return;
   }
   
   if (cmd.equals("WATCH"))
   {
    // Watching is refused while in a game; the board is only rebuilt once the server answers with
    // WATCH and then GAME_STATE.
    if (inGame != null)
    {
     println("Please /PART from your current game first.");
     return;
    }
    if (st.hasMoreTokens())
    {
     try
     {
      Integer gid = new Integer(st.nextToken());
      send(new Message(Message.WATCH, gid));
      return;
     }
     catch (NumberFormatException e)
     {
      println("*** Error: gameID is not an integer");
      return;
     }
    }
    else
    {
     println("Please enter a game ID to watch.");
     return;
    }
   }
   
   println("** Unknown command");
  }
  catch (IOException ioe)
  {
   println("I/O error: " + ioe.getMessage());
   run = false;
  }
 }
 
 /**
  * Server.trace is called while holding this client's monitor, the same one send() uses.
  */
 synchronized void trace(String s)
 {
  Server.trace(s);
 }
}
