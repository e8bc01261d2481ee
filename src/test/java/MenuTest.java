/*
 * JUnit checks of the launch, main, new game, settings and scores menus, the soft keys, screen
 * history, settings saves and the music rules. mainMenu and open are shared with ChooserTest.
 * mainMenu starts the game through Phone, and FIRE picks the launch menu's score game, which opens
 * main menu 5. open walks the cursor down to an item and selects it. started returns a Player
 * proxy whose state follows the calls that release makes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest
{
	static final int FIRE = Phone.FIRE, UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT;

	// the main menu, reached by choosing the score game on the launch menu
	static Game mainMenu()
	{
		Game game = Phone.started();
		// The launch menu's first item is id 44, so FIRE sets gameMode 0 and opens screen 5.
		Phone.press(FIRE);
		assertEquals(5, Phone.current().screenId);
		return game;
	}

	// opens item index of the main menu
	static void open(int index)
	{
		// DOWN wraps, so any index below the menu's itemCount is reached; a larger one never is.
		while (Phone.current().cursorIndex != index)
			Phone.press(DOWN);
		Phone.press(FIRE);
	}

	@Test
	public void launchAndNewGameMenusChooseModeAndSound()
	{
		Game game = Phone.started();
		Phone.press(DOWN);
		// Item 1 is the sound switch; an extra FIRE when sound starts off makes the next FIRE turn
		// it off whatever the saved setting.
		if (!game.soundOn)
			Phone.press(FIRE);
		// Sound turned off here is off on the new game menu and in Settings too.
		Phone.press(FIRE);
		// setSound updates every view of the switch: id 178 on the launch and new game menus and
		// value 0 in Settings.
		assertFalse(game.soundOn || game.saveData.sound);
		assertEquals(178, Phone.current().itemIds[1]);
		assertEquals("SOUND: OFF", Phone.current().labels[1]);
		assertEquals(178, game.screenManager.screens[6].itemIds[2]);
		assertEquals(0, game.screenManager.screens[7].itemValues[0]);
		Phone.press(FIRE);
		assertTrue(game.soundOn);

		game.saveData.musicOn = true;
		// release resets currentTrack to -1, so track 0 afterwards shows that choosing the game
		// started the music.
		game.midiPlayer.release();
		Phone.press(UP, FIRE);
		assertEquals(5, Phone.current().screenId);
		assertEquals(0, game.gameMode);
		assertTrue(game.saveData.inGame && game.canReplay);
		assertEquals(0, game.midiPlayer.currentTrack);

		open(4);
		assertEquals(6, Phone.current().screenId);
		// The new game menu's second item, id 46, sets gameMode 1 and reopens the main menu.
		Phone.press(DOWN, FIRE);
		assertEquals(1, game.gameMode);
		assertEquals(5, Phone.current().screenId);
		assertEquals(88, Phone.current().itemIds[6]);
	}

	@Test
	public void mainMenuOpensEachItemsScreenAndGoesBack()
	{
		mainMenu();
		short[] items = Phone.current().itemIds;
		assertArrayEquals(new short[] {11, 73, 55, 125, 52, 53, 88, 10}, items);
		int[] screens = {2, 3, 7, 11, 6, 8, 14, 1};
		// UP from item 0 wraps to (0 + 8 - 1) % 8 = 7, and DOWN wraps back to 0.
		Phone.press(UP);
		assertEquals(7, Phone.current().cursorIndex);
		Phone.press(DOWN);
		for (int i = 0; i < items.length; i++)
		{
			open(i);
			assertEquals("item " + items[i], screens[i], Phone.current().screenId);
			// CLEAR sends 0x40, which act(4) turns into goBack; the main menu keeps its cursor.
			Phone.press(Phone.CLEAR);
			assertEquals(5, Phone.current().screenId);
			assertEquals(i, Phone.current().cursorIndex);
		}
	}

	@Test
	public void settingsStepSaveAndMenuStyle()
	{
		Game game = mainMenu();
		open(2);
		ItemListPanel s = Phone.current();
		assertEquals(7, s.screenId);
		// Sound stepped off and on sets the one switch; on, in game with music on, it starts the music.
		if (s.itemValues[0] == 1)
			Phone.press(RIGHT);
		assertFalse(game.soundOn);
		assertEquals("music on", 1, s.itemValues[1]);
		game.midiPlayer.release();
		// Sound is off here, so this RIGHT turns it on, and with music on and in game track 0
		// starts.
		Phone.press(RIGHT);
		assertTrue(game.soundOn);
		assertEquals(0, game.midiPlayer.currentTrack);
		boolean sound = game.saveData.sound, music = game.saveData.musicOn, vibration = game.saveData.vibration;
		// RIGHT flips sound, DOWN LEFT flips music and DOWN FIRE steps vibration; step saves after
		// each change, so a new SaveData reads back the flipped values.
		Phone.press(RIGHT, DOWN, LEFT, DOWN, FIRE);
		assertEquals(!sound, game.saveData.sound);
		assertEquals(!music, game.saveData.musicOn);
		assertEquals(!vibration, game.saveData.vibration);
		assertEquals(game.saveData.sound ? 1 : 0, s.itemValues[0]);
		// Vibration is on when its value is 0, as step reads it.
		assertEquals(game.saveData.vibration ? 0 : 1, s.itemValues[2]);
		SaveData next = new SaveData(game);
		assertTrue(next.loadSettings());
		assertEquals(!sound, next.sound);
		assertEquals(!music, next.musicOn);
		assertEquals(!vibration, next.vibration);

		// Menu style 4 leaves item 11 out of the main menu, and the launch menu's right key exits.
		Phone.press(DOWN, FIRE);
		assertEquals(17, Phone.current().screenId);
		// Choosing mode 4 rebuilds the HUD and launch screens and returns to Settings over a fresh
		// main menu.
		Phone.press(UP, FIRE);
		assertEquals(4, game.displayMode);
		assertEquals(7, Phone.current().screenId);
		// State 1 on the launch menu's right soft key is exit.
		assertEquals(1, game.screenManager.screens[0].rightAction);
		Phone.press(UP, FIRE);
		assertEquals(5, Phone.current().screenId);
		assertEquals(73, Phone.current().itemIds[0]);
		// With item 11 gone, index 1 is Settings; these keys choose style 0 again, and item 11
		// returns at the head of the menu.
		open(1);
		Phone.press(DOWN, DOWN, DOWN, FIRE, FIRE);
		assertEquals(0, game.displayMode);
		Phone.press(UP, FIRE);
		assertEquals(11, Phone.current().itemIds[0]);
	}

	@Test
	public void scoresMenuOpensTablesAndNewGameMenuClearsThem()
	{
		Game game = mainMenu();
		open(3);
		assertEquals(11, Phone.current().screenId);
		// The scores menu's first item opens table 12, its second table 13.
		Phone.press(FIRE);
		assertEquals(12, Phone.current().screenId);
		Phone.press(Phone.SOFT_RIGHT, DOWN, FIRE);
		assertEquals(13, Phone.current().screenId);
		Phone.press(Phone.CLEAR, Phone.CLEAR);

		// A saved score of 70 makes the reset below visible in the store.
		game.saveData.highScores[0] = 70;
		game.saveData.saveStats();
		open(4);
		// UP from the first item wraps to id 126, which runs resetStats(2); reloading shows score
		// 0 and name "...".
		Phone.press(UP, FIRE);
		assertEquals(126, Phone.current().itemIds[Phone.current().cursorIndex]);
		assertTrue(game.saveData.loadStats(false));
		assertEquals(0, game.saveData.highScores[0]);
		assertEquals("...", game.saveData.highNames[0]);
	}

	@Test
	public void softKeysDoWhatTheFooterNames()
	{
		Game game = mainMenu();
		Image frame = Image.createImage(176, 208);
		game.paintFrame(frame.getGraphics());
		// The soft-key labels are drawn at x 2 and x 174, bottom at y 206, so both 40 × 12 footer
		// corners must hold lit pixels.
		assertTrue(StartTest.lit(frame, 0, 196, 40, 12));
		assertTrue(StartTest.lit(frame, 136, 196, 40, 12));
		// The left soft key selects, so the first item opens screen 2; the right one goes back.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(2, Phone.current().screenId);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(5, Phone.current().screenId);
	}

	@Test
	public void goBackFollowsHistory()
	{
		ScreenManager m = new ScreenManager(Phone.game());
		m.buildHudScreen();
		m.openScreen(5);
		m.showScreen(17, false);
		m.showScreen(19, true);
		// goBack is expected to return 19 → 17 → 5 and then stay on 5, the bottom of the history.
		m.goBack();
		assertSame(m.screens[17], m.current);
		m.goBack();
		assertSame(m.screens[5], m.current);
		m.goBack();
		assertSame(m.screens[5], m.current);
		m.showScreen(19, true);
		m.goBack();
		assertSame(m.screens[5], m.current);
	}

	@Test
	public void saveWithANullStringFails()
	{
		SaveData save = new SaveData(Phone.game());
		// resetState leaves region null, and saveSettings is expected to return false until region
		// holds a string.
		save.resetState();
		assertFalse(save.saveSettings());
		save.region = "";
		assertTrue(save.saveSettings());
	}

	@Test
	public void playTrackRules()
	{
		Game game = Phone.game();
		MidiPlayer midi = new MidiPlayer(game);
		boolean inGame = game.saveData.inGame;
		game.saveData.inGame = false;
		// Out of game playTrack is expected to start nothing, so currentTrack stays -1.
		midi.playTrack(3, false);
		assertEquals(-1, midi.currentTrack);
		game.saveData.inGame = true;
		midi.currentTrack = 5;
		midi.player = started();
		// In game, with track 5 on a started player, a request for track 3 without looping is
		// expected to keep track 5.
		midi.playTrack(3, false);
		assertEquals(5, midi.currentTrack);
		// release is expected to drop the player and reset currentTrack to -1.
		midi.release();
		assertEquals(-1, midi.currentTrack);
		assertNull(midi.player);
		// Puts back the shared game's inGame flag for later tests.
		game.saveData.inGame = inGame;
	}

	// a player that has started, and steps down as release asks
	static Player started()
	{
		// getState returns the tracked state; stop, deallocate and close move it to PREFETCHED,
		// REALIZED and CLOSED; each other call keeps it, and all calls but getState return null.
		return (Player) java.lang.reflect.Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
			new java.lang.reflect.InvocationHandler()
			{
				int state = Player.STARTED;

				public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args)
				{
					String name = method.getName();
					if (name.equals("getState"))
						return state;
					state = name.equals("stop") ? Player.PREFETCHED : name.equals("deallocate") ? Player.REALIZED : name.equals("close") ? Player.CLOSED : state;
					return null;
				}
			});
	}
}
