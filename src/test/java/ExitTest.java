/*
 * Opens the main menu's second entry and checks that BACK closes the type 13 prompt with the
 * MIDlet still current. It then confirms with SOFT_LEFT and expects the MIDlet to stop being
 * current.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTest {
	@Test
	public void exitAsksAndEndsOnlyOnOk() {
		GameCanvas.setScene(32);
		tick(1);
		press(DOWN);
		press('5');
		assertEquals(13, GameCanvas.scene.children[0].type);
		press(BACK);
		tick(1);
		assertEquals(0, GameCanvas.scene.childCount);
		assertSame(IMARPG2.app, MIDletBridge.getCurrentMIDlet());
		press('5');
		press(SOFT_LEFT);
		tick(1);
		assertNotSame(IMARPG2.app, MIDletBridge.getCurrentMIDlet());
	}
}
