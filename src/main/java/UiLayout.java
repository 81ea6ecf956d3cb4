/*
 * Collects layout constants shared by every implementing class. A table of per-entry widths comes
 * first, followed by font metrics from one small system font and box sizes and positions derived
 * from the font height. Most boxes are two lines tall plus 10 and centred on y = 160.
 */
import javax.microedition.lcdui.Font;

interface UiLayout {
	final static int[] widths = {
		  7,   0,   0,   5,   4,   3,   2,   4,   3,   1,
		  3,   2,   3,   4,   1,   0,   6,   3,   3,   2,
		  3,   3,   0,   0,   2,   2,   4,   4,   1,   3,
		  6,   5,   2,   5,   3,   3,   1,   3,   3,   3,
		  1,   6,   7,   6,   7,   6,   0,   1,   3,   3,
		  3,   3,   2,   1,   1,   3,   1,   2,
	};

	final static Font font = createFont();

	static Font createFont() {
		// Face 0, style 0 and size 8 are Font.FACE_SYSTEM, Font.STYLE_PLAIN and Font.SIZE_SMALL.
		return Font.getFont(0, 0, 8);
	}

	final static int fontHeight = font.getHeight();
	/**
	 * This measures the width of one CJK character in this font.
	 */
	final static int wideCharWidth = font.stringWidth("\u5bbd");

	final static int menuWidth = fontHeight * 2 + 10;
	/**
	 * This centres the value on 160. For example, with a font height of 12, menuWidth is 34 and
	 * menuX is 160 - 17 = 143.
	 */
	final static int menuX = 160 - (menuWidth >> 1);

	final static int menuHeight = fontHeight * 2 + 10;
	final static int menuY = 160 - (menuHeight >> 1);

	final static int listHeight = fontHeight * 2 + 10;
	final static int listY = 160 - (listHeight >> 1);

	final static int dialogHeight = fontHeight * 2 + 10;
	final static int dialogY = 160 - (dialogHeight >> 1);

	final static int boxHeight = fontHeight * 2 + 10;
	final static int boxY = 160 - (boxHeight >> 1);

	final static int lineHeight = fontHeight + 10;

	final static short[] colorHighlight = {
		177, 194, 194
	};

	final static short[] colorFace = {
		158, 191, 224
	};

	final static short[] colorShadow = {
		46, 65, 46
	};

	final static short[] colorBase = {
		158, 191, 224
	};

	final static int baseline = computeBaseline();

	static int computeBaseline() {
		return fontHeight * 3;
	}

	final static int baselineGap = fontHeight * 3 + 10;

	/**
	 * This places the edge one font height in from 320.
	 */
	final static int marginRight = 320 - fontHeight;
}
