import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  public static Hero hero;
  public static Counter mainPlayer;
  public static Sprite markerSprite;
  public static Sprite targetSprite;
  public static Sprite effectSprite;
  public static Sprite overlaySprite;
  public static Sprite cutsceneSprite;
  public static Sprite linkedSprite;
  public static Sprite trackedSprite;
  public static Sprite focusSprite;
  public static Sprite pointerSprite;
  public static Sprite risingSprite;
  public static int riseOffset;
  public static Sprite heldSprite = null;
  public static int frameCounter;
  public static int activeCount = 0;
  public static byte gameState;
  public static Sprite[] anchorSprite;
  public static int mapCols;
  public static int mapRows;
  public static byte[] collisionMap;
  public static int tileSize;
  public static int loadProgress;
  public static byte[][] layerData;
  public static byte[][] tileData;
  public static short startCamX;
  public static short startCamY;
  public static short camX;
  public static short camY;
  public static short camOffsetX;
  public static short camOffsetY;
  public static int cursorX;
  public static int cursorY;
  public static short[] viewRect = new short[4];
  public static Sprite rootSprite;
  public static Vector pendingSprites = new Vector(8);
  public static Sprite currentCheckpoint;
  public static Sprite firstCheckpoint;
  public static short[] cellX;
  public static short[] cellY;
  public static Sprite[][] cellGrid;
  public static Sprite[] drawList;
  public static short[] drawNext;
  public static short drawHead = -1;
  public static boolean checkpointPending;
  public static int levelPhase;
  public static int previousScreen;
  public static int currentScreen = 0;
  public static int levelIndex;
  public static Image screenImage;
  public static Graphics screenGraphics;
  public static boolean paused = false;
  public static boolean running = true;
  public static Image levelImage;
  public static Graphics levelGraphics;
  public static int levelCount;
  public static short[] levelIds;
  public static Image[] images;
  public static SpriteSheet[] spriteSheets;
  public static short[][] levelData;
  public static byte[][] levelBytes;
  public static int levelImageWidth;
  public static int levelImageHeight;
  public static byte[] packBuffer;
  public static byte[] dataBuffer;
  public static int comboCount;
  public static int comboTimer;
  public static int itemCount;
  public static boolean heroMode;
  public static int resumeTimer;
  public static boolean levelFailed = false;
  public static short[] blastRect = new short[4];
  public static int lastMenuIndex = -1;
  public static int lastDialogIndex = -1;
  public static boolean gameOver;
  public Display display;
  public static long lastFrameTime;
  public static long lastRepaintTime;
  public static long lastTickTime;
  public static int lastTickScreen;
  public static int checkpointId = -1;
  public static boolean cameraEasing;
  public static short prevCamX;
  public static short prevCamY;
  public static int levelTimer;
  public static int scoreBonus;
  public static int[] hudValues = new int[5];
  public static boolean hudDirty;
  public static Image[] hudImages = new Image[3];
  public static int ambientSoundId = -1;
  public static int musicSoundId = -1;
  public static int difficulty;
  public static short[] highScores;
  public static byte[] highRanks;
  public static int levelScore;
  public static int rank;
  public static int totalScore;
  public static int healthScore;
  public static int itemScore;
  public static boolean newRecord;
  public static int lastModeId = 0;
  public static boolean levelEventFlag = false;
  public static boolean scriptActive;

  // Collects the sprites around the view into drawList and chains them through drawNext:
  // background layer (flag 0x40) first, then the plain layer, then the front layer (flag 0x80).
  private static void buildDrawList() {
    Sprite.specialFlag = false;
    for (int i = 0; i < drawList.length; i++) {
      drawList[i] = null;
      drawNext[i] = -1;
    }
    int row;
    // The scan starts one cell-size margin of 100 px above the view, in 64 px cells. For example,
    // viewRect[1] = 300 gives (300 - 100) / 64 = row 3.
    if ((row = (viewRect[1] - 100) / 64) < 0) {
      row = 0;
    }
    int startCol;
    if ((startCol = (viewRect[0] - 100) / 64) < 0) {
      startCol = 0;
    }
    short count = 0;
    short midHead = -1;
    short midTail = -1;
    short backHead = -1;
    short backTail = -1;
    short frontHead = -1;
    short frontTail = -1;
    for (; row < cellY.length && cellY[row] <= viewRect[3] + 100; row++) {
      for (int col = startCol; col < cellX.length && cellX[col] <= viewRect[2] + 100; col++) {
        Sprite cell = cellGrid[row][col];
        while (cell != null) {
          Sprite sprite = cell;
          // Advance the cursor before any continue below, so that skipped sprites never stall the
          // walk.
          cell = cell.next;
          if (sprite.type == 22) {
            continue;
          }
          if (sprite.type == 21) {
            Sprite player = heroMode ? hero : mainPlayer;
            if ((sprite.flags & 0x10) == 16 && player != null && (0 == gameState || !scriptActive) && rectContains(sprite.getBounds(), player.x, player.y)) {
              sprite.trigger(true);
            }
            continue;
          }
          if (!heroMode && sprite.type == 2 && sprite.params[8] == 1 && (sprite.flags & 8) == 0) {
            if (levelPhase == 0 && !checkpointPending && (0 == gameState || !scriptActive) && rectContains(sprite.getBounds(), mainPlayer.x, mainPlayer.y)) {
              sprite.setState(1, mainPlayer.direction);
              sprite.pushState(3, sprite.direction);
            }
          } else {
            if (sprite.type == 11) {
              try {
                Sprite player = heroMode ? hero : mainPlayer;
                if (levelPhase == 0 && !checkpointPending && (0 == gameState || !scriptActive) && player != null && (sprite.flags & 0x10) == 16
                    && (rectContains(sprite.getBounds(), player.x, player.y)
                    || !heroMode && Sprite.partner != null && rectContains(sprite.getBounds(), Sprite.partner.x, Sprite.partner.y)
                    || (sprite.flags & 0x100) != 0 && rectsOverlap(viewRect, sprite.getBounds())
                    || !heroMode && Sprite.companion != null && rectContains(sprite.getBounds(), Sprite.companion.x, Sprite.companion.y) && rectsOverlap(viewRect, sprite.getBounds()))) {
                  sprite.trigger(true);
                  sprite.pushState(1, sprite.direction);
                  sprite.pushState(3, sprite.direction);
                }
                continue;
              } catch (Exception e) {
                continue;
              }
            }
            // A sprite with flag 0x100 activates once, on its first overlap with the view. The
            // flag is then cleared, and the sprite is not drawn this frame.
            if ((0 == gameState || !scriptActive) && (sprite.flags & 0x100) != 0 && rectsOverlap(viewRect, sprite.getBounds())) {
              sprite.setState(1, sprite.direction);
              sprite.flags &= ~0x100;
              continue;
            }
          }
          if ((sprite.flags & 0x200) == 0) {
            continue;
          }
          // Checked before the cap so that specialFlag is still raised when the list is full.
          if (sprite.type == 27 && rectsOverlap(viewRect, sprite.getBounds())) {
            Sprite.specialFlag = true;
          }
          // Drawing is capped at 80 entries, the size initLevel gives drawList. Sprites past the
          // cap are still triggered and activated above, but they are not drawn this frame.
          if (count >= 80) {
            continue;
          }
          drawList[count] = sprite;
          if ((sprite.flags & 0x40) != 0) {
            if (backHead < 0) {
              drawNext[count] = -1;
              backHead = count;
              backTail = count;
            } else if (sprite.type == 66) {
              short head = backHead;
              if (sprite.params[9] != 0) {
                if (sprite.params[9] == 1) {
                  if (drawList[head].type == 66 && drawList[head].params[9] != 0) {
                    drawNext[count] = head;
                    backHead = count;
                  } else {
                    if (drawNext[head] < 0) {
                      backTail = count;
                    }
                    drawNext[count] = drawNext[head];
                    drawNext[head] = count;
                  }
                } else {
                  short tail = backTail;
                  backTail = count;
                  drawNext[tail] = count;
                  drawNext[count] = -1;
                }
              } else {
                drawNext[count] = head;
                backHead = count;
              }
            } else {
              short tail = backTail;
              backTail = count;
              drawNext[tail] = count;
              drawNext[count] = -1;
            }
          } else if ((sprite.flags & 0x80) != 0) {
            if (frontTail < 0) {
              drawNext[count] = -1;
              frontHead = count;
              frontTail = count;
            } else if (!heroMode && sprite == mainPlayer) {
              drawNext[count] = frontHead;
              frontHead = count;
            } else if (sprite.type == 69) {
              // A type-69 sprite goes right behind mainPlayer when mainPlayer leads the front
              // layer, so it is drawn just after the player. Otherwise it becomes the new front
              // head.
              if (drawList[frontHead] == mainPlayer) {
                drawNext[count] = drawNext[frontHead];
                drawNext[frontHead] = count;
                if (frontTail == frontHead) {
                  frontTail = count;
                }
              } else {
                drawNext[count] = frontHead;
                frontHead = count;
              }
            } else if (heroMode && (sprite.type == 56 || sprite.type == 14)) {
              drawNext[count] = frontHead;
              frontHead = count;
            } else {
              drawNext[count] = -1;
              drawNext[frontTail] = count;
              frontTail = count;
            }
          } else if (midHead < 0) {
            drawNext[count] = -1;
            midHead = count;
            midTail = count;
          } else {
            drawNext[count] = -1;
            drawNext[midTail] = count;
            midTail = count;
          }
          count++;
        }
      }
    }
    // Joins the layers as back tail, then mid head, then front head. With no middle layer, the
    // back tail first gets -1 and is then pointed straight at the front head.
    drawHead = -1;
    short s = -1;
    if (backHead != -1) {
      drawHead = backHead;
      s = backTail;
      drawNext[s] = midHead;
    }
    if (midHead != -1) {
      if (drawHead == -1) {
        drawHead = midHead;
      }
      drawNext[midTail] = frontHead;
    } else if (drawHead != -1) {
      drawNext[s] = frontHead;
    }
    if (frontHead != -1 && drawHead == -1) {
      drawHead = frontHead;
    }
  }

  // Hits every damageable sprite within the source's radius (params[3]) with params[2] damage.
  public static void applyBlast(Sprite source) {
    short radius = source.params[3];
    short damage = source.params[2];
    // Flag 0x80 moves the source into the front draw layer.
    source.flags |= 0x80;
    // Candidates are gathered from the 64 px cells touching a ±100 px box. A radius larger than
    // that reaches only sprites lying in those cells.
    blastRect[0] = (short) (source.x - 100);
    blastRect[2] = (short) (source.x + 100);
    blastRect[1] = (short) (source.y - 100);
    blastRect[3] = (short) (source.y + 100);
    int row;
    if ((row = blastRect[1] / 64) < 0) {
      row = 0;
    }
    int startCol;
    if ((startCol = blastRect[0] / 64) < 0) {
      startCol = 0;
    }
    for (; row < cellY.length; row++) {
      // Rows are in ascending y order, so the first row starting below the box ends the search.
      if (cellY[row] > blastRect[3]) {
        return;
      }
      for (int col = startCol; col < cellX.length && cellX[col] <= blastRect[2]; col++) {
        Sprite cell = cellGrid[row][col];
        while (cell != null) {
          Sprite target = cell;
          cell = cell.next;
          if ((target.flags & 8) != 0 && (target.flags & 0x200000) != 0) {
            // The distance is measured from the centre that updateCenter leaves in
            // Sprite.lastPoint.
            target.updateCenter(true);
            int dist;
            // The distance must be strictly below the radius. Same-team targets and sources on
            // team 4 never take damage.
            if ((dist = distance(Sprite.lastPoint[0] - source.x, Sprite.lastPoint[1] - source.y)) < radius && source.team != target.team && source.team != 4) {
              target.hit(source, damage);
            }
          }
        }
      }
    }
  }

  public final void hideNotify() {
    paused = true;
    lastModeId = 0;
    if (musicSoundId >= 0) {
      lastMenuIndex = musicSoundId;
      stopSoundEffect(1);
      stopSoundEffect(ambientSoundId);
    }
    // On screen 14 the game is suspended, unless a cutscene's params[9] has reached 4 or more.
    if (currentScreen == 14 && (cutsceneSprite == null || cutsceneSprite.params[9] < 4)) {
      suspendGame();
    }
    lastMenuIndex = lastDialogIndex;
  }

  public final void showNotify() {
    paused = false;
    lastModeId = 0;
    if (lastMenuIndex >= 0) {
      // Sound is not resumed onto the suspend screen 18.
      if (previousScreen == 18 && currentScreen == 9 || currentScreen == 18) {
        return;
      }
      // Sound resumes, and the stored id is cleared, only outside the in-game return path or
      // during cutscene stages 4 and 5.
      if (previousScreen != 14 || currentScreen == 11 || cutsceneSprite != null && (cutsceneSprite.params[9] == 4 || cutsceneSprite.params[9] == 5)) {
        playSound(lastMenuIndex);
        lastMenuIndex = -1;
      }
    }
  }

  public static void rememberPlayingSound() {
    try {
      // With no player, or on any exception, lastDialogIndex keeps its previous value.
      if (GloftAMAR.audio.player != null) {
        // 400 is Player.STARTED
        if (400 == GloftAMAR.audio.player.getState()) {
          lastDialogIndex = SoundManager.currentSoundId;
        } else {
          lastDialogIndex = -1;
        }
      }
    } catch (Exception e) {
    }
  }

  public final void startGame() {
    System.gc();
    display = Display.getDisplay(GloftAMAR.instance);
    display.setCurrent(this);
    lastTickTime = System.currentTimeMillis();
    display.callSerially(this);
  }

  private static void exitApp() {
    GloftAMAR.instance.destroyApp(true);
  }

  public final void run() {
    if (paused) {
      Thread.yield();
      return;
    }
    // Watchdog for a stuck display. If the screen is unchanged and nothing has been repainted for
    // 1.5 s (outside screen 14), or no tick has run for 3.5 s on screen 14 or 18, a hide/show
    // cycle is forced. Level 11 is exempt.
    if (lastTickScreen == currentScreen && levelIndex != 11) {
      if (System.currentTimeMillis() - lastRepaintTime > 1500 && lastRepaintTime != 0 && currentScreen != 14) {
        hideNotify();
        showNotify();
      } else if (System.currentTimeMillis() - lastTickTime > 3500 && !gameOver && (currentScreen == 14 || currentScreen == 18)) {
        hideNotify();
        showNotify();
      }
    }
    if (running) {
      try {
        lastTickTime = System.currentTimeMillis();
        lastTickScreen = currentScreen;
        tick();
        try {
          long j = 0;
          Thread.yield();
          long currentTimeMillis = System.currentTimeMillis();
          if (currentTimeMillis > lastFrameTime) {
            j = currentTimeMillis - lastFrameTime;
          }
          // Paces frames to about 90 ms. For example, 30 ms since the last frame means a 60 ms
          // sleep. A clock that went backwards leaves j at 0 and gives the full 90 ms.
          if (j < 90) {
            Thread.sleep(90 - j);
          } else {
            Thread.sleep(1);
          }
        } catch (Exception e) {
        }
        lastFrameTime = System.currentTimeMillis();
      } catch (Exception e2) {
      }
      // Repaint runs even when tick threw, because the outer catch swallows the exception.
      repaint();
      lastRepaintTime = System.currentTimeMillis();
      return;
    }
    // Once running is false, the next serial call exits the app.
    exitApp();
  }

  public static void markCollisionRect(short[] rect, int mask, boolean clear) {
    markCollisionArea(rect[0], rect[1], rect[2], rect[3], mask, clear);
  }

  // Sets (or clears) the mask bits on every collision cell covered by the rectangle.
  private static void markCollisionArea(int left, int top, int right, int bottom, int mask, boolean clear) {
    // Converts pixels to tiles, and both edges are inclusive. With a tileSize of 16, left 0 and
    // right 31 cover tiles 0 and 1.
    int i6 = left / tileSize;
    int i7 = top / tileSize;
    int i8 = right / tileSize;
    int i9 = bottom / tileSize;
    int i10 = (mapCols * i7) + i6;
    int i11 = i10;
    int i12 = i6;
    if (clear) {
      // When clearing, the mask is inverted so that the AND below removes only the mask bits.
      mask ^= -1;
    }
    while (i7 <= i9) {
      int i13 = i11;
      for (int i14 = i12; i14 <= i8; i14++) {
        // Tiles off the map are skipped, but the running index still advances, so rectangles that
        // hang off the map stay aligned.
        if (i14 >= 0 && i14 < mapCols && i7 >= 0 && i7 < mapRows) {
          if (clear) {
            byte[] bArr = collisionMap;
            int i15 = i13;
            bArr[i15] = (byte) (bArr[i15] & mask);
          } else {
            byte[] bArr2 = collisionMap;
            int i16 = i13;
            bArr2[i16] = (byte) (bArr2[i16] | mask);
          }
        }
        i13++;
      }
      i11 += mapCols;
      i7++;
    }
  }

  public static byte getCollision(int i, int i2, boolean z, int i3) {
    // While risingSprite has flag 2048, lookups shift up by riseOffset. The shift is in pixels
    // when z is true and in whole tiles otherwise, and it is clamped at row 0.
    if (risingSprite != null && (risingSprite.flags & 2048) != 0) {
      if (z) {
        i2 -= riseOffset;
        if (i2 < 0) i2 = 0;
      } else {
        i2 -= riseOffset / tileSize;
        if (i2 < 0) i2 = 0;
      }
    }
    // z true means i and i2 are pixel coordinates; false means they are tile coordinates.
    if (z) {
      i /= tileSize;
      i2 /= tileSize;
    }
    // Anything outside the map reads as 0, meaning no collision bits.
    return (i < 0 || i >= mapCols || i2 < 0 || i2 >= mapRows) ? 0 : (byte) (collisionMap[(i2 * mapCols) + i] & i3);
  }

  public static int getCollisionCell(int i, int i2) {
    // Tile coordinates, low four collision bits only.
    return getCollision(i, i2, false, 15);
  }

  private static void initLevel() throws Exception {
    levelScore = 0;
    newRecord = false;
    hudDirty = false;
    camX = 0;
    camY = 0;
    scoreBonus = 0;
    camOffsetX = 0;
    camOffsetY = 0;
    setGameState((byte) 0, 0);
    checkpointId = -1;
    // Cell counts round up. A 40-tile row at tileSize 16 is 640 px, giving 639 / 64 + 1 = 10
    // cells.
    short cols = (short) ((mapCols * tileSize - 1) / 64 + 1);
    short rows = (short) ((mapRows * tileSize - 1) / 64 + 1);
    cellX = new short[cols];
    cellY = new short[rows];
    cellGrid = new Sprite[rows][cols];
    for (int i = 0; i < cellX.length; i++) {
      cellX[i] = (short) (i * 64);
    }
    for (int i2 = 0; i2 < cellY.length; i2++) {
      cellY[i2] = (short) (i2 * 64);
    }
    drawList = new Sprite[80];
    drawNext = new short[80];
    for (int i3 = 0; i3 < anchorSprite.length; i3++) {
      if (anchorSprite[i3] != null) {
        anchorSprite[i3].setActive(false);
      }
    }
    // A sprite with params[8] >= 0 is linked in front of that anchor. One with params[8] < 0
    // becomes firstCheckpoint, which must exist before the prev-walk below.
    for (int i4 = 0; i4 < pendingSprites.size(); i4++) {
      Sprite sprite = (Sprite) pendingSprites.elementAt(i4);
      short anchor = sprite.params[8];
      if (anchor >= 0) {
        anchorSprite[anchor].prev = sprite;
        sprite.next = anchorSprite[anchor];
      } else {
        firstCheckpoint = sprite;
      }
    }
    pendingSprites.removeAllElements();
    pendingSprites.trimToSize();
    while (firstCheckpoint.prev != null) {
      firstCheckpoint = firstCheckpoint.prev;
    }
    currentCheckpoint = firstCheckpoint;
    // Phase 3 makes the first updateCheckpoints call switch to phase 0 with a pending check.
    levelPhase = 3;
    levelTimer = firstCheckpoint.params[5];
    if (levelTimer > 0) {
      hudValues[2] = levelTimer;
    } else {
      hudValues[2] = 0;
    }
    levelEventFlag = false;
    heroMode = firstCheckpoint.params[1] == 1;
    levelImage = Image.createImage(levelImageWidth, levelImageHeight);
    levelGraphics = levelImage.getGraphics();
    if (heroMode) {
      camX = (short) (hero.x - 110);
      camY = (short) (hero.y - 77);
    } else {
      // The player sits 110 px right of and 77 px below the camera origin. The x offset is nudged
      // by -3 or 11 depending on facing.
      camX = startCamX = (short) (mainPlayer.x - 110 + (mainPlayer.facing == -1 ? -3 : 11));
      camY = startCamY = (short) (mainPlayer.y - 77);
    }
    showBanner(7, 0);
    comboTimer = 0;
    comboCount = 0;
    // A fresh 25-sprite pool is created for each level; unloadLevel drops it.
    Sprite.pool = new Sprite[25];
    Sprite.poolIndex = -1;
    for (int i5 = 0; i5 < 25; i5++) {
      Sprite.pool[i5] = new Sprite();
    }
  }

  private static void finishLevel() {
    Sprite sprite = heroMode ? hero : mainPlayer;
    // While the vehicle is in state 2, the vehicle's health is scored instead of the player's.
    if (!heroMode && Counter.vehicle != null && Counter.vehicleState == 2) {
      sprite = Counter.vehicle;
    }
    // Health scales to 0..1000. For example, 30 of 60 health gives 500.
    healthScore = 1000 * sprite.health / sprite.maxHealth;
    itemScore = itemCount * 1000;
    totalScore = levelScore + itemScore + healthScore;
    rank = totalLives(totalScore);
    // Records are indexed by difficulty * levelCount + levelIndex. They are replaced only by a
    // strictly higher total.
    if (totalScore > highScores[difficulty * levelCount + levelIndex]) {
      highScores[difficulty * levelCount + levelIndex] = (short) totalScore;
      highRanks[difficulty * levelCount + levelIndex] = (byte) rank;
      storeRecord(levelIndex, difficulty);
      newRecord = true;
    }
    updateLevelProgress(levelIndex);
    saveRecords(true);
  }

  private static void unloadLevel() {
    freeResources();
    hudValues[3] = 0;
    Sprite.pool = null;
    rootSprite = null;
    anchorSprite = null;
    layerData = null;
    tileData = null;
    collisionMap = null;
    pendingSprites.removeAllElements();
    pendingSprites.trimToSize();
    currentCheckpoint = null;
    firstCheckpoint = null;
    cellX = null;
    cellY = null;
    cellGrid = null;
    drawHead = -1;
    drawList = null;
    drawNext = null;
    hero = null;
    mainPlayer = null;
    activeCount = 0;
    linkedSprite = null;
    trackedSprite = null;
    overlaySprite = null;
    effectSprite = null;
    markerSprite = null;
    Sprite.frameData = null;
    Sprite.moduleData = null;
    Sprite.animData = null;
    Sprite.flagData = null;
    Sprite.offsetData = null;
    Sprite.cachedFrames = null;
    levelImage = null;
    levelGraphics = null;
    levelBytes = null;
    packBuffer = null;
    dataBuffer = null;
    for (int i = 0; i < 3; i++) {
      hudImages[i] = null;
    }
    if (images != null) {
      for (int i = 0; i < images.length; i++) {
        images[i] = null;
      }
      images = null;
    }
    if (spriteSheets != null) {
      for (int i = 0; i < spriteSheets.length; i++) {
        if (spriteSheets[i] != null) {
          spriteSheets[i].release();
          spriteSheets[i] = null;
        }
      }
      spriteSheets = null;
    }
    screenImage = null;
    screenGraphics = null;
    // Collected after every level reference has been dropped.
    System.gc();
  }

  // Advances the checkpoint chain: phase 3 starts the level, phase 2 moves to the next checkpoint.
  private static void updateCheckpoints() {
    // State 5 means the level has ended, so the checkpoint chain is frozen.
    if (gameState == 5) {
      return;
    }
    if (levelPhase == 3) {
      levelPhase = 0;
      checkpointPending = true;
      return;
    }
    if (levelPhase == 2) {
      currentCheckpoint = currentCheckpoint.next;
      currentCheckpoint.prev.pushState(3, currentCheckpoint.prev.direction);
      applyCheckpoint(false);
      if (currentCheckpoint != null) {
        // Checkpoints whose params[6] is negative are passed over.
        while (currentCheckpoint.params[6] < 0) {
          currentCheckpoint = currentCheckpoint.next;
        }
        // A non-negative params[7] names an anchor to activate on arrival.
        if (currentCheckpoint.params[7] >= 0) {
          anchorSprite[currentCheckpoint.params[7]].setState(1, 0);
        }
        checkpointId = currentCheckpoint.params[10];
        levelPhase = 0;
      }
    } else if (checkpointPending) {
      checkpointPending = false;
      levelPhase = 2;
      // Walks the anchors chained through params[6]. Any anchor with status -1 loses the level.
      // Any anchor not at status 1 keeps the phase at 0, so the check repeats later.
      for (short s = currentCheckpoint.params[6]; s >= 0; s = anchorSprite[s].params[6]) {
        int status = anchorSprite[s].status;
        if (status == -1) {
          endLevel(anchorSprite[s], -1);
          break;
        }
        if (status != 1) {
          levelPhase = 0;
        }
      }
      if (levelPhase == 2) {
        if (currentCheckpoint != firstCheckpoint) {
          currentCheckpoint.pushState(1, currentCheckpoint.direction);
          currentCheckpoint.pushState(2, currentCheckpoint.direction);
        }
        // Clearing the last checkpoint wins the level.
        if (currentCheckpoint.next == null) {
          endLevel(hero, 1);
        }
      }
    }
  }

  // result 1 = level won, -1 = level lost
  public static void endLevel(Sprite sprite, int result) {
    // Once the level has ended, further win or loss calls are ignored.
    if (gameState == 5) {
      return;
    }
    if (sprite != null) {
      spawnEffect(sprite.x, sprite.y, 4);
    }
    // hudValues[3] is 1 for a win and 2 for anything else.
    hudValues[3] = result == 1 ? 1 : 2;
    levelPhase = result;
    stopSoundEffect(1);
    if (result == 1) {
      if (!heroMode) {
        playSound(8);
      }
      // In hero mode the score is settled and the level unloaded at once. Otherwise the game
      // enters state 5, passing 20.
      if (heroMode) {
        finishLevel();
        unloadLevel();
        changeScreen(20);
        return;
      }
      setGameState((byte) 5, 20);
      return;
    }
    if (result == -1) {
      levelFailed = true;
      setGameState((byte) 5, 20);
      gameOver = true;
    }
  }

  private static void loadLevelTable() {
    try {
      DataInputStream dataInputStream = new DataInputStream(getResourceStream("/c"));
      levelCount = readValue(dataInputStream, 1);
      levelIds = new short[levelCount];
      for (int i = 0; i < levelCount; i++) {
        levelIds[i] = (short) readValue(dataInputStream, 1);
      }
      // Leaves levelCount one below the number of ids read into levelIds.
      levelCount--;
      int tableCount = readValue(dataInputStream, 3);
      levelData = new short[tableCount][];
      for (int i2 = 0; i2 < tableCount; i2++) {
        System.gc();
        int length = readValue(dataInputStream, 3);
        levelData[i2] = new short[length];
        for (int i3 = 0; i3 < length; i3++) {
          levelData[i2][i3] = (short) readValue(dataInputStream, 1);
        }
      }
      dataInputStream.close();
    } catch (Exception e) {
    }
  }

  private static void suspendGame() {
    resumeTimer = 0;
    if (musicSoundId >= 0) {
      lastMenuIndex = musicSoundId;
      stopSoundEffect(1);
    }
    lastMenuIndex = musicSoundId;
    System.out.println("s_interruptSoundId = s_curMidiSoundId ;::" + lastMenuIndex);
    // 400 is Player.STARTED. If the player is running, its current sound is remembered for
    // resuming.
    if (400 == GloftAMAR.audio.player.getState()) {
      lastMenuIndex = SoundManager.currentSoundId;
    }
    stopSoundEffect(ambientSoundId);
    stopSoundEffect(musicSoundId);
    changeScreen(18);
  }

  // Moves the camera at most a few pixels per frame towards its target.
  public static void updateCamera(boolean z) {
    int step = heroMode ? 2 : 4;
    // The first eased call only turns easing on, without clamping.
    if (z && !cameraEasing) {
      cameraEasing = true;
    } else {
      // Each axis moves at most step px per frame toward the target. With prevCamX 100, camX 110
      // and step 4, the camera lands on 104.
      int i = camX - prevCamX;
      int i2 = camY - prevCamY;
      if (Math.abs(i) > step) {
        camX = (short) (prevCamX + ((step * i) / Math.abs(i)));
      }
      if (Math.abs(i2) > step) {
        camY = (short) (prevCamY + ((step * i2) / Math.abs(i2)));
      }
      // Easing ends once both axes are within one step.
      if (Math.abs(i) <= step && Math.abs(i2) <= step) {
        cameraEasing = false;
      }
    }
    prevCamX = camX;
    prevCamY = camY;
  }
}
