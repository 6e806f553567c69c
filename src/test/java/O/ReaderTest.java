package O;

import static O.Phone.da;
import static O.Phone.find;
import static O.Phone.info;
import static O.Phone.key;
import static O.Phone.keys;
import static O.Phone.ml;
import static O.Phone.open;
import static O.Phone.position;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReaderTest {
  @BeforeAll
  static void start() {
    Phone.startToList();
  }

  // The text length that a chapter resource's first three bytes give.
  static int length(String chapter) throws IOException {
    // The three bytes form a little-endian count: 0x10, 0x27, 0x00 give 16 + (39 << 8) = 10000.
    InputStream in = ReaderTest.class.getResourceAsStream("/" + chapter);
    return in.read() + (in.read() << 8) + (in.read() << 16);
  }

  static int[] screen() {
    BS reader = (BS) da.getCurrent();
    Image shot = Image.createImage(reader.getWidth(), reader.getHeight());
    // Painting goes through onEventThread, so it runs after the queued events and anything it
    // throws fails the test.
    Phone.onEventThread(() -> reader.paint(shot.getGraphics()));
    int[] rgb = new int[shot.getWidth() * shot.getHeight()];
    shot.getRGB(rgb, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
    return rgb;
  }

  @Test
  void selectAndOpenCommandsLoadAndLayOutTheChapter() throws IOException {
    int[] info = open(0);
    // List index 0 is resource "1", and info[2] must match its header length.
    assertEquals(length("1"), info[2]);
    assertTrue(info[1] > 40);

    Phone.leave();
    ml.ChapterList.setSelectedIndex(1, true);
    // ML.Text(1) on the list opens the selected chapter just as the select command does.
    Phone.command(ML.Text(1));
    assertEquals(length("2"), info()[2]);
  }

  @Test
  void keysMoveThroughTheText() {
    int lines = open(0)[1];
    keys("1");
    assertEquals(0, position());
    keys("888");
    assertEquals(3, position());
    keys("2");
    assertEquals(2, position());
    keys("9");
    int page = position() - 2;
    assertTrue(page > 1);
    keys("3");
    assertEquals(2, position());
    keys("7");
    assertEquals(lines - 1, position());
    keys("1");
    assertEquals(0, position());

    Canvas reader = (Canvas) da.getCurrent();
    // Down and up move by a line like 8 and 2; right and left move by a page like 9 and 3.
    key(reader.getKeyCode(Canvas.DOWN));
    assertEquals(1, position());
    key(reader.getKeyCode(Canvas.UP));
    assertEquals(0, position());
    key(reader.getKeyCode(Canvas.RIGHT));
    assertEquals(page, position());
    key(reader.getKeyCode(Canvas.LEFT));
    assertEquals(0, position());
  }

  @Test
  void starThenDigitStoresABookmarkAndPoundThenDigitReturnsToIt() {
    open(0);
    keys("1");
    keys("88888");
    keys("*3");
    keys("1");
    assertEquals(0, position());
    keys("#3");
    assertEquals(5, position());
  }

  @Test
  void findMovesToTheLineOfTheWordOrJumps() {
    int lines = open(0)[1];
    keys("1");
    find("JAZZ");
    int jazz = position();
    assertTrue(jazz > 0);
    find("фонарь");
    int lantern = position();
    assertTrue(lantern > jazz);
    keys("1");
    // Upper-case Cyrillic finds the same line as lower case.
    find("ФОНАРЬ");
    assertEquals(lantern, position());
    keys("#0");
    assertTrue(position() > lantern);

    keys("1");
    find("ёлки-палки");
    int fir = position();
    assertTrue(fir > 0);

    // A word not in the text brings an alert with ML.Text(11) and leaves the line unchanged. An
    // empty string returns straight to the reader without moving.
    assertEquals(ML.Text(11), ((Alert) find("нет такого слова")).getString());
    assertEquals(fir, position());

    find("");
    assertTrue(da.getCurrent() instanceof BS);
    assertEquals(fir, position());

    find("%50");
    assertEquals((lines - 1) / 2, position());
    find("#10");
    assertEquals(10, position());
  }

  @Test
  void fireShowsTheInfoScreenAndBackReturnsToTheReader() {
    open(0);
    Displayable reader = da.getCurrent();
    // Key code -5 opens the info screen, titled ML.Text(12).
    key(-5);
    assertEquals(ML.Text(12), da.getCurrent().getTitle());
    assertTrue(Phone.text(da.getCurrent()).contains(ML.Text(14)));
    Phone.command(ML.Text(7));
    assertSame(reader, da.getCurrent());
  }

  @Test
  void autoscrollTurnsPagesUntilAnotherKey() {
    open(0);
    keys("19");
    int page = position();
    keys("1");

    // Key 6 lowers the delay by 100 and key 4 raises it by 100, with limits of 100 and 65000. So
    // 6200 goes to 6100 and back, 100 stays 100, 65000 stays 65000, and neither key moves the
    // line.
    I.scrollDelay = 6200;
    keys("6");
    assertEquals(6100, info()[3]);
    keys("4");
    assertEquals(6200, info()[3]);
    I.scrollDelay = 100;
    keys("6");
    assertEquals(100, info()[3]);
    I.scrollDelay = 65000;
    keys("4");
    assertEquals(65000, info()[3]);
    assertEquals(0, position());

    // Key 5 turns one page at once. With a 400 ms delay, at least two pages pass within a second.
    keys("5");
    assertEquals(page, position());
    keys("1");
    I.scrollDelay = 400;
    keys("5");
    Phone.sleep(1000);
    assertTrue(position() >= 2 * page);

    keys("1");
    keys("5");
    // Key 8 stops autoscroll: one page from 5 and one line from 8, then nothing more during the
    // second that follows.
    keys("8");
    Phone.sleep(1000);
    assertEquals(page + 1, position());

    I.scrollDelay = 6200;
    I.options |= 4;
    keys("1");
    keys("5");
    Phone.sleep(1500);
    int smooth = position();
    assertTrue(smooth > 0 && smooth < page, "smooth autoscroll moved " + smooth);

    // A delay under the screen height in pixels still scrolls.
    I.scrollDelay = 100;
    keys("1");
    keys("5");
    Phone.sleep(1000);
    smooth = position();
    I.options &= ~4;
    assertTrue(smooth > 0, "smooth autoscroll moved " + smooth);
  }

  @Test
  void keysFourAndSixShiftTheBarParagraphInsteadOfTheDelay() {
    open(0);
    keys("1");
    find("|");
    int bar = position();
    int delay = info()[3];
    int[] flat = screen();

    keys("6");
    assertFalse(Arrays.equals(flat, screen()));
    assertEquals(delay, info()[3]);
    keys("4");
    assertArrayEquals(flat, screen());

    keys("66");
    keys("1");
    assertArrayEquals(flat, screen());
    assertEquals(bar, position());
  }

  @Test
  void backReturnsToTheListAndReopeningComesBackToTheLine() throws Exception {
    open(0);
    keys("1");
    keys("8888888");
    Phone.command(ML.Text(7));
    assertTrue(da.getCurrent() instanceof BS);
    da.keyReleased(-7);
    Phone.sync();
    assertSame(ml.ChapterList, da.getCurrent());
    assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("1"));

    assertEquals(7, open(0)[0]);
  }

  @Test
  void aDamagedChapterShowsTheDamagedBookText() {
    open(0);
    // "99" gives a text of ML.Text(9)'s length on two lines.
    Phone.onEventThread(() -> ((BS) da.getCurrent()).ShowBook("99"));
    int[] info = info();
    assertEquals(ML.Text(9).length(), info[2]);
    assertEquals(2, info[1]);

    // A missing chapter gives a one-line text, which is still drawn.
    Phone.onEventThread(() -> ((BS) da.getCurrent()).ShowBook("98"));
    assertEquals(1, info()[1]);
    screen();
  }

  @Test
  void layoutWrapsByWordsOrSyllablesAndEndsLinesAtNewlines() {
    open(0);
    Phone.leave();
    I.wrapMode = 0;
    int byWords = open(0)[1];
    Phone.leave();
    I.wrapMode = 1;
    int bySyllables = open(0)[1];
    assertTrue(bySyllables < byWords, bySyllables + " lines by syllables, " + byWords + " by words");

    keys("1");
    find("утро пришло");
    assertEquals(1, position());
    find("|");
    int bar = position();
    find("внук");
    assertEquals(bar + 1, position());
  }
}
