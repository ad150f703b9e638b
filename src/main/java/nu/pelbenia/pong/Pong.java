/*
 * Starts the game as a desktop application. It reads the command-line options into sound,
 * auto-pilot, start-level, debug and level-file settings, builds the sound set and level loader,
 * then places a PongPanel in a fixed-size frame centred on screen and starts it. Startup failures
 * end in one of three handlers: missing sound clips and game errors are reported as critical
 * errors, and anything else as an internal error.
 */
package nu.pelbenia.pong;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.JFrame;

import nu.pelbenia.mm.ClipNotFoundException;
import nu.pelbenia.mm.Debug;
import nu.pelbenia.mm.Sound;

public class Pong {
	public static void main(String[] argv) {
		
		try {	    
	    // set up exception handler
	    System.setProperty("sun.awt.exception.handler", "nu.pelbenia.pong.EventExceptionHandler");
	    // Java 17 no longer reads that property: the event thread's exceptions reach the handler this way
	    Thread.setDefaultUncaughtExceptionHandler((t, e) -> new EventExceptionHandler().handle(e));
	
	    JFrame mainFrame = new JFrame("PONG.pelbenia.nu!");
	    
	    mainFrame.setResizable(false);
	    boolean autoPilot = false;
	    int startlevel = 0;
      boolean useSound = true;
	    // Options are read in order, and each option that takes a value consumes the next
	    // argument. If such an option comes last, next() throws NoSuchElementException, which the
	    // final catch reports. Unrecognised arguments are ignored.
	    Iterator it = Arrays.asList(argv).iterator();
      LevelLoader levelLoader = null;
	    while (it.hasNext()) {
	      String cli = (String)it.next();
	      if (cli.equals("-nosound"))
          useSound = false;
        if (cli.equals("-auto")) {
          autoPilot = true;
          continue;
        }
        if (cli.equals("-random")) {
          // Integer.MAX_VALUE is the start level that -random hands to the panel. Whichever of
          // -random and -startlevel appears later sets the value.
          startlevel = Integer.MAX_VALUE;
          continue;
        }
        if (cli.equals("-debuglevel")) {
        	// There is no continue here, but none of the later tests can match this argument. A
        	// non-numeric value throws NumberFormatException, which the final catch reports.
        	Debug.level = Integer.parseInt( (String)it.next());
        }
        if (cli.equals("-startlevel")) {
          startlevel = Integer.parseInt( (String)it.next());
          continue;
        }
        if (cli.equals("-levels")) {
        	File levelFile = new File((String)it.next());
        	// A missing file ends the process with status 1 before any window appears.
        	if (!levelFile.exists()) {
        	  System.out.println("Level file \"" + levelFile.getName() + "\" not found."); System.exit(1);
        	}
          levelLoader = new LevelLoader(levelFile);
        }        
        if (cli.equals("-?") || cli.equals("--help") || cli.equals("-h")) {
        	String nl = System.getProperty("line.separator");
          System.out.println("Available command-line options: " + nl +
                             "\t-auto              enabled auto-pilot (bugs may occur)" + nl +
                             "\t-nosound           disables sound output" + nl +
                             "\t-random            randomizes levels" + nl +
                             "\t-startlevel <n>    starts at level <n>" + nl +
                             "\t-levels < file>     loads level data from < file>" + nl +
                             "\t-?                 this message");
          System.exit(0);
        }
	    }
	    
      // The panel class's loader locates the bundled data files.
      ClassLoader loader = PongPanel.class.getClassLoader();
      // The bundled levels are loaded only when no -levels option has already supplied a loader.
      if (levelLoader == null)
        levelLoader = new LevelLoader(loader.getResourceAsStream("data/levels.txt"));      
      Sound sounds = new Sound(useSound);
      sounds.loadSounds(loader.getResourceAsStream("data/audio.txt"));
      PongPanel pp = new PongPanel(startlevel, autoPilot, false, sounds, levelLoader, null);
      mainFrame.getContentPane().add(pp);
	    Dimension winSize = new Dimension(596, 440);
	    mainFrame.setSize(winSize);
	    mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    Dimension screen = mainFrame.getToolkit().getScreenSize();
	    // Centres the window; on a 1920x1080 screen the corner lands at (960 - 298, 540 - 220) =
	    // (662, 320).
	    mainFrame.setLocation( new Point(screen.width / 2 - winSize.width / 2, screen.height / 2 - winSize.height / 2));
	    mainFrame.show();
	    mainFrame.requestFocus();
	    // The frame passes its key events to the panel, which also serves as the KeyListener.
	    mainFrame.addKeyListener(pp);
	    pp.start();
	    
    } catch (ClipNotFoundException e) {
      PongPanel.criticalError("The game attempted to use a sound clip that has not been loaded (" + e.getMessage() + ").");
    } catch (PongException pe) {
      PongPanel.criticalError(pe.getMessage() + "\nThe game cannot continue. Sorry.");
    } catch (Exception e) {
      PongPanel.handleException("Internal Pong Error", "An unhandled exception has occured:", e);
    }
	}
}
