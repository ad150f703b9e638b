/*
 * Draws a board game for red, yellow, blue and green players on a Swing component and turns mouse
 * input into moves for a GameEngine thread. The engine thread blocks in waitForMove or
 * waitForUserConfirm on moveLock or inputLock. The mouse listeners fill in lastMove or userConfirm
 * and then notify the matching lock. A drag proposes a tentative move, which the engine checks
 * against the current dice roll, and a left click on the target spot confirms it. Painting caches
 * the static board in one image, composes pieces and status on a second, and stores the screen
 * bounds of spots and pieces that hit-testing later reads. Three background threads animate the
 * status wedge, repaint the status strip and prune stale pieces from spots.
 */
package nu.pelbenia.fia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * FiaPanel. Paints the board, the pieces and the status area of a game.
 *
 */
public class FiaPanel extends javax.swing.JComponent implements java.awt.image.ImageObserver {

    /**
     * Board spots as PSpot objects, indexed by piece position; each setupInitialGameState call
     * replaces the list, and the constructor makes the first call.
     */
    List spots=null;

    GameEngine engine;

    String defaultServer="localhost";

    public String getDefaultServer() {
        return defaultServer;
    }

    public void setDefaultServer(String server) {
        defaultServer=server;
    }

    /**
     * Clones of the Player templates; setupInitialGameState replaces the array, and the four
     * colour fields below alias its first four entries.
     */
    Player players[] = new Player[Player.players.length];
    Player redPlayer;
    Player yellowPlayer;
    Player bluePlayer;
    Player greenPlayer;

    /**
     * moveLock pairs waitForMove with the click handlers that set lastMove; inputLock pairs
     * waitForUserConfirm with the clicks that set userConfirm.
     */
    Object  moveLock=new Object();
    Object  inputLock=new Object();

    boolean userConfirm=false;
    boolean waitingForConfirm=false;

    /**
     * Counts right clicks towards a skip: the first click warns, the second skips, and any left
     * click resets the count.
     */
    int     skipClickCount=0;

    Player  currentPlayer=null;
    /**
     * movingPiece holds a piece that a drag moved tentatively, waiting for a confirming click;
     * hoveredPiece is the highlighted piece under the cursor.
     */
    Piece   movingPiece=null;
    Piece   hoveredPiece=null;

    Move    lastMove=null;
    /**
     * Medal holders drawn on the prize image; silver is drawn only together with gold, and bronze
     * only together with silver.
     */
    Player  gold=null;
    Player  silver=null;
    Player  bronze=null;
    Image   prize=null;
    /**
     * Cached image of the static board (homes and spots), rebuilt only on a full repaint or a size
     * change.
     */
    Image   tablePainted=null;
    Graphics
            tableGraphics=null;

    Dimension
            tableSize=null;

    /**
     * Back buffer that receives board, pieces and status before one drawImage to the screen.
     */
    Image   offscreen;

    Dimension
            offscreensize;

    Graphics
            offgraphics;

    /**
     * Start and extent in degrees of the animated status wedge, and the Repainter period in
     * milliseconds.
     */
    int     statArcStart=0,
            statArcAngle=45,
            repaintInterval=100;

    /**
     * repaintAll forces the board cache to be rebuilt on the next paint; the prize flags track
     * loading of the prize image.
     */
    boolean repaintAll=true,
            prizeImageLoaded=false,
            prizeImageLoading=false;

    int     prizeImageWidth=0,
            prizeImageHeight=0;

    java.awt.Font
            statusFont=new java.awt.Font("Courier",Font.PLAIN,16),
            messageFont=new java.awt.Font("Courier",Font.PLAIN,12);

    transient boolean
            showArcAnimation=false;

    /**
     * Five most recent status lines, newest at index 0, guarded by the array's own monitor.
     */
    String[] messages=new String[5];

    boolean autoPilot=false,
            autoRefresh=false;

    /**
     * Constructs a new FiaPanel, and starts the GameEngine.
     * @param humanPlayers passed on to the GameEngine.
     */
    public FiaPanel(boolean humanPlayers) {
        this(humanPlayers, "game.example");
    }

    /**
     * Constructs a new FiaPanel, and starts the GameEngine.
     * @param server the name of the game server
     * @param humanPlayers passed on to the GameEngine.
     */
    public FiaPanel(boolean humanPlayers, String server) {

        setDefaultServer(server);

        setBackground(Color.white);
        // The ghost is a black piece with no player, drawn in XOR mode during drags.
        ghostPiece.setColor(Color.black);

        // Spots and players are built before the engine gets this panel and before the listeners
        // and threads below read them.
        setupInitialGameState();

        engine = new GameEngine(this, humanPlayers);

        this.addMouseListener(
            new MouseAdapter() { public void mouseClicked(MouseEvent e) {
                    // A pending tentative move takes priority: this click either confirms it or
                    // cancels it, and nothing else the click could do happens.
                    if (movingPiece!=null) {

                        PSpot spot=(PSpot)spots.get(movingPiece.getPosition());

                        // Only a left click inside the spot the piece would move to confirms; any
                        // other click cancels. The move runs from the real position to the
                        // tentative one.
                        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK && spot.withinBounds(e.getX(),e.getY())) {
                            synchronized (moveLock) {
                                lastMove=movePieceFromTo(movingPiece,movingPiece.getRealPosition(),movingPiece.getPosition());
                                // The roll recorded is the one waitForMove stored, so the engine
                                // gets the move together with the roll it offered.
                                lastMove.setDiceRoll(lastDiceRoll);
                                movingPiece=null;
                                repaint();
                                // Wakes the engine thread blocked in waitForMove, which then
                                // returns lastMove.
                                moveLock.notifyAll();
                            }
                            return;
                        } else {
                            engine.println("Move cancelled.");
                            movingPiece.cancelMove();
                            movingPiece=null;
                            repaint();
                            return;
                        }
                    } else if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {

                        // A left click breaks a pending two-click skip.
                        if (skipClickCount>0)
                            skipClickCount=0;

                        // While the engine waits for a yes/no answer, a left click answers no.
                        if (waitingForConfirm) {
                            userConfirm=false;
                            synchronized(inputLock) {
                                inputLock.notifyAll();
                            }
                            return;
                        }

                    }

                    if ((e.getModifiers() & InputEvent.BUTTON3_MASK)==InputEvent.BUTTON3_MASK) {

                        // A right click answers yes to a pending confirmation and does not count
                        // towards a skip.
                        if (waitingForConfirm) {
                            userConfirm=true;
                            synchronized(inputLock) {
                                inputLock.notifyAll();
                            }
                            return;
                        }

                        skipClickCount++;

                        if (skipClickCount==1) {
                            engine.println("Right-click again to SKIP your turn!");
                            return;
                        }

                        // On the second right click lastMove becomes null, so waitForMove hands
                        // null to the engine for the skipped turn.
                        if (skipClickCount==2) {
                            if (currentPlayer!=null)
                                engine.println(currentPlayer.getName()+" has skipped their turn!");
                            synchronized(moveLock) {
                                skipClickCount=0;
                                lastMove=null;
                                moveLock.notifyAll();
                            }
                            return;
                        }
                    }

                    if ((e.getModifiers() & InputEvent.BUTTON2_MASK)==InputEvent.BUTTON2_MASK) {
                        if (autoPilot) {
                            engine.println("autopilot disabled.");
                            autoPilot=false;
                        } else { 
                            engine.println("autopilot enabled.");
                            autoPilot=true;
                        }
                    }

                }
            }
        );

        // Key presses on the engine's setup panel are only traced.
        engine.setupPanel.addKeyListener(
            new KeyAdapter() {
                public void keyTyped(KeyEvent e) {
                    trace("KeyEvent: "+e.toString());
                }
            }
        );

        this.addMouseMotionListener(new MouseMotionAdapter() {
                // Highlights the first piece of the current player under the cursor, and only for
                // players of type 1; moving off every piece clears the highlight and the ghost.
                public void mouseMoved(MouseEvent e) {
                    Player p=currentPlayer;
                    showGhost=false;
                    if (p==null) return;
                    if (p.getType()!=1) return;

                    int i=0;
                    Piece hp;
                    Piece pieces[]=p.getPieces();

                    for (i=0; i<pieces.length; i++) {
                        hp=pieces[i];
                        hp.getPieceDimensions();
                        if (hp.withinBounds(e.getX(),e.getY())) {
                            setHoveredPiece(hp);                        
                            return;
                        }
                    }
                    setHoveredPiece(null);
                }
                
                // A drag starts from the hovered piece; the ghost follows the cursor until the
                // cursor enters a spot that is a valid destination.
                public void mouseDragged(MouseEvent e) {
                    if (hoveredPiece==null) return;
                    Player p=currentPlayer;
                    if (p==null) return;
                    if (p.getType()!=1) return;
                    showGhost=true;

                    // Centres the ghost on the cursor: with the cursor at x 100 and a piece 30
                    // wide, the ghost is drawn from x 85.
                    ghostX=e.getX()-(ghostPiece.getPieceDimensions()[2]/2);
                    ghostY=e.getY()-(ghostPiece.getPieceDimensions()[3]/2);
                    repaint();

                    int i=0;
                    // The counter follows list order, so i is the position of the spot under the
                    // cursor.
                    for (PSpot spot:(List<PSpot>)spots) {
                        if (spot.withinBounds(e.getX(),e.getY())) {
                            draggingTo=i;
                            // A spot other than the piece's own that the engine accepts for
                            // lastDiceRoll moves the piece tentatively; the move then waits for a
                            // confirming click.
                            if (hoveredPiece.getPosition() != i && validMove(hoveredPiece,i)) {
                                hoveredPiece.moveTentativeTo(i);
                                movingPiece=hoveredPiece;
                                engine.println("Click on piece to confirm move.");
                                showGhost=false;
                                repaint();
                            }
                            return;
                        }
                        i++;
                    }
                    // -1 marks that the cursor is over no spot.
                    draggingTo=-1;
                }
            }
        );

        // The engine thread starts only after the listeners are installed.
        engine.start();

        // Every 100 ms, while the animation is on, turns the wedge by 5 degrees and widens it by
        // 10, both wrapped at 360, so an angle of 355 becomes 5.
        new Thread() {
            @Override public void run() {
                setName("ArcMover");
                try {
                    while(true) {
                        if (showArcAnimation) {
                            statArcStart+=5;
                            statArcStart=statArcStart%360;
                            statArcAngle+=10;
                            statArcAngle=statArcAngle%360;
                        }

                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }.start();

        // Requests repaints of the status strip alone; paint handles such a clip without touching
        // the board buffers.
        new Thread() {
            @Override public void run() {
                setName("Repainter");
                try {
                    while(true) {
                        Thread.sleep(repaintInterval);
                        if (showArcAnimation || autoRefresh) repaint(0,statusYOffset,statusWidth,statusHeight);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }.start();

        // Every 200 ms, drops from each spot's piece list any piece whose position and real
        // position both name another spot, so each spot keeps only pieces that are, or tentatively
        // will be, on it. Each list is locked while it is iterated.
        new Thread() {
            @Override public void run() {
                try {
                    setName("GC-Hack");
                    while(true) {

                        Thread.sleep(200);

                        for (PSpot ps:(List<PSpot>)spots) {
                            synchronized(ps.pieces) {
                                Iterator i=ps.pieces.iterator();
                                Piece p;
                                while(i.hasNext()) {
                                    p=(Piece)i.next();
                                    if (p.getPosition()!=ps.getIndex() && p.getRealPosition()!=ps.getIndex()) {
                                        i.remove();
                                        trace("garbage-collected "+p+" from "+ps);
                                    }
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }.start();

    }

    /**
     * Sets up pristine player objects and sets currentPlayer to null.
     */
    public void setupInitialGameState() {

        // Clones the templates so each game starts from untouched players; a clone failure is
        // treated as impossible.
        players = new Player[Player.players.length];

        try {
            for (int i=0;i<players.length;i++)
                players[i] = (Player) Player.players[i].clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }

        // Indexes 0 to 3 fix the colour order red, yellow, blue, green that paintHomes and the
        // start spots use.
        redPlayer=players[0];
        yellowPlayer=players[1];
        bluePlayer=players[2];
        greenPlayer=players[3];

        gold=silver=bronze=null;

        // Spots 0 to 76 are the 56 track spots, four lanes of five and the centre, in the order
        // paintAllSpots lays them out.
        List ls=new ArrayList<PSpot>(77);

        // Start spots are 14 apart, a quarter of the 56-spot track: red 0, yellow 14, blue 28,
        // green 42.
        for (int i=0;i<77;i++) {
            PSpot p=new PSpot(i);
            if (i==0) {
                p.startFor=redPlayer;
                redPlayer.setStart(p);
            }
            if (i==14) {
                p.startFor=yellowPlayer;
                yellowPlayer.setStart(p);
            }
            if (i==28) {
                p.startFor=bluePlayer;
                bluePlayer.setStart(p);
            }
            if (i==42) {
                p.startFor=greenPlayer;
                greenPlayer.setStart(p);
            }
            ls.add(p);
        }

        // An extra spot, built with index 76 and the flag set, is appended at list index 77.
        ls.add(new PSpot(76,true));

        // Listeners, threads and paint read the list without locks; a new setup swaps in a whole
        // new list.
        spots=Collections.unmodifiableList(ls);

        // Notifying wakes any engine thread blocked in waitForMove, which then returns the null
        // lastMove; a roll of -1 hides the dice line in the status.
        synchronized (moveLock) {
            currentPlayer=null;
            lastMove=null;
            lastDiceRoll=-1;
            moveLock.notifyAll();
        }

        // Likewise wakes any thread in waitForUserConfirm, which then returns false.
        synchronized(inputLock) {
            userConfirm=false;
            waitingForConfirm=false;
            inputLock.notifyAll();
        }

        // Forces the board cache to be rebuilt so the new spots get screen coordinates.
        repaintAll=true;
    }

    /**
     * Validity comes from the engine, using the roll last passed to waitForMove.
     */
    public boolean validMove(Piece piece, int to) {
        return engine.validMove(piece,to,lastDiceRoll);
    }

    /**
     * Resolves the player and piece indexes to a Piece, then moves it.
     */
    Move movePieceFromTo(int player, int piece, int from, int to) {
        return movePieceFromTo(players[player].pieces[piece],from,to);
    }

    /**
     * A from of -1 means the piece leaves its home, so no spot loses it and the Move has a null
     * source spot.
     */
    Move movePieceFromTo(Piece pi, int from, int to) {
        PSpot f, t;
        f=(from!=-1)?(PSpot)spots.get(from):null;
        t=(PSpot)spots.get(to);
        trace("MOVE "+pi+" FROM "+f+" TO "+t);
        if (f!=null)
            f.removePiece(pi);
        t.addPiece(pi);
        // The piece's own position is updated after the spot lists, and then a repaint is
        // requested.
        pi.moveTo(to);
        repaint();
        return new Move(pi,f,t);
    }

    /**
     * -1 means no roll is on offer; paintStatus then shows lastOpponentDice instead, if it is set.
     */
    int lastDiceRoll=0;
    String lastOpponentDice=null;

    /**
     * Blocks the calling thread until a click answers: a right click yields true, a left click
     * false, and a reset also yields false.
     */
    public boolean waitForUserConfirm() {
        userConfirm=false;
        // waitingForConfirm is set under the lock, so a click that sees it waits to notify until
        // wait() has started.
        synchronized(inputLock) {
            waitingForConfirm=true;
            try {
                inputLock.wait();
                waitingForConfirm=false;
                return userConfirm;
            } catch (InterruptedException e) {
                throw new InternalError("Interrupted during wait()");
            }
        }
    }

    /**
     * Blocks until a confirmed move, a skip or a reset and returns the Move, or null for a skip or
     * reset. The roll is stored under the lock before waiting, so drags validate against it.
     */
    public Move waitForMove(int diceRoll) {
        synchronized(moveLock) {
            try {
                lastDiceRoll=diceRoll;
                moveLock.wait();
                return lastMove;
            } catch (InterruptedException e) {
                throw new InternalError("Interrupted during wait()");
            }
        }
    }

    /**
     * Player-less piece drawn under the cursor during drags, at ghostX, ghostY.
     */
    Piece ghostPiece=new Piece(null,0);
    int ghostX=-1,ghostY=-1;
    boolean showGhost=false;

    int draggingTo=-1;

    void setPrizeImage(Image img) {
        prize=img;
    }

    /**
     * Moves the highlight from the old hovered piece to p; null also hides the ghost. Passing the
     * piece already hovered does nothing.
     */
    public void setHoveredPiece(Piece p) {
        if (p==hoveredPiece) return;
        if (p!=null) {
            if (hoveredPiece!=null)
                unflashPiece(hoveredPiece);
            flashPiece(p);
        } else {
            if (hoveredPiece!=null)
                unflashPiece(hoveredPiece);
            showGhost=false;
        }
        hoveredPiece=p;
    }

    void flashPiece(Piece p) {
        p.highlight();
        repaint();
    }

    void unflashPiece(Piece p) {
        p.unHighlight();
        repaint();
    }

    /**
     * Shows a modal error dialog with no parent component.
     */
    void alert(String s) {
        JOptionPane.showMessageDialog(null,s,"alert",JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Layout measures computed on each full paint and reused by the status-only path and the
     * Repainter thread.
     */
    int realHeight,tableHeight,statusHeight,statusYOffset,statusWidth,homeWidth,homeHeight,homeCircleOffset,pieceWidth,pieceHeight,offsetX,offsetY;

    /**
     * Skips the default background clear; paint covers the whole component from its buffers.
     */
    public synchronized void update(Graphics g) {
        paint(g);
    }

    public synchronized void paint(Graphics g) {

        Dimension d = getSize();

        // repainted starts true when a full repaint was requested, and also becomes true below
        // when the board cache is rebuilt.
        boolean repainted=false;

        if (repaintAll) repainted=true;
        repaintAll=repainted;

        Shape clip=g.getClip();

        // only the status area needs repainting
        if (clip.contains(0d,statusYOffset,statusWidth,statusHeight) &&
            !clip.contains(new Rectangle(d))
        ) {
            // A clip that covers the status strip but not the whole component, as the Repainter
            // requests, redraws only the status straight onto the screen, using measures from the
            // last full paint.
            g.setColor(getBackground());
            g.fillRect(0,statusYOffset,statusWidth,statusHeight);
            paintStatus(g,0,statusYOffset,statusWidth,statusHeight,pieceWidth,pieceHeight);
            return;
        }

        // The back buffer is recreated on a full repaint or a size change, and the old Graphics is
        // disposed.
        if (    repaintAll ||
                offscreen==null ||
                d.width!=offscreensize.width ||
                d.height!=offscreensize.height
           ) {

            offscreen=createImage(d.width,d.height);
            offscreensize=d;
            if (offgraphics!=null)
                offgraphics.dispose();
            offgraphics=offscreen.getGraphics();
            offgraphics.setFont(getFont());

        }

        // The board cache is rebuilt in the same cases and filled with the background; repainted
        // then makes the homes and spots be drawn into it.
        if (    repaintAll ||
                tablePainted==null ||
                d.width!=tableSize.width ||
                d.height!=tableSize.height
           ) {
            repainted=true;

            tablePainted=createImage(d.width,d.height);
            tableSize=d;
            if (tableGraphics!=null)
                tableGraphics.dispose();
            tableGraphics=tablePainted.getGraphics();
            tableGraphics.setColor(getBackground());
            tableGraphics.fillRect(0,0,d.width,d.height);
        }

        // For an 800x600 component: table 510 high, status 90 high from y 510, home cells 266x170,
        // circle offset 26, pieces 52x33, track origin (13,170).
        realHeight=(int)d.getHeight();
        tableHeight=(int)(realHeight*0.85);
        statusHeight=realHeight-tableHeight;
        statusYOffset=realHeight-statusHeight;
        statusWidth=(int)d.getWidth();

        Dimension table=new Dimension((int)d.getWidth(),tableHeight);

        homeWidth=(int)table.getWidth()/3;
        homeHeight=(int)table.getHeight()/3;
        homeCircleOffset=homeWidth/10;

        pieceWidth =(int)(table.getWidth()-10)/15;
        pieceHeight =(int)(table.getHeight()-10)/15;

        offsetX=homeCircleOffset/2;
        offsetY=homeHeight;

        // Drawing the spots also stores their screen bounds, which the drag and click hit-tests
        // read.
        if (repainted) {
            paintHomes(tableGraphics,table,homeWidth,homeHeight,homeCircleOffset);
            paintAllSpots(tableGraphics,table,offsetX,offsetY,pieceWidth,pieceHeight);
        }

        // Each frame is the cached board, then pieces, then status, then one copy to the screen.
        offgraphics.drawImage(tablePainted,0,0,null);

        paintPieces(offgraphics,pieceWidth,pieceHeight);

        paintStatus(offgraphics,0,statusYOffset,statusWidth,statusHeight,pieceWidth,pieceHeight);

        g.drawImage(offscreen,0,0,null);
        repaintAll=false;
    }

    /**
     * Draws the turn wedge, the prize with medal pieces, the current player and dice, and the
     * message history inside the given strip.
     */
    void paintStatus(Graphics g, int x, int y, int width, int height, int pieceWidth, int pieceHeight) {
        if (showArcAnimation) {
            g.setColor(currentPlayer!=null?currentPlayer.getPlayColor().brighter():Color.black);
            g.fillArc(x+30,y+10,width/5,height-10,statArcStart,statArcAngle);
        }

        if (    prize!=null &&
                (!prizeImageLoaded || !prizeImageLoading) &&
                gold!=null
           ) {

            // The prize sits at the bottom right; its size stays 0 until loading reports it, so
            // until then it is placed at the corner itself.
            int prizeX=width-prizeImageWidth;
            int prizeY=getSize().height-prizeImageHeight;

            // drawImage returns true once the image is complete, and the size is then read from
            // it.
            if (g.drawImage(prize,prizeX,prizeY,this) && !prizeImageLoaded) {
                prizeImageLoaded=true;
                prizeImageLoading=false;
                prizeImageWidth=prize.getWidth(this);
                prizeImageHeight=prize.getHeight(this);
            }

            if (prizeImageLoaded) {

                // Medal pieces sit at fixed pixel offsets from the prize image's top left, centred
                // horizontally on each point and raised by one piece height.
                int 
                        goldX =prizeX+62-pieceWidth/2,
                        goldY =prizeY+52-pieceHeight,
                        silverX =prizeX+37-pieceWidth/2,
                        silverY =prizeY+73-pieceHeight,
                        bronzeX =prizeX+87-pieceWidth/2,
                        bronzeY =prizeY+80-pieceHeight;

                // Fresh pieces in the medal holders' colours, made only for this drawing.
                paintPiece(new Piece(gold,-2),g,goldX,goldY,pieceWidth,pieceHeight);
                if (silver!=null) {
                    paintPiece(new Piece(silver,-2),g,silverX,silverY,pieceWidth,pieceHeight);
                    if (bronze!=null) {
                        paintPiece(new Piece(bronze,-2),g,bronzeX,bronzeY,pieceWidth,pieceHeight);
                    }
                }
            }
        }

        g.setColor(Color.black);
        g.setFont(statusFont);

        // Text starts a fifth of the width in, to the right of the wedge.
        x+=width/5;

        if (currentPlayer!=null) {
            g.drawString("current player: "+currentPlayer.getName(),x,y+10);

            // Shows the player's own roll while one is on offer, and otherwise the opponent's dice
            // text.
            if (lastDiceRoll!=-1) {
                g.drawString("dice: "+lastDiceRoll,x,y+30);
            } else if (lastOpponentDice!=null) {
                g.drawString(lastOpponentDice,x,y+30);
            }

        }

        g.setFont(messageFont);

        synchronized(messages) {
            for (int i=0;i<messages.length;i++)
                if (messages[i]!=null) {
                    if (i==1)
                        g.setColor(Color.gray);
                    if (i==0)
                        g.setFont(messageFont.deriveFont(Font.ITALIC));
                    else
                        g.setFont(messageFont);
                    g.drawString(messages[i],x,y+50+14*i);
                }
        }

    }

    /**
     * For the prize image, partial data keeps updates coming, full data records the size and stops
     * updates, and an abort drops the prize. Other images get the component's default handling.
     */
    public boolean imageUpdate(Image img, int flags, int x, int y, int width, int height) {
        if (img==prize) {
            if ((flags & ImageObserver.SOMEBITS)!=0) {
                prizeImageLoading=true;
                return true;
            } else if ((flags & ImageObserver.ALLBITS)!=0) {
                trace("imageUpdate(): ALLBITS flag set.");
                prizeImageLoaded=true;
                prizeImageLoading=false;
                prizeImageWidth=width;
                prizeImageHeight=height;
                return false;
            } else if ((flags & ImageObserver.ERROR)!=0) {
                trace("imageUpdate(): ERROR flag set.");
            }
            if ((flags & ImageObserver.ABORT)!=0) {
                trace("imageUpdate(): ABORT flag set.");
                prize=null;
                return false;
            }
                
        }
        return super.imageUpdate(img,flags,x,y,width,height);
    }

    /**
     * Players of type 4 are not drawn. startedHome counts finished pieces across all players so
     * they stack on the centre without overlap, and the ghost is drawn last, on top.
     */
    void paintPieces(Graphics g, int pieceWidth, int pieceHeight) {
        Player p;
        int startedHome=0;
        for (int i=0;i<players.length;i++) {
            p=players[i];
            if(p.getType()==4) continue;
            startedHome=paintPieces(p,g,pieceWidth,pieceHeight,startedHome);
        }
        if (showGhost)
            paintPiece(ghostPiece,g,ghostX,ghostY,pieceWidth,pieceHeight);
    }

    /**
     * Draws one player's pieces and returns the updated count of finished pieces drawn so far.
     */
    int paintPieces(Player p, Graphics g, int pieceWidth, int pieceHeight, int startedHome) {
        Piece[] pa=p.getPieces();
        int i=0;
        int inHome=0;
        int subHomeOffsetX=0;
        int subHomeOffsetY=0;
        for (i=0;i<pa.length;i++) {
            Piece piece=pa[i];
            g.setColor(piece.getColor());
            // Home pieces fill a 2x2 grid starting one piece in from the home's left: the first
            // two on the top row, the next two one piece lower; a fifth home piece throws
            // InternalError.
            if (piece.getPosition() == -1) {
                inHome++;
                int homeX=p.getHomeDimensions()[0];
                int homeY=p.getHomeDimensions()[1];
                switch(inHome) {
                    case 1:
                    case 2:
                        paintPiece(piece,g,
                                        homeX+subHomeOffsetX+(pieceWidth*inHome),
                                        homeY+subHomeOffsetY,
                                        pieceWidth,
                                        pieceHeight
                                   );
                        break;
                    case 3:
                    case 4:
                        paintPiece(piece,g,
                                        homeX+subHomeOffsetX+(pieceWidth*(inHome-2)),
                                        homeY+subHomeOffsetY+pieceHeight,
                                        pieceWidth,
                                        pieceHeight
                                   );
                        break;
                    default:
                        throw new InternalError();
                }
            } else if (piece.getPosition() == 76) {
                // finished pieces are stacked in rows on the centre spot
                PSpot spot=(PSpot)spots.get(piece.getPosition());
                int startedHomeX=spot.x;
                int startedHomeY=spot.y;
                int row=0,py;

                py = startedHomeY-pieceHeight/2;
                // Four finished pieces per row, half a piece apart; the sixth overall (startedHome
                // 5) is shifted half a piece right on row 1, half a piece lower.
                startedHomeX = (startedHomeX + (startedHome%4)*pieceWidth/2);
                if (startedHome>3) row=1;
                if (startedHome>7) row=2;
                if (startedHome>11) row=3;

                paintPiece(piece,g,startedHomeX,py+(row*(pieceHeight/2)),pieceWidth,pieceHeight);

                startedHome++;
            } else {
                PSpot spot=(PSpot)spots.get(piece.getPosition());
                // Board pieces are drawn a third of a piece above their spot.
                paintPiece(piece,g,spot.x,spot.y-pieceHeight/3,pieceWidth,pieceHeight);
            }
        }
        return startedHome;
    }

    /**
     * Each piece is a pie wedge, and a highlighted one starts further round and is wider. The
     * drawn bounds are stored on the piece for hit-testing, and the ghost is drawn in XOR mode so
     * it inverts what lies under it.
     */
    void paintPiece(Piece piece, Graphics g, int x, int y, int pieceWidth, int pieceHeight) {
        int startAngle,arcAngle;
        startAngle=piece.isHighlighted()?-77:-67;
        arcAngle=piece.isHighlighted()?-52:-45;
        piece.setPieceDimensions(x,y,pieceWidth,pieceHeight);
        g.setColor(piece.getColor());
        if (piece==ghostPiece)
            g.setXORMode(Color.white);
        g.fillArc(x,y,pieceWidth,pieceHeight,startAngle,arcAngle);
        if (piece==ghostPiece)
            g.setPaintMode();
    }

    /**
     * Paints the four home ovals in the table corners, each three quarters of a home cell, and
     * stores their bounds on the players for paintPieces: red top left, yellow top right, green
     * bottom left, blue bottom right.
     */
    void paintHomes(Graphics g, Dimension gridSize, int width, int height, int offset) {
        float actualSize=0.75f;
        g.setColor(Color.red);
        g.fillOval(offset,offset,(int)(width*actualSize),(int)(height*actualSize));
        redPlayer.setHomeDimensions(new int[] {offset,offset,(int)(width*actualSize),(int)(height*actualSize)});
        g.setColor(Color.yellow);
        g.fillOval((int)((gridSize.getWidth()-width)+offset),offset,(int)(width*actualSize),(int)(height*actualSize));
        yellowPlayer.setHomeDimensions(new int[] {(int)((gridSize.getWidth()-width)+offset),offset,(int)(width*actualSize),(int)(height*actualSize)});
        g.setColor(Color.green);
        g.fillOval(offset,(int)((gridSize.getHeight()-height)+offset),(int)(width*actualSize),(int)(height*actualSize));
        greenPlayer.setHomeDimensions(new int[] {offset,(int)((gridSize.getHeight()-height)+offset),(int)(width*actualSize),(int)(height*actualSize)});
        g.setColor(Color.blue);
        g.fillOval((int)((gridSize.getWidth()-width)+offset),(int)((gridSize.getHeight()-height)+offset),(int)(width*actualSize),(int)(height*actualSize));
        bluePlayer.setHomeDimensions(new int[] {(int)((gridSize.getWidth()-width)+offset),(int)((gridSize.getHeight()-height)+offset),(int)(width*actualSize),(int)(height*actualSize)});
    }

    /**
     * Walks the track in twelve legs, turning after fixed counts; each spot's index is its order
     * in this walk, so the legs give 56 track spots before the lanes.
     */
    void paintAllSpots(Graphics g, Dimension gridSize, int offsetX, int offsetY, int cellWidth, int cellHeight) {
        int i=0;

        int
            x=offsetX, y=offsetY;
        for (int j=0; j<6; j++) {
            paintSpot(g,i++,x,y,cellWidth,cellHeight);
            x+=cellWidth;
        }
        
        // Each leg begins by undoing the last step of the previous loop and shifting one cell
        // before it continues.
        x-=cellWidth;
        y-=cellHeight;
        for (int j=0; j<5; j++) {
            paintSpot(g,i++,x,y,cellWidth,cellHeight);
            y-=cellHeight;
        }

        x+=cellWidth;
        y+=cellHeight;
        for (int j=0; j<4; j++) {
            paintSpot(g,i++,x,y,cellWidth,cellHeight);
            x+=cellWidth;
        }

        x-=cellWidth;
        y+=cellHeight;
        for (int j=0; j<5; j++) {
            paintSpot(g,i++,x,y,cellWidth,cellHeight);
            y+=cellHeight;
        }
        
        x+=cellWidth;
        y-=cellHeight;
        for (int j=0; j<5; j++) {
            paintSpot(g,i++,x,y,cellWidth,cellHeight);
            x+=cellWidth;
        }

        x-=cellWidth;
        y+=cellHeight;
        for (int j=0; j<4; j++) {
            paintSpot(g,i++,x,y,cellWidth,cellHeight);
            y+=cellHeight;
        }

        y-=cellHeight;
        x-=cellWidth;
        for (int j=0; j<5; j++) {
            paintSpot(g,i++,x,y,cellWidth,cellHeight);
            x-=cellWidth;
        }

        x+=cellWidth;
        y+=cellHeight;
        for (int j=0; j<5; j++) {
            paintSpot(g,i++,x,y,cellWidth,cellHeight);
            y+=cellHeight;
        }

        x-=cellWidth;
        y-=cellHeight;
        for (int j=0; j<4; j++) {
            paintSpot(g,i++,x,y,cellWidth,cellHeight);
            x-=cellWidth;
        }

        x+=cellWidth;
        y-=cellHeight;
        for (int j=0; j<5; j++) {
            paintSpot(g,i++,x,y,cellWidth,cellHeight);
            y-=cellHeight;
        }

        x-=cellWidth;
        y+=cellHeight;
        for (int j=0; j<5; j++) {
            paintSpot(g,i++,x,y,cellWidth,cellHeight);
            x-=cellWidth;
        }

        x+=cellWidth;
        y-=cellHeight;
        for (int j=0; j<3; j++) {
            paintSpot(g,i++,x,y,cellWidth,cellHeight);
            y-=cellHeight;
        }

        // A player's runner-up spot lies two spots before its own start, as 12 is before yellow's
        // 14; the player's lane of five spots starts one cell inward from it.
        PSpot r=getSpot(12);
        r.runnerUpFor=yellowPlayer;
        yellowPlayer.setRunnerUp(r);
        x=r.x;
        y=r.y+cellHeight;

        for (int j=0; j<5; j++) {
            paintSpot(g,i++,x,y,cellWidth,cellHeight);
            y+=cellHeight;
        }

        // Blue's lane runs left from spot 26, green's runs up from 40, and red's runs right from
        // 54.
        r=getSpot(26);
        r.runnerUpFor=bluePlayer;
        bluePlayer.setRunnerUp(r);
        x=r.x-cellWidth;
        y=r.y;

        for (int j=0; j<5; j++) {
            paintSpot(g,i++,x,y,cellWidth,cellHeight);
            x-=cellWidth;
        }


        r=getSpot(40);
        r.runnerUpFor=greenPlayer;
        greenPlayer.setRunnerUp(r);
        x=r.x;
        y=r.y-cellHeight;

        for (int j=0; j<5; j++) {
            paintSpot(g,i++,x,y,cellWidth,cellHeight);
            y-=cellHeight;
        }

        r=getSpot(54);
        r.runnerUpFor=redPlayer;
        redPlayer.setRunnerUp(r);
        x=r.x+cellWidth;
        y=r.y;

        for (int j=0; j<5; j++) {
            paintSpot(g,i++,x,y,cellWidth,cellHeight);
            x+=cellWidth;
        }

        // paint home position
        r=getSpot(i);
        int hp=cellWidth*3; // home position width
        int vp=cellHeight*3; // home position height
        int hpd=hp-(hp/10); // home position horizontal diameter
        int vpd=vp-(vp/10); // home position vertical diameter
        // The centre spot is three cells square less a tenth, centred on the table.
        paintSpot(r,g,i,gridSize.width/2-hpd/2,gridSize.height/2-vpd/2,hpd,vpd);
    }

    void paintSpot(Graphics g, int position, int x, int y, int width, int height) {
        PSpot spot=getSpot(position);
        paintSpot(spot,g,position,x,y,width,height);
    }

    /**
     * Stores the spot's screen bounds, 2 pixels smaller than the cell to leave a gap, before
     * filling it.
     */
    void paintSpot(PSpot spot, Graphics g, int position, int x, int y, int width, int height) {
        spot.x=x;
        spot.y=y;
        spot.width=width-2;
        spot.height=height-2;
        g.setColor(spot.getColor());
        g.fillOval(spot.x, spot.y, spot.width, spot.height);
    }

    PSpot getSpot(int position) {
        // Position -1 is a piece's home, which has no spot.
        if(position==-1)
            return null;
        return (PSpot)spots.get(position);
    }

    Piece getPiece(int player, int piece) {
        return players[player].getPieces()[piece];
    }

    /**
     * Pushes s onto the history and drops the oldest line; a repeat of the newest line is ignored.
     */
    void setStatus(String s) {
        synchronized(messages) {
            if (s.equals(messages[0])) return;
            messages[4]=messages[3];
            messages[3]=messages[2];
            messages[2]=messages[1];
            messages[1]=messages[0];
            messages[0]=s;
        }
        repaint();
    }

    static void trace(String s) {
        Server.trace(s);
    }

}
