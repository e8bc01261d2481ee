/*
 * Animates a frame index over the cells of a TileSheet and draws one cell at a time, optionally
 * turned by quarter turns. tick throttles advance by interval, advance steps frame through
 * minFrame..maxFrame according to mode, and setRange narrows that range. drawFrame maps each
 * cell's offset and source rectangle into a turned copy of the whole sheet image. The copy is
 * built once per transform and kept in sheet.images, so every Sprite on the same TileSheet shares
 * it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite
{
	TileSheet sheet;
	int frame;
	int startFrame;
	int minFrame;
	int maxFrame;
	int width;
	int height;
	int extra;
	int frameCount;
	private int repeatsLeft;
	int mode;
	int step;
	int interval;
	long lastTime;
	SaveData options;
	boolean active;

	Sprite(TileSheet tileSheet)
	{
		sheet = tileSheet;
		reset();
	}

	Sprite(int image, int data)
	{
		sheet = new TileSheet(image, data);
		reset();
	}

	Sprite(int image, int data, int[] colors)
	{
		sheet = new TileSheet(image, data, colors);
		reset();
	}

	/**
	 * Defaults: the range covers every cell, startFrame is the last cell, mode 2 loops and frame
	 * stays 0.
	 */
	private void reset()
	{
		width = sheet.frameW;

		height = sheet.frameH; 
		
		frameCount = sheet.cellsPerFrame;
		minFrame = 0;
		maxFrame = frameCount - 1;
		startFrame = maxFrame;
		mode = 2;
		step = 1;
	}

	/**
	 * flag packs two fields: flag % 4 picks the cell row for sizes, offsets and sources, and flag
	 * >> 2 picks the quarter turn, so flag 5 is row 1 turned 90.
	 */
	final void drawFrame(Graphics graphics, int tx, int ty, int frame, int flag, int anchor)
	{
		if (frame < 0)
		{
			return;
		}
		int x = 0;

		int y = 0;
		int transform = 0;
		int frm = flag % 4;
		int wd = sheet.cellW[frm][frame];
		int ht = sheet.cellH[frm][frame];
		switch (flag >> 2)
		{
		case 0: 
			// transform holds the MIDP Sprite transform value (0 none, 5 rotate 90, 3 rotate 180, 6
			// rotate 270). It also indexes the image cache.
			transform = 0;
			x = sheet.offsetX[frm][frame];
			y = sheet.offsetY[frm][frame];
			break;
		case 1: 
			transform = 5;
			// The cell offset is rotated inside the frameW by frameH box. Rotating 90 with frameH
			// 32, a top offset of 4 and a height of 10 puts the cell at x 18.
			x = sheet.frameH - (ht + sheet.offsetY[frm][frame]);
			y = sheet.offsetX[frm][frame];
			break;
		case 2: 
			transform = 3;
			x = sheet.frameW - (wd + sheet.offsetX[frm][frame]);
			y = sheet.frameH - (ht + sheet.offsetY[frm][frame]);
			break;
		case 3: 
			transform = 6;
			x = sheet.offsetY[frm][frame];
			y = sheet.frameW - (wd + sheet.offsetX[frm][frame]);
			break;
		}
		x += tx; 
		
		y += ty;

		// Anchors use the unturned frameW by frameH box. RIGHT and BOTTOM move by one less than
		// the size, so the last pixel sits on the anchor point.
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= sheet.frameW >> 1;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= sheet.frameW - 1;
		}

		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= sheet.frameH >> 1;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= sheet.frameH - 1;
		}

		int sx = sheet.srcX[frm][frame];
		int sy = sheet.srcY[frm][frame];
		if (transform != 0)
		{
			if (sheet.images == null)
			{
				sheet.images = new Image[8];
			}

			// a transformed copy of the sheet is built once per transform and cached
			if (sheet.images[transform] == null)
			{
				int iw = 0;
				int ih = 0;
				int buffer[] = null;
				int bufferT[] = null;
				if (transform == 0)
				{
					sheet.images[0] = sheet.sheet;
				}
				else
				{
					ih = sheet.sheet.getHeight();
					iw = sheet.sheet.getWidth();
					buffer = new int[iw * ih];

					sheet.sheet.getRGB(buffer, 0, iw, 0, 0, iw, ih);
					int w = iw;
					int h = ih;
					if (transform == 2)
					{
						for (int py = 0; py < ih; py++)
						{
							for (int px = 0; px < iw / 2; px++)
							{
								int holder = buffer[py * iw + px];
								buffer[py * iw + px] = buffer[(py + 1) * iw - 1 - px];
								buffer[(py + 1) * iw - 1 - px] = holder;
							}
						}
					}
					else if (transform == 1)
					{
						for (int py = 0; py < ih / 2; py++)
						{
							for (int px = 0; px < iw; px++)
							{
								int holder = buffer[py * iw + px];
								buffer[py * iw + px] = buffer[(ih - 1 - py) * iw + px];
								buffer[(ih - 1 - py) * iw + px] = holder;
							}
						}
					}
					else if (transform == 3)
					{
						// Turning 180 swaps each top-half pixel with its mirror in the bottom
						// half. An odd height leaves the middle row, which is reversed in place.
						for (int py = 0; py < ih / 2; py++)
						{
							for (int px = 0; px < iw; px++)
							{
								int holder = buffer[py * iw + px];
								buffer[py * iw + px] = buffer[(ih - 1 - py) * iw + (iw - 1 - px)];
								buffer[(ih - 1 - py) * iw + (iw - 1 - px)] = holder;
							}
						}
						if (ih % 2 == 1)
						{
							int py = ih / 2;
							for (int px = 0; px < iw / 2; px++)
							{
								int holder = buffer[py * iw + px];
								buffer[py * iw + px] = buffer[py * iw + (iw - 1 - px)];
								buffer[py * iw + (iw - 1 - px)] = holder;
							}
						}
					}
					else if (transform == 5)
					{
						bufferT = new int[iw * ih];
						w = ih;
						h = iw;
						for (int py = 0; py < ih; py++)
						{
							for (int px = 0; px < iw; px++)
							{
								// For a 90 turn, source pixel (px, py) goes to row px, column ih -
								// 1 - py of a copy ih wide and iw high.
								bufferT[px * ih + ih - 1 - py] = buffer[py * iw + px];
							}
						}
					}

					else if (transform == 7)
					{
						bufferT = new int[iw * ih];
						w = ih;
						h = iw;
						for (int py = 0; py < ih; py++)
						{
							for (int px = 0; px < iw; px++)
							{
								bufferT[(iw - 1 - px) * ih + ih - 1 - py] = buffer[py * iw + px];
							}
						}
					}

					else if (transform == 6)
					{
						bufferT = new int[iw * ih];
						w = ih;
						h = iw;
						for (int py = 0; py < ih; py++)
						{
							for (int px = 0; px < iw; px++)
							{
								// For 270, source pixel (px, py) goes to row iw - 1 - px, column
								// py.
								bufferT[(iw - 1 - px) * ih + py] = buffer[py * iw + px];
							}
						}
					}

					else if (transform == 4)
					{
						bufferT = new int[iw * ih];
						w = ih;
						h = iw;
						for (int py = 0; py < ih; py++)
						{
							for (int px = 0; px < iw; px++)
							{
								bufferT[px * ih + py] = buffer[py * iw + px];
							}
						}
					}
					if (transform == 2 || transform == 1 || transform == 3)
					{
						sheet.images[transform] = Image.createRGBImage(buffer, w, h, true);
					}
					else
					{
						sheet.images[transform] = Image.createRGBImage(bufferT, w, h, true);
					}
				}
			}
		}
		if (transform == 0)
		{
			graphics.drawRegion(sheet.sheet, sx, sy, wd, ht, transform, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (sheet.images[transform] != null && transform == 3)
		{
			// The source rectangle is mirrored in the 180 copy: in a 64-wide sheet a cell at sx
			// 10, 8 wide, starts at x 46.
			sheet.drawImageRegion(graphics, sheet.images[transform], sheet.images[transform].getWidth() - sx - wd,
					sheet.images[transform].getHeight() - sy - ht, wd, ht, transform, x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (sheet.images[transform] != null && transform == 5)
		{
			// In the 90 copy the cell's x is the copy width minus sy minus ht, its y is sx, and
			// width and height swap.
			sheet.drawImageRegion(graphics, sheet.images[transform], sheet.images[transform].getWidth() - sy - ht, sx,
					ht, wd, transform, x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (sheet.images[transform] != null && transform == 6)
		{
			// In the 270 copy x is sy, y is the copy height minus sx minus wd, and width and
			// height swap.
			sheet.drawImageRegion(graphics, sheet.images[transform], sy, sheet.images[transform].getHeight() - sx - wd,
					ht, wd, transform, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	final void tick(long now)
	{
		// A positive interval lets advance run only when more than interval has passed since
		// lastTime. With interval 100 and lastTime 1000, now 1100 waits and 1101 steps. Zero or
		// less steps on every call.
		if (interval > 0)
		{
			if ((now - lastTime) <= interval)
			{
				return;
			}
			lastTime = now;
		}
		advance();
	}

	final void advance()
	{

		if (mode != 0)
		{
			frame += step;
		}

		// Mode 0 neither moves nor wraps; 1 jumps to startFrame and 2 to minFrame. Ping-pong
		// example: range 0..3 at frame 3 with step 1 reaches 4, reverses and lands on 2.
		if ((frame < minFrame) || (frame > maxFrame))
		{
			switch (mode)
			{
				case 0: 
				{
					break;
				}

				case 1: 
				{
					frame = startFrame;
					break;
				}
				case 2: 
				{
					frame = minFrame;
					break;
				}
				case 3: 
				{
					// ping-pong: reverse direction
					step = -step;

					frame += step << 1;
					
					frame = Math.max(frame, minFrame); 
	
					frame = Math.min(frame, maxFrame);
	   
					break;
				}
			}

			
			// A positive repeatsLeft counts range exits; when it runs out the sprite stops in mode
			// 0 at startFrame.
			if (repeatsLeft > 0)
			{
				--repeatsLeft;
				if (repeatsLeft <= 0)
				{
					mode = 0;

					frame = startFrame;
				}
			}

		}
	}

	final void setRange(int minimum, int maximum)
	{


		minFrame = minimum;

		maxFrame = maximum;


		// Only frame is clamped; startFrame may stay outside the new range.
		if (frame < minimum)
		{
			frame = minimum;
		}
		else if (frame > maximum)
		{
			frame = maximum;
		}
	}
}
