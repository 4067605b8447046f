/*
 * Runs the game as a MIDlet: it creates the GameScreen canvas, starts its thread, and acts as the
 * canvas's image loader and save store. Images live in 72 shared canvas.sprites slots. loadAssets
 * picks the slots the current game phase needs, setAssetState sorts requested slots into five
 * groups by index range, and a final action-3 call reads each marked group from its packed
 * resource file through loadImages. Progress, the sound setting and a single flag are kept in
 * three separate record stores. Static tables hold string indices into Localization and per-level
 * data rows.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GulosTale extends MIDlet
{
	public static long seed = 21943579L;
	/**
	 * Each value indexes Localization.strings; 233 is the slot Localization sets to the empty
	 * string, so it pads rows that need fewer than three strings.
	 */
	public static final int storyTextIds[][] = { { 70, 71, 72 }, { 73, 74, 233 }, { 75, 76, 77 }, { 78, 79, 80 }, { 81, 82, 83 }, { 84, 85, 233 }, { 86, 87, 88 }, { 89, 90, 91 }, { 92, 93, 94 }, { 95, 233, 233 }, { 96, 97, 98 }, { 99, 100, 101 }, { 102, 103, 104 }, { 105, 106, 107 }, { 108, 109, 110 }, { 111, 112, 113 }, { 114, 115, 233 }
	};
	/**
	 * Credit strings in display order as indices into Localization.strings; each 233 yields an
	 * empty entry.
	 */
	public static final int creditTextIds[] = { 116, 117, 118, 119, 233, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 233, 135, 136, 137, 138, 139, 140, 141, 142,
			143, 144, 145, 146, 147, 148, 149, 150, 233, 151, 152, 153, 154, 155, 156, 157, 158, 159 };
	/**
	 * Up to four string indices per sign, padded with the empty-string index 233.
	 */
	public static final int signTextIds[][] = { { 160, 161, 162, 163 }, { 164, 165, 233, 233 }, { 166, 167, 233, 233 }, { 168, 169, 233, 233 }, { 170, 171, 233, 233 }, { 172, 173, 233, 233 },
			{ 174, 175, 233, 233 }, { 176, 177, 233, 233 }, { 178, 179, 233, 233 }, { 180, 181, 233, 233 }, { 182, 183, 233, 233 }, { 184, 185, 186, 233 }, { 187, 188, 189, 190 },
			{ 191, 192, 193, 233 }, { 194, 195, 196, 233 }, { 197, 198, 233, 233 }, { 199, 200, 201, 202 }, { 203, 204, 205, 233 }, { 206, 207, 208, 209 }, { 210, 211, 212, 213 },
			{ 214, 215, 216, 217 }
	};
	/**
	 * Eighteen rows of nine values each; carrierEnemies and carriedItems also have eighteen rows,
	 * and the rows holding only -1 are the same rows in both.
	 */
	public static final int levelStats[][] = { { 600, 540, 0xffff, 20, 520, 0, 0, 0, 0 }, { 780, 560, 0, 70, 540, 0, 60, 0, 0 }, { 800, 600, 0, 20, 580, 0, 60, 0, 0 },
			{ 760, 500, 0, 60, 220, 0, 60, 0, 0 }, { 600, 600, 0, 0, 0, 0, 60, 0, 0 }, { 200, 900, 0, 0, 0, 0, 60, 0, 0 }, { 200, 900, 0xffff, 20, 120, 0, 0, 0, 0 },
			{ 200, 900, 200, 30, 60, 5, 55, 0, 0 }, { 200, 900, 250, 180, 860, 8, 60, 0, 0 }, { 200, 1000, 250, 20, 980, 12, 70, 0, 0 },
			{ 200, 900, 250, 60, 880, 15, 50, 0, 0 }, { 300, 900, 10, 280, 880, 0, 0, 0, 0 }, { 400, 400, 0xffff, 60, 160, 0, 0, 1, 1 }, { 300, 600, 250, 240, 240, 10, 40, 1, 1 },
			{ 300, 900, 200, 280, 140, 12, 30, 1, 1 }, { 900, 400, 250, 20, 80, 14, 70, 1, 1 }, { 600, 600, 200, 100, 580, 16, 90, 1, 1 }, { 900, 300, 20, 30, 220, 0, 0, 1, 1 }
	};
	/**
	 * A {-1} row means the level has no entries here; the other rows hold five values, in the same
	 * rows where carriedItems has five.
	 */
	public static final int carrierEnemies[][] = { { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { 0, 2, 4, 6, 9 }, { 1, 2, 8, 9, 11 }, { 0, 1, 5, 6, 7 }, { 2, 3, 4, 6, 7 }, { -1 }, { -1 }, { 0, 2, 5, 6, 9 }, { 2, 5, 6, 8, 11 }, { 0, 8, 9, 10, 11 }, { 1, 3, 4, 11, 14 }, { -1 }
	};
	public static final int carriedItems[][] = { { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { 0, 3, 8, 12, 16 }, { 1, 5, 8, 11, 18 }, { 5, 8, 9, 12, 17 }, { 4, 6, 9, 12, 18 }, { -1 },
			{ -1 }, { 0, 3, 7, 13, 15 }, { 2, 6, 10, 12, 17 }, { 3, 8, 11, 15, 18 }, { 5, 7, 12, 16, 19 }, { -1 }
	};
	/**
	 * Set by loadFlag from the stored byte in the GulosTale2 store.
	 */
	static boolean tutorialStarted = false;
	private Display display;
	private GameScreen canvas;
	private Thread gameThread;
	/**
	 * Static so that startApp can tell a resume from the first start.
	 */
	static boolean paused = false;
	/**
	 * Parameters of the group being read; setAssetState action 3 sets them just before each
	 * loadImages call.
	 */
	String resourceName = null;
	int tableSize = 0;
	int entrySize = 0;
	int totalSize = 0;
	boolean loaded = false;
	int expectedSize = 0;
	int bufferSize = 0;
	/**
	 * Both buffers exist only while loadImages runs and are set to null afterwards.
	 */
	private byte headerBuffer[];
	private byte dataBuffer[];
	/**
	 * One flag per sprite slot: set means requested by action 1, and a slot is read only when it
	 * is flagged and its image is still null.
	 */
	private boolean loadedFlags[];
	/**
	 * Per-group markers, one for each slot range; set when a slot in that range is requested and
	 * cleared once the group has been read.
	 */
	private boolean pendingGroup0 = false;
	private boolean pendingGroup1 = false;
	private boolean pendingGroup2 = false;
	private boolean pendingGroup3 = false;
	private boolean pendingGroup4 = false;
	Command okCommand = null;
	Command exitCommand = null;
	/**
	 * Loading-bar counters: loadAssets sets loadTotal for each phase, and loadedCount grows by one
	 * per decoded image.
	 */
	public int loadTotal = 100;
	public int loadedCount = 0;

	public GulosTale()
	{
		display = Display.getDisplay(this);
		canvas = new GameScreen(this);
	}

	/**
	 * The static paused flag separates a resume from the first start, so a resume keeps the
	 * running thread and the images already loaded.
	 */
	public void startApp()
	{
		if (paused)
		{
			paused = false;
		}
		else
		{
			display.setCurrent(canvas);
			canvas.sprites = new Image[72];		// total number of images to load
			// Must stay the same length as sprites, since setAssetState and loadImages index both
			// up to 71.
			loadedFlags = new boolean[72];
			canvas.initGame();
			gameThread = new Thread(canvas);
			// Priority 1 is Thread.MIN_PRIORITY.
			gameThread.setPriority(1);
			gameThread.start();
		}
	}

	public void pauseApp()
	{
		paused = true;
	}

	/**
	 * Also reached from setAssetState when reading a resource fails.
	 */
	public void destroyApp(boolean unconditional)
	{
		canvas.stopMusic();
		canvas.releasePlayers();
		clearDisplay();
		notifyDestroyed();
	}

	private void clearDisplay()
	{
		display.setCurrent(null);
	}

	/**
	 * Audio is always stopped and released, but images load only when the current gamePhase's key
	 * slot is still null, so repeat calls in the same phase read nothing. Each branch first drops
	 * every slot with action 5, then requests slots with action 1, resets loadedCount, and reads
	 * them with action 3. Requests made before action 5 would be wiped, and action 3 before the
	 * requests would read nothing. Sounds are reloaded and the canvas timing flags are reset
	 * afterwards.
	 */
	public void loadAssets()
	{
		canvas.stopMusic();
		canvas.releasePlayers();
		if (canvas.gamePhase == 7 && canvas.sprites[canvas.backgroundIndex] == null)
		{
			// In phase 7 the background slot comes from canvas.backgroundIndex; all the other
			// slots are fixed.
			setAssetState(0, 5);
			setAssetState(canvas.backgroundIndex, 1);
			setAssetState(25, 1);
			setAssetState(26, 1);
			setAssetState(42, 1);
			setAssetState(20, 1);
			setAssetState(21, 1);
			setAssetState(67, 1);
			setAssetState(28, 1);
			setAssetState(29, 1);
			setAssetState(31, 1);
			setAssetState(30, 1);
			setAssetState(32, 1);
			setAssetState(33, 1);
			setAssetState(34, 1);
			setAssetState(35, 1);
			setAssetState(36, 1);
			setAssetState(37, 1);
			setAssetState(38, 1);
			setAssetState(39, 1);
			setAssetState(40, 1);
			setAssetState(41, 1);
			setAssetState(44, 1);
			setAssetState(46, 1);
			setAssetState(48, 1);
			setAssetState(49, 1);
			setAssetState(50, 1);
			setAssetState(51, 1);
			setAssetState(52, 1);
			setAssetState(66, 1);
			setAssetState(53, 1);
			setAssetState(54, 1);
			setAssetState(55, 1);
			setAssetState(56, 1);
			setAssetState(57, 1);
			setAssetState(58, 1);
			setAssetState(59, 1);
			setAssetState(60, 1);
			setAssetState(61, 1);
			setAssetState(62, 1);
			setAssetState(63, 1);
			setAssetState(64, 1);
			setAssetState(65, 1);
			setAssetState(68, 1);
			setAssetState(69, 1);
			setAssetState(71, 1);
			setAssetState(23, 1);
			setAssetState(24, 1);
			setAssetState(22, 1);
			setAssetState(70, 1);
			setAssetState(27, 1);
			setAssetState(43, 1);
			setAssetState(45, 1);
			setAssetState(4, 1);
			setAssetState(47, 1);
			loadTotal = 66;
			loadedCount = 0;
			// Only this branch draws the bar before reading starts; in the other branches it first
			// appears as loadImages decodes each image.
			canvas.drawLoadingBar();
			setAssetState(0, 3);
			canvas.loadSounds();
			canvas.loading = false;
			canvas.introShown = false;
			// Only this branch also resets lastSecond.
			canvas.lastSecond = currentTimeSeconds();
			canvas.clock = System.currentTimeMillis();
		}
		else if (canvas.gamePhase == 3 && canvas.sprites[3] == null)
		{
			setAssetState(0, 5);
			setAssetState(5, 1);
			setAssetState(4, 1);
			setAssetState(2, 1);
			setAssetState(3, 1);
			loadTotal = 8;
			loadedCount = 0;
			setAssetState(0, 3);
			canvas.loadSounds();
			canvas.loading = false;
			canvas.introShown = false;
			canvas.clock = System.currentTimeMillis();
		}
		else if (canvas.gamePhase == 6 && canvas.sprites[18] == null)
		{
			setAssetState(0, 5);
			setAssetState(5, 1);
			setAssetState(6, 1);
			setAssetState(7, 1);
			setAssetState(8, 1);
			setAssetState(13, 1);
			setAssetState(16, 1);
			setAssetState(17, 1);
			setAssetState(18, 1);
			setAssetState(14, 1);
			setAssetState(4, 1);
			loadTotal = 12;
			loadedCount = 0;
			setAssetState(0, 3);
			canvas.loadSounds();
			canvas.loading = false;
			canvas.introShown = false;
			canvas.clock = System.currentTimeMillis();
		}
		else if (canvas.gamePhase == 4 && canvas.sprites[9] == null)
		{
			setAssetState(0, 5);
			setAssetState(17, 1);
			setAssetState(16, 1);
			setAssetState(13, 1);
			setAssetState(9, 1);
			setAssetState(10, 1);
			setAssetState(11, 1);
			setAssetState(4, 1);
			loadTotal = 8;
			loadedCount = 0;
			setAssetState(0, 3);
			canvas.loadSounds();
			canvas.loading = false;
			canvas.introShown = false;
			canvas.clock = System.currentTimeMillis();
			// Phase 4 also seeds animTimer2 from the clock, truncated to int, and turns animating
			// on.
			canvas.animTimer2 = (int) canvas.clock;
			canvas.animating = true;
		}
		else if (canvas.gamePhase == 5 && canvas.sprites[19] == null)
		{
			setAssetState(0, 5);
			setAssetState(4, 1);
			setAssetState(11, 1);
			setAssetState(12, 1);
			setAssetState(19, 1);
			loadTotal = 6;
			loadedCount = 0;
			setAssetState(0, 3);
			canvas.loadSounds();
			canvas.loading = false;
			canvas.introShown = false;
			canvas.clock = System.currentTimeMillis();
		}
		else if (canvas.gamePhase == 8 && canvas.sprites[16] == null)
		{
			setAssetState(0, 5);
			setAssetState(4, 1);
			setAssetState(16, 1);
			loadTotal = 3;
			loadedCount = 0;
			setAssetState(0, 3);
			canvas.loadSounds();
			canvas.loading = false;
			canvas.introShown = false;
			canvas.clock = System.currentTimeMillis();
		}
	}

	/**
	 * Action 1 requests a slot, 2 drops one slot, 3 reads every requested group, and 5 drops all
	 * slots; any other action value does nothing.
	 */
	public void setAssetState(int index, int action)
	{
		switch (action)
		{
			case 1:
				// A repeated request for a slot that is already flagged changes nothing.
				if (!loadedFlags[index])
				{
					loadedFlags[index] = true;
					// Group ranges are 0-1, 2-3, 4-19, 20-41 and 42-71, matching the first/end
					// pairs passed to loadImages below. For example, slot 25 falls in 20-41 and is
					// read from resource4.bin.
					if (index < 2)
						pendingGroup0 = true;
					else if (index < 4)
						pendingGroup1 = true;
					else if (index < 20)
						pendingGroup2 = true;
					else if (index < 42)
						pendingGroup3 = true;
					else
						pendingGroup4 = true;
				}
				break;
			case 2:
				// The slot is read again only after a new action-1 request followed by action 3.
				loadedFlags[index] = false;
				canvas.sprites[index] = null;
				break;
			case 3:
				// Groups are read in index order. Each tableSize is three bytes per slot in the
				// group's range: the 16 slots 4-19 give 48, and the 30 slots 42-71 give 90.
				try
				{
					if (pendingGroup0)
					{
						resourceName = "resource1.bin";
						tableSize = 6;
						expectedSize = 7024;
						bufferSize = 7024;
						entrySize = 3;
						totalSize = 13200; 			// end offset of the last image
						loaded = false;
						loadImages(0, 2);		// image slots 0 and 1
						pendingGroup0 = false;
					}
					if (pendingGroup1)
					{
						resourceName = "resource2.bin";
						tableSize = 6;
						expectedSize = 7544;
						bufferSize = 7544;
						entrySize = 3;
						totalSize = 7875;
						loaded = false;
						loadImages(2, 4);
						pendingGroup1 = false;
					}
					if (pendingGroup2)
					{
						resourceName = "resource3.bin";
						tableSize = 48;
						expectedSize = 4087;
						bufferSize = 4087;
						entrySize = 3;
						totalSize = 23211;
						loaded = false;
						loadImages(4, 20);
						pendingGroup2 = false;
					}
					if (pendingGroup3)
					{
						resourceName = "resource4.bin";
						tableSize = 66;
						expectedSize = 2185;
						bufferSize = 2185;
						entrySize = 3;
						totalSize = 16876;
						loaded = false;						
						loadImages(20, 42);
						pendingGroup3 = false;
					}
					if (pendingGroup4)
					{
						resourceName = "resource5.bin";
						tableSize = 90;
						expectedSize = 1603;
						bufferSize = 1603;
						entrySize = 3;
						totalSize = 14438;
						loaded = false;						
						loadImages(42, 72);
						pendingGroup4 = false;
					}
				}
				catch (Exception exception)
				{
					// Any failure while reading a group ends the application.
					System.out.println((new StringBuffer()).append("ResourceManager - ").append(exception).toString());
					exception.printStackTrace();
					destroyApp(true);
				}
				break;
			case 5:
				// The bound 72 must match the sprite array size set in startApp.
				for (int k = 0; k < 72; k++)
				{
					loadedFlags[k] = false;
					canvas.sprites[k] = null;
				}
				break;
		}
	}

	/**
	 * Reads the images for slots first to end-1 from resourceName in one forward pass. The file
	 * begins with a table of entrySize-byte little-endian offsets, one per slot and counted from
	 * the start of the file. An image runs from its own offset to the next slot's offset, and the
	 * last slot ends at totalSize. Slots that are not requested are stepped over.
	 */
	private void loadImages(int first, int end) throws Exception
	{
		int length = 0;
		int position = 0;
		int index = 0;
        System.gc();
        Thread.yield();
		DataInputStream inputstream = new DataInputStream(getClass().getResourceAsStream(resourceName));
		headerBuffer = new byte[tableSize];
		dataBuffer = new byte[bufferSize];
		inputstream.readFully(headerBuffer);
		// the stream now stands just past the offset table
		position = tableSize;
		for (int n = first; n < end; n++)
		{
			System.gc();
			Thread.yield();
			// Slots that are unrequested or already loaded are passed over; their bytes are
			// skipped by the offset jump of the next slot that is read.
			if (loadedFlags[n] && canvas.sprites[n] == null)
			{
				// Three bytes, low byte first: for example 0x10, 0x20, 0x00 give 0x2010 = 8208.
				index = (n - first) * entrySize;
				int offset = headerBuffer[index++] & 0xff;
				offset += (headerBuffer[index++] & 0xff) << 8;
				offset += (headerBuffer[index++] & 0xff) << 16;
				length = 0;
				// The last slot has no following table entry, so its length comes from totalSize.
				if (n == end - 1)
					length = totalSize - offset;
				else
				{
					// The next slot's offset is read even when that slot is not requested, so the
					// length is right in either case.
					length = (headerBuffer[index++] & 0xff);
					length += (headerBuffer[index++] & 0xff) << 8;
					length += (headerBuffer[index++] & 0xff) << 16;
					length -= offset;
				}
				// The stream only moves forward, and position counts the bytes consumed so far;
				// this relies on offsets rising with slot number.
				if (offset > position)
				{
					inputstream.skipBytes(offset - position);
					position = offset;
				}
				// dataBuffer holds bufferSize bytes, so no image in the group may be longer than
				// that.
				inputstream.readFully(dataBuffer, 0, length);
				canvas.sprites[n] = Image.createImage(dataBuffer, 0, length);
				loadedCount++;
				canvas.drawLoadingBar();
				canvas.flushGraphics();
				position += length;
			}
		}
		inputstream.close();
		headerBuffer = null;
		dataBuffer = null;
		System.gc();
	}

	/**
	 * Writes three records in a fixed order: 1 holds the settings bytes, 2 holds bestItems as is,
	 * and 3 holds bestTimes. Returns true only if every write and the close succeed.
	 */
	public boolean saveGame()
	{
		RecordStore recordstore = null;
		boolean flag = false;
		byte settings[] = new byte[3];
		byte timesData[] = new byte[canvas.bestTimes.length * 4];
		try
		{
			recordstore = RecordStore.openRecordStore("GulosTale", true);
			settings[0] = canvas.world;
			settings[1] = canvas.levelNumber;
			// Stored inverted: 1 means time trials are locked and 0 means unlocked; loadGame reads
			// it the same way.
			settings[2] = !canvas.timeTrialsUnlocked ? (byte) 1 : 0;
			for (int i = 0; i < canvas.bestTimes.length; i++)
			{
				timesData[i * 4] = (byte) ((canvas.bestTimes[i] >> 24) & 0xff);
				timesData[i * 4 + 1] = (byte) ((canvas.bestTimes[i] >> 16) & 0xff);
				timesData[i * 4 + 2] = (byte) ((canvas.bestTimes[i] >> 8) & 0xff);
				timesData[i * 4 + 3] = (byte) (canvas.bestTimes[i] & 0xff);
			}
			// A store with records already in it is assumed to hold IDs 1 to 3 from an earlier
			// first save; on a new store, addRecord numbers the three records 1, 2 and 3.
			if (recordstore.getNumRecords() > 0)
			{
				recordstore.setRecord(1, settings, 0, settings.length);
				recordstore.setRecord(2, canvas.bestItems, 0, canvas.bestItems.length);
				recordstore.setRecord(3, timesData, 0, timesData.length);
			}
			else
			{
				recordstore.addRecord(settings, 0, settings.length);
				recordstore.addRecord(canvas.bestItems, 0, canvas.bestItems.length);
				recordstore.addRecord(timesData, 0, timesData.length);
			}
			recordstore.closeRecordStore();
			flag = true;
		}
		catch (Exception _ex)
		{
			try
			{
				// If the store never opened, recordstore is still null and the resulting exception
				// is swallowed by the inner catch.
				recordstore.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		recordstore = null;
		settings = null;
		timesData = null;
		return flag;
	}

	/**
	 * Opening without create fails when nothing has been saved; the exception is swallowed, the
	 * canvas is left untouched, and the result is false.
	 */
	public boolean loadGame()
	{
		RecordStore recordstore = null;
		boolean flag = false;
		byte settings[] = new byte[3];
		byte timesData[] = new byte[canvas.bestTimes.length * 4];
		try
		{
			recordstore = RecordStore.openRecordStore("GulosTale", false);
			if (recordstore.getNumRecords() > 0)
			{
				recordstore.getRecord(1, settings, 0);
				// Record 2 is copied straight into the existing bestItems array, so the record
				// must not be longer than that array.
				recordstore.getRecord(2, canvas.bestItems, 0);
				recordstore.getRecord(3, timesData, 0);
				canvas.world = settings[0];
				canvas.levelNumber = settings[1];
				canvas.timeTrialsUnlocked = settings[2] == 0;
				for (int i = 0; i < canvas.bestTimes.length; i++)
				{
					// The top byte needs no mask, because a shift by 24 pushes any sign-extension
					// bits out; for example the bytes 0, 0, 1, 44 rebuild 300.
					canvas.bestTimes[i] = timesData[i * 4] << 24;
					canvas.bestTimes[i] = canvas.bestTimes[i] | ((timesData[i * 4 + 1] & 0xff) << 16);
					canvas.bestTimes[i] = canvas.bestTimes[i] | ((timesData[i * 4 + 2] & 0xff) << 8);
					canvas.bestTimes[i] = canvas.bestTimes[i] | (timesData[i * 4 + 3] & 0xff);
				}
				flag = true;
			}
			recordstore.closeRecordStore();
		}
		catch (Exception _ex)
		{
		}
		recordstore = null;
		settings = null;
		timesData = null;
		return flag;
	}

	public void saveSound(boolean flag)
	{
		RecordStore recordstore = null;
		byte data[] = new byte[1];
		data[0] = flag ? (byte) 1 : 0;
		try
		{
			recordstore = RecordStore.openRecordStore("GulosTaleSound", true);
			if (recordstore.getNumRecords() > 0)
				recordstore.setRecord(1, data, 0, data.length);
			else
				recordstore.addRecord(data, 0, data.length);
			recordstore.closeRecordStore();
		}
		catch (Exception _ex)
		{
			try
			{
				recordstore.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		recordstore = null;
		data = null;
	}

	/**
	 * Returns true when the store is missing or empty; once a byte is stored, only the value 1
	 * gives true.
	 */
	public boolean loadSound()
	{
		boolean flag = true;
		RecordStore recordstore = null;
		byte data[] = new byte[1];
		try
		{
			recordstore = RecordStore.openRecordStore("GulosTaleSound", false);
			if (recordstore.getNumRecords() > 0)
			{
				recordstore.getRecord(1, data, 0);
				flag = data[0] == 1;
			}
			recordstore.closeRecordStore();
		}
		catch (Exception _ex)
		{
		}
		recordstore = null;
		data = null;
		return flag;
	}

	/**
	 * Same single-record pattern as saveSound but in the GulosTale2 store, and it also reports
	 * whether the save succeeded.
	 */
	public boolean saveFlag(boolean flag)
	{
		RecordStore recordstore = null;
		boolean saved = false;
		byte data[];
		try
		{
			recordstore = RecordStore.openRecordStore("GulosTale2", true);
			data = new byte[1];
			data[0] = flag ? (byte) 1 : 0;
			if (recordstore.getNumRecords() > 0)
				recordstore.setRecord(1, data, 0, data.length);
			else
				recordstore.addRecord(data, 0, data.length);
			recordstore.closeRecordStore();
			saved = true;
		}
		catch (Exception exception)
		{
			try
			{
				recordstore.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		recordstore = null;
		data = null;
		return saved;
	}

	/**
	 * The return value only says whether a record existed; the stored flag itself goes into the
	 * static tutorialStarted.
	 */
	public boolean loadFlag()
	{
		RecordStore recordstore = null;
		boolean flag = false;
		byte data[];
		try
		{
			recordstore = RecordStore.openRecordStore("GulosTale2", false);
			data = new byte[1];
			if (recordstore.getNumRecords() > 0)
			{
				recordstore.getRecord(1, data, 0);
				tutorialStarted = data[0] != 0;
				flag = true;
			}
			recordstore.closeRecordStore();
		}
		catch (Exception exception)
		{
		}
		recordstore = null;
		data = null;
		return flag;
	}

	public static int currentTimeSeconds()
	{
		// Seconds since the epoch, truncated to int.
		return (int) (System.currentTimeMillis() / 1000L);
	}

	/**
	 * Edges are inclusive, so boxes that only touch count as overlapping. On each axis the test
	 * passes if box 1's start or end lies within box 2's span, or if box 1 covers box 2's whole
	 * span. Example: (0,0,10,10) against (10,0,5,5): x1+w1=10 lies in 10..15 and y1=0 lies in
	 * 0..5, so the result is true.
	 */
	public final boolean boxesOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		if (((y1 >= y2) && (y1 <= (y2 + h2))) || (((y1 + h1) >= y2) && ((y1 + h1) <= (y2 + h2))) || ((y1 <= y2) && ((y1 + h1) >= (y2 + h2))))
		{
			if (((x1 >= x2) && (x1 <= (x2 + w2))) || (((x1 + w1) >= x2) && ((x1 + w1) <= (x2 + w2))) || ((x1 <= x2) && ((x1 + w1) >= (x2 + w2))))
				return true;
		}
		return false;
	}
}
