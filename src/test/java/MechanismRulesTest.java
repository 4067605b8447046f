import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tutorial's pieces: spikes, the lift and the sideways platform, the switch and its gate, the loose block. */
public class MechanismRulesTest {
	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		game = Emu.start();
	}

	@Test
	public void spikesHurtWithKnockBack() throws Exception {
		Emu.enterLevel(1, 1);
		int[] spikes = game.hazards[Emu.hazard(1)];
		Emu.teleport(spikes[0] + 15, spikes[1] + 30);
		Emu.waitFor("the hurt", () -> game.ammo == 4);
		assertEquals(7, game.state);
		Thread.sleep(500);
		assertEquals("no second hurt while blinking", 4, game.ammo);
	}

	@Test
	public void movingPlatformsCarryThePlayer() throws Exception {
		Emu.enterLevel(1, 1);
		int[] lift = game.hazards2[1], side = game.hazards2[2];
		assertEquals(1, lift[3]);
		Emu.teleport(lift[0] + 20, lift[1] + (lift[7] >> 16) - 5);
		int y = game.playerY >> 16;
		Emu.waitFor("the lift to carry the player", () -> Math.abs((game.playerY >> 16) - y) > 20 && game.playerY >> 16 == lift[1] + (lift[7] >> 16));
		assertEquals(2, side[3]);
		Emu.teleport(side[0] + (side[7] >> 16) + 20, side[1] - 5);
		Emu.waitFor("standing on it", () -> game.playerY >> 16 == side[1]);
		int x = game.playerX >> 16;
		Emu.waitFor("the platform to carry the player sideways", () -> Math.abs((game.playerX >> 16) - x) > 20 && game.playerY >> 16 == side[1]);
	}

	@Test
	public void theSwitchHitFromBelowOpensItsGate() throws Exception {
		Emu.enterLevel(1, 1);
		Emu.waitFor("standing", () -> game.state == 0);
		int[] button = game.hazards2[3];
		assertEquals(7, button[3]);
		for (int i = 4; i <= 6; i++)
			assertEquals("gate shut", 0, game.hazards2[i][6]);
		Emu.teleport(button[0] + 15, game.platforms[0][1]);
		Emu.hold(Emu.UP, "the switch", () -> button[7] == 1);
		for (int i = 4; i <= 6; i++)
			assertTrue("gate open", game.hazards2[i][6] != 0);
	}

	@Test
	public void aLooseBlockIsPickedUpByWalkingIntoIt() throws Exception {
		Emu.enterLevel(1, 1);
		int[] loose = game.hazards2[7];
		assertEquals(5, loose[3]);
		Emu.teleport(loose[0] - 14, game.platforms[0][1]); // between the gate and the block
		Emu.hold(Emu.RIGHT, "the block lifted", () -> game.ammo2 == 1);
		assertTrue("gone from the floor", loose[6] != 0);
	}
}
