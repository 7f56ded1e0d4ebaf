/*
 * Plays level index 2 through the Game helpers, each test handing the name of its static body to
 * inside, and checks Counter's walking, firing, jumping and tile collision, the camera lead, HUD
 * changes, checkpoint restart and the win sequence.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 3 (index 2), played on foot: ground at y 140, a platform at y 100 over x 200..259, a
 * wall at x 320..329 from y 120, walkers, items, and zones at x 400 and 770 that clear the two
 * checkpoints after the start.
 */
public class FootLevelTest extends GameTestBase {
   @Test
   public void thePlayerWalksFacesAndFires() throws Throwable {
      inside("walksAndFires");
   }

   public static void walksAndFires() throws Exception {
      Game.playLevel(2);
      Counter player = GameCanvas.flyingActor;
      assertEquals(10, GameCanvas.tileSize);
      assertFalse(GameCanvas.autoScroll);
      int x = player.x;
      // moveX steps velX >> 8 px per frame, so gaining more than 10 px in ten frames needs steps
      // above 1 px.
      Game.hold(Game.RIGHT, 10);
      assertTrue(player.x > x + 10);
      assertEquals(1, player.facing);
      Game.hold(Game.LEFT, 2);
      assertEquals(-1, player.facing);
      // applyInput sets flag bit 1 while facing left, which mirrors getBounds and paint.
      assertEquals(1, player.flags & 1);
      Game.press(Game.FIRE);
      // register appends each spawn to entities, so the newest shot is last; its velX is facing
      // times the template's x speed.
      Sprite shot = (Sprite) GameCanvas.entities.lastElement();
      assertEquals(Sprite.BULLET, shot.id);
      assertTrue(shot.velX < 0);
      // a shot kills a walker
      Sprite walker = GameCanvas.sprites[6];
      // The walker is placed 20 px ahead with 1 health, so a single hit within the next four
      // frames must bring it to 0.
      walker.x = (short) (player.x + 20);
      walker.health = 1;
      Game.hold(Game.RIGHT, 5);
      Game.press(Game.FIRE);
      Game.frames(4);
      assertEquals(0, walker.health);
   }

   @Test
   public void itJumpsLandsOnPlatformsStopsAtWallsAndCeilings() throws Throwable {
      inside("movement");
   }

   public static void movement() throws Exception {
      Game.playLevel(2);
      Counter player = GameCanvas.flyingActor;
      Game.frames(2);
      assertTrue(player.isGrounded());
      // With tileSize 10 and ground at 140, landing sets y to (y + step) / 10 * 10 - 1; for
      // example y 139 with step 1 gives 140 / 10 * 10 - 1 = 139.
      assertEquals(139, player.y);
      Game.press(Game.UP);
      assertTrue(player.isAirborne());
      assertTrue(player.y < 139);
      // A 40-frame bound keeps a failed landing from looping forever.
      for (int i = 0; i < 40 && !player.isGrounded(); i++) {
         Game.frame();
      }
      assertEquals(139, player.y);
      // falling onto the platform lands on its top
      player.x = 230;
      player.y = 60;
      player.moveState = 3;
      for (int i = 0; i < 40 && !player.isGrounded(); i++) {
         Game.frame();
      }
      // The platform's top row starts at 100, so landing on it gives 100 - 1 = 99.
      assertEquals(99, player.y);
      // a jump under the platform stops at its underside
      player.y = 139;
      Game.frame();
      Game.press(Game.UP);
      Game.frames(3);
      assertEquals(110 - player.bounds[1], player.y, 8);
      assertTrue(player.y - 16 >= 110);
      // the wall stops the walk at its side
      player.x = 300;
      player.y = 139;
      Game.hold(Game.RIGHT, 10);
      // The leading edge enters a wall tile at 320..329, so moveX sets x to 320 - 1 - bounds[2],
      // the right edge stopping at 319.
      assertEquals(320 - 1 - player.bounds[2], player.x);
   }

   @Test
   public void theCameraFollowsThePlayer() throws Throwable {
      inside("camera");
   }

   public static void camera() throws Exception {
      Game.playLevel(2);
      Counter player = GameCanvas.flyingActor;
      // Walkers are removed so none hurts or blocks the player during the long walk.
      for (int i = 0; i < GameCanvas.sprites.length; i++) {
         if (GameCanvas.sprites[i].id == Sprite.WALKER) {
            GameCanvas.sprites[i].deactivate();
         }
      }
      int camera = GameCanvas.cameraX;
      Game.hold(Game.RIGHT, 80);
      assertTrue(GameCanvas.cameraX > camera + 20);
      // the trail lags behind, and the camera leads between the two
      assertTrue(Counter.trailSprite.x < player.x);
      // scrollX is expected 110 px left of the point six tenths of the way from the trail to the
      // player, within 8 px.
      assertEquals(player.x - 110 + (player.x * 6 + Counter.trailSprite.x * 4) / 10 - player.x, GameCanvas.scrollX, 8);
      int base = GameCanvas.baseX;
      Game.press(Game.UP);
      Game.frames(2);
      assertTrue(GameCanvas.baseX < base);
   }

   @Test
   public void hitsShowInTheHudAndDeathRestartsFromTheCheckpoint() throws Throwable {
      inside("damageAndRestart");
   }

   public static void damageAndRestart() throws Exception {
      Game.playLevel(2);
      Counter player = GameCanvas.flyingActor;
      int[] full = Game.frame();
      // At full health this pixel of the painted frame is pure green; after the hit it must
      // differ.
      assertEquals(0x00FF00, Game.pixel(full, 21 + 50, 155 + 2));
      Sprite walker = GameCanvas.sprites[6];
      // A walker on top of the player damages it through updateEnemy, and takeDamage then grants
      // 12 frames of invuln.
      walker.x = player.x;
      walker.y = player.y;
      Game.frame();
      assertTrue(player.health < player.maxHealth);
      assertTrue(player.invuln > 0);
      int[] hurt = Game.frame();
      assertNotEquals(0x00FF00, Game.pixel(hurt, 21 + 50, 155 + 2));
      // an item adds an icon to the strip
      Sprite item = GameCanvas.sprites[11];
      // Touching the item adds to itemCount and copies it to Counter.count, and the redrawn panel
      // changes the frame.
      item.x = player.x;
      item.y = player.y;
      Game.frame();
      assertEquals(1, Counter.count);
      assertFalse(java.util.Arrays.equals(hurt, Game.frame()));
      // the mid zone clears checkpoint 2, which saves there
      moveTo(player, 400);
      assertSame(GameCanvas.sprites[3], GameCanvas.currentCheckpoint);
      player.x = 450;
      // takeDamage returns early while invuln is above 0, so it is cleared; damage equal to health
      // ends the try through endLevel, phase 5.
      player.invuln = 0;
      player.takeDamage(walker, player.health);
      assertEquals(5, GameCanvas.phase);
      // Up to 60 frames for screen 16, then one more for screen 14, where restoreState's
      // respawn(true) has restored full health.
      for (int i = 0; i < 60 && GameCanvas.screenId != 16; i++) {
         Game.frame();
      }
      Game.frame();
      assertEquals(14, GameCanvas.screenId);
      assertEquals(player.maxHealth, player.health);
      assertEquals(400, player.x, 10);
   }

   // Puts the player, and the view, at x: zones are looked at around the view.
   private static void moveTo(Counter player, int x) throws Exception {
      player.x = (short) x;
      GameCanvas.cameraX = GameCanvas.scrollX = (short) (x - 110);
      Game.frames(4);
   }

   @Test
   public void theEndZoneWinsWithTheBannerThenTheResults() throws Throwable {
      inside("wins");
   }

   public static void wins() throws Exception {
      Game.playLevel(2);
      Counter player = GameCanvas.flyingActor;
      // The zone at 400 runs first so that the one at 770 is reached with the mid checkpoint
      // already cleared.
      moveTo(player, 400);
      moveTo(player, 770);
      assertEquals(5, GameCanvas.phase);
      assertEquals(1, GameCanvas.overlays[3]);
      int[] banner = Game.frames(20);
      assertEquals(14, GameCanvas.screenId);
      Game.press(Game.FIRE);
      Game.frame();
      assertEquals(20, GameCanvas.screenId);
      assertFalse(java.util.Arrays.equals(banner, Game.frame()));
      // Integer score of the health left: for example 3 of 4 health gives 1000 * 3 / 4 = 750.
      assertEquals(1000 * player.health / player.maxHealth, GameCanvas.healthScore);
      assertEquals(3, GameCanvas.saveRecord[4]);
   }
}
