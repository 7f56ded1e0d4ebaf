/*
 * Quits the game from its menu inside the emulator: exit walks the menu screens and checks that
 * the game loop has stopped, then the test waits for the emulator to let go of the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTestBase {
   @Test
   public void exitAfterTheDialogEndsTheMidlet() throws Throwable {
      inside("exit");
      // Polls up to 100 times at 20 ms, two seconds in all, before the final check.
      for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
         Thread.sleep(20);
      }
      assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
   }

   public static void exit() throws Exception {
      Game.choose(7);
      assertEquals(38, GameCanvas.activeMenuIndex);
      Game.press(Game.RIGHT_SOFT);
      assertEquals(5, GameCanvas.screenId);
      Game.press(Game.FIRE);
      Game.press(Game.LEFT_SOFT);
      assertEquals(17, GameCanvas.screenId);
      Game.frame();
      GameCanvas.paused = false;
      GloftAMAR.gameScreen.run();
      assertSame(false, GameCanvas.running);
   }
}
