import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the first start asks the language, loads, then shows the main menu. */
public class StartTest
{

    @Test
    public void firstStartAsksTheLanguageThenShowsTheMenu() throws Exception
    {
        Game.start();
        Game.waitForLabel("<< ENGLISH >>");
        assertEquals("OK", Game.softLabel(Game.LEFT_SOFT));
        Game.press('4');
        Game.waitForLabel("<< DEUTSCH >>");
        Game.press('6', '6');
        Game.waitForLabel("<< ITALIANO >>");
        Game.press('4', Game.LEFT_SOFT);
        Game.waitForLabel("New game");
        assertEquals(3, Game.state());
        assertEquals("OK", Game.softLabel(Game.LEFT_SOFT));
        assertEquals("Exit", Game.softLabel(Game.RIGHT_SOFT));
    }
}
