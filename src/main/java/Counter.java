/**
 * The player on foot: walks and faces left and right, jumps and falls under gravity against the
 * collision map, and fires along its facing. Its params are a template row of /c: [1] mode,
 * [2] shot template, [4] walk speed and [5] jump speed (8.8 px per frame), [8] health.
 */
public final class Counter extends Sprite {
   // 0 on foot; 1 escort (the camera frames focusSprite too); 2 in a vehicle; 3 lives shown
   public static int mode;
   public static Sprite vehicle;
   public static Sprite link;
   public static Sprite trailSprite;
   // items picked up in this level, shown as icons in the HUD strip
   public static int count;

   // tiles that stop the player: any collision bit of the map's low three
   private static final int SOLID = 7;
   private static final int GRAVITY = 224;

   public int lives;
   // 0 standing, 1 walking, 2 rising, 3 falling
   public int moveState;
   public int facing = 1;
   private int fireDelay;

   // The sprite the off-screen arrow points from: the player, while the focus is set.
   public static Sprite positionOf(Sprite s, boolean fromPlayer) {
      return s == null ? null : fromPlayer ? GameCanvas.flyingActor : s;
   }

   public void respawn(boolean reload) {
      super.respawn(reload);
      if (!reload) {
         mode = params[1];
         count = 0;
         trailSprite = new Sprite();
      }
      trailSprite.x = x;
      trailSprite.y = y;
      team = 4;
      resetMotion();
   }

   public void respawn(boolean reload, int dir) {
      respawn(reload);
      direction = dir;
   }

   public void resetMotion() {
      velX = 0;
      velY = 0;
      dx = 0;
      dy = 0;
      moveState = 0;
   }

   public boolean isGrounded() {
      return moveState < 2;
   }

   public boolean isAirborne() {
      return moveState >= 2;
   }

   // [0]: the x of the point the camera leads to, a third of the view ahead of the facing.
   public int[] computeHotspots(boolean ahead) {
      return new int[] {x + (ahead ? facing * (GameCanvas.W / 3) : 0), y};
   }

   public void update() {
      int lastX = x;
      int lastY = y;
      tickBase();
      if (invuln > 0) {
         invuln--;
      }
      if (health > 0) {
         applyInput();
      }
      velY = Math.min(velY + GRAVITY, 8 << 8);
      moveX(velX >> 8);
      moveY(velY >> 8);
      updateFrame();
      if (lastX != x || lastY != y) {
         onMoved();
      }
      // the trail follows a quarter of the way each frame; the camera leads between the two
      trailSprite.x += (x - trailSprite.x) / 4;
      trailSprite.y += (y - trailSprite.y) / 4;
   }

   private void applyInput() {
      velX = 0;
      if (GameCanvas.consumeInput(260, false)) {
         velX = -params[4];
         facing = -1;
      } else if (GameCanvas.consumeInput(1032, false)) {
         velX = params[4];
         facing = 1;
      }
      flags = facing < 0 ? flags | 1 : flags & ~1;
      if (isGrounded()) {
         moveState = velX != 0 ? 1 : 0;
         if (GameCanvas.consumeInput(65, true)) {
            velY = -params[5];
            moveState = 2;
         }
      }
      if (fireDelay > 0) {
         fireDelay--;
      } else if (GameCanvas.consumeInput(262656, true)) {
         fireDelay = 4;
         spawn(params[2], 0, facing, 0, x + facing * 8, y + bounds[1] / 2);
      }
      int anim = moveState == 1 ? 1 : isAirborne() ? 2 : 0;
      if (anim != animId) {
         changeAnim(anim);
      }
   }

   // A solid tile at the leading edge stops the step at the tile's side.
   private void moveX(int step) {
      if (step == 0) {
         return;
      }
      int edge = x + (step > 0 ? bounds[2] : bounds[0]) + step;
      if (solid(edge, y + bounds[1]) || solid(edge, y - 1)) {
         int ts = GameCanvas.tileSize;
         x = (short) (step > 0 ? edge / ts * ts - 1 - bounds[2] : (edge / ts + 1) * ts - bounds[0]);
         velX = 0;
      } else {
         x += step;
      }
   }

   // Falling onto a solid tile lands on its top; rising into one stops the jump under it.
   private void moveY(int step) {
      int ts = GameCanvas.tileSize;
      if (step > 0 && (solid(x + bounds[0], y + step) || solid(x + bounds[2], y + step))) {
         y = (short) ((y + step) / ts * ts - 1);
         velY = 0;
         moveState = velX != 0 ? 1 : 0;
      } else if (step < 0 && (solid(x + bounds[0], y + bounds[1] + step) || solid(x + bounds[2], y + bounds[1] + step))) {
         y = (short) (((y + bounds[1] + step) / ts + 1) * ts - bounds[1]);
         velY = 0;
         moveState = 3;
      } else {
         y += step;
         if (step > 0) {
            moveState = 3;
         }
      }
      if (y >= GameCanvas.mapRows * ts && health > 0) {
         takeDamage(this, health);
      }
   }

   private static boolean solid(int px, int py) {
      return GameCanvas.getCollision(px, py, true, SOLID) != 0;
   }

   // Each hit gives 12 frames of grace; at zero health the try ends.
   public void takeDamage(Sprite attacker, int damage) {
      if (invuln > 0 || health <= 0 || GameCanvas.fadeLevel > 0) {
         return;
      }
      health = Math.max(0, health - damage);
      invuln = 12;
      GameCanvas.playSound(0);
      GameCanvas.drawPanel(7, 0);
      if (health == 0) {
         explode();
         deactivate(false);
         GameCanvas.endLevel(null, -1);
      }
   }
}
