/*
 * Runs the whole game inside one MIDP GameCanvas. A thread loop in run() redraws about every 66
 * ms, and renderFrame picks what to draw and advance from gamePhase and menuPhase: the intro,
 * menus, story and credit screens, result and game-over screens, the in-game menu, and play
 * itself. Key events only set heldKey or move a menu cursor, and the next frame's update reads
 * them, so input and simulation meet through shared fields rather than through calls. During play
 * updateGame moves enemies, mechanisms and the player's state machine and resolves collisions,
 * then drawScene moves the camera and paints the map and HUD. Positions and speeds are 16.16
 * fixed-point values scaled by the measured frame time, and loadLevel reads each level from a
 * bundled binary file and splits the map into screen-sized cells that limit which objects get
 * tested; initGame must run before the loop starts.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// ---------------------------------------------------
// ----------------- SCREENS  ------------------------
// ---------------------------------------------------
///////////////////////////////////////////////////////////////////////////////////////////////
public class GameScreen extends GameCanvas implements Runnable {

////////////////////////////////////////////////////////////////
// Declarations
////////////////////////////////////////////////////////////////
	
    int pendingKey = -1;

    //--------- Flags
    public boolean hasSaveGame = false;

	/**
	 * Player's vertical position in 16.16 fixed point. The pixel value (playerY >> 16) is the
	 * bottom edge of the 25-pixel collision box built in hitTest, so standing on a surface means
	 * this equals the surface's top y.
	 */
	public int playerY;
	/**
	 * Horizontal speed in 16.16 pixels per millisecond. updatePlayer adds velocityX * frameTime to
	 * playerX, applies friction toward zero and caps it at ±9829, about 9.9 pixels per 66 ms
	 * frame.
	 */
	public int velocityX;
	/**
	 * Player position before the latest move. hitTest compares it with the current position to
	 * tell which side of a box was crossed this frame.
	 */
	public int prevY;
	public int prevX;
    /**
     * 1 means facing left and 2 facing right. Right-facing player frames sit 15 further along the
     * sprite strip, and a throw copies this value as its direction.
     */
    public short facing;
    public short lastFacing;
	/**
	 * Scratch box edge written by hitTest for the player and by findBlockNear for an enemy, so it
	 * only holds a meaningful value right after one of those calls.
	 */
	public int boxLeft;
	public short cellY;
	public short moveStep;
	/**
	 * Top of the player box at the previous position, used to detect the head passing up through a
	 * box's underside.
	 */
	public int prevBoxTop;
    public int bonusCoinCount;
    public short playerState;
	/**
	 * Ones digit of levelTime for the HUD clock, recomputed each drawn frame.
	 */
	public int timeUnits;
	/**
	 * Set to 0 for one frame when the player is launched off a raised block, so updatePlayer skips
	 * one gravity step and then sets it back to 1.
	 */
	public int gravityOn;
    public int actionCount;
    public int bestAction;
    public int actionIndex;
    /**
     * Top-left corner of the visible area in map pixels; every draw subtracts it from world
     * coordinates.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Where updateCamera wants the view to go; the camera moves a limited step toward it each
     * frame.
     */
    public int cameraTargetX;
	/**
	 * Items picked up in the current level; collectPickups stops counting at 20 even though more
	 * pickups can still disappear.
	 */
	public byte itemsCollected;
    public int cameraTargetY;
    public boolean finished;
    public boolean grounded;
    /**
     * Left edge of the player box at the previous position, paired with boxLeft to detect
     * horizontal crossings.
     */
    public int prevBoxLeft;
	public boolean instantJump;
	public boolean lastFiredState;
	public boolean paused;
    /**
     * Default player start in map pixels, already scaled by 3/2 from the level table in loadLevel.
     */
    public int playerStartX;
    /**
     * Selects a group of four frames in the platform strip (frame + tileSet * 4) and a frame in
     * the 90-pixel platform piece, so one level table value restyles all platforms.
     */
    public short tileSet;
	public short jumpCount;
    /**
     * One row per static platform: x, y, width, and a bit mask with bit i set when the platform
     * touches cell i or one of its neighbours; the height is always 30.
     */
    public int[][] platforms;
    /**
     * Map size in pixels after the 3/2 scaling done in loadLevel; camera and player bounds are
     * clamped against these.
     */
    public int mapWidth;
    public int mapHeight;
	public boolean forceAni;
    /**
     * levelNumber before the most recent loadLevel; on entering a world's hub it picks the door
     * the player appears at.
     */
    public int previousLevel;
    public short rowIndex;
    public short columnIndex;
	/**
	 * Per-step offsets of the block during the pick-up animation, indexed by stateTimer >> 16 and
	 * filled with 22, 15 and 7 in initGame.
	 */
	public short[] pickUpOffsetX;
	public short[] pickUpOffsetY;
	/**
	 * 0 when no hurt effect is shown, otherwise the 1-based frame of the five-frame effect drawn
	 * by drawScene.
	 */
	public int hurtEffectFrame;
	public short selectedItem;
	public int levelTimer;
	public int elapsedTicks;
	public int respawnTimer;
	public int bonusTimer;
	public int comboCount;
	public int livesLeft;
	public int scoreDisplay;
	public short spawnIndex;
	public int spawnTimer;
	public short itemCount;
	public int exitX;
	public int exitY;
	public int scrollX;
	public int scrollY;
    public int[][] actionList;
    public int[][] spriteData;
    /**
     * One row of 19 ints per enemy: 0 and 1 spawn x and y, 2 type, 3 direction bits, 4 and 5 left
     * and right patrol limits, 6 flags (1 alive, 4 held in a block, 8 knocked out), 7 ground
     * timer, 8 and 9 pixel position, 10 fixed-point animation counter, 11 support index or shot
     * slot, 12 and 13 fixed-point position, 14 vertical speed, 15 ground y, 16 direction restored
     * on reset, 17 carries an item, 18 turn latch.
     */
    public int[][] enemies;
    /**
     * One row per trigger: x, y, width, height, flag bits and an id. Flag 1 marks a hazard strip,
     * bit 4 a level door, bit 8 a world door and bit 16 a sign; the id names the target level,
     * world or sign text.
     */
    public int[][] triggers;
    /**
     * One slot per shooting enemy: fixed-point x and y, 1 while in flight, travel direction (2
     * means right), and a fixed-point animation counter.
     */
    public int[][] shots;
    public int[][] itemGrid;

	// best moves count, used after level complete
    public byte[] bestItems;
    /**
     * Best time per level in seconds, or -1 when the level has no time yet; paired with bestItems
     * by level index.
     */
    public int[] bestTimes;
	/**
	 * Set by loadLevel on a hub when exactly four of the world's first five levels have a time; it
	 * opens door 5, the bonus level.
	 */
	public boolean bonusUnlocked = false;
	/**
	 * Length of a long platform lying more than 30 pixels left of the view; drawScene starts the
	 * middle tiles after it, rounded down to a multiple of 30.
	 */
	public int clipLeft;
	public int clipTop;
	public short tileIndex;
	/**
	 * Where the last raised block was placed: 0 left of the player, 1 right of the player, 2 under
	 * the player. updateBounce uses it to steer the player onto the block.
	 */
	public short direction = 0;
    /**
     * Slot in magicBlocks of the most recently raised block; it cycles 0, 1, 2, so a fourth block
     * reuses the oldest slot.
     */
    public short blockIndex = 0;

    /**
     * Three raised-block slots. Indexes 0 and 1 are the top-left corner, 3 the remaining life in
     * 16.16 (the block exists while above 0), 4 the appearance phase (0 to 3 while growing, 6
     * during the vanish puff), and 5 the index of an enemy held inside, or -1.
     */
    public static int[][] magicBlocks;
    /**
     * Hit spark: x, y and a 16.16 frame counter, where a counter of -1 means no spark is showing.
     */
    public static int[] impact;
    /**
     * Ring index of the last heart dropped, so a fourth heart replaces the oldest.
     */
    public short droppedHeartIndex = 0;
    /**
     * Three heart slots: x, y, milliseconds left, an animation frame toggled between 0 and 1 each
     * drawn frame, and the kind (1 restores full health, 0 adds one point).
     */
    public static int[][] droppedHearts;
    /**
     * Per enemy: x, y, item variant, and 1 while an item dropped by that enemy lies on the map;
     * sharing the enemy index limits each enemy to one dropped item.
     */
    public static int[][] droppedItems;
    /**
     * Per enemy blink state of its dropped item: current blink interval in ms, a visible flag, and
     * the clock time of the next toggle. The item becomes collectable only once the interval
     * reaches 0.
     */
    public static long[][] dropTimers;

	/**
	 * Index of the type 3 mechanism currently playing its bump animation, or -1 when none is.
	 */
	private int bumpedMechanism;
	private int cellLeft;
	/**
	 * 16.16 progress of the bump animation, advanced by drawScene; the animation ends at 3.0.
	 */
	private int bumpTick;
	/**
	 * Set by checkTriggers when the player overlaps a door or sign; triggerId and triggerFlags
	 * then describe that trigger.
	 */
	private boolean atTrigger;
	private short triggerFlags;
	private short cellTop;
	/**
	 * Set by checkTriggers once its scan has passed a trigger with bit 8; updateLeaving then
	 * treats triggerId as a world number instead of a level.
	 */
	private boolean worldDoor;
	/**
	 * Scratch level index of the hub door currently being drawn.
	 */
	public int doorLevelIndex;
	/**
	 * Positive while a thrown block is flying; set back to 0 when it hits something or leaves the
	 * view.
	 */
	private short throwState;
    /**
     * 16.16 top-left of the carried or thrown block; updateCarriedBlock rewrites it every frame
     * while carrying.
     */
    private int carryX;
    private int carryY;
    /**
     * Vertical speed of the thrown block, positive upward; gravity reduces it by 26 per ms.
     */
    private int throwVelocityY;
    private short throwDirection;
    /**
     * -1 when idle; 0 draws the burst's first image and 1 to 3 the frames of the break strip, one
     * per drawn frame.
     */
    private short burstFrame;
    /**
     * Number of particles whose active flag is set; drawScene skips the particle loop when it is
     * 0.
     */
    public short activeParticles = 0;
    /**
     * Nine particle slots: 16.16 x and y, index 2 left at 0, vertical speed, direction (1 left, 2
     * right), and an active flag.
     */
    private int[][] particles;
    /**
     * Running left-minus-right count for the particle trio being spawned, used to keep both
     * directions represented.
     */
    private short particleBalance;
    /**
     * First slot for the next particle trio; starting at 0 and advancing by 3, it only takes the
     * values 0, 3 and 6.
     */
    public short nextParticle = 0;
	private short frameIndex;
    /**
     * Set once world 3, level 4 is passed with its item target; afterwards a level passed with 20
     * items is loaded as a time trial.
     */
    public boolean timeTrialsUnlocked;
    long randomSeed = -559038737L;

    public GulosTale midlet = null;

    /**
     * Top-level screen: 3 menus, 4 story, 5 credits, 6 result or game-over screen, 7 play, 8
     * ending, 9 in-game menu. renderFrame, keyPressed and loadSounds all switch on it.
     */
    public short gamePhase = 3;
    /**
     * What to return to: handleSelect stores the menu phase before opening help or about, and the
     * story path stores the cursor.
     */
    public short previousState = 3;
    /**
     * True when play started from the tutorial entry, so finishing the tutorial returns to the
     * main menu instead of going on to world 2.
     */
    public boolean tutorialFromMenu = false;
    public boolean doubleBuffered;  	// True if the platform double buffers this canvas

	/**
	 * 1-based world number. Levels of world w occupy indexes (w - 1) * 6 through (w - 1) * 6 + 5,
	 * where offset 0 is that world's hub.
	 */
	public byte world = 0;
	/**
	 * Level within the world: 0 for the hub, 5 for the bonus level, and -1 briefly before a fresh
	 * load so loadLevel uses the default start.
	 */
	public byte levelNumber = 0;
	/**
	 * Index into the level table and the best-result arrays, equal to (world - 1) * 6 +
	 * levelNumber after loadLevel.
	 */
	public int levelIndex = 0;
	public int levelScore = 0;

    public int heldKey;						// key code held for the game update, 666 when none

	//////////// Output
    public Image offscreenImage = null;	// Offscreen image used when the platform does not double buffer
    /**
     * Graphics of offscreenImage; stays null when the canvas is double buffered.
     */
    public Graphics offscreenGraphics = null;
    public Graphics graphics;   					// The current graphics object

    /**
     * Milliseconds left for the level banner; resetLevelState sets it to 3000 and drawScene counts
     * it down.
     */
    public int messageTime = 0;
    public int frameCount = 0;           // Current frame number

    // --------------------
    // ---- Animation members
    // --------------------
    public int lastSecond = 0;
	/**
	 * Start time of the previous frame in ms.
	 */
	public long lastFrameMillis = 0L;
	/**
	 * Start time of the current frame; also the time base for blinking HUD digits and dropped-item
	 * blink timers.
	 */
	public long clock = 0L;
	/**
	 * Milliseconds between the last two frame starts. Every speed is multiplied by it and every
	 * timer reduced by it, so motion follows real time whatever the frame rate.
	 */
	public int frameTime = 0;

	// -------------- Flags
	public boolean animating = false;
	/**
	 * Shared animation value whose meaning depends on the screen: elapsed ms on the story and
	 * credit screens, the arrow bob on the main menu, the tile scroll on the result screen, and
	 * the 16.16 banner x during play.
	 */
	public int animOffset = 0;
	/**
	 * Shared timer: a start timestamp for the story, credit and game-over animations, accumulated
	 * ms on the intro and result screens, and the goal-reached flash timer during play.
	 */
	public int animTimer2 = 0;

	/**
	 * True while renderFrame is free. It is cleared for the duration of one frame, so a call
	 * arriving during a frame returns without drawing.
	 */
	private boolean paintingLock = true;
	/**
	 * Becomes true on the first loading frame; each later loading frame asks the midlet to load
	 * assets.
	 */
	public boolean introShown = false;
    /**
     * While true renderFrame draws no screen, and keyPressed ignores every key because openMenu
     * also requires it to be false.
     */
    public boolean loading = true;

    Font smallFont = null;
    Font hudFont = null;
    Font titleFont = null;

    /**
     * Sub-screen within the menu phase: 0 main menu, 2 level result, 3 game over, 4 level select,
     * 5 help, 6 about, 7 intro; drawMainMenu also draws a layout for 1.
     */
    short menuPhase;
    /**
     * Highlighted entry; on the help and about screens it is the page number and on the story
     * screen the page.
     */
    short menuCursor;
    /**
     * Entry count used for cursor wrap-around.
     */
    short menuSize;
    Image[] sprites;
    DataInputStream dataStream;
	/**
	 * Seven-byte level header: world, level, and the counts of platforms, mechanisms, pickups,
	 * enemies and triggers that follow.
	 */
	byte[] headerBuffer;
	/**
	 * Holds one record of three or six bytes while a level is parsed.
	 */
	byte[] recordBuffer;
	/**
	 * Index of the map cell holding the player; drawing and collisions only consider platforms and
	 * mechanisms whose cell mask has this bit.
	 */
	public short currentCell = 0;
    /**
     * Eight shorts per cell: neighbour indexes above, right, below and left (-1 at the map edge),
     * then left, right, top and bottom bounds in tens of pixels.
     */
    public short[][] cells;
	public Localization textRenderer;
    public int languageIndex = 0;
	/**
	 * Set by drawTooltip or drawSignBox when the box would sit too close to the top; updateCamera
	 * then scrolls up by tooltipShiftY once and clears it.
	 */
	boolean tooltipShift = false;
	int tooltipShiftY = 0;
    /**
     * While true the camera does not follow the player vertically. updateCamera clears it when the
     * player leaves the vertical band and sets it again once vertical speed is 0.
     */
    boolean cameraSmooth = true;

    //--- Music members
	private static int currentTrack;
	/**
	 * One player per track, filled by loadSounds only for the tracks the current phase uses; other
	 * slots stay null.
	 */
	private Player[] musicPlayers;
	public boolean soundOn;
	/**
	 * Time of the last stop or deallocation; updateMusic waits 300 ms after it before starting a
	 * track.
	 */
	private long lastStopTime;
	/**
	 * Track last started, or -1; requestTrack and updateMusic check its player's state.
	 */
	private int currentSong = -1;
	private boolean loopTrack;
	private boolean bgmPaused = false;

    /**
     * True while the in-game menu owns input; renderFrame skips updateGame while it is set.
     */
    public boolean menuLocked = false;

    /**
     * Platform the player pushed sideways into this frame, reset to -1 at the start of each
     * frame's collisions; read by hasClearPath.
     */
    private int pushedPlatform = -1;
    /**
     * 0 when pushed against a platform's left side (hit code 8), 1 against its right side (hit
     * code 16).
     */
    private int pushDirection = -1;
    /**
     * Type 3 or 7 mechanism the player landed on this frame, or -1.
     */
    private int standingMechanism = -1;
    /**
     * 0 when the player stands past the landed mechanism's left end, 1 past its right end, -1
     * otherwise.
     */
    private int edgeSide = -1;
    /**
     * Player's horizontal centre in 16.16 fixed point; the collision box spans 13 pixels left to
     * 12 pixels right of it.
     */
    public int playerX;
    /**
     * Vertical speed in 16.16 pixels per ms, positive upward because updatePlayer subtracts
     * velocityY * frameTime from playerY.
     */
    public int velocityY;
    public int boxTop;
    /**
     * True after the power-up pickup; the player is not hurt and kills enemies on contact until
     * invincibleTime runs out.
     */
    public boolean poweredUp;
    /**
     * Set together with hurt on a hit; drawScene turns it back into hurt after one normal frame,
     * so the hurt pose shows twice.
     */
    public boolean hurtFlash;
    /**
     * Result of the latest hitTest call: -1, or 32 plus side bits.
     */
    public short hitMask;
    /**
     * Positive while the player carries a block; fire then throws it instead of grabbing or using
     * a door.
     */
    public short carryState;
    public int stepCounter;
    /**
     * Seconds shown on the clock: counts down from timeLimit normally and up from 0 in a time
     * trial.
     */
    public int levelTime;
    public boolean running;
    /**
     * True when the current level is run as a time trial, which hides pickups and counts the clock
     * upward.
     */
    public boolean timeTrial;
    public int[][] tileMap;
    public int stepTimer;
    public boolean moving;
    public short[] levelData;
    public short tileCount;
    public int moveTimer;
    /**
     * Default player start y in map pixels, scaled like playerStartX.
     */
    public int playerStartY;
    /**
     * Level time in seconds from the level table, replaced by the time-trial target when timeTrial
     * is set.
     */
    public int timeLimit;
    /**
     * Items needed to pass the level; 0 disables the goal-reached flash.
     */
    public short itemGoal;
    public int[][] objects;
    public int[][] items;
	/**
	 * Drawing area width of 176; the drawn height is 204 throughout, while ScreenHeight (240) is
	 * used only when centerView centres on a point.
	 */
	private static final int ScreenWidth = 88 * 2;
	private static final int ScreenHeight = 120 * 2;
	/**
	 * Player state: 0 idle, 1 walking, 2 jumping, 3 rising onto a block or bouncing, 4 falling, 6
	 * raising a block, 7 hurt, 8 level intro, 9 leaving through a door; updatePlayer dispatches on
	 * it.
	 */
	public short state;
	/**
	 * 16.16 counter whose integer part is the animation step or, in states 8 and 9, the intro and
	 * exit countdown.
	 */
	public int stateTimer;
	/**
	 * The drawn player frame is (stateTimer >> 16) % animLength + animFrame, plus 15 when facing
	 * right; each state sets both values on entry.
	 */
	public short animLength;
	public short animFrame;
	/**
	 * Hit points from 0 to 5; at 0 updateGame switches to the game-over fall.
	 */
	public short health;
	/**
	 * Reused: the number of entries in hitList during collidePlatforms, and the hundreds digit of
	 * the clock while drawing.
	 */
	public int hitCount;
	/**
	 * Milliseconds of protection after a hit or the power-up; while positive, drawScene blinks the
	 * player unless powered up.
	 */
	public int invincibleTime;
	public short spawnCount;
	/**
	 * Index of the background image in sprites; updateGame draws nothing until that image is
	 * loaded.
	 */
	public int backgroundIndex;
	/**
	 * One row of 9 ints per mechanism: x, y, width, type, height or signed travel, speed, state or
	 * velocity, 16.16 offset or frame, and a cell mask. Types 1 and 2 move vertically and
	 * horizontally, 3 is a solid block that can be bumped, 5 a block that can be carried or
	 * broken, 6 a gate, and 7 the switch that opens gates sharing its index-4 value.
	 */
	public int[][] mechanisms;
	/**
	 * One row per pickup: x, y, kind, and flags where bit 0 means visible and bit 3 means it is
	 * held by an enemy until dropped.
	 */
	public int[][] pickups;
	/**
	 * Number of shooting enemies and so of shot slots; 0 leaves shots null.
	 */
	public short shotCount;
	public int auxValue;
    /**
     * Added to the drawn y of dropped items, lifting them one pixel.
     */
    int coinYOffset = -1;
    public boolean blinkVisible;
    public int auraFrame;
    public boolean hurt;
    /**
     * 0 when carrying a raised block, 1 when carrying a type 5 mechanism; it selects the carried
     * image and whether a hit breaks into a burst or particles.
     */
    public short carriedType;
    public short counters[];
    public int hurtEffectX;
    public int hurtEffectY;
    /**
     * Length of a long platform lying more than 30 pixels right of the view; its middle tiles stop
     * short of it and its right cap is skipped.
     */
    public int clipRight;
    /**
     * x of the 30-pixel column under the point where a block was bumped; that column and the ones
     * 30 pixels away rise during the animation.
     */
    private int bumpCellX;
    /**
     * Id of the trigger found by checkTriggers, 0 when none.
     */
    private short triggerId;
	public int bonusCount;

	// Posição da plataforma em criação
	public int platformX;
	/**
	 * Grid-aligned top of the block being raised; platformX holds its x.
	 */
	public int platformY;
	public int extraCount;
	public int extraValue;
	public boolean flagged;
	public boolean visible;
	public int[][] grid;
	public boolean toggled;
	public int[][] tileData;
	private short spareCounter;

    //~ Fields -------------------------------------------------------------------------------------------------------------------------------------------

    public int lastTime = 0;
    /**
     * Current pick-up animation step, indexing pickUpOffsetX and pickUpOffsetY.
     */
    public int pickUpStep;
    public int phase;
    public boolean isJumping;
    public boolean initialized = false;
    public short stage;
    /**
     * Player's pixel x at the last bump from below.
     */
    public int lastPixelX;
    public short hitSide;
    /**
     * Collision queue: side code, index, and 1 for a platform or 0 for a raised block. loadLevel
     * sizes it platforms + 3 because each block and each platform adds at most one entry per pass.
     */
    public int[][] hitList;
    /**
     * hitList entry resolved first, normally the last side contact recorded.
     */
    public int primaryHit;
    /**
     * Loop flag of the search for the next hitList entry that still collides.
     */
    public boolean resolving;
    public int hitIndex;
    public short[] layerOffsets;
    public short[] layerTiles;
    public byte[] levelFlags;
    public static int[] frameTable;
    private short landTimer;
    public boolean gameStarted = false;
    /**
     * Player y where the last stomp bounce started.
     */
    public int jumpStartY;
    public boolean landed;
    public int viewOffset;
    public short levelId;
    public short keyCount = 0;
    public static long[][] timestamps;

    /**
     * True while updateMusic waits out the pause before restarting a looping track.
     */
    private boolean loopPauseStarted = false;

    /**
     * Number of tracks stored in the sound file and slots in musicPlayers.
     */
    private static final int MIDI_COUNT = 22;

    
////////////////////////////////////////////////////////////////
// GameCanvas constructor
////////////////////////////////////////////////////////////////
    public GameScreen(GulosTale midlet) {
        // Passing false keeps key events flowing to keyPressed and keyReleased rather than only to
        // the key-state polling.
        super(false);                                   // Super class constructor

        this.midlet = midlet;
        
        // Without platform double buffering, frames are composed in offscreenImage and copied in
        // one call, avoiding visible partial draws.
        doubleBuffered = isDoubleBuffered();

        if (!doubleBuffered) {  // If platform does not support double buffering, use an offscreen image
            // Height 204 matches the area every screen clears and clips to.
            offscreenImage = Image.createImage(ScreenWidth, 204);
            offscreenGraphics = offscreenImage.getGraphics();
        }

        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        hudFont = Font
                .getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD, Font.SIZE_LARGE);

        itemGrid = null;
        timeUnits = 0;
        
    } // end constructor
    
    
////////////////////////////////////////////////////////////////
// initGame()
////////////////////////////////////////////////////////////////
    public void initGame() {
        // Both timestamps start at now, so the first frameTime is near zero rather than the time
        // since startup.
        lastFrameMillis = System.currentTimeMillis();
    	clock = System.currentTimeMillis();
        
        // One slot per level in the level table; startLevel sets them to -1 (no result) and saved
        // games fill them.
        bestItems = new byte[GulosTale.levelStats.length];
        bestTimes = new int[GulosTale.levelStats.length];
        
        magicBlocks = new int[3][6];
        
        // Three heart slots of five values each, reused in turn by dropFromEnemy.
        droppedHearts = new int[3][5];
		
        // Nine particle slots, room for three trios from spawnParticles.
        particles = new int[9][6];
        
        impact = new int[3];
        pickUpOffsetX = new short[3];
        pickUpOffsetX[0] = 22;
        pickUpOffsetX[1] = 15;
        pickUpOffsetX[2] = 7;
        
        pickUpOffsetY = new short[3];
        pickUpOffsetY[0] = 22;
        pickUpOffsetY[1] = 15;
        pickUpOffsetY[2] = 7;
        
        // The sound setting saved by toggleSound is restored before any track is requested.
        soundOn = midlet.loadSound();
        
        // A stop time of -1 lets updateMusic start the first track without waiting its 300 ms
        // pause.
        lastStopTime = -1L;
        currentTrack = -1;
        
        loopTrack = false;
        
        // load the game if run before
        hasSaveGame = midlet.loadGame();

        setFullScreenMode(true);

        loading = true;

		// The game opens on the intro screen, which is menuPhase 7 inside the menu phase.
		menuPhase = 7;
		gamePhase = 3;
		animTimer2 = 0;
		
        // Language/location management
		String property = System.getProperty("microedition.locale");
		
		languageIndex = 0;
		if (property != null) {
			// The locale string must have at least two characters; its first two are compared with
			// the locales list.
			String localeCode = "" + property.charAt(0) + property.charAt(1);
			String[] locales = {"en", "fr"};
			for (int count = 0; count < locales.length; count++) {
				if (localeCode.equals(locales[count])) {
					languageIndex = count;
					break;
				}
			}
		} else {
			languageIndex = 0;
		}
		languageIndex = 0;
		// The application version is passed to Localization together with the language.
		String appProperty = midlet.getAppProperty("MIDlet-Version");

		// get the localized strings for the language chosen
		textRenderer = new Localization(languageIndex, appProperty);
		// One slot per track; loadSounds fills the ones the current phase uses.
		musicPlayers = new Player[MIDI_COUNT];

    }

    
////////////////////////////////////////////////////////////////
// renderFrame() - draws the current screen
////////////////////////////////////////////////////////////////
    public void renderFrame(Graphics g) {

        // The lock makes a call that arrives while a frame is in progress return without drawing,
        // so one frame's updates finish before the next begins.
        if (paintingLock) {
            paintingLock = false; // lock the render method

            frameCount++;   // update the frameCount

            // With double buffering the canvas Graphics is drawn to directly; otherwise every
            // screen draws into the offscreen image copied at the end.
            if (doubleBuffered) {
                // game canvas
                this.graphics = g;
            } else {
                this.graphics = offscreenGraphics;
            }
            
            // set the text renderer
            textRenderer.setGraphics(graphics);

            // While loading, the first frame only marks introShown and each later frame calls
            // loadAssets; no screen is drawn or updated meanwhile.
            if (loading) {
                if (introShown) {
                    midlet.loadAssets();
				} else {
                    introShown = true;
                }
            } else {
				// Each branch both draws its screen and advances that screen's own timers or
				// state, so a phase only runs while it is shown.
				switch (gamePhase) {
					case 3: // menus
						if (menuPhase == 5) {
							drawHelpScreen();
						} else if (menuPhase == 7) {
							paintIntro();
						} else if (menuPhase == 6) {
							drawAboutScreen();
						} else {
							drawMainMenu();
						}
						break;
					case 4:
						drawStoryScreen();
						break;
					case 5:
						drawScrollingCredits();
						break;
					case 6:
						paintMenuScreen();
						break;
					case 7: // game play
						// While the in-game menu is open gameplay is neither updated nor redrawn,
						// so the last scene stays under the menu box.
						if (!menuLocked) {
							updateGame();
						}
						break;
					case 8:
						drawEndingScreen();
						break;
					case 9:
						drawMenu();
						break;
					default:
						break;
				}
			}


            if (!doubleBuffered) {
                // copy the offscreen image to the main Graphics
                g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

			// These run after the copy, so on a platform without double buffering the icon reaches
			// the screen with the next frame's copy. updateMusic is what actually starts tracks
			// queued by requestTrack.
			drawStatusIcon();
			updateMusic();

            paintingLock = true; // release the render method
        }
    } // end renderFrame


////////////////////////////////////////////////////////////////
// keyPressed(int keyCode) - Keyboard control of menus and play
////////////////////////////////////////////////////////////////
    public void keyPressed(int keyCode) {
        
		// Game actions let the same code serve keypad digits and cursor keys.
		int gameAction = getGameAction(keyCode);

		// The soft keys open the in-game menu
		if ((keyCode == 22 || keyCode == -6)
				&& !loading && gamePhase == 7 && !menuLocked) {
			// openMenu acts only during unlocked, loaded play; when it locks the menu the key is
			// consumed here and no game action follows.
			openMenu();
			if (menuLocked) {
				clearKeyState();
				return;
			}
		}
		
		// All input is dropped while a level or screen is loading.
		if (loading) {
			return;
		}

		// During play keys only set heldKey, which the player states read on the next update and
		// often clear; fire acts at once through updatePlayerState.
		if (gamePhase == 7) {
			switch (gameAction) {
				case UP:
					// Jump: read by resetState and updateWalking.
					heldKey = KEY_NUM2;
					break;
				case LEFT:
					heldKey = KEY_NUM4;
					break;
				case RIGHT:
					heldKey = KEY_NUM6;
					break;
				case FIRE:
					updatePlayerState();
					break;
				case GAME_A:
					// Raises a block to the left of the player in raiseMagicBlock.
					heldKey = KEY_NUM1;
					break;
				case GAME_B:
					// Raises a block to the right of the player.
					heldKey = KEY_NUM3;
					break;
				default:
					// Any other action releases the held key.
					clearKeyState();
					break;
			}
		} else {
			// soft keys act as fire outside of game play
			if (keyCode == 22 || keyCode == -6) {
				gameAction = FIRE;
			}

			// Result or game-over screen: the cursor moves, and fire only starts the closing
			// animation; paintMenuScreen carries out the choice once it sees animating.
			if (gamePhase == 6) {
				switch (gameAction) {
					case UP:
					case LEFT:
						if (!animating) {
							// move the cursor up
							menuCursor--; 
							if (menuCursor < 0) {
								// Wraps to the last entry.
								menuCursor = (byte) (menuSize - 1);
							}
						}
						break;
					case RIGHT:
					case DOWN:
						if (!animating) {
							// move the cursor down
							menuCursor++;
							if (menuCursor >= menuSize) {
								menuCursor = 0;
							}
						}
						break;
					case FIRE:
					case GAME_A:
					case GAME_B:
					case GAME_C:
					case GAME_D:
						if (!animating) {
							// Only differences of this timestamp are taken, so keeping the low 32
							// bits of the clock is enough.
							animTimer2 = (int) System.currentTimeMillis();
							animating = true;
						}
						break;
					default:
						break;
				}
			} else if (gamePhase == 4) {
				// Story: a key first stops a running page animation, then turns pages, and on the
				// last page starts a new game at world 2's hub.
				if (animating) {
					animating = false;
				} else if (menuCursor < (GulosTale.storyTextIds.length - 1)) {
					// next page
					menuCursor++;
				} else {
					try {
						// A short pause and a collection run precede allocating the level's
						// arrays.
						Thread.sleep(100L);
					} catch (Exception e) {
					}
					loading = true;
					System.gc();
					Thread.yield();
					// startLevel clears all best results, so this path always begins a fresh game.
					startLevel((byte) 2, (byte) 0);
					gamePhase = 7;
				}
			} else if (gamePhase == 5) {
				// Credits: while the title box waits, a key starts the timed sequence; once more
				// than 2 s of it have passed, fire skips to the current world's hub.
				if (animating) {
					animTimer2 = (int) System.currentTimeMillis();
					animating = false;
				} else if ((animOffset > 2000) && (gameAction == FIRE)) {
					loading = true;
					System.gc();
					Thread.yield();
					// load the next level
					loadLevel((world - 1) * 6);
					gamePhase = 7;
				}
			} else if (gamePhase == 8) {
				// Ending screen: any key goes to the current world's hub.
				loading = true;
				System.gc();
				Thread.yield();
				// load the next level
				loadLevel((world - 1) * 6);
				gamePhase = 7;
			} else if (gamePhase == 9) {
				// In-game menu: cursor values line up with handleMenuSelect's cases, and moving
				// skips entries the current layout lacks, as drawMenu does when drawing.
				switch (gameAction) {
					case UP:
					case LEFT:
						// move the cursor up
						menuCursor--;
						
						// World 1 has no hub entry (2); a hub has neither restart (1) nor hub (2).
						// Moving up from 3 on a hub passes 2 and 1 and lands on 0.
						if (1 == world) {
							if (menuCursor == 2) {
								menuCursor--;
							}
						} else if (0 == levelNumber) {
							if (menuCursor == 2) {
								menuCursor--;
							}
							if (menuCursor == 1) {
								menuCursor--;
							}
						}
						
						if (menuCursor < 0) {
							menuCursor = (byte) (menuSize - 1);
						}
						requestTrack(17, 0);
						break;
					case RIGHT:
					case DOWN:
						// move the cursor down
						menuCursor++;
						
						if (1 == world) {
							if (menuCursor == 2) {
								menuCursor++;
							}
						} else if (0 == levelNumber) {
							if (menuCursor == 1) {
								menuCursor++;
							}
							if (menuCursor == 2) {
								menuCursor++;
							}
						}
						
						if (menuCursor >= menuSize) {
							menuCursor = 0;
						}
						requestTrack(17, 0);
						break;
					case FIRE:
						handleMenuSelect();
						break;
					default:
						break;
				}
			} else if (gamePhase == 3) {
				// Entries 3 and 4 are the sound switch in its two states. Moving steps over
				// whichever does not match soundOn, so only 3 is reachable with sound on and only
				// 4 with sound off. Example: sound on, cursor 5, up gives 4 and then 3.
				if (menuPhase != 5 && menuPhase != 6 && menuPhase != 7) {
					switch (gameAction) {
						case UP:
						case LEFT:
							// move the cursor up
							menuCursor--;
							if (menuCursor == 3) {
								menuCursor--;
							}
							if ((menuCursor == 4)
									&& (true == soundOn)) {
								menuCursor--;
							}
							
							if (menuCursor < 0) {
								menuCursor = (byte) (menuSize - 1);
							}
							requestTrack(17, 0);
							break;
						case RIGHT:
						case DOWN:
							// move the cursor down
							menuCursor++;
							if (menuCursor == 4) {
								menuCursor++;
							}
							if ((menuCursor == 3)
									&& (false == soundOn)) {
								menuCursor++;
							}
							
							if (menuCursor >= menuSize) {
								menuCursor = 0;
							}
							requestTrack(17, 0);
							break;
						case FIRE:
							requestTrack(18, 0);
							handleSelect();
							break;
						default:
							break;
					}
				} else if (keyCode != 666) {
					// Help, about and intro screens: any real key advances them; 666 is the no-key
					// value and is ignored.
					handleSelect();
				}
			}
		}
    } // end keyPressed(int keyCode)
    
 

////////////////////////////////////////////////////////////////
// keyReleased(int keyCode)
////////////////////////////////////////////////////////////////
    protected void keyReleased(int keyCode) {
		// Releasing any key stops the held action, so only one held key is tracked.
		clearKeyState();
    } // end keyReleased()

    
////////////////////////////////////////////////////////////////
// clearKeyState() - Clears the held key
////////////////////////////////////////////////////////////////
    public void clearKeyState() {
        // 666 matches none of the KEY_NUM codes the player states compare against.
        heldKey = 666; // no key held
    } // end clearKeyState()
    
    
////////////////////////////////////////////////////////////////
// run() - Animates the game screen
////////////////////////////////////////////////////////////////
    public void run() {
        // Frame loop of the game thread: each pass measures frameTime, sleeps so passes start at
        // least 66 ms apart, then renders and flushes.
        while (true) {
            // Skip frames while the app is paused
        	if (GulosTale.paused) {
        		// While the midlet is paused the loop spins without drawing. clock is not
        		// refreshed meanwhile, so the first frame after a pause measures the whole paused
        		// span as frameTime, and updatePlayer's 30-pixel step limit caps the resulting
        		// jump.
        		continue;
        	}
			lastFrameMillis = clock;	// save the time the last frame was started
        	clock = System.currentTimeMillis();	// store the new frame time

			// Example: frames started at 1000 and 1040 give frameTime 40, so the thread sleeps 26
			// ms; motion in this frame still uses 40.
			frameTime = (int) (clock - lastFrameMillis);

        	if (frameTime < 66) {// The last frame was faster than 66 ms. Wait a while then draw the next frame.
	        	try {
	        		Thread.sleep(66 - frameTime);
	        	} catch (Exception e) {
	        		// An interrupted sleep shuts the application down.
	        		midlet.destroyApp(true);
	        	}
        	}

            // Redraws the screen
            renderFrame(getGraphics());
            flushGraphics();
        } // while(true)
    } // end run()
    

////////////////////////////////////////////////////////////////
// handleSelect()
////////////////////////////////////////////////////////////////
	private void handleSelect() {

		// Acts on the confirmed entry of the current menu sub-screen: starts play, opens another
		// page, toggles sound or quits.
		if (menuPhase == 0) {
			// main menu
			switch (menuCursor) {
				case 0:
					// Entry 0 runs the tutorial, world 1 level 1, after writing and reading back
					// the saved flag.
					loading = true;
					Thread.yield();
					tutorialFromMenu = true;
					midlet.saveFlag(true);
					midlet.loadFlag();
					// startLevel clears every best result and loads index (1 - 1) * 6 + 1.
					startLevel((byte) 1, (byte) 1);
					gamePhase = 7;
					break;
				// Entry 1 shows the story first; keyPressed starts world 2 after its last page.
				case 1:
					loading = true;
					tutorialFromMenu = false;
					previousState = menuCursor;
					menuCursor = 0;
					gamePhase = 4;
					break;
				case 2:
					continueGame();
					break;
				case 3:
					// Both sound entries toggle sound; only the one matching the current state can
					// be selected.
					toggleSound();
					break;
				case 4:
					toggleSound();
					requestTrack(18, 0);
					break;
				case 5:
					// Help has two pages starting at page 0; the menu phase to return to is saved.
					menuCursor = 0;
					menuSize = 2;
					previousState = menuPhase;
					menuPhase = 5;
					break;
				case 6:
					menuCursor = 0;
					menuSize = 2;
					previousState = menuPhase;
					menuPhase = 6;
					break;
				case 7:
					midlet.destroyApp(true);
					break;
				default:
					break;
			} // end switch(menuCursor)
		} else if (menuPhase == 4) {
			// level select menu
			loading = true;
			Thread.yield();
			// Level select: cursor 0 is world 1, where the tutorial level 1 is loaded; other
			// worlds open their hub at index (world - 1) * 6.
			world = (byte) (menuCursor + 1);
			levelNumber = -1;
			
			if (world == 1) {
				loadLevel(1);
			} else {
				loadLevel(menuCursor * 6);
			}
	    	gamePhase = 7;
		} else if (menuPhase == 7) {
			// leave the intro for the main menu
			menuCursor = 0;
			// Leaving the intro shows the main menu with eight entries.
			menuSize = 8;
			menuPhase = 0;
			requestTrack(21, 1);
		} else if (menuPhase == 5) {
			// Help: fire on the first page shows the second; fire on the second returns, putting
			// the cursor back on the help entry when coming from the main menu.
			if (menuCursor == 1) {
				if (previousState == 0) {
					menuCursor = 5;
					menuSize = 8;
				}
				requestTrack(16, 0);
				menuPhase = previousState;
			} else {
				menuCursor++;
			}
		} else if (6 == menuPhase) {
			// About: the same two-page flow, returning to the main menu with the cursor on the
			// about entry.
			if (menuCursor == 1) {
				menuCursor = 6;
				menuSize = 8;
				menuPhase = 0;
				requestTrack(16, 0);
			} else {
				menuCursor++;
			}
		}
	} // end function handleSelect
	
	
////////////////////////////////////////////////////////////////
// drawLoadingBar() - Draws a bar filled in proportion to the midlet's loaded count
////////////////////////////////////////////////////////////////
    public void drawLoadingBar() {

    	// Fill width is barWidth * loadedCount / loadTotal. Within 8 pixels of full the whole bar
    	// is filled, at 8 or less nothing is filled, and between the two a rounded left cap plus a
    	// plain rectangle are drawn. Example: 5 of 20 loaded gives 36, so a cap and a 33-pixel
    	// rectangle from barX + 3.
    	int barWidth = 144;
    	int barHeight = 24;
    	int barY = 100;
    	int barX = 16;

        // White panel under the red fill, so the unfilled part stays white.
        graphics.setColor(0xFFFFFF);

        drawPanel(graphics, barX, barY, barWidth, barHeight);

        graphics.setColor(0xFF0000);
        
        if (barWidth * midlet.loadedCount / midlet.loadTotal + 8 > barWidth) {
        	// Fill up the entire bar
            drawPanel(graphics, barX, barY, barWidth, barHeight);
        } else if (barWidth * midlet.loadedCount / midlet.loadTotal > 8) {
            drawPanel(graphics, barX, barY, 5, barHeight); // Draw left cap
            graphics.fillRect(barX + 3, barY, barWidth * midlet.loadedCount / midlet.loadTotal - 3, barHeight);
        }

        // Black stepped outline drawn over the panel edges.
        graphics.setColor(0);
        drawStoneFrame(graphics, barX, barY, barWidth, barHeight);
        
        // Caption centred at x 90, 3 pixels below the bar's top.
        textRenderer.drawText(223, 90, barY + 3, Graphics.TOP | Graphics.HCENTER);
        
    } // end drawLoadingBar

    
////////////////////////////////////////////////////////////////
// drawLabelBox
////////////////////////////////////////////////////////////////
    private void drawLabelBox(int stringIndex, int x, int y) {
    	
    	// Draws a white rounded box sized to the string in titleFont with 10 pixels of side margin
    	// and 5 above and below, then the string centred in it. Example: a 60-pixel string at (30,
    	// 100) gives an 80 by (font height + 10) box with the text centred at x 70.
    	int horizontalMargin = 10;
    	int verticalMargin = 5;
    	int arcRadius = 10;

    	// The clip is reset because earlier draws may have narrowed it.
    	graphics.setClip(0, 0, ScreenWidth, 204);
    	
    	// Draw text to fit in the box
        graphics.setFont(titleFont);
        int textHeight = titleFont.getHeight();
        int textWidth = textRenderer.stringWidth(titleFont, stringIndex);
        
        // white round rectangle with a black border
        graphics.setColor(0xFFFFFF);
    	graphics.fillRoundRect(x, y,
    			(textWidth + 2*horizontalMargin), (textHeight + 2*verticalMargin),
    			arcRadius, arcRadius);
    	graphics.setColor(0);
    	graphics.drawRoundRect(x, y,
    			(textWidth + 2*horizontalMargin - 1), (textHeight + 2*verticalMargin - 1),
    			arcRadius, arcRadius);
    	// text centred in the box
    	textRenderer.drawText(stringIndex, x + horizontalMargin + textWidth/2, y + verticalMargin, Graphics.TOP | Graphics.HCENTER);
    }
    

////////////////////////////////////////////////////////////////
// drawEndingScreen
////////////////////////////////////////////////////////////////
	private void drawEndingScreen() {

		// Black screen with one picture and three lines stacked up from y 204, one font height
		// apart; the top line is drawn only for worlds 2 and 3.
		int consX = 88;
		int consY = 204;

		graphics.setClip(0, 0, ScreenWidth, 204);
		graphics.setColor(0);
		graphics.fillRect(0, 0, ScreenWidth, 204);

		graphics.drawImage(sprites[16], 0, 4, Graphics.LEFT | Graphics.TOP);

		graphics.setColor(0xFFFFFF);
		graphics.setFont(hudFont);
		
		int textHeight = graphics.getFont().getHeight();
		if (2 == world) {
			graphics.drawString(textRenderer.getString(12) 
					+ textRenderer.getString(43), consX, consY
					- textHeight * 3, Graphics.TOP | Graphics.HCENTER);
		} else if (3 == world) {
			graphics.drawString(textRenderer.getString(13) 
					+ textRenderer.getString(43), consX, consY
					- textHeight * 3, Graphics.TOP | Graphics.HCENTER);
		}
		textRenderer.drawText(16, consX, consY - textHeight
				* 2, Graphics.TOP | Graphics.HCENTER);

		textRenderer.drawText(17, consX, consY - textHeight
				* 1, Graphics.TOP | Graphics.HCENTER);

	} // end drawEndingScreen
    

////////////////////////////////////////////////////////////////
// drawStoryScreen
////////////////////////////////////////////////////////////////
	private void drawStoryScreen() {

    	// Draws a story page, or while animating a timed cut scene keyed to the milliseconds since
    	// animTimer2.
    	int consX = 88;
    	int consY = 204;
        
        // Requested every frame; requestTrack returns early while this track is already playing.
        requestTrack(12, 1);
        
        graphics.setClip(0, 0, ScreenWidth, 204);
        
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        
		graphics.setColor(0);
		graphics.fillRect(0, 0, ScreenWidth, 212);

		// When not animating the page's picture and text are drawn: pages 0-1, 2-3, 4-5 and 6-9
		// each share a picture, and later pages reuse the first.
		if (!animating) {
	        // pick the picture for the current page
			if (menuCursor < 2) {
    	    	graphics.drawImage(sprites[16], 0, 4, Graphics.LEFT | Graphics.TOP);
        	} else if (menuCursor < 4) {
    	    	graphics.drawImage(sprites[9], 0, 4, Graphics.LEFT | Graphics.TOP);
        	} else if (menuCursor < 6) {
    	    	graphics.drawImage(sprites[11], 0, 4, Graphics.LEFT | Graphics.TOP);
        	} else if (menuCursor < 10) {
    	    	graphics.drawImage(sprites[10], 0, 4, Graphics.LEFT | Graphics.TOP);
        	} else {
    	    	graphics.drawImage(sprites[16], 0, 4, Graphics.LEFT | Graphics.TOP);
    		}
    	
			// text items
			graphics.setColor(0xFFFFFF);
			int textHeight = graphics.getFont().getHeight()
					+ textRenderer.lineSpacing;
			// Lines are bottom-aligned: line i of n sits at 204 - h * (n - i) - 2. Example: 3
			// lines with h 20 land at 142, 162 and 182.
			for (int stringIndex = 0; stringIndex < GulosTale.storyTextIds[menuCursor].length; stringIndex++) {
				textRenderer.drawText(
						GulosTale.storyTextIds[menuCursor][stringIndex], consX,
						consY - textHeight
								* (GulosTale.storyTextIds[menuCursor].length - stringIndex)
								- 2, Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
    	
   		// Timeline: one picture up to 1 s, flicker until 2 s, then a strip plays frames 0, 1, 2,
   		// 1, 2, 3 in 200 ms steps from 2.7 s, alternates frames 4 and 5 until 4.5 s, and then
   		// animating ends so the page is shown again.
   		animOffset = ((int) System.currentTimeMillis()) - animTimer2;
   		if (animOffset < 1000) {
   	    	graphics.drawImage(sprites[17], 0, 4, Graphics.LEFT | Graphics.TOP);
   		} else if (animOffset < 2000) {
   			// flicker between the two pictures
   			if ((frameCount % 2) == 0) {
   	   	    	graphics.drawImage(sprites[17], 0, 4, Graphics.LEFT | Graphics.TOP);
   			} else {
   	   	    	graphics.drawImage(sprites[16], 0, 4, Graphics.LEFT | Graphics.TOP);
		   	    drawTiledImage(sprites[13], 64, 21, 0, 47, 23);
   			}
   		} else {
   	    	graphics.drawImage(sprites[16], 0, 4, Graphics.LEFT | Graphics.TOP);
   			
   			if (animOffset < 2700) {
   				drawTiledImage(sprites[13], 64, 21, 0, 47, 23);
   			} else if (animOffset < 2900) {
   	   			drawTiledImage(sprites[13], 64, 21, 1, 47, 23);
   			} else if (animOffset < 3100) {
   	   			drawTiledImage(sprites[13], 64, 21, 2, 47, 23);
   			} else if (animOffset < 3300) {
   	   			drawTiledImage(sprites[13], 64, 21, 1, 47, 23);
   			} else if (animOffset < 3500) {
   	   			drawTiledImage(sprites[13], 64, 21, 2, 47, 23);
   			} else if (animOffset < 3700) {
   	   			drawTiledImage(sprites[13], 64, 21, 3, 47, 23);
   			} else if (animOffset < 4500) {
   				// alternate the last two frames
   				if ((frameCount % 4) < 2) {
   	   	   			drawTiledImage(sprites[13], 64, 21, 4, 47, 23);
   				} else {
   	   	   			drawTiledImage(sprites[13], 64, 21, 5, 47, 23);
   				}
   			} else {
   				animating = false;
   			}
   		}
		
	} // end drawStoryScreen
	    

////////////////////////////////////////////////////////////////
// drawScrollingCredits
////////////////////////////////////////////////////////////////
	private void drawScrollingCredits() {
		
    	// Before the sequence starts (animating true) a title box waits for a key; once started
    	// the picture flickers for 2 s and then the credit lines scroll up and finally load the
    	// hub.
    	int consX = 88;
    	int headerImageOffset = 4;
        
        graphics.setClip(0, 0, ScreenWidth, 204);
        
        graphics.setFont(smallFont);

		// fill screen area
		graphics.setColor(0);
		graphics.fillRect(0, 0, ScreenWidth, 212);
        
        // animating is true until keyPressed starts the sequence by clearing it and stamping
        // animTimer2.
        if (animating) {
			requestTrack(15, 0);
			
        	graphics.drawImage(sprites[19], 0, headerImageOffset, Graphics.LEFT | Graphics.TOP);
			
			int xpos = -10;
			drawLabelBox(222, consX - textRenderer.stringWidth(titleFont, 222) / 2 + xpos, 100);
			return;
        }
        
   		animOffset = ((int) System.currentTimeMillis()) - animTimer2;

   		if (animOffset < 1000) {
   	    	graphics.drawImage(sprites[11], 0, headerImageOffset, Graphics.LEFT | Graphics.TOP);
   		} else if (animOffset < 2000) {
   			if ((frameCount % 2) == 0) {
   	    		graphics.drawImage(sprites[11], 0, headerImageOffset, Graphics.LEFT | Graphics.TOP);
   			} else {
   	    		graphics.drawImage(sprites[12], 0, headerImageOffset, Graphics.LEFT | Graphics.TOP);
   			}
   		} else {
   	    	requestTrack(12, 1);
			
			// text items scroll up over time
	        graphics.setColor(0xFFFFFF);
	        int textHeight = graphics.getFont().getHeight() + textRenderer.lineSpacing;
	        for (int i = 0; i < GulosTale.creditTextIds.length; i++) {
	        	// Lines scroll up 3 pixels per 200 ms, 15 per second; line i starts at 204 + i * h
	        	// - 2 minus the scroll. Because animOffset counts from the start of the sequence,
	        	// scrolling begins 30 pixels in.
	        	textRenderer.drawText(GulosTale.creditTextIds[i], consX, 204 + i * textHeight - 2 - (animOffset * 3 / 200), Graphics.TOP | Graphics.HCENTER);
	        }  
			
			// once the last line has scrolled up, start the level
			if (136 >= 204 + GulosTale.creditTextIds.length * textHeight - 2 - (animOffset * 3 / 200)) {
				// Reached when the point just below the last line rises to y 136. Example: 10
				// lines of 20 pixels put that point at 402, which reaches 136 after 266 pixels, at
				// about 17.7 s.
				loading = true;
				System.gc();
				Thread.yield();
				// load the next level
				loadLevel((world - 1) * 6);
				gamePhase = 7;
			}
			
			// The top strip and header picture are redrawn over the scrolled text, so lines
			// disappear beneath them.
			graphics.setColor(0);
			graphics.fillRect(0, 0, ScreenWidth, 4);
    	    graphics.drawImage(sprites[12], 0, headerImageOffset, Graphics.LEFT | Graphics.TOP);
   		}
        
    }

    /**
     * Two help pages chosen by menuCursor: a title drawn twice with a 1-pixel black shadow, eight
     * left-aligned lines spaced by font height plus lineSpacing, and a small downward triangle on
     * page 0 or an ok label on page 1.
     */
    private void drawHelpScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, ScreenWidth, 212);
        graphics.setFont(hudFont);
        int lineHeight = hudFont.getHeight() + textRenderer.lineSpacing;
        if (menuCursor == 0) {
            graphics.setColor(0);
            textRenderer.drawText(52, 88, 8, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(16777215);
            textRenderer.drawText(52, 87, 7, Graphics.TOP | Graphics.HCENTER);
            textRenderer.drawText(53, 4, 25, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawText(54, 4, 25 + lineHeight, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawText(55, 4, 25 + lineHeight * 2, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawText(56, 4, 25 + lineHeight * 3, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawText(57, 4, 25 + lineHeight * 4, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawText(58, 4, 25 + lineHeight * 5, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawText(59, 4, 25 + lineHeight * 6, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawText(60, 4, 25 + lineHeight * 7, Graphics.TOP | Graphics.LEFT);
            // Each pass draws a line step / 2 pixels either side of x 88, from step 5 at y 191
            // down to a single pixel at y 196, which forms a downward triangle.
            for (int step = 5; step >= 0; step--) {
                graphics.drawLine(88 - step / 2, 196 - step, 88 + step / 2, 196 - step);
            }
            return;
        }
        if (menuCursor == 1) {
            graphics.setColor(0);
            textRenderer.drawText(61, 88, 8, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(16777215);
            textRenderer.drawText(61, 87, 7, Graphics.TOP | Graphics.HCENTER);
            textRenderer.drawText(62, 4, 25, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawText(63, 4, 25 + lineHeight * 1, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawText(64, 4, 25 + lineHeight * 2, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawText(65, 4, 25 + lineHeight * 3, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawText(66, 4, 25 + lineHeight * 4, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawText(67, 4, 25 + lineHeight * 5, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawText(68, 4, 25 + lineHeight * 6, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawText(69, 4, 25 + lineHeight * 7, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("ok", 88, 184, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Two about pages chosen by menuCursor, centred at x 88; page 0 ends with a larger downward
     * triangle and page 1 with an image and an ok label.
     */
    private void drawAboutScreen() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, ScreenWidth, 204);
        if (menuCursor == 0) {
            this.graphics.setColor(16777215);
            this.graphics.setFont(titleFont);
            textRenderer.drawText(226, 88, 30, Graphics.TOP | Graphics.HCENTER);
            this.graphics.setFont(smallFont);
            textRenderer.drawText(227, 88, 75, Graphics.TOP | Graphics.HCENTER);
            textRenderer.drawText(228, 88, 120, Graphics.TOP | Graphics.HCENTER);
            // Same triangle construction as the help page, eight rows ending at y 180.
            for (int step = 7; step >= 0; step--) {
                this.graphics.drawLine(88 - step / 2, 180 - step, 88 + step / 2, 180 - step);
            }
            return;
        }
        if (menuCursor == 1) {
            this.graphics.setColor(16777215);
            this.graphics.setFont(titleFont);
            textRenderer.drawText(229, 88, 25, Graphics.TOP | Graphics.HCENTER);
            this.graphics.setFont(smallFont);
            textRenderer.drawText(230, 88, 60, Graphics.TOP | Graphics.HCENTER);
            textRenderer.drawText(231, 88, 90, Graphics.TOP | Graphics.HCENTER);
            this.graphics.drawImage(sprites[2], 88, 120, Graphics.TOP | Graphics.HCENTER);
            this.graphics.drawString("ok", 88, 175, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Paints the title background and only the selected entry, outlined by four black copies
     * offset one pixel each way and then drawn in colour; two sprite frames bob by up to 2 pixels.
     */
    private void drawMainMenu() {
        this.graphics.drawImage(sprites[3], 0, 0, Graphics.TOP | Graphics.LEFT);
        this.graphics.setFont(smallFont);
        // Every third frame animOffset steps toward 2 or back to 0, reversing at each end, which
        // makes the two frames bob.
        if (frameCount % 3 == 0) {
            if (animating) {
                --animOffset;
            } else {
                ++animOffset;
            }

            if (animOffset >= 2) {
                animOffset = 2;
                animating = true;
            } else if (animOffset <= 0) {
                animOffset = 0;
                animating = false;
            }
        }

        // Positions are laid out for a 160-pixel-high design and scaled by 204/160. Example: (51 +
        // 1) * 204 / 160 = 66.
        drawTiledImage(sprites[4], 137, (51 + animOffset) * 204 / 160, 0, 13, 9);
        drawTiledImage(sprites[4], 137, (86 + textRenderer.offset - animOffset) * 204 / 160, 1, 13, 9);
        int baseY = 63;
        if (menuPhase == 0) {
            this.requestTrack(21, 1);
            if (menuCursor == 0) {
                // textWidth actually holds the left x returned by centerTextX, not a width.
                int textWidth = this.centerTextX(textRenderer.getString(2));
                this.graphics.setColor(0);
                textRenderer.drawText(2, textWidth - 1, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(2, textWidth - 1, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(2, textWidth + 1, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(2, textWidth + 1, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                this.graphics.setColor(56063);
                textRenderer.drawText(2, textWidth, (baseY + 1) * 204 / 160, Graphics.TOP | Graphics.LEFT);
            } else if (menuCursor == 1) {
                int textWidth = this.centerTextX(textRenderer.getString(3));
                this.graphics.setColor(0);
                textRenderer.drawText(3, textWidth - 1, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(3, textWidth - 1, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(3, textWidth + 1, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(3, textWidth + 1, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                this.graphics.setColor(56063);
                textRenderer.drawText(3, textWidth, (baseY + 1) * 204 / 160, Graphics.TOP | Graphics.LEFT);
            } else if (menuCursor == 2) {
                int textWidth = this.centerTextX(textRenderer.getString(4));
                // Continue is drawn in grey tones when there is no saved game.
                if (hasSaveGame) {
                    this.graphics.setColor(0);
                } else {
                    this.graphics.setColor(10986923);
                }
                textRenderer.drawText(4, textWidth - 1, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(4, textWidth - 1, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(4, textWidth + 1, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(4, textWidth + 1, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                if (hasSaveGame) {
                    this.graphics.setColor(56063);
                } else {
                    this.graphics.setColor(5720661);
                }
                textRenderer.drawText(4, textWidth, (baseY + 1) * 204 / 160, Graphics.TOP | Graphics.LEFT);
            } else if (menuCursor == 4) {
                int textWidth = this.centerTextX(textRenderer.getString(6));
                this.graphics.setColor(0);
                textRenderer.drawText(6, textWidth, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(6, textWidth, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(6, textWidth + 2, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(6, textWidth + 2, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                this.graphics.setColor(56063);
                textRenderer.drawText(6, textWidth + 1, (baseY + 1) * 204 / 160, Graphics.TOP | Graphics.LEFT);
            } else if (menuCursor == 3) {
                int textWidth = this.centerTextX(textRenderer.getString(5));
                this.graphics.setColor(0);
                textRenderer.drawText(5, textWidth, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(5, textWidth, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(5, textWidth + 2, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(5, textWidth + 2, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                this.graphics.setColor(56063);
                textRenderer.drawText(5, textWidth + 1, (baseY + 1) * 204 / 160, Graphics.TOP | Graphics.LEFT);
            } else if (menuCursor == 5) {
                int textWidth = this.centerTextX(textRenderer.getString(9));
                this.graphics.setColor(0);
                textRenderer.drawText(9, textWidth - 1, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(9, textWidth - 1, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(9, textWidth + 1, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(9, textWidth + 1, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                this.graphics.setColor(56063);
                textRenderer.drawText(9, textWidth, (baseY + 1) * 204 / 160, Graphics.TOP | Graphics.LEFT);
            } else if (menuCursor == 6) {
                int textWidth = this.centerTextX(textRenderer.getString(225));
                this.graphics.setColor(0);
                textRenderer.drawText(225, textWidth, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(225, textWidth, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(225, textWidth + 2, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(225, textWidth + 2, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                this.graphics.setColor(56063);
                textRenderer.drawText(225, textWidth + 1, (baseY + 1) * 204 / 160, Graphics.TOP | Graphics.LEFT);
            } else if (menuCursor == 7) {
                int textWidth = this.centerTextX(textRenderer.getString(10));
                this.graphics.setColor(0);
                textRenderer.drawText(10, textWidth - 1, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(10, textWidth - 1, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(10, textWidth + 1, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(10, textWidth + 1, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                this.graphics.setColor(56063);
                textRenderer.drawText(10, textWidth, (baseY + 1) * 204 / 160, Graphics.TOP | Graphics.LEFT);
            }
        } else if (menuPhase == 1) {
            if (menuCursor == 0) {
                int textWidth = this.centerTextX(textRenderer.getString(7));
                this.graphics.setColor(0);
                textRenderer.drawText(7, textWidth - 1, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(7, textWidth - 1, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(7, textWidth + 1, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(7, textWidth + 1, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                this.graphics.setColor(56063);
                textRenderer.drawText(7, textWidth, (baseY + 1) * 204 / 160, Graphics.TOP | Graphics.LEFT);
            } else if (menuCursor == 3) {
                int textWidth = this.centerTextX(textRenderer.getString(8));
                this.graphics.setColor(0);
                textRenderer.drawText(8, textWidth - 1, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(8, textWidth - 1, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(8, textWidth + 1, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(8, textWidth + 1, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                this.graphics.setColor(56063);
                textRenderer.drawText(8, textWidth, (baseY + 1) * 204 / 160, Graphics.TOP | Graphics.LEFT);
            } else if (menuCursor == 4) {
                if (soundOn) {
                    int textWidth = this.centerTextX(textRenderer.getString(5));
                    this.graphics.setColor(0);
                    textRenderer.drawText(5, textWidth, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                    textRenderer.drawText(5, textWidth, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                    textRenderer.drawText(5, textWidth + 2, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                    textRenderer.drawText(5, textWidth + 2, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                    this.graphics.setColor(56063);
                    textRenderer.drawText(5, textWidth + 1, (baseY + 1) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                } else {
                    int textWidth = this.centerTextX(textRenderer.getString(6));
                    this.graphics.setColor(0);
                    textRenderer.drawText(6, textWidth, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                    textRenderer.drawText(6, textWidth, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                    textRenderer.drawText(6, textWidth + 2, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                    textRenderer.drawText(6, textWidth + 2, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                    this.graphics.setColor(56063);
                    textRenderer.drawText(6, textWidth + 1, (baseY + 1) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                }
            } else if (menuCursor == 5) {
                int textWidth = this.centerTextX(textRenderer.getString(10));
                this.graphics.setColor(0);
                textRenderer.drawText(10, textWidth - 1, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(10, textWidth - 1, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(10, textWidth + 1, (baseY + 2) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawText(10, textWidth + 1, (baseY) * 204 / 160, Graphics.TOP | Graphics.LEFT);
                this.graphics.setColor(56063);
                textRenderer.drawText(10, textWidth, (baseY + 1) * 204 / 160, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Devuelve -1 si el jugador no solapa el rectángulo; si lo solapa, 32 más los bits del lado de contacto
    private final short hitTest(int targetX, int targetY, int range, int count, boolean groundOnly) {
        // The player box is 25 by 25 pixels, left edge 13 pixels left of the centre x and top 25
        // pixels above the feet, computed for both the current and previous position. The result
        // adds 1 when standing still exactly on the target's top, 2 when falling onto or through
        // its top, 4 when rising through its underside, 16 when moving left into it and 8 when
        // moving right, side bits only when not standing on it. Example: falling while moving
        // right gives 32 + 2 + 8 = 42.
        this.hitMask = -1;
        this.boxLeft = (this.playerX >> 16) - 15 + 2;
        this.boxTop = (this.playerY >> 16) - 30 + 5;
        this.prevBoxLeft = (this.prevX >> 16) - 15 + 2;
        this.prevBoxTop = (this.prevY >> 16) - 30 + 5;
        if (this.boxLeft + 25 > targetX && this.boxLeft < targetX + range && this.boxTop + 25 >= targetY && this.boxTop <= targetY + count) {
            this.hitMask = 32;
            // Callers that only need overlap, such as pickups and triggers, get plain 32 without
            // the side tests.
            if (groundOnly) {
                return this.hitMask;
            }

            if (this.velocityY == 0 && this.playerY >> 16 == targetY && this.boxLeft + 25 > targetX && this.boxLeft < targetX + range) {
                ++this.hitMask;
            }

            if ((this.velocityY < 0 && this.playerY >> 16 == targetY || this.velocityY < 0 && this.playerY >> 16 >= targetY && this.prevY >> 16 <= targetY) && this.boxLeft + 25 > targetX && this.boxLeft < targetX + range) {
                this.hitMask += 2;
            }

            if (this.velocityY > 0 && this.boxTop <= targetY + count && this.prevBoxTop >= targetY + count && this.boxLeft + 25 > targetX && this.boxLeft < targetX + range) {
                this.hitMask += 4;
            }

            if (this.velocityX < 0 && this.boxLeft < targetX + range && this.prevBoxLeft > this.boxLeft && (this.hitMask & 1) == 0) {
                this.hitMask += 16;
            }

            if (this.velocityX > 0 && this.boxLeft + 25 > targetX && this.prevBoxLeft < this.boxLeft && (this.hitMask & 1) == 0) {
                this.hitMask += 8;
            }
        }

        return this.hitMask;
    }
    
    
    
    // Dibuja un frame de una tira recortando al tamaño del frame; los frames más allá del ancho se dibujan reflejados
	private void drawTiledImage(Image image, int x, int y, int frame, int frameWidth, int frameHeight) {
		if(x < 0) {
			if(y < 0) this.graphics.setClip(0, 0, frameWidth+x, frameHeight+y);
			else this.graphics.setClip(0, y, frameWidth+x, frameHeight);
		} else if(y < 0) {
			this.graphics.setClip(x, 0, frameWidth, frameHeight+y);
		} else this.graphics.setClip(x, y, frameWidth, frameHeight);
		if(frame >= image.getWidth()/frameWidth) {
			int srcX = frame*frameWidth-image.getWidth();
			this.graphics.drawRegion(image, srcX, 0, frameWidth, frameHeight, 2, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			this.graphics.drawImage(image, x-frame*frameWidth, y, Graphics.TOP | Graphics.LEFT);
		}
		this.graphics.setClip(0, 0, ScreenWidth, 204);
	}

	private void drawTooltip(int x, int y, String line1, String line2) {
		int boxX = x-40, boxY = y-40;
		int arrowOffsetX = 5, maxWidth = 80;
	
	    // Medir la línea más larga para ajustar dinámicamente el tamaño de la caja
	    int longestTextWidth = 0, padding = 0;
	    if (line1.length()>0) longestTextWidth = hudFont.stringWidth(line1);
	    if (line2.length()>0) {
	        int descWidth = hudFont.stringWidth(line2);
	        if (descWidth > longestTextWidth) longestTextWidth = descWidth;
	    }

	    // Ajustamos la caja según el texto más largo
	    int tooltipWidth = longestTextWidth + 8;
	
	    // Asegurarnos de que la caja no se salga de la pantalla
	    if (boxX < cameraX-0) boxX = cameraX+3;
	    if (boxX + tooltipWidth > ScreenWidth) boxX = ScreenWidth - tooltipWidth - 3;
	
	    // Ajustar flecha dentro de los límites del tooltip
	    if (x - boxX < 10) arrowOffsetX = 10;
	    if (boxY < 20 - 2) boxY = 18;
		if (boxX > x + arrowOffsetX - 10) boxX = x + arrowOffsetX - 10;
	    if (boxX < x + arrowOffsetX + 10 - tooltipWidth) boxX = x + arrowOffsetX + 10 - tooltipWidth;
	
	    int tooltipHeight = 42; // 2 líneas de texto con padding vertical
	
	    // Sombra
	    this.graphics.setColor(0x6666);
	    this.graphics.fillRoundRect(boxX + 1, boxY, tooltipWidth + 2, tooltipHeight + 1, 5, 5);

	    // Fondo blanco con bordes redondeados
	    this.graphics.setColor(0xFFFFFF);
	    this.graphics.fillRoundRect(boxX + 1, boxY, tooltipWidth + 1, tooltipHeight, 5, 5);
	
	    // Dibujar la flecha
	    this.graphics.drawImage(sprites[71], x+arrowOffsetX, boxY+tooltipHeight+2-1, Graphics.TOP | Graphics.LEFT);
	    
	    
	    // Dibujar texto centrado verticalmente
	    this.graphics.setFont(hudFont);
	    this.graphics.setColor(0x000000);
	
	    if(line1!="" && line2!="") {
	    	this.graphics.drawString(line1, boxX + 5 - 1, boxY + 2 * 2, Graphics.TOP | Graphics.LEFT);
		    this.graphics.drawString(line2, boxX + 5 - 1, boxY + 10 * 2, Graphics.TOP | Graphics.LEFT);
	    } else {
	    	if(line1!="") this.graphics.drawString(line1, boxX + 5 - 1, boxY + 6 * 2 + 1, Graphics.TOP | Graphics.LEFT);
	    	else this.graphics.drawString(line2, boxX + 5 - 1, boxY + 6 * 2 + 1, Graphics.TOP | Graphics.LEFT);
	    	
	    }
		if(y < 70) {
			tooltipShift = true;
			tooltipShiftY = 69 - y;
		} else {
			tooltipShift = false;
			tooltipShiftY = 0;
		}
	}
	
	private void drawSignBox(int x, int y, int text1, int text2, int text3, int text4) {
		// Medir la línea más ancha para ajustar la caja
		int maxWidth = 0, marginY = 4;
		int textHeight = graphics.getFont().getHeight();
		int totalHeight = 0;
	    int numLines = 4;
	    if (233 != text1) {
	        totalHeight += textHeight + 8;
	        int textWidth = textRenderer.stringWidth(hudFont, text1);
	        maxWidth = textWidth;
	        numLines--;
	    }
	    if (233 != text2) {
			totalHeight += textHeight;
			int textWidth = textRenderer.stringWidth(hudFont, text2);
		    if (textWidth > maxWidth) maxWidth = textWidth;
		    numLines--;
		}
	    if (233 != text3) {
			totalHeight += textHeight;
			int textWidth = textRenderer.stringWidth(hudFont, text3);
		    if (textWidth > maxWidth) maxWidth = textWidth;
		    numLines--;
		}
	    if (233 != text4) {
			totalHeight += textHeight;
			int textWidth = textRenderer.stringWidth(hudFont, text4);
		    if (textWidth > maxWidth) maxWidth = textWidth;
		    numLines--;
		}
	
	    // Sombra
	    graphics.setColor(0x6666);
	    graphics.fillRoundRect(6, 40 + marginY * numLines, maxWidth + 8, totalHeight, 5, 5);
	
		// Fondo blanco con bordes redondeados
		graphics.setColor(0xFFFFFF);
		graphics.fillRoundRect(6, 40 + marginY * numLines, maxWidth + 7, totalHeight, 5, 5);
	
		// Dibujar el texto
		graphics.setFont(hudFont);
		graphics.setColor(0x000000);
		textRenderer.drawText(text1, 10, 44 + marginY * numLines, Graphics.TOP | Graphics.LEFT);
		textRenderer.drawText(text2, 10, 44 + textHeight + marginY * numLines, Graphics.TOP | Graphics.LEFT);
		textRenderer.drawText(text3, 10, 44 + textHeight * 2 + marginY * numLines, Graphics.TOP | Graphics.LEFT);
		textRenderer.drawText(text4, 10, 44 + textHeight * 3 + marginY * numLines, Graphics.TOP | Graphics.LEFT);
		if(y < 80) {
			tooltipShift = true;
			tooltipShiftY = 79 - y;
		} else {
			tooltipShift = false;
			tooltipShiftY = 0;
		}
	}

    private void paintMenuScreen() {
        graphics.setFont(hudFont);
        int lineHeight = hudFont.getHeight() + textRenderer.lineSpacing;
        if (menuPhase == 2) {
            requestTrack(21, 1);
            if (!animating) {
                // scrolling background tiles
                for (int row = -1; row < 7; row++) {
                    graphics.drawImage(sprites[14], animOffset - 32, row * 32 + animOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(sprites[14], 0 + animOffset, row * 32 + animOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(sprites[14], 32 + animOffset, row * 32 + animOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(sprites[14], 64 + animOffset, row * 32 + animOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(sprites[14], 96 + animOffset, row * 32 + animOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(sprites[14], 128 + animOffset, row * 32 + animOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(sprites[14], 160 + animOffset, row * 32 + animOffset, Graphics.TOP | Graphics.LEFT);
                    animTimer2 += frameTime;
                    if (animTimer2 >= 500) {
                        animTimer2 -= 500;
                        animOffset++;
                        if (animOffset >= 32) {
                            animOffset = 0;
                        }
                    }
                }
                // panel background
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 5; col++) {
                        graphics.drawImage(sprites[18], 5 + col * 32, 21 + row * 32, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // panel borders
                graphics.drawImage(sprites[6], 5, 12, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[6], 5, 102, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[6], 5, 167, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[7], 5, 22, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[7], 155, 22, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[8], 5, 112, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[8], 155, 112, Graphics.TOP | Graphics.LEFT);
                // level statistics: black shadow first, then white text
                if (timeTrial) {
                    graphics.setColor(0);
                    graphics.drawString(new StringBuffer().append(textRenderer.getString(29)).append(timeLimit / 60).append(":")
                            .append((timeLimit - timeLimit / 60 * 60) / 10).append((timeLimit - timeLimit / 60 * 60) % 10).toString(), 38, 37, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(new StringBuffer().append(textRenderer.getString(33)).append(levelTime / 60).append(":")
                            .append((levelTime - levelTime / 60 * 60) / 10).append((levelTime - levelTime / 60 * 60) % 10).toString(), 38,
                            22 + lineHeight + 15, Graphics.TOP | Graphics.LEFT);
                    if (levelTime < timeLimit) {
                        if (levelTime < bestTimes[levelIndex]) {
                            textRenderer.drawText(23, 38, 22 + lineHeight * 2 + 15, Graphics.TOP | Graphics.LEFT);
                        } else {
                            textRenderer.drawText(27, 38, 22 + lineHeight * 2 + 15, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        textRenderer.drawText(28, 38, 22 + lineHeight * 2 + 15, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setColor(16777215);
                    graphics.drawString(new StringBuffer().append(textRenderer.getString(29)).append(timeLimit / 60).append(":")
                            .append((timeLimit - timeLimit / 60 * 60) / 10).append((timeLimit - timeLimit / 60 * 60) % 10).toString(), 37, 36, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(new StringBuffer().append(textRenderer.getString(33)).append(levelTime / 60).append(":")
                            .append((levelTime - levelTime / 60 * 60) / 10).append((levelTime - levelTime / 60 * 60) % 10).toString(), 37,
                            21 + lineHeight * 1 + 15, Graphics.TOP | Graphics.LEFT);
                    if (levelTime < timeLimit) {
                        if (levelTime < bestTimes[levelIndex]) {
                            textRenderer.drawText(23, 37, 21 + lineHeight * 2 + 15, Graphics.TOP | Graphics.LEFT);
                        } else {
                            textRenderer.drawText(27, 37, 21 + lineHeight * 2 + 15, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        textRenderer.drawText(28, 37, 21 + lineHeight * 2 + 15, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (levelNumber == 5) {
                    graphics.setColor(0);
                    textRenderer.drawText(15, 37, lineHeight * 0 + 22 + 15, Graphics.TOP | Graphics.LEFT);
                    textRenderer.drawText(16, 37, lineHeight * 1 + 22 + 15, Graphics.TOP | Graphics.LEFT);
                    textRenderer.drawText(18, 37, lineHeight * 2 + 22 + 15, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(16777215);
                    textRenderer.drawText(15, 37, lineHeight * 0 + 21 + 15, Graphics.TOP | Graphics.LEFT);
                    textRenderer.drawText(16, 37, lineHeight * 1 + 21 + 15, Graphics.TOP | Graphics.LEFT);
                    textRenderer.drawText(18, 37, lineHeight * 2 + 21 + 15, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setColor(0);
                    graphics.drawString(new StringBuffer().append(textRenderer.getString(32)).append(itemGoal).append(".").toString(), 34, 34,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(new StringBuffer().append(textRenderer.getString(31)).append(itemsCollected).append(".").toString(), 34,
                            19 + lineHeight * 1 + 15, Graphics.TOP | Graphics.LEFT);
                    if (itemsCollected >= itemGoal) {
                        if (itemsCollected > bestItems[levelIndex]) {
                            textRenderer.drawText(24, 34, 19 + lineHeight * 2 + 15, Graphics.TOP | Graphics.LEFT);
                        } else {
                            textRenderer.drawText(27, 34, 19 + lineHeight * 2 + 15, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        textRenderer.drawText(28, 34, 19 + lineHeight * 2 + 15, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setColor(16777215);
                    graphics.drawString(new StringBuffer().append(textRenderer.getString(32)).append(itemGoal).append(".").toString(), 33, 33,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(new StringBuffer().append(textRenderer.getString(31)).append(itemsCollected).append(".").toString(), 33,
                            18 + lineHeight * 1 + 15, Graphics.TOP | Graphics.LEFT);
                    if (itemsCollected >= itemGoal) {
                        if (itemsCollected > bestItems[levelIndex]) {
                            textRenderer.drawText(24, 33, 18 + lineHeight * 2 + 15, Graphics.TOP | Graphics.LEFT);
                        } else {
                            textRenderer.drawText(27, 33, 18 + lineHeight * 2 + 15, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        textRenderer.drawText(28, 33, 18 + lineHeight * 2 + 15, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // menu entries
                graphics.setFont(smallFont);
                int itemHeight = smallFont.getHeight() + textRenderer.lineSpacing;
                graphics.setColor(0);
                textRenderer.drawText(26, 46, 122, Graphics.TOP | Graphics.LEFT);
                if (menuCursor == 0) {
                    graphics.setColor(16580352);
                } else {
                    graphics.setColor(16777215);
                }
                textRenderer.drawText(26, 46, 122, Graphics.TOP | Graphics.LEFT);
                if (menuCursor == 1) {
                    graphics.setColor(16580352);
                } else {
                    graphics.setColor(16777215);
                }
                if (world == 1) {
                    textRenderer.drawText(8, 46, 107 + itemHeight + 15, Graphics.TOP | Graphics.LEFT);
                } else {
                    textRenderer.drawText(22, 46, 107 + itemHeight + 15, Graphics.TOP | Graphics.LEFT);
                }
                itemHeight--;
                graphics.drawImage(sprites[5], 34, 125 + menuCursor * itemHeight + 2, Graphics.TOP | Graphics.LEFT);
                return;
            }
            loading = true;
            if (menuCursor == 0) {
                playerX = playerStartX << 16;
                playerY = playerStartY << 16;
                centerView(playerStartX, playerStartY);
                resetLevelState();
                gamePhase = 7;
            } else {
                if (timeTrial) {
                    int timeTrialsDone = 0;
                    for (int level = 0; level < 5; level++) {
                        if (bestTimes[(world - 1) * 6 + level] > -1) {
                            timeTrialsDone++;
                        }
                    }
                    if (timeTrialsDone == 4 && !bonusUnlocked) {
                        gamePhase = 8;
                        loading = false;
                        return;
                    }
                    loadLevel((world - 1) * 6);
                    gamePhase = 7;
                    return;
                }
                menuCursor = 0;
                // test passed?
                if (!timeTrialsUnlocked && world == 3 && levelNumber == 4 && bestItems[16] >= GulosTale.levelStats[16][5]) {
                    timeTrialsUnlocked = true;
                    midlet.saveGame();
                    gamePhase = 5;
                } else {
                    loadLevel((world - 1) * 6);
                    gamePhase = 7;
                }
            }
        } else if (menuPhase == 3) {
            requestTrack(6, 0);
            graphics.setColor(0);
            graphics.fillRect(0, 0, ScreenWidth, 204);
            if (animating) {
                // animation
                animOffset = (int) System.currentTimeMillis() - animTimer2;
                if (animOffset < 1000) {
                    if (frameCount % 2 == 0) {
                        graphics.drawImage(sprites[17], 0, 4, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(sprites[16], 0, 4, Graphics.TOP | Graphics.LEFT);
                        drawTiledImage(sprites[13], 64, 21, 0, 47, 23);
                    }
                } else {
                    graphics.drawImage(sprites[16], 0, 4, Graphics.TOP | Graphics.LEFT);
                    if (animOffset < 1700) {
                        drawTiledImage(sprites[13], 64, 21, 0, 47, 23);
                    } else if (animOffset < 1900) {
                        drawTiledImage(sprites[13], 64, 21, 1, 47, 23);
                    } else if (animOffset < 2100) {
                        drawTiledImage(sprites[13], 64, 21, 2, 47, 23);
                    } else if (animOffset < 2300) {
                        drawTiledImage(sprites[13], 64, 21, 1, 47, 23);
                    } else if (animOffset < 2500) {
                        drawTiledImage(sprites[13], 64, 21, 2, 47, 23);
                    } else if (animOffset < 2700) {
                        drawTiledImage(sprites[13], 64, 21, 3, 47, 23);
                    } else if (animOffset < 3500) {
                        if (frameCount % 4 < 2) {
                            drawTiledImage(sprites[13], 64, 21, 4, 47, 23);
                        } else {
                            drawTiledImage(sprites[13], 64, 21, 5, 47, 23);
                        }
                    } else {
                        loading = true;
                        if (menuCursor == 0) {
                            playerX = playerStartX << 16;
                            playerY = playerStartY << 16;
                            centerView(playerStartX, playerStartY);
                            resetLevelState();
                            gamePhase = 7;
                        } else if (world == 1) {
                            menuCursor = 1;
                            menuSize = 8;
                            menuPhase = 0;
                            gamePhase = 3;
                        } else {
                            loadLevel((world - 1) * 6);
                            gamePhase = 7;
                        }
                    }
                }
            } else {
                graphics.drawImage(sprites[17], 0, 4, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setFont(titleFont);
            drawLabelBox(218, 88 - titleFont.stringWidth(textRenderer.getString(218)) / 2 - 10, 112);
            graphics.setFont(smallFont);
            int height = smallFont.getHeight();
            if (menuCursor == 0) {
                graphics.setColor(16580352);
                textRenderer.drawText(26, 40, 200 - 2 * height - 5, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777215);
                if (world != 1) {
                    textRenderer.drawText(22, 40, 200 - height - 5, Graphics.TOP | Graphics.LEFT);
                } else {
                    textRenderer.drawText(46, 40, 200 - height - 5, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.setColor(16777215);
                textRenderer.drawText(26, 40, 200 - 2 * height - 5, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16580352);
                if (world != 1) {
                    textRenderer.drawText(22, 40, 200 - height - 5, Graphics.TOP | Graphics.LEFT);
                } else {
                    textRenderer.drawText(46, 40, 200 - height - 5, Graphics.TOP | Graphics.LEFT);
                }
            }
            graphics.drawImage(sprites[5], 30, 200 - (2 - menuCursor) * height, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintIntro() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, ScreenWidth, 204);

        animTimer2 += frameTime;
        graphics.drawImage(sprites[2], 22, 87, Graphics.TOP | Graphics.LEFT);

        if (animTimer2 > 2000) {
            requestTrack(21, 1);
            handleSelect();
        }
    }

    private void updateGameOverFall() {

        velocityY -= 39 * frameTime;

        playerY -= velocityY * frameTime;
        if (facing == 1) {
            playerX -= 1310 * frameTime * 2;
        } else {
            playerX += 1310 * frameTime * 2;
        }

        // Check falling
        if (playerY >> 16 > cameraY + 204 + 25) {
            loading = true;
            itemsCollected = 0;
            animating = false;
            animTimer2 = 0;
            menuCursor = 0;
            menuSize = 2;
            menuPhase = 3;
            gamePhase = 6;
        }
    }

    private void continueGame() {
        if (midlet.loadGame()) {
            loading = true;
            Thread.yield();
            if (world == 1) {
                loadLevel(1);
            } else {
                loadLevel((world - 1) * 6);
            }
            gamePhase = 7;
        }
    }

    private void startLevel(byte pWorld, byte pLevel) {
        for (int i = 0; i < GulosTale.levelStats.length; i++) {
            bestItems[i] = -1;
            bestTimes[i] = -1;
        }
        timeTrialsUnlocked = false;
        world = pWorld;
        levelNumber = -1;
        loadLevel((world - 1) * 6 + pLevel);
    }

	private void updateGame(){
		try{ //If something fails,  immediately exit
			updateEntities();
			updateEnemies();
			
			{
				if (health>0){
					updatePlayer();
					//Only if not dead,  perform map scrolling and check for entity updates (and such)
					if (state!=8 && state!=9){
						//Hourglass countdown / countup.
						if (levelNumber!=0 && world!=1){
							if (timeTrial){
								if (levelTime<999){
									levelTime+=GulosTale.currentTimeSeconds()-lastSecond;
								}
							}else{
								levelTime-=GulosTale.currentTimeSeconds()-lastSecond;
								if (levelTime<=0){
									onHurt();
									health=0;
								}
							}
						}
						pushedPlatform=-1;
						pushDirection=-1;
						standingMechanism=-1;
						edgeSide=-1;
						if ((collidePlatforms() | collideMechanisms() | collideHazards())!=0){
							if ((state==0 || state==1) && !hasClearPath()){
								updateFalling();
								clearKeyState();
							}
						}else{ //If nothing,  repeat gravity loop.
							if (state==0 || state==1){ //When falling or on top.
								updateFalling();
							}
						}
						collectPickups();
						collideEnemies();
						updateCarriedBlock();
					}
					lastSecond=GulosTale.currentTimeSeconds();
				}else{ //Game over.
					updateGameOverFall();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			midlet.destroyApp(true);
		}
		
		if (sprites[backgroundIndex]!=null){
			drawScene();
		}
	}

	private int nextFrame(int frame){
		frameIndex=(short)(frame%4);
		if (frameIndex==3){
			frameIndex=1;
		}
		return frameIndex;
	}

	private void centerView(int px,int py){
		//Try to set it,  then keep it inside the map.
		cameraTargetX=px-ScreenWidth/2;
		cameraTargetY=py-ScreenHeight/2;
		if (cameraTargetX<0){
			cameraTargetX=0;
		}
		if (cameraTargetY<0){
			cameraTargetY=0;
		}
		if (cameraTargetX>mapWidth-ScreenWidth){
			cameraTargetX=mapWidth-ScreenWidth;
		}
		if (cameraTargetY>mapHeight-204){
			cameraTargetY=mapHeight-204;
		}
		//Now set the camera.
		cameraX=cameraTargetX;
		cameraY=cameraTargetY;
	}


	private void loadLevel(int levelId){
		levelIndex=levelId;
		previousLevel=levelNumber;
		levelNumber=(byte)(levelId-(world-1)*6);

		droppedItems=null;
		dropTimers=null;
		platforms=null;
		mechanisms=null;
		enemies=null;
		pickups=null;
		triggers=null;
		shots=null;
		headerBuffer=null;
		recordBuffer=null;
		//Reset various important variables.
		bumpedMechanism=-1;
		throwState=0;
		burstFrame=-1;
		shotCount=0;

		timeTrial=false;

		mapWidth=GulosTale.levelStats[levelIndex][0]*3/2;
		mapHeight=GulosTale.levelStats[levelIndex][1]*3/2;
		playerStartX=GulosTale.levelStats[levelIndex][3]*3/2;
		playerStartY=GulosTale.levelStats[levelIndex][4]*3/2;
		timeLimit=GulosTale.levelStats[levelIndex][2];
		itemGoal=(short)GulosTale.levelStats[levelIndex][5];
		backgroundIndex=0+GulosTale.levelStats[levelIndex][7];
		tileSet=(short)GulosTale.levelStats[levelIndex][8];

		boolean exists = false;

		//Open the level file.
		headerBuffer=new byte[7];
		recordBuffer=new byte[6];
		//Read errors are ignored; a missing level exits below.
		try{
			dataStream=new DataInputStream(getClass().getResourceAsStream("myfile.bin"));
			while (!exists && dataStream.read(headerBuffer,0,1)!=-1){
				dataStream.readFully(headerBuffer,1,6);
				//Check if it's the right world / level.
				if (headerBuffer[0]==world && headerBuffer[1]==levelNumber){
					exists=true;
					//Platforms,  4 indexes
					platforms=new int[headerBuffer[2]][4];
					//Collision list: one entry for each magic block and each platform.
					hitList=new int[headerBuffer[2]+3][3];
					for (int i=0;i<headerBuffer[2];i++){
						dataStream.readFully(recordBuffer,0,3);
						platforms[i][0]=recordBuffer[0]*10*3/2;
						platforms[i][1]=recordBuffer[1]*10*3/2;
						platforms[i][2]=recordBuffer[2]*10*3/2;
					}
					//Mechanisms,  9 indexes
					mechanisms=new int[headerBuffer[3]][9];
					for (int i=0;i<headerBuffer[3];i++){
						dataStream.readFully(recordBuffer,0,6);
						//0: X
						mechanisms[i][0]=recordBuffer[0]*10*3/2;
						//1: Y
						mechanisms[i][1]=recordBuffer[1]*10*3/2;
						//2: Width
						mechanisms[i][2]=recordBuffer[2]*10*3/2;
						//3: Type of mechanism
						mechanisms[i][3]=(int)recordBuffer[3];
						//4: Height
						mechanisms[i][4]=recordBuffer[4]*10*3/2;
						mechanisms[i][5]=recordBuffer[5]*273*3;
					}
					//Pickups,  3 indexes
					pickups=new int[headerBuffer[4]][4];
					for (int i=0;i<headerBuffer[4];i++){
						dataStream.readFully(recordBuffer,0,3);
						//0: X
						pickups[i][0]=recordBuffer[0]*10*3/2;
						//1: Y
						pickups[i][1]=recordBuffer[1]*10*3/2;
						//2: ID
						pickups[i][2]=recordBuffer[2];
					}
					//Enemies,  19 indexes
					enemies=new int[headerBuffer[5]][19];
					droppedItems=new int[headerBuffer[5]][4];
					dropTimers=new long[headerBuffer[5]][3];
					for (int i=0;i<headerBuffer[5];i++){
						dataStream.readFully(recordBuffer,0,6);
						//0: X
						enemies[i][0]=recordBuffer[0]*10*3/2;
						//1: Y
						enemies[i][1]=recordBuffer[1]*10*3/2;
						//2: Control class
						enemies[i][2]=recordBuffer[2];
						enemies[i][3]=recordBuffer[3];
						enemies[i][16]=recordBuffer[3]; //Backup of index 3 for resets.
						enemies[i][4]=recordBuffer[4]*10*3/2;
						enemies[i][5]=recordBuffer[5]*10*3/2;
						enemies[i][15]=enemies[i][1];
						//Enemies listed in the level's slot table start hidden and flag their linked sprite.
						enemies[i][17]=0;
						for (int i2=0;i2<GulosTale.carrierEnemies[levelId].length;i2++){
							if (enemies[i][2]!=4){
								if (GulosTale.carrierEnemies[levelId][i2]==i){
									enemies[i][17]=1;
									pickups[GulosTale.carriedItems[levelId][i2]][3]|=(1<<3);
									break;
								}
							}
						}
						enemies[i][18]=0;
					}
					//Triggers,  6 indexes
					triggers=new int[headerBuffer[6]][6];
					for (int i=0;i<headerBuffer[6];i++){
						dataStream.readFully(recordBuffer,0,6);
						//0: X
						triggers[i][0]=recordBuffer[0]*10*3/2;
						//1: Y
						triggers[i][1]=recordBuffer[1]*10*3/2;
						//2: Min
						triggers[i][2]=recordBuffer[2]*10*3/2;
						//3: Max
						triggers[i][3]=recordBuffer[3]*10*3/2;
						//4: Level RefID
						triggers[i][4]=recordBuffer[4];
						//5: ID
						triggers[i][5]=recordBuffer[5];
					}
				}else{
					//Skip the level (if not found)
					dataStream.skipBytes(headerBuffer[2]*3+headerBuffer[3]*6+headerBuffer[4]*3+headerBuffer[5]*6+headerBuffer[6]*6);
				}
			}
			dataStream.close();
		}catch (Exception e){}
		
		if (!exists){
			//Exit from the app because the level doesn't exist in the file.
			midlet.destroyApp(true);
		}

		for (int i=0;i<enemies.length;i++){
			if (enemies[i][2]==5){
				enemies[i][11]=shotCount;
				shotCount++;
			}
		}
		if (shotCount>0){
			shots=new int[shotCount][5];
			//Initialize variables.
			for (int i=0;i<shotCount;i++){
				shots[i][0]=0;
				shots[i][1]=0;
				shots[i][2]=0;
				shots[i][3]=0;
				shots[i][4]=0;
			}
		}

		if (levelNumber==0 && previousLevel!=-1){
			int startFrom=0;
			if (previousLevel==0){
				while (startFrom<triggers.length && triggers[startFrom][4]!=8){
					startFrom++;
				}
			}else{
				while (startFrom<triggers.length && triggers[startFrom][5]!=previousLevel){
					startFrom++;
				}
			}
			//Center the screen on the player then.
			playerX=(triggers[startFrom][0]+15)<<16;
			playerY=(triggers[startFrom][1]+60)<<16;
			centerView(triggers[startFrom][0]+15,triggers[startFrom][1]+75);
		}else{
			//Start from the level's default position.
			playerX=(playerStartX)<<16;
			playerY=(playerStartY)<<16;
			centerView(playerStartX,playerStartY);
		}

		//Time trial once time trials are unlocked and the level was passed with 20 items
		if (bestItems[levelIndex]>=20 && timeTrialsUnlocked){
			timeTrial=true;
			//Do level modifications.
			for (int i2=0;i2<pickups.length;i2++){
				pickups[i2][3]=0;
			}
			for (int i=0;i<enemies.length;i++){
				enemies[i][17]=0;
			}
		}
		//Reset player stats and settings.
		resetLevelState();

		if (levelNumber==0){
			int levelsDone2=0;
			//Count the levels whose best result reaches the level's target.
			for (int i=1;i<bestItems.length;i++){
				if (bestItems[i]<GulosTale.levelStats[i][5]){
					levelsDone2+=0;
				}else{
					levelsDone2++;
				}
			}
			for (int i=0;i<mechanisms.length;i++){
				if (mechanisms[i][3]==6){
					if ((mechanisms[i][4]*2/10/3)<=levelsDone2){
						if (mechanisms[i][7]<=3*65536){
							mechanisms[i][7]=3*65536;
						}
						mechanisms[i][6]=1;
					}
				}
			}
			//Check if the bonus level is available: exactly 4 of the world's first 5 levels have a time.
			levelsDone2=0;
			for (int k=0;k<5;k++){
				if (bestTimes[(world-1)*6+k]>-1){
					levelsDone2++;
				}
			}
			bonusUnlocked=false;
			if (levelsDone2==4){
				//Unlocked!
				bonusUnlocked=true;
			}
		}
		//Construct the grid of the level for optimizing collisions.
		//One cell: 176 pixels wide,  204 pixels high.
		int wScroll=0;
		int hScroll=0;
		int alignW=0;
		int alignH=0;
		short cellUsedW=(short)(mapWidth/ScreenWidth);
		if (mapWidth%ScreenWidth>0){
			cellUsedW++;
		}
		short cellUsedH=(short)(mapHeight/204);
		if (mapHeight%204>0){
			cellUsedH++;
		}
		cells=null;
		cells=new short[cellUsedW*cellUsedH][8];
		currentCell=0;
		for (wScroll=0;wScroll<mapWidth;wScroll+=ScreenWidth){
			for (hScroll=0;hScroll<mapHeight;hScroll+=204){
				//Above this cell.
				if (hScroll==0){
					cells[currentCell][0]=-1;
				}else{
					cells[currentCell][0]=(short)(currentCell-1);
				}
				//Right of this cell.
				if (wScroll==(cellUsedW-1)*ScreenWidth){
					cells[currentCell][1]=-1;
				}else{
					cells[currentCell][1]=(short)(currentCell+cellUsedH);
				}
				//Under this cell.
				if (hScroll==(cellUsedH-1)*204){
					cells[currentCell][2]=-1;
				}else{
					cells[currentCell][2]=(short)(currentCell+1);
				}
				//Left of this cell.
				if (wScroll==0){
					cells[currentCell][3]=-1;
				}else{
					cells[currentCell][3]=(short)(currentCell-cellUsedH);
				}
				//Bounds of the cell
				cells[currentCell][4]=(short)(wScroll/10);
				cells[currentCell][5]=(short)((wScroll+ScreenWidth)/10);
				cells[currentCell][6]=(short)(hScroll/10);
				cells[currentCell][7]=(short)((hScroll+204)/10);
				//Move onto the next cell.
				currentCell++;
			}
		}
		for (int i=0;i<cellUsedW*cellUsedH;i++){
			//Find the cell holding the default start position, once.
			if (playerStartX>=cells[i][4]*10 && playerStartX<cells[i][5]*10){
				if (playerStartY>=cells[i][6]*10 && playerStartY<cells[i][7]*10){
					//That's the cell.
					currentCell=(short)i;
					break;
				}
			}
		}
		//Determine what entities have to do with these cells.
		for (int i=0;i<cellUsedW*cellUsedH;i++){
			//Platforms
			for (int i2=0;i2<platforms.length;i2++){
				if (platforms[i2][0]<cells[i][5]*10 && platforms[i2][0]+platforms[i2][2]>=cells[i][4]*10){
					if (platforms[i2][1]<cells[i][7]*10 && platforms[i2][1]+30>=cells[i][6]*10){
						//This platform is visible. Set it in the cell.
						platforms[i2][3]|=1<<i;
						//Make sure entities on an adjacent cell will still show up / update.
						if (cells[i][0]!=-1){
							platforms[i2][3]|=1<<cells[i][0];
							//Check if this cell is right or left.
							if (cells[cells[i][0]][1]!=-1){
								platforms[i2][3]|=1<<cells[cells[i][0]][1];
							}
							if (cells[cells[i][0]][3]!=-1){
								platforms[i2][3]|=1<<cells[cells[i][0]][3];
							}
						}
						if (cells[i][1]!=-1){
							platforms[i2][3]|=1<<cells[i][1];
						}
						if (cells[i][3]!=-1){
							platforms[i2][3]|=1<<cells[i][3];
						}
						if (cells[i][2]!=-1){
							platforms[i2][3]|=1<<cells[i][2];
							//Check if this cell is right or left.
							if (cells[cells[i][2]][1]!=-1){
								platforms[i2][3]|=1<<cells[cells[i][2]][1];
							}
							if (cells[cells[i][2]][3]!=-1){
								platforms[i2][3]|=1<<cells[cells[i][2]][3];
							}
						}
					}
				}
			}
			//Mechanisms
			for (int i2=0;i2<mechanisms.length;i2++){
				if (mechanisms[i2][0]<cells[i][5]*10 && mechanisms[i2][0]+mechanisms[i2][2]>=cells[i][4]*10){
					if (mechanisms[i2][1]<cells[i][7]*10 && mechanisms[i2][1]+mechanisms[i2][4]>=cells[i][6]*10){
						//This mechanism is visible. Set it in the cell.
						mechanisms[i2][8]|=1<<i;
						//Make sure entities on an adjacent cell will still show up / update.
						if (cells[i][0]!=-1){
							mechanisms[i2][8]|=1<<cells[i][0];
							//Check if this cell is right or left.
							if (cells[cells[i][0]][1]!=-1){
								mechanisms[i2][8]|=1<<cells[cells[i][0]][1];
							}
							if (cells[cells[i][0]][3]!=-1){
								mechanisms[i2][8]|=1<<cells[cells[i][0]][3];
							}
						}
						if (cells[i][1]!=-1){
							mechanisms[i2][8]|=1<<cells[i][1];
						}
						if (cells[i][3]!=-1){
							mechanisms[i2][8]|=1<<cells[i][3];
						}
						if (cells[i][2]!=-1){
							mechanisms[i2][8]|=1<<cells[i][2];
							//Check if this cell is right or left.
							if (cells[cells[i][2]][1]!=-1){
								mechanisms[i2][8]|=1<<cells[cells[i][2]][1];
							}
							if (cells[cells[i][2]][3]!=-1){
								mechanisms[i2][8]|=1<<cells[cells[i][2]][3];
							}
						}
					}
				}
			}
		}
		
		//Refresh the session.
		clock=System.currentTimeMillis();
		System.gc();
	}

	private int findSupportAt(int px,int py){
		for (int i=0;i<platforms.length;i++){
			if (py==platforms[i][1]){
				if (px>=platforms[i][0] && px<=platforms[i][0]+platforms[i][2]){
					return i;
				}
			}else if (py==platforms[i][1]+30+25){
				if (px>=platforms[i][0] && px<=platforms[i][0]+platforms[i][2]){
					return i;
				}
			}else if (px==platforms[i][0]+platforms[i][2]+12){
				if (py>=platforms[i][1] && py<=platforms[i][1]+30){
					return i;
				}
			}else if (px==platforms[i][0]-12){
				if (py>=platforms[i][1] && py<=platforms[i][1]+30){
					return i;
				}
			}
		}
		for (int i=0;i<mechanisms.length;i++){
			if (mechanisms[i][3]==3){
				if (py==mechanisms[i][1]){ 
					//Top position on the platform.
					if (px>=mechanisms[i][0] && px<=mechanisms[i][0]+mechanisms[i][2]){
						//Within its range on the x axis, too.
						return i+1024;
					}
				}else if (py==mechanisms[i][1]+mechanisms[i][4]+25){ //Or in bottom position.
					if (px>=mechanisms[i][0] && px<=mechanisms[i][0]+mechanisms[i][2]){
						return i+1024;
					}
				}else if (px==mechanisms[i][0]+mechanisms[i][2]+12){
					if (py>=mechanisms[i][1] && py<=mechanisms[i][1]+mechanisms[i][4]){
						return i+1024;
					}
				}else if (px==mechanisms[i][0]-12){
					if (py>=mechanisms[i][1] && py<=mechanisms[i][1]+mechanisms[i][4]){
						return i+1024;
					}
				}
			}
		}
		return -1;
	}

	private void setEnemySupport(int e){
		int i=findSupportAt(enemies[e][0],enemies[e][1]);
		enemies[e][11]=i;
	}

	private void resetLevelState(){
		if (timeTrial){
			//Force remaining time.
			timeLimit=GulosTale.levelStats[levelIndex][6];
			levelTime=0;
		}else{
			levelTime=timeLimit;
		}
		prevX=playerX;
		prevY=playerY;
		health=5;
		velocityX=0;
		velocityY=0;
		facing=1;
		state=0;
		stateTimer=0;
		animLength=1;
		animFrame=5;

		invincibleTime=0;
		poweredUp=false;
		gravityOn=1;
		carryState=0;
		throwState=0;
		itemsCollected=0;

		for (int i=0;i<pickups.length;i++){
			if (timeTrial){
				pickups[i][3]=0;
			}else if ((pickups[i][3]&(1<<3))==0){
				pickups[i][3]=1;
			}
		}
		for (int i=0;i<droppedItems.length;i++){
			droppedItems[i][3]=0;
		}
		for (int i=0;i<enemies.length;i++){
			if (enemies[i][2]!=5){
				//Set up which platform or mechanism it's standing on.
				setEnemySupport(i);
			}
			enemies[i][3]=enemies[i][16];
			enemies[i][8]=enemies[i][0];
			enemies[i][9]=enemies[i][1];
			enemies[i][12]=enemies[i][0]<<16;
			enemies[i][13]=enemies[i][1]<<16;
			enemies[i][7]=0;
			enemies[i][10]=0;
			enemies[i][6]=1;
		}
		for (int i=0;i<shotCount;i++){
			shots[i][0]=0;
			shots[i][1]=0;
			shots[i][2]=0;
			shots[i][3]=0;
			shots[i][4]=0;
		}
		//Refresh their times.
		for (int i=0;i<mechanisms.length;i++){
			mechanisms[i][7]=0;
			if (mechanisms[i][3]>=4){
				mechanisms[i][6]=0;
			}else{
				mechanisms[i][6]=mechanisms[i][5];
			}
		}
		//Set all magic blocks to inactive
		for (int i=0;i<3;i++){
			magicBlocks[i][0]=0;
			magicBlocks[i][1]=0;
			magicBlocks[i][3]=0;
			magicBlocks[i][4]=0;
			magicBlocks[i][5]=-1;
		}
		//Set all particles as inactive.
		for (int i=0;i<9;i++){
			particles[i][0]=0;
			particles[i][1]=0;
			particles[i][2]=0;
			particles[i][3]=0;
			particles[i][4]=0;
			particles[i][5]=0;
		}
		for (int i=0;i<3;i++){
			droppedHearts[i][0]=0;
			droppedHearts[i][1]=0;
			droppedHearts[i][2]=0;
			droppedHearts[i][4]=0;
			droppedHearts[i][3]=0;
		}
		impact[0]=0;
		impact[1]=0;
		impact[2]=-1;
		
		burstFrame=-1;
		
		stateTimer=12*65536;
		state=8;

		messageTime=3000;
		animTimer2=0;
		animOffset=0;
	}
    
    
    
    private void drawScene() {
        try {
            if (health > 0) {
                updateCamera();
            }
            
            int paralaxX = 0;
            int paralaxY = 0;
            
            if (mapWidth > ScreenWidth) {
                paralaxX = 0 - 4 * (cameraX * 100 / (mapWidth - ScreenWidth)) / 100;
            }
            
            if (mapHeight > 204) {
                paralaxY = 0 - 36 * (cameraY * 100 / (mapHeight - 204)) / 100;
            }
            
            graphics.drawImage(sprites[backgroundIndex], paralaxX, paralaxY, Graphics.TOP | Graphics.LEFT);
            
            for (int i = 0; i < platforms.length; ++i){
                if ((platforms[i][3] & (1 << currentCell)) != 0) {
                    if (platforms[i][0] <= cameraX + ScreenWidth && platforms[i][0] + platforms[i][2] >= cameraX && platforms[i][1] <= cameraY + 204 && platforms[i][1] + 30 >= cameraY) {
                        clipLeft = 0;
                        clipRight = 0;
                        if (platforms[i][2] <= 30) {
                            drawTiledImage(sprites[50], platforms[i][0] - cameraX, platforms[i][1] - cameraY, 3 + tileSet * 4, 30, 30);
                        } else {
                            if (platforms[i][0] < cameraX - 30) {
                                clipLeft = cameraX - 30 - platforms[i][0];
                            } else {
                                drawTiledImage(sprites[50], platforms[i][0] - cameraX, platforms[i][1] - cameraY, 0 + tileSet * 4, 30, 30);
                            }
                            if (platforms[i][0] + platforms[i][2] > cameraX + ScreenWidth + 30) {
                                clipRight = platforms[i][0] + platforms[i][2] - (cameraX + ScreenWidth + 30);
                            }
                            if (platforms[i][2] > 30) {
                                int xCount = platforms[i][2] - 30 - (clipRight - clipRight % 30);
                                int startXCount = 30 + (clipLeft - clipLeft % 30);
                                for (int x = startXCount; x < xCount; x += 30) {
                                    if (xCount - x > 90) {
                                        drawTiledImage(sprites[51], platforms[i][0] + x - cameraX, platforms[i][1] - cameraY, tileSet, 90, 30);
                                        x += 60;
                                    } else {
                                        drawTiledImage(sprites[50], platforms[i][0] + x - cameraX, platforms[i][1] - cameraY, 2 + tileSet * 4, 30, 30);
                                    }
                                }
                            }
                            if (clipRight == 0) {
                                drawTiledImage(sprites[50], platforms[i][0] + platforms[i][2] - 30 - cameraX, platforms[i][1] - cameraY, 1 + tileSet * 4, 30, 30);
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < pickups.length; ++i) {
                if (pickups[i] != null) {
                    // Visibility Check: Only render if on screen
                    if ((pickups[i][1] + 12 >= cameraY && pickups[i][1] - 12 <= cameraY + 204) && (pickups[i][3] & 1) != 0) {
                        if (pickups[i][2] == 6) {
                            drawTiledImage(sprites[20], pickups[i][0] - 12 - cameraX, pickups[i][1] - 12 - cameraY, (frameCount >> 2) % 4, 24, 24);
                            if (frameCount % 13 > 9) {
                                drawTiledImage(sprites[67], pickups[i][0] - 12 - cameraX + 1, pickups[i][1] - 12 - cameraY + 3, frameCount % 2, 12, 12);
                            }
                            if (frameCount % 9 > 5) {
                                drawTiledImage(sprites[67], pickups[i][0] - 12 - cameraX + 9, pickups[i][1] - 12 - cameraY + 19, frameCount % 2, 12, 12);
                            }
                            if (frameCount % 17 > 13) {
                                drawTiledImage(sprites[67], pickups[i][0] - 12 - cameraX + 21, pickups[i][1] - 12 - cameraY + 10, frameCount % 2, 12, 12);
                            }
                        } else {
                            if (pickups[i][2] == 5) {
                                drawTiledImage(sprites[42], pickups[i][0] - 12 - cameraX, pickups[i][1] - 12 - cameraY, 0, 24, 24);
                            } else {
                                int buff = 0;
                                if ((buff = (frameCount >> 2) % 4) == 3) {
                                    buff = 1;
                                }
                                drawTiledImage(sprites[26], pickups[i][0] - 12 - cameraX, pickups[i][1] - 12 - cameraY, pickups[i][2] + buff * 4, 24, 24);
                            }
                        }
                    }
                }
            }

            // Dropped items rendering
            for (int i = 0; i < droppedItems.length; ++i) {
                if (droppedItems[i][3] == 1) {
                    // Visibility Check
                    if ((droppedItems[i][1] + 12 >= cameraY && droppedItems[i][1] - 12 <= cameraY + 204) && dropTimers[i][1] != 0) {
                        int buff = (frameCount >> 2) % 4;
                        if (buff == 3) {
                            buff = 1;
                        }
                        drawTiledImage(sprites[26], droppedItems[i][0] - 12 - cameraX, droppedItems[i][1] - 12 - cameraY + coinYOffset, droppedItems[i][2] + buff * 4, 24, 24);
                    }
                    // Blinking with a shrinking interval
                    if (clock >= dropTimers[i][2]) {
                        dropTimers[i][0] -= 33L;
                        dropTimers[i][1] = dropTimers[i][1] == 0 ? 1 : 0;
                        dropTimers[i][2] = clock + dropTimers[i][0];
                    }
                    if (dropTimers[i][0] <= 0L) {
                        dropTimers[i][1] = 1L;
                        dropTimers[i][0] = 0L;
                    }
                }
            }

            for (int i = 0; i < this.mechanisms.length; ++i) {
            switch (mechanisms[i][3]) {
                case 1:
                    for (int j = 0; j < mechanisms[i][2]; j += 30) {
                        graphics.drawImage(sprites[53], mechanisms[i][0] + j - cameraX, mechanisms[i][1] + (mechanisms[i][7] >> 16) - cameraY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 2:
                    for (int j = 0; j < mechanisms[i][2]; j += 30) {
                        graphics.drawImage(sprites[53], mechanisms[i][0] + (mechanisms[i][7] >> 16) + j - cameraX, mechanisms[i][1] - cameraY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 3:
                    if (mechanisms[i][0] <= cameraX + ScreenWidth && mechanisms[i][0] + mechanisms[i][2] >= cameraX && mechanisms[i][1] <= cameraY + 204 && mechanisms[i][1] + mechanisms[i][4] >= cameraY) {
                        if (bumpedMechanism == i) {
                            bumpTick += 796 * frameTime;
                            int climbOffset;
                            if (bumpTick >= 65536 && bumpTick <= 131072) {
                                climbOffset = 10;
                            } else {
                                climbOffset = 6;
                            }
                            for (int j = 0; j < mechanisms[i][4]; j += 30) {
                                for (int k = 0; k < mechanisms[i][2]; k += 30) {
                                    int distance = Math.abs(bumpCellX - (mechanisms[i][0] + k));
                                    if (distance == 0) {
                                        graphics.drawImage(sprites[48], mechanisms[i][0] + k - cameraX, mechanisms[i][1] + j - cameraY - climbOffset, Graphics.TOP | Graphics.LEFT);
                                    } else if (distance == 30) {
                                        graphics.drawImage(sprites[48], mechanisms[i][0] + k - cameraX, mechanisms[i][1] + j - cameraY - (climbOffset / 2), Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        graphics.drawImage(sprites[48], mechanisms[i][0] + k - cameraX, mechanisms[i][1] + j - cameraY, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                            if (bumpTick >= 196608) {
                                bumpedMechanism = -1;
                            }
                        } else {
                            for (int j = 0; j < mechanisms[i][4]; j += 30) {
                                for (int k = 0; k < mechanisms[i][2]; k += 30) {
                                    graphics.drawImage(sprites[48], mechanisms[i][0] + k - cameraX, mechanisms[i][1] + j - cameraY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                    break;
                case 5:
                    if (mechanisms[i][0] <= cameraX + ScreenWidth && mechanisms[i][0] + 30 >= cameraX && mechanisms[i][1] <= cameraY + 204 && mechanisms[i][1] + 30 >= cameraY) {
                        if (mechanisms[i][6] == 0) {
                            drawTiledImage(sprites[49], mechanisms[i][0] - cameraX, mechanisms[i][1] - cameraY, 0, 30, 30);
                        }
                    }
                    break;
                case 6:
                    if (mechanisms[i][0] <= cameraX + ScreenWidth && mechanisms[i][0] + 30 >= cameraX && mechanisms[i][1] <= cameraY + 204 && mechanisms[i][1] + 30 >= cameraY) {
                        int frameIdx = mechanisms[i][7] / 65536;
                        if (frameIdx <= 2) {
                            drawTiledImage(sprites[54], mechanisms[i][0] - cameraX, mechanisms[i][1] - cameraY, frameIdx, 30, 30);
                            if (mechanisms[i][7] > 0 && mechanisms[i][7] < 196608) {
                                mechanisms[i][7] += 786 * frameTime;
                            }
                        }
                    }
                    break;
                case 7:
                    if (mechanisms[i][0] <= cameraX + ScreenWidth && mechanisms[i][0] + 30 >= cameraX && mechanisms[i][1] <= cameraY + 204 && mechanisms[i][1] + 30 >= cameraY) {
                        drawTiledImage(sprites[55], mechanisms[i][0] - cameraX, mechanisms[i][1] - cameraY, mechanisms[i][7], 30, 30);
                    }
                    break;
                }
            }
            // Enemies Rendering
            for (int i = 0; i < this.enemies.length; ++i) {
                if ((enemies[i][6] & 1) != 0 && (enemies[i][6] & 4) == 0) {
                    // Visibility Check
                    if (enemies[i][9] + 12 >= cameraY && enemies[i][9] - 12 <= cameraY + 204) {
                        if ((enemies[i][6] & 8) == 0) {
                            if (enemies[i][2] == 7) {
                                if (enemies[i][7] > -1) {
                                    if (enemies[i][7] < 100 && enemies[i][7] > 0) {
                                        enemies[i][10] = 65536;
                                    } else if (enemies[i][7] >= 100 && enemies[i][7] < 200) {
                                        enemies[i][10] = 262144;
                                    } else if ((enemies[i][7] >= 700 && enemies[i][7] < 800) || (enemies[i][7] >= 900 && enemies[i][7] < 1000)) {
                                        enemies[i][10] = 262144;
                                    } else if (enemies[i][7] >= 800 && enemies[i][7] < 900) {
                                        enemies[i][10] = 65536;
                                    } else {
                                        enemies[i][10] = 0;
                                    }
                                } else if (enemies[i][14] > 0) {
                                    enemies[i][10] = 131072;
                                } else {
                                    enemies[i][10] = 0;
                                }
                                
                                if ((enemies[i][3] & 1) != 0) {
                                    drawTiledImage(sprites[39], enemies[i][8] - 12 - cameraX, enemies[i][9] - 25 - cameraY, enemies[i][10] >> 16, 24, 26);
                                    drawTiledImage(sprites[40], enemies[i][8] - 12 - cameraX, enemies[i][9] - 25 - cameraY - 4 - ((enemies[i][10] >> 16 == 2) ? 3 : 0) + ((enemies[i][14] <= 0 && enemies[i][7] <= -1) ? (enemies[i][14] / 2000 - 4) : 0), (enemies[i][10] >> 16 == 2) ? 2 : 0, 24, 24);
                                } else {
                                    drawTiledImage(sprites[39], enemies[i][8] - 12 - cameraX, enemies[i][9] - 25 - cameraY, nextFrame(enemies[i][10] >> 16) + 5, 24, 26);
                                    drawTiledImage(sprites[40], enemies[i][8] - 12 - cameraX, enemies[i][9] - 25 - cameraY - 4 - ((enemies[i][10] >> 16 == 2) ? 3 : 0) + ((enemies[i][14] <= 0 && enemies[i][7] <= -1) ? (enemies[i][14] / 2000 - 4) : 0), ((enemies[i][10] >> 16 == 2) ? 2 : 0) + 5, 24, 24);
                                }
                            } else {
                                if ((enemies[i][3] & 1) != 0) {
                                    drawTiledImage(sprites[32 + enemies[i][2]], enemies[i][8] - 12 - cameraX, enemies[i][9] - 25 - cameraY, nextFrame(enemies[i][10] >> 16), 24, 25);
                                } else {
                                    drawTiledImage(sprites[32 + enemies[i][2]], enemies[i][8] - 12 - cameraX, enemies[i][9] - 25 - cameraY, nextFrame(enemies[i][10] >> 16) + 4, 24, 25);
                                }
                            }
                        } else {
                            if ((enemies[i][3] & 1) != 0) {
                                drawTiledImage(sprites[32 + enemies[i][2]], enemies[i][8] - 12 - cameraX, enemies[i][9] - 25 - cameraY, 3, 24, 25);
                                if (enemies[i][2] == 7) {
                                    drawTiledImage(sprites[40], enemies[i][8] - 12 - cameraX + (enemies[i][14] / 1500 - 2), enemies[i][9] - 25 - cameraY + (enemies[i][14] / 1500 - 6), 4, 24, 24);  
                                }
                            } else {
                                drawTiledImage(sprites[32 + enemies[i][2]], enemies[i][8] - 12 - cameraX, enemies[i][9] - 25 - cameraY, 3 + ((enemies[i][2] == 7) ? 5 : 4), 24, 25);
                                if (enemies[i][2] == 7) {
                                    drawTiledImage(sprites[40], enemies[i][8] - 12 - cameraX - (enemies[i][14] / 1500 - 2), enemies[i][9] - 25 - cameraY + (enemies[i][14] / 1500 - 6), 9, 24, 24);  
                                }
                            }
                        }
                    }
                }
            }

            if (this.shotCount > 0) {
                for (int i = 0; i < this.shots.length; ++i) {
                    if (shots[i][2] == 1) {
                        drawTiledImage(sprites[41], (shots[i][0] >> 16) - 12 - cameraX, (shots[i][1] >> 16) - 25 - cameraY, nextFrame(shots[i][4] >> 16), 24, 25);
                    }
                }
            }            
            
            checkTriggers();
            int signIndex = -1; // option box is drawn after the loop

            for (int i = 0; i < triggers.length; ++i) {
                if ((triggers[i][4] & 1) != 0) {
                    // Visibility Check
                    if (triggers[i][0] <= cameraX + ScreenWidth && triggers[i][0] + triggers[i][2] >= cameraX && triggers[i][1] <= cameraY + 204 && triggers[i][1] + 30 >= cameraY) {
                        if (triggers[i][2] <= 30) {
                            drawTiledImage(sprites[52], triggers[i][0] - cameraX, triggers[i][1] - cameraY, 3, 30, 30);
                        } else {
                            drawTiledImage(sprites[52], triggers[i][0] - cameraX, triggers[i][1] - cameraY, 0, 30, 30);
                            if (triggers[i][2] > 30) {
                                for (int dx = 30; dx < triggers[i][2] - 30; dx += 30) {
                                    drawTiledImage(sprites[52], triggers[i][0] + dx - cameraX, triggers[i][1] - cameraY, 2, 30, 30);
                                }
                            }
                            drawTiledImage(sprites[52], triggers[i][0] + triggers[i][2] - 30 - cameraX, triggers[i][1] - cameraY, 1, 30, 30);
                        }
                    }
                } else if ((triggers[i][4] & 4) != 0) {
                    // Visibility Check
                    if (triggers[i][0] <= cameraX + ScreenWidth && triggers[i][0] + 30 >= cameraX && triggers[i][1] <= cameraY + 204 && triggers[i][1] + 60 >= cameraY) {
                        if (levelNumber == 0) {
                            doorLevelIndex = (world - 1) * 6 + triggers[i][5];
                            
                            if (triggers[i][5] != 5 || (this.bonusUnlocked && triggers[i][5] == 5)) {
                                drawTiledImage(this.sprites[68], triggers[i][0] - cameraX, triggers[i][1] - cameraY,
                                     this.bestItems[doorLevelIndex] < GulosTale.levelStats[doorLevelIndex][5] ? 0 : 1, 40, 60);
                            }
                            
                            if (this.atTrigger && triggerId == triggers[i][5] && triggerFlags == triggers[i][4]) {
                                if (triggers[i][5] == 5) {
                                    if (this.bonusUnlocked) {
                                        if (this.bestItems[doorLevelIndex] > 0) {
                                             drawTooltip(triggers[i][0] - cameraX, triggers[i][1] - cameraY, this.textRenderer.getString(15), this.textRenderer.getString(16));
                                        } else {
                                             drawTooltip(triggers[i][0] - cameraX, triggers[i][1] - cameraY, this.textRenderer.getString(19), this.textRenderer.getString(20));
                                        }
                                    }
                                } else {
                                    if (this.bestItems[doorLevelIndex] < GulosTale.levelStats[doorLevelIndex][5]) {
                                        drawTooltip(triggers[i][0] - cameraX, triggers[i][1] - cameraY, new StringBuffer().append(this.textRenderer.getString(34)).append(GulosTale.levelStats[doorLevelIndex][5]).toString(), this.textRenderer.getString(35));
                                    } else if (this.bestItems[doorLevelIndex] >= 20 && this.timeTrialsUnlocked) {
                                        if (this.bestTimes[doorLevelIndex] == -1) {
                                            drawTooltip(triggers[i][0] - cameraX, triggers[i][1] - cameraY, this.textRenderer.getString(36), new StringBuffer().append(this.textRenderer.getString(37)).append(GulosTale.levelStats[doorLevelIndex][6] / 60).append(":").append((GulosTale.levelStats[doorLevelIndex][6] - GulosTale.levelStats[doorLevelIndex][6] / 60 * 60) / 10).append((GulosTale.levelStats[doorLevelIndex][6] - GulosTale.levelStats[doorLevelIndex][6] / 60 * 60) % 10).toString());
                                        } else {
                                            drawTooltip(triggers[i][0] - cameraX, triggers[i][1] - cameraY, this.textRenderer.getString(36), new StringBuffer().append(this.textRenderer.getString(38)).append((this.bestTimes[doorLevelIndex]) / 60).append(":").append(((this.bestTimes[doorLevelIndex]) - (this.bestTimes[doorLevelIndex]) / 60 * 60) / 10).append(((this.bestTimes[doorLevelIndex]) - (this.bestTimes[doorLevelIndex]) / 60 * 60) % 10).toString());
                                        }
                                    } else {
                                        drawTooltip(triggers[i][0] - cameraX, triggers[i][1] - cameraY, this.textRenderer.getString(39), new StringBuffer().append(this.textRenderer.getString(40)).append(this.bestItems[doorLevelIndex]).append(".").toString());
                                    }
                                }
                            }
                        } else {
                            drawTiledImage(this.sprites[68], triggers[i][0] - cameraX, triggers[i][1] - cameraY, 0, 40, 60);
                            if (this.atTrigger && triggerId == triggers[i][5] && triggerFlags == triggers[i][4]) {
                                if (world == 1) {
                                    drawTooltip(triggers[i][0] - cameraX, triggers[i][1] - cameraY, this.textRenderer.getString(41), this.textRenderer.getString(42));
                                } else {
                                    drawTooltip(triggers[i][0] - cameraX, triggers[i][1] - cameraY, this.textRenderer.getString(49), this.textRenderer.getString(50));
                                }
                            }
                        }
                    }
                } else if ((triggers[i][4] & 8) != 0){
                     // Visibility Check
                     if (triggers[i][0] <= cameraX + ScreenWidth && triggers[i][0] + 30 >= cameraX && triggers[i][1] <= cameraY + 204 && triggers[i][1] + 60 >= cameraY) {
                        drawTiledImage(this.sprites[68], triggers[i][0] - cameraX, triggers[i][1] - cameraY, 2, 40, 60);
                        if (this.atTrigger && triggerId == triggers[i][5] && triggerFlags == triggers[i][4]) {
                            drawTooltip(triggers[i][0] - cameraX, triggers[i][1] - cameraY, new StringBuffer().append(this.textRenderer.getString(51)).append(triggers[i][5] - 1).append("?").toString(), this.textRenderer.getString(233));
                        }
                     }
                } else if ((triggers[i][4] & 16) != 0) {
                    if (triggers[i][0] <= cameraX + ScreenWidth && triggers[i][0] + 48 >= cameraX && triggers[i][1] <= cameraY + 204 && triggers[i][1] + 48 >= cameraY) {
                       if (this.atTrigger && triggerId == triggers[i][5] && triggerFlags == triggers[i][4]) {
                            signIndex = i;
                       }
                    }
                }
            }
            
            if (signIndex != -1) {
               drawSignBox(triggers[signIndex][0] - cameraX, (playerY >> 16) - cameraY - 40, 
                             GulosTale.signTextIds[triggerId][0], GulosTale.signTextIds[triggerId][1], GulosTale.signTextIds[triggerId][2], GulosTale.signTextIds[triggerId][3]);
            }

            for (int i = 0; i < 3; i++) {
                if (magicBlocks[i][3] > 0) {
                    if (magicBlocks[i][3] <= 65536 && frameCount % 2 != 1) {
                        if (magicBlocks[blockIndex][5] == -1) {
                            graphics.drawImage(sprites[60], magicBlocks[i][0] - cameraX, magicBlocks[i][1] - cameraY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(sprites[63], magicBlocks[i][0] - cameraX, magicBlocks[i][1] - cameraY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if(magicBlocks[i][4] == 3) {
                        int indexY = enemies[magicBlocks[i][5]][2];
                        if ((enemies[magicBlocks[i][5]][3] & 1) != 0) {
                            indexY = enemies[magicBlocks[i][5]][2] + 8;
                        }
                        drawTiledImage(sprites[21], magicBlocks[i][0] - cameraX, magicBlocks[i][1] - cameraY, indexY, 32, 32);
                    } else {
                        graphics.drawImage(sprites[56 + magicBlocks[i][4]], magicBlocks[i][0] - cameraX, magicBlocks[i][1] - cameraY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    if (magicBlocks[i][4] != 0) {
                        if (magicBlocks[i][4] < 6) {
                            if (magicBlocks[blockIndex][5] == -1) {
                                graphics.drawImage(sprites[61], magicBlocks[i][0] - cameraX - 9, magicBlocks[i][1] - cameraY - 9, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawImage(sprites[64], magicBlocks[i][0] - cameraX - 9, magicBlocks[i][1] - cameraY - 9, Graphics.TOP | Graphics.LEFT);
                            }
                            magicBlocks[i][4] = 6;
                        } else {
                            if (magicBlocks[blockIndex][5] == -1) {
                                graphics.drawImage(sprites[62], magicBlocks[i][0] - cameraX - 9, magicBlocks[i][1] - cameraY - 9, Graphics.TOP | Graphics.LEFT); 
                            } else{
                                graphics.drawImage(sprites[65], magicBlocks[i][0] - cameraX - 9, magicBlocks[i][1] - cameraY - 9, Graphics.TOP | Graphics.LEFT); 
                            }
                            magicBlocks[i][4] = 0;
                        }
                    }
                }
            }

            if (this.activeParticles > 0) {
                int j = 0;
                while (j < 9) {
                    if (particles[j][5] == 1) {
                        drawTiledImage(this.sprites[49], (particles[j][0] >> 16) - cameraX, (particles[j][1] >> 16) - cameraY, (j % 3) + 1, 30, 30);
                    }
                    ++j;
                }
            }            
            
            if (impact[2] > -1) {
                drawTiledImage(sprites[30], impact[0] - cameraX, impact[1] - cameraY, impact[2] >> 16, 36, 36);
            }

            // Dropped hearts
            for (int i = 0; i < 3; i++) {
                if (droppedHearts[i][2] > 0 && (droppedHearts[i][2] > 2000 || frameCount % 2 == 1)) {
                    // Draw with appropriate image based on type (droppedHearts[i][4])
                    if (droppedHearts[i][4] == 0) {
                        drawTiledImage(sprites[46], droppedHearts[i][0] - cameraX, droppedHearts[i][1] - cameraY, droppedHearts[i][3], 9, 15);
                    } else {
                        drawTiledImage(sprites[44], droppedHearts[i][0] - cameraX, droppedHearts[i][1] - cameraY, droppedHearts[i][3], 15, 24);
                    }
                    droppedHearts[i][3] = 1 - droppedHearts[i][3];  // Toggle frame between 0 and 1
                }
            }


            if (state != 9 && state != 8) {
                if (invincibleTime > 0) {
                    blinkVisible = poweredUp ? true : !blinkVisible;
                } else {
                    blinkVisible = true;
                }
                if (this.hurt) {
                    if (facing == 1) {
                        this.drawTiledImage(this.sprites[29], (this.playerX >> 16) - 15 - this.cameraX - 5, (this.playerY >> 16) - 30 - this.cameraY - 5, 0, 46, 47);
                    } else {
                        this.drawTiledImage(this.sprites[29], (this.playerX >> 16) - 15 - this.cameraX - 7, (this.playerY >> 16) - 30 - this.cameraY - 7, 1, 46, 47);
                    }
                    this.hurt = false;
                    if (this.hurtEffectFrame == 0) {
                        if (facing == 1) {
                            this.hurtEffectX = (this.playerX >> 16) - 15 - 4;
                        } else {
                            this.hurtEffectX = (this.playerX >> 16) - 15 + 4;
                        }
                        this.hurtEffectY = (this.playerY >> 16) - 30 - 9;
                        this.hurtEffectFrame = 1;
                    }
                } else if (blinkVisible) {

                    if (facing == 1) {
                        drawTiledImage(this.sprites[28], (this.playerX >> 16) - 15 - this.cameraX, (this.playerY >> 16) - 30 - this.cameraY, (this.stateTimer >> 16) % this.animLength + this.animFrame, 30, 30);
                    } else {
                        drawTiledImage(this.sprites[28], (this.playerX >> 16) - 15 - this.cameraX, (this.playerY >> 16) - 30 - this.cameraY, (this.stateTimer >> 16) % this.animLength + this.animFrame + 15, 30, 30);
                    }
                    if (hurtFlash) {
                        this.hurtFlash = false;
                        this.hurt = true;
                    }
                }

                if (poweredUp) {
                    drawTiledImage(sprites[31], (playerX >> 16) - 15 - cameraX - 9, (playerY >> 16) - 30 - cameraY - 7, auraFrame % 4, 48, 47);
                    ++auraFrame;
                }

                if (throwState <= 0 && carryState <= 0) {

                    if (burstFrame > -1) {
                        if (burstFrame == 0) {
                            graphics.drawImage(sprites[57], (carryX >> 16) -  cameraX, (carryY >> 16) - cameraY, Graphics.TOP | Graphics.LEFT);
                            burstFrame = 1;
                        } else {
                            if (throwDirection == 1) {
                                drawTiledImage( this.sprites[66], (carryX >> 16) -  cameraX - 18, (carryY >> 16) - cameraY - 9, burstFrame - 1, 38, 48);
                            } else {
                                drawTiledImage( this.sprites[66], (carryX >> 16) -  cameraX - 18, (carryY >> 16) - cameraY - 9, (burstFrame - 1) + 3, 38, 48);
                            }
                            if (burstFrame == 3) {
                                burstFrame = -1;
                            } else {
                                burstFrame++;
                            }
                        }
                    }
                } else {
                    if (carriedType == 0) {
                        graphics.drawImage(sprites[58], (carryX >> 16) -  cameraX, (carryY >> 16) - cameraY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        this.drawTiledImage(this.sprites[49], (carryX >> 16) - this.cameraX, (carryY >> 16) - this.cameraY, 0, 30, 30);
                    }
                }

                if (hurtEffectFrame > 0) {
                    drawTiledImage(sprites[25], hurtEffectX - cameraX, hurtEffectY - cameraY, hurtEffectFrame - 1, 24, 24);
                    ++hurtEffectFrame;
                    if (hurtEffectFrame > 5) {
                        hurtEffectFrame = 0;
                    }
                }

            } else {
                switch (this.stateTimer >> 16) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        if (facing == 1) {
                            drawTiledImage(this.sprites[28], (this.playerX >> 16) - 15 - this.cameraX, (this.playerY >> 16) - 30 - this.cameraY, 9 + (this.stateTimer >> 16), 30, 30);
                        } else {
                            drawTiledImage(this.sprites[28], (this.playerX >> 16) - 15 - this.cameraX, (this.playerY >> 16) - 30 - this.cameraY, 9 + (this.stateTimer >> 16) + 15, 30, 30);
                        }
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        drawTiledImage(this.sprites[69], (this.playerX >> 16) - 15 - this.cameraX - 6, (this.playerY >> 16) - 30 - this.cameraY - 6, -4 + (this.stateTimer >> 16), 48, 48);                    
                        break;
                    default:
                        break;
                }
            }
            

            if (levelNumber != 0 && world != 1) {
                graphics.drawImage(sprites[70], 73, 4, Graphics.TOP | Graphics.LEFT);
                timeUnits = levelTime % 10;
                hitCount = levelTime / 100;
                if (hitCount > 10) {
                    hitCount = 10;
                }
                if (!timeTrial && levelTime <= 30 && clock % 500L >= 250L) {
                    drawTiledImage(sprites[24], 75, 15, hitCount, 10, 12);
                    drawTiledImage(sprites[24], 85, 15, (levelTime - hitCount * 100 - timeUnits) / 10, 10, 12);
                    drawTiledImage(sprites[24], 96, 15, timeUnits, 10, 12);
                    graphics.setFont(smallFont);
                    int boxH = smallFont.getHeight() + textRenderer.offset;
                    int tipW = textRenderer.stringWidth(smallFont, 21) + 3;
                    graphics.setClip(88 - tipW / 2 - 2, 30, 88 + tipW / 2 + 2, 24 + boxH + 2);
                    graphics.setColor(0xFF);
                    graphics.fillRect(88 - tipW / 2 - 2, 30, tipW + 4, boxH + 2);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(88 - tipW / 2 - 2, 30, tipW + 3, boxH + 1);
                    textRenderer.drawText(21, 88 - tipW / 2 + 2, 32, Graphics.TOP | Graphics.LEFT);                
                    graphics.setClip(0, 0, ScreenWidth, 204);
                    if (30 == levelTime) {
                        requestTrack(11, 1);
                    }                            
                } else {
                    drawTiledImage(sprites[23], 75, 15, hitCount, 10, 12);
                    drawTiledImage(sprites[23], 85, 15, (levelTime - hitCount * 100 - timeUnits) / 10, 10, 12);
                    drawTiledImage(sprites[23], 96, 15, timeUnits, 10, 12);
                }
            }


            final int messageY = 90;
            // Timed messages
            if (this.messageTime > 0) {
                if (levelNumber == 0) {
                    final int displayX = (ScreenWidth - this.textRenderer.stringWidth(titleFont, 219) - 20) / 2;
                    drawLabelBox(219, displayX, messageY);
                    messageTime -= frameTime / 2;
                } else {

                    animOffset += frameTime * 10240;
                    if (animOffset > 6160384) {
                        animOffset = 6160384;
                    }                
                    if (this.messageTime > 2000) {
                        if (world == 1) {
                            int drawX = animOffset >> 16;
                            // Constrain X to prevent screen edge cutoff for longer string
                            int cutoff = textRenderer.stringWidth(titleFont, 221);
                            if (drawX > 140 - cutoff) drawX = 140 - cutoff;
                            drawLabelBox(221, drawX - 45, messageY + 2);
                        } else {
                            int drawX = animOffset >> 16;
                            int cutoff = textRenderer.stringWidth(titleFont, 220);
                            if (drawX > 140 - cutoff) drawX = 140 - cutoff;
                            drawLabelBox(220, drawX - 45, messageY + 2);
                            
                            // Trophy next to the text
                            int trophyY = ((animOffset >> 16) - 32) * 3 / 2;
                            drawTiledImage(sprites[47], 114, trophyY, (levelNumber - 1) % 5, 30, 34);
                        }
                    } else {
                        if (this.messageTime % 400 > 200) {
                            if (world == 1) {
                                int drawX = animOffset >> 16;
                                int cutoff = textRenderer.stringWidth(titleFont, 221);
                                if (drawX > 140 - cutoff) drawX = 140 - cutoff;
                                drawLabelBox(221, drawX - 45, messageY + 2);
                            } else {
                                int drawX = animOffset >> 16;
                                int cutoff = textRenderer.stringWidth(titleFont, 220);
                                if (drawX > 140 - cutoff) drawX = 140 - cutoff;
                                drawLabelBox(220, drawX - 45, messageY + 2);
                                
                                // Draw Trophy
                                int trophyY = ((animOffset >> 16) - 32) * 3 / 2;
                                drawTiledImage(sprites[47], 114, trophyY, (levelNumber - 1) % 5, 30, 34);
                            }
                        }                    
                    }

                }
                messageTime -= frameTime;
                if (messageTime < 0) {
                    messageTime = 0;
                }
            }
        
            
            // HUD Drawing

            if (levelNumber != 0) {
                graphics.drawImage(sprites[27], 111, 1, Graphics.TOP | Graphics.LEFT);
                if (itemsCollected >= itemGoal && world != 1 &&  itemGoal != 0) {
                    if (this.animTimer2 <= 3000 && loading == false) {
                        this.animTimer2 += this.frameTime;
                        if (clock % 500L < 250L) {
                            drawTiledImage(this.sprites[24], 114, 5, itemsCollected / 10, 10, 12);
                            drawTiledImage(this.sprites[24], 124, 5, itemsCollected % 10, 10, 12);                        
                        } else {
                            drawTiledImage(this.sprites[23], 114, 5, itemsCollected / 10, 10, 12);
                            drawTiledImage(this.sprites[23], 124, 5, itemsCollected % 10, 10, 12);
                        }                    
                    } else {
                        drawTiledImage(this.sprites[22], 114, 5, itemsCollected / 10, 10, 12);
                        drawTiledImage(this.sprites[22], 124, 5, itemsCollected % 10, 10, 12);                    
                    }
                } else {
                    drawTiledImage(this.sprites[23], 114, 5, itemsCollected / 10, 10, 12);
                    drawTiledImage(this.sprites[23], 124, 5, itemsCollected % 10, 10, 12);
                }
            }


            graphics.drawImage(sprites[43], 2, 2, Graphics.TOP | Graphics.LEFT);
            
            graphics.setClip( 25, 4, (1 + health * 5) * 3 / 2, 16);
            graphics.drawImage(sprites[45], 25, 4, Graphics.TOP | Graphics.LEFT);
            graphics.setClip( 0, 0, ScreenWidth, 204);            
        

                
            if (levelNumber != 0 && world != 1) {
                if (levelTime <= 0 && !timeTrial) {
                    graphics.setFont(smallFont);
                    graphics.setColor(0xFFE532);
                    textRenderer.drawText(30, 91, 105, Graphics.TOP | Graphics.HCENTER);
                }
            }
        
        } catch (Exception e) {
            midlet.destroyApp(true);
        }

    }

	private void updateCamera() {
        int	spareA = 0;
        int	spareB = 0;

        // Velocidade em função do intervalo de frame
        int speed = (500 / (this.frameTime + 1));

        // Determina o ponto central
		this.cameraTargetX = (this.playerX >> 16) - 88;

		if (this.tooltipShift) {
			this.cameraTargetY = this.cameraY - this.tooltipShiftY;

			this.tooltipShift = false;
            this.cameraSmooth = false;
        }
        else {
            // Calcula posição de câmera em função da altura do jogador
            this.cameraTargetY = (this.playerY >> 16) + 60 - 204;

            // Filtra distancia de Y
            if ((this.playerY >> 16) < this.cameraY + 60 || (this.playerY >> 16) > this.cameraY - 60 + 204) {
                this.cameraSmooth = false;
            }
        }

        // Define limites
		if (this.cameraTargetY < 0) {
        	this.cameraTargetY  = 0;
		} else if (this.cameraTargetY > this.mapHeight - 204) {
        	this.cameraTargetY  = this.mapHeight - 204;
		}

		if (this.cameraTargetX < 0) {
        	this.cameraTargetX  = 0;
		} else if (this.cameraTargetX > this.mapWidth - ScreenWidth) {
        	this.cameraTargetX  = this.mapWidth - ScreenWidth;
		}

        // Ajusta a velocidade
		if (speed == 0) {
        	speed++;
        }

		spareA = (Math.abs(this.cameraX - this.cameraTargetX) << 16) / (speed << 16);
		// Adiciona um ajuste fixo
		spareA += 6;
		spareB = (Math.abs(this.cameraY - this.cameraTargetY) << 16) / (speed << 16);
		// Adiciona um ajuste fixo  (para que nunca seja 0)
		spareB += 6;

		// Realiza a correção
        if (!this.cameraSmooth) {
            // Corrige y
            if (this.cameraY < this.cameraTargetY) {
                // Ajusta com a velocidade
                this.cameraY += spareB;

                // Limite
                if (this.cameraY > this.cameraTargetY) {
                    this.cameraY = this.cameraTargetY;
                }
            } else if (this.cameraY > this.cameraTargetY) {
                this.cameraY -= spareB;

                // Limite
                if (this.cameraY < this.cameraTargetY) {
                    this.cameraY = this.cameraTargetY;
                }
            }
        }

		// Corrige o x
	 	if (this.cameraX < this.cameraTargetX) {
            // Ajusta com a velocidade
            this.cameraX += spareA;

            // Limite
            if (this.cameraX > this.cameraTargetX) {
                this.cameraX = this.cameraTargetX;
            }
		} else if (this.cameraX > this.cameraTargetX) {
            this.cameraX -= spareA;

            // Limite
            if (this.cameraX < this.cameraTargetX) {
                this.cameraX = this.cameraTargetX;
            }
        }

	 	// Volta ao modo suave quando não há velocidade vertical
		if (0 == this.velocityY) {
        	this.cameraSmooth   = true;
        }
	}


	/////////////////////////////////////////////////////////////////////////////////////
	// Métodos de controle de estado
	/////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Decrementa o contador de estado e volta a caminhar quando ele se esgota
	 */
	private void tickTimer() {
		this.stateTimer++;
		this.stateTimer -= 65536;

		if (this.stateTimer <= 65536) {
			this.requestTrack(5, 0);
			// Executa movimentação
			this.updateWalking();
		}
	}


	/**
	 * Ao fim da contagem decide o próximo nível ou a tela de resultado
	 */
	private void updateLeaving() {
		this.stateTimer += 65536;

		if (this.stateTimer >= 786432) {
			if (this.triggerId != 0) {
				if (this.worldDoor) {
					this.world = (byte)this.triggerId;

					// Pula para o primeiro nível
					this.loadLevel((this.world - 1) * 6);

					// Nova fase
					this.loading = true;
				} else {
					this.loadLevel((this.world - 1) * 6 + this.triggerId);
				}
			} else if (this.levelNumber != 0) {
				if (this.world == 1) {
					if (this.levelNumber < 1) {
						this.loadLevel(this.levelNumber + 1);
					} else {
						if (this.tutorialFromMenu) {
							this.menuPhase = 0;
							this.menuCursor = 1;
							this.menuSize = 8;
                            this.gamePhase = 3;

                            this.loading  = true;
						} else {
							this.levelNumber = -1;

                            this.world = 2;
							this.loadLevel((this.world - 1) * 6);

                            this.loading  = true;

							this.tutorialFromMenu = false;
							this.previousState = this.menuCursor;
							this.menuCursor = 0;
                            this.gamePhase = 4;
                        }
					}
				} else {
					// Indica se a fase foi concluída com sucesso
					boolean passed = true;

					if (this.timeTrial) {
						if (this.levelTime <= this.timeLimit) {
							// Novo recorde de tempo
							if (this.levelTime < this.bestTimes[this.levelIndex] || this.bestTimes[this.levelIndex] == -1) {
								this.bestTimes[this.levelIndex] = this.levelTime;
                                this.hasSaveGame = this.midlet.saveGame();
                            }
						} else {
							passed = false;
                        }
					} else {
						if (this.levelNumber == 5) {
							this.bestItems[this.levelIndex] = 1;
                            this.hasSaveGame = this.midlet.saveGame();
						} else {
							if (this.itemsCollected < this.itemGoal) {
								passed = false;
							} else if (this.itemsCollected > this.bestItems[this.levelIndex]) {
								this.bestItems[this.levelIndex] = this.itemsCollected;
                                this.hasSaveGame = this.midlet.saveGame();
                            }
                        }
                    }

					this.animating = false;

					this.animTimer2 = 0;
					this.animOffset = 0;

					this.menuSize = 2;

					this.menuPhase = 2;

					this.menuCursor = passed ? (byte)1 : (byte)0;

					this.gamePhase = 6;

					this.loading = true;
	        	}
	        }
        }
	}

	private void resetState() {
		this.stateTimer = 0;
		this.state = 0;

		this.animLength = 1;
		this.animFrame = 5;

		if (this.heldKey == KEY_NUM2) {
			// Atualiza ação de corrida
			this.updateJump();
		} else if (this.heldKey == KEY_NUM3 || this.heldKey == KEY_NUM1) {
			// Atualiza ação de pulo
			this.raiseMagicBlock();
		}  else if (this.heldKey == KEY_NUM6 || this.heldKey == KEY_NUM4) {
			this.stateTimer = 0;
			this.state = 1;

			this.animLength = 4;
			this.animFrame = 6;
		}
	}

	private void updateJump() {
		if (this.state != 2) {
			this.stateTimer = 0;
			this.state = 2;

			this.animLength = 1;
			this.animFrame = 0;

			this.velocityY = 14592;
			this.velocityX = 0;

			this.requestTrack(14, 0);

			this.clearKeyState();
		} else {
			if (this.carryState > 0) {
				this.stateTimer += 2 * 393 * this.frameTime;
			}
		}

		// Direção para a cabeça virada
		if (this.heldKey == KEY_NUM4) {
			this.facing = 1;
			this.velocityX = -3 * 1664;
		} else if (this.heldKey == KEY_NUM6) {
			this.facing = 2;
			this.velocityX = 3 * 1664;
		} else if ((this.heldKey == KEY_NUM3 || this.heldKey == KEY_NUM1)) {
			// Atualiza ação de pulo
			this.raiseMagicBlock();
		}
	}

	/**
	 * Realiza a movimentação do jogador
	 */
	private void updateBounce() {
		this.stateTimer += 3 * 262 * this.frameTime;

		if (this.stateTimer >> 16 >= 4) {
			this.stateTimer = 0;

			this.animLength = 1;
			this.animFrame = 0;
		} else if (this.stateTimer >= 131072 && (this.playerY >> 16) <= this.magicBlocks[this.blockIndex][1]) {
			// Impulso horizontal conforme a distância até a plataforma
			if (this.direction == 0) {
				this.velocityX = -3 * 1920 - (264 * ((this.playerX >> 16) - this.magicBlocks[this.blockIndex][0] - 30));
			} else if (this.direction == 1) {
				this.velocityX = 3 * 1920 - (264 * ((this.playerX >> 16) - this.magicBlocks[this.blockIndex][0]));
            }
        }

		if (this.heldKey == KEY_NUM4) {
			this.facing = 1;
			this.velocityX = -3 * 1664;
		} else if (this.heldKey == KEY_NUM6) {
			this.facing = 2;
			this.velocityX = 3 * 1664;
		} else if ((this.heldKey == KEY_NUM3 || this.heldKey == KEY_NUM1) && (this.playerY >> 16) > this.magicBlocks[this.blockIndex][1] + 30) {
			this.updateFalling();

			this.raiseMagicBlock();
		}
	}

	/**
	 * Realiza a criação de Plataforma
	 */
	private void raiseMagicBlock() {
		int distX, distY, i = 0;

		if (this.state != 6 && this.state != 3) {
			// Usa a próxima das 3 plataformas
			this.blockIndex++;
			this.blockIndex %= 3;

			// Para a Esquerda
			if (this.heldKey == KEY_NUM1) {
				this.facing = 1;
				this.direction = 0;
				this.platformX = (this.playerX >> 16) - 30 - 12;
				// Fora do mapa à esquerda
				if (this.platformX < -7) {
					// Cancela plataforma
					this.blockIndex--;
					this.blockIndex = (this.blockIndex < 0) ? 2 : this.blockIndex;

					this.clearKeyState();
					return;
				}
				// Para a Direita
			} else if (this.heldKey == KEY_NUM3) {
				this.facing = 2;
				this.direction = 1;
				this.platformX = (this.playerX >> 16) + 12;
				// Fora do mapa à direita
				if (this.platformX > (this.mapWidth - 30 + 7)) {
					// Cancela plataforma
					this.blockIndex--;
					this.blockIndex = (this.blockIndex < 0) ? 2 : this.blockIndex;

					this.clearKeyState();
					return;
				}
			} else {
				this.direction = 2;
				this.platformX = (this.playerX >> 16) - 12;
			}

			// Alinha a altura ao grid de 30
			this.platformY = ((this.playerY >> 16)) - ((this.playerY >> 16) % 30) - 30;

			this.platformY = ((this.playerY >> 16) - this.platformY > 30) ? this.platformY + 30 : this.platformY;

			// Alinha com o grid
			this.platformX = (this.platformX % 30 > 15) ? ((this.platformX - (this.platformX % 30)) + 30) : (this.platformX - (this.platformX % 30));

			if (this.isBlocked(this.platformX, this.platformY) || this.isBlocked(this.platformX + ((this.facing == 1) ? 30 : -30), this.platformY)) {
				// Cancela plataforma
				this.blockIndex--;
				this.blockIndex = (this.blockIndex < 0) ? 2 : this.blockIndex;

				this.clearKeyState();
				return;
			}

			this.magicBlocks[this.blockIndex][0] = this.platformX;
			this.magicBlocks[this.blockIndex][1] = this.platformY;
			this.magicBlocks[this.blockIndex][3] = 229376;

			// Nenhum inimigo apoiado
			this.magicBlocks[this.blockIndex][5] = -1;

			for (i = 0; i < this.enemies.length; i++) {
				// Apenas inimigos ativos, não atingidos e livres
				if ((this.enemies[i][6] & 1) != 0 && (this.enemies[i][6] & 8) == 0 && (this.enemies[i][6] & 4) == 0) {
					distY = Math.abs((this.magicBlocks[this.blockIndex][1] + 15) - (this.enemies[i][9] - 12));
					distX = Math.abs((this.magicBlocks[this.blockIndex][0] + 15) - this.enemies[i][8]);

					if ((distX <= 15) && distY <= 15) {
						// Ajusta a plataforma sob o inimigo
						this.magicBlocks[this.blockIndex][3] = 114688;
						this.magicBlocks[this.blockIndex][1] = this.enemies[i][9] - 30;
						this.magicBlocks[this.blockIndex][0] = this.enemies[i][8] - 15;
						this.magicBlocks[this.blockIndex][5] = i;

						this.enemies[i][6] |= 4;

						if (this.enemies[i][2] == 5) {
							this.shots[this.enemies[i][11]][2] = 0;
						}

						break;
					}
				}
			}

			this.requestTrack(1, 0);

			this.stateTimer = 0;
			this.state = 6;
			this.animLength = 2;
			this.animFrame = 10;

			this.velocityX = 0;
			this.velocityY = 0;
		}

		// Limpa perturbações do teclado
		this.clearKeyState();

		// Fases de crescimento da plataforma
		if (this.magicBlocks[this.blockIndex][3] > 54 * 4096) {
			this.stateTimer = 0;
			this.magicBlocks[this.blockIndex][4] = 0;
		} else if (this.magicBlocks[this.blockIndex][3] > 52 * 4096) {
			this.stateTimer = 65536;
			this.magicBlocks[this.blockIndex][4] = 1;
		} else {
			if (this.magicBlocks[this.blockIndex][3] != 0) {
				if (this.magicBlocks[this.blockIndex][5] == -1) {
					this.magicBlocks[this.blockIndex][4] = 2;
				} else {
					this.magicBlocks[this.blockIndex][4] = 3;
				}
			}

			if (this.bonusCount == 1) {
				this.resetState();
				this.bonusCount = 0;
				return;
			}

			this.velocityY = 13762 + (288 * ((this.playerY >> 16) - this.magicBlocks[this.blockIndex][1] - 30));
			this.gravityOn = 0;
			this.stateTimer = 0;
			this.state = 3;
			this.animLength = 4;
			this.animFrame = 1;
        }
	}

	/**
	 * Realiza a movimentação do jogador
	 */
	private void updateWalking() {
		if (this.state != 1) {
			this.stateTimer = 0;
			this.state = 1;

			this.animLength = 4;
			this.animFrame = 6;
		}

		this.stateTimer += 3 * 262 * this.frameTime;

		if (this.heldKey == KEY_NUM2) {
			// Atualiza a movimentação de corrida
			this.updateJump();
        } else if (this.heldKey == KEY_NUM3 || this.heldKey == KEY_NUM1) {
			// Atualiza ação de pulo
			this.raiseMagicBlock();
		} else {
			if (this.heldKey == KEY_NUM4) {
				this.facing = 1;
				this.velocityX -= 24 * this.frameTime;
			} else if (this.heldKey == KEY_NUM6) {
				this.facing = 2;
				this.velocityX += 24 * this.frameTime;
			}

			// Parado
			if (this.velocityX == 0) {
				this.resetState();
			}
		}
	}

	private void updateFalling() {
		if (this.state != 4) {
			this.stateTimer = 0;
			this.state = 4;

			this.animLength = 1;
			this.animFrame = 0;
		} else {
			if (this.carryState > 0) {
				this.stateTimer += 2 * 393 * this.frameTime;
			}
		}

		if (this.heldKey == KEY_NUM3 || this.heldKey == KEY_NUM1) {
			// Atualiza ação de pulo
			this.raiseMagicBlock();
		} else {
			if (this.heldKey == KEY_NUM4) {
				this.facing = 1;
				this.velocityX = -3 * 1664;
			} else if (this.heldKey == KEY_NUM6) {
				this.facing = 2;
				this.velocityX = 3 * 1664;
			}
		}
	}

	private void onHurt() {
		if (this.state != 7) {
			if (this.state == 6) {
				this.magicBlocks[this.blockIndex][4] = 2;
			}

			this.stateTimer = 0;
			this.state = 7;

			this.animLength = 1;
			this.animFrame = 12;

			this.velocityY = 13056;

			if (this.facing == 1) {
				this.velocityX = 0;
			} else {
				this.velocityX = 0;
			}

			this.requestTrack(9, 0);
		}

		if (this.velocityY < 0) {
			this.updateFalling();
		}
	}

	private void spawnParticles(int anchorX, int anchorY) {
		// Gera 3 partículas
		this.particleBalance = 0;
		int i = 0;

		for (; i < 3; i++) {
			this.particles[this.nextParticle + i][0] = anchorX;
			this.particles[this.nextParticle + i][1] = anchorY;

			// Velocidade
			this.particles[this.nextParticle + i][3] = (this.frameCount * (anchorX + (anchorY / (i + 1))) % 7 + 4) * 1100;

			// Define a direção, equilibrando esquerda e direita
			if (this.particleBalance > 1) {
				this.particles[this.nextParticle + i][4] = 2;
			} else if (this.particleBalance < -1) {
				this.particles[this.nextParticle + i][4] = 1;
			} else {
				if (((this.frameCount * (anchorX + (anchorY / (i + 1)))) % 10) < 5) {
					this.particles[this.nextParticle + i][4] = 1;
					this.particleBalance++;
				} else {
					this.particles[this.nextParticle + i][4] = 2;
					this.particleBalance--;
				}
			}

			this.particles[this.nextParticle + i][5] = 1;

			// Incrementa o contador de partículas ativas
			this.activeParticles++;
		}

		this.nextParticle += i;
		this.nextParticle = (this.nextParticle >= 9) ? (short)0 : this.nextParticle;
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Métodos de controle das entidades
	///////////////////////////////////////////////////////////////////////////////////
	private void updateEntities() {
		int startY = 0, i = 0, spareA = 0;

		// Animação do impacto
		if (this.impact[2] > -1) {
			this.impact[2] += 786 * this.frameTime;

		 	if ((this.impact[2] >> 16) > 3) {
	   			this.impact[2] = -1;
	   		}
		}

		for (i = 0; i < 3; i++) {
			if (this.droppedHearts[i][2] > 0) {
				this.droppedHearts[i][2] -= this.frameTime;
			}
		}

		// Atualiza as partículas na tela
		if (0 < this.activeParticles) {
			for (i = 0; i < 9; i++) {
					if (this.particles[i][5] == 1) {
						this.particles[i][3] -= 39 * this.frameTime;

						startY = this.particles[i][3] * this.frameTime;
						this.particles[i][1] -= startY;

						if (this.particles[i][4] == 1) {
							this.particles[i][0] -= (1310 * this.frameTime * 2);
						} else {
							this.particles[i][0] += (1310 * this.frameTime * 2);
						}

						// Desliga a partícula abaixo da tela
						if ((this.particles[i][1] >> 16) > (this.cameraY + 204)) {
							this.particles[i][5] = 0;

							this.activeParticles--;
						}
					}
			}
		}

		// Atualiza o bloco lançado
		if (this.throwState > 0) {
			this.throwVelocityY -= 26 * this.frameTime;
			this.carryY -= this.throwVelocityY * this.frameTime;

			// Velocidade horizontal
			if (this.throwDirection == 2) {
				this.carryX += 1310 * this.frameTime * 6;

				if ((this.carryX >> 16) > this.cameraX + ScreenWidth + 30) {
					// Para quando sair da tela
					this.throwState = 0;
				}
			} else {
				this.carryX -= 1310 * this.frameTime * 6;

				if ((this.carryX >> 16) < this.cameraX - 30) {
					// Para quando sair da tela
					this.throwState = 0;
				}
			}


			// Verifica impacto do bloco lançado com os inimigos
			for (i = 0; i < this.enemies.length; i++) {
				if ((this.enemies[i][6] & 1) == 0 || (this.enemies[i][6] & 4) != 0 || (this.enemies[i][6] & 8) != 0) {
					continue;
				}

				// Retorna true se 2 caixas delimitadoras se sobrepoem na tela
				if (midlet.boxesOverlap(this.carryX >> 16, this.carryY >> 16, 30, 30, this.enemies[i][8] - 12, this.enemies[i][9] - 25, 24, 25)) {
					if (this.enemies[i][2] == 5) {
						this.shots[this.enemies[i][11]][2] = 0;
					}

					this.dropFromEnemy(i);

					// Marca o inimigo como atingido
					this.enemies[i][6] |= 8;

					this.enemies[i][14] = 9984;

					// Posição do impacto
					this.impact[0] = this.enemies[i][8] - 12 - 6;
					this.impact[1] = this.enemies[i][9] - 25 - 6;
					this.impact[2] = 0;

					if (this.carriedType == 0) {
						this.burstFrame = 0;
					} else {
						this.spawnParticles(this.carryX, this.carryY);
					}


					// Indica que o bloco lançado já acertou
					this.throwState = 0;

					break;
				}
			}
			if (this.throwState > 0) {
	   			// Verifica impacto do bloco lançado com os itens do mapa
	   			for (i = 0; i < this.mechanisms.length; i++) {
	   				if (this.mechanisms[i][3] != 5 || this.mechanisms[i][6] != 0) {
	   					continue;
	   				}

					// Item presente na célula atual
					if ((this.mechanisms[i][8] & (1 << this.currentCell)) == 0) {
						continue;
					}

					// Retorna true se 2 caixas delimitadoras se sobrepoem na tela
					if (midlet.boxesOverlap(this.carryX >> 16, this.carryY >> 16, 30, 30, this.mechanisms[i][0], this.mechanisms[i][1], 30, 30)) {
						// Desliga o item
						this.mechanisms[i][6] = 1;

						this.spawnParticles(this.mechanisms[i][0] << 16, this.mechanisms[i][1] << 16);

						// Posição do impacto
						if (this.mechanisms[i][0] - (this.carryX >> 16) < 0) {
							this.impact[0] = (this.carryX >> 16) - 9;
							this.impact[1] = this.carryY >> 16;
						} else {
							this.impact[0] = this.mechanisms[i][0] - 9;
							this.impact[1] = this.mechanisms[i][1];
						}

						this.impact[2] = 0;

						if (this.carriedType == 0) {
							this.burstFrame = 0;
						} else {
							this.spawnParticles(this.carryX, this.carryY);
						}

						// Indica que o bloco lançado já acertou
						this.throwState = 0;

						break;
					}
				}
	   		}
		}

		// Encolhe as plataformas e solta o inimigo apoiado quando acabam
		for (i = 0; i < 3; i++) {
			if (this.magicBlocks[i][3] > 0) {
				this.magicBlocks[i][3] -= this.frameTime * 97;

				if (this.magicBlocks[i][3] <= 0 && this.magicBlocks[i][5] != -1 && this.enemies[this.magicBlocks[i][5]][2] != 4) {
					this.dropFromEnemy(this.magicBlocks[i][5]);

					// Remove o inimigo
					this.enemies[this.magicBlocks[i][5]][6] &= ~1;
				}
			}
		}

		// Barreiras móveis do mapa
		for (i = 0; i < this.mechanisms.length; i++) {
			startY = 0;
			switch (this.mechanisms[i][3]) {
				// Móvel vertical
				case 1: {
					if (this.playerY >> 16 >= this.mechanisms[i][1] + (this.mechanisms[i][7] >> 16)
							&& this.playerY >> 16 <= this.mechanisms[i][1] + (this.mechanisms[i][7] >> 16) + 15
							&& (this.playerX >> 16) + 12 >= this.mechanisms[i][0]
							&& (this.playerX >> 16) - 12 <= this.mechanisms[i][0] + this.mechanisms[i][2]) {
						// Jogador sobre a barreira
						startY = 1;
					}
				} break;
				// Móvel horizontal
				case 2: {
					if ((this.playerY >> 16) == this.mechanisms[i][1]) {
						if ((this.playerX >> 16) + 12 >= this.mechanisms[i][0] + (this.mechanisms[i][7] >> 16)
								&& (this.playerX >> 16) - 12 <= this.mechanisms[i][0] + (this.mechanisms[i][7] >> 16) + this.mechanisms[i][2]) {
							// Jogador sobre a barreira
							startY = 1;

							// Mantém diferença do início à posição do jogador
							spareA = (this.playerX >> 16) - (this.mechanisms[i][0] + (this.mechanisms[i][7] >> 16));
                        }
                    }
				} break;
				default: break;
			}

			if (this.mechanisms[i][4] > 0) {
				this.mechanisms[i][7] += this.mechanisms[i][6] * this.frameTime;

				// Inverte o sentido nos limites
				if (this.mechanisms[i][7] >= this.mechanisms[i][4] << 16) {
					this.mechanisms[i][7] = this.mechanisms[i][4] << 16;

					this.mechanisms[i][6] *= -1;
				} else if (this.mechanisms[i][7] <= 0) {
					this.mechanisms[i][7] = 0;

					this.mechanisms[i][6] *= -1;
				}
			} else {
				this.mechanisms[i][7] += this.mechanisms[i][6] * this.frameTime;

				// Inverte o sentido nos limites
				if (this.mechanisms[i][7] <= this.mechanisms[i][4] << 16) {
					this.mechanisms[i][7] = this.mechanisms[i][4] << 16;

					this.mechanisms[i][6] *= -1;
				} else if (this.mechanisms[i][7] >= 0) {
					this.mechanisms[i][7] = 0;

					this.mechanisms[i][6] *= -1;
				}
			}

			// Move o jogador junto com a barreira
			if (startY != 0) {
				switch (this.mechanisms[i][3]) {
					case 1: {
						this.playerY = (this.mechanisms[i][1] << 16) + this.mechanisms[i][7];
						this.cameraSmooth = false;
					} break;
					case 2:{
						this.playerX = (this.mechanisms[i][0] + (this.mechanisms[i][7] >> 16) + spareA) << 16;
					} break;
					default: break;
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// Métodos privados
	///////////////////////////////////////////////////////////////////////////////


	/**
	 * Deixa um item de coleta na posição do inimigo
	 */
	private void dropItem(int index) {
		this.droppedItems[index][3] = 1;
		this.droppedItems[index][2] = index % 4;

		this.droppedItems[index][0] = this.enemies[index][8] + 1;
		this.droppedItems[index][1] = this.enemies[index][9] - 25 + 6;

		this.dropTimers[index][0] = 100L;
		this.dropTimers[index][1] = 1L;

		this.dropTimers[index][2] = this.clock + 100L;
	}

	/**
	 * Cria os destroços do inimigo derrotado
	 */
	private void dropFromEnemy(int ai) {
		if (this.enemies[ai][17] == 1) {
			// Deixa um item de coleta
			this.dropItem(ai);
		} else if (this.health < this.frameTime % 7) {
			this.droppedHeartIndex++;
			this.droppedHeartIndex %= 3;

			if ((this.frameTime % 8 - 3 - this.health) > 0) {
				this.droppedHearts[this.droppedHeartIndex][4] = 1;
		 		this.droppedHearts[this.droppedHeartIndex][0] = this.enemies[ai][8] - 10;
		 		this.droppedHearts[this.droppedHeartIndex][1] = this.enemies[ai][9] - 25;
			} else {
				this.droppedHearts[this.droppedHeartIndex][4] = 0;
		 		this.droppedHearts[this.droppedHeartIndex][0] = this.enemies[ai][8] - 6;
		 		this.droppedHearts[this.droppedHeartIndex][1] = this.enemies[ai][9] - 25 + 4;
			}

			this.droppedHearts[this.droppedHeartIndex][2] = 12000;
			this.droppedHearts[this.droppedHeartIndex][3] = 0;
		}
	}

	/**
	 * Retorna a plataforma livre sob o inimigo, ou -1
	 */
	private int findBlockInPath(int ai) {
		int i = -1, spareA = 0;

		if (this.enemies[ai][3] == 2) {
			spareA = 12;
		} else {
			spareA = -12;
		}

		for (i = 0; i < 3; i++) {
			if (this.magicBlocks[i][3] > 0 && this.magicBlocks[i][5] == -1) {
				if (((this.enemies[ai][12] >> 16) + spareA) >= this.magicBlocks[i][0] && ((this.enemies[ai][12] >> 16) + spareA) <= this.magicBlocks[i][0] + 30) {
					if ((this.enemies[ai][13] >> 16) > this.magicBlocks[i][1] && (this.enemies[ai][13] >> 16) <= this.magicBlocks[i][1] + 30) {
						return i;
					}
				}
			}
		}
		return -1;
	}

    //~ Methods ------------------------------------------------------------------------------------------------------------------------------------------

    private int findBlockNear(int i, int offset) {
        boxLeft = (enemies[i][12] >> 16) - 12;
        boxTop = (enemies[i][13] >> 16) - 25;

        for (int ii = 0; ii < 3; ii++) {
            if (magicBlocks[ii][3] <= 0 || magicBlocks[ii][5] != -1) {
                continue;
            }

            int x1 = magicBlocks[ii][0];
            int x2 = magicBlocks[ii][0] + 30;

            if (boxLeft - offset * 2 + 24 >= x1 && boxLeft + offset * 1 <= x2
                && boxTop - offset * 2 + 25 >= magicBlocks[ii][1]
                && boxTop + offset * 1 <= magicBlocks[ii][1] + 30) {
                return ii;
            }
        }

        return -1;
    }

    private int findBlockHitByShot(int index) {
        for (int i = 0; i < 3; i++) {
            if (magicBlocks[i][3] <= 0) {
                continue;
            }

            int b1;
            int b2;
            if (shots[index][3] == 2) {
                b1 = 14;
                b2 = 2;
            } else {
                b1 = 2;
                b2 = 14;
            }

            if ((shots[index][0] >> 16) + b1 >= magicBlocks[i][0]
                && (shots[index][0] >> 16) - b2 <= magicBlocks[i][0] + 30
                && ((shots[index][1] >> 16) > magicBlocks[i][1])
                && ((shots[index][1] >> 16) <= magicBlocks[i][1] + 30)) {
                return i;
            }

        }

        return -1;
    }

    private void updateEnemy(int index) {
   
        int bx = 0;
        int by = 0;
        int bw = 0;
        int bh = 0;

        if (enemies[index][11] != -1) {
            if (enemies[index][11] < 1024) {
                bx = platforms[enemies[index][11]][0];
                by = platforms[enemies[index][11]][1];
                bw = platforms[enemies[index][11]][2];
                bh = 30;
            } else {
                bx = mechanisms[enemies[index][11] - 1024][0];
                by = mechanisms[enemies[index][11] - 1024][1];
                bw = mechanisms[enemies[index][11] - 1024][2];
                bh = mechanisms[enemies[index][11] - 1024][4];
            }
        }

        switch (enemies[index][2]) {
            case 0:
            case 7:
                if (enemies[index][7] > -1) {
                    if (enemies[index][7] > 1000) {
                        enemies[index][7] = -1;
                        enemies[index][14] = 14000;
                    } else {
                        enemies[index][7] += frameTime;
                    }

                    break;
                }

                enemies[index][14] -= 39 * frameTime;
                enemies[index][13] -= enemies[index][14] * frameTime;
                enemies[index][10] += 786 * frameTime;

                if (enemies[index][13] >= enemies[index][15] << 16) {
                    enemies[index][13] = enemies[index][15] << 16;
                    enemies[index][7] = 0;
                }

                int target = findBlockNear(index, 4);

                if (target != -1) {
                    enemies[index][6] &= ~1;
                    magicBlocks[target][4] = 3;
                    magicBlocks[target][3] = 114688;
                    magicBlocks[target][5] = index;
                }

                break;

            case 1:
            case 2:
            case 6: {
                if (enemies[index][11] == -1) {
                    break;
                }

                enemies[index][10] += 786 * frameTime;

                if (enemies[index][3] == 2) {
                    enemies[index][12] += 1310 * frameTime;
                      int platform = findBlockInPath(index);

                    if (platform != -1) {
                        enemies[index][12] = (-12 + magicBlocks[platform][0]) << 16;
                        enemies[index][3] = 1;

                        break;
                    }

                    if (enemies[index][12] >> 16 >= enemies[index][5] - 12) {
                        enemies[index][12] = (enemies[index][5] - 12) << 16;
                        enemies[index][3] = 1;
                    }

                    break;
                }

                enemies[index][12] -= 1310 * frameTime;            
                int platform = findBlockInPath(index);

                if (platform != -1) {
                    enemies[index][12] = (12 + (magicBlocks[platform][0] + 30)) << 16;
                    enemies[index][3] = 2;

                    break;
                }

                if (enemies[index][12] >> 16 <= enemies[index][4] + 12) {
                    enemies[index][12] = (enemies[index][4] + 12) << 16;
                    enemies[index][3] = 2;
                }

                break;
            }
                
            case 3: {
                enemies[index][10] += 786 * frameTime;

                if (enemies[index][3] == 2) {
                   enemies[index][12] += 2620 * frameTime;
                    int platform = findBlockInPath(index);

                    if (platform != -1) {
                        enemies[index][12] = (-12 + magicBlocks[platform][0]) << 16;
                        enemies[index][3] = 1;

                        break;
                    }

                    if (enemies[index][12] >> 16 >= enemies[index][5] - 12) {
                        enemies[index][12] = (enemies[index][5] - 12) << 16;
                        enemies[index][3] = 1;
                    }

                    break;
                }

                enemies[index][12] -= 2620 * frameTime;

                int platform = findBlockInPath(index);

                if (platform != -1) {
                    enemies[index][12] = (12 + (magicBlocks[platform][0] + 30)) << 16;
                    enemies[index][3] = 2;
                    break;
                }

                if (enemies[index][12] >> 16 <= enemies[index][4] + 12) {
                    enemies[index][12] = (enemies[index][4] + 12) << 16;
                    enemies[index][3] = 2;
                }
            break;
            }
                
            case 4:
                if (enemies[index][11] == -1) {
                break;
                }

                enemies[index][10] += 786 * frameTime;

                int near = findBlockNear(index, 3);

                if (near != -1) {
                    if (0 == enemies[index][18]) {
                        enemies[index][18] = 1;

                        int bx2 = magicBlocks[near][0];
                        int by2 = magicBlocks[near][1];
                        int x = enemies[index][8];
                        int y = enemies[index][9];

                        switch (enemies[index][3]) {
                            case 1:
                                if (bx2 < x) {
                                    enemies[index][3] = 2;
                                }

                                break;

                            case 2:
                                if (bx2 > x) {
                                    enemies[index][3] = 1;
                                }

                                break;

                            case 4:
                                if (by2 + 30 > y) {
                                    enemies[index][3] = 8;
                                }

                                break;

                            case 8:
                                if (by2 + 30 < y) {
                                    enemies[index][3] = 4;
                                }

                                break;
                        }
                    }
                } else {
                    enemies[index][18] = 0;
                }

                if (enemies[index][3] == 2) {
                    enemies[index][12] += 1310 * frameTime;

                    if (enemies[index][12] >> 16 >= bx + bw + 12) {
                        enemies[index][12] = (bx + bw + 12) << 16;

                        if (enemies[index][9] == by) {
                            enemies[index][3] = 4;
                        } else {
                            enemies[index][3] = 8;
                        }
                    }

                    break;
                }
                // moving left
                if (enemies[index][3] == 1) {
                    enemies[index][12] -= 1310 * frameTime;

                    if (enemies[index][12] >> 16 <= bx - 12) {
                        enemies[index][12] = (bx - 12) << 16;

                        if (enemies[index][9] == by) {
                            enemies[index][3] = 4;
                        } else {
                            enemies[index][3] = 8;
                        }
                    }

                    break;
                }

                // moving down
                if (enemies[index][3] == 4) {
                    enemies[index][13] += 1310 * frameTime;

                    if (enemies[index][13] >> 16 >= by + bh + 25) {
                        enemies[index][13] = (by + bh + 25) << 16;

                        if (enemies[index][8] > bx) {
                            enemies[index][3] = 1;
                        } else {
                            enemies[index][3] = 2;
                        }
                    }

                    break;
                }
                // moving up
                enemies[index][13] -= 1310 * frameTime;

                if (enemies[index][13] >> 16 <= by) {
                    enemies[index][13] = by << 16;

                    if (enemies[index][8] > bx) {
                        enemies[index][3] = 1;
                    } else {
                        enemies[index][3] = 2;
                    }
                }

            break;
        case 5:
                if (shots[enemies[index][11]][2] == 1) {
                    if (enemies[index][10] != 0) {
                        if (enemies[index][10] >= 196608) {
                            enemies[index][10] = 0;
                        } else if (enemies[index][10] >= 131072) {
                            enemies[index][10] += 196 * frameTime;
                        } else {
                            enemies[index][10] += 786 * frameTime;
                        }
                    }

                    shots[enemies[index][11]][4] += 786 * frameTime;

                    if (enemies[index][3] == 2) {
                        shots[enemies[index][11]][0] += 1310 * frameTime;

                        if (shots[enemies[index][11]][0] >> 16 > cameraX + ScreenWidth + 24) {
                            shots[enemies[index][11]][2] = 0;
                        }
                    } else {
                        shots[enemies[index][11]][0] -= 1310 * frameTime;

                        if (shots[enemies[index][11]][0] >> 16 < cameraX - 24) {
                            shots[enemies[index][11]][2] = 0;
                        }
                    }

                    if (shots[enemies[index][11]][2] == 1
                        && findBlockHitByShot(enemies[index][11]) != -1) {
                        shots[enemies[index][11]][2] = 0;
                        enemies[index][10] = 0;
                    }

                    break;
                }

                if (Math.abs(enemies[index][9] - (playerY >> 16)) < 25
                    && (enemies[index][3] == 1 && playerX >> 16 < enemies[index][8]
                    || enemies[index][3] == 2 && playerX >> 16 > enemies[index][8])) {
                    enemies[index][10] = 1 << 10 << 6;
                    shots[enemies[index][11]][1] = enemies[index][9] << 16;
                    shots[enemies[index][11]][2] = 1;
                    shots[enemies[index][11]][3] = enemies[index][3];
                    shots[enemies[index][11]][4] = 0;
                    if (enemies[index][3] == 2) {
                        shots[enemies[index][11]][0] = (enemies[index][8] + 12) << 16;
                    } else {
                        shots[enemies[index][11]][0] = (enemies[index][8] - 12) << 16;
                    }
                }
        }

        enemies[index][8] = enemies[index][12] >> 16;
        enemies[index][9] = enemies[index][13] >> 16;
    }

    private void updateEnemies() {
        int index;

        for (index = 0; index < enemies.length; index++) {
            if ((enemies[index][6] & 0x8) != 0) {
                enemies[index][14] -= 39 * frameTime;
                enemies[index][13] -= enemies[index][14] * frameTime;

                if (enemies[index][3] == 1) {
                    enemies[index][12] -= 1310 * frameTime;
                } else {
                    enemies[index][12] += 1310 * frameTime;
                }

                enemies[index][8] = enemies[index][12] >> 16;
                enemies[index][9] = enemies[index][13] >> 16;

                if (enemies[index][9] > cameraY + 204) {
                    enemies[index][6] &= ~1;
                }
            } else if ((enemies[index][6] & 0x1) != 0
                && (enemies[index][6] & 0x4) == 0
                && Math.abs(enemies[index][1] - (cameraY + 102)) <= 204) {
                updateEnemy(index);
            }
        }
    }

    private void updatePlayer() {
        switch (state) {
            case 0:
                resetState();

                break;

            case 1:
                updateWalking();

                break;

            case 2:
                updateJump();

                break;

            case 3:
                updateBounce();

                break;

            case 4:
                updateFalling();

                break;

            case 6:
                raiseMagicBlock();
                return;

            case 7:
                onHurt();

                break;

            case 8:
                tickTimer();

                break;

            case 9:
                updateLeaving();

                break;
        }

        if (invincibleTime > 0) {
            invincibleTime -= frameTime;
        }

        if (poweredUp && invincibleTime <= 0) {
            poweredUp = false;
        }

        if (velocityX != 0) {
            int deltaX = 16 * frameTime;

            if (state == 2 || state == 3 || state == 4) {
                deltaX = (int)((long)deltaX * 57344L * 3 / (2) >> 16);
                }

            if (facing == 1) {
                velocityX += deltaX;

                if (velocityX > 0) {
                    velocityX = 0;
                }

                if (velocityX < -9829) {
                    velocityX = -9829;
                }
            } else {
                velocityX -= deltaX;

                if (velocityX < 0) {
                    velocityX = 0;
                }

                if (velocityX > 9829) {
                    velocityX = 9829;
                }
            }
        }

        if (gravityOn == 1) {
            if (state == 4 || state == 2 || state == 3 || state == 7) {
                if (state == 2) {
                    velocityY -= 39 * frameTime / 2;
                } else {
                    velocityY -= 39 * frameTime;
                }

                if (velocityY > 19660) {
                    velocityY = 19660;
                } else if (velocityY < -9829) {
                    velocityY = -9829;
                }
            } else {
                velocityY = 0;
            }
        } else {
            gravityOn = 1;
        }

        prevX = playerX;
        prevY = playerY;
        playerX += velocityX * frameTime;
        playerY -= velocityY * frameTime;

        // limit the movement of one step to 30 pixels
        if ((playerX - prevX) >> 16 > 30) {
            playerX = prevX + (30 * 64 << 10);
        }

        if ((playerX - prevX) >> 16 < -30) {
            playerX = prevX - (30 * 64 << 10);
        }

        if ((playerY - prevY) >> 16 > 30) {
            playerY = prevY + (30 * 64 << 10);
        }

        if ((playerY - prevY) >> 16 < -30) {
            playerY = prevY - (30 * 64 << 10);
        }

        if (playerX >> 16 < 12) {
            playerX = 12 << 16;
            velocityX = 0;
        } else if (playerX >> 16 > mapWidth - 12) {
            playerX = (mapWidth - 12) << 16;
            velocityX = 0;
        }

        if (playerY >> 16 < 25) {
            prevY = playerY;
            playerY = 25 << 16;
            velocityY = 0;
        } else if (playerY >> 16 > mapHeight + 25) {
            health = 0;
        }

        try {
            if (playerX >> 16 < cells[currentCell][4] * 10) {
                currentCell = cells[currentCell][3];
            } else if (playerX >> 16 >= cells[currentCell][5]*10) {
                currentCell = cells[currentCell][1];
            }

            if (playerY >> 16 < cells[currentCell][6]*10) {
                currentCell = cells[currentCell][0];
            } else if (playerY >> 16 >= cells[currentCell][7]*10 && cells[currentCell][2] != -1) {
                currentCell=cells[currentCell][2];
            }
        } catch (Exception e) {
        }
    }

    private void updateCarriedBlock() {
        if (carryState > 0) {
            carryX = playerX - (15 * 64 << 10);
            carryY = playerY - (54 * 64 << 10);

            if (animFrame == 13) {
                pickUpStep = stateTimer >> 16;

                if (pickUpStep <= animLength) {
                    if (facing == 1) {
                        carryX -= (pickUpOffsetX[pickUpStep] << 16);
                    } else {
                        carryX += (pickUpOffsetX[pickUpStep] << 16);
                    }

                    carryY += pickUpOffsetY[pickUpStep] << 16;
                } else if (state == 4 || state == 3 || state == 2) {
                    stateTimer = 0;
                    animLength = 1;
                    animFrame = 0;
                } else {
                    stateTimer = 0;
                    animLength = 4;
                    animFrame = 6;
                }
            }
        }
    }

    // Resolves player collisions against crates and platforms; collide() returns 32 plus a side code
    // (1, 2, 10, 18: landed on top; 4, 12, 20: hit from below; 8: hit from the left; 16: hit from the right).
    private int collidePlatforms() {
        int landed = 0;
        int sideHits = 0;
        int otherPlatform = -1;
        hitCount = 0;
        primaryHit = 0;
        for (int crate = 0; crate < 3; crate++) {
            if (magicBlocks[crate][3] > 0) {
                hitSide = hitTest(magicBlocks[crate][0], magicBlocks[crate][1], 30, 30, false);
                switch (hitSide - 32) {
                    case 1:
                    case 2:
                    case 10:
                    case 18:
                        this.prevY = playerY;
                        playerY = magicBlocks[crate][1] << 16;
                        if (state == 2 || state == 3 || state == 4) {
                            resetState();
                        }
                        landed = 1;
                        break;
                    case 4:
                    case 12:
                    case 20:
                        this.prevY = playerY;
                        playerY = magicBlocks[crate][1] + 30 + 25 + 1 << 16;
                        velocityY = 0;
                        break;
                    case 8:
                        if (Math.abs(magicBlocks[crate][1] + 30 - (playerY >> 16)) <= 10) {
                            if (carryState < 1 && magicBlocks[crate][5] == -1) {
                                pickUpCrate(crate);
                                break;
                            }
                            hitSide -= 32;
                            hitList[hitCount][1] = crate;
                            hitList[hitCount][2] = 0;
                            hitList[hitCount][0] = hitSide;
                            primaryHit = hitCount;
                            hitCount++;
                        }
                        break;
                    case 16:
                        if (Math.abs(magicBlocks[crate][1] + 30 - (playerY >> 16)) <= 10) {
                            if (carryState < 1 && magicBlocks[crate][5] == -1) {
                                pickUpCrate(crate);
                                break;
                            }
                            hitSide -= 32;
                            hitList[hitCount][1] = crate;
                            hitList[hitCount][2] = 0;
                            hitList[hitCount][0] = hitSide;
                            primaryHit = hitCount;
                            hitCount++;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        for (int platform = 0; platform < platforms.length; platform++) {
            if ((platforms[platform][3] & 1 << currentCell) != 0) {
                hitSide = hitTest(platforms[platform][0], platforms[platform][1], platforms[platform][2], 30, false);
                if (hitSide != -1 && hitSide != 32) {
                    hitSide -= 32;
                    hitList[hitCount][2] = 1;
                    hitList[hitCount][1] = platform;
                    hitList[hitCount][0] = hitSide;
                    if (hitSide == 8 || hitSide == 16) {
                        primaryHit = hitCount;
                        pushedPlatform = platform;
                        pushDirection = (hitSide >> 3) - 1;
                    }
                    hitCount++;
                }
            }
        }
        int entry;
        if (hitCount == 0) {
            entry = -1;
        } else {
            entry = primaryHit;
        }
        while (entry > -1) {
            resolving = true;
            hitIndex = hitList[entry][1];
            switch (hitList[entry][0]) {
                case 1:
                case 2:
                    this.prevY = playerY;
                    playerY = platforms[hitIndex][1] << 16;
                    if (state == 2 || state == 3 || state == 4) {
                        resetState();
                    }
                    landed = 1;
                    break;
                case 4:
                    this.prevY = playerY;
                    playerY = platforms[hitIndex][1] + 30 + 25 + 1 << 16;
                    velocityY = 0;
                    break;
                case 8:
                    prevX = playerX;
                    if (hitList[entry][2] == 1) {
                        playerX = platforms[hitIndex][0] - 12 << 16;
                    } else if (hitList[entry][2] == 0) {
                        playerX = magicBlocks[hitIndex][0] - 12 << 16;
                    }
                    velocityX = 0;
                    break;
                case 10:
                case 18:
                    {
                        int savedPrevY = this.prevY;
                        int savedY = playerY;
                        this.prevY = playerY;
                        playerY = platforms[hitIndex][1] << 16;
                        int current = hitIndex;
                        int blocked = 0;
                        for (int other = 0; other < platforms.length; other++) {
                            if (other != current && (platforms[other][3] & 1 << currentCell) != 0
                                    && -1 != hitTest(platforms[other][0], platforms[other][1], platforms[other][2], 30, false)) {
                                otherPlatform = other;
                                blocked = 1;
                            }
                        }
                        if (blocked != 0) {
                            this.prevY = savedPrevY;
                            playerY = savedY;
                            if (hitList[entry][0] == 18) {
                                prevX = playerX;
                                playerX = platforms[otherPlatform][0] + platforms[otherPlatform][2] + 12 + 1 << 16;
                                velocityX = 0;
                            } else {
                                prevX = playerX;
                                playerX = platforms[otherPlatform][0] - 12 << 16;
                                velocityX = 0;
                            }
                            if (-1 != hitTest(platforms[hitIndex][0], platforms[hitIndex][1], platforms[hitIndex][2], 30, false)) {
                                this.prevY = playerY;
                                playerY = platforms[hitIndex][1] << 16;
                                if (state == 2 || state == 3 || state == 4) {
                                    resetState();
                                }
                                landed = 1;
                            }
                            break;
                        }
                        this.prevY = playerY;
                        playerY = platforms[hitIndex][1] << 16;
                        if (state == 2 || state == 3 || state == 4) {
                            resetState();
                        }
                        landed = 1;
                        break;
                    }
                case 12:
                case 20:
                    {
                        int savedPrevY = this.prevY;
                        int savedY = playerY;
                        this.prevY = playerY;
                        playerY = platforms[hitIndex][1] + 30 + 25 + 1 << 16;
                        int current = hitIndex;
                        int blocked = 0;
                        for (int other = 0; other < platforms.length; other++) {
                            if (other != current && (platforms[other][3] & 1 << currentCell) != 0
                                    && -1 != hitTest(platforms[other][0], platforms[other][1], platforms[other][2], 30, false)) {
                                otherPlatform = other;
                                blocked = 1;
                            }
                        }
                        if (blocked != 0) {
                            this.prevY = savedPrevY;
                            playerY = savedY;
                            if (hitList[entry][0] == 20) {
                                prevX = playerX;
                                playerX = platforms[otherPlatform][0] + platforms[otherPlatform][2] + 12 + 1 << 16;
                                velocityX = 0;
                            } else {
                                prevX = playerX;
                                playerX = platforms[otherPlatform][0] - 12 << 16;
                                velocityX = 0;
                            }
                            if (-1 != hitTest(platforms[hitIndex][0], platforms[hitIndex][1], platforms[hitIndex][2], 30, false)) {
                                this.prevY = playerY;
                                playerY = platforms[hitIndex][1] + 30 + 25 + 1 << 16;
                                velocityY = 0;
                            }
                            break;
                        }
                        this.prevY = playerY;
                        playerY = platforms[hitIndex][1] + 30 + 25 + 1 << 16;
                        velocityY = 0;
                        break;
                    }
                case 16:
                    prevX = playerX;
                    if (hitList[entry][2] == 1) {
                        playerX = platforms[hitIndex][0] + platforms[hitIndex][2] + 12 + 1 << 16;
                    } else if (hitList[entry][2] == 0) {
                        playerX = magicBlocks[hitIndex][0] + magicBlocks[hitIndex][2] + 30 + 12 << 16;
                    }
                    velocityX = 0;
                    break;
                default:
                    break;
            }
            entry++;
            // Look for the next entry that still collides after this correction, wrapping around once.
            while (resolving) {
                if (entry > hitCount - 1) {
                    entry = 0;
                }
                if (entry == primaryHit) {
                    entry = -1;
                    resolving = false;
                    continue;
                }
                if (hitList[entry][2] == 1) {
                    hitList[entry][0] = hitTest(platforms[hitList[entry][1]][0], platforms[hitList[entry][1]][1], platforms[hitList[entry][1]][2], 30, false);
                } else {
                    hitList[entry][0] = hitTest(magicBlocks[hitList[entry][1]][0], magicBlocks[hitList[entry][1]][1], 30, 30, false);
                }
                if (hitList[entry][0] != -1 && hitList[entry][0] != 32) {
                    hitList[entry][0] -= 32;
                    resolving = false;
                    continue;
                }
                entry++;
            }
        }
        return landed;
    }

    private void pickUpCrate(int crate) {
        if (0 == carryState && null != magicBlocks[crate] && 0 < magicBlocks[crate][3] && -1 == magicBlocks[crate][5] && Math.abs((playerX >> 16) - magicBlocks[crate][0]) <= 30
                && Math.abs((playerY >> 16) - magicBlocks[crate][1]) <= 30) {
            magicBlocks[crate][3] = 0;
            magicBlocks[crate][4] = 0;
            carryState = 1;
            carriedType = 0;
            stateTimer = 0;
            animLength = 2;
            animFrame = 13;
            carryX = playerX + 786432;
            carryY = playerY - 1966080;
        }
    }

    private synchronized void grabNearestCrate() {
        if (0 == carryState && 0 == throwState) {
            int nearest = -1;
            int index = this.blockIndex;
            int bestDistance = Integer.MAX_VALUE;
            int checked = 0;
            while (checked < 3) {
                index = (short) (index % 3);
                if (null != magicBlocks[index] && 0 < magicBlocks[index][3] && -1 == magicBlocks[index][5]) {
                    int distance = ((playerX >> 16) - magicBlocks[index][0]) * ((playerX >> 16) - magicBlocks[index][0])
                            + ((playerY >> 16) - magicBlocks[index][1]) * ((playerY >> 16) - magicBlocks[index][1]);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        nearest = index;
                    }
                }
                checked++;
                index++;
            }
            if (state != 4 && state != 3) {
                stateTimer = 0;
                animLength = 4;
                animFrame = 6;
            } else {
                stateTimer = 0;
                animLength = 1;
                animFrame = 0;
            }
            if (nearest != -1) {
                magicBlocks[nearest][3] = 0;
                magicBlocks[nearest][4] = 0;
            } else if (velocityY != 0) {
                animLength = 1;
                animFrame = 0;
            }
            stateTimer = 0;
            carryState = 1;
            carriedType = 0;
            carryX = playerX - 983040;
            carryY = playerY - 3538944;
            return;
        }
    }

    private int collideMechanisms() {
        int landed = 0;
        for (int index = mechanisms.length - 1; index >= 0; index--) {
            switch (mechanisms[index][3]) {
                case 1:
                    switch (hitTest(mechanisms[index][0], mechanisms[index][1] + (mechanisms[index][7] >> 16), mechanisms[index][2], 30, false) - 32) {
                        case 1:
                        case 2:
                        case 10:
                        case 18:
                            playerY = (mechanisms[index][1] << 16) + mechanisms[index][7];
                            prevY = playerY;
                            if (state == 2 || state == 3 || state == 4) {
                                resetState();
                            }
                            landed = 1;
                            continue;
                        default:
                            continue;
                    }
                case 2:
                    switch (hitTest(mechanisms[index][0] + (mechanisms[index][7] >> 16), mechanisms[index][1], mechanisms[index][2], 30, false) - 32) {
                        case 1:
                        case 2:
                        case 10:
                        case 18:
                            playerY = mechanisms[index][1] << 16;
                            prevY = playerY;
                            if (state == 2 || state == 3 || state == 4) {
                                resetState();
                            }
                            landed = 1;
                            continue;
                        default:
                            continue;
                    }
                case 3:
                    if ((mechanisms[index][8] & 1 << currentCell) != 0) {
                        switch (hitTest(mechanisms[index][0], mechanisms[index][1], mechanisms[index][2], mechanisms[index][4], false) - 32) {
                            case 1:
                            case 2:
                            case 10:
                            case 18:
                                {
                                    prevY = playerY;
                                    playerY = mechanisms[index][1] << 16;
                                    if (state == 2 || state == 3 || state == 4) {
                                        resetState();
                                    }
                                    standingMechanism = index;
                                    int pixelX = playerX >> 16;
                                    if (pixelX < mechanisms[index][0]) {
                                        edgeSide = 0;
                                    } else if (pixelX > mechanisms[index][0] + mechanisms[index][2]) {
                                        edgeSide = 1;
                                    }
                                    landed = 1;
                                    break;
                                }
                            case 4:
                            case 12:
                            case 20:
                                {
                                    lastPixelX = playerX >> 16;
                                    bumpedMechanism = index;
                                    bumpCellX = lastPixelX - lastPixelX % 30;
                                    bumpTick = 0;
                                    prevY = playerY;
                                    playerY = mechanisms[index][1] + mechanisms[index][4] + 25 + 1 << 16;
                                    velocityY = 0;
                                    int closestDistance = 65535;
                                    int matches = 0;
                                    int closestEnemy = -1;
                                    // Find the live enemy standing on this block nearest to the bump point.
                                    for (int enemy = 0; enemy < enemies.length; enemy++) {
                                        if ((enemies[enemy][6] & 1) != 0 && enemies[enemy][9] == mechanisms[index][1]) {
                                            int distance = Math.abs(enemies[enemy][8] - lastPixelX);
                                            if (distance < closestDistance) {
                                                closestDistance = distance;
                                                closestEnemy = enemy;
                                            }
                                        }
                                    }
                                    if (closestEnemy >= 0 && closestDistance < 30 && enemies[closestEnemy][2] != 3) {
                                        if (enemies[closestEnemy][2] == 5) {
                                            shots[enemies[closestEnemy][11]][2] = 0;
                                        }
                                        requestTrack(2, 0);
                                        dropFromEnemy(closestEnemy);
                                        enemies[closestEnemy][6] |= 8;
                                        enemies[closestEnemy][14] = 14976;
                                    }
                                    break;
                                }
                            case 8:
                                prevX = playerX;
                                playerX = mechanisms[index][0] - 12 << 16;
                                velocityX = 0;
                                break;
                            case 16:
                                prevX = playerX;
                                playerX = mechanisms[index][0] + mechanisms[index][2] + 12 + 1 << 16;
                                velocityX = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 5:
                case 6:
                    if (mechanisms[index][6] == 0) {
                        switch (hitTest(mechanisms[index][0], mechanisms[index][1], 30, 30, false) - 32) {
                            case 1:
                            case 2:
                            case 10:
                            case 18:
                                prevY = playerY;
                                playerY = mechanisms[index][1] << 16;
                                if (state == 2 || state == 3 || state == 4) {
                                    resetState();
                                }
                                landed = 1;
                                break;
                            case 4:
                            case 12:
                            case 20:
                                prevY = playerY;
                                playerY = mechanisms[index][1] + 30 + 25 + 1 << 16;
                                velocityY = 0;
                                break;
                            case 8:
                                prevX = playerX;
                                playerX = mechanisms[index][0] - 12 << 16;
                                if (mechanisms[index][3] == 5 && carryState < 1 && throwState < 1) {
                                    carryState = 1;
                                    carriedType = 1;
                                    stateTimer = 0;
                                    animLength = 2;
                                    animFrame = 13;
                                    carryX = playerX + 786432;
                                    carryY = playerY - 1966080;
                                    mechanisms[index][6] = 1;
                                    break;
                                }
                                velocityX = 0;
                                break;
                            case 16:
                                prevX = playerX;
                                playerX = mechanisms[index][0] + 30 + 12 + 1 << 16;
                                if (mechanisms[index][3] == 5 && carryState < 1 && throwState < 1) {
                                    carryState = 1;
                                    carriedType = 1;
                                    stateTimer = 0;
                                    animLength = 2;
                                    animFrame = 13;
                                    carryX = playerX - 2752512;
                                    carryY = playerY - 1966080;
                                    mechanisms[index][6] = 1;
                                    break;
                                }
                                velocityX = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 7:
                    if ((mechanisms[index][8] & 1 << currentCell) != 0) {
                        switch (hitTest(mechanisms[index][0], mechanisms[index][1], 30, 30, false) - 32) {
                            case 1:
                            case 2:
                            case 10:
                            case 18:
                                {
                                    prevY = playerY;
                                    playerY = mechanisms[index][1] << 16;
                                    if (state == 2 || state == 3 || state == 4) {
                                        resetState();
                                    }
                                    standingMechanism = index;
                                    int pixelX = playerX >> 16;
                                    if (pixelX < mechanisms[index][0]) {
                                        edgeSide = 0;
                                    } else if (pixelX > mechanisms[index][0] + mechanisms[index][2]) {
                                        edgeSide = 1;
                                    }
                                    landed = 1;
                                    break;
                                }
                            case 4:
                            case 12:
                            case 20:
                                lastPixelX = playerX >> 16;
                                prevY = playerY;
                                playerY = mechanisms[index][1] + 30 + 25 + 1 << 16;
                                velocityY = 0;
                                // First hit from below triggers every type 6 block sharing this switch's id.
                                if (mechanisms[index][7] == 0) {
                                    mechanisms[index][7] = 1;
                                    for (int other = 0; other < mechanisms.length; other++) {
                                        if (mechanisms[other][3] == 6 && mechanisms[other][4] == mechanisms[index][4]) {
                                            mechanisms[other][7] = 196608;
                                            mechanisms[other][6] = 1;
                                        }
                                    }
                                }
                                break;
                            case 8:
                                prevX = playerX;
                                playerX = mechanisms[index][0] - 12 << 16;
                                velocityX = 0;
                                break;
                            case 16:
                                prevX = playerX;
                                playerX = mechanisms[index][0] + mechanisms[index][2] + 12 + 1 << 16;
                                velocityX = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return landed;
    }

    private int collideHazards() {
        int result = 0;
        for (int index = 0; index < triggers.length; index++) {
            if (hitTest(triggers[index][0], triggers[index][1] + 1, triggers[index][2], triggers[index][3], false) != -1) {
                switch (triggers[index][4]) {
                    case 1:
                        if (invincibleTime <= 0) {
                            hurt = true;
                            this.hurtFlash = true;
                            health--;
                            invincibleTime = 3000;
                            onHurt();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    private void collectPickups() {
        for (int index = 0; index < pickups.length; index++) {
            if ((pickups[index][3] & 1) != 0 && hitTest(pickups[index][0] - 12, pickups[index][1] - 12, 24, 24, true) != -1) {
                pickups[index][3] &= ~1;
                if (pickups[index][2] == 6) {
                    invincibleTime = 12000;
                    poweredUp = true;
                    requestTrack(13, 0);
                } else if (pickups[index][2] == 5) {
                    levelTime += 5;
                    requestTrack(19, 0);
                } else if (itemsCollected < 20) {
                    itemsCollected++;
                    requestTrack(7, 0);
                }
            }
        }
        for (int index = 0; index < droppedItems.length; index++) {
            if (droppedItems[index][3] == 1 && hitTest(droppedItems[index][0] - 12, droppedItems[index][1] - 12, 24, 24, true) != -1 && dropTimers[index][0] == 0L) {
                droppedItems[index][3] = 0;
                if (itemsCollected < 20) {
                    itemsCollected++;
                    requestTrack(7, 0);
                }
            }
        }
        if (health < 5) {
            for (int index = 0; index < 3; index++) {
                if (droppedHearts[index][2] > 0) {
                    if (droppedHearts[index][4] == 1) {
                        if (hitTest(droppedHearts[index][0], droppedHearts[index][1], 14, 16, true) != -1) {
                            health = 5;
                            droppedHearts[index][2] = 0;
                            requestTrack(4, 0);
                        }
                    } else if (hitTest(droppedHearts[index][0], droppedHearts[index][1], 8, 10, true) != -1) {
                        health++;
                        droppedHearts[index][2] = 0;
                        requestTrack(4, 0);
                    }
                }
            }
            return;
        }
    }

    // Tests the player against projectiles and enemies
    private void collideEnemies()
    {
        if (0 < shotCount)
        { // Player projectiles
            if (0 >= invincibleTime)
            {
                for (int i = 0; i < shots.length; i++)
                {
                    if (1 == shots[i][2] && -1 != hitTest((shots[i][0] >> 16) - 12, (shots[i][1] >> 16) - 25, 24, 25, true))
                    {
                        shots[i][2] = 0;
                        // Player is hit
                        hurt = true;
                        hurtFlash = true;

                        // Reduce count of remaining hearts
                        health--;
                        invincibleTime = 3000;
                        if ((playerX >> 16) > (shots[i][0] >> 16))
                        {
                            facing = 1;
                        }
                        else
                        {
                            facing = 2;
                        }
                        onHurt();
                    }
                }
            }
        }

        for (int i = 0; i < enemies.length; i++)
        {
            if (0 != (enemies[i][6] & 1) && 0 == (enemies[i][6] & 4) && 0 == (enemies[i][6] & 8))
            {
                int hitCode = hitTest(enemies[i][8] - 12, enemies[i][9] - 25, 24, 25, false);
                if (-1 != hitCode)
                {
                    hitCode -= 32;

                    if ((1 != hitCode && 0 != hitCode)
                            || ((playerX >> 16) > enemies[i][8] - 24 + 6 && (playerX >> 16) < enemies[i][8] + 24 - 6)
                            || ((playerY >> 16) > enemies[i][9] - 25 + 4 && (playerY >> 16) < enemies[i][9] + 25 - 4))
                    {
                        switch (hitCode)
                        {
                        case 0:
                        case 4:
                        case 8:
                        case 12:
                        case 16:
                        case 20:
                            if ((0 < invincibleTime && poweredUp) || (((12 == hitCode) || (20 == hitCode) || (4 == hitCode)) && (3 == enemies[i][2])))
                            {
                                if (5 == enemies[i][2])
                                { // Destroy the projectile belonging to this enemy
                                    shots[enemies[i][11]][2] = 0;
                                }

                                requestTrack(3, 0);

                                // Kill it: it drops its item or a heart
                                dropFromEnemy(i);
                                enemies[i][6] |= 8;

                                if (0 >= invincibleTime)
                                {
                                    enemies[i][14] = 14976;
                                }
                                else
                                {
                                    enemies[i][14] = 9984;
                                }

                                // Set marker on spot where enemy was hit
                                if (4 == hitCode)
                                {
                                    impact[0] = enemies[i][8] - 12 - 4;
                                    impact[1] = enemies[i][9] - 12 - 4;
                                }
                                else if (8 == hitCode)
                                {
                                    impact[0] = enemies[i][8] - 24 - 4;
                                    impact[1] = enemies[i][9] - 25 - 4;
                                }
                                else if (16 == hitCode)
                                {
                                    impact[0] = enemies[i][8] - 4;
                                    impact[1] = enemies[i][9] - 25 - 4;
                                }
                                else
                                {
                                    impact[0] = enemies[i][8] - 12 - 4;
                                    impact[1] = enemies[i][9] - 25 - 4;
                                }
                                impact[2] = 0;
                                break;
                            }
                            if (0 >= invincibleTime)
                            {
                                if (enemies[i][2] != 1)
                                {
                                    // Player is hit
                                    hurt = true;
                                    hurtFlash = true;

                                    // Reduce count of remaining hearts
                                    health--;
                                    invincibleTime = 3000;
                                }

                                if (playerX >> 16 > enemies[i][8])
                                {
                                    facing = 1;
                                }
                                else
                                {
                                    facing = 2;
                                }
                                onHurt();
                            }
                            break;
                        case 1:
                        case 2:
                        case 10:
                        case 18:
                            if (0 >= invincibleTime)
                            {
                                if (enemies[i][2] != 1 && enemies[i][2] != 3 && enemies[i][2] != 6)
                                {
                                    // Player is hit
                                    hurt = true;
                                    hurtFlash = true;

                                    // Reduce count of remaining hearts
                                    health--;
                                    invincibleTime = 3000;
                                    if (playerX >> 16 > enemies[i][8])
                                    {
                                        facing = 1;
                                    }
                                    else
                                    {
                                        facing = 2;
                                    }
                                    onHurt();
                                    break;
                                }

                                // Player lands on the enemy and bounces
                                jumpStartY = playerY;
                                velocityY = 1 << 14;
                                state = 3;
                                animLength = 4;
                                animFrame = 1;
                                stateTimer = 0;

                                // Set marker where the enemy was hit
                                impact[0] = enemies[i][8] - 12 - 4;
                                impact[1] = enemies[i][9] - 37 - 4;
                                impact[2] = 0;

                                requestTrack(3, 0);
                                dropFromEnemy(i);
                                enemies[i][6] |= 8;
                                enemies[i][14] = 9984;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }
    }

    // Checks whether the player stands on an active trigger
    private void checkTriggers()
    {
        atTrigger = false;
        worldDoor = false;
        triggerId = 0;
        for (int i = 0; i < triggers.length; i++)
        {
            if (0 != (triggers[i][4] & 8))
            {
                worldDoor = true;
            }

            if ((0 != (triggers[i][4] & 4) || worldDoor || 0 != (triggers[i][4] & 0x10))
                    && -1 != hitTest(triggers[i][0], triggers[i][1], triggers[i][2], triggers[i][3], true))
            {
                atTrigger = true;
                triggerId = (short) triggers[i][5];
                triggerFlags = (short) triggers[i][4];
                break;
            }
        }
    }

    // Deal with player state changes
    private void updatePlayerState()
    {
        if (0 < carryState)
        { // Throw the carried block
            requestTrack(20, 0);
            carryState = 0;
            throwState = 1;
            burstFrame = -1;
            throwVelocityY = 2496;
            carryX = playerX - 15 * 65536;
            carryY = playerY - 56 * 65536;
            throwDirection = facing;
            if (state != 2 && state != 4)
            {
                animLength = 3;
                animFrame = 5;
            }
            else
            {
                animLength = 1;
                animFrame = 0;
            }
        }
        else if (state != 9 && state != 8)
        {
            checkTriggers();

            if (atTrigger && triggerFlags != 16)
            {
                if (triggerId != 5 || (triggerId == 5 && bonusUnlocked))
                {
                    stateTimer = 0;
                    state = 9;
                    velocityX = 0;
                    velocityY = 0;
                }
            }
            else
            {
                grabNearestCrate();
            }
        }

        clearKeyState();
    }

    // Check for collision with platforms at the given position
    private boolean isBlocked(int testX, int testY)
    {
        boolean retVal = false;

        testX += 15;
        testY -= 15;

        // Platform collision?
        for (int i = 0; i < platforms.length; i++)
        {
            if (0 != (platforms[i][3] & (1 << currentCell))
                    && testX > platforms[i][0] && testX < platforms[i][0] + platforms[i][2]
                    && testY > platforms[i][1] && testY < platforms[i][1] + 30)
            {
                retVal = true;
                break;
            }
        }

        // Movable platform collision?
        for (int i = 0; i < mechanisms.length; i++)
        {
            if (0 != (mechanisms[i][8] & (1 << currentCell)))
            {
                if (5 <= mechanisms[i][3])
                {
                    if (0 == mechanisms[i][6]
                            && testX > mechanisms[i][0] && testX < mechanisms[i][0] + mechanisms[i][2]
                            && testY > mechanisms[i][1] && testY < mechanisms[i][1] + 30)
                    {
                        return true;
                    }
                }
                else if (3 == mechanisms[i][3]
                        && testX > mechanisms[i][0] && testX < mechanisms[i][0] + mechanisms[i][2]
                        && testY > mechanisms[i][1] && testY < mechanisms[i][1] + mechanisms[i][4])
                {
                    return true;
                }
            }
        }
        return retVal;
    } // isBlocked

    // X position to center a text, kept inside the screen
    private final int centerTextX(String msg)
    {
        int x = 98 + 46;
        int msgPixels = smallFont.stringWidth(msg);
        x -= msgPixels / 2;
        if (x + msgPixels > 171)
        { // Too wide?
            x = ScreenWidth - msgPixels - 5;
        }
        return x;
    }

    private void drawStatusIcon()
    {
        if ((gamePhase != 3 || menuPhase != 5 && menuPhase != 6) && menuPhase != 7)
        {
            drawTiledImage(sprites[4], 161, 192, 1, 13, 9);
        }
    }

    public void loadSounds()
    {
        byte sndBuf[];
        byte sndLenBuf[] = new byte[8];
        DataInputStream sndStream;
        int sndLenTmp;

        // Shall we include this track for the current phase?
        boolean target;

        System.gc();
        Thread.yield();

        // Remove MIDI players since heap gets fragmented otherwise
        stopMusic();
        releasePlayers();

        try
        {
            sndStream = new DataInputStream(getClass().getResourceAsStream("sound.bin"));

            // Every track is preceded by its length as zero-terminated decimal digits
            for (int i = 0; i < MIDI_COUNT; i++)
            {
                sndStream.readFully(sndLenBuf);

                sndLenTmp = 0;
                for (int k = 0; 0 != sndLenBuf[k]; k++)
                {
                    sndLenTmp *= 10;
                    sndLenTmp += ((int) sndLenBuf[k]) - '0';
                }

                target = false;
                switch (gamePhase)
                {
                case 3:
                    if (16 == i || 17 == i || 18 == i || 21 == i)
                    {
                        target = true;
                    }
                    break;
                case 4:
                    if (12 == i)
                    {
                        target = true;
                    }
                    break;
                case 5:
                    if (15 == i || 12 == i)
                    {
                        target = true;
                    }
                    break;
                case 6:
                    if (6 == i || 21 == i)
                    {
                        target = true;
                    }
                    break;
                case 7:
                    if (0 == i || 1 == i || 2 == i || 3 == i || 4 == i || 5 == i || 7 == i || 9 == i
                            || 11 == i || 13 == i || 14 == i || 19 == i || 20 == i)
                    {
                        target = true;
                    }
                    break;
                default:
                    if (21 == i)
                    {
                        target = true;
                    }
                    break;
                }
                if (target)
                {
                    sndBuf = new byte[sndLenTmp];
                    sndStream.readFully(sndBuf, 0, sndLenTmp);

                    ByteArrayInputStream midi = new ByteArrayInputStream(sndBuf);

                    musicPlayers[i] = Manager.createPlayer(midi, "audio/midi");
                    musicPlayers[i].realize();
                    midlet.loadedCount++;

                    drawLoadingBar();
                    flushGraphics();
                }
                else
                {
                    // Use skip instead of seek, the latter might not work on
                    // all devices
                    sndStream.skipBytes(sndLenTmp);
                }
            }

            sndStream.close();
        }
        catch (Exception ie)
        {
        }
    }

    /**
     * This method will stop the current track - if any.
     */
    public synchronized void stopMusic()
    {
        try
        {
            if (-1 != currentSong)
            {
                musicPlayers[currentSong].stop();
                musicPlayers[currentSong].deallocate();
                System.gc();
                Thread.yield();
                lastStopTime = System.currentTimeMillis();
                currentSong = -1;
                currentTrack = -1;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * This method will NOT start the track immediately; the track is started
     * later by updateMusic().
     * 
     * @param nr
     *                ID of the song to play
     * @param isLoop
     *                1 if the sound should be looped
     */
    public void requestTrack(int nr, int isLoop)
    {
        if (nr != 21 && nr != 12 && nr != 15)
        {
            return;
        }
        if (0 <= nr && 21 >= nr && false != soundOn)
        {
            if (21 == currentSong && 17 == nr)
            {
                return;
            }

            if (-1 != currentSong && Player.STARTED == musicPlayers[currentSong].getState())
            {
                // Only tracks 21 and 11 may be interrupted by another one
                if (21 != currentSong && 11 != currentSong || nr == currentSong)
                {
                    return;
                }
                try
                {
                    musicPlayers[currentSong].stop();
                }
                catch (Exception e)
                {
                }
            }

            currentTrack = nr;
            loopTrack = isLoop == 1;

            try
            {
                if (-1 != currentSong && Player.PREFETCHED == musicPlayers[currentSong].getState())
                {
                    musicPlayers[currentSong].deallocate();
                    System.gc();
                    Thread.yield();
                    lastStopTime = System.currentTimeMillis();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Starts the requested track once the current one has stopped and a
     * short pause has passed.
     */
    public synchronized void updateMusic()
    {
        if (-1 == currentTrack || null == musicPlayers[currentTrack])
        {
            return;
        }

        // Don't interrupt a track that is still playing
        if (-1 != currentSong && null != musicPlayers[currentSong] && Player.STARTED == musicPlayers[currentSong].getState())
        {
            return;
        }

        // A looping track has ended: wait for the pause before restarting it
        if (!loopPauseStarted && loopTrack && Player.PREFETCHED == musicPlayers[currentTrack].getState())
        {
            lastStopTime = System.currentTimeMillis();
            loopPauseStarted = true;
        }

        if (System.currentTimeMillis() - lastStopTime > 300L)
        {
            loopPauseStarted = false;
            try
            {
                musicPlayers[currentTrack].start();
                currentSong = currentTrack;
                if (!loopTrack)
                {
                    currentTrack = -1;
                }
            }
            catch (MediaException me)
            {
            }
        }
    }

    /**
     * Release all the audio players.
     */
    public synchronized void releasePlayers()
    {
        for (int i = 0; i < MIDI_COUNT; i++)
        {
            if (null != musicPlayers[i])
            {
                musicPlayers[i].close();
                musicPlayers[i] = null;
            }
        }
    }

    // Switches sound on or off
    public void toggleSound()
    {
        soundOn = !soundOn;

        // Turn off old song at once
        if (false == soundOn)
        {
            stopMusic();
        }

        if (gamePhase == 3)
        {
            if (menuCursor == 4)
            {
                menuCursor--;
            }
            else if (menuCursor == 3)
            {
                menuCursor++;
            }
        }
        midlet.saveSound(soundOn);
    }

    // Draws the in-game menu
    private void drawMenu()
    {
        graphics.setFont(smallFont);
        int menu = 1;
        int menuItemCount = 7;
        int selectedMenu = menuCursor;

        if (1 == world)
        {
            menu = 0;
            menuItemCount = 6;
            if (selectedMenu > 2)
                selectedMenu--;
        }
        else if (0 == levelNumber)
        {
            menu = 2;
            menuItemCount = 5;
            if (selectedMenu > 1)
                selectedMenu -= 2;
        }

        int boxHeight = smallFont.getHeight() + textRenderer.offset;

        // Menu container
        graphics.setColor(0x000000);
        graphics.drawRect(39, 29, 96, boxHeight * menuItemCount + 2);
        graphics.drawRect(40, 30, 96, boxHeight * menuItemCount + 2);
        graphics.setColor(0xffffff);
        graphics.fillRect(40, 30, 95, boxHeight * menuItemCount + 2 - 1);

        // Title box
        graphics.setColor(0x1000AB);
        graphics.fillRect(40, 30, 95, boxHeight + 2);
        graphics.setColor(0xffffff);
        textRenderer.drawText(224, 88, 31, Graphics.HCENTER | Graphics.TOP);

        graphics.setColor(0x000000);
        graphics.drawLine(40, 30 + boxHeight + 2, 136, 30 + boxHeight + 2);
        int boxY = 30 + boxHeight + 2;

        int[] localized = new int[menuItemCount - 1];
        switch (menu)
        {
        case 0:
            localized[0] = 7;
            localized[1] = 232;
            localized[2] = 8;
            if (soundOn)
            {
                localized[3] = 5;
            }
            else
            {
                localized[3] = 6;
            }
            localized[4] = 10;
            break;
        case 1:
            localized[0] = 7;
            localized[1] = 232;
            localized[2] = 22;
            localized[3] = 8;
            if (soundOn)
            {
                localized[4] = 5;
            }
            else
            {
                localized[4] = 6;
            }
            localized[5] = 10;
            break;
        case 2:
            localized[0] = 7;
            localized[1] = 8;
            if (soundOn)
            {
                localized[2] = 5;
            }
            else
            {
                localized[2] = 6;
            }
            localized[3] = 10;
            break;
        default:
            break;
        }

        for (int itemId = 0; itemId < menuItemCount - 1; itemId++)
        {
            boxY += 2;
            textRenderer.drawText(localized[itemId], 88, boxY, Graphics.HCENTER | Graphics.TOP);
            boxY += boxHeight - 2;
            graphics.drawLine(40, boxY, 136, boxY);
        }

        // Highlight the selected item
        boxY = 2 + 30 + boxHeight * (selectedMenu + 1);
        graphics.setColor(0x666650);
        graphics.fillRect(40, boxY, 95, boxHeight);

        graphics.setColor(0xffffff);
        boxY += 2;
        textRenderer.drawText(localized[selectedMenu], 88, boxY, Graphics.HCENTER | Graphics.TOP);
    }

    // Executes the selected entry of the in-game menu
    private void handleMenuSelect()
    {
        if (gamePhase == 9)
        {
            switch (menuCursor)
            {
            // Back to the game
            case 0:
                gamePhase = 7;
                lastSecond = GulosTale.currentTimeSeconds();
                animating = false;
                if (6 == gamePhase)
                {
                    animTimer2 = 0;
                    animOffset = 0;
                }
                menuLocked = false;
                break;
            case 1:
                resetLevelState();
                playerX = playerStartX << 16;
                playerY = playerStartY << 16;
                centerView(playerStartX, playerStartY);
                state = 8;
                gamePhase = 7;
                menuLocked = false;
                break;
            case 2:
                gamePhase = 7;
                loadLevel((world - 1) * 6);
                menuLocked = false;
                break;
            // Back to the main menu
            case 3:
                menuCursor = 1;
                menuSize = 8;
                menuPhase = 0;
                loading = true;
                gamePhase = 3;
                menuLocked = false;
                break;
            case 4:
                toggleSound();
                break;
            case 5:
                midlet.destroyApp(true);
                break;
            default:
                break;
            }
        }
    }

    // Opens the in-game menu
    public void openMenu()
    {
        if (!menuLocked && !loading && gamePhase == 7)
        {
            menuLocked = true;
            stopMusic();
            menuSize = 6;
            menuCursor = 0;
            gamePhase = 9;
        }
    }

    public void showNotify()
    {
        clearKeyState();
        lastSecond = GulosTale.currentTimeSeconds();
    }

    // Outline of a box with stepped left and right sides
    public void drawStoneFrame(final Graphics g, int x, int y, final int width, final int height)
    {
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y + height, x + width, y + height);

        g.drawLine(x - 1, y + 1, x - 1, y + 3);
        g.drawLine(x - 2, y + 4, x - 2, y + 6);
        g.drawLine(x - 3, y + 7, x - 3, y + 9);
        g.drawLine(x - 4, y + 10, x - 4, y + 15);
        g.drawLine(x - 3, y + 16, x - 3, y + 18);
        g.drawLine(x - 2, y + 19, x - 2, y + 21);
        g.drawLine(x - 1, y + 22, x - 1, y + 24);

        // right frame side
        g.drawLine(x + width + 1, y + 1, x + width + 1, y + 3);
        g.drawLine(x + width + 2, y + 4, x + width + 2, y + 6);
        g.drawLine(x + width + 3, y + 7, x + width + 3, y + 9);
        g.drawLine(x + width + 4, y + 10, x + width + 4, y + 15);
        g.drawLine(x + width + 3, y + 16, x + width + 3, y + 18);
        g.drawLine(x + width + 2, y + 19, x + width + 2, y + 21);
        g.drawLine(x + width + 1, y + 22, x + width + 1, y + 24);
    } // drawStoneFrame

    // Filled box with rounded left and right sides
    public void drawPanel(final Graphics g, int x, final int y, final int width,
            final int height)
    {
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y + height, x + width, y + height);

        g.drawLine(x - 1, y + 1, x - 1, y + 24);
        g.drawLine(x - 2, y + 4, x - 2, y + 21);
        g.drawLine(x - 3, y + 7, x - 3, y + 17);
        g.drawLine(x - 4, y + 10, x - 4, y + 15);

        // Right side only on wider panels
        if (width > 4)
        {
            g.drawLine(x + width + 1, y + 1, x + width + 1, y + 24);
            g.drawLine(x + width + 2, y + 4, x + width + 2, y + 21);
            g.drawLine(x + width + 3, y + 7, x + width + 3, y + 17);
            g.drawLine(x + width + 4, y + 10, x + width + 4, y + 15);
        }

        g.fillRect(x, y, width + 1, height);
    }

    // False if the moving platform lines up directly below the end of the platform
    private boolean hasClearPath()
    {
        boolean retVal = true;

        if (-1 == pushedPlatform)
        {
            return retVal;
        }

        if (-1 == standingMechanism)
        {
            return retVal;
        }

        if (-1 == pushDirection)
        {
            return retVal;
        }

        if (-1 == edgeSide)
        {
            return retVal;
        }

        if (pushDirection != edgeSide)
        {
            return retVal;
        }

        if (mechanisms[standingMechanism][1] == platforms[pushedPlatform][1] + 30
                && ((1 == edgeSide
                        && mechanisms[standingMechanism][0] + mechanisms[standingMechanism][2] == platforms[pushedPlatform][0] + platforms[pushedPlatform][2])
                        || (0 == edgeSide && mechanisms[standingMechanism][0] == platforms[pushedPlatform][0])))
        {
            retVal = false;
        }
        return retVal;
    } // end hasClearPath
    
} // end class GameScreen
