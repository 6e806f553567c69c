/*
 * Keys 7 then 9 page past the end of chapters 0 and 1. Each time the next chapter's resource
 * length shows on the info screen and the list selection moves on. Paging past the last chapter
 * ends the MIDlet.
 */
package O;

import static O.Phone.keys;
import static O.Phone.ml;
import static O.Phone.position;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class NextChapterTest {
  @Test
  void pagingPastTheEndOpensTheNextChapterAndPastTheLastExits() throws Exception {
    Phone.startToList();
    Phone.open(0);
    keys("79");
    assertEquals(ReaderTest.length("2"), Phone.info()[2]);
    assertEquals(1, ml.ChapterList.getSelectedIndex());

    keys("9");
    int page = position();
    keys("1");
    Phone.command(ML.Text(16));
    assertEquals(page, position());

    keys("79");
    assertEquals(ReaderTest.length("3"), Phone.info()[2]);
    assertEquals(2, ml.ChapterList.getSelectedIndex());
    keys("79");
    assertNotSame(ml, MIDletBridge.getCurrentMIDlet());
  }
}
