import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

/** Runs inside the MIDlet's class loader: frames, keys and the painted screen of the game. */
public final class Game {
   // keyCodes of MicroEmulator's device
   public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

   static void stopLoop() throws Exception {
      GameCanvas.paused = true;
      Thread.sleep(300);
   }

   public static Object call(String name, Object... args) throws Exception {
      for (Method m : GameCanvas.class.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
            m.setAccessible(true);
            return m.invoke(null, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   // One tick of the game, then a paint; returns the painted 220x176 pixels. A restart clears
   // paused, which would let the game's own loop run after the test.
   public static int[] frame() throws Exception {
      call("updateScreen");
      GameCanvas.paused = true;
      return paint();
   }

   public static int[] frames(int n) throws Exception {
      int[] screen = null;
      for (int i = 0; i < n; i++) {
         screen = frame();
      }
      return screen;
   }

   public static int[] paint() {
      Image image = Image.createImage(220, 176);
      GloftAMAR.gameScreen.paint(image.getGraphics());
      int[] pixels = new int[220 * 176];
      image.getRGB(pixels, 0, 220, 0, 0, 220, 176);
      return pixels;
   }

   // Pressed for one frame, released on the next.
   public static void press(int keyCode) throws Exception {
      GloftAMAR.gameScreen.keyPressed(keyCode);
      frame();
      GloftAMAR.gameScreen.keyReleased(keyCode);
      frame();
   }

   // From the logo to the main menu as a player gets there: skip the text, no sound, any key.
   public static void toMainMenu() throws Exception {
      if (GameCanvas.screenId == 0) {
         frames(70);
         press(FIRE);
         press(RIGHT_SOFT);
         press(FIRE);
      }
      call("changeState", 5);
      frame();
   }

   // The main menu's action: 0 Continue (listed with a save), 1 New game, 2 More games,
   // 3 Options, 4 Help, 5 Records, 6 About, 7 Exit.
   public static void choose(int action) throws Exception {
      toMainMenu();
      int cursor = GameCanvas.saveRecord[2] != 0 ? action : action - 1;
      while (GameCanvas.cursor != cursor) {
         press(DOWN);
      }
      press(FIRE);
   }

   // Briefs level n as the campaign does, loads it (screen 19) and returns once it is played (14)
   // and the fade has opened.
   public static void playLevel(int n) throws Exception {
      toMainMenu();
      if (GameCanvas.sprites != null) {
         call("unloadLevel");
      }
      GameCanvas.menuIndex2 = n;
      call("changeState", 21);
      press(FIRE);
      untilPlayed();
   }

   // Frames until the loaded level is played (14) and the fade has opened.
   public static void untilPlayed() throws Exception {
      for (int i = 0; i < 300 && (GameCanvas.screenId != 14 || GameCanvas.fadeLevel > 0); i++) {
         frame();
      }
   }

   // Holds a key down for n frames.
   public static void hold(int keyCode, int n) throws Exception {
      GloftAMAR.gameScreen.keyPressed(keyCode);
      frames(n);
      GloftAMAR.gameScreen.keyReleased(keyCode);
      frame();
   }

   // Flies the ship as a player does, for n frames or until the try ends (won: screen 20, lost:
   // phase 5): off the ground, then level with the nearest enemy ahead in view, offset px under it
   // (12 keeps clear of its shots), with the spread shots at the boss; with crash, into the shots.
   public static void fly(int n, int offset, boolean crash) throws Exception {
      for (int f = 0; f < n && GameCanvas.screenId == 14 && GameCanvas.phase != 5; f++) {
         Hero hero = GameCanvas.hero;
         Sprite target = null;
         for (int i = 0; i < GameCanvas.entities.size(); i++) {
            Sprite s = (Sprite) GameCanvas.entities.elementAt(i);
            if ((s.id == Sprite.FLYER || s.id == Sprite.BOSS || crash && s.id == Sprite.SHOT) && s.health >= 0 && s.x > hero.x && s.x < GameCanvas.cameraX + 220
                  && (target == null || s.x < target.x)) {
               target = s;
            }
         }
         int key = hero.posture == 0 ? UP : target == null ? 0 : target.y + offset < hero.y - 2 ? UP : target.y + offset > hero.y + 2 ? DOWN
               : target.id == Sprite.BOSS && f % 8 == 0 ? FIRE : 0;
         if (key != 0) {
            GloftAMAR.gameScreen.keyPressed(key);
         }
         frame();
         if (key != 0) {
            GloftAMAR.gameScreen.keyReleased(key);
         }
      }
   }

   public static int countKind(int kind) {
      int n = 0;
      for (int i = 0; i < GameCanvas.entities.size(); i++) {
         n += ((Sprite) GameCanvas.entities.elementAt(i)).id == kind ? 1 : 0;
      }
      return n;
   }

   public static int pixel(int[] screen, int x, int y) {
      return screen[y * 220 + x] & 0xFFFFFF;
   }
}
