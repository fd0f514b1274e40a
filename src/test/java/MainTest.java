/*
 * Starts the MIDlet once in MicroEmulator's headless host, then drives it by calling its canvas's
 * keyPressed and paint on the host's event thread and checks TextBlock's static layout fields and
 * the painted pixels. All tests share one MIDlet and one TextBlock, so resetModes puts back the
 * modes a test may have changed. Tests run in name order, which keeps test8, which closes the
 * MIDlet, last.
 */
import static org.junit.Assert.*;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and drives it through its canvas's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {
    static Main midlet;
    static TextBlock block;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
        // Polls every 100 ms for up to 300 rounds, about 30 seconds, until the canvas is on
        // screen; the assert below fails the class if it never appears.
        for (int i = 0; i < 300 && (Main.canvas == null || !Main.canvas.isShown()); i++) {
            Thread.sleep(100);
        }
        assertTrue(Main.canvas.isShown());
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
        block = Main.block;
    }

    @After
    public void resetModes() {
        // These fields are shared by every test, so a test that sets wrap, forceNext or a line
        // height would otherwise change the layout seen by the tests after it.
        block.wrap = block.forceNext = false;
        block.lineHeight = Font.getDefaultFont().getHeight();
        block.setPaused(false);
        Main.screenState = 0;
    }

    /** Runs r on the host's event thread, where it also paints, and waits for it. */
    static void onEventThread(Runnable r) throws Exception {
        FutureTask<Void> task = new FutureTask<Void>(r, null);
        // callSerially queues the task behind the host's pending events and paints, so the state
        // read afterwards is settled; get throws if the run fails or takes over 10 seconds.
        Display.getDisplay(midlet).callSerially(task);
        task.get(10, TimeUnit.SECONDS);
    }

    static void press(int gameAction) throws Exception {
        // Maps the game action back to a key code, so the press goes through getGameAction as a
        // real key would, whatever the device's key layout.
        onEventThread(() -> Main.canvas.keyPressed(Main.canvas.getKeyCode(gameAction)));
    }

    static void show(String text) throws Exception {
        onEventThread(() -> block.setText(text));
    }

    /** Paints the canvas; returns {ink inside the box, ink outside it}. */
    static boolean[] paintInk() throws Exception {
        // Paints into an off-screen image rather than the display, so every pixel can be read
        // back; any pixel that is not white counts as ink.
        Image image = Image.createImage(Main.width, Main.height);
        onEventThread(() -> Main.canvas.paint(image.getGraphics()));
        int[] rgb = new int[Main.width * Main.height];
        image.getRGB(rgb, 0, Main.width, 0, 0, Main.width, Main.height);
        // Unpacks the box corner from the anchor: x is the top 16 bits, y the next 16.
        int x = (int) (block.anchor >>> 48), y = (int) (block.anchor >> 32) & 0xFFFF;
        boolean[] ink = new boolean[2];
        for (int i = 0; i < rgb.length; i++) {
            // Pixel i lies in column i % width and row i / width; with width 240, i = 481 is
            // column 1, row 2, then shifted to be relative to the box corner.
            int px = i % Main.width - x, py = i / Main.width - y;
            boolean inside = px >= 0 && py >= 0 && px < Main.boxWidth(block.anchor) && py < Main.boxHeight(block.anchor);
            ink[inside ? 0 : 1] |= (rgb[i] & 0xFFFFFF) != 0xFFFFFF;
        }
        return ink;
    }

    /** Text of item i, as layoutLines measured it. */
    static String item(int i) {
        // Items are stored as character counts only, so item i starts at the sum of the counts of
        // items 0 to i - 1.
        int start = 0;
        for (int k = 0; k < i; k++) {
            start += TextBlock.charWidths[k];
        }
        return TextBlock.text.substring(start, start + TextBlock.charWidths[i]);
    }

    static String repeat(String part, int n) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < n; i++) {
            text.append(part);
        }
        return text.toString();
    }

    @Test
    public void test1StartShowsPageOneOfTheBundledText() throws Exception {
        assertTrue(TextBlock.text.startsWith("This box shows"));
        assertEquals(0, TextBlock.count);
        assertTrue(block.isPending());
        for (int i = 0; i < TextBlock.visibleCount; i++) {
            // Strips the marker and trailing spaces, which lineLength lets hang past the edge,
            // before measuring against the width limit.
            String line = item(i).replace("{p}", "").trim();
            assertTrue(line, Font.getDefaultFont().stringWidth(line) <= block.widthLimit);
        }
        boolean[] ink = paintInk();
        assertTrue("ink inside the box", ink[0]);
        assertFalse("ink outside the box", ink[1]);
    }

    @Test
    public void test2DownAndUpTurnPages() throws Exception {
        // The first "{p}" sits at index 1, so page two starts at 4; the last sits at 4, so page
        // three starts at 7.
        String text = "A{p}B{p}C";
        show(text);
        press(Canvas.UP);
        assertEquals("never before the start", 0, TextBlock.count);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        assertEquals(text.lastIndexOf("{p}") + 3, TextBlock.textOffset);
        press(Canvas.DOWN);
        assertEquals("last page stays", text.lastIndexOf("{p}") + 3, TextBlock.textOffset);
        press(Canvas.UP);
        assertEquals("stops right after a {p}", text.indexOf("{p}") + 3, TextBlock.textOffset);
        press(Canvas.UP);
        assertEquals(0, TextBlock.textOffset);
    }

    @Test
    public void test3LayoutRules() throws Exception {
        // "a\n" ends its line at the newline (2 characters) and "b{p}" at the marker (4); the
        // marker also ends the page, so two items show and more is pending.
        show("a\nb{p}c");
        assertEquals("a\n", item(0));
        assertEquals("b{p}", item(1));
        assertEquals(2, TextBlock.visibleCount);
        assertTrue(block.isPending());
        press(Canvas.DOWN);
        assertEquals("c", item(2));
        assertFalse(block.isPending());

        show(repeat("line\n", 150));
        for (int i = 0; i < 20; i++) {
            press(Canvas.DOWN);
        }
        assertEquals(TextBlock.TOTAL_TEXT_ITEMS, TextBlock.count + TextBlock.visibleCount);
        assertFalse(block.isPending());

        // A line taller than the whole screen cannot fit in the box, which is 8 pixels shorter, so
        // no item becomes visible.
        block.lineHeight = Main.height + 1;
        show("a line taller than the box");
        assertEquals(0, TextBlock.visibleCount);
    }

    @Test
    public void test4WrapOpensTheNextPageWithTheOverflowingLine() throws Exception {
        block.wrap = true;
        show(repeat("line\n", 40));
        int overflowing = TextBlock.visibleCount - 1;
        press(Canvas.FIRE);
        assertEquals(overflowing, TextBlock.count);
    }

    @Test
    public void test5PausedStartShowsTextOnlyAfterTheFirstAdvance() throws Exception {
        block.forceNext = true;
        show(repeat("line\n", 40));
        boolean[] ink = paintInk();
        assertFalse("text stays below the box, unpainted", ink[0] || ink[1]);
        press(Canvas.FIRE);
        assertEquals("no page turned", 0, TextBlock.count);
        assertTrue(paintInk()[0]);
    }

    @Test
    public void test6FullScreenMeasuresToTheScreen() throws Exception {
        // State 13 measures to the screen less twice shiftX; 200 narrow characters overflow, so
        // item 0 is cut to the most that fit, and a height of 320 would give 29 lines.
        Main.screenState = 13;
        block.lineHeight = 11;
        show(repeat("i", 200) + repeat("line\n", 40));
        Font font = Font.getDefaultFont();
        assertTrue(font.stringWidth(item(0)) <= Main.width - 2);
        assertTrue(font.stringWidth(item(0) + "i") > Main.width - 2);
        assertEquals(Main.height / 11, TextBlock.visibleCount);
    }

    @Test
    public void test7PauseHidesTheMoreMarkAndResumeShowsIt() throws Exception {
        show(repeat("line\n", 40));
        // pauseApp sets the block paused, and -128 is the level at which paint draws no mark;
        // startApp only unpauses, since the block already exists.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals(-128, block.getLevel());
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertTrue(block.getLevel() != -128);
    }

    @Test
    public void test8FireAdvancesThenClosesOnTheLastPage() throws Exception {
        // The first FIRE moves past "A{p}" to offset 4; the second finds nothing pending, clears
        // the text and notifies the host, which then drops the MIDlet's context.
        show("A{p}B");
        press(Canvas.FIRE);
        assertEquals(4, TextBlock.textOffset);
        assertFalse(block.isPending());
        press(Canvas.FIRE);
        assertNull("text cleared", TextBlock.text);
        assertNull("closed", MIDletBridge.getMIDletContext(midlet));
    }
}
