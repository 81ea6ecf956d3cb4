/*
 * Checks field-menu actions by driving a new game through key presses and then reading party
 * state, menu types and PooledNode lists. openFieldMenuEntry opens the menu with SOFT_LEFT and
 * moves DOWN to an entry, so each test starts from the same menu path.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PartyTest extends GameTest {
	/**
	 * Starts a fresh game, opens the field menu, moves down entry rows and confirms with '5', so
	 * entry 0 picks the first row.
	 */
	static void openFieldMenuEntry(int entry) {
		newGame();
		press(SOFT_LEFT);
		for (int i = 0; i < entry; i++) {
			press(DOWN);
		}
		press('5');
	}

	@Test
	public void herbHealsLivingMembersAndLastOneLeaves() {
		newGame();
		// With member 0 at 10 and member 1 at 0, one herb lifts member 0 to 30 and leaves member 1
		// at 0.
		member(0).stats[0] = 10;
		member(1).stats[0] = 0;
		press(SOFT_LEFT);
		press('5');
		assertEquals(28, top().type);
		press('5');
		assertEquals(30, member(0).stats[0]);
		assertEquals(0, member(1).stats[0]);
		assertEquals(2, member(0).nodes.findByKey(1).count);
		// After the third use the herb node is gone, and the menu's first child then lists one
		// item.
		tick(25);
		press('5');
		tick(25);
		press('5');
		assertNull(member(0).nodes.findByKey(1));
		tick(25);
		settle();
		assertEquals(1, top().children[0].itemCount);
	}

	@Test
	public void itemListKeepsItsHeadWhenKeyZeroDropsToZero() {
		PooledNode list = PooledNode.obtain();
		// Adds 1 under key 2, then subtracts 1 under key 0, and checks that the key-2 entry is
		// still reachable from the head.
		PooledNode.update(list, 2, 6, 1);
		PooledNode.update(list, 0, 6, -1);
		assertNotNull(list.findByKey(2));
	}

	@Test
	public void clubOnRaisesAttackAndOffRestoresIt() {
		openFieldMenuEntry(1);
		assertEquals(10, top().type);
		press('5');
		assertEquals(8, top().type);
		press(DOWN);
		press('5');
		// Switching the skill on takes attack from 20 to 26, and switching it off brings it back
		// to 20.
		assertEquals(26, GameCanvas.attack(member(0)));
		assertEquals(17, top().type);
		press('5');
		press('5');
		assertEquals(20, GameCanvas.attack(member(0)));
	}

	@Test
	public void healSkillUsesRunOutIntoBox37() {
		openFieldMenuEntry(2);
		// Healing lifts member 1 from 5 to 35. The skill count drops to 2 and reaches nothing
		// after two more uses, which leaves box 37 active.
		member(1).stats[0] = 5;
		press('5');
		press(DOWN);
		press('5');
		assertEquals(35, member(1).stats[0]);
		assertEquals(2, GameCanvas.skillList.findByKey(4).count);
		for (int i = 0; i < 2; i++) {
			tick(25);
			press('5');
			press('5');
		}
		assertNull(GameCanvas.skillList.findByKey(4));
		tick(25);
		settle();
		assertEquals(37, GameCanvas.activeNode(top()).type);
	}

	@Test
	public void statusMovesBetweenMembers() {
		openFieldMenuEntry(4);
		assertEquals(27, top().type);
		press(RIGHT);
		// RIGHT sets actionParams[12] to 1, and two LEFT presses from there set it to 2.
		assertEquals(1, GameCanvas.actionParams[12]);
		press(LEFT);
		press(LEFT);
		assertEquals(2, GameCanvas.actionParams[12]);
		press(BACK);
		assertEquals(20, top().type);
	}
}
