/*
 * Runs a full-screen Nokia canvas as a state machine of screens: loading splash, main menu, help,
 * about, photo editor, font options, login and register. The current screen is held in
 * screenState. Pointer and key events are routed by that state to the widgets of the current
 * screen. Screen changes go through the show/open methods, which set the state, reset focusIndex
 * and relabel the soft keys. repaint then draws everything into an off-screen buffer that paint
 * copies out in one step. A loaded photo is fitted to the editor by layoutPhoto and scaleImage,
 * and carries up to three TagBubble overlays that flattenTags can burn into the image. One shared
 * TextBox handles all typing, and the OK Command attached to it tells commandAction which field
 * the text belongs to.
 */
package garveren;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class TagEditorCanvas extends FullCanvas implements CommandListener {
  private Display display;
  private tagME midlet;

  /**
   * buffer and bufferGraphics are static, so they are shared by every instance; layout recreates
   * them on each size change so the buffer always matches the screen.
   */
  private static Image buffer;
  private static Graphics bufferGraphics;
  private static Image logoImage;
  private static Image loadingImage;
  
  /**
   * photo is the full-resolution picture (loaded, or replaced by flattenTags) and scaledPhoto is
   * the copy fitted to the editor area; null photo means no picture, and showMainMenu resets both
   * to null.
   */
  private static Image photo;
  private static Image scaledPhoto;
  /**
   * Slots are filled from 0 upward and entries 0..tagIndex are non-null; tagIndex -1 means no
   * tags, and tags[tagIndex] is the active bubble that receives text, style and moves.
   */
  private TagBubble[] tags;
  private int tagIndex;
  /**
   * Top-left corner of scaledPhoto on screen, recomputed by layoutPhoto and also handed to
   * TagBubble.setArea.
   */
  private int photoY;
  private int photoX;

  private String imageName;
  private String username;
  private String password;
  private String country;
  private String category;
  /**
   * Exposed to other classes only through getDelay; nothing in this class changes it.
   */
  private int delay = 2000;
  /**
   * Fill level of the loading bar: paint draws progress*screenWidth/200 pixels, so 100 fills the
   * half-screen track; on a 240 px wide screen, 50 draws 60 of 120 px. It is advanced through
   * nextProgress.
   */
  private int progress;
  /**
   * Hold the background Runnable and its Thread only while it is started; both the constructor and
   * flattenTags assign them.
   */
  private Runnable worker;
  private Thread thread;

  /**
   * Last known screen size; paint compares it with getWidth/getHeight to detect a rotation and
   * re-run layout.
   */
  private static int screenWidth;
  private static int screenHeight;

  private static Font labelFont;
  private static Font bodyFont;

  /**
   * Values of screenState; for CAMERA and BROWSER another Displayable is current, so paint leaves
   * the buffer black.
   */
  static final int APP_LOADING = 0;
  static final int MAIN_MENU = 1;
  static final int HELP = 2;
  static final int ABOUT = 3;
  static final int CAMERA = 4;
  static final int BROWSER = 5;
  static final int EDITOR = 6;
  static final int FONT_OPTIONS = 7;
  static final int LOGIN_MENU = 8;
  static final int REGISTER_MENU = 9;
  static final int SAVING = 10;
  private int screenState = APP_LOADING;
  
  /**
   * One TextBox reused for every text entry; whichever Command is attached when OK is pressed
   * decides where commandAction stores the string.
   */
  private TextBox textInput;
  private Command tagTextCommand;
  private Command imageNameCommand;
  private Command usernameCommand;
  private Command passwordCommand;
  private Command countryCommand;
  private Command categoryCommand;

  /**
   * Keypad focus position, -1 meaning none. Every screen change resets it, and its range depends
   * on the screen: 0..4 on the main menu, 0..3 on font options and login, 0..1 on register.
   */
  private int focusIndex = -1;
  /**
   * Set by pointerPressed so pointerReleased can ignore a release whose press was not delivered to
   * this canvas.
   */
  private boolean pointerDown;

  private TextLabel playOnlineLabel;
  private BaseButton communityGalleryItem;
  private BaseButton personalGalleryItem;
  private TextLabel mainMenuLabel;
  private BaseButton phoneCameraItem;
  private BaseButton phoneGalleryItem;
  private BaseButton aboutItem;

  private TextLabel helpLabel;
  private ScrollText helpText;
  
  private TextLabel aboutLabel;
  private ScrollText aboutText;

  private TextLabel fontSizeLabel;
  private TextLabel fontColorLabel;
  private TextLabel horizontalLabel;
  private TextLabel verticalLabel;
  private OptionSelector fontSizeOption;
  private OptionSelector fontColorOption;
  private OptionSelector horizontalAlignOption;
  private OptionSelector verticalAlignOption;

  private TextLabel savingLabel;

  private BaseButton usernameItem;
  private BaseButton passwordItem;
  private BaseButton loginItem;
  private BaseButton registerItem;
  private BaseButton countryItem;
  private BaseButton categoryItem;
  
  private TabBar tabBar;
  private PopupMenu optionsMenu;
  private BaseButton titleItem;
  private SoftKeyBar softKeys;

  public TagEditorCanvas(tagME midlet) {
    // The screen size must be read before the buffer is created, and the logo must be loaded
    // before layout runs, because layout reads the logo's width and height.
    super();
    
    /* Set up references to the parent MIDlet and Display objects */
    this.display = Display.getDisplay(midlet);
    this.midlet = midlet;
    
    /* Ensure the screen is in full screen mode (no system status bar, or 'soft keys') */
    setFullScreenMode(true);
    
    /* Get the screen's dimensions */
    screenWidth = getWidth();
    screenHeight = getHeight();
    
    /* Create the image buffer to draw to */
    buffer = Image.createImage(screenWidth, screenHeight);
    bufferGraphics = buffer.getGraphics();
    
    /* Start the loader thread */
    worker = new ProgressTicker(this);
    // The ticker receives this canvas and runs while the rest of the constructor builds widgets,
    // so the splash bar can advance during start-up.
    thread = new Thread(worker);
    thread.start();
    
    /* Set up the display's fonts */
    labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    
    /* Load the logo images, picking the logo size from the larger screen dimension */
    try {
      // Logo size follows the longer side: a 240x320 screen gives 320, which is at most 350 and
      // picks the small logo; a 360x640 screen gives 640 and picks the large one.
      int scaleDimension = (screenHeight>screenWidth?screenHeight:screenWidth);
      if (scaleDimension<=350) {
        logoImage = Image.createImage("/images/newSmallTag.png");
      } else {
        logoImage = Image.createImage("/images/newLargeTag.png");
      }
      loadingImage = Image.createImage("/images/load_logo.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    /* Prepare the labels and input boxes */
    playOnlineLabel = new TextLabel("PLAY ONLINE", labelFont);
    mainMenuLabel = new TextLabel("MAIN MENU", labelFont);
    communityGalleryItem = new BaseButton(-2, "Community Gallery", labelFont);
    personalGalleryItem = new BaseButton(-2, "Personal Gallery", labelFont);
    // The leading numbers line up with the focusIndex values that keyPressed cycles through on the
    // same screen.
    phoneCameraItem = new BaseButton(0, "Phone Camera", labelFont);
    phoneGalleryItem = new BaseButton(1, "Phone Gallery", labelFont);
    aboutItem = new SmallButton(this, 2, "About", labelFont);
    
    helpLabel = new TextLabel("HELP", labelFont);
    helpText = new ScrollText(bodyFont);
    
    aboutLabel = new TextLabel("ABOUT", labelFont);
    aboutText = new ScrollText(bodyFont);
    
    fontSizeLabel = new TextLabel("Font size", labelFont);
    fontColorLabel = new TextLabel("Font color", labelFont);
    horizontalLabel = new TextLabel("Horizontal", labelFont);
    verticalLabel = new TextLabel("Vertical", labelFont);
    
    // Option order must match the fonts and colours arrays in applyTagStyle, which index them by
    // the selected position; for example "Large" at index 1 maps to the bold large system font,
    // and "Red" at index 2 maps to 0xFF0000.
    fontSizeOption = new OptionSelector(0, new String[] {"Medium", "Large", "Small"}, labelFont);
    fontColorOption = new OptionSelector(1, new String[] {"Black", "Gray", "Red", "Pink", "Purple", "Orange", "Yellow", "Blue", "Cyan", "Green"}, labelFont);
    horizontalAlignOption = new OptionSelector(2, new String[] {"Left", "Center", "Right"}, labelFont);
    verticalAlignOption = new OptionSelector(3, new String[] {"Top", "Center", "Bottom"}, labelFont);
    
    savingLabel = new TextLabel("Saving in progress...", labelFont);
    
    usernameItem = new BaseButton(0, "Username", labelFont);
    passwordItem = new BaseButton(1, "Password", labelFont);
    loginItem = new MediumButton(this, 2, "Login", labelFont);
    registerItem = new LargeButton(this, 3, "Register", labelFont);
    
    countryItem = new BaseButton(0, "Country", labelFont);
    categoryItem = new BaseButton(1, "Category", labelFont);
    
    // pointerReleased and keyPressed dispatch items 0 to 6 by position, so reordering these labels
    // changes which action runs; index 7 has no case in either handler.
    optionsMenu = new PopupMenu(new String[] {"Save","Add tag", "Delete tag", "Phone Camera", "Phone Gallery", "Exit", "Quit", "Close Options"}, labelFont);
    // Tab positions 0, 1 and 2 are handled as bubble choice, text entry and font options in both
    // the pointer and key handlers.
    tabBar = new TabBar(labelFont, new String[] {"Bubble", "Type", "Font"});
    titleItem = new TruncatedButton(this, 0, "Title", labelFont);
    softKeys = new SoftKeyBar(labelFont);
    
    // All six commands are labelled OK, but commandAction tells them apart by object identity, so
    // they must stay separate instances.
    tagTextCommand = new Command("OK", Command.OK, 0);
    imageNameCommand = new Command("OK", Command.OK, 0);
    usernameCommand = new Command("OK", Command.OK, 0);
    passwordCommand = new Command("OK", Command.OK, 0);
    countryCommand = new Command("OK", Command.OK, 0);
    categoryCommand = new Command("OK", Command.OK, 0);

    // The text is limited to 100 characters, and constraint 0 is TextField.ANY, so any input is
    // accepted.
    textInput = new TextBox("Enter text", "", 100, 0);
    textInput.setCommandListener(this);

    /* Set up an array to hold up to three tag bubbles */
    tags = new TagBubble[3];
    // -1 marks an empty tag list; addTag raises it to at most 2.
    tagIndex = -1;
    
    /* Position all components */
    layout();
    
    /* Render and show the first screen the user will see... */
    repaint();
    
    /* ...and drop the references to the loader thread */
    thread = null;
    worker = null;
  }
  
  /**
   * Called when OK is pressed on the shared TextBox. It identifies the field by the command,
   * stores the text, and sets the screen to return to. It then detaches that command, so the next
   * edit method attaches only its own, and makes this canvas current again. The show/open calls
   * here change only the state; the actual display switch happens at the end of this method.
   */
  public void commandAction(Command c, Displayable d) {
    if (c==tagTextCommand) {
      // Text typed when no tag exists is discarded, but the editor is still reopened.
      if (tagIndex!=-1) {
        tags[tagIndex].setText(textInput.getString());
      }
      openEditor();
    } else
    if (c==imageNameCommand) {
      // Each listed punctuation character becomes an underscore; for example "my pic.jpg!" becomes
      // "my_pic_jpg_", and that name is shown on the title button and read later through
      // getImageName.
      imageName = textInput.getString();
      imageName = imageName.replace(' ','_');
      imageName = imageName.replace('\\','_');
      imageName = imageName.replace('/','_');
      imageName = imageName.replace(',','_');
      imageName = imageName.replace('.','_');
      imageName = imageName.replace('!','_');
      imageName = imageName.replace('@','_');
      imageName = imageName.replace('#','_');
      imageName = imageName.replace('$','_');
      imageName = imageName.replace('%','_');
      imageName = imageName.replace('^','_');
      imageName = imageName.replace('&','_');
      imageName = imageName.replace('*','_');
      imageName = imageName.replace('<','_');
      imageName = imageName.replace('>','_');
      titleItem.setText(imageName);
      openEditor();
    } else
    if (c==usernameCommand) {
      username = textInput.getString();
      usernameItem.setText(username);
      showLogin();
    } else
    if (c==passwordCommand) {
	    password = textInput.getString();
      // The display shows eight asterisks whatever the length, while the real value stays in
      // password.
      passwordItem.setText("********");
      showLogin();
    } else
    if (c==countryCommand) {
      country = textInput.getString();
      countryItem.setText(country);
      showRegister();
    } else
    if (c==categoryCommand) {
      category = textInput.getString();
      categoryItem.setText(category);
      showRegister();
    }

    // Without removing it, the TextBox would carry this OK command into the next edit as well, and
    // commandAction could route the text to the wrong field.
    textInput.removeCommand(c);
    display.setCurrent(this);
  }

  public static Image getLogoImage() {
    return logoImage;
  }

  public void show() {
     display.setCurrent(this);
  }
  
  private void layout() {
    // Recreated here so that after a rotation the buffer has the new dimensions; paint calls
    // layout before drawing.
    buffer = Image.createImage(screenWidth, screenHeight);
    bufferGraphics = buffer.getGraphics();

    /* Decide the position and size of the buttons based on the orientation of the screen */ 
    int buttonWidth, buttonHeight, buttonGap;
    // Portrait uses buttons two thirds of the width and one twelfth of the height, and landscape
    // uses three fifths of the height and one twelfth of the width. On 240x320 this gives 160x26
    // buttons with a 13 px gap; on 320x240 it gives 144x26 with a 13 px gap.
    if (screenHeight>screenWidth) {
      buttonWidth = (2*screenWidth/3);
      buttonHeight = screenHeight/12;
    } else {
      buttonWidth = (3*screenHeight/5);
      buttonHeight = screenWidth/12;
    }
    buttonGap = buttonHeight/2;

    /* Position the bottom 'soft key' bar labels */
    softKeys.resize(screenWidth, screenHeight);

    /* Position the main menu label and buttons */
    int topPos;
    // Centres the menu label and buttons in the space between the logo and the soft keys,
    // reserving three buttons and four gaps in portrait and two buttons and three gaps in
    // landscape. On 240x320, with a 40 px logo, 30 px soft keys and a 20 px label:
    // (320-40-30-52-78-20)/2 = 50, so topPos = 95.
    if (screenHeight>screenWidth) topPos = logoImage.getHeight()+5+((screenHeight-logoImage.getHeight()-softKeys.getHeight()-(buttonGap*4)-(buttonHeight*3)-mainMenuLabel.getHeight())/2);
    else topPos = logoImage.getHeight()+5+((screenHeight-logoImage.getHeight()-softKeys.getHeight()-(buttonGap*3)-(buttonHeight*2)-mainMenuLabel.getHeight())/2);
    mainMenuLabel.setPosition((screenWidth-mainMenuLabel.getWidth())/2, topPos);
    
    topPos += mainMenuLabel.getHeight() + buttonGap;
    phoneCameraItem.setBounds((screenWidth-buttonWidth)/2, topPos, buttonWidth, buttonHeight);
    topPos += (buttonHeight + buttonGap);
    phoneGalleryItem.setBounds((screenWidth-buttonWidth)/2, topPos, buttonWidth, buttonHeight);
    // In portrait, About is half width, centred, and sits two button heights above the soft keys.
    // In landscape it keeps the gallery row's y and is centred in the gap left of the gallery
    // button.
    if (screenHeight>screenWidth) {
      topPos = screenHeight-softKeys.getHeight()-(buttonHeight*2);
    	aboutItem.setBounds((screenWidth-buttonWidth/2)/2, topPos, buttonWidth/2, buttonHeight);
    } else aboutItem.setBounds((phoneGalleryItem.getX()-buttonWidth/2)/2, topPos, buttonWidth/2, buttonHeight);

    /* Position and size the help text label and screen contents */
    helpLabel.setPosition((screenWidth-helpLabel.getWidth())/2, logoImage.getHeight()+5+(buttonHeight/4));
    helpText.setBounds(5, logoImage.getHeight()+5+helpLabel.getHeight()+(buttonHeight/2), screenWidth-10, screenHeight-logoImage.getHeight()-helpLabel.getHeight()-softKeys.getHeight()-buttonHeight);
    // Line wrapping depends on helpText's width, so the text is rewrapped only when that screen is
    // showing; showHelp builds it on entry otherwise.
    if (screenState==HELP) buildHelpText();
    
    /* Position and size the about text label and screen contents */
    aboutLabel.setPosition((screenWidth-aboutLabel.getWidth())/2, logoImage.getHeight()+5+(buttonHeight/4));
    aboutText.setBounds(5, logoImage.getHeight()+5+helpLabel.getHeight()+(buttonHeight/2), screenWidth-10, screenHeight-logoImage.getHeight()-helpLabel.getHeight()-softKeys.getHeight()-buttonHeight);
    if (screenState==ABOUT) buildAboutText();
    
    // Portrait puts the tab bar full width above the title button, and layoutPhoto later
    // re-centres both below the photo. Landscape puts the tab bar under the logo, no wider than
    // the logo minus 5, with the title at the bottom left.
    if (screenHeight>screenWidth) {
      tabBar.setBounds(true, 0, screenHeight-softKeys.getHeight()-buttonHeight*5/2-20, screenWidth, buttonHeight*3/2);
      titleItem.setBounds(10, screenHeight-softKeys.getHeight()-buttonHeight-10, screenWidth-20, buttonHeight);
    } else {
      tabBar.setBounds(false, 0, logoImage.getHeight()+10,
      		Math.min(logoImage.getWidth()-5,screenHeight-softKeys.getHeight()-logoImage.getHeight()-buttonHeight-31), screenHeight-softKeys.getHeight()-logoImage.getHeight()-buttonHeight-30);
      titleItem.setBounds(5, screenHeight-softKeys.getHeight()-10-buttonHeight, logoImage.getWidth(), buttonHeight);
    }
    // layoutPhoto reads photo's dimensions, so it runs only once a picture exists.
    if (photo!=null) layoutPhoto();
    
    optionsMenu.layout(screenWidth, screenHeight);
    
    /* Position the image modification options */
    if (screenHeight>screenWidth) {
      // Portrait stacks each label above its selector, centring a block of four labels and four
      // selectors; each label advances the position by buttonGap+10 before its selector.
      int optionPos = 5 + logoImage.getHeight() + ((screenHeight-logoImage.getHeight()-softKeys.getHeight()-(buttonGap*8)-(buttonHeight*4)-45)/2);
      
      fontSizeLabel.setPosition((screenWidth-fontSizeLabel.getWidth())/2, optionPos);
      optionPos += buttonGap + 10;
      fontSizeOption.setBounds((screenWidth-buttonWidth)/2, optionPos, buttonWidth, buttonHeight);
      optionPos += buttonHeight + buttonGap;
      
      fontColorLabel.setPosition((screenWidth-fontColorLabel.getWidth())/2, optionPos);
      optionPos += buttonGap + 10;
      fontColorOption.setBounds((screenWidth-buttonWidth)/2, optionPos, buttonWidth, buttonHeight);
      optionPos += buttonHeight + buttonGap;

      horizontalLabel.setPosition((screenWidth-horizontalLabel.getWidth())/2, optionPos);
      optionPos += buttonGap + 10;
      horizontalAlignOption.setBounds((screenWidth-buttonWidth)/2, optionPos, buttonWidth, buttonHeight);
      optionPos += buttonHeight + buttonGap;

      verticalLabel.setPosition((screenWidth-verticalLabel.getWidth())/2, optionPos);
      optionPos += buttonGap + 10;
      verticalAlignOption.setBounds((screenWidth-buttonWidth)/2, optionPos, buttonWidth, buttonHeight);
    } else {
      int optionPos, yGap;
      // Landscape puts labels at x=20 and selectors from mid-screen, spreading the leftover height
      // over the rows. On 320x240, with a 40 px logo, 30 px soft keys and 26 px buttons, the slack
      // is 240-40-30-104-5 = 61, so yGap = 15, with a floor of 5.
      optionPos = screenHeight-logoImage.getHeight()-softKeys.getHeight()-(buttonHeight*4)-5;
      yGap = optionPos/4;
      if (yGap<5) yGap = 5;
      
      optionPos = 5 + logoImage.getHeight() + ((screenHeight-logoImage.getHeight()-softKeys.getHeight()-(buttonHeight*4)-yGap*4-5)/2);
      
      fontSizeLabel.setPosition(20, optionPos + (buttonHeight/4));
      fontSizeOption.setBounds(screenWidth/2, optionPos, buttonWidth, buttonHeight);
      optionPos += buttonHeight + yGap;
      
      fontColorLabel.setPosition(20, optionPos + (buttonHeight/4));
      fontColorOption.setBounds(screenWidth/2, optionPos, buttonWidth, buttonHeight);
      optionPos += buttonHeight + yGap;

      horizontalLabel.setPosition(20, optionPos + (buttonHeight/4));
      horizontalAlignOption.setBounds(screenWidth/2, optionPos, buttonWidth, buttonHeight);
      optionPos += buttonHeight + yGap;

      verticalLabel.setPosition(20, optionPos + (buttonHeight/4));
      verticalAlignOption.setBounds(screenWidth/2, optionPos, buttonWidth, buttonHeight);
    }
    
    /* Position the saving message */
    savingLabel.setPosition((screenWidth-savingLabel.getWidth())/2, (screenHeight-savingLabel.getHeight())/2);
    
    // Two full-width login fields, then Login and Register side by side, centred on the quarter
    // and three-quarter marks; on a 240 px screen with 160 px buttons, Login gets x=20 and
    // Register gets x=140, each 80 px wide.
    int optionPos = 5 + logoImage.getHeight() + ((screenHeight-logoImage.getHeight()-softKeys.getHeight()-(buttonHeight*3)-(buttonGap*4))/2);
    usernameItem.setBounds((screenWidth-buttonWidth)/2, optionPos, buttonWidth, buttonHeight);
    optionPos += buttonHeight + buttonGap;
    passwordItem.setBounds((screenWidth-buttonWidth)/2, optionPos, buttonWidth, buttonHeight);
    optionPos += buttonHeight + buttonGap;
    loginItem.setBounds((screenWidth/4)-(buttonWidth/4), optionPos, buttonWidth/2, buttonHeight);
    registerItem.setBounds((3*screenWidth/4)-(buttonWidth/4), optionPos, buttonWidth/2, buttonHeight);
    
    // Register screen: two fields centred as a block of two buttons and three gaps.
    optionPos = 5 + logoImage.getHeight() + ((screenHeight-logoImage.getHeight()-softKeys.getHeight()-(buttonHeight*2)-(buttonGap*3))/2);
    countryItem.setBounds((screenWidth-buttonWidth)/2, optionPos, buttonWidth, buttonHeight);
    optionPos += buttonHeight + buttonGap;
    categoryItem.setBounds((screenWidth-buttonWidth)/2, optionPos, buttonWidth, buttonHeight);
  }
  
  /**
   * Every frame is composed in the off-screen buffer and copied with a single drawImage, so the
   * screen never shows a half-drawn state. A size change detected here triggers layout before
   * drawing.
   */
  protected void paint(Graphics g) {
    /* If the screen has changed dimensions (with a resize or orientation change) recalculate the layout */
    if ((getWidth()!=screenWidth) | (getHeight()!=screenHeight)) {
      screenWidth = getWidth();
      screenHeight = getHeight();
      layout();
    } 
    
    // Clearing the whole buffer first is what leaves CAMERA, BROWSER and any unlisted state black.
    bufferGraphics.setColor(0,0,0);
    bufferGraphics.fillRect(0,0,screenWidth,screenHeight);

    switch (screenState) {
      case APP_LOADING:
        bufferGraphics.setColor(0,0,0);
        bufferGraphics.fillRect(0,0,screenWidth,screenHeight);
        bufferGraphics.drawImage(logoImage, (screenWidth-logoImage.getWidth())/2, screenHeight*2/10, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawImage(loadingImage, (screenWidth-loadingImage.getWidth())/2, screenHeight*5/10, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setColor(0x999999);
        // Grey track half the screen wide, starting a quarter in, one fortieth of the height tall;
        // the pink fill over it grows with progress.
        bufferGraphics.fillRoundRect(screenWidth/4, screenHeight*4/10, screenWidth/2, screenHeight/40, screenHeight/40, screenHeight/40);
        bufferGraphics.setColor(0xFF0077);
        bufferGraphics.fillRoundRect(screenWidth/4, screenHeight*4/10, progress*screenWidth/200, screenHeight/40, screenHeight/40, screenHeight/40);
        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.drawString("www.photo-tags.example", (screenWidth-labelFont.stringWidth("www.photo-tags.example"))/2, screenHeight*9/10, Graphics.TOP | Graphics.LEFT);
        break;
      case MAIN_MENU:
        bufferGraphics.drawImage(logoImage, 5, 5, Graphics.TOP | Graphics.LEFT);
        mainMenuLabel.draw(bufferGraphics);
        phoneCameraItem.draw(bufferGraphics);
        phoneGalleryItem.draw(bufferGraphics);
        aboutItem.draw(bufferGraphics);
        softKeys.draw(bufferGraphics);
        break;
      case HELP:
        bufferGraphics.drawImage(logoImage, 5, 5, Graphics.TOP | Graphics.LEFT);
        helpLabel.draw(bufferGraphics);
        helpText.draw(bufferGraphics);
        softKeys.draw(bufferGraphics);
        break;
      case ABOUT:
        bufferGraphics.drawImage(logoImage, 5, 5, Graphics.TOP | Graphics.LEFT);
        aboutLabel.draw(bufferGraphics);
        aboutText.draw(bufferGraphics);
        softKeys.draw(bufferGraphics);
        break;
      case CAMERA:
        break;
      case BROWSER:
        break;
      case EDITOR:
        bufferGraphics.drawImage(logoImage, 5, 5, Graphics.TOP | Graphics.LEFT);
        // Requires scaledPhoto to be set, which openEditor guarantees by calling layoutPhoto
        // first; the two rectangles form a two-pixel grey frame around it.
        bufferGraphics.drawImage(scaledPhoto, photoX, photoY, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setColor(0x999999);
        bufferGraphics.drawRect(photoX, photoY, scaledPhoto.getWidth(), scaledPhoto.getHeight());
        bufferGraphics.drawRect(photoX-1, photoY-1, scaledPhoto.getWidth()+2, scaledPhoto.getHeight()+2);
        // Tags are painted in slot order, so later ones overlap earlier ones; the flag is true
        // only for the active tag at tagIndex.
        for (int t = 0; t<=tagIndex; t++) {
          tags[t].paintBubble(bufferGraphics, t==tagIndex);
        }

        tabBar.draw(bufferGraphics);
        titleItem.draw(bufferGraphics);
        softKeys.draw(bufferGraphics);
        
        // The options menu is drawn last so it lies over the photo, tabs and soft keys.
        optionsMenu.draw(bufferGraphics);
        break;
      case FONT_OPTIONS:
        bufferGraphics.drawImage(logoImage, 5, 5, Graphics.TOP | Graphics.LEFT);
        fontSizeLabel.draw(bufferGraphics);
        fontColorLabel.draw(bufferGraphics);
        horizontalLabel.draw(bufferGraphics);
        verticalLabel.draw(bufferGraphics);

        fontSizeOption.draw(bufferGraphics);
        fontColorOption.draw(bufferGraphics);
        horizontalAlignOption.draw(bufferGraphics);
        verticalAlignOption.draw(bufferGraphics);

        softKeys.draw(bufferGraphics);
        break;
      case LOGIN_MENU:
        bufferGraphics.drawImage(logoImage, 5, 5, Graphics.TOP | Graphics.LEFT);
        usernameItem.draw(bufferGraphics);
        passwordItem.draw(bufferGraphics);
        loginItem.draw(bufferGraphics);
        registerItem.draw(bufferGraphics);
        softKeys.draw(bufferGraphics);
        break;
      case REGISTER_MENU:
        bufferGraphics.drawImage(logoImage, 5, 5, Graphics.TOP | Graphics.LEFT);
        categoryItem.draw(bufferGraphics);
        countryItem.draw(bufferGraphics);
        softKeys.draw(bufferGraphics);
        break;
      case SAVING:
        savingLabel.draw(bufferGraphics);
        break;
    }

    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Marks a press and passes the point to the widgets of the current screen; hit testing is left
   * to each widget, and the action itself waits for pointerReleased.
   */
  protected void pointerPressed(int x, int y) {
    pointerDown = true;
    switch (screenState) {
      case MAIN_MENU:
        phoneCameraItem.press(x, y);
        phoneGalleryItem.press(x, y);
        aboutItem.press(x, y);
        break;
      case HELP:
        helpText.press(x, y);
        break;
      case ABOUT:
        aboutText.press(x, y);
        break;
      case EDITOR:
        // An open menu takes every press. Otherwise, a press that misses the tabs while a tag
        // exists is recorded as the drag start for bubbles. The title button receives the press
        // whenever the tab bar was hit or there are no tags.
        if (optionsMenu.isOpen()) optionsMenu.press(x, y);
        else if (tabBar.pressAt(x, y)==-1 && tagIndex!=-1) TagBubble.setPointer(x, y);
        else titleItem.press(x, y);
        break;
      case FONT_OPTIONS:
        fontSizeOption.press(x, y);
        fontColorOption.press(x, y);
        horizontalAlignOption.press(x, y);
        verticalAlignOption.press(x, y);
        break;
      case LOGIN_MENU:
        usernameItem.press(x, y);
        passwordItem.press(x, y);
        loginItem.press(x, y);
        registerItem.press(x, y);
        break;
      case REGISTER_MENU:
        categoryItem.press(x, y);
        countryItem.press(x, y);
        break;
    }
    repaint();
  }
  
  /**
   * Drags scroll the help and about text. In the editor, an open menu takes the drag first, then
   * the tab bar (a non -1 result consumes it), and only then does the active tag follow the
   * pointer.
   */
  protected void pointerDragged(int x, int y) {
    switch (screenState) {
      case HELP:
        helpText.drag(x, y);
        break;
      case ABOUT:
        aboutText.drag(x, y);
        break;
      case EDITOR:
        if (optionsMenu.isOpen()) optionsMenu.drag(x, y);
        else if (tabBar.dragAt(x, y)!=-1) ;
        else if (tagIndex!=-1) tags[tagIndex].dragTo(x, y);
        break;
    }
    repaint();
  }
  
  protected void pointerReleased(int x, int y) {
    // The camera and the gallery change screens on a press, so its release can arrive here: it is
    // no tap of this screen.
    if (!pointerDown) return;
    // Actions fire on release, using hit tests against the release point; softKeys.labelAt must
    // return a non-null string here, since equals is called on its result.
    pointerDown = false;
    switch (screenState) {
      case MAIN_MENU:
        if (phoneCameraItem.hitTest(x, y)) {
          openCamera();
        } else if (phoneGalleryItem.hitTest(x, y)) {
          openGallery();
        } else if (aboutItem.hitTest(x, y)) {
          showAbout();
        } else if (softKeys.labelAt(x, y).equals("left")) {
          showHelp();
        } else if (softKeys.labelAt(x, y).equals("right")) {
          quitApp();
        }
        break;
      case HELP:
        helpText.release();
        if (softKeys.labelAt(x, y).equals("left")) {
          // Returns to the editor when a scaled photo exists, so help opened from the editor does
          // not discard the picture.
          if (scaledPhoto==null) showMainMenu(); else openEditor();
        } else if (softKeys.labelAt(x, y).equals("right")) {
          quitApp();
        }
        break;
      case ABOUT:
        aboutText.release();
        if (softKeys.labelAt(x, y).equals("left")) {
          showMainMenu();
        } else if (softKeys.labelAt(x, y).equals("right")) {
          quitApp();
        }
        break;
      case EDITOR:
        if (optionsMenu.isOpen()) {
          // Item positions follow the optionsMenu labels: 0 flattens and saves, 1 adds a bubble, 2
          // deletes the last tag, 3 and 4 switch source, 5 pauses and 6 quits; item 7 and misses
          // match no case.
          switch (optionsMenu.itemAt(x, y)) {
            case 0:
            	flattenTags();
            	break;
            case 1:
              openBrowser(true);
              break;
            case 2:
              removeTag();
              break;
            case 3:
              openCamera();
              break;
            case 4:
              openGallery();
              break;
            case 5:
              pauseApp();
              break;
            case 6:
              quitApp();
              break;
          }
        } else if (tabBar.releaseAt(x, y)!=-1) {
          switch (tabBar.getSelected()) {
            case 0:
              openBrowser(false);
              break;
            case 1:
              editTagText();
              break;
            case 2:
              showFontOptions();
              break;
          }
        } else {
          // With no menu or tab involved, the release can rename via the title or use the soft
          // keys; the left key goes to showMainMenu, which drops the photo and all tags.
          if (titleItem.hitTest(x, y)) {
            editImageName();
          } else if (softKeys.labelAt(x, y).equals("left")) {
          	showMainMenu();
          } else if (softKeys.labelAt(x, y).equals("right")) {
          	openOptions();
          }
        }
        break;
      case FONT_OPTIONS:
        // Every selector sees the release. The right soft key then writes the chosen style to the
        // active tag before returning to the editor, while the left one goes to the main menu and
        // loses the picture.
        fontSizeOption.release(x, y);
        fontColorOption.release(x, y);
        horizontalAlignOption.release(x, y);
        verticalAlignOption.release(x, y);
        if (softKeys.labelAt(x, y).equals("left")) {
          showMainMenu();
        } else if (softKeys.labelAt(x, y).equals("right")) {
          applyTagStyle();
          openEditor();
        }
        break;
      case LOGIN_MENU:
        if (usernameItem.hitTest(x, y)) {
          editUsername();
        } else if (passwordItem.hitTest(x, y)) {
          editPassword();
        } else if (loginItem.hitTest(x, y)) {
          // Login does nothing here
        } else if (registerItem.hitTest(x, y)) {
          // Register does nothing here
        } else if (softKeys.labelAt(x, y).equals("left")) {
          showMainMenu();
        } else if (softKeys.labelAt(x, y).equals("right")) {
          quitApp();
        }
        break;
      case REGISTER_MENU:
        if (categoryItem.hitTest(x, y)) {
          editCategory();
        } else if (countryItem.hitTest(x, y)) {
          editCountry();
        } else if (softKeys.labelAt(x, y).equals("left")) {
          showMainMenu();
        } else if (softKeys.labelAt(x, y).equals("right")) {
          quitApp();
        }
        break;
    }

    repaint();
  }

  /* Key codes: -1 up, -2 down, -3 left, -4 right, -5 select, -6 left soft key, -7 right soft key */
  protected void keyPressed(int keyCode) {
    // Routes keys by screen; every branch ends in the repaint at the bottom, so state changes made
    // here show immediately.
    switch (screenState) {
      case MAIN_MENU:
        switch (keyCode) {
          case -6:
            showHelp();
            break;
          case -7:
            quitApp();
            break;
          case -1:
            // Focus wraps over 0..4: from -1, Up gives -2 and wraps to 4, and Down gives 0. Every
            // button receives the same index through setFocus.
            focusIndex--;
            if (focusIndex<0) focusIndex = 4;
            communityGalleryItem.setFocus(focusIndex);
            personalGalleryItem.setFocus(focusIndex);
            phoneCameraItem.setFocus(focusIndex);
            phoneGalleryItem.setFocus(focusIndex);
            aboutItem.setFocus(focusIndex);
            break;
          case -2:
            focusIndex++;
            if (focusIndex>4) focusIndex = 0;
            communityGalleryItem.setFocus(focusIndex);
            personalGalleryItem.setFocus(focusIndex);
            phoneCameraItem.setFocus(focusIndex);
            phoneGalleryItem.setFocus(focusIndex);
            aboutItem.setFocus(focusIndex);
            break;
          case -5:
            // Both gallery entries lead to the login screen; the phone entries leave this canvas
            // for the camera or the file browser.
            if (communityGalleryItem.matchesFocus(focusIndex)) {
              showLogin();
            } else if (personalGalleryItem.matchesFocus(focusIndex)) {
              showLogin();
            } else if (phoneCameraItem.matchesFocus(focusIndex)) {
              openCamera();
            } else if (phoneGalleryItem.matchesFocus(focusIndex)) {
              openGallery();
            } else if (aboutItem.matchesFocus(focusIndex)) {
              showAbout();
            }
            break;
        }
        break;
      case HELP:
        switch (keyCode) {
          case -6:
            if (scaledPhoto==null) showMainMenu(); else openEditor();
            break;
          case -7:
            quitApp();
            break;
          case -1:
            helpText.scrollUp();
            break;
          case -2:
            helpText.scrollDown();
            break;
        }
        break;
      case ABOUT:
        switch (keyCode) {
          case -6:
            showMainMenu();
            break;
          case -7:
            quitApp();
            break;
          case -1:
            aboutText.scrollUp();
            break;
          case -2:
            aboutText.scrollDown();
            break;
        }
        break;
      case EDITOR:
        switch (keyCode) {
          case -6:
            showMainMenu();
            break;
          case -7:
            openOptions();
            break;
          case -1:
            if (optionsMenu.isOpen()) {
              optionsMenu.moveUp();
            }
            break;
          case -2:
            if (optionsMenu.isOpen()) {
              optionsMenu.moveDown();
            }
            break;
          // Left steps the tab selection down. Going from tab 0 to -1 focuses the title (setFocus
          // 0), and from -1 it wraps to the last tab. With three tabs the sequence is 2, 1, 0,
          // title, 2.
          case -3:
            if (!optionsMenu.isOpen()) {
              if (tabBar.getSelected()>=0) {
                tabBar.setSelected(tabBar.getSelected()-1);
                titleItem.setFocus((tabBar.getSelected()>=0?-1:0));
              } else {
                titleItem.setFocus(-1);
                tabBar.setSelected(tabBar.getCount()-1);
              }
            }
            break;
          case -4:
            if (!optionsMenu.isOpen()) {
              // Right steps up to getCount(), where the title takes focus, then wraps to tab 0.
              // With three tabs: 0, 1, 2, title (3), 0. So the title sits at both -1 and 3, and
              // Select treats both as rename.
              if (tabBar.getSelected()<tabBar.getCount()) {
                tabBar.setSelected(tabBar.getSelected()+1);
                titleItem.setFocus((tabBar.getSelected()<tabBar.getCount()?-1:0));
              } else {
                titleItem.setFocus(-1);
                tabBar.setSelected(0);
              }
            }
            break;
          case -5:
            if (optionsMenu.isOpen()) {
              // Select on an open menu uses its highlighted index, with the same item mapping as a
              // pointer release.
              switch (optionsMenu.getSelectedIndex()) {
                case 0:
                  flattenTags();
                  break;
                case 1:
                  openBrowser(true);
                  break;
                case 2:
                  removeTag();
                  break;
                case 3:
                  openCamera();
                  break;
                case 4:
                  openGallery();
                  break;
                case 5:
                  pauseApp();
                  break;
                case 6:
                  quitApp();
                  break;
              }
            } else {
              switch (tabBar.getSelected()) {
                case -1:
                case 3:
                  editImageName();
                  break;
                case 0:
                  openBrowser(false);
                  break;
                case 1:
                  editTagText();
                  break;
                case 2:
                  showFontOptions();
                  break;
              }
            }
            break;
          // Keypad 2, 4, 6 and 8 nudge the active bubble 10 px up, left, right or down; with no
          // tag they do nothing.
          case KEY_NUM2:
            if (tagIndex!=-1) {
              tags[tagIndex].moveBy(0, -10);
            }
            break;
          case KEY_NUM4:
            if (tagIndex!=-1) {
              tags[tagIndex].moveBy(-10, 0);
            }
            break;
          case KEY_NUM6:
            if (tagIndex!=-1) {
              tags[tagIndex].moveBy(10, 0);
            }
            break;
          case KEY_NUM8:
            if (tagIndex!=-1) {
              tags[tagIndex].moveBy(0, 10);
            }
            break;
        }
        break;
        
      case FONT_OPTIONS:
        switch (keyCode) {
          case -6:
            showMainMenu();
            break;
          case -7:
            applyTagStyle();
            openEditor();
            break;
          case -1:
            // Focus wraps over 0..3, and the same index is pushed to all four selectors and later
            // passed to activate on all four.
            focusIndex--;
            if (focusIndex<0) focusIndex = 3;
            fontSizeOption.setSelectedIndex(focusIndex);
            fontColorOption.setSelectedIndex(focusIndex);
            horizontalAlignOption.setSelectedIndex(focusIndex);
            verticalAlignOption.setSelectedIndex(focusIndex);
            break;
          case -2:
            focusIndex++;
            if (focusIndex>3) focusIndex = 0;
            fontSizeOption.setSelectedIndex(focusIndex);
            fontColorOption.setSelectedIndex(focusIndex);
            horizontalAlignOption.setSelectedIndex(focusIndex);
            verticalAlignOption.setSelectedIndex(focusIndex);
            break;
          case -5:
            fontSizeOption.activate(focusIndex);
            fontColorOption.activate(focusIndex);
            horizontalAlignOption.activate(focusIndex);
            verticalAlignOption.activate(focusIndex);
            break;
        }
        break;
        
      case LOGIN_MENU:
        switch (keyCode) {
          case -6:
            showMainMenu();
            break;
          case -7:
            quitApp();
            break;
          case -1:
            focusIndex--;
            // Login focus wraps over 0..3 across the four buttons; Select on Login or Register has
            // no effect.
            if (focusIndex<0) focusIndex = 3;
            usernameItem.setFocus(focusIndex);
            passwordItem.setFocus(focusIndex);
            loginItem.setFocus(focusIndex);
            registerItem.setFocus(focusIndex);
            break;
          case -2:
            focusIndex++;
            if (focusIndex>3) focusIndex = 0;
            usernameItem.setFocus(focusIndex);
            passwordItem.setFocus(focusIndex);
            loginItem.setFocus(focusIndex);
            registerItem.setFocus(focusIndex);
            break;
          case -5:
            if (usernameItem.matchesFocus(focusIndex)) {
              editUsername();
            } else if (passwordItem.matchesFocus(focusIndex)) {
              editPassword();
            } else if (loginItem.matchesFocus(focusIndex)) {
              // Login does nothing here
            } else if (registerItem.matchesFocus(focusIndex)) {
              // Register does nothing here
            }
            break;
        }
        break;
        
      case REGISTER_MENU:
        switch (keyCode) {
          case -6:
            showMainMenu();
            break;
          case -7:
            quitApp();
            break;
          case -1:
            focusIndex--;
            // Register has only two focusable buttons, so focus wraps between 0 and 1.
            if (focusIndex<0) focusIndex = 1;
            categoryItem.setFocus(focusIndex);
            countryItem.setFocus(focusIndex);
            break;
          case -2:
            focusIndex++;
            if (focusIndex>1) focusIndex = 0;
            categoryItem.setFocus(focusIndex);
            countryItem.setFocus(focusIndex);
            break;
          case -5:
            if (categoryItem.matchesFocus(focusIndex)) {
              editCategory();
            } else if (countryItem.matchesFocus(focusIndex)) {
              editCountry();
            }
            break;
        }
        break;
    }

    repaint();
  }

  /**
   * Left empty so that holding a key produces only the single keyPressed action, not repeated
   * moves.
   */
  protected void keyRepeated(int keyCode) {
  }

  protected void keyReleased(int keyCode) {
  }
  
  /**
   * Ends the editing session: drops the photo, the scaled copy and every tag, then relabels the
   * soft keys. It does not change the current Displayable, so a caller coming from another screen
   * must also make this canvas current, for example with show.
   */
  public void showMainMenu() {
    screenState = MAIN_MENU;
    focusIndex = -1;

    photo = null;
    scaledPhoto = null;
    // Nulls slots 0..tagIndex before resetting the index, so no old bubble stays referenced.
    for (int i=0; i<=tagIndex; i++) {
      tags[i] = null;
    }
    tagIndex = -1;
    
    softKeys.setLeftLabel("Help");
    softKeys.setRightLabel("Quit");
  }
  
  private void openOptions() {
    focusIndex = -1;
    // The menu opens over the editor without changing screenState, so EDITOR handlers check isOpen
    // first.
    optionsMenu.open();
  }
  
  private void showHelp() {
    screenState = HELP;

    focusIndex = -1;
    // Rebuilt on every entry because the wrap depends on the current text width.
    buildHelpText();
    
    softKeys.setLeftLabel("Main Menu");
    softKeys.setRightLabel("Quit");
  }
  
  private void showAbout() {
    screenState = ABOUT;

    focusIndex = -1;
    buildAboutText();
    
    softKeys.setLeftLabel("Main Menu");
    softKeys.setRightLabel("Quit");
  }
  
  private void openCamera() {
    // CAMERA state leaves this canvas painting only black while the camera screen is current; the
    // tags are cleared but the old photo stays until a new one replaces it.
    screenState = CAMERA;
    focusIndex = -1;
    while (tagIndex>=0) {
      tags[tagIndex] = null;
      tagIndex--;
    }

    // The camera is made current before its video starts.
    display.setCurrent(midlet.getCamera());
    midlet.getCamera().startVideo();
  }
  
  private void openGallery() {
    // Sets CAMERA, not BROWSER, as the state while the file browser is showing. The root folder is
    // opened before the browser is displayed, then mode 0 is set.
    screenState = CAMERA;
    focusIndex = -1;
    while (tagIndex>=0) {
      tags[tagIndex] = null;
      tagIndex--;
    }
    midlet.getBrowser().openRootFolder();
    display.setCurrent(midlet.getBrowser());
    midlet.getBrowser().setMode(0);
  }
  
  private void openBrowser(boolean newTag) {
    // Resetting the tab selection here means the editor reopens with no tab highlighted.
    screenState = BROWSER;
    focusIndex = -1;
    tabBar.setSelected(-1);

    display.setCurrent(midlet.getBrowser());
    // Parsed as (newTag | tagIndex<0) ? 2 : 3. Mode 2 is used to add a new bubble, and also whenever
    // there is no tag yet. Mode 3 is used to change the bubble of the current tag.
    midlet.getBrowser().setMode(newTag|(tagIndex<0)?2:3);
  }
  
  /**
   * Public entry back into the editor, for example after a photo or bubble is chosen. It requires
   * photo to be set, because layoutPhoto reads its size, and it does not itself switch the
   * Displayable.
   */
  public void openEditor() {
    screenState = EDITOR;
    focusIndex = -1;
    
    layoutPhoto();
    
    tabBar.setSelected(-1);
    
    softKeys.setLeftLabel("Main Menu");
    softKeys.setRightLabel("Options");
  }
  
  private void showFontOptions() {
    screenState = FONT_OPTIONS;
    focusIndex = -1;
    
    softKeys.setLeftLabel("Main Menu");
    softKeys.setRightLabel("OK");
  }
  
  /**
   * Prefills the box with the active tag's text, or with nothing if there is no tag, then hands
   * the display to the TextBox; commandAction brings the canvas back.
   */
  private void editTagText() {
    focusIndex = -1;
    tabBar.setSelected(-1);

    textInput.addCommand(tagTextCommand);
    
    if (tagIndex>=0) {
      textInput.setString(tags[tagIndex].getText());
    } else {
      textInput.setString("");
    }
    
    display.setCurrent(textInput);
  }
  
  private void editImageName() {
    focusIndex = -1;
    tabBar.setSelected(-1);

    textInput.addCommand(imageNameCommand);
    // Under MIDP, a null imageName makes the box empty.
    textInput.setString(imageName);
    
    display.setCurrent(textInput);
  }
  
  private void showLogin() {
    screenState = LOGIN_MENU;
    focusIndex = -1;
    
    softKeys.setLeftLabel("Main Menu");
    softKeys.setRightLabel("Quit");
  }
  
  private void showRegister() {
    screenState = REGISTER_MENU;
    focusIndex = -1;
    
    softKeys.setLeftLabel("Main Menu");
    softKeys.setRightLabel("Quit");
  }
  
  /**
   * The username, password, country and category editors follow the same pattern: attach their own
   * OK command, prefill the stored value (empty when null), and show the TextBox.
   */
  private void editUsername() {
    focusIndex = -1;
    tabBar.setSelected(-1);

    textInput.addCommand(usernameCommand);
    textInput.setString((username!=null?username:""));
    
    display.setCurrent(textInput);
  }
  
  private void editPassword() {
    focusIndex = -1;
    tabBar.setSelected(-1);

    textInput.addCommand(passwordCommand);
    textInput.setString((password!=null?password:""));
    
    display.setCurrent(textInput);
  }
  
  private void editCountry() {
    focusIndex = -1;
    tabBar.setSelected(-1);

    textInput.addCommand(countryCommand);
    textInput.setString((country!=null?country:""));
    
    display.setCurrent(textInput);
  }
  
  private void editCategory() {
    focusIndex = -1;
    tabBar.setSelected(-1);

    textInput.addCommand(categoryCommand);
    textInput.setString((category!=null?category:""));
    
    display.setCurrent(textInput);
  }
  
  private void applyTagStyle() {
    // With no tag there is nothing to style, and the selectors keep their positions for the next
    // bubble.
    if (tagIndex==-1) return;
    
    // Fonts and colours are indexed by the selector positions, so fontSize 1 with colour 2 gives
    // the bold large system font in 0xFF0000; the alignment positions are passed through as 0, 1
    // or 2.
    Font[] fonts = new Font[] {
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE),
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
    };
    
    int[] colours = new int[] {
      0x000000, 0x999999, 0xFF0000, 0xFC0069, 0x800080, 0xFFC800, 0xFFFF00, 0x0000FF, 0x00FFFF, 0x00FF00
    };

    tags[tagIndex].setTextStyle(fonts[fontSizeOption.getSelectedIndex()], colours[fontColorOption.getSelectedIndex()], horizontalAlignOption.getSelectedIndex(), verticalAlignOption.getSelectedIndex());
  }
  
  /**
   * Public hook for choosing a bubble. A tile outside 0..getBubbleCount()-1, or a fourth tag, is
   * silently ignored: with tagIndex 2, tagIndex+1 is 3 and the test fails. A new bubble becomes
   * active and immediately takes the current font options.
   */
  public void addTag(int tileIndex) {
    if ((tileIndex>=0)&(tileIndex<TagBubble.getBubbleCount())&(tagIndex+1<3)) {
      tagIndex++;
      tags[tagIndex] = new TagBubble(tileIndex);
      applyTagStyle();
    }
  }
  
  /**
   * Replaces the active slot with a new bubble of the given tile, carrying the text last typed in
   * the shared TextBox. It expects tagIndex to be at least 0, since it writes tags[tagIndex], and
   * it never adds a slot.
   */
  public void addTextTag(int tileIndex) {
    if ((tileIndex>=0)&(tileIndex<TagBubble.getBubbleCount())) {
      tags[tagIndex] = new TagBubble(tileIndex);
      tags[tagIndex].setText(textInput.getString());
      applyTagStyle();
    }
  }
  
  /**
   * Only the most recent tag can be removed; the one before it becomes active.
   */
  private void removeTag() {
    if (tagIndex>=0) {
      tags[tagIndex] = null;
      tagIndex--;
    }
  }
  
  /**
   * Burns the tags into the picture. The original is drawn onto a new mutable image, then each tag
   * is painted at full resolution and its slot cleared. The result replaces photo, the editor is
   * relaid out, and ImageProcessTask is started at top priority. It requires both photo and
   * scaledPhoto to be set.
   */
  private void flattenTags() {
    Image flatPhoto = Image.createImage(photo.getWidth(), photo.getHeight());
    Graphics flatGraphics = flatPhoto.getGraphics ();
    
    flatGraphics.drawImage(photo, 0, 0, Graphics.TOP | Graphics.LEFT);
    // zoomFactor is the original-to-displayed size ratio in thousandths, taking the larger axis.
    // For a 1600x1200 photo shown at 230x172: 1600000/230 = 6956 and 1200000/172 = 6976, so 6976
    // is used.
    int zoomFactor = Math.max(1000*photo.getWidth()/scaledPhoto.getWidth(),1000*photo.getHeight()/scaledPhoto.getHeight());
    
    for (int t = 0; t<=tagIndex; t++) {
      tags[t].paintScaled(flatGraphics, zoomFactor);
      tags[t] = null;
    }
    tagIndex = -1;

    photo = flatPhoto;
    layoutPhoto();
    
    worker = new ImageProcessTask(this);
    thread = new Thread(worker);
    thread.setPriority(Thread.MAX_PRIORITY);
    thread.start();
  }
  
  private void pauseApp() {
    try {
      // notifyPaused tells the platform the MIDlet has paused, and setCurrent(null) asks for the
      // application to go to the background; any exception is only printed.
      midlet.notifyPaused();
      Display.getDisplay(midlet).setCurrent(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void quitApp() {
    // Shutdown is delegated to the MIDlet's destroyApp with unconditional set to false.
    midlet.destroyApp(false);
  }
  
  /**
   * Builds the help text and wraps it into at most 125 lines for helpText. Each pass extends stop
   * from start until the next word would overflow the width at a space boundary, or a newline is
   * reached. Lines beginning "a.", "b." and so on after a newline get a 4-space indent, and their
   * continuation lines get 6 until the next newline. Numbered lines such as "1." are not indented.
   */
  private void buildHelpText() {
    StringBuffer s = new StringBuffer();
    s.append("Take a picture from your mobile or choose an existing one from your gallery and instantly tag it with your own words! \n \n");
    s.append("How to tag with tagME: \n \n");
    s.append("1. To create a tag select; \n \n");
    s.append("a. Phone Camera to take a picture (When using tagME make sure the camera is not being used by other applications by keeping the camera shutter closed until the game has started) \n \n");
    s.append("b. Phone Gallery to select an existing image in your picture gallery \n \n");
    s.append("2. The picture will load in the tagME editor. Use the below functions to tag your image; \n \n");
    s.append("a. Bubble: Select a talk bubble. It will automatically load onto the image when selected. Drag the Bubble to position it and drag the diagonal arrows to resize the Bubble. Adjust the position and size of the Bubble to fit your image \n \n");
    s.append("b. Type: Type in your desired text. Resize and reposition the Bubble if required. \n \n");
    s.append("c. Font: Select font size, color and position \n \n");
    s.append("3. Select the image name box under the edit menu buttons to rename the image. \n \n");
    s.append("4. In Options you can access the following functions; \n \n");
    s.append("a. Save to save your tag \n \n");
    s.append("b. Add tag to add a new tag \n \n");
    s.append("c. Delete tag to remove a tag (you cannot delete a tag that has already been saved) \n \n");
    s.append("d. Phone Camera to take new images with the phone camera \n \n");
    s.append("e. Phone Gallery to load new images from your phone image gallery \n \n");
    s.append("f. Exit to exit the tagME application \n \n");
    s.append("g. Quit to quit the tagME application \n \n");
    s.append("h. Close to close the Options menu \n \n");
    s.append("Thanks for tagging with tagME!!  For more please visit www.photo-tags.example ");

    String s1 = s.toString();

    int start = 0;
    int stop = 1;
    int sLength = s1.length();
    boolean indent = false;
    boolean newLine = false;

    // Text beyond 125 lines is dropped, and unused slots stay null when handed to setLines.
    String[] lines = new String[125];

    //Breaks out paragraphs into individual lines
    for (int k = 0; k<lines.length; k++) {
      String spaces;

      // The test requires a non-digit followed by '.' right after a newline; start-1 is only read
      // once the first two tests pass, which never happens at start 0 for this text.
      if ((start+1<sLength)&&(s1.charAt(start+1)=='.')&&(s1.charAt(start-1)=='\n')&&(!Character.isDigit(s1.charAt(start)))) {
        indent = true;
        spaces = "    ";
      } else if (indent) {
        spaces = "      ";
      } else {
        spaces = "";
      }

      int indentWidth = bodyFont.stringWidth(spaces);
      
      while (stop+start<s1.length()) {
        // indexOf finds the end of the word that would come next, and the break is taken only when
        // the previous character is a space, so lines end after whole words. The text ends in a
        // space, so indexOf always finds one while stop+start stays below the length.
        if ((indentWidth+bodyFont.substringWidth(s1, start, s1.indexOf(' ', stop+start)-start))>helpText.getWidth()&(s1.charAt(stop+start-1)==' ')) break;
        // A newline ends the line and is left out of the substring; the " \n" that follows each
        // paragraph yields a line holding a single space, which shows as a blank line.
        if (s1.charAt(stop+start-1)=='\n') {
          newLine = true;
          indent = false;
          break;
        }
        stop++;
      }

      if (start>=sLength) break;
      // For the last line, stop is clamped so the substring stops one character short of the end,
      // leaving out the trailing space.
      if (start+stop>=sLength) stop = (sLength-1-start);
      lines[k] = spaces + s1.substring(start, newLine?start+stop-1:start+stop);
      start+=stop;
      stop = 1;
      newLine = false;
    }

    helpText.clear();
    helpText.setLines(lines);
  }

  /**
   * Wraps the about text into at most 20 lines using the same loop as the help text, without
   * indentation; the leading " \n" produces a blank first line.
   */
  private void buildAboutText() {
    StringBuffer s = new StringBuffer();
    s.append(" \n");
    s.append("Developer: Example Studio Pte Ltd \n");
    s.append("Application: tagME \n");
    s.append("Version: version 1.1 \n \n");
    s.append("All Copyright Example Studio Pte Ltd 2009-2010 \n");
    s.append("All rights reserved. ");

    String s1 = s.toString();

    int start = 0;
    int stop = 1;
    boolean newLine = false;

    String[] lines = new String[20];

    //Breaks out paragraphs into individual lines
    for (int k = 0; k<lines.length; k++) {
      while (stop+start<s1.length()) {
        if ((bodyFont.substringWidth(s1, start, s1.indexOf(' ', stop+start)-start))>aboutText.getWidth()&(s1.charAt(stop+start-1)==' ')) break;
        if (s1.charAt(stop+start-1)=='\n') {
          newLine = true;
          break;
        }
        stop++;
      }

      if (start>=s1.length()) break;
      if (start+stop>=s1.length()) stop = (s1.length()-1-start);
      lines[k] = s1.substring(start, newLine?start+stop-1:start+stop);
      start+=stop;
      stop = 1;
      newLine = false;
    }

    aboutText.clear();
    aboutText.setLines(lines);
  }
  
  /**
   * Opens the file named by path and decodes it into photo; the caller must then call openEditor
   * to fit and show it. The name shown is the text between the last '/' and the last '.', so a
   * path ending in /beach.jpg gives beach. A path without a '.' after its last '/' makes substring
   * throw.
   */
  public void loadPhoto(String path) throws IOException {
    FileConnection imageFile = (FileConnection) Connector.open(path);
    InputStream is = imageFile.openInputStream();
    imageName =  path.substring(path.lastIndexOf('/')+1, path.lastIndexOf('.'));
    titleItem.setText(imageName);
    // The stream and the connection are closed even when decoding fails, and the IOException still
    // reaches the caller.
    try {
      photo = Image.createImage(is);
    } finally {
      is.close();
      imageFile.close();
    }
  }

  /**
   * Fits photo into the editor area: in portrait, between the logo and the tab bar; in landscape,
   * to the right of the logo above the soft keys. Pictures are only ever shrunk, never enlarged.
   */
  private void layoutPhoto() {
    int photoWidth, photoHeight;
    
    if (screenHeight>screenWidth) {
      photoWidth = screenWidth-10;
      photoHeight = tabBar.getY()-logoImage.getHeight()-15;
    } else {
      photoWidth = screenWidth-logoImage.getWidth()-10;
      photoHeight = screenHeight-softKeys.getHeight()-10;
    }
    
    // resizeFactor is the larger width or height ratio in percent. Fitting 1600x1200 into 230x200
    // gives 695 and 600, so 695 is used and the target is 160000/695 = 230 by 120000/695 = 172.
    int resizeFactor = Math.max((100*photo.getWidth())/photoWidth,(100*photo.getHeight())/photoHeight);
    
    scaledPhoto = photo;
    if ((resizeFactor>100)) {
      scaledPhoto = scaleImage(scaledPhoto, (100*photo.getWidth())/resizeFactor, (100*photo.getHeight())/resizeFactor);
    }
    
    if (screenHeight>screenWidth) {
      // The scaled photo is centred in its area; in landscape the area starts right of the logo.
      photoY = 10 + logoImage.getHeight() + ((tabBar.getY()-10-logoImage.getHeight()-scaledPhoto.getHeight())/2);
      photoX = (screenWidth-scaledPhoto.getWidth())/2;
    } else {
      photoY = (screenHeight-softKeys.getHeight()-10-scaledPhoto.getHeight())/2;
      photoX = logoImage.getWidth() + 5 + ((screenWidth-logoImage.getWidth()-scaledPhoto.getWidth())/2);
    }
    
    // The shared area must be set before each tag's rescale, which then adapts the bubble to the
    // new photo rectangle.
    TagBubble.setArea(photoX, photoY, scaledPhoto.getWidth(), scaledPhoto.getHeight());
    for (int t = 0; t<=tagIndex; t++) {
      tags[t].rescale();
    }
    
    /* In portrait, centre the tab bar and title between the photo and the soft keys */
    if (screenHeight>screenWidth) {
      // In portrait, the tab bar and title are moved to the middle of the gap below the photo,
      // with 10 px spacing. This replaces the positions set in layout; the tab bar's old y was
      // already used above for the photo height.
      int barY = photoY + scaledPhoto.getHeight() + ((screenHeight-photoY-scaledPhoto.getHeight()-softKeys.getHeight()-tabBar.getHeight()-titleItem.getHeight()-30)/2);
      tabBar.setBounds(true, 0, barY, screenWidth, tabBar.getHeight());
      titleItem.setBounds(10, barY+tabBar.getHeight()+10, screenWidth-20, titleItem.getHeight());
    }
  }
  
  /**
   * Nearest-neighbour resize. deltaX and deltaY are source pixels per target pixel in thousandths,
   * and each target pixel copies the source pixel at floor(x*deltaX/1000), floor(y*deltaY/1000).
   * For 1600 to 230 wide, deltaX = 6956, so target column 229 reads source column 1592. Both
   * targets must be above zero.
   */
  static Image scaleImage(Image sourceImage, int targetWidth, int targetHeight) {
    int[] sourceRGBData = new int[sourceImage.getWidth()*sourceImage.getHeight()];
    sourceImage.getRGB(sourceRGBData, 0, sourceImage.getWidth(), 0, 0, sourceImage.getWidth(), sourceImage.getHeight());
    
    int deltaX = (1000*sourceImage.getWidth()/targetWidth);
    int deltaY = (1000*sourceImage.getHeight()/targetHeight);

    int sourceWidth = sourceImage.getWidth();
    int[] targetRGBData = new int[targetWidth*targetHeight];
    for (int currentWidthPos = 0; currentWidthPos<targetWidth; currentWidthPos++) {
      for (int currentHeightPos = 0; currentHeightPos<targetHeight; currentHeightPos++) {
        try {
          // Pixels are stored row-major; a pixel whose lookup throws keeps the array default 0,
          // which is fully transparent because the image is created with alpha processing on.
          targetRGBData[currentWidthPos+(currentHeightPos*targetWidth)] =
                    sourceRGBData[(currentWidthPos*deltaX)/1000 +
                    ((currentHeightPos*deltaY)/1000*sourceWidth)];
        } catch (Exception e) {
        }
      }
    }
        
    return Image.createRGBImage(targetRGBData, targetWidth, targetHeight, true);
  }
  
  /**
   * These static helpers take the canvas explicitly, so other classes can read and change its
   * private state.
   */
  static int getScreenState(TagEditorCanvas tagEditorCanvas) {
    return tagEditorCanvas.screenState;
  }

  static int getProgress(TagEditorCanvas tagEditorCanvas) {
    return tagEditorCanvas.progress;
  }

  /**
   * Post-increment: it returns the value before the step, so a progress of 5 returns 5 and leaves
   * 6.
   */
  static int nextProgress(TagEditorCanvas tagEditorCanvas) {
    return tagEditorCanvas.progress++;
  }

  static int getDelay(TagEditorCanvas tagEditorCanvas) {
    return tagEditorCanvas.delay;
  }

  /**
   * Returns the state just assigned.
   */
  static int setScreenState(TagEditorCanvas tagEditorCanvas, int newState) {
    return tagEditorCanvas.screenState = newState;
  }
  
  static String getImageName(TagEditorCanvas canvas) {
    return canvas.imageName;
  }
  
  /**
   * Returns the static full-resolution photo, which is null when no picture is loaded.
   */
  static Image getPhoto() {
    return photo;
  }
}
