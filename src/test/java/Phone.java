import org.microemu.app.Headless;

// starts the game once in MicroEmulator's Headless, in-process, and presses keys as the phone does
final class Phone
{
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;

	static Game game()
	{
		if (Spore.app == null)
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "src/main/resources/Spore.jad", "Spore"});
		for (int i = 0; i < 200 && (Spore.app == null || Spore.app.game == null || Spore.app.game.screenManager == null); i++)
			sleep(50);
		return Spore.app.game;
	}

	// the sound prompt answered, and the launch menu shown as the root
	static Game started()
	{
		Game game = game();
		if (game.screenManager.current.screenId == 19)
			press(FIRE);
		pause();
		game.screenManager.openScreen(0);
		resume();
		return game;
	}

	// stops the frame loop, so that a test can change what it reads
	static Game pause()
	{
		Game game = game();
		game.running = false;
		for (int tick = -1; tick != game.animTick; sleep(150))
			tick = game.animTick;
		return game;
	}

	static void resume()
	{
		game().running = true;
		new Thread(game()).start();
	}

	static void press(int... codes)
	{
		Game game = game();
		for (int code : codes)
		{
			game.keyPressed(code);
			int tick = game.animTick;
			for (int i = 0; i < 400 && game.animTick < tick + 2; i++)
				sleep(5);
		}
	}

	static ItemListPanel current()
	{
		return game().screenManager.current;
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}
}
