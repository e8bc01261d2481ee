import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// the MIDlet, the program's start: makes the game canvas and shows it
public final class Spore extends MIDlet
{
	// The running instance, and the MIDlet whose resources and app properties are read.
	static Spore app;
	MIDlet midlet;
	Game game;

	public Spore()
	{
		app = this;
		midlet = this;
	}

	protected void startApp()
	{
		if (game == null)
		{
			game = new Game();
			new Thread(game).start();
		}
		Display.getDisplay(this).setCurrent(game);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
