import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The results rule at a level's exit door, in the branches that FinishTest and TimeTrialTest do not take. */
public class ResultsRulesTest {
	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		game = Emu.start();
		Emu.newGame();
	}

	/** Plays world 2's level 1 to its door with so many items (or so many seconds on the clock) and returns the cursor. */
	static int finish(int items, int clock) throws Exception {
		Emu.enterLevel(2, 1);
		// The cast matches the byte field.
		game.itemsCollected = (byte) items;
		game.levelTime = clock;
		// Cleared so the tests can tell whether finishing saved the game.
		game.hasSaveGame = false;
		Emu.exitLevel();
		Emu.waitFor("the results", () -> game.gamePhase == 6 && game.menuPhase == 2 && !game.loading);
		// 1 means passed and 0 means failed.
		return game.menuCursor;
	}

	@Test
	public void exactlyTheGoalPassesAndKeepsAHigherBest() throws Exception {
		// Index 7 is the slot these tests use for world 2, level 1.
		game.bestItems[7] = 6;
		// 5 items is exactly the goal, and it passes.
		assertEquals("the goal: passed", 1, finish(5, 100));
		assertEquals("the best stays", 6, game.bestItems[7]);
		assertFalse("nothing saved", game.hasSaveGame);
	}

	@Test
	public void timeTrialAgainstTheLimitAndAnEarlierBestTime() throws Exception {
		game.bestItems[7] = 20;
		game.bestTimes[7] = 30;
		game.timeTrialsUnlocked = true;
		// the clock counts up on the way to the door: a second may pass
		assertEquals("slower, still in time", 1, finish(0, 40));
		assertTrue(game.timeTrial);
		assertEquals("the best stays", 30, game.bestTimes[7]);
		assertEquals("faster", 1, finish(0, 20));
		assertEquals(game.levelTime, game.bestTimes[7]);
		int best = game.bestTimes[7];
		// 56 is one second over the limit of 55.
		assertEquals("over the limit: failed", 0, finish(0, 56));
		assertEquals(best, game.bestTimes[7]);
		// Reset because game is shared by both tests, whose order is not fixed.
		game.timeTrialsUnlocked = false;
	}
}
