/*
 * Sets up and runs the application as the platform's entry point. startApp creates the Controller
 * once, and initGame runs only the first start, building the default Session and the start
 * Session.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet implements HandlerUIIFace {

	public static boolean isRunning;
	public boolean isPaused;
	public static Controller engine;
	public static Session session;
	public static Display display;
	public static boolean isStopped;
	public static Browser instance;
	
	public void pauseApp() {
		isPaused = true;
	}

	public void startApp() {
		if (engine == null) {
			engine = new Controller(this);
		}
	}
	
	public void initGame() {
		instance = this;
	    display = Display.getDisplay(this);
	    
	    // A resume after pauseApp only clears the pause flag, and a second call while running does
	    // nothing, so the sessions are built once.
	    if (isPaused) {
	    	isPaused = false;
	    	return;
	    } else if (isRunning) {
	    	return;
	    }
	    
	    isRunning = true;

	    Session.defaultSession = new Session(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	    
		session = new Session(Session.startId, 0, 0, 0);
		session.start();
	}

	public void destroyApp(boolean unconditional) {
		isRunning = false;
	}

	public void onIdle() {
	}
}
