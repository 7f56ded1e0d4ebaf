import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

/**
 * All game state is kept in static fields and the per-frame step works on those fields directly,
 * so only one canvas is expected to be active at a time.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

   public static Boss bossActor;
   public static Counter flyingActor;
   public static Sprite anchor;
   public static Sprite activeEntity;
   public static Sprite heldSprite;
   public static Sprite targetSprite;
   public static Sprite linkedSprite;
   public static Sprite spawnSprite;
   public static int levelIndex;
   public static Sprite pendingSprite = null;
   public static int levelTicks;
   public static int frameTick = 0;
   public static byte phase;
   public static int phaseTimer;
   public static byte[] tileData;
   public static int loadPos;
   public static byte[][] animTable;
   public static byte[][] levelData;
   public static short scrollX;
   public static short baseX;
   public static short cameraX;
   public static short cameraY;
   public static int menuIndex;
   public static int loadStage;
   public static int tickCounter;
   public static Sprite effectEntity;
   public static Vector entities = new Vector(24);
   public static int selectedIndex;
   public static int currentIndex;
   public static Vector pendingEntities = new Vector(8);
   public static short[] spriteParams;
   public static Sprite[][] spriteGrid;
   public static int currentMap;
   public static Random random = new Random();
   public static int nextScreen;
   public static int gameState = 0;
   public static SpriteSheet activeButton;
   public static int menuIndex2;
   public static int cameraY3;
   public static int animTick = 0;
   public static boolean running = true;
   public static boolean debugMode;
   public static int levelCount;
   public static boolean canUpdate = true;
   public static int fadeLevel;
   public static int loadProgress = 0;
   public static int deathCount;
   public static int loadCounter;
   public static int fadeTarget;
   public static int flashCounter = 0;
   public static int fpsCounter = 0;
   public static long lastFpsTime = System.currentTimeMillis(); // start of the current FPS sampling second (ms)
   public static boolean autoScroll;
   public static int cursor;
   private static int animCounter = 0;
   public static int hudAlpha = 0;
   public static boolean cinematic;
   public static int lastMenuIndex = -1;
   public static boolean hintVisible;
   public static int pendingX;
   public static int pendingY;
   public static int scrollPeriod;
   public static int[] timers = new int[5];
   public static int accumulator;
   public static boolean showMenu;
   public static int pageIndex;
   public static int activeMenuIndex = -1;
   public static int pendingArg = -1;
   private static int doorDirection;
   public static boolean hasWeapon = false;
   public static int lastStageId = -1;
   public static int lastFaceId = -1;
   public static int characterChoice;
   public static int actionFlag = 0;
   public static int fillColor = 0;
   public static short[][] levelMap;
   public static int cameraTarget = -1;
   public static boolean scriptFinished = true;
   public static boolean followingTarget;
   public static boolean hasExtraLives;


   // Per-frame input handling for the current screen state.
   private static void updateScreen() {
      // Kept bounded so that the tick comparisons in state 0 and elsewhere stay within a small
      // range.
      if (++animTick > 10000) {
         animTick = 0;
      }

      // Any exception thrown during the frame is discarded, which skips the rest of that frame's
      // step but does not stop the caller.
      try {
         updateInput();
         // While a menu is active, the two soft keys are translated to pendingArg 0 and 1. State
         // 20 uses the other key for actionFlag.
         if (activeMenuIndex >= 0) {
            if (consumeInput(65536, true)) {
               pendingArg = 0;
            } else if (consumeInput(131072, true)) {
               pendingArg = 1;
            }
            if (gameState != 20) {
               actionFlag = 65536;
            } else {
               actionFlag = 131072;
            }
         }

         switch (gameState) {
            case 0:
               // Each loading step ends with break, so each one runs on its own frame: ticks 2, 4
               // and 5, then the splash swap after 65.
               if (animTick == 2) {
                  syncSaveRecord(false);
                  characterChoice = getByte(3);
                  loadLevelData();
                  initLevelData();
                  loadAssets();
                  break;
               }

               if (animTick == 4) {
                  try {
                     loadMenuLayers();
                  } catch (Exception ignored) {
                  }
                  break;
               }

               if (animTick == 5) {
                  loadUiLayers(14);
                  break;
               }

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
                  accumulator = -156;
                  changeState(2);
                  animTick = 0;
               }
               break;
            case 2:
               accumulator += 2;
               if (!consumeInput(328192, true) && !showMenu) {
                  break;
               }

               accumulator = 0;
               changeState(3);
               break;
            case 3:
               if (consumeInput(65536, true)) {
                  hasWeapon = true;
                  playSound(7);
                  changeState(4);
               } else if (consumeInput(131072, true)) {
                  hasWeapon = false;
                  changeState(4);
               }
               break;
            case 4:
               if (consumeActionFlag()) {
                  activeButton.release();
                  activeButton = null;
                  changeState(5);
               }
               break;
            case 5:
               // Without a save, the list has 7 items and offset 1, so cursor 0 selects action 1.
               // A save adds item 0 and sets the offset to 0.
               int itemCount = 7;
               int offset = 1;
               if (getByte(2) != 0) {
                  ++itemCount;
                  offset = 0;
               }

               if (consumeInput(4098, true)) {
                  ++cursor;
                  cursor %= itemCount;
                  // Action 2 is skipped while hasExtraLives is false, and the cursor wraps the
                  // same way in both directions.
                  if (!hasExtraLives && cursor + offset == 2) {
                     ++cursor;
                     cursor %= itemCount;
                  }
               } else if (consumeInput(65, true)) {
                  --cursor;
                  if (cursor < 0) {
                     cursor = itemCount - 1;
                  }

                  if (!hasExtraLives && cursor + offset == 2) {
                     --cursor;
                     if (cursor < 0) {
                        cursor = itemCount - 1;
                     }
                  }
               } else if (consumeInput(328192, true)) {
                  switch (cursor + offset) {
                     case 0:
                        // The cursor is stored in hudAlpha so that it can be restored when the
                        // player backs out to state 5.
                        hudAlpha = cursor;
                        changeState(13);
                        break;
                     case 1:
                        hudAlpha = cursor;
                        if (offset == 0) {
                           // With a save present, the save bytes 4 and 2 are cleared only after
                           // updateKeyRepeat(1047) succeeds.
                           if (updateKeyRepeat(1047)) {
                              setByte(4, 0);
                              setByte(2, 0);
                              syncSaveRecord(true);
                              accumulator = -116;
                              changeState(24);
                           }
                        } else {
                           accumulator = -116;
                           changeState(24);
                        }
                        break;
                     case 2:
                        hudAlpha = cursor;
                        changeState(8);
                        initMenu();
                        break;
                     case 3:
                        hudAlpha = cursor;
                        changeState(7);
                        cursor = 0;
                        break;
                     case 4:
                        hudAlpha = cursor;
                        accumulator = -116;
                        changeState(9);
                        break;
                     case 5:
                        hudAlpha = cursor;
                        pageIndex = characterChoice;
                        changeState(6);
                        break;
                     case 6:
                        hudAlpha = cursor;
                        accumulator = -116;
                        changeState(11);
                        break;
                     case 7:
                        if (updateKeyRepeat(38)) {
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
               if (consumeInput(260, true)) {
                  --pageIndex;
                  // The page wraps within 0..2.
                  pageIndex = pageIndex < 0 ? 2 : pageIndex;
               } else if (consumeInput(1032, true)) {
                  ++pageIndex;
                  pageIndex = pageIndex > 2 ? 0 : pageIndex;
               } else if (consumeInput(131072, true)) {
                  changeState(5);
                  cursor = hudAlpha;
               }
               break;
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
                        hasWeapon = !hasWeapon;
                        if (!hasWeapon) {
                           stopSoundEffect(lastStageId);
                           stopSoundEffect(lastFaceId);
                        } else {
                           playSound(7);
                        }
                        break;
                     case 1:
                        if (updateKeyRepeat(38)) {
                           resetSave();
                        }
                        break;
                     default:
                        break;
                  }
               } else if (consumeInput(131072, true)) {
                  changeState(5);
                  cursor = hudAlpha;
               }
               break;
            case 8:
               handleMenuInput();
               break;
            case 9:
               if (consumeInput(131072, true)) {
                  accumulator = 0;
                  if (nextScreen == 18) {
                     timers[1] = 1;
                  }

                  // The cursor is set again after changeState so that hudAlpha is what the cursor
                  // holds once the state has switched.
                  if (nextScreen != 18) {
                     cursor = hudAlpha;
                  }

                  changeState(nextScreen);
                  if (nextScreen != 18) {
                     cursor = hudAlpha;
                  }
                  break;
               }

               // Holding the 262656 key advances the counter three times as fast.
               if (consumeInput(262656, false)) {
                  accumulator += 3;
               } else {
                  ++accumulator;
               }

               // While showMenu is set, the counter is held at its starting value.
               if (showMenu) {
                  accumulator = -116;
               }
               break;
            case 11:
               if (nextScreen == 5) {
                  if (consumeInput(131072, true)) {
                     accumulator = 0;
                     changeState(5);
                     cursor = hudAlpha;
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
                  animCounter = -89;
                  changeState(21);
                  accumulator = 0;
                  cursor = 0;
               } else if (consumeInput(131072, true)) {
                  changeState(5);
                  cursor = hudAlpha;
               }
               break;
            case 13:
               // The selectable levels are save byte 4 plus one. For example, a byte of 3 allows
               // levels 0..3. Save byte 2 equal to 2 opens all 11.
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
                  cursor = hudAlpha;
               }
               break;
            case 14:
               // Confirm leaves the level only while the active entity's props[9] is 5.
               if (activeEntity != null && activeEntity.props[9] == 5 && consumeInput(328192, true)) {
                  activeButton.release();
                  activeButton = null;
                  releaseLevel();
                  loadUiLayers(6);
                  accumulator = -116;
                  changeState(11);
               } else if (consumeInput(65536, true) && deathCount == 0 && (activeEntity == null || activeEntity.props[9] != 2)) {
                  if (activeEntity != null && activeEntity.props[9] == 4) {
                     // 0x40200 is 262656, the same mask as the skip key elsewhere, so this counts
                     // as a skip press.
                     actionFlag |= 0x40200;
                  } else {
                     restartMusic();
                  }
               } else {
                  updateGame();
                  updateFps();
               }
               break;
            case 15:
               System.gc();
               // On map 1, play advances to the next level until levelCount is reached. After
               // that, menuIndex2 goes back to 0 and state 22 runs.
               if (currentMap == 1) {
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
               stopSoundEffect(1);
               // Setting cinematic suppresses despawning during this single update.
               cinematic = true;
               restoreState();
               // Without autoScroll, scrollX and baseX are taken back from the camera after
               // restoring.
               if (!autoScroll) {
                  scrollX = cameraX;
                  baseX = cameraY;
               }

               updateGame();
               cinematic = false;
               loadCounter = 1;
               deathCount = 10;
               break;
            case 17:
               resetSound();
               releaseLevel();
               running = false;
               break;
            case 18:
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
                              // The remembered sound resumes after a 150 ms pause and is then
                              // cleared, so it plays only once.
                              Thread.sleep(150L);
                           } catch (InterruptedException ignored) {
                           }

                           playSound(lastMenuIndex);
                           lastMenuIndex = -1;
                        }

                        changeState(14);
                        timers[1] = 1;
                        clearInput();
                        fillColor = 16777215;
                        break;
                     case 1:
                        if (updateKeyRepeat(38)) {
                           lastMenuIndex = -1;
                           changeState(16);
                        }
                        break;
                     case 2:
                        if (updateKeyRepeat(38)) {
                           doorDirection = 0;
                           lastMenuIndex = -1;
                           releaseLevel();
                           playSound(7);
                           changeState(5);
                        }
                        break;
                     case 3:
                        accumulator = -116;
                        hudAlpha = cursor;
                        changeState(9);
                        break;
                     case 4:
                        hasWeapon = !hasWeapon;
                        if (!hasWeapon) {
                           stopSoundEffect(lastStageId);
                           stopSoundEffect(lastFaceId);
                        } else {
                           playSound(6);
                        }
                        break;
                     case 5:
                        if (updateKeyRepeat(38)) {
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
                  fillColor = 16777215;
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
               advanceLoading(menuIndex2);
               // When loading reaches 100, the UI layers are released and the level resource is
               // loaded before the first update.
               if (loadProgress == 100) {
                  releaseUiLayers(14);
                  loadResource(cameraY3);
                  loadProgress = 0;

                  updateGame();
                  cinematic = false;
                  debugMode = true;
                  changeState(14);
               }
               break;
            case 20:
               ++frameTick;
               // A 262656 press during the first 30 frames jumps the counter to 31, after which
               // confirm is accepted.
               if (frameTick < 30 && consumeInput(262656, true)) {
                  frameTick = 31;
               }

               if (frameTick <= 30 || !consumeInput(328192, true)) {
                  // Backing out is not offered on the last level, and it also requires
                  // updateKeyRepeat(38).
                  if (menuIndex2 != levelCount - 1 && consumeInput(131072, true) && updateKeyRepeat(38)) {
                     menuIndex2 = 0;
                     changeState(5);
                     cursor = hudAlpha;
                     playSound(7);
                  }
                  break;
               }

               changeState(15);
               break;
            case 21:
               if (consumeInput(328192, true)) {
                  animCounter = 0;
                  changeState(19);
               } else if (nextScreen != 15 && consumeInput(131072, true)) {
                  animCounter = 0;
                  changeState(nextScreen);
               }
               break;
            case 22:
               advanceLoading(levelCount);
               if (loadProgress == 100) {
                  releaseUiLayers(14);
                  loadResource(3);
                  loadProgress = 0;
                  // The first update runs with cinematic set, so no entity is despawned while the
                  // level settles.
                  cinematic = true;
                  updateGame();

                  cinematic = false;
                  debugMode = true;
                  changeState(14);
                  accumulator = -56;
               }
               break;
            case 23:
               if (consumeInput(328192, true)) {
                  if (hasExtraLives) {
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
               if (consumeInput(328192, true)) {
                  changeState(12);
                  accumulator = 0;
               } else if (consumeInput(131072, true)) {
                  changeState(5);
                  cursor = hudAlpha;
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

   private static void updateFps() {
      ++fpsCounter;
      // The counter restarts roughly once per second, so its value is the number of frames since
      // the last restart.
      if (System.currentTimeMillis() - lastFpsTime > 1000L) {
         fpsCounter = 0;
         lastFpsTime = System.currentTimeMillis();
      }
   }

   public static void setPhase(byte phase, int timer) {
      // The phase can only be raised, except that phases 0 and 1 are always accepted. For example,
      // from phase 5 a request for phase 4 is ignored, while a request for phase 1 goes through.
      if (phase >= GameCanvas.phase || phase <= 1) {
         if (phase == 0) {
            GameCanvas.timers[4] = -1;
            drawPanel(7, 0);
         }

         GameCanvas.phase = phase;
         GameCanvas.phaseTimer = timer;
         GameCanvas.timers[1] = 1;
      }
   }

   private static void updateGame() {
      // A value of 1 freezes entities, effects and the draw list for this frame. Phase 0 always
      // simulates, and phases 4, 5 and 6 clear the flag only in the cases below.
      int skipMajorSimulation = 0;
      if (phase != 0) {
         skipMajorSimulation = 1;
         switch (phase) {
            case 4:
               if (!followingTarget && activeEntity.props[9] != 3) {
                  skipMajorSimulation = 0;
               }

               if (levelMap != null) {
                  // A held 262656 key skips the script only on map 3 or once cameraTarget has
                  // passed 10. cameraTarget is the script position and goes up by one for each
                  // command run.
                  if (followingTarget && consumeInput(262656, true) && (currentMap == 3 || cameraTarget > 10)) {
                     // skip: run the remaining script commands at once
                     canUpdate = true;

                     // This loop runs commands until scriptFinished is set, so the whole remaining
                     // script runs within a single frame.
                     while (!scriptFinished) {
                        runAllTracks(levelMap, cameraTarget++);
                     }
                  } else if (!scriptFinished) {
                     runAllTracks(levelMap, cameraTarget++);
                  }

                  // With props[9] equal to 5, the entity's action is set to 1 and the script keeps
                  // running each frame, so the sequence never finishes in this state.
                  if (scriptFinished && activeEntity.props[9] == 5) {
                     activeEntity.setAction(1, -1);
                     runAllTracks(levelMap, cameraTarget++);
                     break;
                  }

                  // Cleanup runs only when the script has finished and canUpdate is set.
                  if (scriptFinished && canUpdate) {
                     if (activeEntity.props[9] == 4) {
                        deathCount = 24;
                        loadCounter = 0;
                        accumulator = 0;
                     }

                     if (followingTarget && autoScroll) {
                        updateCamera();
                     }

                     // The entity is kept in a local variable because activeEntity is cleared
                     // below, before the slots and action are restored.
                     Sprite finished = activeEntity;
                     cameraTarget = -1;
                     setPhase((byte) 0, -1);
                     activeEntity = null;
                     levelMap = null;
                     followingTarget = true;
                     finished.setSlot(2, finished.slotValue);
                     finished.setSlot(3, finished.slotValue);
                     finished.setActive(true);
                     // When props[8] is -1, the sequence ends in a transition and the actor and
                     // flag handling below is skipped.
                     if (finished.props[8] == -1) {
                        transitionTo(finished, -1);
                        break;
                     }

                     if (flyingActor != null) {
                        flyingActor.respawn(true, ((Sprite) flyingActor).direction);
                        if (finished.props[9] != 1) {
                           // Facing is taken from flag bit 1: -1 when it is set, 1 otherwise.
                           flyingActor.facingSign = (flyingActor.flags & 1) != 0 ? -1 : 1;
                           if (Counter.controlMode != 2) {
                              clearInput();
                              flyingActor.moveState = 1;
                              ((Sprite) flyingActor).timer = 0;
                              flyingActor.resetMotion();
                           }

                           cinematic = true;
                           updateCamera();
                           cinematic = false;
                        }
                     }

                     if (finished.props[9] == 2) {
                        loadCounter = 1;
                        deathCount = 10;
                     }

                     if (finished.props[9] != 1 && finished.props[9] != 3) {
                        debugMode = true;
                     }
                  }
               }
               break;
            case 5:
               hintVisible = false;
               if (phaseTimer > 0) {
                  // Confirm cuts the countdown short only when 1..19 ticks remain.
                  if (consumeInput(328192, true) && phaseTimer < 20 && phaseTimer > 0) {
                     phaseTimer = 0;
                  }
               } else if (currentMap == 1) {
                  // Once phaseTimer is zero or below it keeps counting down. The level ends at -40
                  // when hasWeapon is set and at -10 otherwise, or earlier on a 328192 press on
                  // map 1.
                  if (consumeInput(328192, true) || phaseTimer < (hasWeapon ? -40 : -10)) {
                     recordScore();
                     releaseLevel();
                     changeState(20);
                     return;
                  }
               } else if (phaseTimer < (hasWeapon ? -40 : -10)) {
                  changeState(16);
                  return;
               }

               --phaseTimer;
               // Above 20, simulation runs only on ticks where phaseTimer % 5 == 1, that is 26, 21
               // and so on, which gives one frame in five.
               if (phaseTimer > 20 && phaseTimer % 5 == 1) {
                  skipMajorSimulation = 0;
               }
               break;
            case 6:
               // In phase 6, phaseTimer holds the key mask to wait for, not a count.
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
         for (int index = 0; index < entities.size(); ++index) {
            selectedIndex = 0;
            currentIndex = index;
            Sprite entity;
            if ((entity = (Sprite) entities.elementAt(index)) != flyingActor) {
               if (autoScroll) {
                  // With autoScroll, entities more than 100 px behind the camera are despawned,
                  // except the boss and the listed types. Without it, only types 3, 27, 20 and 23
                  // are despawned, and only at 440 px. Nothing is despawned while cinematic is
                  // set.
                  if (!cinematic && entity.posX < cameraX - 100 && entity != bossActor && entity.type != 12 && entity.type != 10 && entity.type != 62 && entity.type != 28 && entity.type != 30 && entity.type != 55 && entity.type != 54) {
                     entity.despawn();
                  }
               } else if (!cinematic && entity.posX < cameraX - 440 && (entity.type == 3 || entity.type == 27 || entity.type == 20 || entity.type == 23)) {
                  entity.despawn();
               }

               // Full update only when flag bit 8 is set and bits 131072 and 536870912 are both
               // clear. Every other entity gets updateInactive.
               if ((entity.flags & 131072) == 0 && (entity.flags & 8) != 0 && (entity.flags & 536870912) == 0) {
                  entity.update();
                  if (autoScroll) {
                     if (entity.type == 1 && entity.speed != 0 || entity.type == 14 || entity.type == 29 && entity.health <= 0 || entity.type == 5 && entity.health <= 0) {
                        // A scrollPeriod of 0 shifts the entity every frame. A period of N shifts
                        // it by pendingX and pendingY on every Nth frame.
                        if (scrollPeriod == 0 || frameTick % scrollPeriod == 0) {
                           entity.posX += pendingX;
                           entity.posY += pendingY;
                           entity.refreshPosition();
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

         // flyingActor is left out of the loop above and updated after all other entities, and
         // only when not auto-scrolling.
         if (!autoScroll && flyingActor != null) {
            flyingActor.update();
         }

         if (effectEntity != null) {
            if (effectEntity.effectTimer > 0) {
               --effectEntity.effectTimer;
               // fpsCounter goes up once per frame, so sparks are spawned every other frame while
               // effectTimer runs.
               if ((fpsCounter & 1) == 0) {
                  effectEntity.emitter.restart();
                  short left = Sprite.bounds[0];
                  short top = Sprite.bounds[1];
                  int width = Sprite.bounds[2] - left;
                  int height = Sprite.bounds[3] - top;
                  // Shifting right by one clears the sign bit, so the remainder stays within
                  // 0..width-1. A zero width or height would throw ArithmeticException at this
                  // point.
                  short sparkX = (short) (left + (random.nextInt() >>> 1) % width);
                  short sparkY = (short) (top + (random.nextInt() >>> 1) % height);
                  effectEntity.spawn(9, 0, 1, 1, sparkX, sparkY).layer = -2;
                  // Java's % keeps the sign of the dividend, so this gives -1, 0 or 1. Only about
                  // a quarter of draws pick sound 5.
                  playSound(random.nextInt() % 2 == 1 ? 5 : 3);
               }
            } else {
               effectEntity = null;
            }
         }
      }

      // The camera stays put during phase 5.
      if (phase != 5) {
         updateCamera();
      }

      advanceState();
      if (skipMajorSimulation == 0) {
         buildDrawList();
         ++frameTick;
         // The vector's capacity is trimmed once every 512 simulated frames.
         if ((frameTick & 511) == 0) {
            entities.trimToSize();
         }
      }
   }
}
