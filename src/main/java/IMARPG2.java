import javax.microedition.midlet.MIDlet;

public class IMARPG2 extends MIDlet implements UiLayout {
	static IMARPG2 app;

	static GameCanvas canvas;

	// Constructors ------------------------------------------------------------

	public IMARPG2() {
		// Static handles give other classes the single running instance and its canvas.
		app = this;
		canvas = new GameCanvas();
	}

	// Functions ---------------------------------------------------------------

	@Override
	public final void i() {
		// The canvas is handed over before its thread starts running it.
		com.a.a.a.e.a(this).a(canvas);
        new Thread(canvas).start();
	}

	@Override
	public final void j() {
		GameCanvas.paused = true;
		MIDlet.aE();
    }

	@Override
	public final void k() {
		aD();
	}
}
