import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager
  extends Thread
  implements PlayerListener
{
  public static byte[][] soundBufList;
  public static Player[] soundPlayerList;
  public ByteArrayInputStream soundStream = null;
  public final void loadSounds(byte[][] soundBufs)
  {
    try
    {
      // Slots follow m_soundCount, not soundBufs.length. A short array throws, which ends loading
      // early, but the player thread still starts.
      soundPlayerList = new Player[m_soundCount];
      soundBufList = soundBufs;
      for (int i = 0; i < m_soundCount; i++) {
        soundStream = new ByteArrayInputStream(soundBufList[i]);
        int idx = -1;
        // the first byte of the data tells the format
        for (int j = 0; j < m_midiHeader.length; j++) {
          // A new stream's mark is offset 0, so each reset rewinds and every header byte is tested
          // against the first byte.
          soundStream.reset();
          int ch = soundStream.read();
          if (ch == m_midiHeader[j]) {
            idx = j;
            break;
          }
        }
        // A buffer whose first byte matches no header keeps a null player, and play() then queues
        // nothing for it.
        if (idx != -1) {
          soundStream.reset();
          soundPlayerList[i] = Manager.createPlayer(soundStream, m_midiLabel[idx]);
        }
      }
      if (soundStream != null) {
        soundStream.close();
      }
      soundStream = null;
    } catch (Exception e) {}
    System.gc();
    
    start();
  }
  

  /** Sound waiting to be started by the player thread, or -1. */
  public static int currentIndex = -1;
  
  public static int m_soundCount = 13;
  
  public static int m_playingSound = -1;
  public static byte[] m_midiHeader = { 77, 82, 35, 73 };
  public static String[] m_midiLabel = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mp3" };
  public static boolean isRunning = false;
  
  public Player m_midiPlayer = null;
  
  /**
   * Only records the request; the thread started in loadSounds realizes, prefetches and starts the
   * player.
   */
  public final void play(int idx)
  {
    try
    {
      stopCurrent();
      if (soundPlayerList[idx] == null)
      {
        System.out.println("s_soundss_soundss_sounds Is NULL .....");
        return;
      }
      System.out.println("NO PROBLEM NO PROBLEMNO PROBLEMs_sounds");
      synchronized (this) {
        currentIndex = idx;
        m_playingSound = currentIndex;
      }
      return;
    } catch (Exception re) {}
  }
  
  public final synchronized void playerUpdate(Player player, String event, Object eventData)
  {
    if (((event == PlayerListener.END_OF_MEDIA) || 
      (event == PlayerListener.STOPPED)) && player == m_midiPlayer)
    {

      // Clearing the index when the last started player ends or stops leaves stopCurrent nothing
      // to stop. A late event from an earlier sound's player leaves the new sound's index alone.
      m_playingSound = -1;
    }
  }
  
  public final void reloadSound(int sndIndex)
  {
    try
    {
      soundStream = new ByteArrayInputStream(soundBufList[sndIndex]);
      soundStream.reset();
      // The first byte of the data tells the format, as in loadSounds.
      int idx = 0;
      while (m_midiHeader[idx] != soundBufList[sndIndex][0]) idx++;
      if (soundPlayerList[sndIndex] != null) soundPlayerList[sndIndex].close();
      soundPlayerList[sndIndex] = null;
      
      soundPlayerList[sndIndex] = Manager.createPlayer(soundStream, m_midiLabel[idx]);
      if (soundStream != null) {
        soundStream.close();
      }
      soundStream = null;
    } catch (Exception e) {}
    System.out.println("sound_reLoadsound_reLoadsound_reLoad:::" + sndIndex);
  }
  

  public static void stopIfPlaying()
  {
    try
    {
      if (m_playingSound == -1) { return;
      }
      if (soundPlayerList[m_playingSound] == null) return;
      // A player in any other state than STARTED is left alone.
      if (Player.STARTED == soundPlayerList[m_playingSound].getState()) {
        soundPlayerList[m_playingSound].stop();
      }
      m_playingSound = -1;
    }
    catch (Exception re) {}
  }
  
  public static void stopCurrent()
  {
    if (m_playingSound == -1) return;
    if (soundPlayerList[m_playingSound] == null) return;
    try {
      if (Player.STARTED == soundPlayerList[m_playingSound].getState()) {
        soundPlayerList[m_playingSound].stop();
      }
      m_playingSound = -1;
    }
    catch (Exception re) {}
  }
  
  public final void run()
  {
    isRunning = true;
    while (isRunning) {
      try {
        // currentIndex is cleared before the player starts, so a request made meanwhile is handled
        // on the next pass; reading and clearing it is one step for play and for player events.
        if (currentIndex != -1) {
          synchronized (this) {
            m_playingSound = currentIndex;
            currentIndex = -1;
            m_midiPlayer = soundPlayerList[m_playingSound];
          }
          if (m_midiPlayer != null) {
            m_midiPlayer.realize();
            m_midiPlayer.prefetch();
            m_midiPlayer.addPlayerListener(this);
            m_midiPlayer.start();
          }
        }
        else {
          try {
            Thread.sleep(1L);
          } catch (Exception re) {}
        }
      } catch (Exception e) {}
    }
  }
}
