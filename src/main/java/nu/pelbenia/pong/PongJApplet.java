/*
 * Runs the game inside an applet. It reads the debug, nosound, startlevel and randomize
 * parameters, loads the bundled sounds and levels, and starts a PongPanel in the applet's content
 * pane. Any startup exception is shown in an error dialog.
 */
package nu.pelbenia.pong;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import nu.pelbenia.mm.Debug;
import nu.pelbenia.mm.Sound;

/**
 *  Applet for the PongPanel class.
 */
public class PongJApplet extends javax.swing.JApplet {
  
  
  public String[][] getParameterInfo() {
    return new String[][] {
      { "debug", "0-5", "Debug level" },
      { "nosound", "boolean", "Sound disabled" },
      { "startlevel", "integer", "level to start at" },
      { "randomize", "boolean", "randomize levels" }
      
    };
  }
  
  public void init() {
  	try {
  		// Sound stays on unless a nosound parameter parses as true. This flag goes to Sound in the
  		// same place as Pong's useSound.
  		boolean nosound = true;
    	int startlevel = 0;
    	if (getParameter("debug") != null) {
    		Debug.level = Integer.parseInt(getParameter("debug"));  		
    	}
  		if (getParameter("nosound") != null)
    		nosound = !Boolean.valueOf(getParameter("nosound")).booleanValue();
  		if (getParameter("startlevel") != null)
    		startlevel = Integer.parseInt(getParameter("startlevel")) - 1;
  		if (getParameter("randomize") != null)
    		startlevel = Boolean.valueOf(getParameter("randomize")).booleanValue() ? Integer.MAX_VALUE : startlevel;
  		ClassLoader loader = getClass().getClassLoader();
      Sound sounds = new Sound(nosound);
      sounds.loadSounds(loader.getResourceAsStream("data/audio.txt"));
      LevelLoader ll = new LevelLoader(loader.getResourceAsStream("data/levels.txt"));
      PongPanel pp = new PongPanel(startlevel, false, false, sounds, ll, null);
      getContentPane().add(pp);
	    addKeyListener(pp);
	    pp.start();	    		
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "An unhandled error has occured:\n" + e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

}
