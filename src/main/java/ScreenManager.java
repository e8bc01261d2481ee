/*
 * Builds menu panels into a fixed array indexed by screen id and switches between them, keeping a
 * history stack of opened panels. The constructor makes panels 17 and 19 at once. buildScreens
 * fills most others and calls context.loadStep between groups, and buildLaunchScreen builds screen
 * 0 separately. setCurrent unloads the old panel, pushes the new one and loads it. goBack pops the
 * stack and reloads the panel beneath.
 */
import java.util.Vector;

public final class ScreenManager implements Component
{
	private Game context;

	ItemListPanel current; 

	private Vector history;

	ItemListPanel[] screens;

	ScreenManager(Game context)
	{
		this.context = context;
		history = new Vector();
		// Screen ids index this array directly, so any id given to showScreen or openScreen must
		// be below 75 and already built.
		screens = new ItemListPanel[75];
		screens[19] = new ItemListPanel(context, (short) 2, (short) 3, (short) 3, (short) 2, 2);
		screens[17] = new ItemListPanel(context, (short) 4, new short[] {5, 6, 7, 8, 9}, (short) 3, (short) 4, 0);
	}

	final void buildScreens()
	{
		buildHudScreen();
		context.loadStep();
		screens[1] = new ItemListPanel(context, (short) 10, (short) 48, (short) 3, (short) 2, 2);
		screens[3] = new ItemListPanel(context, (short) 77, (short) 76, (short) 3, (short) 2, 2);
		screens[2] = new ItemListPanel(context, (short) 78, (short) 80, (short) 3, (short) 2, 2);
		context.loadStep();

		buildSettingsScreen();
		screens[8] = new ItemListPanel(context, (short) 177, (short) 3, (short) 4, 8);

		screens[8].variant = 3;
		context.loadStep();
		// Screens 14 and 16 exist only with at least one entry; buildHudScreen adds item 88 under
		// the same entryCount check.
		if (context.entryCount > 0)
		{
			short[] items = new short[context.entryCount * 3];

			int offset = 0;
			int j = 0;
			// Each entry gets three consecutive item ids chosen by its type string: "SIM" gives
			// 149, 150 and 151. A type matching none of the three keeps the offset of the entry
			// before it.
			for (int i = 0; i < context.entryCount * 3; i += 3)

			{
				if (context.entries[i / 3][2].equals("TET"))

				{
					offset = 0;
				}
				else if (context.entries[i / 3][2].equals("SIM"))
				{
					offset = 3;
				}
				else if (context.entries[i / 3][2].equals("HAP"))
				{
					offset = 6;
				}

				items[i] = (short) (146 + offset);
				items[i + 1] = (short) (147 + offset);
				items[i + 2] = (short) (148 + offset);
			}

			screens[14] = new ItemListPanel(context, (short) 88, items, (short) 3, (short) 4, 10);
			screens[14].imageSpecs = new short[context.entryCount][];
			for (int i = 0; i < context.entryCount; ++i)
			{
				if (context.entries[i][2].equals("TET"))
				{
					j = 0;
				}
				else if (context.entries[i][2].equals("SIM"))
				{
					j = 1;
				}
				else if (context.entries[i][2].equals("HAP"))
				{
					j = 2;
				}
				// Each entry also gets an image spec whose first id follows the same type choice,
				// from 170 to 172.
				screens[14].imageSpecs[i] = new short[]
				{ (short) (170 + j), 1};
			}
			if (context.entries[0][0] == null)
			{
				screens[14].slot = 1;
			}
			screens[16] = new ItemListPanel(context, (short) 88, (short) 89, (short) 2, (short) 4, 6);
		}

		screens[15] = new ItemListPanel(context, (short) 88, (short) 155, (short) 3, (short) 2, 2);
		
		context.loadStep();
		screens[11] = new ItemListPanel(context, (short) 125, new short[] {44, 46}, (short) 3, (short) 4, 0);
		screens[12] = new ItemListPanel(context, (short) 125, new short[10], (short) 3, (short) 4, 7);
		screens[13] = new ItemListPanel(context, (short) 125, new short[10], (short) 3, (short) 4, 7);
		context.loadStep();
		screens[21] = new ItemListPanel(context, (short) 257, (short) 272, (short) 2, (short) 4, 6);
		Vector items = new Vector();
		items.addElement(new Short((short) 44));
		items.addElement(new Short((short) 46));
		// The sound item appears only when soundOff is false, and its id follows soundOn.
		if (!context.soundOff)
			items.addElement(new Short(context.soundOn ? (short) 175 : (short) 178));
		items.addElement(new Short((short) 50));
		items.addElement(new Short((short) 126));

		short[] itemArray = new short[items.size()];
		for (int i = 0; i < items.size(); ++i)
		{
			itemArray[i] = ((Short) items.elementAt(i)).shortValue();
		}

		screens[6] = new ItemListPanel(context, (short) 52, itemArray, (short) 3, (short) 4, 0);

		context.loadStep();
	}

	final void buildSettingsScreen()
	{
		Vector items = new Vector();
		items.addElement(new Short((short) 2));
		items.addElement(new Short((short) 51));
		items.addElement(new Short((short) 116));
		// Item 4 is added only without a save file, and 142 only when showLanguage is set and the
		// saved language is "en".
		if (context.saveFile == null)
		{
			items.addElement(new Short((short) 4));
		}

		if (context.showLanguage && context.saveData.language != null && context.saveData.language.equals("en"))
		{
			items.addElement(new Short((short) 142));
		}

		items.addElement(new Short((short) 79));

		short[] itemArray = new short[items.size()];
		for (int i = 0; i < itemArray.length; ++i)
		{
			itemArray[i] = ((Short) items.elementAt(i)).shortValue();
		}
		screens[7] = new ItemListPanel(context, (short) 55, itemArray, (short) 3, (short) 4, 0);
		// Only the first three rows get value lists; they line up because items 2, 51 and 116 are
		// always added first. Vibration is stored inverted: on gives 0, while sound and music on
		// give 1.
		screens[7].itemSubIds[0] = new short[]
		{57, 56};
		screens[7].itemValues[0] = context.soundOn ? 1 : 0;
		screens[7].itemSubIds[1] = new short[]
		{57, 56};
		screens[7].itemValues[1] = context.saveData.musicOn ? 1 : 0;
		screens[7].itemSubIds[2] = new short[]
		{57, 56};
		screens[7].itemValues[2] = context.saveData.vibration ? 0 : 1;
	}

	final void buildLaunchScreen()
	{
		int rightAction = context.displayMode == 4 ? 1 : 4;
		Vector items = new Vector();
		items.addElement(new Short((short) 44));
		// Item 46 is offered only once tutorialDone is set.
		if (context.saveData.tutorialDone)
		{
			items.addElement(new Short((short) 46));
		}

		if (!context.soundOff)
			items.addElement(new Short(context.soundOn ? (short) 175 : (short) 178));
		short[] itemArray = new short[items.size()];
		for (int i = 0; i < itemArray.length; ++i)
		{
			itemArray[i] = ((Short) items.elementAt(i)).shortValue();
		}
		screens[0] = new ItemListPanel(context, (short) 75, itemArray, (short) 3, (short) rightAction, 0);
		screens[0].variant = 22;
	}

	final void buildHudScreen()
	{
		Vector items = new Vector();
		if (context.displayMode != 4 && context.displayMode >= 0)
			items.addElement(new Short((short) 11));
		items.addElement(new Short((short) 73));
		items.addElement(new Short((short) 55));
		items.addElement(new Short((short) 125));
		items.addElement(new Short((short) 52));
		items.addElement(new Short((short) 53));
		if ((context.canContinue || context.canReplay) && context.entryCount > 0)
			items.addElement(new Short((short) 88));
		items.addElement(new Short((short) 10));

		short[] itemArray = new short[items.size()];
		for (int i = 0; i < items.size(); ++i)
			itemArray[i] = ((Short) items.elementAt(i)).shortValue();
		screens[5] = new ItemListPanel(context, (short) 74, itemArray, (short) 3, (short) 4, 0);
	}

	final void setCurrent(ItemListPanel screen, boolean replace)
	{
		// With replace the new panel is not pushed, so goBack returns to the panel opened before
		// it.
		if (current != null)
			current.unload();
		this.current = screen;
		if (!replace)
			history.addElement(this.current);
		this.current.load();
		// Every screen opened here starts at the first item, and screenId stays -1 until
		// showScreen sets the id.
		screen.cursorIndex = 0;
		this.current.screenId = -1;
	}

	/**
	 * screens[screenId] must be built; a null slot fails when setCurrent calls load on it.
	 */
	final void showScreen(int screenId, boolean replace)
	{
		setCurrent(screens[screenId], replace);
		current.screenId = screenId;
	}

	final void openScreen(int screenId)
	{
		// Queues event 100 with Game.flagStop and then empties the history, so the opened screen
		// becomes the only entry and goBack stays on it.
		context.eventQueue.post(100, 0,
								0L, Game.flagStop);
		history.removeAllElements();
		showScreen(screenId, false);
		current.screenId = screenId;

		// A nonzero transition is set to 4; zero is left as it is.
		if (context.transition != 0)
			context.transition = 4;

	}

	/**
	 * Returns to the top of the history without resetting its cursorIndex or screenId, and panels
	 * in mode 8 get rebuildPage instead of load. Example: history [A, B] with B current pops B and
	 * shows A; if C replaced B, B stays and is shown again.
	 */
	final void goBack()
	{
		if (history.size() > 1)
		{
			if (current.equals(history.lastElement()))
			{
				history.removeElementAt(history.size() - 1);
			}
			current.unload();
			current = (ItemListPanel) history.lastElement();
			if (current.mode == 8)
			{
				current.rebuildPage();
				return;
			}
			current.load();
		}
		else if (history.size() == 1)
		{
			// With one entry, only a replace away from the root makes going back change anything.
			if (!current.equals(history.lastElement()))
			{
				current.unload();
				current = (ItemListPanel) history.lastElement();
				if (current.mode == 8)
				{
					current.rebuildPage();
					return;
				}

				current.load();

			}
		}
	}
}
