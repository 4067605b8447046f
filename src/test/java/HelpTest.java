/*
 * Entry 5 opens menuPhase 5, with menuCursor counting two pages. Fire past the second returns to
 * the main menu with the cursor on 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
	@Test
	public void twoPagesThenBackToTheMenu() throws Exception {
		GameScreen game = Emu.start();
		Emu.choose(5);
		assertEquals(5, game.menuPhase);
		assertEquals(0, game.menuCursor);
		Emu.key(Emu.FIRE);
		assertEquals("page two", 1, game.menuCursor);
		Emu.key(Emu.FIRE);
		assertEquals(0, game.menuPhase);
		assertEquals("cursor back on Help", 5, game.menuCursor);
	}
}
