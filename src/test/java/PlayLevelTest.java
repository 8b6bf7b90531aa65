import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Level 1 played to its door, past it without the key, up and down the ladder;
 * its end unlocks and saves level 2 and returns to level select.
 */
public class PlayLevelTest
{

    @Test
    public void levelOneIsPlayedToItsDoorAndUnlocksLevelTwo() throws Exception
    {
        Game.playNewGame();
        Game.press('6');
        Game.waitForFigureAt(1, 7);
        Game.press('6');
        Game.waitForFigureAt(2, 7);
        // Passing the door at 2,7 without the key does not finish the level.
        assertEquals(0, PuzzleCanvas.levelDoneFlag);
        // Up the ladder at column 3 to row 4, then right to 6,4.
        Game.press('6', '2', '2', '2');
        Game.waitForFigureAt(3, 4);
        Game.press('6', '6', '6');
        Game.waitForFigureAt(6, 4);
        // Back along row 4 and down the ladder to 3,7; two steps left then reach the door and end
        // the level.
        Game.press('4', '4', '4', '8', '8', '8');
        Game.waitForFigureAt(3, 7);
        Game.press('4', '4');
        Game.waitForState(11);
        Game.waitForLabel("<<  2  >>");
        // Finishing level 1 saves maxLevel 1, and level select offers level 2.
        assertEquals(1, Game.saved()[0]);
        assertEquals("Menu", Game.softLabel(Game.RIGHT_SOFT));
    }
}
