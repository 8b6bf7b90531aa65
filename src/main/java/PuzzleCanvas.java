/*
 * Runs a single-screen tile puzzle on a MIDP canvas. A thread started in the constructor runs a
 * numbered state machine about fifteen times a second. Each tick it updates the parallel piece
 * arrays and the two 9×8 grids, renders into a 160×160 off-screen image, and repaints; paint
 * copies that image to the centre of the screen and then adds borders, text and soft keys. Key
 * presses become flags in keyStates, which the next tick reads and then clears. Progress is kept
 * in one record-store record, levels come from a packed resource, and two MIDI players play the
 * music.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run can serve as the game loop on its own thread. Fields written by
 * the key-handling threads (keyStates, state, okPressed) are also read by that loop, and none of
 * them is synchronized.
 */
public class PuzzleCanvas extends BaseCanvas implements Runnable
{

    /**
     * Copied into verticalOffset, which drawTile and drawSpriteIndex add to every y coordinate and
     * which drawBorders uses for the height of the top black strip.
     */
    public final int topMargin = 7;
    /**
     * Raises the 160×160 buffer above the vertical centre of the screen. On a 176-pixel-high
     * screen, offsetY = (176 - 160) / 2 - 8 = 0.
     */
    public final int bufferRaise = 8;
    public final byte keyOffsetA = 32;
    public final byte keyOffsetB = 18;
    public final byte boardPadding = 40;
    /**
     * The board is boardCols × boardRows cells, and both grids are indexed [col][row]. isFree uses
     * these two values as the board bounds, and the grid loops use them as their limits.
     */
    public final byte boardCols = 9;
    public final byte boardRows = 8;
    private int frameReady;
    private int screenWidth;
    private int screenHeight;
    private short pendingKey;
    /**
     * Number of valid entries in the four piece arrays, read from the level header. Every piece
     * loop stops at this count, and the arrays hold 32 entries.
     */
    private byte pieceCount;
    /**
     * Per-state tick counter. While a step animates it also serves as the pixel offset (0 to 12
     * units) added to drawn positions, so a piece slides across one 12-unit cell before movePieces
     * commits the move.
     */
    private int animTimer;
    /**
     * Index of the piece that responds to keys. findPlayer sets it to the first piece of type 12.
     */
    private byte activePiece;
    /**
     * Set to 1 by takeKey; checkGoal requires it to be 1. State 6 resets it to 0 whenever it loads
     * a level.
     */
    private byte hasKey;
    /**
     * Shared loop variable. States 24 and 25 also use it as the sprite's y coordinate: state 24
     * sets it to 66 and render moves it in state 25.
     */
    private int loopIndex;
    private int playerIndex;
    /**
     * While this is 0, state 7 asks for looping music once. stopMusic and state 11 clear it.
     */
    private int musicStarted;
    /**
     * Progress index of the image loader in state 1 (0 to 18). It is also reused as a grid loop
     * variable, and render sets it in state 22 to the frames since the text appeared, which
     * drawText then reads.
     */
    private int counter;
    /**
     * Current state of the machine. The game thread sets it, and so do onCommand and pauseGame on
     * the key-handling thread.
     */
    private int state;
    /**
     * State saved by pauseGame. That method only proceeds in state 9, so this holds 9; resume
     * restores it through states 98 and 97.
     */
    private int savedState;
    /**
     * Zero-based level index. Level select shows level + 1.
     */
    private int level;
    /**
     * Highest level the player can pick in level select. It is persisted by saveProgress.
     */
    private int maxLevel;
    /**
     * The state logic raises this request flag and the flag below. The loop clears both at the
     * start of each tick and acts on them after the switch, so music starts only after the state
     * logic has run.
     */
    private int playStartFlag;
    private int playEndFlag;
    private int scratchA;
    private int scratchB;
    private int scratchC;
    private int scratchD;
    private int scratchE;
    /**
     * Eighteen tiles loaded from /0.png to /17.png, and drawTile draws them. Indices 12 and 17 are
     * loaded in the constructor because state 96 draws them before state 1 loads the rest.
     */
    private Image tileImages[];
    /**
     * Input flags. Slots 0 to 3 are set by keys 4, 6, 2, 8 or by LEFT, RIGHT, UP, DOWN. Slot 6 is
     * set by key 5 or FIRE, slot 7 by any key, and slot 4 (with slot 7) by the menu, levels, retry
     * and restart commands.
     */
    private int keyStates[];
    /**
     * Row, column, state and type of each piece, kept in the same index across these four arrays.
     * loadLevel fills them from 4-bit fields, so each starts between 0 and 15.
     */
    private byte pieceRows[];
    private byte pieceCols[];
    private byte pieceStates[];
    private byte pieceTypes[];
    /**
     * Static background of each cell. loadLevel fills it from pieces of type below 5 or type 13;
     * the cutscenes instead fill row 6 with 1. The draw methods use the value as a tile index,
     * except for 2, 3 and 13.
     */
    private byte boardCells[][];
    /**
     * Redraw marks for each cell. A 0 means skip the cell. A 1 means draw it once, after which
     * drawFullBoard or drawDirtyCells resets it to 0. A 2, set by loadLevel for types 2 and 3, is
     * never cleared, so those animated cells are redrawn every frame.
     */
    private byte dirtyCells[][];
    private int paused;
    /**
     * Sprite images read from /sprites.bin by loadSprites and drawn by index through
     * drawSpriteIndex.
     */
    public static Image sprites[] = new Image[30];

    /**
     * Counts loop ticks. Every 30th tick runs the garbage collector.
     */
    public static int tickCount = 0;
    /**
     * Set while the canvas is hidden. While it is true, playMusic does nothing.
     */
    public boolean hidden = false;
    /**
     * Lets playMusic(0) restart player 0 after showNotify even when that player still reports
     * STARTED. playMusic clears it again.
     */
    public boolean justShown = false;

    /**
     * Fixed at 160 by the constructor. Drawing code works in a 120-unit space that drawTile scales
     * by bufferWidth / 120, so 120 units cover the 160 pixels.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * Screen position of the buffer's top-left corner, used by paint, drawText and drawBorders. On
     * a 176×208 screen these are (8, 16).
     */
    public static int offsetX;
    public static int offsetY;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    /**
     * Time of the last executed tick. run skips iterations until 66 ms have passed since this
     * time.
     */
    public static long lastTickTime;
    public static int lastKeyCode;
    public static Font font;
    /**
     * 0 means music may play and 1 means it is muted. The menu toggles it and saveProgress
     * persists it.
     */
    public static int soundOff;
    /**
     * Makes state 11 request the end music only on its first tick.
     */
    public static int levelDoneFlag;
    /**
     * Main menu entry from 0 to 4, wrapping at both ends. drawText picks the label to show from
     * this value.
     */
    public static int menuSelection;
    /**
     * Set to 1 by the exit command. The loop checks it at the top of each iteration and then calls
     * exit.
     */
    public static int quitFlag;
    public static String labelText;


    /**
     * Sizes the buffer and grids and loads two images before starting the game thread. run relies
     * on every field assigned here, so the thread start has to stay last.
     */
    public PuzzleCanvas()
    {
        pendingKey = -1;
        // Twelve x coordinates that render steps through in state 22, using counter % 12.
        frameTable = (new int[] {
            72, 68, 66, 65, 66, 68, 72, 76, 78, 79, 
            78, 76
        });
        players = new Player[2];
        unusedFlagA = false;
        unusedCounterA = 0;
        lastKeyAction = -1;
        keyBusy = false;
        verticalOffset = topMargin;
        screenWidth = getWidth();
        screenHeight = getHeight();
        bufferWidth = 160;
        bufferHeight = 160;
        // Centres the 160-pixel buffer: a 176-pixel-wide screen gives (176 - 160) / 2 = 8.
        offsetX = (screenWidth - bufferWidth) / 2;
        offsetY = ((screenHeight - bufferHeight) / 2) - bufferRaise;
        keyStates = new int[8];
        boardCells = new byte[boardCols][boardRows];
        dirtyCells = new byte[boardCols][boardRows];
        pieceRows = new byte[32];
        pieceCols = new byte[32];
        pieceStates = new byte[32];
        pieceTypes = new byte[32];
        frameReady = 0;
        tileImages = new Image[18];
        counter = 0;
        level = 0;
        maxLevel = 0;
        try
        {
            // Loaded early so that state 96, the language screen, can draw these two tiles while
            // state 1 has not yet loaded the others.
            tileImages[12] = Image.createImage("/12.png");
            tileImages[17] = Image.createImage("/17.png");
        }
        catch(Exception ex) { }
        (new Thread(this)).start();
    }

    /**
     * Builds a resource name from the locale code. Index 2, for example, gives "text~es.txt". If
     * that bundle fails, it falls back to the first locale's bundle, and exit is called if that
     * fails too.
     */
    public void loadText(int locale)
    {
        try
        {
            text = new TextBundle((new StringBuffer("text~")).append(localeCodes[locale]).append(".txt").toString());
        }
        catch(Exception ex)
        {
            try
            {
                text = new TextBundle((new StringBuffer("text~")).append(localeCodes[0]).append(".txt").toString());
            }
            catch(Exception ex2)
            {
                exit();
            }
        }
    }

    /**
     * Creates each command from the current text bundle, so it must run after loadText. Callers
     * that change locale remove the old exit and OK commands first and add the new ones
     * afterwards, so the screen does not keep stale labels.
     */
    public void buildCommands()
    {
        menuCommand = new Command(text.get("t.0"), Command.BACK, 0);
        restartCommand = new Command(text.get("t.1"), Command.OK, 0);
        retryCommand = new Command(text.get("t.2"), Command.BACK, 0);
        levelsCommand = new Command(text.get("t.3"), Command.OK, 0);
        exitCommand = new Command(text.get("t.4"), Command.BACK, 0);
        pauseCommand = new Command(text.get("t.5"), Command.OK, 0);
        resumeCommand = new Command(text.get("t.6"), Command.OK, 0);
        backCommand = new Command(text.get("t.7"), Command.BACK, 0);
        okCommand = new Command("OK", Command.OK, 0);
    }

    /**
     * Game loop. It sets up the buffer and sprites, chooses the start path, and then repeats tick,
     * render, repaint until quitFlag is 1.
     */
    public void run()
    {
        quitFlag = 0;
        // State 95 only paints the whole screen black, so the first render below draws nothing
        // else before the sprites are loaded.
        state = 95;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
        bufferGraphics.setFont(font);
        render(bufferGraphics);
        loadSprites();
        Thread.yield();
        // If a saved record exists and '*' was not pressed, the saved locale is used and the game
        // goes straight to loading (state 0). Otherwise the locale comes from the platform and the
        // language screen (state 96) is shown.
        if(!hasNoSave() && !askLocale)
        {
            loadProgress();
            loadText(localeIndex);
            state = 0;
            buildCommands();
        } else
        {
            loadProgress();
            String systemLocale = System.getProperty("microedition.locale");
            if(systemLocale != null)
            {
                // Stops at the first code that prefixes the platform locale, so "fr-FR" stops at
                // index 3. With no match the index ends at localeCodes.length, which the next line
                // turns into 0.
                for(localeIndex = 0; localeIndex < localeCodes.length && !systemLocale.startsWith(localeCodes[localeIndex]); localeIndex++);
                if(localeIndex >= localeCodes.length)
                    localeIndex = 0;
            } else
            {
                localeIndex = 0;
            }
            loadText(localeIndex);
            // Saving at once creates the record, so hasNoSave is false on the next start unless
            // '*' is pressed again.
            saveProgress();
            state = 96;
            buildCommands();
            addCommand(okCommand);
        }
        do
        {
            if(quitFlag == 1)
                break;
            try
            {
                Thread.sleep(10L);
            }
            catch(Exception ex) { }
            // The loop polls every 10 ms but runs logic only when at least 66 ms have passed,
            // which gives about 15 ticks per second.
            if(System.currentTimeMillis() - lastTickTime < 66L)
                continue;
            lastTickTime = System.currentTimeMillis();
            // In the intro states 14 to 18, pressing select skips the cutscene and loads the level
            // through state 6.
            if(state > 13 && state < 19 && keyStates[6] == 1)
            {
                state = 6;
                clearKeys();
            }
            playStartFlag = 0;
            playEndFlag = 0;
            scratchA = 0;
            scratchB = 0;
            scratchC = 0;
            scratchD = 0;
            scratchE = 0;
            // One tick of the game state machine
            switch(state)
            {
            // Draws the empty loading bar: 72×12 pixels at x = (160 - 72) / 2 = 44 and y = 70 ×
            // 160 / 120 = 93 in the buffer.
            case 0: // '\0'
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.drawRect((bufferWidth - 72) / 2, (70 * bufferHeight) / 120, 72, 12);
                state = 1;
                break;

            // Loads one tile per tick and widens the bar by 4 pixels, so 18 tiles × 4 = 72 fills
            // the frame. After the last tile it loads the music and moves to the menu setup.
            case 1: // '\001'
                if(counter >= 18)
                {
                    loadMusic();
                    System.gc();
                    state = 2;
                    clearKeys();
                    break;
                }
                try
                {
                    // Skips tiles 12 and 17, which the constructor already loaded.
                    if(tileImages[counter] == null)
                        tileImages[counter] = Image.createImage((new StringBuffer("/")).append(counter).append(".png").toString());
                    bufferGraphics.setColor(0xffffff);
                    bufferGraphics.fillRect((bufferWidth - 72) / 2 + 4 * counter, (70 * bufferHeight) / 120, 4, 12);
                }
                catch(Exception ex)
                {
                    // A tile that fails to load is replaced by tile 0, so drawTile is never given
                    // a null for that index.
                    tileImages[counter] = tileImages[0];
                }
                counter++;
                break;

            // Resets the command set for the main menu. It preselects entry 1 when some progress
            // exists (maxLevel above 0), otherwise entry 0.
            case 2: // '\002'
                removeCommand(restartCommand);
                removeCommand(retryCommand);
                removeCommand(pauseCommand);
                removeCommand(menuCommand);
                removeCommand(levelsCommand);
                addCommand(exitCommand);
                addCommand(okCommand);
                setSoftCommand(null);
                state = 3;
                if(maxLevel != 0)
                    menuSelection = 1;
                else
                    menuSelection = 0;
                clearKeys();
                break;

            // Slot 1 (key 6 or RIGHT) steps the selection down and slot 0 (key 4 or LEFT) steps it
            // up, wrapping within 0 to 4. Each move consumes the keys and ends the tick.
            case 3: // '\003'
                if(keyStates[1] != 0)
                {
                    menuSelection--;
                    if(menuSelection < 0)
                        menuSelection = 4;
                    clearKeys();
                    break;
                }
                if(keyStates[0] != 0)
                {
                    menuSelection++;
                    if(menuSelection > 4)
                        menuSelection = 0;
                    clearKeys();
                    break;
                }
                // On confirm: entry 3 opens the info pages, 2 toggles sound, 1 opens level select
                // at maxLevel, 4 cycles the locale and reloads text and commands, and entry 0
                // falls through to start level 0 with the intro.
                if(keyStates[6] != 0 || okPressed)
                {
                    okPressed = false;
                    clearKeys();
                    if(menuSelection == 3)
                    {
                        state = 50;
                        removeCommand(exitCommand);
                        removeCommand(okCommand);
                        addCommand(backCommand);
                        break;
                    }
                    if(menuSelection == 2)
                    {
                        // soundOff toggles between 0 and 1.
                        soundOff--;
                        if(soundOff < 0)
                            soundOff = 1;
                        saveProgress();
                        break;
                    }
                    if(menuSelection == 1)
                    {
                        // Clearing musicStarted lets state 7 request the music again once a level
                        // is shown.
                        musicStarted = 0;
                        level = maxLevel;
                        state = 4;
                        break;
                    }
                    if(menuSelection == 4)
                    {
                        localeIndex++;
                        if(localeIndex > localeCodes.length - 1)
                            localeIndex = 0;
                        removeCommand(exitCommand);
                        removeCommand(okCommand);
                        saveProgress();
                        loadText(localeIndex);
                        buildCommands();
                        addCommand(exitCommand);
                        addCommand(okCommand);
                        break;
                    }
                    // Only entry 0 reaches here. It starts a new game at level 0 through the intro
                    // cutscene in state 13.
                    removeCommand(exitCommand);
                    removeCommand(okCommand);
                    level = 0;
                    state = 13;
                }
                clearKeys();
                break;

            // Puts up the level select commands and falls through, so state 5 runs in the same
            // tick.
            case 4: // '\004'
                removeCommand(restartCommand);
                removeCommand(retryCommand);
                removeCommand(pauseCommand);
                removeCommand(menuCommand);
                removeCommand(levelsCommand);
                removeCommand(exitCommand);
                removeCommand(okCommand);
                addCommand(menuCommand);
                addCommand(okCommand);
                stopMusic();
                state = 5;
                // fall through

            case 5: // '\005'
                // Left or up lowers the level, and right or down raises it, wrapping between 0 and
                // maxLevel. With maxLevel 5, lowering from 0 gives 5.
                if(keyStates[0] == 1 || keyStates[2] == 1)
                {
                    level--;
                    if(level < 0)
                        level = maxLevel;
                }
                if(keyStates[1] == 1 || keyStates[3] == 1)
                {
                    level++;
                    if(level > maxLevel)
                        level = 0;
                }
                if(okPressed || keyStates[6] != 0)
                {
                    okPressed = false;
                    removeCommand(okCommand);
                    removeCommand(menuCommand);
                    // Level 0 is preceded by the intro cutscene. Any other level is loaded
                    // directly.
                    if(level == 0)
                        state = 13;
                    else
                        state = 6;
                }
                // Slot 4 comes from one of the commands and returns to the main menu.
                if(keyStates[4] == 1)
                    state = 2;
                clearKeys();
                break;

            // Loads the level, finds the piece to control, and clears hasKey and animTimer. The
            // board is then shown in state 7 until a key is pressed.
            case 6: // '\006'
                removeCommand(restartCommand);
                removeCommand(retryCommand);
                removeCommand(pauseCommand);
                removeCommand(exitCommand);
                removeCommand(okCommand);
                removeCommand(menuCommand);
                removeCommand(levelsCommand);
                addCommand(levelsCommand);
                loadLevel(level);
                activePiece = findPlayer();
                hasKey = 0;
                animTimer = 0;
                clearKeys();
                stopMusic();
                state = 7;
                break;

            // Waits on the full board. Any key (slot 7) starts play through state 8, and a command
            // (slot 4) goes back to level select. Music is requested only once per entry, through
            // musicStarted.
            case 7: // '\007'
                if(keyStates[7] == 1)
                    state = 8;
                if(keyStates[4] == 1)
                    state = 4;
                if(musicStarted == 0)
                {
                    playStartFlag = 1;
                    musicStarted = 1;
                }
                clearKeys();
                break;

            // Replaces the commands with pause and retry for play, then waits in state 10 for the
            // first decision.
            case 8: // '\b'
                removeCommand(restartCommand);
                removeCommand(retryCommand);
                removeCommand(pauseCommand);
                removeCommand(exitCommand);
                removeCommand(okCommand);
                removeCommand(menuCommand);
                removeCommand(levelsCommand);
                addCommand(pauseCommand);
                addCommand(retryCommand);
                state = 10;
                break;

            // Animates one step. animTimer rises by 2 per tick, so the 12-unit slide takes 6
            // ticks. handleKey sets it to 12 on a key press, which finishes the step on the next
            // tick.
            case 9: // '\t'
                if(keyStates[4] == 1)
                {
                    state = 6;
                    break;
                }
                animTimer += 2;
                markCells();
                if(animTimer < 12)
                    break;
                state = 10;
                // Commits the one-cell move for every piece, then falls through so that the next
                // step is decided in the same tick.
                movePieces();
                // fall through

            case 10: // '\n'
                // Decides the next step. Moves are first reset to idle, then the checks below run
                // in order and each can end the tick. Most paths send the machine back to state 9
                // to animate.
                animTimer = 0;
                resetMoves();
                // Landing on a type 11 piece plays the pickup animation (state 10 of the piece)
                // through one round of state 9 before any movement continues.
                if(takeKey())
                {
                    state = 9;
                    clearKeys();
                    break;
                }
                // checkFooting puts the active piece in state 9 when a type 2 or 3 piece lies
                // beneath it. After one animation round that state reaches this check and the
                // level reloads.
                if(pieceStates[activePiece] == 9)
                {
                    state = 6;
                    clearKeys();
                    break;
                }
                // A retry or similar command during play reloads the current level.
                if(keyStates[4] == 1)
                {
                    state = 6;
                    clearKeys();
                    break;
                }
                // pushPiece must run before updateMoves so a platform just started is checked
                // against the board before moving.
                pushPiece();
                updateMoves();
                // checkFooting returns true only when the piece stands or rides on something. Keys
                // are read for a new direction only in that case, so a falling piece ignores
                // input.
                if(checkFooting())
                    chooseDirection();
                // The goal test runs after the movement has been chosen. On success, state 11
                // plays the completion animation for 48 ticks.
                if(checkGoal())
                {
                    animTimer = 0;
                    state = 11;
                    stopMusic();
                    levelDoneFlag = 0;
                    clearKeys();
                } else
                {
                    state = 9;
                    clearKeys();
                }
                break;

            // Increments animTimer by 1 per tick, so the active piece's six-frame loop repeats 8
            // times before the level is counted as done.
            case 11: // '\013'
                if(levelDoneFlag == 0)
                {
                    levelDoneFlag = 1;
                    playEndFlag = 1;
                    musicStarted = 0;
                }
                animTimer++;
                markCells();
                if(animTimer < 48)
                    break;
                clearKeys();
                // Level 39 goes to the ending without saving. Otherwise the level advances,
                // maxLevel is raised and the progress saved, and finishing level 29 (level now 30)
                // also goes to the ending. State 21 later tells the two endings apart by level.
                if(level == 39)
                {
                    state = 19;
                    break;
                }
                if(level < 39)
                    level++;
                if(level > maxLevel)
                    maxLevel = level;
                saveProgress();
                if(level == 30)
                    state = 19;
                else
                    state = 4;
                break;

            case 12: // '\f'
                if(keyStates[4] == 1)
                    state = 4;
                break;

            // Intro cutscene, which runs through states 13 to 18 and then loads level 0 in state
            // 6.
            case 13: // '\r'
                // The intro board is cleared and row 6 of every column set to type 1,
                // forming a floor line for the cutscene.
                for(loopIndex = 0; loopIndex < boardRows; loopIndex++)
                {
                    for(counter = 0; counter < boardCols; counter++)
                        boardCells[counter][loopIndex] = 0;

                }

                for(counter = 0; counter < boardCols; counter++)
                    boardCells[counter][6] = 1;

                animTimer = 0;
                state = 14;
                // fall through

            case 14: // '\016'
                // Idles for 18 ticks. On the 19th it resets the timer and falls through into state
                // 15 in the same tick.
                animTimer++;
                if(animTimer <= 18)
                    break;
                animTimer = 0;
                state = 15;
                // fall through

            case 15: // '\017'
                animTimer++;
                // Marks the cells under the diagonal path that render draws tile 2 or 3 along in
                // state 15, at x = 90 - 4t and y = 18 + 4t units. drawDirtyCells then erases its
                // trail. At t = 0 that is column 7, row 1.
                dirtyCells[7][1] = 1;
                dirtyCells[7][2] = 1;
                dirtyCells[6][1] = 1;
                dirtyCells[6][2] = 1;
                dirtyCells[6][3] = 1;
                dirtyCells[5][2] = 1;
                dirtyCells[5][3] = 1;
                dirtyCells[5][4] = 1;
                dirtyCells[4][3] = 1;
                dirtyCells[4][4] = 1;
                // Lasts 10 ticks, which moves the tile 40 units down and left.
                if(animTimer <= 9)
                    break;
                animTimer = 0;
                state = 16;
                // fall through

            case 16: // '\020'
                // Marks rows 4 and 5 of columns 1 to 3, where the sprite jumps left in state 16.
                // The state lasts until animTimer reaches 6.
                for(int i = 1; i < 4; i++)
                {
                    dirtyCells[i][4] = 1;
                    dirtyCells[i][5] = 1;
                }

                if(animTimer < 6)
                {
                    animTimer++;
                    break;
                }
                animTimer = 0;
                state = 17;
                // fall through

            case 17: // '\021'
                // Marks row 5 and column 4 from row 0 to 5, while render lifts tiles 16 and 2
                // upward by 4 units per tick and the sprite walks right.
                animTimer++;
                dirtyCells[1][5] = 1;
                dirtyCells[2][5] = 1;
                dirtyCells[3][5] = 1;
                dirtyCells[4][5] = 1;
                for(int i = 0; i < 6; i++)
                    dirtyCells[4][i] = 1;

                if(animTimer <= 15)
                    break;
                animTimer = 0;
                state = 18;
                // fall through

            case 18: // '\022'
                // Holds the last frame for 10 ticks, then loads the level.
                animTimer++;
                if(animTimer > 9)
                {
                    animTimer = 0;
                    state = 6;
                    clearKeys();
                }
                break;

            // Ending cutscene. The music stops, the board is cleared to a floor on row 6, and
            // every game command is removed.
            case 19: // '\023'
                stopMusic();
                for(loopIndex = 0; loopIndex < boardRows; loopIndex++)
                {
                    for(counter = 0; counter < boardCols; counter++)
                        boardCells[counter][loopIndex] = 0;

                }

                for(counter = 0; counter < boardCols; counter++)
                    boardCells[counter][6] = 1;

                animTimer = 0;
                state = 20;
                removeCommand(restartCommand);
                removeCommand(retryCommand);
                removeCommand(pauseCommand);
                removeCommand(exitCommand);
                removeCommand(okCommand);
                removeCommand(menuCommand);
                removeCommand(levelsCommand);
                // fall through

            case 20: // '\024'
                // Marks row 5 of columns 2 to 5 as the sprite walks right from x = 30 units, 2
                // units per tick.
                animTimer++;
                for(counter = 2; counter < 6; counter++)
                    dirtyCells[counter][5] = 1;

                if(animTimer <= 18)
                    break;
                animTimer = 0;
                state = 21;
                // fall through

            case 21: // '\025'
                // After 7 ticks, level 30 (reached by finishing level 29) goes to the ending in
                // states 23 to 27. Any other level goes to state 22, which waits for OK.
                animTimer++;
                if(animTimer > 6)
                {
                    animTimer = 0;
                    if(level == 30)
                    {
                        state = 23;
                    } else
                    {
                        removeCommand(restartCommand);
                        removeCommand(retryCommand);
                        removeCommand(pauseCommand);
                        removeCommand(exitCommand);
                        removeCommand(menuCommand);
                        removeCommand(levelsCommand);
                        addCommand(okCommand);
                        okPressed = false;
                        state = 22;
                    }
                }
                break;

            // Sets level and maxLevel to 39 on every tick, but nothing is saved here. The state
            // returns to the menu on any key, on OK, or after 30000 ticks, which is about 33
            // minutes at 66 ms per tick.
            case 22: // '\026'
                level = 39;
                maxLevel = 39;
                for(int i = 1; i < 5; i++)
                {
                    dirtyCells[5][i] = 1;
                    dirtyCells[6][i] = 1;
                }

                animTimer++;
                if(keyStates[7] == 1 || okPressed)
                {
                    okPressed = false;
                    state = 2;
                }
                if(animTimer > 30000)
                {
                    state = 2;
                    animTimer = 0;
                }
                break;

            // Marks the cell where render blinks tile 2 on even ticks, for 19 ticks.
            case 23: // '\027'
                animTimer++;
                dirtyCells[6][1] = 1;
                if(animTimer > 18)
                {
                    animTimer = 0;
                    state = 24;
                }
                break;

            // Marks column 6, rows 1 to 4, as tile 2 drops 3 units per tick. On leaving, it seeds
            // loopIndex with 66 as the sprite's starting y for state 25.
            case 24: // '\030'
                animTimer++;
                for(loopIndex = 1; loopIndex < 5; loopIndex++)
                    dirtyCells[6][loopIndex] = 1;

                if(animTimer > 12)
                {
                    animTimer = 0;
                    loopIndex = 66;
                    state = 25;
                }
                break;

            // Marks rows 3 to 5 of columns 2 to 8, while render moves the sprite left and tiles 16
            // and 2 right by 3 units per tick for 13 ticks.
            case 25: // '\031'
                animTimer++;
                for(counter = 2; counter < boardCols; counter++)
                {
                    dirtyCells[counter][3] = 1;
                    dirtyCells[counter][4] = 1;
                    dirtyCells[counter][5] = 1;
                }

                if(animTimer > 12)
                {
                    animTimer = 0;
                    state = 26;
                }
                break;

            // Passes straight into state 27 in the same tick.
            case 26: // '\032'
                state = 27;
                // fall through

            case 27: // '\033'
                // The sprite walks to x = 66 over 12 ticks and then holds. After 25 ticks the game
                // opens level select.
                animTimer++;
                for(counter = 3; counter < 6; counter++)
                    dirtyCells[counter][5] = 1;

                if(animTimer > 24)
                {
                    animTimer = 0;
                    state = 4;
                }
                break;

            // First info page. Left or right flips to the second page, and select only consumes
            // the press. The back command returns to the menu through onCommand.
            case 50: // '2'
                if(keyStates[6] != 0)
                    clearKeys();
                if(keyStates[1] == 0 && keyStates[0] == 0)
                    break;
                clearKeys();
                state = 51;
                break;

            // Second info page. Select returns to the main menu, and left or right flips back to
            // the first page.
            case 51: // '3'
                if(keyStates[6] != 0)
                {
                    clearKeys();
                    state = 2;
                }
                if(keyStates[1] == 0 && keyStates[0] == 0)
                    break;
                clearKeys();
                state = 50;
                break;

            // Language screen. Right steps the index down and left steps it up, wrapping over
            // localeCodes. Confirming saves the choice, loads the text, builds the commands and
            // starts loading.
            case 96: // '`'
                if(keyStates[1] != 0)
                {
                    localeIndex--;
                    if(localeIndex < 0)
                        localeIndex = localeCodes.length - 1;
                } else
                if(keyStates[0] != 0)
                {
                    localeIndex++;
                    if(localeIndex > localeCodes.length - 1)
                        localeIndex = 0;
                } else
                if(okPressed || keyStates[6] != 0)
                {
                    okPressed = false;
                    saveProgress();
                    loadText(localeIndex);
                    removeCommand(okCommand);
                    buildCommands();
                    state = 0;
                }
                clearKeys();
                break;

            // Two-tick resume path: 98 goes to 97 and then to the saved state. render draws the
            // full board in both states, which replaces the pause label.
            case 97: // 'a'
                state = savedState;
                break;

            case 98: // 'b'
                state = 97;
                break;
            }
            // Once keyPressed has matched the whole cheat sequence, the current state is replaced
            // by the completion state on the next tick, whatever the state was.
            if(cheatActivated)
            {
                animTimer = 0;
                state = 11;
                stopMusic();
                levelDoneFlag = 0;
                clearKeys();
                resetCheat();
            }
            // On every 30th tick, including the first, the loop collects garbage and sleeps
            // another 10 ms.
            if(tickCount++ % 30 == 0)
            {
                System.gc();
                try
                {
                    Thread.sleep(10L);
                }
                catch(Exception ex) { }
            }
            // Starting music here, after the state logic, keeps stopMusic's 400 ms sleep out of
            // the state code itself. The sleep still delays this tick's frame.
            if(playStartFlag == 1)
            {
                playMusic(0);
                playStartFlag = 0;
            }
            if(playEndFlag == 1)
            {
                playMusic(1);
                playEndFlag = 0;
            }
            // flush calls serviceRepaints, which waits for paint to copy this frame before the
            // next tick draws into the same buffer.
            render(bufferGraphics);
            frameReady = 1;
            flush();
        } while(true);
        exit();
    }

    /**
     * Drops the sprite references and runs the garbage collector, then tells the MIDlet held in
     * ActPuzz.instance that it is destroyed.
     */
    public void exit()
    {
        if(sprites != null)
        {
            for(int i = 0; i < sprites.length; i++)
                sprites[i] = null;

        }
        System.gc();
        ActPuzz.instance.notifyDestroyed();
    }

    /**
     * States call this after acting on input, so each press is acted on at most once. It also
     * drops any other key pressed during the same tick.
     */
    private void clearKeys()
    {
        for(int i = 0; i < 8; i++)
            keyStates[i] = 0;

    }

    public void resetCheat()
    {
        cheatActivated = false;
        cheatIndex = 0;
    }

    /**
     * Runs on the UI thread. Each key either advances the cheat index, when it matches the next
     * code in the sequence, or resets the index to 0. Key handling then goes to a new thread.
     */
    public void keyPressed(final int k)
    {
        // Pressing '*' at startup makes run take the locale-selection path.
        if(k == KEY_STAR)
            askLocale = true;
        if(!cheatActivated && k == cheatSequence[cheatIndex])
        {
            cheatIndex++;
            if(cheatIndex == cheatSequence.length)
                cheatActivated = true;
        } else
        {
            cheatIndex = 0;
        }
        // While an earlier key is being handled, or within its 250 ms hold-off, further presses
        // are dropped. This allows at most one key action every quarter second.
        if(keyBusy)
        {
            return;
        } else
        {
            keyBusy = true;
            (new Thread() {

                public void run()
                {
                    // -6 and -7 are the left and right soft keys
                    if(k == -6)
                        onCommand(leftSoftCommand);
                    else
                    if(k == -7)
                        onCommand(rightSoftCommand);
                    else
                        handleKey(k);
                    try
                    {
                        Thread.sleep(250L);
                    }
                    catch(Exception ex) { }
                    // Released only after the sleep, so the hold-off covers the handling time plus
                    // 250 ms.
                    keyBusy = false;
                }
            }).start();
            return;
        }
    }

    /**
     * Turns a key code into keyStates flags. Number keys return at once. Any other code is passed
     * through getGameAction, so the same slots can be reached from a joystick.
     */
    public void handleKey(int action)
    {
        lastKeyCode = action;
        // Slot 7 is set for every key, including keys that map to no game action. States 7 and 22
        // use it as "any key".
        keyStates[7] = 1;
        // Pressing a key mid-step lets state 9 see animTimer reach 12 on its next tick and commit
        // the move at once.
        if(state == 9)
            animTimer = 12;
        int gameAction = 0;
        switch(action)
        {
        default:
            try
            {
                // getGameAction can throw for codes it does not know. In that case gameAction
                // stays 0 and no direction slot is set.
                gameAction = getGameAction(action);
            }
            catch(Exception ex) { }
            break;

        case KEY_NUM4:
            keyStates[0] = 1;
            return;

        case KEY_NUM6:
            keyStates[1] = 1;
            return;

        case KEY_NUM2:
            keyStates[2] = 1;
            return;

        case KEY_NUM8:
            keyStates[3] = 1;
            return;

        case KEY_NUM5:
            keyStates[6] = 1;
            return;
        }
        // Game actions map to the same key slots as the number keys.
        switch(gameAction)
        {
        case UP:
            keyStates[2] = 1;
            break;

        case LEFT:
            keyStates[0] = 1;
            break;

        case RIGHT:
            keyStates[1] = 1;
            break;

        case DOWN:
            keyStates[3] = 1;
            break;

        case FIRE:
            keyStates[6] = 1;
            break;
        }
    }

    /**
     * Returns pieces in states 2 to 5 or 13 to the idle state 6, so a platform push or a climb
     * down lasts one cell unless it is chosen again. Pieces in states 7, 8, 9, 10, 11 and 12 keep
     * their state.
     */
    public void resetMoves()
    {
        for(int i = 0; i < pieceCount; i++)
        {
            if(pieceStates[i] > 1 && pieceStates[i] < 6)
                pieceStates[i] = 6;
            if(pieceStates[i] == 13)
                pieceStates[i] = 6;
        }

    }

    /**
     * startPlatform only reacts to a piece of type above 4 directly below the active piece.
     * Pressing select with anything else there changes nothing.
     */
    public void pushPiece()
    {
        // Select pushes on the cell below the active piece, starting a platform there.
        if(keyStates[6] == 1)
            startPlatform(pieceCols[activePiece], (byte)(pieceRows[activePiece] + 1));
    }

    /**
     * Cancels each move whose next cell is off the board or holds a piece reported by cellType, by
     * setting the piece back to 6. States 5, 3 and 8, 4, and 2 and 7 move down, right, up and left
     * respectively, matching movePieces.
     */
    public void updateMoves()
    {
        for(int i = 0; i < pieceCount; i++)
            switch(pieceStates[i])
            {
            case 5: // '\005'
                if(pieceRows[i] == 7)
                    pieceStates[i] = 6;
                else
                if(cellType(pieceCols[i], (byte)(pieceRows[i] + 1)) != 0)
                    pieceStates[i] = 6;
                break;

            case 3: // '\003'
            case 8: // '\b'
                if(pieceCols[i] == 8)
                    pieceStates[i] = 6;
                else
                if(cellType((byte)(pieceCols[i] + 1), pieceRows[i]) != 0)
                    pieceStates[i] = 6;
                break;

            case 4: // '\004'
                // Moving up needs room for two cells. A piece on row 0 or 1 stops. Otherwise the
                // cell above must be empty or type 12, and the cell two above must be empty or of
                // type 4, 11 or 13.
                if(pieceRows[i] < 2)
                    pieceStates[i] = 6;
                if((cellType(pieceCols[i], (byte)(pieceRows[i] - 1)) != 0 && cellType(pieceCols[i], (byte)(pieceRows[i] - 1)) != 12) || (cellType(pieceCols[i], (byte)(pieceRows[i] - 2)) != 0 && cellType(pieceCols[i], (byte)(pieceRows[i] - 2)) != 4 && cellType(pieceCols[i], (byte)(pieceRows[i] - 2)) != 11 && cellType(pieceCols[i], (byte)(pieceRows[i] - 2)) != 13))
                    pieceStates[i] = 6;
                break;

            case 2: // '\002'
            case 7: // '\007'
                if(pieceCols[i] < 1)
                    pieceStates[i] = 6;
                else
                if(cellType((byte)(pieceCols[i] - 1), pieceRows[i]) != 0)
                    pieceStates[i] = 6;
                break;
            }

    }

    /**
     * If the active piece shares a cell with a type 11 piece, it sets hasKey, puts the active
     * piece into state 10 for the pickup animation, and sets that piece's type to 0. Type 0 is
     * skipped by cellType, isFree and drawPieces. Only the first match is handled.
     */
    public boolean takeKey()
    {
        for(int i = 0; i < pieceCount; i++)
            if(pieceTypes[i] == 11 && pieceCols[activePiece] == pieceCols[i] && pieceRows[activePiece] == pieceRows[i])
            {
                hasKey = 1;
                pieceStates[activePiece] = 10;
                pieceTypes[i] = 0;
                return true;
            }

        return false;
    }

    /**
     * Succeeds only when hasKey is 1 and the active piece shares a cell with a type 4 piece. The
     * active piece then enters state 11, which drawActivePiece animates during the completion
     * sequence.
     */
    public boolean checkGoal()
    {
        for(int i = 0; i < pieceCount; i++)
            if(pieceTypes[i] == 4 && pieceCols[activePiece] == pieceCols[i] && pieceRows[activePiece] == pieceRows[i] && hasKey == 1)
            {
                pieceStates[activePiece] = 11;
                return true;
            }

        return false;
    }

    /**
     * Chooses what happens to the active piece from what lies beneath it, and returns true only
     * when it is supported, so that chooseDirection may run. It stands on the bottom row or on its
     * own board cell of type 13.
     */
    public boolean checkFooting()
    {
        if(pieceRows[activePiece] == 7 || boardCells[pieceCols[activePiece]][pieceRows[activePiece]] == 13)
        {
            pieceStates[activePiece] = 6;
            return true;
        }
        // Looks at the piece directly below. Nothing, or type 4, 5, 6 or 11, makes the piece fall
        // (state 5). Types 7 to 10 make it take that platform's state and ride along. Types 1 and
        // 13 support it, and types 2 and 3 put it in state 9. Any other value leaves the state
        // unchanged and returns false.
        switch(cellType(pieceCols[activePiece], (byte)(pieceRows[activePiece] + 1)))
        {
        case 0: // '\0'
            pieceStates[activePiece] = 5;
            return false;

        case 4: // '\004'
            pieceStates[activePiece] = 5;
            return false;

        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
            // Copying the platform's state makes the rider move with it. A type 8 platform pushed
            // into state 3, for example, carries the piece one cell right in the same step.
            pieceStates[activePiece] = pieceStateAt(pieceCols[activePiece], (byte)(pieceRows[activePiece] + 1));
            return true;

        case 13: // '\r'
            pieceStates[activePiece] = 6;
            return true;

        case 6: // '\006'
            pieceStates[activePiece] = 5;
            return false;

        case 5: // '\005'
            pieceStates[activePiece] = 5;
            return false;

        case 11: // '\013'
            pieceStates[activePiece] = 5;
            return false;

        case 2: // '\002'
        case 3: // '\003'
            pieceStates[activePiece] = 9;
            return false;

        case 1: // '\001'
            pieceStates[activePiece] = 6;
            return true;
        }
        return false;
    }

    /**
     * Sets the active piece's move from the first pressed direction in the order left, right, up,
     * down. Only one axis is used per step. A falling piece (state 5) keeps falling.
     */
    public void chooseDirection()
    {
        int i = 0;
        int j = 0;
        if(pieceStates[activePiece] == 5)
            return;
        if(keyStates[0] == 1)
            i = -1;
        else
        if(keyStates[1] == 1)
            i = 1;
        else
        if(keyStates[2] == 1)
            j = -1;
        else
        if(keyStates[3] == 1)
            j = 1;
        switch(pieceStates[activePiece])
        {
        case 0: // '\0'
        case 1: // '\001'
        case 4: // '\004'
        case 5: // '\005'
        default:
            // Default case (idle, walking and the rest): if the target cell is free, left gives 7
            // and right gives 8. Up gives 12 only when the piece stands on board type 13. Down
            // gives 13 when the cell below is free.
            if(isFree(pieceCols[activePiece] + i, pieceRows[activePiece] + j))
            {
                if(i == -1)
                    pieceStates[activePiece] = 7;
                if(i == 1)
                    pieceStates[activePiece] = 8;
                if(boardCells[pieceCols[activePiece]][pieceRows[activePiece]] == 13 && j == -1)
                    pieceStates[activePiece] = 12;
                if(j == 1 && isFree(pieceCols[activePiece], pieceRows[activePiece] + 1))
                    pieceStates[activePiece] = 13;
            }
            break;

        // Riding a platform that moves left: if the cell to the left is blocked, the piece stops.
        // Pressing left turns the ride into walking left. Pressing right walks right if that cell
        // is free and stops otherwise.
        case 2: // '\002'
            if(!isFree(pieceCols[activePiece] - 1, pieceRows[activePiece]))
            {
                pieceStates[activePiece] = 6;
                return;
            }
            if(i == -1)
                pieceStates[activePiece] = 7;
            if(i == 1)
                if(!isFree(pieceCols[activePiece] + 1, pieceRows[activePiece]))
                    pieceStates[activePiece] = 6;
                else
                    pieceStates[activePiece] = 8;
            break;

        // Mirror of the case above for a platform moving right. Pressing left walks left only into
        // a free cell, and otherwise stops the piece.
        case 3: // '\003'
            if(!isFree(pieceCols[activePiece] + 1, pieceRows[activePiece]))
                pieceStates[activePiece] = 6;
            else
            if(i == 1)
            {
                pieceStates[activePiece] = 8;
            } else
            {
                if(i == -1)
                    if(!isFree(pieceCols[activePiece] - 1, pieceRows[activePiece]))
                        pieceStates[activePiece] = 6;
                    else
                        pieceStates[activePiece] = 7;
                return;
            }
            break;
        }
    }

    /**
     * A cell is blocked when it lies off the 9×8 board or holds a piece of type 1 to 10 other than
     * 4. Types 0, 4, 11, 12 and 13 never block, so a cell holding only a type 11 piece counts as
     * free.
     */
    public boolean isFree(int col, int row)
    {
        if(col < 0 || col >= boardCols || row < 0 || row >= boardRows)
            return false;
        for(int i = 0; i < pieceCount; i++)
            if(pieceCols[i] == col && pieceRows[i] == row && pieceTypes[i] != 4 && pieceTypes[i] > 0 && pieceTypes[i] < 11)
                return false;

        return true;
    }

    /**
     * Returns the index of the first piece of type 12. With none, it returns 0, so piece 0 becomes
     * the active piece.
     */
    public byte findPlayer()
    {
        for(int i = 0; i < pieceCount; i++)
            if(pieceTypes[i] == 12)
                return (byte)i;

        return 0;
    }

    /**
     * Marks for redraw the cell of every piece in a moving state (above 1 and not 6), plus the
     * cell it slides into or is drawn over. Existing marks are never lowered, so cells marked 2
     * keep redrawing every frame.
     */
    public void markCells()
    {
        for(int i = 0; i < pieceCount; i++)
            if(pieceStates[i] > 1 && pieceStates[i] != 6)
            {
                if(dirtyCells[pieceCols[i]][pieceRows[i]] == 0)
                    dirtyCells[pieceCols[i]][pieceRows[i]] = 1;
                switch(pieceStates[i])
                {
                case 5: // '\005'
                    if(dirtyCells[pieceCols[i]][pieceRows[i] + 1] == 0)
                        dirtyCells[pieceCols[i]][pieceRows[i] + 1] = 1;
                    break;

                // States 9 to 13 also mark the cell above, except on row 0, because those frames
                // draw above the cell or move upward.
                case 9: // '\t'
                case 11: // '\013'
                case 12: // '\f'
                    if(pieceRows[i] > 0 && dirtyCells[pieceCols[i]][pieceRows[i] - 1] == 0)
                        dirtyCells[pieceCols[i]][pieceRows[i] - 1] = 1;
                    break;

                case 10: // '\n'
                case 13: // '\r'
                    if(pieceRows[i] > 0 && dirtyCells[pieceCols[i]][pieceRows[i] - 1] == 0)
                        dirtyCells[pieceCols[i]][pieceRows[i] - 1] = 1;
                    break;

                case 4: // '\004'
                    if(dirtyCells[pieceCols[i]][pieceRows[i] - 1] == 0)
                        dirtyCells[pieceCols[i]][pieceRows[i] - 1] = 1;
                    break;

                case 2: // '\002'
                case 7: // '\007'
                    if(dirtyCells[pieceCols[i] - 1][pieceRows[i]] == 0)
                        dirtyCells[pieceCols[i] - 1][pieceRows[i]] = 1;
                    break;

                case 3: // '\003'
                case 8: // '\b'
                    if(dirtyCells[pieceCols[i] + 1][pieceRows[i]] == 0)
                        dirtyCells[pieceCols[i] + 1][pieceRows[i]] = 1;
                    break;
                }
            }

    }

    /**
     * Applies one cell of movement per state: 2 and 7 move left, 3 and 8 right, 4 and 12 up, 5 and
     * 13 down. The direction matches the offset that the draw methods added during the slide, so
     * the picture does not jump when animTimer returns to 0.
     */
    public void movePieces()
    {
        for(int i = 0; i < pieceCount; i++)
            switch(pieceStates[i])
            {
            case 2: // '\002'
            case 7: // '\007'
                pieceCols[i]--;
                break;

            case 3: // '\003'
            case 8: // '\b'
                pieceCols[i]++;
                break;

            case 4: // '\004'
            case 12: // '\f'
                pieceRows[i]--;
                break;

            case 5: // '\005'
            case 13: // '\r'
                pieceRows[i]++;
                break;
            }

    }

    /**
     * Returns the type of the first piece at the cell, skipping removed pieces (type 0) and the
     * active piece's type 12, and returns 0 when none is found. A negative row from a caller at
     * the top edge simply finds no match.
     */
    public byte cellType(byte col, byte row)
    {
        for(int i = 0; i < pieceCount; i++)
            if(pieceCols[i] == col && pieceRows[i] == row && pieceTypes[i] > 0 && pieceTypes[i] != 12)
                return pieceTypes[i];

        return 0;
    }

    /**
     * Starts the first piece of type above 4 at the cell, giving the pushed piece and the active
     * piece the same state. Type 7 gives 2 (left), 8 gives 3 (right), 9 gives 4 (up) and 10 gives
     * 5 (down). Other types above 4 are left unchanged, though the method still returns true for
     * them.
     */
    public boolean startPlatform(byte col, byte row)
    {
        for(int i = 0; i < pieceCount; i++)
            if(pieceCols[i] == col && pieceRows[i] == row && pieceTypes[i] > 4)
            {
                switch(pieceTypes[i])
                {
                case 7: // '\007'
                    pieceStates[i] = 2;
                    pieceStates[activePiece] = 2;
                    break;

                case 8: // '\b'
                    pieceStates[i] = 3;
                    pieceStates[activePiece] = 3;
                    break;

                case 9: // '\t'
                    pieceStates[i] = 4;
                    pieceStates[activePiece] = 4;
                    break;

                case 10: // '\n'
                    pieceStates[i] = 5;
                    pieceStates[activePiece] = 5;
                    break;
                }
                return true;
            }

        return false;
    }

    /**
     * Returns the state of a piece of type 5 to 10 at the cell, or 0. checkFooting uses it so that
     * a rider copies its platform's motion.
     */
    public byte pieceStateAt(byte col, byte row)
    {
        for(int i = 0; i < pieceCount; i++)
            if(pieceCols[i] == col && pieceRows[i] == row && pieceTypes[i] > 4 && pieceTypes[i] < 11)
                return pieceStates[i];

        return 0;
    }

    /**
     * Draws into the off-screen buffer for the current state. The buffer persists between ticks,
     * so the in-game and cutscene states redraw only the marked cells and then draw the moving
     * items on top. The board states draw everything.
     */
    public void render(Graphics g)
    {
        switch(state)
        {
        case 50: // '2'
        case 51: // '3'
            g.setColor(0);
            g.fillRect(0, 0, bufferWidth, bufferHeight);
            break;

        case 95: // '_'
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            break;

        case 96: // '`'
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawTile(g, tileImages[12], 60, 10, 17);
            drawTile(g, tileImages[17], 60, 106, 17);
            break;

        case 3: // '\003'
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawTile(g, tileImages[12], 60, 10, 17);
            drawTile(g, tileImages[17], 60, 106, 17);
            g.setColor(0);
            // Clears a strip at y = 80 × 160 / 120 = 106 pixels, behind the menu label that
            // drawText writes there.
            g.fillRect(0, (80 * bufferHeight) / 120, bufferWidth, 20);
            break;

        case 5: // '\005'
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            break;

        case 13: // '\r'
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            break;

        case 12: // '\f'
            g.setColor(0);
            // y uses bufferWidth and the height uses bufferHeight. Both are 160, so this clears y
            // 64 to 96 pixels.
            g.fillRect(0, (48 * bufferWidth) / 120, screenWidth, (24 * bufferHeight) / 120);
            g.setColor(0xffffff);
            g.drawString((new StringBuffer()).append(level).append(text.get("t.20")).toString(), 12, 66, Graphics.LEFT | Graphics.BOTTOM);
            break;

        case 7: // '\007'
        case 8: // '\b'
            drawFullBoard(g);
            drawPieces(g);
            drawActivePiece(g);
            break;

        case 9: // '\t'
        case 10: // '\n'
            drawDirtyCells(g);
            drawPieces(g);
            drawActivePiece(g);
            break;

        case 11: // '\013'
            drawDirtyCells(g);
            drawPieces(g);
            drawActivePiece(g);
            break;

        case 97: // 'a'
        case 98: // 'b'
            drawFullBoard(g);
            drawPieces(g);
            drawActivePiece(g);
            break;

        // Pause screen. The board is redrawn beneath the label, and drawText draws the label
        // itself on the screen.
        case 99: // 'c'
            drawFullBoard(g);
            drawPieces(g);
            drawActivePiece(g);
            g.setColor(0xffffff);
            labelText = text.get("t.5");
            break;

        case 14: // '\016'
            drawFullBoard(g);
            drawSpriteIndex(g, 42, 66, 0);
            drawTile(g, tileImages[16], 54, 66, Graphics.LEFT | Graphics.TOP);
            // After 6 ticks tile 2 blinks, drawn only on even ticks.
            if(animTimer > 6 && animTimer % 2 == 0)
                drawTile(g, tileImages[2], 90, 18, Graphics.LEFT | Graphics.TOP);
            break;

        case 15: // '\017'
            drawDirtyCells(g);
            drawSpriteIndex(g, 42, 66, 0);
            drawTile(g, tileImages[16], 54, 66, Graphics.LEFT | Graphics.TOP);
            // Tile 2 or 3 alternates each tick while moving diagonally: at t = 5 it is drawn at
            // (70, 38) units.
            drawTile(g, tileImages[2 + animTimer % 2], 90 - animTimer * 4, 18 + animTimer * 4, Graphics.LEFT | Graphics.TOP);
            break;

        case 16: // '\020'
            drawDirtyCells(g);
            // Jump arc: y = 66 - 2t for t below 3, then 66 - (5 - t) × 2, giving 66, 64, 62, 62,
            // 64, 66, 68 for t = 0 to 6, while x falls by 4 units per tick.
            if(animTimer < 3)
                drawSpriteIndex(g, 42 - animTimer * 4, 66 - animTimer * 2, 1);
            else
                drawSpriteIndex(g, 42 - animTimer * 4, 66 - (5 - animTimer) * 2, 1);
            drawTile(g, tileImages[16], 54, 66, Graphics.LEFT | Graphics.TOP);
            drawTile(g, tileImages[2], 54, 54, Graphics.LEFT | Graphics.TOP);
            break;

        case 17: // '\021'
            drawDirtyCells(g);
            // Walks right 2 units per tick, alternating sprites 1 and 2, as tiles 16 and 2 rise 4
            // units per tick.
            drawSpriteIndex(g, 18 + animTimer * 2, 66, 1 + animTimer % 2);
            drawTile(g, tileImages[16], 54, 66 - animTimer * 4, Graphics.LEFT | Graphics.TOP);
            drawTile(g, tileImages[2], 54, 54 - animTimer * 4, Graphics.LEFT | Graphics.TOP);
            break;

        case 18: // '\022'
            drawFullBoard(g);
            drawSpriteIndex(g, 54, 66, 0);
            break;

        case 20: // '\024'
            if(animTimer < 2)
                drawFullBoard(g);
            else
                drawDirtyCells(g);
            // The sprite walks from x = 30 units, 2 units per tick, alternating frames 1 and 2.
            drawSpriteIndex(g, 30 + animTimer * 2, 66, 1 + animTimer % 2);
            drawTile(g, tileImages[4], 78, 66, Graphics.LEFT | Graphics.TOP);
            break;

        case 21: // '\025'
            drawDirtyCells(g);
            drawSpriteIndex(g, 66, 66, 1);
            drawTile(g, tileImages[16], 78, 66, Graphics.LEFT | Graphics.TOP);
            break;

        case 22: // '\026'
            // For the first 25 ticks only marked cells are redrawn. After that the full board is
            // drawn each tick, under the rising sprite and the fading text.
            if(animTimer > 24)
                drawFullBoard(g);
            else
                drawDirtyCells(g);
            drawSpriteIndex(g, 66, 66, 1);
            drawTile(g, tileImages[16], 78, 66, Graphics.LEFT | Graphics.TOP);
            if(animTimer > 24)
            {
                counter = animTimer - 24;
                // counter starts at 1 when animTimer reaches 25. Sprite 9 rises one unit per tick
                // and jumps back to y = 66 every 32 ticks, while x steps through frameTable.
                drawSpriteIndex(g, frameTable[counter % 12] + 1, 66 - counter % 32, 9);
                if(counter < 16)
                {
                    // Fades the text in as grey: counter 1 gives level 15 (0x0f0f0f) and counter
                    // 15 gives 239. From 16 on the text is white.
                    int color = counter * 16 - 1;
                    g.setColor(color * 65536 + color * 256 + color);
                } else
                {
                    g.setColor(0xffffff);
                }
                g.drawString(text.get("t.21"), 12, 18, Graphics.LEFT | Graphics.BOTTOM);
            }
            break;

        case 25: // '\031'
            drawDirtyCells(g);
            // render moves loopIndex here, once per tick: eight ticks of -2 take it from 66 to 50,
            // then five ticks of +4 bring it to 70. The arc therefore relies on render running
            // exactly once per tick.
            if(animTimer < 9)
                loopIndex -= 2;
            else
                loopIndex += 4;
            drawSpriteIndex(g, 66 - animTimer * 3, loopIndex, 1);
            drawTile(g, tileImages[16], 78 + animTimer * 3, 66, Graphics.LEFT | Graphics.TOP);
            drawTile(g, tileImages[2], 78 + animTimer * 3, 54, Graphics.LEFT | Graphics.TOP);
            break;

        case 24: // '\030'
            drawDirtyCells(g);
            drawSpriteIndex(g, 66, 66, 1);
            drawTile(g, tileImages[16], 78, 66, Graphics.LEFT | Graphics.TOP);
            drawTile(g, tileImages[2], 78, 18 + animTimer * 3, Graphics.LEFT | Graphics.TOP);
            break;

        // Without a break this falls into state 27 and also redraws the marked cells.
        case 26: // '\032'
            drawFullBoard(g);
        case 27: // '\033'
            drawDirtyCells(g);
            if(animTimer < 12)
                drawSpriteIndex(g, 42 + animTimer * 2, 66, 1 + animTimer % 2);
            else
                drawSpriteIndex(g, 66, 66, 1);
            break;

        case 23: // '\027'
            drawDirtyCells(g);
            drawSpriteIndex(g, 66, 66, 1);
            drawTile(g, tileImages[16], 78, 66, Graphics.LEFT | Graphics.TOP);
            if(animTimer % 2 == 0)
                drawTile(g, tileImages[2], 78, 18, Graphics.LEFT | Graphics.TOP);
            break;
        }
        frameReady = 0;
    }

    /**
     * Draws the pieces of types 7 to 11; the other types come from boardCells. A piece moving in
     * its own direction is offset by animTimer. Cell (col, row) sits at col × 12 + 6 units, so
     * column 3 is at 42 units, or 56 pixels.
     */
    public void drawPieces(Graphics g)
    {
        for(int i = 0; i < pieceCount; i++)
            switch(pieceTypes[i])
            {
            case 10: // '\n'
                if(pieceStates[i] == 5)
                    drawTile(g, tileImages[10], pieceCols[i] * 12 + 6, pieceRows[i] * 12 + 6 + animTimer, Graphics.LEFT | Graphics.TOP);
                else
                    drawTile(g, tileImages[10], pieceCols[i] * 12 + 6, pieceRows[i] * 12 + 6, Graphics.LEFT | Graphics.TOP);
                break;

            case 9: // '\t'
                if(pieceStates[i] == 4)
                    drawTile(g, tileImages[9], pieceCols[i] * 12 + 6, pieceRows[i] * 12 + 6 - animTimer, Graphics.LEFT | Graphics.TOP);
                else
                    drawTile(g, tileImages[9], pieceCols[i] * 12 + 6, pieceRows[i] * 12 + 6, Graphics.LEFT | Graphics.TOP);
                break;

            case 8: // '\b'
                if(pieceStates[i] == 3)
                    drawTile(g, tileImages[8], pieceCols[i] * 12 + 6 + animTimer, pieceRows[i] * 12 + 6, Graphics.LEFT | Graphics.TOP);
                else
                    drawTile(g, tileImages[8], pieceCols[i] * 12 + 6, pieceRows[i] * 12 + 6, Graphics.LEFT | Graphics.TOP);
                break;

            case 7: // '\007'
                if(pieceStates[i] == 2)
                    drawTile(g, tileImages[7], pieceCols[i] * 12 + 6 - animTimer, pieceRows[i] * 12 + 6, Graphics.LEFT | Graphics.TOP);
                else
                    drawTile(g, tileImages[7], pieceCols[i] * 12 + 6, pieceRows[i] * 12 + 6, Graphics.LEFT | Graphics.TOP);
                break;

            case 11: // '\013'
                drawTile(g, tileImages[11], pieceCols[i] * 12 + 6, pieceRows[i] * 12 + 6, Graphics.LEFT | Graphics.TOP);
                break;
            }

    }

    /**
     * Chooses the active piece's sprite and offset from its state. Movement states add animTimer
     * in the direction movePieces will step. States 9, 10 and 11 play frame sequences indexed by
     * animTimer / 2 or animTimer % 6.
     */
    public void drawActivePiece(Graphics g)
    {
        switch(pieceStates[activePiece])
        {
        case 5: // '\005'
            drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 + animTimer, 0);
            break;

        case 13: // '\r'
            drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 + animTimer, 5 + animTimer / 4 % 2);
            break;

        case 0: // '\0'
        case 6: // '\006'
            drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6, 0);
            break;

        case 2: // '\002'
            drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6 - animTimer, pieceRows[activePiece] * 12 + 6, 0);
            break;

        case 3: // '\003'
            drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6 + animTimer, pieceRows[activePiece] * 12 + 6, 0);
            break;

        case 4: // '\004'
            drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - animTimer, 0);
            break;

        case 7: // '\007'
            // animTimer rises by 2 in state 9, so animTimer / 2 % 2 changes on every tick and
            // frames 3 and 4 alternate while walking left.
            drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6 - animTimer, pieceRows[activePiece] * 12 + 6, 3 + animTimer / 2 % 2);
            break;

        case 8: // '\b'
            drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6 + animTimer, pieceRows[activePiece] * 12 + 6, 1 + animTimer / 2 % 2);
            break;

        case 9: // '\t'
            // animTimer / 2 picks one of six frames over the 12-unit step: the piece bobs up for
            // three frames and then tile 13 replaces it.
            switch(animTimer / 2)
            {
            case 0: // '\0'
                drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - 4, 7);
                break;

            case 1: // '\001'
                drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - 6, 7);
                break;

            case 2: // '\002'
                drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - 4, 7);
                break;

            case 3: // '\003'
                drawTile(g, tileImages[13], pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6, Graphics.LEFT | Graphics.TOP);
                break;

            case 4: // '\004'
                drawTile(g, tileImages[13], pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - 2, Graphics.LEFT | Graphics.TOP);
                break;

            case 5: // '\005'
                drawTile(g, tileImages[13], pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6, Graphics.LEFT | Graphics.TOP);
                break;
            }
            break;

        case 10: // '\n'
            switch(animTimer / 2)
            {
            case 0: // '\0'
                drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6, 0);
                drawTile(g, tileImages[11], pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - 2, Graphics.LEFT | Graphics.TOP);
                break;

            case 1: // '\001'
                drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6, 0);
                drawTile(g, tileImages[14], pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - 4, Graphics.LEFT | Graphics.TOP);
                break;

            case 2: // '\002'
                drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6, 8);
                drawTile(g, tileImages[14], pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - 6, Graphics.LEFT | Graphics.TOP);
                break;

            case 3: // '\003'
                drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6, 8);
                drawTile(g, tileImages[14], pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - 8, Graphics.LEFT | Graphics.TOP);
                break;

            case 4: // '\004'
                drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - 2, 7);
                drawTile(g, tileImages[15], pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - 10, Graphics.LEFT | Graphics.TOP);
                break;

            case 5: // '\005'
                drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - 4, 7);
                drawTile(g, tileImages[15], pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - 12, Graphics.LEFT | Graphics.TOP);
                break;
            }
            break;

        case 11: // '\013'
            drawTile(g, tileImages[16], pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6, Graphics.LEFT | Graphics.TOP);
            // The six-frame bounce uses animTimer % 6, and animTimer rises by 1 per tick in state
            // 11, so it repeats 8 times over 48 ticks.
            switch(animTimer % 6)
            {
            case 0: // '\0'
                drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - 6, 8);
                break;

            case 1: // '\001'
                drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - 10, 7);
                break;

            case 2: // '\002'
                drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - 12, 7);
                break;

            case 3: // '\003'
                drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - 10, 7);
                break;

            case 4: // '\004'
                drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - 6, 8);
                break;

            case 5: // '\005'
                drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6, 0);
                break;
            }
            break;

        case 12: // '\f'
            drawSpriteIndex(g, pieceCols[activePiece] * 12 + 6, pieceRows[activePiece] * 12 + 6 - animTimer, 5 + animTimer / 4 % 2);
            break;
        }
    }

    /**
     * Draws a frame of tile 6 in 6-unit squares: 20 across the top and bottom, at y 0 and 102, and
     * 17 down each side, at x 0 and 114. Then it draws every cell of the board, which fills x 6 to
     * 114 and y 6 to 102 units (9 × 12 and 8 × 12). Marks of 1 are cleared.
     */
    public void drawFullBoard(Graphics g)
    {
        for(byte x = 0; x <= 19; x++)
        {
            drawTile(g, tileImages[6], x * 6, 0, Graphics.LEFT | Graphics.TOP);
            drawTile(g, tileImages[6], x * 6, 102, Graphics.LEFT | Graphics.TOP);
        }

        for(byte y = 0; y <= 16; y++)
        {
            drawTile(g, tileImages[6], 0, y * 6 + 6, Graphics.LEFT | Graphics.TOP);
            drawTile(g, tileImages[6], 114, y * 6 + 6, Graphics.LEFT | Graphics.TOP);
        }

        for(byte row = 0; row < boardRows; row++)
        {
            for(byte col = 0; col < boardCols; col++)
            {
                // Cells of type 2 or 3 get tile 0 underneath and then tile 2 or 3, alternating
                // every two animTimer units. Type 13 draws tile 5, and every other value is used
                // directly as the tile index.
                if(boardCells[col][row] == 2 || boardCells[col][row] == 3)
                {
                    drawTile(g, tileImages[0], col * 12 + 6, row * 12 + 6, Graphics.LEFT | Graphics.TOP);
                    drawTile(g, tileImages[2 + animTimer / 2 % 2], col * 12 + 6, row * 12 + 6, Graphics.LEFT | Graphics.TOP);
                } else
                if(boardCells[col][row] == 13)
                {
                    drawTile(g, tileImages[5], col * 12 + 6, row * 12 + 6, Graphics.LEFT | Graphics.TOP);
                } else
                {
                    drawTile(g, tileImages[boardCells[col][row]], col * 12 + 6, row * 12 + 6, Graphics.LEFT | Graphics.TOP);
                }
                if(dirtyCells[col][row] == 1)
                    dirtyCells[col][row] = 0;
            }

        }

    }

    /**
     * Same per-cell drawing as drawFullBoard, but only for marked cells. Marks of 1 are cleared
     * after drawing, and marks of 2 stay set for the next frame.
     */
    public void drawDirtyCells(Graphics g)
    {
        for(byte row = 0; row < boardRows; row++)
        {
            for(byte col = 0; col < boardCols; col++)
                if(dirtyCells[col][row] != 0)
                {
                    if(boardCells[col][row] == 2 || boardCells[col][row] == 3)
                    {
                        drawTile(g, tileImages[0], col * 12 + 6, row * 12 + 6, Graphics.LEFT | Graphics.TOP);
                        drawTile(g, tileImages[2 + animTimer / 2 % 2], col * 12 + 6, row * 12 + 6, Graphics.LEFT | Graphics.TOP);
                    } else
                    if(boardCells[col][row] == 13)
                    {
                        drawTile(g, tileImages[5], col * 12 + 6, row * 12 + 6, Graphics.LEFT | Graphics.TOP);
                    } else
                    {
                        drawTile(g, tileImages[boardCells[col][row]], col * 12 + 6, row * 12 + 6, Graphics.LEFT | Graphics.TOP);
                    }
                    if(dirtyCells[col][row] == 1)
                        dirtyCells[col][row] = 0;
                }

        }

    }

    /**
     * Reads level data from /st.dat. Returns false on an I/O failure or a zero piece count. In
     * both cases the grids are left untouched, and a short read can leave some piece entries from
     * the previous level.
     */
    public boolean loadLevel(int level)
    {
        try
        {
            // Header holds 3 bytes per level: data offset and piece count
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/st.dat"));
            // The header holds 3 bytes per level, so level 2 skips 6 bytes. The offset read next
            // is measured from the start of the file, which is why the stream is reopened before
            // skipping to it.
            dis.skip(level * 3);
            short offset = dis.readShort();
            pieceCount = dis.readByte();
            dis.close();
            if(pieceCount == 0)
                return false;
            dis = new DataInputStream(getClass().getResourceAsStream("/st.dat"));
            dis.skip(offset);
            // Each piece is two bytes: state/type nibbles, then column/row nibbles
            for(int i = 0; i < pieceCount; i++)
            {
                // The high and low nibbles hold state and type, then column and row. For example,
                // bytes 0x6C and 0x35 give state 6, type 12, column 3, row 5.
                byte b1 = dis.readByte();
                byte b2 = dis.readByte();
                pieceStates[i] = (byte)(b1 >> 4 & 0xf);
                pieceTypes[i] = (byte)(b1 & 0xf);
                pieceCols[i] = (byte)(b2 >> 4 & 0xf);
                pieceRows[i] = (byte)(b2 & 0xf);
            }

            dis.close();
        }
        catch(IOException ex)
        {
            return false;
        }
        // Both grids are cleared before the pieces are copied in, so nothing from the previous
        // level remains in them.
        for(loopIndex = 0; loopIndex < boardRows; loopIndex++)
        {
            for(counter = 0; counter < boardCols; counter++)
            {
                boardCells[counter][loopIndex] = 0;
                dirtyCells[counter][loopIndex] = 0;
            }

        }

        // Pieces of type below 5, or type 13, become background cells, and types 2 and 3 get a
        // permanent redraw mark. Any other piece stored with state 0 starts idle (6).
        for(int i = 0; i < pieceCount; i++)
            if(pieceTypes[i] < 5 || pieceTypes[i] == 13)
            {
                boardCells[pieceCols[i]][pieceRows[i]] = pieceTypes[i];
                if(pieceTypes[i] == 2 || pieceTypes[i] == 3)
                    dirtyCells[pieceCols[i]][pieceRows[i]] = 2;
            } else
            if(pieceStates[i] == 0)
                pieceStates[i] = 6;

        return true;
    }

    /**
     * Reads three ints from record 1 of the "gbp" store: maxLevel, soundOff and localeIndex, in
     * the order saveProgress writes them. Any failure sets all three to 0 and closes the store if
     * it was opened.
     */
    private void loadProgress()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("gbp", true);
            if(rs.getNumRecords() > 0)
            {
                byte buf[] = rs.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
                maxLevel = dis.readInt();
                soundOff = dis.readInt();
                localeIndex = dis.readInt();
            }
            rs.closeRecordStore();
        }
        catch(Exception ex)
        {
            maxLevel = 0;
            soundOff = 0;
            localeIndex = 0;
            try
            {
                if(rs != null)
                    rs.closeRecordStore();
            }
            catch(Exception ie) { }
        }
    }

    /**
     * Returns true when the store has no records, when record 1 cannot be read, or when opening
     * fails. run uses the result to decide whether to show the language screen.
     */
    private boolean hasNoSave()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("gbp", true);
            if(rs.getNumRecords() == 0)
            {
                rs.closeRecordStore();
                return true;
            }
            rs.getRecord(1);
            rs.closeRecordStore();
            return false;
        }
        catch(Exception ex)
        {
            try
            {
                if(rs != null)
                    rs.closeRecordStore();
            }
            catch(Exception ie) { }
            return true;
        }
    }

    /**
     * Writes the same three ints, 12 bytes in all, to record 1, or adds the record when record 1
     * does not exist yet. In an empty store the first added record gets id 1, which loadProgress
     * reads back. Errors are ignored after the store is closed.
     */
    private void saveProgress()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("gbp", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(maxLevel);
            dos.writeInt(soundOff);
            dos.writeInt(localeIndex);
            byte buf[] = baos.toByteArray();
            try
            {
                rs.setRecord(1, buf, 0, buf.length);
            }
            catch(InvalidRecordIDException re)
            {
                rs.addRecord(buf, 0, buf.length);
            }
            rs.closeRecordStore();
        }
        catch(Exception ex)
        {
            try
            {
                if(rs != null)
                    rs.closeRecordStore();
            }
            catch(Exception ie) { }
        }
    }

    /**
     * Called from keyPressed's handler thread for the two soft keys. Most commands only raise slot
     * 4 and slot 7, and the current state decides their effect: state 5 goes to the menu, state 7
     * to level select, and state 10 reloads the level.
     */
    public void onCommand(Command cmd)
    {
        if(cmd == levelsCommand)
        {
            keyStates[4] = 1;
            keyStates[7] = 1;
        }
        if(cmd == retryCommand)
        {
            keyStates[4] = 1;
            keyStates[7] = 1;
        }
        if(cmd == menuCommand)
        {
            keyStates[4] = 1;
            keyStates[7] = 1;
        }
        if(cmd == restartCommand)
        {
            keyStates[4] = 1;
            keyStates[7] = 1;
        }
        if(cmd == exitCommand)
            quitFlag = 1;
        if(cmd == okCommand)
            okPressed = true;
        // Back changes the state directly instead of through keyStates. It restores the main menu
        // commands, and state 2 sets up the rest on the next tick.
        if(cmd == backCommand)
        {
            state = 2;
            removeCommand(backCommand);
            addCommand(exitCommand);
            addCommand(okCommand);
        }
        if(cmd == pauseCommand)
        {
            stopMusic();
            pauseGame();
        }
        // Resuming goes through state 98, so the board is redrawn in full before the saved state
        // continues. Direction slots and slot 4 are cleared so that keys pressed while paused do
        // not act.
        if(cmd == resumeCommand)
        {
            playMusic(0);
            removeCommand(resumeCommand);
            addCommand(pauseCommand);
            addCommand(retryCommand);
            state = 98;
            paused = 0;
            keyStates[0] = 0;
            keyStates[1] = 0;
            keyStates[2] = 0;
            keyStates[3] = 0;
            keyStates[4] = 0;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Acts only in state 9, the step animation, which is where play spends its ticks because state
     * 10 always leaves within the same tick. State 99 has no case in run's switch, so paused ticks
     * only render.
     */
    public void pauseGame()
    {
        if(state != 9)
            return;
        removeCommand(pauseCommand);
        removeCommand(retryCommand);
        addCommand(resumeCommand);
        savedState = state;
        state = 99;
        paused = 1;
        repaint();
        serviceRepaints();
    }

    /**
     * Keeps at most one extra soft command on screen. The old one is removed before the new one is
     * added, and null just removes the current one.
     */
    public void setSoftCommand(Command command)
    {
        if(softCommand != null)
            removeCommand(softCommand);
        if(command != null)
            addCommand(command);
        softCommand = command;
    }

    /**
     * Stops the music and pauses play if a step is animating. While hidden, playMusic does
     * nothing.
     */
    public void hideNotify()
    {
        hidden = true;
        stopMusic();
        pauseGame();
    }

    /**
     * Restarts the looping music only when a start was requested this tick or the board is waiting
     * in state 7. justShown makes playMusic restart it even if the player still reports STARTED.
     */
    public void showNotify()
    {
        hidden = false;
        justShown = true;
        if(playStartFlag == 1 || state == 7)
            playMusic(0);
    }

    /**
     * Scales 120-unit coordinates to the 160-pixel buffer and adds verticalOffset: (42, 66) units
     * become (56, 88 + 7 = 95) pixels.
     */
    public void drawTile(Graphics g, Image tile, int x, int y, int anchor)
    {
        g.drawImage(tile, (x * bufferWidth) / 120, ((y * bufferHeight) / 120) + verticalOffset, anchor);
    }

    /**
     * Same scaling as drawTile, but it takes a sprite index and always anchors at the top left.
     */
    private void drawSpriteIndex(Graphics g, int x, int y, int index)
    {
        g.drawImage(sprites[index], (x * bufferWidth) / 120, ((y * bufferHeight) / 120) + verticalOffset, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * /sprites.bin starts with an int count, and each image follows as an int length and that many
     * bytes. The first error stops loading and leaves the remaining sprites null.
     */
    public void loadSprites()
    {
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("/sprites.bin"));
            int count = dis.readInt();
            for(int i = 0; i < count; i++)
            {
                int len = dis.readInt();
                byte data[] = new byte[len];
                dis.readFully(data);
                sprites[i] = Image.createImage(data, 0, data.length);
            }

        }
        catch(Exception ex) { }
        try
        {
            dis.close();
        }
        catch(Exception ex) { }
    }

    private void flush()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Draws nothing until run has created the buffer. After that it copies the buffer at its
     * offset and layers borders, text and soft keys on top.
     */
    public void paint(Graphics g)
    {
        if(bufferImage == null)
        {
            return;
        } else
        {
            g.drawImage(bufferImage, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
            drawBorders(g);
            drawText(g);
            drawSoftKeys(g);
            return;
        }
    }

    /**
     * Writes labels directly onto the screen over the copied buffer. The first translate moves the
     * origin to the buffer's corner and the last one restores it, so drawCentered and drawString
     * can use buffer coordinates.
     */
    public void drawText(Graphics g)
    {
        g.setFont(BaseCanvas.softKeyFont);
        g.translate(offsetX - bufferGraphics.getTranslateX(), offsetY - bufferGraphics.getTranslateY());
        g.setColor(0xffffff);
        switch(state)
        {
        case 0: // '\0'
        case 1: // '\001'
            g.setColor(0xffffff);
            labelText = text.get("t.9");
            g.drawString(labelText, (bufferWidth - font.stringWidth(labelText)) / 2, (55 * bufferHeight) / 120, Graphics.LEFT | Graphics.BOTTOM);
            break;

        case 3: // '\003'
            g.setColor(0xffffff);
            if(menuSelection == 0)
                labelText = text.get("t.13");
            if(menuSelection == 1)
                labelText = text.get("t.14");
            if(menuSelection == 2)
                if(soundOff == 0)
                    labelText = text.get("t.15");
                else
                    labelText = text.get("t.16");
            if(menuSelection == 3)
                labelText = text.get("t.17");
            // The language entry shows the locale name in capitals between arrows, for example "<<
            // ENGLISH >>".
            if(menuSelection == 4)
                labelText = (new StringBuffer()).append("<< ").append(localeNames[localeIndex].toUpperCase()).append(" >>").toString();
            drawCentered(g, labelText, 100);
            break;

        case 5: // '\005'
            g.setColor(0xffffff);
            labelText = text.get("t.18");
            drawCentered(g, labelText, 52);
            // Shows level + 1, so the internal level 0 appears as 1.
            labelText = (new StringBuffer("<<  ")).append(level + 1).append("  >>").toString();
            drawCentered(g, labelText, 76);
            break;

        case 12: // '\f'
            g.setColor(0xffffff);
            g.drawString((new StringBuffer()).append(level).append(text.get("t.20")).toString(), 12, 66, Graphics.LEFT | Graphics.BOTTOM);
            break;

        case 22: // '\026'
            if(animTimer > 24)
            {
                if(counter < 16)
                {
                    int color = counter * 16 - 1;
                    g.setColor(color * 65536 + color * 256 + color);
                } else
                {
                    g.setColor(0xffffff);
                }
                g.drawString(text.get("t.21"), 12, 18, Graphics.LEFT | Graphics.BOTTOM);
            }
            break;

        case 99: // 'c'
            g.setColor(0xffffff);
            labelText = text.get("t.5");
            drawCentered(g, labelText, (60 * bufferHeight) / 120);
            break;

        case 51: // '3'
            int top = 6;
            int lineHeight = 13;
            g.setColor(0x00ffff);
            labelText = text.get("t.17");
            drawCentered(g, labelText, top + lineHeight);
            g.setColor(0xff00ff);
            labelText = text.get("t.29");
            drawCentered(g, labelText, top + lineHeight * 2);
            g.setColor(0xffffff);
            labelText = text.get("t.23");
            drawCentered(g, labelText, top + lineHeight * 3);
            g.setColor(0xff00ff);
            labelText = text.get("t.30");
            drawCentered(g, labelText, top + lineHeight * 4);
            g.setColor(0xffffff);
            labelText = text.get("t.25");
            drawCentered(g, labelText, top + lineHeight * 5);
            labelText = text.get("t.26");
            drawCentered(g, labelText, top + lineHeight * 6);
            labelText = text.get("t.27");
            drawCentered(g, labelText, top + lineHeight * 7);
            labelText = text.get("t.28");
            drawCentered(g, labelText, top + lineHeight * 8);
            break;

        case 50: // '2'
            top = 6;
            lineHeight = 13;
            g.setColor(0x00ffff);
            labelText = text.get("t.17");
            drawCentered(g, labelText, top + lineHeight);
            g.setColor(0xff00ff);
            labelText = text.get("t.22");
            drawCentered(g, labelText, top + lineHeight * 2);
            g.setColor(0xffffff);
            labelText = text.get("t.23");
            drawCentered(g, labelText, top + lineHeight * 3);
            g.setColor(0xff00ff);
            labelText = text.get("t.24");
            drawCentered(g, labelText, top + lineHeight * 4);
            g.setColor(0xffffff);
            labelText = text.get("t.25");
            drawCentered(g, labelText, top + lineHeight * 5);
            labelText = text.get("t.26");
            drawCentered(g, labelText, top + lineHeight * 6);
            labelText = text.get("t.27");
            drawCentered(g, labelText, top + lineHeight * 7);
            labelText = text.get("t.28");
            drawCentered(g, labelText, top + lineHeight * 8);
            break;

        case 96: // '`'
            g.setColor(0xffffff);
            labelText = (new StringBuffer()).append("<< ").append(localeNames[localeIndex].toUpperCase()).append(" >>").toString();
            drawCentered(g, labelText, 100);
            break;
        }
        g.translate(bufferGraphics.getTranslateX() - offsetX, bufferGraphics.getTranslateY() - offsetY);
    }

    /**
     * Blacks out the screen outside the buffer: a top strip down to the buffer's drawn top, a
     * bottom strip ending above the soft-key area, and both side margins.
     */
    public void drawBorders(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, offsetY + verticalOffset);
        g.fillRect(0, (screenHeight - offsetY - 1) - BaseCanvas.softKeyHeight, screenWidth, (offsetY + 1) + 2);
        g.fillRect(0, 0, offsetX, screenHeight);
        g.fillRect(screenWidth - offsetX, 0, offsetX, screenHeight);
    }

    public void drawCentered(Graphics g, String str, int y)
    {
        // The string is centred 6 pixels left of the screen middle; y is in 120-unit space.
        g.drawString(str, (getWidth() / 2) - 6, (y * bufferHeight) / 120, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Stops both players and then sleeps 400 ms on the calling thread, which is usually the game
     * loop, before clearing musicStarted.
     */
    public void stopMusic()
    {
        for(playerIndex = 0; playerIndex < players.length; playerIndex++)
            try
            {
                // A missing player ends the loop early, skipping the sleep and musicStarted reset.
                if(players[playerIndex] == null)
                    return;
                players[playerIndex].stop();
            }
            catch(Exception ex) { }

        try
        {
            Thread.sleep(400L);
        }
        catch(Exception ex) { }
        musicStarted = 0;
    }

    /**
     * Does nothing while muted or hidden. For the looping track it also returns when that track is
     * already playing, unless the canvas was just shown. Otherwise it stops both tracks and starts
     * the requested one.
     */
    public void playMusic(int i)
    {
        if(soundOff != 0)
            return;
        if(hidden)
            return;
        if(i == 0 && players[0].getState() == Player.STARTED && !justShown)
            return;
        stopMusic();
        try
        {
            players[i].start();
        }
        catch(Exception ex) { }
        justShown = false;
    }

    /**
     * Creates players for /0.mid and /1.mid, then realizes and prefetches each one so that start
     * responds quickly. Player 0 loops without end, and player 1 plays once, at level completion.
     */
    public void loadMusic()
    {
        for(int i = 0; i < players.length; i++)
            try
            {
                InputStream is = getClass().getResourceAsStream((new StringBuffer("/")).append(i).append(".mid").toString());
                players[i] = Manager.createPlayer(is, "audio/midi");
                players[i].realize();
                players[i].prefetch();
            }
            catch(Exception ex) { }

        players[0].setLoopCount(-1);
    }

    /**
     * Soft command managed by setSoftCommand.
     */
    public static Command softCommand = null;
    public static Command menuCommand = null;
    public static Command restartCommand = null;
    public static Command retryCommand = null;
    public static Command levelsCommand = null;
    public static Command exitCommand = null;
    public static Command pauseCommand = null;
    public static Command resumeCommand = null;
    public static Command backCommand = null;
    public static Command okCommand = null;
    /**
     * Set by the OK command and consumed as a confirm by states 3, 5, 22 and 96, alongside slot 6
     * or slot 7.
     */
    public static boolean okPressed = false;
    public static int unusedCounterB = 0;
    public static byte unusedBytes[] = new byte[64];
    public static short unusedShorts[] = new short[90];
    public static int unusedCounterC = 0;
    /**
     * Index into localeCodes and localeNames. It is persisted, and it wraps when cycled from the
     * menu or the language screen.
     */
    public int localeIndex;
    public static TextBundle text;
    /**
     * Used both to build the text bundle names and to prefix-match the platform's
     * microedition.locale property.
     */
    public static final String localeCodes[] = {
        "en", "de", "es", "fr", "it"
    };
    /**
     * Display names in the same order as localeCodes.
     */
    public static final String localeNames[] = {
        "English", "Deutsch", "Espa\u00f1ol", "Fran\u00e7ais", "Italiano"
    };
    public int lastKeyAction;
    /**
     * Set while a key is being handled and for 250 ms afterwards. keyPressed drops presses while
     * it is set.
     */
    public boolean keyBusy;
    // Key codes of the cheat sequence that completes the current level
    public static final int cheatSequence[] = {
        KEY_POUND, KEY_NUM5, KEY_NUM6, KEY_STAR
    };
    /**
     * Number of cheat codes matched so far. keyPressed advances it, and resetCheat or a
     * non-matching key returns it to 0.
     */
    public static int cheatIndex = 0;
    public static boolean cheatActivated = false;
    /**
     * Set by pressing '*' before run checks it, which forces the language screen even when a save
     * exists.
     */
    public static boolean askLocale = false;
    public int verticalOffset;
    private int frameTable[];
    /**
     * Two MIDI players created by loadMusic: index 0 is the looping track and index 1 plays once.
     */
    private Player players[];
    private boolean unusedFlagA;
    private int unusedCounterA;

}
