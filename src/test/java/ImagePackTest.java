import static org.junit.Assert.*;

import org.junit.Test;

/** The five image packs: every image found at its offset, whole, with the size the game draws it at. */
public class ImagePackTest {
	static final int[][] SIZES = { { 180, 240 }, { 180, 240 }, { 132, 30 }, { 176, 204 }, { 26, 9 }, { 8, 8 }, { 166, 10 }, { 16, 90 },
			{ 16, 55 }, { 176, 120 }, { 176, 120 }, { 176, 120 }, { 176, 120 }, { 282, 23 }, { 32, 32 }, { 8, 8 }, { 176, 120 },
			{ 176, 120 }, { 32, 32 }, { 176, 120 }, { 96, 24 }, { 512, 32 }, { 110, 12 }, { 110, 12 }, { 110, 12 }, { 120, 24 },
			{ 312, 24 }, { 40, 24 }, { 450, 30 }, { 92, 47 }, { 144, 36 }, { 192, 47 }, { 192, 25 }, { 192, 25 }, { 192, 25 },
			{ 192, 25 }, { 192, 25 }, { 192, 25 }, { 192, 25 }, { 216, 26 }, { 240, 24 }, { 72, 25 }, { 24, 24 }, { 22, 18 },
			{ 30, 24 }, { 39, 12 }, { 18, 15 }, { 150, 34 }, { 30, 30 }, { 120, 30 }, { 240, 30 }, { 180, 30 }, { 120, 30 },
			{ 30, 30 }, { 90, 30 }, { 60, 30 }, { 30, 30 }, { 30, 30 }, { 30, 30 }, { 30, 30 }, { 30, 30 }, { 48, 48 }, { 48, 48 },
			{ 30, 30 }, { 48, 48 }, { 48, 48 }, { 228, 48 }, { 24, 12 }, { 120, 60 }, { 336, 48 }, { 36, 26 }, { 8, 6 } };

	@Test
	public void allSeventyTwoImagesLoad() throws Exception {
		GameScreen game = Emu.start();
		GulosTale.paused = true; // the game loop stands still while this thread loads
		Thread.sleep(200);
		for (int i = 0; i < 72; i++)
			Emu.midlet.setAssetState(i, 1);
		Emu.midlet.setAssetState(0, 3);
		GulosTale.paused = false;
		for (int i = 0; i < 72; i++) {
			assertNotNull("image " + i, game.sprites[i]);
			assertEquals("width of " + i, SIZES[i][0], game.sprites[i].getWidth());
			assertEquals("height of " + i, SIZES[i][1], game.sprites[i].getHeight());
		}
	}
}
