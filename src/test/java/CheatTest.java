/*
 * Plays level 1, types the cheat and checks that level select then offers level 2 and the save
 * holds 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** # 5 6 * completes the current level. */
public class CheatTest
{

    @Test
    public void cheatCompletesTheLevel() throws Exception
    {
        Game.playNewGame();
        Game.cheat();
        Game.waitForState(11);
        Game.waitForLabel("<<  2  >>");
        assertEquals(1, Game.saved()[0]);
    }
}
