import javax.microedition.lcdui.Image;

// an image strip of frames side by side
final class Animation
{
	Image image;
	int frames;

	Animation(Image image, int frames)
	{
		this.image = image;
		this.frames = frames;
	}
}
