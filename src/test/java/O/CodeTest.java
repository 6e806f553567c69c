/*
 * Checks the box that key 5 opens once I.z is set. Each wrong string, including the empty one,
 * brings an alert with ML.Text(36), and "OK" returns to that same box. Only the string matching
 * I.z reaches the chapter list.
 */
package O;

import static O.Phone.command;
import static O.Phone.da;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.Test;

class CodeTest {
  @Test
  void onlyTheBookCodeLeadsOnToTheChapterList() {
    I.z = 4321;
    Phone.start();
    Phone.key(Canvas.KEY_NUM5);
    TextBox box = (TextBox) da.getCurrent();
    assertEquals(ML.Text(34), box.getTitle());

    for(String wrong : new String[] {"1234", ""}) {
      box.setString(wrong);
      assertEquals(ML.Text(36), ((Alert) command(ML.Text(35))).getString());
      // OK dismisses the alert, and the box instance itself, not a new one, is current again.
      command("OK");
      assertSame(box, da.getCurrent());
    }
    box.setString("4321");
    command(ML.Text(35));
    assertSame(Phone.ml.ChapterList, da.getCurrent());
  }
}
