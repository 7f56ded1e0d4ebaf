/*
 * Runs a full-screen game on a 220 by 176 display as a state machine keyed by screenId. run()
 * updates the current screen, sleeps so frames are about 90 ms apart and calls repaint(); paint()
 * draws the same screen and schedules run() again through display.callSerially, so update and
 * drawing alternate on the event thread. Key callbacks only set bits in keyPressedBits and
 * keyReleasedBits, which updateInput folds into actionFlag once per frame for consumeInput to
 * read. Levels load in many small steps of advanceLoading, one per frame, and play in updateGame,
 * which moves entities, camera and checkpoints and rebuilds a draw list from a grid of 64-pixel
 * cells. Text is stored as byte codes in banks with offset tables, and progress is kept in the
 * 106-byte saveRecord written to a RecordStore.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   /**
    * The player in levels that do not auto-scroll. readActor creates it as a Counter when a
    * record's flags hold both 0x1000 and 0x2000, and updateGame skips it in the entity loop and
    * updates it after the other entities.
    */
   public static Counter flyingActor;
   public static Sprite anchor;
   /**
    * Sprite whose script runs while phase is 4. Its params[9] picks the script kind: paintHud
    * draws its own overlays for kinds 2, 4 and 5, and kind 5 lets screen 14 leave for the credits.
    * Null when no script runs.
    */
   public static Sprite activeEntity;
   public static Sprite heldSprite;
   public static Sprite targetSprite;
   public static Sprite linkedSprite;
   public static Sprite spawnSprite;
   public static int levelIndex;
   public static Sprite pendingSprite = null;
   public static int levelTicks;
   public static int frameTick = 0;
   /**
    * Current play phase, changed through setPhase: 0 normal play, 4 a script in progress, 5 the
    * end-of-level countdown and 6 a wait for the keys whose mask is held in phaseTimer.
    */
   public static byte phase;
   /**
    * Counter for the current phase. In phase 5 it counts down from 20 and keeps going below zero;
    * in phase 6 it holds instead the key bit mask that ends the wait.
    */
   public static int phaseTimer;
   public static int loadPos;
   public static byte[][] animTable;
   public static byte[][] levelData;
   /**
    * Horizontal camera target in levels that do not auto-scroll; updateCamera computes it from the
    * player and eases cameraX towards it through clampVelocity.
    */
   public static short scrollX;
   /**
    * Vertical camera target paired with scrollX, despite its name; updateCamera changes it only
    * while the player is not grounded.
    */
   public static short baseX;
   /**
    * Top-left corner of the 220 by 155 play view in map pixels, kept by updateCamera within
    * 0..maxCamX and 0..maxCamY; cameraY may pass maxCamY while a script is being followed.
    */
   public static short cameraX;
   public static short cameraY;
   public static int menuIndex;
   public static int loadStage;
   public static int tickCounter;
   public static Sprite effectEntity;
   /**
    * Entities updated each frame by updateGame in vector order. An update may remove entries, and
    * selectedIndex then tells the loop how many were taken out.
    */
   public static Vector entities = new Vector(24);
   /**
    * Number of entities removed during one entity update; updateGame zeroes it before each update
    * and subtracts it from the loop index afterwards, so the entity that slid into the freed slot
    * is not skipped.
    */
   public static int selectedIndex;
   public static int currentIndex;
   public static Vector pendingEntities = new Vector(8);
   public static short[] spriteParams;
   public static Sprite[][] spriteGrid;
   public static int currentMap;
   public static Random random = new Random();
   /**
    * The screen that was current before the last changeState. Screens use it to return where they
    * came from: help goes back to 5 or 18, the level intro to the level select or character
    * choice.
    */
   public static int nextScreen;
   /**
    * State number selecting the branch of updateScreen and paint; changeState sets it, and
    * restoreCheckpoint sets it to 14 directly.
    */
   public static int screenId = 0;
   /**
    * Full-screen image sheet shared by several screens: the logo on screen 0, the splash on
    * screens 2 to 4 and the picture raised by the ending script. It is released before being
    * replaced.
    */
   public static SpriteSheet activeButton;
   /**
    * Selected or current level index: picked on the level select, shown on the intro and results
    * screens, passed to advanceLoading and increased after each won level.
    */
   public static int menuIndex2;
   public static int bufferWidth;
   public static int animTick = 0;
   /**
    * Cleared by screen 17; the next run() then calls exitApp instead of updating.
    */
   public static boolean running = true;
   /**
    * Makes the next drawMap redraw every visible tile into the level buffer instead of only the
    * rows and columns newly exposed.
    */
   public static boolean forceRedraw;
   /**
    * Number of playable levels. loadLevelTable reads one more level id than this and subtracts
    * one; index levelCount itself is the extra level loaded by screen 22.
    */
   public static int levelCount;
   public static boolean canUpdate = true;
   /**
    * Height factor of the black bars drawn by render, from 0 (none) to 24 (the bars meet in the
    * middle).
    */
   public static int fadeLevel;
   public static int loadProgress = 0;
   /**
    * Direction of the fade in render: 2 closes the bars one step per frame, 1 opens them, 0 holds
    * them.
    */
   public static int deathCount;
   public static int fadeTarget;
   public static int flashCounter = 0;
   public static int fpsCounter = 0;
   public static long lastFpsTime = System.currentTimeMillis(); // start of the current FPS sampling second (ms)
   /**
    * True when the level's first checkpoint has params[1] == 1. Such levels scroll the camera on
    * their own, use hero as the player and panel type 4; the others follow flyingActor.
    */
   public static boolean autoScroll;
   /**
    * Highlighted row of the current menu screen; changeState resets it to 0 for the main menu and
    * to 1 for the character choice.
    */
   public static int cursor;
   private static int animCounter = 0;
   /**
    * Main-menu row restored when a sub-screen goes back to screen 5.
    */
   public static int savedCursor = 0;
   /**
    * While true the camera jumps straight to its target instead of easing, and entities are not
    * deactivated when they fall behind the view.
    */
   public static boolean cinematic;
   /**
    * Sound id to play again after a pause or hide; -1 when nothing waits.
    */
   public static int lastMenuIndex = -1;
   public static boolean hintVisible;
   /**
    * Auto-scroll step on x, applied on scroll frames; updateCamera moves it one unit at a time
    * towards levelTime, and a few entity ids are carried along by the same step in updateGame.
    */
   public static int pendingX;
   /**
    * Auto-scroll step on y, moved one unit at a time towards bumpY the same way.
    */
   public static int pendingY;
   /**
    * Frame period of auto-scrolling: the camera moves on frames where frameTick % scrollPeriod is
    * 0, or on every frame when it is 0.
    */
   public static int scrollPeriod;
   /**
    * Small shared slots: [0] id of the floating or panel message, [1] set when the bottom panel
    * must be copied to the screen, [2] weather effect (2 draws snow), [3] end banner (1 won, 2
    * lost) and [4] the current script message id.
    */
   public static int[] overlays = new int[5];
   /**
    * Vertical text scroll in pixels read by drawTextBlockLimited, which draws text that much
    * higher. Screens set it negative, for example -116, to start the text below its box and raise
    * it frame by frame.
    */
   public static int accumulator;
   /**
    * Set by drawTextBlockLimited once the last line of a text has scrolled above the top of its
    * box, and when the text id is -1; scrolling screens read it to restart the text or move on.
    */
   public static boolean showMenu;
   /**
    * Character group shown on the records screen, 0 to 2.
    */
   public static int pageIndex;
   /**
    * Text id of the open confirmation dialog, or -1; confirm sets it and paint draws the dialog
    * over any screen.
    */
   public static int activeMenuIndex = -1;
   /**
    * Answer to the open dialog: 0 for key -6 (bit 65536), 1 for key -7 (bit 131072), -1 while
    * unanswered.
    */
   public static int pendingArg = -1;
   /**
    * Text id of the message running in the bottom strip during play; 0 means no message.
    */
   private static int doorDirection;
   /**
    * Whether sound plays at all; playSound does nothing while it is false.
    */
   public static boolean soundEnabled = false;
   public static int lastStageId = -1;
   /**
    * Id of the music reported as playing; playerUpdate sets it to -1 when the player stops or
    * reaches its end.
    */
   public static int musicSoundId = -1;
   /**
    * Chosen character, 0 to 2. Stored in save byte 3, it selects the row group in bestScores and
    * bestRanks and scales the hero's health bar in drawPanel.
    */
   public static int characterChoice;
   /**
    * Key bits held this frame, built by updateInput and cleared bit by bit as consumeInput uses
    * them.
    */
   public static int actionFlag = 0;
   /**
    * Releases collected by keyReleased since the last updateInput; a value with every low bit set
    * releases all keys at the next update.
    */
   public static int keyReleasedBits = 0;
   /**
    * Track list of the running script, one track per sprite, applied one frame at a time by
    * applyTracks; null when no script runs.
    */
   public static short[][] levelMap;
   /**
    * Frame of the running script, increased after each applyTracks call; -1 when idle and 0 on its
    * first frame.
    */
   public static int cameraTarget = -1;
   /**
    * Set by applyTrack once the track of the id-22 sprite has passed its last key.
    */
   public static boolean scriptFinished = true;
   /**
    * Camera lock on activeEntity during a script; while a phase other than 0 is active and this is
    * true, triggers in buildDrawList do not fire.
    */
   public static boolean followingTarget;
   /**
    * True when at least one configured link can be shown; without it the main menu hides its third
    * action and screen 23 returns to the main menu.
    */
   public static boolean moreGamesEnabled;


   // Per-frame input handling for the current screen state.
   private static void updateScreen() {
      // animTick counts frames for the boot schedule and for blinking (animTick % 9 < 5 is on for
      // 5 frames of every 9); it wraps to 0 after 10000.
      if (++animTick > 10000) {
         animTick = 0;
      }

      try {
         // This frame's key events must be folded into actionFlag before any screen reads it.
         updateInput();
         // While a dialog is open only the two soft keys answer it. actionFlag is then replaced by
         // the bit that opened the dialog (65536 on most screens, 131072 on the results screen,
         // where that key opens it), so the same branch below runs again and its confirm call now
         // returns the answer.
         if (activeMenuIndex >= 0) {
            if (consumeInput(65536, true)) {
               pendingArg = 0;
            } else if (consumeInput(131072, true)) {
               pendingArg = 1;
            }
            if (screenId != 20) {
               actionFlag = 65536;
            } else {
               actionFlag = 131072;
            }
         }

         switch (screenId) {
            // Boot screen: the loading work is spread over frames 2, 4 and 5 so the logo stays on
            // screen while it runs.
            case 0:
               if (animTick == 2) {
                  // Reading the record first fills saveRecord, so getByte(3) returns the stored
                  // character.
                  syncSaveRecord(false);
                  characterChoice = getByte(3);
                  // loadLevelTable must come first: it sets levelCount, which initLevelData uses
                  // to size bestScores and bestRanks.
                  loadLevelTable();
                  initLevelData();
                  loadAssets();
                  break;
               }

               if (animTick == 4) {
                  try {
                     loadFonts();
                  } catch (Exception ignored) {
                  }
                  break;
               }

               if (animTick == 5) {
                  loadUiLayers(14);
                  break;
               }

               // After frame 65 the logo is swapped for the splash image, the two text banks the
               // menus use are loaded and the intro text screen starts.
               if (animTick > 65) {
                  activeButton.release();
                  activeButton = null;

                  try {
                     DataInputStream stream = new DataInputStream(openResource("/splash.gli"));
                     activeButton = new SpriteSheet();
                     activeButton.load(stream);
                     activeButton.prepareFrame(0, 1);
                     stream.close();
                  } catch (Exception ignored) {
                  }

                  loadResource(2);
                  loadResource(3);
                  // -156 puts the text a full box height (156 pixels) below the top of its box;
                  // screen 2 raises it 2 pixels per frame.
                  accumulator = -156;
                  changeState(2);
                  animTick = 0;
               }
               break;
            case 2:
               // Screen 2 scrolls its text 2 pixels per frame and moves on when a select key is
               // pressed or when drawTextBlockLimited reports that the text has left the box.
               accumulator += 2;
               // 328192 is 262144 | 65536 | 512: key code -5, key code -6 or the 5 key, the select
               // keys used on every screen.
               if (!consumeInput(328192, true) && !showMenu) {
                  break;
               }

               accumulator = 0;
               changeState(3);
               break;
            // Sound question: key -6 turns sound on and plays sound 7, key -7 leaves it off; both
            // go to the splash.
            case 3:
               if (consumeInput(65536, true)) {
                  soundEnabled = true;
                  playSound(7);
                  changeState(4);
               } else if (consumeInput(131072, true)) {
                  soundEnabled = false;
                  changeState(4);
               }
               break;
            case 4:
               // Any key leaves the splash; the image is released because the menu does not use
               // it.
               if (pollPendingEvent()) {
                  activeButton.release();
                  activeButton = null;
                  changeState(5);
               }
               break;
            case 5:
               // Seven actions without a save, eight with one; offset shifts the cursor so that
               // cursor + offset is the action number. Without a save cursor 0 is action 1, which
               // starts the new-game path without confirmation.
               int itemCount = 7;
               int offset = 1;
               if (getByte(2) != 0) {
                  ++itemCount;
                  offset = 0;
               }

               // 4098 is 4096 | 2, the 8 key or key code -2, and moves down; 65, the 2 key or key
               // code -1, moves up.
               if (consumeInput(4098, true)) {
                  ++cursor;
                  cursor %= itemCount;
                  // Action 2 is skipped while moreGamesEnabled is false, and the cursor wraps the
                  // same way in both directions.
                  if (!moreGamesEnabled && cursor + offset == 2) {
                     ++cursor;
                     cursor %= itemCount;
                  }
               } else if (consumeInput(65, true)) {
                  --cursor;
                  if (cursor < 0) {
                     cursor = itemCount - 1;
                  }

                  if (!moreGamesEnabled && cursor + offset == 2) {
                     --cursor;
                     if (cursor < 0) {
                        cursor = itemCount - 1;
                     }
                  }
               } else if (consumeInput(328192, true)) {
                  // Action numbers match the text ids 1048 + action that paint draws for these
                  // rows.
                  switch (cursor + offset) {
                     case 0:
                        // The cursor is stored in savedCursor so that it can be restored when the
                        // player backs out to state 5.
                        savedCursor = cursor;
                        changeState(13);
                        break;
                     case 1:
                        savedCursor = cursor;
                        // offset 0 means save byte 2 is set, so a game already exists.
                        if (offset == 0) {
                           // With a save present, the save bytes 4 and 2 are cleared only after
                           // confirm(1047) succeeds.
                           if (confirm(1047)) {
                              setByte(4, 0);
                              setByte(2, 0);
                              syncSaveRecord(true);
                              // -116 starts the text just below the 116-pixel box that screen 24
                              // draws, so it scrolls in from the bottom.
                              accumulator = -116;
                              changeState(24);
                           }
                        } else {
                           accumulator = -116;
                           changeState(24);
                        }
                        break;
                     case 2:
                        savedCursor = cursor;
                        changeState(8);
                        initMenu();
                        break;
                     case 3:
                        savedCursor = cursor;
                        changeState(7);
                        cursor = 0;
                        break;
                     case 4:
                        savedCursor = cursor;
                        accumulator = -116;
                        changeState(9);
                        break;
                     case 5:
                        savedCursor = cursor;
                        pageIndex = characterChoice;
                        changeState(6);
                        break;
                     case 6:
                        savedCursor = cursor;
                        accumulator = -116;
                        changeState(11);
                        break;
                     case 7:
                        // Exit asks first; on yes screen 17 shuts down.
                        if (confirm(38)) {
                           System.out.println("MI_MAIN_EXITMI_MAIN_EXITMI_MAIN_EXIT");
                           changeState(17);
                        }
                        break;
                     default:
                        break;
                  }
               }
               break;
            case 6:
               // 260 is the 4 key or key code -3, 1032 the 6 key or key code -4; the three pages
               // wrap around.
               if (consumeInput(260, true)) {
                  --pageIndex;
                  pageIndex = pageIndex < 0 ? 2 : pageIndex;
               } else if (consumeInput(1032, true)) {
                  ++pageIndex;
                  pageIndex = pageIndex > 2 ? 0 : pageIndex;
               } else if (consumeInput(131072, true)) {
                  changeState(5);
                  cursor = savedCursor;
               }
               break;
            // Options: row 0 toggles sound, row 1 erases the save after confirmation.
            case 7:
               if (consumeInput(4098, true)) {
                  ++cursor;
                  cursor %= 2;
               } else if (consumeInput(65, true)) {
                  --cursor;
                  if (cursor < 0) {
                     cursor = 1;
                  }
               } else if (consumeInput(328192, true)) {
                  switch (cursor) {
                     case 0:
                        soundEnabled = !soundEnabled;
                        if (!soundEnabled) {
                           // Both calls stop whatever is playing; stopSoundEffect uses its id only
                           // for logging.
                           stopSoundEffect(lastStageId);
                           stopSoundEffect(musicSoundId);
                        } else {
                           playSound(7);
                        }
                        break;
                     case 1:
                        if (confirm(38)) {
                           resetSave();
                        }
                        break;
                     default:
                        break;
                  }
               } else if (consumeInput(131072, true)) {
                  changeState(5);
                  cursor = savedCursor;
               }
               break;
            case 8:
               handleMenuInput();
               break;
            case 9:
               if (consumeInput(131072, true)) {
                  accumulator = 0;
                  // Help opened from the pause menu (18) asks for the bottom panel to be copied
                  // again when the play view returns.
                  if (nextScreen == 18) {
                     overlays[1] = 1;
                  }

                  // The cursor is set again after changeState so that savedCursor is what the cursor
                  // holds once the state has switched.
                  if (nextScreen != 18) {
                     cursor = savedCursor;
                  }

                  changeState(nextScreen);
                  // changeState has just set nextScreen to 9, so this test passes for either
                  // return target and the cursor is restored in both cases.
                  if (nextScreen != 18) {
                     cursor = savedCursor;
                  }
                  break;
               }

               // 262656 is 262144 | 512, key -5 or the 5 key; holding it scrolls 3 pixels per
               // frame instead of 1.
               if (consumeInput(262656, false)) {
                  accumulator += 3;
               } else {
                  ++accumulator;
               }

               // Once the text has left the box it starts again from below.
               if (showMenu) {
                  accumulator = -116;
               }
               break;
            case 11:
               // Coming from the main menu this screen only goes back; coming from the ending, key
               // -6 loads the link images and goes on to screen 23.
               if (nextScreen == 5) {
                  if (consumeInput(131072, true)) {
                     accumulator = 0;
                     changeState(5);
                     cursor = savedCursor;
                     break;
                  }
               } else if (consumeInput(65536, true)) {
                  accumulator = 0;
                  loadMenuImages();
                  changeState(23);
                  break;
               }

               if (consumeInput(262656, false)) {
                  accumulator += 3;
               } else {
                  ++accumulator;
               }

               if (showMenu) {
                  accumulator = -116;
               }
               break;
            case 12:
               // Three choices that wrap around; select stores the character in save byte 3 and
               // sets byte 2 so the main menu gains its extra entry, then opens the intro of level
               // 0.
               if (consumeInput(4098, true)) {
                  ++cursor;
                  cursor %= 3;
               } else if (consumeInput(65, true)) {
                  --cursor;
                  if (cursor < 0) {
                     cursor = 2;
                  }
               } else if (consumeInput(328192, true)) {
                  characterChoice = cursor;
                  setByte(2, 1);
                  setByte(3, characterChoice);
                  syncSaveRecord(true);
                  // -89 starts the intro text 89 pixels below the top of its box; screen 21 draws
                  // it with animCounter as the scroll.
                  animCounter = -89;
                  changeState(21);
                  accumulator = 0;
                  cursor = 0;
               } else if (consumeInput(131072, true)) {
                  changeState(5);
                  cursor = savedCursor;
               }
               break;
            case 13:
               // Levels up to save byte 4 are open, so byte 4 = 3 lists four levels; byte 2 equal
               // to 2, set by updateCounter after the last level, opens all 11.
               int levelLimit = getByte(4) + 1;
               if (getByte(2) == 2) {
                  levelLimit = 11;
               }

               if (consumeInput(4098, true)) {
                  ++menuIndex2;
                  menuIndex2 %= levelLimit;
               } else if (consumeInput(65, true)) {
                  --menuIndex2;
                  if (menuIndex2 < 0) {
                     menuIndex2 = levelLimit - 1;
                  }
               } else if (consumeInput(328192, true)) {
                  animCounter = -89;
                  changeState(21);
               } else if (consumeInput(131072, true)) {
                  changeState(5);
                  cursor = savedCursor;
               }
               break;
            case 14:
               // The ending script (params[9] 5) leaves for the credits on a select key, unloading
               // the level and reloading the menu sheets.
               if (activeEntity != null && activeEntity.params[9] == 5 && consumeInput(328192, true)) {
                  activeButton.release();
                  activeButton = null;
                  unloadLevel();
                  loadUiLayers(6);
                  accumulator = -116;
                  changeState(11);
               } else if (consumeInput(65536, true) && fadeLevel == 0 && (activeEntity == null || activeEntity.params[9] != 2)) {
                  if (activeEntity != null && activeEntity.params[9] == 4) {
                     actionFlag |= 0x40200;
                  } else {
                     suspendGame();
                  }
               } else {
                  // Nothing else handled: the frame is simulated.
                  updateGame();
                  updateFps();
               }
               break;
            case 15:
               // Screen 15 decides what follows the results: after a win the next level's intro,
               // after the last level screen 22; otherwise the main menu.
               System.gc();
               if (levelPhase == 1) {
                  ++menuIndex2;
                  if (menuIndex2 < levelCount) {
                     animCounter = -89;
                     changeState(21);
                  } else {
                     menuIndex2 = 0;
                     changeState(22);
                  }
               } else {
                  changeState(5);
                  playSound(7);
               }
               break;
            case 16:
               // Restart from the last checkpoint. restoreCheckpoint sets screenId to 14 itself
               // when a snapshot exists; updateGame runs once in cinematic mode so the camera
               // lands on its target, and the bars then open from fadeLevel 10.
               stopSoundEffect(1);
               cinematic = true;
               restoreCheckpoint();
               // Without auto-scroll the camera targets are set to the restored camera so easing
               // does not move it away.
               if (!autoScroll) {
                  scrollX = cameraX;
                  baseX = cameraY;
               }

               updateGame();
               cinematic = false;
               deathCount = 1;
               fadeLevel = 10;
               break;
            case 17:
               // Quit: stop sound, free the level and let run() call exitApp.
               resetSound();
               unloadLevel();
               running = false;
               break;
            case 18:
               // Pause menu with six rows; row 4 is the sound toggle.
               if (consumeInput(4098, true)) {
                  ++cursor;
                  cursor %= 6;
               } else if (consumeInput(65, true)) {
                  --cursor;
                  if (cursor < 0) {
                     cursor = 5;
                  }
               } else if (consumeInput(328192, true)) {
                  switch (cursor) {
                     case 0:
                        if (lastMenuIndex >= 0) {
                           try {
                              // The short sleep comes before the music restarts; the sound resumed
                              // is the one suspendGame remembered.
                              Thread.sleep(150L);
                           } catch (InterruptedException ignored) {
                           }

                           playSound(lastMenuIndex);
                           lastMenuIndex = -1;
                        }

                        changeState(14);
                        overlays[1] = 1;
                        clearInput();
                        // 16777215 sets bits 0 to 23, every bit mapKeyCode can produce, so keys
                        // held while the menu closed count as released at the next updateInput.
                        keyReleasedBits = 16777215;
                        break;
                     case 1:
                        if (confirm(38)) {
                           lastMenuIndex = -1;
                           changeState(16);
                        }
                        break;
                     case 2:
                        if (confirm(38)) {
                           doorDirection = 0;
                           lastMenuIndex = -1;
                           unloadLevel();
                           playSound(7);
                           changeState(5);
                        }
                        break;
                     case 3:
                        accumulator = -116;
                        savedCursor = cursor;
                        changeState(9);
                        break;
                     case 4:
                        soundEnabled = !soundEnabled;
                        if (!soundEnabled) {
                           stopSoundEffect(lastStageId);
                           stopSoundEffect(musicSoundId);
                        } else {
                           // Turning sound back on during play plays sound 6.
                           playSound(6);
                        }
                        break;
                     case 5:
                        if (confirm(38)) {
                           changeState(17);
                        }
                        break;
                     default:
                        break;
                  }
               } else if (consumeInput(131072, true)) {
                  changeState(14);
                  drawPanel(7, 0);
                  clearInput();
                  keyReleasedBits = 16777215;
                  if (lastMenuIndex >= 0) {
                     try {
                        Thread.sleep(150L);
                     } catch (InterruptedException ignored) {
                     }

                     playSound(lastMenuIndex);
                     lastMenuIndex = -1;
                  }
               }
               break;
            case 19:
               // One loading step per frame; loadProgress reaches 100 after the last step.
               advanceLoading(menuIndex2);
               if (loadProgress == 100) {
                  // 14 is 2 | 4 | 8: the title, menu and star sheets are freed for play, and the
                  // level's own text bank replaces the menu bank.
                  releaseUiLayers(14);
                  loadResource(levelTextId);
                  loadProgress = 0;

                  // One update before the first frame so the camera, view rectangle and draw list
                  // exist.
                  updateGame();
                  cinematic = false;
                  forceRedraw = true;
                  changeState(14);
               }
               break;
            case 20:
               // frameTick drives the staged reveal of drawLevelResults; a skip key before frame
               // 30 jumps past all stages.
               ++frameTick;
               if (frameTick < 30 && consumeInput(262656, true)) {
                  frameTick = 31;
               }

               // Continuing needs frameTick past 30 and a select key; in every other frame the
               // back key is checked instead.
               if (frameTick <= 30 || !consumeInput(328192, true)) {
                  // Backing out is not offered on the last level, and it also requires
                  // confirm(38).
                  if (menuIndex2 != levelCount - 1 && consumeInput(131072, true) && confirm(38)) {
                     menuIndex2 = 0;
                     changeState(5);
                     cursor = savedCursor;
                     playSound(7);
                  }
                  break;
               }

               changeState(15);
               break;
            case 21:
               // Select starts loading the level; back returns to the screen that opened the
               // intro, except after screen 15.
               if (consumeInput(328192, true)) {
                  animCounter = 0;
                  changeState(19);
               } else if (nextScreen != 15 && consumeInput(131072, true)) {
                  animCounter = 0;
                  changeState(nextScreen);
               }
               break;
            case 22:
               // Loads level index levelCount, the extra level after the playable ones, and starts
               // it with text bank 3 and one cinematic update.
               advanceLoading(levelCount);
               if (loadProgress == 100) {
                  releaseUiLayers(14);
                  loadResource(3);
                  loadProgress = 0;
                  cinematic = true;
                  updateGame();

                  cinematic = false;
                  forceRedraw = true;
                  changeState(14);
                  // The next scrolled text starts 56 pixels below the top of its box.
                  accumulator = -56;
               }
               break;
            case 23:
               // Screen 23 waits for a select key, then shows the link menu when links exist or
               // returns to the main menu.
               if (consumeInput(328192, true)) {
                  if (moreGamesEnabled) {
                     loadMenuImages();
                     initMenu();
                     changeState(8);
                  } else {
                     changeState(5);
                     playSound(7);
                  }
               }
               break;
            case 24:
               // Select goes to the character choice and back to the main menu; the text scrolls
               // one pixel per frame and restarts from below once it has left the box.
               if (consumeInput(328192, true)) {
                  changeState(12);
                  accumulator = 0;
               } else if (consumeInput(131072, true)) {
                  changeState(5);
                  cursor = savedCursor;
                  accumulator = 0;
               }

               ++accumulator;
               if (showMenu) {
                  accumulator = -116;
               }
               break;
            default:
               break;
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Counts frames and restarts the count every second; updateGame reads its parity to pace the
    * spark effect.
    */
   private static void updateFps() {
      ++fpsCounter;
      if (System.currentTimeMillis() - lastFpsTime > 1000L) {
         fpsCounter = 0;
         lastFpsTime = System.currentTimeMillis();
      }
   }

   /**
    * Accepts only a phase at least as high as the current one, or 0 or 1: setPhase(4) is ignored
    * during phase 5 while setPhase(0) is taken. Going to 0 clears the script message and redraws
    * the HUD panel, and every accepted change flags the panel for copying.
    */
   public static void setPhase(byte phase, int timer) {
      if (phase >= GameCanvas.phase || phase <= 1) {
         if (phase == 0) {
            GameCanvas.overlays[4] = -1;
            drawPanel(7, 0);
         }

         GameCanvas.phase = phase;
         GameCanvas.phaseTimer = timer;
         GameCanvas.overlays[1] = 1;
      }
   }

   /**
    * Runs one frame of play. The phase switch first decides whether the entities move this frame
    * (skipMajorSimulation 0) and advances scripts and countdowns; then entities, the player,
    * sparks, camera and checkpoints are updated and the draw list rebuilt.
    */
   private static void updateGame() {
      int skipMajorSimulation = 0;
      if (phase != 0) {
         skipMajorSimulation = 1;
         switch (phase) {
            case 4:
               // A type 3 script or one the camera follows freezes the entities; other scripts let
               // them run alongside.
               if (!followingTarget && activeEntity.params[9] != 3) {
                  skipMajorSimulation = 0;
               }

               if (levelMap != null) {
                  // A skip key during a followed script that started with the level (levelPhase 3)
                  // or has passed frame 10 plays every remaining frame at once.
                  if (followingTarget && consumeInput(262656, true) && (levelPhase == 3 || cameraTarget > 10)) {
                     // skip: run the remaining script commands at once
                     canUpdate = true;

                     while (!scriptFinished) {
                        applyTracks(levelMap, cameraTarget++);
                     }
                  } else if (!scriptFinished) {
                     // Otherwise one script frame per game frame.
                     applyTracks(levelMap, cameraTarget++);
                  }

                  // An ending script (type 5) puts its owner back in state 1 and keeps applying
                  // frames after the tracks end.
                  if (scriptFinished && activeEntity.params[9] == 5) {
                     activeEntity.setState(1, -1);
                     applyTracks(levelMap, cameraTarget++);
                     break;
                  }

                  // When the script is over, a type 4 script closes the bars at once, control
                  // returns to the player and the owner is pushed through states 2 and 3 and
                  // reactivated.
                  if (scriptFinished && canUpdate) {
                     if (activeEntity.params[9] == 4) {
                        fadeLevel = 24;
                        deathCount = 0;
                        accumulator = 0;
                     }

                     if (followingTarget && autoScroll) {
                        updateCamera();
                     }

                     Sprite finished = activeEntity;
                     cameraTarget = -1;
                     setPhase((byte) 0, -1);
                     activeEntity = null;
                     levelMap = null;
                     followingTarget = true;
                     finished.pushState(2, finished.direction);
                     finished.pushState(3, finished.direction);
                     finished.setActive(true);
                     // An owner whose params[8] is -1 ends the level as lost.
                     if (finished.params[8] == -1) {
                        endLevel(finished, -1);
                        break;
                     }

                     if (flyingActor != null) {
                        flyingActor.respawn(true, flyingActor.direction);
                        // After any script but type 1 the player's facing is reset from its flag
                        // bit 1, and outside Counter.mode 2 its movement and input are cleared; a
                        // cinematic camera update then snaps the view back to it.
                        if (finished.params[9] != 1) {
                           flyingActor.facing = (flyingActor.flags & 1) != 0 ? -1 : 1;
                           if (Counter.mode != 2) {
                              clearInput();
                              flyingActor.moveState = 1;
                              flyingActor.timer = 0;
                              flyingActor.resetMotion();
                           }

                           cinematic = true;
                           updateCamera();
                           cinematic = false;
                        }
                     }

                     // Type 2 scripts reopen the fade bars from 10.
                     if (finished.params[9] == 2) {
                        deathCount = 1;
                        fadeLevel = 10;
                     }

                     // Types 1 and 3 keep the level buffer as it is; all other scripts force a
                     // full tile redraw.
                     if (finished.params[9] != 1 && finished.params[9] != 3) {
                        forceRedraw = true;
                     }
                  }
               }
               break;
            case 5:
               // End countdown: while phaseTimer is still positive, a select key once it is below
               // 20 cuts it to 0.
               hintVisible = false;
               if (phaseTimer > 0) {
                  if (consumeInput(328192, true) && phaseTimer < 20 && phaseTimer > 0) {
                     phaseTimer = 0;
                  }
               } else if (levelPhase == 1) {
                  // Once phaseTimer is zero or below it keeps counting down. The level ends at -40
                  // when soundEnabled is set and at -10 otherwise, or earlier on a 328192 press on
                  // map 1.
                  if (consumeInput(328192, true) || phaseTimer < (soundEnabled ? -40 : -10)) {
                     finishLevel();
                     unloadLevel();
                     changeState(20);
                     return;
                  }
               } else if (phaseTimer < (soundEnabled ? -40 : -10)) {
                  changeState(16);
                  return;
               }

               --phaseTimer;
               // Entities move only on every fifth frame while phaseTimer is above 20; below that
               // they stay frozen for the countdown.
               if (phaseTimer > 20 && phaseTimer % 5 == 1) {
                  skipMajorSimulation = 0;
               }
               break;
            case 6:
               // Phase 6 holds everything until a key of the mask in phaseTimer is down; the key
               // is not consumed.
               if (consumeInput(phaseTimer, false)) {
                  setPhase((byte) 0, 0);
                  skipMajorSimulation = 0;
               }
               break;
            default:
               break;
         }
      }

      if (skipMajorSimulation == 0) {
         // An index loop rather than an iterator because update() may remove entities; the removal
         // count in selectedIndex is subtracted at the end of each pass.
         for (int index = 0; index < entities.size(); ++index) {
            selectedIndex = 0;
            currentIndex = index;
            Sprite entity;
            // flyingActor is skipped here and updated after the loop.
            if ((entity = (Sprite) entities.elementAt(index)) != flyingActor) {
               if (autoScroll) {
                  // With auto-scroll anything more than 100 pixels behind the left edge is
                  // deactivated, except the hero and the ids listed; without it only ids 3, 27, 20
                  // and 23 are, and only beyond 440 pixels. Neither happens in cinematic frames.
                  if (!cinematic && entity.x < cameraX - 100 && entity != hero && entity.id != 12 && entity.id != 10 && entity.id != 62 && entity.id != 28 && entity.id != 30 && entity.id != 55 && entity.id != 54) {
                     entity.deactivate();
                  }
               } else if (!cinematic && entity.x < cameraX - 440 && (entity.id == 3 || entity.id == 27 || entity.id == 20 || entity.id == 23)) {
                  entity.deactivate();
               }

               // Only entities with flag 8 set and flags 0x20000 and 0x20000000 clear get a full
               // update; the rest get updateInactive.
               if ((entity.flags & 131072) == 0 && (entity.flags & 8) != 0 && (entity.flags & 536870912) == 0) {
                  entity.update();
                  if (autoScroll) {
                     // Id 14, dead ids 29 and 5, and id 1 outside posture 0 are carried by the
                     // auto-scroll on the same frames the camera moves, so they keep their place
                     // in the view.
                     if (entity.id == 1 && entity.posture != 0 || entity.id == 14 || entity.id == 29 && entity.health <= 0 || entity.id == 5 && entity.health <= 0) {
                        if (scrollPeriod == 0 || frameTick % scrollPeriod == 0) {
                           entity.x += pendingX;
                           entity.y += pendingY;
                           entity.onMoved();
                        }
                     }
                  }
               } else {
                  entity.updateInactive();
               }

               // entities removed during this step shift the remaining ones down
               index -= selectedIndex;
            }
         }

         if (!autoScroll && flyingActor != null) {
            flyingActor.update();
         }

         if (effectEntity != null) {
            // effectEntity throws sparks while its effectTimer counts down, one spark and one
            // sound on each even fpsCounter; it is dropped when the timer reaches 0.
            if (effectEntity.effectTimer > 0) {
               --effectEntity.effectTimer;
               if ((fpsCounter & 1) == 0) {
                  effectEntity.emitter.restart();
                  short left = Sprite.hitBox[0];
                  short top = Sprite.hitBox[1];
                  int width = Sprite.hitBox[2] - left;
                  int height = Sprite.hitBox[3] - top;
                  // nextInt() >>> 1 is never negative, so each spark lands inside Sprite.hitBox,
                  // from left up to left + width - 1.
                  short sparkX = (short) (left + (random.nextInt() >>> 1) % width);
                  short sparkY = (short) (top + (random.nextInt() >>> 1) % height);
                  effectEntity.spawn(9, 0, 1, 1, sparkX, sparkY).layer = -2;
                  // nextInt() % 2 is 1 only for positive odd values (negative odd ones give -1),
                  // so sound 5 plays about a quarter of the time and sound 3 otherwise.
                  playSound(random.nextInt() % 2 == 1 ? 5 : 3);
               }
            } else {
               effectEntity = null;
            }
         }
      }

      // During the end countdown the camera stays where it is.
      if (phase != 5) {
         updateCamera();
      }

      // Checkpoints advance even on frames when the entities are frozen.
      updateCheckpoints();
      if (skipMajorSimulation == 0) {
         buildDrawList();
         ++frameTick;
         // Every 512 frames the entity vector is trimmed to free the slots of removed entries.
         if ((frameTick & 511) == 0) {
            entities.trimToSize();
         }
      }
   }
    public static Sprite player;
    public static Sprite partner;
    public static Sprite effectSprite;
    public static Sprite itemSprite;
    public static Sprite dialogSprite;
    public static Sprite hudSprite;
    public static Sprite bossSprite;
    public static Sprite weaponSprite;
    public static Sprite markerSprite;
    public static int spriteCount;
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
    public static short maxCamX;
    public static short maxCamY;
    public static short minCamX;
    public static short minCamY;
    public static int scrollDx;
    public static int scrollDy;
    public static short shakeLevel;
    public static short[] cameraBounds = new short[4];
    public static int shakeTime;
    public static Sprite focusSprite;
    public static Vector activeSprites = new Vector<>(24);
    public static int activeCount;
    public static int removedCount;
    public static Vector effects = new Vector<>(8);
    public static Sprite exitSprite;
    public static Sprite[][] spriteGroups;
    public static Sprite[] spritePool;
    public static short[] spawnTypes;
    public static boolean levelLoaded;
    public static int levelNumber;
    public static SpriteSheet[] spriteSheets;
    public static SpriteSheet headerSprite;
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
    public static int loadStep;
    public static int loadTotal;
    public static InputStream resourceStream;
    public static DataInputStream dataStream;
    public static int keyState;
    public static int keyPressed;
    public static int frameCounter = 0;
    /**
     * End of the previous frame's sleep; run() measures the frame time from it.
     */
    public static long lastFrameTime = System.currentTimeMillis();
    public static int[] keyQueue = new int[2];
    public static int queueHead;
    public static int queueTail;
    public static int[] keyTimes = new int[2];
    public static boolean keyHeld;
    public static String pendingUrl;
    public static boolean textReady = false;
    public static int keyRepeat = 0;
    public static boolean repeatActive;
    public static short[] savedBounds = new short[4];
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
    public static boolean showHud;
    private static int snowTimer;
    // text assembled for drawing, written at bufferIndex
    public static byte[] textBuffer = new byte[400];
    /**
     * Write position in textBuffer; appendNumber and appendString leave a -1 terminator at it.
     */
    public static int bufferIndex = 0;
    /**
     * Scratch space for appendNumber, which fills it from the end.
     */
    public static byte[] digitBuffer = new byte[12];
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

    public static final int[] bandWidths = {10, 7, 14, 6, 6, 7, 6, 5, 16};

    public static SpriteSheet bannerSprite;
    public static SpriteSheet menuLayer;
    public static SpriteSheet pauseMenu;
    /**
     * Bit mask read by loadImageEntry: when bit menuIndex2 is set, image 12 uses palette 1. 66
     * sets bits 1 and 6.
     */
    public static int menuTop = 66;
    /**
     * Per background layer, filled by advanceLoading steps 19 to 27: palette index, image path,
     * tile frame list and the built image.
     */
    public static int[] paletteIndices = new int[3];
    public static String[] imagePaths = new String[3];
    public static short[][] imageIndexMaps = new short[3][];
    public static Image[] backgroundImages = new Image[3];

    /**
     * True while the bottom strip holds a message opened by drawPanel type 2 or 5.
     */
    private static boolean menuOpen = false;

    /**
     * Frames the current strip message has been shown; paint keeps it up while this is below 36.
     */
    private static int introStep;
    /**
     * Frames since the strip message started; multi-line text begins scrolling after 10.
     */
    private static int introTimer;
    private static int doorTimer;
    private static int doorFrame;
    private static int doorType;
    /**
     * Scroll of the strip text, wrapping from doorHeight + 10 back to -doorHeight - 7.
     */
    private static int doorOffset;
    /**
     * Height of the bottom strip; 176 - 21 = 155, the bottom edge of the play view.
     */
    private static int doorHeight = 21;

    /**
     * Text id drawn last into the panel; -2 makes the next message draw even if its id is
     * unchanged.
     */
    public static int lastPanel = -2;
    /**
     * Music id per level, indexed by menuIndex2.
     */
    public static byte[] levelSoundIds = {10, 10, 11, 12, 12, 11, 10, 10, 12, 11, 12};
    public static int lastFaceId = -1;
    public static byte[][] cutsceneData;
    public static int cutsceneStep;
    public static int cutsceneTimer;
    public static int cutsceneFrame;
    public static int cutsceneX;
    /**
     * Persistent bytes; the layout is described above setSaveShort.
     */
    public static final byte[] saveRecord = new byte[106];

    /**
     * Reference score per level; getRating compares a level's total with it.
     */
    public static short[] levelScores = {12000, 10000, 10000, 13000, 24000, 10000, 23000, 13000, 28000, 10000, 4000};
    /**
     * Best total per character and level, at characterChoice * levelCount + level.
     */
    public static short[] bestScores;
    public static byte[] bestRanks;
    public static int actionCounter;
    public static int bonusScore;
    public static int bonusLives;
    public static int bonusEnergy;
    public static int bonusAmmo;
    public static boolean blinkEnabled;
    /**
     * Presses collected by keyPressed and keyRepeated since the last updateInput.
     */
    public static int keyPressedBits = 0;
    /**
     * Bits of the last keys released, kept by updateInput until more than 5 ticks of animTick have
     * passed.
     */
    public static int ammoDelta = 0;
    /**
     * Keys released during this frame, computed by updateInput and consumed by wasReleased.
     */
    public static int energyDelta = 0;
    public static int hudTimer;
    public static boolean hudVisible;
    public static short[] savedState = new short[24];
    public static boolean bulletsActive = false;
    /**
     * Animation key lists per set, read from the level file in the last data step of
     * advanceLoading.
     */
    public static short[][][] animationFrames;
    public static boolean cameraLocked;
    public static int hudCounter;
    public static int hudStep;
    public static int hudValue;
    // sine of 0..90 degrees, scaled by 256
    private static final short[] sineTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230, 232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255, 255, 255, 256
    };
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
            activeButton = new SpriteSheet();
            activeButton.load(stream);
            activeButton.prepareFrame(0, 1);
            stream.close();
        } catch (Exception error) {
            // ignored: the logo stays unloaded
        }
    }

    /**
     * Draws the current screen, then the confirmation dialog if one is open, then during play the
     * bottom message strip. It ends by scheduling run(), which keeps the update and paint loop
     * going; an exception prints its text in the top strip instead.
     */
    public final void paint(Graphics graphics) {
        try {
            graphics.setColor(0);

            switch (screenId) {
                case 0: // logo screen
                    // The logo is loaded here as well in case paint runs before the first update.
                    if (activeButton == null) loadLogo();
                    graphics.setClip(0, 0, 220, 176);
                    graphics.fillRect(0, 0, 220, 176);
                    activeButton.drawFrame(graphics, 0, 66, 76, 0);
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
                    graphics.fillRect(0, 0, 220, 176);
                    activeButton.drawFrame(graphics, 0, 0, 0, 0);
                    if (animTick % 9 < 5) {
                        drawTextAt(graphics, 20, 110, 132, 17, 0, 0);
                    }
                    break;

                case 5: // main menu
                {
                    // drawMenuScreen fills the menu background; with a dialog open the rows are
                    // left out.
                    drawMenuScreen(graphics, -1);
                    if (activeMenuIndex != -1) break;
                    int labelCount = 7;
                    int numbersOffset = 1049;
                    int yOffset = 0;
                    // With a save there is one more row, and the list moves up 8 pixels to stay
                    // centred.
                    if (getByte(2) != 0) {
                        labelCount++;
                        numbersOffset = 1048;
                        yOffset = -8;
                    }
                    int axisActive = -1;
                    // Without the More games entry, entry 1050 is skipped. The +8 recentres the list, which
                    // is one row shorter.
                    if (!moreGamesEnabled) yOffset += 8;
                    for (int row = 0; row < labelCount; row++) {
                        int adjustedRow = 0;
                        if (!moreGamesEnabled) {
                            // the entry 1050 is left out and the rows after it move up
                            if (numbersOffset + row == 1050) continue;
                            if (numbersOffset + row > 1050) adjustedRow--;
                        } else {
                            if (numbersOffset + row == 1050) axisActive = row;
                        }
                        drawScrollingMenu(graphics, 40 + (row + adjustedRow) * 15 + yOffset, cursor == row);
                        int ty = 40 + (row + adjustedRow) * 15 + yOffset;
                        int var = cursor == row ? 0 : 1;
                        // The link entry (axisActive) uses palette 2 when not highlighted so it
                        // stands out; its cursor value is 2 with a save and 1 without.
                        if (axisActive == row && (cursor != 2 && numbersOffset == 1048 || cursor != 1 && numbersOffset == 1049)) {
                            var = 2;
                        }
                        drawTextAt(graphics, numbersOffset + row, 110, ty, 17, 0x1000, var);
                    }
                    // A blinking arrow marks the link entry until the link menu has been opened
                    // once, when initMenu sets save byte 5.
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
                    drawRecords(graphics);
                    break;

                case 7: // 2-option selection
                    drawMenuScreen(graphics, -1);
                    if (activeMenuIndex != -1) break;
                    for (int row = 0; row < 2; row++) {
                        drawScrollingMenu(graphics, 69 + row * 15, cursor == row);
                        if (row == 0) {
                            // The row text is built in textBuffer and drawn with id -2; string 22
                            // goes between the label and the on or off string 29 or 30.
                            bufferIndex = 0;
                            appendString(1059);
                            appendString(22);
                            appendString(soundEnabled ? 29 : 30);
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
                        int gradientFlag = 0x1000 | (cursor == option ? 1 : 0);
                        drawTextAt(graphics, 1056 + option, 110, optionY, 17, gradientFlag, cursor == option ? 0 : 1);
                    }
                    drawSideLabels(graphics, 3, 2);
                    break;

                case 13: // level select: number + name per unlocked stage, all 11 in mode 2
                {
                    drawMenuScreen(graphics, -1);
                    // Same count as updateScreen: the opened levels, or all 11 once the game is
                    // finished.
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
                    short savedCameraY = cameraY;
                    // Shake: cameraY moves 1 to 3 pixels up on even animTick and down on odd ones,
                    // kept inside the map, and is restored after drawing so the game's camera is
                    // untouched.
                    if (shakeTime > 0) {
                        int shakeRange = 1 + (random.nextInt() >>> 1) % 3;
                        cameraY += (animTick & 1) == 0 ? -shakeRange : shakeRange;
                        if (cameraY < 0) {
                            cameraY = 0;
                        } else if (cameraY > maxCamY && (activeEntity == null || activeEntity.params[9] != 4)) {
                            cameraY = maxCamY;
                        }
                    }
                    render(graphics);
                    if (shakeTime > 0) {
                        shakeTime--;
                        cameraY = savedCameraY;
                    }
                }
                break;

                case 18: // gameplay background with a 6-item menu over it
                    render(graphics);
                    graphics.setClip(0, 0, 220, 176);
                    // Diagonal stripe overlay
                    graphics.setColor(0);
                    // Dims the frozen game with diagonal lines every 2 pixels, then blacks out the
                    // top and bottom bars.
                    for (int x = -155; x < 220; x += 2) {
                        graphics.drawLine(x, 0, x + 155, 155);
                    }
                    // Top/bottom bars
                    graphics.fillRect(0, 0, 220, 32);
                    graphics.fillRect(0, 144, 220, 32);


                    if (activeMenuIndex != -1) break;

                    for (int row = 0; row < 6; row++) {
                        int rowY = 44 + row * 14;
                        int gradientFlag = 0x1000 | (cursor == row ? 1 : 0);
                        // Row 4 is built from parts, using string 29 or 30 depending on soundEnabled.
                        // The other rows use ids 23 + row, which gives 23, 24, 25, 26 and 28.
                        if (row == 4) {
                            bufferIndex = 0;
                            appendString(27);
                            appendString(22);
                            appendString(soundEnabled ? 29 : 30);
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
                    // Bar width is 90 * (loadProgress + 1) / 100: 45 pixels at 49 and the full 90
                    // at 99.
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
                    drawLevelResults(graphics);
                    break;

                case 21:
                {
                    drawMenuScreen(graphics, 1035);

                    // Holding down doubles the scroll; past 120 the text restarts 119 pixels
                    // below.
                    if (consumeInput(4098, false)) {
                        animCounter += 2;
                    } else {
                        animCounter++;
                    }

                    if (animCounter >= 120) animCounter = -119;

                    bufferIndex = 0;
                    appendNumber(menuIndex2 + 1);
                    appendString(1024 + menuIndex2);
                    drawTextAt(graphics, (-2), 110, 32 + 11, 17, 1 << 12, 0);
                    // drawTextBlockLimited reads accumulator, so the intro scroll is swapped in
                    // and the screen's own value restored afterwards.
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
                    // 63 is the space code: it adds a 4-pixel gap and is where wrapping may break.
                    textBuffer[bufferIndex++] = 63;
                    // calcStars returns the text id of the rating for the chosen character.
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

            // The dialog band and its text go over whatever the screen drew; the soft-key labels
            // move up into the band.
            if (activeMenuIndex >= 0) {
                drawInfoBand(graphics);
                drawTextBlock(graphics, activeMenuIndex, 0, 0, 32 + 25, 220, 62, 5, 3, 0, 0);
                drawSideLabels(graphics, 1, 0);
            }

            if (14 == screenId) {
                // The strip message is shown while it is open and younger than 36 frames;
                // doorDirection 0 means there is none.
                if ((menuOpen && introStep < 36 || doorTimer < 1) && doorDirection != 0) {
                    // Frame 0 of dialogSprite goes at map position cameraX + 5, cameraY + 155, the
                    // same place render uses.
                    dialogSprite.setFrame(0, 0, cameraX + 5, cameraY + 155 - doorHeight + 21);
                    dialogSprite.paint(graphics, false);
                    introStep++;
                    introTimer++;
                    doorTimer++;
                    doorFrame = 0;

                    int lineCount;
                    if (doorType == 5) {
                        // A message wider than one line (212 pixels for type 5, 198 beside the
                        // type 2 frame) starts scrolling after 10 frames.
                        lineCount = countWrappedLines(doorDirection, 212, 4, 0);
                    } else {
                        lineCount = countWrappedLines(doorDirection, 198, 4, 0);
                    }

                    if (lineCount > 1 && introTimer > 10) doorOffset++;
                    if (doorOffset > doorHeight + 10) doorOffset = (-doorHeight) - 7;

                    graphics.setColor(0);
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
                        dialogSprite.setFrame(3, 0, 0, 176 - doorHeight + 1);
                        dialogSprite.paint(graphics, true);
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

            // Scheduling run() from paint makes each update follow a finished paint.
            display.callSerially(this);
        } catch (Exception error) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 220, 15);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(new StringBuffer().append("").append(error).toString(), 0, 0, 0);
        }
    }
  /**
   * The player in auto-scrolling levels, created by readActor for records with flags 0x1000 and
   * 0x4000.
   */
  public static Hero hero;
  public static Sprite overlaySprite;
  public static Sprite trackedSprite;
  public static Sprite pointerSprite;
  public static Sprite risingSprite;
  public static int riseOffset;
  public static int mapCols;
  public static int mapRows;
  public static byte[] collisionMap;
  public static byte[][] animData;
  public static byte[][] tileData;
  public static short scrollX2;
  public static short scrollY;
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
  public static int currentLevel;
  public static Image levelImage;
  public static Graphics bufferGraphics;
  public static short[] levelIds;
  public static Image[] imageBank;
  public static SpriteSheet[] screens;
  public static short[][] actorTemplateData;
  public static int bufferHeight;
  public static byte[] packBuffer;
  public static byte[] dataBuffer;
  public static int comboCount;
  public static int comboTimer;
  public static int itemCount;
  public static int resumeTimer;
  public static boolean levelFailed = false;
  public static short[] blastRect = new short[4];
  public static boolean gameOver;
  public static long lastRepaintTime;
  public static long lastTickTime;
  public static int lastTickScreen;
  public static int checkpointId = -1;
  public static boolean cameraEasing;
  public static short prevCamX;
  public static short prevCamY;
  public static int levelTimer;
  public static int scoreBonus;
  public static boolean hudDirty;
  public static Image[] hudImages = new Image[3];
  public static int levelScore;
  public static int levelRank;
  public static int totalScore;
  public static int healthScore;
  public static int itemScore;
  public static boolean newRecord;
  public static int lastModeId = 0;
  public static boolean levelEventFlag = false;

  // Collects the sprites around the view into drawList and chains them through drawNext:
  // background layer (flag 0x40) first, then the plain layer, then the front layer (flag 0x80).
  private static void buildDrawList() {
    Sprite.specialFlag = false;
    for (int i = 0; i < drawList.length; i++) {
      drawList[i] = null;
      drawNext[i] = -1;
    }
    int row;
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
          cell = cell.next;
          if (sprite.id == 22) {
            continue;
          }
          if (sprite.id == 21) {
            Sprite player = autoScroll ? hero : flyingActor;
            if ((sprite.flags & 0x10) == 16 && player != null && (0 == phase || !followingTarget) && containsPoint(sprite.getBounds(), player.x, player.y)) {
              sprite.trigger(true);
            }
            continue;
          }
          if (!autoScroll && sprite.id == 2 && sprite.params[8] == 1 && (sprite.flags & 8) == 0) {
            if (levelPhase == 0 && !checkpointPending && (0 == phase || !followingTarget) && containsPoint(sprite.getBounds(), flyingActor.x, flyingActor.y)) {
              sprite.setState(1, flyingActor.direction);
              sprite.pushState(3, sprite.direction);
            }
          } else {
            if (sprite.id == 11) {
              try {
                Sprite player = autoScroll ? hero : flyingActor;
                if (levelPhase == 0 && !checkpointPending && (0 == phase || !followingTarget) && player != null && (sprite.flags & 0x10) == 16
                    && (containsPoint(sprite.getBounds(), player.x, player.y)
                    || !autoScroll && Sprite.partner != null && containsPoint(sprite.getBounds(), Sprite.partner.x, Sprite.partner.y)
                    || (sprite.flags & 0x100) != 0 && intersects(viewRect, sprite.getBounds())
                    || !autoScroll && Sprite.companion != null && containsPoint(sprite.getBounds(), Sprite.companion.x, Sprite.companion.y) && intersects(viewRect, sprite.getBounds()))) {
                  sprite.trigger(true);
                  sprite.pushState(1, sprite.direction);
                  sprite.pushState(3, sprite.direction);
                }
                continue;
              } catch (Exception e) {
                continue;
              }
            }
            if ((0 == phase || !followingTarget) && (sprite.flags & 0x100) != 0 && intersects(viewRect, sprite.getBounds())) {
              sprite.setState(1, sprite.direction);
              sprite.flags &= ~0x100;
              continue;
            }
          }
          if ((sprite.flags & 0x200) == 0) {
            continue;
          }
          if (sprite.id == 27 && intersects(viewRect, sprite.getBounds())) {
            Sprite.specialFlag = true;
          }
          if (count >= 80) {
            continue;
          }
          drawList[count] = sprite;
          if ((sprite.flags & 0x40) != 0) {
            if (backHead < 0) {
              drawNext[count] = -1;
              backHead = count;
              backTail = count;
            } else if (sprite.id == 66) {
              short head = backHead;
              if (sprite.params[9] != 0) {
                if (sprite.params[9] == 1) {
                  if (drawList[head].id == 66 && drawList[head].params[9] != 0) {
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
            } else if (!autoScroll && sprite == flyingActor) {
              drawNext[count] = frontHead;
              frontHead = count;
            } else if (sprite.id == 69) {
              if (drawList[frontHead] == flyingActor) {
                drawNext[count] = drawNext[frontHead];
                drawNext[frontHead] = count;
                if (frontTail == frontHead) {
                  frontTail = count;
                }
              } else {
                drawNext[count] = frontHead;
                frontHead = count;
              }
            } else if (autoScroll && (sprite.id == 56 || sprite.id == 14)) {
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
    source.flags |= 0x80;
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
      if (cellY[row] > blastRect[3]) {
        return;
      }
      for (int col = startCol; col < cellX.length && cellX[col] <= blastRect[2]; col++) {
        Sprite cell = cellGrid[row][col];
        while (cell != null) {
          Sprite target = cell;
          cell = cell.next;
          if ((target.flags & 8) != 0 && (target.flags & 0x200000) != 0) {
            target.updateCenter(true);
            int dist;
            if ((dist = approxDistance(Sprite.lastPoint[0] - source.x, Sprite.lastPoint[1] - source.y)) < radius && source.team != target.team && source.team != 4) {
              target.takeDamage(source, damage);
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
      stopSoundEffect(lastStageId);
    }
    if (screenId == 14 && (activeEntity == null || activeEntity.params[9] < 4)) {
      suspendGame();
    }
    lastMenuIndex = lastDialogIndex;
  }

  public final void showNotify() {
    paused = false;
    lastModeId = 0;
    if (lastMenuIndex >= 0) {
      if (nextScreen == 18 && screenId == 9 || screenId == 18) {
        return;
      }
      if (nextScreen != 14 || screenId == 11 || activeEntity != null && (activeEntity.params[9] == 4 || activeEntity.params[9] == 5)) {
        playSound(lastMenuIndex);
        lastMenuIndex = -1;
      }
    }
  }

  public static void rememberPlayingSound() {
    try {
      if (GloftAMAR.soundManager.m_midiPlayer != null) {
        if (Player.STARTED == GloftAMAR.soundManager.m_midiPlayer.getState()) {
          lastDialogIndex = SoundManager.m_playingSound;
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
    if (lastTickScreen == screenId && currentLevel != 11) {
      if (System.currentTimeMillis() - lastRepaintTime > 1500 && lastRepaintTime != 0 && screenId != 14) {
        hideNotify();
        showNotify();
      } else if (System.currentTimeMillis() - lastTickTime > 3500 && !gameOver && (screenId == 14 || screenId == 18)) {
        hideNotify();
        showNotify();
      }
    }
    if (running) {
      try {
        lastTickTime = System.currentTimeMillis();
        lastTickScreen = screenId;
        updateScreen();
        try {
          long j = 0;
          Thread.yield();
          long currentTimeMillis = System.currentTimeMillis();
          if (currentTimeMillis > lastFrameTime) {
            j = currentTimeMillis - lastFrameTime;
          }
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
      repaint();
      lastRepaintTime = System.currentTimeMillis();
      return;
    }
    exitApp();
  }

  public static void markCollisionRect(short[] rect, int mask, boolean clear) {
    markCollisionArea(rect[0], rect[1], rect[2], rect[3], mask, clear);
  }

  // Sets (or clears) the mask bits on every collision cell covered by the rectangle.
  private static void markCollisionArea(int left, int top, int right, int bottom, int mask, boolean clear) {
    int i6 = left / tileSize;
    int i7 = top / tileSize;
    int i8 = right / tileSize;
    int i9 = bottom / tileSize;
    int i10 = (mapCols * i7) + i6;
    int i11 = i10;
    int i12 = i6;
    if (clear) {
      mask ^= -1;
    }
    while (i7 <= i9) {
      int i13 = i11;
      for (int i14 = i12; i14 <= i8; i14++) {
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
    if (risingSprite != null && (risingSprite.flags & 2048) != 0) {
      if (z) {
        i2 -= riseOffset;
        if (i2 < 0) i2 = 0;
      } else {
        i2 -= riseOffset / tileSize;
        if (i2 < 0) i2 = 0;
      }
    }
    if (z) {
      i /= tileSize;
      i2 /= tileSize;
    }
    return (i < 0 || i >= mapCols || i2 < 0 || i2 >= mapRows) ? 0 : (byte) (collisionMap[(i2 * mapCols) + i] & i3);
  }

  public static int getCollisionCell(int i, int i2) {
    return getCollision(i, i2, false, 15);
  }

  private static void initLevel() throws Exception {
    levelScore = 0;
    newRecord = false;
    hudDirty = false;
    cameraX = 0;
    cameraY = 0;
    scoreBonus = 0;
    scrollX2 = 0;
    scrollY = 0;
    setPhase((byte) 0, 0);
    checkpointId = -1;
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
    for (int i3 = 0; i3 < sprites.length; i3++) {
      if (sprites[i3] != null) {
        sprites[i3].setActive(false);
      }
    }
    for (int i4 = 0; i4 < pendingSprites.size(); i4++) {
      Sprite sprite = (Sprite) pendingSprites.elementAt(i4);
      short anchor = sprite.params[8];
      if (anchor >= 0) {
        sprites[anchor].prev = sprite;
        sprite.next = sprites[anchor];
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
    levelPhase = 3;
    levelTimer = firstCheckpoint.params[5];
    if (levelTimer > 0) {
      overlays[2] = levelTimer;
    } else {
      overlays[2] = 0;
    }
    levelEventFlag = false;
    autoScroll = firstCheckpoint.params[1] == 1;
    levelImage = Image.createImage(bufferWidth, bufferHeight);
    bufferGraphics = levelImage.getGraphics();
    if (autoScroll) {
      cameraX = (short) (hero.x - 110);
      cameraY = (short) (hero.y - 77);
    } else {
      cameraX = scrollX = (short) (flyingActor.x - 110 + (flyingActor.facing == -1 ? -3 : 11));
      cameraY = baseX = (short) (flyingActor.y - 77);
    }
    drawPanel(7, 0);
    comboTimer = 0;
    comboCount = 0;
    Sprite.pool = new Sprite[25];
    Sprite.poolIndex = -1;
    for (int i5 = 0; i5 < 25; i5++) {
      Sprite.pool[i5] = new Sprite();
    }
  }

  private static void finishLevel() {
    Sprite sprite = autoScroll ? hero : flyingActor;
    if (!autoScroll && Counter.vehicle != null && Counter.mode == 2) {
      sprite = Counter.vehicle;
    }
    healthScore = 1000 * sprite.health / sprite.maxHealth;
    itemScore = itemCount * 1000;
    totalScore = levelScore + itemScore + healthScore;
    levelRank = getRating(totalScore);
    if (totalScore > bestScores[characterChoice * levelCount + currentLevel]) {
      bestScores[characterChoice * levelCount + currentLevel] = (short) totalScore;
      bestRanks[characterChoice * levelCount + currentLevel] = (byte) levelRank;
      storeLevelRecord(currentLevel, characterChoice);
      newRecord = true;
    }
    updateCounter(currentLevel);
    syncSaveRecord(true);
  }

  private static void unloadLevel() {
    resetLevelState();
    overlays[3] = 0;
    Sprite.pool = null;
    rootSprite = null;
    sprites = null;
    animData = null;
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
    flyingActor = null;
    activeCount = 0;
    linkedSprite = null;
    trackedSprite = null;
    overlaySprite = null;
    effectEntity = null;
    activeEntity = null;
    markerSprite = null;
    Sprite.triangleData = null;
    Sprite.vertexData = null;
    Sprite.triangleIndices = null;
    Sprite.entryFlags = null;
    Sprite.vertexOffsets = null;
    Sprite.counts = null;
    levelImage = null;
    bufferGraphics = null;
    levelData = null;
    packBuffer = null;
    dataBuffer = null;
    for (int i = 0; i < 3; i++) {
      hudImages[i] = null;
    }
    if (imageBank != null) {
      for (int i = 0; i < imageBank.length; i++) {
        imageBank[i] = null;
      }
      imageBank = null;
    }
    if (screens != null) {
      for (int i = 0; i < screens.length; i++) {
        if (screens[i] != null) {
          screens[i].release();
          screens[i] = null;
        }
      }
      screens = null;
    }
    backBuffer = null;
    backGraphics = null;
    System.gc();
  }

  // Advances the checkpoint chain: phase 3 starts the level, phase 2 moves to the next checkpoint.
  private static void updateCheckpoints() {
    if (phase == 5) {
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
      applyPendingSwap(false);
      if (currentCheckpoint != null) {
        while (currentCheckpoint.params[6] < 0) {
          currentCheckpoint = currentCheckpoint.next;
        }
        if (currentCheckpoint.params[7] >= 0) {
          sprites[currentCheckpoint.params[7]].setState(1, 0);
        }
        checkpointId = currentCheckpoint.params[10];
        levelPhase = 0;
      }
    } else if (checkpointPending) {
      checkpointPending = false;
      levelPhase = 2;
      for (short s = currentCheckpoint.params[6]; s >= 0; s = sprites[s].params[6]) {
        int status = sprites[s].status;
        if (status == -1) {
          endLevel(sprites[s], -1);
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
        if (currentCheckpoint.next == null) {
          endLevel(hero, 1);
        }
      }
    }
  }

  // The burst of an ending level: animation kind of the explosion template at (x, y).
  public static void spawnEffect(int x, int y, int kind) {
    new Sprite().spawn(Sprite.EFFECT, kind, 0, 0, x, y);
  }

  // result 1 = level won, -1 = level lost
  public static void endLevel(Sprite sprite, int result) {
    if (phase == 5) {
      return;
    }
    if (sprite != null) {
      spawnEffect(sprite.x, sprite.y, 4);
    }
    overlays[3] = result == 1 ? 1 : 2;
    levelPhase = result;
    stopSoundEffect(1);
    if (result == 1) {
      if (!autoScroll) {
        playSound(8);
      }
      if (autoScroll) {
        finishLevel();
        unloadLevel();
        changeState(20);
        return;
      }
      setPhase((byte) 5, 20);
      return;
    }
    if (result == -1) {
      levelFailed = true;
      setPhase((byte) 5, 20);
      gameOver = true;
    }
  }

  private static void loadLevelTable() {
    try {
      DataInputStream dataInputStream = new DataInputStream(openResource("/c"));
      levelCount = readValue(dataInputStream, 1);
      levelIds = new short[levelCount];
      for (int i = 0; i < levelCount; i++) {
        levelIds[i] = (short) readValue(dataInputStream, 1);
      }
      levelCount--;
      int tableCount = readValue(dataInputStream, 3);
      actorTemplateData = new short[tableCount][];
      for (int i2 = 0; i2 < tableCount; i2++) {
        System.gc();
        int length = readValue(dataInputStream, 3);
        actorTemplateData[i2] = new short[length];
        for (int i3 = 0; i3 < length; i3++) {
          actorTemplateData[i2][i3] = (short) readValue(dataInputStream, 1);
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
    // If the player is running, its current sound is remembered for resuming.
    if (GloftAMAR.soundManager.m_midiPlayer != null && Player.STARTED == GloftAMAR.soundManager.m_midiPlayer.getState()) {
      lastMenuIndex = SoundManager.m_playingSound;
    }
    stopSoundEffect(lastStageId);
    stopSoundEffect(musicSoundId);
    changeState(18);
  }

  // Moves the camera at most a few pixels per frame towards its target.
  public static void updateCamera(boolean z) {
    int step = autoScroll ? 2 : 4;
    if (z && !cameraEasing) {
      cameraEasing = true;
    } else {
      int i = cameraX - prevCamX;
      int i2 = cameraY - prevCamY;
      if (Math.abs(i) > step) {
        cameraX = (short) (prevCamX + ((step * i) / Math.abs(i)));
      }
      if (Math.abs(i2) > step) {
        cameraY = (short) (prevCamY + ((step * i2) / Math.abs(i2)));
      }
      if (Math.abs(i) <= step && Math.abs(i2) <= step) {
        cameraEasing = false;
      }
    }
    prevCamX = cameraX;
    prevCamY = cameraY;
  }
	public static Sprite cursorSprite;
	public static Sprite anchorSprite;
	public static Sprite bonusActor;
	public static Sprite blockEntity;
	public static int scrollOffset;
	public static int lastHealth;
	public static int mapHeightPx;
	public static int subPixelX;
	public static int subPixelY;
	public static short bgBaseY;
	public static int frameCount2;
	public static int nLoadToken = 0;
	public static int nLoadWatermark = 0;
	public static int bumpY;
	public static int bonusPoints;
	public static boolean demoMode;
	public static int bandPos;
	public static int bandLimit;

	private static void clampVelocity(int maxStep) {
		int xAbs = Math.abs(deltaX);
		int yAbs = Math.abs(bonusPoints);
		if (xAbs > 1) {
			xAbs >>= 1;
		}
		if (yAbs > 1) {
			yAbs >>= 1;
		}
		if (xAbs >= yAbs) {
			if (xAbs > maxStep) {
				yAbs = (maxStep * yAbs) / xAbs;
				xAbs = maxStep;
			}
		} else if (yAbs > maxStep) {
			xAbs = maxStep * xAbs / yAbs;
			yAbs = maxStep;
		}

		deltaX = (deltaX < 0) ? -xAbs : xAbs;
		bonusPoints = (bonusPoints < 0) ? -yAbs : yAbs;
		cameraX += deltaX;
		cameraY += bonusPoints;
	}

	private static void updateCamera() {
		short oldX = cameraX;
		short oldY = cameraY;
		if ((activeEntity != null && followingTarget) || bonusScore > 0) {
			if (activeEntity != null && followingTarget) {
				cameraX = (short) (activeEntity.x - 110);
				cameraY = (short) (activeEntity.y - 77);
			} else {
				if (bonusScore >= 0) {
					pauseTimer += dashTimer;
					hitCount += dodgeTimer;
					fireCooldown -= dashTimer;
					jumpHeight -= dodgeTimer;
					--bonusScore;
					if (bonusScore == 0) {
						dashTimer = ((fireCooldown / 2) << 1);
						dodgeTimer = ((jumpHeight / 2) << 1);
					}
				}
				if (pauseTimer != 0) {
					pauseTimer += cameraX;
					pauseTimer = (pauseTimer < maxCamX) ? pauseTimer : maxCamX;
					pauseTimer = pauseTimer > 0 ? pauseTimer : 0;
					cameraX = (short) pauseTimer;
					pauseTimer = 0;
				}

				if (hitCount != 0) {
					hitCount += cameraY;
					hitCount = (hitCount < maxCamY) ? hitCount : maxCamY;
					hitCount = (hitCount > 0) ? hitCount : 0;
					cameraY = (short) hitCount;
					hitCount = 0;
				}
			}
		} else if (autoScroll) {
			if (!demoMode) {
				if (pendingX < levelTime && ((frameTick % (scrollPeriod + 3)) == 0)) {
					++pendingX;
				} else if (pendingX > levelTime && ((frameTick % (scrollPeriod + 3)) == 0)) {
					--pendingX;
				}
				if (pendingY < bumpY && ((frameTick % (scrollPeriod + 3)) == 0)) {
					++pendingY;
				} else if (pendingY > bumpY && ((frameTick % (scrollPeriod + 3)) == 0)) {
					--pendingY;
				}
				if (scrollPeriod == 0 || ( frameTick % scrollPeriod) == 0) {
					cameraX += pendingX;
					bgScrollX += pendingX;
					cameraY += pendingY;
					bgScrollY += pendingY;
				}
			}
		} else if (Counter.mode == 1) {
			if (Counter.link != null) {
				cameraX = (short) (((focusSprite.x + flyingActor.x) >> 1) - 110);
				cameraY = (short) (((focusSprite.y + flyingActor.y) >> 1) - 77);
			} else if (Sprite.partner != null) {
				cameraX = (short) (((focusSprite.x + Sprite.partner.x) >> 1) - 110);
				cameraY = (short) (((focusSprite.y + Sprite.partner.y) >> 1) - 77);
			} else {
				cameraX = (short) (focusSprite.x - 110);
				cameraY = (short) (focusSprite.y - 77);
			}
		} else {
			int edgeX;
			if (Counter.mode == 2) {
				scrollX = (short) ((flyingActor.x - 110) + 60);
			} else if (flyingActor.id == 20) {
				edgeX = flyingActor.computeHotspots(true)[0];
				scrollX = (short) ((edgeX - 110) + ((flyingActor.facing == -1) ? 0 : 11));
			} else if (flyingActor.state == 0 && !cinematic && Counter.link == null) {
				if (Counter.trailSprite != null) {
					edgeX = (flyingActor.x * 6 + Counter.trailSprite.x * 4) / 10;
					scrollX = (short) (edgeX - 110);
				}
			} else {
				scrollX = (short) ((flyingActor.x - 110) + ((flyingActor.facing == -1) ? -3 : 11));
			}

			// height of the actor plus one tile, at least 10
			edgeX = flyingActor.bounds[3] - flyingActor.bounds[1] + tileSize;
			if (edgeX < 10) {
				edgeX = 10;
			}

			if (!flyingActor.isGrounded()) {
				if (Counter.mode == 2) {
					baseX = (short) ((flyingActor.y - edgeX) - 77);
				} else if (Counter.trailSprite != null) {
					edgeX = (flyingActor.y - edgeX + Counter.trailSprite.y) / 2;
					baseX = (short) (edgeX - 77);
				} else if (flyingActor.isAirborne()) {
					baseX = (short) (flyingActor.y - 77);
				} else {
					baseX = (short) ((flyingActor.y - edgeX) - 77);
				}
			}
			if (cinematic) {
				cameraX = scrollX;
				cameraY = baseX;
			} else {
				deltaX = scrollX - cameraX;
				bonusPoints = baseX - cameraY;
				if (autoScroll || flyingActor.id != 15) {
					GameCanvas.clampVelocity(10);
				} else {
					GameCanvas.clampVelocity(18);
				}
			}
		}

		if (anchor != null && (activeEntity == null || !followingTarget)) {
			if (anchor.params[11] >= 0) {
				cameraX = (short) Math.max(cameraX, anchor.x - 110 - anchor.params[11]);
			}
			if (anchor.params[12] >= 0) {
				cameraX = (short) Math.min(cameraX, anchor.x - 110 + anchor.params[12]);
			}
		}

		if (cameraLocked) {
			GameCanvas.updateCamera(false);
		}
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX > maxCamX) {
			cameraX = maxCamX;
		}
		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY > maxCamY && (activeEntity == null || !followingTarget)) {
			cameraY = maxCamY;
		}

		viewRect[0] = cameraX;
		viewRect[1] = cameraY;
		viewRect[2] = (short) (cameraX + 220);
		viewRect[3] = (short) (cameraY + 155);

		int diffX = cameraX - oldX;
		if (cinematic) {
			int diffY = cameraY - bgBaseY;
			// In cinematic mode the background moves halfway from bgBaseY toward the camera, halved
			// toward zero for either sign.
			diffY = diffY < 0 ? -(-diffY >> 1) : diffY >> 1;
			scrollY = (short) (bgBaseY + diffY);
			scrollX2 = (short) (cameraX >> 1);
		} else {
			// background follows the camera at half speed, accumulated in 8.8 fixed point
			diffX = diffX < 0 ? -(-diffX << 7) : diffX << 7;
			subPixelX += diffX;
			scrollX2 += subPixelX >> 8;
			subPixelX &= 0x100000FF;
			int diff6 = cameraY - oldY;
			diff6 = diff6 < 0 ? -(-diff6 << 7) : diff6 << 7;
			subPixelY += diff6;
			scrollY += subPixelY >> 8;
			subPixelY &= 0x100000FF;

			if (scrollY < 0) {
				scrollY = 0;
			} else if (scrollY > maxCamY) {
				scrollY = maxCamY;
			}

			if (activeEntity != null && followingTarget && cameraY > maxCamY) {
				scrollY = cameraY;
			}
		}
	}

	private static void startPush(int x, int y, int cook1) {
		if (frameCount2 == -1) {
			return;
		}
		if (cook1 > 0) {
			fireCooldown = x - cameraX - 110;
			jumpHeight = y - cameraY - 77;
			bonusScore = cook1;
			dashTimer = ((fireCooldown / bonusScore / 2) << 1);
			dodgeTimer = ((jumpHeight / bonusScore / 2) << 1);
		}
	}

	private static void render(Graphics graphics) {
		if (demoMode) {
			if (levelTime > 0) {
				if (screenId != 18) {
					bandPos += levelTime;
					scrollX2 += levelTime >> 1;
				}
				if (bandPos >= bandLimit) {
					bandPos = 0;
				}
				short save = cameraX;
				cameraX = (short) (baseOffset + bandPos);
				drawMap(graphics);
				cameraX = save;
			} else {
				if (screenId != 18) {
					bandPos += bumpY;
					scrollY -= bumpY >> 1;
					if (scrollY <= 0) {
						scrollY += mapHeightPx - 155;
					}
				}
				if (bandPos >= 155) {
					bandPos = 0;
				}
				short save = cameraY;
				cameraY = (short) (baseOffset - bandPos);
				drawMap(graphics);
				cameraY = save;
			}
		} else {
			drawMap(graphics);
		}
		graphics.setClip(0, 0, 220, 155);

		for (short index = drawHead; index >= 0; index = drawNext[index]) {
			Sprite sprite = drawList[index];
			sprite.paint(graphics);
		}

			if (Counter.mode == 1) {
				drawArrow(graphics, Counter.positionOf(focusSprite, true), focusSprite);
			}
			if (blockEntity != null && phase != 5) {
				if ((blockEntity.flags & 0x800) != 0 && overlays[3] <= 0) {
					drawTimer(graphics, blockEntity.timeLeft);
				}
				if (screenId != 18) {
					--blockEntity.timeLeft;
				}
				if (blockEntity.timeLeft < 0) {
					Sprite block = blockEntity;
					blockEntity = null;
					if (block.params[9] >= 0) {
						sprites[block.params[9]].pushState(3, block.direction);
					}
				}
			}
			paintHud(graphics);
			if (screenId != 18) {
				if (phase != 4 || (activeEntity.params[9] != 2 && activeEntity.params[9] != 4
						&& activeEntity.params[9] != 5)) {
					dialogSprite.setFrame(0, 0, cameraX + 5, cameraY + 155);
					dialogSprite.paint(graphics, false);
				}
			}

			if (deathCount == 2 && screenId != 18) {
				++fadeLevel;
				if (fadeLevel >= 24) {
					fadeLevel = 24;
					deathCount = 0;
				}
			} else if (deathCount == 1 && screenId != 18) {
				--fadeLevel;
				if (fadeLevel <= 0) {
					fadeLevel = 0;
					deathCount = 0;
				}
			}
			if (fadeLevel > 0) {
				overlays[1] = 1;
				graphics.setClip(0, 0, 220, 176);
				graphics.setColor(0);
				int y = (fadeLevel * 88) / 24;
				graphics.fillRect(0, 0, 220, y);
				graphics.fillRect(0, 176 - y, 220, y);
			}
	}

	private static void drawTimer(Graphics graphics, int firstframe) {
		graphics.setClip(0, 0, 220, 176);
		int seconds = firstframe / 60;
		int rest = firstframe % 60;
		bufferIndex = 0;
		if (seconds < 10) {
			appendNumber(0);
		}
		appendNumber(seconds);
		appendString(22);
		if (rest < 10) {
			appendNumber(0);
		}
		appendNumber(rest);
		if (firstframe > 120 || (frameTick & 1) == 0) {
			drawTextAt(graphics, -2, 111, 1, 17, 1, 2);
		}
		if (!autoScroll && (frameTick & 1) == 0) {
			drawTextAt(graphics, 18, 111, 20, 17, 1, 2);
		}
	}

	private static void drawArrow(Graphics graphics, Sprite focus, Sprite flyingActor2) {
		if (focus == null) {
			return;
		}
		int x = 0;
		int y = 0;
		int dx = focus.x - flyingActor2.x;
		int dy = focus.y - flyingActor2.y;
		int divx = approxDistance(dx, dy);
		if (divx >= 10) {
			if (anchorSprite != null) {
				byte direction = angleToDirection(8, dx, dy);
				if (direction != 0 && direction != 1 && direction != 7) {
					if (direction == 2 || direction == 6) {
						y = viewRect[1] + 88;
					} else {
						y = viewRect[3] - 15;
					}
				} else {
					y = viewRect[1] + 15;
				}
				if (direction != 1 && direction != 2 && direction != 3) {
					if (direction == 0 || direction == 4) {
						x = viewRect[0] + 110;
					} else {
						x = viewRect[0] + 15;
					}
				} else {
					x = viewRect[2] - 15;
				}
				anchorSprite.setFrame(0 + direction, 0, x, y);
				anchorSprite.paint(graphics);
			}
		}
	}

	private static void drawMarker(Graphics graphics, int cx, int level, int angle) {
		graphics.setClip(0, 0, 220, 176);
		graphics.setColor(colorMask);
		switch (angle) {
			case 0:
				graphics.drawLine(cx, level - 2, cx, level - 2);
				graphics.drawLine(cx - 1, level - 1, cx + 1, level - 1);
				graphics.drawLine(cx - 2, level, cx + 2, level);
				graphics.drawLine(cx - 3, level + 1, cx + 3, level + 1);
				break;
			case 1:
				graphics.drawLine(cx, level + 2, cx, level + 2);
				graphics.drawLine(cx - 1, level + 1, cx + 1, level + 1);
				graphics.drawLine(cx - 2, level, cx + 2, level);
				graphics.drawLine(cx - 3, level - 1, cx + 3, level - 1);
				break;
			case 2:
				graphics.drawLine(cx + 1, level - 3, cx + 1, level + 3);
				graphics.drawLine(cx, level - 2, cx, level + 2);
				graphics.drawLine(cx - 1, level - 1, cx - 1, level + 1);
				graphics.drawLine(cx - 2, level, cx - 2, level);
				break;
			case 3:
				graphics.drawLine(cx - 1, level - 3, cx - 1, level + 3);
				graphics.drawLine(cx, level - 2, cx, level + 2);
				graphics.drawLine(cx + 1, level - 1, cx + 1, level + 1);
				graphics.drawLine(cx + 2, level, cx + 2, level);
		}
	}
    public static int healthFlashFrames;
    public static int tickCount;
    public static SpriteSheet[] fonts;
    public static byte[] textData;
    public static byte[] bankText;
    public static short[] textOffsets;
    public static short[] bankTextOffsets;
    public static byte[] altTextBuffer;
    public static short[] altTextOffsets;
    public static int effectFrames;
    public static int[] anchor2 = new int[2];
    public static boolean exitRequested = false;
    // Style bits taken from the last decoded character
    private static int accentState;
    public static int typedChars;
    public static int typeTicks;
    public static int currentMessageId;

    private static void paintHud(Graphics g) {
        int effect;
        int maxHW;
        if ((effect = overlays[2]) > 0 && GameCanvas.screenId != 18) {
            g.setClip(0, 0, 220, 155);
            if (effect == 2) {
                GameCanvas.drawSnow(g);
                if (random.nextInt() % 100 == 0) {
                    g.setClip(0, 0, 220, 155);
                    for (int j = GameCanvas.randomBetween(0, 3); j >= 0; --j) {
                        GameCanvas.drawRotatingLines(g, GameCanvas.randomBetween(10, 210), GameCanvas.randomBetween(0, 10), 0, GameCanvas.randomBetween(50, 155));
                    }
                }
            }
        }
        if (autoScroll) {
            if (overlays[0] >= 0) {
                if (effectFrames > 0) {
                    if (effectFrames % 3 != 0) {
                        g.setClip(0, 0, 220, 155);
                        GameCanvas.drawTextAt(g, overlays[0], anchor2[0] - cameraX + 1, anchor2[1] - cameraY + 0, 17, 0, 0);
                        GameCanvas.drawTextAt(g, overlays[0], anchor2[0] - cameraX, anchor2[1] - cameraY + 0, 17, 0, 2);
                    }
                    --effectFrames;
                } else {
                    overlays[0] = -1;
                }
            }
        } else if (overlays[0] >= 0) {
            if (effectFrames > 0) {
                GameCanvas.drawPanel(5, overlays[0] == 8 ? 17 : overlays[0]);
                --effectFrames;
            } else {
                overlays[0] = -1;
                if (phase != 4 || !followingTarget) {
                    GameCanvas.drawPanel(7, 0);
                }
            }
        }
        if (Sprite.bossSprite != null && (Sprite.bossSprite.flags & 2) != 0) {
            int maxHW2;
            int barW = 0;
            maxHW2 = maxHW = 110 * Sprite.bossSprite.health / Sprite.bossSprite.maxHealth;
            if (maxHW == 0 && Sprite.bossSprite.health > 0) {
                maxHW2 = 1;
            }
            int hpColor = Sprite.bossSprite.health < Sprite.bossSprite.maxHealth / 3 ? 1 : 0;
            if (Sprite.bossSprite.health == Sprite.bossSprite.maxHealth) {
                lastHealth = Sprite.bossSprite.health;
                healthFlashFrames = 0;
            } else if (lastHealth != Sprite.bossSprite.health) {
                healthFlashFrames = 5;
                lastHealth = Sprite.bossSprite.health;
            }
            g.setClip(0, 0, 220, 155);
            g.setColor(0);
            g.drawLine(55, 2, 165, 2);
            g.drawLine(55, 6, 165, 6);
            g.drawLine(54, 3, 54, 5);
            g.drawLine(166, 3, 166, 5);
            g.setColor(0xB8B8B8);
            g.drawLine(55, 3, 165, 3);
            g.setColor(0x848484);
            g.drawLine(55, 4, 165, 4);
            g.setColor(0x6B6B6B);
            g.drawLine(55, 5, 165, 5);
            if (maxHW2 > 0) {
                if (healthFlashFrames != 0 && (healthFlashFrames-- & 1) != 0) {
                    g.setColor(0xFFFFFF);
                    g.drawLine(55, 3, 55 + maxHW2, 3);
                    g.drawLine(55, 4, 55 + maxHW2, 4);
                    g.drawLine(55, 5, 55 + maxHW2, 5);
                } else if (hpColor != 0) {
                    g.setColor(0xFF3333);
                    g.drawLine(55, 3, 55 + maxHW2, 3);
                    g.setColor(0xE00000);
                    g.drawLine(55, 4, 55 + maxHW2, 4);
                    g.setColor(0xB60303);
                    g.drawLine(55, 5, 55 + maxHW2, 5);
                } else {
                    g.setColor(0x80F914);
                    g.drawLine(55, 3, 55 + maxHW2, 3);
                    g.setColor(0x6FEB10);
                    g.drawLine(55, 4, 55 + maxHW2, 4);
                    g.setColor(0x31B603);
                    g.drawLine(55, 5, 55 + maxHW2, 5);
                }
            }
        }
        if (cameraTarget == 0 && followingTarget) {
            g.setColor(0);
            g.setClip(0, 0, 220, 176);
            g.fillRect(0, 0, 220, 176);
        }
        if (overlays[3] > 0) {
            int anim;
            boolean defaultHeader = overlays[3] == 1;
            if (defaultHeader) {
                anim = 36;
            } else {
                anim = 35;
            }
            g.setClip(0, 0, 220, 176);
            int lines = phaseTimer > 10 ? 25 - phaseTimer : 15;
            int top = 88 - (lines >> 1);
            g.setColor(0x49473D);
            g.fillRect(0, top, 220, lines);
            g.setColor(0xD7B53D);
            g.drawLine(0, top - 1, 220, top - 1);
            g.drawLine(0, top + lines, 220, top + lines);
            g.setColor(0);
            g.drawLine(0, top - 2, 220, top - 2);
            g.drawLine(0, top + lines + 1, 220, top + lines + 1);
            if (phaseTimer < 11 && exitRequested) {
                exitRequested = false;
                playSound(9);
            }
            if (phaseTimer < 25) {
                int dX = phaseTimer >= 0 ? (20 - (phaseTimer << 1)) * 110 / 20 : 110;
                int dBackupScrollBar = accumulator;
                accumulator = 0;
                GameCanvas.drawTextBlock(g, anim, 0, dX - 64, 80, 128, 25, 3, 3, 4096, 1);
                accumulator = dBackupScrollBar;
            }
        }
        if (phase == 4 && followingTarget) {
            int n6 = -1;
            if (overlays[4] > 0) {
                n6 = overlays[4];
            }
            if (GameCanvas.activeEntity != null && GameCanvas.activeEntity.params[9] == 2) {
                g.setClip(0, 0, 220, 176);
                g.setColor(0);
                g.fillRect(0, 0, 220, 38);
                g.fillRect(0, 138, 220, 38);
                if (cameraTarget > 10) {
                    GameCanvas.drawTextAt(g, 34, 110, 141, 17, 0, 1);
                }
                if (n6 != -1 && currentMessageId != n6) {
                    typeTicks = 0;
                    typedChars = 0;
                }
                int n7 = n6 != -1 ? (currentMessageId = n6) : currentMessageId;
                if (n7 >= 0) {
                    int n8 = 0;
                    short[] sOffTable = textOffsets;
                    if ((n7 & 0x8400) != 0) {
                        sOffTable = bankTextOffsets;
                        n7 &= 0x3FF;
                    }
                    if (sOffTable != null) {
                        n8 = sOffTable[n7 + 1] - sOffTable[n7];
                    }
                    // Typewriter effect: reveal one more character per frame
                    if (typedChars <= n8 && GameCanvas.screenId != 18 && ++typeTicks % 1 == 0) {
                        ++typedChars;
                        if (typedChars == 0) {
                            currentMessageId = -1;
                        }
                    }
                    int n9 = typedChars < 0 ? 400 : typedChars;
                    if (currentMessageId != -1) {
                        GameCanvas.drawTextBlockLimited(g, currentMessageId, 0, 6, 42, 110, 20, 1, 20, 0, 3, n9);
                        GameCanvas.drawTextBlockLimited(g, currentMessageId, 0, 5, 41, 110, 20, 1, 20, 0, 0, n9);
                    }
                }
            } else if (GameCanvas.activeEntity != null && GameCanvas.activeEntity.params[9] == 4) {
                g.setClip(0, 0, 220, 176);
                g.setColor(0);
                g.fillRect(0, 0, 220, 37);
                g.fillRect(0, 79, 220, 97);
                GameCanvas.headerSprite.drawFrame(g, 0, 46, 10, 0);
                g.setColor(0xB09003);
                g.drawLine(0, 8, 220, 8);
                g.drawLine(0, 22, 220, 22);
                GameCanvas.drawTextBlock(g, n6, 0, 60, 85, 100, 50, 5, 3, 4096, 0);
                GameCanvas.colorMask = 0xB18A00;
                if (GameCanvas.consumeInput(4098, false)) {
                    if (!showHud) {
                        accumulator += 5;
                    }
                } else if (GameCanvas.consumeInput(65, false) && accumulator > 0) {
                    accumulator -= 5;
                }
                GameCanvas.drawSideLabels(g, -1, 31);
            } else if (GameCanvas.activeEntity != null && GameCanvas.activeEntity.params[9] == 5) {
                g.setClip(0, 0, 220, 176);
                g.setColor(0);
                g.fillRect(0, 100, 220, 76);
                if (!showMenu) {
                    GameCanvas.drawTextBlock(g, 1086, 0, 0, 110, 220, 56, 3, 17, 0, 0);
                    ++accumulator;
                } else {
                    if (GameCanvas.scrollOffset > 126) {
                        GameCanvas.scrollOffset -= 2;
                    }
                    g.setClip(0, 110, 220, 56);
                    GameCanvas.activeButton.drawFrame(g, 0, 66, GameCanvas.scrollOffset, 0);
                }
                GameCanvas.drawSideLabels(g, -1, 32);
            } else {
                g.setClip(0, 0, 220, 176);
                g.setColor(0);
                g.fillRect(0, 0, 220, 32);
                g.fillRect(0, 144, 220, 32);
                g.setColor(0xFF1B8500);
                g.drawLine(0, 30, 220, 30);
                g.drawLine(0, 144, 220, 144);
                if (cameraTarget > 10) {
                    GameCanvas.drawTextAt(g, 34, 110, 5, 17, 0, 1);
                }
                GameCanvas.drawTextBlock(g, n6, 0, 8, 144, 212, 32, 3, 3, 0, 1);
            }
        } else if (overlays[1] > 0) {
            g.setClip(0, 155, 220, 21);
            g.drawImage(GameCanvas.backBuffer, 0, 155, 20);
            overlays[1] = 0;
        }
    }

    private static void drawSideLabels(Graphics g, int n, int n2) {
        int n3 = 164;
        if (activeMenuIndex >= 0) {
            n3 = 107;
        }
        g.setClip(0, n3, 220, 176 - n3);
        GameCanvas.drawTextAt(g, n2, 5, n3, 20, 0, 0);
        GameCanvas.drawTextAt(g, n, 215, n3, 24, 0, 0);
    }

    private static int measureMessage(int n, int n2) {
        if (n == -1) {
            return 0;
        }
        int msgStart = 0;
        int msgEnd = 400;
        short[] sOffTable = null;
        byte[] b = null;
        if (n == -2) {
            b = textBuffer;
        } else if ((n & 0x8400) != 0) {
            b = bankText;
            sOffTable = bankTextOffsets;
            n &= 0x3FF;
        } else {
            b = textData;
            sOffTable = textOffsets;
        }
        if (sOffTable != null) {
            msgStart = 0 + sOffTable[n];
            msgEnd = 400 + sOffTable[n];
        }
        int width = 0;
        int j = msgStart;
        while (j < msgEnd) {
            if (b[j] == -1) break;
            width += charWidth(b[j], n2);
            ++j;
        }
        return width;
    }

    private static int countWrappedLines(int msgIndex, int maxWidth, int flags, int fontSize) {
        int line = 0;
        if (msgIndex == -1) {
            showHud = true;
            showMenu = true;
            return 0;
        }
        byte[] b = null;
        short[] sOffTable = null;
        int txtIdx = msgIndex;
        if ((msgIndex & 0x8400) != 0) {
            b = bankText;
            sOffTable = bankTextOffsets;
            txtIdx = msgIndex & 0x3FF;
            if (screenId == 8) {
                b = altTextBuffer;
                sOffTable = altTextOffsets;
            }
        } else {
            b = textData;
            sOffTable = textOffsets;
        }
        short txtPos = sOffTable[txtIdx];
        int msgEnd = sOffTable[txtIdx + 1];
        int txtLen = msgEnd - 1 - txtPos;
        int lineStart = 0;
        int dwidth = 0;
        int lastWordEnd = 0;
        if ((flags & 2) != 0) {
            int i = 0;
            while (i <= txtLen) {
                byte c;
                if ((c = b[txtPos + i]) == -2) {
                    ++line;
                    dwidth = 0;
                } else if (c != 39) {
                    dwidth += charWidth(c, fontSize);
                }
                if (dwidth >= maxWidth) {
                    ++line;
                    dwidth = 0;
                }
                ++i;
            }
            dwidth = 0;
        }
        int i = 0;
        while (i <= txtLen) {
            boolean newLine = false;
            byte c = b[txtPos + i];
            if (c == 63 ) {
                newLine = false;
                byte nextC = b[txtPos + i + 1];
                if (nextC !=36|| dwidth + charWidth(nextC, fontSize) + charWidth((byte) 63, fontSize) <= maxWidth) {
                    lastWordEnd = i;
                } else {
                    newLine = true;
                }
            }
            if (c == -2) {
                newLine = true;
                lastWordEnd = i;
            } else if (c == 39) {
                ++lineStart;
            } else {
                dwidth += charWidth(c, fontSize);
            }
            if (dwidth >= maxWidth) {
                newLine = true;
            }
            if (!newLine && c == -1) {
                newLine = true;
                lastWordEnd = i + 1;
            }
            if (newLine) {
                if (lastWordEnd < lineStart) {
                    lastWordEnd = i;
                }
                ++line;
                lineStart = lastWordEnd + 1;
                i = lastWordEnd;
                dwidth = 0;
            }
            ++i;
        }
        return line;
    }

    private static void drawTextBlock(Graphics g, int msgIndex, int offsetY, int x, int y, int width, int height, int lineSpacing, int align, int fontSize, int highlight) {
        short[] sOffTable = null;
        if (msgIndex == -1) {
            showHud = true;
            showMenu = true;
            return;
        }
        int txtIdx = msgIndex;
        if ((msgIndex & 0x8400) != 0) {
            sOffTable = bankTextOffsets;
            txtIdx = msgIndex & 0x3FF;
            if (screenId == 8) {
                sOffTable = altTextOffsets;
            }
        } else {
            sOffTable = textOffsets;
        }
        short txtPos = sOffTable[txtIdx];
        int msgEnd = sOffTable[txtIdx + 1];
        int txtLen = msgEnd - 1 - txtPos;
        GameCanvas.drawTextBlockLimited(g, msgIndex, offsetY, x, y, width, height, lineSpacing, align, fontSize, highlight, txtLen);
    }

    // Draws a word-wrapped message in the given box, showing characters only up to maxChar
    private static void drawTextBlockLimited(Graphics g, int msgIndex, int offsetY, int x, int y, int width, int height, int lineSpacing, int align, int fontSize, int highlight, int maxChar) {
        byte[] b = null;
        short[] sOffTable = null;
        if (msgIndex == -1) {
            showHud = true;
            showMenu = true;
            return;
        }
        int txtIdx = msgIndex;
        if ((msgIndex & 0x8400) != 0) {
            b = bankText;
            sOffTable = bankTextOffsets;
            txtIdx = msgIndex & 0x3FF;
            if (screenId == 8) {
                b = altTextBuffer;
                sOffTable = altTextOffsets;
            }
        } else {
            b = textData;
            sOffTable = textOffsets;
        }
        short txtPos = sOffTable[txtIdx];
        int msgEnd = sOffTable[txtIdx + 1];
        int txtLen = msgEnd - 1 - txtPos;
        int clipTop = y;
        int clipHeight = height;
        g.setClip(x, y, width, height);
        int scrolledY = y - accumulator;
        int scrolledHeight = height + accumulator;
        int lineStart = 0;
        int dwidth = 0;
        int lastWordEnd = 0;
        int lineIdx = 0;
        int alignX = 0;
        int topPad = 0;
        int lineHeightStd = 7 + (((fontSize & 1) != 0) ? 3 : 0);
        if ((align & 1) != 0) {
            alignX = width >> 1;
        } else if ((align & 8) != 0) {
            alignX = width;
        }
        if ((align & 2) != 0) {
            // Count lines first to center the block vertically
            int lineCount = 0;
            int i = 0;
            while (i <= txtLen) {
                byte c;
                if ((c = b[txtPos + i]) == 63 ) {
                    lastWordEnd = i;
                }
                if (c == -2) {
                    ++lineCount;
                    dwidth = 0;
                    lastWordEnd = i;
                    lineStart = i + 1;
                } else if (c != 39) {
                    dwidth += charWidth(c, fontSize);
                }
                // As in the drawing pass, a word wider than the box is broken where it overflows.
                if (dwidth >= width) {
                    ++lineCount;
                    dwidth = 0;
                    if (lastWordEnd < lineStart) {
                        lastWordEnd = i;
                    }
                    i = lastWordEnd;
                    lineStart = i + 1;
                }
                ++i;
            }
            topPad = scrolledHeight - (lineHeightStd * (lineCount + 1) + lineCount * lineSpacing) >> 1;
            if ((fontSize & 1) == 0) {
                topPad -= 4;
            }
            dwidth = 0;
            lastWordEnd = 0;
            lineStart = 0;
        }
        int lineY = 0;
        int i = 0;
        while (i <= txtLen) {
            boolean newLine = false;
            byte c = b[txtPos + i];
            if (c == 63 ) {
                newLine = false;
                byte nextC = b[txtPos + i + 1];
                if (nextC !=36|| dwidth + charWidth(nextC, fontSize) + charWidth((byte) 63, fontSize) <= width) {
                    lastWordEnd = i;
                } else {
                    newLine = true;
                }
            }
            if (c == -2) {
                newLine = true;
                lastWordEnd = i;
            } else if (c == 39) {
                highlight = highlight == 0 ? 1 : 0;
                ++lineStart;
            } else {
                dwidth += charWidth(c, fontSize);
            }
            if (dwidth >= width) {
                newLine = true;
            }
            if (!newLine && c == -1) {
                newLine = true;
                lastWordEnd = i + 1;
            }
            if (newLine) {
                if (lastWordEnd < lineStart) {
                    lastWordEnd = i;
                }
                lineY = offsetY + scrolledY + topPad + lineIdx * (lineHeightStd + lineSpacing);
                if (lineY > clipTop + clipHeight) {
                    showHud = false;
                    showMenu = false;
                    return;
                }
                if (lineY + lineHeightStd >= clipTop && lineStart <= maxChar) {
                    GameCanvas.drawTextRange(g, msgIndex, lineStart, lastWordEnd > maxChar ? maxChar : lastWordEnd, x + alignX, lineY, align, fontSize, highlight);
                }
                lineStart = lastWordEnd + 1;
                i = lastWordEnd;
                dwidth = 0;
                ++lineIdx;
            }
            ++i;
        }
        showHud = lineY + lineHeightStd < clipTop + clipHeight;
        showMenu = lineY + lineHeightStd < clipTop;
    }

    private static int charWidth(byte c, int fontSize) {
        SpriteSheet f;
        int offset = 0;
        if ((fontSize & 0x1000) != 0) {
            f = GameCanvas.fonts[1];
        } else {
            f = GameCanvas.fonts[0];
            offset = 1;
        }
        int idx = decodeChar(c, fontSize);
        if (idx >= 0 && idx < 127 && idx != 63) {
            return f.getFrameWidth(idx) + offset;
        }
        return 4;
    }

    private static int decodeChar(byte c, int fontSize) {
        if ((c & 0xC0) != 0) {
            accentState = (c & 0xE0) >> 5;
            if ((c & 0xFF) == 248 || (c & 0xFF) == 228) {
                c &= 63;
            } else {
                c &= 31;
            }
        } else {
            accentState = 0;
        }
        return (c < 36 && (fontSize & 1) != 0) ? (c + (byte)68) : c;
    }

    private static void appendNumber(int x) {
        int i = 12;
        while (x >= 10) {
            digitBuffer[--i] = (byte)(x % 10 + 26);
            x /= 10;
        }
        digitBuffer[--i] = (byte)(x + 26);
        System.arraycopy(digitBuffer, i, textBuffer, bufferIndex, 12 - i);
        bufferIndex += (12 - i);
        textBuffer[bufferIndex] = (byte)-1;
    }

    private static void appendString(int msgIndex) {
        int m = 0;
        if ((msgIndex & 0x8400) != 0) {
            msgIndex &= 0x3FF;
            m = bankTextOffsets[msgIndex + 1] - bankTextOffsets[msgIndex];
            System.arraycopy(bankText, bankTextOffsets[msgIndex], textBuffer, bufferIndex, m);
        } else {
            m = textOffsets[msgIndex + 1] - textOffsets[msgIndex];
            System.arraycopy(textData, textOffsets[msgIndex], textBuffer, bufferIndex, m);
        }
        bufferIndex += (m - 1);
    }

    private static int drawTextAt(Graphics g, int msgIndex, int dx, int y, int anchor, int fontSize, int highlight) {
        return GameCanvas.drawTextRange(g, msgIndex, 0, 400, dx, y, anchor, fontSize, highlight);
    }
	public static Sprite heroSprite;
	public static int gameState;
	public static int gameSubState;
	public static byte difficulty;
	public static Sprite[] spriteTable;
	public static int rayDeltaX;
	public static int rayDeltaY;
	private static int[] particleX = new int[120];
	private static int[] particleY = new int[120];
	private static int[] particleLife = new int[120];
	private static int[] particleSpeed = new int[120];
	private static byte[] particleType = new byte[120];
	private static int particleBirth;
	private static boolean bParticlesStarted = false;
	public static int particlesNumber = 20;
	public static int[][] lineFactors = new int[2][40];
	public static final int[] stripeColors = { 2893585, 4472090, 6708007, 8944180, 10325052, 11772228, 13349964,
			14271059, 16638816 };
	public static final int[] stripeWidths = { 10, 7, 14, 6, 6, 7, 6, 5, 16 };
	public static int resultGrade;

	/**
	 * Draws the characters start..end of a text. Text id -2 draws the text
	 * buffer. Returns the x position after the last character.
	 */
	private static int drawTextRange(Graphics g, int textId, int start, int end, int x, int y, int anchor,
			int flags, int color) {
		if (textId == -1) {
			return x;
		}
		short[] offsets = null;
		byte[] text;
		if (textId == -2) {
			text = textBuffer;
			end = 400;
		} else if ((textId & 0x8400) != 0) {
			text = bankText;
			offsets = bankTextOffsets;
			textId &= 0x3ff;
			if (screenId == 8) {
				text = altTextBuffer;
				offsets = altTextOffsets;
			}
		} else {
			text = textData;
			offsets = textOffsets;
		}
		if (offsets != null) {
			start += offsets[textId];
			end += offsets[textId];
		}
		if (text == null) {
			return x;
		}
		int spacing = 1;
		SpriteSheet font;
		if ((flags & 0x1000) != 0) {
			font = fonts[1];
			spacing = 0;
		} else {
			font = fonts[0];
		}
		// placement of accent marks for the selected font
		int markOffsetX;
		int markOffsetY;
		int extraOffsetX;
		int extraOffsetY;
		int markFrame;
		if ((flags & 1) != 0) {
			if ((flags & 0x1000) != 0) {
				markOffsetX = 1;
				markOffsetY = -3;
				extraOffsetX = 0;
				extraOffsetY = 1;
			} else {
				markOffsetX = 1;
				markOffsetY = 0;
				extraOffsetX = 0;
				extraOffsetY = 1;
			}
			markFrame = 110;
		} else {
			if ((flags & 0x1000) != 0) {
				markOffsetX = 1;
				markOffsetY = -3;
				extraOffsetX = -1;
				extraOffsetY = 2;
			} else {
				markOffsetX = 0;
				markOffsetY = 2;
				extraOffsetX = 0;
				extraOffsetY = 1;
			}
			markFrame = 104;
		}
		int cursor = x;
		if ((anchor & 9) != 0) {
			int width = 0;
			for (int i = start; i < end && text[i] != -1; i++) {
				width += charWidth(text[i], flags);
			}
			if ((anchor & 1) != 0) {
				cursor -= width + 1 >> 1;
			} else {
				cursor -= width;
			}
		}
		font.setPalette(color);
		for (int i = start; i < end && text[i] != -1; i++) {
			int frame;
			if ((frame = decodeChar(text[i], flags)) >= 0 && frame < font.framesNo && frame != 63) {
				if (accentState == 7) {
					if (frame != 2 && frame != 70) {
						int shift;
						if ((flags & 0x1000) != 0) {
							shift = (flags & 1) != 0 ? 0 : 0;
						} else {
							shift = (flags & 1) != 0 ? 4 : 4;
						}
						accentState = 0;
						font.drawFrame(g, frame, cursor, y + shift, 3);
						cursor += font.getFrameWidth(frame) + spacing;
					} else {
						int shift = (flags & 1) != 0 ? 10 : 7;
						font.drawFrame(g, frame, cursor, y, 0);
						font.drawFrame(g, markFrame + 3, cursor + markOffsetX + extraOffsetX,
								y + markOffsetY + shift + extraOffsetY, 0);
						cursor += font.getFrameWidth(frame) + spacing;
					}
				} else {
					font.drawFrame(g, frame, cursor, y, 0);
					if (accentState > 0) {
						accentState -= 2;
						font.drawFrame(g, markFrame + accentState, cursor + markOffsetX, y + markOffsetY, 0);
					}
					cursor += font.getFrameWidth(frame) + spacing;
				}
			} else {
				cursor += 4;
			}
		}
		return cursor + spacing;
	}

	public static void drawBar(Graphics g, int x, int y, int lenX, int lenY, int color, int rot) {

		g.setClip(0, 0, 220, 155);
		g.setColor(color);
		if (rot == 0) {
			g.fillRect(x, y, lenY, 4);
		} else {
			g.fillRect(x, y + lenX - lenY, 4, lenY);
		}
		g.setColor(-7829368);
		if (rot == 0) {
			g.drawRect(x, y, lenX, 4);
		} else {
			g.drawRect(x, y, 4, lenX);
		}
	}

	private static void drawSnow(Graphics g) {
		Random r = new Random();

		if (!bParticlesStarted) {
			for (int i = 0; i < particlesNumber; i++) {
				particleX[i] = i * 8;
				particleY[i] = r.nextInt() % 100 * 155 / 100 + cameraY;
				particleLife[i] = 15 + r.nextInt() % 6;
				particleSpeed[i] = Math.abs(3 + (r.nextInt() % 5));
				particleType[i] = (byte) (r.nextInt() % 6);
			}
			bParticlesStarted = true;
			return;
		}

		g.setColor(0xA7, 0xA7, 0xA7);

		if (animating && particleBirth <= 1) {
			particleBirth = 20 + r.nextInt() % 80;
			Math.abs(r.nextInt() % 5);
		}
		for (int i = 0; i < particlesNumber; i++) {
			if (animating) {

				if (particleType[i] == 0) {
					particleY[i] += 5;
					particleX[i] -= 3;
				} else {
					particleY[i] += 7;
					particleX[i] -= 5;
				}

				particleY[i] = (particleY[i] - cameraY + 155) % 155 + cameraY;
				particleX[i] = (particleX[i] - cameraX + 220) % 220 + cameraX;

				int dir = r.nextInt() % 10;
				if (dir > 8) {
					particleSpeed[i]++;
				}
				if (dir < 2) {
					particleSpeed[i]--;
				}

				if (particleSpeed[i] < 0) {
					particleSpeed[i] = 0;
				}
				if (particleSpeed[i] > 5) {
					particleSpeed[i] = 4;
				}
			}
			if (particleType[i] == 0) {
				g.drawLine(particleX[i] - cameraX, particleY[i] - cameraY,
						particleX[i] - cameraX - 2, particleY[i] - cameraY + 4);
			} else {
				g.drawLine(particleX[i] - cameraX, particleY[i] - cameraY,
						particleX[i] - cameraX - 6, particleY[i] - cameraY + 11);
			}
		}
	}

	private static int randomBetween(int min, int max) {
		if (max == min) {
			return min;
		}
		if (max < min) {
			int t = min;
			min = max;
			max = t;
		}
		int rnd = random.nextInt();
		if (rnd < 0) {
			rnd = -rnd;
		}
		return rnd % (max - min + 1) + min;
	}

	private static void drawRotatingLines(Graphics g, int x, int y, int angle, int maxY) {
		int lastX = 0, lastY = 0, posX = 0, posY = 0;
		if (18 != screenId) {
			int idxColor = randomBetween(0, 1);
			int col = (idxColor == 0) ? 1 : -1;
			int rndx = 0, rndy;

			for (int i = 0; i < 40; i++) {
				rndx = randomBetween(1, 8) * col;
				rndy = randomBetween(4, 16);
				col = -col;
				lineFactors[0][i] = rndx;
				lineFactors[1][i] = posY + rndy;
				posY += rndy;
			}
		}
		for (int i = 0; i < 40; i++) {
			posX = (lineFactors[1][i] * localSin(angle))
					- (lineFactors[0][i] * localCos(angle));
			posY = (lineFactors[1][i] * localCos(angle))
					+ (lineFactors[0][i] * localSin(angle));

			posX = posX >> 8;
			posY = posY >> 8;

			if (y + posY >= maxY) {
				return;
			}
			g.setColor(0x00D5D8D5);
			g.drawLine(x + lastX, y + lastY, x + posX, y + posY);
			g.setColor(0x00D5D8D5);
			g.drawLine(x + lastX, y + lastY + 1, x + posX, y + posY + 1);
			lastX = posX;
			lastY = posY;
		}
	}

	private static void drawRecords(Graphics g) {
		drawMenuScreen(g, -1);

		int i;
		colorMask = 0x00AAAAAA;
		drawMarker(g, 30 + animTick % 4, 31, 2);
		drawMarker(g, 190 - animTick % 4, 31, 3);
		drawTextAt(g, 1056 + pageIndex, 110, 28, 17, 4096, 0);

		drawColorStripes(g, 40, 0);

		for (i = 0; i < 11; i++) {
			bufferIndex = 0;
			appendNumber(i + 1);

			drawTextAt(g, -2, 22, 38 + 8 * (i + 1), 20, 0, 0);

			bufferIndex = 0;
			appendNumber(bestScores[pageIndex * 11 + i] & 0x0000FFFF);
			drawTextAt(g, -2, 70, 38 + 8 * (i + 1), 24, 0, 0);

			byte n = bestRanks[pageIndex * 11 + i];

			g.setClip(0, 0, 220, 176);
			for (int s = n + 1; s > 0; s--) {
				pauseMenu.drawFrame(g, 0, 126 - (s * 7), 38 + 8 * (i + 1) + 4, 0);
			}
		}
		bufferIndex = 0;
		appendString(1075);
		textBuffer[bufferIndex++] = 63;
		appendString(calcStars(pageIndex));

		drawTextAt(g, -2, 110, 140, 17, 0, 0);

		drawSideLabels(g, 3, -1);
	}

	private static void drawLevelResults(Graphics g) {

		drawMenuScreen(g, -1);

		if (activeMenuIndex != -1) {
			frameTick--;
			return;
		}

		bufferIndex = 0;
		appendNumber(menuIndex2 + 1);
		appendString(1024 + menuIndex2);

		drawTextAt(g, -2, 110, 30, 17, 4096, 0);

		drawTextAt(g, 1067, 110, 45, 17, 4096, 1);

		drawTextAt(g, 1069, 10, 57, 20, 0, 0);
		drawTextAt(g, 1070, 10, 67, 20, 0, 0);
		drawTextAt(g, 1071, 10, 77, 20, 0, 0);
		drawTextAt(g, 1072, 10, 100, 20, 0, 0);
		drawTextAt(g, 1073, 10, 112, 20, 0, 0);

		// the result lines appear one after another as frameTick grows
		if (frameTick > 5) {
			bufferIndex = 0;
			appendNumber(levelScore);

			drawTextAt(g, -2, 125, 57, 24, 0, 0);
		}

		if (frameTick > 10) {
			bufferIndex = 0;
			appendNumber(itemScore);

			drawTextAt(g, -2, 125, 67, 24, 0, 0);
		}

		if (frameTick > 15) {
			bufferIndex = 0;
			appendNumber(healthScore);

			drawTextAt(g, -2, 125, 77, 24, 0, 0);
		}

		if (frameTick > 20) {
			bufferIndex = 0;
			appendNumber(totalScore);

			drawTextAt(g, -2, 125, 100, 24, 0, 0);
		}

		g.setClip(0, 0, 220, 176);
		if (frameTick > 25) {
			for (int s = levelRank + 1; s > 0; s--) {
				pauseMenu.drawFrame(g, 0, 125 - (s * 7), 116, 0);
			}
		}

		drawColorStripes(g, 95, -10);

		if (frameTick > 30) {
			if (newRecord) {
				if ((frameTick & 0x01) == 1) {
					drawTextAt(g, 1074, 110, 123, 17, 0, 2);
				}
			}

			bufferIndex = 0;
			appendString(1075);
			textBuffer[bufferIndex++] = 63;
			appendString(calcStars(characterChoice));

			drawTextAt(g, -2, 110, 135, 17, 0, 0);
		}

		int lk = 3;
		if (menuIndex2 == levelCount - 1) {
			lk = -1;
		}

		if (frameTick > 30) {
			drawSideLabels(g, lk, 31);
		} else {
			drawSideLabels(g, lk, -1);
		}

	}

	/**
	 * Draws a horizontal line of color stripes, then the same stripes in
	 * reverse order.
	 */
	private static void drawColorStripes(Graphics g, int y, int startX) {
		int x = startX;
		g.setClip(0, 0, 220, 176);
		for (int i = 0; i < stripeColors.length; i++) {
			g.setColor(stripeColors[i]);
			g.drawLine(x, y, x + stripeWidths[i] - 1, y);
			x += stripeWidths[i];
		}
		for (int i = stripeColors.length - 1; i >= 0; i--) {
			g.setColor(stripeColors[i]);
			g.drawLine(x, y, x + stripeWidths[i] - 1, y);
			x += stripeWidths[i];
		}
	}

	private static InputStream openResource(String resourcePath) {
		return resourcePath.getClass().getResourceAsStream(resourcePath);
	}

	private static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Draws a vertical gradient that goes from the first color towards the
	 * second one down to y=88 and from the second color back towards the
	 * first one below it.
	 */
	private static void fillGradient(Graphics g, int startX, int startY,
			int width, int height, int colorStart, int colorEnd) {
		int r1 = colorStart >> 16;
		int g1 = (colorStart >> 8) & 0xFF;
		int b1 = colorStart & 0xFF;
		int r2 = colorEnd >> 16;
		int g2 = (colorEnd >> 8) & 0xFF;
		int b2 = colorEnd & 0xFF;

		int clampedHeight = (startY + height > 176) ? 176 - startY : height;
		int clampedWidth = (startX + width > 220) ? 220 - startX : width;

		int stepR = r2 - r1;
		int stepG = g2 - g1;
		int stepB = b2 - b1;

		int curR = r1;
		int curG = g1;
		int curB = b1;
		int accumulator = 0;

		for (int y = startY; y < startY + clampedHeight; y++) {
			int phase;
			if (y < 88) {
				phase = y;
			} else if (y == 88) {
				curR = r2;
				curG = g2;
				curB = b2;
				phase = 0;
			} else {
				phase = 88 - y;
			}

			accumulator = stepR * phase / 88;
			int rCur = curR + accumulator;

			accumulator = stepG * phase / 88;
			int gCur = curG + accumulator;

			accumulator = stepB * phase / 88;
			int bCur = curB + accumulator;

			g.setColor(rCur, gCur, bCur);
			g.drawLine(startX, y, startX + clampedWidth, y);
		}
	}

	private static int computeOutcode(int x, int y, int xmin, int ymin,
			int xmax, int ymax) {
		int outcode = 0;

		if (y > ymax) {
			outcode |= 0x01;
		}

		if (y < ymin) {
			outcode |= 0x02;
		}

		if (x > xmax) {
			outcode |= 0x04;
		}

		if (x < xmin) {
			outcode |= 0x08;
		}

		return outcode;
	}

	/**
	 * Cohen-Sutherland clipping of a line against a rectangle. On success the
	 * clipped start point is written to outCoords when it is given.
	 */
	public static boolean clipLine(int x1, int y1, int x2, int y2, int xmin,
			int ymin, int xmax, int ymax, int[] outCoords) {

		int x = 0;
		int y = 0;

		int outcode1 = computeOutcode(x1, y1, xmin, ymin, xmax, ymax);
		int outcode2 = computeOutcode(x2, y2, xmin, ymin, xmax, ymax);

		while (true) {

			if ((outcode1 | outcode2) == 0) {
				if (outCoords != null) {
					outCoords[0] = x1;
					outCoords[1] = y1;
				}
				return true;
			}

			if ((outcode1 & outcode2) != 0) {
				return false;
			} else {
				int outcodeOut = 0;

				if (outcode1 != 0) {
					outcodeOut = outcode1;
				} else {
					outcodeOut = outcode2;
				}

				if ((outcodeOut & 0x01) != 0) {
					x = x1 + (x2 - x1) * (ymax - y1) / (y2 - y1);
					y = ymax;
				} else if ((outcodeOut & 0x02) != 0) {
					x = x1 + (x2 - x1) * (ymin - y1) / (y2 - y1);
					y = ymin;
				} else if ((outcodeOut & 0x04) != 0) {
					y = y1 + (y2 - y1) * (xmax - x1) / (x2 - x1);
					x = xmax;
				} else if ((outcodeOut & 0x08) != 0) {
					y = y1 + (y2 - y1) * (xmin - x1) / (x2 - x1);
					x = xmin;
				}

				if (outcodeOut == outcode1) {
					x1 = x;
					y1 = y;
					outcode1 = computeOutcode(x1, y1, xmin, ymin, xmax, ymax);
				} else {
					x2 = x;
					y2 = y;
					outcode2 = computeOutcode(x2, y2, xmin, ymin, xmax, ymax);
				}
			}
		}
	}

	/**
	 * Walks from (x0, y0) to (x1, y1) in 12-bit fixed point and stops at the
	 * first cell whose mask value exceeds value, or equals it when bit 0x80
	 * of flags is set. The stop point is written to outCoords.
	 */
	public static boolean castRay(int x0, int y0, int x1, int y1, int value,
			int flags, int[] outCoords) {
		boolean strictMatch = (flags & 0x80) != 0;
		flags &= ~0x80;

		rayDeltaX = x1 - x0;
		rayDeltaY = y1 - y0;

		int steps = Math.max(Math.abs(rayDeltaX) / tileSize, Math.abs(rayDeltaY) / tileSize);
		steps = (steps << 1) + 1;

		int startX = x0 << 12;
		int startY = y0 << 12;
		outCoords[0] = startX;
		outCoords[1] = startY;

		int deltaX = (rayDeltaX << 12) / steps;
		int deltaY = (rayDeltaY << 12) / steps;

		int stepX = startX + deltaX;
		int stepY = startY + deltaY;

		outCoords[0] += deltaX;
		outCoords[1] += deltaY;

		byte cellVal = 0;

		cellVal = getCollision(stepX >> 12, stepY >> 12, true, 15);
		if ((cellVal > value && !strictMatch)
				|| (strictMatch && cellVal == value)) {
			outCoords[0] = outCoords[0] >> 12;
			outCoords[1] = outCoords[1] >> 12;
			return true;
		}

		for (int l = 0; l < steps - 1; l++) {
			stepX += deltaX;
			stepY += deltaY;

			outCoords[0] += deltaX;
			outCoords[1] += deltaY;

			cellVal = getCollision(stepX >> 12, stepY >> 12, true, flags);
			if ((cellVal > value && !strictMatch)
					|| (strictMatch && cellVal == value)) {
				outCoords[0] = outCoords[0] >> 12;
				outCoords[1] = outCoords[1] >> 12;
				return true;
			}
		}

		outCoords[0] = x1;
		outCoords[1] = y1;

		return false;
	}

	/** Tests whether a point lies inside the box {left, top, right, bottom}. */
	public static boolean containsPoint(short[] box, int x, int y) {
		if (x < box[0]) {
			return false;
		}
		if (x > box[2]) {
			return false;
		}
		if (y < box[1]) {
			return false;
		}
		if (y > box[3]) {
			return false;
		}
		return true;
	}

	/** Tests whether two boxes {left, top, right, bottom} overlap. */
	public static boolean intersects(short[] box, short[] other) {
		if (box[2] < other[0]) {
			return false;
		}
		if (box[0] > other[2]) {
			return false;
		}
		if (box[3] < other[1]) {
			return false;
		}
		if (box[1] > other[3]) {
			return false;
		}
		return true;
	}

	/**
	 * Maps a vector to one of 8 or 16 directions, counted clockwise with 0
	 * pointing up.
	 */
	public static byte angleToDirection(int directions, int dx, int dy) {
		byte direction = 0;
		if (dx == 0) {
			if (dy > 0) {
				direction = (byte) (directions >> 1);
			} else {
				direction = 0;
			}
			return direction;
		} else if (dy == 0) {
			if (dx > 0) {
				direction = (byte) (directions >> 2);
			} else {
				direction = (byte) ((directions >> 1) + (directions >> 2));
			}
			return direction;
		}
		int angle = (Math.abs(dy) << ((directions == 16) ? 8 : directions))
				/ Math.abs(dx);

		if (directions == 8) {
			if (angle < 106) {
				if (dx > 0) {
					direction = 2;
				} else {
					direction = 6;
				}
			} else if (angle < 618) {
				if (dx > 0) {
					if (dy > 0) {
						direction = 3;
					} else {
						direction = 1;
					}
				} else {
					if (dy < 0) {
						direction = 7;
					} else {
						direction = 5;
					}
				}
			} else {
				if (dy > 0) {
					direction = 4;
				} else {
					direction = 0;
				}
			}
		} else if (directions == 16) {
			if (angle < 51) {
				if (dx > 0) {
					direction = 4;
				} else {
					direction = 12;
				}
			} else if (angle < 171) {
				if (dx > 0) {
					if (dy > 0) {
						direction = 5;
					} else {
						direction = 3;
					}
				} else {
					if (dy > 0) {
						direction = 11;
					} else {
						direction = 13;
					}
				}
			} else if (angle < 383) {
				if (dx > 0) {
					if (dy > 0) {
						direction = 6;
					} else {
						direction = 2;
					}
				} else {
					if (dy > 0) {
						direction = 10;
					} else {
						direction = 14;
					}
				}
			} else if (angle < 1287) {
				if (dx > 0) {
					if (dy > 0) {
						direction = 7;
					} else {
						direction = 1;
					}
				} else {
					if (dy > 0) {
						direction = 9;
					} else {
						direction = 15;
					}
				}
			} else {
				if (dy > 0) {
					direction = 8;
				} else {
					direction = 0;
				}
			}
		}
		return direction;
	}

	/** Approximates the length of a vector without a square root. */
	public static int approxDistance(int deltaX, int deltaY) {
		int max = Math.abs(deltaX);
		int min = Math.abs(deltaY);
		int min2 = Math.min(max, min);
		return max + min - (min2 >> 1) - (min2 >> 2) + (min2 >> 3);
	}

	/**
	 * Reads one value: 0 byte, 1 short, 2 int, 3 unsigned byte, any other
	 * format an unsigned short.
	 */
	private static int readValue(DataInputStream in, int entrySize)

	throws Exception {

		int value = 0;

		if (entrySize == 0) {
			value = in.readByte();
		} else if (entrySize == 1) {
			value = in.readShort();
		} else if (entrySize == 2) {
			value = in.readInt();
		} else if (entrySize == 3) {
			value = in.readUnsignedByte();
		} else {
			value = in.readUnsignedShort();
		}

		return value;
	}

	private static byte[] readArray(DataInputStream in, int entrySize)

	throws Exception {

		int length = readValue(in, entrySize);

		return readBytes(in, length);

	}

	private static byte[] readBytes(DataInputStream in, int length)

	throws Exception {

		byte[] data = new byte[length];

		in.readFully(data);

		return data;

	}

    public static void loadUiLayers(int flags)
    {
        if(headerSprite != null && pauseMenu != null && menuLayer != null)
            return;
        try
        {
            DataInputStream in = null;
            if(headerSprite == null && (flags & 2) != 0)
            {
                in = new DataInputStream(openResource("/title.gli"));
                headerSprite = new SpriteSheet();
                headerSprite.load(in);
                headerSprite.prepareFrame(0, 0);
                headerSprite.data = null;
                in.close();
            }
            if(menuLayer == null && (flags & 4) != 0)
            {
                in = new DataInputStream(openResource("/menu.gli"));
                menuLayer = new SpriteSheet();
                menuLayer.load(in);
                menuLayer.prepareFrame(0, 0);
                menuLayer.prepareFrame(1, 0);
                menuLayer.data = null;
                in.close();
            }
            if(pauseMenu == null && (flags & 8) != 0)
            {
                in = new DataInputStream(openResource("/star.gli"));
                pauseMenu = new SpriteSheet();
                pauseMenu.load(in);
                pauseMenu.prepareFrame(0, 0);
                pauseMenu.data = null;
                in.close();
            }
        }
        catch(Exception ex) { }
    }

    private static void releaseUiLayers(int flags)
    {
        if(headerSprite != null && (flags & 2) != 0)
        {
            headerSprite.release();
            headerSprite = null;
        }
        if(menuLayer != null && (flags & 4) != 0)
        {
            menuLayer.release();
            menuLayer = null;
        }
        if(pauseMenu != null && (flags & 8) != 0)
        {
            pauseMenu.release();
            pauseMenu = null;
        }
        System.gc();
    }

    // Replaces the version placeholder digits in the text data with those of MIDlet-Version.
    private static void patchVersionString()
    {
        String version = GloftAMAR.instance.getAppProperty("MIDlet-Version");
        if(version == null)
            return;
        // The scan starts at the offset held in bankTextOffsets[41] and runs until the first -1 byte. Only
        // the first 23,49,23 match is patched.
        int start = bankTextOffsets[41];
        int i = start;
        for(; bankText[i] != -1; i++)
            if(bankText[i] == 23 && bankText[i + 1] == 49 && bankText[i + 2] == 23)
            {
                bankText[i] = (byte)(25 + 1 + (version.charAt(0) - 48));
                bankText[i + 2] = (byte)(25 + 1 + (version.charAt(2) - 48));
                bankText[i + 4] = (byte)(25 + 1 + (version.charAt(4) - 48));
                return;
            }

    }

    private static void drawScrollingMenu(Graphics g, int spread, boolean force)
    {
        if(force)
        {
            int idx = (spread - 3) / 22;
            int frac = (spread - 3) % 22;
            int base = idx * 22;
            g.setClip(0, base + frac, 220, 14);
            menuLayer.setPalette(1);
            menuLayer.drawFrame(g, 0, 0, base, 0);
            int space = 22 - frac;
            if(space < 14)
            {
                g.setClip(0, base + 22, 220, 14 - space);
                menuLayer.drawFrame(g, 0, 0, base + 22, 0);
            }
        }
        g.setClip(0, 0, 220, 176);
    }

    private static void drawMenuScreen(Graphics g, int hilite)
    {
        g.setClip(0, 0, 220, 176);
        if(menuLayer == null)
        {
            g.setColor(0);
            g.fillRect(0, 0, 220, 176);
        }
        if(menuLayer != null)
        {
            menuLayer.setPalette(0);
            for(int i = 0; i < 8; i++)
                menuLayer.drawFrame(g, 0, 0, i * 22, 0);

        }
        if(headerSprite != null)
            headerSprite.drawFrame(g, 0, 46, 10, 0);
        g.setColor(11571203);
        g.drawLine(0, 8, 220, 8);
        g.drawLine(0, 22, 220, 22);
        if(hilite != -1)
        {
            int w = measureMessage(hilite, 0x1001);
            g.setColor(3680768);
            g.fillRect(20 + w, 26, 220 - (20 + w), 13);
            g.setColor(15316224);
            g.fillRect(0, 26, 20 + w, 13);
            for(int i = 0; i < 13; i++)
                g.drawLine(20 + w, 26 + i, 20 + w + i, 26 + i);

            g.drawLine(20 + w, 38, 220, 38);
            drawTextAt(g, hilite, 10, 28, 20, 0x1001, 0);
        }
    }

    private static void drawInfoBand(Graphics g)
    {
        g.setClip(0, 0, 220, 176);
        g.setColor(0);
        g.fillRect(0, 57, 220, 62);
        g.setColor(11636740);
        g.drawLine(0, 57, 220, 57);
        g.drawLine(0, 118, 220, 118);
    }

    private static void loadFonts()
    {
        try
        {
            if(fonts != null)
            {
                fonts[0].release();
                fonts[1].release();
                System.gc();
            } else
            {
                fonts = new SpriteSheet[2];
                fonts[0] = new SpriteSheet();
                fonts[1] = new SpriteSheet();
            }
            DataInputStream dataInputStream = new DataInputStream(openResource("/f"));
            fonts[0].load(dataInputStream);
            fonts[1].load(dataInputStream);
            dataInputStream.close();
            fonts[0].prepareFrame(0, 30);
            fonts[1].prepareFrame(0, 30);
        }
        catch(Exception ex)
        {
            return;
        }
    }

    private static boolean confirm(int token)
    {
        if(pendingArg >= 0)
        {
            activeMenuIndex = -1;
            if(pendingArg == 0)
            {
                pendingArg = -1;
                return true;
            }
            pendingArg = -1;
            return false;
        } else
        {
            activeMenuIndex = token;
            return false;
        }
    }

    // Performs one step of the staged level loading; loadProgress reaches 100 when done.
    private static void advanceLoading(int level)
    {
        arrowIcon = null;
        try
        {
            System.gc();
            if(GameCanvas.loadProgress < 1)
            {
                GameCanvas.backBuffer = null;
                GameCanvas.backGraphics = null;
                System.gc();
                GameCanvas.loadProgress = 1;
            } else
            if(GameCanvas.loadProgress < 8)
            {
                GameCanvas.loadProgress++;
            } else
            {
                if(GameCanvas.loadProgress < 10)
                {
                    GameCanvas.resourceStream = openResource("/m");
                    GameCanvas.dataReader = new DataInputStream(GameCanvas.resourceStream);
                    do
                    {
                        int id = readValue(GameCanvas.dataReader, 0) & 0xff;
                        int size = readValue(GameCanvas.dataReader, 1) & 0xffff;
                        if(id == GameCanvas.levelIds[level])
                        {
                            GameCanvas.loadProgress = 10;
                            break;
                        }
                        GameCanvas.dataReader.skipBytes(size);
                    } while(true);
                } else
                if(GameCanvas.loadProgress < 12)
                {
                    GameCanvas.bgOffsetX = readValue(GameCanvas.dataReader, 2);
                    GameCanvas.bgOffsetY = readValue(GameCanvas.dataReader, 2);
                    GameCanvas.mapCols = readValue(GameCanvas.dataReader, 1);
                    GameCanvas.mapRows = readValue(GameCanvas.dataReader, 1);
                    GameCanvas.frameCols = readValue(GameCanvas.dataReader, 1);
                    int storedTileSize = readValue(GameCanvas.dataReader, 1);
                    readValue(GameCanvas.dataReader, 1);
                    GameCanvas.tileSize = storedTileSize;
                    if(level != 2 && level != 5 && level != 9)
                        GameCanvas.tileSize = 8;
                    else
                        GameCanvas.tileSize = 10;
                    GameCanvas.animData = new byte[3][];
                    GameCanvas.loadProgress = 12;
                } else
                if(GameCanvas.loadProgress < 19)
                {
                    int mapSize = GameCanvas.mapCols * GameCanvas.mapRows;
                    int frameSize = GameCanvas.frameCols * GameCanvas.mapRows;
                    if(GameCanvas.loadProgress == 13)
                        GameCanvas.animData[0] = readBytes(GameCanvas.dataReader, frameSize);
                    else
                    if(GameCanvas.loadProgress == 14)
                        GameCanvas.animData[1] = readBytes(GameCanvas.dataReader, mapSize);
                    else
                    if(GameCanvas.loadProgress == 16)
                        GameCanvas.animData[2] = readBytes(GameCanvas.dataReader, mapSize);
                    else
                    if(GameCanvas.loadProgress == 17)
                    {
                        GameCanvas.maskTiles = readBytes(GameCanvas.dataReader, (mapSize >> 1) + mapSize % 2);
                        GameCanvas.inputBuffer = readBytes(GameCanvas.dataReader, (frameSize >> 2) + (frameSize % 4 != 0 ? 1 : 0));
                    }
                    if(GameCanvas.loadProgress == 18)
                    {
                        readValue(GameCanvas.dataReader, 0);
                        GameCanvas.collisionMap = readBytes(GameCanvas.dataReader, mapSize);
                        GameCanvas.mapWidthPx = GameCanvas.mapCols * GameCanvas.tileSize;
                        GameCanvas.mapHeightPx = GameCanvas.mapRows * GameCanvas.tileSize;
                        // Shift binds more loosely than minus, so this is (mapHeightPx - 155) >> 1.
                        // For gameTick 30 and tileSize 8: (240 - 155) >> 1 = 42.
                        GameCanvas.bgBaseY = (short)(GameCanvas.mapHeightPx - 155 >> 1);
                    }
                    GameCanvas.loadProgress++;
                } else
                if(GameCanvas.loadProgress < 21)
                {
                    for(int i = 0; i < 3; i++)
                    {
                        GameCanvas.paletteIndices[i] = readValue(GameCanvas.dataReader, 0);
                        String name = GameCanvas.dataReader.readUTF();
                        GameCanvas.imagePaths[i] = new StringBuffer().append("/").append(name).append(".gli").toString();
                        int count = readValue(GameCanvas.dataReader, 1) >> 1;
                        GameCanvas.imageIndexMaps[i] = new short[count];
                        for(int j = 0; j < count; j++)
                            GameCanvas.imageIndexMaps[i][j] = GameCanvas.dataReader.readShort();

                    }

                    if(GameCanvas.dataReader != null)
                    {
                        GameCanvas.dataReader.close();
                        GameCanvas.dataReader = null;
                    }
                    GameCanvas.resourceStream = null;
                    GameCanvas.loadProgress = 21;
                } else
                if(GameCanvas.loadProgress < 28)
                {
                    if(GameCanvas.loadProgress % 2 == 0)
                    {
                        int layer = (GameCanvas.loadProgress - 21) / 2;
                        if(layer >= 0 && layer < 3)
                        {
                            int width = 8 * GameCanvas.tileSize;
                            int height = GameCanvas.tileSize * (7 + GameCanvas.imageIndexMaps[layer].length >> 3);
                            int pixels[] = new int[width * height];
                            DataInputStream in = new DataInputStream(openResource(GameCanvas.imagePaths[layer]));
                            SpriteSheet sheet = new SpriteSheet();
                            sheet.load(in);
                            sheet.setPalette(GameCanvas.paletteIndices[layer]);
                            in.close();
                            int x = 0;
                            int y = 0;
                            for(int i = 0; i < GameCanvas.imageIndexMaps[layer].length; i++)
                            {
                                sheet.copyFrame(pixels, GameCanvas.imageIndexMaps[layer][i] & 0xff, x, y, width);
                                x += GameCanvas.tileSize;
                                if(x >= width)
                                {
                                    x = 0;
                                    y += GameCanvas.tileSize;
                                }
                            }

                            sheet.release();
                            System.gc();
                            if(width > 0 && height > 0)
                                GameCanvas.backgroundImages[layer] = Image.createRGBImage(pixels, width, height, true);
                            GameCanvas.imageIndexMaps[layer] = null;
                            System.gc();
                        }
                    }
                    GameCanvas.loadProgress++;
                } else
                if(GameCanvas.loadProgress < 30)
                {
                    GameCanvas.bufferWidth = (220 + GameCanvas.tileSize - 1) / GameCanvas.tileSize * GameCanvas.tileSize + GameCanvas.tileSize;
                    GameCanvas.bufferHeight = (155 + GameCanvas.tileSize - 1) / GameCanvas.tileSize * GameCanvas.tileSize + GameCanvas.tileSize;
                    System.gc();
                    GameCanvas.maxCamX = (short)(GameCanvas.mapCols * GameCanvas.tileSize - 220);
                    GameCanvas.maxCamY = (short)(GameCanvas.mapRows * GameCanvas.tileSize - 155);
                    GameCanvas.loadProgress = 30;
                } else
                if(GameCanvas.loadProgress < 35)
                {
                    GameCanvas.resourceStream = openResource("/i");
                    GameCanvas.dataReader = new DataInputStream(GameCanvas.resourceStream);
                    GameCanvas.loadProgress = 35;
                } else
                if(GameCanvas.loadProgress < 36)
                {
                    int count = readValue(GameCanvas.dataReader, 1);
                    if(GameCanvas.imageBank == null)
                        GameCanvas.imageBank = new Image[count];
                    if(GameCanvas.screens == null)
                        GameCanvas.screens = new SpriteSheet[count];
                    GameCanvas.loadProgress = 36;
                } else
                if(GameCanvas.loadProgress < 60)
                {
                    GameCanvas.loadCounter++;
                    GameCanvas.loadProgress = 36 + (24 * GameCanvas.loadCounter) / GameCanvas.imageBank.length;
                    GameCanvas.loadProgress = GameCanvas.loadProgress <= 59 ? GameCanvas.loadProgress : 59;
                    if(!loadImageEntry(GameCanvas.bgOffsetX, GameCanvas.dataReader))
                    {
                        if(GameCanvas.dataReader != null)
                            GameCanvas.dataReader.close();
                        GameCanvas.dataReader = null;
                        GameCanvas.resourceStream = null;
                        System.gc();
                        GameCanvas.loadCounter = 0;
                        GameCanvas.loadProgress = 60;
                        GameCanvas.backBuffer = Image.createImage(220, 21);
                        GameCanvas.backGraphics = GameCanvas.backBuffer.getGraphics();
                    }
                } else
                if(GameCanvas.loadProgress < 61)
                {
                    GameCanvas.resourceStream = openResource("/b");
                    GameCanvas.dataReader = new DataInputStream(GameCanvas.resourceStream);
                    int count = readValue(GameCanvas.dataReader, 1);
                    if(Sprite.vertexData == null)
                    {
                        Sprite.entryFlags = new byte[count];
                        Sprite.vertexData = new byte[count][];
                        Sprite.triangleData = new byte[count][];
                        Sprite.triangleIndices = new short[count][];
                        Sprite.vertexOffsets = new short[count][];
                        Sprite.indexOffsets = new short[count][];
                        Sprite.extraData = new byte[count][];
                        Sprite.counts = new byte[count][];
                    }
                    GameCanvas.loadProgress = 12;
                    GameCanvas.loadCounter = 0;
                    GameCanvas.loadProgress = 61;
                } else
                if(GameCanvas.loadProgress < 93)
                {
                    GameCanvas.loadCounter++;
                    if(!loadActorEntry(GameCanvas.bgOffsetY, GameCanvas.dataReader))
                    {
                        GameCanvas.loadCounter = 0;
                        GameCanvas.loadProgress = 93;
                    }
                } else
                if(GameCanvas.loadProgress < 94)
                {
                    int count = readValue(GameCanvas.dataReader, 1);
                    for(int i = 0; i < count; i++)
                    {
                        System.gc();
                        int length = readValue(GameCanvas.dataReader, 3);
                        Sprite actor = readActor(-1, GameCanvas.dataReader, length);
                        short kind = actor.id;
                        if(GameCanvas.levelIds[level] >= 100)
                        {
                            if((actor.flags & 0x4000) != 0)
                            {
                                if(kind == 25)
                                    GameCanvas.anchorSprite = actor;
                                else
                                if(kind == 56)
                                    GameCanvas.enemySprite = actor;
                            }
                        } else
                        if((actor.flags & 0x2000) != 0)
                            if(kind == 68)
                                GameCanvas.focusSprite = actor;
                            else
                            if(kind == 25)
                                GameCanvas.anchorSprite = actor;
                            else
                            if(kind == 56)
                                GameCanvas.enemySprite = actor;
                        if(kind == 14)
                            GameCanvas.selectImg = actor;
                        else
                        if(kind == 24)
                            GameCanvas.dialogSprite = actor;
                    }

                    if(GameCanvas.dataReader != null)
                        GameCanvas.dataReader.close();
                    GameCanvas.dataReader = null;
                    GameCanvas.resourceStream = null;
                    GameCanvas.loadProgress = 94;
                } else
                if(GameCanvas.loadProgress < 95)
                {
                    Runtime.getRuntime().freeMemory();
                    GameCanvas.resourceStream = openResource("/a");
                    GameCanvas.dataReader = new DataInputStream(GameCanvas.resourceStream);
                    do
                    {
                        int id = readValue(GameCanvas.dataReader, 0);
                        int size = readValue(GameCanvas.dataReader, 1);
                        if(id != GameCanvas.levelIds[level])
                            GameCanvas.dataReader.skipBytes(size);
                        else
                        {
                            int count = readValue(GameCanvas.dataReader, 1);
                            GameCanvas.sprites = new Sprite[count];
                            for(int i = 0; i < count; i++)
                            {
                                int length = readValue(GameCanvas.dataReader, 3);
                                GameCanvas.sprites[i] = readActor(i, GameCanvas.dataReader, length);
                            }

                            break;
                        }
                    } while(true);
                    System.gc();
                    GameCanvas.loadProgress = 95;
                } else
                if(GameCanvas.loadProgress < 98)
                {
                    readValue(GameCanvas.dataReader, 1);
                    GameCanvas.loadProgress = 98;
                } else
                if(GameCanvas.loadProgress < 99)
                {
                    int dataCount = readValue(GameCanvas.dataReader, 1);
                    GameCanvas.levelData = new byte[dataCount][];
                    for(int i = 0; i < dataCount; i++)
                        GameCanvas.levelData[i] = readArray(GameCanvas.dataReader, 1);

                    int animCount = readValue(GameCanvas.dataReader, 1);
                    GameCanvas.animTable = new byte[animCount][];
                    for(int i = 0; i < animCount; i++)
                        GameCanvas.animTable[i] = readArray(GameCanvas.dataReader, 1);

                    int setCount = readValue(GameCanvas.dataReader, 3);
                    GameCanvas.animationFrames = new short[setCount][][];
                    for(int i = 0; i < setCount; i++)
                    {
                        int framesInSet = readValue(GameCanvas.dataReader, 3);
                        GameCanvas.animationFrames[i] = new short[framesInSet][];
                        for(int j = 0; j < framesInSet; j++)
                        {
                            int length = readValue(GameCanvas.dataReader, 4) >> 1;
                            GameCanvas.animationFrames[i][j] = new short[length];
                            for(int k = 0; k < length; k++)
                                GameCanvas.animationFrames[i][j][k] = GameCanvas.dataReader.readShort();

                        }

                    }

                    GameCanvas.levelTextId = readValue(GameCanvas.dataReader, 3);
                    if(GameCanvas.dataReader != null)
                        GameCanvas.dataReader.close();
                    GameCanvas.dataReader = null;
                    GameCanvas.resourceStream = null;
                    GameCanvas.loadProgress = 99;
                } else
                {
                    GameCanvas.currentLevel = level;
                    initLevel();
                    if(level == GameCanvas.levelCount)
                        playSound(7);
                    else
                        playSound(GameCanvas.levelSoundIds[GameCanvas.menuIndex2]);
                    saveCheckpoint(-1);
                    restoreCheckpoint();
                    GameCanvas.loadProgress = 100;
                }
            }
        }
        catch(Exception ex) { }
        System.gc();
        try
        {
            Thread.sleep(10L);
        }
        catch(Exception ex)
        {
            return;
        }
    }

    private static boolean loadImageEntry(int mask, DataInputStream input)
    {
        try
        {
            System.gc();
            int index;
            if((index = readValue(input, 3)) == 255)
                return false;
            int type = readValue(input, 3);
            int size = readValue(input, 4);
            if((1 << index & mask) != 0)
            {
                if(type == 1)
                {
                    int centered = 5;
                    screens[index] = new SpriteSheet();
                    screens[index].load(input);
                    if(index == 3)
                        centered = 20;
                    if(index == 12)
                        if((GameCanvas.menuTop & 1 << menuIndex2) != 0)
                            screens[index].setPalette(1);
                        else
                            screens[index].setPalette(0);
                    if(centered > 0)
                        screens[index].prepareFrame(0, centered);
                } else
                if(type == 5)
                {
                    int width = readValue(input, 4);
                    int height = readValue(input, 4);
                    int paletteLength = readValue(input, 3);
                    int palette[] = new int[paletteLength];
                    for(int i = 0; i < paletteLength; i++)
                        palette[i] = readValue(input, 2);

                    int pixelCount = width * height;
                    byte pixelData[] = readBytes(input, pixelCount);
                    int pixels[] = new int[pixelCount];
                    for(int i = 0; i < pixelCount; i++)
                        pixels[i] = palette[pixelData[i] & 0xff];

                    imageBank[index] = Image.createRGBImage(pixels, width, height, true);
                    System.gc();
                } else
                {
                    byte imageData[] = new byte[size];
                    input.readFully(imageData);
                    imageBank[index] = Image.createImage(imageData, 0, imageData.length);
                    System.gc();
                }
            } else
            {
                input.skipBytes(size);
                screens[index] = null;
                imageBank[index] = null;
            }
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    private static boolean loadActorEntry(int mask, DataInputStream input)
    {
        try
        {
            int index;
            if((index = readValue(input, 3)) == 255)
                return false;
            int size = readValue(input, 4);
            if((1 << index & mask) != 0)
            {
                Sprite.entryFlags[index] = (byte)readValue(input, 3);
                int stride = readValue(input, 3);
                Sprite.vertexData[index] = readBytes(input, stride << 2);
                int segments = readValue(input, 4);
                Sprite.vertexOffsets[index] = new short[segments + 1];
                int offset = 0;
                for(int i = 1; i <= segments; i++)
                {
                    offset += 4 * readValue(input, 3);
                    Sprite.vertexOffsets[index][i] = (short)offset;
                }

                Sprite.triangleData[index] = readBytes(input, offset);
                Sprite.counts[index] = new byte[segments];
                for(int i = 0; i < segments; i++)
                    Sprite.counts[index][i] = (byte)readValue(input, 3);

                int extra;
                if((extra = readValue(input, 3) * 4) > 0)
                    Sprite.extraData[index] = readBytes(input, extra);
                System.gc();
                segments = readValue(input, 3);
                Sprite.indexOffsets[index] = new short[segments + 1];
                offset = 0;
                for(int i = 1; i <= segments; i++)
                {
                    offset += readValue(input, 3);
                    Sprite.indexOffsets[index][i] = (short)offset;
                }

                Sprite.triangleIndices[index] = new short[offset];
                for(int i = 0; i < offset; i++)
                    Sprite.triangleIndices[index][i] = (short)readValue(input, 4);

            } else
            {
                input.skipBytes(size);
                Sprite.vertexData[index] = null;
                Sprite.vertexOffsets[index] = null;
                Sprite.triangleData[index] = null;
                Sprite.indexOffsets[index] = null;
                Sprite.triangleIndices[index] = null;
            }
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    // Reads one actor record; fields it does not carry are taken from its template.
    private static Sprite readActor(int entryIndex, DataInputStream input, int length)
    throws Exception
    {
        int template = readValue(input, 3);
        int attr = readValue(input, 3);
        length -= 2;
        Sprite sprite;
        short flags;
        if((attr & 0xffffff80) != 0)
        {
            flags = (short)readValue(input, 1);
            length -= 2;
        } else
        {
            flags = GameCanvas.actorTemplateData[template][0];
        }
        if((flags & 0x1000) != 0 && (flags & 0x2000) != 0)
        {
            sprite = GameCanvas.flyingActor = new Counter();
        } else
        if((flags & 0x1000) != 0 && (flags & 0x4000) != 0)
        {
            sprite = GameCanvas.hero = new Hero();
        } else
        {
            sprite = new Sprite();
        }
        sprite.index = (short)entryIndex;
        sprite.flags = flags & 0xffff;
        sprite.layer = GameCanvas.actorTemplateData[template][1] & 0xff;
        if((attr & 0x40) != 0)
        {
            sprite.paletteIndex = readValue(input, 3);
            length--;
        } else
        {
            sprite.paletteIndex = GameCanvas.actorTemplateData[template][2];
        }
        sprite.bounds = new short[4];
        if((attr & 0x20) != 0)
        {
            sprite.bounds[0] = (short)readValue(input, 1);
            sprite.bounds[1] = (short)readValue(input, 1);
            sprite.bounds[2] = (short)readValue(input, 1);
            sprite.bounds[3] = (short)readValue(input, 1);
            length -= 8;
        } else
        {
            sprite.bounds[0] = GameCanvas.actorTemplateData[template][3];
            sprite.bounds[1] = GameCanvas.actorTemplateData[template][4];
            sprite.bounds[2] = GameCanvas.actorTemplateData[template][5];
            sprite.bounds[3] = GameCanvas.actorTemplateData[template][6];
        }
        sprite.offsetX = (short)readValue(input, 1);
        sprite.offsetY = (short)readValue(input, 1);
        length -= 4;
        int paramCount = GameCanvas.actorTemplateData[template].length - 7;
        sprite.params = new short[paramCount];
        System.arraycopy(GameCanvas.actorTemplateData[template], 7, sprite.params, 0, paramCount);
        int entryCount = length >> 1;
        for(int i = 0; i < entryCount; i++)
        {
            short value = (short)readValue(input, 1);
            int index = (value & 0x7800) >> 11;
            sprite.params[index] = (short)((value & 0x7ff) >> 0);
            if((value & 0xffff8000) != 0)
                sprite.params[index] = (short)-sprite.params[index];
        }

        sprite.id = sprite.params[0];
        return sprite;
    }
    public static DataInputStream dataReader;
    public static int loadCounter = 0;

    public static Sprite selectImg;

    public static Sprite enemySprite;

    public static int frameCols;
    public static int mapWidthPx;

    public static int levelTextId;

    public static byte maskTiles[];

    public static byte inputBuffer[];
  // --- Constants ---
  public static final int W=220, H=155, MAX_BYTE=255, MI=-1;
  public static int initVx;
  public static int initVy;
  public static int initPhaseDx;
  public static int initFollowY = 0;
  public static Sprite[][] actorGrid;
  public static boolean sceneActive;
  public static int gameTick;
  public static byte[][] assetData;
  public static int drawnCol0;
  public static int drawnCol1;
  public static int drawnRow1;


  public static void drawPanel(int type, int param) {
    if (type == 7 || type == 4 || type == 1) { menuOpen = false; doorTimer = 0; }
    if ((type == 5 || type == 2) && lastPanel != param) { introStep = 0; doorOffset = 1; }

    switch (type) {
      case 0:
        drawPanel(6, 0);
        break;
      case 1:
        if (pendingSprite == null) {
          if (overlays[0] >= 0) break;
          drawPanel(6, 0);
          dialogSprite.setFrame(1, 0, 64, 0);
          dialogSprite.paint(backGraphics, true);

          int curHP = flyingActor.health, maxHP = flyingActor.maxHealth;
          if (Counter.mode == 2 && Counter.vehicle != null) { curHP = Counter.vehicle.health; maxHP = Counter.vehicle.maxHealth; }
          int w = (curHP * 52) / maxHP;
          backGraphics.setColor((curHP <= (maxHP >> 2)) ? 16711680 : 65280);
          backGraphics.fillRect(21, 2, w, 2);

          dialogSprite.setFrame(2, 0, 64, 0);
          dialogSprite.paint(backGraphics, true);
          int hpIcon = 10, blankIcon = 8, count = Counter.count;
          int spacing = 3;
          if (Counter.mode == 1) { hpIcon = 11; blankIcon = 9; spacing = 5; }
          else if (Counter.mode == 3) { hpIcon = 13; blankIcon = 14; count = flyingActor.lives; spacing = 4; }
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
        if (param != lastPanel) {
          lastPanel = param;
          drawPanel(6, 0);
          backGraphics.setColor(-14973696);
          backGraphics.drawLine(0, 0, 219, 0); backGraphics.drawLine(0, 20, 219, 20);
          drawTextBlock(backGraphics, param, 0, 22, 0, 198, 21, 0, 6, 0, 1);
        }
        dialogSprite.setFrame(3, animTick, 0, 0);
        dialogSprite.paint(backGraphics, true);
        break;
      case 4: {
        if (pendingSprite != null) break;
        drawPanel(6, 0);
        dialogSprite.setFrame(1, 0, 64, 0);
        dialogSprite.paint(backGraphics, true);
        selectImg.setFrame(1, 0, 64, 0);
        selectImg.paint(backGraphics, true);

        int totalHP = hero.params[8];
        if (characterChoice == 0) totalHP += (totalHP >> 2);
        else if (characterChoice == 2) totalHP -= (totalHP >> 2);

        int perc = (hero.health * 52) / totalHP;
        backGraphics.setColor((hero.health <= (totalHP >> 2)) ? 16711680 : 65280);
        backGraphics.fillRect(21, 2, perc, 2);

        dialogSprite.setFrame(2, 0, 64, 0);
        dialogSprite.paint(backGraphics, true);
        int p1, p2 = -1, offset = 0;
        if (Hero.spreadShotCount < 10) { p1 = Hero.spreadShotCount; offset = -5; }
        else { p2 = Hero.spreadShotCount / 10; p1 = Hero.spreadShotCount % 10; }
        if (p2 > 0) {
          selectImg.setFrame(0, p2, 69, 10);
          selectImg.paint(backGraphics, true);
        }
        if (p1 >= 0) {
          selectImg.setFrame(0, p1, 74 + offset, 10);
          selectImg.paint(backGraphics, true);
        }

        selectImg.setFrame(0, Hero.bombCount, 114, 10);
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
          if (flyingActor != null && flyingActor.maxHealth != 0) drawPanel(1, 0);
        }
        break;
      default:
        break;
    }
    overlays[1] = 1;
  }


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
    try { if ((event == END_OF_MEDIA) || (event == STOPPED)) musicSoundId = -1; }
    catch (Exception exc) { }
  }



  private static void resetSound() { SoundManager.stopIfPlaying(); }

  public static void playSound(int soundType) {
    if (soundEnabled && soundType >= 0) {
      SoundManager.stopCurrent();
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
    int tileX1 = (sX) / tileSize; if (sX < 0 && (sX % tileSize != 0)) tileX1--;
    int tileX2 = tileX1 + (W + tileSize - 1) / tileSize;
    int tileY1 = (sY) / tileSize; if (sY < 0 && (sY % tileSize != 0)) tileY1--;
    int tileY2 = tileY1 + (H + tileSize - 1) / tileSize;

    // forceRedraw forces one full redraw of the visible range, reseeds the remembered range and
    // clears itself.
    if (forceRedraw) {
      forceRedraw = false;
      drawTiles(bufferGraphics, tileX1, tileY1, tileX2, tileY2);
      drawnCol0 = tileX1; cursorY = tileY1;
      drawnCol1 = tileX2; drawnRow1 = tileY2;
    }

    if (drawnCol0 != tileX1) {
      int minX, maxX;
      if (drawnCol0 < tileX1) { minX = drawnCol1 + 1; maxX = tileX2; }
      else { minX = tileX1; maxX = drawnCol0 - 1; }
      drawTiles(bufferGraphics, minX, tileY1, maxX, tileY2);
      drawnCol0 = tileX1; drawnCol1 = tileX2;
    }

    if (cursorY != tileY1) {
      int minY, maxY;
      if (cursorY < tileY1) { minY = drawnRow1 + 1; maxY = tileY2; }
      else { minY = tileY1; maxY = cursorY - 1; }
      drawTiles(bufferGraphics, tileX1, minY, tileX2, maxY);
      cursorY = tileY1; drawnRow1 = tileY2;
    }

    // The back buffer wraps around, so it is copied in up to four pieces
    int b1x = (sX + bufferWidth) % bufferWidth;
    int b1y = (sY + bufferHeight) % bufferHeight;
    int b2x = (sX + W) % bufferWidth;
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

    // shiftCfg grows by one every second frame while the hit box overlaps the rect in viewRect,
    // except on screen 18 or stage mode 5. Once the overlap ends anchorSprite is dropped, and
    // shiftCfg is left as it is.
    if (risingSprite != null) {
      risingSprite.update();
      if (!intersects(viewRect, Sprite.hitBox)) risingSprite = null;
      else if ((frameTick % 2) == 0 && screenId != 18 && phase != 5) riseOffset++;
    }

    drawLayer(gr, cameraX, cameraY, mX1, mY1, mX2, mY2, 1);
    drawLayer(gr, cameraX, cameraY, mX1, mY1, mX2, mY2, 2);
  }
  private static void drawTiles(Graphics gr, int x1, int y1, int x2, int y2) {
    int tileIdx = 0;
    int b1x = (x1 * tileSize + bufferWidth) % bufferWidth;
    int b1y = (y1 * tileSize + bufferHeight) % bufferHeight;

    for (int y = y1; y <= y2; y++) {
      int cx = b1x;
      for (int x = x1; x <= x2; x++) {
        if (x < 0 || y < 0 || y >= mapRows) tileIdx = MI;
        else {
          int tx = x;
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
              int sy = (frame / 8) * tileSize;
              int sx = (frame % 8) * tileSize;
              int mode = 0;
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
        if (cx >= bufferWidth) cx -= bufferWidth;
      }
      b1y += tileSize;
      if (b1y >= bufferHeight) b1y -= bufferHeight;
    }
  }


  private static void drawLayer(Graphics gr, int scrX, int scrY, int leftX, int topY, int rightX, int bottomY, int layerIdx) {
    int tileIdx = 0;
    int widthTile = (rightX - leftX + 1) * tileSize;
    int heightTile = (bottomY - topY + 1) * tileSize;
    if (layerIdx == 0) return;

    int ir;
    int b1x = leftX * tileSize - scrX;
    int b1y = topY * tileSize - scrY;
    gr.setClip(0, 0, W, H);

    // Tile range of the looping band when the map repeats
    int loopZ0 = 0, loopZ1 = 0;
    if (demoMode) {
      if (levelTime > 0) {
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
            if (levelTime > 0) {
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
            int bit = 1 << (5 - ((tileIdx & 1) << 2) + shift);
            if ((tileMask & bit) != 0) mode |= 1;
            if ((tileMask & (bit >> 1)) != 0) mode |= 2;
            if (risingSprite != null && containsPoint(Sprite.hitBox, cameraX + cx, cameraY + b1y)) {
              cy += riseOffset;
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

 
  private static void drawImageClipped(Graphics gr, int srcX, int srcY, int destWidth, int destHeight, int destX, int destY) {
    gr.setClip(destX, destY, destWidth, destHeight);
    gr.drawImage(levelImage, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
  }

  // --- SAVE DATA HELPERS ---
  private static void setByte(int idx, int val) { saveRecord[idx] = (byte) val; }
  private static byte getByte(int idx) { return saveRecord[idx]; }
  // Shorts are stored little-endian
  private static void setShort(int idx, int val) {
    saveRecord[idx] = (byte) (val & MAX_BYTE);
    saveRecord[idx + 1] = (byte) ((val >> 8) & MAX_BYTE);
  }
  private static short getShort(int idx) { return (short) (((saveRecord[idx] & MAX_BYTE) + ((saveRecord[idx + 1] & MAX_BYTE) << 8))); }
  /**
   * saveRecord layout: bytes 0 to 6 header, 3 groups of 11 shorts from byte 7, 3 groups of 11 rank
   * bytes from byte 73, filling all 106. Level 2 of group 1 uses bytes 33 and 86. The stride is 11
   * whatever levelCount is.
   */
  private static void setSaveShort(int x, int y, int v) { setShort((x << 1) + 7 + (22 * y), v); }
  private static short getSaveShort(int x, int y) { return getShort((x << 1) + 7 + (22 * y)); }
  private static void setSaveByte(int x, int y, int v) { setByte(73 + x + (11 * y), v); }
  private static byte getSaveByte(int x, int y) { return getByte(73 + x + (11 * y)); }

  private static void resetSave() {
    byte bv = getByte(5);
    for (int i = 0; i < 106; i++) saveRecord[i] = 0;
    for (int i = 0; i < bestScores.length; i++) bestScores[i] = 0;
    for (int i = 0; i < bestRanks.length; i++) bestRanks[i] = 0;
    setByte(5, bv);
    syncSaveRecord(true);
  }

  private static boolean syncSaveRecord(boolean write) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("AA_SAVE", true);
      if (rs.getNumRecords() <= 0) {
        if (!write) { rs.closeRecordStore(); setByte(0, -1); return false; }
        rs.addRecord(saveRecord, 0, saveRecord.length);
      } else {
        if (write) rs.setRecord(1, saveRecord, 0, saveRecord.length);
        else rs.getRecord(1, saveRecord, 0);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      try { rs.closeRecordStore(); } catch (Exception e2) { }
    }
    return true;
  }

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
   * Changes only saveRecord; syncSaveRecord(true) persists it.
   */
  private static void storeLevelRecord(int level, int group) {
    setSaveShort(level, group, bestScores[(group * levelCount) + level]);
    setSaveByte(level, group, bestRanks[(group * levelCount) + level]);
  }

  private static void updateCounter(int count) {
    if (count >= getByte(4)) {
      if (count < 10) setByte(4, count + 1);
      else { setByte(4, 0); setByte(2, 2); }
    }
  }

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
  public final void keyReleased(int k) { int bit = mapKeyCode(k); keyReleasedBits |= bit; }

  private static void clearInput() { actionFlag = 0; keyPressedBits = 0; keyReleasedBits = 0; ammoDelta = 0; energyDelta = 0; }
  /**
   * keyPressedBits and keyReleasedBits gather presses and releases from the key callbacks. A key pressed
   * and released between two updates stays held for this frame and its release carries to the
   * next, so a short tap is not lost. energyDelta gets this frame's releases.
   */
  private static void updateInput() {
    int ov = keyReleasedBits & keyPressedBits;
    actionFlag |= keyPressedBits; actionFlag &= ~keyReleasedBits; actionFlag |= ov;
    keyPressedBits = 0; energyDelta = keyReleasedBits & ~ov; keyReleasedBits = ov;
    if (ammoDelta != 0) { 
		if (animTick - hudTimer > 5) { 
        ammoDelta = 0; hudTimer = animTick; 
      } 
    }
    if (energyDelta != 0) { if (hudVisible) { ammoDelta = 0; hudVisible = false; }
    else { ammoDelta = energyDelta; hudTimer = animTick; } }
  }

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
  public static boolean wasReleased(int bit) {
    boolean res = (energyDelta & bit) != 0;
    energyDelta &= ~bit;
    return res;
  }
	public static final byte STR_ID_HELP = 0, STR_ID_INTRO = 1;
	public static Sprite platformSprite;
	public static Sprite triggerSprite;
	public static Sprite doorSprite;
	public static Sprite pickupSprite = null;
	public static byte[] spriteFlags;
	public static Sprite activeSprite;
	public static Sprite mountSprite;
	public static short[] animFrames;
	public static Sprite[] cellRow;
	public static short[] rowOffsets;
	public static int elapsedTicks;
	public static int selectedOption;
	public static int originX;
	public static int originY;
	public static int timer = 0;
	public static int lastKey;
	public static int heldState;
	public static int entityCount;
	public static boolean spawnAtCheckpoint;
	public static boolean levelComplete;
	public static short spawnX;
	public static short spawnY;
	public static int timeBonus;
	public static int bonusCount = 0;
	public static int bonusTarget;
	public static short[] checkpointData = new short[24];
	public static boolean hasCheckpoint = false;
	public static boolean levelReset;
	public static int availableCount;
	public static int animSpeed;
	public static int menuCursor;
	public static int menuCursor2;
	public static Image[] menuIcons;
	public static int hudWidth;
	public static int[][] mapScores;
	public static int mapIndex;
	public static String[] menuLabels;

	public static boolean pollPendingEvent()
	{
		if (actionFlag != 0)
		{
			actionFlag = 0;
			return true;
		}
		return false;
	}

	// Stores the current level state so it can be restored later
	public static void saveCheckpoint(int spriteIndex)
	{
		checkpointData[0] = (short) spriteIndex;
		checkpointData[1] = activeSprite.index;
		if (heldSprite != null)
		{
			checkpointData[2] = heldSprite.index;
		} else
		{
			checkpointData[2] = -1;
		}
		checkpointData[3] = (short) comboTimer;
		checkpointData[4] = (short) heldState;
		checkpointData[5] = platformSprite == null ? (short) -1 : platformSprite.index;
		if (focusSprite != null)
		{
			checkpointData[8] = focusSprite.index;
		} else
		{
			checkpointData[8] = -1;
		}
		checkpointData[9] = (short) (demoMode ? 1 : 0);
		checkpointData[10] = (short) bonusCount;
		checkpointData[11] = (short) bonusTarget;
		checkpointData[14] = (short) timeBonus;
		checkpointData[15] = (short) pendingX;
		checkpointData[17] = (short) levelTime;
		checkpointData[16] = (short) pendingY;
		checkpointData[18] = (short) bumpY;
		checkpointData[19] = cameraX;
		checkpointData[20] = cameraY;
		checkpointData[21] = spawnX;
		checkpointData[22] = spawnY;
		checkpointData[6] = scrollX2;
		checkpointData[7] = scrollY;
		hasCheckpoint = true;
		for (int i = 0; i < sprites.length; i++)
		{
			if (sprites[i] != null)
			{
				sprites[i].saveState();
			}
		}
	}

	private static void restoreCheckpoint()
	{
		if (!hasCheckpoint)
		{
			return;
		}
		resetLevelState();
		for (int i = 0; i < cellGrid.length; i++)
		{
			for (int j = 0; j < cellGrid[i].length; j++)
			{
				cellGrid[i][j] = null;
			}
		}
		for (int i = 0; i < sprites.length; i++)
		{
			if (sprites[i] != null)
			{
				sprites[i].restoreState();
			}
		}
		if (anchorSprite != null)
		{
			anchorSprite.linked = null;
			anchorSprite.attached = null;
		}
		activeSprite = sprites[checkpointData[1]];
		elapsedTicks = 0;
		overlays[0] = -1;
		overlays[3] = 0;
		forceRedraw = true;
		screenId = 14;
		setPhase((byte) 0, 0);
		if (activeSprite == mountSprite)
		{
			activeSprite = mountSprite.linked;
		} else if (checkpointData[2] >= 0)
		{
			heldSprite = sprites[checkpointData[2]];
			heldSprite.setState(1, heldSprite.index);
		}
		comboTimer = 0;
		heldState = checkpointData[4];
		if (checkpointData[5] >= 0)
		{
			platformSprite = sprites[checkpointData[5]];
		} else
		{
			platformSprite = null;
		}
		if (checkpointData[8] >= 0)
		{
			focusSprite = sprites[checkpointData[8]];
		}
		demoMode = checkpointData[9] == 1;
		bonusCount = checkpointData[10];
		bonusTarget = checkpointData[11];
		timeBonus = checkpointData[14];
		pendingX = checkpointData[15];
		levelTime = checkpointData[17];
		pendingY = checkpointData[16];
		bumpY = checkpointData[18];
		cameraX = checkpointData[19];
		cameraY = checkpointData[20];
		spawnX = checkpointData[21];
		spawnY = checkpointData[22];
		scrollX2 = checkpointData[6];
		scrollY = checkpointData[7];
		if (hero != null)
		{
			drawPanel(4, hero.health);
		}
		if (checkpointData[0] >= 0)
		{
			Sprite sprite = sprites[checkpointData[0]];
			sprite.pushState(3, checkpointData[0]);
			if (spawnAtCheckpoint)
			{
				hero.x = sprite.x;
				hero.y = sprite.y;
				hero.posture = 1;
				hero.changeAnim(1);
			}
		}
		System.gc();
	}

	private static void resetLevelState()
	{
		levelComplete = false;
		levelReset = true;
		heldSprite = null;
		cameraTarget = -1;
		levelMap = null;
		pickupSprite = null;
		focusSprite = null;
		entities.removeAllElements();
		entities.trimToSize();
		entityCount = 0;
		triggerSprite = null;
		paused = false;
		Sprite.sharedData = null;
		Sprite.sharedOffsets = null;
		Sprite.sharedLookup = null;
		Sprite.selectedIndex = -1;
		activeCount = 0;
		Hero.hitCount = 0;
		heldState = 0;
		platformSprite = null;
		demoMode = false;
		levelTime = 0;
		pendingX = 0;
		bumpY = 0;
		pendingY = 0;
		timeBonus = 0;
		scrollX2 = 0;
		scrollY = 0;
		shakeTime = 0;
		doorSprite = null;
		Sprite.focusedIndex = -1;
		if (Sprite.pool != null)
		{
			for (int i = 0; i < 25; i++)
			{
				Sprite.pool[i].flags &= ~8;
				Sprite.pool[i].linked = null;
				Sprite.pool[i].attached = null;
			}
		}
	}

	private static void applyTracks(short[][] trackList, int frame)
	{
		for (int i = 0; i < trackList.length; i++)
		{
			applyTrack(trackList[i], frame);
		}
	}

	// Each key of a track holds 4 shorts: frame (low 9 bits), x, y and flags/animation
	private static void applyTrack(short[] track, int frame)
	{
		if ((track[0] & 0x8000) != 0)
		{
			return;
		}
		Sprite sprite = sprites[track[0]];
		int prevKey = -1;
		int nextKey = -1;
		for (int key = 1; key < track.length; key += 4)
		{
			if (frame < (track[key + 0] & 0x1ff))
			{
				nextKey = key;
				break;
			}
			prevKey = key;
		}
		short keyFlags = track[prevKey + 3];
		if ((keyFlags & 0x4000) != 0)
		{
			sprite.deactivate();
			return;
		}
		if ((keyFlags & 0x8000) != 0)
		{
			sprite.flags &= ~0x200;
		} else
		{
			sprite.flags |= 0x200;
			if ((sprite.flags & 0x20000) != 0)
			{
				sprite.cellRow = (byte) (sprite.y / 64);
				sprite.cellCol = (byte) (sprite.x / 64);
				sprite.updateCell();
			}
		}
		if ((keyFlags & 0x2000) != 0)
		{
			sprite.flags |= 1;
		} else
		{
			sprite.flags &= ~1;
		}
		int newX = sprite.x;
		int newY = sprite.y;
		int anim = track[prevKey + 3] & 0xff;
		int animFrame = frame - (track[prevKey + 0] & 0x1ff);
		// Interpolate towards the next key
		if ((sprite.flags & 0x20) != 0 && nextKey > 0)
		{
			newX += (track[nextKey + 1] - newX) / ((track[nextKey + 0] & 0x1ff) - frame);
			newY += (track[nextKey + 2] - newY) / ((track[nextKey + 0] & 0x1ff) - frame);
			if (frame + 1 == (track[nextKey + 0] & 0x1ff))
			{
				anim = track[nextKey + 3] & 0xff;
			}
		}
		sprite.setFrame(anim, animFrame, newX, newY);
		sprite.update();
		if ((keyFlags & 0x1000) != 0)
		{
			overlays[4] = track[prevKey + 0] >> 9 & 0x7f | 0x8400;
		}
		if (sprite.id == 22)
		{
			if (nextKey < 0)
			{
				scriptFinished = true;
				return;
			}
			if ((track[nextKey + 0] & 0x1ff) - (track[prevKey + 0] & 0x1ff) <= 1)
			{
				forceRedraw = true;
			}
		}
	}

	public static void applyPendingSwap(boolean swap) 
	{
		if (demoMode) 
		{
			if (swap) 
			{
				bumpY = -bumpY;
				pendingY = bumpY;
				
			} else 
			{
				pendingX = levelTime;
			}
			
			demoMode = false;
			updateCamera(true);
		}
	}

	private static void loadResource(int resourceId) 
	{
		// <editor-fold defaultstate="collapsed" desc=" Load resource ">
		if (resourceId != 2 && resourceId != 1) 
		{
			bankText = null;
			bankTextOffsets = null;
		}
		
		DataInputStream stream;
		
		try {
			stream = new DataInputStream(openResource("/t"));

			short numResources = stream.readShort();
			short[] offsets = new short[numResources];
			short[] counts = new short[numResources];
			int skipBytes = 0;

			for (int i = 0; i < numResources; ++i) {
				offsets[i] = stream.readShort();
				counts[i] = stream.readShort();
				if (i < resourceId) 
				{
					skipBytes += offsets[i];
				}
			}

			byte[] data = new byte[offsets[resourceId]];
			short[] indexTable = new short[1 + counts[resourceId]];

			stream.skipBytes(skipBytes);
			stream.readFully(data);

			short write = 0;

			indexTable[write++] = 0;

			for (short i = 0; i < offsets[resourceId] - 1; ++i) 
			{
				if (data[i] == (byte) -1) 
				{
					indexTable[write++] = (short) (i + 1);
				}
			}

			indexTable[counts[resourceId]] = offsets[resourceId];
			if (resourceId == 1) 
			{
				altTextBuffer = data;
				altTextOffsets = indexTable;
			} else if (resourceId != 2) 
			{
				bankText = data;
				bankTextOffsets = indexTable;
			} else 
			{
				textData = data;
				textOffsets = indexTable;
			}

			stream.close();

			if (resourceId == 3) 
			{
				patchVersionString();
			}

			
	} // </editor-fold>
		catch (Exception e) {
		}

	}

	// <editor-fold defaultstate="collapsed" desc=" Screen transition ">
	private static void changeState(int newState) 
	{
		nextScreen = screenId;
		screenId = newState;
		if (newState == 5) 
		{
			cursor = 0;
			
			if (nextScreen != 4 && nextScreen != 20) 
			{
				loadResource(3);
				loadUiLayers(14);
			}
			
			loadUrlProperties();
			
		}else if (newState == 12) 
		{
			cursor = 1;
			menuIndex2 = 0;
			Hero.pow = 1;
			Hero.missileLevel = 0;
			
		}else if (newState == 20) 
		{
			// the results reveal their lines as frameTick counts up from here
			frameTick = 0;
			loadResource(3);
			loadUiLayers(14);
				
		} else if (newState == 13) 
		{
			if (nextScreen != 21) {
				menuIndex2 = getByte(4);
			}
			Hero.pow = 1;
			Hero.missileLevel = 0;
			accumulator = 0;
			
		} else if (newState == 14) 
		{
			clearInput();
		} else if (newState == 19) 
		{
			cinematic = true;
			stopSoundEffect(1);
			releaseUiLayers(8);
			if (menuIcons != null) 
			{
				releaseMenuImages();
			}
			loadResource(STR_ID_HELP);
			
		} else if (newState == 8) {
			loadMenuImages();
		}

	}
	// </editor-fold>

	public static int localSin(int angle) 
	{
		int q = 0;
		
		if (angle < 0) 
		{
			q = -1;
		}else 
		{
			q = 1;
		}
		
		int abs = Math.abs(angle % 360);
		// Quadrant 1
		if (abs <= 90) 
		{
			return sineTable[abs] * q;
		}
		// Quadrant 2
		if (abs <= 180) 
		{
			return sineTable[180 - abs] * q;
		}
		// Quadrant 3
		if (abs <= 270) 
		{
			return -sineTable[abs - 180] * q;
		}
		return -sineTable[360 - abs] * q;
	}

	public static int localCos(int angle) 
	{
		return localSin(angle + 90);
	}

	/*
	* Degree version of the fixed point functions.
	*/
	public static final int localTan(int angle) 
	{
		return localSin(angle) * 256 / localCos(angle);
	}

	// <editor-fold defaultstate="collapsed" desc=" URL ">
	private static void loadUrlProperties() {
		if (menuLabels != null) {
			return;
		}
		
		String[] keys = {
			"URL-BRAR", "URL-DOND", "URL-AS44", "URL-WH-SCDA", "URL-WH-GANG", "URL-WH-NBCO", "URL-WH",
			"URL-BS-RF06", "URL-BS-RSVE", "URL-BS-ASP3", "URL-BS", "URL-ACTION", "URL-OPERATOR"
		};
		menuLabels = new String[13];
		moreGamesEnabled = false;
		
		for (int i = 0; i < 13; i++) 
		{
			String value = GloftAMAR.instance.getAppProperty(keys[i]);
			if (value != null) {
				value = value.trim();
				if (value.length() == 0) {
					value = null;
				} else if (value.equals("no")) {
					value = null;
				} else if (!value.equals("DEL")) {
					moreGamesEnabled = true;
				}
			}
			
			// A missing value among the first three keys also sets moreGamesEnabled.
			if (value == null && i <= 2) {
				moreGamesEnabled = true;
			}
			
			menuLabels[i] = value;
		}
	}

	private static String getUrlProperty(int menuAction, int index) {
		
		String menulabels;
		
		if (menuAction >= 0 && menuAction <= 2) {
			menulabels = menuLabels[menuAction];
		}else if (menuAction == 5) 
		{
			menulabels = menuLabels[11];
		}else if (menuAction == 6) 
		{
			menulabels = menuLabels[12];
		}else if (menuAction == 3) 
		{
			menulabels = menuLabels[3 + index];
		}else if (menuAction == 4) 
		{
			menulabels = menuLabels[7 + index];
		}else 
		{
			menulabels = null;
		}
		
		return menulabels;
	}

	// </editor-fold>
	private static void loadMenuImages() 
	{
		if (menuIcons != null) 
		{
			return;
		}
		menuIcons = new Image[9];
		resourceStream = openResource("/igp");
		dataReader = new DataInputStream(resourceStream);
		int i = 0;
		
		try {
			
			for (; i < menuIcons.length; i++) 
			{
				int length;
				
				length = readValue(dataReader, 3) & 0xff;
				length |= (readValue(dataReader, 3) & 0xff) << 8;
				byte[] imageData = readBytes(dataReader, length);
				menuIcons[i] = Image.createImage(imageData, 0, length);
			}
			
			dataReader.close();
			dataReader = null;
			resourceStream = null;
			
		} catch (Exception e) {
		}
		
		loadResource(STR_ID_INTRO);
	}

	private static void initMenu() 
	{
		playSound(7);
		
		if (getByte(5) == 0) 
		{
			setByte(5, 1);
			syncSaveRecord(true);
			arrowIcon = null;
		}
		
		menuCursor2 = 0;
		
		while (!isMenuItemAvailable(menuCursor2)) 
		{
			menuCursor2++;
			menuCursor2 %= 7;
			mapIndex = hudWidth = 0;
		}
		
		availableCount = 0;
		
		for (int i = 0; i < 7; i++) 
		{
			if (isMenuItemAvailable(i)) 
			{
				availableCount++;
			}
		}
		
		mapScores = new int[2][];
		mapScores[0] = new int[4];
		mapScores[1] = new int[4];
		
		int count = 0;
		animSpeed = 4;
		
		for (int i = 0; i < 4; i++) 
		{
			String value = getUrlProperty(3, i);
			
			if (value != null && !value.equals("DEL")) 
			{
				mapScores[0][count++] = i;
			} else 
			{
				animSpeed--;
			}
		}
		
		int count2 = 0;
		menuCursor = 4;
		
		for (int i = 0; i < 4; i++) 
		{
			String value = getUrlProperty(4, i);
			
			if (value != null && !value.equals("DEL")) 
			{
				mapScores[1][count2++] = i;
			} else 
			{
				menuCursor--;
			}
		}
		
	}

	private static void releaseMenuImages() 
	{
		menuIcons = null;
		altTextBuffer = null;
		altTextOffsets = null;
		mapScores = null;
		System.gc();
	}

	private static boolean isMenuItemAvailable(int menuAction) 
	{
		String value = null;
		boolean result = false;
		
		if (menuAction == 3 || menuAction == 4) 
		{
			for (int i = 0; i < 4; i++) 
			{
				value = getUrlProperty(menuAction, i);
				
				if (value != null && !value.equals("DEL")) 
				{
					result = true;
					break;
				}
			}
			
		} else if (menuAction == 6 || (menuAction >= 0 && menuAction <= 2)) {
			value = getUrlProperty(menuAction, 0);
			
			if (value == null || !value.equals("DEL")) 
			{
				result = true;
			}
			
		} else {
			value = getUrlProperty(menuAction, 0);
			
			if (value != null && !value.equals("DEL")) 
			{
				result = true;
			}
		}
		return result;
	}

	private static void handleMenuInput() 
	{
		if (consumeInput(131072, true)) 
		{
			if (nextScreen != 5) 
			{
				playSound(7);
			}
			
			changeState(5);
			cursor = savedCursor;
			
		} else if (consumeInput(1032, true)) {
			do {
				menuCursor2++;
				menuCursor2 %= 7;
				hudWidth = mapIndex = 0;
			} while (!isMenuItemAvailable(menuCursor2));
		} else if (consumeInput(260, true)) {
			do {
				menuCursor2--;
				menuCursor2 = (menuCursor2 < 0 ? 6 : menuCursor2);
				hudWidth = mapIndex = 0;
			} while (!isMenuItemAvailable(menuCursor2));
		} else if (consumeInput(328192, true)) {
			String url = null;
			
			if (menuCursor2 == 3 || menuCursor2 == 4) 
			{
				url = getUrlProperty(menuCursor2, mapScores[menuCursor2 - 3][hudWidth]);
			}else 
			{
				url = getUrlProperty(menuCursor2, 0);
			}
			
			if (url == null) 
			{
				return;
			}
			pendingUrl = url;
			System.out.println("3333333333333333333333333333333");
			try {
				GloftAMAR.instance.platformRequest(pendingUrl);
			} catch (Exception e) {
			}
			
		}
		if (menuCursor2 == 3 || menuCursor2 == 4) {
			int maxItems = (menuCursor2 == 3 ? animSpeed : menuCursor);
			if (consumeInput(65, true)) {
				hudWidth--;
				hudWidth = hudWidth < 0 ? 0 : hudWidth;
				if (hudWidth < mapIndex) {
					mapIndex--;
				} else {
					return;
				}
				
			} else if (consumeInput(4098, true)) {
				hudWidth++;
				hudWidth = (hudWidth > maxItems - 1 ? maxItems - 1 : hudWidth);
				if (hudWidth - mapIndex >= 4) {
					mapIndex++;
				}
			}
		}
	}

	private static void paintMenu(Graphics g) 
	{
		int imageY = 0;
		int yOffset = 0;
		int textId = -1;
		int imageId = -1;
		g.setClip(0, 0, 220, 176);
		fillGradient(g, 0, 0, 220, 176, (menuCursor2 == 5 ? 2031616 : 0), (menuCursor2 == 5 ? 9044224 : 250));
		boolean isMenuAvailable = true;
		
		if (menuCursor2 >= 0 && menuCursor2 <= 2) 
		{
			if (getUrlProperty(menuCursor2, 0) == null) 
			{
				isMenuAvailable = false;
			}
			
			int textY = menuCursor2 - 0;
			imageY = 25;
			yOffset = 25 + menuIcons[4 + textY].getHeight();
			imageId = 4 + textY;
			drawTextBlock(g, 1026 + textY, 0, 0, yOffset, 220, 176, 3, 1, 0, 0);
			textId = 1024;
		} else if (menuCursor2 != 3 && menuCursor2 != 4) 
		{
			if (menuCursor2 == 5) 
			{
				imageY = 10;
				imageId = 1;
				textId = 1025;
				drawTextAt(g, 1040, 110, 65, 17, 0, 0);
				drawTextAt(g, 1041, 110, 77, 17, 0, 2);
			} else if (menuCursor2 == 6) {
				String url = getUrlProperty(menuCursor2, 0);
				
				if (url == null) {
					isMenuAvailable = false;
				}
				
				textId = 1025;
				imageId = 0;
				imageY = 6;
				paintMenuFooter(g);
			}
		} else 
		{
			imageY = 6;
			imageId = 0;
			int totalItems = (menuCursor2 == 3 ? animSpeed : menuCursor);
			int itemCount = totalItems > 4 ? 4 : totalItems;
			
			yOffset = 0;
			if (itemCount == 4) 
			{
				yOffset = 58;
			} else if (itemCount == 3) 
			{
				yOffset = 58;
			} else if (itemCount == 2) 
			{
				yOffset = 68;
			} else if (itemCount == 1) 
			{
				yOffset = 80;
			}
			int baseY = yOffset;
			drawTextAt(g, menuCursor2 == 3 ? 1029 : 1034, 110, 30, 17, 0, 2);
			int baseIndex = menuCursor2 == 3 ? 1030 : 1035;
			int modeBase = menuCursor2 == 3 ? 0 : 1;
			for (int i = mapIndex; i < mapIndex + itemCount; i++) 
			{
				int modeIndex = mapScores[menuCursor2 - 3][i];
				
				if (modeIndex != 3) 
				{
					g.setClip(16, baseY - 7, 15, 15);
					g.drawImage(menuIcons[7], 16 - modeIndex * 15, baseY - 7 - modeBase * 15, 20);
				} else 
				{
					g.setClip(0, 0, 220, 176);
					g.drawImage(menuIcons[8], 16, baseY, 6);
				}
				
				drawTextBlock(g, baseIndex + modeIndex, 0, 36, baseY - 12, 220, 24, 2, 6, 0, modeIndex == 3 ? 2 : 0);
				baseY += 26;
			}
			
			g.setClip(0, 0, 220, 176);
			int selectedItemY = yOffset - 12 + 26 * (hudWidth - mapIndex);
			g.setColor(16711680);
			g.drawRect(9, selectedItemY, 202, 24);
			colorMask = 65535;
			
			if (mapIndex > 0) {
				drawMarker(g, 110, yOffset - 14, 0);
			}
			
			if (mapIndex + itemCount < totalItems) {
				drawMarker(g, 110, yOffset - 14 + 26 * itemCount, 1);
			}
		}
		g.setClip(0, 0, 220, 176);
		if (imageId >= 0) {
			g.drawImage(menuIcons[imageId], 110, imageY, 17);
		}
		
		if (activeMenuIndex >= 0) {
			return;
		}
		
		if (isMenuAvailable && textId >= 0 && System.currentTimeMillis() % 1000L > 500L) {
			int boxW;
			int boxH;
			int boxX;
			int boxY;
			if (textId == 1025) {
				boxW = 92;
				boxH = 13;
				boxX = 64;
				boxY = 143;
			} else {
				boxW = 88;
				boxH = 20;
				boxX = 66;
				boxY = 78;
			}
			g.setColor(16711680);
			g.fillRect(boxX, boxY, boxW, boxH);
			if (textId == 1025) {
				drawTextBlock(g, textId, 0, 0, boxY - 1, 220, 22, 3, 17, 0, 0);
			} else {
				drawTextBlock(g, textId, 0, 0, boxY - 1, 220, 22, 3, 3, 0, 0);
			}
		}
		
		if (availableCount > 1) {
			g.setClip(0, 0, 220, 176);
			int offsetX = 0;
			long timeMillis = System.currentTimeMillis();
			int delta = (int) timeMillis;
			int modulus = (delta = Math.abs(delta) / 50 % 2);
			offsetX = 0 + (Math.abs(modulus - 1) - 0);
			g.drawImage(menuIcons[2], 0 + offsetX, 88, 6);
			g.drawImage(menuIcons[2 + 1], 220 - offsetX + 1, 88, 10);
		}
		
		if (isMenuAvailable) {
			drawSideLabels(g, 3, 2);
		} else {
			drawSideLabels(g, 3, -1);
		}
	}

	private static void paintMenuFooter(Graphics g) 
	{
		drawTextAt(g, 1042, 110, 30, 17, 0, 2);
		drawTextAt(g, 1040, 110, 65, 17, 0, 0);
		drawTextAt(g, 1043, 110, 77, 17, 0, 2);
		drawTextBlock(g, 1044, 0, 0, 89, 220, 176, 5, 17, 0, 0);
	}
}
