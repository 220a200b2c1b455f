/**
 * The engine: a thread of its own that ticks the MIDlet until it is destroyed.
 */
public class Controller extends Thread {

	// milliseconds between ticks
	public static final int TICK = 50;

	public HandlerUIIFace handler;

	/**
	 * Starts the thread at once, so run may call the handler before the constructor returns.
	 */
	public Controller(HandlerUIIFace handler) {
		this.handler = handler;
		start();
	}

	/**
	 * Each tick runs initGame, then onIdle, then sleeps 50 ms; an interrupt during the sleep ends
	 * the loop.
	 */
	public void run() {
		while (true) {
			handler.initGame();
			handler.onIdle();
			try {
				Thread.sleep(TICK);
			} catch (InterruptedException e) {
				return;
			}
			// destroyApp clears isRunning, and another initGame would make the sessions again.
			if (!Browser.isRunning) {
				return;
			}
		}
	}
}
