import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Finishing the last level shows the final screen, whose OK returns to the menu. */
public class FinalScreenTest
{

    @Test
    public void lastLevelShowsTheFinalScreenThenTheMenu() throws Exception
    {
        // A save of 39 lets Continue start level 40, which this test finishes as the last.
        Game.playSaved(39);
        Game.cheat();
        Game.waitForState(22);
        assertEquals("OK", Game.softLabel(Game.LEFT_SOFT));
        Game.press(Game.LEFT_SOFT);
        Game.waitForState(3);
        // The menu is back on its first entry, which reads Continue once a save exists.
        assertEquals("Continue", PuzzleCanvas.labelText);
    }
}
