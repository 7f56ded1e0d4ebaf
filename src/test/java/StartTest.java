import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest extends GameTestBase {
   @Test
   public void logoShowsThenOpeningText() throws Throwable {
      inside("logoThenOpeningText");
   }

   public static void logoThenOpeningText() throws Exception {
      assertSame(GloftAMAR.gameScreen, javax.microedition.lcdui.Display.getDisplay(GloftAMAR.instance).getCurrent());
      assertEquals(0, GameCanvas.screenId);
      int[] screen = Game.paint();
      // the logo's frame 0 at (66, 76) on black
      assertNotEquals(0, Game.pixel(screen, 70, 80));
      assertEquals(0, Game.pixel(screen, 10, 10));
      Game.frames(70);
      assertEquals(2, GameCanvas.screenId);
   }
}
