/*
 * Speech-bubble overlays placed on a photo area. Twenty-seven bubble images and an arrow icon load
 * once into statics, and the first instance parses each bubble's text rectangle from a resource.
 * Each instance nearest-neighbour scales its bubble from the original, scaling the text rectangle
 * with it, and greedily wraps its text into at most ten lines inside that rectangle. Offsets keep
 * the bubble in the area given to setArea; setPointer records the pointer so dragTo moves or
 * resizes by the change since the last call.
 */
package garveren;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TagBubble {
  
  /**
   * Unscaled originals shared by every instance; rescale reads them and never replaces them.
   */
  private static Image[] bubbleImages;
  private static Image arrowImage;
  /**
   * Per bubble {x, y, width, height} of the text area in original pixels.
   */
  private static int[][] bubbleRects;
  /**
   * Last pointer position, shared by all bubbles; dragTo measures its change from here.
   */
  private static int pointerX;
  private static int pointerY;
  
  private static int areaX;
  private static int areaY;
  private static int areaWidth;
  private static int areaHeight;
  
  static {
    bubbleImages = new Image[27];
    try {
      for (int i = 0; i < bubbleImages.length; i++) {
        bubbleImages[i] = Image.createImage("/tagBubbles/" + (i < 10 ? "0" : "") + i + ".png");
      }
      arrowImage = Image.createImage("/images/arrow.png");
    }
    catch(IOException ex) {
      ex.printStackTrace();
    }
  }
  
  public static int getBubbleCount() {
    return bubbleImages.length;
  }
  
  public static void setArea(int startX, int startY, int areaWidth, int areaHeight) {
    areaX = startX;
    areaY = startY;
    TagBubble.areaWidth = areaWidth;
    TagBubble.areaHeight = areaHeight;
  }
  
  public static int getBubbleWidth(int bubbleId) {
    return bubbleImages[bubbleId].getWidth();
  }
  
  public static int getBubbleHeight(int bubbleId) {
    return bubbleImages[bubbleId].getHeight();
  }
  
  public static void drawBubble(Graphics g, int bubbleId, int x, int y) {
    g.drawImage(bubbleImages[bubbleId], 0, 0, g.TOP | g.LEFT);
  }
  
  private int bubbleIndex;
  private Image bubbleImage;
  private int textX;
  private int textY;
  private int textWidth;
  private int textHeight;
  private Font font;
  private int textColor;
  private int textAlign;
  private int verticalAlign;
  private int textTop;
  
  /**
   * Starting below zero makes the constructor's clampOffset snap the bubble to 0, 0.
   */
  private int offsetX = -1;
  private int offsetY = -1;
  
  private String[] lines;
  private String text = "";
  
  public TagBubble(int bubbleId) {
    try {
      if(bubbleRects == null) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/tagBubbles/bubbleRects.txt"));
        bubbleRects = new int[27][4];
        
        int currentRect = 0;
        int currentField = 0;
        byte currentByte;
        
        while(in.available() > 0) {
          // Subtracting '0' turns digits into 0 to 9 and the separators into the negative cases
          // below. A CR advances to the next rectangle and the following LF resets the field, so
          // each record is four space-separated numbers ending in CR LF; digits build the value in
          // decimal, '1','2','3' giving 1, 12, 123.
          switch((currentByte = (byte)(in.readByte() - '0'))) {
            case (-38): // newline
              currentField = 0;
              break;
            case (-16): // space
              currentField++;
              break;
            case (-35): // carriage return
              currentRect++;
              break;
            default:
              bubbleRects[currentRect][currentField] *= 10;
              bubbleRects[currentRect][currentField] += currentByte;
              break;
          }
        }
        in.close();
      }
    }
    catch(IOException ex) {
      ex.printStackTrace();
    }
    
    bubbleIndex = bubbleId;
    font = Font.getDefaultFont();
    textColor = 0x00000000;
    textAlign = 0;
    verticalAlign = 0;
    
    lines = new String[10];
    
    textX = bubbleRects[bubbleId][0];
    textY = bubbleRects[bubbleId][1];
    textWidth = bubbleRects[bubbleId][2];
    textHeight = bubbleRects[bubbleId][3];
    
    rescale(100, 75);
    clampOffset();
  }
  
  public final void setTextStyle(Font font, int textColor, int textAlign, int verticalAlign) {
    this.font = font;
    this.textColor = textColor;
    this.textAlign = textAlign;
    this.verticalAlign = verticalAlign;
    layoutText();
  }
  
  public final void setText(String text) {
    this.text = text;
    layoutText();
  }
  
  public final String getText() {
    return text;
  }
  
  /**
   * Keeps the whole bubble inside the area. If the bubble is wider than the area the far bound is
   * negative: with area 100 and bubble 120, an offset of 5 becomes -20, but -5 becomes 0.
   */
  public final void clampOffset() {
    if(offsetX < 0) {
      offsetX = 0;
    }
    else if(offsetX > (areaWidth - bubbleImage.getWidth())) {
      offsetX = (areaWidth - bubbleImage.getWidth());
    }
    if(offsetY < 0) {
      offsetY = 0;
    }
    else if(offsetY > (areaHeight - bubbleImage.getHeight())) {
      offsetY = (areaHeight - bubbleImage.getHeight());
    }
  }
  
  /**
   * A step that would leave the area is dropped rather than clamped; 0 and the far edge are
   * inside.
   */
  public final void moveBy(int x, int y) {
    if(((offsetX + x) >= 0)
    && ((offsetX + x) <= (areaWidth - bubbleImage.getWidth()))) {
      offsetX += x;
    }
    if(((offsetY + y) >= 0)
    && ((offsetY + y) <= (areaHeight - bubbleImage.getHeight()))) {
      offsetY += y;
    }
  }
  
  /**
   * dragTo measures movement from the point stored here, so it must be set on press before the
   * first drag.
   */
  public static void setPointer(int x, int y) {
    pointerX = x;
    pointerY = y;
  }
  /**
   * The pointer is tested at its previous position, inside the bubble box widened 15 pixels right
   * and down; it is stored afresh at the end whether or not anything changed, so each call applies
   * only the step since the last.
   */
  public final void dragTo(int x, int y) {
    if((pointerX > (areaX + offsetX))
    && (pointerX < (areaX + offsetX + bubbleImage.getWidth() + 15))
    && (pointerY > (areaY + offsetY))
    && (pointerY < (areaY + offsetY + bubbleImage.getHeight() + 15))) {
      // Dragging near the bottom-right corner resizes, elsewhere it moves
      if((pointerX >= (areaX + offsetX + bubbleImage.getWidth() - 25))
      && (pointerY >= (areaY + offsetY + bubbleImage.getHeight() - 25))) {
        int xChange = x - pointerX;
        int yChange = y - pointerY;
        int width = bubbleImage.getWidth();
        int height = bubbleImage.getHeight();
        // Each axis changes only while the new size stays above 75 by 50 and short of the area's
        // far edge: a 100-wide bubble at offset 20 in a 240-wide area, dragged 10 right, becomes
        // 110 because 110 < 220.
        if((((bubbleImage.getWidth() + xChange)) < (areaWidth - offsetX))
        && ((bubbleImage.getWidth() + xChange)) > 75) {
          width += xChange;
        }
        if((((bubbleImage.getHeight() + yChange)) < (areaHeight - offsetY))
        && ((bubbleImage.getHeight() + yChange)) > 50) {
          height += yChange;
        }
        if(width != bubbleImage.getWidth()
        || height != bubbleImage.getHeight()) {
          rescale(width, height);
          layoutText();
        }
      }
      else {
        moveBy(x - pointerX, y - pointerY);
      }
    }
    
    
    
    setPointer(x, y);
  }
  
  public final void paintBubble(Graphics g, boolean drawBorders) {
    g.drawImage(bubbleImage, areaX + offsetX, areaY + offsetY, g.TOP | g.LEFT);
    g.setColor(textColor);
    g.setFont(font);
    // Line c is drawn c font heights below the text top; align 0, 1 and 2 place it at the left,
    // centre or right of the text rectangle.
    for(int c = 0; c < lines.length; c++) {
      if(lines[c] == null) {
        break;
      }
      switch(textAlign) {
        case 0: // left
          g.drawString(lines[c], areaX + offsetX + textX, areaY + offsetY + textY + textTop + (c * font.getHeight()), g.TOP | g.LEFT);
          break;
        case 1: // center
          g.drawString(lines[c], areaX + offsetX + textX + ((textWidth - font.stringWidth(lines[c])) / 2), areaY + offsetY + textY + textTop + (c * font.getHeight()), g.TOP | g.LEFT);
          break;
        case 2: // right
          g.drawString(lines[c], areaX + offsetX + textX + textWidth - font.stringWidth(lines[c]), areaY + offsetY + textY + textTop + (c * font.getHeight()), g.TOP | g.LEFT);
          break;
      }
    }
    
    if(drawBorders) {
      g.drawImage(arrowImage, areaX + offsetX + bubbleImage.getWidth() - 17, areaY + offsetY + bubbleImage.getHeight() - 17, g.TOP | g.LEFT);
    }
  }
  
  public final void paintScaled(Graphics g, int scale/* OUT OF 1000 */) {
    // The text is drawn into an image the size of the text rectangle and scaled nearest-neighbour
    // into an opaque one: at scale 500, target pixel (3, 2) takes source pixel (6, 4). Reads
    // outside the source are skipped by the empty catch and leave 0.
    Image textImage = Image.createImage(textWidth, textHeight);
    Graphics textGraphics = textImage.getGraphics();
    textGraphics.setColor(textColor);
    textGraphics.setFont(font);
    for(int c = 0; c < lines.length; c++) {
      if(lines[c] == null) {
        break;
      }
      switch(textAlign) {
        case 0: // left
          textGraphics.drawString(lines[c], 0, textTop + (c * font.getHeight()), g.TOP | g.LEFT);
          break;
        case 1: // center
          textGraphics.drawString(lines[c], ((textWidth - font.stringWidth(lines[c])) / 2), textTop + (c * font.getHeight()), g.TOP | g.LEFT);
          break;
        case 2: // right
          textGraphics.drawString(lines[c], textWidth - font.stringWidth(lines[c]), textTop + (c * font.getHeight()), g.TOP | g.LEFT);
          break;
      }
    }
    int[] cropData = new int[textWidth * textHeight];
    textImage.getRGB(cropData, 0, textWidth, 0, 0, textWidth, textHeight);
    int scaledWidth = textWidth * scale / 1000;
    int scaledHeight = textHeight * scale / 1000;
    int[] scaleData = new int[scaledWidth * scaledHeight];
    
    for(int x = 0; x < scaledWidth; x++) {
      for(int y = 0; y < scaledHeight; y++) {
        try {
          scaleData[x + (y * scaledWidth)] = cropData[(x * 1000 / scale) + (y * 1000 / scale * textWidth)];
        }
        catch(Exception ex) {
        }
      }
    }
    textImage = Image.createRGBImage(scaleData, scaledWidth, scaledHeight, false);
    
    // This replaces bubbleImage and the text rectangle, so the bubble keeps the scaled size
    // afterwards. Positions here are from the Graphics origin, not areaX and areaY.
    rescale(bubbleImage.getWidth() * scale / 1000, bubbleImage.getHeight() * scale / 1000);
    g.drawImage(bubbleImage, offsetX * scale / 1000, offsetY * scale / 1000, g.TOP | g.LEFT);
    g.drawImage(textImage, (offsetX * scale / 1000) + textX, (offsetY * scale / 1000) + textY, g.TOP | g.LEFT);
  }
  
  /**
   * Keeps the bubble inside the photo area after the area has changed.
   */
  public final void rescale() {
    clampOffset();
  }
  
  private void rescale(int width, int height) {
    int[] bubbleData = new int[bubbleImages[bubbleIndex].getWidth() * bubbleImages[bubbleIndex].getHeight()];
    bubbleImages[bubbleIndex].getRGB(bubbleData, 0, bubbleImages[bubbleIndex].getWidth(), 0, 0, bubbleImages[bubbleIndex].getWidth(), bubbleImages[bubbleIndex].getHeight());
    // Scale factors in thousandths, original over target: a 150-wide original drawn 100 wide gives
    // 1500, so the text x becomes rect x times 2/3 and target column 10 reads source column 15.
    int xScale = 1000 * bubbleImages[bubbleIndex].getWidth() / width; // x1000
    int yScale = 1000 * bubbleImages[bubbleIndex].getHeight() / height;
    
    int oldWidth = bubbleImages[bubbleIndex].getWidth();
    
    textX = bubbleRects[bubbleIndex][0] * 1000 / xScale;
    textY = bubbleRects[bubbleIndex][1] * 1000 / yScale;
    textWidth = bubbleRects[bubbleIndex][2] * 1000 / xScale;
    textHeight = bubbleRects[bubbleIndex][3] * 1000 / yScale;
    
    int[] scaleData = new int[width * height];
    for(int x = 0; x < width; x++) {
      for(int y = 0; y < height; y++) {
        try {
          scaleData[x + (y * width)] = bubbleData[(x * xScale / 1000) + (y * yScale / 1000 * oldWidth)];
        }
        catch(Exception ex) {
        }
      }
    }
    bubbleImage = Image.createRGBImage(scaleData, width, height, true);
  }
  
  /**
   * Greedy word wrap from textPos. Lines are added while one more fits strictly inside textHeight
   * and fewer than ten exist; the rest of the text is dropped.
   */
  private void layoutText() {
    int textPos = 0;
    int lineSize = 1;
    int lineNumber = 0;
    boolean newline = false;
    
    while((text != null)
    & (lineNumber < lines.length)
    & ((lineNumber + 1) * font.getHeight() < textHeight)) {
      
      while((textPos + lineSize) < text.length()) {
        
        // At each space the line plus the next word is measured. If too wide, the line ends before
        // the space and lineSize steps past it so the space is skipped: 'hello world again' with
        // room for 'hello world' gives that line, then 'again'. A word without spaces is never
        // split.
        if(text.charAt(textPos + lineSize) == ' ') {
          int spaceAt = text.indexOf(' ', textPos + lineSize + 1);
          if(spaceAt < 0) {
            spaceAt = text.length() - textPos;
          }
          else {
            spaceAt = spaceAt - textPos;
          }
          
          if(font.substringWidth(text, textPos, spaceAt) > textWidth) {
            newline = true;
            lineSize += 1;
            break;
          }
        }
        // A newline ends the line and is consumed without being shown.
        if(text.charAt(textPos + lineSize - 1) == '\n') {
          newline = true;
          break;
        }
        lineSize++;
      }
      
      if(textPos >= text.length()) {
        break;
      }
      if((textPos + lineSize) >= text.length()) {
        lineSize = text.length() - textPos ;
      }
      lines[lineNumber] = text.substring(textPos, newline ? textPos + lineSize - 1 : textPos + lineSize);
      
      textPos += lineSize;
      lineSize = 1;
      newline = false;
      lineNumber++;
    }
    
    switch(verticalAlign) {
      case 0: // top
        textTop = 0;
        break;
      case 1: // middle
        // Middle centres the block: textHeight 60 with two 16-pixel lines gives textTop 14.
        textTop = (textHeight - (lineNumber * font.getHeight())) / 2;
        break;
      case 2: // bottom
        textTop = textHeight - (lineNumber * font.getHeight());
        break;
    }
    for(int c = lineNumber; c < lines.length; c++) {
      lines[c] = null;
    }
  }
  
  
}
