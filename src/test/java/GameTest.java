/*
 * Drives the one game that Harness boots once, from the title through new game, Continue, sound,
 * the pause menu and hiding. Each test first returns to the title, or writes the BJATTACK save
 * whose two bytes playStage fills with a stage and a health. It then checks screens, cursors and
 * private fields read by reflection. Tests run in name order, so a_ runs before any test here
 * writes a save, and each later test finds the game where the one before left it.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** New game, Continue, sound, the pause menu and hiding, from the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Harness {

	@Test
	public void a_newGameWithoutSaveLoadsStage0() throws Exception {
		title();
		press(FIRE);
		// With no save, Fire on New game goes straight to the loading screen, asking nothing, and
		// the intro dialog may take up to 10 s.
		assertEquals(LOADING, screen());
		waitFor(() -> screen() == DIALOG, 10000);
		assertEquals(0, GameCanvas.stage);
		assertEquals((byte) 1, get(game, "bannerId"));
		assertTrue(((String) get(game, "dialogText")).startsWith("第一关"));
		endDialogs();
		assertEquals(7, game.actors.length);
		int[] px = shot();
		// shot is 128 pixels wide, so the player's screen point sits at index posY * 128 + posX.
		assertEquals(0xff2850dc, px[game.actors[0].posY * 128 + game.actors[0].posX]);  // player
		assertEquals(0xff4e804e, px[5]);                            // wall tile of stage 0
	}

	@Test
	public void newGameWithSaveAsksBeforeDeletingIt() throws Exception {
		title();
		writeSave(new byte[] {3, 40});
		press(FIRE);
		assertEquals(CONFIRM, screen());
		// The question opens on its first item. The right soft key backs out and keeps the save,
		// while Fire then the left soft key delete it and load stage 0.
		assertEquals(0, cursor());
		press(SOFT2);
		assertEquals(TITLE, screen());
		assertTrue(saved());
		press(FIRE);
		press(SOFT1);
		assertFalse(saved());
		waitFor(() -> screen() == DIALOG, 10000);
		assertEquals(0, GameCanvas.stage);
	}

	@Test
	public void continueLoadsStageSaveWithHealthCarriedIntoSomeStages() throws Exception {
		playStage(3, 33);
		assertEquals(3, GameCanvas.stage);
		// Stage 3 starts with the saved 33 health, but stage 2 starts at 60 whatever the save
		// holds.
		assertEquals(33, game.actors[0].health);
		assertEquals(4, game.actors[3].spriteType);
		playStage(2, 33);
		assertEquals(2, GameCanvas.stage);
		assertEquals(60, game.actors[0].health);
	}

	@Test
	public void continueFinishedGameAsksThenStartsAgain() throws Exception {
		writeSave(new byte[] {8, 60});
		choose(1);
		// the loading task sets its flag just after it shows the question, and the game thread may take
		// it into loadDone at once; a key taken before either would race it
		waitFor(() -> screen() == CONFIRM && (GcTask.loaded || (Boolean) get(game, "loadDone")), 10000);
		// whichever it was, the next load starts clean
		set(game, "loadDone", true);
		// Here the question opens on its second item, and the left soft key deletes the finished
		// save and loads stage 0 afresh with its seven actors.
		assertEquals(1, cursor());
		press(SOFT1);
		assertFalse(saved());
		waitFor(() -> screen() == DIALOG, 10000);
		assertEquals(0, GameCanvas.stage);
		assertEquals(7, game.actors.length);
	}

	/** A pause-menu save, continued after a restart, restores the game and draws the map as a full redraw would. */
	@Test
	public void pauseMenuSaveRestoresGameAndMapAfterRestart() throws Exception {
		playStage(2, 60);
		// Walks into the stage's dialog, then runs with a tap and a press of Right. The loop stops
		// mid-column, so the saved scroll is not a multiple of 16.
		hold(RIGHT, 30);
		endDialogs();
		press(RIGHT);
		hold(RIGHT, 2);
		while (game.scrollX % 16 == 0) hold(RIGHT, 1);
		frames(3);
		press(SOFT2);
		assertEquals(OPTION, screen());
		press(DOWN);
		short scroll = game.scrollX;
		String actors = describe(game.actors);
		char[] text = (char[]) get(game, "textChars");
		boolean[] done = ((boolean[]) get(game, "eventDone")).clone();
		press(FIRE);
		assertEquals(GAME, screen());
		assertEquals(4 + done.length + 2, records());

		title();
		// a restarted program has neither map image nor buffer
		set(game, "mapImage", null);
		set(game, "mapBuffer", null);
		press(RIGHT);
		press(FIRE);
		// Waiting for mapBuffer as well makes sure the reload has rebuilt what was cleared above.
		waitFor(() -> screen() == GAME && get(game, "mapBuffer") != null, 10000);
		assertEquals(2, GameCanvas.stage);
		assertEquals(scroll, game.scrollX);
		assertEquals(actors, describe(game.actors));
		assertArrayEquals(text, (char[]) get(game, "textChars"));
		assertTrue(Arrays.equals(done, (boolean[]) get(game, "eventDone")));
		assertMapAsFullRedraw();
		hold(RIGHT, 3);
		assertMapAsFullRedraw();
		press(RIGHT);
		hold(RIGHT, 3);
		assertMapAsFullRedraw();
		hold(LEFT, 20);
		assertMapAsFullRedraw();
		press(LEFT);
		hold(LEFT, 5);
		assertMapAsFullRedraw();
	}

	static String describe(Sprite[] actors) {
		StringBuilder b = new StringBuilder();
		for (Sprite s : actors)
			b.append(Arrays.asList(s.posX, s.posY, s.anchorX, s.anchorY, s.spriteType, s.health, s.facing, s.disabled));
		return b.toString();
	}

	/**
	 * Retried for up to 3 s: the scroll is read, two frames pass, and a fresh full draw must equal
	 * mapImage with scrollX unchanged meanwhile, so no comparison is taken mid-scroll.
	 */
	static void assertMapAsFullRedraw() throws Exception {
		waitFor(() -> {
			short scroll = game.scrollX;
			frames(2);
			Image full = Image.createImage(128, 110);
			call("drawMap", new Class<?>[] {Graphics.class}, full.getGraphics());
			return scroll == game.scrollX && Arrays.equals(pixels(full), pixels((Image) get(game, "mapImage")));
		}, 3000);
	}

	@Test
	public void soundOnAsksForTheMusicInTheGame() throws Exception {
		// Cursor 1 on the sound screen is off, so Left turns music on before Fire goes back.
		choose(2);
		if (cursor() == 1) press(LEFT);
		press(FIRE);
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			playStage(1, 60);
		} finally {
			System.setErr(old);
		}
		// with no audio device here, Manager fails to open the MIDI player of bg.mid
		Player music = (Player) get(game, "music");
		assertTrue(music != null || err.toString().contains("Manager.createPlayer"));
		game.hideNotify();
		assertTrue(music == null || music.getState() != Player.STARTED);
		// The first right soft key ends the pause that hideNotify began, and the second opens the
		// pause menu. Two Downs reach its third item, which turns sound off and drops the player.
		press(SOFT2);
		press(SOFT2);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertFalse((Boolean) get(game, "soundOn"));
		assertNull(get(game, "music"));
	}

	@Test
	public void pauseMenuContinuesSavesAndGoesBack() throws Exception {
		playStage(1, 60);
		press(SOFT2);
		assertEquals(OPTION, screen());
		press(FIRE);
		assertEquals(GAME, screen());
		press(SOFT2);
		press(DOWN);
		press(FIRE);
		assertEquals(GAME, screen());
		assertTrue(records() > 4);
		press(SOFT2);
		press(UP);
		press(FIRE);
		assertEquals(TITLE, screen());
	}

	@Test
	public void hidingPausesUntilRightSoftKey() throws Exception {
		playStage(1, 60);
		game.hideNotify();
		// While paused, paint shows black and Right moves neither the scroll nor the player from x
		// 16.
		assertTrue((Boolean) get(game, "paused"));
		Image img = Image.createImage(128, 110);
		game.paint(img.getGraphics());
		assertEquals(0xff000000, pixels(img)[5]);
		game.keyPressed(RIGHT);
		frames(3);
		game.keyReleased(RIGHT);
		assertEquals(0, game.scrollX);
		assertEquals(16, game.actors[0].posX);
		press(SOFT2);
		assertFalse((Boolean) get(game, "paused"));
	}
}
