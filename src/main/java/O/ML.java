package O;

import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class ML extends MIDlet implements CommandListener {
  public final boolean isColor = true;        //настройки цвета
  public final boolean isLight = false;
  public final boolean bPr = true;
  public final boolean bImg = false;

  /**
   * Created during field initialisation, before the constructor runs, so BS must not need display.
   */
  private BS reader = new BS(this);    //класс чтения книг
  public String lastText = "";         //искомый текст
  private int searchConstraints = 0;   //ограничения поля ввода поиска
  private Display display;             //экран
  public final List ChapterList = new List(Text(0), Choice.IMPLICIT); //список глав

  //кнопки
  private final Command openCommand = new Command(Text(1), Command.SCREEN, 1);
  private final Command settingsCommand = new Command(Text(2), Command.SCREEN, 2);
  private final Command helpCommand = new Command(Text(3), Command.SCREEN, 3);
  private final Command aboutCommand = new Command(Text(4), Command.SCREEN, 4);
  private final Command exitCommand = new Command(Text(5), Command.BACK, 1);
  private final Command findCommand = new Command(Text(6), Command.OK, 1);
  private final Command backCommand = new Command(Text(7), Command.BACK, 1);
  private final Command nextCommand = new Command(Text(16), Command.OK, 1);
  /**
   * 1 = reader, 2 = help/about, 3 = settings, 4 = search, 5 = info; commandAction dispatches on
   * these values.
   */
  private byte screenState = 0;                //обозначение текущего окна

  /**
   * Returns the no-th '|'-separated segment of I.strings, counting from 0. A segment is found only
   * if a '|' follows it, so I.strings must end with '|'. An index past the end gives "".
   */
  public static String Text(int no) { //строка интерфейса по номеру
    int start, end;
    // For "A|B|" and no = 1, the first pass sets start=0, end=1 and the second sets start=2,
    // end=3, so the result is "B".
    for(start = 0, end = -1; no >= 0; no--) {
      start = end + 1;
      if((end = I.strings.indexOf('|', start)) == -1) break;
    }
    return (end == -1 ? "" : I.strings.substring(start, end));
  }

  public ML() {
    display = Display.getDisplay(this);
  }

  public void startApp() {
    boolean hasChapters = false;              //признак наличия глав
    Displayable current = display.getCurrent();

    // current is null only on the first start. After a pause the screen the user was on is kept.
    if(current == null) {   //список глав
      String title;

      // Chapters are resources "/1".."/255" read in order. The first one that fails ends the scan,
      // so the numbering must have no gaps.
      for(int i = 1; i <= 255; i++)
        try {                              //считываем заголовки
          title = reader.ReadTitle("/" + i);
          ChapterList.append(title, null);

          // The open command is added only when at least one chapter exists.
          if(!hasChapters) {
            hasChapters = true;
            ChapterList.addCommand(openCommand);
            }
          }
        catch(Exception e) {break;}

      ChapterList.addCommand(exitCommand);
      ChapterList.addCommand(settingsCommand);
      ChapterList.addCommand(helpCommand);
      ChapterList.addCommand(aboutCommand);
      ChapterList.setCommandListener(this);

      // Only done when the list is non-empty, because reader.chapter is used as a list index.
      if(hasChapters) ChapterList.setSelectedIndex(reader.chapter, true);
      current = ChapterList;

      // The splash class is looked up by name, so the program still runs when it is absent. Any
      // failure leaves the chapter list as the first screen.
      try {                      //если есть, то показываем заставку
        Canvas splash = (Canvas) Class.forName("O.Splash").newInstance();
        splash.equals(this);
        splash.equals(ChapterList);
        current = splash;
        }
      catch(Exception e) {}
      }
    display.setCurrent(current);
  }

  /**
   * Clears autoScroll whenever the platform pauses the application.
   */
  public void pauseApp() {
    reader.autoScroll = 0;
  }

  public void destroyApp(boolean unconditional) {
    reader.stop();
  }

  void exitRequested() {     //выход из программы
    destroyApp(false);
    notifyDestroyed();
  }

  public void commandAction(Command c, Displayable s) {
    if(s == this.ChapterList) {

      if(c == openCommand || c == List.SELECT_COMMAND) {
        display.setCurrent(this.reader);       //показываем главу
        // List indices start at 0 and chapter resources start at "/1", hence the +1.
        reader.ShowBook(Integer.toString(ChapterList.getSelectedIndex() + 1));
        reader.addCommand(this.nextCommand);
        reader.addCommand(this.backCommand);
        screenState = 1;
        reader.setCommandListener(this.reader);
        }
      else if(c == exitCommand) exitRequested();
      else if(c == helpCommand || c == aboutCommand) {
        Form about = new Form(c.getLabel());

        if(c == aboutCommand)
          about.append(
            Text(40)
            + Text(41).trim()
            + Text(42));
        else
          about.append(Text(43));
        display.setCurrent(about);
        about.addCommand(this.backCommand);
        screenState = 2;
        about.setCommandListener(this);
        }
      else if(c == settingsCommand) {               //настройки

        // The back handler reads these items by position (0 size, 1 bold/justify, 2 autoscroll, 3
        // wrap, 4 and 5 colours), so the append order must not change.
        Form settings = new Form(c.getLabel());
        String[] sizeNames = {
          Text(19), //минимальный
          Text(20), //мелкий
          Text(21), //средний
          Text(22)  //крупный
          };
        ChoiceGroup size;
        settings.append(size = new ChoiceGroup(Text(18),
                                               Choice.EXCLUSIVE, sizeNames, null));
        // The size index is in the low two bits of I.font and matches the four entries of
        // sizeNames.
        size.setSelectedIndex(I.font & 3, true);
        String[] styleNames = {
          Text(23),   //жирный
          Text(39)     //выравнивание
          };
        ChoiceGroup style;
        settings.append(style = new ChoiceGroup(null, Choice.MULTIPLE, styleNames, null));
        style.setSelectedIndex(0, (I.font & 4) != 0);
        style.setSelectedIndex(1, (I.font & 0x80) != 0);

        String[] scrollNames = {Text(28)};   //плавное автолистание
        ChoiceGroup scroll;
        settings.append(scroll = new ChoiceGroup(Text(25), Choice.MULTIPLE, scrollNames, null));
        scroll.setSelectedIndex(0, (I.options & 4) != 0);

        String[] wrapNames = {
          Text(30),   //по словам
          Text(31)    //по слогам
          };
        ChoiceGroup wrap;
        settings.append(wrap = new ChoiceGroup(Text(29), Choice.EXCLUSIVE, wrapNames, null));
        wrap.setSelectedIndex(I.wrapMode, true);

        settings.append(new TextField(Text(32),
          Integer.toHexString(I.textColor).toUpperCase(), 6, TextField.EMAILADDR));
        settings.append(new TextField(null,
          Integer.toHexString(I.backgroundColor).toUpperCase(), 6, TextField.EMAILADDR));
        display.setCurrent(settings);
        settings.addCommand(backCommand);
        screenState = 3;
        settings.setCommandListener(this);
        }
      }
    else if(this.screenState == 4) {    //окно поиска
      // The search screen handles both find and back; either way the reader is shown again.
      if(c == findCommand) {    //ищем текст
        TextBox searchBox = (TextBox) s;
        this.lastText = searchBox.getString();
        this.searchConstraints = searchBox.getConstraints();
        // The box shows the "searching" label while findText runs. lastText and the constraints
        // are kept to pre-fill the next dialog.
        searchBox.setString(Text(10)); //надпись на время поиска
        }
      display.setCurrent(reader);
      // An empty string starts no search.
      if(c == findCommand && this.lastText.length() > 0)
        reader.findText(lastText);
      }
    else if(c == backCommand) {       //возврат
      // From the info screen, back returns to the reader; from every other screen it returns to
      // the chapter list.
      if(screenState == 5) display.setCurrent(reader);
      else {
        if(screenState == 3) {
          Form settings = (Form) s;
          ChoiceGroup size = (ChoiceGroup) settings.get(0);
          ChoiceGroup style = (ChoiceGroup) settings.get(1);
          ChoiceGroup scroll = (ChoiceGroup) settings.get(2);
          ChoiceGroup wrap = (ChoiceGroup) settings.get(3);

          // Packs the size index and bold into I.font, for example medium (2) plus bold gives 6.
          I.font = (byte) ((size.getSelectedIndex() & 3) + (style.isSelected(0) ? 4 : 0));
          // The compound assignment casts back to byte, so with justification on I.font is
          // negative, but the & 0x80 tests still see the bit.
          I.font |= (style.isSelected(1) ? 128 : 0);

          if(scroll.isSelected(0)) I.options |= 4;
          else I.options &= ~4;
          I.wrapMode = (byte) wrap.getSelectedIndex();
          // A bad hex entry keeps the old colour. If textColor fails to parse, backgroundColor is
          // not read either.
          try {
            I.textColor = Integer.parseInt(((TextField) settings.get(4)).getString(), 16);
            I.backgroundColor = Integer.parseInt(((TextField) settings.get(5)).getString(), 16);
            }
          catch(NumberFormatException e) {}
          }
        display.setCurrent(ChapterList);
        }
      }
    }

  public void searchDialog() {    //открываем окно поиска
    Displayable searchWindow = new TextBox(this.findCommand.getLabel(),
      lastText, 100, this.searchConstraints);
    display.setCurrent(searchWindow);
    searchWindow.addCommand(this.findCommand);
    searchWindow.addCommand(this.backCommand);
    screenState = 4;
    searchWindow.setCommandListener(this);
  }

  public void Next() {     //следующая глава
    // The next list index; its resource name is i + 1.
    int i = ChapterList.getSelectedIndex() + 1;

    // After the last chapter the application exits.
    if(i < ChapterList.size()) {
      reader.stop();
      ChapterList.setSelectedIndex(i, true);
      reader.ShowBook(Integer.toString(i + 1));
      }
    else exitRequested();
  }

  public void InfoDialog(int pos, int lineCount, int bytes, int delay, int linesPerPage) {
    Form info = new Form(Text(12));
    long currentTime = System.currentTimeMillis();
    // Adds the zone offset unless bit 0x20 of I.options is set.
    int offset = ((I.options & 0x20) == 0 ? TimeZone.getDefault().getRawOffset() : 0);
    // Minutes into the day, for example 45,000,000 ms gives 750 minutes, shown as 12:30.
    currentTime = ((currentTime + offset) / 60000) % 1440;
    // This is int arithmetic until assignment, and linesPerPage must be non-zero. For example,
    // delay 2000, 300 positions left and linesPerPage 10 give 60 s.
    long totalSec = delay * (lineCount - pos) / linesPerPage / 1000;
    //время, позиция, размер и оставшееся время чтения
    info.append(Text(13)
              + currentTime / 60 + ":"
              + (currentTime % 60 / 10) + (currentTime % 60 % 10)
              + Text(14) + pos
              + " (" + (lineCount > 1 ? pos * 100 / (lineCount - 1) : 0)
              + Text(15) + lineCount
              + " (" + bytes + Text(37)
              + totalSec / 3600 + ":" + (totalSec % 3600 / 60) + ":"
              + (totalSec % 60)
              + "\n" + Text(25) + ":\n  " + delay + " ms"
              );
    display.setCurrent(info);
    screenState = 5;
    info.addCommand(this.backCommand);
    info.setCommandListener(this);
  }
}
