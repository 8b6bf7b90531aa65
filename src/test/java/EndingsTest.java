import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: finishing level 30 plays a cutscene, then level select with level 31 unlocked. */
public class EndingsTest
{

    @Test
    public void levelThirtyPlaysTheCutsceneThenLevelSelect() throws Exception
    {
        Game.startSaved(29, 0, 0);
        Game.toMenu();
        Game.press('5');
        Game.waitForLabel("<<  30  >>");
        Game.press(Game.LEFT_SOFT);
        Game.startPlay();
        Game.cheat();
        Game.waitForState(23);
        Game.waitForLabel("<<  31  >>");
        assertEquals(30, Game.saved()[0]);
    }
}
