/*
 * Checks the first launch in the shared emulator: the game opens on the sound prompt (screen 19),
 * FIRE accepts it with sound on and shows the launch menu (screen 0), and a painted 176x208 frame
 * shows light pixels both in the header band and below it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
	@Test
	public void soundPromptThenLaunchMenuPainted()
	{
		Game game = Phone.game();
		assertEquals(19, Phone.current().screenId);
		assertEquals(3, Phone.current().itemIds[0]);
		Phone.press(Phone.FIRE);
		assertTrue(game.soundOn);
		ItemListPanel s = Phone.current();
		assertEquals(0, s.screenId);
		assertEquals(75, s.titleId);
		assertEquals(44, s.itemIds[0]);
		assertEquals("SCORE GAME", s.labels[0]);

		Image frame = Image.createImage(176, 208);
		game.paintFrame(frame.getGraphics());
		assertTrue("title", lit(frame, 0, 0, 176, game.headerImage.getHeight()));
		int y = game.headerImage.getHeight() + 2;
		assertTrue("first item", lit(frame, 0, y, 176, 100));
	}

	// whether a box of the frame holds light text pixels
	static boolean lit(Image frame, int x, int y, int w, int h)
	{
		// A pixel counts as light when both its low byte (blue) and its next byte (green) exceed
		// 0xc0; red is not checked.
		int[] rgb = new int[w * h];
		frame.getRGB(rgb, 0, w, x, y, w, h);
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xff) > 0xc0 && (rgb[i] >> 8 & 0xff) > 0xc0)
				return true;
		return false;
	}
}
