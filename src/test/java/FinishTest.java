/*
 * Passes world 2's level 1 with one item above the goal and checks the results cursor and the best
 * count, in memory and in record 2 of the store. It then plays again and exits with no items,
 * which fails, keeps the best, and leaves the cursor on play again; down and fire then return to
 * the map.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class FinishTest {
	@Test
	public void resultsPlayAgainOrBackToTheMapWithTheBestSaved() throws Exception {
		GameScreen game = Emu.start();
		Emu.newGame();
		Emu.playLevel(1);
		Emu.hold(Emu.RIGHT, "the goal's items", () -> game.itemsCollected >= game.itemGoal + 1);
		byte collected = game.itemsCollected;
		Emu.exitLevel();
		Emu.waitFor("the results", () -> game.gamePhase == 6 && game.menuPhase == 2 && !game.loading);
		assertEquals("passed: cursor on back to the map", 1, game.menuCursor);
		// Index 7 is (2 - 1) * 6 + 1, and record 2 holds the count at the same index.
		assertEquals(collected, game.bestItems[7]);
		RecordStore rs = RecordStore.openRecordStore("GulosTale", false);
		assertEquals("saved", collected, rs.getRecord(2)[7]);
		rs.closeRecordStore();

		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE); // play again
		Emu.waitForPlay();
		assertEquals(1, game.levelNumber);
		assertEquals(0, game.itemsCollected);
		// The clock may already have ticked once, hence the allowance of 1.
		assertTrue("the clock starts again", game.levelTime >= game.timeLimit - 1);

		Emu.exitLevel();
		Emu.waitFor("the results", () -> game.gamePhase == 6 && game.menuPhase == 2 && !game.loading);
		assertEquals("no items: failed, cursor on play again", 0, game.menuCursor);
		assertEquals("best kept", collected, game.bestItems[7]);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.waitFor("the map", () -> game.gamePhase == 7 && game.levelNumber == 0 && !game.loading);
	}
}
