/*
 * Starts the MIDlet without pressing a key and checks that Splash shows first. Without any key,
 * the chapter list replaces it after more than 2.5 seconds, and the list holds the three chapter
 * titles in order.
 */
package O;

import static O.Phone.da;
import static O.Phone.ml;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
  @Test
  void splashLeadsOnToTheChapterListAfterThreeSeconds() {
    Phone.start();
    long started = System.currentTimeMillis();
    assertTrue(da.getCurrent() instanceof Splash);

    Phone.waitFor(() -> da.getCurrent() == ml.ChapterList);
    assertTrue(System.currentTimeMillis() - started > 2500);
    String[] titles = new String[ml.ChapterList.size()];
    for(int i = 0; i < titles.length; i++) titles[i] = ml.ChapterList.getString(i);
    assertArrayEquals(new String[] {"Глава 1. Утро в деревне", "Глава 2. Старый мост", "Глава 3. Дорога домой"}, titles);
  }
}
