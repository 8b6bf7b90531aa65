import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The menu's language entry cycles the five; texts and soft keys follow; it is saved. */
public class LanguageTest
{

    @Test
    public void languageEntryCyclesAndIsSaved() throws Exception
    {
        Game.start();
        Game.toMenu();
        // 6 from New game wraps to the language entry; select moves to the next language and saves
        // index 1.
        Game.press('6', '5');
        Game.waitForLabel("<< DEUTSCH >>");
        assertEquals("Beenden", Game.softLabel(Game.RIGHT_SOFT));
        assertEquals(1, Game.saved()[2]);
        // From Deutsch, three more reach Italiano and one more wraps to English: five in all.
        Game.press('5', '5', '5');
        Game.waitForLabel("<< ITALIANO >>");
        Game.press('5');
        Game.waitForLabel("<< ENGLISH >>");
        // Back to Deutsch, then one step to the first entry, now in German. The save holds 1
        // again.
        Game.press('5', '4');
        Game.waitForLabel("Neues Spiel");
        assertEquals(1, Game.saved()[2]);
    }
}
