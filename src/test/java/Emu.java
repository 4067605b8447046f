import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless host, as the phone runs it, and drives it by keys. */
final class Emu {
	/**
	 * Set by start and overwritten by each later start; every helper acts on the latest game.
	 */
	static GulosTale midlet;
	static GameScreen game;
	/** What the start showed before the main menu: the logo and the loading bar. */
	static boolean sawLogo, sawLoading;

	/**
	 * SOFT is a raw key code, since the soft key has no game action; code passes it through
	 * unmapped.
	 */
	static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE,
			GAME_A = Canvas.GAME_A, GAME_B = Canvas.GAME_B, SOFT = -6;

	/** Starts the MIDlet (record stores in memory) and waits for the main menu. */
	static GameScreen start() throws Exception {
		return start("target/GulosTale.jad");
	}

	static GameScreen start(String jad) throws Exception {
		// Memory record stores keep saves out of the file system; the system class loader lets the
		// test cast to GulosTale and read its fields directly.
		Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", "--propertiesjad", jad, "GulosTale" });
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof GulosTale);
		midlet = (GulosTale) MIDletBridge.getCurrentMIDlet();
		// The canvas is a private field set after the MIDlet starts, so it is polled until
		// present.
		waitFor("the canvas", () -> get(midlet, "canvas") != null);
		game = (GameScreen) get(midlet, "canvas");
		waitFor("the main menu", () -> {
			// Sampled on every poll, so a state that passes before the menu is still caught if it
			// lasts over 20 ms.
			sawLogo |= game.gamePhase == 3 && game.menuPhase == 7 && !game.loading && game.sprites[2] != null;
			sawLoading |= game.loading && midlet.loadedCount > 0;
			return game.gamePhase == 3 && game.menuPhase == 0 && !game.loading;
		});
		return game;
	}

	/** Moves the main menu's cursor down to an entry and chooses it. */
	static void choose(int entry) throws Exception {
		// Eight downs cover the whole menu even with skipped entries; the assertion fails if the
		// entry is never reached.
		for (int i = 0; i < 8 && game.menuCursor != entry; i++)
			key(DOWN);
		assertEquals(entry, game.menuCursor);
		key(FIRE);
	}

	/** Loads a level from the main menu the way the menu does: the level, then the loading screen. */
	static void enterLevel(int world, int level) throws Exception {
		if (game.gamePhase == 7) { // pause play through the in-game menu first, so no frame runs while the level loads
			key(SOFT);
			waitFor("the in-game menu", () -> game.gamePhase == 9);
		}
		game.menuLocked = false;
		game.world = (byte) world;
		game.levelNumber = -1;
		// The level index is (world - 1) * 6 + level, e.g. world 2, level 2 gives 8.
		call(game, "loadLevel", (world - 1) * 6 + level);
		game.loading = game.sprites[game.backgroundIndex] == null; // the loading screen, where the level's art is not loaded yet
		game.gamePhase = 7;
		waitForPlay();
	}

	/** Starts a new game from the main menu: the story pages, then world 2's map with no results yet. */
	static void newGame() throws Exception {
		choose(1);
		waitFor("the story", () -> game.gamePhase == 4 && !game.loading);
		for (int page = 0; page <= 17; page++) // the opening animation, then the 17 pages
			key(FIRE);
		waitForPlay();
	}

	/** No results yet, as after a new game; a test then sets the ones its save needs. */
	static void clearResults() {
		// -1 marks no result for a level.
		java.util.Arrays.fill(game.bestItems, (byte) -1);
		java.util.Arrays.fill(game.bestTimes, -1);
	}

	/** Saves the game of a player who has seen the credits, last in this level, and continues it from the main menu. */
	static void saveAndContinue(int world, int level) throws Exception {
		game.world = (byte) world;
		game.levelNumber = (byte) level;
		game.timeTrialsUnlocked = true;
		// The continue only loads something if this save succeeded.
		assertTrue(midlet.saveGame());
		choose(2);
		waitForPlay();
	}

	/** Puts the player at a point of the map, in the grid cell holding it. */
	static void teleport(int x, int y) {
		// Cell bounds are stored in tens of pixels, x in [4] to [5] and y in [6] to [7]; a cell
		// with [4] 0 and [5] 17 holds x 0 to 169.
		for (short i = 0; i < game.cells.length; i++)
			if (x >= game.cells[i][4] * 10 && x < game.cells[i][5] * 10 && y >= game.cells[i][6] * 10 && y < game.cells[i][7] * 10)
				game.currentCell = i;
		game.velocityX = game.velocityY = 0;
		// The previous position is set too, so the next frame sees no travel from the old spot to
		// the new one.
		game.playerX = game.prevX = x << 16;
		game.playerY = game.prevY = y << 16;
	}

	static int code(int action) {
		return action == SOFT ? SOFT : game.getKeyCode(action);
	}

	static void press(int action) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code(action));
	}

	static void release(int action) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code(action));
	}

	/** A short press: down for two frames, then up. */
	static void key(int action) throws Exception {
		press(action);
		Thread.sleep(150);
		release(action);
		// Waiting after the release too lets the game see the key up before the next press.
		Thread.sleep(150);
	}

	/** Holds a key until the condition holds. */
	static void hold(int action, String what, Callable<Boolean> until) throws Exception {
		press(action);
		try {
			waitFor(what, until);
		} finally {
			release(action);
		}
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		waitFor(what, condition, 20000);
	}

	static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(condition.call()))
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what + " (phase " + game.gamePhase + ", menu " + game.menuPhase + ", loading "
				+ game.loading + ", world " + game.world + ", level " + game.levelNumber + ", state " + game.state + ", at "
				+ (game.playerX >> 16) + "," + (game.playerY >> 16) + ", items " + game.itemsCollected + ", health " + game.health + ")");
	}

	/** Waits until a level is loaded and its intro is over, so the player can move. */
	static void waitForPlay() throws Exception {
		waitFor("play", () -> game.gamePhase == 7 && !game.loading && game.state != 8 && game.health > 0);
	}

	/** The index of the first door, sign or spike entry with these flags. */
	static int trigger(int flags) {
		// Returns -1 if none; callers that index triggers with it then fail.
		for (int i = 0; i < game.triggers.length; i++)
			if (game.triggers[i][4] == flags)
				return i;
		return -1;
	}

	/** Walks into the exit door and holds fire there until the player goes in. */
	static void exitLevel() throws Exception {
		door(4, 0);
	}

	/** Walks into the door with these flags and id (a map's level door: 4 and the level; a world door: 8) and goes in. */
	static void door(int flags, int id) throws Exception {
		// If several doors match, the player ends at the last one.
		for (int[] door : game.triggers)
			if (door[4] == flags && door[5] == id)
				teleport(door[0] + 15, door[1] + 60);
		waitFor("standing at the door", () -> game.state == 0 || game.state == 1);
		// Fire is held, not tapped, until state 9, going in.
		hold(FIRE, "going in", () -> game.state == 9);
	}

	/** Goes into a level's door on the map and waits until the level plays. */
	static void playLevel(int level) throws Exception {
		door(4, level);
		waitFor("level " + level, () -> game.levelNumber == level && game.state != 9);
		waitForPlay();
	}

	/** Runs a step while the game loop waits between two frames, blocked on the canvas's lock in updateMusic. */
	static <T> T betweenFrames(Callable<T> step) throws Exception {
		Thread loop = null;
		// Finds the game loop's thread by GameScreen.run on its stack.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement e : t.getValue())
				if (e.getClassName().equals("GameScreen") && e.getMethodName().equals("run"))
					loop = t.getKey();
		Thread gameLoop = loop;
		// Taking the lock first, then waiting for the loop to block in updateMusic, parks it there
		// and not mid-frame, so the step's changes are all seen by the next frame together.
		synchronized (game) {
			waitFor("the game loop between two frames", () -> gameLoop.getState() == Thread.State.BLOCKED
					&& gameLoop.getStackTrace()[0].getMethodName().equals("updateMusic"));
			return step.call();
		}
	}

	static Object get(Object o, String name) throws Exception {
		// A Class reads a static field, with a null receiver.
		Field f = field(o instanceof Class ? (Class<?>) o : o.getClass(), name);
		return f.get(o instanceof Class ? null : o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		// Only fields declared on the class itself, not inherited ones.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		// Matches by name and argument count only, taking the first; boxed arguments must fit the
		// parameter types.
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
