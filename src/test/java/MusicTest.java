/*
 * Checks which music players each screen loads and which track it asks for. The main menu loads
 * players 16, 17, 18 and 21 and asks for 21. Switching sound off from menu entry 3 leaves the
 * request at -1, and switching it back on asks for 21 again. The story loads only player 12 and
 * asks for it. The static game field is shared with loaded() and set at the start of the test.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class MusicTest {
	static GameScreen game;

	static Object track() throws Exception {
		// currentTrack is read from the class, not from an instance; -1 means no track has been
		// asked for.
		return Emu.get(GameScreen.class, "currentTrack");
	}

	/** The tracks the current screen has loaded into players. */
	static String loaded() throws Exception {
		// Builds the indices of the non-null players joined by spaces, e.g. "16 17 18 21". trim
		// drops the trailing space, and the result is empty when nothing is loaded.
		Object[] players = (Object[]) Emu.get(game, "musicPlayers");
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < players.length; i++)
			if (players[i] != null)
				s.append(i).append(' ');
		return s.toString().trim();
	}

	@Test
	public void eachScreenLoadsAndAsksForItsTracksWhenSoundIsOn() throws Exception {
		game = Emu.start();
		assertEquals("16 17 18 21", loaded());
		assertEquals("main menu tune", 21, track());
		Emu.choose(3);
		assertEquals("sound off: nothing asked", -1, track());
		// Checking again after 300 ms shows that no request arrives late while sound is off.
		Thread.sleep(300);
		assertEquals(-1, track());
		Emu.key(Emu.FIRE);
		Emu.waitFor("the menu tune again", () -> Integer.valueOf(21).equals(track()));
		Emu.key(Emu.UP);
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		Emu.waitFor("the story", () -> game.gamePhase == 4 && !game.loading);
		assertEquals("12", loaded());
		Emu.waitFor("the story tune", () -> Integer.valueOf(12).equals(track()));
	}
}
