/*
 * JUnit checks of the chooser, the code grids, gallery paging, text fields, sprites, tile sheets
 * and the key queue. They drive the running game through Phone's key presses, or call handleKey on
 * panels built by hand. Several tests start from MenuTest.mainMenu and reach a screen by its
 * main-menu index. Tests that work on the shared game directly sit between Phone.pause and a
 * finally block. That block calls Phone.resume and puts back the game fields the test set, so
 * later tests see the game as it was.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class ChooserTest
{
	static final int FIRE = Phone.FIRE, UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT;

	@Test
	public void entriesPickEntryAndLine()
	{
		// The listener collects the text of each emulator message; the second link handed to
		// platformRequest is looked for there.
		final Vector messages = new Vector();
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable throwable)
			{
				messages.addElement(text);
			}
		});
		Game game = MenuTest.mainMenu();
		// Three Entry-n properties are expected, the first without a first link, so select opens
		// the chooser with slot 1.
		assertEquals(3, game.entryCount);
		assertNull(game.entries[0][0]);
		MenuTest.open(6);
		ItemListPanel s = Phone.current();
		assertEquals(14, s.screenId);
		assertArrayEquals(new short[] {149, 150, 151, 146, 147, 148, 152, 153, 154}, s.itemIds);
		assertEquals(1, s.slot);
		// DOWN leaves slot 1, because press toggles the line only when the entry has both links.
		Phone.press(DOWN);
		assertEquals(1, s.slot);
		// RIGHT moves to entry (0 + 1) % 3 = 1; that entry has a first link, so slot falls back to
		// 0.
		Phone.press(RIGHT);
		assertEquals(1, s.cursorIndex);
		assertEquals(0, s.slot);
		assertEquals(3, s.leftAction);
		Phone.press(DOWN);
		assertEquals(1, s.slot);
		// With slot 1, FIRE runs the left action, which passes the entry's second link to
		// platformRequest; the loop waits up to 40 × 50 ms for the message.
		Phone.press(FIRE);
		for (int i = 0; i < 40 && messages.isEmpty(); i++)
			Phone.sleep(50);
		assertTrue(messages.toString().indexOf("http://localhost/blocks") >= 0);
		// UP toggles back to slot 0, where FIRE opens grid 16; SOFT_RIGHT returns to the same
		// panel, and two LEFTs wrap the cursor 1 → 0 → 2, each step adding entryCount - 1.
		Phone.press(UP, FIRE);
		assertEquals(16, Phone.current().screenId);
		Phone.press(Phone.SOFT_RIGHT, LEFT, LEFT);
		assertSame(s, Phone.current());
		assertEquals(2, s.cursorIndex);
		assertEquals(0, s.slot);
	}

	@Test
	public void codeGridsTakeDigitsAndAccept()
	{
		Game game = MenuTest.mainMenu();
		MenuTest.open(6);
		Phone.press(RIGHT, FIRE);
		ItemListPanel grid = Phone.current();
		assertEquals(16, grid.screenId);
		assertEquals(2, grid.variant);
		assertNotNull(grid.images[0]);
		assertNotNull(grid.images[1]);
		// Digit keys arrive as 128 << digit; the strings are the grid's first row after each run
		// of keys.
		Phone.press('1', '2', RIGHT, '3', '3');
		assertEquals("1230000000", new String(grid.charGrid[0]));
		Phone.press(Phone.CLEAR);
		assertEquals("1200000000", new String(grid.charGrid[0]));
		// After the 2.3 s pause the row is expected to hold 4 and then 5 in adjacent cells.
		Phone.press('4');
		Phone.sleep(2300);
		Phone.press('5');
		assertEquals("1245000000", new String(grid.charGrid[0]));
		// On screen 16 the left soft key opens screen 15, and FIRE with three right soft keys lead
		// back to the main menu.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(15, Phone.current().screenId);
		Phone.press(FIRE, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		assertEquals(5, Phone.current().screenId);

		// Item 4 opens screen 6; UP, UP, FIRE reach grid 21, also variant 2, and since 21 is not
		// 16 its left action falls through to goBack.
		MenuTest.open(4);
		Phone.press(UP, UP, FIRE);
		assertEquals(21, Phone.current().screenId);
		assertEquals(2, Phone.current().variant);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(6, Phone.current().screenId);
	}

	@Test
	public void galleryTurnsPagesAndLoadsThumbnails()
	{
		Game game = MenuTest.mainMenu();
		MenuTest.open(5);
		ItemListPanel s = Phone.current();
		assertEquals(8, s.screenId);
		// The 30 gallery rows show 7 to a page.
		assertEquals(30, s.totalEntries);
		assertEquals(7, s.itemCount);
		// At 50 ms a frame, 500 ms lets run turn about ten frames, and it loads one thumbnail a
		// frame, so the first 7 are there.
		Phone.sleep(500);
		assertEquals(7, game.pageBase);
		for (int i = 0; i < 7; i++)
			assertNotNull(game.thumbs[i]);
		Image frame = Image.createImage(176, 208);
		game.paintFrame(frame.getGraphics());
		assertTrue(holds(frame, 0x2bf035));
		Phone.press(DOWN);
		assertEquals(1, s.cursorIndex);
		// Each RIGHT raises pageIndex while it is below min((30 + 6) / 7, 4) - 1 = 3; each turn
		// rebuilds the page with the cursor at 0.
		Phone.press(RIGHT, RIGHT, RIGHT);
		assertEquals(3, s.pageIndex);
		assertEquals(0, s.cursorIndex);
		// At pageIndex 3 RIGHT shifts pageOffset instead, since (3 + 0 + 1) × 7 = 28 < 30; the
		// page then holds rows 28 and 29, so itemCount is 2.
		Phone.press(RIGHT);
		assertEquals(1, s.pageOffset);
		assertEquals(2, s.itemCount);
		assertEquals("Harbour\u00b6Level 29", s.labels[0]);
		// This RIGHT does nothing: (3 + 1 + 1) × 7 = 35 is not below 30.
		Phone.press(RIGHT);
		assertEquals(1, s.pageOffset);
		// LEFT lowers pageIndex first, 3 to 0 in three presses, and only the fourth lowers
		// pageOffset.
		Phone.press(LEFT, LEFT, LEFT, LEFT);
		assertEquals(0, s.pageIndex);
		assertEquals(0, s.pageOffset);
	}

	static boolean holds(Image frame, int color)
	{
		// True once any of the 176 × 208 pixels has the RGB colour, alpha ignored.
		int[] rgb = new int[176 * 208];
		frame.getRGB(rgb, 0, 176, 0, 0, 176, 208);
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xffffff) == color)
				return true;
		return false;
	}

	// the code grid's cell that holds c, as row * 10 + column
	static int cellOf(ItemListPanel grid, char c)
	{
		// Scans row by row, so the first match wins; -1 when no cell holds c.
		for (int i = 0; i < 60; i++)
			if (grid.charGrid[i / 10][i % 10] == c)
				return i;
		return -1;
	}

	@Test
	public void codeGridMovesAndWraps()
	{
		Game game = Phone.pause();
		try
		{
			// Keys as keyPressed maps them: 2 up, 4 down, 8 left, 0x10 right, 256, 512 and 1024
			// the digits 1, 2 and 3, and 0x40 the clear key.
			ItemListPanel grid = new ItemListPanel(game, (short) 88, (short) 89, (short) 2, (short) 4, 6);
			grid.load();
			// Up from the first row wraps to the last, so '1' lands in cell 50, row 5 column 0.
			grid.handleKey(2);
			grid.handleKey(256);
			assertEquals(50, cellOf(grid, '1'));
			grid.handleKey(8);
			grid.handleKey(8);
			grid.handleKey(512);
			assertEquals(46, cellOf(grid, '2'));
			grid.handleKey(4);
			grid.handleKey(0x10);
			grid.handleKey(0x10);
			grid.handleKey(1024);
			assertEquals(0, cellOf(grid, '3'));
			// After the clear key no cell is expected to hold the '3'.
			grid.handleKey(0x40);
			assertEquals(-1, cellOf(grid, '3'));
		}
		finally
		{
			Phone.resume();
		}
	}

	// a text-entry panel of two 16-cell fields, keys pressed in order
	static ItemListPanel fields(int variant, int screenId, String row0, String row1, int... keys)
	{
		// A mode 9 panel; both lines get 16 cells before load, and the keys go straight to
		// handleKey, not through the frame loop.
		ItemListPanel p = new ItemListPanel(Phone.game(), (short) 0, new short[] {0, 0}, (short) 3, (short) 4, 9);
		p.variant = variant;
		p.screenId = screenId;
		p.setCharLine(0, row0, 16);
		p.setCharLine(1, row1, 16);
		p.load();
		for (int i = 0; i < keys.length; i++)
			p.handleKey(keys[i]);
		return p;
	}

	static String row(ItemListPanel p, int row)
	{
		return new String(p.charGrid[row]).trim();
	}

	@Test
	public void textFieldMultiTap()
	{
		// 512 and 1024 are keys 2 and 3, 256 is key 1 and 1048576 (0x100000) is the star key; each
		// line checks row 0 after its keys.
		assertEquals("bd", row(fields(-1, 0, "", "", 512, 512, 1024), 0));
		assertEquals("2", row(fields(-1, 0, "", "", 512, 512, 512, 512), 0));
		assertEquals(".", row(fields(-1, 0, "", "", 256, 256), 0));
		assertEquals("a", row(fields(-1, 0, "", "", 512, 1024, 0x40), 0));
		// With variant 15, the clear key on rows "ab" and "cd" is expected to leave "ab c" in row
		// 0 and row 1 empty.
		ItemListPanel joined = fields(15, 0, "ab", "cd", 0x40);
		assertEquals("ab c", row(joined, 0));
		assertEquals("", row(joined, 1));
		assertEquals("ab!", row(fields(15, 0, "ab", "", 1048576, 1048576, 1048576, 1048576), 0));
		// The star key is expected to add nothing with variant -1, though it adds '!' after four
		// taps with variant 15.
		assertEquals("", row(fields(-1, 0, "", "", 1048576), 0));
		assertEquals("1111/", row(fields(-1, 42, "", "", 256, 256, 256, 256), 0));
		// variant 30 scrolls the fields, up to maxScroll
		ItemListPanel list = new ItemListPanel(Phone.game(), (short) 0, new short[20], (short) 3, (short) 4, 9);
		list.variant = 30;
		for (int i = 0; i < 20; i++)
			list.handleKey(4);
		// Twenty DOWNs overshoot, and scrollOffset is expected to stop at maxScroll.
		assertEquals(list.maxScroll, list.scrollOffset);
		list.handleKey(2);
		assertEquals(list.maxScroll - 1, list.scrollOffset);
	}

	@Test
	public void rebuildPageSizesAndTrim()
	{
		Game game = Phone.pause();
		try
		{
			// A mode 8 panel with variant 3 reads screen 8's gallery table; load fills the first
			// page of 7.
			ItemListPanel p = new ItemListPanel(game, (short) 177, (short) 3, (short) 4, 8);
			p.variant = 3;
			p.table = game.screenManager.screens[8].table;
			p.load();
			assertEquals(7, p.itemCount);
			// Page 4 holds rows 28 and 29 of 30, so both itemCount and the thumbnail array are
			// expected to shrink to 2.
			p.pageIndex = 4;
			p.rebuildPage();
			assertEquals(2, p.itemCount);
			assertEquals(2, game.thumbs.length);
			// With entryBase 6990 only 3 rows are expected to count, and all fit on page 0.
			game.entryBase = 6990;
			p.pageIndex = 0;
			p.rebuildPage();
			assertEquals(3, p.totalEntries);
			assertEquals(3, p.itemCount);
		}
		finally
		{
			game.entryBase = 0;
			game.thumbs = null;
			Phone.resume();
		}
	}

	@Test
	public void spriteAdvanceModes()
	{
		Sprite sprite = new Sprite(104, 104);
		// Sprite 104 starts on frame 15, the last of the arrow sheet's 16 cells; setRange(0, 3)
		// puts it on frame 3 and a plain advance wraps to 0.
		assertEquals(15, sprite.frame = sprite.startFrame);
		sprite.setRange(0, 3);
		assertEquals(3, sprite.frame);
		sprite.advance();
		assertEquals(0, sprite.frame);
		// Mode 3 steps back from 3 to 2 and turns step to -1; mode 1 jumps to startFrame; mode 0
		// holds the frame.
		sprite.mode = 3;
		sprite.frame = 3;
		sprite.advance();
		assertEquals(2, sprite.frame);
		assertEquals(-1, sprite.step);
		sprite.mode = 1;
		sprite.startFrame = 2;
		sprite.frame = 0;
		sprite.advance();
		assertEquals(2, sprite.frame);
		sprite.mode = 0;
		sprite.advance();
		assertEquals(2, sprite.frame);
		// With interval 100 and lastTime 1000, tick at 1100 leaves the frame and tick at 1101
		// advances it, so more than the interval must pass.
		sprite.interval = 100;
		sprite.mode = 2;
		sprite.step = 1;
		sprite.lastTime = 1000;
		sprite.tick(1100);
		assertEquals(2, sprite.frame);
		sprite.tick(1101);
		assertEquals(3, sprite.frame);
	}

	@Test
	public void spriteDrawsTurnedCopies()
	{
		Sprite sprite = new Sprite(104, 104);
		Image frame = Image.createImage(20, 20);
		// The arrow cell is 6 × 8; the turned copy in images[5] is 8 wide, and the pixels at x 7,
		// y 5 and at x 5, y 7 are expected yellow and white.
		sprite.drawFrame(frame.getGraphics(), 0, 0, 0, 4, 20);
		int[] rgb = new int[20 * 20];
		frame.getRGB(rgb, 0, 20, 0, 0, 20, 20);
		assertEquals(8, sprite.sheet.images[5].getWidth());
		assertEquals(0xf7f700, rgb[5 * 20 + 7] & 0xffffff);
		assertEquals(0xffffff, rgb[7 * 20 + 5] & 0xffffff);
		sprite.drawFrame(frame.getGraphics(), 0, 0, 0, 8, 20);
		assertNotNull(sprite.sheet.images[3]);
	}

	@Test
	public void tileSheetReadsItsCells()
	{
		// Sheet 101 is the small font: one frame of 94 cells, one for each character of
		// Game.charset.
		TileSheet sheet = new TileSheet(101, 101);
		assertEquals(1, sheet.frameCount);
		assertEquals(94, sheet.cellsPerFrame);
		// The frame's height comes from the first cell, its width from the widest cell.
		assertEquals(sheet.cellH[0][0], sheet.frameH);
		int widest = 0;
		for (int i = 0; i < 94; i++)
			widest = Math.max(widest, sheet.cellW[0][i]);
		assertEquals(widest, sheet.frameW);
		TileSheet arrows = new TileSheet(104, 104);
		assertEquals(16, arrows.cellsPerFrame);
		assertEquals(6, arrows.cellW[0][15]);
		assertEquals(8, arrows.cellH[0][15]);
		assertEquals(6, arrows.frameW);
		assertEquals(8, arrows.frameH);
		// tiled twice across, the second tile is the image drawn once
		Image tiled = Image.createImage(12, 8), once = Image.createImage(12, 8);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT; only the right 6 × 8 half of each image is
		// compared.
		arrows.drawTiled(tiled.getGraphics(), arrows.sheet, 0, 0, 12, 0, 0, 0, 0, 0);
		once.getGraphics().drawImage(arrows.sheet, 6, 0, 20);
		int[] a = new int[6 * 8], b = new int[6 * 8];
		tiled.getRGB(a, 0, 6, 6, 0, 6, 8);
		once.getRGB(b, 0, 6, 6, 0, 6, 8);
		assertArrayEquals(b, a);
	}

	@Test
	public void queueKeyDropsDisabledAndHoldsDeferred()
	{
		Game game = Phone.pause();
		try
		{
			game.pendingKeys = 0;
			// enabledKeys ~4 clears bit 4, so queueKey drops key 4 and lets key 2 through.
			game.enabledKeys = ~4;
			game.queueKey(4);
			assertEquals(0, game.pendingKeys);
			game.queueKey(2);
			assertEquals(2, game.pendingKeys);
			// While deferring, a key is held in deferredKey instead of pendingKeys; answerSound
			// later ORs it into enabledKeys.
			game.deferring = true;
			game.queueKey(8);
			assertEquals(8, game.deferredKey);
			assertEquals(2, game.pendingKeys);
			game.queueKey(8);
			assertEquals(2, game.pendingKeys);
		}
		finally
		{
			game.deferring = false;
			game.enabledKeys = -1;
			game.pendingKeys = 0;
			Phone.resume();
		}
	}
}
