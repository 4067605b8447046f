/*
 * Starts on world 2's map after a new game. Walking right passes level 1's door tooltip and
 * reaches a sign, whose triggerFlags is 16. Mechanism 0, of type 6, is a gate that stays shut
 * until one level is passed and then lets the player fall to platform 2. The world door, the last
 * trigger, leads to world 3's map.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest {
	@Test
	public void doorsSignsLevelsGateAndTheWorldDoor() throws Exception {
		GameScreen game = Emu.start();
		Emu.newGame();
		assertEquals(0, game.levelNumber);
		assertTrue("arrival message", game.messageTime > 0);
		Emu.hold(Emu.RIGHT, "the tooltip of level 1's door", () -> (Boolean) Emu.get(game, "atTrigger") && (Short) Emu.get(game, "triggerId") == 1);
		Emu.hold(Emu.RIGHT, "the sign's text box", () -> (Short) Emu.get(game, "triggerFlags") == 16);
		int gate = 0;
		assertEquals(6, game.mechanisms[gate][3]);
		assertEquals("gate closed", 0, game.mechanisms[gate][6]);

		Emu.playLevel(1);
		Emu.hold(Emu.RIGHT, "the goal's items", () -> game.itemsCollected >= game.itemGoal);
		Emu.exitLevel();
		Emu.waitFor("the results", () -> game.gamePhase == 6 && !game.loading);
		Emu.key(Emu.FIRE); // back to the map
		Emu.waitFor("the map", () -> game.gamePhase == 7 && game.levelNumber == 0 && !game.loading);
		// The 15 is the offset Emu.door uses to stand at a door, so the return is at level 1's
		// door.
		assertEquals("back at level 1's door", game.triggers[0][0] + 15, game.playerX >> 16);
		assertTrue("one level passed: gate open", game.mechanisms[gate][6] != 0);

		Emu.waitForPlay();
		// Placed 10 pixels above the open gate, the player drops through it.
		Emu.teleport(game.mechanisms[gate][0] + 15, game.mechanisms[gate][1] - 10);
		Emu.waitFor("the fall through the gate to the lower floor", () -> game.playerY >> 16 == game.platforms[2][1] && game.state == 0);
		assertEquals("the world door is the last entry", game.triggers.length - 1, Emu.trigger(8));
		Emu.door(8, 3);
		Emu.waitFor("world 3's map", () -> game.world == 3 && game.state != 9); // world is set before the map loads
		Emu.waitForPlay();
		assertEquals(0, game.levelNumber);
		assertEquals("arrived at its world door", game.triggers[Emu.trigger(8)][0] + 15, game.playerX >> 16);
	}
}
