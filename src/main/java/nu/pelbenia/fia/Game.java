/*
 * Holds the server-side state of one game: up to four clients in fixed seats, the creator, flags,
 * an optional password, watchers, the finish order and a running digest of dice values. Each roll
 * goes through updateDiceMD, and setChecksum gathers one Checksum per seated client, ending the
 * round only when all agree. Switching a game to active clears finish data, checksums and the
 * digest. Transient fields are left out of serialized copies.
 */
package nu.pelbenia.fia;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Game implements Serializable, Cloneable {
  final static int MAX_CLIENTS = 4;
  Server.Client    clients[]   = new Server.Client[MAX_CLIENTS];
  Server.Client    creator     = null;
  /**
   * Fixed-size view of the clients array: seat changes show through it, while its add and remove
   * throw UnsupportedOperationException.
   */
  List             clientList  = Arrays.asList(clients);
  boolean          active      = false;
  boolean          hidden      = false;
  transient String             password    = null;
  int                          id;
  /**
   * Must be true for setChecksum to accept anything; setChecksum turns it false once all seated
   * clients have sent matching checksums.
   */
  transient boolean            pendingChecksums = false;
  transient MessageDigest      diceMd = null;
  transient Map                checksums = new HashMap();
  transient Set                watchers = new HashSet();
  /**
   * Seats are marked by index here, while finished keeps client clones in the order
   * setAndCheckFinished was called.
   */
  boolean   finishedPlayers[] = new boolean[MAX_CLIENTS];
  List      finished  = new LinkedList();

  private Game(int id, Server.Client client) {
    this.id = id;
    this.creator = client;
    }

  /**
   * Keeps its own clone of md, so rolls fed to this game never change the caller's digest.
   */
  public Game(int id, Server.Client client, MessageDigest md) {
    this(id, client);
    setDiceMD(md);
    }

  void resetState() {
    finished.clear();
    checksums.clear();
    resetDiceMD();
    for(int i=0; i < finishedPlayers.length; i++)
      finishedPlayers[i] = false;
    }

  /**
   * Appends one clone per call and returns true only when every occupied seat is marked; with
   * seats 0 and 2 seated, pn 2 gives false and then pn 0 gives true. pn must hold a client.
   */
  public boolean setAndCheckFinished(int pn) {
    finishedPlayers[pn] = true;
    try {
      finished.add(clients[pn].clone());
      }
    catch(CloneNotSupportedException e) { throw new InternalError("CloneNotSupportedException: "+e.getMessage()); }
    for(int i = 0; i < clients.length; i++) {
      if(clients[i] == null) continue;
      if(finishedPlayers[i] == false) return false;
      }
    return true;
    }

  public List getFinishList() {
    return finished;
    }

  /**
   * The creator must be non-null; the constructor clones the digest, and watchers and checksums
   * start empty in the copy.
   */
  public Object clone() throws CloneNotSupportedException {
    int               i;
    Game g    = new Game(id, (Server.Client)creator.clone(), diceMd);
    g.active  = active;
    g.hidden  = hidden;
    g.password = (password == null) ? null : new String(password);
    for(i = 0; i < clients.length; i++) {
      if(clients[i] != null) g.clients[i] = (Server.Client)clients[i].clone();
      }
    System.arraycopy(finishedPlayers, 0, g.finishedPlayers, 0, finishedPlayers.length);
    g.finished = new LinkedList();
    // A finished client who is still seated is matched by equals and points to the copy's own seat
    // object.
    for(Iterator it = finished.iterator(); it.hasNext(); ) {
      Server.Client c = (Server.Client)it.next();
      int ci = g.getClientIndex(c);
      // a finished player who has left the game keeps his place in the list
      g.finished.add(ci == -1 ? c.clone() : g.clients[ci]);
      }
    return g;
    }

  public void addWatcher(Server.Client c) {
    synchronized(watchers) {
      watchers.add(c);
      }
    }

  /**
   * Returns the live set, which addWatcher and removeWatcher lock on.
   */
  public Set getWatchers() {
    return watchers;
    }

  public boolean removeWatcher(Server.Client c) {
    synchronized(watchers) {
      return watchers.remove(c);
      }
    }

  public void setDiceMD(MessageDigest md) {
    try {
      diceMd = (MessageDigest)md.clone();
      }
    catch(CloneNotSupportedException e) { throw new RuntimeException("Clone not supported for "+md); }
    }

  public void resetDiceMD() {
      diceMd.reset();
    }

  // Every client's checksum must match those already received; once all are in, the round is cleared
  public void setChecksum(Server.Client c, Checksum ck) {
    // As stored values all equal each other, checking ck against each is the same as checking the
    // first. With three seated clients, the third matching checksum fills the map to clientCount,
    // which clears it and ends the round.
    synchronized(checksums) {
      if(pendingChecksums == false) {
        Server.trace("no pending checksums!");
        throw new BadClientException("Not waiting for any checksums now.");
        }
      if(checksums.containsKey(c)) {
        Server.trace("I already have a checksum from "+c+"!");
        throw new BadClientException("Already received a checksum from this client");
        }
      for(Iterator i = checksums.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry me = (Map.Entry)i.next();
        if(!me.getValue().equals(ck)) {
          Server.trace("Checksum from client "+c+" does not match "+me.getValue());
          throw new BadClientException("Checksum from client "+c+" does not match "+me.getValue());
          }
        }
	  checksums.put(c, ck);
	  if(checksums.size() == clientCount()) {
	  	checksums.clear();
	  	pendingChecksums = false;
	    }
      }
    }

  public void clearChecksums() {
    synchronized(checksums) {
      checksums.clear();
      }
    }

  public boolean isHidden() { return hidden; }

  /**
   * Only the low 8 bits of i enter the digest, so 6 and 262 add the same byte.
   */
  public void updateDiceMD(int i) {
    diceMd.update((byte)i);
    }

  /**
   * digest() resets a MessageDigest, so it runs on a clone and later rolls keep chaining onto the
   * running state.
   */
  public byte[] getDiceDigest() {
    try {
      return ((MessageDigest)diceMd.clone()).digest();
      }
    catch(CloneNotSupportedException e) { throw new RuntimeException("Clone not supported for "+diceMd); }
    }

  public boolean checkDiceMD(Checksum ck) {
    return ck.equals(getDiceDigest());
    }

  public void setHidden(boolean h) {
    hidden = h;
    }

  public boolean hasPassword() {
    return password != null;
    }

  public void setPassword(String pass) {
    password = pass;
    }

  public String getPassword() {
    return password;
    }

  public boolean checkPassword(String pass) {
    return pass.equals(password);
    }

  /**
   * Rejects a client already seated (by equals), takes the lowest empty seat and restarts the dice
   * digest; returns false when all four seats are full.
   */
  public boolean addClient(Server.Client c) {
    if(clientList.contains(c)) return false;
    for(int i=0; i < clients.length; i++) {
      if(clients[i] == null) {
        clients[i] = c;
        diceMd.reset();
        return true;
        }
      }
    return false;
    }

  /**
   * Only empties the seat: others keep their indexes, and finish data and the digest stay as they
   * are.
   */
  public boolean removeClient(Server.Client c) {
    for(int i=0; i < clients.length; i++) {
      if(clients[i] != null && clients[i].equals(c)) {
        clients[i] = null;
        return true;
        }
      }
    return false;
    }

  public int getFirstClient() {
    for(int i=0; i < clients.length; i++) {
      if(clients[i] != null)
        return i;
      }
    return -1;
    }

  public List getClients() {
    return clientList;
    }

  /**
   * Returns clones, with null for empty seats, so changes through the list never reach this game's
   * clients.
   */
  public List getClientsCopy() {
    Server.Client c[] = new Server.Client[MAX_CLIENTS];
    try {
      for(int i = 0; i < MAX_CLIENTS; i++) {
        c[i] = (clients[i] != null) ? (Server.Client)clients[i].clone() : null;
        }
      }
    catch(CloneNotSupportedException e) { throw new InternalError(); }
    return Arrays.asList(c);
    }

  public int clientCount() {
    int count = 0;
    for(int i=0; i < clients.length; i++) {
      if(clients[i] != null) count++;
      }
    return count;
    }

  public int getClientIndex(Server.Client c) {
    for(int i=0; i < MAX_CLIENTS; i++) {
      if(clients[i] != null && clients[i].equals(c)) return i;
      }
    return -1;
    }

  public int getId() {
    return id;
    }

  public boolean isActive() {
    return active;
    }

  /**
   * Resets only on the change from inactive to active, so setting true twice keeps the current
   * finish list.
   */
  public void setActive(boolean active) {
    if(!this.active && active)
      resetState();
    this.active = active;
    }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("[Game ");
    sb.append(getId());
    sb.append(": ");
    for(int i=0; i < MAX_CLIENTS; i++) {
      sb.append(clients[i]);
      if(i < MAX_CLIENTS - 1)
        sb.append(", ");
      }
    sb.append("]");
    return sb.toString();
    }
  }
