import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the real MIDlet once per test JVM in MicroEmulator's headless emulator, and drives it. */
public abstract class Harness {

	static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT1 = -6, SOFT2 = -7, KEY_NUM1 = 49, KEY_NUM3 = 51, KEY_NUM9 = 57;
	static final int STORY = 1, TITLE = 2, SOUND = 3, HELP = 4, INFO = 5, GAME = 6, DIALOG = 7, LOADING = 8, CONFIRM = 9, OPTION = 10;

	static GameCanvas game;

	/** Starts the emulator and waits for the story. */
	static synchronized void boot() throws Exception {
		if (game != null) return;
		System.setProperty("java.awt.headless", "true");
		new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Engine"})).start();
		waitFor(() -> Engine.game != null && screen() == STORY, 20000);
		game = Engine.game;
	}

	/** Boots, and goes back to the title from wherever the game is, cursor on the first item. */
	static void title() throws Exception {
		boot();
		waitFor(() -> {
			if ((Boolean) get(game, "paused")) press(SOFT2);
			switch (screen()) {
				case STORY: press(SOFT1); break;
				case CONFIRM: case SOUND: case HELP: case INFO: press(SOFT2); break;
				case DIALOG: press(FIRE); break;
				case GAME: if (!(Boolean) get(game, "eventRunning")) press(SOFT2); break;
				case OPTION: while (cursor() != 3) press(UP); press(FIRE); break;
			}
			frames(1);
			return screen() == TITLE;
		}, 15000);
		while (cursor() != 0) press(RIGHT);
	}

	static void press(int key) {
		game.keyPressed(key);
		game.keyReleased(key);
	}

	static void waitFor(Callable<Boolean> c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void frames(int n) throws InterruptedException {
		Thread.sleep(66L * n);
	}

	static int screen() throws Exception { return ((Number) get(null, "screen")).intValue(); }
	static int cursor() throws Exception { return ((Number) get(null, "cursor")).intValue(); }

	static Object get(Object o, String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Object o, String name, Object v) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}

	static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = GameCanvas.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(game, args);
	}

	/** Pages through the dialog on screen until the game screen is back. */
	static void endDialogs() throws Exception {
		waitFor(() -> { if (screen() == DIALOG) press(FIRE); frames(2); return screen() == GAME && !(Boolean) get(game, "eventRunning"); }, 10000);
	}

	/** From the title, Continue (1) or New game (0): waits for the stage and ends its intro. */
	static void play(int item) throws Exception {
		begin(item);
		endDialogs();
	}

	/** From the title, Continue (1) or New game (0): waits for the stage's intro dialog. */
	static void begin(int item) throws Exception {
		choose(item);
		waitFor(() -> screen() == DIALOG, 10000);
	}

	/** Goes to the title and takes one of its items. */
	static void choose(int item) throws Exception {
		title();
		while (cursor() != item) press(RIGHT);
		press(FIRE);
	}

	/** Continues a stage save of the given stage and health. */
	static void playStage(int stage, int health) throws Exception {
		writeSave(new byte[] {(byte) stage, (byte) health});
		play(1);
	}

	static void deleteSave() {
		try { RecordStore.deleteRecordStore("BJATTACK"); } catch (Exception e) { }
	}

	static void writeSave(byte[] record) throws Exception {
		boot();
		deleteSave();
		RecordStore rs = RecordStore.openRecordStore("BJATTACK", true);
		rs.addRecord(record, 0, record.length);
		rs.closeRecordStore();
	}

	static boolean saved() {
		String[] names = RecordStore.listRecordStores();
		return names != null && java.util.Arrays.asList(names).contains("BJATTACK");
	}

	static byte[] firstRecord() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("BJATTACK", false);
		byte[] r = rs.getRecord(1);
		rs.closeRecordStore();
		return r;
	}

	static int records() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("BJATTACK", false);
		int n = rs.getNumRecords();
		rs.closeRecordStore();
		return n;
	}

	/** Holds a key for some frames. */
	static void hold(int key, int n) throws Exception {
		game.keyPressed(key);
		frames(n);
		game.keyReleased(key);
	}

	/** What the game screen shows: drawGame into an image, tried again until a whole frame (HUD portrait included) is drawn, as the UI thread draws too. */
	static int[] shot() throws Exception {
		Image img = Image.createImage(128, 110);
		int[][] px = new int[1][];
		waitFor(() -> {
			img.getGraphics().setColor(0x123456);
			img.getGraphics().fillRect(0, 0, 128, 110);
			call("drawGame", new Class<?>[] {javax.microedition.lcdui.Graphics.class}, img.getGraphics());
			px[0] = pixels(img);
			return px[0][6 * 128 + 6] == 0xffe6be96;
		}, 3000);
		return px[0];
	}

	static int[] pixels(Image img) {
		int[] px = new int[img.getWidth() * img.getHeight()];
		img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return px;
	}
}
