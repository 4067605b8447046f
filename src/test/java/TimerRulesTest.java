import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level clock: a second a second, stopped in the in-game menu, five more for the +5 s item, the hurry warning. */
public class TimerRulesTest {
	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		game = Emu.start();
	}

	/** Draws the level once more between two of the game's frames, with the clock at so many seconds in the lit half of its blink. */
	static Image frame(int seconds) throws Exception {
		// The level is drawn into this off-screen image, not onto the screen.
		Image shot = Image.createImage(176, 204);
		Emu.betweenFrames(() -> {
			int time = game.levelTime;
			long clock = game.clock;
			game.levelTime = seconds;
			// Rounds the clock down to a 500 ms step and adds 300, for example 1234 becomes 1300,
			// to land in the lit half of the blink.
			game.clock = clock - clock % 500 + 300;
			game.graphics = shot.getGraphics();
			// The text renderer must draw into the same shot.
			game.textRenderer.setGraphics(game.graphics);
			Emu.call(game, "drawScene");
			// Restored so the running game's clock carries on as before.
			game.levelTime = time;
			game.clock = clock;
			return null;
		});
		return shot;
	}

	static boolean shows(Image shot, int rgb, int x, int y, int w, int h) {
		int[] pixels = new int[w * h];
		shot.getRGB(pixels, 0, w, x, y, w, h);
		for (int p : pixels)
			if ((p & 0xFFFFFF) == rgb)
				return true;
		return false;
	}

	@Test
	public void countsDownStopsInTheMenuAndTheItemAddsFive() throws Exception {
		Emu.enterLevel(2, 1);
		int start = game.levelTime;
		// 199 or 200, because a second may pass while entering the level.
		assertTrue("the level's time", start >= 199 && start <= 200);
		Thread.sleep(2500);
		// 2.5 s asleep. The range 1 to 4 leaves slack for timing.
		assertTrue("about two seconds off", start - game.levelTime >= 1 && start - game.levelTime <= 4);

		Emu.key(Emu.SOFT);
		int paused = game.levelTime;
		Thread.sleep(2500);
		Emu.key(Emu.FIRE); // resume
		Thread.sleep(300);
		// Only the 300 ms after resuming may count, at most one second.
		assertTrue("the menu's time not counted", paused - game.levelTime <= 1);

		for (int[] item : game.pickups)
			if (item[2] == 5) {
				int before = game.levelTime;
				// The + 15 on y puts the player onto the item.
				Emu.teleport(item[0], item[1] + 15);
				// Five seconds are added, but one may already have run off, hence + 4.
				Emu.waitFor("the +5 s item", () -> game.levelTime >= before + 4);
			}
	}

	@Test
	public void hurryUpInTheLastThirtySecondsAndTimeUpButNotInATimeTrial() throws Exception {
		Emu.enterLevel(2, 1);
		// A single pixel at 88,31 shows the box.
		assertTrue("the blue hurry-up box at 30 s", shows(frame(30), 0xFF, 88, 31, 1, 1));
		assertFalse("none at 31 s", shows(frame(31), 0xFF, 88, 31, 1, 1));
		assertTrue("time is up, in yellow", shows(frame(0), 0xFFE532, 40, 100, 100, 30));

		game.bestItems[7] = 20;
		game.timeTrialsUnlocked = true;
		Emu.enterLevel(2, 1);
		// Unlocked only while entering the level.
		game.timeTrialsUnlocked = false;
		assertTrue(game.timeTrial);
		// Drawn at 0, which is the start of a time trial's clock.
		Image trial = frame(0); // a time trial's clock counts up from 0
		assertFalse("no hurry up", shows(trial, 0xFF, 88, 31, 1, 1));
		assertFalse("no time is up", shows(trial, 0xFFE532, 40, 100, 100, 30));
	}
}
