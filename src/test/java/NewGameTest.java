import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void seventeenStoryPagesThenWorldTwosMap() throws Exception {
		GameScreen game = Emu.start();
		Emu.choose(1);
		Emu.waitFor("the story", () -> game.gamePhase == 4 && !game.firstRun);
		Emu.key(Emu.FIRE); // skips the opening animation
		for (int page = 0; page < 17; page++) {
			assertEquals(page, game.cursorIndex2);
			Emu.key(Emu.FIRE);
		}
		Emu.waitFor("the map", () -> game.gamePhase == 7 && !game.firstRun);
		assertEquals(2, game.world);
		assertEquals(0, game.difficultyChoice);
	}
}
