import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest {
	static GameScreen game;

	/**
	 * Game over follows health falling to 0 or below, and its screen opens with the cursor on
	 * retry.
	 */
	static void waitForGameOver() throws Exception {
		Emu.waitFor("the fall", () -> game.health <= 0);
		Emu.waitFor("the game-over screen", () -> game.gamePhase == 6 && game.menuPhase == 3 && !game.loading);
		assertEquals("cursor on retry", 0, game.menuCursor);
	}

	static void backToTheMap() throws Exception {
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.waitFor("the map", () -> game.gamePhase == 7 && game.levelNumber == 0 && !game.loading);
		Emu.waitForPlay();
	}

	/**
	 * Reaches game over four ways: time running out, spikes at health 1, world 3's level 3 pit,
	 * and health set to 0. Retry must bring back health and the clock, and the second entry must
	 * lead to the map, or in the tutorial to the main menu.
	 */
	@Test
	public void timeUpHealthGoneOrFallingThenRetryOrBack() throws Exception {
		game = Emu.start();
		Emu.newGame();
		Emu.playLevel(1);
		// Two units left, so the wait is capped at 5 seconds instead of the default 20.
		game.levelTime = 2;
		Emu.waitFor("time up", () -> game.levelTime <= 0, 5000);
		waitForGameOver();
		Emu.key(Emu.FIRE);
		Emu.waitForPlay();
		assertEquals("retry: health and clock back", 5, game.health);
		assertTrue(game.levelTime >= game.timeLimit - 1);

		game.health = 1;
		// Spikes are the trigger with flags 1, and at health 1 a single hurt ends the run.
		int spikes = Emu.trigger(1);
		Emu.teleport(game.triggers[spikes][0] + 15, game.triggers[spikes][1] + 30);
		waitForGameOver();
		backToTheMap();

		Emu.door(8, 3); // world 3's level 3 has a pit
		Emu.waitFor("world 3's map", () -> game.world == 3 && game.state != 9);
		Emu.waitForPlay();
		Emu.playLevel(3);
		// Column 7 shifted by 16 is the block's offset in pixels. Below 10 it is at the near side,
		// so the player, dropped over the far side, falls into the pit.
		Emu.waitFor("the moving block at the pit's near side", () -> game.mechanisms[1][7] >> 16 < 10);
		Emu.teleport(game.platforms[2][0] - 15, game.platforms[0][1] - 10); // over the pit's far side
		waitForGameOver();
		Emu.key(Emu.FIRE);
		Emu.waitForPlay();
		// After retry the player must stand on platform 0, the floor, again.
		Emu.waitFor("retry after the pit: on the floor again", () -> game.state == 0 && game.playerY >> 16 == game.platforms[0][1]);
		game.health = 0;
		waitForGameOver();
		backToTheMap();

		Emu.key(Emu.SOFT);
		Emu.key(Emu.DOWN); // on a map the cursor goes straight to the main menu
		Emu.key(Emu.FIRE);
		Emu.waitFor("the main menu", () -> game.gamePhase == 3 && !game.loading);
		Emu.choose(0); // the tutorial
		Emu.waitForPlay();
		game.health = 0;
		waitForGameOver();
		// In the tutorial the second game-over entry leads to the main menu, since there is no
		// map.
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.waitFor("the tutorial's way out: the main menu", () -> game.gamePhase == 3 && !game.loading);
	}
}
