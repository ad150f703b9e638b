/*
 * Desktop entry point: picks a Swing look and feel, then opens a window with the setup panel from
 * FiaPanel's engine above the FiaPanel itself, loads the prize image from pall.gif, and exits the
 * program when the window closes.
 */
package nu.pelbenia.fia;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.UIManager;

import nu.pelbenia.mm.FileImageLoader;
import nu.pelbenia.mm.ImageLoader;

public class Fia {

  public Fia() {
    JFrame     frame = new JFrame("fia med knuff");
    FiaPanel   fp    = new nu.pelbenia.fia.FiaPanel(false);

    ImageLoader i = new FileImageLoader(fp.getToolkit());

    // If the prize image cannot be loaded, the error is only logged and the panel opens without
    // one.
    try {
      fp.setPrizeImage(i.loadImage("pall.gif", "pall"));
    } catch(IOException e) {
      System.err.println("Failed to load prize image: "+e.toString());
    }

    frame.getContentPane().setLayout(new BorderLayout());
    frame.getContentPane().add(fp.engine.getSetupPanel(), BorderLayout.NORTH);
    frame.getContentPane().add(fp, BorderLayout.CENTER);
    frame.setSize(680, 759);
    frame.show();
    frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
    
    }

  public static void main(String args[]) throws Exception {
    // Use the look and feel named on the command line, or Windows by default
    UIManager.LookAndFeelInfo[] installed_laf = UIManager.getInstalledLookAndFeels();
    // If no installed name matches, the default look and feel stays in place.
    for(int i=0; i < installed_laf.length; i++) {
      if(args.length > 0 && installed_laf[i].getName().equals(args[0]))
        UIManager.setLookAndFeel(installed_laf[i].getClassName());
      else if(args.length == 0 && installed_laf[i].getName().equals("Windows"))
        UIManager.setLookAndFeel(installed_laf[i].getClassName());
      }
    new Fia();
    }
  }
