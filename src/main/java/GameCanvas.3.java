import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static Counter flyingActor;
	public static Sprite cursorSprite;
	public static Sprite anchor;
	public static Sprite focusSprite;
	public static Sprite activeEntity;
	public static Sprite dialogSprite;
	public static Sprite anchorSprite;
	public static Sprite bonusActor;
	public static Sprite blockEntity;
	public static int scrollOffset;
	public static int currentLevel;
	public static int lastHealth;
	public static int framerate = 0;
	public static byte difficulty;
	public static Sprite[] spriteTable;
	public static int tileSize;
	public static int frameCount;
	public static short scrollX;
	public static short baseX;
	public static short cameraX;
	public static short cameraY;
	public static short maxCamX;
	public static short maxCamY;
	public static short scrollX2;
	public static short scrollY;
	public static int subPixelX;
	public static int subPixelY;
	public static short ammo;
	public static short[] inventory = new short[4];
	public static int selectedIndex;
	public static int currentIndex;
	public static Sprite[] cellRow;
	public static short[] animFrames;
	public static short drawHead = -1;
	public static int frameCount2;
	public static int nextScreen;
	public static int screenId = 0;
	public static int cameraY3;
	public static int fadeLevel;
	public static int deathCount;
	public static int nLoadToken = 0;
	public static int nLoadWatermark = 0;
	public static boolean autoScroll;
	public static boolean cinematic;
	public static boolean cameraLocked;
	public static short bgScrollX;
	public static short bgScrollY;
	public static int pendingX;
	public static int levelTime;
	public static int pendingY;
	public static int bumpY;
	public static int scrollPeriod;
	public static int deltaX;
	public static int bonusPoints;
	private static int pauseTimer;
	private static int hitCount;
	private static int fireCooldown;
	private static int jumpHeight;
	private static int dashTimer;
	private static int dodgeTimer;
	public static int bonusScore;
	public static int[] timers = new int[5];
	public static boolean demoMode;
	public static int baseOffset = 0;
	public static int bandPos;
	public static int bandLimit;
	public static int colorMask = 0x0000FF00; // green
	public static int bufferIndex = 0;
	public static boolean followingTarget;

	/**
	 * Moves the camera one step toward its target, whose offset is in deltaX and bonusPoints. Each
	 * offset is halved (a 1 stays 1 so the camera still settles), then the larger axis is capped
	 * at maxStep and the other is scaled to keep the direction. With 60 and -20 at maxStep 10:
	 * halved to 30 and 10, giving steps of 10 and -3.
	 */
	private static void clampVelocity(int maxStep) {
		int xAbs = Math.abs(deltaX);
		int yAbs = Math.abs(bonusPoints);
		if (xAbs > 1) {
			xAbs >>= 1;
		}
		if (yAbs > 1) {
			yAbs >>= 1;
		}
		if (xAbs >= yAbs) {
			if (xAbs > maxStep) {
				yAbs = (maxStep * yAbs) / xAbs;
				xAbs = maxStep;
			}
		} else if (yAbs > maxStep) {
			xAbs = maxStep * xAbs / yAbs;
			yAbs = maxStep;
		}

		deltaX = (deltaX < 0) ? -xAbs : xAbs;
		bonusPoints = (bonusPoints < 0) ? -yAbs : yAbs;
		cameraX += deltaX;
		cameraY += bonusPoints;
	}

	private static void updateCamera() {
		short oldX = cameraX;
		short oldY = cameraY;
		if ((activeEntity != null && followingTarget) || bonusScore > 0) {
			if (activeEntity != null && followingTarget) {
				cameraX = (short) (activeEntity.x - 110);
				cameraY = (short) (activeEntity.y - 77);
			} else {
				if (bonusScore >= 0) {
					pauseTimer += dashTimer;
					hitCount += dodgeTimer;
					fireCooldown -= dashTimer;
					jumpHeight -= dodgeTimer;
					--bonusScore;
					if (bonusScore == 0) {
						dashTimer = ((fireCooldown / 2) << 1);
						dodgeTimer = ((jumpHeight / 2) << 1);
					}
				}
				// pauseTimer and hitCount are scratch space. They hold this frame's push step,
				// become the new camera position clamped to the level, then go back to zero.
				if (pauseTimer != 0) {
					pauseTimer += cameraX;
					pauseTimer = (pauseTimer < maxCamX) ? pauseTimer : maxCamX;
					pauseTimer = pauseTimer > 0 ? pauseTimer : 0;
					cameraX = (short) pauseTimer;
					pauseTimer = 0;
				}

				if (hitCount != 0) {
					hitCount += cameraY;
					hitCount = (hitCount < maxCamY) ? hitCount : maxCamY;
					hitCount = (hitCount > 0) ? hitCount : 0;
					cameraY = (short) hitCount;
					hitCount = 0;
				}
			}
		} else if (autoScroll) {
			if (!demoMode) {
				// The scroll speed moves one unit toward its target every scrollPeriod+3 frames.
				// The camera moves by that speed every scrollPeriod frames, or every frame when
				// scrollPeriod is 0.
				if (pendingX < levelTime && ((framerate % (scrollPeriod + 3)) == 0)) {
					++pendingX;
				} else if (pendingX > levelTime && ((framerate % (scrollPeriod + 3)) == 0)) {
					--pendingX;
				}
				if (pendingY < bumpY && ((framerate % (scrollPeriod + 3)) == 0)) {
					++pendingY;
				} else if (pendingY > bumpY && ((framerate % (scrollPeriod + 3)) == 0)) {
					--pendingY;
				}
				if (scrollPeriod == 0 || ( framerate % scrollPeriod) == 0) {
					cameraX += pendingX;
					bgScrollX += pendingX;
					cameraY += pendingY;
					bgScrollY += pendingY;
				}
			}
		} else if (Counter.mode == 1) {
			if (Counter.link != null) {
				cameraX = (short) (((focusSprite.x + flyingActor.x) >> 1) - 110);
				cameraY = (short) (((focusSprite.y + flyingActor.y) >> 1) - 77);
			} else if (Sprite.partner != null) {
				cameraX = (short) (((focusSprite.x + Sprite.partner.x) >> 1) - 110);
				cameraY = (short) (((focusSprite.y + Sprite.partner.y) >> 1) - 77);
			} else {
				cameraX = (short) (focusSprite.x - 110);
				cameraY = (short) (focusSprite.y - 77);
			}
		} else {
			int edgeX;
			if (Counter.mode == 2) {
				scrollX = (short) ((flyingActor.x - 110) + 60);
			} else if (flyingActor.kind == 20) {
				edgeX = flyingActor.computeHotspots(true)[0];
				scrollX = (short) ((edgeX - 110) + ((flyingActor.facing == -1) ? 0 : 11));
			} else if (((Sprite) flyingActor).state == 0 && !cinematic && Counter.link == null) {
				if (Counter.trailSprite != null) {
					// Leads 60/40 toward the actor: an actor at 200 and a trail at 100 aim at 160.
					edgeX = (flyingActor.x * 6 + Counter.trailSprite.x * 4) / 10;
					scrollX = (short) (edgeX - 110);
				}
			} else {
				scrollX = (short) ((flyingActor.x - 110) + ((flyingActor.facing == -1) ? -3 : 11));
			}

			// height of the actor plus one tile, at least 10
			edgeX = ((Sprite) flyingActor).bounds[3] - ((Sprite) flyingActor).bounds[1] + tileSize;
			if (edgeX < 10) {
				edgeX = 10;
			}

			// The vertical target is only recomputed while the actor is off the ground. On the
			// ground the previous baseX is kept.
			if (!flyingActor.isGrounded()) {
				if (Counter.mode == 2) {
					baseX = (short) ((flyingActor.y - edgeX) - 77);
				} else if (Counter.trailSprite != null) {
					edgeX = (flyingActor.y - edgeX + Counter.trailSprite.y) / 2;
					baseX = (short) (edgeX - 77);
				} else if (flyingActor.isAirborne()) {
					baseX = (short) (flyingActor.y - 77);
				} else {
					baseX = (short) ((flyingActor.y - edgeX) - 77);
				}
			}
			if (cinematic) {
				cameraX = scrollX;
				cameraY = baseX;
			} else {
				deltaX = scrollX - cameraX;
				bonusPoints = baseX - cameraY;
				if (autoScroll || flyingActor.kind != 15) {
					GameCanvas.clampVelocity(10);
				} else {
					GameCanvas.clampVelocity(18);
				}
			}
		}

		// limits[11] and limits[12] keep the camera within that many pixels left and right of the
		// anchor. A negative value lifts that side. This runs before the level clamp, so the level
		// bounds win.
		if (anchor != null && (activeEntity == null || !followingTarget)) {
			if (anchor.limits[11] >= 0) {
				cameraX = (short) Math.max(cameraX, anchor.x - 110 - anchor.limits[11]);
			}
			if (anchor.limits[12] >= 0) {
				cameraX = (short) Math.min(cameraX, anchor.x - 110 + anchor.limits[12]);
			}
		}

		if (cameraLocked) {
			GameCanvas.smoothCamera(false);
		}
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX > maxCamX) {
			cameraX = maxCamX;
		}
		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY > maxCamY && (activeEntity == null || !followingTarget)) {
			cameraY = maxCamY;
		}

		// The visible rectangle of 220 by 155 pixels, as left, top, right, bottom. drawArrow
		// places its marker from it.
		inventory[0] = cameraX;
		inventory[1] = cameraY;
		inventory[2] = (short) (cameraX + 220);
		inventory[3] = (short) (cameraY + 155);

		int diffX = cameraX - oldX;
		if (cinematic) {
			int diffY = cameraY - ammo;
			// In cinematic mode the background moves halfway from ammo toward the camera, halved
			// toward zero for either sign.
			diffY = diffY < 0 ? -(-diffY >> 1) : diffY >> 1;
			scrollY = (short) (ammo + diffY);
			scrollX2 = (short) (cameraX >> 1);
		} else {
			// background follows the camera at half speed, accumulated in 8.8 fixed point
			diffX = diffX < 0 ? -(-diffX << 7) : diffX << 7;
			subPixelX += diffX;
			scrollX2 += subPixelX >> 8;
			subPixelX &= 0x100000FF;
			int diff6 = cameraY - oldY;
			diff6 = diff6 < 0 ? -(-diff6 << 7) : diff6 << 7;
			subPixelY += diff6;
			scrollY += subPixelY >> 8;
			subPixelY &= 0x100000FF;

			if (scrollY < 0) {
				scrollY = 0;
			} else if (scrollY > maxCamY) {
				scrollY = maxCamY;
			}

			if (activeEntity != null && followingTarget && cameraY > maxCamY) {
				scrollY = cameraY;
			}
		}
	}

	/**
	 * Starts a camera push over cook1 frames toward (x, y) as a screen centre. Each frame's step
	 * is rounded toward zero to an even value: an offset of 100 over 15 frames gives 100/15 = 6,
	 * halved to 3, doubled to 6. A cook1 of zero or less is ignored, which also guards the
	 * division, and a frameCount2 of -1 blocks all pushes.
	 */
	private static void startPush(int x, int y, int cook1) {
		if (frameCount2 == -1) {
			return;
		}
		if (cook1 > 0) {
			fireCooldown = x - cameraX - 110;
			jumpHeight = y - cameraY - 77;
			bonusScore = cook1;
			dashTimer = ((fireCooldown / bonusScore / 2) << 1);
			dodgeTimer = ((jumpHeight / bonusScore / 2) << 1);
		}
	}

	private static void render(Graphics graphics) {
		if (demoMode) {
			if (levelTime > 0) {
				if (screenId != 18) {
					bandPos += levelTime;
					scrollX2 += levelTime >> 1;
				}
				if (bandPos >= bandLimit) {
					bandPos = 0;
				}
				// The camera is swapped for the band position only while the draw list is built,
				// then restored. The real camera stays unchanged.
				short save = cameraX;
				cameraX = (short) (baseOffset + bandPos);
				buildDrawList(graphics);
				cameraX = save;
			} else {
				if (screenId != 18) {
					bandPos += bumpY;
					scrollY -= bumpY >> 1;
					if (scrollY <= 0) {
						scrollY += frameCount - 155;
					}
				}
				if (bandPos >= 155) {
					bandPos = 0;
				}
				short save = cameraY;
				cameraY = (short) (baseOffset - bandPos);
				buildDrawList(graphics);
				cameraY = save;
			}
		} else {
			buildDrawList(graphics);
		}
		graphics.setClip(0, 0, 220, 155);

		// Draw list: indices linked through animFrames from drawHead. A negative index ends it, so
		// the initial -1 means empty.
		for (short index = drawHead; index >= 0; index = animFrames[index]) {
			Sprite sprite = cellRow[index];
			sprite.paint(graphics);
		}

			if (Counter.mode == 1) {
				drawArrow(graphics, Counter.positionOf(focusSprite, true), focusSprite);
			}
			if (blockEntity != null && difficulty != 5) {
				if ((blockEntity.flags & 0x800) != 0 && timers[3] <= 0) {
					drawTimer(graphics, blockEntity.timeLeft);
				}
				if (screenId != 18) {
					--blockEntity.timeLeft;
				}
				// blockEntity is cleared before the linked sprite is activated, so it triggers
				// once. A negative limits[9] means no linked sprite.
				if (blockEntity.timeLeft < 0) {
					Sprite block = blockEntity;
					blockEntity = null;
					if (block.limits[9] >= 0) {
						spriteTable[block.limits[9]].activate(3, block.data);
					}
				}
			}
			paintHud(graphics);
			if (screenId != 18) {
				// With difficulty 4, activeEntity must not be null here.
				if (difficulty != 4 || (activeEntity.limits[9] != 2 && activeEntity.limits[9] != 4
						&& activeEntity.limits[9] != 5)) {
					dialogSprite.setBounds(0, 0, cameraX + 5, cameraY + 155);
					dialogSprite.drawSprite(graphics, false);
				}
			}

			if (deathCount == 2 && screenId != 18) {
				++fadeLevel;
				if (fadeLevel >= 24) {
					fadeLevel = 24;
					deathCount = 0;
				}
			} else if (deathCount == 1 && screenId != 18) {
				--fadeLevel;
				if (fadeLevel <= 0) {
					fadeLevel = 0;
					deathCount = 0;
				}
			}
			if (fadeLevel > 0) {
				timers[1] = 1;
				graphics.setClip(0, 0, 220, 176);
				graphics.setColor(0);
				// fadeLevel runs 0 to 24. Bars close in from top and bottom: 12 gives 44 px each,
				// and 24 gives 88 each, covering all 176 rows.
				int y = (fadeLevel * 88) / 24;
				graphics.fillRect(0, 0, 220, y);
				graphics.fillRect(0, 176 - y, 220, y);
			}
	}

	/**
	 * Shows firstframe/60 and firstframe%60, each padded to two digits: 754 gives 12 and 34. At
	 * 120 or below the first part shows only on even frames.
	 */
	private static void drawTimer(Graphics graphics, int firstframe) {
		graphics.setClip(0, 0, 220, 176);
		int seconds = firstframe / 60;
		int rest = firstframe % 60;
		bufferIndex = 0;
		if (seconds < 10) {
			appendNumber(0);
		}
		appendNumber(seconds);
		appendString(22);
		if (rest < 10) {
			appendNumber(0);
		}
		appendNumber(rest);
		if (firstframe > 120 || (framerate & 1) == 0) {
			drawTextAt(graphics, -2, 111, 1, 17, 1, 2);
		}
		if (!autoScroll && (framerate & 1) == 0) {
			drawTextAt(graphics, 18, 111, 20, 17, 1, 2);
		}
	}

	private static void drawArrow(Graphics graphics, Sprite focus, Sprite flyingActor2) {
		if (focus == null) {
			return;
		}
		int x = 0;
		int y = 0;
		int dx = focus.x - flyingActor2.x;
		int dy = focus.y - flyingActor2.y;
		int divx = approxDistance(dx, dy);
		if (divx >= 10) {
			if (anchorSprite != null) {
				byte direction = angleToDirection(8, dx, dy);
				// Sectors 0, 1 and 7 put the marker at the top edge, 2 and 6 at mid height, and
				// the rest at the bottom. Sectors 1 to 3 put it at the right edge, 0 and 4 at the
				// centre, and the rest at the left.
				if (direction != 0 && direction != 1 && direction != 7) {
					if (direction == 2 || direction == 6) {
						y = inventory[1] + 88;
					} else {
						y = inventory[3] - 15;
					}
				} else {
					y = inventory[1] + 15;
				}
				if (direction != 1 && direction != 2 && direction != 3) {
					if (direction == 0 || direction == 4) {
						x = inventory[0] + 110;
					} else {
						x = inventory[0] + 15;
					}
				} else {
					x = inventory[2] - 15;
				}
				anchorSprite.setBounds(0 + direction, 0, x, y);
				anchorSprite.paint(graphics);
			}
		}
	}

	/**
	 * Draws a 7-pixel triangle at (cx, level): angle 0 points up, 1 down, 2 left and 3 right. Any
	 * other angle draws nothing.
	 */
	private static void drawMarker(Graphics graphics, int cx, int level, int angle) {
		graphics.setClip(0, 0, 220, 176);
		graphics.setColor(colorMask);
		switch (angle) {
			case 0:
				graphics.drawLine(cx, level - 2, cx, level - 2);
				graphics.drawLine(cx - 1, level - 1, cx + 1, level - 1);
				graphics.drawLine(cx - 2, level, cx + 2, level);
				graphics.drawLine(cx - 3, level + 1, cx + 3, level + 1);
				break;
			case 1:
				graphics.drawLine(cx, level + 2, cx, level + 2);
				graphics.drawLine(cx - 1, level + 1, cx + 1, level + 1);
				graphics.drawLine(cx - 2, level, cx + 2, level);
				graphics.drawLine(cx - 3, level - 1, cx + 3, level - 1);
				break;
			case 2:
				graphics.drawLine(cx + 1, level - 3, cx + 1, level + 3);
				graphics.drawLine(cx, level - 2, cx, level + 2);
				graphics.drawLine(cx - 1, level - 1, cx - 1, level + 1);
				graphics.drawLine(cx - 2, level, cx - 2, level);
				break;
			case 3:
				graphics.drawLine(cx - 1, level - 3, cx - 1, level + 3);
				graphics.drawLine(cx, level - 2, cx, level + 2);
				graphics.drawLine(cx + 1, level - 1, cx + 1, level + 1);
				graphics.drawLine(cx + 2, level, cx + 2, level);
		}
	}
}
