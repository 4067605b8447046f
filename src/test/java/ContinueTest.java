/*
 * Plays world 2's level 2 after a new game so that a save exists, then plays the tutorial, which
 * clears the results in memory. Choosing Continue must then bring back the saved world, its map,
 * the best item count and the player's place at level 2's door.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void loadsTheSavedWorldsMapWithTheSavedResults() throws Exception {
		GameScreen game = Emu.start();
		Emu.newGame();
		Emu.playLevel(2);
		Emu.hold(Emu.LEFT, "the goal's items", () -> game.itemsCollected >= game.itemGoal);
		// Index 8 below is world 2's level 2: (2 - 1) * 6 + 2.
		byte best = game.itemsCollected;
		Emu.exitLevel();
		Emu.waitFor("the results", () -> game.gamePhase == 6 && game.menuPhase == 2 && !game.loading);
		assertTrue("saved", game.hasSaveGame);
		Emu.key(Emu.FIRE);
		Emu.waitForPlay();
		Emu.key(Emu.SOFT);
		Emu.key(Emu.DOWN); // on a map the cursor goes straight to the main menu
		Emu.key(Emu.FIRE);
		Emu.waitFor("the main menu", () -> game.gamePhase == 3 && !game.loading);

		Emu.choose(0); // the tutorial clears the results in play
		Emu.waitForPlay();
		// A value of -1 marks no result, the same value Emu.clearResults fills in.
		assertEquals(-1, game.bestItems[8]);
		Emu.key(Emu.SOFT);
		for (int i = 0; i < 2; i++)
			Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.waitFor("the main menu", () -> game.gamePhase == 3 && !game.loading);

		Emu.choose(2);
		Emu.waitFor("the saved world's map", () -> game.gamePhase == 7 && !game.loading);
		assertEquals(2, game.world);
		assertEquals(0, game.levelNumber);
		assertEquals("results read back", best, game.bestItems[8]);
		// The 15 is the offset Emu.door uses to stand at a door; playerX carries 16 fraction bits,
		// as teleport's x << 16 shows.
		assertEquals("at the door of the level last played", game.triggers[1][0] + 15, game.playerX >> 16);
	}
}
