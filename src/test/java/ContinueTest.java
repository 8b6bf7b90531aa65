/*
 * From a save with maxLevel 2, levels 1 to 3 are unlocked. The test walks the selector past both
 * ends, leaves, comes back and starts level 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continue's level select wraps among the unlocked levels; left soft starts, right returns. */
public class ContinueTest
{

    @Test
    public void levelSelectWrapsStartsAndReturns() throws Exception
    {
        Game.startSaved(2, 0, 0);
        Game.toMenu();
        Game.press('5');
        Game.waitForLabel("<<  3  >>");
        Game.press('6');
        Game.waitForLabel("<<  1  >>");
        Game.press('4');
        Game.waitForLabel("<<  3  >>");
        Game.press(Game.RIGHT_SOFT);
        Game.waitForLabel("Continue");
        // '5' reopens level select at the last unlocked level, and '8' steps on from 3, wrapping
        // to 1.
        Game.press('5', '8');
        Game.waitForLabel("<<  1  >>");
        Game.press('2', '2');
        Game.waitForLabel("<<  2  >>");
        Game.press(Game.LEFT_SOFT);
        Game.waitForState(7);
        // Level 2 starts with the figure at cell (1,6) on a platform whose cyan shows in the cell
        // below.
        Game.waitForFigureAt(1, 6);
        assertEquals(0x00ffff, Game.colourAt(1, 7));
    }
}
