/*
 * Checks core behaviour: leaving the title, pausing the real loop, tapping menu rows, list cursor
 * limits and item count limits. Most tests drive GameCanvas by hand through tick() and press().
 * The pause test instead measures the MIDlet's own loop with wall-clock sleeps.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CoreTest extends GameTest {
	@Test
	public void startsOnTitleAndFiveOpensMainMenu() {
		GameCanvas.setScene(34);
		assertEquals(34, GameCanvas.scene.type);
		tick(1);
		press('5');
		assertEquals(32, GameCanvas.scene.type);
	}

	@Test
	public void pauseStopsTicksAndResumeRunsOneLoop() throws Exception {
		// startApp resumes the loop that GameTest paused. The first 100 ms let it start, and the
		// next second must then show 10 to 25 ticks.
		IMARPG2.app.startApp();
		Thread.sleep(100);
		int before = GameCanvas.ticks;
		Thread.sleep(1000);
		int perSecond = GameCanvas.ticks - before;
		assertTrue("ticks a second: " + perSecond, perSecond >= 10 && perSecond <= 25);
		IMARPG2.app.pauseApp();
		// Waiting 150 ms lets a tick already under way finish before ticks is sampled.
		Thread.sleep(150);
		before = GameCanvas.ticks;
		Thread.sleep(300);
		assertEquals(before, GameCanvas.ticks);
	}

	@Test
	public void pointerPressOnRowMovesCursor() {
		GameCanvas.setScene(32);
		tick(2);
		IMARPG2.canvas.paint(Image.createImage(240, 320).getGraphics());
		// The tap lands 3 pixels into the row one lineHeight below rowY. It must move the cursor
		// to index 1 and leave no pending command.
		IMARPG2.canvas.pointerPressed(70, GameCanvas.rowY + UiLayout.lineHeight + 3);
		tick(1);
		assertEquals(1, GameCanvas.actionParams[32]);
		assertEquals(-1, TaskNode.pendingCommand);
	}

	@Test
	public void listMovesScrollsStopsAtEndsAndBackLeaves() {
		newGame();
		GameCanvas.player.setPosition(48, 32);
		press('5');
		TaskNode goods = top().children[0];
		assertEquals(29, top().type);
		press(UP);
		assertEquals(0, GameCanvas.actionParams[goods.slot]);
		for (int i = 0; i < 5; i++) {
			press(DOWN);
		}
		// Five DOWN presses put the cursor at 5 with firstRow 2. Eight more stop it at 9.
		assertEquals(5, GameCanvas.actionParams[goods.slot]);
		assertEquals(2, goods.firstRow);
		assertEquals(10, goods.endNode.key);
		press(UP);
		assertEquals(4, GameCanvas.actionParams[goods.slot]);
		for (int i = 0; i < 8; i++) {
			press(DOWN);
		}
		assertEquals(9, GameCanvas.actionParams[goods.slot]);
		press(BACK);
		tick(1);
		assertEquals(0, GameCanvas.overlayCount);
	}

	@Test
	public void itemCountsStopAt99AndEmptyEntryLeaves() {
		newGame();
		Sprite leader = GameCanvas.player;
		// Adding 200 stops at 99. Removing 99 deletes the entry, leaving one.
		leader.addItem(1, 200);
		assertEquals(99, leader.nodes.findByKey(1).count);
		leader.addItem(1, -99);
		assertNull(leader.nodes.findByKey(1));
		assertEquals(1, leader.getItemCount());
	}
}
