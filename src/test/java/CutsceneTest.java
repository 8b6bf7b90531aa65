import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Finishing level 30 plays a cutscene, then level select with level 31 unlocked. */
public class CutsceneTest
{

    @Test
    public void levelThirtyPlaysTheCutsceneThenLevelSelect() throws Exception
    {
        Game.playSaved(29);
        Game.cheat();
        // The cutscene must come before level select, which then opens on level 31. Index 0 of the
        // save holds 30.
        Game.waitForState(23);
        Game.waitForLabel("<<  31  >>");
        assertEquals(30, Game.saved()[0]);
    }
}
