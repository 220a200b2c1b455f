/**
 * What the engine calls on the MIDlet it runs.
 */
public interface HandlerUIIFace {

	/**
	 * Called by Controller on every tick, just before onIdle.
	 */
	void initGame();

	void onIdle();
}
