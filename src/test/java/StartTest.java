/*
 * On a first start with no save, steps through the language choices, confirms one, and checks the
 * menu state and soft-key labels. It then paints the canvas into an image and counts white pixels
 * in the bottom bar to show that both labels are drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The first start asks the language, loads, then shows the main menu. */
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
        // Stepping back once from Italiano and confirming gives the menu in English.
        Game.press('4', Game.LEFT_SOFT);
        Game.waitForLabel("New game");
        assertEquals(3, Game.state());
        assertEquals("OK", Game.softLabel(Game.LEFT_SOFT));
        assertEquals("Exit", Game.softLabel(Game.RIGHT_SOFT));
        Image screen = Image.createImage(Game.canvas.getWidth(), Game.canvas.getHeight());
        Graphics g = screen.getGraphics();
        // The image is filled with the black that a new Graphics starts with, so only the drawn
        // label pixels come out white.
        g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
        Game.canvas.paint(g);
        int w = screen.getWidth();
        int h = BaseCanvas.softKeyHeight;
        int[] strip = new int[w * h];
        screen.getRGB(strip, 0, w, 0, screen.getHeight() - h, w, h);
        int left = 0;
        int right = 0;
        for(int i = 0; i < strip.length; i++)
            if((strip[i] & 0xffffff) == 0xffffff)
            {
                // Columns in the left third count for the left label and those beyond two thirds
                // for the right; with w at 240, that is x below 80 or above 160.
                if(i % w < w / 3)
                    left++;
                if(i % w > w * 2 / 3)
                    right++;
            }
        assertTrue("both soft key labels drawn in their strip", left > 0 && right > 0);
    }
}
