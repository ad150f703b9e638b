/*
 * Applet form of the Fia window: init lays out the same setup panel and FiaPanel as the desktop
 * entry, passing the panel the host the applet was loaded from.
 */
package nu.pelbenia.fia;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JApplet;

import nu.pelbenia.mm.Debug;
import nu.pelbenia.mm.FileImageLoader;
import nu.pelbenia.mm.ImageLoader;

public class FiaJApplet extends JApplet {
  FiaPanel fp = null;

  public FiaJApplet() {
    System.out.println("Fia applet (c) 2002 Jane Doe");
    // Sets the shared Debug level to TRACE for all code that checks it.
    Debug.level = Debug.TRACE;
    }

  public void init() {
    getContentPane().setLayout(new BorderLayout());

    ImageLoader il = new FileImageLoader(getToolkit());
    fp = new nu.pelbenia.fia.FiaPanel( false, getDocumentBase().getHost() );

    try {
      fp.setPrizeImage(il.loadImage("pall.gif", "pall"));
    } catch(IOException e) {
      System.err.println("Failed to load image: "+e.toString());
      }

    getContentPane().add(fp.engine.getSetupPanel(), BorderLayout.NORTH);
    getContentPane().add(fp, BorderLayout.CENTER);

    }
  }
