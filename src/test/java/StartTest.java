/*
 * Drives the game from launch through its opening screens with simulated key presses, checking the
 * screen id, sampled pixels and sound state after each step. Each test body runs through
 * inside(name). Name-ascending order runs the start test before the sound test, so the start test
 * sees screen 0 on a fresh MIDlet. The sound test jumps back to screen 3 and answers the sound
 * question the other way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.PlayerListener;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the start runs first, on the fresh MIDlet
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTestBase {
   @Test
   public void startsThroughLogoTextSoundQuestionAndTitleToTheMenu() throws Throwable {
      inside("start");
   }

   public static void start() throws Exception {
      assertSame(GloftAMAR.gameScreen, javax.microedition.lcdui.Display.getDisplay(GloftAMAR.instance).getCurrent());
      assertEquals(0, GameCanvas.screenId);
      int[] screen = Game.paint();
      // the logo's frame 0 at (66, 76) on black
      assertNotEquals(0, Game.pixel(screen, 70, 80));
      assertEquals(0, Game.pixel(screen, 10, 10));
      // Seventy frames carry the logo and text screens to screen 2.
      screen = Game.frames(70);
      assertEquals(2, GameCanvas.screenId);
      // Ten more frames change the picture, so screen 2 is still animating.
      assertFalse(Arrays.equals(screen, Game.frames(10)));
      // Fire leaves screen 2 for the sound question; the right soft key then answers no and
      // nothing plays.
      Game.press(Game.FIRE);
      assertEquals(3, GameCanvas.screenId);
      Game.press(Game.RIGHT_SOFT);
      assertFalse(GameCanvas.soundEnabled);
      assertEquals(-1, SoundManager.m_playingSound);
      assertEquals(4, GameCanvas.screenId);
      // the prompt over the title blinks
      boolean blinked = false;
      screen = Game.frame();
      for (int i = 0; i < 20; i++) {
         blinked |= !Arrays.equals(screen, Game.frame());
      }
      assertTrue(blinked);
      Game.press(Game.DOWN);
      assertEquals(5, GameCanvas.screenId);
   }

   @Test
   public void yesToTheSoundQuestionPlaysTheMenuMusic() throws Throwable {
      inside("soundOn");
   }

   public static void soundOn() throws Exception {
      // Skips the opening screens by setting state 3 directly.
      Game.call("changeState", 3);
      Game.press(Game.LEFT_SOFT);
      assertTrue(GameCanvas.soundEnabled);
      assertEquals(7, SoundManager.m_playingSound);
      assertEquals(4, GameCanvas.screenId);
      // once the music's player is started, a late stop of an earlier sound's player leaves its
      // index, and its own end clears it
      for (int i = 0; i < 100 && SoundManager.currentIndex != -1; i++) {
         Thread.sleep(10);
      }
      GloftAMAR.soundManager.playerUpdate(SoundManager.soundPlayerList[8], PlayerListener.STOPPED, null);
      assertEquals(7, SoundManager.m_playingSound);
      GloftAMAR.soundManager.playerUpdate(GloftAMAR.soundManager.m_midiPlayer, PlayerListener.END_OF_MEDIA, null);
      assertEquals(-1, SoundManager.m_playingSound);
   }
}
