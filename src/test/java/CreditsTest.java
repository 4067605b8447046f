/*
 * Crosses to world 3 by its world door and passes level 4 there. It checks that the credits follow
 * the results and that time trials unlock both in memory and in record 1 of the store. Two fire
 * presses then scroll the credits and leave them for world 3's map.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CreditsTest {
	@Test
	public void passingWorldThreesLevelFourShowsTheCreditsAndUnlocksTimeTrials() throws Exception {
		GameScreen game = Emu.start();
		Emu.newGame();
		Emu.door(8, 3); // the world door
		Emu.waitFor("world 3's map", () -> game.world == 3 && game.state != 9);
		Emu.waitForPlay();
		Emu.playLevel(4);
		assertFalse(game.timeTrialsUnlocked);
		Emu.hold(Emu.RIGHT, "the goal's items", () -> game.itemsCollected >= game.itemGoal);
		Emu.exitLevel();
		Emu.waitFor("the results", () -> game.gamePhase == 6 && game.menuPhase == 2 && !game.loading);
		Emu.key(Emu.FIRE);
		Emu.waitFor("the credits", () -> game.gamePhase == 5 && !game.loading);
		assertTrue(game.timeTrialsUnlocked);
		RecordStore rs = RecordStore.openRecordStore("GulosTale", false);
		assertEquals("time trials unlocked in the save", 0, rs.getRecord(1)[2]);
		rs.closeRecordStore();
		Emu.key(Emu.FIRE); // the lines start to scroll
		// An animOffset past 2000 is taken as proof that the lines scrolled, before the second
		// press leaves.
		Emu.waitFor("the scroll", () -> game.animOffset > 2000);
		Emu.key(Emu.FIRE);
		Emu.waitFor("world 3's map", () -> game.gamePhase == 7 && game.world == 3 && game.levelNumber == 0 && !game.loading);
	}
}
