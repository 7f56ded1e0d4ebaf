/*
 * Plays level index 0 through Game.playLevel and checks one behaviour per test: scrolling and
 * flight, resource and tile loading, weapons, pickups, enemy contact, the HUD strip, checkpoint
 * restarts and winning. Each @Test method only hands the name of a static body to inside(), which
 * runs it on the emulator's event thread from the MIDlet's class loader, so the bodies read and
 * write GameCanvas and Hero statics directly. Time moves only through Game's frame helpers, so
 * every frame count below is a count of updateScreen ticks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.Test;

/** The hero ship's levels: level 1 (index 0) loaded from its briefing and played. */
public class HeroLevelTest extends GameTestBase {
   @Test
   public void theBriefedLevelLoadsAndScrolls() throws Throwable {
      // inside() finds the body with getMethod, so renaming a body without changing this string
      // fails with NoSuchMethodException.
      inside("loadsAndScrolls");
   }

   public static void loadsAndScrolls() throws Exception {
      Game.playLevel(0);
      // playLevel gives up after 300 frames even if play never starts, so this assertion is what
      // catches a level that did not load.
      assertEquals(14, GameCanvas.screenId);
      assertTrue(GameCanvas.autoScroll);
      assertEquals(8, GameCanvas.tileSize);
      assertNotNull(GameCanvas.hero);
      assertEquals(0, GameCanvas.currentLevel);
      int camera = GameCanvas.cameraX;
      Game.frames(30);
      // Thirty frames must move the camera more than 20 px, an automatic scroll averaging above
      // two thirds of a pixel a frame.
      assertTrue(GameCanvas.cameraX > camera + 20);
      // the ship waits on the ground, then flies carried with the camera
      Game.hold(Game.UP, 1);
      // One frame of UP lifts the ship; after that its x must also gain over 20 px in 30 frames,
      // carried like the camera.
      int hero = GameCanvas.hero.x;
      Game.frames(30);
      assertTrue(GameCanvas.hero.x > hero + 20);
   }

   @Test
   public void imagesLoadWholeFromAStreamThatGivesAFewBytesAtATimeAndTilesTakeAnyPaletteIndex() throws Throwable {
      inside("loadsWhole");
   }

   // a stream that hands out at most three bytes a read, as a resource in a jar may
   private static DataInputStream fewBytesAtATime(byte[] data) {
      return new DataInputStream(new ByteArrayInputStream(data) {
         public synchronized int read(byte[] b, int off, int len) {
            // readFully loops over short reads, so with this cap a 1000-byte array arrives in 334
            // reads; code that trusts a single read gets 3 bytes.
            return super.read(b, off, Math.min(len, 3));
         }
      });
   }

   public static void loadsWhole() throws Exception {
      Game.playLevel(0);
      // the first More-games icon of /igp: a little-endian length and a PNG file
      DataInputStream igp = new DataInputStream((InputStream) Game.call("openResource", "/igp"));
      // Low byte first: the bytes 0x34 then 0x12 give 0x1234.
      int length = igp.readUnsignedByte() | igp.readUnsignedByte() << 8;
      byte[] png = new byte[length];
      igp.readFully(png);
      assertArrayEquals(png, (byte[]) Game.call("readBytes", fewBytesAtATime(png), length));
      // an /i entry of type 0 holds a PNG file: slot 2, then the terminator
      ByteArrayOutputStream entry = new ByteArrayOutputStream();
      // The length here goes high byte first, unlike the /igp prefix read above.
      entry.write(new byte[] {2, 0, (byte) (length >> 8), (byte) length});
      entry.write(png);
      entry.write(255);
      DataInputStream in = fewBytesAtATime(entry.toByteArray());
      // The entry must be reported as read, and the decoded image must land in imageBank[2] with
      // the width createImage gives the same bytes.
      assertTrue((Boolean) Game.call("loadImageEntry", 4, in));
      assertEquals(javax.microedition.lcdui.Image.createImage(png, 0, length).getWidth(), GameCanvas.imageBank[2].getWidth());
      // The second call meets only the 255 terminator and must report false.
      assertFalse((Boolean) Game.call("loadImageEntry", 4, in));
      // a tile sheet with 200 colours: one 8x8 tile of colour 150
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(0x400);
      out.write(new byte[] {8, 8, 0, 1, 0, 0, 0, 64, 1, (byte) 200});
      for (int c = 0; c < 200; c++) {
         // Every palette entry gets one value except entry 150, so the expected pixel can only
         // come from that entry.
         out.writeShort(c == 150 ? 0xF0F0 : 0xF000);
      }
      for (int i = 0; i < 64; i++) {
         // Index 150 is above 127: as a signed Java byte it reads as -106, so a loader indexing
         // the palette with the signed value fails here.
         out.write(150);
      }
      SpriteSheet sheet = new SpriteSheet();
      sheet.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      int[] tile = new int[64];
      sheet.copyFrame(tile, 0, 0, 0, 8);
      assertEquals(0xFF00FF00, tile[63]);
   }

   @Test
   public void theShipFliesLandsAndLiftsOff() throws Throwable {
      inside("fliesAndLands");
   }

   public static void fliesAndLands() throws Exception {
      Game.playLevel(0);
      Hero hero = GameCanvas.hero;
      Game.hold(Game.UP, 2);
      // A non-zero posture means airborne, as Game.fly treats posture 0 as on the ground; five
      // more UP frames must then lower y.
      assertNotEquals(0, hero.posture);
      int y = hero.y;
      Game.hold(Game.UP, 5);
      assertTrue(hero.y < y);
      // Measured against the camera, because the scroll alone raises hero.x every frame.
      int ahead = hero.x - GameCanvas.cameraX;
      Game.hold(Game.RIGHT, 5);
      assertTrue(hero.x - GameCanvas.cameraX > ahead);
      // down to the ground row of the collision map (5)
      GloftAMAR.gameScreen.keyPressed(Game.DOWN);
      // DOWN stays pressed until the first frame with posture 0, or for 60 frames, after which the
      // assertions fail.
      for (int i = 0; i < 60 && hero.posture != 0; i++) {
         Game.frame();
      }
      GloftAMAR.gameScreen.keyReleased(Game.DOWN);
      assertEquals(0, hero.posture);
      // Probed 4 px below the landed ship's y.
      assertEquals(5, GameCanvas.getCollision(hero.x, hero.y + 4, true, 7));
      Game.hold(Game.UP, 3);
      assertNotEquals(0, hero.posture);
   }

   @Test
   public void theShipFiresShotsSpreadShotsBombsAndMissiles() throws Throwable {
      inside("fires");
   }

   public static void fires() throws Exception {
      Game.playLevel(0);
      Game.hold(Game.UP, 2);
      Game.frames(4);
      // Once airborne the ship fires bullets without any key, so four plain frames must leave at
      // least one BULLET entity.
      assertTrue(Game.countKind(Sprite.BULLET) > 0);
      int spread = Hero.spreadShotCount;
      Game.hold(Game.FIRE, 1);
      Game.frames(3);
      // One frame of FIRE must cost exactly one spread shot, counted three frames later.
      assertEquals(spread - 1, Hero.spreadShotCount);
      int bombs = Hero.bombCount;
      // 48 is the MIDP key code of the 0 key (Canvas.KEY_NUM0); one press spends one bomb.
      Game.press(48);
      assertEquals(bombs - 1, Hero.bombCount);
      // The delta of 2 accepts invuln from 97 to 101, room for the frames press runs after the
      // bomb.
      assertEquals(100 - 1, GameCanvas.hero.invuln, 2);
      Hero.missileLevel = 1;
      // With missiles enabled and the timer at 39, a single frame must bring a missile, found by
      // its animation id.
      Hero.missileTimer = 39;
      Game.frame();
      boolean missile = false;
      for (int i = 0; i < GameCanvas.entities.size(); i++) {
         Sprite s = (Sprite) GameCanvas.entities.elementAt(i);
         missile |= s.animId == 37;
      }
      assertTrue(missile);
   }

   @Test
   public void pickupsRaiseThePowerAndHitsLowerIt() throws Throwable {
      inside("pickups");
   }

   public static void pickups() throws Exception {
      Game.playLevel(0);
      Hero hero = GameCanvas.hero;
      // Both pickups spawn on the ship itself, so the very next frame collects them.
      Sprite power = hero.spawnAt(hero.x, hero.y, (byte) 2);
      Sprite missiles = hero.spawnAt(hero.x, hero.y, (byte) 3);
      Game.frame();
      assertEquals(2, Hero.pow);
      assertEquals(2, Hero.laser);
      assertEquals(1, Hero.missileLevel);
      assertEquals(0, power.flags & 8);
      assertEquals(0, missiles.flags & 8);
      // One point of damage steps pow from 2 to 1 and missileLevel from 1 back to 0.
      hero.takeDamage(hero, 1);
      assertEquals(1, Hero.pow);
      assertEquals(0, Hero.missileLevel);
   }

   @Test
   public void enemiesHurtTheShipAndExplodeWhenHit() throws Throwable {
      inside("enemies");
   }

   public static void enemies() throws Exception {
      Game.playLevel(0);
      Hero hero = GameCanvas.hero;
      Sprite enemy = GameCanvas.sprites[8];
      assertEquals(Sprite.FLYER, enemy.id);
      int health = hero.health;
      // an enemy flying into the ship
      enemy.x = (short) (hero.x + 4);
      enemy.y = hero.y;
      Game.frame();
      assertTrue(hero.health < health);
      assertTrue(hero.invuln > 0);
      // a hero shot into the enemy
      enemy.health = 1;
      Sprite shot = hero.spawn(0, 21, 1, 1, enemy.x - 6, enemy.y);
      Game.frame();
      assertEquals(0, enemy.health);
      assertEquals(0, enemy.flags & 8);
      assertEquals(0, shot.flags & 8);
      assertTrue(Game.countKind(Sprite.EFFECT) > 0);
      // The kill adds ten times params[1], e.g. 5 gives 50; equality needs the level score to be
      // zero before this kill.
      assertEquals(enemy.params[1] * 10, GameCanvas.levelScore);
      // an enemy shot hurts too
      hero.invuln = 0;
      health = hero.health;
      enemy.spawn(8, 0, -1, 0, hero.x + 2, hero.y - 2);
      Game.frame();
      assertTrue(hero.health < health);
   }

   @Test
   public void theHudStripShowsHealthBombsAndSpreadShots() throws Throwable {
      inside("hud");
   }

   public static void hud() throws Exception {
      Game.playLevel(0);
      Hero hero = GameCanvas.hero;
      int[] full = Game.frame();
      // the health bar starts at x 21 on the strip at y 155: 52 px when full
      assertEquals(0x00FF00, Game.pixel(full, 21 + 50, 155 + 2));
      hero.health = hero.maxHealth / 2;
      // drawPanel redraws the strip after the direct field change; half of 52 px is 26, ending
      // near x 47, so x 71 loses its green and x 41 keeps it.
      GameCanvas.drawPanel(4, hero.health);
      int[] half = Game.frame();
      assertNotEquals(0x00FF00, Game.pixel(half, 21 + 50, 155 + 2));
      assertEquals(0x00FF00, Game.pixel(half, 21 + 20, 155 + 2));
      Hero.bombCount = 1;
      GameCanvas.drawPanel(4, hero.health);
      assertFalse(java.util.Arrays.equals(half, Game.frame()));
   }

   @Test
   public void aLostTryStartsAgainFromTheLastCheckpointWithTheScrollRunning() throws Throwable {
      inside("restartsFromCheckpoint");
   }

   public static void restartsFromCheckpoint() throws Exception {
      int difficulty = GameCanvas.characterChoice;
      // Difficulty 2 for this test; the previous value is put back at the end.
      GameCanvas.characterChoice = 2;
      Game.playLevel(0);
      Hero hero = GameCanvas.hero;
      // lost before the zone at x 500: the level starts again, scrolling
      Game.fly(1000, 5, true);
      assertEquals(5, GameCanvas.phase);
      assertSame(GameCanvas.sprites[2], GameCanvas.currentCheckpoint);
      restartsScrolling(hero);
      assertTrue(hero.x < 100);
      // past the zone, which cleared checkpoint 2 and saved the level there, and lost again
      Game.fly(600, 12, false);
      assertSame(GameCanvas.sprites[3], GameCanvas.currentCheckpoint);
      assertEquals(2, GameCanvas.checkpointData[0]);
      Game.fly(1000, 5, true);
      restartsScrolling(hero);
      // Now the restart puts the ship within 40 px of checkpoint 2's x, not near the start.
      assertEquals(GameCanvas.sprites[2].x, hero.x, 40);
      GameCanvas.characterChoice = difficulty;
   }

   private static void restartsScrolling(Hero hero) throws Exception {
      assertEquals(2, GameCanvas.overlays[3]);
      // Waits up to 60 frames for screen 16; one more frame must reach play with phase 0, the fade
      // still closing, full health and the ship back in the entity list.
      for (int i = 0; i < 60 && GameCanvas.screenId != 16; i++) {
         Game.frame();
      }
      assertEquals(16, GameCanvas.screenId);
      Game.frame();
      assertEquals(14, GameCanvas.screenId);
      assertEquals(0, GameCanvas.phase);
      assertTrue(GameCanvas.fadeLevel > 0);
      assertEquals(hero.maxHealth, hero.health);
      assertTrue(GameCanvas.entities.contains(hero));
      int camera = GameCanvas.cameraX;
      Game.frames(30);
      assertTrue(GameCanvas.cameraX > camera + 20);
   }

   @Test
   public void theShipFliesToTheBossShootsItDownAndWinsTheLevel() throws Throwable {
      inside("wins");
   }

   public static void wins() throws Exception {
      Game.playLevel(0);
      // Zeroing the best score at index characterChoice * 11 makes this win a new record.
      GameCanvas.bestScores[GameCanvas.characterChoice * 11] = 0;
      Sprite boss = GameCanvas.sprites[6];
      assertEquals(Sprite.BOSS, boss.id);
      // the scroll stops with the boss in view, before the end of the map
      Game.fly(800, 12, false);
      int camera = GameCanvas.cameraX;
      Game.fly(20, 12, false);
      // Twenty more frames leave cameraX unchanged while still below maxCamX, so the scroll
      // stopped for the boss, not at the map's end.
      assertEquals(camera, GameCanvas.cameraX);
      assertTrue(camera < GameCanvas.maxCamX);
      assertTrue(boss.x < camera + 220);
      // fly returns once the screen leaves 14, so 1500 is a bound, not a count.
      Game.fly(1500, 12, false);
      assertEquals(0, boss.health);
      assertEquals(20, GameCanvas.screenId);
      assertEquals(GameCanvas.levelScore + GameCanvas.itemScore + GameCanvas.healthScore, GameCanvas.totalScore);
      assertTrue(GameCanvas.newRecord);
      assertEquals(GameCanvas.totalScore, GameCanvas.bestScores[GameCanvas.characterChoice * 11]);
      // Byte 4 is the one other tests set with setByte before Continue to list levels; after
      // winning index 0 it is 1.
      assertEquals(1, GameCanvas.saveRecord[4]);
      // the results come line by line, then the stars and the blinking new record
      int[] early = Game.frame();
      int[] late = Game.frames(40);
      assertFalse(java.util.Arrays.equals(early, late));
      // Forty frames change the screen, and the next single frame must change it again, as the
      // record blinks.
      assertFalse(java.util.Arrays.equals(late, Game.frame()));
      Game.press(Game.FIRE);
      Game.frame();
      // FIRE leaves the results for the briefing (21) with the next level index, 1.
      assertEquals(21, GameCanvas.screenId);
      assertEquals(1, GameCanvas.menuIndex2);
   }
}
