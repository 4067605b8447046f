/*
 * Plays a level through held and pressed keys: walking right picks up items, UP jumps and lands
 * back on the floor, GAME_A and GAME_B make magic blocks on the left and right that the player
 * bounces onto, and FIRE carries and then throws a block. Positions are 16.16 fixed point, so each
 * is shifted right 16 to compare whole pixels.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
	@Test
	public void walkJumpMagicBlockCarryThrowAndItems() throws Exception {
		GameScreen game = Emu.start();
		Emu.newGame();
		Emu.playLevel(1);
		// platforms[0][1] is taken as the floor's y, and state 0 as standing.
		Emu.waitFor("standing on the floor", () -> game.state == 0 && game.playerY >> 16 == game.platforms[0][1]);
		int floor = game.playerY >> 16, x = game.playerX >> 16;
		// Holds RIGHT until the player is more than 40 pixels right of the start and has at least
		// two items.
		Emu.hold(Emu.RIGHT, "walking and picking up items", () -> game.playerX >> 16 > x + 40 && game.itemsCollected >= 2);
		Emu.waitFor("standing", () -> game.state == 0);
		Emu.press(Emu.UP);
		Emu.waitFor("the jump", () -> game.playerY >> 16 < floor - 20);
		Emu.release(Emu.UP);
		Emu.waitFor("the landing", () -> game.playerY >> 16 == floor && game.state == 0);

		// blockIndex changes when a new magic block appears, so the index before the key is kept
		// to detect the change.
		int first = game.blockIndex;
		Emu.hold(Emu.GAME_A, "a magic block", () -> game.blockIndex != first);
		int block = game.blockIndex;
		Emu.waitFor("the bounce onto the magic block on the left", () -> game.playerY >> 16 == GameScreen.magicBlocks[block][1] && game.state == 0);
		assertTrue(GameScreen.magicBlocks[block][0] < game.playerX >> 16);
		// Waits up to 30 s for the block's fourth value to reach zero or below.
		Emu.waitFor("the block to shrink and vanish", () -> GameScreen.magicBlocks[block][3] <= 0, 30000);
		Emu.waitFor("the fall back to the floor", () -> game.playerY >> 16 == floor && game.state == 0);

		// The second block must take the next index modulo 3, e.g. 2 is followed by 0.
		Emu.hold(Emu.GAME_B, "a magic block", () -> game.blockIndex == (block + 1) % 3);
		int right = game.blockIndex;
		assertTrue(GameScreen.magicBlocks[right][0] > game.playerX >> 16);
		Emu.waitFor("standing on it", () -> game.playerY >> 16 == GameScreen.magicBlocks[right][1] && game.state == 0);
		Emu.hold(Emu.FIRE, "a block carried", () -> game.carryState == 1);
		Emu.hold(Emu.FIRE, "the throw", () -> game.carryState == 0);
		Emu.waitFor("the thrown block's flight", () -> (Integer) Emu.get(game, "throwVelocityY") < 2496 && (Short) Emu.get(game, "throwState") == 0);
	}
}
