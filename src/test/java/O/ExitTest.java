/*
 * Opens chapter 1, changes I.wrapMode and I.textColor, then exits with ML.Text(5) and checks that
 * store "$" holds one record. After both fields are overwritten, a new BS reads back chapter 1 and
 * the two saved values.
 */
package O;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class ExitTest {
  @Test
  void exitKeepsTheSettingsAndChapterThatTheNextStartReadsBack() throws Exception {
    Phone.startToList();
    Phone.open(1);
    Phone.leave();
    I.wrapMode = 0;
    I.textColor = 0x123456;
    Phone.command(ML.Text(5));
    assertNotSame(Phone.ml, MIDletBridge.getCurrentMIDlet());
    assertEquals(1, RecordStore.openRecordStore("$", false).getNumRecords());

    I.wrapMode = 1;
    I.textColor = 0;
    BS next = new BS(Phone.ml);
    assertEquals(1, next.chapter);
    assertEquals(0, I.wrapMode);
    assertEquals(0x123456, I.textColor);
  }
}
