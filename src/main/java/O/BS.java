/*
 * Shows a chapter read from a resource as paged, wrapped text on a Canvas, with bookmarks, search
 * and automatic scrolling. start() resets the layout and launches a worker thread. That thread
 * decodes the text, restores bookmarks and any cached line layout from a RecordStore named after
 * the book, then stays in a loop that drives auto-scroll until stop() clears the worker. Line
 * layout is built lazily by lineLength into lineLengths, and charOffset must always equal the
 * summed absolute lengths of the lines before lineIndex. The field state is positive while loading
 * or searching, and keyRepeated ignores input in that time; it is 0 while reading and -1 while a
 * next chapter is being opened.
 */
package O;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class BS extends Canvas implements Runnable, CommandListener {
  private final ML midlet;
  private final SF textRenderer;
 
  /**
   * Set by start() and cleared by stop(); run() keeps looping only while its own thread equals
   * this field, so clearing it ends the worker.
   */
  private volatile Thread worker = null;
  private int maxX;
  private int height;

  private int linesPerPage;
  /**
   * Index in text of the first character of line lineIndex; scrollLines moves both together.
   */
  private int charOffset;
  private int lineIndex;

  private final short bufSize = 128;
  /**
   * One signed byte per laid-out line, negative when the line ends in a hyphen; it grows in steps
   * of bufSize, so its length is always a multiple of 128 and never 11 or 20, which run() relies
   * on to tell saved records apart.
   */
  private byte[] lineLengths = new byte[bufSize];
  private int lineCapacity = bufSize;
  private int lineCount = 0;
 
  private int textPos = 0;
  private byte lineHeight;
  /**
   * True only while the worker sits in wait(), so key handlers know a notify() will cut the
   * current delay short.
   */
  private boolean waiting = false;
  /**
   * Slot 0 holds the current line when saving, and slots 1 to 9 are set with star plus a digit;
   * all are saved as a 20-byte record.
   */
  private char[] bookmarks = new char[10];
  /**
   * 1 after star, 2 after pound; the next key is then read as the argument of that command.
   */
  private byte pendingCommand = 0;
  /**
   * While the layout is computed this counts laid-out characters for the progress bar; findText
   * also uses it as its scan position.
   */
  private int state = 1;
  private int scrollPixels = 0;
  /**
   * Pixels by which lines starting with '|' are moved left, kept between 0 and 1000 in steps of
   * 20.
   */
  private int indent;
  private String bookName;

  private Image readerIcon = null;
  private Image unusedImage = null;
  private Image scrollBuffer = null;
  private int visibleLines = 0;
  private Image backgroundImage = null;
  private String title = "";
  private boolean exitPending = false;
  public byte chapter = 0, autoScroll;
  private char[] text = null;
  private int textLength;
  /**
   * The order of these codes matters: lineLength treats any class at or below SOFT_SIGN as part of
   * a word and tests below PUNCTUATION in the same way.
   */
  private final byte VOWEL = 0, LETTER = 1, SOFT_SIGN = 2, PUNCTUATION = 3, NEWLINE = 4, OTHER = 5, UNUSED_CLASS = 6;
  private final String PUNCTUATION_CHARS = ",.-!?:;\"''";
  private final String VOWEL_CHARS = "\u0435\u0430\u043e\u0438\u044f\u044e\u044d\u0451\u044beyuioaj\u0443\u0415\u0410\u041e\u0418\u042f\u042e\u042d\u0401\u042bEYUIOAJ\u0423";
  private final String SOFT_SIGN_CHARS = "\u044c\u044a\u0439\u042c\u042a\u0419";
  private final String SYMBOLS = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--";
  /**
   * Up to 26 device key codes; a match at index i turns the key into 'e' + i.
   */
  private byte[] keyMap = null;


  BS(ML midlet) {
    this.midlet = midlet;
    // Cuts the settings to the widths the 15-byte profile record stores, 16 bits for the delay and
    // 24 bits for each color.
    I.scrollDelay = (char)I.scrollDelay;
    I.h = (byte)I.h;
    I.backgroundColor &= 0xffffff;
    I.textColor &= 0xffffff;
    maxX = getWidth() - 1;
    height = getHeight();
    textRenderer = new SF(midlet,0, 0,  maxX+1, height);

    //Load bookReader profile
    try {
      RecordStore store = RecordStore.openRecordStore("$",true);
      if (store.getNumRecords() > 0) {
        byte[] buf = store.enumerateRecords(null, null, true).nextRecord();
        // Only a record of exactly 15 bytes is accepted, otherwise the defaults stay; multi-byte
        // values are little-endian, so bytes 0xE8, 0x03 give a scroll delay of 1000.
        if (buf.length == 15) {
          I.scrollDelay = (buf[0] & 255) + ((buf[1] & 255) << 8);
          I.l = buf[2];
          I.wrapMode = buf[3];
          I.v = buf[4];
          I.font = buf[5];
          I.options = buf[6];
          I.h = buf[7];
          chapter = buf[8];
          I.backgroundColor = (buf[9] & 255) + ((buf[10] & 255) << 8) + ((buf[11] & 255) << 16);
          I.textColor = (buf[12] & 255) + ((buf[13] & 255) << 8) + ((buf[14] & 255) << 16);
        }
      }
      store.closeRecordStore();
    } catch (Exception e) {}


    // Load icon
    try {
      readerIcon = Image.createImage("/Images/Reader.png");
    } catch (Exception e) {}

    //Load key remapping table
    try {
      InputStream is = getClass().getResourceAsStream("/Keys");
      // The array is created before the read, so a missing resource leaves 26 zeros, which
      // keyRepeated never matches.
      keyMap = new byte[26];
      is.read(keyMap, 0, 26);
      is.close();
    } catch (Exception ignored) {}
  }

  /**
   * Decodes the resource with the same header, key and mapping as loadText but keeps at most 50
   * characters and stops at the first value of 10 or less, so it returns the first line of the
   * text.
   */
  public String ReadTitle(String fileName) throws Exception {
    InputStream inputStream = getClass().getResourceAsStream(fileName);
    StringBuffer title = new StringBuffer();
    // The first three bytes are a little-endian character count.
    int length = inputStream.read() + ((inputStream.read() & 255) << 8) + ((inputStream.read() & 255) << 16);
    int key = (I.options & 8) != 0 ? 0x92492492 : 0, value = inputStream.read();
    for(int i = 0; i < 50 && i < length; i++) {
      if(key != 0) {
        value ^= (key & 255);
        // Rotates the 32-bit key right by 3 so each byte is XORed with a different low byte, in
        // the same sequence as loadText.
        key = (key << 29) | ((key >> 3) & 0x1FFFFFFF);
      }
      if(value >= 192) value = value - 192 + I.firstLetter;
      else if(value >= 160) value = SYMBOLS.charAt(value - 160);
      else if(value >= 145 && value <= 151) value = SYMBOLS.charAt(value - 145 + 32);
      if(value <= 10) break;
      title.append((char)value);
      value = inputStream.read();
    }
    inputStream.close();
    return title.toString();
  }

  /**
   * Returns false only when the checksum trailer does not match; if reading or allocating fails,
   * the text becomes the string ML.Text(38) and the method still returns true.
   */
  private boolean loadText(String fileName){
    boolean fileEnd = true;
    text = null;
    textLength = 0;
    try {
      int hash = 0;
      InputStream inputStream = getClass().getResourceAsStream(fileName);
      int length = inputStream.read() + ((inputStream.read() & 255) << 8) + ((inputStream.read() & 255) << 16);

      text = new char[length];
      // When bit 8 of I.options is set, every byte is XORed with the low byte of a rolling key that
      // is rotated right by 3 bits after each byte.
      int key = (I.options & 8) != 0 ? 0x92492492 : 0, value = inputStream.read();
      for(int i = 0; i < length; ) {
        if(key != 0) {
          value ^= (key & 255);
          key = (key << 29) | ((key >> 3) & 0x1FFFFFFF);
        }
        // The hash sums the bytes after the XOR but before they are mapped to characters.
        hash += value;
        // Bytes 192 and up map onto a run of letters starting at I.firstLetter; bytes 160 to 191 and
        // 145 to 151 are looked up in SYMBOLS, whose 32 entries after 160 are followed by the
        // entries for 145 to 151.
        if(value >= 192) value = value - 192 + I.firstLetter;
        else if(value >= 160) value = SYMBOLS.charAt(value - 160);
        else if(value >= 145 && value <= 151) value = SYMBOLS.charAt(value - 145 + 32);
        text[i++] = (char)value;
        value = inputStream.read();
      }
      //Checksum trailer in base 58
      hash = (hash ^ length ^ 0xdac6c4a6) & 0x7fffffff;
      // Masking keeps the hash non-negative so the loop ends; the digits are checked least
      // significant first, each as a character from 65 upward, so a hash of 59 expects 'B' then
      // 'B'.
      for(; hash > 0; hash /= 58)
        if ((char)value != (char)(hash % 58 + 65)) {
          fileEnd = false;
          break;
        } else value = (char)inputStream.read();
      inputStream.close();
    } catch (Throwable e) {
      text=null;
      System.gc();
      text = ML.Text(38).toCharArray();
    }
    textLength = text.length;
    return fileEnd;
  }

  private boolean unusedDraw(Graphics g, String text, int screenX, int screenY, final int lineWidth) {
    return false;
  }

  /**
   * Passing an offset of 0 or less first copies the smooth-scroll buffer shifted up by that
   * amount; paint passes 1 when it drew straight to the screen, so the copy is skipped.
   */
  private void drawScrollBar(Graphics g,int offsetY) {
    if (offsetY <= 0) g.drawImage(scrollBuffer, 0, offsetY, Graphics.TOP | Graphics.LEFT);
    g.setColor(0x9999CC);
    g.fillRect(maxX - 1, 0, 2, height);
    // The thumb spans the visible lines in proportion to lineCount; a one-line text divides by 1.
    int top = (height - 6) * lineIndex / Math.max(1, lineCount - 1) + 1, bottom = (height - 6) * (lineIndex + visibleLines) / Math.max(1, lineCount-1) + 2;
    g.setColor(0xFFFFFF);
    g.fillRect(maxX - 1, top, 2 , bottom - top + 3);
    g.setColor(0xCC);
    g.fillRect(maxX - 1, top + 1, 2 , bottom - top + 1);
  }

  /**
   * Draws either to the screen or, in smooth auto-scroll, into a buffer two screens high;
   * paint(null) from the worker redraws only the buffer, since the scroll bar needs the screen
   * graphics.
   */
  public void paint(Graphics mainGraphics) {
    Graphics g = mainGraphics;
    int paintHeight = height;

    //Smooth autoscroll renders into a double-height buffer
    if(state == 0 && autoScroll > 0 && (I.options & 4) != 0){
      paintHeight += height; //Double height
      if(scrollBuffer == null) {
        try {
          scrollBuffer = Image.createImage(maxX - 1, paintHeight);
        } catch (Exception e) {
          // If the buffer cannot be allocated, smooth mode is switched off in I.options so later
          // paints draw straight to the screen.
          I.options &= 251;
          return;
        }
      } else if(scrollPixels > 0) {
        drawScrollBar(mainGraphics, -scrollPixels);
        return;
      }
      g = scrollBuffer.getGraphics();
    }

    //Set background color
    g.setColor(I.backgroundColor);
    if(backgroundImage != null) {
      int backWidth = backgroundImage.getWidth(), backHeight = backgroundImage.getHeight();
      for(int y = 0; y < paintHeight; y += backHeight)
        for(int x = 0; x < maxX; x += backWidth) g.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
    } else g.fillRect(0, 0, maxX + 1, paintHeight);

    g.setColor(I.textColor);
    if(state == 0) {
      int pos = charOffset;
      visibleLines = 0;
      // The first line is centered vertically but never placed above the top margin held in the
      // low bits of I.margins.
      int y = Math.max(I.margins & 15, height + (I.margins >> 16 & 15) - linesPerPage * lineHeight >> 1), x = I.margins >> 8 & 15;
      boolean alignJustify = (I.font & 128) != 0;
      // Stops at the end of the text, where lineLength returns 0, or when the next line would not
      // fit, which in double-height mode is up to two screens.
      while(y + lineHeight <= paintHeight) {
        int lineLength = lineLength(lineIndex + visibleLines);
        if(lineLength == 0) break;
        boolean hyphenatedLine = lineLength < 0;
        if(hyphenatedLine) lineLength = -lineLength;
        // A trailing newline is not drawn, a hyphenated line gets a '-' added, and lines starting
        // with '|' are moved left by indent and never justified.
        boolean endsWithNewline = text[pos + lineLength - 1] == '\n';
        String lineText = new String(text, pos, lineLength - (endsWithNewline ? 1 : 0));
        boolean startsWithHeader = text[pos] == '|';
        int lineX = x - (startsWithHeader ? indent : 0);
        textRenderer.drawString(g, hyphenatedLine ? lineText + "-" : lineText,  lineX, y, alignJustify && !endsWithNewline && !startsWithHeader);
        y += lineHeight;
        pos += lineLength;
        visibleLines++;
      }
      if(mainGraphics != null) drawScrollBar(mainGraphics, g != mainGraphics ? 0 : 1);
    } else { //Loading screen with progress bar
      if (readerIcon != null) g.drawImage(readerIcon, 1, 8 + (lineHeight - 10) / 2, Graphics.LEFT | Graphics.VCENTER);
      textRenderer.drawString( g,"BookReader", 18, 5, false);
      textRenderer.drawString( g, ML.Text(8), 2, 5 + lineHeight, false);
      if(text != null && textLength > 0) {
        g.setColor(255,255,255);
        g.fillRect(4, lineHeight * 2 + 8, maxX - 8, 8);
        g.setColor(0);
        g.drawRoundRect(3, lineHeight * 2 + 7, maxX - 7, 9, 2, 2);
        g.setColor(220);
        // state counts characters laid out so far, so with maxX 175, state 3301 and textLength
        // 6600 the bar is 165*3301/6600 = 82 pixels wide.
        g.fillRect(5, lineHeight * 2 + 9, (maxX - 10) * state / textLength, 6);
      }
    }
  }

  public void keyPressed(int keyCode)
  {
    // Presses and repeats are handled alike.
    keyRepeated(keyCode);
  }

  /**
   * Exit happens on release, so the screen changes only after the exit key is let go; any other
   * key in between clears exitPending in keyRepeated.
   */
  public void keyReleased(int keyCode)
  {
    if (exitPending)
    {
      exitPending = false;
      // stop() runs first so the position and profile are saved before the chapter list is shown.
      stop();
      Display.getDisplay(midlet).setCurrent(midlet.ChapterList);
    }
  }

  private void scrollLines(int lines) {
    if(lines > 0) {
      while(lines > 0 && lineLength(lineIndex + 1) != 0) {
        charOffset += Math.abs(lineLength(lineIndex));
        lineIndex++;
        lines--;
      }
      // Running past the last line moves to the next chapter when bit 1 of I.options is set; state
      // is -1 meanwhile so stop() skips saving the layout. It is reset only if no chapter started,
      // as the next chapter's worker may already have loaded it and set state to 0.
      if(lines > 0 & (I.options & 1) != 0) {
        state = -1;
        try {
          midlet.Next();
        } finally {
          if(state < 0) state = 1;
        }
      }
    } else {
      while(lineIndex > 0 && lines < 0) {
        lineIndex--;
        charOffset -= Math.abs(lineLength(lineIndex));
        lines++;
      }
    }
  }

  /**
   * The name is parsed as a number, and chapter becomes that number minus 1; a name that is not a
   * number makes Byte.parseByte throw.
   */
  public void ShowBook(String name) {
    bookName = name;
    start();
  }

  /**
   * Synchronized, like stop(), so a reset never interleaves with the worker's loading block, which
   * holds the same lock.
   */
  synchronized void start() {
    indent = 0;
    text = null;
    textLength = 0;
    charOffset = lineIndex = 0;
    state = 1;

    lineLengths = new byte[bufSize];
    lineCapacity = bufSize;
    lineCount = 0;
    textPos = 0;
    autoScroll = 0;
    chapter = (byte)(Byte.parseByte(bookName) - 1);

    textRenderer.setSize((byte)(I.font & 3));
    // Bits 16 to 19 of I.margins add line spacing; with font height 13, spacing 2, top margin 4
    // and height 160, lineHeight is 15 and linesPerPage is (160+2-8)/15 = 10.
    lineHeight = (byte)(textRenderer.getHeight() + (I.margins >> 16 & 15));
    linesPerPage = (height + (I.margins >> 16 & 15) - (I.margins & 15) * 2) / lineHeight;
 
    for (int i = bookmarks.length - 1; i >= 0; i--) bookmarks[i] = 0;

    try {
      backgroundImage = (I.options & 16) != 0 ? Image.createImage("/Images/Back.png") : null;
    } catch (Exception e) {}

    worker = new Thread(this);
    worker.start();
  }
 
  synchronized void stop() {

    //Save book state
    if(worker != null) {
      autoScroll = 0;
      worker = null;
      try {
        // Masked to 15 bits, so the saved position is between 0 and 32767.
        bookmarks[0] = (char)(lineIndex & 0x7fff); //Bookmark 0 holds the current line
        try {
          // The store is recreated so the records always come back in the order bookmarks, header,
          // layout, which run() tells apart by length.
          RecordStore.deleteRecordStore(bookName);
        } catch (Exception e) {}
        RecordStore store =  RecordStore.openRecordStore(bookName, true);
        byte[] buf = new byte[bookmarks.length*2];
        for(int i = buf.length / 2 - 1; i >= 0; i--) {
          char c = bookmarks[i];
          buf[i * 2] = (byte)c;
          buf[i * 2 + 1] = (byte)(c >> 8);
        }
        store.addRecord(buf, 0, buf.length);
        // The layout is skipped while state is -1, during a chapter change.
        if(state >= 0) {
          // The 20-byte buffer is reused, but only its first 11 bytes are written as the header.
          buf[0] = I.font;
          buf[1] = I.wrapMode;
          buf[2] = (byte)(lineCount & 255);
          buf[3] = (byte)(lineCount >> 8 & 255);
          buf[4] = (byte)(lineCount >> 16 & 255);

          buf[5] = (byte)(lineCapacity & 255);
          buf[6] = (byte)(lineCapacity >> 8 & 255);
          buf[7] = (byte)(lineCapacity >> 16 & 255);

          buf[8] = (byte)(textPos & 255);
          buf[9] = (byte)(textPos >> 8 & 255);
          buf[10] = (byte)(textPos >> 16 & 255);

          store.addRecord(buf, 0, 11);
          store.addRecord(lineLengths, 0, lineLengths.length);
        }
        store.closeRecordStore();
      } catch(Exception e) {}
    }

    //Save config
    try {
      try {RecordStore.deleteRecordStore("$");} catch(Exception ignored){}
      RecordStore profile =  RecordStore.openRecordStore("$", true);
      byte[] buf = new byte[15];
      buf[0] = (byte)(I.scrollDelay & 255);
      buf[1] = (byte)(I.scrollDelay >> 8 & 255);
      buf[2] = I.l;
      buf[3] = I.wrapMode;
      buf[4] = I.v;
      buf[5] = I.font;
      buf[6] = I.options;
      buf[7] = (byte)I.h;
      buf[8] = chapter;
      buf[9] = (byte)(I.backgroundColor & 255);
      buf[10] = (byte)(I.backgroundColor >> 8 & 255);
      buf[11] = (byte)(I.backgroundColor >> 16 & 255);
      buf[12] = (byte)(I.textColor & 255);
      buf[13] = (byte)(I.textColor >> 8 & 255);
      buf[14] = (byte)(I.textColor >> 16 & 255);
      profile.addRecord(buf, 0, buf.length);
     profile.closeRecordStore();
    } catch(Exception ignored){}

    // Drops the text and image so memory can be reclaimed while the canvas is not reading.
    state = 1;
    text = null;
    textLength = 0;
    backgroundImage = null;
    System.gc();
  }
 
  /**
   * Loads under the lock, then loops over auto-scroll until stop() or a new start() replaces
   * worker.
   */
  public void run() {
    Thread currentThread = Thread.currentThread();
    try {
      if(currentThread == worker) {
        synchronized(this) {
          // state is 1 here, so this shows the loading screen.
          repaint();

          //Load text
          if(!loadText("/" + bookName)) {
            // A failed checksum replaces the whole text with the string ML.Text(9).
            text = ML.Text(9).toCharArray();
            textLength = text.length;
          }

          //Restore bookmarks and saved line layout
          try {
            RecordStore store =  RecordStore.openRecordStore(bookName,false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
            while(enumeration.hasNextElement()){
              byte[] buf = enumeration.nextRecord();
              // Records are told apart by length: 20 bytes for bookmarks, 11 for the layout
              // header, and any other length for the line lengths.
              switch (buf.length) {
                case 20:
                  for(int i = bookmarks.length - 1; i >= 0; i--)
                    bookmarks[i] = (char)((buf[i*2] & 255) + ((buf[i*2+1]& 255)<<8));
                  break;
                case 11:
                  // A cached layout is used only if it was built with the current I.font and
                  // I.wrapMode; otherwise every line is laid out again.
                  if(buf[0] == I.font && buf[1] == I.wrapMode) {
                    lineCount = (buf[2] & 255) + ((buf[3] & 255) << 8) + ((buf[4] & 255) << 16);
                    lineCapacity = (buf[5] & 255) + ((buf[6] & 255) << 8) + ((buf[7] & 255) << 16);
                    textPos = (buf[8] & 255) + ((buf[9] & 255) << 8) + ((buf[10] & 255) << 16);
                    // state 2 skips the full layout below; lines after textPos are still laid out
                    // on demand.
                    state = 2;
                  }
                  break;
                default:
                  lineLengths = buf;
              }
            }
            store.closeRecordStore();
          } catch(Exception ignored){}

          if(state != 2) {
            // Lays out the whole text at once, adding each line's character count to state for the
            // progress bar and repainting every 100 lines.
            for(int lineNumber = 0, len; (len = lineLength(lineNumber)) != 0; lineNumber++) {
              state += Math.abs(len);
              if(lineNumber % 100 == 0) repaint();
            }
          }

          // Bookmark 0 holds the saved line, so this restores the reading position.
          scrollLines(bookmarks[0]);
          scrollPixels = 0;
          scrollBuffer = null;
          state = 0;
          repaint();
        }
      }
      for(byte lastCommand = autoScroll; currentThread == worker;) {
        if(autoScroll > 0) {
          boolean smooth = (I.options & 4) != 0;
          synchronized (this) {
            if(autoScroll != lastCommand){
              lastCommand = autoScroll;
            }
            //Speed wait
            if(autoScroll != 0) {
              waiting = true;
              // In smooth mode the delay per line is spread across the screen height in pixel
              // steps, at least 1 ms each, as wait(0) would wait with no timeout.
              wait(smooth ? Math.max(1, I.scrollDelay / height) : I.scrollDelay);
              waiting = false;
            }
            if(autoScroll > 0) {
              if(smooth) {
                // Every lineHeight pixels moves one line; with lineHeight 15 and height 160 the
                // offset resets at 150, after 10 lines, and the buffer is redrawn from the new top
                // line.
                if(++scrollPixels % lineHeight == 0) scrollLines(1);
                if(scrollPixels >= height / lineHeight * lineHeight){
                  scrollPixels = 0;
                  paint(null); //Redraw the buffer from the new top line
                }
                repaint();
              } else {
                // A page-down key while scrolling stops auto-scroll in keyRepeated, so it is set
                // back to 1 here.
                keyRepeated(Canvas.KEY_NUM9); //Pg Dn
                autoScroll = 1;
              }
            }
          }
        } else {
          lastCommand = autoScroll;
          // With auto-scroll off, the worker only yields and checks again.
          Thread.yield();
        }
      }
    } catch(Exception ignored) {}
  }
 
  public void commandAction(Command c, Displayable d) {
    // BACK acts as the exit key, any other command as the -6 key.
    if(c.getCommandType() == Command.BACK) keyRepeated(-7);
    else keyRepeated(-6);
  }
 
  public void keyRepeated(int keyCode) {
    // Input is ignored while loading or searching, when state is positive.
    if(state > 0) return;
    exitPending = false;

    //Remap keys listed in /Keys
    if(keyMap != null)
      for(int i = 0; i < keyMap.length; i++) {
        int c = keyMap[i];
        if(c > 128) c -= 256;
        // Zero entries are skipped, so unused slots never capture a key.
        if(c == keyCode && c != 0){
          keyCode = 'e' + i;
          break;
        }
      }

    // After star or pound, the next star, digit or 'g' is used as the argument and not as a normal
    // key.
    if(pendingCommand != 0 && (keyCode == Canvas.KEY_STAR || keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == 'g')) {
      if(keyCode == Canvas.KEY_STAR) {
        autoScroll = 0;
        return;
      } else if(keyCode != Canvas.KEY_NUM0 && keyCode != 'g') { //Digits 1-9 select a bookmark
        if(pendingCommand == 1) bookmarks[keyCode - Canvas.KEY_NUM1 + 1] = (char)(lineIndex & 0x7fff);
        else {
          lineIndex = 0;
          charOffset = 0;
          scrollLines(bookmarks[keyCode - Canvas.KEY_NUM1 + 1]);
        }
      } else if(pendingCommand == 2 && midlet.lastText.length() > 0) { //Repeat last search
        // Moving one line down first keeps the repeated search from finding the same match again.
        scrollLines(1);
        findText(midlet.lastText);
      }
      // Zero hits the empty case, so the argument key does nothing more.
      keyCode = 0;
    }

    pendingCommand = 0;
    try {
      boolean wasScrolling = autoScroll != 0;
      boolean faster = false;
      switch(keyCode) {
        case -7:
        case 'e':
          exitPending = true;
          return;
        case -6:
        case 'w':
          // While scrolling, this key skips almost a page in smooth mode and cuts the current
          // wait, and it returns without stopping; otherwise it falls through to page down.
          if(wasScrolling) {
            if((I.options & 4) != 0) scrollLines(linesPerPage - 1);
            if(waiting) synchronized(this) {notify();}
            return;
          }
        case -4:
        case Canvas.KEY_NUM9:
        case 'p':
        case 'q':
          scrollLines(linesPerPage);
          break;
        case -5:
        case 'f':
          autoScroll = 0;
          midlet.InfoDialog(lineIndex,lineCount,textLength,I.scrollDelay, linesPerPage);
          break;
        case -3:
        case Canvas.KEY_NUM3:
        case 'n':
        case 'o':
          scrollLines(-linesPerPage);
          break;
        case -2:
        case Canvas.KEY_NUM8:
        case 'l':
        case 'm':
          scrollLines(1);
          break;
        case -1:
        case Canvas.KEY_NUM2:
        case 'j':
        case 'k':
          scrollLines(-1);
          break;
        case 0:
          break;
        case Canvas.KEY_POUND:
        case 'i':
          pendingCommand = 2;
          break;
        case Canvas.KEY_STAR:
        case 'h':
          pendingCommand = 1;
          break;
        case Canvas.KEY_NUM0:
        case 'g':
          autoScroll = 0;
          midlet.searchDialog();
          break;
        case Canvas.KEY_NUM1:
        case 'r':
          if(indent > 0) {
            indent = 0; //Default flat read
            break;
          }
          if(lineIndex > 0) {
            lineIndex = 0;
            charOffset = 0;
          }
          break;
        case Canvas.KEY_NUM6:
        case 'v':
        case 'y':
          faster = true;
        case Canvas.KEY_NUM4:
        case 'u':
        case 'x': {
          char firstChar = text[charOffset];
          // Keys 4 and 6 come before 'x', so they change the delay by 100 within 100 to 65000
          // while scrolling or when the page does not start with a newline, '|' or 1; otherwise
          // they, like 'x' and 'y', change indent by 20, and 6 makes the delay shorter or the
          // indent larger.
          if(keyCode < 'x' && (wasScrolling || firstChar != '\n' && firstChar != '|' && firstChar != 1)) I.scrollDelay = Math.max(100, Math.min(65000, I.scrollDelay + (faster ? -100 : 100)));
          else indent = Math.max(0, Math.min(1000, indent + (faster ? 20 : -20)));
          // Cleared so that changing the speed does not stop auto-scroll below.
          wasScrolling = false;
          break; }
        case Canvas.KEY_NUM5:
        case 't':
          autoScroll = (byte)(wasScrolling ? 0 : 1);
          // In page mode, turning auto-scroll on turns the first page at once.
          if(!wasScrolling && (I.options & 4) == 0 ) scrollLines(linesPerPage);
          scrollPixels = 0;
          scrollBuffer = null;
          repaint();
          return;
        case Canvas.KEY_NUM7:
        case 's':
          // scrollLines stops on the last line, so this jumps to the end.
          scrollLines(lineCount - lineIndex - 1);
          break;
        default:
          // Other codes are read as game actions and sent back in as the matching digit key; codes
          // with no action count as exit.
          switch(getGameAction(keyCode)) {
            case UP: keyRepeated(Canvas.KEY_NUM2); break;
            case LEFT: keyRepeated(Canvas.KEY_NUM3); break;
            case RIGHT: keyRepeated(Canvas.KEY_NUM9); break;
            case DOWN: keyRepeated(Canvas.KEY_NUM8); break;
            case FIRE: keyRepeated(-5); break;
            default: keyRepeated(-7);
          }
          return;
      }
      // Any other key while scrolling stops auto-scroll, drops the smooth buffer and wakes the
      // waiting worker.
      if(wasScrolling) {
        scrollPixels = 0;
        scrollBuffer = null;
      }
      repaint();

      if(wasScrolling) {
        autoScroll = 0;
        if(waiting) synchronized(this) {notify();}
      }
    } catch(Exception ignored) {}
  }


  protected void hideNotify() {
    // Auto-scroll stops whenever the canvas is hidden.
    autoScroll = 0;
  }

  protected void showNotify() {
    repaint();
  }

  private byte charClass(char c) {
    if (c == '\n') return NEWLINE;
    if(VOWEL_CHARS.indexOf(c) >= 0) return VOWEL;
    if(SOFT_SIGN_CHARS.indexOf(c) >= 0) return SOFT_SIGN;
    if(PUNCTUATION_CHARS.indexOf(c) >= 0) return PUNCTUATION;
    // Letters are the range I.firstLetter to I.lastLetter plus ASCII letters; space and anything
    // else not listed is OTHER.
    if ((c >= I.firstLetter && c <= I.lastLetter) || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) return LETTER;
    return OTHER;
  }

  //Returns the length of a line, laying out further lines on demand; negative means the line ends with a hyphen
  private int lineLength(int lineNumber){
    if(lineCount > lineNumber) return lineLengths[lineNumber];
    while(lineCount <= lineNumber && textPos < textLength) {
      if(lineCount >= lineCapacity) {
        byte[] longerLineLengths = new byte[lineCapacity + bufSize];
        System.arraycopy(lineLengths,0,longerLineLengths,0,lineCapacity);
        lineCapacity += bufSize;
        lineLengths = longerLineLengths;
      }
      lineLengths[lineCount] = 0;

      int pos = textPos, len = 0, splitPosition = 0;
      byte groupVowelCount = 0, wordLetterCount = 0;
      byte nextClass = OTHER;

      int widthSpace = textRenderer.charWidth(' ');
      // Bits 8 to 11 of I.margins, doubled, are taken off for both side margins; lines starting
      // with '|' get 999 extra pixels.
      int maxLineWidth = maxX - (I.margins >> 7 & 0x1e) + (pos < textLength && text[pos] == '|' ?  999 : -1);
      int currentWidth = 1;
      // A greedy fill: splitPosition remembers the last legal break, which is after a space or
      // other separator, at a newline, or at a hyphenation point.
      while(currentWidth < maxLineWidth && pos + len < textLength) {
        char textChar = text[pos + len];
        byte currentClass = textChar == ' ' ? OTHER : charClass(textChar);
        if(currentClass == NEWLINE) {
          len++;
          splitPosition = len;
          break;
        }
        //Hyphenation points
        if(I.wrapMode > 0) {
          switch (currentClass) {
            case VOWEL:
              groupVowelCount++;
              break;
            case LETTER:
              wordLetterCount++;
              // Allows a break before this letter when a vowel has been seen since the last break
              // and either at least two letters are counted and the next character is a vowel, or
              // more than three are counted and the next is part of a word.
              if(groupVowelCount > 0 && pos + len + 1 < textLength
                  && (wordLetterCount > 1 && (nextClass = charClass(text[pos + len + 1])) == VOWEL || wordLetterCount > 3 && nextClass < PUNCTUATION)) {
                wordLetterCount = 1;
                groupVowelCount = 0;
                splitPosition = len;
              }
              break;
            case SOFT_SIGN:
              wordLetterCount++;
              break;
            case OTHER:
              splitPosition = len;
              groupVowelCount = 0;
              wordLetterCount = 0;
              break;
          }
        }
        int charWidth = textChar == ' ' ? widthSpace : textRenderer.charWidth(textChar);
        if(currentWidth + charWidth <= maxLineWidth) {
          len++;
          if(currentClass == OTHER) {
            splitPosition = len; //Save end line position
            wordLetterCount = 0;
            groupVowelCount = 0;
          }
          currentWidth += charWidth;
        } else {
          // With no legal break in the line, the word is cut where the width ran out.
          if(splitPosition == 0) splitPosition = len;
          break;
        }
      }

      if(splitPosition == 0 && textLength > pos + len + 1) splitPosition = len;
      boolean hyphenated = false;
      // A break that lands on a space takes the space into this line; one inside a word, between
      // two word characters, marks the line as hyphenated; neither is done at the last character
      // of the text.
      if(textLength > pos + splitPosition + 1) {
        char endChar = text[pos + splitPosition], prevChar = text[pos + splitPosition - 1];
        if(endChar == ' ' && charClass(prevChar) != NEWLINE) splitPosition++;
        else hyphenated = charClass(prevChar) <= SOFT_SIGN && charClass(endChar) <= SOFT_SIGN; //Split inside a word
      }


      textPos += splitPosition;
      lineLengths[lineCount] = (byte)(hyphenated ? -splitPosition : splitPosition);
      lineCount++;
    }
    // 0 means the line lies past the end of the text.
    return lineCount > lineNumber ? lineLengths[lineNumber] : 0;
  }

  /**
   * Shifts the Cyrillic lowercase block, 1072 to 1103, down by 32 and maps 1105 to 1025; other
   * characters use Character.toUpperCase.
   */
  private char toUpperCyr(char c) {
    if(c >= 1072 && c <= 1103) return (char)(c - 32);
    if(c == 1105) return 1025;
    return Character.toUpperCase(c);
  }

  public void findText(String sourceText) {
    if(sourceText.charAt(0) == '%' || sourceText.charAt(0) == '#') try {
      int target = Integer.valueOf(sourceText.substring(1));
      if(sourceText.charAt(0) == '%') target = (lineCount - 1) * (target < 0 ? 0 : target > 100 ? 100 : target) / 100;
      lineIndex = charOffset = 0;
      scrollLines(target);
      return;
    } catch(Exception ignored) {}

    int sourceTextLength = sourceText.length();
    StringBuffer searchText = new StringBuffer();
    // Both sides are uppercased, so the search ignores case.
    for(int j = 0; j < sourceTextLength; j++) searchText.append(toUpperCyr(sourceText.charAt(j)));
    sourceText = searchText.toString();
    state = 1;
    boolean found = false;
    // Scans from the first character on screen, so only matches at or after the current page are
    // found.
    for(state = charOffset; state <= textLength - sourceTextLength; state++) {
      found = true;
      for(int j = 0; j < sourceTextLength; j++) {
        if (toUpperCyr(text[state + j]) != sourceText.charAt(j)) {
          found = false;
          break;
        }
      }
      if(found) break;
    }

    if (found) {
      int len, lineNumber, charOffsetEnd = charOffset;
      // Walks lines from the current one until their summed length passes the match, then scrolls
      // to that line.
      for(lineNumber = lineIndex; (len = lineLength(lineNumber)) != 0; lineNumber++) {
        charOffsetEnd += Math.abs(len);
        if(charOffsetEnd > state) {
          scrollLines(lineNumber - lineIndex);
          break;
        }
      }
    } else {
      // The alert returns to this canvas when dismissed.
      Display.getDisplay(midlet).setCurrent(new Alert(null,ML.Text(11), null, AlertType.INFO), this);
    }
    // Resetting state to 0 lets keys work again.
    state = 0;
    repaint();
  }
}
