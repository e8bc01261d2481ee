/*
 * Drives the one shared in-process game through the text, score and tally screens, and calls the
 * font, score table and stats code directly. Screen tests press keys through Phone. Paint checks
 * pause the frame loop, move the static Game.clock by hand, paint into an offscreen image and then
 * resume. Several tests change the shared game's saveData or gameMode and put gameMode or the loop
 * back at the end.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextScoreTest
{
	@Test
	public void textScreenScrollsToItsEndAndBlinks()
	{
		MenuTest.mainMenu();
		MenuTest.open(0);
		ItemListPanel s = Phone.current();
		assertEquals(2, s.screenId);
		assertTrue(s.maxScroll > 0);
		// This presses DOWN maxScroll + 1 times, one more than needed, so the assert shows the
		// offset stops at maxScroll.
		for (int i = 0; i <= s.maxScroll; i++)
			Phone.press(Phone.DOWN);
		assertEquals(s.maxScroll, s.scrollOffset);
		Phone.press(Phone.UP);
		assertEquals(s.maxScroll - 1, s.scrollOffset);
		boolean on = false, off = false;
		// Thirty samples 50 ms apart cover about 1.5 s, long enough to see blinkOn both true and
		// false.
		for (int i = 0; i < 30; i++, Phone.sleep(50))
			if (s.blinkOn)
				on = true;
			else
				off = true;
		assertTrue(on && off);
		Phone.press(Phone.FIRE);
		assertEquals(5, Phone.current().screenId);
	}

	@Test
	public void scoreTablesShowTheSavedStats()
	{
		Game game = MenuTest.mainMenu();
		SaveData save = game.saveData;
		save.highScores[0] = 120;
		save.highNames[0] = "ANN";
		save.highNames[1] = "A NAME TOO LONG FOR ITS COLUMN";
		save.highNames[2] = "";
		save.timeScores[0] = 95;
		save.timeNames[0] = "BOB";
		save.saveStats();
		// The saved values are zeroed only in memory, so the asserts below pass only if opening
		// the table reloads them from the store; the empty third name is expected back as "...".
		save.highScores[0] = save.timeScores[0] = 0;
		MenuTest.open(3);
		Phone.press(Phone.FIRE);
		ItemListPanel s = Phone.current();
		assertEquals(12, s.screenId);
		assertEquals(120, save.highScores[0]);
		assertEquals("ANN", save.highNames[0]);
		assertEquals("...", save.highNames[2]);
		// Only the long name moves, in steps of 100 ms.
		Phone.pause();
		// With the loop paused, only the clock changes between paints; ten steps of 101 ms add
		// 1010 ms, which crosses ten 100 ms scroll steps.
		Image before = frame(s), after = before;
		for (int i = 0; i < 10; i++)
		{
			Game.clock += 101;
			after = frame(s);
		}
		Phone.resume();
		assertFalse(same(before, after));
		Phone.press(Phone.CLEAR, Phone.DOWN, Phone.FIRE);
		assertEquals(13, Phone.current().screenId);
		assertEquals(95, save.timeScores[0]);
		assertEquals("BOB", save.timeNames[0]);
	}

	// the panel painted on black
	static Image frame(ItemListPanel s)
	{
		Image frame = Image.createImage(176, 208);
		// A new MIDP Graphics draws in black by default, so this clears the frame before the panel
		// paints.
		frame.getGraphics().fillRect(0, 0, 176, 208);
		s.paint(frame.getGraphics());
		return frame;
	}

	static boolean same(Image a, Image b)
	{
		int[] x = new int[176 * 208], y = new int[176 * 208];
		a.getRGB(x, 0, 176, 0, 0, 176, 208);
		b.getRGB(y, 0, 176, 0, 0, 176, 208);
		return java.util.Arrays.equals(x, y);
	}

	@Test
	public void fontRules()
	{
		BitmapFont font = Phone.game().font;
		int w = font.measureString("aaa bbb");
		assertEquals("aaa\u00b6bbb", new String(font.wrapText("aaa bbb", w - 1)));
		assertEquals("aaa bbb", new String(font.wrapText("aaa bbb", w)));
		assertSame(font.wrapText("aaa bbb", w), font.wrapText("aaa bbb", w));

		String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
		// The 52-letter word is wider than 144, so breakText must insert spaces with every piece
		// fitting and no letter lost; short words stay whole.
		String broken = new String(font.breakText(word + " x", 144));
		String[] parts = Game.split(broken, ' ');
		assertTrue(parts.length > 2);
		for (int i = 0; i < parts.length; i++)
			assertTrue(font.measureString(parts[i]) <= 144);
		assertEquals(word + "x", broken.replace(" ", ""));
		assertEquals("aa bb", new String(font.breakText("aa bb", 144)));

		assertEquals(font.measureString("ab"), font.measureLine("ab\u00b6cd".toCharArray(), 0));
		assertEquals(font.measureString("!"), font.measureString("\u00e9"));
		assertEquals(3 * font.lineSpacing, font.measureHeight("a\u00b6b\u00b6c".toCharArray()));
		assertEquals(font.lineSpacing, font.measureHeight(new char[0]));

		// Lowercase 'b' finds 'B' at index 1; with a last argument of 2, "AB" measures 4 pixels
		// wider.
		BitmapFont upper = new BitmapFont(100, 100, "ABC", 0);
		assertEquals(1, upper.glyphIndex('b'));
		assertEquals(-1, upper.glyphIndex('1'));
		assertEquals(upper.measureString("AB") + 4, new BitmapFont(100, 100, "ABC", 2).measureString("AB"));
	}

	@Test
	public void insertScoreKeepsTheTableSorted()
	{
		SaveData save = new SaveData(Phone.game());
		save.highScores = new int[] {500, 300, 100, 90, 80, 70, 60, 50, 40, 30};
		save.highNames = new String[] {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j"};
		// A score equal to an entry goes below it at index 1, named "..."; the last score, 30,
		// drops off.
		assertEquals(1, save.insertScore(300, 0));
		assertEquals("...", save.highNames[1]);
		assertEquals("b", save.highNames[2]);
		assertEquals(40, save.highScores[9]);
		assertEquals(-1, save.insertScore(0, 0));
		assertEquals(-1, save.insertScore(10, 0));
		save.timeScores = new int[10];
		save.timeNames = new String[10];
		assertEquals(0, save.insertScore(5, 1));
		assertEquals(5, save.timeScores[0]);
	}

	@Test
	public void addStatByGameMode()
	{
		Game game = Phone.game();
		SaveData save = new SaveData(game);
		save.statTotals = new int[6];
		save.statCounts = new int[7];
		game.gameMode = 0;
		save.statTotals[2] = 4;
		// In mode 0 stat 2 keeps its largest value: 4, then 7, then 3 leaves 7.
		save.addStat(2, 7, 0);
		save.addStat(2, 3, 0);
		assertEquals(7, save.statTotals[2]);
		save.addStat(0, 1, 15);
		save.addStat(3, 1, 0);
		assertEquals(70 + 15 + 30, save.statTotals[5]);
		game.gameMode = 1;
		// In mode 1 the counts go to statCounts; gameMode is set back to 0 at the end for the
		// shared game.
		save.addStat(0, 4, 0);
		save.addStat(0, 2, 0);
		save.addStat(3, 1, 39);
		save.addStat(1, 1, 0);
		assertEquals(2, save.statCounts[0]);
		assertEquals(Component.bonusTable[1] + 10, save.statCounts[6]);
		game.gameMode = 0;
	}

	@Test
	public void loadStatsWithDiscardKeepsTotals()
	{
		SaveData save = Phone.game().saveData;
		save.statTotals[1] = 3;
		save.highScores[5] = 9;
		save.saveStats();
		save.statTotals[1] = 8;
		save.highScores[5] = 0;
		// Passing true reloads the tables but keeps the totals in memory.
		assertTrue(save.loadStats(true));
		assertEquals(8, save.statTotals[1]);
		assertEquals(9, save.highScores[5]);
		assertTrue(save.loadStats(false));
		assertEquals(3, save.statTotals[1]);
	}

	@Test
	public void tallyCountsUpThenSnapsAndPlays()
	{
		Game game = Phone.pause();
		try
		{
			game.gameMode = 0;
			game.saveData.inGame = true;
			game.scoreTargets = new int[] {250, 5, 0, 30, 95};
			game.bestValues = new int[5];
			// Targets come out as 101, 202, 213 at clock 1000, while 5 and 95 arrive at once;
			// track 25 plays only after the 9000 jump.
			ItemListPanel tally = new ItemListPanel(game, (short) 71, new short[] {71, 71, 71, 71, 71}, (short) 3, (short) 4, 4);
			Game.clock = 1000;
			tally.load();
			int[] steps = {101, 202, 213};
			for (int i = 0; i < 3; i++)
			{
				frame(tally);
				assertEquals(steps[i], game.bestValues[0]);
				assertEquals(95, game.bestValues[4]);
			}
			assertEquals(5, game.bestValues[1]);
			assertNotEquals(25, game.midiPlayer.currentTrack);
			Game.clock = 9000;
			frame(tally);
			assertArrayEquals(game.scoreTargets, game.bestValues);
			assertEquals(25, game.midiPlayer.currentTrack);
		}
		finally
		{
			Phone.resume();
		}
	}
}
