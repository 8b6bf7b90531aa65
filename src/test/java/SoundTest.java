/*
 * Toggles the sound entry twice, checking its label and the saved soundOff value each time. It
 * then starts a new game and waits for the first player to start.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** The sound entry toggles, its label follows, it is saved, and music starts with play. */
public class SoundTest
{

    @Test
    public void soundEntryTogglesAndMusicStartsWithPlay() throws Exception
    {
        Game.start();
        Game.toMenu();
        Game.press('4', '4');
        Game.waitForLabel("Sound: on");
        Game.press('5');
        Game.waitForLabel("Sound: off");
        // soundOff is the second saved value: 1 for off, 0 for on.
        assertEquals(1, Game.saved()[1]);
        Game.press('5');
        Game.waitForLabel("Sound: on");
        assertEquals(0, Game.saved()[1]);
        Game.press('6', '6', '5', '5');
        Game.waitForState(7);
        // The private players array is read by reflection, and its first element is taken as the
        // music.
        Player music = ((Player[])Game.field("players").get(Game.canvas))[0];
        Game.waitFor("the music started", () -> music.getState() == Player.STARTED);
    }
}
