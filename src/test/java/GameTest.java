import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in the headless emulator once per test class, then pauses its loop so
 * that each test ticks the game itself.
 */
public abstract class GameTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, BACK = -7;

	@BeforeClass
	public static void startMidlet() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "IMARPG2" });
		while (GameCanvas.scene == null) {
			Thread.sleep(10);
		}
		GameCanvas.paused = true;
		Thread.sleep(200);
	}

	static void tick(int n) {
		for (int i = 0; i < n; i++) {
			GameCanvas.tick();
		}
	}

	/**
	 * Presses and releases a key, then ticks twice: once to act, once for the fresh idle tick of
	 * whatever screen gets control next.
	 */
	static void press(int key) {
		IMARPG2.canvas.keyPressed(key);
		IMARPG2.canvas.keyReleased(key);
		tick(2);
	}

	static TaskNode top() {
		return GameCanvas.overlayCount > 0 ? GameCanvas.overlays[GameCanvas.overlayCount - 1] : GameCanvas.scene;
	}

	/**
	 * From wherever the game is: the title, the main menu, New game, and the field's banner.
	 */
	static void newGame() {
		GameCanvas.setScene(34);
		tick(1);
		press('5');
		press('5');
		tick(41);
	}
}
