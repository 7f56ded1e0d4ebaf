import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftAMAR
  extends MIDlet
{
  public static GameCanvas gameScreen;
  public static SoundManager soundManager;
  public static GloftAMAR instance = null;
  
  public GloftAMAR() {
    instance = this;
    soundManager = new SoundManager();
  }
  public final void startApp() {
    // startApp runs again after each resume, so the canvas is only created and started on the
    // first call.
    if (gameScreen == null) {
        gameScreen = new GameCanvas();
        gameScreen.startGame();
        // startGame has made the canvas current. Making it current again before that takes
        // effect queues a hide after the show, which would pause the game.
        return;
      }

    Display d = Display.getDisplay(this);
    if (d.getCurrent() != gameScreen) d.setCurrent(gameScreen);
  }
  
  public final void pauseApp() {
    GameCanvas.rememberPlayingSound();
  }
  

  public final void destroyApp(boolean arg0) {

    notifyDestroyed();
  }
}
