import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause, scripted sequences, level select and the ending. */
public class InLevelScreensTest extends GameTestBase {
   // pause rows: 0 resume, 1 restart, 2 main menu, 3 help, 4 sound, 5 exit
   private static void pauseRow(int row) throws Exception {
      if (GameCanvas.screenId != 18) {
         Game.press(Game.LEFT_SOFT);
      }
      assertEquals(18, GameCanvas.screenId);
      while (GameCanvas.cursor != row) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.FIRE);
   }

   @Test
   public void thePauseMenuResumesRestartsHelpsAndSwitchesSound() throws Throwable {
      inside("pause");
   }

   public static void pause() throws Exception {
      Game.playLevel(0);
      int camera = GameCanvas.cameraX;
      Game.press(Game.LEFT_SOFT);
      assertEquals(18, GameCanvas.screenId);
      Game.frames(5);
      assertEquals(camera, GameCanvas.cameraX, 2);
      pauseRow(0);
      assertEquals(14, GameCanvas.screenId);
      Game.frames(5);
      assertTrue(GameCanvas.cameraX > camera + 2);
      // help, whose back key returns to the pause menu
      pauseRow(3);
      assertEquals(9, GameCanvas.screenId);
      Game.press(Game.RIGHT_SOFT);
      assertEquals(18, GameCanvas.screenId);
      // sound
      boolean sound = GameCanvas.soundEnabled;
      pauseRow(4);
      assertEquals(!sound, GameCanvas.soundEnabled);
      pauseRow(4);
      assertEquals(sound, GameCanvas.soundEnabled);
      // restart after the dialog: no restarts
      pauseRow(1);
      assertEquals(38, GameCanvas.activeMenuIndex);
      Game.press(Game.RIGHT_SOFT);
      assertEquals(18, GameCanvas.screenId);
      pauseRow(1);
      Game.press(Game.LEFT_SOFT);
      Game.frame();
      assertEquals(14, GameCanvas.screenId);
      assertEquals(0, GameCanvas.phase);
      // the level starts again, scrolling
      camera = GameCanvas.cameraX;
      Game.frames(30);
      assertTrue(GameCanvas.cameraX > camera + 20);
   }

   @Test
   public void thePauseMenuLeavesForTheMainMenuOrExitsAfterTheDialog() throws Throwable {
      inside("pauseLeaves");
   }

   public static void pauseLeaves() throws Exception {
      Game.playLevel(0);
      // hideNotify opens the pause menu too
      GloftAMAR.gameScreen.hideNotify();
      assertEquals(18, GameCanvas.screenId);
      GloftAMAR.gameScreen.showNotify();
      pauseRow(2);
      Game.press(Game.LEFT_SOFT);
      assertEquals(5, GameCanvas.screenId);
      assertNull(GameCanvas.sprites);
      Game.playLevel(0);
      pauseRow(5);
      Game.press(Game.LEFT_SOFT);
      assertEquals(17, GameCanvas.screenId);
      assertFalse(GameCanvas.running);
      // the MIDlet would end at the next run; the tests go on with it
      GameCanvas.running = true;
   }

   @Test
   public void showNotifyResumesTheRememberedMusic() throws Throwable {
      inside("resumesMusic");
   }

   public static void resumesMusic() throws Exception {
      Game.choose(3);
      GameCanvas.soundEnabled = true;
      // what pauseApp remembers of a playing player
      GameCanvas.lastDialogIndex = 7;
      GloftAMAR.gameScreen.hideNotify();
      SoundManager.m_playingSound = -1;
      GloftAMAR.gameScreen.showNotify();
      assertEquals(7, SoundManager.m_playingSound);
      assertEquals(-1, GameCanvas.lastMenuIndex);
      GameCanvas.soundEnabled = false;
   }

   @Test
   public void aSequenceMovesItsSpritesTypesItsMessagesAndCanBeSkipped() throws Throwable {
      inside("sequence");
   }

   public static void sequence() throws Exception {
      Game.playLevel(1);
      Hero hero = GameCanvas.hero;
      hero.x = 150;
      Game.frames(2);
      assertEquals(4, GameCanvas.phase);
      assertEquals(2, GameCanvas.activeEntity.params[9]);
      assertSame(GameCanvas.animationFrames[0], GameCanvas.levelMap);
      // the sprite that the second track moves, after the clock
      Sprite flyer = GameCanvas.sprites[GameCanvas.sprites.length - 1];
      assertEquals(0x20, flyer.flags & 0x20);
      int[] typing = Game.frame();
      // the letterbox: black bands over and under the view
      assertEquals(0, Game.pixel(typing, 110, 20));
      assertEquals(0, Game.pixel(typing, 110, 150));
      assertEquals(11 | 0x8400, GameCanvas.overlays[4]);
      assertFalse(java.util.Arrays.equals(typing, Game.frame()));
      Game.frames(40);
      // between the keys at x 210 (frame 30) and 170 (frame 60)
      assertTrue(flyer.x < 210 && flyer.x > 170);
      assertEquals(12 | 0x8400, GameCanvas.overlays[4]);
      // the skip key runs the rest at once, then play goes on
      Game.press(Game.FIRE);
      Game.frame();
      assertEquals(0, GameCanvas.phase);
      assertNull(GameCanvas.activeEntity);
      assertEquals(170, flyer.x);
      assertEquals(80, flyer.y);
   }

   @Test
   public void theSkipKeyWaitsForTheTenthFrame() throws Throwable {
      inside("skipWaits");
   }

   public static void skipWaits() throws Exception {
      Game.playLevel(1);
      GameCanvas.hero.x = 150;
      Game.frames(2);
      Game.press(Game.FIRE);
      assertEquals(4, GameCanvas.phase);
      assertTrue(GameCanvas.cameraTarget <= 10);
   }

   @Test
   public void aBriefingPageShowsTheTitleAndItsText() throws Throwable {
      inside("briefingPage");
   }

   public static void briefingPage() throws Exception {
      for (int skip = 0; skip < 2; skip++) {
         Game.playLevel(3);
         assertEquals(4, GameCanvas.phase);
         assertEquals(4, GameCanvas.activeEntity.params[9]);
         int[] page = Game.frame();
         // the title sheet at (46, 10) between the lines at y 8 and 22
         assertNotEquals(0, Game.pixel(page, 50, 14));
         assertEquals(0, Game.pixel(page, 110, 150));
         Game.frames(10);
         // it ends by itself, or the left soft key skips it
         if (skip == 1) {
            Game.press(Game.LEFT_SOFT);
         }
         for (int i = 0; i < 200 && GameCanvas.activeEntity != null && GameCanvas.activeEntity.params[9] == 4; i++) {
            Game.frame();
         }
         // then the view fades in and the level plays on
         int[] view = Game.frames(20);
         assertEquals(0, GameCanvas.phase);
         assertEquals(14, GameCanvas.screenId);
         int lit = 0;
         for (int y = 0; y < 155; y += 5) {
            lit += Game.pixel(view, 110, y) != 0 ? 1 : 0;
         }
         assertTrue(lit > 20);
         int camera = GameCanvas.cameraX;
         Game.frames(10);
         assertTrue(GameCanvas.cameraX > camera);
      }
   }

   @Test
   public void levelSelectBriefsLoadsAndPlaysTheChosenLevel() throws Throwable {
      inside("levelSelect");
   }

   public static void levelSelect() throws Exception {
      Game.call("setByte", 2, 1);
      Game.call("setByte", 4, 3);
      Game.choose(0);
      assertEquals(13, GameCanvas.screenId);
      Game.press(Game.UP);
      Game.press(Game.FIRE);
      assertEquals(21, GameCanvas.screenId);
      Game.press(Game.FIRE);
      for (int i = 0; i < 300 && GameCanvas.screenId != 14; i++) {
         Game.frame();
      }
      assertEquals(14, GameCanvas.screenId);
      assertEquals(2, GameCanvas.currentLevel);
      assertTrue(GameCanvas.flyingActor != null);
   }

   @Test
   public void theLastLevelWonLeadsToTheFinalGradeTheEndingAboutAndMoreGames() throws Throwable {
      inside("ending");
   }

   public static void ending() throws Exception {
      // Continue, with a save that lists level 11
      Game.call("setByte", 2, 1);
      Game.call("setByte", 4, 10);
      Game.choose(0);
      assertEquals(10, GameCanvas.menuIndex2);
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      Game.untilPlayed();
      assertEquals(10, GameCanvas.currentLevel);
      Game.fly(3000, 12, false);
      assertEquals(20, GameCanvas.screenId);
      Game.frames(31);
      Game.press(Game.FIRE);
      assertEquals(22, GameCanvas.screenId);
      // the final grade over the loading bar
      int[] grade = Game.frame();
      assertNotEquals(0, Game.pixel(grade, 110, 70) | Game.pixel(grade, 100, 90) | Game.pixel(grade, 80, 100));
      for (int i = 0; i < 300 && GameCanvas.screenId != 14; i++) {
         Game.frame();
      }
      assertEquals(11, GameCanvas.currentLevel);
      assertEquals(4, GameCanvas.phase);
      assertEquals(5, GameCanvas.activeEntity.params[9]);
      // the text scrolls up, then the button rises
      int[] text = Game.frame();
      assertFalse(java.util.Arrays.equals(text, Game.frame()));
      for (int i = 0; i < 400 && !GameCanvas.showMenu; i++) {
         Game.frame();
      }
      Game.frames(40);
      assertEquals(126, GameCanvas.scrollOffset);
      Game.press(Game.FIRE);
      assertEquals(11, GameCanvas.screenId);
      assertNull(GameCanvas.sprites);
      Game.press(Game.LEFT_SOFT);
      assertEquals(23, GameCanvas.screenId);
      // the JAD's URL keys list More games, which comes next
      Game.press(Game.FIRE);
      assertEquals(8, GameCanvas.screenId);
   }
}
