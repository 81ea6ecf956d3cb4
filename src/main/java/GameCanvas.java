import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game itself: the loop, the keys, the scene with its stack of overlays, the data, and the
 * draw and update routine of every TaskNode type. Everything is static; the one instance is the
 * Canvas the MIDlet shows and the Runnable its thread runs.
 */
public final class GameCanvas extends Canvas implements Runnable, UiLayout {
	static volatile boolean paused;
	static boolean started = false;
	static int ticks = 0;

	/**
	 * Each node keeps its cursor or step in actionParams[slot].
	 */
	static int[] actionParams = new int[36];
	static Random random = new Random();

	// Keys as bits: UP 2, DOWN 4, LEFT 8, RIGHT 16, FIRE 32, digit n 1 << (6 + n), left soft key
	// 1 << 18. held is what is down now, latched what was pressed since the last tick, and
	// pressed what the current tick acts on.
	static int keysHeld, keysLatched, keysPressed;
	static final int[] DEFAULT_KEYS = { 16388, 258, 264224 };

	static Graphics graphics;
	static TaskNode scene;
	static TaskNode[] overlays = new TaskNode[8];
	static int overlayCount = 0;

	// Row geometry of the last list drawn, for the pointer.
	static int rowX, rowY, rowW, rowTop, rowCount;

	static String message = "";
	static int messageId;
	static int shownItem;

	// Dialog 39.
	static int dialogPage;
	static int encounterRoll;
	static String[] dialogLines = new String[32];
	static int dialogLineCount, linesPerPage, dialogEncounter;

	// Party and items.
	static Sprite[] actors;
	static Sprite player;
	static Sprite fieldLeader;
	static int partySize;
	static Sprite iconSheet;
	static int gold;
	static PooledNode skillList, shopList, keyItemList;

	// Field.
	static Sprite[] fieldSprites;
	static int bannerShown;
	static int pendingEncounter;
	static boolean encounterLocked;

	// Battle.
	static Sprite[] units;
	static int[] sideBIndices = new int[8];
	static int sideBCount;
	static int battleActor, battleTarget, actingUnit, taker;
	static Sprite battleSource;
	static short fieldX, fieldY;
	static PooledNode dropList;
	static int dropGold;

	// Data ---------------------------------------------------------------------

	/**
	 * Items: 0 price, 1 kind (0 heal, 1 equipment, 2 key item, 3 skill), 2 heal amount or bonus
	 * row, 9 the better item that replaces it. Row 0 is no item, since a list head keeps key 0.
	 */
	static int[][] itemTable = {
		{  0, 0,  0, 0, 0, 0, 0, 0, 0, -1 },
		{ 10, 0, 20, 0, 0, 0, 0, 0, 0, -1 },
		{ 30, 1, 26, 0, 0, 0, 0, 0, 0,  7 },
		{ 16, 2,  0, 0, 0, 0, 0, 0, 0, -1 },
		{  0, 3, 30, 0, 0, 0, 0, 0, 0, -1 },
		{ 20, 0, 40, 0, 0, 0, 0, 0, 0, -1 },
		{ 60, 0, 99, 0, 0, 0, 0, 0, 0, -1 },
		{ 80, 1, 27, 0, 0, 0, 0, 0, 0,  8 },
		{150, 1, 28, 0, 0, 0, 0, 0, 0, -1 },
		{ 50, 1, 29, 0, 0, 0, 0, 0, 0, 10 },
		{120, 1, 30, 0, 0, 0, 0, 0, 0, -1 },
		{ 90, 1, 31, 0, 0, 0, 0, 0, 0, -1 },
		{200, 1, 32, 0, 0, 0, 0, 0, 0, -1 },
		{ 40, 2,  0, 0, 0, 0, 0, 0, 0, -1 },
		{ 30, 2,  0, 0, 0, 0, 0, 0, 0, -1 },
	};
	static String[] itemNames = {
		"", "Herb", "Club", "Fang", "Heal", "Potion", "Elixir", "Sword", "Great sword", "Shield",
		"Great shield", "Armor", "Ring", "Map", "Lamp",
	};

	/**
	 * Rows 26 and up hold an equipment's (bonus id, amount) pairs: 9 attack %, 11 defence %, 12
	 * max HP %. The club's row 26 gives 30 % attack, so a base attack of 20 becomes 26.
	 */
	static int[][] bonusTable = new int[44][];
	static {
		for (int i = 0; i < 26; i++) {
			bonusTable[i] = new int[8];
		}
		bonusTable[26] = new int[] { 9, 30, 0, 0, 0, 0, 0, 0 };
		bonusTable[27] = new int[] { 9, 60, 0, 0, 0, 0, 0, 0 };
		bonusTable[28] = new int[] { 9, 100, 0, 0, 0, 0, 0, 0 };
		bonusTable[29] = new int[] { 11, 30, 0, 0, 0, 0, 0, 0 };
		bonusTable[30] = new int[] { 11, 60, 0, 0, 0, 0, 0, 0 };
		bonusTable[31] = new int[] { 12, 30, 0, 0, 0, 0, 0, 0 };
		bonusTable[32] = new int[] { 9, 20, 11, 20, 0, 0, 0, 0 };
		for (int i = 33; i < 44; i++) {
			bonusTable[i] = new int[8];
		}
	}

	static String[] memberNames = { "Ari", "Bo", "Cy" };
	// HP, attack, defence of each member.
	static int[][] memberTable = { { 60, 20, 10 }, { 45, 14, 8 }, { 50, 16, 12 } };

	// Enemies: HP, attack, defence, gold, drop. Groups list the enemies of an encounter.
	static String[] enemyNames = { "Slime", "Bat", "Guard" };
	static int[][] enemyTable = { { 20, 12, 4, 10, 1 }, { 25, 14, 6, 15, 3 }, { 70, 22, 12, 50, 9 } };
	static int[][] groups = { {}, { 0 }, { 0, 0 }, { 1, 0 }, { 2 } };

	/**
	 * The field: 15 x 20 tiles of 16 pixels, '#' a wall. The gap in row 7 lets the leader pass
	 * between the two halves.
	 */
	static final String[] MAP = {
		"###############",
		"#.............#",
		"#.............#",
		"#.............#",
		"#.............#",
		"#.............#",
		"#.............#",
		"#..####.####..#",
		"#.............#",
		"#.............#",
		"#.............#",
		"#.............#",
		"#.............#",
		"#.............#",
		"#....##.......#",
		"#.............#",
		"#.............#",
		"#.............#",
		"#.............#",
		"###############",
	};

	// Constructors ------------------------------------------------------------

	GameCanvas() {
		setFullScreenMode(true);
	}

	// Functions ---------------------------------------------------------------

	/**
	 * The first thread initialises and loops; a thread started by a later startApp only clears
	 * paused, so one loop runs.
	 */
	public void run() {
		if (started) {
			paused = false;
			return;
		}
		started = true;
		TaskNode.initPool();
		PooledNode.initPool();
		skillList = PooledNode.obtain();
		shopList = PooledNode.obtain();
		keyItemList = PooledNode.obtain();
		initSprites();
		setScene(34);
		paused = false;
		while (true) {
			if (!paused) {
				tick();
			}
			repaint();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Updates the top overlay, or the scene when no overlay is open. A pointer command waiting
	 * from the last tick goes to the active node first.
	 */
	static synchronized void tick() {
		ticks++;
		keysPressed = keysLatched;
		keysLatched = 0;
		TaskNode top = overlayCount > 0 ? overlays[overlayCount - 1] : scene;
		if (TaskNode.pendingCommand != -1) {
			TaskNode node = activeNode(top);
			if (node != null) {
				node.handleCommand();
			}
			TaskNode.pendingCommand = -1;
		}
		top.update();
	}

	static TaskNode activeNode(TaskNode node) {
		if (node.active) {
			return node;
		}
		for (int i = 0; i < node.childCount; i++) {
			TaskNode found = activeNode(node.children[i]);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected void paint(Graphics g) {
		synchronized (GameCanvas.class) {
			graphics = g;
			g.setClip(0, 0, 240, 320);
			g.setFont(font);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			if (scene != null) {
				scene.render(g);
			}
			for (int i = 0; i < overlayCount; i++) {
				overlays[i].render(g);
			}
		}
	}

	protected void showNotify() {
		TaskNode.resetPending = true;
	}

	/**
	 * The right soft key asks for back and passes inputBlocked; '2' gives 256 and UP 2, so the
	 * mask 258 is either.
	 */
	protected void keyPressed(int keyCode) {
		if (keyCode == -7) {
			TaskNode.cancelRequested = true;
			return;
		}
		if (TaskNode.inputBlocked) {
			return;
		}
		int bit = keyBit(keyCode);
		keysHeld |= bit;
		keysLatched |= bit;
	}

	protected void keyReleased(int keyCode) {
		keysHeld &= ~keyBit(keyCode);
	}

	int keyBit(int keyCode) {
		if (keyCode == -6) {
			return 1 << 18;
		}
		if (keyCode >= '0' && keyCode <= '9') {
			return 1 << (6 + keyCode - '0');
		}
		switch (getGameAction(keyCode)) {
			case UP:
				return 2;
			case DOWN:
				return 4;
			case LEFT:
				return 8;
			case RIGHT:
				return 16;
			case FIRE:
				return 32;
		}
		return 0;
	}

	/**
	 * A press on a row of the last list drawn moves its cursor there, a drag blocks input and a
	 * release off every row zeroes the cursor; the next tick carries it out.
	 */
	protected void pointerPressed(int x, int y) {
		int row = rowAt(x, y);
		if (row >= 0) {
			TaskNode.commandArg = row;
			TaskNode.pendingCommand = 1;
		}
	}

	protected void pointerDragged(int x, int y) {
		TaskNode.pendingCommand = 2;
	}

	protected void pointerReleased(int x, int y) {
		if (rowAt(x, y) < 0) {
			TaskNode.pendingCommand = 4;
		}
	}

	static int rowAt(int x, int y) {
		if (x < rowX || x >= rowX + rowW || y < rowY || y >= rowY + rowCount * lineHeight) {
			return -1;
		}
		return rowTop + (y - rowY) / lineHeight;
	}

	static boolean hasActiveFlag(int mask) {
		return ((keysHeld | keysPressed) & mask) != 0;
	}

	static boolean pressed(int mask) {
		return (keysPressed & mask) != 0;
	}

	// Screens -----------------------------------------------------------------

	/**
	 * Opens an overlay over the scene; it owns the menu, so deactivating it releases it.
	 */
	static TaskNode open(int type, int textId) {
		TaskNode node = TaskNode.obtain();
		prepare(node);
		node.ownsMenu = true;
		node.textId = textId;
		node.setType(type);
		overlays[overlayCount++] = node;
		return node;
	}

	/**
	 * Clears what setType leaves from a pooled node's last use.
	 */
	static void prepare(TaskNode node) {
		node.active = true;
		node.enabled = true;
		node.ownsMenu = false;
		node.mode = 0;
		node.rowsPerPage = 0;
		node.firstRow = 0;
		node.wrap = false;
	}

	static void releaseCurrent() {
		TaskNode node = overlays[--overlayCount];
		overlays[overlayCount] = null;
		node.recycle();
	}

	/**
	 * Recycles the old scene and any overlay still open, then sets up the new scene.
	 */
	static void setScene(int type) {
		while (overlayCount > 0) {
			releaseCurrent();
		}
		if (scene != null) {
			scene.recycle();
		}
		TaskNode node = TaskNode.obtain();
		prepare(node);
		node.setType(type);
		scene = node;
	}

	/**
	 * Adds a child of the given type and hands control to it.
	 */
	static TaskNode addShown(TaskNode parent, int type) {
		TaskNode child = addHidden(parent, type);
		child.resume();
		return child;
	}

	static TaskNode addHidden(TaskNode parent, int type) {
		TaskNode child = TaskNode.obtain();
		prepare(child);
		child.setType(type);
		parent.addChild(child);
		child.active = false;
		child.enabled = false;
		return child;
	}

	/**
	 * Takes back a screen's only child and recycles it, returning what it selected.
	 */
	static int takeChild(TaskNode parent) {
		TaskNode child = parent.removeChild(0);
		int selected = child.selectedIndex;
		child.recycle();
		return selected;
	}

	// Helpers -----------------------------------------------------------------

	static int randomInRange(int lo, int hi) {
		return lo + random.nextInt(hi - lo + 1);
	}

	/**
	 * Rounds up: 20 / 6 gives 4, -20 / 6 gives -3.
	 */
	static int ceilDiv(int a, int b) {
		int q = a / b;
		if (q * b != a && (a > 0) == (b > 0)) {
			q++;
		}
		return q;
	}

	static int distSquared(int x, int y, int x2, int y2) {
		return (x - x2) * (x - x2) + (y - y2) * (y - y2);
	}

	static boolean rectsOverlap(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
		return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
	}

	/**
	 * 0 up, 1 right, 2 down, 3 left by the larger axis: from (0, 0) to (10, -4) is right.
	 */
	static int directionTo(int x, int y, int tx, int ty) {
		int dx = tx - x;
		int dy = ty - y;
		if (Math.abs(dx) > Math.abs(dy)) {
			return dx > 0 ? 1 : 3;
		}
		return dy < 0 ? 0 : 2;
	}

	/**
	 * The count after adding delta, at most 99: 97 + 5 gives 99.
	 */
	static int addCapped(int count, int kind, int delta) {
		return Math.min(99, count + delta);
	}

	/**
	 * Entries of skillList, less its head.
	 */
	static int listLength(int list) {
		return skillList.size() - 1;
	}

	static void clearList(PooledNode head) {
		while (head.next != null) {
			PooledNode node = head.next;
			node.unlink();
			node.release();
		}
	}

	static String text(int id) {
		switch (id) {
			case 900:
				return "Who takes it?";
			case 901:
				return "Whose items?";
			case 1001:
				return "Welcome to the meadow. The merchant in the north-west sells potions and arms, and the trader in the north-east buys what you carry. Monsters roam the south, and the guard by the wall lets nobody pass without a fight. Rest when you are hurt, and come back to talk any time.";
			case 1002:
				return "Halt! Nobody passes me without a fight.";
			case 1004:
				return "Key items";
		}
		return "";
	}

	static int attack(Sprite unit) {
		return unit.stats[3] + unit.statBonuses[9];
	}

	static int defence(Sprite unit) {
		return unit.stats[5] + unit.statBonuses[11];
	}

	static int maxHp(Sprite unit) {
		return unit.stats[9] + unit.statBonuses[12];
	}

	static void heal(Sprite unit, int amount) {
		unit.stats[0] = Math.min(maxHp(unit), unit.stats[0] + amount);
	}

	// Drawing -----------------------------------------------------------------

	static void setColor(Graphics g, short[] color) {
		g.setColor(color[0], color[1], color[2]);
	}

	static void drawBox(Graphics g, int x, int y, int w, int h) {
		setColor(g, colorBase);
		g.fillRect(x, y, w, h);
		setColor(g, colorHighlight);
		g.drawLine(x, y, x + w - 1, y);
		g.drawLine(x, y, x, y + h - 1);
		setColor(g, colorShadow);
		g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
		g.setColor(0);
	}

	/**
	 * A one-row box with its text, as the screens' titles.
	 */
	static void drawLabel(Graphics g, String s, int x, int y, int w) {
		drawBox(g, x, y, w, lineHeight);
		drawText(g, s, x + 6, y + 5);
	}

	static void drawText(Graphics g, String s, int x, int y) {
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void drawNumber(Graphics g, int n, int right, int y) {
		g.drawString(String.valueOf(n), right, y, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Draws the rows of a list from its firstRow, rowsPerPage rows a page: labels when given, else
	 * the entries from first with their name, icon and count, or price when prices is set.
	 */
	static void drawRows(Graphics g, TaskNode list, String[] labels, PooledNode first, boolean prices, int x, int y, int w) {
		int page = list.rowsPerPage > 0 ? list.rowsPerPage : list.itemCount;
		int end = Math.min(list.itemCount, list.firstRow + page);
		PooledNode node = first;
		for (int i = 0; node != null && i < list.firstRow; i++) {
			node = node.next;
		}
		drawBox(g, x, y, w, Math.max(1, end - list.firstRow) * lineHeight + 4);
		for (int i = list.firstRow; i < end; i++) {
			int ry = y + 2 + (i - list.firstRow) * lineHeight;
			if (i == actionParams[list.slot]) {
				setColor(g, colorFace);
				g.fillRect(x + 2, ry, w - 4, lineHeight);
				setColor(g, colorShadow);
				g.drawRect(x + 2, ry, w - 5, lineHeight - 1);
				g.setColor(0);
			}
			int ty = ry + 5;
			if (labels != null) {
				drawText(g, labels[i], x + 6, ty);
			} else if (node != null) {
				int tx = x + 6;
				if (list.icon != null) {
					list.icon.paintParts(g, tx, ry + 3, 0);
					tx += 18;
				}
				drawText(g, itemNames[node.key], tx, ty);
				drawNumber(g, prices ? itemTable[node.key][0] : node.count, x + w - 6, ty);
				node = node.next;
			}
		}
		rowX = x;
		rowY = y + 2;
		rowW = w;
		rowTop = list.firstRow;
		rowCount = end - list.firstRow;
	}

	/**
	 * Moves a list's cursor in actionParams[slot] and returns the confirmed row, -1 for back or
	 * -2. Next on the last of 5 rows stops there, or with wrap goes to row 0; with rowsPerPage 4,
	 * the cursor on row 4 scrolls firstRow to 1. A PooledNode list keeps endNode on the entry
	 * under the cursor.
	 */
	static int moveCursor(TaskNode list) {
		int count = list.itemCount;
		int page = list.rowsPerPage > 0 ? list.rowsPerPage : count;
		int[] keys = list.keyMasks != null ? list.keyMasks : DEFAULT_KEYS;
		int cursor = actionParams[list.slot];
		int result = -2;
		if (TaskNode.cancelRequested) {
			result = -1;
		} else if (count > 0) {
			if (pressed(keys[0])) {
				cursor = cursor + 1 < count ? cursor + 1 : list.wrap ? 0 : cursor;
			} else if (pressed(keys[1])) {
				cursor = cursor > 0 ? cursor - 1 : list.wrap ? count - 1 : cursor;
			} else if (list.pageMasks != null && pressed(list.pageMasks[0])) {
				cursor = Math.min(cursor + page, count - 1);
			} else if (list.pageMasks != null && pressed(list.pageMasks[1])) {
				cursor = Math.max(cursor - page, 0);
			} else if (pressed(keys[2])) {
				result = cursor;
			}
		}
		cursor = Math.max(0, Math.min(cursor, count - 1));
		actionParams[list.slot] = cursor;
		if (cursor < list.firstRow) {
			list.firstRow = cursor;
		} else if (page > 0 && cursor >= list.firstRow + page) {
			list.firstRow = cursor - page + 1;
		}
		PooledNode first = list.startNode != null || list.parent == null ? list.startNode : list.parent.startNode;
		list.endNode = first != null && cursor < first.size() ? first.nodeAt(cursor) : null;
		return result;
	}

	/**
	 * Type 12: the list routine; confirm or back ends it with selectedIndex. Its parent draws it.
	 */
	static void updateList(TaskNode node) {
		int result = moveCursor(node);
		if (result != -2) {
			node.selectedIndex = result;
			node.deactivate();
		}
	}

	// Shared parts ------------------------------------------------------------

	/**
	 * Type 19: a bar with message; it hides after delay ticks or a key.
	 */
	static void drawHud(Graphics g) {
		drawBox(g, 8, 282, 224, lineHeight + 4);
		drawText(g, message, 14, 289);
	}

	static void tickTimer(TaskNode node) {
		if (++node.elapsed >= node.delay || keysPressed != 0 || TaskNode.cancelRequested) {
			node.suspend();
		}
	}

	/**
	 * Type 37: a box with message; confirm or back closes it. Type 2 is the member panel.
	 */
	static void drawMessageBox(Graphics g) {
		drawBox(g, 32, boxY, 176, boxHeight);
		drawText(g, message, 38, boxY + 5);
	}

	static void updateMenuState(TaskNode node) {
		if (node.type == 2) {
			if (stepMember(23)) {
				return;
			}
			if (pressed(264224)) {
				node.selectedIndex = actionParams[23];
				node.suspend();
			} else if (TaskNode.cancelRequested) {
				node.selectedIndex = -1;
				node.suspend();
			}
		} else if (pressed(264224) || TaskNode.cancelRequested) {
			node.suspend();
		}
	}

	/**
	 * Left and right pick another member in actionParams[slot]: from 0, left gives the last one.
	 * Returns whether it moved.
	 */
	static boolean stepMember(int slot) {
		if (pressed(1032)) {
			actionParams[slot] = (actionParams[slot] + partySize - 1) % partySize;
		} else if (pressed(4112)) {
			actionParams[slot] = (actionParams[slot] + 1) % partySize;
		} else {
			return false;
		}
		return true;
	}

	static void drawUnitPanel(Graphics g, TaskNode node) {
		Sprite member = actors[actionParams[23]];
		int y = 196;
		// The question shows only while the panel asks it; a panel beside a roster keeps whatever
		// textId its pooled node had.
		if (node.textId != 0 && node.active) {
			drawLabel(g, text(node.textId), 120, y - lineHeight - 2, 112);
		}
		drawBox(g, 120, y, 112, fontHeight * 4 + 10);
		drawText(g, memberNames[actionParams[23]], 126, y + 5);
		drawText(g, "HP", 126, y + 5 + fontHeight);
		drawNumber(g, member.stats[0], 226, y + 5 + fontHeight);
		drawText(g, "ATK", 126, y + 5 + fontHeight * 2);
		drawNumber(g, attack(member), 226, y + 5 + fontHeight * 2);
		drawText(g, "DEF", 126, y + 5 + fontHeight * 3);
		drawNumber(g, defence(member), 226, y + 5 + fontHeight * 3);
	}

	/**
	 * Boxes 13 to 18 at bounds: confirm ends with 0, back with -1.
	 */
	static void finishSelection(TaskNode node) {
		if (pressed(264224)) {
			node.selectedIndex = 0;
			node.suspend();
		} else if (TaskNode.cancelRequested) {
			node.selectedIndex = -1;
			node.suspend();
		}
	}

	static void drawBoxMessage(Graphics g, TaskNode node) {
		drawBox(g, node.bounds[0], node.bounds[1], node.bounds[2], node.bounds[3]);
		drawText(g, message, node.bounds[0] + 6, node.bounds[1] + 5);
	}

	static void drawActionButtons(Graphics g, TaskNode node) {
		drawBoxMessage(g, node);
		drawText(g, "OK", 4, 320 - fontHeight - 2);
		g.drawString("Back", 236, 320 - fontHeight - 2, Graphics.TOP | Graphics.RIGHT);
	}

	static void drawRefusal(Graphics g, TaskNode node) {
		drawBoxMessage(g, node);
	}

	static void drawDefeat(Graphics g, TaskNode node) {
		drawBoxMessage(g, node);
	}

	static void drawEnemyAction(Graphics g, TaskNode node) {
		drawBoxMessage(g, node);
		Sprite enemy = units[actingUnit];
		drawText(g, enemyNames[enemy.kind] + "  HP " + enemy.stats[0], node.bounds[0] + 6, node.bounds[1] + 5 + fontHeight);
	}

	static void drawStatusPanel(Graphics g, TaskNode node) {
		drawBoxMessage(g, node);
		Sprite member = actors[actionParams[28]];
		drawText(g, "ATK " + attack(member) + " DEF " + defence(member) + " HP " + maxHp(member), node.bounds[0] + 6, node.bounds[1] + 5 + fontHeight);
	}

	static void drawItemDetail(Graphics g, TaskNode node) {
		drawBox(g, node.bounds[0], node.bounds[1], node.bounds[2], node.bounds[3]);
		int[] item = itemTable[shownItem];
		drawText(g, itemNames[shownItem], node.bounds[0] + 6, node.bounds[1] + 5);
		drawNumber(g, item[0], node.bounds[0] + node.bounds[2] - 6, node.bounds[1] + 5);
		String effect = item[1] == 0 ? "Heals " + item[2] : item[1] == 1 ? "Equipment" : "Key item";
		drawText(g, effect, node.bounds[0] + 6, node.bounds[1] + 5 + fontHeight);
	}

	/**
	 * Type 31: a box with message that ends by itself after delay ticks.
	 */
	static void drawInfoBox(Graphics g) {
		drawMessageBox(g);
	}

	static void updateTimer(TaskNode node) {
		if (++node.elapsed >= node.delay) {
			node.suspend();
		}
	}

	static void drawDialog(int page) {
		Graphics g = graphics;
		drawBox(g, 8, 200, 224, linesPerPage * fontHeight + 12);
		for (int i = page * linesPerPage; i < dialogLineCount && i < (page + 1) * linesPerPage; i++) {
			drawText(g, dialogLines[i], 14, 206 + (i - page * linesPerPage) * fontHeight);
		}
	}

	/**
	 * Keeps the text split into lines that fit the box, and the encounter rolled at its end.
	 */
	static void setDialogText(int textId, int firstPage, int lines, int encounter) {
		String s = text(textId);
		String line = "";
		dialogLineCount = 0;
		int start = 0;
		while (start < s.length()) {
			int end = s.indexOf(' ', start);
			if (end < 0) {
				end = s.length();
			}
			String word = s.substring(start, end);
			String tried = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && font.stringWidth(tried) > 210) {
				dialogLines[dialogLineCount++] = line;
				line = word;
			} else {
				line = tried;
			}
			start = end + 1;
		}
		dialogLines[dialogLineCount++] = line;
		dialogPage = firstPage;
		linesPerPage = lines;
		dialogEncounter = encounter;
		encounterRoll = 0;
	}

	/**
	 * Confirm shows the next page; after the last, encounterRoll takes the encounter (-1 none).
	 */
	static void updateDialog(int page) {
		if (pressed(264224)) {
			if ((page + 1) * linesPerPage < dialogLineCount) {
				dialogPage = page + 1;
			} else {
				encounterRoll = dialogEncounter;
			}
		}
	}

	// Title and main menu -----------------------------------------------------

	/**
	 * Type 34: a plain backdrop and "Press 5", shown 10 ticks of every 20.
	 */
	static void drawTitleScreen(Graphics g) {
		g.setColor(24, 40, 72);
		g.fillRect(0, 0, 240, 320);
		if (scene.elapsed % 20 < 10) {
			g.setColor(255, 255, 255);
			g.drawString("Press 5", 120, 220, Graphics.TOP | Graphics.HCENTER);
		}
	}

	static void updateTitle(TaskNode node) {
		node.elapsed++;
		if (pressed(264224)) {
			setScene(32);
		}
	}

	static final String[] MAIN_MENU = { "New game", "Exit" };

	static void drawMainMenu(Graphics g) {
		g.setColor(24, 40, 72);
		g.fillRect(0, 0, 240, 320);
		drawRows(g, scene, MAIN_MENU, null, false, 60, 120, 120);
	}

	/**
	 * Type 32: New game sets up the party and the field; Exit asks with box 13 and ends the
	 * MIDlet on OK.
	 */
	static void updateMainMenu(TaskNode node) {
		if (node.childCount > 0) {
			if (takeChild(node) == 0) {
				IMARPG2.app.destroyApp(true);
			}
			return;
		}
		node.itemCount = 2;
		int choice = moveCursor(node);
		if (choice == 0) {
			newGame();
		} else if (choice == 1) {
			message = "Exit the game?";
			addShown(node, 13);
		}
	}

	// Party, items and data ---------------------------------------------------

	static Image placeholder;

	/**
	 * Sequence set 0: one frame for each of the 23 animations, one part, one 16 x 16 cell. The
	 * art is a blank placeholder.
	 */
	static void initSprites() {
		Sprite.tileIndices = new byte[][] { new byte[24] };
		Sprite.frameDurations = new byte[][] { new byte[24] };
		Sprite.frameOffsets = new byte[][] { new byte[48] };
		short[] starts = new short[24];
		for (int i = 0; i < 24; i++) {
			starts[i] = (short) i;
		}
		Sprite.animStarts = new short[][] { starts };
		Sprite.cellRects = new short[][] { { 0, 0, 16, 16 } };
		Sprite.partData = new short[][] { { 0, 0, 0, 0 } };
		Sprite.partStarts = new short[][] { { 0, 4 } };
		placeholder = Image.createImage(16, 16);
		iconSheet = new Sprite(0, 0, 0, placeholder, true);
	}

	/**
	 * HP, max HP, attack and defence from the first three columns of a member's or an enemy's
	 * row.
	 */
	static void setStats(Sprite unit, int[] row) {
		unit.stats = new int[28];
		unit.statBonuses = new int[44];
		unit.stats[0] = row[0];
		unit.stats[9] = row[0];
		unit.stats[3] = row[1];
		unit.stats[5] = row[2];
	}

	static Sprite person(int x, int y, int mode) {
		Sprite sprite = new Sprite(0, 0, 0, placeholder, true);
		sprite.setPosition(x, y);
		sprite.homeX = (short) x;
		sprite.homeY = (short) y;
		sprite.targetX = x;
		sprite.targetY = y;
		sprite.hitBox = new short[] { 2, 2, 12, 12 };
		sprite.state[0] = (short) mode;
		return sprite;
	}

	/**
	 * Three members with their stats and item lists; the leader has 3 herbs and a club, the party
	 * 3 uses of Heal and 100 gold. Then the people and monsters of the field.
	 */
	static void newGame() {
		clearList(skillList);
		clearList(shopList);
		clearList(keyItemList);
		if (actors != null) {
			for (int i = 0; i < actors.length; i++) {
				clearList(actors[i].nodes);
				actors[i].nodes.release();
			}
		}
		actors = new Sprite[3];
		for (int i = 0; i < 3; i++) {
			Sprite member = person(104, 160, 0);
			setStats(member, memberTable[i]);
			member.nodes = PooledNode.obtain();
			actors[i] = member;
		}
		player = actors[0];
		partySize = 3;
		gold = 100;
		player.addItem(1, 3);
		player.addItem(2, 1);
		PooledNode.update(skillList, 4, 6, 3);
		pendingEncounter = 0;
		encounterLocked = false;
		Sprite slime = person(104, 256, 4);
		slime.addEncounter(1, 3);
		slime.addEncounter(2, 1);
		Sprite bat = person(184, 256, 4);
		bat.addEncounter(3, 1);
		Sprite guard = person(160, 208, 3);
		guard.boundsMin = 160;
		guard.boundsMax = 208;
		guard.velX = 2;
		guard.idleTimer = 40;
		guard.setAnimation(5);
		Sprite villager = person(48, 80, 1);
		fieldSprites = new Sprite[] { player, slime, bat, guard, villager, person(32, 32, 5), person(192, 32, 5) };
		for (int i = 1; i <= 2; i++) {
			fieldSprites[i].state[6] = 1;
			fieldSprites[i].state[8] = 60;
		}
		walkPath(villager);
		showField();
	}

	/**
	 * The villager walks to the right and back, again each time the path is done.
	 */
	static void walkPath(Sprite sprite) {
		sprite.pathPoints[0] = 96;
		sprite.pathPoints[1] = 80;
		sprite.pathPoints[2] = 48;
		sprite.pathPoints[3] = 80;
		sprite.pathLength = 2;
		sprite.pathIndex = 0;
		sprite.pathDone = false;
		sprite.state[0] = 1;
	}

	static void showField() {
		setScene(1);
		fieldLeader = actors[0];
	}

	// Field -------------------------------------------------------------------

	static boolean isOffMap(int x, int y) {
		return x < 0 || x > 239 || y < 0 || y > 319;
	}

	static boolean isWall(int x, int y) {
		return isOffMap(x, y) || MAP[y >> 4].charAt(x >> 4) == '#';
	}

	/**
	 * How many pixels (0 to dist) a point can go in dir before a wall pixel. Going left or up the
	 * point is the box's own edge, going right or down the pixel past it: a box at x 18 to 29
	 * probes from x 30 right, so a wall at x 32 lets it go 2.
	 */
	static int findWallStop(int x, int y, int dir, int dist) {
		int dx = dir == 1 ? 1 : dir == 3 ? -1 : 0;
		int dy = dir == 2 ? 1 : dir == 0 ? -1 : 0;
		if (dir == 0 || dir == 3) {
			x += dx;
			y += dy;
		}
		for (int i = 0; i < dist; i++) {
			if (isWall(x + dx * i, y + dy * i)) {
				return i;
			}
		}
		return dist;
	}

	/**
	 * The free pixels before the box would touch a person's or monster's box within dist, else
	 * -1: a box 3 pixels left of another, moving right by 4, gets 3.
	 */
	static int measureGap(int x, int y, int w, int h, int dir, int dist) {
		int dx = dir == 1 ? 1 : dir == 3 ? -1 : 0;
		int dy = dir == 2 ? 1 : dir == 0 ? -1 : 0;
		int gap = -1;
		for (int i = 1; i < fieldSprites.length; i++) {
			Sprite s = fieldSprites[i];
			if (s == null) {
				continue;
			}
			for (int step = 1; step <= dist; step++) {
				if (rectsOverlap(x + dx * step, y + dy * step, w, h, s.posX + s.hitBox[0], s.posY + s.hitBox[1], s.hitBox[2], s.hitBox[3])) {
					if (gap < 0 || step - 1 < gap) {
						gap = step - 1;
					}
					break;
				}
			}
		}
		return gap;
	}

	/**
	 * The side direction that slides the box past the corner it hit: going up with a wall only
	 * over its left corner, it goes right. dir when neither side is open.
	 */
	static int chooseTurnDirection(int x, int y, int w, int h, int dir) {
		boolean first, second;
		if (dir == 0 || dir == 2) {
			int row = dir == 0 ? y - 1 : y + h;
			first = isWall(x, row);
			second = isWall(x + w, row);
			return first && !second ? 1 : second && !first ? 3 : dir;
		}
		int column = dir == 3 ? x - 1 : x + w;
		first = isWall(column, y);
		second = isWall(column, y + h);
		return first && !second ? 2 : second && !first ? 0 : dir;
	}

	/**
	 * Scene 1: the map, every field sprite and, for the first 40 ticks, the map's name.
	 */
	static void drawField(Graphics g) {
		for (int row = 0; row < 20; row++) {
			for (int col = 0; col < 15; col++) {
				if (MAP[row].charAt(col) == '#') {
					g.setColor(96, 96, 96);
				} else {
					g.setColor(64, 136, 64);
				}
				g.fillRect(col << 4, row << 4, 16, 16);
			}
		}
		for (int i = 0; i < fieldSprites.length; i++) {
			if (fieldSprites[i] != null) {
				fieldSprites[i].paintSprite(g, 0, 0);
			}
		}
		if (bannerShown == 1) {
			drawBox(g, 60, 20, 120, lineHeight);
			g.drawString("Meadow", 120, 25, Graphics.TOP | Graphics.HCENTER);
		}
	}

	static void updateField(TaskNode node) {
		node.elapsed++;
		bannerShown = node.elapsed <= 40 ? 1 : 0;
		if (encounterRoll != 0) {
			int group = encounterRoll;
			encounterRoll = 0;
			if (group > 0) {
				startBattle(group, null);
				return;
			}
		}
		if (pendingEncounter != 0) {
			// The monster that touched the leader has just loaded its cooldown.
			Sprite source = null;
			for (int i = 1; i <= 2; i++) {
				Sprite s = fieldSprites[i];
				if (s != null && s.state[1] == 0 && (source == null || s.state[9] > source.state[9])) {
					source = s;
				}
			}
			startBattle(pendingEncounter, source);
			return;
		}
		if (pressed(1 << 18)) {
			open(20, 0);
			return;
		}
		Sprite leader = fieldLeader;
		if (pressed(2080)) {
			for (int i = 3; i < fieldSprites.length; i++) {
				if (fieldSprites[i].intersectsBox(leader.posX + leader.hitBox[0] - 4, leader.posY + leader.hitBox[1] - 4, leader.hitBox[2] + 8, leader.hitBox[3] + 8)) {
					talkTo(i);
					return;
				}
			}
		}
		leader.handleInput();
		for (int i = 0; i < fieldSprites.length; i++) {
			if (fieldSprites[i] != null) {
				fieldSprites[i].updateState();
			}
		}
		if (fieldSprites[4].pathDone) {
			walkPath(fieldSprites[4]);
		}
	}

	/**
	 * The guard's and the villager's dialogs, the merchant and the trader.
	 */
	static void talkTo(int person) {
		switch (person) {
			case 3:
				open(39, 1002);
				dialogEncounter = 4;
				break;
			case 4:
				open(39, 1001);
				break;
			case 5:
				open(29, 0);
				break;
			case 6:
				open(24, 0);
				break;
		}
	}

	/**
	 * Type 20: Items, Party, Skills, Key items and Status, each opening over the menu.
	 */
	static final String[] FIELD_MENU = { "Items", "Party", "Skills", "Key items", "Status" };
	static final int[] FIELD_SCREENS = { 28, 10, 11, 30, 27 };

	static void drawFieldMenu(Graphics g, TaskNode node) {
		drawRows(g, node, FIELD_MENU, null, false, 140, 16, 92);
	}

	static void updateFieldMenu(TaskNode node) {
		int choice = moveCursor(node);
		if (choice == -1) {
			node.deactivate();
		} else if (choice >= 0) {
			open(FIELD_SCREENS[choice], 0);
		}
	}

	// Battle ------------------------------------------------------------------

	/**
	 * Side A is the party, side B the group's enemies; the leader's field place is kept.
	 */
	static void startBattle(int group, Sprite source) {
		battleSource = source;
		fieldX = player.posX;
		fieldY = player.posY;
		fieldLeader = null;
		int[] enemies = groups[group];
		units = new Sprite[partySize + enemies.length];
		for (int i = 0; i < partySize; i++) {
			placeUnit(actors[i], 40 + i * 64, 236);
			actors[i].flags = actors[i].stats[0] > 0 ? 0 : 1;
			units[i] = actors[i];
		}
		for (int i = 0; i < enemies.length; i++) {
			Sprite enemy = new Sprite(enemies[i], 0, 0, placeholder, true);
			setStats(enemy, enemyTable[enemies[i]]);
			placeUnit(enemy, 60 + i * 90, 90);
			units[partySize + i] = enemy;
		}
		setScene(5);
	}

	static void placeUnit(Sprite unit, int x, int y) {
		unit.setPosition(x, y);
		unit.homeX = (short) x;
		unit.homeY = (short) y;
	}

	/**
	 * Puts the indices of side B's living units in sideBIndices and their count in sideBCount.
	 */
	static void indexSides() {
		sideBCount = 0;
		for (int i = partySize; i < units.length; i++) {
			if (units[i].stats[0] > 0) {
				sideBIndices[sideBCount++] = i;
			}
		}
	}

	/**
	 * max(1, attack - defence / 2 + 0 to 2): attack 20 on defence 4 takes 18 to 20. A unit at 0 HP
	 * is down and hidden. The message tells who hit whom and how hard.
	 */
	static void strike(int attacker, int target) {
		Sprite unit = units[target];
		int damage = Math.max(1, attack(units[attacker]) - defence(unit) / 2 + randomInRange(0, 2));
		unit.stats[0] = Math.max(0, unit.stats[0] - damage);
		if (unit.stats[0] == 0) {
			unit.flags |= 1;
		}
		message = unitName(attacker) + " hits " + unitName(target) + ": " + damage;
	}

	static String unitName(int unit) {
		return unit < partySize ? memberNames[unit] : enemyNames[units[unit].kind];
	}

	static void drawBoard(Graphics g) {
		g.setColor(40, 32, 56);
		g.fillRect(0, 0, 240, 320);
		g.setColor(255, 255, 255);
		for (int i = 0; i < units.length; i++) {
			Sprite unit = units[i];
			unit.paintSprite(g, 0, 0);
			if ((unit.flags & 1) == 0) {
				g.drawString(unitName(i) + " " + unit.stats[0], unit.homeX + 8, unit.homeY - fontHeight - 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Scene 5, step in mode: box 31, then rounds of roster 3 and command menu 9 for each member
	 * who can act, then each living enemy's hit in box 16; victory panel 7, defeat box 15.
	 */
	static void updateBoard(TaskNode board) {
		int picked = board.childCount > 0 ? takeChild(board) : -2;
		switch (board.mode) {
			case 0:
				message = "Enemies appear!";
				addShown(board, 31);
				board.mode = 1;
				break;
			case 1:
				openRoster(board);
				break;
			case 2:
				battleActor = picked;
				addShown(board, 9);
				board.mode = 3;
				break;
			case 3:
				if (picked == 1) {
					endBattle(1);
				} else if (sideBCount == 0) {
					addShown(board, 7);
					board.mode = 5;
				} else {
					if (picked == 0) {
						units[battleActor].flags |= 2;
					}
					boolean waiting = false;
					for (int i = 0; i < partySize; i++) {
						waiting |= (units[i].flags & 3) == 0;
					}
					if (waiting) {
						openRoster(board);
					} else {
						actingUnit = partySize - 1;
						nextEnemy(board);
					}
				}
				break;
			case 4:
				nextEnemy(board);
				break;
			case 5:
				if (battleSource != null) {
					for (int i = 1; i <= 2; i++) {
						if (fieldSprites[i] == battleSource) {
							fieldSprites[i] = null;
						}
					}
					battleSource.releaseResources();
				}
				endBattle(1);
				break;
			case 6:
				endBattle(34);
				break;
		}
	}

	static void openRoster(TaskNode board) {
		addShown(board, 3);
		board.mode = 2;
	}

	/**
	 * The next living enemy hits a random living member; with none left standing, box 15.
	 */
	static void nextEnemy(TaskNode board) {
		int living = 0;
		for (int i = 0; i < partySize; i++) {
			if (units[i].stats[0] > 0) {
				living++;
			}
		}
		do {
			actingUnit++;
		} while (actingUnit < units.length && units[actingUnit].stats[0] <= 0);
		if (living == 0) {
			message = "The party has fallen.";
			addShown(board, 15);
			board.mode = 6;
		} else if (actingUnit < units.length) {
			int pick = randomInRange(1, living);
			int target = -1;
			while (pick > 0) {
				if (units[++target].stats[0] > 0) {
					pick--;
				}
			}
			strike(actingUnit, target);
			addShown(board, 16);
			board.mode = 4;
		} else {
			for (int i = 0; i < partySize; i++) {
				units[i].flags &= ~2;
			}
			openRoster(board);
		}
	}

	/**
	 * Then the field comes back, the leader where the battle began, or the title.
	 */
	static void endBattle(int next) {
		pendingEncounter = 0;
		encounterLocked = false;
		for (int i = 0; i < partySize; i++) {
			actors[i].flags = 0;
			actors[i].state[0] = 0;
		}
		player.setPosition(fieldX, fieldY);
		if (next == 1) {
			showField();
			scene.elapsed = 40;
		} else {
			setScene(next);
		}
	}

	/**
	 * Roster 3 and 4: the members, with the member panel beside following the cursor. A member
	 * who is down, or has acted this round, can't be picked.
	 */
	static void drawRoster(Graphics g, TaskNode node) {
		drawRows(g, node, memberNames, null, false, 8, 196, 104);
	}

	static void updateRoster(TaskNode node) {
		node.children[0].enabled = true;
		node.itemCount = partySize;
		int choice = moveCursor(node);
		if (choice >= 0) {
			if ((actors[choice].flags & 3) != 0 || actors[choice].stats[0] <= 0) {
				message = memberNames[choice] + " can't act.";
				node.children[1].resume();
			} else {
				node.selectedIndex = choice;
				node.suspend();
			}
		} else if (choice == -1 && node.type == 4) {
			node.selectedIndex = -1;
			node.suspend();
		}
	}

	/**
	 * Type 9, step in mode: Attack or Run, the target list 6 with its cursor 23, the attacker's
	 * step while 21 waits, then the damage in message child 19. Ends with 0 when the member
	 * acted, 1 when the party ran, -1 for back.
	 */
	static final String[] COMMANDS = { "Attack", "Run" };

	static void drawCommandMenu(Graphics g, TaskNode node) {
		drawRows(g, node, COMMANDS, null, false, 8, 196, 104);
	}

	static void updateCommandMenu(TaskNode node) {
		Sprite attacker = units[battleActor];
		switch (node.mode) {
			case 0:
				node.itemCount = 2;
				int choice = moveCursor(node);
				if (choice == -1) {
					node.selectedIndex = -1;
					node.deactivate();
				} else if (choice == 0) {
					if (node.childCount == 1) {
						addHidden(addHidden(node, 6), 23).enabled = true;
						addHidden(node, 21);
					}
					node.children[1].resume();
					node.mode = 1;
				} else if (choice == 1) {
					if (randomInRange(0, 1) == 1) {
						node.selectedIndex = 1;
						node.deactivate();
					} else {
						message = "No escape!";
						node.children[0].resume();
						node.mode = 3;
					}
				}
				break;
			case 1:
				int target = node.children[1].selectedIndex;
				if (target < 0) {
					node.mode = 0;
					break;
				}
				battleTarget = node.children[1].slots[target];
				Sprite enemy = units[battleTarget];
				attacker.targetX = enemy.posX;
				attacker.targetY = enemy.posY + 20;
				attacker.velX = (short) ceilDiv(attacker.targetX - attacker.posX, 6);
				attacker.velY = (short) ceilDiv(attacker.targetY - attacker.posY, 6);
				attacker.state[0] = 2;
				node.children[2].resume();
				node.mode = 2;
				break;
			case 2:
				attacker.state[0] = 0;
				attacker.setPosition(attacker.homeX, attacker.homeY);
				strike(battleActor, battleTarget);
				indexSides();
				node.children[0].resume();
				node.mode = 3;
				break;
			case 3:
				node.selectedIndex = 0;
				node.deactivate();
				break;
		}
	}

	/**
	 * Type 6: the living enemies in slots[0..listCount), as setType collected them.
	 */
	static void drawTargetList(Graphics g, TaskNode node) {
		String[] names = new String[node.listCount];
		for (int i = 0; i < node.listCount; i++) {
			names[i] = unitName(node.slots[i]);
		}
		drawRows(g, node, names, null, false, 120, 196, 112);
	}

	static void updateTargetList(TaskNode node) {
		node.itemCount = node.listCount;
		int choice = moveCursor(node);
		if (choice != -2) {
			node.selectedIndex = choice;
			node.suspend();
		}
	}

	/**
	 * Type 23: an arrow over the enemy under the target list's cursor.
	 */
	static void drawCursor(Graphics g, TaskNode node) {
		Sprite enemy = units[node.parent.slots[actionParams[node.parent.slot]]];
		g.setColor(255, 255, 0);
		g.fillTriangle(enemy.posX + 2, enemy.posY - 24, enemy.posX + 14, enemy.posY - 24, enemy.posX + 8, enemy.posY - 18);
	}

	/**
	 * Type 21: waits until the attacker's step (Sprite mode 2) is over, or a key.
	 */
	static void waitForStep(TaskNode node) {
		Sprite attacker = units[battleActor];
		attacker.updateState();
		if (attacker.state[0] != 2 || keysPressed != 0) {
			node.suspend();
		}
	}

	/**
	 * Victory 7, step in mode: the drops (child 0, gold in child 2), who takes them (child 1),
	 * take them? (child 3), then box 37 and back to the board.
	 */
	static final String[] YES_NO = { "Yes", "No" };

	static void drawVictory(Graphics g, TaskNode node) {
		drawBox(g, 8, 16, 224, lineHeight + 4);
		drawText(g, "Victory!", 14, 21);
		drawRows(g, node.children[0], null, dropList.next, false, 8, 44, 224);
		if (node.mode >= 2) {
			drawRows(g, node.children[1], memberNames, null, false, 8, 150, 104);
		}
		if (node.mode == 3) {
			drawRows(g, node.children[3], YES_NO, null, false, 128, 150, 104);
		}
	}

	static void updateVictory(TaskNode node) {
		TaskNode drops = node.children[0];
		TaskNode members = node.children[1];
		switch (node.mode) {
			case 0:
				drops.startNode = dropList.next;
				drops.itemCount = dropList.size() - 1;
				drops.enabled = true;
				message = dropGold + " gold";
				node.children[2].enabled = true;
				drops.resume();
				node.mode = 1;
				break;
			case 1:
				members.itemCount = partySize;
				members.resume();
				node.mode = 2;
				break;
			case 2:
				if (members.selectedIndex < 0) {
					drops.resume();
					node.mode = 1;
				} else {
					taker = members.selectedIndex;
					node.children[3].resume();
					node.mode = 3;
				}
				break;
			case 3:
				if (node.children[3].selectedIndex == 0) {
					computeDrops(true);
					node.children[2].enabled = false;
					message = memberNames[taker] + " takes the spoils.";
					node.children[4].resume();
					node.mode = 4;
				} else {
					members.resume();
					node.mode = 2;
				}
				break;
			case 4:
				node.selectedIndex = 0;
				node.deactivate();
				break;
		}
	}

	/**
	 * false lists the enemies' drops in a list head of its own and sums their gold; true gives
	 * them to the member who takes them (key items to keyItemList) with the gold.
	 */
	static void computeDrops(boolean give) {
		if (!give) {
			dropList = PooledNode.obtain();
			dropGold = 0;
			for (int i = partySize; i < units.length; i++) {
				int[] row = enemyTable[units[i].kind];
				dropGold += row[3];
				PooledNode.update(dropList, row[4], 6, 1);
			}
		} else {
			for (PooledNode node = dropList.next; node != null; node = node.next) {
				if (itemTable[node.key][1] == 2) {
					PooledNode.update(keyItemList, node.key, 6, node.count);
				} else {
					actors[taker].addItem(node.key, node.count);
				}
			}
			gold += dropGold;
			clearList(dropList);
			dropList.release();
		}
	}

	// Party screens -----------------------------------------------------------

	/**
	 * Type 28, step in mode: the leader's items; a heal item heals the living members and is
	 * used up, any other item opens box 18.
	 */
	static void drawItems(Graphics g, TaskNode node, int x, int y) {
		drawLabel(g, "Items", x, y - lineHeight - 4, 176);
		drawRows(g, node.children[0], null, node.startNode, false, x, y, 176);
	}

	static void updateItems(TaskNode node) {
		TaskNode list = node.children[0];
		if (node.mode == 1) {
			list.itemCount = player.getItemCount();
			node.startNode = player.nodes.next;
			list.resume();
			node.mode = 0;
		} else if (list.selectedIndex < 0) {
			node.deactivate();
		} else {
			int key = list.endNode.key;
			if (itemTable[key][1] == 0) {
				for (int i = 0; i < partySize; i++) {
					if (actors[i].stats[0] > 0) {
						heal(actors[i], itemTable[key][2]);
					}
				}
				player.addItem(key, -1);
				message = itemNames[key] + ": the party heals.";
				node.children[1].resume();
				node.mode = 1;
			} else {
				showItem(list);
			}
		}
	}

	/**
	 * Box 18 for the item under the list's cursor; the list takes control again when it closes.
	 */
	static void showItem(TaskNode list) {
		shownItem = list.endNode.key;
		open(18, 0);
		list.resume();
	}

	/**
	 * Type 10, step in actionParams[8]: roster 4 beside the backdrop 33, which stays active so
	 * its pattern moves; a picked member's items open in 8.
	 */
	static void drawParty(Graphics g, TaskNode node) {
		drawLabel(g, "Party", 8, 160, 104);
	}

	static void updateParty(TaskNode node) {
		TaskNode roster = node.children[0];
		if (actionParams[8] == 0) {
			node.children[3].active = true;
			node.children[3].enabled = true;
			roster.resume();
			actionParams[8] = 1;
		} else if (roster.selectedIndex < 0) {
			node.deactivate();
		} else {
			open(8, 0);
			actionParams[28] = roster.selectedIndex;
			actionParams[8] = 0;
		}
	}

	/**
	 * Type 33: a frame round the screen whose dashes move one pixel a tick.
	 */
	static void drawBackdrop(Graphics g) {
		setColor(g, colorShadow);
		int shift = actionParams[33] % 16;
		for (int i = shift - 16; i < 320; i += 16) {
			g.fillRect(0, i, 4, 8);
			g.fillRect(236, i, 4, 8);
			if (i < 240) {
				g.fillRect(i, 0, 8, 4);
				g.fillRect(i, 316, 8, 4);
			}
		}
	}

	static void updateBackdrop(TaskNode node) {
		actionParams[33]++;
	}

	/**
	 * Type 8: the items of actors[actionParams[28]]; confirm on equipment puts it on or takes it
	 * off and shows the new stats in box 17. "E" marks what is worn.
	 */
	static void drawMemberItems(Graphics g, TaskNode node, int x, int y) {
		Sprite member = actors[actionParams[28]];
		TaskNode list = node.children[0];
		drawLabel(g, memberNames[actionParams[28]], x, y - lineHeight - 4, 176);
		drawRows(g, list, null, list.startNode, false, x, y, 176);
		PooledNode item = list.startNode;
		for (int i = 0; item != null && i < list.firstRow + list.rowsPerPage; i++, item = item.next) {
			if (i >= list.firstRow && itemTable[item.key][1] == 1 && member.statBonuses[itemTable[item.key][2]] > 0) {
				drawText(g, "E", x + 200 - 24, y + 7 + (i - list.firstRow) * lineHeight);
			}
		}
	}

	static void updateMemberItems(TaskNode node) {
		Sprite member = actors[actionParams[28]];
		TaskNode list = node.children[0];
		list.startNode = member.nodes.next;
		list.itemCount = member.getItemCount();
		if (moveCursor(list) == -1) {
			node.deactivate();
		} else if (pressed(264224) && list.endNode != null && itemTable[list.endNode.key][1] == 1) {
			int row = itemTable[list.endNode.key][2];
			member.statBonuses[row] = member.statBonuses[row] > 0 ? 0 : 1;
			member.computeStatModifiers();
			message = itemNames[list.endNode.key] + (member.statBonuses[row] > 0 ? " on" : " off");
			open(17, 0);
		}
	}

	/**
	 * Type 11, step in actionParams[6]: the skills (child 0), the member to heal (child 1, panel
	 * child 2 beside it), message child 3; box 37 when no skill is left.
	 */
	static void drawSkills(Graphics g, TaskNode node) {
		drawLabel(g, "Skills", 8, 16, 224);
		drawRows(g, node.children[0], null, skillList.next, false, 8, 44, 224);
		if (actionParams[6] == 2) {
			drawRows(g, node.children[1], memberNames, null, false, 8, 196, 104);
		}
	}

	static void updateSkills(TaskNode node) {
		TaskNode skills = node.children[0];
		TaskNode members = node.children[1];
		switch (actionParams[6]) {
			case 0:
				skills.itemCount = listLength(1);
				skills.startNode = skillList.next;
				if (skills.itemCount == 0) {
					message = "No skills left.";
					node.children[4].resume();
					actionParams[6] = 4;
				} else {
					skills.resume();
					actionParams[6] = 1;
				}
				break;
			case 1:
				if (skills.selectedIndex < 0) {
					node.deactivate();
					break;
				}
				members.slot = 23;
				actionParams[23] = 0;
				members.rowsPerPage = partySize;
				node.children[2].enabled = true;
				members.resume();
				actionParams[6] = 2;
				break;
			case 2:
				node.children[2].enabled = false;
				actionParams[6] = 0;
				if (members.selectedIndex >= 0) {
					int key = skills.endNode.key;
					heal(actors[members.selectedIndex], itemTable[key][2]);
					PooledNode.update(skillList, key, 6, -1);
					message = memberNames[members.selectedIndex] + " heals.";
					node.children[3].resume();
					actionParams[6] = 3;
				}
				break;
			case 3:
				actionParams[6] = 0;
				break;
			case 4:
				node.deactivate();
				break;
		}
	}

	/**
	 * Type 30: keyItemList under the title text(messageId); confirm opens box 18.
	 */
	static void drawKeyItems(Graphics g, TaskNode node) {
		TaskNode list = node.children[0];
		drawLabel(g, text(messageId), 32, 44, 176);
		drawRows(g, list, null, list.startNode, false, 32, 74, 176);
	}

	static void updateKeyItems(TaskNode node) {
		TaskNode list = node.children[0];
		if (list.selectedIndex < 0) {
			node.deactivate();
		} else {
			showItem(list);
		}
	}

	/**
	 * Type 27: gold and every stat of actors[actionParams[12]]; left and right change member.
	 */
	static void drawStatus(Graphics g, TaskNode node) {
		Sprite member = actors[actionParams[12]];
		drawBox(g, 32, 60, 176, fontHeight * 6 + 12);
		String[] names = { memberNames[actionParams[12]], "Gold", "HP", "Max HP", "Attack", "Defence" };
		int[] values = { -1, gold, member.stats[0], maxHp(member), attack(member), defence(member) };
		for (int i = 0; i < 6; i++) {
			drawText(g, names[i], 38, 66 + i * fontHeight);
			if (values[i] >= 0) {
				drawNumber(g, values[i], 202, 66 + i * fontHeight);
			}
		}
	}

	static void updateStatus(TaskNode node) {
		if (!stepMember(12) && TaskNode.cancelRequested) {
			node.deactivate();
		}
	}

	// Merchant and trader -----------------------------------------------------

	/**
	 * Type 29, step in mode: the goods, the quantity (child 1), who takes it (panel child 2); a
	 * member who holds the equipment or its better one is refused in message child 3, a lack of
	 * gold in box 14. Leaving takes the goods out of shopList again.
	 */
	static void drawMerchant(Graphics g, TaskNode node) {
		drawGold(g);
		drawRows(g, node.children[0], null, shopList.next, true, 8, 44, 224);
		drawQuantity(g, node.mode == 2);
	}

	/**
	 * Hands control to a child at a fresh cursor and moves the screen to the given step.
	 */
	static void resumeStep(TaskNode node, TaskNode child, int slot, int mode) {
		actionParams[slot] = 0;
		child.resume();
		node.mode = mode;
	}

	static void drawGold(Graphics g) {
		drawLabel(g, "Gold", 8, 16, 224);
		drawNumber(g, gold, 226, 21);
	}

	static void drawQuantity(Graphics g, boolean shown) {
		if (shown) {
			drawLabel(g, "x " + (actionParams[29] + 1), 8, 160, 104);
		}
	}

	static void updateMerchant(TaskNode node) {
		TaskNode goods = node.children[0];
		switch (node.mode) {
			case 0:
				goods.resume();
				node.mode = 1;
				break;
			case 1:
				if (goods.selectedIndex < 0) {
					for (PooledNode item = shopList.next; item != null;) {
						PooledNode next = item.next;
						if (item.flags == 1) {
							item.unlink();
							item.release();
						}
						item = next;
					}
					node.deactivate();
				} else {
					resumeStep(node, node.children[1], 29, 2);
				}
				break;
			case 2:
				if (node.children[1].selectedIndex < 0) {
					node.mode = 0;
				} else {
					resumeStep(node, node.children[2], 23, 3);
				}
				break;
			case 3:
				int member = node.children[2].selectedIndex;
				int key = goods.endNode.key;
				int cost = itemTable[key][0] * (node.children[1].selectedIndex + 1);
				node.mode = 0;
				if (member < 0) {
					node.children[1].resume();
					node.mode = 2;
				} else if (itemTable[key][1] == 1 && actors[member].hasItemOrBetter(key)) {
					message = memberNames[member] + " has one.";
					node.children[3].resume();
				} else if (cost > gold) {
					message = "Not enough gold.";
					open(14, 0);
				} else {
					gold -= cost;
					actors[member].addItem(key, node.children[1].selectedIndex + 1);
				}
				break;
		}
	}

	/**
	 * Type 24: Buy back (25), Sell (26), Leave, cursor in actionParams[18].
	 */
	static final String[] TRADER_MENU = { "Buy back", "Sell", "Leave" };

	static void drawTrader(Graphics g) {
		TaskNode node = overlays[overlayCount - 1];
		drawRows(g, node, TRADER_MENU, null, false, 128, 16, 104);
	}

	static void updateTrader(TaskNode node) {
		int choice = moveCursor(node);
		if (choice == 0 || choice == 1) {
			TaskNode screen = node.children[choice];
			screen.mode = 0;
			screen.itemCount = shopList.size() - 1;
			screen.startNode = shopList.next;
			actionParams[17] = 0;
			screen.resume();
		} else if (choice != -2) {
			node.deactivate();
		}
	}

	/**
	 * Type 25, step in mode: what was sold, from shopList; the quantity (child 0), who takes it
	 * (panel child 1), at the full price; a lack of gold in message child 2.
	 */
	static void drawBuyBack(Graphics g, TaskNode node) {
		drawGold(g);
		drawRows(g, node, null, shopList.next, false, 8, 44, 224);
		drawQuantity(g, node.mode == 1);
	}

	static void updateBuyBack(TaskNode node) {
		switch (node.mode) {
			case 0:
				node.startNode = shopList.next;
				node.itemCount = shopList.size() - 1;
				int choice = moveCursor(node);
				if (choice == -1) {
					node.suspend();
				} else if (choice >= 0) {
					resumeStep(node, node.children[0], 29, 1);
				}
				break;
			case 1:
				if (node.children[0].selectedIndex < 0) {
					node.mode = 0;
				} else {
					resumeStep(node, node.children[1], 23, 2);
				}
				break;
			case 2:
				int member = node.children[1].selectedIndex;
				PooledNode item = node.endNode;
				int count = Math.min(node.children[0].selectedIndex + 1, item.count);
				int cost = itemTable[item.key][0] * count;
				node.mode = 0;
				if (member < 0) {
					node.children[0].resume();
					node.mode = 1;
				} else if (cost > gold) {
					message = "Not enough gold.";
					node.children[2].resume();
				} else {
					gold -= cost;
					actors[member].addItem(item.key, count);
					PooledNode.update(shopList, item.key, 6, -count);
				}
				break;
		}
	}

	/**
	 * Type 26, step in mode: whose items (panel child 1, 901), that member's list, the quantity
	 * (child 0); half the price is paid and the items go into shopList. Worn equipment that is
	 * gone is taken off.
	 */
	static void drawSell(Graphics g, TaskNode node) {
		drawGold(g);
		if (node.mode >= 2) {
			drawRows(g, node, null, node.startNode, false, 8, 44, 224);
		}
		drawQuantity(g, node.mode == 3);
	}

	static void updateSell(TaskNode node) {
		Sprite member = actors[actionParams[23]];
		switch (node.mode) {
			case 0:
				resumeStep(node, node.children[1], 23, 1);
				break;
			case 1:
				if (node.children[1].selectedIndex < 0) {
					node.suspend();
				} else {
					actionParams[17] = 0;
					node.mode = 2;
				}
				break;
			case 2:
				node.startNode = member.nodes.next;
				node.itemCount = member.getItemCount();
				int choice = moveCursor(node);
				if (choice == -1) {
					node.mode = 0;
				} else if (choice >= 0) {
					// The quantity goes up to the count held: 3 herbs give 1 to 3.
					node.children[0].itemCount = node.endNode.count;
					resumeStep(node, node.children[0], 29, 3);
				}
				break;
			case 3:
				node.mode = 2;
				if (node.children[0].selectedIndex >= 0) {
					PooledNode item = node.endNode;
					int key = item.key;
					int count = node.children[0].selectedIndex + 1;
					gold += itemTable[key][0] / 2 * count;
					member.addItem(key, -count);
					PooledNode.update(shopList, key, 6, count);
					if (itemTable[key][1] == 1 && member.nodes.findByKey(key) == null) {
						member.statBonuses[itemTable[key][2]] = 0;
						member.computeStatModifiers();
					}
				}
				break;
		}
	}
}
