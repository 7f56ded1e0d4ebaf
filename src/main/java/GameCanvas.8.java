import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	public static final byte STR_ID_HELP = 0, STR_ID_INTRO = 1;

	public static Hero hero;
	public static Sprite focusSprite;
	public static Sprite anchorSprite;
	public static Sprite heldSprite;
	public static Sprite spawnSprite;
	public static Sprite bossSprite;
	public static Sprite platformSprite;
	public static Sprite triggerSprite;
	public static Sprite doorSprite;
	public static Sprite pickupSprite = null;
	public static int keyPressed;
	public static byte levelIndex;
	public static Sprite[] sprites;
	public static byte[] spriteFlags;
	public static int spriteCount;
	public static byte[][] animTable;
	public static byte[][] levelData;
	public static short mapWidth;
	public static short mapHeight;
	public static short cameraX;
	public static short cameraY;
	public static short scrollX;
	public static short scrollY;
	public static Vector entities = new Vector(24);
	public static int frameCount;
	public static Sprite activeSprite;
	public static Sprite mountSprite;
	public static short[] animFrames;
	public static Sprite[][] actorGrid;
	public static Sprite[] cellRow;
	public static short[] rowOffsets;
	public static boolean paused;
	public static int elapsedTicks;
	public static Random random = new Random();
	public static int nextScreen;
	public static int screenId = 0;
	public static Actor[] actors;
	public static Actor currentActor;
	public static int menuIndex2;
	public static int selectedOption;
	public static boolean redrawAll;
	public static int loadStep;
	public static byte[] mapBytes;
	public static byte[] graphicsData;
	public static short[] textOffsets;
	public static short[] enemyY;
	public static byte[] altTextBuffer;
	public static short[] altTextOffsets;
	public static int originX;
	public static int originY;
	public static int timer = 0;
	public static int targetX;
	public static int targetY;
	public static InputStream resourceStream;
	public static DataInputStream dataReader;
	public static int lastKey;
	public static int heldState;
	public static int entityCount;
	public static boolean spawnAtCheckpoint;
	public static int cursor;
	public static String pendingUrl;
	public static int savedCursor = 0;
	public static boolean cinematic;
	public static boolean levelComplete;
	public static short spawnX;
	public static short spawnY;
	public static int pendingX;
	public static int levelTime;
	public static int pendingY;
	public static int bumpY;
	public static int timeBonus;
	public static int shakeTime;
	public static int[] commandSlots = new int[5];
	public static boolean demoMode;
	public static int bonusCount = 0;
	public static int bonusTarget;
	public static int colorMask = 65280;
	public static int accumulator;
	public static int activeMenuIndex = -1;
	public static int comboTimer;
	public static int pendingEvent = 0;
	public static short[] checkpointData = new short[24];
	public static boolean hasCheckpoint = false;
	public static short[][] tracks;
	public static int trackFrame = -1;
	public static boolean trackFinished = true;
	public static boolean levelReset;
	public static boolean hasExtraLives;
	public static int availableCount;
	public static int animSpeed;
	public static int menuCursor;
	public static int menuCursor2;
	public static Image[] menuIcons;
	public static Image arrowIcon;
	public static int hudWidth;
	public static int[][] mapScores;
	public static int mapIndex;
	public static String[] menuLabels;

	/**
	 * Consumes the event, so it reports true once per pendingEvent being set.
	 */
	public static boolean pollPendingEvent()
	{
		if (pendingEvent != 0)
		{
			pendingEvent = 0;
			return true;
		}
		return false;
	}

	// Stores the current level state so it can be restored later
	public static void saveCheckpoint(int spriteIndex)
	{
		checkpointData[0] = (short) spriteIndex;
		checkpointData[1] = activeSprite.index;
		if (heldSprite != null)
		{
			checkpointData[2] = heldSprite.index;
		} else
		{
			checkpointData[2] = -1;
		}
		checkpointData[3] = (short) comboTimer;
		checkpointData[4] = (short) heldState;
		checkpointData[5] = platformSprite == null ? (short) -1 : platformSprite.index;
		if (focusSprite != null)
		{
			checkpointData[8] = focusSprite.index;
		} else
		{
			checkpointData[8] = -1;
		}
		checkpointData[9] = (short) (demoMode ? 1 : 0);
		checkpointData[10] = (short) bonusCount;
		checkpointData[11] = (short) bonusTarget;
		checkpointData[14] = (short) timeBonus;
		checkpointData[15] = (short) pendingX;
		checkpointData[17] = (short) levelTime;
		checkpointData[16] = (short) pendingY;
		checkpointData[18] = (short) bumpY;
		checkpointData[19] = cameraX;
		checkpointData[20] = cameraY;
		checkpointData[21] = spawnX;
		checkpointData[22] = spawnY;
		checkpointData[6] = scrollX;
		checkpointData[7] = scrollY;
		hasCheckpoint = true;
		for (int i = 0; i < sprites.length; i++)
		{
			if (sprites[i] != null)
			{
				sprites[i].saveState();
			}
		}
	}

	private static void restoreCheckpoint()
	{
		if (!hasCheckpoint)
		{
			return;
		}
		resetLevelState();
		for (int i = 0; i < actorGrid.length; i++)
		{
			for (int j = 0; j < actorGrid[i].length; j++)
			{
				actorGrid[i][j] = null;
			}
		}
		for (int i = 0; i < sprites.length; i++)
		{
			if (sprites[i] != null)
			{
				sprites[i].restoreState();
			}
		}
		if (anchorSprite != null)
		{
			anchorSprite.linked = null;
			anchorSprite.attached = null;
		}
		activeSprite = sprites[checkpointData[1]];
		elapsedTicks = 0;
		commandSlots[0] = -1;
		commandSlots[3] = 0;
		redrawAll = true;
		screenId = 14;
		// The saved values below are assigned after loadLevel, so they override whatever it sets.
		// Sprite states were restored first so the index lookups point at restored sprites.
		loadLevel((byte) 0, 0);
		// When the checkpoint was taken while mounted, control goes to the mount's linked sprite
		// and no held sprite is reattached.
		if (activeSprite == mountSprite)
		{
			activeSprite = mountSprite.linked;
		} else if (checkpointData[2] >= 0)
		{
			heldSprite = sprites[checkpointData[2]];
			heldSprite.attachTo(1, heldSprite.index);
		}
		// The combo is not restored from the checkpoint; it always restarts at zero.
		comboTimer = 0;
		heldState = checkpointData[4];
		if (checkpointData[5] >= 0)
		{
			platformSprite = sprites[checkpointData[5]];
		} else
		{
			platformSprite = null;
		}
		// A saved -1 leaves focusSprite as null, as set by resetLevelState.
		if (checkpointData[8] >= 0)
		{
			focusSprite = sprites[checkpointData[8]];
		}
		demoMode = checkpointData[9] == 1;
		bonusCount = checkpointData[10];
		bonusTarget = checkpointData[11];
		timeBonus = checkpointData[14];
		pendingX = checkpointData[15];
		levelTime = checkpointData[17];
		pendingY = checkpointData[16];
		bumpY = checkpointData[18];
		cameraX = checkpointData[19];
		cameraY = checkpointData[20];
		spawnX = checkpointData[21];
		spawnY = checkpointData[22];
		scrollX = checkpointData[6];
		scrollY = checkpointData[7];
		if (hero != null)
		{
			setHudValue(4, hero.lives);
		}
		if (checkpointData[0] >= 0)
		{
			Sprite sprite = sprites[checkpointData[0]];
			sprite.sendEvent(3, checkpointData[0]);
			if (spawnAtCheckpoint)
			{
				hero.posX = sprite.posX;
				hero.posY = sprite.posY;
				hero.mode = 1;
				hero.changeMode(1);
			}
		}
		System.gc();
	}

	private static void resetLevelState()
	{
		levelComplete = false;
		levelReset = true;
		heldSprite = null;
		trackFrame = -1;
		tracks = (short[][]) null;
		pickupSprite = null;
		focusSprite = null;
		entities.removeAllElements();
		entities.trimToSize();
		entityCount = 0;
		triggerSprite = null;
		paused = false;
		Sprite.sharedData = null;
		Sprite.sharedOffsets = null;
		Sprite.sharedLookup = null;
		Sprite.selectedIndex = -1;
		EffectPool.activeCount = 0;
		Hero.hitCount = 0;
		heldState = 0;
		platformSprite = null;
		demoMode = false;
		levelTime = 0;
		pendingX = 0;
		bumpY = 0;
		pendingY = 0;
		timeBonus = 0;
		scrollX = 0;
		scrollY = 0;
		shakeTime = 0;
		doorSprite = null;
		Sprite.focusedIndex = -1;
		if (Sprite.pool != null)
		{
			// Assumes the shared pool has at least 25 entries.
			for (int i = 0; i < 25; i++)
			{
				Sprite.pool[i].flags &= ~8;
				Sprite.pool[i].linked = null;
				Sprite.pool[i].attached = null;
			}
		}
	}

	private static void applyTracks(short[][] trackList, int frame)
	{
		for (int i = 0; i < trackList.length; i++)
		{
			applyTrack(trackList[i], frame);
		}
	}

	// Each key of a track holds 4 shorts: frame (low 9 bits), x, y and flags/animation
	private static void applyTrack(short[] track, int frame)
	{
		// A track whose sprite word has the top bit set is skipped entirely.
		if ((track[0] & 0x8000) != 0)
		{
			return;
		}
		Sprite sprite = sprites[track[0]];
		int prevKey = -1;
		int nextKey = -1;
		// Keys are scanned in order: prevKey ends as the last key whose frame is at or before
		// frame, and nextKey as the first one after it (-1 when frame is past the last key).
		for (int key = 1; key < track.length; key += 4)
		{
			if (frame < (track[key + 0] & 0x1ff))
			{
				nextKey = key;
				break;
			}
			prevKey = key;
		}
		short keyFlags = track[prevKey + 3];
		if ((keyFlags & 0x4000) != 0)
		{
			sprite.deactivate();
			return;
		}
		if ((keyFlags & 0x8000) != 0)
		{
			sprite.flags &= ~0x200;
		} else
		{
			sprite.flags |= 0x200;
			if ((sprite.flags & 0x20000) != 0)
			{
				// Cells are 64 pixels square, so posY 130 gives row 2.
				sprite.cellRow = (byte) (sprite.posY / 64);
				sprite.cellCol = (byte) (sprite.posX / 64);
				sprite.updateCell();
			}
		}
		if ((keyFlags & 0x2000) != 0)
		{
			sprite.flags |= 1;
		} else
		{
			sprite.flags &= ~1;
		}
		int newX = sprite.posX;
		int newY = sprite.posY;
		int anim = track[prevKey + 3] & 0xff;
		// Frames elapsed since the previous key, used as the position within its animation.
		int animFrame = frame - (track[prevKey + 0] & 0x1ff);
		// Interpolate towards the next key
		if ((sprite.flags & 0x20) != 0 && nextKey > 0)
		{
			// Each frame moves 1/(frames left) of the remaining distance, so the sprite lands
			// exactly on the key position at the key frame. Example: x=100, target 130, key at
			// frame 10, now frame 7: 30/3=10, so x becomes 110. The divisor is never zero because
			// nextKey was chosen with a key frame greater than frame.
			newX += (track[nextKey + 1] - newX) / ((track[nextKey + 0] & 0x1ff) - frame);
			newY += (track[nextKey + 2] - newY) / ((track[nextKey + 0] & 0x1ff) - frame);
			if (frame + 1 == (track[nextKey + 0] & 0x1ff))
			{
				anim = track[nextKey + 3] & 0xff;
			}
		}
		sprite.setAnimation(anim, animFrame, newX, newY);
		sprite.update();
		if ((keyFlags & 0x1000) != 0)
		{
			// Bits 9-15 of the key's frame word carry a 7-bit command number, tagged with 0x8400
			// before it is queued.
			commandSlots[4] = track[prevKey + 0] >> 9 & 0x7f | 0x8400;
		}
		if (sprite.type == 22)
		{
			if (nextKey < 0)
			{
				// A type-22 sprite with no key ahead marks the whole track set as done.
				trackFinished = true;
				return;
			}
			// Keys at most one frame apart force a full redraw.
			if ((track[nextKey + 0] & 0x1ff) - (track[prevKey + 0] & 0x1ff) <= 1)
			{
				redrawAll = true;
			}
		}
	}

	public static void applyPendingSwap(boolean swap) 
	{
		// Acts only in demo mode and then clears it, so it applies at most once.
		if (demoMode) 
		{
			if (swap) 
			{
				bumpY = -bumpY;
				pendingY = bumpY;
				
			} else 
			{
				pendingX = levelTime;
			}
			
			demoMode = false;
			smoothCamera(true);
		}
	}

	private static void loadResource(int resourceId) 
	{
		// <editor-fold defaultstate="collapsed" desc=" Load resource ">
		if (resourceId != 2 && resourceId != 1) 
		{
			graphicsData = null;
			enemyY = null;
		}
		
		DataInputStream stream;
		
		try {
			stream = new DataInputStream(openResource("/t"));

			short numResources = stream.readShort();
			short[] offsets = new short[numResources];
			short[] counts = new short[numResources];
			int skipBytes = 0;

			// The header lists (byte length, entry count) per resource, and the data blocks follow
			// in the same order, so the bytes of every earlier resource are summed and skipped.
			for (int i = 0; i < numResources; ++i) {
				offsets[i] = stream.readShort();
				counts[i] = stream.readShort();
				if (i < resourceId) 
				{
					skipBytes += offsets[i];
				}
			}

			byte[] data = new byte[offsets[resourceId]];
			short[] indexTable = new short[1 + counts[resourceId]];

			stream.skip(skipBytes);
			stream.readFully(data);

			short write = 0;

			indexTable[write++] = 0;

			// Entries are separated by a 0xFF byte, and each table slot holds the start of one
			// entry. The last byte is not scanned, so a trailing separator adds no empty entry.
			// The final slot holds the total length: bytes "A B FF C D" give {0, 3, 5}.
			for (short i = 0; i < offsets[resourceId] - 1; ++i) 
			{
				if (data[i] == (byte) -1) 
				{
					indexTable[write++] = (short) (i + 1);
				}
			}

			indexTable[counts[resourceId]] = offsets[resourceId];
			if (resourceId == 1) 
			{
				altTextBuffer = data;
				altTextOffsets = indexTable;
			} else if (resourceId != 2) 
			{
				graphicsData = data;
				enemyY = indexTable;
			} else 
			{
				mapBytes = data;
				textOffsets = indexTable;
			}

			stream.close();

			if (resourceId == 3) 
			{
				patchVersionString();
			}

			
	} // </editor-fold>
		catch (Exception e) {
		}

	}

	// <editor-fold defaultstate="collapsed" desc=" Screen transition ">
	private static void changeState(int newState) 
	{
		// nextScreen keeps the screen being left, which the branches below test.
		nextScreen = screenId;
		screenId = newState;
		if (newState == 5) 
		{
			cursor = 0;
			
			// Screen 20 already loaded resource 3 and the UI layers, so coming from 4 or 20 skips
			// reloading them.
			if (nextScreen != 4 && nextScreen != 20) 
			{
				loadResource(3);
				loadUiLayers(14);
			}
			
			loadUrlProperties();
			
		}else if (newState == 12) 
		{
			cursor = 1;
			menuIndex2 = 0;
			Hero.powerLevel = 1;
			Hero.missiles = 0;
			
		}else if (newState == 20) 
		{
			loadResource(3);
			loadUiLayers(14);
				
		} else if (newState == 13) 
		{
			if (nextScreen != 21) {
				menuIndex2 = getByte(4);
			}
			Hero.powerLevel = 1;
			Hero.missiles = 0;
			accumulator = 0;
			
		} else if (newState == 14) 
		{
			clearInput();
		} else if (newState == 19) 
		{
			cinematic = true;
			stopSoundEffect(1);
			releaseUiLayers(8);
			if (menuIcons != null) 
			{
				releaseMenuImages();
			}
			loadResource(STR_ID_HELP);
			
		} else if (newState == 8) {
			loadMenuImages();
		}

	}
	// </editor-fold>

	public static int localSin(int angle) 
	{
		int q = 0;
		
		if (angle < 0) 
		{
			q = -1;
		}else 
		{
			q = 1;
		}
		
		// sineTable covers 0-90 degrees. The other quadrants mirror it, and q applies sin(-x) =
		// -sin(x). Example: -200 gives q=-1 and abs=200, so the result is sineTable[20], matching
		// sin(160).
		int abs = Math.abs(angle % 360);
		// Quadrant 1
		if (abs <= 90) 
		{
			return sineTable[abs] * q;
		}
		// Quadrant 2
		if (abs <= 180) 
		{
			return sineTable[180 - abs] * q;
		}
		// Quadrant 3
		if (abs <= 270) 
		{
			return -sineTable[abs - 180] * q;
		}
		return -sineTable[360 - abs] * q;
	}

	public static int localCos(int angle) 
	{
		return localSin(angle + 90);
	}

	/*
	* Degree version of the fixed point functions.
	*/
	public static final int localTan(int angle) 
	{
		// The result is the ratio times 256, since the table's own scale cancels out.
		return localSin(angle) * 256 / localCos(angle);
	}

	// <editor-fold defaultstate="collapsed" desc=" URL ">
	private static void loadUrlProperties() {
		// Loaded only once; later calls keep the first result.
		if (menuLabels != null) {
			return;
		}
		
		String[] keys = {
			"URL-BRAR", "URL-DOND", "URL-AS44", "URL-WH-SCDA", "URL-WH-GANG", "URL-WH-NBCO", "URL-WH",
			"URL-BS-RF06", "URL-BS-RSVE", "URL-BS-ASP3", "URL-BS", "URL-ACTION", "URL-OPERATOR"
		};
		menuLabels = new String[13];
		hasExtraLives = false;
		
		for (int i = 0; i < 13; i++) 
		{
			String value = ((MIDlet) GloftAMAR.instance).getAppProperty(keys[i]);
			if (value != null) {
				value = value.trim();
				// Blank and "no" count as absent. "DEL" is kept as a marker that hides the item.
				if (value.length() == 0) {
					value = null;
				} else if (value.equals("no")) {
					value = null;
				} else if (!value.equals("DEL")) {
					hasExtraLives = true;
				}
			}
			
			// A missing value among the first three keys also sets hasExtraLives.
			if (value == null && i <= 2) {
				hasExtraLives = true;
			}
			
			menuLabels[i] = value;
		}
	}

	private static String getUrlProperty(int menuAction, int index) {
		
		String menulabels;
		
		// Actions 0-2 map to keys 0-2, action 3 to keys 3-6, action 4 to keys 7-10, action 5 to
		// key 11 and action 6 to key 12.
		if (menuAction >= 0 && menuAction <= 2) {
			menulabels = menuLabels[menuAction];
		}else if (menuAction == 5) 
		{
			menulabels = menuLabels[11];
		}else if (menuAction == 6) 
		{
			menulabels = menuLabels[12];
		}else if (menuAction == 3) 
		{
			menulabels = menuLabels[3 + index];
		}else if (menuAction == 4) 
		{
			menulabels = menuLabels[7 + index];
		}else 
		{
			menulabels = null;
		}
		
		return menulabels;
	}

	// </editor-fold>
	private static void loadMenuImages() 
	{
		if (menuIcons != null) 
		{
			return;
		}
		menuIcons = new Image[9];
		resourceStream = openResource("/igp");
		dataReader = new DataInputStream(resourceStream);
		int i = 0;
		
		try {
			
			for (; i < menuIcons.length; i++) 
			{
				int length;
				
				length = readValue(dataReader, 3) & 0xff;
				length |= (readValue(dataReader, 3) & 0xff) << 8;
				byte[] imageData = readBytes(dataReader, length);
				menuIcons[i] = Image.createImage(imageData, 0, length);
			}
			
			dataReader.close();
			dataReader = null;
			resourceStream = null;
			
		} catch (Exception e) {
		}
		
		loadResource(STR_ID_INTRO);
	}

	private static void initMenu() 
	{
		playSound(7);
		
		if (getByte(5) == 0) 
		{
			setByte(5, 1);
			syncSaveRecord(true);
			arrowIcon = null;
		}
		
		menuCursor2 = 0;
		
		while (!isMenuItemAvailable(menuCursor2)) 
		{
			menuCursor2++;
			menuCursor2 %= 7;
			mapIndex = hudWidth = 0;
		}
		
		availableCount = 0;
		
		for (int i = 0; i < 7; i++) 
		{
			if (isMenuItemAvailable(i)) 
			{
				availableCount++;
			}
		}
		
		mapScores = new int[2][];
		mapScores[0] = new int[4];
		mapScores[1] = new int[4];
		
		int count = 0;
		animSpeed = 4;
		
		// mapScores[0] packs the indexes of the usable action-3 entries, and animSpeed counts
		// them. With entries 0 and 2 present it becomes {0, 2, 0, 0} and 2. The second loop does
		// the same for action 4 with menuCursor.
		for (int i = 0; i < 4; i++) 
		{
			String value = getUrlProperty(3, i);
			
			if (value != null && !value.equals("DEL")) 
			{
				mapScores[0][count++] = i;
			} else 
			{
				animSpeed--;
			}
		}
		
		int count2 = 0;
		menuCursor = 4;
		
		for (int i = 0; i < 4; i++) 
		{
			String value = getUrlProperty(4, i);
			
			if (value != null && !value.equals("DEL")) 
			{
				mapScores[1][count2++] = i;
			} else 
			{
				menuCursor--;
			}
		}
		
	}

	private static void releaseMenuImages() 
	{
		menuIcons = null;
		altTextBuffer = null;
		altTextOffsets = null;
		mapScores = null;
		System.gc();
	}

	private static boolean isMenuItemAvailable(int menuAction) 
	{
		String value = null;
		boolean result = false;
		
		if (menuAction == 3 || menuAction == 4) 
		{
			for (int i = 0; i < 4; i++) 
			{
				value = getUrlProperty(menuAction, i);
				
				if (value != null && !value.equals("DEL")) 
				{
					result = true;
					break;
				}
			}
			
		} else if (menuAction == 6 || (menuAction >= 0 && menuAction <= 2)) {
			value = getUrlProperty(menuAction, 0);
			
			if (value == null || !value.equals("DEL")) 
			{
				result = true;
			}
			
		} else {
			value = getUrlProperty(menuAction, 0);
			
			if (value != null && !value.equals("DEL")) 
			{
				result = true;
			}
		}
		return result;
	}

	private static void handleMenuInput() 
	{
		if (consumeInput(131072, true)) 
		{
			if (nextScreen != 5) 
			{
				playSound(7);
			}
			
			changeState(5);
			cursor = savedCursor;
			
		} else if (consumeInput(1032, true)) {
			// Wraps over the 7 menu items and skips unavailable ones. The list selection resets to
			// the top.
			do {
				menuCursor2++;
				menuCursor2 %= 7;
				hudWidth = mapIndex = 0;
			} while (!isMenuItemAvailable(menuCursor2));
		} else if (consumeInput(260, true)) {
			do {
				menuCursor2--;
				menuCursor2 = (menuCursor2 < 0 ? 6 : menuCursor2);
				hudWidth = mapIndex = 0;
			} while (!isMenuItemAvailable(menuCursor2));
		} else if (consumeInput(328192, true)) {
			String url = null;
			
			if (menuCursor2 == 3 || menuCursor2 == 4) 
			{
				// hudWidth is the selected row, translated through mapScores to the entry's key
				// index.
				url = getUrlProperty(menuCursor2, mapScores[menuCursor2 - 3][hudWidth]);
			}else 
			{
				url = getUrlProperty(menuCursor2, 0);
			}
			
			if (url == null) 
			{
				return;
			}
			pendingUrl = url;
			System.out.println("3333333333333333333333333333333");
			try {
				((MIDlet) GloftAMAR.instance).platformRequest(pendingUrl);
			} catch (Exception e) {
			}
			
		}
		if (menuCursor2 == 3 || menuCursor2 == 4) {
			int maxItems = (menuCursor2 == 3 ? animSpeed : menuCursor);
			// hudWidth is the selected row and mapIndex the first of the 4 visible rows. The
			// window scrolls only when the selection leaves it.
			if (consumeInput(65, true)) {
				hudWidth--;
				hudWidth = hudWidth < 0 ? 0 : hudWidth;
				if (hudWidth < mapIndex) {
					mapIndex--;
				} else {
					return;
				}
				
			} else if (consumeInput(4098, true)) {
				hudWidth++;
				hudWidth = (hudWidth > maxItems - 1 ? maxItems - 1 : hudWidth);
				if (hudWidth - mapIndex >= 4) {
					mapIndex++;
				}
			}
		}
	}

	private static void paintMenu(Graphics g) 
	{
		int imageY = 0;
		int yOffset = 0;
		int textId = -1;
		int imageId = -1;
		g.setClip(0, 0, 220, 176);
		fillGradient(g, 0, 0, 220, 176, (menuCursor2 == 5 ? 2031616 : 0), (menuCursor2 == 5 ? 9044224 : 250));
		boolean isMenuAvailable = true;
		
		if (menuCursor2 >= 0 && menuCursor2 <= 2) 
		{
			if (getUrlProperty(menuCursor2, 0) == null) 
			{
				isMenuAvailable = false;
			}
			
			int textY = menuCursor2 - 0;
			imageY = 25;
			yOffset = 25 + menuIcons[4 + textY].getHeight();
			imageId = 4 + textY;
			drawTextBlock(g, 1026 + textY, 0, 0, yOffset, 220, 176, 3, 1, 0, 0);
			textId = 1024;
		} else if (menuCursor2 != 3 && menuCursor2 != 4) 
		{
			if (menuCursor2 == 5) 
			{
				imageY = 10;
				imageId = 1;
				textId = 1025;
				drawText(g, 1040, 110, 65, 17, 0, 0);
				drawText(g, 1041, 110, 77, 17, 0, 2);
			} else if (menuCursor2 == 6) {
				String url = getUrlProperty(menuCursor2, 0);
				
				if (url == null) {
					isMenuAvailable = false;
				}
				
				textId = 1025;
				imageId = 0;
				imageY = 6;
				paintMenuFooter(g);
			}
		} else 
		{
			imageY = 6;
			imageId = 0;
			int totalItems = (menuCursor2 == 3 ? animSpeed : menuCursor);
			int itemCount = totalItems > 4 ? 4 : totalItems;
			
			yOffset = 0;
			if (itemCount == 4) 
			{
				yOffset = 58;
			} else if (itemCount == 3) 
			{
				yOffset = 58;
			} else if (itemCount == 2) 
			{
				yOffset = 68;
			} else if (itemCount == 1) 
			{
				yOffset = 80;
			}
			int baseY = yOffset;
			drawText(g, menuCursor2 == 3 ? 1029 : 1034, 110, 30, 17, 0, 2);
			int baseIndex = menuCursor2 == 3 ? 1030 : 1035;
			int modeBase = menuCursor2 == 3 ? 0 : 1;
			for (int i = mapIndex; i < mapIndex + itemCount; i++) 
			{
				int modeIndex = mapScores[menuCursor2 - 3][i];
				
				if (modeIndex != 3) 
				{
					// menuIcons[7] is a sheet of 15x15 cells, with the column chosen by entry and
					// the row by list. Entry 3 uses its own image instead.
					g.setClip(16, baseY - 7, 15, 15);
					g.drawImage(menuIcons[7], 16 - modeIndex * 15, baseY - 7 - modeBase * 15, 20);
				} else 
				{
					g.setClip(0, 0, 220, 176);
					g.drawImage(menuIcons[8], 16, baseY, 6);
				}
				
				drawTextBlock(g, baseIndex + modeIndex, 0, 36, baseY - 12, 220, 24, 2, 6, 0, modeIndex == 3 ? 2 : 0);
				baseY += 26;
			}
			
			g.setClip(0, 0, 220, 176);
			// Example: yOffset 58, hudWidth 5, mapIndex 2 puts the frame at 58-12+78 = 124.
			int selectedItemY = yOffset - 12 + 26 * (hudWidth - mapIndex);
			g.setColor(16711680);
			g.drawRect(9, selectedItemY, 202, 24);
			colorMask = 65535;
			
			// Arrows above and below show that rows are scrolled out of view.
			if (mapIndex > 0) {
				drawMarker(g, 110, yOffset - 14, 0);
			}
			
			if (mapIndex + itemCount < totalItems) {
				drawMarker(g, 110, yOffset - 14 + 26 * itemCount, 1);
			}
		}
		g.setClip(0, 0, 220, 176);
		if (imageId >= 0) {
			g.drawImage(menuIcons[imageId], 110, imageY, 17);
		}
		
		if (activeMenuIndex >= 0) {
			return;
		}
		
		// Blinks: the box is drawn only in the second half of each second.
		if (isMenuAvailable && textId >= 0 && System.currentTimeMillis() % 1000L > 500L) {
			int boxW;
			int boxH;
			int boxX;
			int boxY;
			if (textId == 1025) {
				boxW = 92;
				boxH = 13;
				boxX = 64;
				boxY = 143;
			} else {
				boxW = 88;
				boxH = 20;
				boxX = 66;
				boxY = 78;
			}
			g.setColor(16711680);
			g.fillRect(boxX, boxY, boxW, boxH);
			if (textId == 1025) {
				drawTextBlock(g, textId, 0, 0, boxY - 1, 220, 22, 3, 17, 0, 0);
			} else {
				drawTextBlock(g, textId, 0, 0, boxY - 1, 220, 22, 3, 3, 0, 0);
			}
		}
		
		// Side arrows appear only when there is another item to switch to.
		if (availableCount > 1) {
			g.setClip(0, 0, 220, 176);
			int offsetX = 0;
			long timeMillis = System.currentTimeMillis();
			int delta = (int) timeMillis;
			// Alternates every 50 ms between 0 and 1, so offsetX flips between 1 and 0 and the
			// side arrows jiggle.
			int modulus = (delta = Math.abs(delta) / 50 % 2);
			offsetX = 0 + (Math.abs(modulus - 1) - 0);
			g.drawImage(menuIcons[2], 0 + offsetX, 88, 6);
			g.drawImage(menuIcons[2 + 1], 220 - offsetX + 1, 88, 10);
		}
		
		if (isMenuAvailable) {
			drawSideLabels(g, 3, 2);
		} else {
			drawSideLabels(g, 3, -1);
		}
	}

	private static void paintMenuFooter(Graphics g) 
	{
		drawText(g, 1042, 110, 30, 17, 0, 2);
		drawText(g, 1040, 110, 65, 17, 0, 0);
		drawText(g, 1043, 110, 77, 17, 0, 2);
		drawTextBlock(g, 1044, 0, 0, 89, 220, 176, 5, 17, 0, 0);
	}
}
