/*
 * Draws and drives one menu-like panel on a 176×208 screen, and the integer mode picks its
 * behavior: option lists (0), an image carousel (1), scrolling text (2, 3), values counting up to
 * targets (4), name-and-score tables (7), paged thumbnail lists (8), text-entry fields (9), a
 * two-character code grid (6) and a detail card (10). A constructor stores ids and actions and
 * calls initialize, which picks fonts and allocates per-mode arrays before layout computes the row
 * geometry. load then fetches images and resets per-mode state, paint redraws everything from the
 * shared fields each frame, and handleKey edits the cursor, scroll and character buffers. Caret
 * blink, multi-tap commit and marquee scrolling compare Game.clock with deadline fields, so they
 * advance only while paint runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ItemListPanel implements Component {
	Game host;
	MidiPlayer player;
	/**
	 * Compared against fixed values by paint and handleKey to choose per-screen labels, key rules
	 * and caret limits.
	 */
	int screenId;
	/**
	 * Selects layout, drawing and input branches; initialize assigns fonts only for modes 0 to 10.
	 */
	int mode;
	/**
	 * Sub-style within a mode, -1 unless a caller sets it; for example 15 makes the mode 9 fields
	 * one wrapped multi-row text, and 16 and 17 prefix field 1 with '@' and mask field 2.
	 */
	int variant;
	/**
	 * In mode 10, 0 highlights the second text line and any other value the last one; handleKey
	 * also uses it as the itemValues slot that receives the mute flag.
	 */
	int slot;
	/**
	 * Index into itemIds of the highlighted entry; modes 1 and 10 also use it to index images.
	 */
	int cursorIndex;
	/**
	 * Index into charGrid of the edited field, counted over editable entries only; -1 means the
	 * cursor rests on the final non-editable entry.
	 */
	private int cursorRow;
	int itemCount;
	int scrollOffset;
	private int cursorCol;
	/**
	 * Mode 6 grid row under the cursor, 0 to 5; cursorCol is the two-character column in it, 0 to
	 * 4.
	 */
	private int pinRow;
	/**
	 * Key code whose multi-tap character is still pending at caretPos, or -1 when nothing is
	 * pending.
	 */
	private int lastKey;
	/**
	 * Position of the pending character in its key set; -1 makes the next press select element 0,
	 * while 0 makes it select element 1.
	 */
	private int charIndex;
	int caretPos;
	/**
	 * Mode 8 paging: pageIndex is the highlighted page among the listed numbers, pageOffset the
	 * pages scrolled past; variants 3 and 11 start at entry (pageIndex + pageOffset) * 7.
	 */
	int pageIndex;
	int pageOffset;
	int totalEntries;
	int highlightColor;
	/**
	 * xOffset shifts the scroll bar and the mode 2/3 text sideways; textOffset narrows the mode
	 * 2/3 wrap width.
	 */
	int xOffset;
	int textOffset;
	int extraOffset;
	/**
	 * Bounds of the list area set by layout; afterwards their distance is a whole number of rows.
	 */
	private int contentTop;
	private int contentBottom;
	/**
	 * Thumb height: area height divided by maxScroll + 1, at least 1 pixel.
	 */
	private int scrollBarHeight;
	/**
	 * Rows drawn at once, never more than itemCount after layout.
	 */
	private int visibleRows;
	int maxScroll;
	private int rowHeight;
	/**
	 * visibleRows * rowHeight; contentStartY centers that block between contentTop and
	 * contentBottom.
	 */
	private int contentHeight;
	private int contentStartY;
	/**
	 * Image framed above the list; when set, layout moves contentTop down 37 pixels (except in
	 * mode 10).
	 */
	private Image overlayImage;
	/**
	 * Deadlines on Game.clock: idleDeadline ends the mode 4 count-up, repeatDeadline commits a
	 * pending key, blinkDeadline toggles the caret and scrollDeadline paces marquees.
	 */
	private long idleDeadline;
	private long repeatDeadline;
	private long blinkDeadline;
	private long scrollDeadline;
	boolean blinkOn;
	private boolean animDone;
	/**
	 * True only on frames where a marquee step is due.
	 */
	private boolean scrolling;
	short leftAction;
	short rightAction;
	short titleId;
	private short headingId;
	/**
	 * Per-row marquee state: scrollOffsets holds the pixel shift, scrollTimers a countdown of
	 * pause ticks; mode 7 allocates one per row and layout allocates one for an oversized heading.
	 */
	byte scrollTimers[];
	int scrollOffsets[];
	short itemIds[];
	/**
	 * Text shown instead of host.labels on some screens; mode 8 entries hold two lines joined by
	 * the '\266' character.
	 */
	String labels[];
	/**
	 * Column-major table: table[c][i] is column c of entry i, read by mode 8 paging and by mode 0
	 * variants 20 and 21.
	 */
	String table[][];
	/**
	 * Selected option per entry, used as the index into that entry's itemSubIds row.
	 */
	int itemValues[];
	private int rowY[];
	private int colX[];
	short itemSubIds[][];
	/**
	 * Each spec is {image id, frame count}; a null spec or id -1 leaves the slot empty, and a
	 * frame count above 1 also builds an Animation.
	 */
	short imageSpecs[][];
	/**
	 * Text buffers edited by handleKey, where a 0 char marks an empty cell.
	 */
	char charGrid[][];
	Image images[];
	private Animation animations[];
	BitmapFont font;
	private BitmapFont highlightFont;

	/**
	 * Mode 5 panel with title 0 and no entries.
	 */
	ItemListPanel(Game game, short leftAction, short rightAction) {
		initialize(game, (short) 0, new short[0], leftAction, rightAction, 5, -1);
	}

	ItemListPanel(Game game, short titleId, short leftAction,
			short rightAction, int mode) {
		initialize(game, titleId, new short[0], leftAction, rightAction, mode,
				-1);
	}

	ItemListPanel(Game game, short titleId, short itemIds[], short leftAction,
			short rightAction, int mode) {
		initialize(game, titleId, itemIds, leftAction, rightAction, mode, -1);
	}

	/**
	 * Wraps the single entry id in a one-element array.
	 */
	ItemListPanel(Game game, short titleId, short itemId, short leftAction,
			short rightAction, int mode) {
		initialize(game, titleId, (new short[] { itemId }), leftAction,
				rightAction, mode, -1);
	}

	/**
	 * Per-entry arrays are sized from itemIds, and the closing layout call reads font, which is
	 * assigned only for modes 0 to 10.
	 */
	private void initialize(Game game, short titleId, short itemIds[],
			short leftAction, short rightAction, int mode, int extra) {
		host = game;
		player = game.midiPlayer;
		this.titleId = titleId;
		this.itemIds = itemIds;
		this.mode = mode;
		variant = -1;
		int length = this.itemIds.length;
		itemSubIds = new short[length][];
		itemValues = new int[length];
		// Starts empty so load and unload work on a panel without images; callers fill it before
		// load.
		imageSpecs = new short[0][];
		this.leftAction = leftAction;
		this.rightAction = rightAction;
		if (mode == 0 || mode == 2 || mode == 5 || mode == 10) {
			font = game.font;
			highlightFont = game.highlightFont;
		} else if (mode == 6 || mode == 7 || mode == 4 || mode == 9
				|| mode == 1 || mode == 3 || mode == 8) {
			font = game.smallFont;
			highlightFont = game.smallHighlightFont;
		}
		// One marquee offset and pause timer per score row.
		if (mode == 7) {
			scrollOffsets = new int[length];
			scrollTimers = new byte[length];
		}
		// Column c is centered at x = 42 + 28c (42 to 154) and row r at y = 51 + 21r (51 to 156);
		// each of the 6 rows holds 10 characters, two per column, starting as '0'.
		if (mode == 6) {
			colX = new int[5];
			rowY = new int[6];
			for (int col = 0; col < 5; col++)
				colX[col] = 42 + col * 28;

			for (int row = 0; row < 6; row++)
				rowY[row] = 51 + row * 21;

			charGrid = new char[6][];
			for (int row = 0; row < 6; row++) {
				charGrid[row] = new char[10];
				for (int cell = 0; cell < 10; cell++)
					charGrid[row][cell] = '0';

			}

			// -1 so the first key press picks element 0 of its key set.
			lastKey = -1;
			charIndex = -1;
		} else if (mode == 9) {
			// One buffer per editable entry: id 0 gets 16 cells and id -1 gets 64; e.g. ids {5, 0,
			// 7, -1} give buffers of 16 and 64.
			int editCount = 0;
			int editKinds[] = new int[length];
			for (int idx = 0; idx < length; idx++)
				if (this.itemIds[idx] == 0 || this.itemIds[idx] == -1)
					editKinds[editCount++] = this.itemIds[idx];

			charGrid = new char[editCount][];
			for (int idx = 0; idx < editCount; idx++)
				if (editKinds[idx] == -1)
					charGrid[idx] = new char[64];
				else
					charGrid[idx] = new char[16];

			lastKey = -1;
			charIndex = 0;
		}
		highlightColor = 0xffffff;
		layout(length);
	}

	final void paint(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		if (mode == 6 || mode == 9) {
			// A multi-tap character left pending for 2 seconds is committed by moving the caret
			// on.
			if (repeatDeadline < Game.clock && lastKey != -1) {
				advanceCaret(0);
				repeatDeadline = Game.clock + 2000L;
			}
			// While blinkOn is true the caret cell is skipped when drawing, so the character is
			// hidden for 150 ms and shown for 300 ms.
			if (blinkDeadline < Game.clock) {
				blinkOn = !blinkOn;
				blinkDeadline = Game.clock + (blinkOn ? 150L : 300L);
			}
		}
		// scrolling is true on at most one frame per 100 ms, so each marquee below moves one pixel
		// per tick whatever the frame rate.
		if (scrollOffsets != null) {
			if (scrollDeadline < Game.clock) {
				scrolling = true;
				scrollDeadline = Game.clock + 100L;
			} else {
				scrolling = false;
			}
		}
		// A scrollable list is shifted up by whole rows: contentStartY 60, rowHeight 16 and
		// scrollOffset 2 give listY 28, and rows outside the area are clipped.
		int listY = maxScroll > 0 ? contentStartY - rowHeight * scrollOffset
				: contentStartY;
		if (mode != 10) {
			if (maxScroll > 0) {
				int barX = 168 + xOffset;
				graphics.clipRect(0, contentTop, 176, contentBottom
						- contentTop + 1);
				graphics.setColor(highlightColor);
				graphics
						.drawRect(barX, contentTop, 4, contentBottom
								- contentTop);
				int thumbY;
				// The last offset pins the thumb to the bottom; otherwise it uses 8-bit fixed
				// point: area 140, maxScroll 4 and offset 2 give 2 * (35840 / 5) >> 8 = 56 pixels
				// below contentTop.
				if (maxScroll == scrollOffset)
					thumbY = contentBottom - scrollBarHeight;
				else
					thumbY = contentTop
							+ (scrollOffset * (((contentBottom - contentTop) << 8)
									/ (maxScroll + 1)) >> 8);
				graphics.fillRect(barX, thumbY, 4, scrollBarHeight);
				graphics.setClip(0, 0, 176, 208);
			}
		}
		if (overlayImage != null && mode != 10) {
			// The overlay is centered at x 88 (anchor 17 is HCENTER | TOP) and ends 6 pixels above
			// the list; two overlapping yellow rectangles, one wider and one taller, frame it with
			// notched corners.
			int overlayY = (contentStartY - overlayImage.getHeight()) - 6;
			graphics.drawImage(overlayImage, 88, overlayY, 17);
			graphics.setColor(0xf7f700);
			graphics.drawRect(88 - (overlayImage.getWidth() >> 1) - 2,
					overlayY - 1, overlayImage.getWidth() + 3, overlayImage
							.getHeight() + 1);
			graphics.drawRect(88 - (overlayImage.getWidth() >> 1) - 1,
					overlayY - 2, overlayImage.getWidth() + 1, overlayImage
							.getHeight() + 3);
		}
		switch (mode) {
		case 1: {
			// The image plus a two-line caption is centered in the content area, and the side
			// arrows move out by 0 to 3 pixels with host.animTick.
			int width = images[cursorIndex].getWidth();
			int height = images[cursorIndex].getHeight()
					+ (font.lineSpacing << 1) + 3;
			int frame = host.animTick % 4;
			int top = contentTop
					+ (((contentBottom + font.lineSpacing) - contentTop - height) >> 1);
			host.arrowSprite.drawFrame(graphics, (176 - width >> 1) - 10
					- frame, top + (images[cursorIndex].getHeight() >> 1), 4, 0,
					17);
			graphics.drawImage(images[cursorIndex], 88, top, 17);
			host.arrowSprite.drawFrame(graphics, (176 + width >> 1) + 10
					+ frame, top + (images[cursorIndex].getHeight() >> 1), 12,
					0, 17);
			int textTop = top + (images[cursorIndex].getHeight() + 3);
			graphics.setClip(0, textTop, 176, font.lineSpacing << 1);
			// Caption ids run consecutively from 58 by image index, clipped to two lines.
			font.drawString(graphics, host.labels[58 + cursorIndex], 88,
					textTop, 1);
			return;
		}

		case 0:
		case 9: {
			int editIndex = 0;
			int totalHeight = host.headerImage.getHeight()
					+ host.footerImage.getHeight() + 3;
			int availWidth = 176;
			int availHeight = 208;
			int labelHeight = font.measureHeight(font.wrapText(
					host.labels[headingId], font.wrapWidth));
			// space is what remains for the heading after header, footer, 3 pixels and every
			// entry's row; layout makes the same test and allocates scrollOffsets when the heading
			// does not fit.
			int space = (availHeight - totalHeight)
					- rowHeight * itemIds.length;
			if (headingId != 0) {
				String text = host.labels[headingId];
				if (labels != null)
					text = Game.formatLabel(text, labels);
				// The oversized heading scrolls up one pixel per tick; once its bottom rises
				// inside the window a 5-tick pause starts, then it jumps back to the top and
				// pauses 5 more ticks before moving again.
				if (labelHeight > space) {
					graphics.setClip(0, host.headerImage.getHeight(),
							availWidth, space);
					font.drawChars(graphics, font.wrapText(text, font.wrapWidth),
							85, host.headerImage.getHeight()
									- scrollOffsets[0], 17);
					if (scrolling) {
						if (scrollTimers[0] > 0) {
							if (--scrollTimers[0] == 0
									&& scrollOffsets[0] != 0) {
								scrollOffsets[0] = 0;
								scrollTimers[0] = 5;
							}
						} else {
							scrollOffsets[0]++;
						}
					}
					if (scrollTimers[0] == 0
							&& labelHeight - scrollOffsets[0] < space)
						scrollTimers[0] = 5;
				} else {
					font.drawChars(graphics, font.wrapText(text, font.wrapWidth),
							88, contentStartY, 33);
				}
			}
			graphics.setClip(0, contentStartY, 176, contentHeight);
			if (mode == 9) {
				// Fields scrolled out above still count, so editIndex matches charGrid for the
				// first visible field.
				for (int k = 0; k < scrollOffset; k++)
					if (itemIds[k] == 0 || itemIds[k] == -1)
						editIndex++;

			}
			for (int idx = scrollOffset; idx < scrollOffset + visibleRows; idx++) {
				int rowTop = listY + rowHeight * idx;
				if (mode == 9
						&& (itemIds[idx] == 0 || itemIds[idx] == -1)) {
					String entry = "";
					// Variant 15 paints every field yellow; otherwise only the field at cursorRow
					// is yellow.
					if (variant == 15 || editIndex == cursorRow) {
						graphics.setColor(0xfffc00);
					} else {
						graphics.setColor(0xffffff);
					}

					int boxW = 176 - 6;
					int boxX = 3;
					// With a scroll bar the box narrows by 13 and moves right 6 to clear it.
					if (maxScroll > 0) {
						boxW -= 13;
						boxX += 6;
					}
					graphics.fillRect(boxX, rowTop - 1, boxW, rowHeight);
					int charCount = itemIds[idx] == 0 ? 16 : 64;
					// The joined nonzero cells serve only to measure the text width.
					for (int k = 0; k < charCount; k++)
						if (charGrid[editIndex][k] != 0)
							entry += charGrid[editIndex][k];

					if ((variant == 16 && editIndex == 1)
							|| (variant == 17 && editIndex == 1))
						entry += "@";
					int textW;
					// Masked fields are measured as a run of '*' of the trimmed length.
					if ((variant == 16 && editIndex == 2)
							|| (variant == 17 && editIndex == 2)
							|| variant == 18) {
						char[] temp = new char[entry.trim().length()];
						for (int j = 0; j < temp.length; j++)
							temp[j] = '*';

						textW = font.measureLine(temp, 0);
					} else {
						textW = font.measureString(entry.trim());
					}
					int atShown = 0;
					int textX = 0;
					int startX;
					// Text wider than the box is right-aligned to the box edge so the caret end
					// stays visible; otherwise it is centered, e.g. textW 60 gives startX 58.
					if (textW > boxW)
						startX = ((176 - boxW >> 1) + boxW) - textW;
					else
						startX = 176 - textW >> 1;
					// Mode 0 variant 25 uses double-height rows and draws without the box clip.
					if (mode == 0 && variant == 25)
						graphics.setClip(0, 0, 176, 208);
					else
						graphics.setClip(176 - boxW >> 1, rowTop, boxW,
								rowHeight);
					int glyph = font.glyphIndex('@');
					// Characters go one at a time so the caret cell can blink and masked cells
					// show '*'; for field 1 of variants 16 and 17 the first pass draws '@' and
					// ci-- repeats cell 0. The advance is the glyph width, or half of missingWidth
					// when glyphIndex returns -1.
					for (int ci = 0; ci < charCount; ci++) {
						int masking = 0;
						if (atShown == 0 && ci == 0
								&& ((variant == 16 && editIndex == 1) || (variant == 17 && editIndex == 1))) {
							font.drawString(graphics, "@", startX + textX,
									rowTop, 20);
							textX += font.cellW[0][glyph]
									+ font.letterSpacing;
							atShown = 1;
							ci--;
						} else {
							if (!blinkOn || ci != caretPos
									|| editIndex != cursorRow) {
								char ch = charGrid[editIndex][ci];
								if (((variant == 16 && editIndex == 2) || (variant == 17 && editIndex == 2) || variant == 18)
										&& ch != 0
										&& (ci != caretPos || editIndex != cursorRow)) {
									ch = '*';
									masking = 1;
								}
								font.drawChars(graphics, (new char[] { ch }),
										startX + textX, rowTop, 20);
							}
							glyph = masking != 0 ? font.glyphIndex('*')
									: font.glyphIndex(charGrid[editIndex][ci]);
							textX += (glyph == -1 ? font.missingWidth >> 1
									: font.cellW[0][glyph])
									+ font.letterSpacing;
						}
					}

					graphics.setClip(0, 0, 176, 208);
					// The black outline is skipped for variant 15 and clipped one pixel short of
					// the area bottom.
					if (variant != 15) {
						graphics.setClip(0, contentStartY, 176,
								contentHeight - 1);
						graphics.setColor(0);
						graphics.drawRect(boxX, rowTop - 1, boxW, rowHeight);
						graphics.setClip(0, contentStartY, 176, contentHeight);
					}
					editIndex++;
					continue;
				}
				String text = "";
				// These screens show labels[idx] as given; other entries look up host.labels by
				// id.
				if (screenId == 0
						|| screenId == 54
						|| (screenId == 9 && (itemIds[idx] == 166 || itemIds[idx] == 0))) {
					text = labels[idx];
				} else {
					text = host.labels[itemIds[idx]];
					// An entry with options appends host.labels[168] and the option label chosen
					// by itemValues.
					if (itemSubIds[idx] != null && itemSubIds[idx].length > 0)
						text += host.labels[168]
								+ host.labels[itemSubIds[idx][itemValues[idx]]];
				}
				if (idx == cursorIndex) {
					int caretLeft;
					int caretRight;
					int selFrame;
					// Entries with options get arrows on both sides of the highlighted text, 10
					// pixels plus 0 to 3 out from its edges; other entries are only redrawn in
					// highlightFont.
					if (screenId == 54 || itemSubIds[idx] == null
							|| itemSubIds[idx].length <= 0) {
						caretLeft = 12;
						caretRight = 4;
						selFrame = 0;
					} else {
						caretLeft = 4;
						caretRight = 12;
						selFrame = host.animTick % 4;
					}
					if (screenId != 54 && itemSubIds[idx] != null
							&& itemSubIds[idx].length > 0) {
						char[] textChars = text.toCharArray();
						int textW = font.measureLine(textChars, 0);
						int textY = rowTop
								+ (font.measureHeight(textChars) >> 1);
						highlightFont.drawString(graphics, text, 88,
								rowTop, 17);
						host.arrowSprite.drawFrame(graphics, (176 - textW >> 1)
								- 10 - selFrame, textY, caretLeft, 0, 3);
						host.arrowSprite.drawFrame(graphics, (176 + textW >> 1)
								+ 10 + selFrame, textY, caretRight, 0, 3);
					} else {
						highlightFont.drawString(graphics, text, 88,
								rowTop, 17);
					}
				} else {
					font.drawString(graphics, text, 88, rowTop, 17);
				}
				// The mark is considered only on screens 36 and 39, with icons on and
				// host.pendingItems not empty.
				if (!host.hasIcons
						|| (screenId != 36 && screenId != 39)
						|| host.pendingItems.isEmpty())
					continue;
				if (itemIds[idx] == 177
						|| (itemIds[idx] == 216 && host
								.isUnlocked(host.unlockedLevel))) {
					graphics.setClip(0, 0, 176, 208);
					int textW = font.measureString(text);
					// The mark sits just right of the centered text, at x = (176 + textW) / 2.
					graphics.drawImage(((Gallery) host.screen).markImage,
							176 + textW >> 1, rowTop, 20);
					graphics.setClip(0, contentStartY, 176, contentHeight);
				}
			}

			graphics.setClip(0, 0, 176, 208);
			// On screen 0 the text host.labels[entry id + 1] is wrapped one empty row below the
			// list and raised if it would cross 208 - letterSpacing - 3: hintY 180, height 30 and
			// limit 200 give 170.
			if (screenId == 0) {
				char wrapped[] = host.font.wrapText(
						host.labels[itemIds[cursorIndex] + 1], host.font.wrapWidth);
				int wrappedH = host.font.measureHeight(wrapped);
				int hintY = contentStartY + rowHeight * (itemCount + 1);
				int hintMax = 208 - host.bottomFont.letterSpacing - 3;
				int hintTop = hintY + wrappedH < hintMax ? hintY : hintMax
						- wrappedH;
				host.font.drawChars(graphics, wrapped, 88, hintTop, 17);
			}
			return;
		}

		case 2:
		case 3: {
			String text = host.labels[itemIds[0]];
			if (labels != null)
				text = Game.formatLabel(text, labels);
			// layout set itemCount to this text's line count, so listY scrolls it like list rows.
			char[] wrapped = font.wrapText(text, font.wrapWidth - textOffset);
			graphics.setClip(0, contentStartY, 176, contentHeight);
			font.drawChars(graphics, wrapped, 88 + xOffset, listY, 17);
			// While blinkOn, host.labels[117] is drawn centered at the bottom, y 204.
			if (blinkOn) {
				graphics.setClip(0, contentStartY, 176, 208);
				font.drawString(graphics, host.labels[117], 88, 204, 33);
			}
			return;
		}

		case 10: {
			// Entry n reads ids 3n + 1 and 3n + 2 of itemIds; all line heights are summed first so
			// the whole block can be centered.
			Vector items = new Vector();
			int textTotal = 0;
			int blockH = images[cursorIndex].getHeight();
			items.addElement(font.wrapText(
					host.labels[itemIds[3 * cursorIndex + 1]], 166));
			// In multiRow the second and third lines are added only when the matching host.entries
			// slot is set (or hasExtra for the last), so slotIdx later tracks how many came
			// before.
			if (host.multiRow) {
				if (host.entries[cursorIndex][0] != null)
					items.addElement(font.wrapText(host.labels[145], 154));
				if (host.entries[cursorIndex][1] != null || host.hasExtra)
					items.addElement(font.wrapText(host.labels[itemIds[3
							* cursorIndex + 2]], 154));
			} else {
				items.addElement(font.wrapText(host.labels[itemIds[3
						* cursorIndex + 2]], 154));
			}
			for (int idx = 0; idx < items.size(); idx++)
				blockH += font.measureHeight((char[]) items.elementAt(idx));

			// + binds before >>, so this is (contentTop + contentBottom - blockH) / 2, kept no
			// higher than contentTop.
			int blockTop = Math.max(contentTop, contentTop
					+ (contentBottom - blockH) >> 1);
			int frame = host.animTick % 4;
			int slotIdx = 0;
			graphics.drawImage(images[cursorIndex], 88, blockTop, 17);
			int imageH = images[cursorIndex].getHeight();
			// Side arrows appear only when there is more than one entry to step through.
			if (host.entryCount > 1) {
				int imageW = images[cursorIndex].getWidth();
				host.arrowSprite.drawFrame(graphics, (176 - imageW >> 1) - 10
						- frame, blockTop + (imageH >> 1), 4, 0, 3);
				host.arrowSprite.drawFrame(graphics, (176 + imageW >> 1) + 10
						+ frame, blockTop + (imageH >> 1), 12, 0, 3);
			}
			int lineY = blockTop + imageH;
			slotIdx++;
			char[] firstLine = (char[]) items.elementAt(0);
			font.drawChars(graphics, firstLine, 88, lineY, 17);
			int nextY = lineY + font.measureHeight(firstLine);
			if (host.multiRow) {
				if (host.entries[cursorIndex][0] != null) {
					slotIdx++;
					char[] secondLine = (char[]) items.elementAt(1);
					int secondH = highlightFont.measureHeight(secondLine);
					// slot 0 highlights this line with arrows; otherwise the last line gets them.
					if (slot == 0) {
						highlightFont.drawChars(graphics, secondLine, 88,
								nextY, 17);
						int secondW = highlightFont.measureLine(secondLine, 0);
						host.arrowSprite.drawFrame(graphics, (176 - secondW >> 1)
								- 10, nextY + (secondH >> 1), 12, 0, 3);
						host.arrowSprite.drawFrame(graphics, (176 + secondW >> 1)
								+ 10, nextY + (secondH >> 1), 4, 0, 3);
					} else {
						font.drawChars(graphics, secondLine, 88, nextY, 17);
					}
					nextY += secondH;
				}
				if (host.entries[cursorIndex][1] != null || host.hasExtra) {
					char[] lastLine = (char[]) items.elementAt(slotIdx);
					if (slot != 0) {
						highlightFont.drawChars(graphics, lastLine, 88, nextY, 17);
						int lastW = highlightFont.measureLine(lastLine, 0);
						int lastY = nextY
								+ (highlightFont.measureHeight(lastLine) >> 1);
						host.arrowSprite.drawFrame(graphics, (176 - lastW >> 1)
								- 10, lastY, 12, 0, 3);
						host.arrowSprite.drawFrame(graphics, (176 + lastW >> 1)
								+ 10, lastY, 4, 0, 3);
					} else {
						font.drawChars(graphics, lastLine, 88, nextY, 17);
					}
				}
			} else {
				// Without multiRow the single detail line is always highlighted.
				char[] lastLine = (char[]) items.elementAt(1);
				highlightFont.drawChars(graphics, lastLine, 88, nextY, 17);
				int lastW = highlightFont.measureLine(lastLine, 0);
				int lastY = nextY + (highlightFont.measureHeight(lastLine) >> 1);
				host.arrowSprite.drawFrame(graphics, (176 - lastW >> 1) - 10,
						lastY, 12, 0, 3);
				host.arrowSprite.drawFrame(graphics, (176 + lastW >> 1) + 10,
						lastY, 4, 0, 3);
			}
			return;
		}

		case 6:
			// Background, images[0] at the origin, then each cell's two characters drawn at the
			// same colX with anchors 10 and 6.
			graphics.setColor(0x2c3a4c);
			graphics.fillRect(0, 0, 176, 208);
			graphics.drawImage(images[0], 0, 0, 20);
			for (int row = 0; row < 6; row++) {
				for (int col = 0; col < 5; col++) {
					char ch = charGrid[row][col << 1];
					char ch1 = charGrid[row][(col << 1) + 1];
					String s1 = String.valueOf(ch);
					String s2 = String.valueOf(ch1);
					// In variant 2 the cell under the cursor is marked with images[1], and
					// caretPos % 2 picks which of its two characters blinks.
					if (variant == 2 && row == pinRow && col == cursorCol) {
						if (!blinkOn || caretPos % 2 != 0)
							font.drawString(graphics, s1, colX[col],
									rowY[row], 10);
						if (!blinkOn || caretPos % 2 != 1)
							font.drawString(graphics, s2, colX[col],
									rowY[row], 6);
						graphics.drawImage(images[1], colX[col], rowY[row], 3);
					} else if (ch == '0' && ch1 == '0') {
						font.drawString(graphics, ".", colX[col], rowY[row],
								10);
						font.drawString(graphics, ".", colX[col], rowY[row], 6);
					} else {
						font.drawString(graphics, s1, colX[col], rowY[row], 10);
						font.drawString(graphics, s2, colX[col], rowY[row], 6);
					}
				}

			}

			// Variant 1 adds labels[0] midway between the last grid row and the screen bottom.
			if (variant == 1)
				font.drawString(graphics, labels[0], 88,
						(((208 + rowY[5]) + 10) >> 1), 3);
			return;

		case 4:
		case 7: {
			if (mode == 4 && !animDone) {
				int valueSum = 0;
				int targetSum = 0;
				boolean timeUp = false;
				// Once 8000 ms have passed since load, every value jumps to its target.
				if (Game.clock >= idleDeadline)
					timeUp = true;
				for (int i = 0; i < itemIds.length; i++) {
					int target = host.gameMode == 0 ? host.scoreTargets[i]
							: host.timeTargets[i];
					// Row 4 (gameMode 0) or row 5 (gameMode 1) takes its target immediately and is
					// shown via host.formatValue.
					if (host.gameMode == 1 && i == 5 || host.gameMode == 0
							&& i == 4) {
						host.bestValues[i] = target;
					} else if (host.bestValues[i] < target) {
						if (timeUp) {
							host.bestValues[i] = target;
						} else {
							// Each tick adds 1, then the largest of 100, 10 or 1 that does not
							// overshoot: from 0 toward 250 this gives 101, 202, 213, 224 and so
							// on.
							host.bestValues[i]++;
							for (int step = 100; step >= 1; step /= 10)
								if (host.bestValues[i] + step <= target) {
									host.bestValues[i] += step;
									break;
								}

						}
					}
					targetSum += target;
					valueSum += host.bestValues[i];
				}

				// animDone stops further counting, so track 25 starts only once per load.
				if (targetSum == valueSum || timeUp) {
					animDone = true;
					player.playTrack(25, false);
				}
			}
			int values[] = null;
			// Mode 4 also swaps titleId to 71 or 72 depending on host.sortMode.
			if (mode == 7) {
				values = screenId == 12 ? host.saveData.highScores
						: host.saveData.timeScores;
			} else if (host.sortMode == 0) {
				titleId = 71;
				values = host.bestValues;
			} else if (host.sortMode == 1) {
				titleId = 72;
				values = host.gameMode == 0 ? host.timeTargets
						: host.bestValues;
			}
			for (int idx = 0; idx < itemIds.length; idx++) {
				graphics.setClip(0, contentStartY, 176, contentHeight);
				int rowY = listY + rowHeight * idx;
				if (mode == 4) {
					font.drawString(graphics, host.labels[itemIds[idx]], 22,
							rowY, 20);
				} else {
					if (host.selectedRow == idx)
						highlightFont.drawString(graphics, (idx + 1) + ". ",
								22, rowY, 20);
					else
						font.drawString(graphics, (idx + 1) + ". ",
								22, rowY, 20);
					String text = screenId == 12 ? host.saveData.highNames[idx]
							: host.saveData.timeNames[idx];
					// Names fit between the "00. " prefix and a right column wide enough for
					// "00000" plus 3 pixels, inside 22-pixel margins.
					int rightX = 176 - 22 - font.measureString("00000") - 3;
					int leftX = 22 + font.measureString("00. ");
					int textW = font.measureString(text);
					graphics.setClip(leftX, contentStartY, rightX - leftX,
							contentHeight);
					// Unlike the heading, a name resets to offset 0 when its pause ends and starts
					// moving again on the next tick.
					if (scrolling) {
						if (scrollTimers[idx] > 0) {
							if (--scrollTimers[idx] == 0)
								scrollOffsets[idx] = 0;
						} else {
							scrollOffsets[idx]++;
						}
					}
					// Only names wider than the gap scroll; a 5-tick pause starts once the name's
					// right end passes inside rightX.
					if (textW > rightX - leftX) {
						if (scrollTimers[idx] == 0
								&& (leftX - scrollOffsets[idx]) + textW < rightX)
							scrollTimers[idx] = 5;
						leftX -= scrollOffsets[idx];
					}
					if (host.selectedRow == idx)
						highlightFont.drawString(graphics, text, leftX, rowY, 20);

					else
						font.drawString(graphics, text, leftX, rowY, 20);
				}

				graphics.setClip(0, contentStartY, 176, contentHeight);
				// Values are drawn right-aligned at x 154.
				if (mode == 4
						&& ((host.gameMode == 0 && idx == 4) || (host.gameMode == 1 && idx == 5)))
					font.drawString(graphics, host.formatValue(values[idx]),
							176 - 22, rowY, 24);
				else if (mode == 7 && host.selectedRow == idx)
					highlightFont.drawString(graphics,
							Integer.toString(values[idx]), 176 - 22, rowY, 24);

				else
					font.drawString(graphics, Integer.toString(values[idx]),
							176 - 22, rowY, 24);
				graphics.setClip(0, 0, 176, 208);
			}

			return;
		}

		case 8: {
			if (headingId != 0 && headingId != -1) {
				String title = host.labels[headingId];
				char[] titleChars = title.toCharArray();
				int shown;
				if (variant == 11 || variant == 3)
					shown = Math.min(((totalEntries + 6) / 7) - pageOffset, 4);
				else
					shown = Math.min((totalEntries + 6) / 7, 4);
				for (int idx = 0; idx < shown; idx++)
					title += " " + Integer.toString(idx + pageOffset + 1);

				// titleW includes the page numbers so the whole line is centered, but only the
				// heading characters are drawn here and each number follows it.
				int titleW = font.measureString(title);
				int titleY = host.headerImage.getHeight() + 2;
				font.drawChars(graphics, titleChars, 176 - titleW >> 1, titleY,
						20);
				int titleCellW = font.measureLine(titleChars, 0);
				int arrowY = titleY + (font.measureHeight(titleChars) >> 1);
				for (int idx = 0; idx < shown; idx++) {
					String pageText = " " + Integer.toString(idx + pageOffset + 1);
					if (pageIndex == idx) {
						highlightFont.drawString(graphics, pageText,
								(176 - titleW >> 1) + titleCellW, titleY, 20);
						// No left arrow on the very first page.
						if (idx + pageOffset != 0)
							host.arrowSprite.drawFrame(graphics,
									(176 - titleW >> 1) - 2, arrowY, 4, 0, 10);
						boolean showRight = false;
						// Variants 3 and 11 show the right arrow unless the highlight is on the
						// last listed number, or when it is on the fourth number with entries
						// beyond that page; others show it off the last number or when there are
						// exactly 28 entries.
						if (variant == 11 || variant == 3) {
							if (pageIndex != shown - 1
									|| (pageIndex == 3 && (pageIndex + pageOffset + 1) * 7 < totalEntries))
								showRight = true;
						} else {
							if (pageIndex != shown - 1 || totalEntries == 28)
								showRight = true;
						}
						if (showRight)
							host.arrowSprite.drawFrame(graphics,
									(176 + titleW >> 1) + 2, arrowY, 12, 0, 6);
					} else {
						font.drawString(graphics, pageText, (176 - titleW >> 1)
								+ titleCellW, titleY, 20);
					}
					titleCellW += font.measureString(pageText);
				}

			}
			graphics.setClip(0, contentStartY, 176, contentHeight);
			for (int idx = scrollOffset; idx < scrollOffset + visibleRows; idx++) {
				if (host.thumbs[idx] == null) {
					// An empty first slot shows host.labels[1] at the screen center.
					if (idx == 0)
						font.drawString(graphics, host.labels[1], 88, 104, 3);
				} else {
					int width = host.thumbs[idx].getWidth();
					int height = host.thumbs[idx].getHeight();
					// Thumbnails are centered 14 pixels into their row, half the minimum mode 8
					// row height.
					int thumbY = listY + rowHeight * idx + 14;
					// With icons, the thumbnail is at x 143 and two text lines fill the strip from
					// x 5, 110 pixels wide.
					if (host.hasIcons) {
						graphics.drawImage(host.thumbs[idx], 143, thumbY, 3);
						if (variant == 8) {
							// Variant 8 frames the thumbnail green when itemSubIds[idx][0] is 177
							// and red otherwise, and bobs cursorImage by a sine of the clock when
							// column 10 of the entry is not blank.
							graphics.setColor(itemSubIds[idx][0] == 177 ? 0x2bf035
									: 0xed1717);
							graphics.drawRect(143 - (width >> 1) + 1, thumbY
									- (height >> 1), width - 2, height);
							graphics.drawRect(143 - (width >> 1), thumbY
									- (height >> 1) + 1, width, height - 2);
							int itemPos = pageIndex * 7 + idx;
							if (table[10][itemPos].trim().length() > 0) {
								Gallery gallery = (Gallery) host.screen;
								int hintX = 143 + (gallery.cursorImage.getWidth() >> 2);
								int hintY = thumbY - (Math
										.abs(Game.sine((int) (Game.clock >> 2))) >> 6);
								graphics.drawImage(gallery.cursorImage, hintX,
										hintY, 0x24);
							}
						} else if (idx != cursorIndex) {
							graphics.setColor(0x63a5bd);
							graphics.drawRect(143 - (width >> 1) + 1, thumbY
									- (height >> 1), width - 2, height);
							graphics.drawRect(143 - (width >> 1), thumbY
									- (height >> 1) + 1, width, height - 2);
						}
						// The two lines were joined by rebuildPage with the '\266' separator.
						String s1 = labels[idx]
								.substring(0, labels[idx].indexOf('\266'));
						String s2 = labels[idx]
								.substring(labels[idx].indexOf('\266') + 1);
						int textX = 5;
						int max = Math.max(font.measureString(s1), font
								.measureString(s2));
						graphics.setClip(5, 0, 110, 208);
						if (scrolling) {
							if (scrollTimers[idx] > 0) {
								if (--scrollTimers[idx] == 0)
									scrollOffsets[idx] = 0;
							} else {
								scrollOffsets[idx]++;
							}
						}
						// Both lines scroll together, by the width of the wider one.
						if (max > 110) {
							if (scrollTimers[idx] == 0
									&& 5 - scrollOffsets[idx] + max < 105 + 10)
								scrollTimers[idx] = 5;
							textX = 5 - scrollOffsets[idx];
						}
						// Variant 7 keeps the first line fixed at x 5.
						int firstX = variant == 7 ? 5 : textX;
						BitmapFont rowFont = idx != cursorIndex ? font
								: highlightFont;
						rowFont.drawString(graphics, s1, firstX,
								thumbY + 2, 36);
						rowFont.drawString(graphics, s2, textX, thumbY
								+ rowFont.ascent - 3, 36);
						graphics.setClip(0, 0, 176, 208);
					} else {
						graphics.drawImage(host.thumbs[idx], 88, thumbY, 3);
						if (idx != cursorIndex) {
							graphics.setColor(0x63a5bd);
							graphics.drawRect(88 - (width >> 1) + 1, thumbY
									- (height >> 1), width - 2, height);
							graphics.drawRect(88 - (width >> 1), thumbY
									- (height >> 1) + 1, width, height - 2);
						}
					}
				}
			}

			graphics.setClip(0, 0, 176, 208);
			// The selected thumbnail gets the same notched yellow frame as the overlay.
			if (host.thumbs[cursorIndex] != null) {
				int frameX;
				if (host.hasIcons)
					frameX = 143;
				else
					frameX = 88;
				graphics.setColor(0xf7f700);
				graphics.drawRect(frameX 
						- (host.thumbs[cursorIndex].getWidth() >> 1) - 2,
						(listY + rowHeight * cursorIndex) + 1, host.thumbs[cursorIndex]
								.getWidth() + 3, host.thumbs[cursorIndex]
								.getHeight() + 1);
				graphics.drawRect(frameX
						- (host.thumbs[cursorIndex].getWidth() >> 1) - 1,
						(listY + rowHeight * cursorIndex), host.thumbs[cursorIndex]
								.getWidth() + 1, host.thumbs[cursorIndex]
								.getHeight() + 3);
			}
			// Variant 3 puts the mark on every visible entry whose page position is unlocked.
			if (host.hasIcons && variant == 3) {
				for (int idx = scrollOffset; idx < scrollOffset + visibleRows; idx++) {
					int itemPos = pageIndex * 7 + idx;
					if (host.thumbs[idx] == null
							|| !host.isUnlocked(itemPos))
						continue;
					int markY = listY + rowHeight * idx + 14;
					graphics.drawImage(((Gallery) host.screen).markImage, 143,
							markY, 36);
				}
			}
			return;
		}

		default:
			return;
		}
	}

	/**
	 * Resets the cursor (except in mode 10) and the scroll, then rebuilds all geometry. setOverlay
	 * and setHeading rerun it because the title and overlay change contentTop.
	 */
	final void layout(int count) {
		if (mode != 10)
			cursorIndex = 0;
		scrollOffset = 0;
		itemCount = count;
		// Mode 8 rows are at least 28 pixels and at least two text lines.
		rowHeight = mode != 8 ? font.lineSpacing : Math.max(28, font.lineSpacing << 1);
		if (mode == 0 && variant == 25)
			rowHeight <<= 1;
		contentTop = host.headerImage.getHeight() + 2;
		if (overlayImage != null && mode != 10)
			contentTop += 37;
		// A heading taller than the space left by header, footer and all rows takes that whole
		// space and scrolls as a marquee; otherwise mode 8 reserves 1.5 times its height and other
		// modes its exact height.
		if (headingId != 0 && mode != 10)
			if (font.measureHeight(font.wrapText(host.labels[headingId],
					font.wrapWidth)) > (208 - host.headerImage.getHeight()
					- host.footerImage.getHeight() - 3 - rowHeight
					* itemIds.length)) {
				contentTop += 208 - host.headerImage.getHeight()
						- host.footerImage.getHeight() - 3 - rowHeight
						* itemIds.length;
				scrollOffsets = new int[1];
				scrollTimers = new byte[1];
			} else if (mode == 8) {
				contentTop += (font.measureHeight(font.wrapText(
						host.labels[headingId], font.wrapWidth)) * 3) >> 1;
			} else {
				contentTop += font.measureHeight(font.wrapText(
						host.labels[headingId], font.wrapWidth));
			}
		contentBottom = 208 - host.footerImage.getHeight();
		// Variant 22 reserves room for the tallest wrapped text host.labels[id + 1], which paint
		// shows below the list on screen 0.
		if (mode == 0 && variant == 22) {
			int maxHeight = 0;
			for (int idx = 0; idx < itemIds.length; idx++) {
				int lineHeight;
				if ((lineHeight = host.font.measureHeight(host.font.wrapText(
						host.labels[itemIds[idx] + 1], host.font.wrapWidth))) > maxHeight)
					maxHeight = lineHeight;
			}

			contentBottom -= maxHeight;
		}
		// Text modes count whole lines: a 100-pixel text with 16-pixel rows gives 6.
		if (mode == 2 || mode == 3) {
			String text = host.labels[itemIds[0]];
			if (labels != null)
				text = Game.formatLabel(text, labels);
			itemCount = font.measureHeight(font.wrapText(text, font.wrapWidth
					- textOffset))
					/ rowHeight;
		}
		if (mode != 10) {
			// E.g. area 40 to 185 and rowHeight 16: 9 rows, leftover 1 pixel split above,
			// contentBottom 184; 12 items give maxScroll 3 and a 36-pixel thumb.
			visibleRows = (contentBottom - contentTop) / rowHeight;
			maxScroll = itemCount - visibleRows > 0 ? itemCount - visibleRows
					: 0;
			contentTop += (contentBottom - contentTop) % rowHeight >> 1;
			contentBottom = contentTop + visibleRows * rowHeight;
			scrollBarHeight = Math
					.max(1, (contentBottom - contentTop) / (maxScroll + 1));
			// Capped after the scroll bar math, so a short list is centered by contentStartY: 5
			// items of 16 in a 144 area start 32 pixels down.
			visibleRows = Math.min(visibleRows, itemCount);
			contentHeight = visibleRows * rowHeight;
		}
		// Mode 10 skips the block above, so contentHeight keeps its previous value, 0 until set.
		contentStartY = contentTop
				+ (((contentBottom - contentTop) - contentHeight) >> 1);
	}

	final void load() {
		images = new Image[imageSpecs.length];
		animations = new Animation[imageSpecs.length];
		// Only image slots with a real id are loaded; unload clears these arrays slot by slot.
		for (int i = 0; i < imageSpecs.length; i++)
			if (imageSpecs[i] != null && imageSpecs[i][0] != -1) {
				images[i] = Game.loadImage(imageSpecs[i][0]);
				if (imageSpecs[i][1] > 1)
					animations[i] = new Animation(images[i], imageSpecs[i][1]);
			}

		// Every marquee starts with a 5-tick pause.
		if (scrollTimers != null) {
			for (int i = 0; i < scrollTimers.length; i++)
				scrollTimers[i] = 5;

		}
		switch (mode) {
		case 0:
			// Variant 22 switches fonts and upper-cases the labels, then reruns layout because the
			// row height follows the font.
			if (variant == 22) {
				int length = itemIds.length;
				font = host.bodyFont;
				highlightFont = host.titleFont;
				labels = new String[length];
				for (int i = 0; i < length; i++)
					labels[i] = host.labels[itemIds[i]].toUpperCase();
				layout(length);
			} else if (variant == 20 || variant == 21) {
				int length = table[0].length;
				labels = new String[length];
				itemValues = new int[length];
				for (int i = 0; i < length; i++) {
					labels[i] = table[1][i];
					itemValues[i] = Integer.parseInt(table[0][i]);
				}

				layout(length);
			}
			if (scrollOffsets != null) {
				for (int i = 0; i < scrollOffsets.length; i++)
					scrollOffsets[i] = 0;

			}
			break;

		case 1:
			itemCount = imageSpecs.length;
			break;

		case 2:
		case 3:
			layout(itemCount);
			break;

		case 4:
			// Restarts the count-up with an 8-second limit.
			animDone = false;
			idleDeadline = Game.clock + 8000L;
			break;

		case 6:
			caretPos = 0;
			cursorCol = 0;
			pinRow = 0;
			// The soft-key actions depend on variant and host.gameMode.
			if (variant == 0 || variant == 1) {
				if (host.gameMode == 0) {
					leftAction = 5;
					rightAction = 6;
				} else {
					leftAction = 6;
					rightAction = 4;
				}
			} else {
				leftAction = 3;
				if (host.gameMode != 0)
					rightAction = 4;
			}
			break;

		case 7:
			// Only the table for the current gameMode gets "..." for empty names.
			host.saveData.loadStats(true);
			for (int i = 0; i < 10; i++)
				if (host.gameMode == 0) {
					if (host.saveData.highNames[i].equals(""))
						host.saveData.highNames[i] = "...";
				} else if (host.saveData.timeNames[i].equals(""))
					host.saveData.timeNames[i] = "...";

			break;

		case 8:
			pageIndex = pageOffset = 0;
			rebuildPage();
			break;

		case 9:
			cursorIndex = cursorRow = 0;
			resetCaret();
			// Variant 15 puts the cursor on the last non-empty row: rows "abc", "def", "" give
			// cursorRow 1 and caretPos 3; a caret of 15 or more drops by one.
			if (variant == 15) {
				for (int i = 0; i < charGrid.length; i++) {
					if (new String(charGrid[i]).trim().length() > 0) {
						cursorRow++;
						if (cursorRow >= charGrid.length) {
							cursorRow--;
							break;
						}
					} else if (cursorRow > 0) {
						cursorRow--;
						break;
					}
				}

				caretPos = new String(charGrid[cursorRow]).trim().length();
				if (caretPos >= 15)
					caretPos--;
			}
			break;

		case 10:
			itemCount = host.entryCount;
			// Mode 10 steps through host.entryCount entries, and setOverlay reruns layout.
			setOverlay(images[cursorIndex]);
			break;

		case 5:
		default:
			break;
		}
		// Reset again here since some branches above leave the cursor where a caller put it.
		scrollOffset = 0;
		keepCursorVisible();
	}

	final void unload() {
		for (int i = 0; i < imageSpecs.length; i++) {
			images[i] = null;
			animations[i] = null;
		}

	}

	final void keepCursorVisible() {
		// Moves at most one row per call, so it suits single-step cursor moves: with 5 visible
		// rows and offset 0, moving to index 4 gives offset 1, keeping one row visible past the
		// cursor.
		if (visibleRows < itemCount) {
			if (cursorIndex == 0) {
				scrollOffset = 0;
				return;
			}
			if (cursorIndex == itemCount - 1) {
				scrollOffset = cursorIndex - (visibleRows - 1);
				return;
			}
			if (cursorIndex - scrollOffset > visibleRows - 2) {
				scrollOffset++;
				return;
			}
			if (scrollOffset > cursorIndex - 1)
				scrollOffset--;
		}
	}

	final void handleKey(int key) {
		if (mode == 6) {
			// Bits 2 and 4 move pinRow with wrap over six rows; bits 8 and 0x10 move the column
			// and carry into the row above or below at the ends.
			if ((key & 2) != 0) {
				if (--pinRow < 0)
					pinRow = 5;
				resetCaret();
				return;
			}
			if ((key & 4) != 0) {
				pinRow = ++pinRow % 6;
				resetCaret();
				return;
			}
			if ((key & 8) != 0) {
				if (--cursorCol < 0) {
					cursorCol = 4;
					if (--pinRow < 0)
						pinRow = 5;
				}
				resetCaret();
				return;
			}
			if ((key & 0x10) != 0) {
				if (++cursorCol == 5) {
					cursorCol = 0;
					if (++pinRow == 6)
						pinRow = 0;
				}
				resetCaret();
				return;
			}
			// Resets the current pair to "00" and drops any pending character.
			if ((key & 0x40) != 0) {
				caretPos = cursorCol << 1;
				charGrid[pinRow][caretPos] = '0';
				charGrid[pinRow][caretPos + 1] = '0';
				charIndex = -1;
				lastKey = -1;
				repeatDeadline = Game.clock + 2000L;
				return;
			}
		} else {
			if ((key & 2) != 0) {
				// Variant 15 ignores up and down.
				if (variant == 15)
					return;
				// Variants 30 and 31 scroll the view instead of moving the cursor.
				if ((variant == 31 || variant == 30) && maxScroll > 0) {
					if (--scrollOffset < 0)
						scrollOffset++;
					return;
				}
				// Above the first field the cursor goes to the last entry if that entry has
				// options and is not editable; otherwise it wraps to the last field.
				if (--cursorRow < 0) {
					if (cursorRow == -1
							&& itemSubIds[itemIds.length - 1] != null
							&& itemIds[itemIds.length - 1] != 0
							&& itemIds[itemIds.length - 1] != -1) {
						cursorIndex = itemIds.length - 1;
						keepCursorVisible();
						return;
					}
					cursorRow = charGrid.length - 1;
				}
				// Skips past cursorRow editable entries, then backs off editable ones so
				// cursorIndex rests on a non-editable entry: ids {A, 0, B, 0} and cursorRow 1 give
				// cursorIndex 2.
				cursorIndex = 0;
				int count = 0;
				while (count < cursorRow) {
					if (itemIds[cursorIndex] == 0
							|| itemIds[cursorIndex] == -1)
						count++;
					cursorIndex++;
				}
				while (cursorIndex >= itemIds.length
						|| (itemIds[cursorIndex] == 0 || itemIds[cursorIndex] == -1))
					cursorIndex--;
				keepCursorVisible();
				resetCaret();
				return;
			}
			if ((key & 4) != 0) {
				if (variant == 15)
					return;
				if ((variant == 31 || variant == 30) && maxScroll > 0) {
					if (++scrollOffset == itemCount - visibleRows + 1)
						scrollOffset--;
					return;
				}
				// Past the last field the cursor goes to the last entry when it has options and is
				// not editable, else back to field 0.
				if (++cursorRow <= charGrid.length - 1) {
					cursorIndex = 0;
					int count = 0;
					while (count < cursorRow) {
						if (itemIds[cursorIndex] == 0
								|| itemIds[cursorIndex] == -1)
							count++;
						cursorIndex++;
					}
					while (cursorIndex >= itemIds.length
							|| (itemIds[cursorIndex] == 0 || itemIds[cursorIndex] == -1))
						cursorIndex--;
				} else if (itemSubIds[itemIds.length - 1] != null
						&& itemIds[itemIds.length - 1] != 0
						&& itemIds[itemIds.length - 1] != -1) {
					cursorRow = -1;
					cursorIndex = itemIds.length - 1;
				} else {
					cursorRow = 0;
					cursorIndex = 0;
				}
				keepCursorVisible();
				resetCaret();
				return;
			}
			// On that last entry only left/right (mute toggle on screens 41 and 43) and key 0x40
			// (goBack) act.
			if (cursorRow == -1) {
				if ((key & 0x10) != 0 || (key & 8) != 0) {
					if ((screenId == 41 || screenId == 43)
							&& itemIds[cursorIndex] == 286) {
						host.saveData.muted = !host.saveData.muted;
						itemValues[slot] = host.saveData.muted ? 1 : 0;
					}
				} else if ((key & 0x40) != 0) {
					host.screenManager.goBack();
				}
				return;
			}
			// The caret moves right only over a typed character, never into empty cells past the
			// text.
			if ((key & 0x10) != 0) {
				if (charGrid[cursorRow][caretPos] != 0)
					advanceCaret(0);
				return;
			}
			if ((key & 8) != 0 || (key & 0x40) != 0) {
				// Caret limits: 9 on screen 42, 15 for row 4 on screen 43 and row 0 on screen 9.
				if (screenId == 42 && caretPos >= 9)
					caretPos = 9;
				else if ((screenId == 43 && cursorRow == 4 && caretPos >= 15)
						|| (screenId == 9 && cursorRow == 0 && caretPos >= 15))
					caretPos = 15;
				// An empty cell at the caret steps the caret back onto the last character; if that
				// goes below 0 the caret stays at 0 and key 0x40 leaves via goBack, except that
				// variant 15 moves to the previous row instead.
				if (charGrid[cursorRow][caretPos] == 0 && --caretPos < 0) {
					boolean stay = true;
					if (mode == 9 && variant == 15) {
						if (--cursorRow < 0) {
							cursorRow = 0;
						} else {
							stay = false;
							caretPos = 15;
							resetCaret();
						}
					}
					if (stay) {
						caretPos = 0;
						if ((key & 0x40) != 0) {
							host.screenManager.goBack();
							return;
						}
					}
				}
				charGrid[cursorRow][caretPos] = 0;
				// In variant 15, when the row above has room for a space plus this row's text, the
				// text is pulled up and this row is emptied.
				if (mode == 9 && variant == 15 && cursorRow > 0) {
					String head = (new String(charGrid[cursorRow - 1])).trim();
					String tail = (new String(charGrid[cursorRow])).trim();
					if (16 - head.length() > tail.length()) {
						charGrid[cursorRow - 1][head.length()] = ' ';
						char[] tailChars = tail.toCharArray();
						System.arraycopy(tailChars, 0,
								charGrid[cursorRow - 1], head.length() + 1,
								tail.length());
						charGrid[cursorRow] = new char[16];
						resetCaret();
					}
				}
				// On screen 42 deleting back to position 4 or 7 also removes the '/' that
				// advanceCaret put before it.
				if (screenId == 42 && (caretPos == 4 || caretPos == 7))
					charGrid[cursorRow][--caretPos] = 0;
				charIndex = 0;
				lastKey = -1;
				return;
			}
		}
		// Key bits 128 to 65536 pick key sets 0 to 9 after the increment below; 1048576 picks set
		// 10 only in variant 15, and other values are ignored.
		int index = -1;
		switch (key) {
		case 128:
			break;

		case 256:
			index++;
			break;

		case 512:
			index += 2;
			break;

		case 1024:
			index += 3;
			break;

		case 2048:
			index += 4;
			break;

		case 4096:
			index += 5;
			break;

		case 8192:
			index += 6;
			break;

		case 16384:
			index += 7;
			break;

		case 32768:
			index += 8;
			break;

		case 65536:
			index += 9;
			break;

		case 1048576:
			if (variant == 15)
				index += 10;
			else
				return;
			break;

		default:
			return;
		}
		// A new key (or the first/zero key) commits the pending character
		if ((++index == 0 || mode == 6 && index == 1 || key != lastKey)
				&& lastKey != -1)
			advanceCaret(0);
		// index was raised by one in the test above, so it now runs 0 to 10; each press also
		// pushes the auto-commit 2 seconds out.
		repeatDeadline = Game.clock + 2000L;
		// Repeated presses of one key cycle its set: with 4 characters, charIndex 3 wraps to 0.
		charIndex = ++charIndex % host.keySets[index].length;
		// Mode 6 never takes lowercase letters; reaching one wraps back to element 0.
		if (mode == 6 && host.keySets[index][charIndex] >= 'a'
				&& host.keySets[index][charIndex] <= 'z')
			charIndex = 0;
		int lastSpace;
		// Word wrap: typing at the start of a row whose upper row is full moves the upper row's
		// last word down: "ABC DEFGHIJKLMNO" keeps "ABC " and moves 12 characters down, leaving
		// caretPos 12.
		if (mode == 9
				&& variant == 15
				&& index < 10
				&& cursorRow > 0
				&& caretPos == 0
				&& charGrid[cursorRow][caretPos] != ' '
				&& charGrid[cursorRow - 1][15] != ' '
				&& (lastSpace = (new String(charGrid[cursorRow - 1]))
						.lastIndexOf(' ')) > -1 && lastSpace < 15) {
			String tail = (new String(charGrid[cursorRow - 1])).substring(
					lastSpace + 1, 16);
			String head = (new String(charGrid[cursorRow - 1])).substring(0,
					lastSpace + 1);
			char[] tailChars = tail.toCharArray();
			char[] headChars = head.toCharArray();
			charGrid[cursorRow - 1] = new char[16];
			charGrid[cursorRow] = new char[16];
			System.arraycopy(headChars, 0, charGrid[cursorRow - 1], 0,
					headChars.length);
			System.arraycopy(tailChars, 0, charGrid[cursorRow], 0,
					tailChars.length);
			caretPos = charGrid[cursorRow].length - 1;
			while (caretPos > 0
					&& charGrid[cursorRow][caretPos - 1] == 0)
				caretPos--;
		}
		if (mode == 6) {
			charGrid[pinRow][caretPos] = host.keySets[index][charIndex];
		} else {
			// Screen 42 takes only the first character of each set and advances at once, with
			// positions capped at 9.
			if (screenId == 42) {
				if (caretPos != 10) {
					charGrid[cursorRow][caretPos] = host.keySets[index][0];
					advanceCaret(10);
				}
				return;
			}
			// These fields also skip multi-tap cycling and commit the set's first character right
			// away.
			if ((index >= 0 && screenId == 43 && cursorRow == 4)
					|| (screenId == 9 && cursorRow == 0)) {
				charGrid[cursorRow][caretPos] = host.keySets[index][0];
				advanceCaret(0);
				return;
			}
			if (index >= 0
					&& screenId == 46
					&& ((variant == -4 && cursorRow == 0) || (variant == -5 && cursorRow == 1))) {
				charGrid[cursorRow][caretPos] = host.keySets[index][0];
				advanceCaret(0);
				return;
			}
			if (index >= 0 && ((screenId == 9 && cursorRow == 0) || screenId == 70)) {
				if (screenId == 70) {
					if (caretPos != 10) {
						charGrid[cursorRow][caretPos] = host.keySets[index][0];
						advanceCaret(10);
						return;
					}
				} else {
					charGrid[cursorRow][caretPos] = host.keySets[index][0];
					advanceCaret(0);
				}
				return;
			}
			// Key set 1 writes the character before charIndex; in fields 0 and 1 of variants 16
			// and 17 it instead cycles to the next character found in ".-_+1".
			if (index == 1) {
				int nextChar;
				if ((variant == 17 && (cursorRow == 0 || cursorRow == 1)) || (variant == 16 && (cursorRow == 0 || cursorRow == 1))) {
					String symbols = ".-_+1";
					while (symbols.indexOf(host.keySets[1][charIndex]) == -1)
						charIndex = ++charIndex % host.keySets[1].length;
					nextChar = charIndex;
				} else {
					nextChar = (charIndex - 1 + host.keySets[index].length)
							% host.keySets[index].length;
				}
				charGrid[cursorRow][caretPos] = host.keySets[index][nextChar];
			} else {
				charGrid[cursorRow][caretPos] = host.keySets[index][charIndex];
			}
		}
		// Remembered so the next press of a different key commits this character first.
		lastKey = key;
	}

	/**
	 * step 0 takes the limit from the field size (15 or 63); a positive step makes step - 1 the
	 * last position, e.g. 10 gives 9.
	 */
	private void advanceCaret(int step) {
		caretPos++;
		int itemPos = -1;
		int j = 0;
		// Finds the itemIds index of the cursorRow-th editable entry, to read its field size.
		do {
			if (j >= itemIds.length)
				break;
			if (itemIds[j] == 0 || itemIds[j] == -1) {
				itemPos++;
				if (itemPos == cursorRow) {
					itemPos = j;
					break;
				}
			}
			j++;
		} while (true);
		// Screen 42 inserts '/' at positions 4 and 7 and skips past it.
		if (screenId == 42 && (caretPos == 4 || caretPos == 7))
			charGrid[cursorRow][caretPos++] = '/';
		int maxPos = step - 1;
		if (mode == 6) {
			maxPos = 9;
		} else if (step == 0) {
			maxPos = itemIds[itemPos] == 0 ? 15 : 63;
		}
		// Overflow wraps mode 6 to the next grid row, moves variant 15 to the next row (or the
		// last cell of the last row), and otherwise holds the caret on the last cell.
		if (caretPos > maxPos)
			if (mode == 6) {
				caretPos = 0;
				pinRow = ++pinRow % 6;
			} else if (variant == 15) {
				if (++cursorRow > charGrid.length - 1) {
					cursorRow = charGrid.length - 1;
					caretPos = charGrid[cursorRow].length - 1;
				} else {
					resetCaret();
				}
			} else {
				caretPos = maxPos;
			}
		cursorCol = caretPos >> 1;
		// Mode 6 restarts at -1 so its next press picks element 0.
		charIndex = mode != 6 ? 0 : -1;
		lastKey = -1;
	}

	/**
	 * Outside mode 6 the caret lands just after the text: "AB" in 16 cells gives 2, a full row 15,
	 * an empty row 0.
	 */
	private void resetCaret() {
		if (cursorRow == -1)
			return;
		if (mode == 6) {
			caretPos = cursorCol << 1;
			charIndex = -1;
		} else {
			caretPos = charGrid[cursorRow].length - 1;
			while (caretPos > 0 && charGrid[cursorRow][caretPos - 1] == 0)
				caretPos--;
			charIndex = 0;
		}
		blinkOn = false;
		blinkDeadline = Game.clock + 300L;
		lastKey = -1;
		repeatDeadline = Game.clock + 2000L;
	}

	final void setOverlay(Image image) {
		overlayImage = image;
		layout(itemCount);
	}

	final void setHeading(short id) {
		headingId = id;
		layout(itemCount);
	}

	final void setLabel(String text) {
		setLabels((new String[] { text }));
	}

	/**
	 * Null entries become the string "null".
	 */
	final void setLabels(String texts[]) {
		labels = new String[texts.length];
		for (int i = 0; i < texts.length; i++)
			if (texts[i] != null)
				labels[i] = texts[i];
			else
				labels[i] = "null";

	}

	/**
	 * The row is replaced by a zero-filled buffer of width cells; a null text leaves it unchanged,
	 * and text longer than width makes arraycopy throw.
	 */
	final void setCharLine(int row, String text, int width) {
		if (text != null) {
			charGrid[row] = new char[width];
			System.arraycopy(text.toCharArray(), 0, charGrid[row], 0, text
					.length());
		}
	}

	final void rebuildPage() {
		host.thumbs = null;
		// Tables whose pages would pass 999 are cut to 999 * 7 = 6993 - entryBase entries, and
		// Gallery.trimTable fills the replacement.
		if ((host.entryBase + table[0].length) / 7 > 999) {
			int keep = 6993 - host.entryBase;
			String[] trimmed[] = new String[table.length][];
			for (int i = 0; i < table.length; i++) {
				trimmed[i] = new String[keep];
				System.arraycopy(table[i], 0, trimmed[i], 0, keep);

			}

			table = new String[trimmed.length][];
			Gallery.trimTable(trimmed, table);
		}
		totalEntries = table[0].length;
		int start;
		if (variant == 11 || variant == 3)
			start = (pageIndex + pageOffset) * 7;
		else
			start = pageIndex * 7;
		// The last page may be short: 30 entries on page 4 start at 28 and hold 2.
		itemCount = Math.min(7, totalEntries - start);
		host.itemLabels = new String[itemCount];
		labels = new String[itemCount];
		host.thumbs = new Image[itemCount];
		host.pageBase = 0;
		// These variants take item labels from column 4 and, with icons, two-line labels from
		// columns 2 and 3.
		if (variant == 3 || variant == 6 || variant == 5 || variant == 4
				|| variant == 9 || variant == 10 || variant == 11) {
			System.arraycopy(table[4], start, host.itemLabels, 0, itemCount);
			if (host.hasIcons)
				for (int i = 0; i < itemCount; i++) {
					int pos = start + i;
					labels[i] = table[2][pos] + '\266' + table[3][pos];
				}

		} else if (variant == 7) {
			System.arraycopy(table[4], start, host.itemLabels, 0, itemCount);
			for (int i = 0; i < itemCount; i++) {
				int pos = start + i;
				labels[i] = "#" + table[8][pos] + "." + '\266'
						+ table[3][pos];
			}

		} else if (variant == 8) {
			// Variant 8 compares columns 3 and 5 with the profile's selectedIndex to pick values,
			// labels 236 or 237 and the 177 flags read by paint.
			itemValues = new int[itemCount];
			itemSubIds = new short[itemCount][];
			for (int i = 0; i < itemCount; i++) {
				int pos = start + i;
				int parsed = Integer.parseInt(table[3][pos]);
				int parsed1 = Integer.parseInt(table[4][pos]);
				int parsed2 = Integer.parseInt(table[5][pos]);
				itemValues[i] = ((Profile) host.screen).selectedIndex == parsed ? parsed1
						: parsed;
				host.itemLabels[i] = table[2][pos];
				labels[i] = host.labels[((Profile) host.screen).selectedIndex == parsed ? 236
						: 237];
				labels[i] = labels[i] + '\266' + table[0][pos];
				itemSubIds[i] = new short[2];
				itemSubIds[i][0] = ((Profile) host.screen).selectedIndex == parsed2 ? (short) 177
						: (short) 0;
				itemSubIds[i][1] = ((Profile) host.screen).selectedIndex == parsed ? (short) 177
						: (short) 0;
			}

		}
		// The page-number heading 207 appears only when entries exceed one page or the view has
		// scrolled past one.
		if (totalEntries <= 7 && pageOffset <= 0)
			setHeading((short) 0);
		else
			setHeading((short) 207);
	}

	/**
	 * An entry with a link, or with extras, goes to state 3; otherwise to state 6.
	 */
	final void updateAction() {
		if (host.hasExtra || host.entries[cursorIndex][0] != null
				|| host.entries[cursorIndex][1] != null)
			leftAction = 3;
		else
			leftAction = 6;
	}
}
