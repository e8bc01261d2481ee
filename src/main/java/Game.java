import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the game canvas: starts the parts, runs the frame loop and hands the keys to the current screen
final class Game extends BaseCanvas implements Runnable
{
	//==============================================================================
	// VARIABLES
	//==============================================================================

	// Key bits beside those that handleKey reads, and the labels 280 + state that name the soft
	// keys.
	static final int keySoftLeft = 1, keyFire = 0x20, keySoftRight = 0x200000, softLabels = 280;
	static final int flagStop = 1;
	static final String charset = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";

	// Time of the frame in ms.
	static long clock;

	// System.
	MidiPlayer midiPlayer;
	SaveData saveData;
	ScreenManager screenManager;
	EventQueue eventQueue = new EventQueue();
	Object screen;
	boolean running = true;

	// Resources.
	String labels[];
	char keySets[][] = {"0 ".toCharArray(), "1.-_+@".toCharArray(), "2abc".toCharArray(), "3def".toCharArray(),
		"4ghi".toCharArray(), "5jkl".toCharArray(), "6mno".toCharArray(), "7pqrs".toCharArray(),
		"8tuv".toCharArray(), "9wxyz".toCharArray(), "*.,?!".toCharArray()};
	BitmapFont font, highlightFont, smallFont, smallHighlightFont, bodyFont, titleFont, bottomFont;
	Image headerImage, footerImage;
	Sprite arrowSprite;
	int animTick, loadCount;

	// Entries: the first link, the second link and the type of each.
	String entries[][];
	int entryCount;
	boolean multiRow = true, hasExtra;

	// Menus.
	boolean canContinue, canReplay, soundOn, soundOff, showLanguage;
	int displayMode, transition;
	String saveFile;

	// Rounds.
	int gameMode, sortMode, selectedRow = -1;
	int scoreTargets[], timeTargets[], bestValues[];

	// Gallery.
	Image thumbs[];
	String itemLabels[];
	int pageBase, entryBase, unlockedLevel;
	boolean hasIcons = true;
	Vector pendingItems = new Vector(), cellKeys = new Vector(), cellCounts = new Vector();

	// Set by SaveData.
	String defaultName, websiteUrl;
	boolean dropArena, connected, autoConnect;


	//==============================================================================
	// CONSTRUCTORS
	//==============================================================================

	Game()
	{
		enabledKeys = -1;
		labels = readLines("/labels.txt");
		int[] highlight = {0xffffff, 0xfffc00};
		bodyFont = font = newFont(100, null);
		titleFont = highlightFont = newFont(100, highlight);
		bottomFont = smallFont = newFont(101, null);
		smallHighlightFont = newFont(101, highlight);
		headerImage = loadImage(102);
		footerImage = loadImage(103);
		arrowSprite = new Sprite(104, 104);

		// SaveData keeps the player, so it comes after it.
		midiPlayer = new MidiPlayer(this);
		midiPlayer.loadMidiData();
		saveData = new SaveData(this);
		saveData.resetState();
		saveData.loadSettings();
		saveData.region = saveData.carrierCountry != null ? saveData.carrierCountry : "";
		if (!saveData.loadStats(false))
		{
			// The first start creates empty tables.
			saveData.statTotals = new int[6];
			saveData.statCounts = new int[7];
			saveData.highScores = new int[10];
			saveData.highNames = new String[10];
			saveData.timeNames = new String[10];
			saveData.resetStats(2);
		}
		saveData.loadCells();

		Vector list = new Vector();
		String value;
		while ((value = Spore.app.midlet.getAppProperty("Entry-" + (list.size() + 1))) != null)
		{
			String[] entry = split(value, ',');
			for (int i = 0; i < 2; i++)
				if (entry[i].length() == 0)
					entry[i] = null;
			list.addElement(entry);
		}
		entryCount = list.size();
		entries = new String[entryCount][];
		list.copyInto(entries);

		screenManager = new ScreenManager(this);
		screenManager.openScreen(19);
	}

	private static BitmapFont newFont(int id, int[] colors)
	{
		BitmapFont f = colors == null ? new BitmapFont(id, id, charset, 0) : new BitmapFont(id, id, charset, 0, colors);
		// the screen's 176 px less margins
		f.wrapWidth = 160;
		return f;
	}


	//==============================================================================
	// METHODS
	//==============================================================================

	public final void run()
	{
		while (running)
		{
			clock = System.currentTimeMillis();
			int keys = pendingKeys;
			pendingKeys &= ~keys;
			for (int key = 1; key != 0; key <<= 1)
				if ((keys & key) != 0)
					press(key);
			ItemListPanel s = screenManager.current;
			// The thumbnails load one a frame.
			if (thumbs != null && pageBase < thumbs.length)
				thumbs[pageBase] = loadImage(Integer.parseInt(itemLabels[pageBase++]));
			if (s.mode == 2)
				s.blinkOn = (animTick & 8) != 0;
			animTick++;
			paintFrame(getGraphics());
			flushGraphics();
			try { Thread.sleep(50); } catch (Exception e) { }
		}
	}

	// The panel is painted first, since code grids fill the whole screen; then the header with the
	// screen's title and the footer with the two soft keys.
	final void paintFrame(Graphics g)
	{
		ItemListPanel s = screenManager.current;
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		s.paint(g);
		g.setClip(0, 0, 176, 208);
		g.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		font.drawString(g, labels[s.titleId], 88, (headerImage.getHeight() - font.ascent) >> 1, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(footerImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
		bottomFont.drawString(g, labels[softLabels + s.leftAction], 2, 206, Graphics.BOTTOM | Graphics.LEFT);
		bottomFont.drawString(g, labels[softLabels + s.rightAction], 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
	}

	// one step of the loading bar, painted
	final void loadStep()
	{
		Graphics g = getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		font.drawString(g, labels[1], 88, 96, Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(0xf7f700);
		g.drawRect(8, 100, 160, 8);
		g.fillRect(8, 100, 160 * ++loadCount / 6, 8);
		flushGraphics();
	}

	// Digits come before the game actions, since these map digits too.
	protected final void keyPressed(int code)
	{
		int key;
		if (code >= '0' && code <= '9')
			key = 128 << (code - '0');
		else if (code == '*')
			key = 0x100000;
		else if (code == -6)
			key = keySoftLeft;
		else if (code == -7)
			key = keySoftRight;
		else if (code == -8)
			key = 0x40;
		else
		{
			int action = getGameAction(code);
			key = action == UP ? 2 : action == DOWN ? 4 : action == LEFT ? 8 : action == RIGHT ? 0x10 : action == FIRE ? keyFire : 0;
		}
		queueKey(key);
	}

	private void press(int key)
	{
		ItemListPanel s = screenManager.current;
		if (key == keySoftLeft || key == keyFire)
			act(s.leftAction);
		else if (key == keySoftRight)
			act(s.rightAction);
		else if (s.mode == 6 || s.mode == 9)
			s.handleKey(key);
		else if (key == 0x40)
			act(4);
		else if (s.mode == 10)
		{
			if (key == 8 || key == 0x10)
			{
				s.cursorIndex = (s.cursorIndex + (key == 8 ? entryCount - 1 : 1)) % entryCount;
				s.slot = entries[s.cursorIndex][0] == null ? 1 : 0;
				s.setOverlay(s.images[s.cursorIndex]);
				s.updateAction();
			}
			else if ((key == 2 || key == 4) && multiRow && entries[s.cursorIndex][0] != null && entries[s.cursorIndex][1] != null)
				s.slot ^= 1;
		}
		else if (s.mode == 8 && (key == 8 || key == 0x10))
			turnPage(s, key == 8);
		else if (s.mode == 0 && s.itemSubIds[s.cursorIndex] != null && (key == 8 || key == 0x10))
			step(s, key == 8 ? -1 : 1);
		else if ((key == 2 || key == 4) && (s.mode == 0 || s.mode == 8))
		{
			s.cursorIndex = (s.cursorIndex + (key == 2 ? s.itemCount - 1 : 1)) % s.itemCount;
			s.keepCursorVisible();
		}
		else if (key == 2 || key == 4)
			s.scrollOffset = Math.max(0, Math.min(s.maxScroll, s.scrollOffset + (key == 2 ? -1 : 1)));
	}

	// does what a soft key's state names: 1 exit, 2 no, 3 select or yes, 4 back
	final void act(int state)
	{
		ItemListPanel s = screenManager.current;
		if (state == 1)
		{
			running = false;
			Spore.app.notifyDestroyed();
		}
		else if (s.screenId == 19)
			answerSound(state == 3);
		else if (state == 2 || state == 4)
			screenManager.goBack();
		else if (s.mode == 0)
			select(s);
		else if (s.mode == 10 && s.slot == 0)
			screenManager.showScreen(16, false);
		else if (s.mode == 10)
		{
			try { Spore.app.midlet.platformRequest(entries[s.cursorIndex][1]); } catch (Exception e) { }
		}
		else if (s.screenId == 16)
			screenManager.showScreen(15, false);
		else
			screenManager.goBack();
	}

	private void select(ItemListPanel s)
	{
		int i = s.cursorIndex, id = s.itemIds[i];
		if (s.itemSubIds[i] != null)
			step(s, 1);
		else if (s.screenId == 17)
		{
			displayMode = i;
			screenManager.buildHudScreen();
			screenManager.buildLaunchScreen();
			// Settings were opened from the main menu: back there, over the rebuilt one.
			screenManager.openScreen(5);
			screenManager.showScreen(7, false);
		}
		else if (s.screenId == 11)
			screenManager.showScreen(id == 44 ? 12 : 13, false);
		else if (id == 44 || id == 46)
		{
			gameMode = id == 44 ? 0 : 1;
			saveData.inGame = canReplay = true;
			music();
			screenManager.buildHudScreen();
			screenManager.openScreen(5);
		}
		else if (id == 175 || id == 178)
		{
			setSound(!soundOn);
			// load rereads the labels that screen 0 keeps.
			s.load();
			s.cursorIndex = i;
		}
		else if (id == 126)
			saveData.resetStats(2);
		else if (id == 79)
			screenManager.goBack();
		else if (id == 11 || id == 73 || id == 53 || id == 50)
			screenManager.showScreen(id == 11 ? 2 : id == 73 ? 3 : id == 53 ? 8 : 21, false);
		else
			for (int j = 0; j < screenManager.screens.length; j++)
				if (screenManager.screens[j] != null && screenManager.screens[j].titleId == id)
				{
					screenManager.showScreen(j, false);
					// The chooser opens on its first entry, on the first line that it has.
					if (j == 14)
						screenManager.current.slot = entries[0][0] == null ? 1 : 0;
					return;
				}
	}

	// steps a setting of screen 7 and saves the settings at once
	private void step(ItemListPanel s, int d)
	{
		int n = s.itemSubIds[s.cursorIndex].length;
		s.itemValues[s.cursorIndex] = (s.itemValues[s.cursorIndex] + d + n) % n;
		saveData.musicOn = s.itemValues[1] == 1;
		saveData.vibration = s.itemValues[2] == 0;
		setSound(s.itemValues[0] == 1);
	}

	// the one sound switch: saved at once with the other settings, and shown by the sound items of
	// screens 0 and 6 and by Settings' Sound
	final void setSound(boolean on)
	{
		soundOn = saveData.sound = on;
		saveData.saveSettings();
		ItemListPanel[] s = screenManager.screens;
		for (int j = 0; j <= 6; j += 6)
			for (int i = 0; s[j] != null && i < s[j].itemIds.length; i++)
				if (s[j].itemIds[i] == 175 || s[j].itemIds[i] == 178)
					s[j].itemIds[i] = on ? (short) 175 : (short) 178;
		if (s[7] != null)
			s[7].itemValues[0] = on ? 1 : 0;
		music();
	}

	private void turnPage(ItemListPanel s, boolean left)
	{
		if (left && s.pageIndex > 0)
			s.pageIndex--;
		else if (left && s.pageOffset > 0)
			s.pageOffset--;
		else if (!left && s.pageIndex < Math.min((s.totalEntries + 6) / 7 - s.pageOffset, 4) - 1)
			s.pageIndex++;
		else if (!left && (s.pageIndex + s.pageOffset + 1) * 7 < s.totalEntries)
			s.pageOffset++;
		else
			return;
		s.rebuildPage();
	}

	final void music()
	{
		if (soundOn && saveData.musicOn)
			midiPlayer.playTrack(0, true);
		else
			midiPlayer.stop();
	}

	// The answer to the sound prompt; then the screens are built, behind the loading bar.
	private void answerSound(boolean yes)
	{
		setSound(yes);
		deferring = true;
		screenManager.buildScreens();
		screen = new Gallery();
		String[] rows = readLines("/gallery.txt");
		String[][] table = new String[5][rows.length];
		for (int i = 0; i < rows.length; i++)
		{
			String[] row = split(rows[i], '|');
			for (int j = 0; j < 5; j++)
				table[j][i] = row[j];
		}
		screenManager.screens[8].table = table;
		for (int i = 16; i <= 21; i += 5)
			if (screenManager.screens[i] != null)
			{
				screenManager.screens[i].variant = 2;
				screenManager.screens[i].imageSpecs = new short[][] {{107, 1}, {108, 1}};
			}
		screenManager.buildLaunchScreen();
		deferring = false;
		enabledKeys |= deferredKey;
		screenManager.openScreen(0);
	}

	final boolean isUnlocked(int n)
	{
		return n <= saveData.level;
	}

	// a time in seconds as m:ss
	final String formatValue(int value)
	{
		return value / 60 + (value % 60 < 10 ? ":0" : ":") + value % 60;
	}

	// fixed-point sine of an angle in degrees, 256 for 1
	static int sine(int angle)
	{
		return (int) (Math.sin(Math.toRadians(angle)) * 256);
	}

	// fills each '%' of a label with the next of the strings
	static String formatLabel(String text, String[] args)
	{
		StringBuffer sb = new StringBuffer();
		int n = 0;
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) == '%' && n < args.length)
				sb.append(args[n++]);
			else
				sb.append(text.charAt(i));
		return sb.toString();
	}

	static String[] split(String text, char c)
	{
		Vector parts = new Vector();
		int start = 0, end;
		while ((end = text.indexOf(c, start)) >= 0)
		{
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// the lines of a UTF-8 resource
	static String[] readLines(String name)
	{
		try
		{
			return split(new String(readResource(name), "UTF-8").trim(), '\n');
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	static byte[] readResource(String name)
	{
		try
		{
			InputStream is = Spore.app.midlet.getClass().getResourceAsStream(name);
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = is.read(buffer)) > 0)
				bs.write(buffer, 0, n);
			is.close();
			return bs.toByteArray();
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	static Image loadImage(int id)
	{
		try
		{
			return Image.createImage("/" + id + ".png");
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	// a copy of image id with each colour colors[2k] (RGB) turned into colors[2k + 1]
	static Image loadImage(int id, int[] colors)
	{
		Image image = loadImage(id);
		int w = image.getWidth(), h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++)
			for (int k = 0; k < colors.length; k += 2)
				if ((rgb[i] & 0xffffff) == colors[k])
					rgb[i] = (rgb[i] & 0xff000000) | colors[k + 1];
		return Image.createRGBImage(rgb, w, h, true);
	}
}
