/*
 * Plays world 2's first level as a time trial from a save holding 20 items for it. It checks the
 * 55 s limit, the empty pickups, the pass, and the best time in memory and in the record store.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TimeTrialTest {
	@Test
	public void aLevelWithTwentyItemsIsPlayedAgainstItsTimeLimit() throws Exception {
		GameScreen game = Emu.start();
		// a save of a player who has seen the credits and collected 20 items in world 2's first level
		Emu.clearResults();
		// Index 7 is world 2's first level, as in the other results tests.
		game.bestItems[7] = 20;
		Emu.saveAndContinue(2, 1);
		Emu.waitFor("the time-trial tooltip at door 1", () -> (Boolean) Emu.get(game, "atTrigger") && (Short) Emu.get(game, "triggerId") == 1);
		Emu.key(Emu.FIRE);
		Emu.waitFor("the level", () -> game.levelNumber == 1 && game.state != 9);
		assertTrue(game.timeTrial);
		assertEquals(55, game.timeLimit);
		// In a time trial every pickup's fourth value is 0, meaning no items.
		for (int[] item : game.pickups)
			assertEquals("no items", 0, item[3]);
		Emu.waitForPlay();
		Emu.waitFor("the clock to count up", () -> game.levelTime >= 1, 5000);
		Emu.exitLevel();
		Emu.waitFor("the results", () -> game.gamePhase == 6 && game.menuPhase == 2 && !game.loading);
		assertEquals("passed", 1, game.menuCursor);
		int time = game.levelTime;
		assertTrue(time <= 55);
		assertEquals(time, game.bestTimes[7]);
		RecordStore rs = RecordStore.openRecordStore("GulosTale", false);
		// Record 3 holds four bytes per level, and byte 7 * 4 + 3 = 31 is this level's best time.
		// It fits a byte because time ≤ 55.
		assertEquals("best time saved", time, rs.getRecord(3)[7 * 4 + 3]);
		rs.closeRecordStore();
	}
}
