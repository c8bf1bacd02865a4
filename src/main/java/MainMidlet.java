import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

	public static  b canvas;

	public MainMidlet() {
		// Display.getDisplay needs this MIDlet instance, so the canvas is built in the
		// constructor.
		this.canvas = new b(this, Display.getDisplay(this));
	}

	public void startApp() {
		canvas.a_18();
	}

	public void pauseApp() {
		canvas.b_8();
	}

	public void destroyApp(boolean flag) {
		canvas.c_6();
	}

	public void exitRequested() {
		// The MIDlet must release its own resources before notifyDestroyed, because the platform
		// does not call destroyApp after that.
		destroyApp(false);
		notifyDestroyed();
	}
}
