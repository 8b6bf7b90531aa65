/*
 * Pauses play twice, first with the left soft key and then by showing another screen, and resumes
 * each time with the left soft key. State 99 is the pause and state 9 is play.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The left soft key pauses, its soft key resumes; hiding the game pauses it too. */
public class PauseTest
{

    @Test
    public void softKeyAndHidingPauseAndSoftKeyResumes() throws Exception
    {
        Game.playNewGame();
        // A pause only takes hold mid-step, so each pause first waits for a step half done.
        Game.waitForMidStep();
        Game.press(Game.LEFT_SOFT);
        Game.waitForLabel("Pause");
        assertEquals(99, Game.state());
        assertEquals("Resume", Game.softLabel(Game.LEFT_SOFT));
        // A move while paused is ignored: after resuming, one '6' still takes the figure from
        // (0,7) to (1,7).
        Game.press('6');
        Game.press(Game.LEFT_SOFT);
        Game.waitForState(9);
        Game.press('6');
        Game.waitForFigureAt(1, 7);
        Display display = Display.getDisplay(ActPuzz.instance);
        Game.waitForMidStep();
        // Showing a Form hides the canvas, which pauses it; the canvas is shown again before the
        // resume key.
        display.setCurrent(new Form("away"));
        Game.waitForState(99);
        display.setCurrent(Game.canvas);
        Game.press(Game.LEFT_SOFT);
        Game.waitForState(9);
        assertEquals("Pause", Game.softLabel(Game.LEFT_SOFT));
    }
}
