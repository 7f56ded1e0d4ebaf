import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	public static GameMidlet midlet;
	public static Sprite heroSprite;
	public static Sprite cursorSprite;
	public static Sprite effectSprite;
	public static int gameState;
	public static int gameSubState;
	public static int frameTick = 0;
	public static byte difficulty;
	public static Sprite[] spriteTable;
	public static int tileSize;
	public static short baseX;
	public static short cameraX;
	public static short cameraY;
	public static Random random = new Random();
	public static int screenId = 0;
	public static SpriteSheet[] fonts;
	public static int menuindex2;
	public static int timeAnimation = 0;
	public static int levelCount;
	public static byte[] textData;
	public static byte[] menuTextData;
	public static short[] textOffsets;
	public static short[] menuTextOffsets;
	public static byte[] altTextData;
	public static short[] altTextOffsets;
	public static int rayDeltaX;
	public static int rayDeltaY;
	public static int colorMask = 65280;
	private static int accentState;
	public static byte[] textBuffer = new byte[400];
	public static int bufferIndex = 0;
	private static int[] particleX = new int[120];
	private static int[] particleY = new int[120];
	private static int[] particleLife = new int[120];
	private static int[] particleSpeed = new int[120];
	private static byte[] particleType = new byte[120];
	private static int particleBirth;
	private static boolean bParticlesStarted = false;
	public static boolean animating = true;
	public static int particlesNumber = 20;
	public static int[][] lineFactors = new int[2][40];
	public static int levelSelection;
	public static final int[] stripeColors = { 2893585, 4472090, 6708007, 8944180, 10325052, 11772228, 13349964,
			14271059, 16638816 };
	public static final int[] stripeWidths = { 10, 7, 14, 6, 6, 7, 6, 5, 16 };
	public static SpriteSheet pauseMenu;
	public static int activeGamePatternIdx = -1;
	public static int resultGrade;
	public static short[] bestScores;
	public static byte[] bestRanks;
	public static int enemiesKilled;
	public static int bonusScore2;
	public static int bonusScore3;
	public static int bonusScore4;
	public static int bonusScore5;
	public static boolean blinkEnabled;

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
			// The text buffer has no offsets table. It is read up to its full 400 bytes or the
			// first -1 byte.
			end = 400;
		} else if ((textId & 0x8400) != 0) {
			text = menuTextData;
			offsets = menuTextOffsets;
			textId &= 0x3ff;
			// Screen 8 reads the same ids from the alternative menu text.
			if (screenId == 8) {
				text = altTextData;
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
		// Anchor bit 1 centres the text and bit 8 right-aligns it. A 25 px wide text that is
		// centred starts 13 px left of x.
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
			// Frame 63 and frames outside the font draw nothing but still advance the cursor 4 px.
			if ((frame = charIndex(text[i], flags)) >= 0 && frame < font.frameCount && frame != 63) {
				// State 7 places mark frame markFrame + 3 under frames 2 and 70. Any other frame
				// clears the state. A positive state below 7 drops by 2 per character, and the
				// mark frame it then points to is drawn over that character.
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
		// The trailing spacing is included, so the result can be passed as x for the next run.
		return cursor + spacing;
	}

	public static void drawBar(Graphics g, int x, int y, int lenX, int lenY, int color, int rot) {

		g.setClip(0, 0, 220, 155);
		g.setColor(color);
		if (rot == 0) {
			// With rot 0 the bar lies horizontally: it is filled lenY long and outlined lenX long.
			// Otherwise it is vertical and the fill grows up from the bottom of the outline.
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

		// The first call only seeds the particles and draws nothing. Starting x values are spread
		// 8 px apart.
		if (!bParticlesStarted) {
			for (int i = 0; i < particlesNumber; i++) {
				particleX[i] = i * 8;
				// nextInt() % 100 is signed, so particles start up to about 153 px above or below
				// cameraY.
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

				// Adding the window size before % keeps a particle that moved up to one window
				// past the left or top edge inside the 220x155 area that follows the camera.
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

	private static int Random(int min, int max) {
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
		// Both bounds are inclusive. Reversed bounds are swapped first.
		int t1 = rnd % (max - min + 1);
		int res = t1 + min;
		return res;
	}

	private static void drawRotatingLines(Graphics g, int x, int y, int angle, int maxY) {
		int lastX = 0, lastY = 0, posX = 0, posY = 0;
		// On screen 18 the previous line shape is kept, so it only rotates instead of being
		// regenerated each frame.
		if (18 != screenId) {
			int idxColor = Random(0, 1);
			int col = (idxColor == 0) ? 1 : -1;
			int rndx = 0, rndy;

			for (int i = 0; i < 40; i++) {
				// The x offsets alternate in sign while y keeps growing by 4 to 16, which forms a
				// zigzag.
				rndx = Random(1, 8) * col;
				rndy = Random(4, 16);
				col = -col;
				lineFactors[0][i] = rndx;
				lineFactors[1][i] = posY + rndy;
				posY += rndy;
			}
		}
		for (int i = 0; i < 40; i++) {
			posX = (lineFactors[1][i] * sinFixed(angle))
					- (lineFactors[0][i] * cosFixed(angle));
			posY = (lineFactors[1][i] * cosFixed(angle))
					- (lineFactors[0][i] * sinFixed(angle));

			// The shift by 8 removes the 8-bit fixed-point scale from the rotated values.
			posX = posX >> 8;
			posY = posY >> 8;

			// Drawing stops at the first point that reaches maxY.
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

	private static void drawMainMenu(Graphics g) {
		drawMenuScreen(g, -1);

		int i;
		colorMask = 0x00AAAAAA;
		drawArrow(g, 30 + timeAnimation % 4, 31, 2);
		drawArrow(g, 190 - timeAnimation % 4, 31, 3);
		drawText(g, 1056 + levelSelection, 110, 28, 17, 4096, 0);

		drawColorStripes(g, 40, 0);

		for (i = 0; i < 11; i++) {
			bufferIndex = 0;
			appendNumber(i + 1);

			drawText(g, -2, 22, 38 + 8 * (i + 1), 20, 0, 0);

			bufferIndex = 0;
			// Each level has 11 entries. The score is read as an unsigned 16-bit value.
			appendNumber(bestScores[levelSelection * 11 + i] & 0x0000FFFF);
			drawText(g, -2, 70, 38 + 8 * (i + 1), 24, 0, 0);

			byte n = bestRanks[levelSelection * 11 + i];

			g.setClip(0, 0, 220, 176);
			// Rank n draws n + 1 icons, 7 px apart, going left from x = 126.
			for (int s = n + 1; s > 0; s--) {
				pauseMenu.drawFrame(g, 0, 126 - (s * 7), 38 + 8 * (i + 1) + 4, 0);
			}
		}
		bufferIndex = 0;
		appendString(1075);
		textBuffer[bufferIndex++] = 63;
		appendString(gradeTextId(levelSelection));

		drawText(g, -2, 110, 140, 17, 0, 0);

		drawSideLabels(g, 3, -1);
	}

	private static void drawPauseMenu(Graphics g) {

		drawMenuScreen(g, -1);

		// While a pattern is active, frameTick is held back so that the reveal below does not
		// advance.
		if (activeGamePatternIdx != -1) {
			frameTick--;
			return;
		}

		bufferIndex = 0;
		appendNumber(menuindex2 + 1);
		appendString(1024 + menuindex2);

		drawText(g, -2, 110, 30, 17, 4096, 0);

		drawText(g, 1067, 110, 45, 17, 4096, 1);

		drawText(g, 1069, 10, 57, 20, 0, 0);
		drawText(g, 1070, 10, 67, 20, 0, 0);
		drawText(g, 1071, 10, 77, 20, 0, 0);
		drawText(g, 1072, 10, 100, 20, 0, 0);
		drawText(g, 1073, 10, 112, 20, 0, 0);

		// the result lines appear one after another as frameTick grows
		if (frameTick > 5) {
			bufferIndex = 0;
			appendNumber(enemiesKilled);

			drawText(g, -2, 125, 57, 24, 0, 0);
		}

		if (frameTick > 10) {
			bufferIndex = 0;
			appendNumber(bonusScore5);

			drawText(g, -2, 125, 67, 24, 0, 0);
		}

		if (frameTick > 15) {
			bufferIndex = 0;
			appendNumber(bonusScore4);

			drawText(g, -2, 125, 77, 24, 0, 0);
		}

		if (frameTick > 20) {
			bufferIndex = 0;
			appendNumber(bonusScore3);

			drawText(g, -2, 125, 100, 24, 0, 0);
		}

		g.setClip(0, 0, 220, 176);
		if (frameTick > 25) {
			for (int s = bonusScore2 + 1; s > 0; s--) {
				pauseMenu.drawFrame(g, 0, 125 - (s * 7), 116, 0);
			}
		}

		drawColorStripes(g, 95, -10);

		if (frameTick > 30) {
			if (blinkEnabled) {
				// The prompt shows only on odd ticks, which makes it blink.
				if ((frameTick & 0x01) == 1) {
					drawText(g, 1074, 110, 123, 17, 0, 2);
				}
			}

			bufferIndex = 0;
			appendString(1075);
			textBuffer[bufferIndex++] = 63;
			appendString(gradeTextId(resultGrade));

			drawText(g, -2, 110, 135, 17, 0, 0);
		}

		int lk = 3;
		// The last level passes -1 instead of 3.
		if (menuindex2 == levelCount - 1) {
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
		// The stripes add up to 77 px, so the two halves cover 154 px. stripeWidths must have as
		// many entries as stripeColors.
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
		// The stream comes from the String class, so a name without a leading "/" resolves inside
		// the java.lang package.
		return resourcePath.getClass().getResourceAsStream(resourcePath);
	}

	private static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			// Any failure gives null, which callers must handle.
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

		// The area is cut to the 220x176 screen, and the turn point 88 is half that height.
		int clampedHeight = (startY + height > 176) ? 176 - startY : height;
		int clampedWidth = (startX + width > 220) ? 220 - startX : width;

		int stepR = r2 - r1;
		int stepG = g2 - g1;
		int stepB = b2 - b1;

		int curR = r1;
		int curG = g1;
		int curB = b1;
		int accumulator = 0;

		// Above y = 88 the colour runs from the start colour towards the end colour (step * y /
		// 88). At 88 the base switches to the end colour. Below it the negative phase walks back,
		// reaching the start colour again near y = 176.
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

		// Bit 1 means past ymax, 2 before ymin, 4 past xmax, 8 before xmin. Points on an edge
		// count as inside.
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

				// No division by zero can happen here: the chosen endpoint is outside this edge
				// and the other is not, so their coordinates differ.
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

				// Only the start point is reported, so the clipped end point stays local to this
				// method.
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

		// Taking twice the tile count plus one samples every tile at least twice. With dx = 64 and
		// tileSize 16 there are 9 steps of (64 << 12) / 9 each. tileSize must not be 0, and
		// coordinates must stay below 2^19 so the << 12 does not overflow.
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

		// The first sample always uses mask flags 15. Later samples use the caller's flags with
		// bit 0x80 removed.
		cellVal = readMaskAt(stepX >> 12, stepY >> 12, true, 15);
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

			cellVal = readMaskAt(stepX >> 12, stepY >> 12, true, flags);
			if ((cellVal > value && !strictMatch)
					|| (strictMatch && cellVal == value)) {
				outCoords[0] = outCoords[0] >> 12;
				outCoords[1] = outCoords[1] >> 12;
				return true;
			}
		}

		// On a miss, the end point is returned in plain pixels, not fixed point.
		outCoords[0] = x1;
		outCoords[1] = y1;

		return false;
	}

	/** Tests whether a point lies inside the box {left, top, right, bottom}. */
	public static boolean containsPoint(short[] box, int x, int y) {
		// All four edges are inclusive.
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
		// Boxes that only touch at an edge still count as overlapping.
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
		// A zero vector yields direction 0.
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
		// Both supported counts shift by 8, so angle is |dy|/|dx| scaled by 256. For 8 directions,
		// 106 and 618 are about tan 22.5° and tan 67.5° (0.414 and 2.414 times 256). For 16
		// directions, 51, 171, 383 and 1287 are the tangents of 11.25°, 33.75°, 56.25° and 78.75°.
		// Any count other than 8 or 16 returns 0 from here.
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
		// Computes |dx| + |dy| - 5/8 of the smaller one. (3, 4) gives 6 and (100, 100) gives 137,
		// against true lengths of 5 and 141.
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

		// The length prefix uses the same format codes as readValue. A negative value from a
		// signed format cannot be used as an array size.
		int length = readValue(in, entrySize);

		return readBytes(in, length);

	}

	private static byte[] readBytes(DataInputStream in, int length)

	throws Exception {

		byte[] data = new byte[length];

		in.read(data);

		return data;

	}

}
