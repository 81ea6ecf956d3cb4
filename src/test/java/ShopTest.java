/*
 * Checks buying and selling at a merchant through key presses, starting from 100 gold. The buy
 * helper walks a goods row, quantity and receiving member. Tests then read gold, members' item
 * lists and shopList.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest extends GameTest {
	/**
	 * In the merchant's list: the goods row, the quantity, the member who takes it.
	 */
	static void buy(int row, int quantity, int member) {
		for (int i = 0; i < row; i++) {
			press(DOWN);
		}
		press('5');
		for (int i = 1; i < quantity; i++) {
			press(RIGHT);
		}
		press('5');
		for (int i = 0; i < member; i++) {
			press(RIGHT);
		}
		press('5');
		tick(25);
		settle();
	}

	@Test
	public void buyingThreePotionsTakesThreePrices() {
		newGame();
		talkTo(5);
		assertEquals(29, top().type);
		buy(0, 3, 0);
		// Three potions cost 60 of the 100 gold, so each costs 20.
		assertEquals(40, GameCanvas.gold);
		assertEquals(3, member(0).nodes.findByKey(5).count);
	}

	@Test
	public void holderOfEquipmentOrBetterOneIsRefused() {
		newGame();
		GameCanvas.gold = 1000;
		member(2).addItem(10, 1);
		talkTo(5);
		// Row 4 costs 50 and gives member 1 item key 9. The later buys for member 1 and for member
		// 2, who was given key 10, leave gold at 950.
		buy(4, 1, 1);
		assertEquals(950, GameCanvas.gold);
		buy(0, 1, 1);
		assertEquals(950, GameCanvas.gold);
		assertEquals(1, member(1).nodes.findByKey(9).count);
		buy(0, 1, 2);
		assertEquals(950, GameCanvas.gold);
		assertNull(member(2).nodes.findByKey(9));
	}

	@Test
	public void buyingWithoutGoldIsRefused() {
		newGame();
		talkTo(5);
		buy(3, 1, 0);
		// Row 3 costs more than 100 gold, so a notice of type 14 appears and '5' dismisses it with
		// gold and items unchanged.
		assertEquals(14, top().type);
		press('5');
		assertEquals(100, GameCanvas.gold);
		assertNull(member(0).nodes.findByKey(8));
	}

	@Test
	public void soldItemPaysHalfAndIsBoughtBackAtFullPrice() {
		newGame();
		member(0).statBonuses[26] = 1;
		member(0).computeStatModifiers();
		talkTo(6);
		press(DOWN);
		press('5');
		press('5');
		press(DOWN);
		press('5');
		press('5');
		// Selling item key 2 raises gold from 100 to 115, and buying it back lowers it to 85, so
		// it pays 15 and costs 30.
		assertEquals(115, GameCanvas.gold);
		assertNull(member(0).nodes.findByKey(2));
		assertEquals(20, GameCanvas.attack(member(0)));
		press(BACK);
		press(BACK);
		press(UP);
		press('5');
		press('5');
		press('5');
		press('5');
		assertEquals(85, GameCanvas.gold);
		assertEquals(1, member(0).nodes.findByKey(2).count);
		// After the buyback, shopList holds no entry past its head.
		assertNull(GameCanvas.shopList.next);
	}

	@Test
	public void leavingMerchantKeepsOnlySoldItems() {
		newGame();
		GameCanvas.player.addItem(1, -1);
		// Records one sold key-1 item in shopList. Leaving with BACK shrinks the list from 12 to
		// 2, keeping the head and that key-1 entry.
		PooledNode.update(GameCanvas.shopList, 1, 6, 1);
		talkTo(5);
		assertEquals(12, GameCanvas.shopList.size());
		press(BACK);
		assertEquals(0, GameCanvas.overlayCount);
		assertEquals(2, GameCanvas.shopList.size());
		assertEquals(1, GameCanvas.shopList.next.key);
	}
}
