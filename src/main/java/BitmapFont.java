import javax.microedition.lcdui.Graphics;

final class BitmapFont extends TileSheet
{
	private int spaceWidth;
	int ascent;
	private String charset;
	int letterSpacing;
	int lineSpacing;
	int wrapWidth;
	int missingWidth;
	private String cachedText;
	private char[] cachedChars;
	private int cachedWidth;

	BitmapFont(int image, int data, String chars, int gap)
	{
		super(image, data);

		configure(chars, gap);
	}

	BitmapFont(int image, int data, String chars, int gap, int[] colors)
	{
		super(image, data, colors);

		configure(chars, gap);
	}

	/**
	 * Scans every glyph cell. ascent becomes the lowest glyph bottom and missingWidth the widest
	 * right edge, and spaces get half of that width, so a widest edge of 10 gives spaceWidth 5.
	 * lineSpacing leaves one pixel between lines.
	 */
	private void configure(String chars, int spacing)
	{
		for (int i = 0; i < cellsPerFrame; ++i)
		{
			ascent = Math.max(ascent, offsetY[0][i] + cellH[0][i]);
			spaceWidth = Math.max(spaceWidth, offsetX[0][i] + cellW[0][i]);
		}
		charset = chars;

		letterSpacing = spacing;

		lineSpacing = ascent + 1;

		missingWidth = spaceWidth;
		spaceWidth = spaceWidth >> 1;
	}

	final void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		drawChars(g, text.toCharArray(), x, y, anchor);
	}

	// '\u00b6' marks a line break in the text
	final void drawChars(Graphics g, char[] text, int x, int y, int anchor)
	{
		int lineStart = 0;
		int charWidth = 0;
		int px = x;
		int py = y;
		int i;
		int glyph;
		int clipRight;
		int clipBottom;
		int glyphTop;
		int clipLeft = g.getClipX();
		int clipTop = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		clipRight = clipLeft + clipW;
		clipBottom = clipTop + clipH;

		if ((anchor & Graphics.VCENTER) != 0)
		{
			py -= measureHeight(text) >> 1;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			py -= measureHeight(text);
		}
		else if ((anchor & Graphics.BASELINE) != 0)
		{
			py = (py + ascent) - measureHeight(text);
		}

		// skip the lines that lie entirely above the clip area
		while (py + ascent < clipTop && lineStart < text.length)
		{
			if (text[lineStart++] == '\u00b6')
			{
				py += lineSpacing;
			}
		}
		if ((anchor & Graphics.HCENTER) != 0)
		{
			px -= measureLine(text, lineStart) >> 1;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			px -= measureLine(text, lineStart);
		}
		for (i = lineStart; i < text.length; ++i)
		{
			if (text[i] != '\u00b6')
			{
				if (text[i] == ' ')
				{
					charWidth = spaceWidth;
				}
				else if (px < clipRight)
				{
					glyph = glyphIndex(text[i]);
					if (glyph >= 0)
					{
						charWidth = cellW[0][glyph];
						if ((px > -charWidth) && (px + charWidth) > clipLeft)
						{

							glyphTop = offsetY[0][glyph];

							// clipRect only narrows the clip, so the caller's clip is restored
							// before each glyph; without this, every later glyph would be cut to
							// the box of the one before it.
							g.setClip(clipLeft, clipTop, clipW, clipH);


							g.clipRect(px, py + glyphTop, charWidth, cellH[0][glyph]); 
							

							// The whole sheet is drawn shifted so the glyph's source cell lands at
							// px, and the clip leaves only that cell visible.
							g.drawImage(
									sheet,
									px - srcX[0][glyph],
									py + glyphTop
											- srcY[0][glyph], Graphics.TOP | Graphics.LEFT);
						}
					}


				}
				else
				{
					// rest of the line is off screen: skip to its end
					while (i + 1 < text.length && text[i + 1] != '\u00b6')
					{
						++i;
					}
				}
				px += charWidth + letterSpacing;
			}
			else
			{
				// A break mark starts the next line at x and stops drawing once that line lies
				// below the clip. The next line's own width then sets its horizontal anchor.
				px = x;
				if ((py += lineSpacing) > clipBottom)
				{
					break;
				}
				if ((anchor & Graphics.HCENTER) != 0)
				{
					px -= measureLine(text, i + 1) >> 1;
				}
				else if ((anchor & Graphics.RIGHT) != 0)
				{
					px -= measureLine(text, i + 1);
				}
			}
		}
		g.setClip(clipLeft, clipTop, clipW, clipH); 

	}
	

	// replaces spaces by line breaks so that no line gets wider than maxWidth
	final char[] wrapText(String text, int maxWidth)
	{
		int lineWidth = 0;
		int wordWidth;
		char[] chars;
		int n;
		int index;
		
		// On a cache hit the cached array itself is returned, so callers share it; only one text
		// and width are kept at a time.
		if (text.equals(cachedText) && cachedWidth == maxWidth)
		{
			return cachedChars;
		}
		n = text.length();
		chars = text.toCharArray();
		for (int j = 0; j < n; j++)
		{
			if (chars[j] == ' ')
			{
				// Measures the word after this space, stopping once the line already overflows;
				// unknown characters count as glyph 0.
				wordWidth = 0;
				for (int k = j + 1; k < n && chars[k] != ' ' && chars[k] != '\u00b6'
						&& lineWidth + wordWidth <= maxWidth; ++k)
				{
					int g = glyphIndex(chars[k]);
					wordWidth += cellW[0][g < 0 ? 0 : g] + letterSpacing;
				}
				// Example: lineWidth 30, word 20, spaceWidth 4 and letterSpacing 1 give 55, so
				// with maxWidth 50 this space becomes a break mark.
				if (lineWidth + wordWidth + spaceWidth + letterSpacing > maxWidth)
					chars[j] = '\u00b6';
				else
				{
					lineWidth += spaceWidth + letterSpacing; 

				}


			}
			if (chars[j] != '\u00b6' && chars[j] != ' ')
			{
				index = glyphIndex(chars[j]);
				lineWidth += cellW[0][index < 0 ? 0 : index] + letterSpacing;
			}
			else if (chars[j] == '\u00b6')
			{
				lineWidth = 0;
			}
		}
		cachedText = text;
		cachedChars = chars;
		cachedWidth = maxWidth;
		return chars;
	}

	// splits words wider than 144 pixels into pieces
	final char[] breakText(String text, int maxWidth)
	{
		String ret = "";
		String line;
		String word;
		int lineBreak;
		int end;
		// The appended space gives the last word a delimiter; the trim at the end drops its trailing
		// space.
		text = text + " ";
		while (text.length() > 0)

		{
			end = text.indexOf(' ');

			lineBreak = text.indexOf('\u00b6');
			if (end >= 0 || lineBreak >= 0)
			{
				if (end < 0)
					end = text.length();
				if (lineBreak < 0)
					lineBreak = text.length();
				if (lineBreak < end)
					end = lineBreak;
				// The word ends at the first space or break mark, whichever comes first;
				// substring(line.length()) later consumes the word together with that delimiter.
				word = text.substring(0, end);
			}
			else
			{
				word = text;
			}
			line = word + " ";
			while (measureString(word) > 144)
			{
				int breakWord = 0;
				line = "";
				// Takes the longest prefix that still measures at most 144 pixels; the rest stays
				// in word for the next pass.
				while (measureString(line + word.charAt(breakWord)) <= 144)
				{
					line = line + word.charAt(breakWord++);
				}
				word = word.substring(line.length());
				text = text.substring(line.length());
				ret = ret + line + " ";
				line = word + " ";
			}
			text = text.substring(line.length());
			ret = ret + line;
		}
		ret = ret.trim();
		return ret.toCharArray();
	}

	/**
	 * Adds each character's width plus letterSpacing up to the next break mark, trailing spacing
	 * included: glyphs 6 and 7 wide with spacing 1 give 15.
	 */
	final int measureLine(char[] text, int start)
	{
		int result = 0;
		int i = start;
		char ch=0;
		while (i < text.length)
		{
			ch = text[i++];
			if (ch == ' ')
			{
				result += spaceWidth + letterSpacing;
			}
			else if (ch == '\u00b6')
			{
				break;
			}
			else
			{
				int g = glyphIndex(ch);
				result += cellW[0][g < 0 ? 0 : g] + letterSpacing;
			}
		}
		return result;
	}

	final int measureString(String text)
	{
		return measureLine(text.toCharArray(), 0);
	}

	/**
	 * Lines are break marks plus one: two marks with lineSpacing 9 give 27.
	 */
	final int measureHeight(char[] text)
	{
		int totalHeight = lineSpacing;
		for (int i = 0; i < text.length; ++i)
			if (text[i] == '\u00b6')
				totalHeight += lineSpacing;
		return totalHeight;
	}

	/**
	 * Falls back to the other letter case when the exact character is absent; returns -1 if
	 * neither is in charset.
	 */
	final int glyphIndex(char ch)
	{
		int index = charset.indexOf(ch);
		if (index >= 0)
			return index;
		if (Character.isLowerCase(ch))
			return charset.indexOf(Character.toUpperCase(ch));
		if (Character.isUpperCase(ch))
			return charset.indexOf(Character.toLowerCase(ch));
		return index;
	}
}
