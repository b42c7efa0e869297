import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on: level files, tile archives, dialog paging, reach and blocking, text wrapping. */
public class RulesTest extends Harness {

	// each stage's tile archive: its base colour and the archive tile that map tile 16 reads after the shifts
	static final int[][] ARCHIVES = {{60, 110, 60, 16}, {110, 90, 60, 13}, {70, 70, 110, 15}, {70, 70, 110, 15},
		{60, 100, 120, 3}, {110, 60, 60, 15}, {110, 60, 60, 15}, {110, 60, 60, 15}};

	@Test
	public void everyLevelLoadsItsLayersTilesAndTexts() throws Exception {
		for (int s = 0; s < 8; s++) {
			playStage(s, 60);
			assertEquals(s, GameCanvas.stage);
			byte[][] ground = game.groundMap;
			int row = s == 4 ? 0 : 8;
			assertEquals(s == 4 ? 1 : 3, ground[0][row]);
			assertEquals(s == 4 ? 2 : 4, ground[1][row]);
			assertEquals(2, ground[21][s == 4 ? 2 : 7]);
			assertEquals(16, game.topMap[3][s == 4 ? 0 : 6]);
			assertEquals(0, game.topMap[4][s == 4 ? 0 : 6]);
			assertEquals(s == 7 ? 4 : 3, ((short[]) get(game, "textOffsets")).length);
			assertEquals("你倒下了，任务失败。", call("getDialogLine", new Class<?>[] {int.class}, 2));
			int[] a = ARCHIVES[s];
			int tile = pixels(((Image[]) get(game, "tileImages"))[16])[0];
			int shade = 9 * a[3];
			assertEquals(0xff000000 | Math.min(255, a[0] + shade) << 16 | Math.min(255, a[1] + shade) << 8 | Math.min(255, a[2] + shade), tile);
		}
	}

	@Test
	public void dialogPagesByKeyAndShortLastPageEndsInOnePress() throws Exception {
		writeSave(new byte[] {2, 60});
		begin(1);
		String text = (String) get(game, "dialogText");
		assertEquals(24, text.length());
		press(FIRE);
		assertEquals(1, cursor());
		assertEquals(14, GameCanvas.tick);
		press(FIRE);
		assertEquals(2, cursor());
		assertTrue(GameCanvas.tick < 10);
		frames(3);
		assertEquals(DIALOG, screen());
		waitFor(() -> GameCanvas.tick >= 10, 3000);
		press(FIRE);
		assertEquals(4, cursor());
		waitFor(() -> screen() == GAME, 3000);
	}

	@Test
	public void scrollsBetweenPaintsDrawTheMapAsAFullRedraw() throws Exception {
		playStage(2, 60);
		hold(RIGHT, 20);
		frames(3);
		assertTrue(game.scrollX > 0);
		game.hideNotify();
		// a step right and a knockback left; then to 12 px past a column, and a 16 px shove with a
		// run step each way, so that the exposed strip reaches a third column
		int[][] moves = {{1, 4, 2, 2}, {1, (28 - game.scrollX % 16) % 16}, {1, 16, 1, 6}, {2, 16, 2, 6}};
		for (int[] m : moves) {
			for (int i = 0; i < m.length; i += 2) game.moveCamera(m[i], m[i + 1], false);
			call("renderMap", new Class<?>[0]);
			Image full = Image.createImage(128, 110);
			call("drawMap", new Class<?>[] {Graphics.class}, full.getGraphics());
			assertArrayEquals(pixels(full), pixels((Image) get(game, "mapImage")));
		}
		press(SOFT2);
	}

	@Test
	public void blockingAndAttackReach() throws Exception {
		playStage(2, 60);
		game.hideNotify();
		Sprite p = game.actors[0], e = game.actors[1];
		e.onScreen = true;
		e.anchorY = p.anchorY;
		e.anchorX = (short) (p.anchorX + 25);
		assertEquals(true, call("isBlocked", new Class<?>[] {Sprite.class, int.class}, p, 3));
		assertEquals(false, call("isBlocked", new Class<?>[] {Sprite.class, int.class}, p, 4));
		assertEquals(true, call("isBlocked", new Class<?>[] {Sprite.class, int.class}, e, 4));
		e.anchorX++;
		assertEquals(false, call("isBlocked", new Class<?>[] {Sprite.class, int.class}, p, 3));
		e.anchorX--;
		e.anchorY++;
		assertEquals(false, call("isBlocked", new Class<?>[] {Sprite.class, int.class}, p, 3));
		e.anchorY--;
		// above or below, the other actor blocks within 2 px, an enemy's step
		e.anchorY += 2;
		assertEquals(true, call("isBlocked", new Class<?>[] {Sprite.class, int.class}, p, 1));
		assertEquals(true, call("isBlocked", new Class<?>[] {Sprite.class, int.class}, e, 2));
		e.anchorY++;
		assertEquals(false, call("isBlocked", new Class<?>[] {Sprite.class, int.class}, p, 1));
		e.anchorY -= 3;
		e.state = 4;
		assertEquals(false, call("isBlocked", new Class<?>[] {Sprite.class, int.class}, p, 3));

		// the special attack always hits an enemy that faces the player within 28 px and 2 px of height
		p.facing = 0;
		e.facing = 1;
		p.state = 8;
		int[][] places = {{28, 2, 3}, {29, 0, 0}, {10, 3, 0}};
		for (int[] place : places) {
			e.state = 0;
			e.knockedBack = false;
			e.posX = (short) (p.posX + place[0]);
			e.posY = (short) (p.posY + place[1]);
			call("resolveAttacks", new Class<?>[0]);
			assertEquals(place[2], e.state);
		}
		// an attacking enemy in the same reach hurts the player
		p.state = 0;
		e.state = 2;
		e.posX = (short) (p.posX + 28);
		e.posY = (short) (p.posY - 2);
		call("resolveAttacks", new Class<?>[0]);
		assertEquals(7, p.state);
		press(SOFT2);
	}

	@Test
	public void mapEndShowsTheLastColumnAndEnemiesThereFightThePlayer() throws Exception {
		playStage(1, 60);
		game.hideNotify();
		Sprite p = game.actors[0], e = game.actors[1];
		for (int i = 0; i < 100; i++) game.moveCamera(1, 4, false);
		assertEquals((game.mapWidth - 8) * 16, game.scrollX);
		assertEquals(120, p.posX);
		assertTrue(Math.abs(p.anchorX - game.scrollX - p.posX) <= 4);
		// an enemy walking up from 40 px to the right stops where it is blocked, and attacks
		e.onScreen = true;
		e.state = 0;
		e.facing = 1;
		e.anchorY = p.anchorY;
		e.posY = p.posY;
		e.posX += p.anchorX + 40 - e.anchorX;
		e.anchorX = (short) (p.anchorX + 40);
		for (int i = 0; i < 12; i++) call("updateEnemy", new Class<?>[] {Sprite.class}, e);
		assertEquals(24, e.anchorX - p.anchorX);
		assertEquals(2, e.state);
		call("resolveAttacks", new Class<?>[0]);
		assertEquals(7, p.state);
		// and the player's special attack reaches it
		p.state = 8;
		p.facing = 0;
		p.knockedBack = e.knockedBack = false;
		e.state = 0;
		call("resolveAttacks", new Class<?>[0]);
		assertEquals(3, e.state);
		press(SOFT2);
	}

	@Test
	public void bossKnockedPastTheMapEndKeepsItsScreenPlace() throws Exception {
		playStage(1, 60);
		game.hideNotify();
		Sprite p = game.actors[0], boss = game.actors[3];
		// running steps of 6 px end the scroll 4 px past (mapWidth-8)*16
		for (int i = 0; i < 100; i++) game.moveCamera(1, 6, false);
		assertEquals((game.mapWidth - 8) * 16 + 4, game.scrollX);
		boss.onScreen = true;
		boss.facing = 1;
		boss.posY = p.posY;
		boss.posX = (short) (p.posX + 20);
		boss.anchorX = (short) (boss.posX + game.scrollX);
		p.state = 8;
		p.facing = 0;
		call("resolveAttacks", new Class<?>[0]);
		assertEquals(3, boss.state);
		// the special's knockback, when the hit ends, is held at the map end
		boss.frame = 100;
		boss.advance();
		assertEquals((game.mapWidth + 2) * 16 - 1, boss.anchorX);
		assertEquals(boss.anchorX - game.scrollX, boss.posX);
		// and so is the combo finisher's, when the boss's animation ends
		p.state = 10;
		p.frame = 0;
		boss.frame = 100;
		call("drawActors", new Class<?>[] {Graphics.class}, Image.createImage(128, 110).getGraphics());
		assertEquals(6, boss.state);
		assertEquals(boss.anchorX - game.scrollX, boss.posX);
		press(SOFT2);
	}

	@Test
	public void wrapTextCutsByPixelWidth() throws Exception {
		boot();
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		String text = Licence.pages[0];
		String[] lines = Licence.wrapText(text, font, 112);
		assertTrue(lines.length > 1);
		assertEquals(text, String.join("", lines));
		for (int j = 0; j < lines.length; j++) {
			assertTrue(font.stringWidth(lines[j]) <= 112);
			if (j < lines.length - 1) assertTrue(font.stringWidth(lines[j] + lines[j + 1].charAt(0)) > 112);
		}
		assertArrayEquals(new String[] {"北京"}, Licence.wrapText("北京", font, 112));
	}
}
