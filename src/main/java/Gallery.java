import javax.microedition.lcdui.Image;

// the gallery's pictures, and its table's trimming
final class Gallery
{
	Image markImage, cursorImage;

	Gallery()
	{
		markImage = Game.loadImage(105);
		cursorImage = Game.loadImage(106);
	}

	// puts the trimmed rows into the table
	static void trimTable(String[][] from, String[][] to)
	{
		for (int i = 0; i < from.length; i++)
			to[i] = from[i];
	}
}
