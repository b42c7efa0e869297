/*
 * Plays stages from a stage save and checks moving, running, jumping, fighting, the HUD bar and
 * how a stage ends. Keys act on the running game thread, so most checks wait rather than assert at
 * once. meetEnemy is the shared start of the fight tests.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** Playing a stage: moving, fighting and the level events. */
public class PlayTest extends Harness {

	static Sprite player() { return game.actors[0]; }

	/** Walks right to the column event, ends its dialog, then waits for the first enemy to come into reach. */
	static Sprite meetEnemy() throws Exception {
		playStage(2, 60);
		game.keyPressed(RIGHT);
		waitFor(() -> screen() == DIALOG, 5000);
		game.keyReleased(RIGHT);
		endDialogs();
		Sprite e = game.actors[1];
		// Within 28 px across and 2 px of height, the enemy is in attack reach.
		waitFor(() -> Math.abs(e.posX - player().posX) <= 28 && Math.abs(e.posY - player().posY) <= 2, 5000);
		return e;
	}

	@Test
	public void walkingScrollsTheMapUpToThePortraitDialog() throws Exception {
		playStage(2, 60);
		// the map position follows the player down to the lowest walking line and back up
		for (int i = 0; i < 5; i++) press(DOWN);
		// Five Downs reach posY 96 with anchorY equal to it; four Ups bring the player back up
		// with anchorY following.
		assertEquals(96, player().posY);
		assertEquals(96, player().anchorY);
		for (int i = 0; i < 4; i++) press(UP);
		assertEquals(player().posY, player().anchorY);
		game.keyPressed(RIGHT);
		waitFor(() -> game.scrollX > 0, 3000);
		// The player stands at x 64 once the map has begun to scroll.
		assertEquals(64, player().posX);
		waitFor(() -> screen() == DIALOG, 3000);
		game.keyReleased(RIGHT);
		assertTrue(player().anchorX >= 112);
		assertEquals((byte) 1, get(game, "dialogFace"));
		assertNotNull(get(game, "dialogPortrait"));
		assertEquals("前面就是他们的据点，冲进去！", get(game, "dialogText"));
		endDialogs();
	}

	@Test
	public void doubleTapRuns() throws Exception {
		playStage(2, 60);
		// A tap then a press of Right gives state 5, kept while the key stays down. After five
		// frames, a single press gives state 1.
		press(RIGHT);
		game.keyPressed(RIGHT);
		assertEquals(5, player().state);
		frames(3);
		assertEquals(5, player().state);
		game.keyReleased(RIGHT);
		frames(5);
		game.keyPressed(RIGHT);
		frames(3);
		assertEquals(1, player().state);
		game.keyReleased(RIGHT);
	}

	@Test
	public void jumpLandsAtTheSameHeight() throws Exception {
		playStage(2, 60);
		short y = player().posY, x = player().anchorX;
		int[] top = {y};
		// Key 3 jumps right: the player rises at least 27 px and lands at the same height 36 px
		// on. Key 1 jumps back to the start.
		press(KEY_NUM3);
		waitFor(() -> { top[0] = Math.min(top[0], player().posY); return player().state != 6 && top[0] < y; }, 3000);
		assertEquals(y, player().posY);
		assertTrue(top[0] <= y - 27);
		assertEquals(x + 36, player().anchorX);
		press(KEY_NUM1);
		waitFor(() -> player().state != 6 && player().anchorX == x, 3000);
		assertEquals(y, player().posY);
	}

	@Test
	public void fireHitsEnemyInReachUntilItDiesAndEnemyHurtsPlayer() throws Exception {
		Sprite e = meetEnemy();
		// the other enemy outlives the fight, so the stage cannot end before the player is hurt
		game.actors[2].health = 127;
		// Fire is repeated until the enemy's health falls below 4, then until it is disabled in
		// state 4.
		waitFor(() -> { press(FIRE); frames(3); return e.health < 4; }, 15000);
		waitFor(() -> { press(FIRE); frames(3); return e.disabled; }, 15000);
		assertEquals(4, e.state);
		waitFor(() -> player().health < 60, 15000);
		Image img = Image.createImage(128, 110);
		call("drawHud", new Class<?>[] {Graphics.class}, img.getGraphics());
		int[] px = pixels(img);
		// Row 18 of the HUD: red at x 40, green at x 40 + health, such as x 95 for health 55.
		assertEquals(0xffff0000, px[18 * 128 + 40]);
		assertEquals(0xff44df26, px[18 * 128 + 40 + player().health]);
	}

	@Test
	public void specialAttackCostsHealth() throws Exception {
		Sprite e = meetEnemy();
		int before = player().health;
		waitFor(() -> { press(KEY_NUM9); frames(3); return e.disabled; }, 15000);
		// the blow took 10 from the enemy, and 10 from the player
		assertTrue(e.health <= 4 - 10);
		assertTrue(player().health <= before - 10);
	}

	@Test
	public void killingEveryEnemySavesAndLoadsTheNextStage() throws Exception {
		playStage(2, 60);
		player().health = 50;
		// Zeroing every enemy ends the stage: the save becomes the next stage with the player's 50
		// health, and stage 3's intro follows.
		for (int j = 1; j < game.actors.length; j++) game.actors[j].health = 0;
		waitFor(() -> GameCanvas.stage == 3 && screen() == DIALOG, 10000);
		assertArrayEquals(new byte[] {3, 50}, firstRecord());
		assertEquals(50, player().health);
		assertTrue(((String) get(game, "dialogText")).startsWith("第四关"));
	}

	@Test
	public void playersDeathShowsGameOverThenTitle() throws Exception {
		playStage(2, 60);
		player().health = 0;
		waitFor(() -> screen() == DIALOG, 3000);
		assertEquals("你倒下了，任务失败。", get(game, "dialogText"));
		endDialogsTo(TITLE);
		// After death the save still holds stage 2 with 60 health.
		assertArrayEquals(new byte[] {2, 60}, firstRecord());
	}

	@Test
	public void lastStageEndsAtTitleWithFinishedSave() throws Exception {
		playStage(7, 60);
		for (int j = 1; j < game.actors.length; j++) game.actors[j].health = 0;
		waitFor(() -> screen() == DIALOG, 3000);
		assertEquals("国宝终于夺回来了，任务完成！", get(game, "dialogText"));
		endDialogsTo(TITLE);
		// Clearing stage 7 writes stage byte 8, the finished save that Continue asks about.
		assertArrayEquals(new byte[] {8, 60}, firstRecord());
	}

	/**
	 * Like Harness.endDialogs, but ends on a given screen, such as the title after a lost or
	 * finished game.
	 */
	static void endDialogsTo(int to) throws Exception {
		waitFor(() -> { if (screen() == DIALOG) press(FIRE); frames(2); return screen() == to; }, 10000);
	}
}
