/*
 * Starts the tutorial from menu entry 0 and checks that it is world 1, level 1, with a start
 * message. After a walk right, the player is moved to the exit door, and going in returns to main
 * menu phase 0 with the cursor on entry 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest {
	@Test
	public void startsWorldOneLevelOneAndItsExitReturnsToTheMenu() throws Exception {
		GameScreen game = Emu.start();
		Emu.choose(0);
		Emu.waitFor("the tutorial", () -> game.gamePhase == 7 && !game.loading);
		assertEquals(1, game.world);
		assertEquals(1, game.levelNumber);
		assertTrue("start message", game.messageTime > 0);
		Emu.waitForPlay();
		Emu.hold(Emu.RIGHT, "walking", () -> game.playerX >> 16 > 150);

		// The last trigger is taken as the exit door; the player is placed 15 right and 60 below
		// its corner.
		int[] door = game.triggers[game.triggers.length - 1];
		Emu.teleport(door[0] + 15, door[1] + 60);
		// FIRE is pressed only when the player carries nothing and state is not 8.
		Emu.waitFor("the door", () -> game.carryState == 0 && game.state != 8);
		Emu.hold(Emu.FIRE, "going in", () -> game.state == 9);
		Emu.waitFor("the main menu", () -> game.gamePhase == 3 && !game.loading);
		assertEquals(0, game.menuPhase);
		assertEquals(1, game.menuCursor);
	}
}
