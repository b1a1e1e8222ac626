/*
 * Holds a string, a font and a top-left position, reports its size from the font's metrics, and
 * draws the text there in one fixed colour.
 */
package garveren;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel {
	private String _text;
	private Font _font;
	private int _x;
	private int _y;

	public TextLabel(String s, Font font) {
		_text = s;
		_font = font;
	}

	public final void setPosition(int x, int y) {
		_x = x;
		_y = y;
	}

	public final int getHeight() {
		return _font.getHeight();
	}

	public final int getWidth() {
		return _font.stringWidth(_text);
	}

	public final void draw(Graphics g) {
		// Colour is fixed here, not taken from the caller.
		g.setColor(0xFF, 0x00, 0x77);
		g.setFont(_font);
		g.drawString(_text, _x, _y, Graphics.TOP | Graphics.LEFT);
	}
}
