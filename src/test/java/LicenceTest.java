import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

import static org.junit.Assert.*;

/** Registration by SMS in the first stage, and the levels raised by later stages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenceTest extends Harness {

	/** New game: walks right until the seventh actor comes into view and the page shows, on into the portrait dialog, then sends with a key. */
	static void register() throws Exception {
		play(0);
		game.keyPressed(RIGHT);
		waitFor(() -> Licence.checking && screen() == DIALOG, 5000);
		game.keyReleased(RIGHT);
		assertTrue(game.actors[6].onScreen);
		assertEquals(1, Licence.pageIndex);
		waitFor(() -> Licence.ready, 5000);
		game.keyPressed(FIRE);
		// the paint that takes the key ends the check before it sends: wait for what the sending leads to
		waitFor(() -> screen() == TITLE || Licence.level > 0, 3000);
		game.keyReleased(FIRE);
		assertTrue((Boolean) get(game, "paused"));
	}

	@Test
	public void a_unpaidRegistrationGoesBackToTitle() throws Exception {
		register();
		assertNull(Connection.sent);
		assertEquals(0, Licence.level);
		assertEquals(0, Licence.pageIndex);
		assertEquals(0, GameCanvas.stage);
		assertEquals(TITLE, screen());
	}

	@Test
	public void b_paidRegistrationIsKeptAfterRestart() throws Exception {
		Connection.on = true;
		try {
			register();
		} finally {
			Connection.on = false;
		}
		assertEquals("sms://11823 51153", Connection.sent);
		assertEquals(1, Licence.level);
		press(SOFT2);
		endDialogs();
		// a restarted program reads the level again
		Licence.level = 0;
		Licence.pageIndex = 0;
		Licence.init();
		assertEquals(1, Licence.level);
		assertEquals(1, Licence.pageIndex);
		frames(5);
		assertTrue(game.actors[6].onScreen);
		assertFalse(Licence.checking);
	}

	@Test
	public void c_laterStagesRaiseTheLevelNeverLower() throws Exception {
		playStage(2, 60);
		assertEquals(2, Licence.level);
		playStage(4, 60);
		assertEquals(3, Licence.level);
		playStage(2, 60);
		assertEquals(3, Licence.level);
	}
}
