/*
 * Drives a game's menu system. openScreen finds a menu in the parsed item tables, points the item*
 * fields at that menu's rows and computes the layout. paint draws one of three things: a list of
 * sloped bars, a framed in-level panel list, or a scrolling text panel. update advances the
 * slide-in, bounce, sway, sprite and scroll animations each frame. Keys arrive through onLeft,
 * onRight, onScrollUp, onScrollDown, activateItem and processPendingAction, and pointer taps
 * become simulated keypad presses on the shared LizardCanvas. Confirm and back are deferred: the
 * first call arms pendingAction and actionDelay, and update calls the handler again once the delay
 * runs out; initFonts and loadItemTable must run before attachGame, which opens screen 200.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu screens: rendering, layout and input handling.
public final class MenuScreen {
    /**
     * Two countdowns that update decrements by frameTime; onScrollUp sets slot 0 to 250 while a
     * text page is showing.
     */
    int[] pressHighlight = { 0, 0 };
    /**
     * Countdowns set to 250 when the cursor moves: slot 0 by selectPreviousItem, slot 1 by
     * selectNextItem; update runs both down.
     */
    int[] cursorTimers = { 0, 0 };
    int scrollX = 0;
    boolean useSmallFont = false;
    int swayPos = 0;
    int swayStep = 0;
    boolean pointerInside = false;
    /**
     * Time left before updateSprites spawns another batch; while it is negative and fewer than 48
     * sprites exist, the next update spawns at once and restarts it at 250.
     */
    int spriteTimer = -1;
    /**
     * Per-direction countdowns set to 250 while pressed is true: slot 0 by onScrollUp, 2 by
     * onLeft, 3 by onRight; slot 1 is only ever decremented.
     */
    int[] keyRepeatTimers = { 0, 0, 0, 0 };
    public static int screenHeight;
    public static int screenWidth;
    int swayRange;
    int swayStepMax;
    /**
     * Cursor remembered per menu row, so re-entering a menu restores its selection; loadItemTable
     * starts every entry at 1.
     */
    int[] savedPages;
    String[][] menuStrings;
    String[][] itemTextTable;
    /**
     * For each menu row, entry 0 holds the screen id that openScreen, getItemValue and
     * setItemValue search for; entries 1 onward hold the item codes that the activateItem switch
     * dispatches on.
     */
    short[][] itemIds;
    /**
     * Item kinds as used here: 1 opens the screen named by its param, 2 and 3 cycle through a
     * string table, 4 and 5 show a number between two strings, and 6 makes loadItemTable start the
     * item disabled.
     */
    short[][] itemKinds;
    /**
     * Kind 1 holds the target screen; kinds 2 and 4 hold a menuStrings table index; after
     * loadItemTable, kinds 3 and 5 hold a packed reference with the menu row in the high byte and
     * the item index in the low byte. processPendingAction reads entry 0 as the back target.
     */
    short[][] itemParams;
    /**
     * Current value per item; for kinds 2 and 3 it indexes the referenced menuStrings table, and
     * cycleValue wraps it at both ends.
     */
    short[][] itemValueTable;
    /**
     * A value above zero shows the entry; entry 0 is the header, and loadItemTable leaves it at
     * zero.
     */
    short[][] itemEnabled;
    String[] itemTexts;
    short[] itemCodes;
    short[] itemTypes;
    short[] itemArgs;
    short[] itemValues;
    int menuIndex;
    int screenId;
    int prevScreenId;
    /**
     * Set by whoever opens screen 600 and read by activateItem for item 601; it must be assigned
     * after openScreen, which zeroes it. Value 5 also swaps the in-level panel title.
     */
    int subMode;
    int savedPage;
    /**
     * One-based position among the enabled entries, not an array index; getSelectableCursor
     * converts it to an index.
     */
    int cursor;
    int visibleItemCount;
    /**
     * Cursor value shown in the top row; the drag code keeps it at 1 or above, and clampCursor
     * moves it.
     */
    int firstVisible;
    /**
     * Number of rows actually drawn: the enabled count, capped by the row budget, as set by
     * clampCursor.
     */
    int visibleRowCount;
    int visibleRows;
    int visibleRowsInLevel;
    int minRowCount;
    int maxVisibleRows;
    int bounceHigh;
    int bounceLow;
    boolean animActive;
    int bounceStep;
    int bounceCount;
    int bounceOffset;
    int animValue;
    int targetThreshold;
    Image[] spriteImagesB;
    byte[] spriteDataB;
    int spriteCount;
    /**
     * Eight ints per slot: x, y, first frame in sheet B, frame offset, x step, y step, and two
     * slots that are only zeroed.
     */
    int[] sprites;
    byte[] spriteDataA;
    Image[] iconImages;
    Image titleImage;
    Image overlayImage;
    Image fullscreenImage;
    boolean pressed;
    boolean showSprites;
    int rowHeight;
    int rowSpacing;
    int maxItemTextWidth;

    boolean textMode;
    int scrollMin;
    int dragPos;
    int animIndex;
    int animHead;
    int scrollAdvance;
    int animFrame;
    int animDir;
    int animWait;
    int animStyle;
    LizardCanvas game;
    int scrollPhase;
    int baseY;
    int targetBaseY;
    int slideX;
    int scrollY = 0;
    int scrollVelocity = 0;
    int scrollAccel = 0;
    int[] animThresholds;
    String[][] animNames;
    int[] animFlags;
    int animLength;
    int animPos;
    boolean animStepSingle;
    boolean animStepDouble;
    byte[] animData;
    int listWidth;
    int listHeight;
    int scrollBarSize;
    int scrollBarInset;
    int innerWidth;
    int innerHeight;
    int listTop;
    int listBottom;
    static BitmapFont fontRegular;
    static BitmapFont fontSmall;
    BitmapFont charMetrics;
    int textFlags;
    int textWidth;
    int dragAccum;
    int lineHeight;
    String[] wrappedLines;
    int lastPointerY;
    int textPointerY;
    boolean dragMoved;
    boolean draggingItem;
    int pulse;
    int dragItemOffset;
    int listBoxY;
    int titleBoxY;
    int slideTop;
    int slideBottom;
    int slideDistance;
    boolean transitioning;
    /**
     * Soft-key pop sequence in updateSlide: 0 right key rises, 1 it settles, 2 left key rises, 3
     * it settles, 4 done.
     */
    int slideState;
    int textHeight;
    int charsDrawn;
    int charTarget;
    /**
     * -1 means nothing is armed, 1 means activateItem is waiting and 2 means processPendingAction
     * is waiting; update calls the waiting handler again.
     */
    int pendingAction;
    /**
     * Countdown armed at 125 together with pendingAction; while it is zero or more, the soft key
     * stays highlighted and the action does not run.
     */
    int actionDelay;
    /**
     * Typed name for screen 900; activateItem writes at most 16 characters into it.
     */
    char[] inputBuffer;
    int inputLength;
    int charIndex;
    int keyGroup;
    String[] keyLabels;
    String[] keyAltLabels;


    // Skips disabled menu entries by advancing index until an enabled row.
    private int skipHidden(int index) {
        // Turns a one-based row position into an array index by stepping over disabled entries.
        // For enabled flags {0,1,0,1,1} and index 3: entry 2 is disabled, so result and count both
        // grow to 4, the loop ends, and entry 4 is returned as the third enabled row. An enabled
        // entry must exist at or after the result for the while loop to stop inside the array.
        int result = index;
        int count = index;
        for (int i = 1; i < count; i++) {
            if (itemEnabled[menuIndex][i] == 0) {
                result++;
                count++;
            }
        }
        // Covers the case where the computed index itself lands on a disabled entry.
        while (itemEnabled[menuIndex][result] == 0) {
            result++;
        }
        return result;
    }

    // Runs the back/cancel action once its press delay has elapsed.
    final void processPendingAction() {
        // The first call only arms the action. With frameTime steps of 50, the delay reads 75,
        // then 25, then -25, and the following update sees pendingAction 2 and calls back in.
        if (pendingAction < 0) {
            actionDelay = 125;
            pendingAction = 2;
            return;
        }
        // Further calls during the delay are ignored, so repeated back presses do not stack.
        if (actionDelay >= 0) {
            return;
        }
        // Cleared before dispatch, so any later call, including one from activateItem, arms a
        // fresh delay.
        pendingAction = -1;
        // Leaving any text screen drops its wrapped lines and text flags before the back target
        // opens.
        if (screenId > 1000) {
            clearText();
        }
        // A positive header param names the screen to return to.
        if (itemArgs[0] > 0) {
            openScreen(itemArgs[0]);
            return;
        }
        // A negative header param selects a per-screen back action instead of a target screen.
        if (itemArgs[0] < 0) {
            // Back on screen 200 opens the confirm screen 600 with subMode 1, which activateItem
            // answers by calling shutdown.
            if (screenId == 200) {
                openScreen(600);
                subMode = 1;
            }
            if (screenId == 700) {
                game.resumeGame();
            }
            if (screenId == 900) {
                String name;
                // An empty entry is replaced by a timestamp, so the record always gets a label.
                if (inputLength > 0) {
                    name = new String(inputBuffer, 0, inputLength);
                } else {
                    // Builds day.month.year hour:minute, with day, month, hour and minute
                    // zero-padded to two digits and the year appended as returned.
                    String ts = "";
                    Calendar cal = Calendar.getInstance();
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    // Calendar months are zero-based
                    int month = cal.get(Calendar.MONTH) + 1;
                    int year = cal.get(Calendar.YEAR);
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);
                    if (day < 10) {
                        ts += "0";
                    }
                    ts += day + ".";
                    if (month < 10) {
                        ts += "0";
                    }
                    ts += month + ".";
                    ts += year + " ";
                    if (hour < 10) {
                        ts += "0";
                    }
                    ts += hour + ":";
                    if (minute < 10) {
                        ts += "0";
                    }
                    name = ts + minute;
                }
                game.addRecord(name, 0, 0);
                LizardCanvas.saveRecords();
                openScreen(1300);
                for (int i = 0; i < animLength - 1; i++) {
                    advanceAnimation();
                }
            }
            return;
        }
        // With a zero back param, these checks read screenId after each openScreen. So returning
        // from 600 to a previous screen 100 also matches the next check and moves on to 200 with
        // sound off.
        if (screenId == 600 || screenId > 1000) {
            openScreen(prevScreenId);
        }
        if (screenId == 100) {
            openScreen(200);
            // The sound choice is mirrored into item 305 of menu 300 so the settings row shows it.
            LizardCanvas.soundOn = 0;
            setItemValue(300, 305, LizardCanvas.soundOn);
        }
    }

    // Handles left key navigation / value changes for menu items.
    final void onLeft() {
        // menuKeyLock is set first; only the screen 900 branch clears it again.
        game.menuKeyLock = true;
        if (itemTypes[0] == 3) {
            switch (screenId) {
                case 900:
                    // Moves only once game.keyRepeatTimer has run out. A key different from the
                    // previous one restarts the 500 hold, so a new press moves at once and then
                    // waits.
                    if (game.keyRepeatTimer <= 0) {
                        if (game.previousKey != game.currentKey) {
                            game.keyRepeatTimer = 500;
                        }
                        // Steps left through the current key row, stopping at the first character.
                        charIndex--;
                        if (charIndex < 0) {
                            charIndex = 0;
                        }
                    }
                    game.menuKeyLock = false;
                    break;
            }
        } else if (screenId < 1000) {
            // Value rows cycle backwards and return before the repeat timer is set.
            int selectable = getSelectableCursor();
            if (itemTypes[selectable] == 2 || itemTypes[selectable] == 3) {
                cycleValue(menuIndex, selectable, -1);
                return;
            }
        }
        // Only rows that are not value rows reach this, and only while pressed is set.
        if (pressed) {
            keyRepeatTimers[2] = 250;
        }
    }

    // Handles right key navigation / value changes for menu items.
    final void onRight() {
        // Mirror of onLeft: steps right through the key row, or cycles a value forwards.
        game.menuKeyLock = true;
        if (itemTypes[0] == 3) {
            switch (screenId) {
                case 900:
                    if (game.keyRepeatTimer <= 0) {
                        if (game.previousKey != game.currentKey) {
                            game.keyRepeatTimer = 500;
                        }
                        charIndex++;
                        // Clamps to the last character of the current key row, so the charAt in
                        // activateItem stays in range.
                        if (charIndex >= keyLabels[keyGroup].length()) {
                            charIndex = keyLabels[keyGroup].length() - 1;
                        }
                    }
                    game.menuKeyLock = false;
                    break;
            }
        } else if (screenId < 1000) {
            int selectable = getSelectableCursor();
            if (itemTypes[selectable] == 2 || itemTypes[selectable] == 3) {
                cycleValue(menuIndex, selectable, 1);
                return;
            }
        }
        if (pressed) {
            keyRepeatTimers[3] = 250;
        }
    }

    // Paints menu background, title image and optional overlay graphics.
    final void paintHeader(Graphics g, boolean showTitle) {
        try {
            // The clip is reset before and after drawing, so an earlier clip in the frame never
            // cuts the background.
            g.setClip(0, 0, screenWidth, screenHeight);
            // Fills the whole screen with a single colour before the sprites and the title are
            // drawn.
            g.setColor(8578047);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (showSprites) {
                paintSprites(g);
            }
            // Anchor 17 is HCENTER|TOP, so the title sits centred on the top edge; the overlay is
            // drawn at y 2 only when showTitle is set.
            g.drawImage(titleImage, screenWidth >> 1, 0, 17);
            if (showTitle) {
                g.drawImage(overlayImage, screenWidth >> 1, 2, 17);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
        }
    }

    // Draws the soft-key buttons, highlighting the pressed one.
    private void paintSoftKeys(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // While a deferred action waits (actionDelay not negative), its soft key is drawn with the
        // next frame: the left key for pending 1, the right key for 2.
        int leftHl = 0;
        int rightHl = 0;
        if (actionDelay >= 0) {
            if (pendingAction == 1) {
                leftHl = 1;
            }
            if (pendingAction == 2) {
                rightHl = 1;
            }
        }
        // The left key (frame 3 or 4) is drawn at x 0 only on screens below 1000; screens from
        // 1000 up show only the right key.
        if (screenId < 1000) {
            drawSpriteAnchored(g, 0, listBoxY, 3 + leftHl);
        }
        // Field 2 of frame 5 is its width, used to right-align the right key (frame 5 or 6).
        int w = readSpriteField(spriteDataA, 5, 2);
        drawSpriteAnchored(g, screenWidth - w, titleBoxY, 5 + rightHl);
    }

    // Draws menu rows and handles touch/press interaction on list items.
    private void paintItemList(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Counts index positions from the first visible row, up to visibleRowCount, to size the
        // block that is then centred vertically.
        int visible = 0;
        for (int i = skipHidden(firstVisible); i < itemTexts.length; i++) {
            visible++;
            if (visible >= visibleRowCount) {
                break;
            }
        }
        int drawn = 0;
        int spacingY = rowSpacing;
        // Centres the stack of rows between listTop and listBottom. Example: listTop 60,
        // listBottom 300, 4 rows, spacing 40 and rowHeight 30 give a block of 150, so offsetY is
        // 60 + (240 - 150) / 2 = 105.
        int offsetY = listTop + (listBottom - listTop - ((visible - 1) * spacingY + rowHeight) >> 1);
        int extra = 0;
        int itemW = readSpriteField(spriteDataA, 2, 2);
        int itemH = readSpriteField(spriteDataA, 2, 3);
        // Bars span three quarters of the screen width and are right-aligned.
        int halfW = screenWidth - (screenWidth >> 2);
        for (int i = skipHidden(firstVisible); i < itemTexts.length; i++) {
            if (itemEnabled[menuIndex][i] <= 0) {
                continue;
            }
            int jitter = 0;
            int rowY = offsetY + spacingY * drawn;
            // Only the selected row gets the bounce offset, and only at its left end, so the bar
            // tilts while it bounces.
            if (drawn == cursor - firstVisible) {
                jitter = bounceOffset;
            }
            int centerX = screenWidth - (halfW >> 1);
            // The first pass is a hit test: a pointer resting over a bar moves the cursor to it
            // and restarts the bounce.
            if (paintItemBar(g, itemTexts[i], itemW + (itemW >> 1), rowY + jitter, rowY, halfW, true)) {
                cursor = drawn + firstVisible;
                resetScroll();
            }
            // The second pass draws the bar and reports a tap. The tap becomes a simulated keypad
            // press: 4 or 6 by tap side for value rows, 5 for other rows.
            if (paintItemBar(g, itemTexts[i], itemW + (itemW >> 1), rowY + jitter, rowY, halfW, false)) {
                cursor = drawn + firstVisible;
                resetScroll();
                LizardCanvas.requestVibration();
                int sel = getSelectableCursor();
                if (itemTypes[sel] == 2 || itemTypes[sel] == 3) {
                    if (LizardCanvas.pointerX < centerX) {
                        game.currentKey = Canvas.KEY_NUM4;
                        game.virtualKeyPressed(Canvas.KEY_NUM4);
                        game.releaseVirtualKey = true;
                    } else {
                        game.currentKey = Canvas.KEY_NUM6;
                        game.virtualKeyPressed(Canvas.KEY_NUM6);
                        game.releaseVirtualKey = true;
                    }
                } else {
                    game.currentKey = Canvas.KEY_NUM5;
                    game.virtualKeyPressed(Canvas.KEY_NUM5);
                    game.releaseVirtualKey = true;
                }
            }
            // The selection marker (frame 2) is drawn after the bar so it sits on top, lifted
            // along with the bounce.
            if (drawn == cursor - firstVisible) {
                drawSpriteAnchored(g, screenWidth - halfW + (itemW >> 2), rowY + jitter + rowHeight - itemH - (itemH >> 2), 2);
            }
            drawn++;
            if (drawn >= visibleRowCount) {
                break;
            }
        }
        // Drag scrolling and the arrows exist only when there are more enabled items than rows.
        if (visibleRowCount < visibleItemCount) {
            if (LizardCanvas.pointerDown) {
                int step = rowHeight;
                // The press frame records the start point and decides once whether the drag began
                // inside the list area.
                if (LizardCanvas.pointerPressed) {
                    lastPointerY = LizardCanvas.pointerY;
                    dragAccum = 0;
                    pointerInside = LizardCanvas.isPointerInside(0, listTop, screenWidth, listBottom - listTop);
                } else {
                    extra = LizardCanvas.pointerY - lastPointerY;
                    lastPointerY = LizardCanvas.pointerY;
                }
                if (pointerInside) {
                    // Each full rowHeight of accumulated drag moves the window one row, at most
                    // one row per frame, and the remainder carries over. With rowHeight 30, a
                    // 70-pixel downward move steps once now and leaves 40, which steps again next
                    // frame.
                    dragAccum += extra;
                    if (dragAccum > step) {
                        dragAccum -= step;
                        firstVisible--;
                        // firstVisible stays between 1 and visibleItemCount - visibleRowCount + 1,
                        // and the cursor is pulled back inside the window after each step.
                        if (firstVisible < 1) {
                            firstVisible = 1;
                        }
                        if (cursor > firstVisible + visibleRowCount - 1) {
                            cursor = firstVisible + visibleRowCount - 1;
                        }
                    }
                    if (dragAccum < -step) {
                        dragAccum += step;
                        firstVisible++;
                        if (firstVisible > visibleItemCount - (visibleRowCount - 1)) {
                            firstVisible = visibleItemCount - (visibleRowCount - 1);
                        }
                        if (cursor < firstVisible) {
                            cursor = firstVisible;
                        }
                    }
                }
            }
            // controlsTop is the bottom of the last row; the up arrow sits above the rows and the
            // down arrow below them.
            int controlsTop = offsetY + (spacingY * (visible - 1)) + rowHeight;
            int arrowW = readSpriteField(spriteDataA, 11, 2);
            int arrowH = readSpriteField(spriteDataA, 11, 3);
            drawSpriteAnchored(g, screenWidth - arrowW - (arrowW >> 2), offsetY - (arrowH << 1), 11);
            // Any tap above the first row scrolls up; any tap below half the down arrow's height
            // scrolls down.
            if (LizardCanvas.isTapped(0, 0, screenWidth, offsetY)) {
                onScrollUp();
                LizardCanvas.requestVibration();
            }
            drawSpriteAnchored(g, screenWidth - arrowW - (arrowW >> 2), controlsTop + arrowH, 12);
            if (LizardCanvas.isTapped(0, controlsTop + arrowH - (arrowH >> 1), screenWidth, screenHeight - (controlsTop + arrowH - (arrowH >> 1)))) {
                onScrollDown();
                LizardCanvas.requestVibration();
            }
        }
    }

    // Main menu paint router selecting layout based on state.
    private void paintMain(Graphics g) {
        paintScreen(g);
    }

    // Chooses the in-game or main menu list layout.
    private void paintScreen(Graphics g) {
        // In-level menus use the framed panel list; all others use the sloped bars.
        if (game.inLevel) {
            paintFocusList(g);
        } else {
            paintItemList(g);
        }
    }

    // Draws a sloped highlight bar between two heights.
    final void paintSlider(Graphics g, int centerX, int startY, int endY, int width) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // The bar is centred on centerX: a left cap (frame 7), tiles (frame 8) along the slope,
        // then a right cap (frame 9) at the final height.
        int left = centerX - (width >> 1);
        int x = left;
        int capW = readSpriteField(spriteDataA, 7, 2);
        int capH = readSpriteField(spriteDataA, 7, 3);
        int dy = endY - startY;
        // Both ends move up by half the cap height, so the given Y values mark the bar's middle.
        startY -= capH >> 1;
        endY -= capH >> 1;
        drawSpriteAnchored(g, left, startY, 7);
        int trackLeft = left + capW;
        int trackRight = x + width - readSpriteField(spriteDataA, 9, 2);
        int tileW = readSpriteField(spriteDataA, 8, 2);
        int tileH = readSpriteField(spriteDataA, 8, 3);
        int clipTop = endY;
        if (startY < endY) {
            clipTop = startY;
        }
        // Tiles are clipped to the track so the last one cannot overlap the right cap.
        g.setClip(trackLeft, clipTop - 2, trackRight - trackLeft, tileH * 2);
        int steps = (trackRight - trackLeft) / tileW;
        // The slope is stepped in 16.16 fixed point. Example: dy 10 over 5 tiles gives stepAmount
        // 2 << 16, so each tile sits 2 pixels lower than the one before.
        int stepAmount = (dy << 16) / steps;
        int stepY = startY << 16;
        int drawX = trackLeft;
        while (drawX < trackRight) {
            // The step is added before drawing, so the first tile is already one step down; the
            // right cap is then placed at the last tile's height.
            stepY += stepAmount;
            drawSpriteAnchored(g, drawX, stepY >> 16, 8);
            drawX += tileW;
        }
        int rightCapX = x + width - readSpriteField(spriteDataA, 9, 2);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawSpriteAnchored(g, rightCapX, stepY >> 16, 9);
    }

    // Draws a titled panel with optional scroll arrows and scrollbar thumb.
    private void paintTitledPanel(Graphics g, String label, int x, int y, int width, int height, int barX, int contentLength, int scrollPos, boolean scrollable) {
        // The panel is drawn at x, which includes the slide offset, but the title slider is
        // centred on the screen at baseY, whose drop updatePanelSlide animates.
        paintPanel(g, x, y, width, height);
        g.setClip(0, 0, screenWidth, screenHeight);
        // The title bar is the label width plus two scroll-bar widths of margin.
        paintSlider(g, screenWidth >> 1, baseY, baseY, fontRegular.stringWidth(label) + (scrollBarSize << 1));
        fontRegular.drawString(g, label, screenWidth >> 1, baseY, 3);
        // During the slide-in only the panel and title are drawn; the arrows and thumb appear once
        // it settles.
        if (transitioning) {
            return;
        }
        if (scrollable) {
            int barW = scrollBarSize;
            g.setClip(0, 0, screenWidth, screenHeight);
            int btnW = readSpriteField(spriteDataA, 11, 2);
            int btnH = readSpriteField(spriteDataA, 11, 3);
            int upY = y + btnH;
            int downY = (y + height) - btnH;
            // Arrow tap zones are twice the arrow size in each direction, centred on the arrow.
            int padX = btnW << 1;
            int padY = btnH << 1;
            drawSpriteAnchored(g, barX - (barW >> 1), upY, 11);
            if (LizardCanvas.isTapped((barX - (barW >> 1)) - (padX >> 1) + (btnW >> 1), (upY - (padY >> 1)) + (btnH >> 1), padX, padY)) {
                onScrollUp();
                LizardCanvas.requestVibration();
            }
            drawSpriteAnchored(g, barX - (barW >> 1), downY - btnH, 12);
            if (LizardCanvas.isTapped((barX - (barW >> 1)) - (padX >> 1) + (btnW >> 1), ((downY - btnH) - (padY >> 1)) + (btnH >> 1), padX, padY)) {
                onScrollDown();
                LizardCanvas.requestVibration();
            }
            // A contentLength of zero or less hides the thumb; paintFocusList passes -1.
            if (contentLength > 0) {
                // The thumb offset is scrollPos * trackLen / contentLength. Example: trackLen 100,
                // contentLength 400 and scrollPos 200 place it 50 pixels below the up arrow.
                int trackLen = (downY - btnH) - readSpriteField(spriteDataA, 10, 3) - 1 - (upY + btnH);
                drawSpriteAnchored(g, barX - (readSpriteField(spriteDataA, 10, 2) >> 1), (upY + btnH) + scrollPos * trackLen / contentLength, 10);
            }
        }
    }

    // Draws a rounded panel background using sprite tiles.
    final void paintPanel(Graphics g, int centerX, int topY, int width, int height) {
        // Frames 13 to 16 are corners, 17 and 18 the top and bottom edges, and 19 and 20 the left
        // and right sides; frame 13's width and height set the tile size for all of them.
        int w = readSpriteField(spriteDataA, 13, 2);
        int h = readSpriteField(spriteDataA, 13, 3);
        g.setColor(4821249);
        drawSpriteAnchored(g, centerX, topY, 13);
        drawSpriteAnchored(g, (centerX + width) - w, topY, 14);
        drawSpriteAnchored(g, centerX, (topY + height) - h, 15);
        drawSpriteAnchored(g, (centerX + width) - w, (topY + height) - h, 16);
        int leftX = centerX + w;
        int topRowY = (topY + height) - h;
        int rightX = (centerX + width) - w;
        int segLeft = leftX;
        // Edges are tiled one tile width at a time, clipped so the last tile cannot spill past the
        // right corner.
        while (leftX < rightX) {
            g.setClip(segLeft, topY, (width - w) - w, h);
            drawSpriteAnchored(g, leftX, topY, 17);
            g.setClip(segLeft, topRowY, (width - w) - w, h);
            drawSpriteAnchored(g, leftX, topRowY, 18);
            leftX += w;
        }
        int sideY = topY + h;
        int centerTop = centerX + width - w;
        g.setClip(0, sideY, screenWidth, (height - h) - h);
        g.setColor(4821249);
        // Side rows run from below the top corners down to bottomY, rounded up to whole rows.
        int bottomY = (topY + height) - w;
        int rows = (bottomY - sideY) / h;
        if (rows * h < bottomY - sideY) {
            rows++;
        }
        int half = rows >> 1;
        // Side rows are pushed sideways by a share of scrollX in 8.8 fixed point, growing toward
        // the middle from both ends, so the panel bulges while it slides. Example: scrollX 5 and 4
        // rows give step 256, so the outer rows move 1 pixel and the inner rows 2.
        int step = (scrollX << 8) / (rows + 1);
        int lowY = bottomY - h;
        int accum = step;
        int midY = sideY;
        // Fills from the top down for half of the rows.
        for (int i = 0; i < half; i++) {
            int dx = accum >> 8;
            drawSpriteAnchored(g, centerX + dx, midY, 19);
            drawSpriteAnchored(g, centerTop + dx, midY, 20);
            g.fillRect(segLeft + dx, midY, width - (w << 1), h);
            midY += h;
            accum += step;
        }
        accum = step;
        int hi = lowY;
        // Then fills from the bottom up, so both halves mirror each other.
        for (int i = 0; i < half; i++) {
            int dx = accum >> 8;
            drawSpriteAnchored(g, centerX + dx, hi, 19);
            drawSpriteAnchored(g, centerTop + dx, hi, 20);
            g.fillRect(segLeft + dx, hi, width - (w << 1), h);
            hi -= h;
            accum += step;
        }
        // With an odd row count, the leftover middle row gets the largest offset.
        if ((half << 1) < rows) {
            drawSpriteAnchored(g, centerX + ((step * (rows >> 1)) >> 8), midY, 19);
            drawSpriteAnchored(g, centerTop + ((step * (rows >> 1)) >> 8), midY, 20);
            g.fillRect(segLeft + ((step * (rows >> 1)) >> 8), midY, width - (w << 1), h);
        }
    }

    // Draws a sloped item bar with its text; in hit-test mode only reports pointer presence.
    private boolean paintItemBar(Graphics g, String text, int textOffset, int startY, int endY, int width, boolean hitTest) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Bars are right-aligned: they start width pixels in from the right edge.
        int left = screenWidth - width;
        boolean hit = false;
        int tileW = readSpriteField(spriteDataA, 0, 2);
        int tileH = readSpriteField(spriteDataA, 0, 3);
        int capW = readSpriteField(spriteDataA, 1, 2);
        int capH = readSpriteField(spriteDataA, 1, 3);
        int y = startY;
        // In hit-test mode, the first cap or tile under the pointer ends the call with true, and
        // nothing is drawn.
        if (hitTest && LizardCanvas.isPointerInside(left, y, capW, capH)) {
            return true;
        }
        // Taps are checked in both modes; in draw mode the result is returned only after the whole
        // bar and its text are drawn.
        if (LizardCanvas.isTapped(left, y, capW, capH)) {
            hit = true;
        }
        if (!hitTest) {
            drawSpriteAnchored(g, left, y, 1);
        }
        int x = 0 + readSpriteField(spriteDataA, 1, 2);
        while (x < width) {
            // Each tile's Y is interpolated linearly, from startY at the left to endY at the right
            // edge.
            int rowY = startY + (endY - startY) * x / width;
            if (hitTest && LizardCanvas.isPointerInside(left + x, rowY, tileW, tileH)) {
                return true;
            }
            if (LizardCanvas.isTapped(left + x, rowY, tileW, tileH)) {
                hit = true;
            }
            if (!hitTest) {
                drawSpriteAnchored(g, left + x, rowY, 0);
            }
            x += tileW;
        }
        if (!hitTest) {
            int cursorX = textOffset;
            // Vertical inset that centres the text within the tile height.
            int cursorY = readSpriteField(spriteDataA, 0, 3) - (fontRegular.getHeight() - fontRegular.scale) >> 1;
            // The slope range is widened by one pixel away from zero so the text follows the bar's
            // tilt. For startY 100 and endY 106 the range becomes 7, so a character 90 pixels into
            // a 180-wide bar sits 3 pixels lower.
            int range = endY - startY;
            if (range < 0) {
                range--;
            }
            if (range >= 0) {
                range++;
            }
            // Text is drawn one character at a time so each glyph can follow the slope.
            for (int i = 0; i < text.length(); i++) {
                int charY = startY + ((range * cursorX) / width) + cursorY;
                fontRegular.drawChar(g, text.charAt(i), left + cursorX, charY, 20);
                cursorX += fontRegular.charWidth(text.charAt(i));
            }
        }
        return hit;
    }

    // Draws the highlighted / focused list used in special screens.
    private void paintFocusList(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        // Uses the same row-count and centring rules as paintItemList, but inside a framed panel
        // sized to the rows plus one tile height.
        int visible = 0;
        for (int i = skipHidden(firstVisible); i < itemTexts.length; i++) {
            visible++;
            if (visible >= visibleRowCount) {
                break;
            }
        }
        int height = visible * rowSpacing + readSpriteField(spriteDataA, 8, 3);
        int halfW = listWidth >> 1;
        int halfH = height >> 1;
        int drawY = listTop + ((listBottom - listTop) >> 1) - halfH;
        int drawX = (screenWidth >> 1) - halfW;
        int barW = scrollBarSize;
        String title = itemTexts[0];
        // On the confirm screen, subMode 5 uses a fixed title from menuStrings[16].
        if (subMode == 5) {
            title = menuStrings[16][0];
        }
        // The slide offset moves only the panel. A contentLength of -1 keeps the thumb hidden,
        // while the arrows still show when the rows overflow.
        paintTitledPanel(g, title, slideX + drawX, drawY, listWidth, height, drawX + listWidth - ((barW >> 1) + scrollBarInset), -1, 0, visibleRowCount < visibleItemCount);
        // Rows are withheld until the slide-in finishes.
        if (transitioning) {
            return;
        }
        int drawn = 0;
        int spacingY = rowSpacing;
        int offsetY = listTop + ((listBottom - listTop - ((visible - 1) * spacingY + rowHeight)) >> 1) + (rowHeight >> 1) + (readSpriteField(spriteDataA, 8, 3) >> 2);
        int itemW = readSpriteField(spriteDataA, 2, 2);
        int itemH = readSpriteField(spriteDataA, 2, 3);
        // The highlight is the widest item text plus two marker widths, but never narrower than
        // innerWidth.
        int contentW = maxItemTextWidth + (itemW << 1);
        if (contentW < innerWidth) {
            contentW = innerWidth;
        }
        int centerX = drawX + (contentW >> 1) + (barW >> 1);
        int textX = (centerX - (contentW >> 1)) + (itemW >> 1);
        int tileH = readSpriteField(spriteDataA, 7, 3);
        for (int i = skipHidden(firstVisible); i < itemTexts.length; i++) {
            if (itemEnabled[menuIndex][i] <= 0) {
                continue;
            }
            int rowY = offsetY + spacingY * drawn;
            // Hovering selects a row; tapping both selects it and injects keypad 4, 6 or 5, as in
            // paintItemList.
            if (LizardCanvas.isPointerInside(centerX - (contentW >> 1), rowY - (tileH >> 1), contentW, tileH)) {
                cursor = drawn + firstVisible;
            }
            if (LizardCanvas.isTapped(centerX - (contentW >> 1), rowY - (tileH >> 1), contentW, tileH)) {
                int sel = getSelectableCursor();
                if (itemTypes[sel] == 2 || itemTypes[sel] == 3) {
                    if (LizardCanvas.pointerX < centerX) {
                        game.currentKey = Canvas.KEY_NUM4;
                        game.virtualKeyPressed(Canvas.KEY_NUM4);
                        game.releaseVirtualKey = true;
                    } else {
                        game.currentKey = Canvas.KEY_NUM6;
                        game.virtualKeyPressed(Canvas.KEY_NUM6);
                        game.releaseVirtualKey = true;
                    }
                } else {
                    game.currentKey = Canvas.KEY_NUM5;
                    game.virtualKeyPressed(Canvas.KEY_NUM5);
                    game.releaseVirtualKey = true;
                }
                cursor = drawn + firstVisible;
                LizardCanvas.requestVibration();
            }
            if (drawn == cursor - firstVisible) {
                // The highlight slider tilts with swayPos, which update rocks between -swayRange
                // and swayRange inside levels.
                paintSlider(g, centerX, rowY - swayPos, rowY + swayPos, contentW);
                g.setClip(0, 0, screenWidth, screenHeight);
                drawSpriteAnchored(g, textX, (rowY - (itemH >> 2)) - (rowHeight >> 1) - swayPos, 2);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // The small font applies only to the first frame that reaches the rows after
            // openScreen, since the flag is cleared below; anchor 6 is VCENTER|LEFT.
            if (useSmallFont) {
                fontSmall.drawString(g, itemTexts[i], textX + itemW + (itemW >> 2), rowY, 6);
            } else {
                fontRegular.drawString(g, itemTexts[i], textX + itemW + (itemW >> 2), rowY, 6);
            }
            drawn++;
            if (drawn >= visibleRowCount) {
                break;
            }
        }
        if (useSmallFont) {
            useSmallFont = false;
        }
        // The same drag rules as paintItemList apply here.
        if (visibleRowCount < visibleItemCount) {
            if (LizardCanvas.pointerDown) {
                int step = rowHeight;
                int extra = 0;
                if (LizardCanvas.pointerPressed) {
                    lastPointerY = LizardCanvas.pointerY;
                    dragAccum = 0;
                    pointerInside = LizardCanvas.isPointerInside(0, listTop, screenWidth, listBottom - listTop);
                } else {
                    extra = LizardCanvas.pointerY - lastPointerY;
                    lastPointerY = LizardCanvas.pointerY;
                }
                if (pointerInside) {
                    dragAccum += extra;
                    if (dragAccum > step) {
                        dragAccum -= step;
                        firstVisible--;
                        if (firstVisible < 1) {
                            firstVisible = 1;
                        }
                        if (cursor > firstVisible + visibleRowCount - 1) {
                            cursor = firstVisible + visibleRowCount - 1;
                        }
                    }
                    if (dragAccum < -step) {
                        dragAccum += step;
                        firstVisible++;
                        if (firstVisible > visibleItemCount - (visibleRowCount - 1)) {
                            firstVisible = visibleItemCount - (visibleRowCount - 1);
                        }
                        if (cursor < firstVisible) {
                            cursor = firstVisible;
                        }
                    }
                }
            }
            // Taps above the panel inject keypad 2 and taps below it keypad 8, so they act like
            // the up and down keys.
            if (LizardCanvas.isTapped(0, 0, screenWidth, drawY)) {
                game.currentKey = Canvas.KEY_NUM2;
                game.virtualKeyPressed(Canvas.KEY_NUM2);
                game.releaseVirtualKey = true;
            }
            if (LizardCanvas.isTapped(0, drawY + height, screenWidth, screenHeight - (drawY + height))) {
                game.currentKey = Canvas.KEY_NUM8;
                game.virtualKeyPressed(Canvas.KEY_NUM8);
                game.releaseVirtualKey = true;
            }
        }
    }

    // Draws scrollable text lines with clipping for text screens.
    final void paintTextBlock(Graphics g, int x, int y, int w, int h, int startLine, int count) {
        int lh = lineHeight;
        // Without flag 2, the first line starts just below the box and rises as scrollY grows;
        // with flag 2 it starts at the top. Example: y 50, h 200, lineHeight 20 and scrollY 0 put
        // the first line at 260 without the flag and at 50 with it.
        int top = y + h - (lh >> 1);
        if ((textFlags & 2) > 0) {
            top -= h + (lineHeight >> 1);
        }
        int align = 0;
        int lineY = top - (scrollY - lineHeight);
        int left = x;
        g.setClip(x, y, w, h);
        int endLine = startLine + count;
        if (endLine > wrappedLines.length) {
            endLine = wrappedLines.length;
        }
        for (int i = startLine; i < endLine; i++) {
            // Lines wholly above the box are skipped but still advance lineY.
            if (lineY > y - lh) {
                boolean useAlt = false;
                int drawX = left;
                char marker = 0;
                // An empty line throws on charAt(0); the catch leaves marker 0, so the line is
                // drawn plainly.
                try {
                    marker = wrappedLines[i].charAt(0);
                } catch (Exception e) {
                }
                // A leading '/' right-aligns the line and a leading '|' centres it; the marker
                // character itself is not drawn.
                switch (marker) {
                    case '/':
                        align = Graphics.RIGHT;
                        drawX = LizardCanvas.screenWidth - (left * 2);
                        useAlt = true;
                        break;
                    case '|':
                        align = Graphics.HCENTER;
                        drawX = x + (w >> 1);
                        useAlt = true;
                        break;
                }
                if (useAlt) {
                    drawTextRange(g, wrappedLines[i], 1, wrappedLines[i].length() - 1, drawX, lineY, align | Graphics.TOP);
                } else {
                    drawTextLine(g, wrappedLines[i], drawX, lineY, 20);
                }
            }
            lineY += lineHeight;
            // Stops once the next line would start below the box.
            if (lineY > y + h) {
                return;
            }
        }
    }

    // Draws the entire text block for the current text flags.
    private void paintTextBlockAll(Graphics g, int x, int y, int w, int h) {
        paintTextBlock(g, x, y, w, h, 0, wrappedLines.length);
    }

    // Draws the help/info panel with wrapped text and optional scrolling.
    private void paintInfoPanel(Graphics g) {
        int halfW = listWidth >> 1;
        int halfH = listHeight >> 1;
        // The panel is centred in the space above listBottom; updateScroll recomputes these same
        // offsets for its pointer handling.
        int drawY = (listBottom >> 1) - halfH;
        int drawX = (screenWidth >> 1) - halfW;
        int barW = scrollBarSize;
        int labelX = drawX + scrollBarInset;
        int labelY = drawY + (readSpriteField(spriteDataA, 8, 3) >> 1);
        int labelW = innerWidth;
        int labelH = innerHeight;
        // The scroll range is the full text height plus one box height and half a font height, the
        // same scale updateScroll uses for the thumb.
        int maxScroll = wrappedLines.length * lineHeight + labelH + (fontRegular.getHeight() >> 1);
        int scrollPos = scrollY;
        // Tapping anywhere on the panel injects keypad 5.
        if (LizardCanvas.isTapped(drawX + slideX, drawY, listWidth, listHeight)) {
            game.currentKey = Canvas.KEY_NUM5;
            game.virtualKeyPressed(Canvas.KEY_NUM5);
            game.releaseVirtualKey = true;
        }
        paintTitledPanel(g, itemTexts[0], drawX + slideX, drawY, listWidth, listHeight, (drawX + listWidth) - (barW >> 1) - scrollBarInset, maxScroll, scrollPos, true);
        // Text is clipped to the inner area so lines scroll under the panel edges.
        g.setClip(labelX, labelY, labelW, labelH);
        paintTextBlockAll(g, labelX, labelY, labelW, labelH);
    }

    // Cycles a settings value with left/right input.
    private void cycleValue(int menuIndex, int itemIndex, int dir) {
        // Only kinds 2 and 3 carry a value.
        if (itemKinds[menuIndex][itemIndex] != 2 && itemKinds[menuIndex][itemIndex] != 3) {
            return;
        }
        int mi = menuIndex;
        int ii = itemIndex;
        // Kind 3 redirects to another item through the packed param (high byte menu row, low byte
        // index), so the shared value lives with that item.
        if (itemKinds[menuIndex][itemIndex] == 3) {
            ii = itemParams[menuIndex][itemIndex] & 255;
            mi = itemParams[menuIndex][itemIndex] >> 8;
        }
        int table = itemParams[mi][ii];
        // Values wrap both ways: with a 3-string table, 2 + 1 becomes 0 and 0 - 1 becomes 2.
        itemValueTable[mi][ii] += dir;
        if (itemValueTable[mi][ii] >= menuStrings[table].length) {
            itemValueTable[mi][ii] = 0;
        }
        if (itemValueTable[mi][ii] < 0) {
            itemValueTable[mi][ii] = (short) (menuStrings[table].length - 1);
        }
        // Writes the new label into the displayed item's table row, then lets the game read the
        // settings back.
        itemTextTable[menuIndex][itemIndex] = menuStrings[table][itemValueTable[mi][ii]];
        game.readSettingsFromMenu();
    }

    // Top-level paint entry for the menu screen.
    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Screens 800 and 810 show only a full-screen image, and a tap anywhere activates.
        boolean isOverlay = screenId == 800 || screenId == 810;
        if (isOverlay) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(fullscreenImage, screenWidth >> 1, screenHeight >> 1, 3);
            if (LizardCanvas.isTapped(0, 0, screenWidth, screenHeight)) {
                activateItem();
                LizardCanvas.requestVibration();
            }
            return;
        }
        // In-level menus are drawn over the game frame, which is first dimmed with fillAlphaRect
        // when the game reports alpha support.
        if (game.inLevel) {
            game.paintGame(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (game.supportsAlpha) {
                LizardCanvas.fillAlphaRect(g, 0, 0, screenWidth, screenHeight, 0, 128);
            }
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
            paintHeader(g, true);
        }
        // Screens below 1000 are lists and screens above 1000 are text panels; the soft keys are
        // drawn last, on top.
        if (screenId < 1000) {
            switch (screenId) {
                case 1300:
                    paintInfoPanel(g);
                    break;
                default:
                    paintMain(g);
                    break;
            }
        } else if (screenId > 1000) {
            paintInfoPanel(g);
        }
        paintSoftKeys(g);
    }

    // Draws the ambient background sprites.
    private void paintSprites(Graphics g) {
        if (sprites == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int count = 0;
        // The frame is the type's base frame plus the animation offset; anchor 17 centres each
        // sprite horizontally on its x.
        while (count < spriteCount) {
            int base = count << 3;
            drawSpriteSheetB(g, sprites[base + 0], sprites[base + 1], sprites[base + 2] + sprites[base + 3], 17);
            count++;
        }
    }

    // Draws a sprite from sheet A using anchor-based positioning.
    private void drawSpriteSheetA(Graphics g, int x, int y, int frame, int flags) {
        // Points LizardCanvas's shared static frame tables at sheet A before each draw, so sheet A
        // and sheet B draws can be mixed in any order.
        LizardCanvas.frameImages = iconImages;
        LizardCanvas.frameCodes = spriteDataA;
        LizardCanvas.drawFrame(g, x, y, frame, flags);
    }

    // Convenience wrapper drawing from sheet A with a top-left anchor.
    private void drawSpriteAnchored(Graphics g, int x, int y, int frame) {
        // Anchor 20 is TOP|LEFT.
        drawSpriteSheetA(g, x, y, frame, 20);
    }

    // Draws a sprite from sheet B using provided anchor/flags.
    private void drawSpriteSheetB(Graphics g, int x, int y, int frame, int flags) {
        LizardCanvas.frameImages = spriteImagesB;
        LizardCanvas.frameCodes = spriteDataB;
        LizardCanvas.drawFrame(g, x, y, frame, flags);
    }

    // Draws a single line of text using the default font/anchor.
    private void drawTextLine(Graphics g, String text, int originX, int originY, int align) {
        drawTextRange(g, text, 0, text.length(), originX, originY, align);
    }

    // Draws a range of text; with flag 8 it is drawn char by char, the newest char in the small font.
    private void drawTextRange(Graphics g, String text, int start, int len, int originX, int originY, int align) {
        // Without flag 8, the whole range is drawn at once by the font.
        if ((textFlags & 8) == 0) {
            fontRegular.drawStringBox(g, text, start, len, originX, originY, align);
            return;
        }
        int lh = fontRegular.getHeight();
        // The width is measured so RIGHT and HCENTER can be honoured, and is reduced by the font's
        // scale when non-zero.
        int tw = fontRegular.stringWidthAt(text, start, len);
        if (tw != 0) {
            tw -= fontRegular.scale;
        }
        int offX = 0;
        int offY = 0;
        // Anchor bits are turned into offsets because each character is drawn with a TOP|LEFT
        // anchor.
        if ((align & Graphics.BOTTOM) > 0) {
            offY -= lh;
        }
        if ((align & Graphics.VCENTER) > 0) {
            offY -= lh >> 1;
        }
        if ((align & Graphics.RIGHT) > 0) {
            offX -= tw;
        }
        if ((align & Graphics.HCENTER) > 0) {
            offX -= tw >> 1;
        }
        int cx = originX + offX;
        int cy = originY + offY;
        for (int i = start; i < start + len; i++) {
            // charsDrawn counts across every call since showTextStyled zeroed it; once it passes
            // charTarget, the rest of the text is hidden.
            if (charsDrawn > charTarget) {
                return;
            }
            char c = text.charAt(i);
            int dx = 0;
            int dy = 0;
            // The character at the reveal edge is drawn in the small font, centred in the regular
            // glyph's cell.
            if (charTarget - charsDrawn < 1) {
                dy = (fontRegular.getHeight() - fontSmall.getHeight()) >> 1;
                dx = (fontRegular.charWidth(c) - fontSmall.charWidth(c)) >> 1;
                fontSmall.drawChar(g, c, cx + dx, cy + dy, 20);
            } else {
                fontRegular.drawChar(g, c, cx, cy, 20);
            }
            cx += fontRegular.charWidth(c);
            charsDrawn++;
        }
    }

    // Drops the background sprite field.
    final void clearSprites() {
        // A null field lets initSprites build a fresh set the next time sprites are shown.
        sprites = null;
    }

    // Clears the text page state.
    final void clearText() {
        textMode = false;
        textFlags = 0;
        wrappedLines = null;
    }

    // Returns the item index under the cursor, skipping disabled entries.
    private int getSelectableCursor() {
        // Same mapping as skipHidden, but applied only on screens below 1000; on text screens the
        // cursor is returned unchanged. Example: enabled flags {0,1,0,1,1} and cursor 2 give index
        // 3.
        int result = cursor;
        int start = cursor;
        if (screenId < 1000) {
            for (int i = 1; i < start; i++) {
                if (itemEnabled[menuIndex][i] == 0) {
                    result++;
                    start++;
                }
            }
            while (itemEnabled[menuIndex][result] == 0) {
                result++;
            }
        }
        return result;
    }

    final int getItemValue(int menuId, int itemId) {
        // Looks up the menu whose entry 0 equals menuId, then the item from index 1 onward;
        // returns -1 when either is missing.
        int m = -1;
        int it = -1;
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i][0] == menuId) {
                m = i;
                break;
            }
        }
        if (m < 0) {
            return -1;
        }
        for (int i = 1; i < itemIds[m].length; i++) {
            if (itemIds[m][i] == itemId) {
                it = i;
                break;
            }
        }
        if (it < 0) {
            return -1;
        }
        return itemValueTable[m][it];
    }

    // Returns per-sprite animation frame count depending on sprite type.
    private static int getFrameCount(int spriteType) {
        // Types 4 and 10 have 6 and 8 frames; any other type, including 0, has 4. addSprite only
        // ever picks 0, 4 or 10.
        int count = 4;
        if (spriteType == 4) {
            count = 6;
        } else if (spriteType == 10) {
            count = 8;
        }
        return count;
    }

    // Reads a packed sprite field from the sprite code table.
    static final int readSpriteField(byte[] codeBytes, int spriteId, int fieldIndex) {
        // Records are 7 bytes long, and fields 2 and 3 are read as width and height throughout;
        // masking with 255 gives 0 to 255. Example: sprite 2, field 3 reads byte 17.
        return codeBytes[spriteId * 7 + fieldIndex] & 255;
    }

    // Measures text width, counting <n> tags as sprite icons (negative n as a space).
    private int measureText(String text, byte[] markupCodes, int spaceWidth) {
        // Example: "A<3>B" with frame 3 eight pixels wide measures width(A) + 10 + width(B).
        int width = 0;
        int idx = 0;
        try {
            while (idx < text.length()) {
                int endIndex = -1;
                // Plain characters are measured with charMetrics.
                if (text.charAt(idx) != '<') {
                    width += charMetrics.charWidth(text.charAt(idx));
                } else {
                    try {
                        // Scans for '>'; if the string ends first, the exception leaves endIndex
                        // at -1 and the '<' adds nothing.
                        endIndex = idx + 1;
                        while (text.charAt(endIndex) != '>') {
                            endIndex++;
                        }
                    } catch (Exception e) {
                        endIndex = -1;
                    }
                    if (endIndex >= 0) {
                        // A tag that is not a number throws out to the outer catch, which makes
                        // the whole width 0.
                        int id = Integer.parseInt(text.substring(idx + 1, endIndex));
                        idx = endIndex;
                        if (id < 0) {
                            width += spaceWidth;
                        } else {
                            try {
                                // Frame ids outside the table are skipped by the inner catch.
                                int w = readSpriteField(markupCodes, id, 2);
                                width += w + (w >> 2);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                // idx was moved onto the '>', so this steps past the tag.
                idx++;
            }
        } catch (Exception e) {
            width = 0;
        }
        return width;
    }

    // Initializes bitmap fonts based on screen size.
    static void initFonts(int screenWidth) {
        // The scale starts at 1 and grows by one at widths 176 and 240: a width of 128 gives 1,
        // 176 gives 2 and 240 gives 3.
        if (fontRegular == null && hasFontResources("")) {
            fontRegular = BitmapFont.create();
            fontRegular.scale = 1;
            if (screenWidth >= 176) {
                fontRegular.scale++;
            }
            if (screenWidth >= 240) {
                fontRegular.scale++;
            }
        }
        // If only one font's resources exist, both fields share that font.
        if (fontSmall == null) {
            if (hasFontResources("2")) {
                fontSmall = BitmapFont.create("2", "2");
                fontSmall.scale = 1;
                if (screenWidth >= 176) {
                    fontSmall.scale++;
                }
                if (screenWidth >= 240) {
                    fontSmall.scale++;
                }
                if (fontRegular == null) {
                    fontRegular = fontSmall;
                }
            } else {
                fontSmall = fontRegular;
            }
        }
    }

    // Builds the level-select item list.
    private void initItems() {
        // One header plus one row per level; each row is labelled menuStrings[12][0] followed by
        // its number, counting from 1.
        int itemCount = game.levelCount + 1;
        itemTexts = new String[itemCount];
        itemCodes = new short[itemCount];
        itemTypes = new short[itemCount];
        itemArgs = new short[itemCount];
        itemValues = new short[itemCount];
        // Replaces the table's enabled row for this menu with one sized to the level count, with
        // every entry on, the header included.
        itemEnabled[menuIndex] = new short[itemCount];
        // The header is copied from the table so the title and back param stay; the row arrays are
        // new here rather than aliases of the table.
        itemTexts[0] = itemTextTable[menuIndex][0];
        itemCodes[0] = itemIds[menuIndex][0];
        itemTypes[0] = itemKinds[menuIndex][0];
        itemArgs[0] = itemParams[menuIndex][0];
        itemValues[0] = itemValueTable[menuIndex][0];
        itemEnabled[menuIndex][0] = 1;
        int i = 1;
        while (i < itemCount) {
            itemTexts[i] = menuStrings[12][0] + i;
            itemCodes[i] = 0;
            itemTypes[i] = 0;
            itemArgs[i] = 0;
            itemValues[i] = 0;
            itemEnabled[menuIndex][i] = 1;
            i++;
        }
    }

    public final void attachGame(LizardCanvas game) {
        this.game = game;
        // Copies the screen size into the static fields that all layout code reads.
        screenWidth = LizardCanvas.screenWidth;
        screenHeight = LizardCanvas.screenHeight;
        // Both start at -1, so no deferred action is pending.
        actionDelay = -1;
        pendingAction = -1;
        textWidth = 0;
        int maxWidth = 0;
        int m = 0;
        // textWidth becomes the widest item text in any menu plus one font height, capped at the
        // screen width.
        while (m < itemTextTable.length) {
            int j = 0;
            while (j < itemTextTable[m].length) {
                int itemWidth = fontRegular.stringWidth(itemTextTable[m][j]);
                if (maxWidth < itemWidth) {
                    maxWidth = itemWidth;
                }
                j++;
            }
            m++;
        }
        if (textWidth < maxWidth) {
            textWidth = maxWidth + fontRegular.getHeight();
            if (textWidth > screenWidth) {
                textWidth = screenWidth;
            }
        }
        listTop = 0;
        listBottom = screenHeight;
        // Opens screen 200 as the first screen; fonts and item tables must already be loaded.
        openScreen(200);
        if (minRowCount < 1) {
            minRowCount = 1;
        }
    }

    // Builds the records text from the per-level results.
    private String buildRecordsText() {
        // A header, then two line breaks, then one line per level starting with '|' so
        // paintTextBlock centres it. Each line holds the level number padded to two digits, the
        // formatted best time and the second result, followed by an empty line.
        String text = menuStrings[14][0] + "\n\r\n\r";
        int level = 0;
        while (level < game.levelCount) {
            text += "|" + menuStrings[14][1] + LizardCanvas.padNumber(level + 1, 2) + " "
                    + menuStrings[14][2]
                    + game.formatLevelTime(LizardCanvas.bestResults[level][0], false)
                    + " "
                    + menuStrings[14][3]
                    + LizardCanvas.bestResults[level][1]
                    + "\n\r";
            text += "\n\r";
            level++;
        }
        return text;
    }

    // Initialize animated background sprites when first entering a screen.
    private void initSprites() {
        // An existing field is kept, so sprites carry over between screens until clearSprites.
        if (sprites != null) {
            return;
        }
        spriteCount = 0;
        // 48 slots of 8 ints each.
        sprites = new int[384];
        int i = 0;
        while (i < 48) {
            int slot = i << 3;
            sprites[slot] = 0;
            sprites[slot + 1] = 0;
            sprites[slot + 2] = 0;
            sprites[slot + 3] = 0;
            sprites[slot + 4] = 0;
            sprites[slot + 5] = 0;
            sprites[slot + 6] = 0;
            sprites[slot + 7] = 0;
            i++;
        }
        int k = 0;
        // Seeds four sprites; updateSprites adds more in batches.
        while (spriteCount < 48 && k < 4) {
            addSprite(spriteCount << 3);
            spriteCount++;
            k++;
        }
        spriteTimer = 250;
    }

    // Prepares scrolling text pages for the given text area.
    private void showText(String text, int width, int height) {
        // Flag 4 turns on the scrolling and pointer handling in updateScroll.
        showTextFont(text, width, height, 4, fontRegular);
    }

    // Prepares scrolling text pages using a specific font's line height.
    final void showTextStyled(String text, int width, int height, int flags, BitmapFont font, int padding) {
        textFlags = flags;
        textMode = true;
        scrollY = 0;
        // A velocity of 1 gives a steady forward scroll of one pixel per update once updateScroll
        // runs.
        scrollVelocity = 1;
        scrollAccel = 0;
        charTarget = 1;
        charsDrawn = 0;
        // Line height is the font height plus padding, plus one at width 176 and another one at
        // 240.
        lineHeight = font.getHeight() + padding;
        if (screenWidth >= 176) {
            lineHeight++;
        }
        if (screenWidth >= 240) {
            lineHeight++;
        }
        textHeight = height;
        game.animateMenuText = game.inMenu;
        // Wrapping always uses fontRegular at the given width.
        wrappedLines = ResourceStore.wrapText(text, fontRegular, width, true);
        // With flag 8, textHeight grows to the full block, so the wrap point in updateScroll
        // leaves room for the whole text.
        if ((textFlags & 8) > 0) {
            textHeight = wrappedLines.length * lineHeight;
        }
    }

    private void showTextFont(String text, int width, int height, int flags, BitmapFont font) {
        showTextStyled(text, width, height, flags, font, 0);
    }

    // Loads screen-specific images based on game state and screen id.
    final void loadScreenImages(int screenId, boolean forceReload) {
        // The two full-screen screens load only their picture, copied through cloneImage, and
        // nothing else.
        if (screenId == 800 || screenId == 810) {
            if (screenId == 800) {
                fullscreenImage = LizardCanvas.cloneImage(LizardCanvas.loadImage("/win.png"));
            }
            if (screenId == 810) {
                fullscreenImage = LizardCanvas.cloneImage(LizardCanvas.loadImage("/loose.png"));
            }
            return;
        }
        if (iconImages == null) {
            iconImages = new Image[1];
        }
        // The icon sheet is reloaded on every call, since unloadScreen may have dropped the array.
        iconImages[0] = LizardCanvas.loadImage("/m0.png");
        // The title image loads outside levels or when forced; the overlay loads only outside
        // levels; each loads only if missing.
        if (!game.inLevel || forceReload) {
            if (titleImage == null) {
                titleImage = LizardCanvas.loadImage("/m1.png");
            }
        }
        if (!game.inLevel && overlayImage == null) {
            overlayImage = LizardCanvas.loadImage("/or_fm.png");
        }
        // Sheet A data is loaded once and kept; every layout calculation reads it.
        if (spriteDataA == null) {
            spriteDataA = ResourceStore.instance.loadResource("gfx2_c");
        }
        // Background sprite sheet B is needed only outside levels.
        if (!game.inLevel) {
            if (spriteImagesB == null) {
                spriteImagesB = new Image[1];
            }
            if (spriteImagesB[0] == null) {
                spriteImagesB[0] = LizardCanvas.loadImage("/gfx_b.png");
            }
            if (spriteDataB == null) {
                spriteDataB = ResourceStore.instance.loadResource("gfx_b_c");
            }
        }
    }

    // Loads and parses item table, wiring indices for nested tables.
    final void loadItemTable(String resourceName) {
        // Each table row is one menu, and each item takes four strings: text, id, kind and param.
        String[][] table = ResourceStore.parseTable(resourceName);
        itemTextTable = new String[table.length][];
        itemIds = new short[table.length][];
        itemKinds = new short[table.length][];
        itemParams = new short[table.length][];
        itemValueTable = new short[table.length][];
        itemEnabled = new short[table.length][];
        savedPages = new int[table.length];
        for (int m = 0; m < table.length; m++) {
            int entryCount = table[m].length / 4;
            itemTextTable[m] = new String[entryCount];
            itemIds[m] = new short[entryCount];
            itemKinds[m] = new short[entryCount];
            itemParams[m] = new short[entryCount];
            itemValueTable[m] = new short[entryCount];
            itemEnabled[m] = new short[entryCount];
            savedPages[m] = 1;
            for (int j = 0; j < entryCount; j++) {
                itemTextTable[m][j] = table[m][j * 4 + 0];
                itemIds[m][j] = Short.parseShort(table[m][j * 4 + 1]);
                itemKinds[m][j] = Short.parseShort(table[m][j * 4 + 2]);
                itemParams[m][j] = Short.parseShort(table[m][j * 4 + 3]);
                itemValueTable[m][j] = 0;
                // Entry 0 (the header) and kind 6 items start disabled; all others start enabled.
                if (j > 0 && itemKinds[m][j] != 6) {
                    itemEnabled[m][j] = 1;
                } else {
                    itemEnabled[m][j] = 0;
                }
            }
        }
        // A second pass resolves kinds 3 and 5. Their param holds an item id, which is replaced by
        // the menu row in the high byte and the index in the low byte. Example: an id found at row
        // 2, index 4 becomes 516; an id that is not found stays as it was.
        for (int m = 0; m < itemTextTable.length; m++) {
            for (int j = 0; j < itemTextTable[m].length; j++) {
                if (itemKinds[m][j] == 3 || itemKinds[m][j] == 5) {
                    for (int k = 0; k < itemTextTable.length; k++) {
                        for (int idx = 1; idx < itemTextTable[k].length; idx++) {
                            if (itemIds[k][idx] == itemParams[m][j]) {
                                itemParams[m][j] = (short) ((idx & 255) + ((k & 255) << 8));
                            }
                        }
                    }
                }
            }
        }
        // menuStrings is loaded from a separate table after the items.
        menuStrings = ResourceStore.parseTable("menu_s");
    }

    // Activates the currently focused menu item and performs its action.
    final void activateItem() {
        // resetPointer runs on every call, the arming call included.
        game.menuKeyLock = true;
        LizardCanvas.resetPointer();
        // As in processPendingAction, the first call arms pendingAction 1 and returns; update
        // calls back once the delay has run out.
        if (pendingAction < 0) {
            actionDelay = 125;
            pendingAction = 1;
            return;
        }
        if (actionDelay >= 0) {
            return;
        }
        pendingAction = -1;
        // On text screens, confirm acts as back. Since pendingAction was just cleared,
        // processPendingAction arms its own delay, so the back action runs one further delay
        // later.
        if (screenId > 1000) {
            processPendingAction();
            return;
        }
        // When the header kind is 3, only screens 800, 810 and 900 are acted on here, and the list
        // logic below is skipped.
        if (itemTypes[0] == 3) {
            switch (screenId) {
                case 800:
                    // With saving off, the next level starts directly; otherwise the level's gems
                    // and time are added to the saved totals first.
                    if (game.savingDisabled) {
                        game.startLevel(false, game.level + 1, true);
                        break;
                    } else {
                        game.savedLevel++;
                        game.savedPoints += game.gemsCollected;
                        game.savedProgress += game.levelTime;
                        game.startLevel(false, game.savedLevel, true);
                        break;
                    }
                case 810:
                    openScreen(200);
                    if (LizardCanvas.soundOn != 0) {
                        LizardCanvas.playMusic();
                    }
                    break;
                case 900:
                    // '<' in the key row deletes the last character. Any other character is
                    // appended until 16 are held, and the first one is taken from the keyAltLabels
                    // row instead.
                    char c = keyLabels[keyGroup].charAt(charIndex);
                    if (c == '<') {
                        inputLength--;
                        if (inputLength < 0) {
                            inputLength = 0;
                        }
                        break;
                    } else if (inputLength < 16) {
                        if (inputLength != 0) {
                            inputBuffer[inputLength] = c;
                        } else {
                            inputBuffer[inputLength] = keyAltLabels[keyGroup].charAt(charIndex);
                        }
                        inputLength++;
                        break;
                    } else {
                        break;
                    }
            }
            return;
        }
        // Maps the cursor to the array index of the chosen item.
        int item = getSelectableCursor();
        int id = itemCodes[item];
        // Kind 1 opens its target screen and kinds 2 and 3 step the value forward; other kinds act
        // by screen and item code.
        if (itemTypes[item] == 1) {
            openScreen(itemArgs[item]);
            return;
        } else if (itemTypes[item] == 2 || itemTypes[item] == 3) {
            cycleValue(menuIndex, item, 1);
            return;
        } else {
            switch (screenId) {
                case 100:
                    switch (id) {
                        case 101:
                            openScreen(200);
                            // The sound choice is mirrored into item 305 of menu 300 before the
                            // music starts.
                            LizardCanvas.soundOn = 1;
                            setItemValue(300, 305, LizardCanvas.soundOn);
                            LizardCanvas.playMusic();
                            return;
                        case 102:
                            openScreen(200);
                            LizardCanvas.soundOn = 0;
                            setItemValue(300, 305, LizardCanvas.soundOn);
                            return;
                        default:
                            return;
                    }
                case 200:
                    switch (id) {
                        case 201:
                            openScreen(600);
                            // subMode is set after openScreen, which zeroes it; item 601 on screen
                            // 600 reads it.
                            subMode = 4;
                            return;
                        case 203:
                            game.savingDisabled = false;
                            game.pauseOnStart = true;
                            game.startLevel(true, game.savedLevel, true);
                            return;
                        case 290:
                            game.inLevel = true;
                            Overlay.activate();
                            return;
                        case 299:
                            openScreen(600);
                            subMode = 1;
                            return;
                        default:
                            return;
                    }
                // Item index 1 starts level 0; the saved totals are cleared, lives reset to 3 and
                // saving turned off.
                case 500:
                    game.savedProgress = 0;
                    game.savedPoints = 0;
                    game.savedLives = 3;
                    game.savingDisabled = true;
                    game.pauseOnStart = true;
                    game.startLevel(false, item - 1, true);
                    game.inMenu = false;
                    game.gameActive = true;
                    return;
                case 600:
                    switch (id) {
                        case 601:
                            // The confirm action depends on the subMode chosen by the opener: 1
                            // shuts down, 2 exits the level to 200, 4 starts a new game, and 5
                            // restarts the level when levelEndState is 0 and then resumes.
                            switch (subMode) {
                                case 1:
                                    game.shutdown();
                                    return;
                                case 2:
                                    game.exitLevel(200, false);
                                    return;
                                case 4:
                                    game.pauseOnStart = true;
                                    game.newGame();
                                    return;
                                case 5:
                                    if (game.levelEndState == 0) {
                                        game.startLevel(false, game.level, false);
                                    }
                                    game.resumeGame();
                                    return;
                                default:
                                    return;
                            }
                        case 602:
                            openScreen(prevScreenId);
                            return;
                        default:
                            return;
                    }
                case 700:
                    switch (id) {
                        case 701:
                            game.resumeGame();
                            game.keyHandled = true;
                            return;
                        case 703:
                            openScreen(600);
                            subMode = 5;
                            return;
                        case 704:
                            openScreen(600);
                            subMode = 2;
                            return;
                        case 705:
                            openScreen(600);
                            subMode = 1;
                            return;
                        default:
                            return;
                    }
                case 750:
                    switch (id) {
                        case 751:
                            // Each choice sets the control mode before resuming.
                            LizardCanvas.controlMode = 2;
                            game.resumeGame();
                            return;
                        case 752:
                            LizardCanvas.controlMode = 1;
                            game.resumeGame();
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    // Selects the next item in the current menu list.
    private void selectNextItem() {
        // Moves only after game.keyRepeatTimer runs out; a key different from the last one
        // restarts the 500 hold.
        if (game.keyRepeatTimer <= 0) {
            if (game.previousKey != game.currentKey) {
                game.keyRepeatTimer = 500;
            }
            cursorTimers[1] = 250;
            // Wraps past the last enabled item back to 1; clampCursor then scrolls the window to
            // it and the bounce restarts.
            cursor++;
            if (cursor > visibleItemCount) {
                cursor = 1;
            }
            clampCursor();
            resetScroll();
        }
    }

    // Advances to the next animation row and re-checks scrolling.
    private void advanceAnimation() {
        // animIndex stops at the last row, and animHead follows once animIndex reaches animHead +
        // scrollAdvance.
        animIndex++;
        if (animIndex >= animLength) {
            animIndex = animLength - 1;
        }
        if (animIndex >= animHead + scrollAdvance) {
            animHead++;
        }
        // pulse is forced to at most 0 and then lowered by 256.
        if (pulse > 0) {
            pulse = 0;
        }
        pulse -= 256;
        // Re-checks whether the new row needs marquee scrolling.
        checkAnimationTrigger();
    }

    // Selects the previous item in the current menu list.
    private void selectPreviousItem() {
        if (game.keyRepeatTimer <= 0) {
            if (game.previousKey != game.currentKey) {
                game.keyRepeatTimer = 500;
            }
            // On screen 900, up changes the key row, and keyGroup stops at 0.
            switch (screenId) {
                case 900:
                    keyGroup--;
                    if (keyGroup < 0) {
                        keyGroup = 0;
                    }
                    break;
                default:
                    cursorTimers[0] = 250;
                    // Wraps below 1 to the last enabled item.
                    cursor--;
                    if (cursor < 1) {
                        cursor = visibleItemCount;
                    }
                    clampCursor();
                    resetScroll();
                    break;
            }
        }
    }

    // Resets the selection bounce / highlight animation timers.
    private void resetScroll() {
        // Restarts the selection bounce: offset 0, a step of one eighth of bounceHigh but at least
        // 1, and a zeroed turn counter. Example: bounceHigh 6 gives step 1.
        bounceOffset = 0;
        bounceStep = bounceHigh >> 3;
        if (bounceStep < 1) {
            bounceStep = 1;
        }
        bounceCount = 0;
    }

    // Places a random background sprite in the given slot.
    private void addSprite(int slot) {
        int spriteType;
        // Picks one of three types from a random value: 1 gives type 4, 2 gives type 10, anything
        // else type 0.
        switch (ResourceStore.randomInt(3)) {
            case 1:
                spriteType = 4;
                break;
            case 2:
                spriteType = 10;
                break;
            default:
                spriteType = 0;
                break;
        }
        int width = readSpriteField(spriteDataB, spriteType, 2);
        int height = readSpriteField(spriteDataB, spriteType, 3);
        // x lies between two sprite widths from the left edge and two from the right; y lies
        // within one sprite height of the top.
        sprites[slot] = (width * 2) + ResourceStore.randomInt(screenWidth - (width * 4));
        sprites[slot + 1] = ResourceStore.randomInt(height);
        sprites[slot + 2] = spriteType;
        sprites[slot + 3] = 0;
        // The horizontal drift is randomInt(3) - 1; the fall speed is at least 1 plus random
        // shares of half and a quarter of the height.
        sprites[slot + 4] = ResourceStore.randomInt(3) - 1;
        sprites[slot + 5] = ResourceStore.randomInt(height / 2) + 1 + ResourceStore.randomInt(height / 4);
    }

    // Starts the slide-in transition for a new screen.
    private void layoutPanel() {
        // Starts the panel off-screen to the right with scrollX at the overshoot target;
        // updatePanelSlide then moves it in.
        scrollX = -slideDistance;
        slideX = screenWidth;
        scrollMin = -slideDistance;
        scrollPhase = 0;
        // The title bar starts one pixel above the top edge, hidden, and drops to targetBaseY.
        baseY = -readSpriteField(spriteDataA, 8, 3) - 1;
        int listY = 0;
        // The target is the panel top, computed the same way paintInfoPanel or paintFocusList
        // place it; screens without a list keep 0.
        if (screenId > 1000) {
            int halfH = listHeight >> 1;
            listY = (listBottom >> 1) - halfH;
        } else if (itemTypes[0] != 3) {
            int visible = 0;
            for (int i = skipHidden(firstVisible); i < itemTexts.length; i++) {
                visible++;
                if (visible >= visibleRowCount) {
                    break;
                }
            }
            int h = visible * rowSpacing + readSpriteField(spriteDataA, 8, 3);
            int halfH2 = h >> 1;
            listY = listTop + ((listBottom - listTop) >> 1) - halfH2;
        }
        targetBaseY = listY;
    }

    // Handles scroll-down input (moves selection / scrolls content).
    final void onScrollDown() {
        // On text screens, down sets scrollAccel, which updateScroll uses once and then clears; on
        // list screens it moves the cursor.
        if (screenId > 1000) {
            scrollAccel = 1;
            return;
        }
        selectNextItem();
    }

    // Handles scroll-up input (moves selection / scrolls content).
    final void onScrollUp() {
        // Same as onScrollDown but upward; it also arms the repeat and highlight timers, unlike
        // onScrollDown.
        if (screenId > 1000) {
            scrollAccel = -1;
        } else {
            selectPreviousItem();
        }
        if (pressed) {
            keyRepeatTimers[0] = 250;
        }
        if (textMode) {
            pressHighlight[0] = 250;
        }
    }

    // Sets a persistent menu value (e.g., toggles, counters).
    public final void setItemValue(int menuId, int itemId, int value) {
        // Same lookup as getItemValue; an unknown menu or item is ignored, and the value is stored
        // as a short.
        int menuIndex = -1;
        int itemIndex = -1;
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i][0] == menuId) {
                menuIndex = i;
                break;
            }
        }
        if (menuIndex < 0) {
            return;
        }
        for (int i = 1; i < itemIds[menuIndex].length; i++) {
            if (itemIds[menuIndex][i] == itemId) {
                itemIndex = i;
                break;
            }
        }
        if (itemIndex < 0) {
            return;
        }
        itemValueTable[menuIndex][itemIndex] = (short) value;
    }

    // Opens a new screen by id, handling images, layout, and timers.
    public final void openScreen(int screenId) {
        game.applySettingsToMenu();
        game.cheatLength = 0;
        // A cursor of 0 is raised to 1, so a valid position is saved for the menu being left.
        if (cursor == 0) {
            cursor = 1;
        }
        savedPages[menuIndex] = cursor;
        // Assets are swapped before the lookup, so an unknown id still changes images and flags
        // before returning.
        unloadScreen(screenId, false);
        loadScreenImages(screenId, false);
        rowHeight = readSpriteField(spriteDataA, 8, 3);
        animNames = null;
        pressed = false;
        textMode = false;
        innerWidth = (screenWidth - 0) - 2;
        // Finds the menu row whose entry 0 equals the id; without one, the current screen stays.
        int found = -1;
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i][0] == screenId) {
                found = i;
                break;
            }
        }
        if (found < 0) {
            return;
        }
        savedPage = savedPages[menuIndex];
        prevScreenId = this.screenId;
        this.screenId = screenId;
        menuIndex = found;
        subMode = 0;
        // The item* fields alias the table rows, so writes through them, as in refreshItemTexts
        // and cycleValue, change the tables too.
        itemTexts = itemTextTable[menuIndex];
        itemCodes = itemIds[menuIndex];
        itemTypes = itemKinds[menuIndex];
        itemArgs = itemParams[menuIndex];
        itemValues = itemValueTable[menuIndex];
        scrollBarSize = readSpriteField(spriteDataA, 10, 2);
        scrollBarInset = scrollBarSize >> 1;
        listWidth = screenWidth - (screenWidth >> 3);
        // The list panel is the screen width less one scroll-bar width; the inner width also
        // subtracts the bar, both insets and 2 more pixels.
        listWidth = screenWidth - scrollBarSize;
        // listHeight is three quarters of the screen height minus half a tile height.
        listHeight = (screenHeight - (screenHeight >> 2)) - (readSpriteField(spriteDataA, 8, 3) >> 1);
        if (scrollBarInset < 5) {
            scrollBarInset = 5;
        }
        innerWidth = listWidth - (scrollBarSize + (scrollBarInset << 1) + 2);
        innerHeight = listHeight - (scrollBarSize << 1);
        // By default the list area runs from one tile below the top down to the soft-key row.
        listTop = readSpriteField(spriteDataA, 8, 3);
        listBottom = screenHeight - readSpriteField(spriteDataA, 3, 3);
        // In-level screens slide in; menus outside levels show background sprites, except on 800
        // and 810.
        transitioning = game.inLevel;
        showSprites = !game.inLevel;
        if (screenId == 800 || screenId == 810) {
            showSprites = false;
        }
        useSmallFont = game.inLevel;
        // The listed ids need no extra setup; ids not listed at all return here, before rows and
        // layout are computed.
        switch (screenId) {
            case 100:
            case 600:
            case 700:
            case 750:
            case 900:
                break;
            // Screen 200 places the list below the title image and sets the bounce limits.
            case 200:
                transitioning = false;
                listTop = titleImage.getHeight();
                listBottom = screenHeight - readSpriteField(spriteDataA, 3, 3);
                bounceHigh = (readSpriteField(spriteDataA, 0, 3) >> 2) + 2;
                bounceLow = bounceHigh >> 1;
                resetScroll();
                break;
            case 300:
                transitioning = false;
                break;
            case 500:
                initItems();
                break;
            case 800:
                LizardCanvas.playSound(3);
                break;
            case 810:
                LizardCanvas.playSound(4);
                break;
            // Screens 1100, 1200 and 1300 wrap their text and slide in.
            case 1100:
                showText(ResourceStore.decodeText("hl"), innerWidth, innerHeight);
                transitioning = true;
                break;
            case 1200:
                showText(ResourceStore.decodeText("cr"), innerWidth, innerHeight);
                transitioning = true;
                break;
            case 1300:
                showText(buildRecordsText(), innerWidth, innerHeight);
                transitioning = true;
                break;
            // Screen 1400 tries a platform request with overlayInfo. On success it stops the game
            // loop and returns; if the request throws, a text page shows menuStrings[15][0]
            // followed by overlayInfo.
            case 1400:
                try {
                    NET_Lizard.instance.platformRequest(LizardCanvas.overlayInfo);
                    game.running = false;
                    return;
                } catch (Exception e) {
                    showText(menuStrings[15][0] + LizardCanvas.overlayInfo, innerWidth, innerHeight);
                    transitioning = true;
                    break;
                }
            default:
                return;
        }
        // Row spacing is one row height plus half a bar tile height; in levels it shrinks to row
        // height plus 2, and the list is centred above the soft keys.
        rowSpacing = rowHeight + (readSpriteField(spriteDataA, 0, 3) >> 1);
        int rh = rowSpacing;
        if (game.inLevel) {
            int h = listHeight;
            int halfH = h >> 1;
            listTop = (screenHeight - readSpriteField(spriteDataA, 3, 3) >> 1) - halfH;
            listBottom = listTop + listHeight;
            rowSpacing = rowHeight + 2;
            rh = rowSpacing;
        } else {
            bounceHigh = (readSpriteField(spriteDataA, 0, 3) >> 2) + 2;
            bounceLow = bounceHigh >> 1;
            resetScroll();
        }
        // The body height excludes one row. With listTop 40, listBottom 300 and spacing 30 it is
        // 230, which allows 7 rows.
        int bodyHeight = listBottom - listTop - rh;
        // Restores the cursor saved for this menu.
        cursor = savedPages[menuIndex];
        short[] itemSet = itemEnabled[menuIndex];
        // Some items are switched on or off by game state every time a screen opens. Item 203
        // needs a saved record outside the overlay and also moves the cursor; 205 hides under the
        // overlay and 290 shows only under it. 291 needs overlayInfo, 302 is always on, 305, 306
        // and 707 hide when soundDisabled is set, and 710 needs a pointer.
        for (int i = 0; i < itemSet.length; i++) {
            switch (itemCodes[i]) {
                case 203:
                    itemSet[i] = 0;
                    if (!LizardCanvas.overlayActive) {
                        boolean enabled = ResourceStore.readRecord(LizardCanvas.saveName) != null;
                        itemSet[i] = (short) (enabled ? 1 : 0);
                    }
                    if (itemSet[i] != 0) {
                        cursor = i - 1;
                        break;
                    } else {
                        break;
                    }
                case 205:
                    itemSet[i] = 0;
                    if (!LizardCanvas.overlayActive) {
                        itemSet[i] = 1;
                        break;
                    } else {
                        break;
                    }
                case 290:
                    itemSet[i] = (short) (LizardCanvas.overlayActive ? 1 : 0);
                    break;
                case 291:
                    itemSet[i] = (short) (LizardCanvas.overlayInfo != null ? 1 : 0);
                    break;
                case 302:
                    itemSet[i] = 1;
                    break;
                case 305:
                case 306:
                case 707:
                    itemSet[i] = (short) (LizardCanvas.soundDisabled ? 0 : 1);
                    break;
                case 710:
                    itemSet[i] = (short) (LizardCanvas.hasPointer ? 1 : 0);
                    break;
            }
        }
        // The row budget is recomputed and the cursor clamped into the window before the labels
        // are rebuilt.
        firstVisible = 1;
        maxVisibleRows = bodyHeight / rh;
        visibleRows = maxVisibleRows;
        visibleRowsInLevel = maxVisibleRows;
        countVisibleItems();
        clampCursor();
        refreshItemTexts();
        // The overshoot distance is half the gap between the screen width and the panel width.
        slideDistance = (screenWidth - listWidth) >> 1;
        scrollX = 0;
        if (transitioning) {
            layoutPanel();
        }
        // Both soft keys start just below the screen; updateSlide pops them in.
        listBoxY = screenHeight + 1;
        titleBoxY = screenHeight + 1;
        // The widest item text, header excluded, sizes the in-level highlight.
        int maxWidth = 0;
        for (int i = 1; i < itemTexts.length; i++) {
            int w = fontRegular.stringWidth(itemTexts[i]);
            if (maxWidth < w) {
                maxWidth = w;
            }
        }
        maxItemTextWidth = maxWidth;
        // Soft keys rise to one and a half key heights above the bottom edge, then settle at one
        // key height.
        slideTop = screenHeight - ((readSpriteField(spriteDataA, 3, 3) * 3) >> 1);
        slideBottom = screenHeight - readSpriteField(spriteDataA, 3, 3);
        slideState = 0;
        swayPos = 0;
        // Sway amplitude and step scale with the bar tile height: a height of 32 gives range 5 and
        // step 3.
        swayRange = (readSpriteField(spriteDataA, 8, 3) >> 3) + 1;
        swayStepMax = (readSpriteField(spriteDataA, 8, 3) >> 4) + 1;
        swayStep = swayStepMax;
        if (showSprites) {
            initSprites();
        }
    }

    // Releases screen-specific assets and optionally full unload.
    final void unloadScreen(int screenId, boolean force) {
        // The full-screen picture is always dropped. Entering 800 or 810 also drops the menu
        // images, which loadScreenImages reloads later.
        fullscreenImage = null;
        if (screenId == 800 || screenId == 810) {
            iconImages = null;
            titleImage = null;
            overlayImage = null;
        }
        // force also drops the background sheet and the sprite field.
        if (force) {
            spriteImagesB = null;
            spriteDataB = null;
            titleImage = null;
            overlayImage = null;
            clearSprites();
        }
    }

    // Counts the enabled items of the current menu.
    private void countVisibleItems() {
        // The header at index 0 is not counted.
        visibleItemCount = 0;
        for (int i = 1; i < itemEnabled[menuIndex].length; i++) {
            if (itemEnabled[menuIndex][i] > 0) {
                visibleItemCount++;
            }
        }
    }

    // Updates animated transitions for panels and title.
    private void updateSlide() {
        // The step is half a soft-key height plus 1 per update.
        int step = (readSpriteField(spriteDataA, 3, 3) >> 1) + 1;
        // States 0 and 1 move the right key up to slideTop and then down to slideBottom; states 2
        // and 3 do the same for the left key. Each state advances only when its end point is
        // reached.
        if (slideState < 2) {
            if (slideState != 0) {
                if (slideState == 1 && titleBoxY < slideBottom) {
                    titleBoxY += step;
                    if (titleBoxY >= slideBottom) {
                        titleBoxY = slideBottom;
                        slideState++;
                    }
                }
                return;
            }
            if (titleBoxY > slideTop) {
                titleBoxY -= step;
                if (titleBoxY <= slideTop) {
                    titleBoxY = slideTop;
                    slideState++;
                }
            }
            return;
        }
        if (slideState < 4) {
            if (slideState == 2) {
                if (listBoxY > slideTop) {
                    listBoxY -= step;
                    if (listBoxY <= slideTop) {
                        listBoxY = slideTop;
                        slideState++;
                    }
                }
            } else if (slideState == 3 && listBoxY < slideBottom) {
                listBoxY += step;
                if (listBoxY >= slideBottom) {
                    listBoxY = slideBottom;
                    slideState++;
                }
            }
        }
    }

    // Rebuilds item line text from item value tables.
    private void refreshItemTexts() {
        // Rebuilds labels from values: kind 2 picks a string, kind 3 does the same through the
        // packed reference, and kinds 4 and 5 show the number between a table's first and second
        // strings.
        for (int i = 1; i < itemTexts.length; i++) {
            switch (itemTypes[i]) {
                case 2:
                    itemTexts[i] = menuStrings[itemArgs[i]][itemValues[i]];
                    break;
                case 3:
                    int k = itemArgs[i] & 255;
                    int m = itemArgs[i] >> 8;
                    itemTexts[i] = menuStrings[itemParams[m][k]][itemValueTable[m][k]];
                    break;
                case 4:
                    // Example: first string A, second string B and value 3 give "A 3B".
                    itemTexts[i] = menuStrings[itemArgs[i]][0] + " " + itemValues[i] + menuStrings[itemArgs[i]][1];
                    break;
                case 5:
                    int j = itemArgs[i] & 255;
                    int k2 = itemArgs[i] >> 8;
                    itemTexts[i] = menuStrings[itemParams[k2][j]][0] + " " + itemValueTable[k2][j] + menuStrings[itemParams[k2][j]][1];
                    break;
            }
        }
    }

    // Main per-frame update: timers, transitions, input and scrolling.
    public final void update() {
        // The soft keys pop in only once the panel slide is over.
        if (!transitioning) {
            updateSlide();
        }
        // updatePanelSlide runs twice per update, which doubles the slide speed.
        updatePanelSlide();
        updateSprites();
        updatePanelSlide();
        if (game.inLevel) {
            // Inside levels, swayPos runs as a triangle wave between -swayRange and swayRange.
            swayPos += swayStep;
            if (swayPos > swayRange) {
                swayPos = swayRange;
                swayStep = -swayStepMax;
            }
            if (swayPos < -swayRange) {
                swayPos = -swayRange;
                swayStep = swayStepMax;
            }
        }
        // Deferred-action countdown; once it is below zero, the waiting handler runs and the rest
        // of this update is skipped.
        if (actionDelay >= 0) {
            actionDelay -= LizardCanvas.frameTime;
        } else if (pendingAction > 0) {
            if (pendingAction == 1) {
                activateItem();
                return;
            } else if (pendingAction == 2) {
                processPendingAction();
                return;
            }
        }
        // Bounce: the offset rises to bounceHigh, drops by 1 per update to bounceLow, then rises
        // again, stopping after three turns. With bounceHigh 6 and bounceLow 3 it ends resting at
        // 6.
        if (!game.inLevel && bounceCount < 3) {
            bounceOffset += bounceStep;
            if (bounceOffset > bounceHigh) {
                bounceOffset = bounceHigh;
                bounceStep = -1;
                bounceCount++;
            }
            if (bounceCount > 0 && bounceOffset < bounceLow) {
                bounceOffset = bounceLow;
                bounceStep = 1;
                bounceCount++;
            }
        }
        // The pause menu timer counts down only on screen 700.
        if (screenId == 700) {
            game.pauseMenuTimer -= LizardCanvas.frameTime;
        }
        // Text screens scroll only after their slide-in has finished.
        if (screenId > 1000 && !transitioning) {
            updateScroll(true);
        }
        for (int i = 0; i < 2; i++) {
            if (pressHighlight[i] > 0) {
                pressHighlight[i] -= LizardCanvas.frameTime;
            }
        }
        for (int i = 0; i < 2; i++) {
            if (cursorTimers[i] > 0) {
                cursorTimers[i] -= LizardCanvas.frameTime;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (keyRepeatTimers[i] > 0) {
                keyRepeatTimers[i] -= LizardCanvas.frameTime;
            }
        }
        // animPos advances by one or two per update while it stays within range.
        if (animNames != null) {
            int lineCount = animNames[0].length;
            int localPos = animPos >> 1;
            if (animStepSingle && localPos < lineCount) {
                animPos++;
            } else if (animStepDouble && localPos < animLength) {
                animPos += 2;
            }
        }
        // Marquee: after animWait runs out, dragPos moves 2 pixels (512 in 8.8) per update and
        // reverses past the range end, pausing 300. The range is how far the text exceeds
        // targetThreshold - 8; without style bit 256 it is centred on zero. Example: width 120 and
        // threshold 100 give 28 pixels, or -14 to 14.
        if (animActive) {
            if (animWait <= 0) {
                int target = animValue << 8;
                int threshold = (targetThreshold - 8) << 8;
                int minY = 0;
                int maxY = target - threshold;
                if ((animStyle & 256) != 256) {
                    minY = -(maxY >> 1);
                    maxY >>= 1;
                }
                if (animDir > 0) {
                    dragPos += 512;
                }
                if (animDir < 0) {
                    dragPos -= 512;
                }
                if (dragPos > maxY || dragPos < minY) {
                    if (animDir > 0) {
                        animDir = -1;
                        animWait = 300;
                        return;
                    }
                    if (animDir < 0) {
                        animDir = 1;
                        animWait = 300;
                    }
                }
                return;
            }
            animWait -= LizardCanvas.frameTime;
        }
    }

    // Advances slide-in animation for list/title panels.
    private void updatePanelSlide() {
        if (!transitioning) {
            return;
        }
        // Phase 0 moves the panel left by an eighth of listWidth until it overshoots to scrollMin;
        // phase 1 eases back to 0 at half that step. Example: listWidth 230 gives step 28; with
        // scrollMin -5, the panel goes from 240 to -12 in nine steps, clamps to -5, then one step
        // of 14 lands on 0.
        int step = listWidth >> 3;
        if (scrollPhase == 0) {
            if (slideX > scrollMin) {
                slideX -= step;
                if (slideX <= scrollMin) {
                    slideX = scrollMin;
                    scrollPhase++;
                }
            }
        } else if (scrollPhase == 1) {
            int inc = step >> 1;
            if (inc < 1) {
                inc = 1;
            }
            if (slideX < 0) {
                slideX += inc;
                if (slideX > 0) {
                    slideX = 0;
                }
            }
        }
        // scrollX is raised to -slideX whenever the sum goes negative and, in phase 1, also
        // lowered to it, so the side skew in paintPanel follows the overshoot back to zero.
        if (slideX + scrollX < 0) {
            scrollX = scrollX + -(slideX + scrollX);
        }
        if (scrollPhase == 1 && (slideX + scrollX) > 0) {
            scrollX = scrollX + -(slideX + scrollX);
        }
        // Once the panel has settled horizontally, the title drops by half a tile height per
        // update; transitioning ends when it reaches targetBaseY.
        if (baseY < targetBaseY && scrollPhase == 1 && slideX == 0) {
            int step2 = readSpriteField(spriteDataA, 8, 3) >> 1;
            baseY += step2;
            if (baseY > targetBaseY) {
                baseY = targetBaseY;
            }
        }
        if (scrollPhase == 1 && slideX == 0 && baseY == targetBaseY) {
            transitioning = false;
        }
    }

    // Spawns, moves and animates the background sprites if enabled.
    private void updateSprites() {
        if (!showSprites) {
            return;
        }
        // Each time the timer runs out, a batch of randomInt(3) + 1 sprites is added, up to 48 in
        // all.
        if (spriteTimer < 0 && spriteCount < 48) {
            int add = ResourceStore.randomInt(3) + 1;
            int k = 0;
            while (spriteCount < 48 && k < add) {
                addSprite(spriteCount << 3);
                spriteCount++;
                k++;
            }
            spriteTimer = 250;
        } else if (spriteTimer >= 0) {
            spriteTimer -= LizardCanvas.frameTime;
        }
        for (int i = 0; i < spriteCount; i++) {
            int base = i << 3;
            sprites[base] += sprites[base + 4];
            sprites[base + 1] += sprites[base + 5];
            // A sprite that falls below the screen is respawned in the same slot; the others step
            // their animation frame, wrapping at getFrameCount.
            if (sprites[base + 1] > screenHeight) {
                addSprite(base);
            } else {
                sprites[base + 3]++;
                int frames = getFrameCount(sprites[base + 2]);
                if (sprites[base + 3] >= frames) {
                    sprites[base + 3] = 0;
                }
            }
        }
    }

    // Checks whether the current row needs marquee scrolling.
    private void checkAnimationTrigger() {
        // Resets the marquee, then checks each column flagged 1. The first whose text on the
        // current row is wider than its threshold minus 6 starts moving after a 700 wait; a
        // measurement that throws leaves the previous animValue.
        dragPos = 0;
        animActive = false;
        for (int i = 0; i < animNames[0].length; i++) {
            if (animFlags[i] == 1) {
                try {
                    animValue = measureText(animNames[animIndex][i], animData, animFrame);
                } catch (Exception e) {
                }
                if (animValue > animThresholds[i] - 6) {
                    animActive = true;
                    targetThreshold = animThresholds[i];
                    animDir = 1;
                    animWait = 700;
                    return;
                }
            }
        }
    }

    // Updates scrollable text inertia, drag and scrollbar handling.
    final void updateScroll(boolean withPanel) {
        // Only text shown with flag 4 scrolls, but the wrap and clamp below still run for any
        // text.
        if ((textFlags & 4) > 0) {
            int labelX = 0;
            int labelY = 0;
            int labelW = screenWidth;
            int labelH = screenHeight;
            int barX = 0;
            int trackTop = 0;
            int barW = 0;
            int thumbH = 0;
            int maxScroll = 0;
            int trackLen = 0;
            int thumbY = 0;
            // With the panel, the geometry repeats that of paintInfoPanel so the pointer tests
            // match what is drawn.
            if (withPanel) {
                int halfW = listWidth >> 1;
                int halfH = listHeight >> 1;
                int drawY = (listBottom >> 1) - halfH;
                int drawX = (screenWidth >> 1) - halfW;
                barW = scrollBarSize;
                labelX = drawX + scrollBarInset;
                labelY = drawY + (readSpriteField(spriteDataA, 8, 3) >> 1);
                labelW = innerWidth;
                labelH = innerHeight;
                maxScroll = wrappedLines.length * lineHeight + labelH + (fontRegular.getHeight() >> 1);
                int arrowW = readSpriteField(spriteDataA, 11, 2);
                int arrowH = readSpriteField(spriteDataA, 11, 3);
                int trackStart = drawY + arrowH + arrowH;
                int trackEnd = drawY + listHeight - arrowH - arrowH;
                barX = drawX + listWidth - (barW >> 1) - scrollBarInset - (arrowW >> 1);
                trackTop = trackStart;
                thumbH = readSpriteField(spriteDataA, 10, 3);
                trackLen = trackEnd - trackStart;
                // The thumb position maps scrollY out of maxScroll onto the free track length.
                thumbY = trackTop + scrollY * (trackLen - thumbH) / maxScroll;
            }
            // scrollAccel is added, a velocity of zero is bumped to 1 or -1, and the result is
            // clamped to 15 either way. With no input the velocity eases back toward 1, so the
            // text keeps creeping forward.
            scrollVelocity += scrollAccel;
            if (scrollVelocity == 0) {
                if (scrollAccel < 0) {
                    scrollVelocity = -1;
                }
                if (scrollAccel >= 0) {
                    scrollVelocity = 1;
                }
            }
            if (scrollVelocity > 15) {
                scrollVelocity = 15;
            }
            if (scrollVelocity < -15) {
                scrollVelocity = -15;
            }
            if (scrollAccel == 0) {
                if (scrollVelocity > 1) {
                    scrollVelocity--;
                }
                if (scrollVelocity < 1) {
                    scrollVelocity++;
                }
            }
            int dragDelta = 0;
            if (LizardCanvas.pointerDown) {
                // On the press frame the pointer picks the mode: inside the text area it drags the
                // text, on the thumb it drags the thumb, and elsewhere on the track it jumps to
                // full speed up or down.
                if (LizardCanvas.pointerPressed) {
                    textPointerY = LizardCanvas.pointerY;
                    draggingItem = false;
                    dragMoved = LizardCanvas.isPointerInside(labelX, labelY, labelW, labelH);
                    if (!dragMoved && LizardCanvas.isPointerInside(barX, trackTop, barW, trackLen)) {
                        dragMoved = false;
                        if (LizardCanvas.isPointerInside(barX, thumbY, barW, thumbH)) {
                            draggingItem = true;
                            dragItemOffset = LizardCanvas.pointerY - thumbY;
                        } else {
                            if (LizardCanvas.isPointerInside(barX, trackTop, barW, thumbY - trackTop)) {
                                scrollVelocity = -15;
                            }
                            if (LizardCanvas.isPointerInside(barX, thumbY + thumbH, barW, (trackTop + trackLen) - thumbY)) {
                                scrollVelocity = 15;
                            }
                        }
                    }
                    LizardCanvas.requestVibration();
                } else {
                    // Later frames use the pointer movement; moving the finger up scrolls forward.
                    dragDelta = -(LizardCanvas.pointerY - textPointerY);
                    textPointerY = LizardCanvas.pointerY;
                }
                if (dragMoved) {
                    scrollVelocity = dragDelta;
                    if (scrollVelocity > 15) {
                        scrollVelocity = 15;
                    }
                    if (scrollVelocity < -15) {
                        scrollVelocity = -15;
                    }
                }
                if (draggingItem) {
                    // The thumb position is clamped to the track and mapped back linearly to
                    // scrollY; the velocity stays zero while the thumb is held.
                    int pos = LizardCanvas.pointerY - dragItemOffset;
                    if (pos < trackTop) {
                        pos = trackTop;
                    }
                    if (pos + thumbH > trackTop + trackLen) {
                        pos = (trackTop + trackLen) - thumbH;
                    }
                    scrollY = (pos - trackTop) * maxScroll / (trackLen - thumbH);
                }
            }
            if (draggingItem) {
                scrollVelocity = 0;
            }
            scrollY += scrollVelocity;
        }
        if (LizardCanvas.pointerReleased && draggingItem) {
            draggingItem = false;
        }
        if (!draggingItem) {
            // Past the end (all lines plus textHeight plus half a line) the scroll wraps to 0;
            // negative values clamp to 0.
            if (scrollY >= wrappedLines.length * lineHeight + textHeight + (lineHeight >> 1)) {
                scrollY = 0;
            }
            if (scrollY < 0) {
                scrollY = 0;
            }
        }
        // Acceleration lasts a single update, so a held key must set it again.
        scrollAccel = 0;
    }

    // Clamps selection to valid visible items on the current screen.
    private void clampCursor() {
        // Counts enabled entries including index 0, which is non-zero only where initItems set it.
        int count = 0;
        for (int i = 0; i < itemEnabled[menuIndex].length; i++) {
            if (itemEnabled[menuIndex][i] > 0) {
                count++;
            }
        }
        // The rows shown are the enabled count, capped by the row budget; screen 700 uses
        // visibleRowsInLevel.
        if (count > maxVisibleRows) {
            if (screenId == 700 && count < visibleRowsInLevel) {
                visibleRowCount = count;
            } else {
                visibleRowCount = screenId == 700 ? visibleRowsInLevel : visibleRows;
            }
        } else {
            visibleRowCount = count;
        }
        // Scrolls the window just enough to show the cursor. Example: cursor 9, firstVisible 1 and
        // 7 rows move firstVisible to 3.
        if (cursor > firstVisible + visibleRowCount - 1) {
            while (cursor > firstVisible + visibleRowCount - 1) {
                firstVisible++;
            }
        }
        if (cursor < firstVisible) {
            while (cursor < firstVisible) {
                firstVisible--;
            }
        }
    }

    // Checks if optional font resources exist for the given suffix.
    private static boolean hasFontResources(String suffix) {
        // A null suffix becomes the empty suffix, and both the "cf" and "fnt" resources with that
        // suffix must have positive length.
        if (suffix == null) {
            suffix = "";
        }
        return ImageLoader.instance.resourceLength("cf" + suffix) > 0
                && ImageLoader.instance.resourceLength("fnt" + suffix) > 0;
    }
}
