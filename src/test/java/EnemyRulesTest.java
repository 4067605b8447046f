/*
 * Runs on one emulator started once for the class, and each test first loads its level with
 * Emu.enterLevel. Enemy rows in game.enemies are read by column: 2 is the type, 6 holds flag bits,
 * 8 and 9 the position, and 17 whether the enemy carries an item. The player is placed by
 * teleport, and the tests wait on those columns and on the static block and drop tables.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** How enemies die and hurt: stomping, bumping from below, thrown and trapping blocks, the star, shots, drops. */
public class EnemyRulesTest {
	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		game = Emu.start();
	}

	/**
	 * Bit 8 of column 6 marks a dying enemy. Bit 1, checked in the block test, is taken as gone
	 * once it clears.
	 */
	static boolean dying(int e) {
		return (game.enemies[e][6] & 8) != 0;
	}

	/**
	 * Returns the first enemy of the type, or -1. Type 5 is what the tests call a shooter.
	 */
	static int find(int type) {
		for (int e = 0; e < game.enemies.length; e++)
			if (game.enemies[e][2] == type)
				return e;
		return -1;
	}

	@Test
	public void stompingAWalkerKillsItAndBounces() throws Exception {
		Emu.enterLevel(1, 1);
		// Dropped 40 pixels above the walker, the player lands on it.
		Emu.teleport(game.enemies[0][8], game.enemies[0][9] - 40);
		Emu.waitFor("the stomp", () -> dying(0));
		// State 3 is read as the bounce, and health stays at the 5 a level starts with.
		assertEquals("bounced", 3, game.state);
		assertEquals("unhurt", 5, game.health);
	}

	@Test
	public void bumpingAWallFromBelowKillsWhatStandsOnItAndTheWallBounces() throws Exception {
		Emu.enterLevel(1, 1);
		Emu.waitFor("standing", () -> game.state == 0);
		// Stands on the floor, which is platform 0's top, under enemy 1. Holding up then jumps
		// into what it stands on, and bumpedMechanism reading 0 means mechanism 0 was hit.
		Emu.teleport(game.enemies[1][8], game.platforms[0][1]);
		Emu.hold(Emu.UP, "the wall to bounce", () -> (Integer) Emu.get(game, "bumpedMechanism") == 0);
		Emu.waitFor("the enemy on it to die", () -> dying(1));
	}

	@Test
	public void aMagicBlockTrapsAnEnemyThatDiesWhenTheBlockVanishes() throws Exception {
		Emu.enterLevel(1, 1);
		Emu.waitFor("standing", () -> game.state == 0);
		game.blockIndex = 1; // the next block is the third one (index 2): more blocks than the tutorial has enemies
		// Blocks sit on a 30-pixel grid with centres at 15, 45, 75 and so on. For example, a
		// walker at x = 50 gives round(35 / 30) = 1, a centre of 45, and a distance of 5, which is
		// within 6.
		Emu.waitFor("the walker where a block lines up", () -> {
			int w = game.enemies[0][8];
			return Math.abs(Math.round((w - 15) / 30f) * 30 + 15 - w) <= 6;
		});
		// For x = 50 the block's left edge is 30, so the player is placed at 18.
		int block = Math.round((game.enemies[0][8] - 15) / 30f) * 30;
		Emu.teleport(block - 12, game.platforms[0][1]);
		Emu.hold(Emu.GAME_B, "the block", () -> game.blockIndex == 2);
		// Column 5 holds the trapped enemy's index, 0 here, and -1 for none, as MechanismRulesTest
		// resets it. Column 3 counts down, and the block is gone at 0 or below.
		assertEquals("trapped", 0, GameScreen.magicBlocks[2][5]);
		Emu.waitFor("the block to vanish", () -> GameScreen.magicBlocks[2][3] <= 0);
		Emu.waitFor("the trapped walker gone", () -> (game.enemies[0][6] & 1) == 0);
		// Lets some frames run after the removal so that a late game over would show.
		Thread.sleep(300);
		assertTrue("the level plays on", game.gamePhase == 7 && game.health > 0);
	}

	@Test
	public void aShooterFiresAtThePlayerLevelWithItAndTheShotHurtsWithKnockBack() throws Exception {
		Emu.enterLevel(2, 2);
		int shooter = find(5);
		// Column 3 equal to 2 puts the shooter's front on the +x side, and the player is placed 45
		// pixels there at its height.
		int facing = game.enemies[shooter][3] == 2 ? 1 : -1;
		Emu.teleport(game.enemies[shooter][8] + facing * 45, game.enemies[shooter][9]);
		// Column 11 indexes the shooter's shot in game.shots, whose column 2 turns 1 once fired.
		Emu.waitFor("the shot", () -> game.shots[game.enemies[shooter][11]][2] == 1);
		Emu.waitFor("the hit", () -> game.health == 4);
		assertTrue(game.invincibleTime > 0);
		assertEquals("knocked back", 7, game.state);
	}

	@Test
	public void aThrownBlockKillsAnEnemy() throws Exception {
		Emu.enterLevel(2, 2);
		int shooter = find(5);
		int side = game.enemies[shooter][3] == 2 ? 1 : -1; // in front of it (its door is behind it)
		Emu.teleport(game.enemies[shooter][8] + side * 60, game.enemies[shooter][9]);
		Emu.hold(side > 0 ? Emu.LEFT : Emu.RIGHT, "facing it", () -> game.facing == (side > 0 ? 1 : 2));
		Emu.waitFor("standing", () -> game.state == 0);
		// The first hold lasts until a block is lifted, with carryState 1. The second lasts until
		// it is thrown and carryState is back to 0.
		Emu.hold(Emu.FIRE, "a block lifted", () -> game.carryState == 1);
		Emu.hold(Emu.FIRE, "the throw", () -> game.carryState == 0);
		Emu.waitFor("the hit", () -> dying(shooter));
	}

	@Test
	public void theStarMakesThePlayerKillByTouch() throws Exception {
		Emu.enterLevel(1, 1);
		// The star is the last pickup, of type 6.
		int star = game.pickups.length - 1;
		assertEquals(6, game.pickups[star][2]);
		Emu.teleport(game.pickups[star][0], game.pickups[star][1] + 15);
		Emu.waitFor("the star", () -> game.poweredUp);
		// The star sets invincibleTime above 10000. Enemy 1 is then touched from 20 pixels to its
		// left.
		assertTrue(game.invincibleTime > 10000);
		Emu.teleport(game.enemies[1][8] - 20, game.enemies[1][9]);
		Emu.waitFor("the touched enemy to die", () -> dying(1));
		assertEquals("unhurt", 5, game.health);
	}

	@Test
	public void killedEnemiesDropTheirItemsAndHearts() throws Exception {
		Emu.enterLevel(2, 1);
		for (int[] item : game.pickups)
			if (item[2] == 6)
				Emu.teleport(item[0], item[1] + 15);
		Emu.waitFor("the star", () -> game.poweredUp);
		assertEquals("enemy 0 holds an item", 1, game.enemies[0][17]);
		byte items = game.itemsCollected;
		Emu.teleport(game.enemies[0][8], game.enemies[0][9]);
		Emu.waitFor("the touch", () -> dying(0));
		// The item may land, giving column 3 the value 1, or be collected at once, so either
		// result ends the wait.
		Emu.waitFor("the dropped item", () -> GameScreen.droppedItems[0][3] == 1 || game.itemsCollected > items);
		Emu.teleport(GameScreen.droppedItems[0][0], GameScreen.droppedItems[0][1] + 12);
		Emu.waitFor("the item picked up", () -> game.itemsCollected > items);

		// hurt: an enemy that holds no item drops a heart when health is below the frame time's rest of 7 (66 % 7 = 3)
		game.health = 1;
		// Finds the first enemy after 0 that carries no item.
		int e = 1;
		while (game.enemies[e][17] == 1)
			e++;
		int enemy = e;
		// betweenFrames holds the canvas lock, so no frame can overwrite frameTime before
		// dropFromEnemy reads it. The returned index picks out the heart.
		int heart = Emu.betweenFrames(() -> {
			game.frameTime = 66;
			Emu.call(game, "dropFromEnemy", enemy);
			return (int) game.droppedHeartIndex;
		});
		int[] h = GameScreen.droppedHearts[heart];
		assertTrue("a heart dropped", h[2] > 0);
		// Stands inside the heart's area so that it is picked up.
		Emu.teleport(h[0] + 5, h[1] + 10);
		Emu.waitFor("the heart picked up", () -> game.health > 1);
	}
}
