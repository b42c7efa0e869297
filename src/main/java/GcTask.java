public final class GcTask implements Runnable {

	public static GcTask instance;
	
	public static boolean loaded = false;
	
	public static void launch() {
		instance = new GcTask();
		// Runs on a separate thread, so the caller continues while the level loads.
		new Thread(instance).start();
	}
	
	public final void run() {
		// Load the saved stage, or stage 0
		Engine.midlet.loadGame();
		
		// Mark as loaded
		loaded = true;
		
		// Run gc
		System.gc();
		
		// Raise the licence level for the reached stage
		if ((GameCanvas.stage == 2) && (Licence.level < 2)) Licence.setLevel(2);
		// Levels are only raised, never lowered.
		if ((GameCanvas.stage == 4) && (Licence.level < 3)) Licence.setLevel(3);
	}

}
