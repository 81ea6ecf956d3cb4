import javax.microedition.lcdui.Font;

/**
 * Implementing classes read these constants unqualified. They are computed once, in textual order,
 * when the interface initializes, so font must stay above everything that measures it.
 */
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
		long[] offsets = {
			    0L,   4289L,    5213L,    6030L,    6871L,    7512L,    9406L,    44421L,    47382L,    47944L,    48019L,    48046L,    48327L,    51333L,    52290L,    52811L,    53130L,    53329L,    54719L,    55240L,
			56041L,	  56320L,   57081L,   58107L,   58702L,   59257L,	61519L,	  62614L,	 63011L,	63174L,	   63313L,	 63452L,   63711L,   63898L,   64061L,   64342L,   64637L,   64772L,   64887L,   64935L,	65388L,	  65455L,	65733L,	66419L,
			67107L,   67571L,	68139L,   68717L,   69403L,   69779L,   70339L,   71130L,	 71564L,    71998L,   72480L,   72938L,   73857L,   75072L,   76613L,   77975L,   79737L,   80942L,   82686L,   84329L,
			85394L,   87218L,   87347L,   88241L,   88329L,   89372L,   89670L,   90112L,   90684L,   91059L,   91198L,   91337L,   91476L,	 91615L,   91754L,   94700L,   109134L,  110676L,  110833L,  111774L,
			112715L,  113368L,  113813L,  114038L,  114065L,  114152L,  114242L,	 114332L,  114422L,  114512L,  114602L,	 114692L,  114766L,	114840L
		};
		return Font.getFont(0, 0, 8);
	}

	final static int fontHeight = font.getHeight();
	/**
	 * Pixel width of the one-character string, measured once from the loaded font.
	 */
	final static int wideCharWidth = font.stringWidth("\u5bbd");

	final static int menuWidth = fontHeight * 2 + 10;
	/**
	 * Centers the box on x = 160; with fontHeight 12, menuWidth is 34 and menuX is 143.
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
		int[] yPositions = { 130, 105, 155, 130, 130 };
		int[] widthLimits = { 170, 170, 170, 145, 195 };
		return fontHeight * 3;
	}

	/**
	 * With fontHeight 12 this is 46, ten more than baseline's 36.
	 */
	final static int baselineGap = fontHeight * 3 + 10;

	/**
	 * Leaves one font height of margin before x = 320.
	 */
	final static int marginRight = 320 - fontHeight;
}
