/*
 * Serves as the MIDlet entry point: the constructor stores the instance and builds the canvas,
 * startApp shows that canvas and runs it on a new thread, and pauseApp raises GameCanvas.paused
 * before telling the platform it has paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IMARPG2 extends MIDlet implements UiLayout {
	static IMARPG2 app;

	static GameCanvas canvas;

	// Constructors ------------------------------------------------------------

	public IMARPG2() {
		app = this;
		canvas = new GameCanvas();
	}

	// Functions ---------------------------------------------------------------

	@Override
	public final void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
	}

	@Override
	public final void pauseApp() {
		GameCanvas.paused = true;
		notifyPaused();
    }

	@Override
	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
