import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode and plays it through its keys; one game
 * a JVM.
 */
public class Game
{

    /**
     * Key codes the canvas is handed for the two soft keys; tests feed them straight to
     * keyPressed.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static PuzzleCanvas canvas;

    /** Starts the game with no save. */
    public static void start() throws Exception
    {
        // The memory record store keeps nothing, so every start is a first start with the language
        // screen.
        run("memory", "ActPuzz");
    }

    /** Starts the game from a save of maxLevel, soundOff and localeIndex, as a phone keeps it. */
    public static void startSaved(int maxLevel, int soundOff, int locale) throws Exception
    {
        // A fresh home directory for each saved start, so no save from an earlier run is found.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Field order must match what saved() reads back: maxLevel, soundOff, localeIndex.
        out.writeInt(maxLevel);
        out.writeInt(soundOff);
        out.writeInt(locale);
        Save.record = bytes.toByteArray();
        // Save runs first in the same file store and writes record 1, which the game then reads at
        // start.
        run("file", "Game$Save");
        run("file", "ActPuzz");
    }

    public static void run(String rms, String midlet) throws Exception
    {
        // The system class loader lets tests and MIDlets share classes, so static fields such as
        // Save.record and PuzzleCanvas.labelText are the same on both sides.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, midlet});
        if(midlet.equals("ActPuzz"))
        {
            // Headless.main may return before the canvas is shown.
            waitFor("the canvas", () -> Display.getDisplay(ActPuzz.instance).getCurrent() instanceof PuzzleCanvas);
            canvas = (PuzzleCanvas)Display.getDisplay(ActPuzz.instance).getCurrent();
        }
    }

    /** Presses keys one by one, each once the game takes keys again (250 ms after the last). */
    public static void press(int... keys) throws Exception
    {
        for(int key : keys)
        {
            // While keyBusy is set the game drops keys, so pressing earlier would lose them.
            waitFor("the keys free", () -> !canvas.keyBusy);
            canvas.keyPressed(key);
        }
    }

    /** New game, its intro skipped, and play begins on level 1. */
    public static void playNewGame() throws Exception
    {
        start();
        toMenu();
        press('5', '5');
        startPlay();
    }

    /** From a save with maxLevel, Continue starts the last unlocked level and play begins. */
    public static void playSaved(int maxLevel) throws Exception
    {
        startSaved(maxLevel, 0, 0);
        toMenu();
        press('5');
        waitForLabel("<<  " + (maxLevel + 1) + "  >>");
        press(LEFT_SOFT);
        startPlay();
    }

    /** From the level start screen, where any key starts play. */
    public static void startPlay() throws Exception
    {
        waitForState(7);
        press('0');
        waitForState(9);
    }

    /** Types # 5 6 * as fast as a player can. */
    public static void cheat() throws Exception
    {
        // Unlike press, sends the whole sequence without waiting between keys.
        waitFor("the keys free", () -> !canvas.keyBusy);
        for(int key : PuzzleCanvas.cheatSequence)
            canvas.keyPressed(key);
    }

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception
    {
        // Gives up after 15 seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while(!condition.holds())
        {
            if(System.currentTimeMillis() > end)
                Assert.fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    public static void waitForState(int state) throws Exception
    {
        waitFor("state " + state, () -> state() == state);
    }

    public static void waitForLabel(String text) throws Exception
    {
        // The message carries the last label seen, to show where the game stopped.
        waitFor("label " + text + " (last: " + PuzzleCanvas.labelText + ")", () -> text.equals(PuzzleCanvas.labelText));
    }

    public static int state() throws Exception
    {
        return field("state").getInt(canvas);
    }

    public static Field field(String name) throws Exception
    {
        Field f = PuzzleCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The colour at the middle of a board cell in the 160 x 160 picture of the board. */
    public static int colourAt(int col, int row)
    {
        // Cells are 16 pixels. The centre of cell 1,7 is pixel 32,135.
        return pixel(col * 16 + 16, row * 16 + 23);
    }

    public static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        PuzzleCanvas.bufferImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha masked off so callers compare plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    /** Waits until the figure stands still in the cell, the whole cell its white standing sprite. */
    public static void waitForFigureAt(int col, int row) throws Exception
    {
        // Samples the cell's top-left corner, centre and bottom-right corner; for cell 1,6 these
        // are 24,111, then 32,119, then 39,126.
        waitFor("the figure at " + col + "," + row, () -> pixel(col * 16 + 8, row * 16 + 15) == 0xffffff
            && colourAt(col, row) == 0xffffff && pixel(col * 16 + 23, row * 16 + 30) == 0xffffff);
    }

    /**
     * Waits for the keys free and a step of play half done: pausing is lost when its check, 400 ms
     * after the key when the music has stopped, falls in the tick that ends a step.
     */
    public static void waitForMidStep() throws Exception
    {
        waitFor("the keys free", () -> !canvas.keyBusy);
        // An animTimer of 6 is taken as the middle of a step.
        waitFor("a step half done", () -> field("animTimer").getInt(canvas) == 6);
    }

    public static String softLabel(int key)
    {
        Command c = key == LEFT_SOFT ? canvas.leftSoftCommand : canvas.rightSoftCommand;
        return c == null ? null : c.getLabel();
    }

    /** Record 1 of "gbp": maxLevel, soundOff, localeIndex. */
    public static int[] saved() throws Exception
    {
        // false makes this fail when no save exists yet, instead of creating an empty store.
        RecordStore rs = RecordStore.openRecordStore("gbp", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        int[] values = {in.readInt(), in.readInt(), in.readInt()};
        rs.closeRecordStore();
        return values;
    }

    /** Waits for the main menu, from the first start's language screen or from a save. */
    public static void toMenu() throws Exception
    {
        // State 96 is the first start's language screen and 3 the main menu.
        waitFor("the language screen or the menu", () -> state() == 96 || state() == 3);
        if(state() == 96)
            press('5');
        waitForState(3);
    }

    /**
     * A MIDlet that only writes the save record and quits, run before the game in the same store.
     */
    public static class Save extends MIDlet
    {
        static byte[] record;

        protected void startApp()
        {
            try
            {
                RecordStore rs = RecordStore.openRecordStore("gbp", true);
                rs.addRecord(record, 0, record.length);
                rs.closeRecordStore();
            }
            catch(Exception ex)
            {
                throw new RuntimeException(ex);
            }
            // Quits right after writing.
            notifyDestroyed();
        }

        protected void pauseApp()
        {
        }

        protected void destroyApp(boolean unconditional)
        {
        }
    }
}
