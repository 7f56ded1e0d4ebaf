/*
 * Decodes palette-indexed, run-length packed sprite frames from a stream into RGB images. load
 * reads the type, palettes and packed data, then the frame sizes and per-frame offsets, and
 * selects palette 0; setPalette builds the run tables that decodeFrame copies from. drawFrame
 * needs prepareFrame to have run first: with size 0 it builds every image of a palette at once,
 * otherwise it sets up a ring of slots so drawFrame decodes on demand and drops older images.
 * pixels, width and height are static, so every sheet shares them and each result must be used
 * before the next decode.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
  public int[][] frames;
  public int currentFrame = -1;
  
  public int[][][] rawFrames;
  
  /**
   * One array of 32-bit ARGB colours per palette, indexed by the colour bits of the packed data.
   */
  public int[][] colorsList;
  
  public int colorsBytes;
  
  public int colorMask;
  
  public int[] framesList;
  
  public int framesNo;
  public byte[] data;
  public Image[] framesImages;
  public int[] freeFramePtrs;
  public int ptr;
  public int sizeCache;
  public byte[] frameData;
  private static int[] pixels;
  public static int width;
  public static int height;
  public int type;
  private static int[] currentImg = new int[2048];
  public int w1;
  public int h1;
  
  public final void load(DataInputStream s)
  {
    try
    {
      type = s.readInt();
      readColorIndexes(s);
      // Type bit 0x80000 means a width and height byte pair per frame follows; without it
      // frameData stays null.
      if ((type & 0x80000) != 0) {
        framesNo = s.readUnsignedShort();
        frameData = new byte[framesNo * 2];
        s.readFully(frameData);
      }
      

      framesList = new int[framesNo];
      int offset = 0;
      for (int i = 0; i < framesNo; i++) {
        framesList[i] = offset;
        
        // Type bit 0x400 is tile mode, where every frame is w1 by h1 and each data byte is one
        // palette index.
        if ((type & 0x400) != 0) {
          // frames of equal size take one tile each
          offset += GameCanvas.tileSize * GameCanvas.tileSize;
        }
        else if (0 == (type & 0x200000)) {
          offset += s.read();
        }
        else {
          offset += s.readShort();
        }
      }
      setPalette(0);
    }
    catch (Exception e) {}
    System.gc();
  }
  
  private void readColorIndexes(DataInputStream s)
  {
    try
    {
      if ((type & 0x400) != 0) {
        w1 = (s.read() & 0xFF);
        h1 = (s.read() & 0xFF);
        framesNo = (s.readShort() & 0xFFFF);

      }
      else
      {
        colorsBytes = (s.read() & 0xFF);
        // Keeps the low colorsBytes bits, e.g. colorsBytes 4 gives mask 15.
        colorMask = (255 >> 8 - colorsBytes);
      }
      

      dataSize = s.readInt();

      colorsList = new int[s.read() & 0xFF][];
      int i = 0;
      int j = 0;
      int colorsNo = s.read() & 0xFF;
      for (i = 0; i < colorsList.length; i++) {
        colorsList[i] = new int[colorsNo];
        for (j = 0; j < colorsNo; j++)
        {
          int c = s.readUnsignedShort();
          // widen each 4-bit ARGB channel to 8 bits
          colorsList[i][j] = ((c & 0xF000) >>> 12) * 0x11000000 & 0xFF000000 | ((c & 0xF00) >>> 8) * 0x110000 & 0xFF0000 | ((c & 0xF0) >>> 4) * 0x1100 & 0xFF00 | (c & 0xF) * 0x11;
        }
      }
      

      rawFrames = new int[colorsList.length][][];
      



      data = new byte[dataSize];
      s.readFully(data);
    } catch (Exception e) {}
    System.gc();
  }
  
  public int dataSize;
  /**
   * Selects a palette; returns false when it is out of range or already current. Each colour gets
   * a table of (255 >> colorsBytes) + 1 copies of itself, the longest run one data byte can
   * encode, so decodeFrame fills a run with one arraycopy.
   */
  public final boolean setPalette(int frame)
  {
    if ((frame >= colorsList.length) || (currentFrame == frame)) { return false;
    }
    currentFrame = frame;
    int j; if (rawFrames[frame] == null) {
      rawFrames[frame] = new int[colorsList[frame].length][];
      for (int i = 0; i < rawFrames[frame].length; i++) {
        rawFrames[frame][i] = new int[(255 >> colorsBytes) + 1];
        for (j = 0; j <= 255 >> colorsBytes; j++) {
          rawFrames[frame][i][j] = colorsList[frame][i];
        }
      }
    }
    frames = rawFrames[frame];
    return true;
  }
  


  public final void prepareFrame(int paletteIndex, int size)
  {
    if (paletteIndex > colorsList.length - 1) return;
    if (framesImages == null) {
      framesImages = new Image[colorsList.length * framesNo];
    }
    // The first image of the palette being null means that palette has not been prepared;
    // currentFrame is reset so setPalette does not skip the switch.
    if (framesImages[(paletteIndex * framesNo)] == null) {
      currentFrame = -1;
      setPalette(paletteIndex);
      
      if (size == 0) {
        for (int i = 0; i < framesNo; i++) {
          loadFrameSize(i);
          if ((width > 0) && (height > 0)) {
            decodeFrame(i, width * height);
            framesImages[(paletteIndex * framesNo + i)] = Image.createRGBImage(pixels, width, height, true);
          }
        }
      } else if (freeFramePtrs == null) {
        sizeCache = size;
        freeFramePtrs = new int[size];
      }
    }
  }
  
  private void freeCache() {
    if (framesImages != null) {
      for (int i = 0; i < framesImages.length; i++) {
        framesImages[i] = null;
      }
      framesImages = null;
    }
    freeFramePtrs = null;
  }
  
  public final void release()
  {
    data = null;
    framesList = null;
    colorsList = null;
    currentFrame = -1;
    rawFrames = null;
    frames = null;
    freeCache();
    frameData = null;
  }
  
  private void loadFrameSize(int i)
  {
    if ((type & 0x400) != 0) {
      width = w1;
      height = h1;
      return;
    }
    
    int fd = i * 2;
    width = (frameData[fd] & 0xFF);
    height = (frameData[(fd + 1)] & 0xFF);
  }
  
  /**
   * Reads the stored width byte, so it depends on frameData, which load fills only under type bit
   * 0x80000.
   */
  public final int getFrameWidth(int i)
  {
    return frameData[(i * 2)] & 0xFF;
  }
  
  /**
   * Fills pixels, reusing the shared 2048-int buffer when the frame fits and allocating otherwise.
   */
  private void decodeFrame(int idx, int frameSize)
  {
    int doffset = 0;
    
    if (frameSize > 2048) {
      pixels = new int[frameSize];
    } else {
      pixels = currentImg;
    }
    int[] p = colorsList[currentFrame];
    int psize = 0;
    int pal = 0;
    int offset = 0;
    int[] cm = null;
    
    offset = framesList[idx];
    


    // the bits above the color index hold the run length minus one
    while (doffset < frameSize) {
      if (0 != (type & 0x400)) {
        int child = data[(offset++)] & 0xFF;
        pixels[(doffset++)] = p[child];
      }
      else {
        // Example with colorsBytes 4: byte 0x05 is one pixel of colour 5, while byte 0x35 has
        // upper bits 3 and is a run of 4 pixels of colour 5.
        if ((pal = (data[offset] & 0xFF) >> colorsBytes) == 0) {
          int child = data[(offset++)];
          
          pixels[(doffset++)] = p[(child & colorMask)]; continue;
        }
        psize = ++pal;
        pal = data[(offset++)];
        
        pal &= colorMask;
        

        cm = frames[pal];
        
        System.arraycopy(cm, 0, pixels, doffset, psize);
        doffset += psize;
      }
    }
  }
  
  public final void drawFrame(Graphics g, int idx, int x, int y, int transform)
  {
    if ((idx >= framesNo) || (currentFrame < 0)) { return;
    }
    loadFrameSize(idx);
    if ((width <= 0) || (height <= 0)) return;
    // Images are stored per palette: with framesNo 10, palette 2 and frame 3, fidx is 23.
    int fidx = idx + framesNo * currentFrame;
    if (framesImages[fidx] == null) {
      // The slot being reused names the image it drops in its upper 16 bits; storing 23 << 16 plus
      // 256 gives 1507584, and 1507584 >> 16 is 23 again.
      if (freeFramePtrs[ptr] >= 0)
        framesImages[(freeFramePtrs[ptr] >> 16)] = null;
      freeFramePtrs[ptr] = (fidx << 16);
      freeFramePtrs[ptr] += 256;
      ptr = ((ptr + 1) % sizeCache);
      
      decodeFrame(fidx % framesNo, width * height);
      framesImages[fidx] = Image.createRGBImage(pixels, width, height, true);
    }
    

    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the top-left corner.
    g.drawRegion(framesImages[fidx], 0, 0, width, height, transform, x, y, 20);
    pixels = null;
  }
  
  public final void copyFrame(int[] buf, int idx, int bx, int by, int width2)
  {
    if ((idx >= framesNo) || (currentFrame < 0)) { return;
    }
    loadFrameSize(idx);
    if ((width <= 0) || (height <= 0)) return;
    decodeFrame(idx, width * height);
    int imgOffset = 0;
    

    // Rows are written into buf with stride width2, starting at column bx and row by.
    int offset = bx + by * width2;
    for (int i = 0; i < height; i++) {
      System.arraycopy(pixels, imgOffset, buf, offset, width);
      imgOffset += width;
      offset += width2;
    }
    pixels = null;
  }
}
