/*
 * Draws a rounded button from inherited position, size, arc, font, label and selection: a
 * highlight fill when selected, black otherwise, a centred white label and a two-pixel grey
 * outline.
 */
package garveren;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class LargeButton extends BaseButton {
  
  
  LargeButton(TagEditorCanvas tagCanvas, int type, java.lang.String string, Font font) {
    super(3, string, font);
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
    // For a 100-wide button and a 40-wide label, the label starts at x + 30.
    g.drawString(label, x + ((width - font.stringWidth(label)) / 2), y + ((height - font.getHeight()) / 2), g.TOP | g.LEFT);
    
    g.setColor(0x00999999);
    g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, arc, arc);
    g.drawRoundRect(x, y, width, height, arc, arc);
  }
  
}
