import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A figure that falls onto a hazard is caught and the level starts again. */
public class HazardTest
{

    @Test
    public void fallingOntoAHazardRestartsTheLevel() throws Exception
    {
        Game.playNewGame();
        // Walks from the start along row 7, up the ladder to row 4, and right to 6,4.
        Game.press('6', '6', '6', '2', '2', '2', '6', '6', '6');
        Game.waitForFigureAt(6, 4);
        Game.press('6');
        // The cell under the figure turns 0xff8080 when it is caught.
        Game.waitFor("the figure caught", () -> Game.colourAt(7, 6) == 0xff8080);
        Game.waitForState(7);
        Game.waitForFigureAt(0, 7);
        // A caught figure does not count as finishing the level.
        assertEquals(0, PuzzleCanvas.levelDoneFlag);
    }
}
