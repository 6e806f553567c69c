package O;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a bitmap font (/Images/FontN.png plus a width table), or falls back to a system
 * font when those cannot be loaded.
 */
final class SF {
  private Image fontImage = null;       //изображение шрифта
  private byte size, charHeight;        //размер шрифта, высота символа
  private final ML owner;               //владелец
  private Font systemFont = null;       //системный шрифт
  private final int clipX, clipY, clipHeight, clipWidth; //координаты вывода текста (параметры clip)
  /**
   * Running offsets: glyph k spans glyphOffsets[k]..glyphOffsets[k+1]. Index 224 is the "unknown"
   * glyph, and it is 0 wide because glyphOffsets[224] = glyphOffsets[225] = 0.
   */
  private short glyphOffsets[] = null;  //смещения букв в изображении шрифта

  private final String windows1251 = "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6" //символы windows-1251
    + "\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE" //с кодами 0xA0..0xBF
    + "\u0407\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6"
    + "\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455"
    + "\u0457";


  /**
   * Glyph index: printable ASCII maps to 0..94, the characters in windows1251 to 95..126,
   * I.firstLetter..I.lastLetter maps to 127..190, and anything else maps to 224.
   */
  private int glyphIndex(char c) {    //символу - номер
    int k;
    return (c >= ' ' && c <= '~' ? c - 32 :
            (c >= I.firstLetter && c <= I.lastLetter ? c - I.firstLetter + 32 + 95 :
             (c < ' ' ? glyphOffsets.length - 2 :
              (k = windows1251.indexOf(c)) < 0 ? glyphOffsets.length - 2 :
              k + 95)));
  }

  public SF(ML owner, int x, int y, int width, int height) {
    this.owner = owner;
    this.clipX = x;
    this.clipY = y;
    this.clipHeight = height;
    this.clipWidth = width;
    setSize((byte)1);
  }

  public byte getHeight() {return charHeight;}
  public byte getSize() {return size;}

  public void setSize(byte s) {
    int j;
    systemFont = null;
    glyphOffsets = new short[226];
    glyphOffsets[0] = glyphOffsets[224] = glyphOffsets[225] = 0;

    try {
      // Any failure here, including a missing width file, switches to the system font.
      fontImage = Image.createImage("/Images/Font" + s + ".png");
      InputStream in = getClass().getResourceAsStream("/Images/Font" + s + ".width");
      byte[] widths = new byte[226 - 32];

      in.read(widths);
      in.close();

      for(j = 0; j < widths.length; j++)
        glyphOffsets[j + 1] = (short)(glyphOffsets[j] + widths[j]);
      size = s;
      // The font image holds five rows of glyphs, so each row is one fifth of its height.
      charHeight = (byte)(fontImage.getHeight() / 5);
      return;
      }
    catch(Exception e) {
      // Size 0 has no system equivalent and becomes 1; sizes above 2 use large.
      size = s != 0 ? s : 1;
      fontImage = null;
      // Bold is read from I.font only here, so a change of the bold setting needs setSize again.
      systemFont = Font.getFont(Font.FACE_PROPORTIONAL, ((I.font & 4) != 0 ? Font.STYLE_BOLD : 0), (size == 1 ? Font.SIZE_SMALL : (size == 2 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE)));
      charHeight = (byte) systemFont.getHeight();
      // The characters are visited in ascending glyph index, so glyphOffsets[k] is always filled
      // before glyphOffsets[k + 1] is derived from it.
      for(char code = ' '; code <= 255; code++) {
        char ch = (char) (code < 160 ? code : code < 192 ? windows1251.charAt(code - 160) : code - 192 + I.firstLetter);
        // One is subtracted because charWidth adds the 1-pixel gap back.
        int k = glyphIndex(ch);
        if(k < glyphOffsets.length - 2)
          glyphOffsets[k + 1] = (short)(glyphOffsets[k] + systemFont.charWidth(ch) - 1);
        }
      return;
      }
  }

  private void text(Graphics g, String text, int x, int y) {
    if(fontImage != null) {
      for(int n = 0; n < text.length(); n++) {
        int glyph = glyphIndex(text.charAt(n));
        int left = glyphOffsets[glyph];
        int delta = glyphOffsets[glyph + 1] - left;
        int row;

        //изображение шрифта состоит из 5 строк; ищем строку с символом
        int[] rowStarts = {0, 44, 84, 127, 155};
        // The row starts at glyph indices 0, 44, 84, 127 and 155. left becomes relative to its
        // row, and the row is drawn charHeight*row pixels up.
        for(row = 4; row > 0; row--)
          if(glyph >= rowStarts[row]) {left -= glyphOffsets[rowStarts[row]]; break;}

        // The clip is narrowed to one glyph so neighbouring glyphs in the image are hidden, then
        // restored to the text area afterwards.
        g.setClip(x, y, delta, charHeight);//обрезаем по границам буквы
        g.drawImage(fontImage, x - left, y - charHeight * row, Graphics.LEFT | Graphics.TOP);
        x += delta + 1;
        }
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
    else {
      g.setFont(systemFont);
      g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
      }
    }

  public void drawString(Graphics g, String text, int x, int y, boolean justify) {
    //вывод строки, при justify - с выравниванием по ширине
    int i, len;

    //убираем пробелы в конце и ищем первый пробел
    if(justify)
      for(; text.endsWith(" "); text = text.substring(0, text.length() - 1)) ;
    i = text.indexOf(' ');

    // Justifies only when asked, with at least one space, and a line narrower than the width left
    // after a margin of x on each side.
    if(justify && i >= 0 && stringWidth(text) < clipWidth - x * 2 - 1) {

      Vector words = new Vector();
      int pos = 0;
      int word = 0;
      int width = 0;
      // The start of a word is tracked only when the text does not begin with a space.
      int inWord = (i > 0 ? 1 : 0);//признак того, что идёт слово
      len = text.length();

      for(i = 0; i < len; i++) {
        char c = text.charAt(i);

        if(c == ' ') {
          if(inWord != 0) {     //нашлось слово, добавляем информацию в массив
            inWord = 0;
            // Each word adds three entries: start index, end index and pixel width without spaces.
            words.addElement(new Integer(pos));
            words.addElement(new Integer(i));
            words.addElement(new Integer(word));
            width += word;
            word = 0;
            }
          }
        else {
          if(inWord == 0) {     //начинается новое слово
            inWord = 1;
            pos = i;
            }
          word += charWidth(c);
          }
        }

      if(inWord != 0) {     //слово попалось в самом конце
        words.addElement(new Integer(pos));
        words.addElement(new Integer(len));
        words.addElement(new Integer(word));
        width += word;
        }
      len = words.size() / 3;   //число слов
      //одно слово не выравниваем
      if(len > 1) {   // надо выравнивать
        // Leading and inner spaces are replaced by spread space, and the first word stays at x.
        int freespace = clipWidth - x * 2 - 1 - width;    //свободное место
        for(i = 0; i < len; i++) {  // идем по каждому слову. Первое всегда на крайнем левом месте.
          //выводим слово и сдвигаем к следующему
          text(g, text.substring(((Integer)(words.elementAt(i * 3))).intValue(), ((Integer)(words.elementAt(i * 3 + 1))).intValue()), x, y);
          if(i + 1 < len) {   //вычисляем пробел
            // The leftover is pushed to later gaps, for example 10 px over three gaps gives 3, 3
            // and 4.
            int spacefill = freespace / (len - i - 1);
            x += ((Integer)(words.elementAt(i * 3 + 2))).intValue() + spacefill;
            freespace -= spacefill;
            }
          }
        }
      else len = 0;
      }
    else len = 0;

    // A single word, text with no space, or text too wide is drawn unjustified.
    if(len == 0) text(g, text, x, y);
  }

  /**
   * The +1 is the pixel gap that text() leaves after each glyph.
   */
  public int charWidth(char ch) {
    int i = glyphIndex(ch);
    return glyphOffsets[i + 1] - glyphOffsets[i] + 1;
  }

  public int stringWidth(String text) {
    int r = 0;
    for(int n = 0; n < text.length(); n++)
      r += charWidth(text.charAt(n));
    return r;
  }
}
