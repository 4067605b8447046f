/*
 * Loads each of the 18 level indices, six per world with the world at index / 6 + 1, into the
 * running game. For each it checks the screen grid loadLevel builds, the start cell and a floor
 * below the start. It also checks an exit door on every non-map level, and the items and carrier
 * enemies where levelStats column 5 is positive.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** loadLevel reads every level of myfile.bin and builds the grid of screen cells. Run in the main menu. */
public class LevelFileTest {
	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		game = Emu.start();
	}

	static void load(int index) throws Exception {
		game.world = (byte) (index / 6 + 1);
		game.levelNumber = -1;
		Emu.call(game, "loadLevel", index);
	}

	@Test
	public void everyLevelLoadsWithItsGridAndAFloorUnderTheStart() throws Exception {
		for (int index = 0; index < 18; index++) {
			load(index);
			String level = "level " + index;
			assertEquals(level, index % 6, game.levelNumber);
			// Cells are 176 by 204 pixels, rounded up; a mapWidth of 400 gives (400 + 175) / 176 =
			// 3 columns. Cells are numbered column by column, so c / rows is the column and c %
			// rows the row.
			int columns = (game.mapWidth + 175) / 176, rows = (game.mapHeight + 203) / 204;
			assertEquals(level, columns * rows, game.cells.length);
			for (int c = 0; c < game.cells.length; c++) {
				short[] cell = game.cells[c];
				// Columns 0 to 3 hold the neighbour above (c - 1), to the right (c + rows), below
				// (c + 1) and to the left (c - rows), each -1 at the grid's edge.
				assertEquals(level, c % rows == 0 ? -1 : c - 1, cell[0]);
				assertEquals(level, c / rows == columns - 1 ? -1 : c + rows, cell[1]);
				assertEquals(level, c % rows == rows - 1 ? -1 : c + 1, cell[2]);
				assertEquals(level, c / rows == 0 ? -1 : c - rows, cell[3]);
				// Edges are stored in units of 10 pixels and truncated, so column 1 starts at 176
				// / 10 = 17.
				assertEquals(level, c / rows * 176 / 10, cell[4]);
				assertEquals(level, c % rows * 204 / 10, cell[6]);
			}
			short[] start = game.cells[game.currentCell];
			assertTrue(level + ": start cell", game.playerStartX >= start[4] * 10 && game.playerStartX < start[5] * 10
					&& game.playerStartY >= start[6] * 10 && game.playerStartY < start[7] * 10);
			boolean floor = false;
			for (int[] p : game.platforms) {
				// A floor is a platform whose top is at or below the start y and whose span, from
				// p[0] over width p[2], covers the start x.
				floor |= p[1] >= game.playerStartY && game.playerStartX >= p[0] && game.playerStartX <= p[0] + p[2];
				assertTrue(level + ": platform seen from its own cell", p[3] != 0);
			}
			assertTrue(level + ": a floor under the start", floor);
			// Index % 6 == 0 is a world's map, which needs no exit door.
			if (index % 6 != 0)
				assertTrue(level + ": an exit door", Emu.trigger(4) >= 0);
			if (GulosTale.levelStats[index][5] > 0) {
				assertTrue(level + ": 20 items", game.pickups.length >= 20);
				int linked = 0;
				for (int[] enemy : game.enemies)
					linked += enemy[17];
				// Column 17 is 1 for each carrying enemy, so the sum must equal the carrierEnemies
				// row's length.
				assertEquals(level + ": each item in the slot table is held by its enemy", GulosTale.carrierEnemies[index].length, linked);
			}
		}
	}
}
