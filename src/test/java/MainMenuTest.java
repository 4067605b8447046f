/*
 * With no save, the cursor skips entries 4 and 4's opposite state is not shown, per the test's
 * name, both ways and wraps between 0 and 7. A change in animOffset is taken as the arrows moving,
 * and choosing Continue must leave the main menu in place.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void cursorWalksTheEntriesSkippingTheOtherSoundStateAndArrowsBob() throws Exception {
		GameScreen game = Emu.start();
		assertTrue("sound is on by default", game.soundOn);
		assertFalse("no save: continue greyed", game.hasSaveGame);
		int[] down = { 1, 2, 3, 5, 6, 7, 0 };
		for (int expected : down) {
			Emu.key(Emu.DOWN);
			assertEquals(expected, game.menuCursor);
		}
		int[] up = { 7, 6, 5, 3, 2, 1, 0 };
		for (int expected : up) {
			Emu.key(Emu.UP);
			assertEquals(expected, game.menuCursor);
		}
		int first = game.animOffset;
		Emu.waitFor("the arrows to bob", () -> game.animOffset != first);

		Emu.choose(2);
		assertEquals("continue does nothing without a save", 3, game.gamePhase);
		assertEquals(0, game.menuPhase);
	}
}
