/*
 * Plays battles started by encounter() through key presses and checks how a won fight, a lost
 * fight and a run end. act() reads the node in control of the battle scene and chooses keys for
 * it. Every loop is capped at 200 or 300 steps, so a battle that never ends fails its assertion
 * instead of hanging.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest extends GameTest {
	static TaskNode board() {
		return GameCanvas.scene;
	}

	/**
	 * True only while the scene is type 5 and its first child has the given type.
	 */
	static boolean boardShows(int type) {
		return board().type == 5 && board().childCount > 0 && board().children[0].type == type;
	}

	/**
	 * One step of a round: the roster picks the first member who can act, the command menu takes
	 * Attack or Run, any other screen is confirmed.
	 */
	static void act(boolean run) {
		TaskNode node = GameCanvas.activeNode(board());
		if (node != null && node.type == 3) {
			// Presses DOWN past every actor whose flags have either of the two low bits set, until
			// actionParams[23] points at one with both clear; this needs at least one such actor.
			while ((GameCanvas.actors[GameCanvas.actionParams[23]].flags & 3) != 0) {
				press(DOWN);
			}
		} else if (node != null && node.type == 9 && run) {
			// On a type 9 node, DOWN moves the cursor off the first entry, which the run path
			// relies on.
			press(DOWN);
		}
		press('5');
	}

	@Test
	public void wonBattleTakesDamageByRuleAndGivesDrops() {
		encounter();
		Sprite monster = GameCanvas.battleSource;
		// Counts every unit past the first three.
		int slimes = GameCanvas.units.length - 3;
		tick(25);
		press('5');
		press('5');
		Sprite target = GameCanvas.units[GameCanvas.sideBIndices[0]];
		int hp = target.stats[0];
		assertEquals(slimes, GameCanvas.activeNode(board()).listCount);
		press('5');
		tick(10);
		int damage = hp - target.stats[0];
		// Damage must fall between 18 and 20 and can't exceed the HP held: with hp 19 the accepted
		// range is 18 to 19.
		assertTrue("damage " + damage, damage >= 18 && damage <= Math.min(hp, 20));
		for (int i = 0; i < 200 && !boardShows(7); i++) {
			act(false);
		}
		assertTrue(boardShows(7));
		press('5');
		press(DOWN);
		press('5');
		press(UP);
		assertEquals(1, GameCanvas.actionParams[5]);
		press(DOWN);
		press('5');
		press('5');
		assertEquals(1, GameCanvas.scene.type);
		assertEquals(slimes, GameCanvas.actors[1].nodes.findByKey(1).count);
		// Gold is 100 plus 10 per slime, so three slimes give 130.
		assertEquals(100 + 10 * slimes, GameCanvas.gold);
		for (int i = 0; i < GameCanvas.fieldSprites.length; i++) {
			assertNotSame(monster, GameCanvas.fieldSprites[i]);
		}
		assertEquals(0, GameCanvas.pendingEncounter);
		assertFalse(GameCanvas.encounterLocked);
	}

	@Test
	public void lostBattleEndsOnTitle() {
		encounter();
		for (int i = 0; i < 3; i++) {
			// Every member is set to 1 HP with stat 3 at 0, and the loop runs until the scene
			// leaves type 5; the test then expects type 34.
			GameCanvas.actors[i].stats[0] = 1;
			GameCanvas.actors[i].stats[3] = 0;
		}
		for (int i = 0; i < 200 && GameCanvas.scene.type == 5; i++) {
			act(false);
		}
		assertEquals(34, GameCanvas.scene.type);
	}

	@Test
	public void successfulRunReturnsToFieldWithMonster() {
		encounter();
		Sprite monster = GameCanvas.battleSource;
		for (int i = 0; i < 300 && GameCanvas.scene.type == 5; i++) {
			act(true);
		}
		assertEquals(1, GameCanvas.scene.type);
		// After the run, the same sprite is back in field slot 1 with state[1] at 0.
		assertSame(monster, GameCanvas.fieldSprites[1]);
		assertEquals(0, monster.state[1]);
		assertEquals(0, GameCanvas.pendingEncounter);
	}
}
