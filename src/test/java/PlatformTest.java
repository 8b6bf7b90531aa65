import org.junit.Test;

/** Select on a platform moves it one cell its way, carrying the figure. */
public class PlatformTest
{

    @Test
    public void selectMovesThePlatformWithTheFigure() throws Exception
    {
        // Level 2 starts with the figure standing on a platform at 1,6.
        Game.playSaved(1);
        Game.waitForFigureAt(1, 6);
        Game.press('5');
        Game.waitForFigureAt(1, 5);
        // The platform moved up with the figure and now lies under it.
        Game.waitFor("the platform under it", () -> Game.colourAt(1, 6) == 0x00ffff);
        // Each select lifts the platform one cell more: rows 4, 3, 2.
        Game.press('5', '5', '5');
        Game.waitForFigureAt(1, 2);
        Game.press('6', '6', '6');
        Game.waitForState(11);
    }
}
