import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipFile;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void seventeenStoryPagesThenWorldTwosMap() throws Exception {
		// The story's pictures, with gaps between them, come from a class folder ahead of the jar: its stream skips only what it has buffered.
		Path pack = Paths.get("target/test-classes/resource3.bin");
		// Copies the pack out of the built jar, so the jar must already be packaged when this test
		// runs.
		try (ZipFile jar = new ZipFile("target/GulosTale.jar")) {
			Files.copy(jar.getInputStream(jar.getEntry("resource3.bin")), pack, StandardCopyOption.REPLACE_EXISTING);
		}
		try {
			GameScreen game = Emu.start();
			Emu.choose(1);
			Emu.waitFor("the story", () -> game.gamePhase == 4 && !game.loading);
			assertEquals("the title picture", 282, game.sprites[13].getWidth());
			// This one extra FIRE comes before the 17 pages.
			Emu.key(Emu.FIRE); // skips the opening animation
			// menuCursor is the page, 0 to 16. The FIRE on the last page leads on to the map.
			for (int page = 0; page < 17; page++) {
				assertEquals(page, game.menuCursor);
				Emu.key(Emu.FIRE);
			}
			Emu.waitFor("the map", () -> game.gamePhase == 7 && !game.loading);
			assertEquals(2, game.world);
			assertEquals(0, game.levelNumber);
		} finally {
			// Deleted in finally so that later tests read the pack from the jar again.
			Files.delete(pack);
		}
	}
}
