/*
 * Drives a continued game toward the bonus door. Results for levels 7 to 10 are set by hand, then
 * the game is saved and continued on world 2's map at level 4. The test checks that the door stays
 * shut with three time trials done, that a fourth trial opens it with an ending screen, and that
 * passing the bonus level records its result.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BonusTest {
	static GameScreen game;

	/**
	 * Goes in at a map door, walks to the exit and waits for the results; fire then leaves them.
	 * The caller waits for whatever comes next.
	 */
	static void trial(int level) throws Exception {
		Emu.playLevel(level);
		Emu.exitLevel();
		Emu.waitFor("the results", () -> game.gamePhase == 6 && game.menuPhase == 2 && !game.loading);
		Emu.key(Emu.FIRE); // back to the map
	}

	@Test
	public void fourTimeTrialsOpenTheBonusDoorAndTheEndingShowsOnce() throws Exception {
		game = Emu.start();
		Emu.clearResults();
		for (int level = 7; level <= 10; level++)
			game.bestItems[level] = 20;
		// Level 10 keeps the -1 from clearResults, so only three time trials are done.
		game.bestTimes[7] = game.bestTimes[8] = game.bestTimes[9] = 30;
		Emu.saveAndContinue(2, 4);
		assertFalse("three time trials: bonus closed", game.bonusUnlocked);

		// The door is reached by teleport and a single fire press, not by Emu.door. That call
		// holds fire until state 9, which a closed door never gives, so it would time out.
		for (int[] door : game.triggers)
			if (door[4] == 4 && door[5] == 5)
				Emu.teleport(door[0] + 15, door[1] + 60);
		Emu.waitFor("standing at the door", () -> game.state == 0);
		Emu.key(Emu.FIRE);
		assertNotEquals("the closed bonus door does not open", 9, game.state);

		trial(4);
		Emu.waitFor("the world's ending screen", () -> game.gamePhase == 8 && !game.loading);
		Emu.key(Emu.FIRE);
		Emu.waitFor("the map", () -> game.gamePhase == 7 && game.levelNumber == 0 && !game.loading);
		assertTrue(game.bonusUnlocked);

		trial(5);
		// Index 11 is world 2's level 5, from (world - 1) * 6 + level: (2 - 1) * 6 + 5 = 11.
		assertEquals("bonus level passed", 1, game.bestItems[11]);
		Emu.waitFor("the map", () -> game.gamePhase == 7 && game.levelNumber == 0 && !game.loading);
		trial(4);
		Emu.waitFor("the map, with no ending screen again", () -> game.gamePhase == 7 && game.levelNumber == 0 && !game.loading);
	}
}
