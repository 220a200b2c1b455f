/*
 * Runs the Browser MIDlet headless with in-memory record stores and checks its life: the started,
 * current session it owns, resuming after a pause, and that destroyApp stops the engine thread.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;

public class BrowserTest {

	@Test
	public void startsInItsHostAndStops() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Browser"});
		for (int i = 0; i < 100 && !Browser.isRunning; i++) {
			Thread.sleep(50);
		}
		assertTrue(Browser.isRunning);
		assertSame(Session.current(), Browser.session);
		assertTrue(Browser.session.ready);
		assertSame(Session.defaultSession, Browser.session.owner);

		Browser.instance.pauseApp();
		Browser.instance.startApp();
		// Four ticks let the engine loop run several times before the check.
		Thread.sleep(4 * Controller.TICK);
		assertFalse(Browser.instance.isPaused);

		Session made = Session.defaultSession;
		Browser.instance.destroyApp(true);
		Browser.engine.join(1000);
		assertFalse(Browser.engine.isAlive());
		assertFalse(Browser.isRunning);
		assertSame(made, Session.defaultSession);
	}
}
