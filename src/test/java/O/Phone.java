package O;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, as the phone does, and drives it through its
 * DisplayAccess: keys as the keypad delivers them, commands on the event thread as the soft keys
 * run them.
 */
class Phone {
  static ML ml;
  static DisplayAccess da;

  static void start() {
    Headless.main(new String[] {"--usesystemclassloader", "O.ML"});
    ml = (ML) MIDletBridge.getCurrentMIDlet();
    da = MIDletBridge.getMIDletAccess(ml).getDisplayAccess();
    // The first screen is shown asynchronously after Headless.main returns.
    waitFor(() -> da.getCurrent() != null);
    sync();
  }

  // A key press on the splash leads on to the chapter list.
  static void startToList() {
    start();
    key(Canvas.KEY_NUM5);
    assertSame(ml.ChapterList, da.getCurrent());
  }

  // Opens the chapter at index in the list with its select command; returns its info once laid out.
  static int[] open(int index) {
    // From the reader this first goes back to the list, because the select command belongs to the
    // list.
    if(da.getCurrent() instanceof BS) leave();
    ml.ChapterList.setSelectedIndex(index, true);
    run(List.SELECT_COMMAND);
    return info();
  }

  // The reader's back command, then the key's release, returns to the chapter list.
  static void leave() {
    command(ML.Text(7));
    // -7 is the key whose release the reader waits for; after the back command alone the reader
    // stays shown.
    da.keyReleased(-7);
    sync();
    assertSame(ml.ChapterList, da.getCurrent());
  }

  // Types text into the find box that key 0 opens and runs its find command.
  static Displayable find(String text) {
    key(Canvas.KEY_NUM0);
    ((TextBox) da.getCurrent()).setString(text);
    return command(ML.Text(6));
  }

  // Waits for the events queued so far and for the screen changes that they queue in turn.
  static void sync() {
    // One round is not enough, because a screen change queued by an event runs only after that
    // event.
    onEventThread(() -> {});
    onEventThread(() -> {});
  }

  // Runs r on the event thread after every event queued before it; what r throws fails the test.
  static void onEventThread(Runnable r) {
    CountDownLatch done = new CountDownLatch(1);
    // The array lets the lambda hand back what it threw.
    Throwable[] thrown = new Throwable[1];
    da.getDisplay().callSerially(() -> {
      try {
        r.run();
      } catch(Throwable e) {
        thrown[0] = e;
      } finally {
        done.countDown();
      }
    });
    try {
      // Once the MIDlet is destroyed its events are no longer run.
      for(long end = System.currentTimeMillis() + 10000; !done.await(20, TimeUnit.MILLISECONDS); )
        if(MIDletBridge.getCurrentMIDlet() != ml) return;
        else if(System.currentTimeMillis() > end) fail("event thread stuck");
    } catch(InterruptedException e) {
      fail(e);
    }
    // What was thrown is rethrown here on the test thread so that JUnit reports it.
    if(thrown[0] != null) fail(thrown[0]);
  }

  // Keys '0'..'9', '*' and '#' have their characters as codes.
  static void keys(String keyCodes) {
    // A char widens to its code, so '5' gives 53, which equals Canvas.KEY_NUM5.
    for(char c : keyCodes.toCharArray()) key(c);
  }

  static void key(int code) {
    da.keyPressed(code);
    da.keyReleased(code);
    sync();
  }

  static Displayable command(String label) {
    // The first command on the current screen whose label matches is the one run.
    for(Object ui : da.getCurrentUI().getCommandsUI()) {
      Command c = ((CommandUI) ui).getCommand();
      if(c.getLabel().equals(label)) return run(c);
    }
    // fail throws, so this return only satisfies the return type.
    return fail("no command " + label + " on " + da.getCurrent());
  }

  // Returns the screen that the command put up: MicroEmulator shows a plain screen later, an alert
  // at once, so an alert that follows a plain screen is soon covered by it.
  static Displayable run(Command c) {
    // The screen is captured before queuing, so the command is aimed at the screen it was shown
    // on.
    Displayable shown = da.getCurrent();
    Displayable[] result = new Displayable[1];
    onEventThread(() -> {
      da.commandAction(c, shown);
      // The screen is read right after the command, before a plain screen it queued can cover an
      // alert.
      result[0] = da.getCurrent();
    });
    sync();
    return result[0];
  }

  /**
   * This checks every 20 ms and fails after 10 s.
   */
  static void waitFor(BooleanSupplier condition) {
    for(long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); sleep(20))
      if(System.currentTimeMillis() > end) fail("timed out; shown: " + da.getCurrent());
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch(InterruptedException e) {
      fail(e);
    }
  }

  static String text(Displayable form) {
    return ((StringItem) ((Form) form).get(0)).getText();
  }

  /**
   * Presses fire until the reader shows its info screen (keys are ignored while a chapter loads),
   * reads it and goes back to the reader. Returns position, line count, bytes and delay.
   */
  static int[] info() {
    waitFor(() -> {
      // -5 is the fire key.
      key(-5);
      return da.getCurrent() instanceof Form;
    });
    // Info lines read "\n  N (M". The first match gives the position, and the second gives the
    // line count and the bytes, so "\n  7 (" means position 7.
    Matcher m = Pattern.compile("\n  (\\d+) \\((\\d+)").matcher(text(da.getCurrent()));
    int[] result = new int[4];
    m.find();
    result[0] = Integer.parseInt(m.group(1));
    m.find();
    result[1] = Integer.parseInt(m.group(1));
    result[2] = Integer.parseInt(m.group(2));
    m = Pattern.compile("(\\d+) ms").matcher(text(da.getCurrent()));
    m.find();
    result[3] = Integer.parseInt(m.group(1));
    // This goes back from the info screen to the reader.
    command(ML.Text(7));
    return result;
  }

  static int position() {
    return info()[0];
  }
}
