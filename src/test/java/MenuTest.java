/*
 * Drives the main menu as a player does, with Game.toMainMenu, choose and press, and checks where
 * each row leads: cursor wrapping and skipping, Continue's level list, the new-game story and its
 * save, More games' links, options, the scrolling help and about text, the records pages and the
 * back key. Bodies run through inside() on the emulator's event thread; the moreGames test also
 * listens from the JUnit thread to the emulator's messages for the requested links.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The main menu and the screens it opens. */
public class MenuTest extends GameTestBase {
   @Test
   public void cursorSkipsMoreGamesWhenHidden() throws Throwable {
      inside("cursorSkipsMoreGames");
   }

   public static void cursorSkipsMoreGames() throws Exception {
      Game.toMainMenu();
      // With no save the rows run 0 New game to 6 Exit, as choose's action - 1 shows: DOWN takes 0
      // to 1, and two UPs go 1 to 0, then wrap to 6.
      Game.press(Game.DOWN);
      assertEquals(1, GameCanvas.cursor);
      Game.press(Game.UP);
      Game.press(Game.UP);
      assertEquals(6, GameCanvas.cursor);
      // With More games hidden, row 1 is skipped: DOWN wraps 6 to 0, the next DOWN jumps 0 to 2,
      // and UP from 2 lands on 0.
      GameCanvas.moreGamesEnabled = false;
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      assertEquals(2, GameCanvas.cursor);
      Game.press(Game.UP);
      assertEquals(0, GameCanvas.cursor);
      // Restored because later bodies in this MIDlet read the same static.
      GameCanvas.moreGamesEnabled = true;
   }

   @Test
   public void continueListsTheUnlockedLevels() throws Throwable {
      inside("continueToLevelSelect");
   }

   public static void continueToLevelSelect() throws Exception {
      // A non-zero byte 2 lists Continue, as choose also tests, and byte 4 set to 2 makes index 2
      // the highest level listed.
      Game.call("setByte", 2, 1);
      Game.call("setByte", 4, 2);
      Game.toMainMenu();
      Game.press(Game.FIRE);
      assertEquals(13, GameCanvas.screenId);
      assertEquals(2, GameCanvas.menuIndex2);
      // The list holds indices 0 to 2 and wraps: DOWN from 2 gives 0, then two UPs give 2 and 1.
      Game.press(Game.DOWN);
      assertEquals(0, GameCanvas.menuIndex2);
      Game.press(Game.UP);
      Game.press(Game.UP);
      assertEquals(1, GameCanvas.menuIndex2);
      Game.press(Game.FIRE);
      assertEquals(21, GameCanvas.screenId);
      // Clearing byte 2 hides Continue again, so menu rows return to the positions the other
      // bodies expect.
      Game.call("setByte", 2, 0);
   }

   @Test
   public void newGameTellsTheStoryThenSavesTheChoice() throws Throwable {
      inside("newGame");
   }

   public static void newGame() throws Exception {
      Game.choose(1);
      // New game shows screen 24; FIRE goes on to the choice screen 12, where DOWN and FIRE pick
      // choice 2 and open the briefing for level index 0.
      assertEquals(24, GameCanvas.screenId);
      Game.press(Game.FIRE);
      assertEquals(12, GameCanvas.screenId);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertEquals(21, GameCanvas.screenId);
      assertEquals(0, GameCanvas.menuIndex2);
      assertEquals(2, GameCanvas.characterChoice);
      // The choice is stored at once in record 1: byte 2 set to 1 and byte 3 holding the choice.
      RecordStore store = RecordStore.openRecordStore("AA_SAVE", false);
      byte[] save = store.getRecord(1);
      store.closeRecordStore();
      assertEquals(1, save[2]);
      assertEquals(2, save[3]);

      // the next start reads the record back
      java.util.Arrays.fill(GameCanvas.saveRecord, (byte) 0);
      // With the in-memory copy wiped, one updateScreen tick at screen 0 must reload both the
      // choice and the record from the store.
      GameCanvas.characterChoice = 0;
      GameCanvas.screenId = 0;
      GameCanvas.animTick = 1;
      Game.call("updateScreen");
      assertEquals(2, GameCanvas.characterChoice);
      assertArrayEquals(save, GameCanvas.saveRecord);
   }

   @Test
   public void moreGamesPagesThroughTheUrlEntries() throws Throwable {
      // A Vector, since messages reach the listener outside the event thread; only the text from
      // "http" onward is kept.
      final java.util.Vector<String> requested = new java.util.Vector<String>();
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable throwable) {
            if (text.indexOf("http") >= 0) {
               requested.add(text.substring(text.indexOf("http")));
            }
         }
      });
      inside("moreGames");
      // inside() has returned, but this still waits up to 100 × 10 ms, one second, for two links
      // before asserting.
      for (int i = 0; i < 100 && requested.size() < 2; i++) {
         Thread.sleep(10);
      }
      assertTrue(requested.toString(), requested.contains("http://127.0.0.1/promo1"));
      assertTrue(requested.toString(), requested.contains("http://127.0.0.1/list1/b"));
   }

   public static void moreGames() throws Exception {
      Game.choose(2);
      assertEquals(8, GameCanvas.screenId);
      int[] page = Game.frame();
      // RIGHT moves the More-games cursor to entry 1 and the page must repaint differently; FIRE
      // there sets pendingUrl from a JAD property.
      Game.press(Game.RIGHT);
      assertEquals(1, GameCanvas.menuCursor2);
      assertFalse(java.util.Arrays.equals(page, Game.frame()));
      Game.press(Game.FIRE);
      assertEquals(GloftAMAR.instance.getAppProperty("URL-DOND"), GameCanvas.pendingUrl);
      // Two more RIGHTs and a DOWN reach another entry, whose link comes from a different JAD
      // property.
      Game.press(Game.RIGHT);
      Game.press(Game.RIGHT);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertEquals(GloftAMAR.instance.getAppProperty("URL-WH-GANG"), GameCanvas.pendingUrl);
   }

   @Test
   public void optionsSwitchSoundAndResetRecordsAfterTheDialog() throws Throwable {
      inside("options");
   }

   public static void options() throws Exception {
      Game.choose(3);
      assertEquals(7, GameCanvas.screenId);
      GameCanvas.soundEnabled = false;
      // Row 0 toggles sound; switching it on starts sound 7.
      Game.press(Game.FIRE);
      assertTrue(GameCanvas.soundEnabled);
      assertEquals(7, SoundManager.m_playingSound);
      Game.press(Game.FIRE);
      assertFalse(GameCanvas.soundEnabled);
      // The score is set both in memory and through setShort 7, so the reset can be checked in
      // both places.
      GameCanvas.bestScores[0] = 1234;
      Game.call("setShort", 7, 1234);
      Game.press(Game.DOWN);
      // Row 1 asks first with dialog 38: RIGHT_SOFT closes it with the score intact, then FIRE
      // reopens it and LEFT_SOFT clears both copies and closes it (-1).
      Game.press(Game.FIRE);
      assertEquals(38, GameCanvas.activeMenuIndex);
      Game.press(Game.RIGHT_SOFT);
      assertEquals(1234, GameCanvas.bestScores[0]);
      Game.press(Game.FIRE);
      Game.press(Game.LEFT_SOFT);
      assertEquals(-1, GameCanvas.activeMenuIndex);
      assertEquals(0, GameCanvas.bestScores[0]);
      assertEquals(0, ((Short) Game.call("getShort", 7)).intValue());
      assertEquals(7, GameCanvas.screenId);
   }

   @Test
   public void helpAndAboutScrollTheirText() throws Throwable {
      inside("helpAndAbout");
   }

   public static void helpAndAbout() throws Exception {
      Game.choose(4);
      // Help is screen 9 and About 11; twenty frames must change each, as their text scrolls.
      assertEquals(9, GameCanvas.screenId);
      int[] before = Game.frame();
      assertFalse(java.util.Arrays.equals(before, Game.frames(20)));
      Game.press(Game.RIGHT_SOFT);
      Game.choose(6);
      assertEquals(11, GameCanvas.screenId);
      before = Game.frame();
      assertFalse(java.util.Arrays.equals(before, Game.frames(20)));
      // "VERSION X.X.X" of message 1065 reads 1.0.0 (digit codes are the value + 26)
      int at = GameCanvas.bankTextOffsets[41];
      // Each message runs from its offset to the next entry's offset, so entry 41 spans
      // offsets[41] to offsets[42].
      String text = new String(GameCanvas.bankText, at, GameCanvas.bankTextOffsets[42] - at, "ISO-8859-1");
      assertTrue(text.indexOf(new String(new byte[] {27, 49, 26, 49, 26}, "ISO-8859-1")) > 0);
      // a vertically centred block breaks "ENABLE SOUND?" where it is wider than the box: its
      // lines are counted and drawn around the box's middle
      GameCanvas.accumulator = 0;
      // fillRect uses a new Graphics' default colour, black in MIDP, so only drawn text leaves
      // non-zero pixels.
      final javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(220, 176);
      // Drawn on a daemon thread joined for at most 2 s, so a draw that never returns fails the
      // isAlive check instead of blocking the event thread.
      Thread draw = new Thread() {
         public void run() {
            try {
               javax.microedition.lcdui.Graphics g = image.getGraphics();
               g.fillRect(0, 0, 220, 176);
               Game.call("drawTextBlock", g, 19, 0, 100, 0, 20, 176, 3, 3, 0, 0);
            } catch (Exception e) {
            }
         }
      };
      draw.setDaemon(true);
      draw.start();
      draw.join(2000);
      assertFalse(draw.isAlive());
      int[] pixels = new int[220 * 176];
      image.getRGB(pixels, 0, 220, 0, 0, 220, 176);
      int top = 176, bottom = 0;
      for (int y = 0; y < 176; y++) {
         for (int x = 100; x < 120; x++) {
            if (Game.pixel(pixels, x, y) != 0) {
               top = Math.min(top, y);
               bottom = y;
            }
         }
      }
      // The block's middle must be the screen's middle, 176 / 2 = 88: e.g. top 70 and bottom 105
      // give (70 + 105 + 1) / 2 = 88.
      assertEquals(88, (top + bottom + 1) / 2);
   }

   @Test
   public void recordsShowThreePagesWithStars() throws Throwable {
      inside("records");
   }

   public static void records() throws Exception {
      GameCanvas.bestRanks[0] = 2;
      GameCanvas.characterChoice = 0;
      Game.choose(5);
      assertEquals(6, GameCanvas.screenId);
      int[] page = Game.frame();
      // rank 2 draws three stars left of x = 126 on the first row; rank 0 one
      assertNotEquals(0x112255, Game.pixel(page, 126 - 21 + 3, 50 + 3));
      // Probed 3 px into the star 21 px left of x 126: the first row (rank 2) and the second
      // differ there, while 7 px left both show their last star.
      int firstRow = Game.pixel(page, 126 - 21 + 3, 50 + 3);
      assertNotEquals(firstRow, Game.pixel(page, 126 - 21 + 3, 58 + 3));
      assertEquals(firstRow, Game.pixel(page, 126 - 7 + 3, 58 + 3));
      // Three pages wrap: LEFT from 0 gives 2, then two RIGHTs go 2 to 0 to 1.
      Game.press(Game.LEFT);
      assertEquals(2, GameCanvas.pageIndex);
      Game.press(Game.RIGHT);
      Game.press(Game.RIGHT);
      assertEquals(1, GameCanvas.pageIndex);
      assertFalse(java.util.Arrays.equals(page, Game.frame()));
   }

   @Test
   public void rightSoftKeyGoesBackWithTheCursorKept() throws Throwable {
      inside("backKeepsCursor");
   }

   public static void backKeepsCursor() throws Exception {
      // screens[action - 2] is where each action leads: More games 8, Options 7, Help 9, Records
      // 6, About 11.
      int[] screens = {8, 7, 9, 6, 11};
      for (int action = 2; action <= 6; action++) {
         Game.choose(action);
         // savedCursor holds the row the action was chosen from; back must return to menu 5 on
         // that row, and a non-zero row shows it was kept, not reset.
         int cursor = GameCanvas.savedCursor;
         assertEquals(screens[action - 2], GameCanvas.screenId);
         Game.press(Game.RIGHT_SOFT);
         assertEquals(5, GameCanvas.screenId);
         assertEquals(cursor, GameCanvas.cursor);
         assertNotEquals(0, cursor);
      }
   }
}
