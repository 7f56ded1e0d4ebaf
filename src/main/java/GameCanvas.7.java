import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Runs the game and hears player events. Nearly all state is static, shared by every instance.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  // --- Constants ---
  public static final int W=220, H=155, MAX_BYTE=255, MI=-1;

  // --- Entity State ---
  public static Hero hero;
  public static Counter counter;
  public static Sprite activeEntity;
  public static Sprite bossActor;
  public static Sprite dialogSprite;
  public static Sprite selectImg;
  public static Sprite flyingActor;
  public static Sprite anchorSprite;
  public static int shiftCfg;
  public static Sprite pendingSprite = null;
  public static int initVx;
  public static int initVy;
  public static int initPhaseDx;
  public static int initFollowY = 0;
  public static byte stageMode;
  public static int phaseTimer;

  // --- Level Data ---
  public static int frameCols;
  public static int mapCols;
  public static int mapRows;
  public static byte[] tileData;
  public static int tileSize;
  public static byte[][] levelData;
  public static byte[][] animTable;

  // --- Camera State ---
  public static short scrollX;
  public static short cameraX;
  public static short cameraY;
  public static short scrollX2;
  public static short scrollY;
  public static short[] inventory = new short[4];
  public static Vector entities = new Vector(24);
  public static Sprite[][] actorGrid;
  public static boolean sceneActive;
  public static int gameTick;
  public static int animTick;
  public static int screenId = 0;
  public static int currentLevel;
  public static int lastHealth;
  public static int frameCount = 0;
  public static Graphics backGraphics;
  public static boolean debugMode;
  public static Image frontBuffer;
  public static Graphics bufferGraphics;
  public static int levelCount;
  public static byte[][] animData;
  public static int cameraY3;
  public static int bufferHeight;
  public static byte[] maskTiles;
  public static byte[] inputBuffer;
  public static int frameTick = 0;
  public static boolean autoScroll;
  public static int scrollDirection;
  public static int[] timers = new int[5];
  public static boolean demoMode;
  public static int baseOffset = 0;
  public static int bandLimit;
  public static Image[] backgroundImages = new Image[3];

  // --- Panel State ---
  private static boolean menuOpen = false;
  private static int introStep;
  private static int doorTimer;
  private static int doorDirection;
  private static int doorType;
  private static int doorOffset;
  public static int lastPanel = -2;
  public static boolean soundEnabled = false;
  public static int lastFaceId = -1;
  public static byte[][] assetData;
  public static int levelTime;
  public static int frameCount2;
  public static int cursorY;
  public static int menuIndex2;
  public static int difficulty;

  // --- Save Data ---
  public static final byte[] keyTable = new byte[106];
  public static short[] levelScores = {12000, 10000, 10000, 13000, 24000, 10000, 23000, 13000, 28000, 10000, 4000};
  public static short[] bestScores;
  public static byte[] bestRanks;

  // --- Input State ---
  public static int actionFlag = 0;
  public static int keyPressedBits = 0;
  public static int fillColor = 0;
  public static int ammoDelta = 0;
  public static int energyDelta = 0;
  public static int hudTimer;
  public static boolean hudVisible;


  /**
   * Draws the 220 by 21 status strip on backGraphics. Types 7, 4 and 1 close the menu; 2 and 5
   * reset the intro only for a new param.
   */
  public static void drawPanel(int type, int param) {
    if (type == 7 || type == 4 || type == 1) { menuOpen = false; doorTimer = 0; }
    if ((type == 5 || type == 2) && lastPanel != param) { introStep = 0; doorOffset = 1; }

    switch (type) {
      case 0:
        drawPanel(6, 0);
        break;
      case 1:
        if (pendingSprite == null) {
          if (timers[0] >= 0) break;
          drawPanel(6, 0);
          dialogSprite.setFrame(1, 0, 64, 0);
          dialogSprite.paint(backGraphics, true);

          int curHP = counter.health, maxHP = counter.maxHealth;
          if (Counter.mode == 2 && Counter.target != null) { curHP = Counter.target.health; maxHP = Counter.target.maxHealth; }
          // Full health is 52 pixels, e.g. 30 of 60 gives 26, red at a quarter or less. maxHP must
          // not be zero; type 7 checks before calling.
          int w = (curHP * 52) / maxHP;
          backGraphics.setColor((curHP <= (maxHP >> 2)) ? 16711680 : 65280);
          backGraphics.fillRect(21, 2, w, 2);

          dialogSprite.setFrame(2, 0, 64, 0);
          dialogSprite.paint(backGraphics, true);
          int hpIcon = 10, blankIcon = 8, count = Counter.count;
          int spacing = 3;
          if (Counter.mode == 1) { hpIcon = 11; blankIcon = 9; spacing = 5; }
          else if (Counter.mode == 3) { hpIcon = 13; blankIcon = 14; count = counter.lives; spacing = 4; }
          else if (Counter.mode == 2) { hpIcon = 15; blankIcon = 14; count = (1 + Counter.count) >> 1; spacing = 4; }

          selectImg.setFrame(hpIcon, 0, 64, 0);
          selectImg.paint(backGraphics, true);
          if (count > 0) {
            for (int ii = 0; ii < count; ii++) {
              selectImg.setFrame(blankIcon, 0, 22 + (ii * spacing), 8);
              selectImg.paint(backGraphics, true);
            }
          }
        }
        break;
      case 2:
        menuOpen = true;
        doorDirection = param;
        doorType = 2;
        introStep = 0;
        // Text is redrawn only when param changes; type 7 resets lastPanel to -2 to force it.
        if (param != lastPanel) {
          lastPanel = param;
          drawPanel(6, 0);
          backGraphics.setColor(-14973696);
          backGraphics.drawLine(0, 0, 219, 0); backGraphics.drawLine(0, 20, 219, 20);
          drawTextBlock(backGraphics, param, 0, 22, 0, 198, 21, 0, 6, 0, 1);
        }
        dialogSprite.setFrame(3, frameCount, 0, 0);
        dialogSprite.paint(backGraphics, true);
        break;
      case 4: {
        if (pendingSprite != null) break;
        drawPanel(6, 0);
        dialogSprite.setFrame(1, 0, 64, 0);
        dialogSprite.paint(backGraphics, true);
        selectImg.setFrame(1, 0, 64, 0);
        selectImg.paint(backGraphics, true);

        int totalHP = hero.stats[8];
        // Easy raises the maximum by a quarter, hard lowers it: 40 becomes 50 or 30.
        if (difficulty == 0) totalHP += (totalHP >> 2);
        else if (difficulty == 2) totalHP -= (totalHP >> 2);

        int perc = (hero.health * 52) / totalHP;
        backGraphics.setColor((hero.health <= (totalHP >> 2)) ? 16711680 : 65280);
        backGraphics.fillRect(21, 2, perc, 2);

        dialogSprite.setFrame(2, 0, 64, 0);
        dialogSprite.paint(backGraphics, true);
        int p1, p2 = -1, offset = 0;
        // A single digit moves 5 pixels left, into the tens slot.
        if (Hero.smartBombs < 10) { p1 = Hero.smartBombs; offset = -5; }
        else { p2 = Hero.smartBombs / 10; p1 = Hero.smartBombs % 10; }
        if (p2 > 0) {
          selectImg.setFrame(0, p2, 69, 10);
          selectImg.paint(backGraphics, true);
        }
        if (p1 >= 0) {
          selectImg.setFrame(0, p1, 74 + offset, 10);
          selectImg.paint(backGraphics, true);
        }

        selectImg.setFrame(0, Hero.specialShots, 114, 10);
        selectImg.paint(backGraphics, true);
        break;
      }
      case 5:
        menuOpen = true;
        doorDirection = param;
        doorType = 5;
        introStep = 0;
        if (param == lastPanel) return;
        lastPanel = param;
        drawPanel(6, 0);
        backGraphics.setColor(-14973696);
        backGraphics.drawRect(0, 0, 219, 20);
        drawTextBlock(backGraphics, param, 0, 8, 0, 204, 21, 0, 3, 0, 1);
        break;
      case 6:
        // Clear the panel strip with the given color
        backGraphics.setClip(0, 0, 220, 21);
        backGraphics.setColor(param);
        backGraphics.fillRect(0, 0, 220, 21);
        return;
      case 7:
        lastPanel = -2;
        drawPanel(0, 0);
        if (autoScroll) {
          if (hero != null) drawPanel(4, hero.health);
        } else {
          if (counter != null && counter.maxHealth != 0) drawPanel(1, 0);
        }
        break;
      default:
        break;
    }
    // Types 6 and an unchanged 5 return before this.
    timers[1] = 1;
  }


  /**
   * Resource /s holds an unsigned byte count, then each entry's length and bytes. Errors are
   * swallowed, so assetData can be null or partly filled when passed on.
   */
  private static void loadAssets() {
    try {
      DataInputStream dis = new DataInputStream(openResource("/s"));
      assetData = new byte[dis.readUnsignedByte()][];
      for (int i = 0; i < assetData.length; i++) {
        int len = readValue(dis, 1);
        assetData[i] = new byte[len];
        dis.readFully(assetData[i]);
      }
      dis.close();
    } catch (Exception e) { }
    GloftAMAR.soundManager.loadSounds(assetData);
    System.gc();
  }
  public final void playerUpdate(Player p, String event, Object data) {
    try { if ((event == "endOfMedia") || (event == "stopped")) lastFaceId = -1; }
    catch (Exception exc) { }
  }



  private static void resetSound() { SoundManager.stopIfPlaying(); }

  public static void playSound(int soundType) {
    if (soundEnabled && soundType >= 0) {
      SoundManager.stopCurrent();
      // Ids above 6, except 9, are reloaded before playing; negative ids and disabled sound do
      // nothing.
      if (soundType > 6 && soundType != 9) GloftAMAR.soundManager.reloadSound(soundType);
      GloftAMAR.soundManager.play(soundType);
      System.out.println("soundPlaysoundPlaysoundPlaysoundPlaysoundPlay::" + soundType);
    }
  }

  private static void stopSoundEffect(int soundId) {
    System.out.println("soundStopsoundStopsoundStopsoundStop:::" + soundId);
    SoundManager.stopCurrent();
  }

  //[ MAP ]
  private static void drawMap(Graphics gr) {
    int lvX = 0, lvY = 0;
    short sX = scrollX2, sY = scrollY;
    // Integer division truncates toward zero, so negative scroll values step down one to get the
    // floor, e.g. tile 16 and sX -5 gives -1, not 0.
    int tileX1 = (sX) / tileSize; if (sX < 0 && (sX % tileSize != 0)) tileX1--;
    int tileX2 = tileX1 + (W + tileSize - 1) / tileSize;
    int tileY1 = (sY) / tileSize; if (sY < 0 && (sY % tileSize != 0)) tileY1--;
    int tileY2 = tileY1 + (H + tileSize - 1) / tileSize;

    // debugMode forces one full redraw of the visible range, reseeds the remembered range and
    // clears itself.
    if (debugMode) {
      debugMode = false;
      drawTiles(bufferGraphics, tileX1, tileY1, tileX2, tileY2);
      levelTime = tileX1; cursorY = tileY1;
      frameCount2 = tileX2; menuIndex2 = tileY2;
    }

    // Only tile columns newly exposed since the last frame are redrawn into the ring. levelTime
    // and frameCount2 hold the last drawn first and last column, cursorY and menuIndex2 the rows.
    if (levelTime != tileX1) {
      int minX, maxX;
      if (levelTime < tileX1) { minX = frameCount2 + 1; maxX = tileX2; }
      else { minX = tileX1; maxX = levelTime - 1; }
      drawTiles(bufferGraphics, minX, tileY1, maxX, tileY2);
      levelTime = tileX1; frameCount2 = tileX2;
    }

    if (cursorY != tileY1) {
      int minY, maxY;
      if (cursorY < tileY1) { minY = menuIndex2 + 1; maxY = tileY2; }
      else { minY = tileY1; maxY = cursorY - 1; }
      drawTiles(bufferGraphics, tileX1, minY, tileX2, maxY);
      cursorY = tileY1; menuIndex2 = tileY2;
    }

    // The back buffer wraps around, so it is copied in up to four pieces
    int b1x = (sX + cameraY3) % cameraY3;
    int b1y = (sY + bufferHeight) % bufferHeight;
    int b2x = (sX + W) % cameraY3;
    int b2y = (sY + H) % bufferHeight;


    if (b2x > b1x) {

      if (b2y > b1y) drawImageClipped(gr, b1x, b1y, W, H, 0, 0);
      else { drawImageClipped(gr, b1x, b1y, W, H - b2y, 0, 0); drawImageClipped(gr, b1x, 0, W, b2y, 0, H - b2y); }
    } else {
     
      if (b2y > b1y) { drawImageClipped(gr, b1x, b1y, W - b2x, H, 0, 0); drawImageClipped(gr, 0, b1y, b2x, H, W - b2x, 0); }
      else {
        drawImageClipped(gr, b1x, b1y, W - b2x, H - b2y, 0, 0);
        drawImageClipped(gr, b1x, 0, W - b2x, b2y, 0, H - b2y);
        drawImageClipped(gr, 0, b1y, b2x, H - b2y, W - b2x, 0);
        drawImageClipped(gr, 0, 0, b2x, b2y, W - b2x, H - b2y);
      }
    }

    int mX1 = (cameraX) / tileSize; if (cameraX < 0 && (cameraX % tileSize != 0)) mX1--;
    int mX2 = mX1 + (W + tileSize - 1) / tileSize;
    int mY1 = (cameraY) / tileSize; if (cameraY < 0 && (cameraY % tileSize != 0)) mY1--;
    int mY2 = mY1 + (H + tileSize - 1) / tileSize;

    // shiftCfg grows by one every second frame while the hit box overlaps the rect in inventory,
    // except on screen 18 or stage mode 5. Once the overlap ends anchorSprite is dropped, and
    // shiftCfg is left as it is.
    if (anchorSprite != null) {
      anchorSprite.update();
      if (!rectsOverlap(inventory, Sprite.hitBox)) anchorSprite = null;
      else if ((frameTick % 2) == 0 && screenId != 18 && stageMode != 5) shiftCfg++;
    }

    drawLayer(gr, cameraX, cameraY, mX1, mY1, mX2, mY2, 1);
    drawLayer(gr, cameraX, cameraY, mX1, mY1, mX2, mY2, 2);
  }
  private static void drawTiles(Graphics gr, int x1, int y1, int x2, int y2) {
    int tileIdx = 0;
    int b1x = (x1 * tileSize + cameraY3) % cameraY3;
    int b1y = (y1 * tileSize + bufferHeight) % bufferHeight;

    for (int y = y1; y <= y2; y++) {
      int cx = b1x;
      for (int x = x1; x <= x2; x++) {
        if (x < 0 || y < 0 || y >= mapRows) tileIdx = MI;
        else {
          int tx = x;
          // Columns past frameCols repeat the map; rows outside the map and negative columns are
          // painted black.
          if (x >= frameCols) tx = x % frameCols;
          tileIdx = y * frameCols + tx;
        }
        gr.setClip(cx, b1y, tileSize, tileSize);

        if (tileIdx >= 0) {
          for (int i = 0; i <= 0; i++) {
            byte tileMask = (i == 0) ? inputBuffer[tileIdx >> 2] : maskTiles[tileIdx >> 1];
            byte tileVal = 0;
            tileVal = animData[i][tileIdx];

            if (tileVal != -1) {
              int frame = tileVal & 255;
              // Sheets are eight frames wide, so frame 19 comes from column 3, row 2. A stored -1
              // marks an empty cell; other negative bytes read as frames 128 to 254.
              int sy = (frame / 8) * tileSize;
              int sx = (frame % 8) * tileSize;
              int mode = 0;
              // inputBuffer packs two flip bits per tile, four tiles per byte; tile 5 reads byte 1
              // with bits 32 and 16. The pair is the drawRegion transform: 1 flips vertically, 2
              // mirrors, 3 does both.
              int bit = (i == 0) ? (1 << (7 - ((tileIdx % 4) << 1))) : (1 << (5 - ((tileIdx & 1) << 2) + ((2 - i) << 1)));
              if ((tileMask & bit) != 0) mode |= 1;
              if ((tileMask & (bit >> 1)) != 0) mode |= 2;
              gr.drawRegion(backgroundImages[i], sx, sy, tileSize, tileSize, mode, cx, b1y, 20); //Graphics.LEFT | Graphics.TOP
            }
            else if (i == 0) {
              gr.setColor(0);
              gr.fillRect(cx, b1y, tileSize, tileSize);
            }
          }
        }
        else {
          gr.setColor(0);
          gr.fillRect(cx, b1y, tileSize, tileSize);
        }
        cx += tileSize;
        if (cx >= cameraY3) cx -= cameraY3;
      }
      b1y += tileSize;
      if (b1y >= bufferHeight) b1y -= bufferHeight;
    }
  }


  private static void drawLayer(Graphics gr, int scrX, int scrY, int leftX, int topY, int rightX, int bottomY, int layerIdx) {
    int tileIdx = 0;
    int widthTile = (rightX - leftX + 1) * tileSize;
    int heightTile = (bottomY - topY + 1) * tileSize;
    // Layer 0 goes into the ring buffer through drawTiles, so it is skipped here.
    if (layerIdx == 0) return;

    int ir;
    int b1x = leftX * tileSize - scrX;
    int b1y = topY * tileSize - scrY;
    gr.setClip(0, 0, W, H);

    // Tile range of the looping band when the map repeats
    int loopZ0 = 0, loopZ1 = 0;
    // In demoMode the map loops over a band. Scrolling forward with tile 16, baseOffset 320 and
    // bandLimit 160, columns from 30 on map back from 20, so column 33 reads 23. Otherwise
    // baseOffset 320 gives loopZ0 29 and loopZ1 20, and row 18 reads row 27.
    if (demoMode) {
      if (scrollDirection > 0) {
        loopZ0 = baseOffset / tileSize;
        loopZ1 = (baseOffset + bandLimit) / tileSize;
      }
      else {
        loopZ0 = (baseOffset + H) / tileSize;
        loopZ1 = baseOffset / tileSize;
      }
    }

    for (int y = topY; y <= bottomY; y++) {
      int cx = b1x;
      for (int x = leftX; x <= rightX; x++) {
        if (x < 0 || x >= mapCols || y < 0 || y >= mapRows) tileIdx = MI;
        else {
          if (demoMode) {
            if (scrollDirection > 0) {
              int tx = x;
              if (x >= loopZ1) tx = loopZ0 + (x - loopZ1);
              tileIdx = y * mapCols + tx;
            }
            else {
              int ty = y;
              if (y <= loopZ1) ty = loopZ0 - (loopZ1 - y);
              tileIdx = ty * mapCols + x;
            }
          } else {
            tileIdx = y * mapCols + x;
          }
        }
        if (tileIdx < 0) {
          gr.setColor(0);
          gr.fillRect(cx, b1y, tileSize, tileSize);
        }
        else {
          byte tileMask = maskTiles[tileIdx >> 1];
          for (ir = layerIdx; ir <= layerIdx; ir++) {
            byte tileVal = 0;
            tileVal = animData[ir][tileIdx];
            if (tileVal == -1) continue;
            int frame = tileVal & 255;
            int sy = (frame / 8) * tileSize;
            int sx = (frame % 8) * tileSize;
            int cy = b1y;
            int mode = 0;
            int shift = (2 - ir) << 1;
            // maskTiles packs four bits per tile, two tiles per byte. An even tile uses bits 128
            // and 64 for layer 1 and 32 and 16 for layer 2; an odd tile uses 8, 4 and 2, 1.
            int bit = 1 << (5 - ((tileIdx & 1) << 2) + shift);
            if ((tileMask & bit) != 0) mode |= 1;
            if ((tileMask & (bit >> 1)) != 0) mode |= 2;
            // Tiles inside Sprite.hitBox are drawn lower by shiftCfg while anchorSprite is set.
            if (anchorSprite != null && isInsideRect(Sprite.hitBox, cameraX + cx, cameraY + b1y)) {
              cy += shiftCfg;
            }
            gr.drawRegion(backgroundImages[ir], sx, sy, tileSize, tileSize, mode, cx, cy + 0, Graphics.LEFT | Graphics.TOP);
          }
        }

        cx += tileSize;
        if (cx >= widthTile) cx -= widthTile;
      }
      b1y += tileSize;
      if (b1y >= heightTile) b1y -= heightTile;
    }
  }

 
  /**
   * Clipping to the destination and offsetting the whole image puts source point srcX, srcY at
   * destX, destY.
   */
  private static void drawImageClipped(Graphics gr, int srcX, int srcY, int destWidth, int destHeight, int destX, int destY) {
    gr.setClip(destX, destY, destWidth, destHeight);
    gr.drawImage(frontBuffer, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
  }

  // --- SAVE DATA HELPERS ---
  private static void setByte(int idx, int val) { keyTable[idx] = (byte) val; }
  private static byte getByte(int idx) { return keyTable[idx]; }
  // Shorts are stored little-endian
  private static void setShort(int idx, int val) {
    keyTable[idx] = (byte) (val & MAX_BYTE);
    keyTable[idx + 1] = (byte) ((val >> 8) & MAX_BYTE);
  }
  private static short getShort(int idx) { return (short) (((keyTable[idx] & MAX_BYTE) + ((keyTable[idx + 1] & MAX_BYTE) << 8))); }
  /**
   * keyTable layout: bytes 0 to 6 header, 3 groups of 11 shorts from byte 7, 3 groups of 11 rank
   * bytes from byte 73, filling all 106. Level 2 of group 1 uses bytes 33 and 86. The stride is 11
   * whatever levelCount is.
   */
  private static void setSaveShort(int x, int y, int v) { setShort((x << 1) + 7 + (22 * y), v); }
  private static short getSaveShort(int x, int y) { return getShort((x << 1) + 7 + (22 * y)); }
  private static void setSaveByte(int x, int y, int v) { setByte(73 + x + (11 * y), v); }
  private static byte getSaveByte(int x, int y) { return getByte(73 + x + (11 * y)); }

  /**
   * Byte 5 survives the wipe; all else, including the in-memory scores and ranks, is zeroed and
   * written out.
   */
  private static void resetSave() {
    byte bv = getByte(5);
    for (int i = 0; i < 106; i++) keyTable[i] = 0;
    for (int i = 0; i < bestScores.length; i++) bestScores[i] = 0;
    for (int i = 0; i < bestRanks.length; i++) bestRanks[i] = 0;
    setByte(5, bv);
    syncSaveRecord(true);
  }

  /**
   * The first record added gets id 1. Reading with no record sets byte 0 to -1 and returns false;
   * every other path returns true, even after a swallowed exception.
   */
  private static boolean syncSaveRecord(boolean write) {
    try {
      RecordStore rs = RecordStore.openRecordStore("AA_SAVE", true);
      if (rs.getNumRecords() <= 0) {
        if (!write) { rs.closeRecordStore(); setByte(0, -1); return false; }
        rs.addRecord(keyTable, 0, keyTable.length);
      } else {
        if (write) rs.setRecord(1, keyTable, 0, keyTable.length);
        else rs.getRecord(1, keyTable, 0);
      }
      rs.closeRecordStore();
    } catch (Exception e) { }
    return true;
  }

  /**
   * Sums rank plus one over group lvl; 11 levels all at rank 0 sum to 11, giving 2 minus 1, so
   * 1076 is returned.
   */
  private static int calcStars(int lvl) {
    int sum = 0;
    for (int i = 0; i < levelCount; i++) sum += bestRanks[(lvl * levelCount) + i] + 1;
    sum = ((sum - 1) / 5) + ((sum == 11) ? -1 : 0);

    return 1076 + sum - 1;
  }

  private static void initLevelData() {
    bestScores = new short[levelCount * 3];
    bestRanks = new byte[levelCount * 3];
    for (int c = 0; c < 3; c++) {
      for (int r = 0; r < levelCount; r++) {
        bestScores[(c * levelCount) + r] = getSaveShort(r, c);
        bestRanks[(c * levelCount) + r] = getSaveByte(r, c);
      }
    }
  }

  /**
   * Changes only keyTable; syncSaveRecord(true) persists it.
   */
  private static void setTileAt(int x, int y) {
    setSaveShort(x, y, bestScores[(y * levelCount) + x]);
    setSaveByte(x, y, bestRanks[(y * levelCount) + x]);
  }

  /**
   * Byte 4 moves to count plus one once count reaches it, up to 10; from count 10 it wraps to 0
   * and byte 2 becomes 2.
   */
  private static void updateCounter(int count) {
    if (count >= getByte(4)) {
      if (count < 10) setByte(4, count + 1);
      else { setByte(4, 0); setByte(2, 2); }
    }
  }

  /**
   * 9000 of a 12000 target is 75 percent, rating 3. Ratings run 0 to 4.
   */
  private static int getRating(int score) {
    int per = (score * 100) / levelScores[currentLevel];
    int r = 0;
    if (per >= 90) r = 4;
    else if (per >= 70) r = 3;
    else if (per >= 50) r = 2;
    else if (per >= 30) r = 1;
    return r;
  }



  public final void keyPressed(int k) {
    int bit = mapKeyCode(k);
    keyPressedBits |= bit;
  }
  public final void keyRepeated(int k) { keyPressedBits |= mapKeyCode(k); }
  public final void keyReleased(int k) { int bit = mapKeyCode(k); fillColor |= bit; }

  private static void clearInput() { actionFlag = 0; keyPressedBits = 0; fillColor = 0; ammoDelta = 0; energyDelta = 0; }
  /**
   * keyPressedBits and fillColor gather presses and releases from the key callbacks. A key pressed
   * and released between two updates stays held for this frame and its release carries to the
   * next, so a short tap is not lost. energyDelta gets this frame's releases.
   */
  private static void updateInput() {
    int ov = fillColor & keyPressedBits;
    actionFlag |= keyPressedBits; actionFlag &= ~fillColor; actionFlag |= ov;
    keyPressedBits = 0; energyDelta = fillColor; fillColor = ov;
    // ammoDelta keeps the last released bits until more than five frames pass after hudTimer; a
    // release while hudVisible is set clears both instead.
    if (ammoDelta != 0) { 
		if (frameCount - hudTimer > 5) { 
        ammoDelta = 0; hudTimer = frameCount; 
      } 
    }
    if (energyDelta != 0) { if (hudVisible) { ammoDelta = 0; hudVisible = false; }
    else { ammoDelta = energyDelta; hudTimer = frameCount; } }
  }

  /**
   * Unknown codes map to 0 and change nothing. 48 to 57 are the digit keys, 42 star, 35 hash.
   */
  private static int mapKeyCode(int k) {
    switch(k) {
      case -1: return 1; case -2: return 2; case -3: return 4; case -4: return 8;
      case -7: return 131072; case -6: return 65536; case -5: return 262144;
      case 48: return 16; case 49: return 32; case 50: return 64; case 51: return 128;
      case 52: return 256; case 53: return 512; case 54: return 1024; case 55: return 2048;
      case 56: return 4096; case 57: return 8192; case 42: return 16384; case 35: return 32768;
      default: return 0;
    }
  }

  // --- INPUT POLLING ---
  public static boolean consumeInput(int bit, boolean consume) {
    boolean res = (actionFlag & bit) != 0;
    if (res && consume) actionFlag &= ~bit;
    return res;
  }
  /**
   * Each release is reported once; the bit is cleared either way.
   */
  public static boolean wasReleased(int bit) {
    boolean res = (energyDelta & bit) != 0;
    energyDelta &= ~bit;
    return res;
  }
}
