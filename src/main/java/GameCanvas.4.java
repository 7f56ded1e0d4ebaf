import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Game canvas - main game screen
public final class GameCanvas
extends Canvas
implements Runnable,
PlayerListener {
    public static Counter flyingActor;
    public static Sprite anchor;
    public static Sprite activeEntity;
    public static Sprite dialogSprite;
    public static int scrollOffset;
    public static int currentLevel;
    public static int lastHealth;
    public static int healthFlashFrames;
    public static byte difficulty;
    public static int phaseTimer;
    public static byte[] tileData;
    public static short cameraX;
    public static short cameraY;
    public static int tickCount;
    public static Random random = new Random();
    public static int screenId = 0;
    public static SpriteSheet[] fontSheets;
    public static SpriteSheet activeButton;
    public static Image backBuffer;
    public static byte[] mapBytes;
    public static byte[] graphicsData;
    public static short[] textOffsets;
    public static short[] enemyY;
    public static byte[] altTextBuffer;
    public static short[] altTextOffsets;
    public static int fadeLevel;
    public static int deathCount;
    public static int effectFrames;
    public static int[] anchor2 = new int[2];

    public static boolean autoScroll;
    public static boolean exitRequested = false;
    public static int[] overlays = new int[5];
    public static int colorMask = 0xFF00;
    public static int accumulator;
    public static boolean showHud;
    public static boolean showMenu;
    // Style bits taken from the last decoded character
    private static int lastCharStyle;

    // Temp buffer for text rendering
    public static byte[] textBuffer = new byte[400];
    public static int bufferIndex = 0;
    public static byte[] digitBuffer = new byte[12];

    public static SpriteSheet headerSprite;
    public static int popupIndex = -1;
    public static int cameraTarget = -1;
    public static boolean cutsceneActive;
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
                // This is roughly a 1 in 100 chance per frame, since a negative remainder of zero
                // also counts.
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
                    // The overlay text blinks by being hidden on every third frame. It is drawn
                    // twice, 1 px apart, to give a shadow.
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
                // Panel 7 closes the overlay, except during the difficulty-4 cutscene, which draws
                // its own frame.
                if (difficulty != 4 || !cutsceneActive) {
                    GameCanvas.drawPanel(7, 0);
                }
            }
        }
        if (Sprite.bossSprite != null && (Sprite.bossSprite.flags & 2) != 0) {
            int maxHW2;
            int barW = 0;
            // The bar is 110 px wide, from x = 55 to 165. A boss with 4 of 500 HP rounds to 0 px,
            // so any living boss is forced to at least 1 px.
            maxHW2 = maxHW = 110 * Sprite.bossSprite.health / Sprite.bossSprite.maxHealth;
            if (maxHW == 0 && Sprite.bossSprite.health > 0) {
                maxHW2 = 1;
            }
            // The bar turns red below a third of max health.
            int hpColor = Sprite.bossSprite.health < Sprite.bossSprite.maxHealth / 3 ? 1 : 0;
            if (Sprite.bossSprite.health == Sprite.bossSprite.maxHealth) {
                lastHealth = Sprite.bossSprite.health;
                healthFlashFrames = 0;
            } else if (lastHealth != Sprite.bossSprite.health) {
                // A health change starts a 5-frame flash. Testing the odd counts 5, 3 and 1 shows
                // white on three of those frames.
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
        if (cameraTarget == 0 && cutsceneActive) {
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
            // The banner opens from 1 line at phaseTimer 24 to 15 lines at 10 and below, centred
            // on y = 88.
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
            // The sound plays once, on the first frame the banner reaches full height.
            if (phaseTimer < 11 && exitRequested) {
                exitRequested = false;
                playSound(9);
            }
            if (phaseTimer < 25) {
                // The text slides in from the right. phaseTimer 0 centres it at x = 110, 10 puts
                // it at 0 and 20 at -110. Negative timers hold it at the centre.
                int dX = phaseTimer >= 0 ? (20 - (phaseTimer << 1)) * 110 / 20 : 110;
                // Banner text must ignore the cutscene scroll, so the accumulator is zeroed for
                // this call and then put back.
                int dBackupScrollBar = accumulator;
                accumulator = 0;
                GameCanvas.drawTextBlock(g, anim, 0, dX - 64, 80, 128, 25, 3, 3, 4096, 1);
                accumulator = dBackupScrollBar;
            }
        }
        if (difficulty == 4 && cutsceneActive) {
            int n6 = -1;
            if (overlays[4] > 0) {
                n6 = overlays[4];
            }
            if (GameCanvas.activeEntity != null && GameCanvas.activeEntity.states[9] == 2) {
                g.setClip(0, 0, 220, 176);
                g.setColor(0);
                g.fillRect(0, 0, 220, 38);
                g.fillRect(0, 138, 220, 38);
                if (cameraTarget > 10) {
                    GameCanvas.drawTextAt(g, 34, 110, 141, 17, 0, 1);
                }
                // A new message id restarts the typewriter count.
                if (n6 != -1 && currentMessageId != n6) {
                    typeTicks = 0;
                    typedChars = 0;
                }
                int n7 = n6 != -1 ? (currentMessageId = n6) : currentMessageId;
                if (n7 >= 0) {
                    int n8 = 0;
                    short[] sOffTable = textOffsets;
                    if ((n7 & 0x8400) != 0) {
                        sOffTable = enemyY;
                        n7 &= 0x3FF;
                    }
                    if (sOffTable != null) {
                        n8 = sOffTable[n7 + 1] - sOffTable[n7];
                    }
                    // Typewriter effect: reveal one more character per frame
                    if (typedChars <= n8 && GameCanvas.screenId != 18 && ++typeTicks % 1 == 0) {
                        ++typedChars;
                        // A count that reaches 0 from below clears the message.
                        if (typedChars == 0) {
                            currentMessageId = -1;
                        }
                    }
                    // A negative count shows the whole message.
                    int n9 = typedChars < 0 ? 400 : typedChars;
                    if (currentMessageId != -1) {
                        // The first pass draws the shadow 1 px down and right, and the second
                        // draws the text over it.
                        GameCanvas.drawTextBlockLimited(g, currentMessageId, 0, 6, 42, 110, 20, 1, 20, 0, 3, n9);
                        GameCanvas.drawTextBlockLimited(g, currentMessageId, 0, 5, 41, 110, 20, 1, 20, 0, 0, n9);
                    }
                }
            } else if (GameCanvas.activeEntity != null && GameCanvas.activeEntity.states[9] == 4) {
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
                // The text scrolls 5 px per press only while more of it lies below the box, and
                // scrolling back stops at 0.
                if (GameCanvas.consumeInput(4098, false)) {
                    if (!showHud) {
                        accumulator += 5;
                    }
                } else if (GameCanvas.consumeInput(65, false) && accumulator > 0) {
                    accumulator -= 5;
                }
                GameCanvas.drawSideLabels(g, -1, 31);
            } else if (GameCanvas.activeEntity != null && GameCanvas.activeEntity.states[9] == 5) {
                g.setClip(0, 0, 220, 176);
                g.setColor(0);
                g.fillRect(0, 100, 220, 76);
                // Until the text has scrolled out, it moves 1 px per frame. After that the button
                // slides up to y = 126.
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
            // The bottom 21 px strip is copied back from the back buffer once, then the request is
            // cleared.
            g.drawImage(GameCanvas.backBuffer, 0, 155, 20);
            overlays[1] = 0;
        }
    }

    private static void drawSideLabels(Graphics g, int n, int n2) {
        int n3 = 164;
        if (popupIndex >= 0) {
            // An open popup lifts the labels from y = 164 to 107.
            n3 = 107;
        }
        g.setClip(0, n3, 220, 176 - n3);
        // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, which places one label at each screen edge.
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
        // -2 measures the assembled textBuffer from its start. Otherwise scanning starts at the
        // message offset and is capped at 400 bytes or the first -1.
        if (n == -2) {
            b = textBuffer;
        } else if ((n & 0x8400) != 0) {
            b = graphicsData;
            sOffTable = enemyY;
            n &= 0x3FF;
        } else {
            b = mapBytes;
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
            // Index -1 is treated as empty text, and both flags report it as fully shown.
            showMenu = true;
            return 0;
        }
        byte[] b = null;
        short[] sOffTable = null;
        int txtIdx = msgIndex;
        // Indices with bit 0x8000 or 0x400 set use the secondary table, with only the low 10 bits
        // as the index. Screen 8 swaps in the alternate text set.
        if ((msgIndex & 0x8400) != 0) {
            b = graphicsData;
            sOffTable = enemyY;
            txtIdx = msgIndex & 0x3FF;
            if (screenId == 8) {
                b = altTextBuffer;
                sOffTable = altTextOffsets;
            }
        } else {
            b = mapBytes;
            sOffTable = textOffsets;
        }
        short txtPos = sOffTable[txtIdx];
        int msgEnd = sOffTable[txtIdx + 1];
        // A message spans its offset up to the next one. The last byte is left out of the length,
        // and the loops below still read it by iterating up to and including txtLen.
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
                // A 63 code is a break candidate. If it is followed by a 36 code and that code
                // plus the 63 gap would overflow, the line breaks here so the two stay together.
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
                // If no break point fell inside this line (one word wider than the box), the line
                // is cut at the current character instead.
                if (lastWordEnd < lineStart) {
                    lastWordEnd = i;
                }
                ++line;
                lineStart = lastWordEnd + 1;
                // On a break, drawing resumes just after the last break point, so the overhanging
                // word is measured again at the start of the next line.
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
            sOffTable = enemyY;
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
            b = graphicsData;
            sOffTable = enemyY;
            txtIdx = msgIndex & 0x3FF;
            if (screenId == 8) {
                b = altTextBuffer;
                sOffTable = altTextOffsets;
            }
        } else {
            b = mapBytes;
            sOffTable = textOffsets;
        }
        short txtPos = sOffTable[txtIdx];
        int msgEnd = sOffTable[txtIdx + 1];
        int txtLen = msgEnd - 1 - txtPos;
        int clipTop = y;
        int clipHeight = height;
        g.setClip(x, y, width, height);
        // The accumulator scrolls the text up inside a fixed clip box. The height grows by the
        // same amount so the centring math keeps using the full text extent.
        int scrolledY = y - accumulator;
        int scrolledHeight = height + accumulator;
        int lineStart = 0;
        int dwidth = 0;
        int lastWordEnd = 0;
        int lineIdx = 0;
        int alignX = 0;
        int topPad = 0;
        // Line height is 7 px, or 10 px when font bit 0 is set.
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
                } else if (c != 39) {
                    dwidth += charWidth(c, fontSize);
                }
                if (dwidth >= width) {
                    ++lineCount;
                    dwidth = 0;
                    i = lastWordEnd + 1;
                }
                ++i;
            }
            // The subtraction binds tighter than the shift, so the whole free space is halved. For
            // example, height 56, no scroll, line height 10, spacing 3 and two lines give (56 -
            // 23) >> 1 = 16.
            topPad = scrolledHeight - (lineHeightStd * (lineCount + 1) + lineCount * lineSpacing) >> 1;
            if ((fontSize & 1) == 0) {
                topPad -= 4;
            }
            dwidth = 0;
            lastWordEnd = 0;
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
                // Code 39 flips the highlight for the rest of the text. Each line is drawn with
                // the state in force at its break.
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
                // The first line that starts below the box ends drawing and clears both flags,
                // which tells callers that more text remains below.
                if (lineY > clipTop + clipHeight) {
                    showHud = false;
                    showMenu = false;
                    return;
                }
                // Lines that start past maxChar are skipped and the last visible line is cut at
                // maxChar, which is how the typewriter reveal is applied.
                if (lineY + lineHeightStd >= clipTop && lineStart <= maxChar) {
                    GameCanvas.drawText(g, msgIndex, lineStart, lastWordEnd > maxChar ? maxChar : lastWordEnd, x + alignX, lineY, align, fontSize, highlight);
                }
                lineStart = lastWordEnd + 1;
                i = lastWordEnd;
                dwidth = 0;
                ++lineIdx;
            }
            ++i;
        }
        // These flags report whether the last line's bottom fits inside the box and whether it has
        // scrolled above the top. The cutscene screens scroll while showHud is false, and show the
        // button once showMenu is true.
        showHud = lineY + lineHeightStd < clipTop + clipHeight;
        showMenu = lineY + lineHeightStd < clipTop;
    }

    private static int charWidth(byte c, int fontSize) {
        SpriteSheet f;
        int offset = 0;
        // Bit 0x1000 picks the second sheet with no extra spacing. The first sheet adds 1 px
        // between glyphs.
        if ((fontSize & 0x1000) != 0) {
            f = GameCanvas.fontSheets[1];
        } else {
            f = GameCanvas.fontSheets[0];
            offset = 1;
        }
        int idx = decodeChar(c, fontSize);
        // Index 63 and anything outside 0..126 get a fixed 4 px width, so the break code 63 always
        // measures as a 4 px gap.
        if (idx >= 0 && idx < 127 && idx != 63) {
            return f.getFrameWidth(idx) + offset;
        }
        return 4;
    }

    private static int decodeChar(byte c, int fontSize) {
        // A byte with either of its top two bits set carries a style in its top three bits, kept
        // in lastCharStyle. Only the low bits index the glyph, for example 0xE5 gives style 7 and
        // glyph 5.
        if ((c & 0xC0) != 0) {
            lastCharStyle = (c & 0xE0) >> 5;
            if ((c & 0xFF) == 248 || (c & 0xFF) == 228) {
                c &= 63;
            } else {
                c &= 31;
            }
        } else {
            lastCharStyle = 0;
        }
        // With font bit 0 set, codes below 36 move up by 68 into another glyph range.
        return (c < 36 && (fontSize & 1) != 0) ? (c + (byte)68) : c;
    }

    private static void appendNumber(int x) {
        int i = 12;
        while (x >= 10) {
            // Digits are stored as value + 26 and filled from the end of the 12-byte buffer, which
            // holds every non-negative int. For example, 305 becomes 29, 26, 31.
            digitBuffer[--i] = (byte)(x % 10 + 26);
            x /= 10;
        }
        digitBuffer[--i] = (byte)(x + 26);
        System.arraycopy(digitBuffer, i, textBuffer, bufferIndex, 12 - i);
        bufferIndex += (12 - i);
        // The terminator is written but bufferIndex is not moved past it, so the next append
        // overwrites it.
        textBuffer[bufferIndex] = (byte)-1;
    }

    private static void appendString(int msgIndex) {
        int m = 0;
        if ((msgIndex & 0x8400) != 0) {
            msgIndex &= 0x3FF;
            m = enemyY[msgIndex + 1] - enemyY[msgIndex];
            System.arraycopy(graphicsData, enemyY[msgIndex], textBuffer, bufferIndex, m);
        } else {
            m = textOffsets[msgIndex + 1] - textOffsets[msgIndex];
            System.arraycopy(mapBytes, textOffsets[msgIndex], textBuffer, bufferIndex, m);
        }
        // The copy includes the message's final byte. Moving back one leaves bufferIndex on that
        // byte so the next append overwrites it.
        bufferIndex += (m - 1);
    }

    private static int drawTextAt(Graphics g, int msgIndex, int dx, int y, int anchor, int fontSize, int highlight) {
        return GameCanvas.drawText(g, msgIndex, 0, 400, dx, y, anchor, fontSize, highlight);
    }

}
