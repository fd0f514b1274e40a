import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the bundled text.txt in a TextBlock on its canvas, and holds the measuring,
 * drawing, clip, key and time members that TextBlock calls.
 */
public class Main extends MIDlet {
    /** Gap in pixels between the canvas edge and the text box. */
    private static final int MARGIN = 4;
    /** Colour of the "more" mark, handed to TextBlock.init and returned by getLevel. */
    private static final int MORE_COLOUR = 0xCC0000;

    /** Screen width and height, taken from the canvas. */
    public static int width, height;
    /** Horizontal shift of the text in the full-screen states 13 and 48. */
    public static int shiftX = 1;
    /** Current screen state; 13 and 48 are full-screen text. */
    static int screenState;
    /** Key action that TextBlock.update reads: 1 for UP, 4 for DOWN, else 0. */
    static int keyAction;
    /** Set by redraw, cleared once the canvas has painted. */
    static boolean fullRedraw;

    static Screen canvas;
    static TextBlock block;
    /** The Graphics being painted, and what clip() changed on it. */
    private static Graphics graphics;
    private static int originX, originY, clipX, clipY, clipWidth, clipHeight;

    protected void startApp() {
        if (block != null) {
            block.setPaused(false);
            return;
        }
        canvas = new Screen();
        width = canvas.getWidth();
        height = canvas.getHeight();
        block = new TextBlock();
        int textWidth = width - 2 * MARGIN;
        long anchor = (long) MARGIN << 48 | (long) MARGIN << 32 | (long) textWidth << 16 | (height - 2 * MARGIN);
        block.init(anchor, textWidth, Font.getDefaultFont().getHeight(), MORE_COLOUR);
        block.setText(readText());
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        block.setPaused(true);
    }

    protected void destroyApp(boolean unconditional) {
        block.clearText();
    }

    private String readText() {
        try {
            InputStream in = getClass().getResourceAsStream("/text.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                out.write(b);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /** The canvas: paints the TextBlock and the "more" mark, and turns keys into page moves. */
    class Screen extends Canvas {
        protected void paint(Graphics g) {
            graphics = g;
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);
            block.paint(g);
            int level = block.getLevel();
            if (level != -128) {
                // a small triangle pointing down in the box's lower right corner
                int right = (int) (block.anchor >>> 48) + boxWidth(block.anchor);
                int bottom = ((int) (block.anchor >> 32) & 0xFFFF) + boxHeight(block.anchor);
                g.setColor(level);
                g.fillTriangle(right - 7, bottom - 4, right - 1, bottom - 4, right - 4, bottom - 1);
            }
            fullRedraw = false;
        }

        protected void keyPressed(int keyCode) {
            int action = getGameAction(keyCode);
            if (action == FIRE) {
                if (block.isPending()) {
                    block.advance();
                } else {
                    destroyApp(true);
                    notifyDestroyed();
                }
                return;
            }
            keyAction = action == UP ? 1 : action == DOWN ? 4 : 0;
            block.update();
        }
    }

    /** Width of an anchor's box; an anchor packs x << 48 | y << 32 | width << 16 | height. */
    public static int boxWidth(long anchor) {
        return (int) (anchor >> 16) & 0xFFFF;
    }

    /** Height of an anchor's box. */
    public static int boxHeight(long anchor) {
        return (int) anchor & 0xFFFF;
    }

    /** Moves the origin to the box's corner plus (x, y) and clips to the box; unclip() undoes it. */
    public static void clip(long anchor, int x, int y) {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        originX = (int) (anchor >>> 48) + x;
        originY = ((int) (anchor >> 32) & 0xFFFF) + y;
        graphics.translate(originX, originY);
        graphics.clipRect(-x, -y, boxWidth(anchor), boxHeight(anchor));
    }

    /** Puts back the origin and clip that clip() changed. */
    public static void unclip() {
        graphics.translate(-originX, -originY);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Code of the line that starts at pos: its height, lineHeight or the font's where that is 0. */
    public static int lineCode(int prevCode, String text, int pos, int lineHeight, int widthLimit) {
        return lineHeight != 0 ? lineHeight : Font.getDefaultFont().getHeight();
    }

    /** Height in pixels of a line with the given code. */
    public static int lineHeight(int code) {
        return code;
    }

    /**
     * How many characters from pos make one line width pixels wide: it breaks after the last
     * space that fits, ends after a '\n' or a "{p}" marker, and cuts a word wider than the line.
     */
    public static int lineLength(int code, int width, String text, int pos) {
        Font font = Font.getDefaultFont();
        int end = pos, afterSpace = -1, lineWidth = 0;
        for (; end < text.length(); end++) {
            char c = text.charAt(end);
            if (c == '\n') {
                return end + 1 - pos;
            }
            if (text.startsWith("{p}", end)) {
                return end + 3 - pos;
            }
            // a space may hang past the edge, as it leaves no ink
            lineWidth += font.charWidth(c);
            if (c == ' ') {
                afterSpace = end + 1;
            } else if (lineWidth > width) {
                if (afterSpace > 0) {
                    return afterSpace - pos;
                }
                break;
            }
        }
        return Math.max(end - pos, 1);
    }

    /**
     * Draws items first to first + n - 1 a line each, item i being lengths[i] characters of text
     * from offset on, without its "{p}" or '\n'; align is LEFT | TOP or HCENTER | TOP.
     */
    public static void drawLines(Graphics g, int x, int y, String text, int offset, short[] lengths, int first, int n,
            int lineHeight, int widthLimit, int align) {
        int code = -1;
        if ((align & Graphics.HCENTER) != 0) {
            x += widthLimit / 2;
        }
        for (int i = first; i < first + n; i++, y += lineHeight(code)) {
            code = lineCode(code, text, offset, lineHeight, widthLimit);
            String line = text.substring(offset, offset += lengths[i]);
            if (line.endsWith("\n")) {
                line = line.substring(0, line.length() - 1);
            } else if (line.endsWith("{p}")) {
                line = line.substring(0, line.length() - 3);
            }
            g.drawString(line, x, y, align);
        }
    }

    /** The time in milliseconds. */
    public static int time() {
        return (int) System.currentTimeMillis();
    }

    /** The program's current screen state. */
    public static int screenState() {
        return screenState;
    }

    /** Marks the screen for a full redraw and asks for a repaint. */
    public static void redraw(boolean full) {
        fullRedraw = full;
        canvas.repaint();
    }

    /** Whether a full redraw is marked; the canvas clears the mark once it has painted. */
    public static boolean isFullRedraw() {
        return fullRedraw;
    }

    /** The key action that TextBlock.update reads. */
    public static int keyAction() {
        return keyAction;
    }

    /** Called after the page moved: clears the key action, so that one press turns one page. */
    public static void pageMoved() {
        keyAction = 0;
    }

    /** Called when TextBlock's pending state changes: redraws, so the "more" mark comes or goes. */
    public static void pendingChanged() {
        redraw(true);
    }
}
