/*
 * Paints a rounded button like the other button types, except that a label too wide for the button
 * is cut short and ended with an ellipsis.
 */
package garveren;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TruncatedButton extends BaseButton {
  
  TruncatedButton(TagEditorCanvas tagCanvas, int type, java.lang.String string, Font font) {
    super(0, string, font);
  }
  
  public final void draw(Graphics g) {
    if(selected) {
      g.setColor(0xFF0077);
    }
    else {
      g.setColor(0);
    }
    g.fillRoundRect(x, y, width, height, arc, arc);
    g.setColor(255, 255, 255);
    
    g.setFont(font);
    int length = label.length();
    // A label wider than the button loses characters until the prefix plus "..." fits, down to
    // "..." alone.
    if(font.stringWidth(label) > width) {
      while(length > 0 && (font.substringWidth(label, 0, length) + font.stringWidth("...")) > width) {
        length--;
      }
    }
    // The shown text is centred by its own width: on a 60-wide button with 8-pixel characters and
    // a 12-pixel "...", six characters remain and 48 + 12 leaves offset 0.
    g.drawString(label.substring(0, length) + (length != label.length() ? "..." : ""), x + ((width - font.substringWidth(label, 0, length) - (length != label.length() ? font.stringWidth("...") : 0 ))  / 2), y + ((height - font.getHeight()) / 2), g.TOP | g.LEFT);
    
    g.setColor(0x00999999);
    g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, arc, arc);
    g.drawRoundRect(x, y, width, height, arc, arc);
  }
  
}
