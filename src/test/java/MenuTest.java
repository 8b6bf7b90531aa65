/*
 * Moves through the main menu in both directions, checking the wrapped entries by their labels,
 * then quits with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Five menu entries that wrap both ways; the right soft key quits. */
public class MenuTest
{

    @Test
    public void entriesWrapAndTheRightSoftKeyQuits() throws Exception
    {
        Game.start();
        Game.toMenu();
        Game.press('6');
        Game.waitForLabel("<< ENGLISH >>");
        // '6' from the first entry wraps to the last, index 4.
        assertEquals(4, PuzzleCanvas.menuSelection);
        Game.press('4');
        Game.waitForLabel("New game");
        Game.press('4', '4', '4');
        Game.waitForLabel("Help");
        Game.press(Game.RIGHT_SOFT);
        // Quitting shows as the emulator dropping the MIDlet's context, after which the quit flag
        // is 1.
        Game.waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(ActPuzz.instance) == null);
        assertEquals(1, PuzzleCanvas.quitFlag);
    }
}
