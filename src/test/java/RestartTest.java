import org.junit.Test;

/** In play the right soft key restarts the level; on its start screen the left one leaves. */
public class RestartTest
{

    @Test
    public void softKeysRestartTheLevelAndReturnToLevelSelect() throws Exception
    {
        Game.playNewGame();
        Game.press('6', '6');
        Game.waitForFigureAt(2, 7);
        // In play the right soft key restarts the level at its start screen, with the figure back
        // at 0,7.
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(7);
        Game.waitForFigureAt(0, 7);
        // On the start screen the left soft key leaves for level select, on the level just left.
        Game.press(Game.LEFT_SOFT);
        Game.waitForLabel("<<  1  >>");
    }
}
