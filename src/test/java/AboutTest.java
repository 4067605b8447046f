import static org.junit.Assert.*;

import org.junit.Test;

public class AboutTest {
	@Test
	public void twoPagesTheSecondWithTheJarsVersion() throws Exception {
		GameScreen game = Emu.start();
		Emu.choose(6);
		assertEquals(6, game.menuPhase);
		assertEquals(0, game.cursorIndex2);
		Emu.key(Emu.FIRE);
		assertEquals(1, game.cursorIndex2);
		assertEquals("1.1.3", Emu.midlet.getAppProperty("MIDlet-Version"));
		assertEquals("Version 1.1.3", game.textRenderer.getString(230));
		Emu.key(Emu.FIRE);
		assertEquals(0, game.menuPhase);
		assertEquals(6, game.cursorIndex2);
	}
}
