/**
 * Drives the player sprite: update turns input into a decaying, capped velocity, fires spread
 * bursts, forward shots, homing missiles and bombs, then moves the sprite and clamps it to the
 * view. The power level pow (1 to 3) is copied into laser and shield, which pick the forward-shot
 * animation and the burst size; each hit lowers pow and missileLevel through downgrade. Posture 0
 * is a grounded state that ends on up or when the view's left margin reaches the sprite.
 * checkGround returns to posture 0 when the feet meet collision value 5.
 */
public final class Hero
  extends Sprite
{
  public static boolean enabled;
  public static int pow = 1;
  public static int laser = 1;
  public static int shield = 1;
  /**
   * Updates left in the current spread burst; shootSpread fires on each multiple of 4, so a timer
   * of 4 * shield gives shield bullets.
   */
  public static int shootTimer;
  
  public static void adjustPowerLevel(boolean increased)
  {
    if (increased) {
      pow += 1;
      pow = pow > 3 ? 3 : pow;
    } else {
      pow -= 1;
      pow = pow < 1 ? 1 : pow;
    }
    syncPowerLevel();
  }
  
  /**
   * Runs on every accepted hit: above level 2 it leaves an effect sprite with pickupEffect 2, then
   * lowers pow to no less than 1 and missileLevel to no less than 0.
   */
  private void downgrade()
  {
    if (pow > 2) {
      Sprite effect = spawnAt(x, y, (byte)2);
      effect.pickupEffect = 2;
    }
    if (pow > 1) pow -= 1;
    if (missileLevel > 0) { missileLevel -= 1;
    }
    syncPowerLevel();
  }
  
  private static void syncPowerLevel()
  {
    laser = pow;shield = pow;
  }
  
  public static int spreadShotCount = 0;
  public static int bombCount = 0;
  
  public final void respawn(boolean reload)
  {
    super.respawn(reload);
    
    id = 1;
    // Bit 0x200000 is the bit findTarget requires of candidates; findTarget excludes the hero by
    // identity.
    flags |= 0x200000;
    
    dy = (dx = 0);
    
    // A reload keeps ammo and maxHealth. A full respawn resets them to 2 bombs and 12 spread shots.
    if (!reload) {
      posture = animId;
      bombCount = 2; spreadShotCount = 12;
      maxHealth = params[8];
      if (GameCanvas.characterChoice == 0) {
        // Integer quarter. For example maxHealth 100 becomes 125 for character 0 and 75 for
        // character 2.
        maxHealth += maxHealth / 4;
      } else if (GameCanvas.characterChoice == 2) {
        maxHealth -= maxHealth / 4;
      }
    }
    else if (posture == 0) {
      changeAnim(0);
    }
    else {
      posture = 1;
      changeAnim(posture);
    }
    
    team = 4;
    
    // Both paths refill health, so a reload keeps maxHealth but not damage taken.
    health = maxHealth;
    invuln = 0;
    
    missileTimer = 0;
    shootTimer = 0;
    
    syncPowerLevel();
  }
  
  public static int shootCountdown = 0;
  
  public final void update()
  {
    int lastX = x;int lastY = y;
    if (invuln > 0) { invuln -= 1;
    }
    tickBase();
    
    if (shootCountdown > 0) shootCountdown -= 1;
    if (posture == 0) {
      // A launch sets velY to -4608, which applyInput decays and caps to -1024 on the next update,
      // giving dy -4.
      if (GameCanvas.consumeInput(65, false)) {
        velY -= 4608;
        posture = 1;


      }
      else if (x < GameCanvas.cameraX + 12) {
        velY -= 4608;
        posture = 1;
      }
    }
    else {
      applyInput();
      

      // Example: shield 3 gives shootTimer 12 and shootCountdown 17, so bullets at timer 12, 8 and
      // 4, and the next burst can start 17 updates later.
      if ((spreadShotCount > 0) && 
        (GameCanvas.consumeInput(262656, true)) && 
        (shootCountdown == 0)) {
        shootTimer = (4 * shield);
        shootCountdown = (5 + shootTimer);
        spreadShotCount -= 1;
        GameCanvas.drawPanel(4, health);
      }
      


      if (shootTimer > 0) shootSpread();
      updateSprite();
      updateMissiles();
      if (GameCanvas.consumeInput(16, true)) launchBomb();
    }
    if ((shootCountdown > 0) && (posture == 16)) {
      if (animId != 29)
        changeAnim(29);
    } else {
      // Animation 10, the hit reaction, is only replaced once it has ended.
      if ((posture != animId) && (
        (animId != 10) || (animEnded))) changeAnim(posture);
    }
    if (posture != 0) checkGround();
    updateFrame();
    

    // Bit 0x8000000 is a one-shot push: the hero moves back by twice (dx + 5 + pendingX) instead
    // of by dx, e.g. dx 3 and pendingX 0 give x -= 16. The y push below uses 2 in place of 5.
    if ((flags & 0x8000000) != 0) {
      flags &= 0xF7FFFFFF;
      x -= (dx + 5 + GameCanvas.pendingX) * 2;
      dx = 0;
    } else {
      x += dx;
    }
    if ((flags & 0x10000000) != 0) {
      flags &= 0xEFFFFFFF;
      y -= (dy + 2 + GameCanvas.pendingY) * 2;
      dy = 0;
    } else {
      y += dy;
    }
    clampPosition();
    
    if ((lastX != x) || (lastY != y)) { onMoved();
    }
  }
  
  /**
   * Only the first matching input in this order counts. A press adds 2304, then a decay of 1536
   * toward zero and a cap of ±1024 apply, and dx/dy are the velocity shifted down by 8. Example:
   * from rest, right gives 768, dx 3; held, 768 + 2304 - 1536 = 1536, capped to 1024, dx 4;
   * released, 1024 is smaller than the decay, so velX snaps to 0.
   */
  private void applyInput() {
    int maxMoveSpeed = 1024;
    int moveSpeed = 768;
    // Postures: 1 no direction, 2 right, 3 left, 8 up, 9 down; an upward diagonal takes its
    // horizontal posture and a downward one takes 9.
    posture = 1;
    boolean holdingLeft = false;
    boolean holdingRight = false;
    boolean holdingUp = false;
    boolean holdingDown = false;
    if (GameCanvas.consumeInput(260, holdingLeft)) {
      velX -= 3 * moveSpeed;
      posture = 3;
    } else if (GameCanvas.consumeInput(1032, holdingRight)) {
      velX += 3 * moveSpeed;
      posture = 2;
    } else if (GameCanvas.consumeInput(65, holdingUp)) {
      velY -= 3 * moveSpeed;
      posture = 8;
    } else if (GameCanvas.consumeInput(4098, holdingDown)) {
      velY += 3 * moveSpeed;
      posture = 9;
    } else if (GameCanvas.consumeInput(32, false)) {
      velX -= 3 * moveSpeed;velY -= 3 * moveSpeed;posture = 3;
    } else if (GameCanvas.consumeInput(128, false)) {
      velX += 3 * moveSpeed;velY -= 3 * moveSpeed;posture = 2;
    } else if (GameCanvas.consumeInput(2048, false)) {
      velX -= 3 * moveSpeed;velY += 3 * moveSpeed;posture = 9;
    } else if (GameCanvas.consumeInput(8192, false)) {
      velX += 3 * moveSpeed;velY += 3 * moveSpeed;posture = 9;
    }
    int dec = 2 * moveSpeed;
    if (((velX > 0) && (velX - dec < 0)) || ((velX < 0) && (velX + dec > 0))) {
      velX = 0;
    }
    else if (velX > 0) { velX -= dec;
    } else
      if (velX < 0) velX += dec;
    if (((velY > 0) && (velY - dec < 0)) || ((velY < 0) && (velY + dec > 0))) {
      velY = 0;
    }
    else if (velY > 0) { velY -= dec;
    } else
      if (velY < 0) { velY += dec;
      }
    velY += 0;
    
    if (velX > maxMoveSpeed) { velX = maxMoveSpeed;
    }
    else if (velX < -maxMoveSpeed) { velX = (-maxMoveSpeed);
    }
    if (velY > maxMoveSpeed) { velY = maxMoveSpeed;
    }
    else if (velY < -maxMoveSpeed) velY = (-maxMoveSpeed);
    dx = ((byte)(velX >> 8));
    dy = ((byte)(velY >> 8));
  }
  
  /**
   * The limits are 12 in from each side of the 220-wide view, 9 below its top and cameraY + 155 at
   * the bottom, and never past the map size less the same side and top margins. A clamped axis
   * loses its velocity.
   */
  private void clampPosition() {
    int screenWidth = 220;
    int leftSpace = 12; int rightSpace = 12;int breathingSpace = 9;
    int rb = GameCanvas.mapCols * GameCanvas.tileSize - rightSpace;
    int bb = GameCanvas.mapRows * GameCanvas.tileSize - breathingSpace;
    
    int left = leftSpace + GameCanvas.cameraX;
    int right = Math.min(GameCanvas.cameraX + screenWidth - rightSpace, rb);
    int top = breathingSpace + GameCanvas.cameraY;
    int bottom = Math.min(GameCanvas.cameraY + 155, bb);
    if (x < left) { x = ((short)left);dx = 0;velX = 0; }
    if (x > right) { x = ((short)right);dx = 0;velX = 0; }
    if (y < top) { y = ((short)top);dy = 0;velY = 0; }
    if (y > bottom) { y = ((short)bottom);dy = 0;velY = 0;
    }
  }
  


  public static int missileLevel;
  public static int missileTimer = 0;
  private void updateMissiles() {
    // With missileLevel 1 a missile fires every 40 updates. With 2 or more a second one fires at 53 and
    // the count restarts.
    missileTimer += ((missileTimer >= 53 ? 0 : 1));
    
    if ((missileLevel > 0) && (missileTimer == 40)) {
      missileTimer = (missileLevel < 2 ? 0 : missileTimer);
      Sprite enemy = findTarget(this);
      Sprite missilea = spawn(39, 37, 2, 0, x + 10, y + 0);
      missilea.target = enemy;
    }
    if ((missileLevel > 1) && (missileTimer > 52)) {
      missileTimer = 0;
      Sprite enemy1 = findTarget(this);
      Sprite missileb = spawn(39, 37, 2, 0, x + 10, y + 0);
      missileb.target = enemy1;
    }
  }
  
  public static int heroTick = 0;
  /**
   * Spawns a forward shot every fourth update with animation 21, 22 or 23 for laser 1 to 3, then
   * maps input postures 1, 2, 3, 8, 9 to the flying postures 16, 19, 20, 17, 18 that update's
   * animation step plays.
   */
  private void updateSprite() {
    heroTick += 1;
    heroTick = heroTick >= 4 ? 0 : heroTick;
    if (heroTick == 0)
    {
      Sprite plaana = spawn(0, 21 + laser - 1, 1, 1, x + 4, y);
    }
    
    if (posture == 1) {
      posture = 16; return;
    }
    if (posture == 2) { posture = 19; return; }
    if (posture == 3) { posture = 20; return; }
    if (posture == 8) { posture = 17; return; }
    if (posture == 9) { posture = 18; return;
    }
  }
  
  private void shootSpread() {
    if (shootTimer % 4 == 0) {
      Sprite bullet1 = null;
      bullet1 = spawn(5, 1, -1, -1, x, y);
      bullet1.velX = 768;
      bullet1.velY = 600;
      
      bullet1.weaponType = 2;
      Sprite decoration1 = bullet1.spawnAt(x, y, 552, 28);
      decoration1.params[1] = 8;
    }
    shootTimer = (shootTimer > 0 ? shootTimer - 1 : 0);
  }
  
  private void launchBomb() {
    if (bombCount > 0) {
      Sprite effect = spawn(11, 53, -1, -1, x, y);
      
      effect.dx = 3;
      effect.dy = 15;
      bombCount -= 1;GameCanvas.drawPanel(4, 0);
      invuln = 100;
    }
  }
  
  /**
   * Samples the horizontal centre of the bounds' bottom edge, one dy ahead of the current
   * position.
   */
  private void checkGround() {
    short[] bb = getBounds();
    
    int footX = (bb[0] + bb[2]) / 2;
    int footY = bb[3] + dy;
    int mask = GameCanvas.getCollision(footX, footY, true, 7);
    if (mask == 5) {
      posture = 0;
      changeAnim(0);
      dy = 0; dx = 0;velY = 0;velX = 0;
      y += dy;
    }
  }
  
  /**
   * Candidates are other entities than src and the hero, with bits 0x200000 and 0x200 set and
   * health above 0.
   */
  private static Sprite findTarget(Sprite src) {
    if (src == null) {
      return null;
    }
    Sprite closest = null;
    int minDist = -1;
    for (int i = 0; i < GameCanvas.entities.size(); i++) {
      Sprite other = (Sprite)GameCanvas.entities.elementAt(i);
      if ((other != src) && (other != hero) && ((other.flags & 0x200000) != 0) && ((other.flags & 0x200) != 0) && (other.health > 0))
      {
        int dx = other.x - src.x;
        int dy = other.y - src.y;
        int d = GameCanvas.approxDistance(dx, dy);
        // nearest target ahead of the source, inside a 60 degree cone
        if (((minDist == -1) || (d < minDist)) && (dx > 0) && (dy > -dx * GameCanvas.localTan(60) >> 8) && (dy < dx * GameCanvas.localTan(60) >> 8)) {
          closest = other;
          minDist = d;
        }
      }
    }
    // A target outside the view rectangle is dropped.
    if ((closest != null) && (!GameCanvas.containsPoint(GameCanvas.viewRect, closest.x, closest.y))) {
      closest = null;
    }
    
    return closest;
  }
  
  /**
   * Ignored while invuln or fadeLevel is above 0. An accepted hit gives 12 updates of
   * invulnerability; at zero health the level ends and the method returns before the hit
   * animation.
   */
  public final void takeDamage(Sprite attacker, int damage) {
    if ((invuln > 0) || (GameCanvas.fadeLevel > 0)) {
      return;
    }
    health -= damage;
    health = health < 0 ? 0 : health;
    invuln = 12;
    GameCanvas.playSound(0);
    GameCanvas.drawPanel(4, health);
    downgrade();
    if (health <= 0) {
      Sprite effectA = spawn(9, 0, 1, 1, x, y);
      Sprite effectB = spawn(9, 0, 1, 1, x + 10, y - 10);
      Sprite effectC = spawn(9, 0, 1, 1, x - 10, y - 10);
      explode();
      deactivate(true);
      
      GameCanvas.applyPendingSwap(false);
      GameCanvas.endLevel(null, -1); return;
    }
    changeAnim(10);
  }
}
