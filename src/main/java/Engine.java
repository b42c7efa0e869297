import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Engine extends MIDlet {
	
	/**
	 * The running MIDlet
	 */
	public static Engine midlet;
	
	/**
	 * The game screen
	 */
	public static GameCanvas game;
	
	
	/**
	 * Constructor
	 */
	public Engine() {
		midlet = this;
	}
	
	protected final void startApp() {
		// A start after pauseApp only restarts the game thread.
		if (game != null) {
			game.startThread();
			return;
		}
		game = new GameCanvas();
		Display.getDisplay(this).setCurrent(game);
		game.startThread();
		game.runSplash();
	}
	
	protected final void pauseApp() {
		game.stopThread();
	}
	
	protected final void destroyApp(boolean unconditional) {
		game.stopThread();
		notifyDestroyed();
	}
	
	/**
	 * Run by GcTask while the loading screen shows: loads the saved stage, or stage 0
	 */
	public final void loadGame() {
		game.loadGame();
	}

}
