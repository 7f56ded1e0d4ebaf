import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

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

   // From now on only the test advances the game.
   public static void stopLoop() throws Exception {
      Game.stopLoop();
   }

   protected void inside(String method) throws Throwable {
      run(getClass(), method);
   }

   // The body runs on MicroEmulator's event thread, where the game's own loop runs, so that the
   // two never run at once.
   private static void run(Class<?> test, String method) throws Exception {
      final Method body = midlet.getClass().getClassLoader().loadClass(test.getName()).getMethod(method);
      final Throwable[] failure = new Throwable[1];
      final boolean[] done = new boolean[1];
      Display.getDisplay(midlet).callSerially(new Runnable() {
         public void run() {
            try {
               body.invoke(null);
            } catch (InvocationTargetException e) {
               failure[0] = e.getCause();
            } catch (Throwable e) {
               failure[0] = e;
            }
            synchronized (done) {
               done[0] = true;
               done.notifyAll();
            }
         }
      });
      synchronized (done) {
         while (!done[0]) {
            done.wait();
         }
      }
      if (failure[0] instanceof Error) {
         throw (Error) failure[0];
      }
      if (failure[0] != null) {
         throw (Exception) failure[0];
      }
   }
}
