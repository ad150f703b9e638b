/*
 * Holds a falling bonus pickup: the Level.Bonus it grants, its letter as a char and as a
 * one-character string, a position moved by incrementY, and an angle. The image is static and
 * shared by every instance, so setImage must be called before getShape.
 */
package nu.pelbenia.pong;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

class BonusBall {
    char letter;
    String letterString;
    static Image image;
    static int width, height;
    double angle = 0.0;
    Level.Bonus bonus = null;
    int x, y;
    public BonusBall(Level.Bonus b, int _x, int _y) {
        bonus = b;
        letter = bonus.letter;
        letterString = new String(new char[] { letter });
        setPosition(_x, _y);
    }
    static void setImage(Image i) {
        image = i;
    }
    public Level.Bonus getBonus() {
        return bonus;
    }
    public Image getImage() {
        return image;
    }
    
    void setPosition(int _x, int _y) {
        x = _x;
        y = _y;
    }
    
    void incrementY(int i) {
        y += i;
    }
    void incrementY() {
        incrementY(1);
    }
    void incrementAngle(int i) {
        angle += i;
        // Wraps past 360, e.g. 360 plus 1 gives 1.
        if (angle > 360) angle -= 360;
    }
    Shape getShape() {
        // The shared image's size is re-read on each call into the static fields; with a null
        // observer an image whose size is not yet known reports -1.
        width = image.getWidth(null);
        height = image.getHeight(null);
        return new Rectangle(x, y, width, height);
    }
      
    void incrementAngle() {
        incrementAngle(1);
    }
    String getLetterString() {
        return letterString;
    }
    
    public Point getPosition() {
        return new Point(x, y);
    }
  
}
