import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules under the levels: collision, damage, the checkpoint chain and the draw list. */
public class RulesTest extends GameTestBase {
   @Test
   public void boundsMirrorAndTheMapReadsOutsideAsFree() throws Throwable {
      inside("collision");
   }

   public static void collision() throws Exception {
      Game.playLevel(0);
      Sprite enemy = GameCanvas.sprites[8];
      enemy.x = 100;
      enemy.y = 50;
      assertArrayEquals(new short[] {93, 45, 107, 55}, enemy.getBounds());
      enemy.bounds = new short[] {-2, -4, 6, 0};
      enemy.flags |= 1;
      assertArrayEquals(new short[] {94, 46, 102, 50}, enemy.getBounds());
      assertEquals(5, GameCanvas.getCollision(10, 19 * 8, true, 7));
      assertEquals(0, GameCanvas.getCollision(10, 18 * 8 + 7, true, 7));
      assertEquals(0, GameCanvas.getCollision(-8, 19 * 8, true, 7));
      assertEquals(0, GameCanvas.getCollision(10, 20 * 8, true, 7));
   }

   @Test
   public void shotsHitOnlyWhatTheyTouchAndOnlyOtherTeams() throws Throwable {
      inside("damage");
   }

   public static void damage() throws Exception {
      Game.playLevel(0);
      Hero hero = GameCanvas.hero;
      Sprite enemy = GameCanvas.sprites[8];
      enemy.x = (short) (GameCanvas.cameraX + 150);
      enemy.y = 60;
      enemy.offsetY = 60;
      int health = enemy.health;
      // a shot whose box ends one pixel short of the enemy's box misses
      Sprite shot = hero.spawn(0, 21, 0, 0, enemy.x - 7 - 4, enemy.y);
      GameCanvas.entities.removeElement(enemy);
      Game.frame();
      assertEquals(health, enemy.health);
      // edges that meet count as a hit
      GameCanvas.entities.addElement(enemy);
      shot.x = (short) (enemy.x - 7 - 3);
      Game.frame();
      assertEquals(health - shot.params[2], enemy.health);
      // the hero's own team takes no damage from its shots, and hits are ignored while invulnerable
      health = hero.health;
      hero.spawn(0, 21, 0, 0, hero.x, hero.y - 4);
      Game.frame();
      assertEquals(health, hero.health);
      hero.invuln = 5;
      hero.takeDamage(enemy, 10);
      assertEquals(health, hero.health);
      // a blast hurts within its radius only, and a source of team 4 deals none
      Sprite bomb = hero.spawn(11, 53, 0, 0, enemy.x - bombReach(enemy), enemy.y);
      enemy.health = 50;
      GameCanvas.applyBlast(bomb);
      assertEquals(50, enemy.health);
      bomb.x += 1;
      GameCanvas.applyBlast(bomb);
      assertEquals(50 - bomb.params[2], enemy.health);
      bomb.team = 4;
      GameCanvas.applyBlast(bomb);
      assertEquals(50 - bomb.params[2], enemy.health);
   }

   // the distance from which the bomb's radius just misses the enemy's centre
   private static int bombReach(Sprite enemy) {
      enemy.updateCenter(true);
      return 40 - (Sprite.lastPoint[0] - enemy.x);
   }

   @Test
   public void aKilledAnchorClearsItsCheckpoint() throws Throwable {
      inside("anchors");
   }

   public static void anchors() throws Exception {
      Game.playLevel(0);
      Sprite[] table = GameCanvas.sprites;
      // the chain runs 1, 2, 3 and the level starts at checkpoint 2, 1 having no anchors
      assertSame(table[1], GameCanvas.firstCheckpoint);
      assertSame(table[2], table[1].next);
      assertSame(table[3], table[2].next);
      Game.frames(3);
      assertSame(table[2], GameCanvas.currentCheckpoint);
      assertEquals(0, GameCanvas.levelPhase);
      // an anchor still pending holds the checkpoint
      GameCanvas.checkpointPending = true;
      Game.frame();
      assertSame(table[2], GameCanvas.currentCheckpoint);
      // the zone is checkpoint 2's anchor: once done, the chain moves on and saves there
      table[5].trigger(true);
      Game.frames(2);
      assertSame(table[3], GameCanvas.currentCheckpoint);
      assertEquals(2, GameCanvas.checkpointData[0]);
      // a checkpoint whose anchor is lost ends the level
      table[6].status = -1;
      GameCanvas.checkpointPending = true;
      Game.frame();
      assertEquals(5, GameCanvas.phase);
      assertEquals(2, GameCanvas.overlays[3]);
   }

   @Test
   public void theDrawListPutsTheBackLayerFirstAndTheFrontLast() throws Throwable {
      inside("drawList");
   }

   public static void drawList() throws Exception {
      Game.playLevel(0);
      Hero hero = GameCanvas.hero;
      Sprite back = hero.spawn(9, 0, 0, 0, hero.x, hero.y);
      back.flags = (back.flags & ~0x80) | 0x40;
      Sprite middle = hero.spawn(9, 0, 0, 0, hero.x, hero.y);
      middle.flags &= ~0x80;
      Sprite sleeper = hero.spawn(9, 0, 0, 0, hero.x, hero.y);
      sleeper.flags |= 0x100;
      Game.call("buildDrawList");
      java.util.Vector<Sprite> order = new java.util.Vector<Sprite>();
      for (short i = GameCanvas.drawHead; i >= 0; i = GameCanvas.drawNext[i]) {
         order.addElement(GameCanvas.drawList[i]);
      }
      assertSame(back, order.firstElement());
      assertTrue(order.indexOf(middle) < order.indexOf(hero));
      // a sprite flagged 0x100 is activated on its first overlap with the view, not drawn then
      assertFalse(order.contains(sleeper));
      assertEquals(0, sleeper.flags & 0x100);
      assertEquals(1, sleeper.state);
      Game.call("buildDrawList");
      assertNotEquals(-1, GameCanvas.drawHead);
      boolean drawn = false;
      for (short i = GameCanvas.drawHead; i >= 0; i = GameCanvas.drawNext[i]) {
         drawn |= GameCanvas.drawList[i] == sleeper;
      }
      assertTrue(drawn);
   }
}
