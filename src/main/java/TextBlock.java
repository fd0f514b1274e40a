/*
 * Pages a string through a box by splitting it into up to 100 items whose character lengths are
 * cached in a shared array. layoutLines measures items from the current first item until the
 * height limit, the item cap or a "{p}" marker stops it, then records whether text remains.
 * advance and update move the first item forward, rewind moves it back, and each lays out again.
 * Nearly all state is static, so every instance shares one text and one page. init must run before
 * setText, because reset and layoutLines read the box size that init stores.
 */
import javax.microedition.lcdui.Graphics;

public class TextBlock {
    /**
     * Capacity of charWidths; layoutLines stops measuring once count plus visibleCount reaches it.
     */
    public static final int TOTAL_TEXT_ITEMS = 100;

    private int boxWidth, boxHeight;
    private boolean centered = false;
    public long anchor;
    public boolean wrap = false, scrolling = false, paused = false, forceNext = false, breakOnMarker = true;
    public int widthLimit;
    public int lineHeight;
    private int defaultValue;

    public static String text;
    private static boolean pending = false;
    /**
     * Index of the first item on the current page.
     */
    public static int count;
    public static int textOffset;
    /**
     * Each entry is one item's length in characters of text, or -1 until layoutLines measures it.
     */
    public static short[] charWidths = new short[TOTAL_TEXT_ITEMS]; //символы
    public static int visibleCount;
    public static int lastTime;
    /**
     * Layout starts at cursor + 1; wrap mode sets it to -1 when paging.
     */
    public static int cursor;
    /**
     * Extra downward shift when drawing; reset sets it to the full height limit when forceNext is
     * on, and advance clears it.
     */
    public static int pauseDist;
    public static int carry;
    public static int markIndex;
    public static int accum;
    public static int extra;

    public TextBlock() {
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
        lastTime = Main.time();
    }

    public final void paint(Graphics g) {
        paint(g, 0, 0);
    }

    /**
     * In screen states 13 and 48 the text is shifted horizontally by Main.shiftX.
     */
    public final void paint(Graphics g, int x, int y) {
        int offsetX = 0;
        switch (Main.screenState()) {
            case 13:
            case 48:
                offsetX += Main.shiftX;
                break;
            default:
                break;
        }
        Main.clip(anchor, x, y);
        int align = centered ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP;
        // When scrolling and canScroll is false, only the item at markIndex is redrawn each time,
        // with earlier items drawn only on a full redraw.
        if (scrolling && !canScroll()) {
            if (Main.isFullRedraw()) {
                Main.drawLines(g, offsetX, 0, text, textOffset, charWidths, count, (markIndex - count), lineHeight, widthLimit, align);
            }
            // Swaps carry in as the marked item's length so drawLines draws just that part, then
            // restores the cached length so later layouts stay correct.
            short s = charWidths[markIndex];
            charWidths[markIndex] = (short) carry;
            Main.drawLines(g, offsetX, extra, text, accum, charWidths, markIndex, 1, lineHeight, widthLimit, align);
            charWidths[markIndex] = s;
        } else {
            Main.drawLines(g, offsetX, (cursor + pauseDist) + 1, text, textOffset, charWidths, count, visibleCount, lineHeight, widthLimit, align);
        }
        Main.unclip();
    }

    /**
     * With canScroll false, moves the mark to the last visible item and adds the skipped lengths
     * to accum. Otherwise, a paused first page with a pending shift only drops the shift; else the
     * page moves on. Example with wrap: count 0 and visibleCount 4 give count 3, so the last item
     * is shown again.
     */
    public final void advance() {
        if (!canScroll()) {
            for (int i = markIndex; i < (count + visibleCount) - 1; i++) {
                accum += charWidths[i];
            }
            markIndex = (count + visibleCount) - 1;
            carry = charWidths[markIndex];
        } else {
            if (paused && pauseDist > 0) {
                pauseDist = 0;
            } else {
                count += visibleCount;
                if (scrolling) {
                    carry = 0;
                    for (int i = markIndex; i < count; i++) {
                        accum += charWidths[i];
                    }
                    markIndex = count;
                    extra = 0;
                }
                if (wrap) {
                    cursor = -1;
                    count--;
                }
            }
            layoutLines();
        }
        lastTime = Main.time();
        Main.redraw(true);
    }

    /**
     * Always true here; paint and advance have separate paths for false.
     */
    public boolean canScroll() {
        return true;
    }

    public final boolean isPending() {
        return pending;
    }

    public final boolean hasContent() {
        // True once past the first item or when cursor is below -1.
        if (count > 0 || cursor < -1) {
            return true;
        }
        return false;
    }

    public final void layoutLines() {
        int lineFinish = cursor + 1;
        visibleCount = 0;

        computeStart();

        int textCur = textOffset;
        int prevCode = -1;
        // Modes 13 and 48 use Main.height as the height limit instead of the box height.
        int maxY = Main.screenState() == 13 || Main.screenState() == 48 ? Main.height : boxHeight;

        while (textCur < text.length() && lineFinish < maxY && (count + visibleCount) < TOTAL_TEXT_ITEMS) {
            prevCode = Main.lineCode(prevCode, text, textCur, lineHeight, widthLimit);
            // Lengths are cached, so a page visited again is not measured again.
            if (charWidths[count + visibleCount] < 0) {
                charWidths[count + visibleCount] = (short) Main.lineLength(prevCode, Main.screenState() != 13 && Main.screenState() != 48 ? boxWidth : Main.width - 2, text, textCur);
            }
            lineFinish += Main.lineHeight(prevCode);
            // In wrap mode the item counts even if it does not fit, but textCur only moves past it
            // when it fits; non-wrap counts only items that fit.
            if (wrap ? lineFinish < maxY : lineFinish <= maxY) {
                textCur += charWidths[count + visibleCount];
                if (!wrap) {
                    visibleCount++;
                }
            }
            if (wrap) {
                visibleCount++;
            }
            // stop at a "{p}" page-break marker inside the last item, if an item fitted
            int k = visibleCount > 0 ? textCur - charWidths[(count + visibleCount) - 1] : textCur;
            int idx;
            if ((idx = text.indexOf("{p}", k)) >= k && idx < textCur && breakOnMarker) {
                break;
            }
        }
        // Pending means unshown text remains and there is room for more items.
        if (textCur < text.length() && (count + visibleCount) < TOTAL_TEXT_ITEMS) {
            setPending(true);
        } else if (wrap && forceNext && textOffset < text.length()) {
            setPending(true);
        } else {
            setPending(false);
        }
    }

    /**
     * Returns defaultValue while unpaused and either more text remains or canScroll is false;
     * otherwise returns -128.
     */
    public final int getLevel() {
        if ((isPending() || !canScroll()) && !paused) {
            return defaultValue;
        } else {
            return -128;
        }
    }

    /**
     * Example: lengths 30 and 25 with count 2 give textOffset 55.
     */
    public final void computeStart() {
        textOffset = 0;
        for (int i = 0; i < count; i++) {
            textOffset += charWidths[i];
        }
    }

    /**
     * Steps count back one item at a time, adding line heights until they exceed the limit or
     * count reaches 0. The first "{p}" marker crossed is stepped over; the second stops the walk.
     */
    public final void rewind() {
        boolean stop = false;
        int height = 0;
        int k = textOffset;
        int prevCode = -1;
        int maxY = Main.screenState() == 13 || Main.screenState() == 48 ? Main.height : boxHeight;

        for (; (height += Main.lineHeight(Main.lineCode(prevCode, text, k, lineHeight, widthLimit))) <= maxY && count > 0;) {
            int fromIdx = k - charWidths[count - 1];
            int idx;
            if ((idx = text.indexOf("{p}", fromIdx)) >= fromIdx && idx < k && breakOnMarker) {
                if (stop) {
                    break;
                }
                stop = true;
            }
            count--;
            k = fromIdx;
        }
    }

    /**
     * Stores the box size that reset and layoutLines read, and marks every length as unmeasured.
     */
    public final void init(long anchor, int widthLimit, int lineHeight, int defaultValue) {
        this.anchor = anchor;
        this.boxWidth = Main.boxWidth(anchor);
        this.boxHeight = Main.boxHeight(anchor);
        this.widthLimit = widthLimit;
        this.lineHeight = lineHeight;
        count = 0;
        textOffset = 0;
        pending = true;
        this.defaultValue = defaultValue;
        resetWidths();
    }

    /**
     * Lengths are cleared before layout because the cached ones belong to the previous text.
     */
    public final void setText(String text) {
        TextBlock.text = text;
        resetWidths();
        reset();
        layoutLines();
    }

    /**
     * layoutLines and paint call text.length(), so setText must run before either of them is
     * called again.
     */
    public final void clearText() {
        text = null;
    }

    public void update() {
        int action;
        int oldCount = count;
        // Key action 1 pages back and action 4 pages forward.
        if ((action = Main.keyAction()) == 1) {
            rewind();
        } else if (action == 4) {
            count += visibleCount;
        }
        if (count < 0) {
            count = 0;
        } else if (count > oldCount && !isPending()) {
            count = oldCount;
        }
        if (count != oldCount) {
            layoutLines();
            Main.redraw(true);
            Main.pageMoved();
        }
    }

    private void setPending(boolean pend) {
        // Main.pendingChanged runs only when the state really changes.
        if (pend != pending) {
            pending = pend;
            Main.pendingChanged();
        }
    }

    /**
     * -1 is the unmeasured marker that layoutLines tests.
     */
    private void resetWidths() {
        for (int i = 0; i < TOTAL_TEXT_ITEMS; i++) {
            charWidths[i] = -1;
        }
    }

    private void reset() {
        count = 0;
        textOffset = 0;
        // Set directly, so Main.pendingChanged is not called here; a later change made through
        // setPending does notify it.
        pending = true;

        int limit = Main.screenState() == 13 || Main.screenState() == 48 ? Main.height : boxHeight;

        cursor = -1;

        if (forceNext) {
            pauseDist = limit;
            setPaused(true);
        } else {
            pauseDist = 0;
        }
        carry = 0;
        markIndex = 0;
        accum = 0;
        extra = 0;

        lastTime = Main.time();
    }
}
