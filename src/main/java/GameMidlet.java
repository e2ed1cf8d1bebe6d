/*
 * Ties the platform lifecycle to the single GameCanvas created in the constructor: startApp starts
 * or resumes it, pauseApp hides it before reporting the pause, and destroyApp clears the display
 * before reporting destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Game Midlet
 */
public class GameMidlet extends MIDlet {

	public static GameMidlet instance;
	public static GameCanvas gameCanvas;
	public static volatile boolean running = true;


	public GameMidlet() {
		instance = this;
		
		gameCanvas = new GameCanvas();		
	}

	public final void startApp() {
		
		// A null offscreen image is treated as the first launch, so start() runs; any later call
		// only resumes the canvas.
		if (gameCanvas.offscreenImage == null) {
			gameCanvas.start();
		} else {
			gameCanvas.showNotify();
		}
	}

	public final void pauseApp() {
		
		gameCanvas.hideNotify();
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		
		if (GameCanvas.exiting) {
			GameCanvas.openUrl();
		}
		
		if (Display.getDisplay(this) != null) {
			Display.getDisplay(this).setCurrent(null);
		}
		
		notifyDestroyed();
	}
}
