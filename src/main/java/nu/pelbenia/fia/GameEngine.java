package nu.pelbenia.fia;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;

/**
 * Game engine thread. Has references to basically everything it needs.
 */
public class GameEngine extends Thread {
	FiaPanel fiaPanel;
	PrintStream out = System.out;
	LineNumberReader in = new LineNumberReader(new InputStreamReader(System.in));
	Random random = new Random(); // just do it once
	RemotePlayer[] remotePlayers = new RemotePlayer[4];
	boolean keepRunning = true;
	boolean gameRunning = false;
	boolean networkPlay = false;
	int turnCount = 1;
	SetupPanel setupPanel = null;
	JFrame setupFrame = null;
	Client client = null;
	
	MessageDigest messageDigest;
	
	public GameEngine(FiaPanel _fiaPanel, boolean showSetupWindow) {
		fiaPanel = _fiaPanel;
		setName("FiaGameEngine");
		setupPanel = new SetupPanel(fiaPanel);
		if (showSetupWindow) {
			setupFrame = new JFrame("pelbenia.nu FIA set-up");
			setupSetupFrame();
		}
		
		try {
		    messageDigest = MessageDigest.getInstance("MD5");
		} 
		catch(NoSuchAlgorithmException e) {
		    throw new RuntimeException(e.toString());
		}
	}
	
	public SetupPanel getSetupPanel() {
		return setupPanel;
	}
	
	/**
	 * MD5 over one byte per piece, taken player by player in array order, so every peer must hold
	 * the players and pieces in the same order to get equal sums. The cast keeps only the low 8
	 * bits, so home (-1) enters as 0xFF. Reset clears whatever the shared digest holds before the
	 * new sum.
	 */
	public byte[] getChecksum() {		
		messageDigest.reset();
		
		// the checksum only covers the positions of the pieces
		for (int player=0; player < fiaPanel.players.length; player++)
			for (int i=0; i < fiaPanel.players[player].pieces.length; i++) {
			    messageDigest.update((byte)fiaPanel.players[player].pieces[i].getRealPosition());
		}
		
		return messageDigest.digest();
	}
	
	int startPlayer = -1;
	public void setStartPlayer(int p) {
		startPlayer = p;
	}
	
	public void run() {
		println("*** FIA Game Engine started.");
		
		try {
		
		// One pass of this loop is one whole game; in network play the setup window is skipped and
		// the game is started from outside through setRunning.
		while (keepRunning) {
			if(!networkPlay)
				// setup and wait
				setupGame();
			// wait till the the game is off
			boolean first = true;
			// Polls every 500 ms until setRunning(true) or until keepRunning goes false.
			while (keepRunning && !gameRunning) {
				if (first) {
					println("[game engine in sleep mode]");
					first = false;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex){}					
			}
			
			setupPanel.updateState(fiaPanel);
			Player firstPlayer = null;
			int fpIndex = 0;
			
			// A start player set from outside wins over the random draw; it is cleared at the end
			// of each game, so it applies to one game only.
			if (startPlayer > -1) {
				firstPlayer = fiaPanel.players[startPlayer];
				fpIndex = startPlayer;
				trace("Start-player set remotely to "+firstPlayer.getName());
			} else
				// select first player randomly (must be a non-idle player)
				do {
					fpIndex = random.nextInt(fiaPanel.players.length);
					firstPlayer = fiaPanel.players[fpIndex];
				} while (firstPlayer.getType() == 4);
			
			println("First out is player "+firstPlayer.getName());
			
			fiaPanel.currentPlayer = firstPlayer;
			
			// Counts players in a row that returned false from doPlayer; once every player has
			// done so the game stops.
			int numPasses = 0;
			while (gameRunning) {
				boolean didPlay = doPlayer(fiaPanel.currentPlayer, fpIndex);
				if (!didPlay)
					numPasses++;
				else
					numPasses = 0;
					
				if (numPasses == fiaPanel.players.length) {
					gameRunning = false;
				}
				
					
					// set up next player
					do {
						fpIndex++;
						if (fpIndex >= fiaPanel.players.length)
							fpIndex = 0;
						if (fiaPanel.players.length == 0)
							gameRunning = false;
						else
							fiaPanel.currentPlayer = fiaPanel.players[fpIndex];
					} while (gameRunning && (fiaPanel.currentPlayer.getType() == 4));
				} 
				startPlayer = -1;
			}
		} catch (Exception ex) {
			// Any exception ends the engine thread for good, which is why the user is told to
			// restart.
			ex.printStackTrace();
			fiaPanel.alert("Unexpected error in FIA engine:\n"+ex.toString()+"\nRestart the application.");
		}
		println("*** FIA Game Engine ended.");
	}
	
	void setClient(Client c) {
		this.client = c;
	}
	void setRemotePlayer(int player, RemotePlayer r) {
		remotePlayers[player] = r;
	}
	
	void setRandom(Random r) {
		random = r;
	}
	
	void setRunning(boolean r) {
		gameRunning = r;
	}
	
	void setupSetupFrame() {
		setupFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setupFrame.getContentPane().add(setupPanel);
		setupFrame.setSize(620, 200);
	}
	
	void setupGame() {
		// show setup
		if (setupFrame != null)
			setupFrame.show();
		setupPanel.gameIsRunning(this.gameRunning);
		
		// go to sleep!
		trace("Going to sleep...");
		// Blocks until something calls notify on setupPanel; an interrupt instead leaves the game
		// marked as not running.
		synchronized(setupPanel) {
			try {
				setupPanel.wait();
			} catch (Exception ex) {
				trace ("wait() interrupted: "+ex.toString());
				gameRunning = false;
			}
		}
		trace("Woke up.");
	}
	
	/**
	 * With doForReal true this only picks a move and nothing on the board changes; with false the
	 * chosen piece is moved on the panel and the resulting Move is returned.
	 */
	Move autoPlay(boolean doForReal, Player p, int dice) {
		// put potential moves in here
		List potMoves = new LinkedList();
		Piece[] pp = new Piece[p.getPieces().length];
		
		// copy to allow for randomness!
		System.arraycopy(p.getPieces(), 0, pp, 0, pp.length);
		// shake 'em all up
		Collections.shuffle(Arrays.asList(pp), random);
		
		for (int i=0; i < pp.length; i++) {
			Piece pi = pp[i];
			// skip pieces already in goal
			if (pi.getPosition() != 76) {
				int[] pa = Player.paths[p.getPlayer()];
				
				// Candidate targets are every spot on the player's path plus the goal, each
				// checked with validMove.
				Integer[] parr = new Integer[pa.length+1];
				for (int z=0; z < pa.length; z++)
					parr[z] = new Integer(pa[z]);
				// add goal position as well
				parr[parr.length-1] = new Integer(76);
				
				// randomize again!
				Collections.shuffle(Arrays.asList(parr), random);
				// try out all positions
				for (int j=0; j < parr.length; j++) {
					if (validMove(pi, parr[j].intValue(), dice))
						potMoves.add(new Move(pi, pi.getPosition() == -1 ? null : fiaPanel.getSpot(pi.getPosition()), fiaPanel.getSpot(parr[j].intValue()), dice));
				}
			}
		}
		
		if (potMoves.size() == 0) {
			trace("no possible moves");
			return null;
		}
		
		Move m = null;
		// Thanks to both shuffles, entry 0 is a random pick. When several moves can knuff, the
		// last one in the list wins.
		if (potMoves.size() != 1) {
			// first try if we can knuff someone
			for (Iterator it = potMoves.iterator(); it.hasNext(); ) {
				Move pm = (Move)it.next();
				if (pm.getNewSpot().containsPiecesOfOtherThan(p)) {
					m = pm;
					trace("Preferred move: "+pm);
				}
			}
			// no knuff opportunity? get a random move
			if (m == null) {
				m = (Move)potMoves.get(0);
				trace("Random move: "+m+" (out of "+potMoves.size()+" possible)");
			}
		} else {
			m = (Move)potMoves.get(0);
			trace("Only possible move: "+m);
		}
		
		if (!doForReal) {
			println(p.getName()+" moving from "+m.getPiece().getPosition()+" to "+m.getNewSpot().getIndex());
			Move moved = fiaPanel.movePieceFromTo(m.getPiece(), m.getPiece().getPosition(), m.getNewSpot().getIndex());
			moved.setDiceRoll(dice);
			return moved;
		}
		
		return m;
	}
	
	/**
	 * Runs a full turn of the current player (or skips him if he is finished)
	 *
	 * TODO break up this method
	 * @param p Player to do turn for
	 * @param pl what player it is (to know which remote player to get moves from, if hes not local)
	 * @return false if the player was skipped because he is already finished
	 */
	boolean doPlayer(Player p, int pl) {
		// Each pass of the do-loop is one roll; a 6 gives the same player another roll.
		int dice = -1;
		boolean doneMove = false;
		do {
			trace("turn #"+turnCount+" start");
			// This is the only way to return false: the player is already finished before the
			// first roll of this turn.
			if (p.isFinished()) {
				trace("skipping finished player "+p);
				// skip if we are done
				return doneMove;
			}
			turnCount++;
			
			// remote players roll dice client-side: theirs is known only from their move
			dice = (p.getType() != 3) ? rollDice() : -1;
			fiaPanel.lastDiceRoll = dice;
			
			// announce dice rolls of computer players
			if (p.getType() == 2)
				println(p.getName()+" got dice roll "+dice);
				
			Move m = null;
			doneMove = true;
			// Local and computer players first check that any move exists, so a stuck player ends
			// the turn without waiting for input.
			if (p.getType() != 3) {
				// check if there are any possible moves
				Move pm = autoPlay(true, p, dice);
				if (pm == null) {
					println("sorry, "+p.getName()+" has no possible moves");
					if (networkPlay) client.didTurn(p, null, true);
					return doneMove;
				}
			} 
			if (p.getType() == 1)
				println(p.getName()+", please make your move (turn #"+turnCount+")");
			else
				println(p.getName()+"'s turn.");
			
			// show move (and remote move hints)
			fiaPanel.showArcAnimation = true;
			if (p.getType() == 2 || 
				((p.getType() == 1) && (fiaPanel.autoPilot))) {
				m = autoPlay(false, p, dice);
			} else if (p.getType() == 1) 
				m = fiaPanel.waitForMove(dice);
			else if (p.getType() == 3) {
				RemoteMove rm = null;
				
				try {
					
					fiaPanel.repaint();
					rm = remotePlayers[pl].doTurn(pl);
					m = rm.move;
					
				} catch (BadClientException ex) {
					String msg = "Bad move received from player "+p.getName()+" - removing from game!";
					println(msg);
					client.println(msg);
					// this guy is toast
					p.setType(4);
					// continue jumps to the while test; dice is still -1 for a remote player, so
					// the turn ends here.
					continue;
				}

				// show no move posssible
				
				if (m == null) {
					if (rm.wasImpossible)
						println(p.getName()+" had no possible move");
					else
						println(p.getName()+" skipped their turn");
					fiaPanel.showArcAnimation = false;
					continue;
				}
				
				// move remote guy, using his "private" pieces
				System.out.println("Remote move: "+m);
				// The remote roll is known only from the move, and it decides below whether the
				// player rolls again.
				dice = m.getDiceRoll();
				// Swaps in the panel's own piece objects, since the received ones are not those on
				// this board; a double move puts both pieces on the same new spot.
				m.setPiece(fiaPanel.getPiece(p.getPlayer(), m.getPiece().getIndex()));
				fiaPanel.movePieceFromTo(pl, m.getPiece().getIndex(), 
										 (m.getOldSpot() != null ? m.getOldSpot().getIndex() : -1), 
										 m.getNewSpot().getIndex());
				if (m.isDouble()) {
					m.setPiece2(fiaPanel.getPiece(p.getPlayer(), m.getPiece2().getIndex()));
					fiaPanel.movePieceFromTo(pl, m.getPiece2().getIndex(), 
											 (m.getOldSpot() != null ? m.getOldSpot().getIndex() : -1), 
											 m.getNewSpot().getIndex());
				}
			}
			fiaPanel.showArcAnimation = false;
			
			// after moving a piece out to the start with a 6, another waiting
			// piece may be moved out as well; not for remote players (the move
			// has been done already at this point)
			if (m != null && (p.getType() != 3)) {
			    	// If several pieces are waiting, the last one found is moved out.
			    	if ((m.getOldSpot() == null) && (m.getNewSpot() == p.getStart()) && (dice == 6)) {
				    Piece pw = null;
				    // find waiting piece
				    for (int i=0; i < p.getPieces().length; i++)
					if (p.getPieces()[i].getPosition() == -1) {
					    pw = p.getPieces()[i];
					}
				    if (pw != null) {
					if ((p.getType() == 1) && (!fiaPanel.autoPilot)) {
					    println(p.getName()+", you may now move out another piece.");
					    println("right-click to confirm the move.");
					}
				
					// computer players automaticly move out another piece
					if ((fiaPanel.autoPilot) || (p.getType() == 2) || fiaPanel.waitForUserConfirm()) {
					    println("moving out another piece for "+p.getName()+"!");
					    fiaPanel.movePieceFromTo(pw, pw.getPosition(), m.getNewSpot().getIndex());
					    m.setPiece2(pw);
					}
				    }
			    	}
			} 

			if (networkPlay && p.getType() == 1) {
				if(client == null) 
					throw new InternalError("Client ref is null");
				
				client.didTurn(p, m, false);
			}
			
			// check for being in goal and piece knuffing
			if (m != null) {
				int newpos = m.getNewSpot().getIndex();
				// check if we have someone in goal
				if (newpos == 76) {
					println(p.getName()+"'s piece in goal!");
					// check if this guy is finished
					int count=0;
					// The player is finished only when every piece stands on the goal.
					for (int i=0; i < p.getPieces().length; i++)
						if (p.getPieces()[i].getPosition() == 76)
							count++;
					if (count == p.getPieces().length) {
						println(p.getName()+" is FINISHED!");
						playerFinished(p.getPlayer());
						
					}
				}
				Iterator it;
				// check for Knuff (but not on goal move)
				if (newpos != 76)
					for (it = fiaPanel.getSpot(newpos).getPiecesOtherThan(m.getPiece()).iterator();
						it.hasNext(); ) {
						Piece pi = (Piece)it.next();
						// don't knuff our own when moving out
						if (!pi.getPlayer().equals(p) ||
							!m.getNewSpot().equals(p.getStart())) {
							fiaPanel.getSpot(newpos).removePiece(pi);
							pi.moveTo(-1);
							println("Knuff! "+pi.getPlayer().getName()+"'s piece goes home.");
						}
					}
				fiaPanel.repaint();
			}
		} while (dice == 6);
		
		return doneMove;
	}
	
	/**
	 * Medals go by finishing order; a fourth finisher gets none. The game ends when the number of
	 * finished players equals the number of non-idle players.
	 */
	void playerFinished(int player) {
		Player finishedPlayer = fiaPanel.players[player];
		finishedPlayer.setFinished(true);
		int ap=0, fp=0;
		
		if (fiaPanel.gold == null)
			fiaPanel.gold = finishedPlayer;
		else if (fiaPanel.silver == null)
			fiaPanel.silver = finishedPlayer;
		else if (fiaPanel.bronze == null)
			fiaPanel.bronze = finishedPlayer;
			
		if ((networkPlay) && (finishedPlayer.getType() == 1))
			try {
				client.send(new Message(Message.GAME_FINISH));
			} catch (IOException ex) {
				// The IOException is turned into a RuntimeException, which run() catches and
				// reports before the engine stops.
				throw new RuntimeException(ex.toString());
			}
		
		for (int i=0; i < fiaPanel.players.length; i++) {
			if (fiaPanel.players[i].getType() != 4)
				ap++;
			if (fiaPanel.players[i].isFinished())
				fp++;
		}
		if (fp == ap) {
			println("**** GAME OVER ****");
			gameRunning = false;
		}
	}
			
	/**
	 * Looks the piece up again on the panel, so a Move holding other piece objects is checked
	 * against this board's pieces.
	 */
	boolean validMove(Move m) {
		return validMove(fiaPanel.getPiece(m.getPiece().getPlayer().getPlayer(), 
									   	   m.getPiece().getIndex()),
								 m.getNewSpot().getIndex(),
								 m.getDiceRoll());
	}
	
	/**
	 * Only pieces of the current player can move, and never onto a spot holding their own pieces
	 * (the goal excepted).
	 */
	boolean validMove(Piece piece, int position, int dice) {
		// is it our move?
		if (!(piece.getPlayer() == fiaPanel.currentPlayer))
	        return false;
		
		PSpot pos = fiaPanel.getSpot(position);
		PSpot start = piece.getPlayer().getStart();
		
		// first check if target spot is blocked (goal can't be blocked)
		if ((position != 76) && pos.containsPiecesOf(piece.getPlayer())) {
			supertrace("move from "+piece.getPosition()+" to "+position+" is BLOCKED for "+piece);
			return false;
		}
		// check if path is blocked too, takes care of home->start->home situation
		// iterate through the path until we reach the target position
		int[] way = piece.getPlayer().getPath();
		// Walks the path from the spot after the piece up to the target; any own piece in between
		// blocks the move.
		for (int i=piece.getPlayerOffset()+1; i < way.length && way[i] != position; i++) {
			System.out.println("iiiiiiiiii="+way[i]);
			if (fiaPanel.getSpot(way[i]).containsPiecesOf(piece.getPlayer()))
				return false;
		}
		
		// piece still at home?
		if (piece.getRealPosition() == -1) {
			// allow for start as well as item # 7 on path (we already know, target spot is not blocked at this point)
			if (dice == 6) {
				// check if the start is free
				if ((pos == start) && !start.containsPiecesOf(piece.getPlayer()))
					return true;
				
				// a 6 may also move a piece out to the 7th spot of the path
				PSpot seventh;
				// A 6 may move a piece from home to its start or to the 7th spot of its path; a 1
				// only to its start.
				seventh = (PSpot)fiaPanel.spots.get(piece.getPlayer().getPath()[6]);
				if ((pos == seventh) && !seventh.containsPiecesOf(piece.getPlayer())) {
					supertrace("move from home to "+position+" is VALID for "+piece);
					return true;
				}
				
				// allow double
				if ((pos == start) && !start.containsPiecesOf(piece.getPlayer())) {
					supertrace("move from home to "+position+" is VALID for "+piece);
					return true;
				}
				
			} 
			// a 1 moves out to the start
			if (dice == 1 && ((pos == start) && (!start.containsPiecesOf(piece.getPlayer())))) {
				supertrace("move from home to "+position+" is VALID for "+piece);
				return true;
			}
			
			// all bets are off
			supertrace("move from home to "+position+" is INVALID for "+piece);
			return false;
		}
		
		// calculate target position based on player home offet
		int offset = piece.getPlayerOffset();
		int[] path = piece.getPlayer().getPath();
		
		// Reaching exactly the end of the path means the goal. Overshooting bounces back: with a
		// path of 10, offset 8 and dice 5, target 13 becomes 10 - 3 = 7.
		int target = offset + dice;
		
		// goal position; overshooting bounces back along the path
		if (target == path.length) {
			return (position == 76);
		} else if (target > path.length) {
			target = path.length - (target - path.length);
		}
		boolean moveIsValid = (path[target] == position);
		if (moveIsValid)
			supertrace("move from "+piece.getPosition()+" to "+path[target]+" is "+
				"VALID for "+piece);
		else
			supertrace("move from "+piece.getPosition()+" to "+path[target]+" is "+
				"INVALID for "+piece);
											    
		return moveIsValid;
	}
	
	void supertrace(String s) {
	}
	
	int rollDice() {
		return rollDice(6,1);
	}
	
	/**
	 * Sum of d dice, each 1..sides, so rollDice(6,1) gives 1..6. In network play the client
	 * supplies the roll instead.
	 */
	int rollDice(int sides, int d) {
		if (networkPlay)
			return client.dice(sides, d);
			
		int r = 0;
		for (int i=0; i < d; i++)
			r += random.nextInt(sides) + 1;
		return r;
	}
	
	synchronized void trace(String msg) {
		Server.trace(msg);
	}
	
	/**
	 * Writes to the trace and also shows the message in the panel's status line.
	 */
	synchronized void println(String msg) {
		trace(msg);
		fiaPanel.setStatus(msg);
	}
}
