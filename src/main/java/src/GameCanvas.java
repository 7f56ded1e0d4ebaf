import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Game canvas: the static state shared by the game screens and the paint routine that chooses
// what to draw for each screen.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static GameMidlet midlet;
    public static GameWorld world;
    public static Sprite player;
    public static Sprite partner;
    public static Sprite effectSprite;
    public static Sprite itemSprite;
    public static Sprite activeEntity;
    public static Sprite dialogSprite;
    public static Sprite hudSprite;
    public static Sprite bossSprite;
    public static Sprite weaponSprite;
    public static Sprite markerSprite;
    public static int spriteCount;
    public static Sprite pendingSprite = null;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapLayers;
    public static int mapOffset = 0;
    public static byte gameMode;
    public static int spriteTotal;
    public static Sprite[] sprites;
    public static int tileCols;
    public static int tileRows;
    public static int tileSize;
    public static byte[] tileFlags;
    public static int layerWidth;
    public static int layerHeight;
    public static int layerCount;
    public static byte[][] tileLayers;
    public static byte[][] collisionLayers;
    public static short targetX;
    public static short targetY;
    public static short cameraX;
    public static short cameraY;
    public static short maxCamX;
    public static short maxCamY;
    public static short minCamX;
    public static short minCamY;
    public static int scrollDx;
    public static int scrollDy;
    public static short shakeLevel;
    public static short[] cameraBounds = new short[4];
    public static int selectedIndex;
    public static Sprite focusSprite;
    public static Vector activeSprites = new Vector<>(24);
    public static int activeCount;
    public static int removedCount;
    public static Vector effects = new Vector<>(8);
    public static Sprite spawnSprite;
    public static Sprite exitSprite;
    public static short[] spawnX;
    public static short[] spawnY;
    public static Sprite[][] spriteGroups;
    public static Sprite[] spritePool;
    public static short[] spawnTypes;
    public static short checkpointId = -1;
    public static boolean levelLoaded;
    public static int levelNumber;
    public static Random random = new Random();
    public static int nextScreen;
    public static int screenId = 0;
    public static SpriteSheet[] spriteSheets;
    public static SpriteSheet headerSprite;
    public static int menuIndex2;
    public static int menuIndex;
    public static int animTick = 0;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static boolean fullRedraw = false;
    public static boolean soundOn = true;
    public static boolean paused;
    public static Image overlayImage;
    public static Graphics overlayGraphics;
    public static int overlayMode;
    public static short[] tileIndices;
    public static Image[] tileImages;
    public static SpriteSheet[] enemySheets;
    public static boolean firstFrame = true;
    public static byte[] entityTypes;
    public static byte[] entityStates;
    public static short[] entityX;
    public static short[] entityY;
    public static byte[] entityDirs;
    public static short[] entityIds;
    public static short[][] entityParams;
    public static byte[][] entityScripts;
    public static int scriptIndex;
    public static int scriptTimer;
    public static byte[] saveData;
    public static byte[] flagData;
    public static int loadProgress = 0;
    public static int loadStep;
    public static int loadTotal;
    public static InputStream resourceStream;
    public static DataInputStream dataStream;
    public static int keyState;
    public static int keyPressed;
    public static int tickCounter = 0;
    public static int frameCounter = 0;
    public static long lastFrameTime = System.currentTimeMillis();
    public static int[] keyQueue = new int[2];
    public static int queueHead;
    public static int queueTail;
    public static int[] keyTimes = new int[2];
    public static boolean keyHeld;
    public static int cursor;
    public static String pendingUrl;
    public static boolean textReady = false;
    private static int animCounter = 0;
    public static int keyRepeat = 0;
    public static boolean repeatActive;
    public static short[] savedBounds = new short[4];
    public static int lastMenuIndex = -1;
    public static int lastDialogIndex = -1;
    public static boolean menuChanged;
    public Display display;
    public static long startTime;
    public static long pauseTime;
    public static long elapsedTime;
    public static int levelTime;
    public static int lastLevel = -1;
    public static boolean timerRunning;
    public static short bgScrollX;
    public static short bgScrollY;
    public static int bgOffsetX;
    public static int bgOffsetY;
    public static int deathCount;
    public static int hudAlpha;
    public static int scoreValue;
    public static int livesValue;
    public static int energyValue;
    private static int pauseTimer;
    private static int hitCount;
    private static int fireCooldown;
    private static int jumpHeight;
    private static int dashTimer;
    private static int dodgeTimer;
    public static int bossHealth;
    public static int[] timers = new int[5];
    public static boolean timersActive;
    public static int baseOffset = 0;
    public static int flashTimer;
    public static int flashCount;
    public static int colorMask = 65280;
    public static int accumulator;
    public static boolean showHud;
    public static boolean showMenu;
    private static int snowTimer;
    // text assembled for drawing, written at bufferIndex
    public static byte[] textBuffer = new byte[400];
    public static int bufferIndex = 0;
    public static byte[] digitBuffer = new byte[12];
    /**
     * Parallel per-enemy arrays with room for 120 entries. The same index refers to the same enemy
     * in all five.
     */
    private static int[] enemyHp = new int[120];
    private static int[] enemyAttack = new int[120];
    private static int[] enemyRange = new int[120];
    private static int[] enemySpeed = new int[120];
    private static byte[] enemyFlags = new byte[120];
    private static int enemyTotal;
    private static boolean particlesReady = false;
    public static boolean animating = true;
    public static int segmentCount = 20;
    public static int[][] lineSegments = new int[2][40];
    public static int segmentIndex;

    public static final int[] colorBands = {2893585, 4472090, 6708007, 8944180, 10325052, 11772228, 13349964,
            14271059, 16638816};

    /**
     * Widths for colorBands, one per colour in the same order. The two arrays must keep the same
     * length; the widths add up to 77.
     */
    public static final int[] bandWidths = {10, 7, 14, 6, 6, 7, 6, 5, 16};

    public static SpriteSheet bannerSprite;
    public static SpriteSheet menuLayer;
    public static SpriteSheet pauseMenu;
    public static int activeMenuIndex = -1;
    public static int pendingArg = -1;
    public static int menuTop = 66;
    public static int[] paletteIndices = new int[3];
    public static String[] imagePaths = new String[3];
    public static short[][] imageIndexMaps = new short[3][];
    public static Image[] backgroundImages = new Image[3];

    private static boolean hasPanel = false;

    private static int introStep;
    private static int introTimer;
    private static int doorTimer;
    private static int doorFrame;
    private static int doorDirection;
    private static int doorType;
    private static int doorOffset;
    private static int doorHeight = 21;

    public static int lastPanel = -2;
    /**
     * One entry per stage, 11 in all, indexed like levelScores.
     */
    public static byte[] levelSoundIds = {10, 10, 11, 12, 12, 11, 10, 10, 12, 11, 12};
    public static boolean hasWeapon = false;
    public static int lastStageId = -1;
    public static int lastFaceId = -1;
    public static byte[][] cutsceneData;
    public static int cutsceneStep;
    public static int cutsceneTimer;
    public static int cutsceneFrame;
    public static int cutsceneX;
    public static int characterChoice;
    public static final byte[] keyTable = new byte[106];

    /**
     * There is one entry per stage, 11 in all, matching the level select. The values must stay at
     * or below 32767 to fit in a short.
     */
    public static short[] levelScores = {12000, 10000, 10000, 13000, 24000, 10000, 23000, 13000, 28000, 10000, 4000};
    public static short[] bestScores;
    public static byte[] bestRanks;
    public static int actionCounter;
    public static int bonusScore;
    public static int bonusLives;
    public static int bonusEnergy;
    public static int bonusAmmo;
    public static boolean blinkEnabled;
    public static int actionFlag = 0;
    public static int keyPressedBits = 0;
    public static int fillColor = 0;
    public static int ammoDelta = 0;
    public static int energyDelta = 0;
    public static int hudTimer;
    public static boolean hudVisible;
    public static short[] savedState = new short[24];
    public static boolean bulletsActive = false;
    public static short[][][] animationFrames;
    public static short[][] levelMap;
    public static int cameraTarget = -1;
    public static boolean canUpdate = true;
    public static boolean cameraLocked;
    public static int hudCounter;
    public static int hudStep;
    public static int hudValue;
    // sine of 0..90 degrees, scaled by 256
    private static final short[] sineTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230, 232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255, 255, 255, 256
    };

    public static boolean hasExtraLives;
    public static int deltaX;
    public static int deltaY;
    public static int velocityX;
    public static int velocityY;
    public static Image[] iconImages;
    public static Image arrowIcon;
    public static int iconIndex;
    public static int[][] scoreTable;
    public static int scoreCount;
    public static String[] scoreNames;

    public GameCanvas() { setFullScreenMode(true); }

    public static void loadLogo() {
        try {
            DataInputStream stream = new DataInputStream(openResource("/logo.gli"));
            headerSprite = new SpriteSheet();
            headerSprite.load(stream);
            headerSprite.setup(0, 1);
            stream.close();
        } catch (Exception error) {
            // ignored: the logo stays unloaded
        }
    }

    /**
     * Every screen here draws into a 220×176 area.
     */
    public final void paint(Graphics graphics) {
        try {
            graphics.setColor(0);

            switch (screenId) {
                case 0: // logo screen
                    if (headerSprite == null) loadLogo();
                    graphics.setClip(0, 0, 220, 176);
                    graphics.fillRect(0, 0, 220, 176);
                    headerSprite.drawFrame(graphics, 0, 66, 76, 0);
                    break;

                case 2: {
                    graphics.setClip(0, 0, 220, 176);
                    graphics.fillRect(0, 0, 220, 176);
                    drawTextBlock(graphics, 1066, 0, 20, 10, 180, 156, 3, 17, 0, 0);
                    drawSideLabels(graphics, -1, 31);
                    break;
                }

                case 3:
                {
                    graphics.setClip(0, 0, 220, 176);
                    graphics.fillRect(0, 0, 220, 176);
                    drawTextAt(graphics, 19, 110, 81, 17, 0, 0);
                    drawSideLabels(graphics, 1, 0);
                    break;

                }
                case 4:
                    graphics.setClip(0, 0, 220, 176);
                    graphics.setColor(25, 23, 16);
                    graphics.fillRect(0, 0, 128, 160);
                    headerSprite.drawFrame(graphics, 0, 0, 0, 0);
                    // This uses the same 5-of-9-ticks blink as the menu arrow.
                    if (animTick % 9 < 5) {
                        drawTextAt(graphics, 20, 110, 132, 17, 0, 0);
                    }
                    break;

                case 5: // main menu
                {
                    drawMenuScreen(graphics, -1);
                    if (activeMenuIndex != -1) break;
                    // Normally 7 entries are shown, starting at string 1049. When getByte(2) is
                    // non-zero, 8 entries start one id earlier at 1048 and the list moves up 8 px
                    // to make room.
                    int labelCount = 7;
                    int numbersOffset = 1049;
                    int yOffset = 0;
                    if (getByte(2) != 0) {
                        labelCount++;
                        numbersOffset = 1048;
                        yOffset = -8;
                    }
                    int axisActive = -1;
                    // Without extra lives, entry 1050 is skipped. The +8 recentres the list, which
                    // is one row shorter.
                    if (!hasExtraLives) yOffset += 8;
                    for (int row = 0; row < labelCount; row++) {
                        int adjustedRow = 0;
                        if (!hasExtraLives) {
                            // the entry 1050 is left out and the rows after it move up
                            if (numbersOffset + row == 1050) continue;
                            if (numbersOffset + row > 1050) adjustedRow--;
                        } else {
                            if (numbersOffset + row == 1050) axisActive = row;
                        }
                        // Rows are 15 px apart. For example, with 8 entries and yOffset -8 the
                        // rows sit at y 32, 47, ... 137.
                        drawScrollingMenu(graphics, 40 + (row + adjustedRow) * 15 + yOffset, cursor == row);
                        int ty = 40 + (row + adjustedRow) * 15 + yOffset;
                        int var = cursor == row ? 0 : 1;
                        // axisActive is the row holding 1050: row 2 when the list starts at 1048,
                        // row 1 when it starts at 1049. That entry gets style 2 only when the
                        // cursor is not on it.
                        if (axisActive == row && (cursor != 2 && numbersOffset == 1048 || cursor != 1 && numbersOffset == 1049)) {
                            var = 2;
                        }
                        drawTextAt(graphics, numbersOffset + row, 110, ty, 17, 0x1000, var);
                    }
                    // The arrow is drawn only when entry 1050 is listed and getByte(5) is 0.
                    // animTick % 9 < 5 shows it for 5 ticks out of every 9, which makes it blink.
                    // The image is loaded the first time it is needed and kept.
                    if (getByte(5) == 0 && axisActive >= 0 && animTick % 9 < 5) {
                        int ty = 40 + axisActive * 15 + yOffset;
                        if (arrowIcon == null) arrowIcon = loadImage("/n");
                        graphics.setClip(0, 0, 220, 176);
                        graphics.drawImage(arrowIcon, 185, ty, 20);
                    }
                    drawSideLabels(graphics, -1, 2);
                    break;
                }

                case 6:
                    drawMainMenu(graphics);
                    break;

                case 7: // 2-option selection
                    drawMenuScreen(graphics, -1);
                    if (activeMenuIndex != -1) break;
                    for (int row = 0; row < 2; row++) {
                        drawScrollingMenu(graphics, 69 + row * 15, cursor == row);
                        if (row == 0) {
                            // bufferIndex is reset so that the assembled text starts at the front
                            // of textBuffer. The draw call below then passes -2 in place of a
                            // string id.
                            bufferIndex = 0;
                            appendString(1059);
                            appendString(22);
                            appendString(hasWeapon ? 29 : 30);
                            drawTextAt(graphics, (-2), 110, 69 + row * 15, 17, 0x1000, cursor == row ? 0 : 1);
                        } else {
                            drawTextAt(graphics, 1061, 110, 69 + row * 15, 17, 0x1000, cursor == row ? 0 : 1);
                        }
                    }
                    drawSideLabels(graphics, 3, 2);
                    break;

                case 8:
                    paintMenu(graphics);
                    break;

                case 9:
                    drawMenuScreen(graphics, -1);
                    if (nextScreen == 18) {
                        drawTextAt(graphics, (13 + 13), 110, 12, 17, 4097, 1);
                    }
                    drawTextBlock(graphics, 39, 0, 20, 40, 180, 116, 3, 17, 0, 0);
                    drawSideLabels(graphics, 3, -1);
                    break;

                case 11:
                {
                    drawMenuScreen(graphics, -1);
                    drawTextBlock(graphics, 1065, 0, 20, 40, 180, 116, 3, 17, 0, 0);
                    if (nextScreen == 5) {
                        drawSideLabels(graphics, 3, -1);
                    } else {
                        drawSideLabels(graphics, -1, 32);
                    }
                    break;
                }

                case 12: // 3 options
                    drawMenuScreen(graphics, -1);
                    for (int option = 0; option < 3; option++) {
                        int optionY = 40 + option * 15;
                        drawScrollingMenu(graphics, optionY, cursor == option);
                        // Bit 0x1000 is always set; the low bit is added only for the row under
                        // the cursor.
                        int gradientFlag = 0x1000 | (cursor == option ? 1 : 0);
                        drawTextAt(graphics, 1056 + option, 110, optionY, 17, gradientFlag, cursor == option ? 0 : 1);
                    }
                    drawSideLabels(graphics, 3, 2);
                    break;

                case 13: // level select: number + name per unlocked stage, all 11 in mode 2
                {
                    drawMenuScreen(graphics, -1);
                    // One row is shown per stage up to the unlocked count, getByte(4) + 1. When
                    // getByte(2) is 2, all 11 stages are shown. At 11 px per row, the last of 11
                    // rows sits at y 138.
                    int stageCount = getByte(4) + 1;
                    if (getByte(2) == 2) stageCount = 11;
                    for (int stage = 0; stage < stageCount; stage++) {
                        int stageY = 28 + stage * 11;
                        drawScrollingMenu(graphics, stageY - 1, menuIndex2 == stage);
                        bufferIndex = 0;
                        appendNumber(stage + 1);
                        appendString(1024 + stage);
                        drawTextAt(graphics, (-2), 4, 28 + stage * 11, 20, 0x1000, menuIndex2 == stage ? 0 : 1);
                    }
                    drawSideLabels(graphics, 3, 2);
                }
                break;

                case 14: // gameplay, with screen shake while selectedIndex counts down
                {
                    // cameraY is changed only for this frame's render and put back afterwards, so
                    // the shake never builds up in the stored camera position.
                    short savedCameraY = cameraY;
                    if (selectedIndex > 0) {
                        // The unsigned shift clears the sign bit, so the remainder is 0, 1 or 2
                        // and shakeRange is 1 to 3 pixels. The sign flips with the parity of
                        // frameCounter, so the view jumps up and down on alternate frames.
                        int shakeRange = 1 + (random.nextInt() >>> 1) % 3;
                        cameraY += (frameCounter & 1) == 0 ? -shakeRange : shakeRange;
                        if (cameraY < 0) {
                            cameraY = 0;
                        } else if (cameraY > maxCamY && (activeEntity == null || activeEntity.attributes[9] != 4)) {
                            cameraY = maxCamY;
                        }
                    }
                    render(graphics);
                    // The countdown and the restore happen only while a shake is running. When
                    // selectedIndex is 0, cameraY was never touched.
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        cameraY = savedCameraY;
                    }
                }
                break;

                case 18: // gameplay background with a 6-item menu over it
                    render(graphics);
                    graphics.setClip(0, 0, 220, 176);
                    // Diagonal stripe overlay
                    graphics.setColor(0);
                    // Lines start at x -155 so that the left corner is also striped. Each line
                    // runs 155 px down and to the right, and the bottom bar from y 144 covers the
                    // area the stripes do not reach.
                    for (int x = -155; x < 220; x += 2) {
                        graphics.drawLine(x, 0, x + 155, 155);
                    }
                    // Top/bottom bars
                    graphics.fillRect(0, 0, 220, 32);
                    graphics.fillRect(0, 144, 220, 32);


                    // While an info band is active, the menu rows are not drawn. The band itself
                    // is drawn after the switch.
                    if (activeMenuIndex != -1) break;

                    for (int row = 0; row < 6; row++) {
                        int rowY = 44 + row * 14;
                        int gradientFlag = 0x1000 | (cursor == row ? 1 : 0);
                        // Row 4 is built from parts, using string 29 or 30 depending on hasWeapon.
                        // The other rows use ids 23 + row, which gives 23, 24, 25, 26 and 28.
                        if (row == 4) {
                            bufferIndex = 0;
                            appendString(27);
                            appendString(22);
                            appendString(hasWeapon ? 29 : 30);
                            drawTextAt(graphics, (-2), 110, rowY, 17, gradientFlag, cursor == row ? 0 : 1);
                        } else {
                            drawTextAt(graphics, (23 + row), 110, rowY, 17, gradientFlag, cursor == row ? 0 : 1);
                        }
                    }
                    drawSideLabels(graphics, 3, 2);
                    break;

                case 19: // loading bar
                {
                    drawMenuScreen(graphics, -1);
                    // Adding 1 before scaling means 99 already fills the whole 90 px bar. Other
                    // examples: 0 gives 0 px and 49 gives 45 px.
                    int barWidth = 90 * (loadProgress + 1) / 100;
                    drawTextBlock(graphics, 1024 + menuIndex2, 0, 5, 44, 210, 176, 3, 17, 0, 0);
                    graphics.setColor(11636740);
                    graphics.setClip(0, 0, 220, 176);
                    graphics.fillRect(65, 130, barWidth, 12);
                    graphics.drawRect(65, 130, 90, 12);
                    drawTextAt(graphics, 32 + 1, 110, 130 + 4, 17, 1 << 12, 0);
                    break;
                }

                case 20:
                    drawPauseMenu(graphics);
                    break;

                case 21:
                {
                    drawMenuScreen(graphics, 1035);

                    if (consumeInput(4098, false)) {
                        animCounter += 2;
                    } else {
                        animCounter++;
                    }

                    // The counter steps by 1, or by 2 while that input is held, and wraps to -119
                    // once it reaches 120. The offset handed to the text block therefore stays
                    // within -119..119. For example, 119 + 2 = 121 wraps to -119.
                    if (animCounter >= 120) animCounter = -119;

                    bufferIndex = 0;
                    appendNumber(menuIndex2 + 1);
                    appendString(1024 + menuIndex2);
                    drawTextAt(graphics, (-2), 110, 32 + 11, 17, 1 << 12, 0);
                    // accumulator carries the scroll offset into drawTextBlock. Its value is saved
                    // and put back afterwards, so other callers still see their own value.
                    int savedAb = accumulator;
                    accumulator = animCounter; // scroll offset for the text block
                    drawTextBlock(graphics, 1036 + menuIndex2, 0, 4, 55, 212, 90, 3, 20, 0, 0);
                    accumulator = savedAb;
                    graphics.setClip(0, 0, 220, 176);
                    if (nextScreen == 15) {
                        drawSideLabels(graphics, -1, 31);
                    } else {
                        drawSideLabels(graphics, 3, 31);
                    }
                    break;
                }

                case 22:
                {
                    drawMenuScreen(graphics, -1);
                    drawTextBlock(graphics, 1087, 0, 0, 50, 220, 176, 6, 17, 0, 0);

                    bufferIndex = 0;
                    appendString(1088);
                    textBuffer[bufferIndex++] = 63;
                    appendString(calcStars(characterChoice));
                    drawTextAt(graphics, (-2), 110, 110, 17, 0, 0);

                    // Progress bar
                    int barWidth = 90 * loadProgress / 100;
                    graphics.setColor(11636740);
                    graphics.setClip(0, 0, 220, 176);
                    graphics.fillRect(65, 130, barWidth, 12);
                    graphics.drawRect(65, 130, 90, 12);
                    drawTextAt(graphics, 32 + 1, 110, 130 + 4, 17, 1 << 12, 0);
                    break;
                }

                case 23:
                    fillGradient(graphics, 0, 0, 220, 176, 0, 250);

                    drawTextBlock(graphics, 32 + 8, 0, 0, 0, 220, 176, 6, 3, 0, 0);
                    drawSideLabels(graphics, -1, 31);
                    break;

                case 24:
                    drawMenuScreen(graphics, -1);
                    drawTextBlock(graphics, 1062, 0, 20, 40, 180, 116, 3, 17, 0, 0);
                    drawSideLabels(graphics, 3, 32);
                    break;


                default:
                    break;
            }

            // This overlay is drawn after any screen, so it sits on top of whatever the switch
            // painted.
            if (activeMenuIndex >= 0) {
                drawInfoBand(graphics);
                drawTextBlock(graphics, activeMenuIndex, 0, 0, 32 + 25, 220, 62, 5, 3, 0, 0);
                drawSideLabels(graphics, 1, 0);
            }

            if (14 == screenId) {
                // The text panel is drawn only while doorDirection holds a text id other than 0.
                // The text id is also passed to countWrappedLines and drawTextBlock.
                if ((hasPanel && introStep < 36 || doorTimer < 1) && doorDirection != 0) {
                    dialogSprite.setPosition(0, 0, cameraX + 5, cameraY + 155 - doorHeight + 21);
                    dialogSprite.draw(graphics, false);
                    introStep++;
                    introTimer++;
                    doorTimer++;
                    doorFrame = 0;

                    int lineCount;
                    // Type 5 uses the full width, 212 px starting at x 8. The other types leave
                    // the left side for dialogSprite, so their text starts at x 22 and is 198 px
                    // wide. The same widths must be used for the line count and for the draw.
                    if (doorType == 5) {
                        lineCount = countWrappedLines(doorDirection, 212, 4, 0);
                    } else {
                        lineCount = countWrappedLines(doorDirection, 198, 4, 0);
                    }

                    if (lineCount > 1 && introTimer > 10) doorOffset++;
                    // Multi-line text scrolls one pixel per frame after a delay of 10 frames, then
                    // wraps. With doorHeight 21, an offset past 31 restarts at -28, just below the
                    // strip.
                    if (doorOffset > doorHeight + 10) doorOffset = (-doorHeight) - 7;

                    graphics.setColor(0);
                    // The clip and the fill cover only the bottom strip, y 155..175 when
                    // doorHeight is 21, so the text cannot spill into the game view.
                    graphics.setClip(0, 176 - doorHeight, 220, doorHeight);
                    graphics.fillRect(0, 176 - doorHeight, 220, doorHeight);

                    // Draw panel border
                    int savedAb = accumulator;
                    accumulator = doorOffset;
                    if (doorType == 5) {
                        graphics.setColor(-14973696);
                        graphics.drawRect(0, 176 - doorHeight, 219, doorHeight - 1);
                        drawTextBlock(graphics, doorDirection, 0, 8, 176 - doorHeight + 5, 212, doorHeight - 7, 6, 4, 0, 1);
                    } else {
                        dialogSprite.setPosition(3, 0, 0, 176 - doorHeight + 1);
                        dialogSprite.draw(graphics, true);
                        graphics.setColor(-14973696);
                        graphics.drawLine(0, 176 - doorHeight, 219, 176 - doorHeight);
                        graphics.drawLine(0, 175, 219, 175);
                        drawTextBlock(graphics, doorDirection, 0, 22, 176 - doorHeight + 5, 198, doorHeight - 7, 6, 4, 0, 1);
                    }
                    accumulator = savedAb;
                } else if (doorFrame < 2) {
                    introTimer = 0;
                    doorDirection = 0;
                    doorOffset = 0;

                    if (menuIndex2 == 2 || menuIndex2 == 5 || menuIndex2 == 9) {
                        drawPanel(0x01, 0x00);
                    } else {
                        drawPanel(0x04, 0x00);
                    }
                }
            }

            // The next frame is queued only after paint has finished without an exception.
            display.callSerially(this);
        } catch (Exception error) {
            // Any exception while painting is shown as text on the top 15 px strip instead of the
            // screen content.
            graphics.setColor(0);
            graphics.fillRect(0, 0, 220, 15);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(new StringBuffer().append("").append(error).toString(), 0, 0, 0);
        }
    }
}
