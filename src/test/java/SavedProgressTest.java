/*
 * Starts from a save of level 3, sound off and locale 2, then checks the restored texts, the sound
 * label and level select. It then uses '*' so the next start asks for the language again, and
 * checks that level and sound survive the restart.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A later start restores level, sound and language; '*' at start asks the language again
 * and keeps level and sound.
 */
public class SavedProgressTest
{

    @Test
    public void laterStartRestoresTheSaveAndStarAsksTheLanguage() throws Exception
    {
        Game.startSaved(3, 1, 2);
        Game.waitForLabel("Continuar");
        assertEquals("Salir", Game.softLabel(Game.RIGHT_SOFT));
        Game.press('4');
        Game.waitForLabel("Sonido: no");
        Game.press('6', '5');
        Game.waitForLabel("<<  4  >>");
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(3);
        // '*' on the menu marks the language to be asked again, and the right soft key quits.
        Game.press('*', Game.RIGHT_SOFT);
        Game.waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(ActPuzz.instance) == null);
        // The restart reads the same file record store, so the save written before is found again.
        Game.run("file", "ActPuzz");
        Game.waitForLabel("<< ENGLISH >>");
        Game.press('5');
        Game.waitForState(3);
        int[] saved = Game.saved();
        assertEquals(3, saved[0]);
        assertEquals(1, saved[1]);
    }
}
