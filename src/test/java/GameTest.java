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
	 * Ticks until the screen in control has spent its fresh idle tick and no screen hands
	 * control on: keys reach a screen only on a tick where it acts on them.
	 */
	static void settle() {
		for (int i = 0; i < 12; i++) {
			TaskNode node = GameCanvas.activeNode(top());
			int mode = node == null ? 0 : node.mode;
			boolean fresh = node != null && node.fresh;
			tick(1);
			TaskNode now = GameCanvas.activeNode(top());
			if (!fresh && now == node && (now == null || now.mode == mode)) {
				return;
			}
		}
	}

	static void press(int key) {
		settle();
		IMARPG2.canvas.keyPressed(key);
		IMARPG2.canvas.keyReleased(key);
		tick(1);
		settle();
	}

	static void hold(int key, int ticks) {
		IMARPG2.canvas.keyPressed(key);
		tick(ticks);
		IMARPG2.canvas.keyReleased(key);
	}

	static Sprite member(int i) {
		return GameCanvas.actors[i];
	}

	/**
	 * Puts the leader just below a person of the field and presses 5 there.
	 */
	static void talkTo(int person) {
		Sprite sprite = GameCanvas.fieldSprites[person];
		GameCanvas.player.setPosition(sprite.posX, sprite.posY + 16);
		press('5');
	}

	/**
	 * Walks the leader down from the start until a slime touches him and the battle begins.
	 */
	static void encounter() {
		newGame();
		IMARPG2.canvas.keyPressed(DOWN);
		for (int i = 0; i < 300 && GameCanvas.scene.type == 1; i++) {
			tick(1);
		}
		IMARPG2.canvas.keyReleased(DOWN);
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
