/*
 * Starts a new game from the menu, skips its intro with select and checks level 1's start screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New game plays the intro, which select skips, then level 1. */
public class NewGameTest
{

    @Test
    public void newGamePlaysTheIntroThenLevelOne() throws Exception
    {
        Game.start();
        Game.toMenu();
        Game.press('5');
        // Any state from 14 to 18 counts as the intro running.
        Game.waitFor("the intro", () -> Game.state() > 13 && Game.state() < 19);
        Game.press('5');
        Game.waitForState(7);
        Game.waitForFigureAt(0, 7);
        assertEquals("Levels", Game.softLabel(Game.LEFT_SOFT));
    }
}
