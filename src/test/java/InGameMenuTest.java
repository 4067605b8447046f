/*
 * The soft key opens the in-game menu, which is gamePhase 9, with the cursor on 0. cursor presses
 * down once per expected value and checks where it lands, so each sequence shows which entries are
 * skipped in a level, on a map and in the tutorial.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InGameMenuTest {
	static GameScreen game;

	static void open() throws Exception {
		Emu.key(Emu.SOFT);
		assertEquals(9, game.gamePhase);
		assertEquals(0, game.menuCursor);
	}

	static void cursor(int... expected) throws Exception {
		for (int e : expected) {
			Emu.key(Emu.DOWN);
			assertEquals(e, game.menuCursor);
		}
	}

	@Test
	public void entriesAndTheCursorSkippingWhatDoesNotApply() throws Exception {
		game = Emu.start();
		Emu.newGame();
		Emu.playLevel(1);
		open();
		cursor(1, 2, 3, 4, 5, 0);
		Emu.key(Emu.FIRE); // resume
		assertEquals(7, game.gamePhase);
		assertFalse(game.menuLocked);

		Emu.hold(Emu.RIGHT, "walking", () -> game.itemsCollected > 0);
		open();
		cursor(1);
		Emu.key(Emu.FIRE); // restart level
		Emu.waitForPlay();
		assertEquals(0, game.itemsCollected);
		// Restart also puts the player back at the level's start x.
		assertEquals(game.playerStartX, game.playerX >> 16);

		open();
		cursor(1, 2);
		Emu.key(Emu.FIRE); // back to the map
		Emu.waitFor("the map", () -> game.levelNumber == 0);
		Emu.waitForPlay();
		open();
		// On a map, down from 0 goes straight to 3: restart and back to the map, entries 1 and 2,
		// are skipped.
		cursor(3, 4, 5, 0, 3);
		Emu.key(Emu.FIRE); // main menu
		Emu.waitFor("the main menu", () -> game.gamePhase == 3 && !game.loading);

		Emu.choose(0); // the tutorial
		Emu.waitForPlay();
		open();
		// In the tutorial only entry 2, back to the map, is skipped.
		cursor(1, 3, 4, 5, 0);
		cursor(1, 3);
		Emu.key(Emu.FIRE); // main menu
		Emu.waitFor("the main menu", () -> game.gamePhase == 3 && !game.loading);
		assertEquals(0, game.menuPhase);
	}
}
