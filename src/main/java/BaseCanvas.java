/*
 * Gives full-screen canvases their own soft-key bar. addCommand and removeCommand keep at most one
 * command for each side instead of passing them to the platform. drawSoftKeys paints their labels
 * in a black strip along the bottom, and subclasses act on the chosen command in onCommand.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen canvas whose commands sit on its own two soft keys: the OK-type command on the
 * left, any other on the right.
 */
public abstract class BaseCanvas extends Canvas
{

    public static Font softKeyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The bar is the font height plus 4 pixels of padding, so a 12-pixel font gives a 16-pixel
     * bar.
     */
    public static int softKeyHeight = softKeyFont.getHeight() + 4;
    public Command leftSoftCommand;
    public Command rightSoftCommand;

    public BaseCanvas()
    {
        setFullScreenMode(true);
    }

    public void addCommand(Command cmd)
    {
        // A second OK command replaces the first on the left; every other type replaces whatever
        // sits on the right.
        if(cmd.getCommandType() == Command.OK)
            leftSoftCommand = cmd;
        else
            rightSoftCommand = cmd;
    }

    public void removeCommand(Command cmd)
    {
        // A side is cleared only when this very object sits there, so removing a command that was
        // already replaced keeps the newer one.
        if(cmd == leftSoftCommand)
            leftSoftCommand = null;
        if(cmd == rightSoftCommand)
            rightSoftCommand = null;
    }

    public void drawSoftKeys(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0);
        g.fillRect(0, h - softKeyHeight, w, softKeyHeight);
        g.setFont(softKeyFont);
        g.setColor(0xffffff);
        if(leftSoftCommand != null)
            g.drawString(leftSoftCommand.getLabel(), 2, h - 1, Graphics.LEFT | Graphics.BOTTOM);
        if(rightSoftCommand != null)
            g.drawString(rightSoftCommand.getLabel(), w - 2, h - 1, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public abstract void onCommand(Command cmd);
}
