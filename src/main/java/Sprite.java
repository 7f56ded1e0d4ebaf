import javax.microedition.lcdui.Graphics;

/**
 * Every entity of a level: actors read from /a and /b, and the effects, shots and pickups taken
 * from the 25-slot pool. A sprite lives at (x, y) in world pixels, draws the animation set
 * /b[layer] with the palette paletteIndex of the /i sheets, and keeps its per-actor parameters in
 * params (a template row of /c after the record's overrides).
 *
 * params of the kinds handled here: [0] kind, [1] score / lifetime / pickup effect, [2] damage,
 * [3] blast radius, [4] x speed (8.8 px per frame) and [5] y speed or wave height, [6] next anchor of a chain,
 * [7] shot template or linked actor, [8] health, [9] fire period or linked actor.
 */
public class Sprite {
   // kinds (params[0]) with their own behaviour
   public static final int WALKER = 3, SHOT = 4, FLYER = 5, BULLET = 6, PICKUP = 7, EFFECT = 9, BOSS = 10, ZONE = 11, SCROLL = 12,
         TOUCH = 21, CHECKPOINT = 30;

   public static Sprite[] pool;
   public static int poolIndex = -1;
   // world rectangle left by getBounds, and the centre left by updateCenter
   public static short[] hitBox = new short[4];
   public static int[] lastPoint = new int[2];
   public static Sprite hero;
   public static Sprite partner;
   public static Sprite companion;
   public static Sprite bossSprite;
   public static boolean specialFlag;
   public static int selectedIndex = -1;
   public static int focusedIndex = -1;
   public static int hitCount;
   public static Object sharedData;
   public static Object sharedOffsets;
   public static Object sharedLookup;

   // /b animation sets, one entry per set (filled by GameCanvas.loadActorEntry)
   public static byte[] entryFlags;
   public static byte[][] vertexData;
   public static short[][] vertexOffsets;
   public static byte[][] triangleData;
   public static byte[][] counts;
   public static byte[][] extraData;
   public static short[][] indexOffsets;
   public static short[][] triangleIndices;

   public short x;
   public short y;
   public byte dx;
   public byte dy;
   public int velX;
   public int velY;
   public int flags;
   public int health;
   public int maxHealth;
   public short[] params;
   public short id;
   public int posture;
   public int animId;
   public boolean animEnded;
   public int invuln;
   public int team;
   public int pickupEffect;
   public int weaponType;
   public Sprite target;
   public short[] bounds = new short[4];
   public short index = -1;
   public int layer;
   public int paletteIndex;
   public short offsetX;
   public short offsetY;
   public Sprite next;
   public Sprite prev;
   public Sprite linked;
   public Sprite attached;
   public byte cellRow = -1;
   public byte cellCol = -1;
   public int state;
   public int status;
   public int direction;
   public int timer;
   public int timeLeft;
   public int effectTimer;
   public Sprite emitter;

   private int animStep;
   private int animTime;
   private short[] saved;

   public void update() {
      tickBase();
      switch (id) {
         case FLYER:
         case BOSS:
         case WALKER:
            updateEnemy();
            break;
         case SHOT:
         case BULLET:
            updateShot();
            break;
         case PICKUP:
            Sprite player = player();
            if (player != null && touches(player)) {
               if (pickupEffect == 2 && player == hero) {
                  Hero.adjustPowerLevel(true);
               } else if (pickupEffect == 1 && player == hero) {
                  Hero.missileLevel = Math.min(Hero.missileLevel + 1, 2);
               } else if (pickupEffect == 3) {
                  player.health = Math.min(player.health + params[2], player.maxHealth);
               } else {
                  Counter.count = ++GameCanvas.itemCount;
               }
               GameCanvas.drawPanel(7, 0);
               GameCanvas.playSound(6);
               deactivate();
               return;
            }
            break;
         case EFFECT:
            if (params[1] > 0 ? timer >= params[1] : animEnded) {
               deactivate();
               return;
            }
            break;
         default:
            break;
      }
      updateFrame();
      move();
   }

   public void updateInactive() {
      if ((flags & 0x200) != 0) {
         updateFrame();
      }
   }

   // The part of every update that the Hero shares: the sprite's age in frames.
   void tickBase() {
      timer++;
   }

   private void move() {
      if (velX != 0 || velY != 0) {
         dx = (byte) (velX >> 8);
         dy = (byte) (velY >> 8);
      }
      if (dx != 0 || dy != 0) {
         x += dx;
         y += dy;
         onMoved();
      }
   }

   // Flyers wait right of the view, then cross it; walkers fall and walk towards the player.
   // Both fire params[7] shots every params[9] frames and hurt the player on contact.
   private void updateEnemy() {
      if (health <= 0 || x > GameCanvas.cameraX + 240) {
         return;
      }
      if (bossSprite != this && (flags & 2) != 0) {
         bossSprite = this;
      }
      Sprite player = player();
      if (id == WALKER) {
         velY += 256;
         int below = y + (velY >> 8);
         if (GameCanvas.getCollision(x, below, true, 7) != 0) {
            // stands on the top of the tile it would fall into
            y = (short) (below / GameCanvas.tileSize * GameCanvas.tileSize - 1);
            velY = 0;
            dy = 0;
         }
         if (player != null) {
            velX = player.x < x ? -params[4] : params[4];
            flags = player.x < x ? flags | 1 : flags & ~1;
         }
      } else {
         // a sine wave of params[5] px about its placement height; the boss keeps its place near
         // the right edge of the view, the others fly left
         velY = (offsetY + (GameCanvas.localSin(timer * 6) * params[5] >> 8) - y) << 8;
         velX = id == BOSS ? (GameCanvas.cameraX + 170 - x) << 6 : -params[4];
      }
      if (params[7] >= 0 && params[9] > 0 && timer % params[9] == 0 && player != null) {
         spawn(params[7], 0, player.x < x ? -1 : 1, 0, x, y);
      }
      if (player != null && touches(player)) {
         player.takeDamage(this, params[2]);
      }
   }

   // Shots fly straight, or home on their target, and hit the first enemy of another team.
   private void updateShot() {
      if (target != null && (target.flags & 8) != 0 && target.health > 0) {
         velX += target.x > x ? 64 : -64;
         velY += target.y > y ? 64 : -64;
      }
      if (!GameCanvas.intersects(GameCanvas.viewRect, getBounds())) {
         deactivate();
         return;
      }
      if (params[3] > 0 && GameCanvas.getCollision(x, y, true, 7) != 0) {
         explode();
         deactivate();
         return;
      }
      if (id == SHOT) {
         Sprite player = player();
         if (player != null && touches(player)) {
            player.takeDamage(this, params[2]);
            deactivate();
         }
         return;
      }
      for (int i = 0; i < GameCanvas.entities.size(); i++) {
         Sprite other = (Sprite) GameCanvas.entities.elementAt(i);
         if ((other.flags & 0x200008) == 0x200008 && other.health > 0 && other.team != team && other.team != 4 && touches(other)) {
            other.takeDamage(this, params[2]);
            if (params[3] > 0) {
               explode();
            }
            if (weaponType != 2) {
               deactivate();
            }
            return;
         }
      }
   }

   private static Sprite player() {
      return GameCanvas.autoScroll ? GameCanvas.hero : GameCanvas.flyingActor;
   }

   private boolean touches(Sprite other) {
      short[] box = getBounds();
      short l = box[0], t = box[1], r = box[2], b = box[3];
      other.getBounds();
      return l <= hitBox[2] && hitBox[0] <= r && t <= hitBox[3] && hitBox[1] <= b;
   }

   // Advances the current animation by one frame of /b time; animEnded tells that it has ended.
   void updateFrame() {
      short[] steps = steps();
      if (steps == null) {
         return;
      }
      int first = indexOffsets[layer][animId];
      int length = indexOffsets[layer][animId + 1] - first;
      animEnded = false;
      if (++animTime >= duration(steps[first + animStep])) {
         animTime = 0;
         if (++animStep >= length) {
            animStep = 0;
            animEnded = true;
         }
      }
   }

   private short[] steps() {
      return layer < 0 || triangleIndices == null || layer >= triangleIndices.length || triangleIndices[layer] == null
            || animId < 0 || animId + 1 >= indexOffsets[layer].length ? null : triangleIndices[layer];
   }

   private int duration(int frame) {
      return Math.max(1, counts[layer][frame]);
   }

   public void changeAnim(int anim) {
      animId = anim;
      animStep = 0;
      animTime = 0;
      animEnded = false;
   }

   // Sets the animation, the step inside it (wrapped to its length) and the position.
   public void setFrame(int anim, int frame, int x, int y) {
      if (anim != animId) {
         changeAnim(anim);
      }
      if (steps() != null) {
         int length = indexOffsets[layer][anim + 1] - indexOffsets[layer][anim];
         animStep = length > 0 ? frame % length : 0;
      }
      this.x = (short) x;
      this.y = (short) y;
   }

   public void paint(Graphics g) {
      paint(g, false);
   }

   // Draws the parts of the current frame: with screen false, x and y are world coordinates.
   public void paint(Graphics g, boolean screen) {
      int sx = screen ? x : x - GameCanvas.cameraX;
      int sy = screen ? y : y - GameCanvas.cameraY;
      if (layer < 0) {
         g.setColor(0xFFFFFF);
         g.fillRect(sx - 1, sy - 1, 3, 3);
         return;
      }
      short[] steps = steps();
      if (steps == null) {
         return;
      }
      int frame = steps[indexOffsets[layer][animId] + animStep];
      byte[] parts = triangleData[layer];
      byte[] modules = vertexData[layer];
      for (int p = vertexOffsets[layer][frame]; p < vertexOffsets[layer][frame + 1]; p += 4) {
         int module = (parts[p] & 0xFF) << 2;
         SpriteSheet sheet = GameCanvas.screens[modules[module] & 0xFF];
         if (sheet == null) {
            continue;
         }
         int image = modules[module + 1] & 0xFF;
         int px = parts[p + 1];
         int transform = parts[p + 3];
         if ((flags & 1) != 0) {
            px = -px - sheet.getFrameWidth(image);
            transform ^= 2;
         }
         sheet.setPalette(paletteIndex);
         sheet.drawFrame(g, image, sx + px, sy + parts[p + 2], transform);
      }
   }

   // World rectangle {left, top, right, bottom} of bounds, mirrored with flag 1, in hitBox.
   public short[] getBounds() {
      boolean left = (flags & 1) != 0;
      hitBox[0] = (short) (x + (left ? -bounds[2] : bounds[0]));
      hitBox[1] = (short) (y + bounds[1]);
      hitBox[2] = (short) (x + (left ? -bounds[0] : bounds[2]));
      hitBox[3] = (short) (y + bounds[3]);
      return hitBox;
   }

   void updateCenter(boolean world) {
      getBounds();
      lastPoint[0] = (hitBox[0] + hitBox[2]) >> 1;
      lastPoint[1] = (hitBox[1] + hitBox[3]) >> 1;
   }

   // Restarts the emitter's animation and leaves its world rectangle in hitBox for the sparks.
   void restart() {
      animStep = 0;
      animTime = 0;
      getBounds();
   }

   // After a move: relinks the sprite when it entered another 64 px cell.
   void onMoved() {
      if (GameCanvas.cellGrid == null || id == CHECKPOINT) {
         return;
      }
      byte row = (byte) Math.max(0, Math.min(GameCanvas.cellGrid.length - 1, y / 64));
      byte col = (byte) Math.max(0, Math.min(GameCanvas.cellGrid[0].length - 1, x / 64));
      if (row != cellRow || col != cellCol) {
         cellRow = row;
         cellCol = col;
         updateCell();
      }
   }

   // Moves the sprite into cellGrid[cellRow][cellCol], out of the cell it was in.
   void updateCell() {
      unlink();
      Sprite[] cells = GameCanvas.cellGrid[Math.max(0, Math.min(GameCanvas.cellGrid.length - 1, cellRow))];
      int col = Math.max(0, Math.min(cells.length - 1, cellCol));
      next = cells[col];
      cells[col] = this;
   }

   private void unlink() {
      Sprite[][] grid = GameCanvas.cellGrid;
      for (int r = 0; grid != null && r < grid.length; r++) {
         for (int c = 0; c < grid[r].length; c++) {
            if (grid[r][c] == this) {
               grid[r][c] = next;
               return;
            }
            for (Sprite s = grid[r][c]; s != null; s = s.next) {
               if (s.next == this) {
                  s.next = next;
                  return;
               }
            }
         }
      }
   }

   // Puts the sprite into play: the entity list and, unless it is a checkpoint, the cell grid.
   private void register() {
      if (!GameCanvas.entities.contains(this)) {
         GameCanvas.entities.addElement(this);
      }
      cellRow = -1;
      onMoved();
   }

   // Takes the next pool slot, fills it from template row template and starts animation anim at
   // (x, y). scaleX and scaleY scale the template's speeds (params[4], params[5]); a spawner on the
   // hero's team 4 gives its spawns team 1.
   public Sprite spawn(int template, int anim, int scaleX, int scaleY, int x, int y) {
      poolIndex = (poolIndex + 1) % pool.length;
      Sprite s = pool[poolIndex];
      if ((s.flags & 8) != 0) {
         s.deactivate();
      }
      s.init(GameCanvas.actorTemplateData[template]);
      s.flags |= 0x208;
      s.team = team == 4 ? 1 : team;
      s.velX = scaleX * s.params[4];
      s.velY = scaleY * s.params[5];
      s.dx = 0;
      s.dy = 0;
      s.x = (short) x;
      s.y = (short) y;
      s.target = null;
      s.weaponType = 0;
      s.changeAnim(anim);
      s.register();
      return s;
   }

   // An object of template row template at (x, y).
   public Sprite spawnAt(int x, int y, byte template) {
      return spawn(template, 0, 0, 0, x, y);
   }

   // A decoration from template row template with the flags newFlags, at (x, y).
   public Sprite spawnAt(int x, int y, int newFlags, int template) {
      Sprite s = spawn(template, 0, 0, 0, x, y);
      s.flags = newFlags | 8;
      return s;
   }

   private void init(short[] template) {
      flags = template[0] & 0xFFFF;
      layer = template[1] & 0xFF;
      paletteIndex = template[2];
      for (int i = 0; i < 4; i++) {
         bounds[i] = template[3 + i];
      }
      params = new short[template.length - 7];
      System.arraycopy(template, 7, params, 0, params.length);
      respawn(false);
   }

   public void respawn(boolean reload) {
      id = params[0];
      if (!reload) {
         maxHealth = params.length > 8 ? params[8] : 0;
         pickupEffect = params[1];
      }
      // an actor with health can be hit
      if (maxHealth > 0) {
         flags |= 0x200000;
      }
      health = maxHealth;
      timer = 0;
      invuln = 0;
      velX = 0;
      velY = 0;
      if (this instanceof Hero) {
         hero = this;
      }
   }

   public void takeDamage(Sprite attacker, int damage) {
      if (health <= 0 || invuln > 0) {
         return;
      }
      health -= damage;
      if (health <= 0) {
         health = 0;
         GameCanvas.levelScore += params[1] * 10;
         explode();
         deactivate();
         setDone(1);
      }
   }

   // An anchor's status change asks updateCheckpoints to look at the current checkpoint again.
   private void setDone(int result) {
      status = result;
      GameCanvas.checkpointPending = true;
   }

   public void explode() {
      spawn(EFFECT, 0, 0, 0, x, y);
      GameCanvas.playSound(3);
      if (params[3] > 0) {
         GameCanvas.applyBlast(this);
      }
      if (id == BOSS) {
         GameCanvas.effectEntity = this;
         effectTimer = 20;
         emitter = this;
         bossSprite = null;
      }
   }

   public void deactivate() {
      deactivate(true);
   }

   // Takes the sprite out of play; with remove it also leaves the entity list and the cell grid.
   public void deactivate(boolean remove) {
      flags &= ~8;
      if (!remove) {
         return;
      }
      flags &= ~0x200;
      int i = GameCanvas.entities.indexOf(this);
      if (i >= 0) {
         GameCanvas.entities.removeElementAt(i);
         if (i <= GameCanvas.currentIndex) {
            GameCanvas.selectedIndex++;
         }
      }
      unlink();
      next = null;
      cellRow = -1;
   }

   // false puts a table actor back to its placement before a level starts; checkpoints are
   // handed to initLevel, which chains them. true puts it into play after a sequence.
   public void setActive(boolean active) {
      if (active) {
         register();
         return;
      }
      x = offsetX;
      y = offsetY;
      status = 0;
      state = 0;
      respawn(false);
      // the player's class (Hero or Counter) is what a checkpoint saves as the active sprite
      if ((flags & 0x1000) != 0) {
         GameCanvas.activeSprite = this;
      }
      if (id == CHECKPOINT) {
         GameCanvas.pendingSprites.addElement(this);
      }
   }

   // A zone touched by the player: it is done once, or it plays its sequence.
   public void trigger(boolean touched) {
      if (touched) {
         flags &= ~0x10;
         if (params[9] > 0) {
            play();
         } else {
            setDone(1);
         }
      }
   }

   // Starts this sequence (phase 4): the track set params[1] of animationFrames, of kind
   // params[9]. A briefing page (4) shows the title sheet, the ending (5) the logo from below.
   private void play() {
      if (GameCanvas.activeEntity == this) {
         return;
      }
      GameCanvas.activeEntity = this;
      GameCanvas.levelMap = GameCanvas.animationFrames[params[1]];
      GameCanvas.cameraTarget = 0;
      GameCanvas.scriptFinished = false;
      GameCanvas.followingTarget = true;
      GameCanvas.accumulator = 0;
      if (params[9] == 4) {
         GameCanvas.loadUiLayers(2);
      } else if (params[9] == 5) {
         GameCanvas.loadLogo();
         GameCanvas.scrollOffset = 176;
      }
      GameCanvas.setPhase((byte) 4, 0);
   }

   // code 1: activate, shown and updated from now on. A scroll control sets the auto-scroll
   // target speed (params[4], params[5]) and period (params[9]) instead, a sequence plays.
   public void setState(int code, int arg) {
      state = code;
      direction = arg;
      if (id == SCROLL) {
         GameCanvas.levelTime = params[4];
         GameCanvas.bumpY = params[5];
         GameCanvas.scrollPeriod = params[9];
         return;
      }
      if (id == TOUCH && params[9] > 0) {
         play();
         return;
      }
      flags |= 0x208;
      register();
   }

   // Events: 1 done (a checkpoint saves the level here), 2 closed, 3 fires the actor it links to.
   public void pushState(int code, int arg) {
      direction = arg;
      if (code == 1 && id == CHECKPOINT) {
         GameCanvas.spawnAtCheckpoint = GameCanvas.autoScroll;
         GameCanvas.saveCheckpoint(index);
      } else if (code == 2) {
         state = 2;
      } else if (code == 3 && (id == ZONE || id == TOUCH) && params[7] >= 0) {
         GameCanvas.sprites[params[7]].setState(1, index);
      }
   }

   // Snapshot for the restart from a checkpoint.
   public void saveState() {
      saved = new short[] {x, y, (short) health, (short) status, (short) state, (short) (flags >> 16), (short) flags, (short) animId,
            (short) maxHealth};
   }

   // Back to the snapshot; entities and cell grid were emptied before, so it registers again.
   public void restoreState() {
      if (saved == null) {
         return;
      }
      x = saved[0];
      y = saved[1];
      health = saved[2];
      status = saved[3];
      state = saved[4];
      flags = (saved[5] << 16) | (saved[6] & 0xFFFF);
      maxHealth = saved[8];
      changeAnim(saved[7]);
      velX = velY = dx = dy = 0;
      // the player comes back with full health
      if ((flags & 0x1000) != 0) {
         respawn(true);
      }
      if ((flags & 0x208) != 0) {
         register();
      }
   }
}
