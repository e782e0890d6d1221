/*
 * Shows a scrollable grid menu of text labels or images on a J2ME Canvas, with a key-driven
 * cursor. Items are numbered row by row, index = row * columns + column; cursor holds that index
 * and scrollRow the first row on screen, changed by handleKey and, for clipped grids, by tick.
 * paint draws the visible rows each frame below an optional wrapped heading, and outlines the
 * cursor cell only on the grid in the static focused field. Selections and row-edge moves go out
 * through fireEvent to GameMidlet.game.onMenuAction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemGrid {

        /**
         * Row-major index of the selected item; -1 until reset() runs.
         */
        int cursor = -1;
        int scrollRow;
        int totalRows;
        public int itemCount;
        public String[] items;
        public Image[] images;

        public boolean interactive = true;
        public int visibleRows;
        public int columns;
        public int originX;
        public int originY;
        public int cellWidth;
        public int cellHeight;
        public boolean filled = true;
        /**
         * Text drawn above the cursor cell, indexed by item number.
         */
        public String badges[];
        int textColor = 0x727272;
        public boolean clipped;
        /**
         * Sub-row scroll offset in pixels that tick adds, kept below cellHeight.
         */
        int scrollPixels;
        public byte textAlign;
        public String headingLines[] = null;
        boolean visible;
        /**
         * Frame counter for the pulsing highlight: +70 per paint, back to 0 once past 10000.
         */
        int animTick;
        /**
         * When true, moving off a row's left or right end fires an edge event instead, and the
         * jumps between first and last item are off.
         */
        boolean wrap;
        int inset = 2;
        int[] boundsX;
        int[] boundsY;
        int[] boundsWidth;
        int[] boundsHeight;
	boolean pulseHighlight;
	boolean autoCenter = true;
	/**
	 * Grid holding focus, shared by all instances.
	 */
	static ItemGrid focused;
        /**
         * Marker codes per item for colorForCode, read for image cells only.
         */
        public byte[] colorCodes;

        /**
         * New text grids start on item 0, visible, and take focus from any other grid, since reset
         * and focus run last.
         */
        public ItemGrid(String heading, String[] items, int x, int y, int rows, int cols, int labelWidth) {
            this.items = items;
            initGrid(this.items == null ? 0 : this.items.length, x, y, rows, cols);
            // This must follow initGrid, which sets cellWidth to 35, and must come before
            // wrapText, because getWidth depends on cellWidth.
            cellWidth = labelWidth;
            if (heading != null) {
                // Wrap width is the box less 16: labelWidth 100 and 2 columns give 8 + 200 - 16 =
                // 192.
                headingLines = GameCanvas.wrapText(heading, getWidth() - 16);
            }
            reset();
            focus();
        }

        /**
         * Image grids skip reset and focus, so cursor stays -1 and nothing is drawn until focus()
         * or setVisible(true) runs.
         */
        public ItemGrid(Image[] images, int x, int y, int rows, int cols) {
            this.images = images;
            initGrid(images.length, x, y, rows, cols);
        }

        public final void centerHorizontally() {
            // Example: screen 240 wide, 4 columns of 35 give a 148-pixel grid, so (240 - 148) / 2
            // = 46.
            originX = (GameCanvas.screenWidth - getWidth()) / 2;
        }

        public final void centerVertically() {
            originY = (GameCanvas.screenHeight - getHeight()) / 2;
        }

        public final void setCellBounds(int[] xBounds, int[] yBounds, int[] widthBounds, int[] heightBounds) {
            // Kept as passed; paint indexes all four by row.
            boundsX = xBounds;
            boundsY = yBounds;
            boundsWidth = widthBounds;
            boundsHeight = heightBounds;
        }

        public final int getWidth() {
            return 8 + cellWidth * columns;
        }

        public final int getHeight() {
            int i = 0;
            if (headingLines != null) {
                i = 14 * headingLines.length;
            }
            // Example: 3 rows of 16 and 2 heading lines give 16 + 48 + 28 = 92.
            return 16 + cellHeight * visibleRows + i;
        }

        private void initGrid(int count, int x, int y, int rows, int cols) {
            originX = x;
            originY = y;
            visibleRows = rows;
            columns = cols;
            cellWidth = 35;
            cellHeight = 16;
            itemCount = count;
            // Rounds up: 10 items in 4 columns give 2, then 2 * 4 < 10 makes 3. cols must be
            // nonzero or the division throws ArithmeticException.
            totalRows = itemCount / columns;
            if (totalRows * columns < itemCount) {
                totalRows++;
            }
        }

        public final void reset() {
            scrollRow = 0;
            cursor = 0;
        }

        protected final void fireEvent(int type, int index) {
            // Types: 0 = item chosen, with its index; -1 = left edge and -2 = right edge, with
            // index 0.
            GameMidlet.game.onMenuAction(this, type, index);
        }

        public final void focus() {
            focused = this;
            setVisible(true);
        }

         public final void setVisible(boolean visible) {
            // Centring also runs when hiding.
            if (autoCenter) centerHorizontally();
            this.visible = visible;
        }

         public final boolean hasFocus() {
            return focused == this;
        }

         public final int colorForCode(int code) {
            switch (code) {
            default:
                return 0xffffff; //No color
            case 1:
                return 0x347f22; //Green
            case 2:
                return 255; //Blue
            case 3:
                return 0xffff00; //Yellow
            case 4:
                return 0xbe0707; //Red
            }
        }

         public final void paint(Graphics g) {
            if (!visible) return;
            animTick += 70;
            if (animTick > 10000)
                animTick = 0;
            int headingHeight = 0;
            if (headingLines == null) {
                headingHeight = 0;
            } else {
                headingHeight = headingLines.length * 19 + 2;
            }

            if (filled) GameCanvas.drawPanel(g, originX - 2, originY - 2, cellWidth * columns + 12, cellHeight * visibleRows + ((visibleRows == 0 || columns == 0 || items == null) ? 6 : 8) + headingHeight + 6);
            if (headingLines != null) {
                for (int i = 0; i < headingLines.length; i++) {
                    g.setColor(0x000000);
                    // Drawn twice: first in black one pixel down and right as a shadow, then in
                    // textColor on top.
                    g.drawString(headingLines[i], originX + 8, originY + i * 18 + 5, Graphics.TOP | Graphics.LEFT);
                    g.setColor(textColor);
                    g.drawString(headingLines[i], originX + 7, originY + i * 18 + 4, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (clipped) g.setClip(originX + 3, originY + 3, getWidth() - 6, getHeight() - 6);
            // Walks every visible row slot, even past totalRows; the length checks skip empty
            // slots.
            for (int j = scrollRow; j < scrollRow + visibleRows; j++) {
                for (int xNum = 0; xNum < columns; xNum++) {
                    int finalX = originX + xNum * cellWidth;
                    int finalY = originY + (j - scrollRow) * cellHeight;
                    int itemNum = j * columns + xNum;
                    if (images != null && itemNum < images.length) {
                        int markColor = 0xffffffff;
                        if (colorCodes != null) markColor = colorForCode(colorCodes[itemNum]);

                        // With bounds arrays, placement comes from the entries for row j, the
                        // absolute row, and headingHeight and scrollPixels are not applied.
                        if (boundsX != null) {
                            if (images[itemNum] != null) {
                                GameCanvas.drawImage(g, images[itemNum], 1 + boundsX[j] + (boundsWidth[j] - images[itemNum].getWidth() - 1) / 2, 1 + boundsY[j] + (boundsHeight[j] - images[itemNum].getHeight()) / 2);
                                g.setColor(markColor);
                                // The 3x3 marker appears only for a real colour. White means none,
                                // and the default 0xffffffff is -1 as an int, so it fails
                                // markColor > 0.
                                if (markColor > 0 && markColor != 0xffffff) g.fillRect(1 + boundsX[j] + (boundsWidth[j] - images[itemNum].getWidth() - 1) / 2, 1 + boundsY[j] + (boundsHeight[j] - images[itemNum].getHeight()) / 2, 3, 3);
                            }
                            if (cursor == itemNum && focused == this) {
				if (pulseHighlight) {
				    // Red and green both equal animTick % 255, running from black toward yellow;
				    // animTick 700 gives (190, 190, 0).
				    g.setColor(animTick % 255, animTick % 255, 0);
				    g.drawRoundRect(boundsX[j] - 1, boundsY[j] - 1, boundsWidth[j] + 2, boundsHeight[j] + 2, 3, 3);
				} else {
				    g.setColor(0xffff00);
				}
                                g.drawRoundRect(boundsX[j], boundsY[j], boundsWidth[j], boundsHeight[j], 3, 3);
			    }
                        } else {
                            g.setColor(0x000000); //Black
                            // Black cell background, shrunk by inset and shifted by the heading
                            // and scrollPixels.
                            g.fillRect(finalX + 5, finalY + headingHeight - scrollPixels + 5, cellWidth - inset, cellHeight - inset);

                            if (images[itemNum] != null) {
                                // Centred in the cell: cellWidth 35 and a 20-pixel-wide image give
                                // an x offset of (35 - 20 - 1) / 2 = 7.
                                GameCanvas.drawImage(g, images[itemNum], finalX + 5 + (cellWidth - images[itemNum].getWidth() - 1) / 2, finalY + headingHeight - scrollPixels + 5 + (cellHeight - images[itemNum].getHeight() - 1) / 2);
                                g.setColor(markColor);
                                if (markColor > 0 && markColor != 0xffffff)
                                g.fillRect(finalX + 5 + (cellWidth - images[itemNum].getWidth() - 1) / 2, finalY + headingHeight - scrollPixels + 5 + (cellHeight - images[itemNum].getHeight() - 1) / 2, 3, 3);
                            }
                            if (cursor == itemNum && focused == this) {
				if (pulseHighlight) {
				    g.setColor(animTick % 255, animTick % 255, 0);
				} else {
				    g.setColor(0xffff00);
                                }
				g.drawRoundRect(finalX + 4, finalY + headingHeight - scrollPixels + 4, cellWidth - 1, cellHeight - 1, 3, 3);
                            }
			}
                    }
                    if (items != null) {
                        int textX = 0;
                        // Each label is drawn twice, first in black one pixel right and down as a
                        // shadow.
                        g.setColor(0);
                        if (textAlign == 1 && itemNum < items.length) {
                            // Centres over the whole row, not one cell: cellWidth 100, 1 column
                            // and text 40 wide give (100 - 40) / 2 - 5 = 25.
                            textX = (cellWidth * columns - GameCanvas.textWidth(items[itemNum], GameCanvas.smallFont)) / 2 - 5;
                        }
                        if (itemNum < items.length) {
                            g.drawString(items[itemNum], finalX + 9 + textX + 1, finalY + headingHeight - scrollPixels + 6, Graphics.TOP | Graphics.LEFT);
                        }

                        // The cursor label turns white even when another grid has focus; a
                        // non-interactive grid draws every label white.
                        if (cursor == itemNum) {
                            g.setColor(0xffffff);
                        } else {
                            g.setColor(0x727272);
                        }
			if (!interactive) {
			    g.setColor(0xffffff);
			}
                        if (textAlign == 1 && itemNum < items.length) {
                            textX = (cellWidth * columns - GameCanvas.textWidth(items[itemNum], GameCanvas.smallFont)) / 2 - 5;
                        }
                        if (itemNum < items.length) {
                            g.drawString(items[itemNum], finalX + 9 + textX, finalY + headingHeight - scrollPixels + 5, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    // Badge y is the row's y plus headingHeight minus 20, without the scrollPixels
                    // shift.
                    if (cursor == j * columns + xNum && badges != null) {
                        GameCanvas.drawOutlinedText(g, this.badges[j * columns + xNum], finalX, finalY + headingHeight - 20, 0, 0xffffff);
                    }
                }

            }
            // The full-screen clip is restored after every paint, clipped or not.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        public final int getSelected() {
            // Past the last item gives -1: 10 items in 4 columns leave slots 10 and 11 that the
            // cursor can reach.
            if (itemCount > 0 && cursor < itemCount) {
                return cursor;
            }
            return -1;
        }

         /**
          * Accepts both the negative direction key codes and the keypad digits 2, 4, 6 and 8. An
          * action key on an item fires event 0 with its index before the direction switch runs.
          */
         public final void handleKey(int key) {
            if (!interactive) return;
            if (GameCanvas.isActionKey(key)) {
                if (getSelected() >= 0 && getSelected() < itemCount) {
                    fireEvent(0, getSelected());
                }
            }
            switch (key) {
                case -4: //Right
				case Canvas.KEY_NUM6:
                    if (columns > 1) {
                        // Moves through every slot up to totalRows * columns - 1, empty ones
                        // included.
                        if (cursor < totalRows * columns - 1) {
                            cursor++;
                            if (wrap) {
                                // A multiple of columns means the step crossed rows, as with 3
                                // columns and cursor 2 to 3; wrap undoes it and fires the
                                // right-edge event.
                                if (cursor % columns == 0) {
                                    cursor--;
                                    fireEvent(-2, 0);
                                    return;
                                }
                            }
                            if (cursor / columns >= scrollRow + visibleRows) {
                                scrollRow++;
                            }
                        } else {
                            // At the last slot, with wrap nothing happens and no event fires.
                            if (!wrap) {
                                cursor = 0;
                                scrollRow = 0;
                            }
                        }
                    }
                    break;
                case -3: //Left
				case Canvas.KEY_NUM4:
                    if (columns > 1) {
                        // With wrap, Left on item 0 fires the left-edge event and the cursor
                        // stays.
                        if (cursor == 0 && wrap) {
                            fireEvent(-1, 0);
                        }
                        if (cursor >= 1) {
                            cursor--;
                            if (wrap) {
                                // Landing on the last column means the step crossed into the
                                // previous row.
                                if (cursor % columns == columns - 1) {
                                    cursor++;
                                    fireEvent(-1, 0);
                                    return;
                                }
                            }
                            if (cursor / columns < scrollRow) {
                                scrollRow--;
                            }
                        } else {
                            if (!wrap) {
                                // From item 0 without wrap, jumps to the last item and scrolls so
                                // the final rows fill the window, or to row 0 if all rows fit.
                                cursor = itemCount - 1;
                                scrollRow = totalRows > visibleRows ? totalRows - visibleRows : 0;
                                return;
                            }
                        }
                    }
                    break;
                case -2: //Down
				case Canvas.KEY_NUM8:
                    if (totalRows > 1) {
                        // Scrolls first once the cursor sits at or below mid-window and rows
                        // remain below: 4 visible, 6 total, scrollRow 0, cursor in row 2 gives 2
                        // >= 2 and 6 > 4, so scrollRow becomes 1.
                        if (totalRows - scrollRow > visibleRows && cursor / columns - scrollRow >= visibleRows / 2) {
                            scrollRow++;
                        }
                        // A full-row step can land on an empty slot of a partial last row.
                        if (cursor < (totalRows - 1) * columns) {
                            cursor += columns;
                        } else if (!wrap) {
                            cursor = 0;
                            scrollRow = 0;
                            return;
                        }
                    }
                    break;
                case -1: //Up
				case Canvas.KEY_NUM2:
                    if (totalRows > 1) {
                        // Mirror of Down: scrolls up first once the cursor sits at or above
                        // mid-window.
                        if (scrollRow > 0 && cursor / columns - scrollRow <= visibleRows / 2) {
                            scrollRow--;
                        }
                        if (cursor >= columns) {
                            cursor -= columns;
                        } else if (!wrap) {
                            // From the first row without wrap, jumps to the last item and shows
                            // the bottom rows.
                            cursor = itemCount - 1;
                            if (visibleRows > totalRows) {
                                scrollRow = 0;
                                return;
                            }
                            scrollRow = totalRows - visibleRows;
                            return;
                        }
                    }
            }
        }

         /**
          * Auto-scrolls clipped grids 4 pixels per call, one row per 4 calls with cellHeight 16,
          * stopping at scrollRow = totalRows - visibleRows.
          */
         public final void tick() {
            if (clipped && scrollRow < totalRows - visibleRows) {
                scrollPixels += 4;
                if (scrollPixels >= cellHeight) {
                    scrollPixels = 0;
                    scrollRow++;
                }
            }
        }

}
