/*
 * Switches sound off from the main menu and on from the tutorial's in-game menu. Each time it
 * checks soundOn, the cursor, the first byte of record 1 in "GulosTaleSound", and what loadSound
 * reads back.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundTest {
	static byte stored() throws Exception {
		// Opened without creating, so the store must already exist from the switch.
		RecordStore rs = RecordStore.openRecordStore("GulosTaleSound", false);
		byte b = rs.getRecord(1)[0];
		rs.closeRecordStore();
		return b;
	}

	@Test
	public void switchedFromBothMenusAndSaved() throws Exception {
		GameScreen game = Emu.start();
		Emu.choose(3);
		assertFalse(game.soundOn);
		assertEquals("the entry shows the new state", 4, game.menuCursor);
		assertEquals(0, stored());
		assertFalse("read back at the next start", Emu.midlet.loadSound());
		Emu.key(Emu.UP);
		// With sound off, UP from entry 4 lands on 2.
		assertEquals("sound-on entry is skipped", 2, game.menuCursor);

		Emu.choose(0); // the tutorial
		Emu.waitForPlay();
		Emu.key(Emu.SOFT);
		for (int i = 0; i < 3; i++) // restart, main menu, sound: no map in the tutorial
			Emu.key(Emu.DOWN);
		assertEquals(4, game.menuCursor);
		Emu.key(Emu.FIRE);
		assertTrue(game.soundOn);
		assertEquals(1, stored());
		assertTrue(Emu.midlet.loadSound());
	}
}
