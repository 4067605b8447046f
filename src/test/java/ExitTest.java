/*
 * Both ways out must end the MIDlet, seen as MIDletBridge no longer returning the one Emu started.
 * Up from entry 0 wraps to Exit at 7, and in the tutorial the in-game Exit is the fourth entry
 * below resume.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
		GameScreen game = Emu.start();
		Emu.key(Emu.UP);
		assertEquals(7, game.menuCursor);
		Emu.key(Emu.FIRE);
		Emu.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Emu.midlet);
	}

	@Test
	public void exitFromTheInGameMenuEndsTheMidlet() throws Exception {
		GameScreen game = Emu.start();
		Emu.choose(0); // the tutorial
		Emu.waitForPlay();
		Emu.key(Emu.SOFT);
		for (int i = 0; i < 4; i++) // restart, main menu, sound, exit: no map in the tutorial
			Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Emu.midlet);
	}
}
