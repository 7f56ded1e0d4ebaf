import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Level and UI assets live in static fields, so loading a level overwrites the previous one's data
 * and every method here works on that shared state.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    /**
     * Bits of flags pick the sheets: 2 loads the title sheet, 4 the menu sheet and 8 the star
     * sheet. A sheet that is already loaded is kept.
     */
    public static void loadUiLayers(int flags)
    {
        // The early return needs all three sheets present. With only some loaded, each block below
        // still checks its own field, so loaded sheets are not read twice.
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
                // Raw pixel data is dropped once frame 0 is prepared, so only the prepared frame
                // stays in memory.
                headerSprite.pixelData = null;
                in.close();
            }
            if(menuLayer == null && (flags & 4) != 0)
            {
                in = new DataInputStream(openResource("/menu.gli"));
                menuLayer = new SpriteSheet();
                menuLayer.load(in);
                menuLayer.prepareFrame(0, 0);
                menuLayer.prepareFrame(1, 0);
                menuLayer.pixelData = null;
                in.close();
            }
            if(pauseMenu == null && (flags & 8) != 0)
            {
                in = new DataInputStream(openResource("/star.gli"));
                pauseMenu = new SpriteSheet();
                pauseMenu.load(in);
                pauseMenu.prepareFrame(0, 0);
                pauseMenu.pixelData = null;
                in.close();
            }
        }
        catch(Exception ex) { }
    }

    /**
     * Uses the same flag bits as loadUiLayers, so a sheet released here can be reloaded with the
     * same value.
     */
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
        String version = ((MIDlet)GloftAMAR.instance).getAppProperty("MIDlet-Version");
        if(version == null)
            return;
        // The scan starts at the offset held in enemyY[41] and runs until the first -1 byte. Only
        // the first 23,49,23 match is patched.
        int start = enemyY[41];
        int i = start;
        for(; graphicsData[i] != -1; i++)
            if(graphicsData[i] == 23 && graphicsData[i + 1] == 49 && graphicsData[i + 2] == 23)
            {
                // The digits are read from characters 0, 2 and 4, so the version must have at
                // least five characters or charAt throws. For "1.2.3" the bytes become 27, 28 and
                // 29.
                graphicsData[i] = (byte)(25 + 1 + (version.charAt(0) - 48));
                graphicsData[i + 2] = (byte)(25 + 1 + (version.charAt(2) - 48));
                graphicsData[i + 4] = (byte)(25 + 1 + (version.charAt(4) - 48));
                return;
            }

    }

    /**
     * Redraws a 14-pixel band in palette 1 over menu rows that are 22 pixels tall. The clip is
     * always reset to the full 220x176 screen on exit.
     */
    private static void drawScrollingMenu(Graphics g, int spread, boolean force)
    {
        if(force)
        {
            // The band starts at spread - 3. For spread 20: idx 0, frac 17, base 0, so the band
            // covers y 17..30.
            int idx = (spread - 3) / 22;
            int frac = (spread - 3) % 22;
            int base = idx * 22;
            g.setClip(0, base + frac, 220, 14);
            menuLayer.setPalette(1);
            menuLayer.drawFrame(g, 0, 0, base, 0);
            int space = 22 - frac;
            // When the band crosses into the next 22-pixel row, that row is drawn too, clipped to
            // the rest of the band. For frac 17: space 5, and the second clip covers y 22..30.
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
            // Palette 0 is set again because drawScrollingMenu leaves the sheet on palette 1.
            menuLayer.setPalette(0);
            // Eight rows of 22 pixels fill the full 176-pixel height.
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
            // Each line is one pixel longer than the one before it, so the 13 lines draw a
            // triangle where the bright and dark parts of the bar meet.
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
        // Covers y 57..118, and the two lines redraw its top and bottom edges.
        g.fillRect(0, 57, 220, 62);
        g.setColor(11636740);
        g.drawLine(0, 57, 220, 57);
        g.drawLine(0, 118, 220, 118);
    }

    /**
     * Reuses the two sheets if they already exist and releases their frames first. Any exception
     * leaves them as far as loading got.
     */
    private static void loadMenuLayers()
    {
        try
        {
            if(buttonArray != null)
            {
                buttonArray[0].release();
                buttonArray[1].release();
                System.gc();
            } else
            {
                buttonArray = new SpriteSheet[2];
                buttonArray[0] = new SpriteSheet();
                buttonArray[1] = new SpriteSheet();
            }
            DataInputStream dataInputStream = new DataInputStream(openResource("/f"));
            // Both sheets come one after the other from the same stream, so this read order must
            // match the resource.
            buttonArray[0].load(dataInputStream);
            buttonArray[1].load(dataInputStream);
            dataInputStream.close();
            buttonArray[0].prepareFrame(0, 30);
            buttonArray[1].prepareFrame(0, 30);
        }
        catch(Exception ex)
        {
            return;
        }
    }

    /**
     * If pendingArg holds a result, it is consumed and reset to -1, and true comes back only when
     * it was 0. Otherwise token is recorded as the active menu and false comes back.
     */
    private static boolean updateKeyRepeat(int token)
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
            // Stage 0 frees the back buffer to make room for level data. It is only created again
            // once image loading ends, at stage 60.
            if(GameCanvas.loadProgress < 1)
            {
                GameCanvas.backBuffer = null;
                GameCanvas.backGraphics = null;
                System.gc();
                GameCanvas.loadProgress = 1;
            } else
            if(GameCanvas.loadProgress < 8)
            {
                // Stages 1..7 read nothing and only add one step each.
                GameCanvas.loadProgress++;
            } else
            {
                if(GameCanvas.loadProgress < 10)
                {
                    GameCanvas.resourceStream = openResource("/m");
                    GameCanvas.dataReader = new DataInputStream(GameCanvas.resourceStream);
                    do
                    {
                        // Walks the records of /m, skipping each one by its size, until the id
                        // matches this level's entry in levelIds.
                        int id = readValue(GameCanvas.dataReader, 0) & 0xff;
                        int size = readValue(GameCanvas.dataReader, 1) & 0xffff;
                        if(id == GameCanvas.levelIds[level])
                        {
                            GameCanvas.loadProgress = 10;
                            break;
                        }
                        GameCanvas.dataReader.skip(size);
                    } while(true);
                } else
                if(GameCanvas.loadProgress < 12)
                {
                    GameCanvas.bgOffsetX = readValue(GameCanvas.dataReader, 2);
                    GameCanvas.bgOffsetY = readValue(GameCanvas.dataReader, 2);
                    GameCanvas.mapCols = readValue(GameCanvas.dataReader, 1);
                    GameCanvas.gameTick = readValue(GameCanvas.dataReader, 1);
                    GameCanvas.frameCols = readValue(GameCanvas.dataReader, 1);
                    int storedTileSize = readValue(GameCanvas.dataReader, 1);
                    // Both stored bytes are read to keep the stream position. The tile size
                    // actually used comes from the level number.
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
                    int mapSize = GameCanvas.mapCols * GameCanvas.gameTick;
                    int frameSize = GameCanvas.frameCols * GameCanvas.gameTick;
                    // Stages 12 and 15 read nothing. The order 13, 14, 16, 17, 18 follows the
                    // layout of the level record.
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
                        // One mask byte covers two tiles and one input byte covers four, rounding
                        // up. For mapSize 7 that is 4 bytes; for frameSize 10 it is 3.
                        GameCanvas.maskTiles = readBytes(GameCanvas.dataReader, (mapSize >> 1) + mapSize % 2);
                        GameCanvas.inputBuffer = readBytes(GameCanvas.dataReader, (frameSize >> 2) + (frameSize % 4 != 0 ? 1 : 0));
                    }
                    if(GameCanvas.loadProgress == 18)
                    {
                        readValue(GameCanvas.dataReader, 0);
                        GameCanvas.tileData = readBytes(GameCanvas.dataReader, mapSize);
                        GameCanvas.cameraY2 = GameCanvas.mapCols * GameCanvas.tileSize;
                        GameCanvas.frameCount = GameCanvas.gameTick * GameCanvas.tileSize;
                        // Shift binds more loosely than minus, so this is (frameCount - 155) >> 1.
                        // For gameTick 30 and tileSize 8: (240 - 155) >> 1 = 42.
                        GameCanvas.ammo = (short)(GameCanvas.frameCount - 155 >> 1);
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
                        // The stored value is a length in bytes, and each entry is a two-byte
                        // short.
                        int count = readValue(GameCanvas.dataReader, 1) >> 1;
                        GameCanvas.imageIndexMaps[i] = new short[count];
                        for(int j = 0; j < count; j++)
                            GameCanvas.imageIndexMaps[i][j] = GameCanvas.dataReader.readShort();

                    }

                    // The /m stream is closed here. Later stages open their own streams.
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
                    // Only even stages 22, 24 and 26 build layers 0, 1 and 2. The odd stages in
                    // between do nothing but count.
                    if(GameCanvas.loadProgress % 2 == 0)
                    {
                        int layer = (GameCanvas.loadProgress - 21) / 2;
                        if(layer >= 0 && layer < 3)
                        {
                            int width = 8 * GameCanvas.tileSize;
                            // Precedence makes this (7 + count) >> 3, the row count rounded up.
                            // For 20 tiles at size 8 the image is 64x24.
                            int height = GameCanvas.tileSize * (7 + GameCanvas.imageIndexMaps[layer].length >> 3);
                            int pixels[] = new int[width * height];
                            DataInputStream in = new DataInputStream(openResource(GameCanvas.imagePaths[layer]));
                            SpriteSheet sheet = new SpriteSheet();
                            sheet.load(in);
                            sheet.setPalette(GameCanvas.paletteIndices[layer]);
                            in.close();
                            int x = 0;
                            int y = 0;
                            // Tiles go left to right, eight per row, in the order of the index
                            // map.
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
                            // The index map is dropped once its image is built. A later level
                            // reads a new one at stages 19..20.
                            GameCanvas.imageIndexMaps[layer] = null;
                            System.gc();
                        }
                    }
                    GameCanvas.loadProgress++;
                } else
                if(GameCanvas.loadProgress < 30)
                {
                    // The screen width is rounded up to whole tiles, then one more tile is added.
                    // At size 8: 28 * 8 + 8 = 232. At size 10: 230 + 10 = 240.
                    GameCanvas.cameraY3 = (220 + GameCanvas.tileSize - 1) / GameCanvas.tileSize * GameCanvas.tileSize + GameCanvas.tileSize;
                    GameCanvas.cursorY = (155 + GameCanvas.tileSize - 1) / GameCanvas.tileSize * GameCanvas.tileSize + GameCanvas.tileSize;
                    System.gc();
                    // The result is negative when the map is narrower than 220 pixels, or for
                    // maxCamY shorter than 155.
                    GameCanvas.maxCamX = (short)(GameCanvas.mapCols * GameCanvas.tileSize - 220);
                    GameCanvas.maxCamY = (short)(GameCanvas.gameTick * GameCanvas.tileSize - 155);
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
                    // The arrays are only made when null, so the count read on the first load
                    // fixes their size for later levels.
                    if(GameCanvas.imageBank == null)
                        GameCanvas.imageBank = new Image[count];
                    if(GameCanvas.screens == null)
                        GameCanvas.screens = new SpriteSheet[count];
                    GameCanvas.loadProgress = 36;
                } else
                if(GameCanvas.loadProgress < 60)
                {
                    GameCanvas.loadCounter++;
                    // Progress moves from 36 toward 59 as entries are loaded, and is capped at 59.
                    // With 12 slots and 6 entries: 36 + 144 / 12 = 48.
                    GameCanvas.loadProgress = 36 + (24 * GameCanvas.loadCounter) / GameCanvas.imageBank.length;
                    GameCanvas.loadProgress = GameCanvas.loadProgress <= 59 ? GameCanvas.loadProgress : 59;
                    // A false result, whether from the 255 terminator or an exception, ends this
                    // stage.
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
                    // The Sprite tables are only made when vertexData is null, so their size comes
                    // from the first load.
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
                    // Progress stays at 61 for the whole stage and jumps to 93 only when
                    // loadActorEntry returns false.
                    GameCanvas.loadCounter++;
                    if(!loadActorEntry(GameCanvas.bgOffsetY, GameCanvas.dataReader))
                    {
                        GameCanvas.loadCounter = 0;
                        GameCanvas.loadProgress = 93;
                    }
                } else
                if(GameCanvas.loadProgress < 94)
                {
                    // This reads on from the same /b stream, right after the geometry entries.
                    int count = readValue(GameCanvas.dataReader, 1);
                    for(int i = 0; i < count; i++)
                    {
                        System.gc();
                        int length = readValue(GameCanvas.dataReader, 3);
                        Sprite actor = readActor(-1, GameCanvas.dataReader, length);
                        short kind = actor.kind;
                        // Level ids of 100 and up pick special actors by flag 0x4000 and never set
                        // focusSprite. Other levels use flag 0x2000. A later match replaces an
                        // earlier one.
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
                        // Kinds 14 and 24 are picked whatever their flags are.
                        if(kind == 14)
                            GameCanvas.cursorSprite = actor;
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
                        // Unlike the /m scan, this id is not masked with 0xff before the compare.
                        int id = readValue(GameCanvas.dataReader, 0);
                        int size = readValue(GameCanvas.dataReader, 1);
                        if(id != GameCanvas.levelIds[level])
                            GameCanvas.dataReader.skip(size);
                        else
                        {
                            int count = readValue(GameCanvas.dataReader, 1);
                            GameCanvas.spriteTable = new Sprite[count];
                            for(int i = 0; i < count; i++)
                            {
                                int length = readValue(GameCanvas.dataReader, 3);
                                // Actors here get their table index as actorId. Those read at
                                // stage 93 get -1.
                                GameCanvas.spriteTable[i] = readActor(i, GameCanvas.dataReader, length);
                            }

                            break;
                        }
                    } while(true);
                    System.gc();
                    GameCanvas.loadProgress = 95;
                } else
                if(GameCanvas.loadProgress < 98)
                {
                    // The /a stream opened at stage 94 is still open here and is closed at the end
                    // of stage 98.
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
                            // A byte length, halved to give a count of shorts.
                            int length = readValue(GameCanvas.dataReader, 4) >> 1;
                            GameCanvas.animationFrames[i][j] = new short[length];
                            for(int k = 0; k < length; k++)
                                GameCanvas.animationFrames[i][j][k] = GameCanvas.dataReader.readShort();

                        }

                    }

                    GameCanvas.fadeLevel2 = readValue(GameCanvas.dataReader, 3);
                    if(GameCanvas.dataReader != null)
                        GameCanvas.dataReader.close();
                    GameCanvas.dataReader = null;
                    GameCanvas.resourceStream = null;
                    GameCanvas.loadProgress = 99;
                } else
                {
                    initLevel();
                    // Level number levelCount plays sound 7. Any other level plays the sound
                    // chosen by menuIndex2.
                    if(level == GameCanvas.levelCount)
                        playSound(7);
                    else
                        playSound(GameCanvas.levelSoundIds[GameCanvas.menuIndex2]);
                    // The state is saved first and then read back, so the level starts from what
                    // was just saved.
                    saveState(-1);
                    restoreState();
                    GameCanvas.loadProgress = 100;
                }
            }
        }
        catch(Exception ex) { }
        // An exception is swallowed and loadProgress is left as it was, so the same stage runs
        // again on the next call. The short sleep between steps lets other threads run.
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

    /**
     * Reads one /i entry. It returns false on the 255 terminator or on any exception, and true
     * otherwise.
     */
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
            // Only entries whose bit is set in mask are built. Java shifts int values mod 32, so
            // index 32 tests the same bit as index 0.
            if((1 << index & mask) != 0)
            {
                if(type == 1)
                {
                    int centered = 5;
                    screens[index] = new SpriteSheet();
                    screens[index].load(input);
                    // Index 3 prepares frame 0 with 20 instead of 5.
                    if(index == 3)
                        centered = 20;
                    // Bit menuIndex2 of menuTop picks palette 1 or 0 for screen 12.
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
                    input.read(imageData);
                    imageBank[index] = Image.createImage(imageData, 0, imageData.length);
                    System.gc();
                }
            } else
            {
                // Skipped entries also clear both slots, so assets kept from an earlier level are
                // dropped.
                input.skip(size);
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

    /**
     * Reads one /b geometry entry, keeping the same terminator and mask rules as loadImageEntry.
     */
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
                // Offsets add up, and slot 0 stays 0. Stored counts 2 and 3 give 0, 8, 20, and the
                // last offset is the length of triangleData.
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
                // With a zero count, extraData for this index is left unchanged.
                if((extra = readValue(input, 3) * 4) > 0)
                    Sprite.extraData[index] = readBytes(input, extra);
                System.gc();
                segments = readValue(input, 3);
                Sprite.indexOffsets[index] = new short[segments + 1];
                offset = 0;
                // These offsets count entries, not groups of four bytes. The last one sets the
                // length of triangleIndices.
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
                input.skip(size);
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
        // length counts the bytes left in the record. Every inline field below takes its size off
        // it, and the rest is parameter overrides.
        int template = readValue(input, 3);
        int attr = readValue(input, 3);
        length -= 2;
        Sprite sprite;
        short flags;
        // Any attr bit from 0x80 up means the flags are stored inline. Otherwise they come from
        // the template.
        if((attr & 0xffffff80) != 0)
        {
            flags = (short)readValue(input, 1);
            length -= 2;
        } else
        {
            flags = GameCanvas.actorTemplateData[template][0];
        }
        // A flag word with 0x1000 and 0x2000 makes a Counter, and one with 0x1000 and 0x4000 makes
        // a Hero. Either is also stored in a static field, and a later record replaces it.
        if((flags & 0x1000) != 0 && (flags & 0x2000) != 0)
        {
            sprite = GameCanvas.flyingActor = new Counter();
        } else
        if((flags & 0x1000) != 0 && (flags & 0x4000) != 0)
        {
            sprite = GameCanvas.bossActor = new Hero();
        } else
        {
            sprite = new Sprite();
        }
        sprite.actorId = (short)entryIndex;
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
        // Each override is a short. Bits 11..14 give the parameter index (0..15), bits 0..10 the
        // value (0..2047), and bit 15 makes it negative. For example, 0x8805 sets params[1] to -5.
        int entryCount = length >> 1;
        for(int i = 0; i < entryCount; i++)
        {
            short value = (short)readValue(input, 1);
            int index = (value & 0x7800) >> 11;
            // An index past the template's parameter count throws ArrayIndexOutOfBoundsException
            // to the caller.
            sprite.params[index] = (short)((value & 0x7ff) >> 0);
            if((value & 0xffff8000) != 0)
                sprite.params[index] = (short)-sprite.params[index];
        }

        // kind is taken after the overrides, so a record can change the template's kind.
        sprite.kind = sprite.params[0];
        return sprite;
    }

    /**
     * Stage counter for advanceLoading. It runs from 0 up to 100, and 100 means the level is
     * ready.
     */
    public static int loadProgress = 0;
    public static int currentLevel;
    public static InputStream resourceStream;
    public static DataInputStream dataReader;
    public static int bgOffsetX;
    public static int bgOffsetY;
    public static int loadCounter = 0;
    public static Hero bossActor;

    public static Counter flyingActor;

    public static Sprite cursorSprite;

    public static Sprite anchor;

    public static Sprite focusSprite;

    public static Sprite enemySprite;

    public static Sprite activeEntity;

    public static Sprite dialogSprite;

    public static Sprite anchorSprite;

    public static Sprite bonusActor;

    public static Sprite blockEntity;

    public static Sprite spriteTable[];

    public static int frameCols;
    public static int mapCols;
    public static int gameTick;
    public static byte tileData[];
    public static int tileSize;
    public static int cameraY2;
    public static int frameCount;
    public static byte levelData[][];
    public static byte animTable[][];

    public static short maxCamX;
    public static short maxCamY;

    public static short ammo;
    public static int menuIndex;
    public static int currentIndex;

    public static SpriteSheet buttonArray[];
    public static int menuIndex2;

    public static int fadeLevel2;
    public static SpriteSheet headerSprite;
    public static SpriteSheet menuLayer;
    public static SpriteSheet pauseMenu;
    public static int activeMenuIndex = -1;
    public static int pendingArg = -1;
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * Bitmask checked with bit menuIndex2 to choose the palette of screen 12.
     */
    public static int menuTop = 66;
    public static int levelCount;
    public static short levelIds[];

    public static int paletteIndices[] = new int[3];

    public static String imagePaths[] = new String[3];

    public static short imageIndexMaps[][] = new short[3][];

    public static Image backgroundImages[] = new Image[3];

    /**
     * One sound id per menuIndex2 value, used when a level starts.
     */
    public static byte levelSoundIds[] = {
        10, 10, 11, 12, 12, 11, 10, 10, 12, 11, 
        12
    };

    public static short animationFrames[][][];

    public static Image imageBank[];

    public static SpriteSheet screens[];

    public static byte graphicsData[];

    public static Image arrowIcon;

    public static short enemyY[];

    /**
     * Row layout: [0] flags, [1] layer, [2] palette, [3..6] bounds, and default params from [7]
     * onward.
     */
    public static short actorTemplateData[][];

    public static byte animData[][];

    public static int cameraY3;

    public static int cursorY;

    public static byte maskTiles[];

    public static byte inputBuffer[];

}
