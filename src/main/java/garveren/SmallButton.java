/*
 * Paints a rounded button from inherited fields: a highlight fill when selected, black otherwise,
 * a centred white label, and a grey outline drawn twice one pixel apart.
 */
package garveren;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class SmallButton extends BaseButton {
  
  SmallButton(TagEditorCanvas tagCanvas, int type, String string, Font font) {
    super(2, string, font);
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
    // Vertical centring: a 30-high button with a 14-high font puts the label top at y + 8.
    g.drawString(label, x + ((width - font.stringWidth(label)) / 2), y + ((height - font.getHeight()) / 2), g.TOP | g.LEFT);
    
    g.setColor(0x00999999);
    g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, arc, arc);
    g.drawRoundRect(x, y, width, height, arc, arc);
  }
}
