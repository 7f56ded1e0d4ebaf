import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;

/**
 * Starts GloftAMAR in MicroEmulator's headless host, a fresh MIDlet for each test class. The
 * game's classes live in the MIDlet's own class loader, so each test body is a static method that
 * inside() runs from the copy of the test class loaded there; Game drives the frames.
 */
public abstract class GameTestBase {
   static MIDlet midlet;

   @BeforeClass
   public static void startMidlet() throws Exception {
      System.setProperty("java.awt.headless", "true");
      org.microemu.app.Headless.main(new String[] {"--logCallLocation", "false", "--quiet", "--propertiesjad", "src/main/jad/GloftAMAR.jad",
            "--resizableDevice", "220", "176", "GloftAMAR"});
      long end = System.currentTimeMillis() + 10000;
      do {
         Thread.sleep(20);
         midlet = MIDletBridge.getCurrentMIDlet();
      } while ((midlet == null || !(Display.getDisplay(midlet).getCurrent() instanceof Canvas)) && System.currentTimeMillis() < end);
      run(GameTestBase.class, "stopLoop");
   }

   @AfterClass
   public static void stopMidlet() throws Exception {
      run(GameTestBase.class, "stopLoop");
   }

   // From now on only the test advances the game.
   public static void stopLoop() throws Exception {
      Game.stopLoop();
   }

   protected void inside(String method) throws Throwable {
      run(getClass(), method);
   }

   private static void run(Class<?> test, String method) throws Exception {
      Class<?> inner = midlet.getClass().getClassLoader().loadClass(test.getName());
      try {
         inner.getMethod(method).invoke(null);
      } catch (InvocationTargetException e) {
         if (e.getCause() instanceof Error) {
            throw (Error) e.getCause();
         }
         throw (Exception) e.getCause();
      }
   }
}
