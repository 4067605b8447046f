/*
 * Checks start-up: logo and loading bar seen, then the main menu with 8 entries, cursor 0 and its
 * picture in sprites[3].
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void showsTheLogoAndTheLoadingBarThenTheMainMenu() throws Exception {
		GameScreen game = Emu.start();
		assertTrue("logo", Emu.sawLogo);
		assertTrue("loading bar", Emu.sawLoading);
		assertEquals(0, game.menuCursor);
		assertEquals(8, game.menuSize);
		assertNotNull("menu picture", game.sprites[3]);
	}
}
