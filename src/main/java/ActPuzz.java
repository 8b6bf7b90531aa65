/*
 * Starts the game by keeping itself in the static instance field and showing the one PuzzleCanvas,
 * which is built only on the first startApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ActPuzz extends MIDlet
{

    public static ActPuzz instance;
    private PuzzleCanvas canvas;

    public ActPuzz()
    {
        instance = this;
    }

    public void startApp()
    {
        if(canvas == null)
            canvas = new PuzzleCanvas();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }
}
