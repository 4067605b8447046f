import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level clock: a second a second, stopped in the in-game menu, five more for the +5 s item. */
public class TimerRulesTest {
	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		game = Emu.start();
		Emu.enterLevel(2, 1);
	}

	@Test
	public void countsDownStopsInTheMenuAndTheItemAddsFive() throws Exception {
		int start = game.coinCount2;
		assertTrue("the level's time", start >= 199 && start <= 200);
		Thread.sleep(2500);
		assertTrue("about two seconds off", start - game.coinCount2 >= 1 && start - game.coinCount2 <= 4);

		Emu.key(Emu.SOFT);
		int paused = game.coinCount2;
		Thread.sleep(2500);
		Emu.key(Emu.FIRE); // resume
		Thread.sleep(300);
		assertTrue("the menu's time not counted", paused - game.coinCount2 <= 1);

		for (int[] item : game.sprites2)
			if (item[2] == 5) {
				int before = game.coinCount2;
				Emu.teleport(item[0], item[1] + 15);
				Emu.waitFor("the +5 s item", () -> game.coinCount2 >= before + 4);
			}
	}
}
