import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tutorial's pieces: spikes, the lift and the sideways platform, the switch and its gate, the loose block, blocks and platforms touched at once. */
public class MechanismRulesTest {
	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		game = Emu.start();
	}

	@Test
	public void spikesHurtWithKnockBack() throws Exception {
		Emu.enterLevel(1, 1);
		int[] spikes = game.triggers[Emu.trigger(1)];
		Emu.teleport(spikes[0] + 15, spikes[1] + 30);
		// The spikes are trigger flags 1; one hit costs one health.
		Emu.waitFor("the hurt", () -> game.health == 4);
		assertEquals(7, game.state);
		// Within the blink after a hurt, standing on the spikes hurts no more.
		Thread.sleep(500);
		assertEquals("no second hurt while blinking", 4, game.health);
	}

	@Test
	public void movingPlatformsCarryThePlayer() throws Exception {
		Emu.enterLevel(1, 1);
		// [7] is the moving part's offset, fixed point with 16 fraction bits: added to y for the
		// lift, to x for the sideways platform.
		int[] lift = game.mechanisms[1], side = game.mechanisms[2];
		assertEquals(1, lift[3]);
		Emu.teleport(lift[0] + 20, lift[1] + (lift[7] >> 16) - 5);
		int y = game.playerY >> 16;
		// The player has moved over 20 pixels and is still on the lift's top.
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
		int[] button = game.mechanisms[3];
		assertEquals(7, button[3]);
		// Mechanisms 4 to 6 make up the switch's gate.
		for (int i = 4; i <= 6; i++)
			assertEquals("gate shut", 0, game.mechanisms[i][6]);
		// Under the switch at floor height, so holding up jumps into it; [7] becomes 1 when it is
		// hit.
		Emu.teleport(button[0] + 15, game.platforms[0][1]);
		Emu.hold(Emu.UP, "the switch", () -> button[7] == 1);
		for (int i = 4; i <= 6; i++)
			assertTrue("gate open", game.mechanisms[i][6] != 0);
	}

	@Test
	public void aLooseBlockIsPickedUpByWalkingIntoIt() throws Exception {
		Emu.enterLevel(1, 1);
		int[] loose = game.mechanisms[7];
		assertEquals(5, loose[3]);
		Emu.teleport(loose[0] - 14, game.platforms[0][1]); // between the gate and the block
		Emu.hold(Emu.RIGHT, "the block lifted", () -> game.carryState == 1);
		assertTrue("gone from the floor", loose[6] != 0);
	}

	/** Puts a magic block holding a trapped enemy at a point. */
	static void trappedBlock(int block, int x, int y) {
		// Fields as the tests use them: [5] 0 holds a trapped enemy, [3] stays positive until the
		// block vanishes.
		GameScreen.magicBlocks[block] = new int[] { x, y, 0, 114688, 3, 0 };
	}

	@Test
	public void blocksAndPlatformsTouchedAtOnceAreAllResolved() throws Exception {
		Emu.enterLevel(1, 1);
		// Between frames, so the loop cannot move the player or blocks between the set-up and the
		// call.
		int landed = Emu.betweenFrames(() -> {
			// walking right on the floor into three blocks that hold trapped enemies: four hits in one frame
			Emu.teleport(300, game.platforms[0][1]);
			// Three pixels left of the new x, so this frame's move is rightward into the blocks.
			game.prevX = 297 << 16;
			game.velocityX = 100;
			for (int block = 0; block < 3; block++)
				trappedBlock(block, 300 + 5 * block, game.platforms[0][1] - 30);
			return (Integer) Emu.call(game, "collidePlatforms");
		});
		assertEquals("still on the floor", 1, landed);

		int x = Emu.betweenFrames(() -> {
			// block 2 beside the ledge's left side: the ledge, hit second, is resolved first, then the block is tested again
			int[] ledge = game.platforms[1];
			Emu.teleport(ledge[0] + 10, ledge[1] + 20);
			game.prevX = ledge[0] << 16;
			game.velocityX = 100;
			for (int block = 0; block < 2; block++)
				GameScreen.magicBlocks[block][3] = 0;
			trappedBlock(2, ledge[0] + 10, ledge[1] - 10);
			Emu.call(game, "collidePlatforms");
			// Emptied with [5] -1, so the trapped block does not carry into other tests.
			GameScreen.magicBlocks[2] = new int[] { 0, 0, 0, 0, 0, -1 };
			return game.playerX >> 16;
		});
		// The player is pushed out to 12 pixels left of the ledge's left edge.
		assertEquals("stopped at the ledge", game.platforms[1][0] - 12, x);
	}
}
