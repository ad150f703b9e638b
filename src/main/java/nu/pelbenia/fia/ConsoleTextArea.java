/*
 * Wrapping text area whose append moves the caret to the end, so new text stays in view.
 */
package nu.pelbenia.fia;

import javax.swing.JTextArea;

class ConsoleTextArea extends JTextArea {
    public ConsoleTextArea() {
      super();
      this.setLineWrap(true);
      }

    public void append( String str ) {
      super.append(str);
      setCaretPosition(getText().length());
      }  
    }
