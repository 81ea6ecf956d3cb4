/*
 * Builds a tree of pooled UI task nodes, where each node's type selects its drawing and update
 * handler in GameCanvas. setType resets a node and builds its hidden child nodes from the same
 * pool. Each tick, update runs the handler of an active node, while an inactive node passes the
 * call to its children instead. Control moves down through resume, which deactivates the parent,
 * and back up through deactivate, which reactivates the parent. render draws every enabled node,
 * parent first. The static fields carry a single command and input state that all nodes share.
 */
import javax.microedition.lcdui.Graphics;

public final class TaskNode implements UiLayout {
	/**
	 * This flag is consumed by update. It lets a fresh node run its handler on the same call
	 * instead of skipping that call.
	 */
	static boolean resetPending;
	static boolean cancelRequested = false;
	static int pendingCommand = -1;
	static int commandArg = -1;
	static boolean inputBlocked = false;

	private static TaskNode[] pool = null;
	static int poolTop = 0;

	/**
	 * These mark positions in a PooledNode list: an item list, skillList, shopList or keyItemList,
	 * depending on the type set by setType.
	 */
	PooledNode startNode = null;
	PooledNode endNode = null;

	/**
	 * setType fills this for types 13 to 18. Entries 0 and 2 are fixed at 32 and 176, and entries
	 * 1 and 3 come from UiLayout or from constants.
	 */
	int[] bounds = new int[4];

	boolean enabled = true;

	int childCount = 0;
	/**
	 * The capacity is fixed at 8 and addChild does not grow it. The largest trees built here are
	 * type 7 and type 11, with five children each.
	 */
	TaskNode[] children = new TaskNode[8];

	int elapsed = 0;
	boolean active = true;
	int type = 0;
	byte phase;
	int slot;
	/**
	 * While this is set, the next update call only clears it and returns, unless resetPending is
	 * also set.
	 */
	boolean fresh = true;
	boolean ownsMenu = false;
	int tick = 0;
	Sprite icon = null;
	boolean dirty = false;

	int itemCount;
	/**
	 * Holds the next, previous and confirm masks, in that order, as set by setKeyMasks.
	 */
	int[] keyMasks;
	int[] pageMasks;
	int scrollOffset;
	int selectedIndex;
	int rowsPerPage;
	int[] slots;
	int mode;
	int listCount;
	int firstRow;
	int anchor;
	int delay;
	int lastIndex;
	boolean wrap;
	int textId;
	boolean looping;
	TaskNode parent;

	// Constructors ------------------------------------------------------------

	private TaskNode() { }

	/**
	 * The pool must be filled before any obtain call. Its 32 nodes are shared by every tree,
	 * including the nested children that setType creates.
	 */
	static void initPool() {
		pool = new TaskNode[32];
		poolTop = 31;
		for (int i = 0; i < 32; i++) {
			pool[i] = new TaskNode();
		}
	}

	// Functions ---------------------------------------------------------------

	private void setPageMasks(int next, int previous) {
		// Always stores the fixed pair 4112 and 1032, which are the same values every caller here
		// passes.
		if (pageMasks == null) {
			pageMasks = new int[2];
		}
		pageMasks[0] = 4112;
		pageMasks[1] = 1032;
	}

	private void setKeyMasks(int next, int previous, int confirm, boolean wrap) {
		if (keyMasks == null) {
			keyMasks = new int[3];
		}
		keyMasks[0] = next;
		keyMasks[1] = previous;
		keyMasks[2] = confirm;
		this.wrap = wrap;
	}

	/**
	 * Unlike PooledNode.obtain, this does not reset the node. Flags such as active, enabled and
	 * textId keep earlier values until setType or the caller overwrites them, so each call here is
	 * followed by setType.
	 */
	static TaskNode obtain() {
		TaskNode node = pool[poolTop];
		poolTop--;
		return node;
	}

	/**
	 * Drops references so that a pooled node holds no list nodes, sprite or parent. childCount is
	 * left as it is; setType zeroes it.
	 */
	private void clearState() {
		listCount = 0;
		slots = null;
		icon = null;
		pageMasks = null;
		keyMasks = null;
		parent = null;
		startNode = null;
		endNode = null;
	}

	/**
	 * The caller must keep childCount below 8 beforehand.
	 */
	final void addChild(TaskNode child) {
		child.parent = this;
		children[childCount] = child;
		childCount++;
	}

	/**
	 * Draws this node's own content only when it is enabled, then each enabled child in index
	 * order, so children are painted over their parent. Types without a case, such as 12 and 21,
	 * draw nothing themselves but still draw their children.
	 */
	final void render(Graphics graphics) {
		if (enabled) {
			switch (type) {
				case 1:
					GameCanvas.drawField(graphics);
					break;
				case 2:
					GameCanvas.drawUnitPanel(graphics, this);
					break;
				case 3:
				case 4:
					GameCanvas.drawRoster(graphics, this);
					break;
				case 5:
					GameCanvas.drawBoard(graphics);
					break;
				case 6:
					GameCanvas.drawTargetList(graphics, this);
					break;
				case 7:
					GameCanvas.drawVictory(graphics, this);
					break;
				case 8:
					GameCanvas.drawMemberItems(graphics, this, 32, 74);
					break;
				case 9:
					GameCanvas.drawCommandMenu(graphics, this);
					break;
				case 10:
					GameCanvas.drawParty(graphics, this);
					break;
				case 11:
					GameCanvas.drawSkills(graphics, this);
					break;
				case 13:
					GameCanvas.drawActionButtons(graphics, this);
					break;
				case 14:
					GameCanvas.drawRefusal(graphics, this);
					break;
				case 15:
					GameCanvas.drawDefeat(graphics, this);
					break;
				case 16:
					GameCanvas.drawEnemyAction(graphics, this);
					break;
				case 17:
					GameCanvas.drawStatusPanel(graphics, this);
					break;
				case 18:
					GameCanvas.drawItemDetail(graphics, this);
					break;
				case 19:
					GameCanvas.drawHud(graphics);
					break;
				case 20:
					GameCanvas.drawFieldMenu(graphics, this);
					break;
				case 23:
					GameCanvas.drawCursor(graphics, this);
					break;
				case 24:
					GameCanvas.drawTrader(graphics);
					break;
				case 25:
					GameCanvas.drawBuyBack(graphics, this);
					break;
				case 26:
					GameCanvas.drawSell(graphics, this);
					break;
				case 27:
					GameCanvas.drawStatus(graphics, this);
					break;
				case 28:
					GameCanvas.drawItems(graphics, this, 32, 74);
					break;
				case 29:
					GameCanvas.drawMerchant(graphics, this);
					break;
				case 30:
					GameCanvas.drawKeyItems(graphics, this);
					break;
				case 31:
					GameCanvas.drawInfoBox(graphics);
					break;
				case 32:
					GameCanvas.drawMainMenu(graphics);
					break;
				case 33:
					GameCanvas.drawBackdrop(graphics);
					break;
				case 34:
					GameCanvas.drawTitleScreen(graphics);
					break;
				case 37:
					GameCanvas.drawMessageBox(graphics);
					break;
				case 39:
					GameCanvas.drawDialog(GameCanvas.dialogPage);
					break;
			}
		}
		for (int i = 0; i < childCount; i++) {
			if (children[i].enabled) {
				children[i].render(graphics);
			}
		}
	}

	/**
	 * On the call after setType or resume, the node skips its handler once unless resetPending was
	 * raised. An active node handles the tick itself and its children are not updated. An inactive
	 * node only forwards the call to its children.
	 */
	final void update() {
	    if (fresh) {
	        fresh = false;
	        if (!resetPending) {
	            return;
	        }
	        resetPending = false;
	    }

		dirty = false;

		if (active) {
		    switch (type) {
				case 1:
					GameCanvas.updateField(this);
					break;
				case 2:
					GameCanvas.updateMenuState(this);
					break;
				case 3:
				case 4:
					GameCanvas.updateRoster(this);
					break;
				case 5:
					GameCanvas.updateBoard(this);
					break;
				case 6:
					GameCanvas.updateTargetList(this);
					break;
				case 7:
					GameCanvas.updateVictory(this);
					break;
				case 8:
					GameCanvas.updateMemberItems(this);
					break;
				case 9:
					GameCanvas.updateCommandMenu(this);
					break;
				case 10:
					GameCanvas.updateParty(this);
					break;
				case 11:
					GameCanvas.updateSkills(this);
					break;
				case 12:
					GameCanvas.updateList(this);
					break;
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
					GameCanvas.finishSelection(this);
					break;
				case 19:
					GameCanvas.tickTimer(this);
					break;
				case 20:
					GameCanvas.updateFieldMenu(this);
					break;
				case 21:
					GameCanvas.waitForStep(this);
					break;
				case 24:
					GameCanvas.updateTrader(this);
					break;
				case 25:
					GameCanvas.updateBuyBack(this);
					break;
				case 26:
					GameCanvas.updateSell(this);
					break;
				case 27:
					GameCanvas.updateStatus(this);
					break;
				case 28:
					GameCanvas.updateItems(this);
					break;
				case 29:
					GameCanvas.updateMerchant(this);
					break;
				case 30:
					GameCanvas.updateKeyItems(this);
					break;
				case 31:
					GameCanvas.updateTimer(this);
					break;
				case 32:
					GameCanvas.updateMainMenu(this);
					break;
				case 33:
					GameCanvas.updateBackdrop(this);
					break;
				case 34:
					GameCanvas.updateTitle(this);
					break;
				case 37:
					GameCanvas.updateMenuState(this);
					break;
				case 39:
					GameCanvas.updateDialog(GameCanvas.dialogPage);
					// A type 39 dialog hands control back to its parent as soon as
					// GameCanvas.encounterRoll becomes nonzero.
					if (GameCanvas.encounterRoll != 0) {
						deactivate();
					}
					break;
			}

			// Runs after the handler, so a cancel raised during this tick also lifts the input
			// block set by command 2.
			if (cancelRequested) {
				cancelRequested = false;
				inputBlocked = false;
			}

		} else {
			for (int i = 0; i < childCount; i++) {
				children[i].update();
			}
		}
	}

	/**
	 * Reactivates the parent and marks it fresh, so the parent skips its next update. A root node
	 * marked ownsMenu releases the current menu through GameCanvas instead.
	 */
	final void deactivate() {
		if (parent != null) {
			parent.active = true;
			parent.fresh = true;
		} else if (ownsMenu) {
			GameCanvas.releaseCurrent();
		}
		active = false;
	}

	/**
	 * Only the child at index becomes active and fresh. Every child's selection is cleared. An
	 * index outside 0 to childCount - 1 leaves all the children inactive.
	 */
	final void activateChild(int index) {
		for (int i = 0; i < childCount; i++) {
			if (index == i) {
				children[i].active = true;
				children[i].fresh = true;
			} else {
				children[i].active = false;
			}
			children[i].selectedIndex = -1;
		}
	}

	/**
	 * Always removes and returns children[0], whichever index is passed, and shifts the rest down
	 * by one. The vacated last array slot still holds its old reference, but childCount no longer
	 * covers it.
	 */
	final TaskNode removeChild(int index) {
		TaskNode firstChild;
		if (childCount > 0) {
			firstChild = children[0];
			children[0].parent = null;
			for (int i = 0; i < childCount - 1; i++) {
				children[i] = children[i + 1];
			}
			childCount--;
		} else {
			firstChild = null;
		}
		return firstChild;
	}

	/**
	 * Resets the node and builds the child tree for type. The block after the switch runs for
	 * every type and finally zeroes actionParams[slot]. Types that do not set slot, such as 10, 13
	 * to 18, 27, 28 and 30, keep the slot value from the node's earlier use.
	 */
	final void setType(int type) {
		childCount = 0;
		listCount = 0;
		this.type = type;
		anchor = -1;
		phase = -1;
		itemCount = 0;
		looping = false;
		// slots is allocated here only when absent. clearState nulls it, so a recycled node starts
		// again with 8 entries.
		if (slots == null) {
			slots = new int[8];
		}
		switch (type) {
			case 1:
				slot = 0;
				break;
			case 2:
				slot = 23;
				break;
			case 3:
			case 4:
				slot = 23;
				// Types 3 and 4 get a hidden unit panel (type 2) and a hidden timer (type 19) as
				// children 0 and 1.
				GameCanvas.actionParams[23] = 0;
				TaskNode child = obtain();
				child.setType(2);
				addChild(child);
				child.active = false;
				child.enabled = false;
				TaskNode child3;
				child3 = obtain();
				child3.setType(19);
				addChild(child3);
				child3.active = false;
				child3.enabled = false;
				break;
			case 5:
				slot = 1;
				GameCanvas.indexSides();
				break;
			case 6:
				slot = 2;
				listCount = 0;
				// Copies the side B indices into slots and grows the array by 8 whenever it is
				// full. For example, with sideBCount 10, the ninth copy grows slots from 8 to 16
				// entries.
				for (int i = 0; i < GameCanvas.sideBCount; i++) {
					int sideIndex = GameCanvas.sideBIndices[i];
					if (listCount >= slots.length) {
						int[] grown = new int[slots.length + 8];
						System.arraycopy(slots, 0, grown, 0, slots.length);
						slots = grown;
					}
					slots[listCount] = sideIndex;
					listCount++;
				}
				break;
			case 7:
				TaskNode child4;
				child4 = obtain();
				// The five children of type 7, by index, are: a 6-entry list showing 4 rows on
				// slot 4, a second list on slot 26, a timer, a 2-entry wrapping list on slot 5,
				// and a type 37 message box.
				child4.setType(12);
				addChild(child4);
				child4.slot = 4;
				child4.active = false;
				child4.enabled = false;
				child4.itemCount = 6;
				child4.rowsPerPage = 4;
				child4.firstRow = 0;
				child4.setKeyMasks(16388, 258, 264224, false);
				child4.setPageMasks(4112, 1032);
				TaskNode child5;
				child5 = obtain();
				child5.setType(12);
				child5.active = false;
				addChild(child5);
				child5.enabled = false;
				child5.rowsPerPage = 4;
				child5.setKeyMasks(16388, 258, 264224, false);
				slot = 3;
				mode = 0;
				child5 = obtain();
				child5.setType(19);
				addChild(child5);
				child5.active = false;
				child5.enabled = false;
				child5 = obtain();
				child5.setType(12);
				addChild(child5);
				child5.slot = 5;
				child5.active = false;
				child5.enabled = false;
				child5.itemCount = 2;
				child5.setKeyMasks(16388, 258, 264224, true);
				GameCanvas.computeDrops(false);
				TaskNode child6;
				child6 = obtain();
				child6.setType(37);
				child6.active = false;
				child6.enabled = false;
				addChild(child6);
				break;
			case 8:
				slot = 28;
				// actionParams[28] is zeroed just before it is used as an actor index, so the item
				// list below always reads from actors[0].
				GameCanvas.actionParams[slot] = 0;
				child4 = obtain();
				child4.setType(12);
				addChild(child4);
				child4.active = false;
				child4.slot = 26;
				child4.icon = GameCanvas.iconSheet;
				child4.itemCount = GameCanvas.actors[GameCanvas.actionParams[slot]].getItemCount();
				child4.rowsPerPage = 2;
				child4.firstRow = 0;
				child4.setKeyMasks(16388, 258, 0, false);
				child4.setPageMasks(4112, 1032);
				// Start and end both begin at the first item entry, past the list head.
				child4.startNode = GameCanvas.actors[GameCanvas.actionParams[slot]].nodes.next;
				child4.endNode = GameCanvas.actors[GameCanvas.actionParams[slot]].nodes.next;
				break;
			case 9:
				slot = 9;
				GameCanvas.actionParams[slot] = 0;
				child4 = obtain();
				child4.setType(19);
				addChild(child4);
				// Only enabled is cleared here. active keeps whatever value the pooled node last
				// had.
				child4.enabled = false;
				break;
			case 10:
				GameCanvas.actionParams[8] = 0;
				child4 = obtain();
				// The type 4 child builds its own panel and timer children, which makes this a
				// three-level tree.
				child4.setType(4);
				addChild(child4);
				child4.active = false;
				child4.enabled = false;
				child5 = obtain();
				child5.setType(2);
				addChild(child5);
				child5.active = false;
				child5.enabled = false;
				child6 = obtain();
				child6.setType(36);
				addChild(child6);
				child6.active = false;
				child6.enabled = false;
				TaskNode child7;
				child7 = obtain();
				child7.setType(33);
				addChild(child7);
				child7.active = false;
				child7.enabled = false;
				break;
			case 11:
				slot = 6;
				GameCanvas.actionParams[12] = 0;
				child4 = obtain();
				// The skill list and the party list both take slot 26 from setType(12), so they
				// share actionParams[26].
				child4.setType(12);
				addChild(child4);
				child4.active = false;
				child4.enabled = false;
				child4.rowsPerPage = 4;
				// The skill list starts at the entry after the skillList head, with its length
				// taken from GameCanvas.listLength(1).
				child4.itemCount = GameCanvas.listLength(1);
				child4.startNode = GameCanvas.skillList.next;
				child4.endNode = GameCanvas.skillList.next;
				child4.setKeyMasks(16388, 258, 264224, false);
				child5 = obtain();
				child5.setType(12);
				addChild(child5);
				child5.active = false;
				child5.enabled = false;
				child5.itemCount = GameCanvas.partySize;
				child5.setKeyMasks(16388, 258, 264224, false);
				child6 = obtain();
				child6.setType(2);
				addChild(child6);
				child6.active = false;
				child6.enabled = false;
				child5 = obtain();
				child5.setType(19);
				addChild(child5);
				child5.active = false;
				child5.enabled = false;
				child6 = obtain();
				child6.setType(37);
				addChild(child6);
				child6.active = false;
				child6.enabled = false;
				break;
			case 12:
				slot = 26;
				listCount = 0;
				firstRow = 0;
				break;
			case 13:
				bounds[2] = 176;
				bounds[3] = UiLayout.boxHeight;
				bounds[0] = 32;
				bounds[1] = UiLayout.boxY;
				break;
			case 14:
				bounds[2] = 176;
				bounds[3] = UiLayout.menuWidth;
				bounds[0] = 32;
				bounds[1] = UiLayout.menuX;
				break;
			case 15:
				bounds[2] = 176;
				bounds[3] = UiLayout.listHeight;
				bounds[0] = 32;
				bounds[1] = UiLayout.listY;
				break;
			case 16:
				bounds[2] = 176;
				bounds[3] = 50;
				bounds[0] = 32;
				bounds[1] = 135;
				break;
			case 17:
				bounds[0] = 32;
				bounds[1] = UiLayout.menuY;
				bounds[2] = 176;
				bounds[3] = UiLayout.menuHeight;
				break;
			case 18:
				bounds[0] = 32;
				bounds[1] = UiLayout.dialogY;
				bounds[2] = 176;
				bounds[3] = UiLayout.dialogHeight;
				break;
			case 19:
				// The timer counts down from a delay of 20. It has no drawing or update of its own
				// beyond tickTimer and drawHud.
				delay = 20;
				slot = 35;
				break;
			case 20:
				slot = 16;
				itemCount = 5;
				break;
			case 24:
				slot = 18;
				// The trader offers 3 choices, with hidden buy-back (type 25) and sell (type 26)
				// subtrees as children 0 and 1.
				itemCount = 3;
				child4 = obtain();
				child4.setType(25);
				addChild(child4);
				child4.active = false;
				child4.enabled = false;
				child5 = obtain();
				child5.setType(26);
				addChild(child5);
				child5.active = false;
				child5.enabled = false;
				GameCanvas.actionParams[slot] = 0;
				break;
			case 25:
				slot = 17;
				rowsPerPage = 4;
				firstRow = 0;
				// One is subtracted because size() counts the shopList head.
				itemCount = GameCanvas.shopList.size() - 1;
				child4 = obtain();
				child4.setType(12);
				addChild(child4);
				child4.slot = 29;
				child4.active = false;
				child4.enabled = false;
				// With rowsPerPage above itemCount, all 99 entries fit on one page.
				child4.itemCount = 99;
				child4.rowsPerPage = 100;
				child4.setKeyMasks(4112, 1032, 264224, false);
				child5 = obtain();
				child5.setType(2);
				addChild(child5);
				child5.active = false;
				child5.enabled = false;
				child5.textId = 900;
				GameCanvas.actionParams[slot] = 0;
				child4 = obtain();
				child4.setType(19);
				addChild(child4);
				child4.active = false;
				child4.enabled = false;
				break;
			case 26:
				slot = 17;
				rowsPerPage = 4;
				firstRow = 0;
				child4 = obtain();
				child4.setType(12);
				addChild(child4);
				child4.slot = 29;
				child4.active = false;
				child4.enabled = false;
				child4.setKeyMasks(4112, 1032, 264224, false);
				child5 = obtain();
				child5.setType(2);
				addChild(child5);
				child5.active = false;
				child5.enabled = false;
				child5.textId = 901;
				GameCanvas.actionParams[slot] = 0;
				break;
			case 27:
				GameCanvas.actionParams[12] = 0;
				GameCanvas.actionParams[13] = 0;
				break;
			case 28:
				rowsPerPage = 2;
				child4 = obtain();
				child4.setType(12);
				addChild(child4);
				child5 = obtain();
				child5.setType(19);
				child5.enabled = false;
				addChild(child5);
				child4.itemCount = GameCanvas.player.getItemCount();
				child4.rowsPerPage = rowsPerPage;
				// child4.slot is 26, as set by setType(12) just above.
				GameCanvas.actionParams[child4.slot] = 0;
				child4.firstRow = 0;
				child4.setKeyMasks(16388, 258, 2080, false);
				// The markers are stored on this node, not on the child list. This differs from
				// types 8, 11 and 29.
				startNode = GameCanvas.player.nodes.next;
				endNode = startNode;
				// This must follow addChild. resume deactivates child4's parent, and that parent
				// is set only by addChild, so this node gives control to the list.
				child4.resume();
				break;
			case 29:
				PooledNode current = GameCanvas.shopList;
				// Ten new nodes, keys 5 through 14 with flags 1, are inserted in order directly
				// after the shopList head, ahead of any existing entries.
				for (int i = 0; i < 10; i++) {
					PooledNode node = PooledNode.obtain();
					node.key = i + 5;
					node.flags = 1;
					current.linkAfter(node);
					current = current.next;
				}
				child4 = obtain();
				child4.setType(12);
				addChild(child4);
				// The flag is set directly instead of through resume, so this node also stays
				// active and keeps handling updates itself.
				child4.active = true;
				child4.rowsPerPage = 4;
				child4.itemCount = 10;
				child4.startNode = GameCanvas.shopList.next;
				child4.endNode = GameCanvas.shopList.next;
				child4.setKeyMasks(16388, 258, 2080, false);
				child5 = obtain();
				child5.setType(12);
				addChild(child5);
				child5.slot = 29;
				child5.active = false;
				child5.enabled = false;
				child5.itemCount = 99;
				child5.rowsPerPage = 99;
				child5.setKeyMasks(4112, 1032, 264224, false);
				child6 = obtain();
				child6.setType(2);
				addChild(child6);
				child6.active = false;
				child6.enabled = false;
				child6.textId = 900;
				child4 = obtain();
				child4.setType(19);
				addChild(child4);
				child4.active = false;
				child4.enabled = false;
				break;
			case 30:
				PooledNode first = GameCanvas.keyItemList.next;
				child4 = obtain();
				child4.setType(12);
				addChild(child4);
				// resume runs before the list's fields are filled. Only the parent's active flag
				// and the child's selection and timer state depend on it.
				child4.resume();
				child4.rowsPerPage = 4;
				child4.setKeyMasks(16388, 258, 2080, false);
				GameCanvas.actionParams[child4.slot] = 0;
				child4.firstRow = 0;
				startNode = null;
				endNode = null;
				child4.startNode = first;
				child4.endNode = first;
				int count = 0;
				// Counts every node after the keyItemList head, the same as keyItemList.size() - 1.
				for (; first != null;) {
					count++;
					first = first.next;
				}
				child4.itemCount = count;
				child5 = obtain();
				child5.setType(19);
				addChild(child5);
				child5.enabled = false;
				child5.active = false;
				GameCanvas.messageId = 1004;
				break;
			case 31:
				delay = 20;
				break;
			case 32:
				slot = 32;
				GameCanvas.actionParams[32] = 0;
				break;
			case 33:
				slot = 33;
				GameCanvas.actionParams[33] = 0;
				break;
			case 34:
				slot = 34;
				break;
			case 37:
				GameCanvas.message = "";
				break;
			case 39:
				// textId is not set by setType, so this uses the value assigned on the node
				// beforehand.
				GameCanvas.setDialogText(textId, 0, 5, -1);
				break;
		}
		// These run after the type-specific setup. The last step zeroes actionParams[slot], even
		// for types that already zeroed it.
		elapsed = 0;
		fresh = true;
		dirty = false;
		selectedIndex = -1;
		lastIndex = -1;
		GameCanvas.actionParams[slot] = 0;
	}

	/**
	 * Works depth first, returning each child's subtree to the pool before this node. The children
	 * array is emptied, but childCount stays as it is until setType resets it.
	 */
	final void recycle() {
	    for (int i = 0; i < childCount; i++) {
	    	children[i].clearState();
	    	children[i].recycle();
	    	children[i] = null;
	    }

	    clearState();
		poolTop++;
		pool[poolTop] = this;
	}

	/**
	 * Gives control back first, through deactivate, and then hides the node so render skips it.
	 */
	final void suspend() {
		deactivate();
		enabled = false;
	}

	/**
	 * Takes control from the parent, then restarts this node's selection and elapsed time. fresh
	 * makes the node skip its first update.
	 */
	final void resume() {
	    if (parent != null) {
	        parent.active = false;
	    }
		active = true;
		enabled = true;
		fresh = true;
		selectedIndex = -1;
		elapsed = 0;
	}

	/**
	 * Unlike recycle, this keeps the node itself and its list markers. Only the subtrees go back
	 * to the pool.
	 */
	final void clearChildren() {
		for (int i = 0; i < childCount; i++) {
			children[i].recycle();
			children[i] = null;
		}
		childCount = 0;
	}

	/**
	 * Applies the shared pendingCommand to this node's slot. Command 1 stores commandArg, command
	 * 2 blocks input until a cancel is processed in update, and command 4 zeroes the slot. Any
	 * other value does nothing.
	 */
	final void handleCommand() {
		switch (pendingCommand) {
			case 1:
				if (slot >= 0) {
					GameCanvas.actionParams[slot] = commandArg;
				}
				break;
			case 2:
				inputBlocked = true;
				break;
			case 4:
				if (slot >= 0) {
					GameCanvas.actionParams[slot] = 0;
				}
		}
	}
}
