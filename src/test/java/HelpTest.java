/*
 * Opens Help from the menu and flips between its two pages. It leaves both ways: with the right
 * soft key from page 1 and with select from page 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Two help pages; left and right switch, select on page 2 or the right soft key return. */
public class HelpTest
{

    @Test
    public void helpPagesSwitchAndReturnToTheMenu() throws Exception
    {
        Game.start();
        Game.toMenu();
        Game.press('4', '4', '4', '5');
        Game.waitForState(50);
        assertEquals("Back", Game.softLabel(Game.RIGHT_SOFT));
        // Select on page 1 changes nothing, so the state is checked at once.
        Game.press('5');
        assertEquals(50, Game.state());
        Game.press('6');
        Game.waitForState(51);
        Game.press('4');
        Game.waitForState(50);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForLabel("New game");
        // From New game, two '6' presses wrap round to Help, select opens it and '6' turns to page
        // 2.
        Game.press('6', '6', '5', '6');
        Game.waitForState(51);
        Game.press('5');
        Game.waitForState(3);
        assertEquals("Exit", Game.softLabel(Game.RIGHT_SOFT));
    }
}
