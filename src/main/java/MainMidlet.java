/*
 * Forwards MIDlet start, pause and destroy callbacks to one GameCanvas, created in the constructor
 * before startApp runs.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

	public static  GameCanvas canvas;

	public MainMidlet() {
		this.canvas = new GameCanvas(this, Display.getDisplay(this));
	}

	public void startApp() {
		canvas.startGame();
	}

	public void pauseApp() {
		canvas.pauseGame();
	}

	public void destroyApp(boolean unconditional) {
		canvas.stopGame();
	}

	public void exitRequested() {
		// notifyDestroyed does not call destroyApp, so the game is stopped here first.
		destroyApp(false);
		notifyDestroyed();
	}
}
