import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class AboutTest {
	@Test
	public void twoPagesTheSecondWithTheJarsVersion() throws Exception {
		// a version the text file does not hold, so the one on page 2 can only come from the MIDlet
		Path jad = Paths.get("target/about.jad");
		// Read and written as ISO-8859-1 so every byte maps to one char and back, leaving the copy
		// identical apart from the version.
		Files.write(jad, new String(Files.readAllBytes(Paths.get("target/GulosTale.jad")), "ISO-8859-1").replace("1.1.3", "2.0.7").getBytes("ISO-8859-1"));
		GameScreen game = Emu.start(jad.toString());
		Emu.choose(6);
		assertEquals(6, game.menuPhase);
		assertEquals(0, game.menuCursor);
		Emu.key(Emu.FIRE);
		assertEquals(1, game.menuCursor);
		assertEquals("Version 2.0.7", game.textRenderer.getString(230));
		Emu.key(Emu.FIRE);
		assertEquals(0, game.menuPhase);
		assertEquals(6, game.menuCursor);
	}
}
