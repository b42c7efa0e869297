/*
 * Checks the title menu and the screens it opens. Tests run in name order, so the story still
 * shows at a_ and the exit, which ends the MIDlet, runs last as z_.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Harness {

	@Test
	public void a_startShowsLogosThenStorySkippedToTitle() throws Exception {
		boot();
		assertEquals(STORY, screen());
		press(SOFT1);
		assertEquals(TITLE, screen());
	}

	@Test
	public void b_titleMenuWraps() throws Exception {
		title();
		// Six items: Left from the first wraps to the last, 5.
		press(LEFT);
		assertEquals(5, cursor());
		press(RIGHT);
		press(RIGHT);
		assertEquals(1, cursor());
		press(LEFT);
		assertEquals(0, cursor());
	}

	@Test
	public void c_soundSwitchesAndGoesBack() throws Exception {
		choose(2);
		assertEquals(SOUND, screen());
		// Sound opens on item 1, off. Left and Right set soundOn, and Fire or the right soft key
		// return to the title with the cursor kept on item 2.
		assertEquals(1, cursor());
		press(LEFT);
		assertTrue((Boolean) get(game, "soundOn"));
		press(RIGHT);
		assertFalse((Boolean) get(game, "soundOn"));
		press(FIRE);
		assertEquals(TITLE, screen());
		assertEquals(2, cursor());
		press(FIRE);
		press(SOFT2);
		assertEquals(TITLE, screen());
		assertEquals(2, cursor());
	}

	@Test
	public void d_helpTabsWrapAndGoBack() throws Exception {
		choose(3);
		assertEquals(HELP, screen());
		// Help has four tabs, 0 to 3, that wrap both ways.
		press(LEFT);
		assertEquals(3, cursor());
		press(RIGHT);
		assertEquals(0, cursor());
		press(RIGHT);
		assertEquals(1, cursor());
		press(SOFT2);
		assertEquals(TITLE, screen());
		assertEquals(3, cursor());
	}

	@Test
	public void e_creditsGoBack() throws Exception {
		choose(4);
		assertEquals(INFO, screen());
		// Fire does not leave the credits; only the right soft key does.
		press(FIRE);
		assertEquals(INFO, screen());
		press(SOFT2);
		assertEquals(TITLE, screen());
		assertEquals(4, cursor());
	}

	@Test
	public void z_exitDestroysTheMidlet() throws Exception {
		title();
		press(LEFT);
		press(FIRE);
		assertNull(get(game, "gameThread"));
		waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != Engine.midlet, 3000);
	}
}
