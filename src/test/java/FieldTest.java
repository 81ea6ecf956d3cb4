/*
 * Checks field play after newGame(): walking and walls, battles started by touch or dialog, dialog
 * paging and the field menu. Walls and encounters are tested by holding keys across ticks, and
 * menus and dialogs by single presses.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FieldTest extends GameTest {
	static Sprite leader() {
		return GameCanvas.player;
	}

	@Test
	public void leaderWalksAndStopsAtWall() {
		newGame();
		hold(LEFT, 2);
		assertEquals(96, leader().posX);
		// Forty ticks of LEFT reach the wall at x 14 with y unchanged at 160.
		hold(LEFT, 40);
		assertEquals(14, leader().posX);
		assertEquals(160, leader().posY);
	}

	@Test
	public void wideLeaderStopsAtWallUnderItsFarCorner() {
		newGame();
		// A 40-wide hit box puts only its far corner under the wall, which still stops it at y
		// 126.
		leader().hitBox = new short[] { 2, 2, 40, 12 };
		leader().setPosition(14, 128);
		hold(UP, 8);
		assertEquals(126, leader().posY);
	}

	@Test
	public void blockedCornerSlidesRoundIt() {
		newGame();
		hold(UP, 30);
		// Holding UP slides the leader round the corner to x 110 and above y 100.
		assertEquals(110, leader().posX);
		assertTrue(leader().posY < 100);
	}

	@Test
	public void monsterTouchingLeaderStartsBattle() {
		encounter();
		assertEquals(5, GameCanvas.scene.type);
		assertEquals("Slime", GameCanvas.unitName(3));
		assertTrue(GameCanvas.encounterLocked);
	}

	@Test
	public void villagerDialogPagesAndEndsWithoutBattle() {
		newGame();
		talkTo(4);
		assertEquals(39, top().type);
		// The text has more lines than fit on a page, so the first press turns the page and the
		// second closes the dialog.
		assertTrue("lines " + GameCanvas.dialogLineCount, GameCanvas.dialogLineCount > GameCanvas.linesPerPage);
		press('5');
		assertEquals(1, GameCanvas.dialogPage);
		press('5');
		assertEquals(0, GameCanvas.overlayCount);
		assertEquals(0, GameCanvas.encounterRoll);
		assertEquals(1, GameCanvas.scene.type);
	}

	@Test
	public void guardDialogEndsInBattle() {
		newGame();
		talkTo(3);
		assertEquals(39, top().type);
		press('5');
		assertEquals(5, GameCanvas.scene.type);
		assertEquals("Guard", GameCanvas.unitName(3));
	}

	@Test
	public void fieldMenuOpensEntryAndBackReturns() {
		newGame();
		press(SOFT_LEFT);
		assertEquals(20, top().type);
		// Two DOWN presses and 5 open a type 11 entry. Each BACK then closes one layer.
		press(DOWN);
		press(DOWN);
		press('5');
		assertEquals(11, top().type);
		press(BACK);
		assertEquals(20, top().type);
		press(BACK);
		assertEquals(0, GameCanvas.overlayCount);
	}
}
