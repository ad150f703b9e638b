import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.RepaintManager;

/**
 * Plots a line with a stdin-driven thread that can change m, k, x1 and x2 while painting; the
 * fields are volatile so paint sees each new value.
 */
public class GTest extends JComponent
{
  /*
   * Plots the line y = k * x + m for x in [x1, x2].
   */
  volatile int m= 0;
  volatile double k=1;
  volatile int x1= 0;
  volatile int x2= 700;
  Dimension dim= null;

  public void paint(Graphics g)
  {
    dim= getSize();
    g.setColor(getBackground());
    g.fillRect(0,0,dim.width,dim.height);
    g.setColor(Color.white);

    // Covers x1 through x2 inclusive, one pixel per x; if x1 > x2 nothing is drawn.
    for(double i=x1; i<=x2; i++)
    {
      // k * i is rounded to a long and then rounded again as a float before the int cast; with
      // k=0.5, i=3, m=10 the point is (3, 12).
      pset(g, (int) i, (int)Math.round(Math.round(k * i)) + m);
    }

  }

  void pset(Graphics g, int x, int y)
  {
    // A zero-length line draws a single pixel.
    g.drawLine(x,y,x,y);
  }

  void setM(int m)
  {
    this.m= m;
  }

  public static void main(String[] argv)
  {
    JFrame f= new JFrame("foo.");
    JComponent c= new GTest();
    c.setBackground(Color.black);
    // Double buffering is switched off for this component.
    RepaintManager.currentManager(c).setDoubleBufferingEnabled(false);
    f.setSize(700,700);
    f.getContentPane().add(c);
    f.show();
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  }

  public GTest()
  {
    // Reads a variable name and a value from stdin, sets it and repaints.
    Thread t= new Thread() 
    {
      public void run()
      {
        LineNumberReader lr= new LineNumberReader(new InputStreamReader(System.in));
        // Runs until the input ends or the process exits; a bad number prints the exception and
        // the prompt starts over.
        while(true)
        {
          try
          {
            System.out.println("m=" + m + "; k=" + k + "; x1=" + x1 + "; x2=" + x2);
            System.out.println("dim=" + dim);
            System.out.print("var? ");
            String v= lr.readLine();
            if(v == null)
              return;
            System.out.print("val? ");
            String n= lr.readLine();
            // An unknown variable name changes nothing but still triggers a repaint.
            if("m".equals(v))
            { m= Integer.parseInt(n); } 
            else
            if("k".equals(v))
            { k= Double.parseDouble(n); } 
            else
            if("x1".equals(v))
            { x1= Integer.parseInt(n); } 
            else
            if("x2".equals(v))
            { x2= Integer.parseInt(n); } 
            repaint();
          }
          catch(Exception e)
          {
            System.out.println("* " + e.toString());
          }
        }
      }
    };

    t.start();

  }
}
