package O;

import static O.Phone.command;
import static O.Phone.da;
import static O.Phone.ml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MenuTest {
  @BeforeAll
  static void start() {
    Phone.startToList();
  }

  /**
   * Opens the form with ML.Text(2); callers read its items by position, 0 to 5.
   */
  static Form settings() {
    command(ML.Text(2));
    return (Form) da.getCurrent();
  }

  static ChoiceGroup choice(Form form, int item) {
    return (ChoiceGroup) form.get(item);
  }

  /**
   * On help, about and settings alike, ML.Text(7) must come back to the chapter list.
   */
  static void back() {
    command(ML.Text(7));
    assertSame(ml.ChapterList, da.getCurrent());
  }

  @Test
  void helpAndAboutShowTheirTexts() {
    command(ML.Text(3));
    assertEquals(ML.Text(43), Phone.text(da.getCurrent()));
    back();
    command(ML.Text(4));
    assertEquals(ML.Text(40) + ML.Text(41).trim() + ML.Text(42), Phone.text(da.getCurrent()));
    back();
  }

  @Test
  void settingsShowTheOptionsAndBackSetsThem() {
    int largeLines = Phone.open(0)[1];
    Phone.leave();
    Form form = settings();
    // Starting state: item 0 at index 3, both entries of item 1 and entry 0 of item 2 unticked,
    // item 3 at index 1, and colour fields "0" and "D8EAFA".
    assertEquals(3, choice(form, 0).getSelectedIndex());
    assertFalse(choice(form, 1).isSelected(0));
    assertFalse(choice(form, 1).isSelected(1));
    assertFalse(choice(form, 2).isSelected(0));
    assertEquals(1, choice(form, 3).getSelectedIndex());
    assertEquals("0", ((TextField) form.get(4)).getString());
    assertEquals("D8EAFA", ((TextField) form.get(5)).getString());

    choice(form, 0).setSelectedIndex(1, true);
    choice(form, 1).setSelectedIndex(0, true);
    back();
    // Index 1 in item 0 with entry 0 of item 1 ticked gives I.font 5, and chapter 0 then takes
    // fewer lines than in the first layout.
    assertEquals(5, I.font);
    int smallLines = Phone.open(0)[1];
    assertTrue(smallLines < largeLines, smallLines + " lines in small bold, " + largeLines + " in large");
    Phone.leave();

    form = settings();
    choice(form, 1).setSelectedIndex(1, true);
    choice(form, 2).setSelectedIndex(0, true);
    choice(form, 3).setSelectedIndex(0, true);
    ((TextField) form.get(4)).setString("FF0000");
    ((TextField) form.get(5)).setString("00FF00");
    back();
    // 1 + 4 + 128 = 133 does not fit a signed byte, so the expected value is cast to -123, the
    // same as the byte I.font holds.
    assertEquals((byte) (1 + 4 + 128), I.font);
    assertEquals(4, I.options & 4);
    assertEquals(0, I.wrapMode);
    assertEquals(0xFF0000, I.textColor);
    assertEquals(0x00FF00, I.backgroundColor);
    int byWords = Phone.open(0)[1];
    // Wrap mode 0 lays the chapter out in more lines than the earlier mode 1 layout.
    assertTrue(byWords > smallLines, byWords + " lines by words, " + smallLines + " by syllables");
    Phone.leave();

    form = settings();
    ((TextField) form.get(4)).setString("XYZ");
    ((TextField) form.get(5)).setString("123456");
    // Neither "XYZ" nor "123456" is taken: both colours keep the values from the previous pass.
    back();
    assertEquals(0xFF0000, I.textColor);
    assertEquals(0x00FF00, I.backgroundColor);
  }
}
