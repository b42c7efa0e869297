public final class GcTask implements Runnable {

	public static GcTask instance;
	
	public static boolean collected = false;
	
	public static void launch() {
		instance = new GcTask();
		// Runs on a separate thread, so the caller continues while resources are freed and
		// collected.
		new Thread(instance).start();
	}
	
	public final void run() {
		// Free resources
		Engine.instance.release();
		
		// Mark as collected
		collected = true;
		
		// Run gc
		System.gc();
		
		// Raise the licence level for the reached stage
		if ((GameCanvas.stage == 2) && (Licence.level < 2)) Licence.setLevel(2);
		// Levels are only raised, never lowered.
		if ((GameCanvas.stage == 4) && (Licence.level < 3)) Licence.setLevel(3);
	}

}
