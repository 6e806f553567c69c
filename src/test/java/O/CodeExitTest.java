/*
 * Checks that the command labelled ML.Text(5), used on the box that key 5 opens once I.z is set,
 * leaves Phone.ml no longer the current MIDlet.
 */
package O;

import static org.junit.jupiter.api.Assertions.assertNotSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class CodeExitTest {
  @Test
  void theCodeBoxBackCommandExits() {
    I.z = 4321;
    Phone.start();
    Phone.key(Canvas.KEY_NUM5);
    ((TextBox) Phone.da.getCurrent()).setString("4321");
    Phone.command(ML.Text(5));
    assertNotSame(Phone.ml, MIDletBridge.getCurrentMIDlet());
  }
}
