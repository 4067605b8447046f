/*
 * Checks rules that need no play, from the main menu. boxesOverlap counts touching edges as
 * overlap. The private hitTest returns a code for the side from which the player meets a block.
 * Saving twice over the same records keeps a best time too large for a byte and the time-trial
 * flag. hit() sets the player's positions and velocities before each hitTest call.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs that need no play: overlap, the player's hit test, the save records. Run in the main menu. */
public class RulesTest {
	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		game = Emu.start();
	}

	/**
	 * Positions are given in pixels and shifted left 16 into the fixed-point fields, while
	 * velocities are passed unchanged. The block is always x 100, y 200, 60 wide and 30 high. The
	 * expected codes are 32 for contact, plus 1 on top, 2 falling onto it, 4 from below, 8 from
	 * the left and 16 from the right, e.g. 40 = 32 + 8. -1 means no contact.
	 */
	static int hit(int x, int y, int prevX, int prevY, int vx, int vy, boolean groundOnly) throws Exception {
		game.playerX = x << 16;
		game.playerY = y << 16;
		game.prevX = prevX << 16;
		game.prevY = prevY << 16;
		game.velocityX = vx;
		game.velocityY = vy;
		return (Short) Emu.call(game, "hitTest", 100, 200, 60, 30, groundOnly);
	}

	@Test
	public void boxesOverlapIncludingTouchingEdges() throws Exception {
		GulosTale m = Emu.midlet;
		// The first box spans 0..10 and the second starts at 10, so a shared edge overlaps, while
		// a start at 11 does not.
		assertTrue("edges touch", m.boxesOverlap(0, 0, 10, 10, 10, 10, 10, 10));
		assertTrue("edges touch, the other way round", m.boxesOverlap(10, 10, 10, 10, 0, 0, 10, 10));
		assertTrue("one inside the other", m.boxesOverlap(0, 0, 100, 100, 40, 40, 5, 5));
		assertFalse("apart on x", m.boxesOverlap(0, 0, 10, 10, 11, 0, 10, 10));
		assertFalse("apart on y", m.boxesOverlap(0, 0, 10, 10, 0, 11, 10, 10));
	}

	@Test
	public void hitTestTellsTheSideOfContact() throws Exception {
		// the block: x 100..160, y 200..230; the player's box: 25 wide, 25 high above its feet
		assertEquals("standing on top", 33, hit(130, 200, 130, 200, 0, 0, false));
		// The previous y of 195 is above the top at 200, and the velocity is negative, which gives
		// 32 + 2.
		assertEquals("falling onto the top", 34, hit(130, 205, 130, 195, 0, -100, false));
		assertEquals("jumping into the bottom", 36, hit(130, 250, 130, 260, 0, 100, false));
		assertEquals("walking right into the left side", 40, hit(95, 220, 90, 220, 100, 0, false));
		assertEquals("walking left into the right side", 48, hit(170, 220, 175, 220, -100, 0, false));
		assertEquals("touching, no side", 32, hit(130, 220, 130, 220, 0, 0, false));
		// With groundOnly the same standing position gives 32, contact without a side bit.
		assertEquals("ground-only asks for contact alone", 32, hit(130, 200, 130, 200, 0, 0, true));
		assertEquals("apart", -1, hit(300, 200, 300, 200, 0, 0, false));
		assertEquals("above", -1, hit(130, 170, 130, 170, 0, 0, false));
	}

	@Test
	public void saveOverTheSameRecordsWithTimesAboveOneByte() throws Exception {
		// 70000 needs more than two bytes, so this checks that the save records keep a wider
		// value.
		game.bestTimes[9] = 70000;
		game.timeTrialsUnlocked = true;
		assertTrue(Emu.midlet.saveGame());
		game.timeTrialsUnlocked = false;
		assertTrue("saved again over the same records", Emu.midlet.saveGame());
		// The in-memory values are changed after the second save, so loadGame must restore 70000
		// and false from the records.
		game.bestTimes[9] = 5;
		game.timeTrialsUnlocked = true;
		assertTrue(Emu.midlet.loadGame());
		assertEquals(70000, game.bestTimes[9]);
		assertFalse(game.timeTrialsUnlocked);
	}
}
