import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class TwistMain extends GameBase implements GameScreen {
    // Save - this is incremented every time the save format changes
    static final int SAVE_VERSION = 2;
    // Save - For thread safety. 
    private static final Object saveLock = new Object();

    // Soft key labels (frames of the softkey images)
    public static final String[] buttonLabels = {
        "OK",
        "Yes",
        "No",
        "Back",
        "Menu",
        "Clear"
    };

    // Button Ids (index of the button in the buttons array)
    static final int BUT_BACKGROUND = 0;
    static final int BUT_SCORES_SCORE = 1;
    static final int BUT_SCORES_WORDS = 2;
    static final int BUT_SCORES_ALL = 3;
    static final int BUT_BUTTON_ENTER = 4;
    static final int BUT_BUTTON_TWIST = 5;
    static final int BUT_BUTTON_CLEAR = 6;
    static final int BUT_BUTTON_LAST = 7;
    static final int BUT_BUTTON_LIST = 8;
    static final int BUT_WORDBOARD = 9;
    static final int BUT_LABEL_SCORE = 10;
    static final int BUT_LABEL_TIME = 11;
    static final int BUT_WORD_BOXES = 12;
    static final int BUT_TIMER_MINUTES = 13;
    static final int BUT_TIMER_SECONDS = 14;
    static final int BUT_MENU_RESUME = 15;
    static final int BUT_MENU_NEW = 16;
    static final int BUT_MENU_HELP = 17;
    static final int BUT_MENU_ABOUT = 18;
    static final int BUT_MENU_SCORES = 19;
    static final int BUT_MENU_OPTIONS = 20;
    static final int BUT_MENU_QUIT = 21;
    static final int BUT_MENU_SOUND = 22;
    static final int BUT_MENU_VIBRATE = 23;
    static final int BUT_MENU_RETURN = 24;
    static final int BUT_MENU_BACK = 25;
    static final int BUT_MENU_CURSOR_LEFT = 26;
    static final int BUT_MENU_CURSOR_RIGHT = 27;
    static final int BUT_SUBMENU_HIGHSCORES = 28;
    static final int BUT_SUBMENU_DIALOG = 29;
    static final int BUT_SOFTLEFT = 30;
    static final int BUT_SOFTRIGHT = 31;
    static final int BUT_BUTTON_A = 32;
    static final int BUT_BUTTON_B = 33;
    static final int BUT_BUTTON_C = 34;
    static final int BUT_BUTTON_D = 35;
    static final int BUT_BUTTON_E = 36;
    static final int BUT_BUTTON_F = 37;
    static final int BUT_NUM_BUTTONS = 38;

    // Key codes
    static final int KEY_SOFT_LEFT = -6;
    static final int KEY_SOFT_RIGHT = -7;
    static final int KEY_NUM0 = Canvas.KEY_NUM0;
    static final int KEY_NUM1 = Canvas.KEY_NUM1;
    static final int KEY_NUM2 = Canvas.KEY_NUM2;
    static final int KEY_NUM3 = Canvas.KEY_NUM3;
    static final int KEY_NUM4 = Canvas.KEY_NUM4;
    static final int KEY_NUM5 = Canvas.KEY_NUM5;
    static final int KEY_NUM6 = Canvas.KEY_NUM6;
    static final int KEY_NUM7 = Canvas.KEY_NUM7;
    static final int KEY_NUM8 = Canvas.KEY_NUM8;
    static final int KEY_NUM9 = Canvas.KEY_NUM9;
    static final int KEY_STAR = Canvas.KEY_STAR;
    static final int KEY_POUND = Canvas.KEY_POUND;

    // Game actions
    static final int ACTION_UP = Canvas.UP;
    static final int ACTION_LEFT = Canvas.LEFT;
    static final int ACTION_RIGHT = Canvas.RIGHT;
    static final int ACTION_DOWN = Canvas.DOWN;
    static final int ACTION_FIRE = Canvas.FIRE;

    // Game states
    static final int STATE_NONE = 0;
    static final int STATE_NORMAL = 1;
    static final int STATE_ROUNDWON = 2;    // Round won, waiting for the next round
    static final int STATE_ENTERSCORE = 3;  // Round lost, this is also when game over happens
    static final int STATE_STARTUP = 4;     // Starting a new game
    static final int STATE_NEXTROUND = 5;   // Starting the next round
    static final int STATE_GAMEOVER = 6;

    // Table to graph dependencies between all the various controls on the ui for navigation purposes
    // Columns: button, left, right, up, down
    private static final int[][] layoutTable = new int[][] {
        { BUT_BUTTON_TWIST, BUT_BUTTON_LAST, BUT_BUTTON_ENTER, BUT_BUTTON_A, BUT_BUTTON_LIST },
        { BUT_BUTTON_ENTER, BUT_BUTTON_TWIST, BUT_BUTTON_CLEAR, BUT_BUTTON_A, BUT_BUTTON_LIST },
        { BUT_BUTTON_CLEAR, BUT_BUTTON_ENTER, BUT_BUTTON_LAST, BUT_BUTTON_A, BUT_BUTTON_LIST },
        { BUT_BUTTON_LAST, BUT_BUTTON_CLEAR, BUT_BUTTON_TWIST, BUT_BUTTON_A, BUT_BUTTON_LIST },
        { BUT_BUTTON_LIST, BUT_BUTTON_LIST, BUT_BUTTON_LIST, BUT_BUTTON_ENTER, BUT_BUTTON_LIST },
        { BUT_BUTTON_A, BUT_BUTTON_F, BUT_BUTTON_B, BUT_BUTTON_A, BUT_BUTTON_TWIST },
        { BUT_BUTTON_B, BUT_BUTTON_A, BUT_BUTTON_C, BUT_BUTTON_B, BUT_BUTTON_TWIST },
        { BUT_BUTTON_C, BUT_BUTTON_B, BUT_BUTTON_D, BUT_BUTTON_C, BUT_BUTTON_TWIST },
        { BUT_BUTTON_D, BUT_BUTTON_C, BUT_BUTTON_E, BUT_BUTTON_D, BUT_BUTTON_TWIST },
        { BUT_BUTTON_E, BUT_BUTTON_D, BUT_BUTTON_F, BUT_BUTTON_E, BUT_BUTTON_TWIST },
        { BUT_BUTTON_F, BUT_BUTTON_E, BUT_BUTTON_A, BUT_BUTTON_F, BUT_BUTTON_TWIST },
    };

    private Rect scratchRect = new Rect();

    // The current game state
    private int state;
    // The word list, contains the dictionary
    private WordList wordList;

    // State
    private ImageLayer[] letterSlots;   // Letter slots
    private NumberDisplay minutesDisplay;
    private NumberDisplay secondsDisplay;
    private int score;                  // Score
    private ImageLayer[] usedTiles;     // Used letter slots
    private int usedCount;              // Used tiles count
    private int selectedIndex;          // Index of currently selected button
    private String currentWord;           // Current word
    private int wordsFound;             // Words found so far for the current word
    private int totalWords;             // Total words for the current word
    private int wordLength;             // Length of the word
    private boolean fullWordFound;             // Have we found at least one word of full length
    // Timer etc.
    private int timeLimit;              // Time limit in seconds
    private long elapsedMillis;             // Millis elapsed
    private String typedWord;             // Last word entered
    private int dialogTimer;           // Ticks until the dialog is hidden (-1 keeps it open)
    private int blinkCounter;           // For calculating blink animation
    private ImageLayer focusedButton;
    private ImageLayer[] buttons;         // All buttons

    // Frame counter for animation timing
    private int frameCounter;
    // Animation tick counter
    private long tickAccumulator;
    // Are we done yet?
    private boolean gameOver;
    // Buttons created?
    private boolean initialized;

    // Softkey labels
    private int leftLabel;
    private int rightLabel;
    private boolean labelsDirty;

    // Menu item waiting for confirmation
    private int pendingAction;

    // Help and about screens
    private boolean showHelp;
    private boolean showAbout;

    private boolean popupOpen;
    // Union of all the invalid rects since last paint
    private Rect dirtyRegion = new Rect();

    // Flag to indicate that pause is requested
    private boolean pauseRequested;

    public GameScreen createFirstScreen() { return new SplashScreen(this); }

    public GameScreen switchScreen(GameScreen result) {
        // Returning from the splash screen hands control back to this screen rather than ending
        // the app.
        if (result instanceof SplashScreen) {
            return this;
        }
    
        // Help and About are requested by flags set in the menu handler; each flag is cleared here
        // so the text screen is shown once per request.
        if (result == this && showHelp) {
            showHelp = false;
            return new TextScreen("Help",
                "THE GAME\n" +
                "Create words of at least three letters by selecting the letter balls in order.\n\n" +
                "You must guess one of the longest words to move to the next round, before the time runs out.\n\n" +
                "CONTROLS\n" +
                "Select letters with the arrow keys or the digits '1' through '6' on the keypad.\n\n" +
                "Enter (try a word):\n'#' key\n\n" +
                "Twist (scramble):\n'*' key\n\n" +
                "Clear last letter:\n'7' key\n\n" +
                "Last word:\n'9' key\n\n" +
                "See word list:\n'0' key\n\n" +
                "Pressing the 'OK' key performs the action of the highlighted button.\n\n" +
                "Pressing the up-arrow key moves the selected letter to the word row.\n\n" +
                "SUPPORT\n" +
                "Customer Service: help@lumen.example\n\n");
        }
        else if (result == this && showAbout) {
                showAbout = false;
                return new TextScreen("About",
                    "TextTwist " + version + "\n\n" +
                    "CREDITS\n" +
                    "TextTwist copyright (c) Puzzleworks Co. 2004\n\n" +
                    "J2ME version developed by Bright Pixel Studio\n\n" +
                    "Published by Lumen Games Ltd.\n" +
                    "(c) Lumen Games Ltd. 2004.\n" +
                    "All Rights Reserved.\n" +
                    "Lumen, Lumen Games and the bubbles logo are registered trademarks of Lumen Games Ltd.");
        }

        // Returning null once gameOver is set ends this screen; until then the game keeps running.
        return gameOver ? null : this;
    }

    /** GameScreen. Saves data before app shutdown. */
    public void unload()
    {
        // Writes the sound and vibration settings and the high score table, so both persist across
        // launches.
        saveOptions();
    }

    /** GameBase. Inform that app is about to be hidden. */
    public void onHide() {
    }

    /** GameScreen. Updates the game state before the frame is painted. */
    public void tick(long millis)
    {
        // Pause requests arrive from onPause, which may run on another thread; they are
        // handled here on the update thread, and the frame ends without any other game update.
        if (pauseRequested) {
            pauseRequested = false;
            // The word list is closed first so the menu opens over the letter board rather than
            // over the grid.
            if (isWordBoardOpen()) {
                setWordBoardVisible(false);
            }
            if (!isMenuOpen()) {
                setMainMenuVisible(true);
            }
            return;
        }

        // Starting a round: first hide the game tiles, then start it
        if (state == STATE_STARTUP || state == STATE_NEXTROUND) {
            if (isAnyTileActive()) {
                hideGameTiles();
                updateDirtyTiles();
            }
            else {
                startRound(state == STATE_STARTUP);
            }
            refreshLabels();
            return;
        }

        if (state == STATE_GAMEOVER) { // Game over
            // BUT_MENU_QUIT doubles as a flag here: while it is visible this is the first
            // game-over frame, and every tile except the background gets hidden.
            if (buttons[BUT_MENU_QUIT].isVisible()) { // First time setup
                // Hide all buttons except the background
                for (int i = 0; i < BUT_NUM_BUTTONS; i++) {
                    ImageLayer button = buttons[i];
                    if (button != null)
                        button.setVisible(i == BUT_BACKGROUND);
                }
                updateDirtyTiles();
                refreshLabels();
                return;
            }
            // Make dirt and exit
            gameOver = true;
            invalidate(null);
            return;
        }
        else if (state == STATE_NORMAL) { // Main game
            // Don't count 'paused' time 
            if (!buttons[BUT_MENU_QUIT].isVisible() && 
                (buttons[BUT_MENU_BACK] == null || !buttons[BUT_MENU_BACK].isVisible()) &&
                !buttons[BUT_SUBMENU_HIGHSCORES].isVisible())
            {
                elapsedMillis += millis;
            }
        }

        // Update buttons every 25 ms
        tickAccumulator += millis;
        // Tiles, timer and labels tick at a fixed 25 ms step. The remainder is kept but capped at
        // 25, so after a long stall only one extra step catches up. For example, after 70 ms one
        // tick runs and min(45, 25) = 25 carries over.
        if (tickAccumulator >= 25) {
            // Cap the accumulator
            tickAccumulator = Math.min(tickAccumulator - 25, 25);

            tickTimer();
            updateDirtyTiles();
            refreshLabels();
        }
    }

    /** GameScreen. True when the game ends or another screen (Help, About) is to be shown. */
    public boolean isFinished() { 
        return gameOver || showHelp || showAbout || popupOpen;
    }

    /**
     * Each tile reports the rectangle it changed in scratchRect, and that rectangle is added to
     * the dirty region. scratchRect is reset before each call so a tile that reports nothing
     * leaves no stale rectangle behind.
     */
    private void updateDirtyTiles() {
        // Update tiles
        for (int i = 0; i < buttons.length; i++)
        {
            ImageLayer button = buttons[i];
            if (button != null)
            {
                scratchRect.set(0, 0, 0, 0);
                if (button.update(frameCounter, scratchRect)) {
                    invalidate(scratchRect);
                }
            }
        }
        // Increment frame counter
        frameCounter++;
    }

    // Tick the time-based variables
    private void tickTimer() {
        // The elapsed time is cut to int, which is enough for the time limits used here, since
        // they are a few minutes at most.
        int seconds = timeLimit - (int)elapsedMillis / 1000;

        // dialogTimer counts ticks down to zero and then hides the dialog; -1 never reaches zero,
        // so a dialog with that value stays open until a key closes it. At 25 ms per tick, 80
        // ticks is about two seconds.
        if (dialogTimer > 0 && --dialogTimer == 0) {
            HighScoreTable table = (HighScoreTable)buttons[BUT_SUBMENU_HIGHSCORES];
            // Hide dialog
            buttons[BUT_SUBMENU_DIALOG].setVisible(false);
            // If top score we need to enter name for high score
            if (state == STATE_ENTERSCORE)
            {
                // After a lost round, a qualifying score opens name entry in the high score table;
                // otherwise the full word list is shown.
                if (table.qualifies(score)) { // Top score
                    // Hide the letter balls
                    for (int i = BUT_BUTTON_A; i <= BUT_BUTTON_F; i++) {
                        buttons[i].setVisible(false);
                    }
                    // Show the high scores dialog input
                    table.setVisible(true);
                    table.beginEntry(score);
                    setPendingLabels(0, 3);
                    // The score is zeroed once it has been handed to the table, so it is not
                    // entered a second time.
                    score = 0; // Score already reflected in table
                }
                else {
                    setWordBoardVisible(true);
                }
            }
        }

        // If still playing
        if (state == STATE_NORMAL) {
            // Display values change only when the second changes. In the last ten seconds a bell
            // sounds once per second.
            if (seconds >= 0) {
                final int remainingMinutes = seconds / 60;
                final int remainingSeconds = seconds % 60;

                // Has the timer changed?
                if (remainingSeconds != secondsDisplay.getDisplayValue())
                {
                    // Yes, change it
                    secondsDisplay.setValue(remainingSeconds);
                    minutesDisplay.setValue(remainingMinutes);
                    // Toll bell
                    if (seconds <= 10) {
                        MainCanvas.playSound(MainCanvas.soundTimeBell);
                    }
                }
            }
            else {
                // Set timer at 0
                secondsDisplay.setValue(0);
                minutesDisplay.setValue(0);
                // End the round
                endRound(false);
            }

            // The selected letter ball bobs up and down. blinkCounter advances every tick, but the
            // ball moves only on even values, and the counter wraps at 16. That gives y = 0..4..0
            // and an offset of -2..+2 pixels around row 73.
            if (selectedIndex >= BUT_BUTTON_A && selectedIndex <= BUT_BUTTON_F) {
                blinkCounter++;
                if (blinkCounter % 2 == 0)
                {
                    int slot = selectedIndex - BUT_BUTTON_A;
                    blinkCounter %= 16;

                    // Do blink
                    if (!((AnimatedSprite)letterSlots[slot]).isAnimating()) {
                        int y = blinkCounter / 2;
                        if (y > 4) y = 4 + (4 - y);
                        letterSlots[slot].setPosition(6 + 25 * slot, 73 - (y - 2));
                    }
                }
            }
        }
    }

    /** GameScreen. Paints itself. */
    public void paint(Graphics g, boolean clear)
    {
        // A full repaint invalidates the whole 176x208 screen and marks every tile dirty.
        // Otherwise, painting is skipped whenever nothing is dirty.
        if (clear) {
            invalidate(null);
            // Prepare buttons (mark them dirty)
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i] != null) buttons[i].markDirty();
            }
        }
        else if (dirtyRegion.width <= 0) {
            return;
        }

        // Remove clip
        g.setClip(0, 0, 176, 208);
        // The clip is reset to the full screen first, so the dirty rectangle is applied to a known
        // clip.
        if (!clear) {
            g.clipRect(dirtyRegion.left, dirtyRegion.top, dirtyRegion.width, dirtyRegion.height);
        }

        // Paint all buttons
        for (int i = 0; i < buttons.length; i++)
        {
            ImageLayer button = buttons[i];
            if (button != null) {
                Rect bounds = button.getBounds();
                // Tiles are painted in array order, so a higher button index draws on top of a
                // lower one.
                if (dirtyRegion.intersects(bounds)) {
                    button.paint(g);            
                }
            }
        }
        // Mark as no rect
        dirtyRegion.set(0, 0, 0, 0);
    }

    /**
     * Causes a rectangular region of the current canvas to be repainted.
     */
    public void invalidate(Rect rect)
    {
        // A null rectangle means the whole 176x208 screen. An empty rectangle is ignored. The
        // first rectangle is copied and later ones are merged by union.
        if (rect == null) {
            dirtyRegion.set(0, 0, 176, 208);
        }
        else if (rect.width == 0) {
            return;
        }
        else if (dirtyRegion.width == 0) {
            dirtyRegion.copyFrom(rect);
        }
        else {
            dirtyRegion.unionWith(rect);
        }
    }

    /**
     * Copies the dirty region into the given rect; returns true if anything is dirty.
     */
    public boolean needsRedraw(Rect rect) 
    {
        // The dirty region is copied out whether it is empty or not; the return value says whether
        // anything is dirty.
        rect.copyFrom(dirtyRegion);
        return dirtyRegion.width > 0;
    }


    /**
     * Set the label indices for the soft key labels
     */
    private void setPendingLabels(int leftIndex, int rightIndex)
    {
        // Labels are marked dirty only when an index really changes, so refreshLabels does no work
        // when the labels are unchanged.
        if (this.leftLabel != leftIndex) {
            this.leftLabel = leftIndex;
            labelsDirty = true;
        }
        if (this.rightLabel != rightIndex) {
            this.rightLabel = rightIndex;
            labelsDirty = true;
        }
    }

    /**
     * Refresh soft key labels
     */
    private void refreshLabels() {

        if (!labelsDirty) return;
        labelsDirty = false;

        // -1 hides that soft key. Any other value is a frame of Soft.png, with indices matching
        // buttonLabels.
        if (leftLabel == -1) {
            buttons[BUT_SOFTLEFT].setVisible(false);
        }
        else {
            ((AnimatedSprite)buttons[BUT_SOFTLEFT]).setFrame(leftLabel);
            buttons[BUT_SOFTLEFT].setVisible(true);
        }

        if (rightLabel == -1) {
            buttons[BUT_SOFTRIGHT].setVisible(false);
        }
        else {
            ((AnimatedSprite)buttons[BUT_SOFTRIGHT]).setFrame(rightLabel);
            buttons[BUT_SOFTRIGHT].setVisible(true);
        }
    }

    /**
     * Hide all buttons except the background, labels and word boxes
     */
    private void hideGameTiles() {
        for (int i = 0; i < BUT_NUM_BUTTONS; i++) {
            ImageLayer button = buttons[i];
            if (button == null) continue;

            // The background, the score and time labels, and the word boxes stay visible between
            // rounds. Every other tile is hidden.
            final boolean visible = (i == BUT_BACKGROUND || i == BUT_LABEL_SCORE || 
                i == BUT_LABEL_TIME || i == BUT_WORD_BOXES);
            button.setVisible(visible);
        }
    }

    /**
     * Determine whether any tiles are still active
     */
    private boolean isAnyTileActive() {
        for (int i = 0; i < BUT_NUM_BUTTONS; i++) {
             ImageLayer button = buttons[i];
             // Uses the same set of always-on tiles as hideGameTiles. The two lists must stay in
             // step, or tick() will never leave the startup state.
             if (button != null && i != BUT_BACKGROUND && i != BUT_LABEL_SCORE && i != BUT_LABEL_TIME && 
                i != BUT_WORD_BOXES && button.isVisible()) 
                return true;
         }
         return false;
    }
 
    public Displayable getDisplayable()
    {
        return MainCanvas.getScreen();
    }

    /** GameScreen. Application has been put the foreground, set up the game can paint itself. */
    public void load() throws Exception
    {
        labelsDirty = true;

        // On later calls, for example after the app returns to the foreground, the screen is only
        // refreshed. Creating the buttons a second time would reset the game.
        if (initialized) {
            tickTimer();
            updateDirtyTiles();
            refreshLabels();
            return;
        }
        initialized = true;

        state = STATE_NONE;
        frameCounter = 0;
        tickAccumulator = 0;

        // Initialize the soft key labels
        leftLabel = -1;
        rightLabel = -1;

        // Initialize the word list
        wordList = new WordList();
        // The buttons must exist before loadOptions runs, because it writes the menu texts and the
        // high score table into them.
        wordList.load();

        // Initialize used letters
        usedTiles = new ImageLayer[6];
        // Initialize current letters to be used
        letterSlots = new ImageLayer[6];

        // Create game ui
        createButtons();

        // Loads options from persistent storage
        loadOptions();

        // Load game sounds
        MainCanvas.loadSounds();

        // Now show the menu!
        setMainMenuVisible(true);
    }

    /** Loads options from persistent storage */
    private void loadOptions() {
        synchronized (saveLock)
        {
            int saveVersion = 0;
            byte[] data = null;
        
            try {
                // A missing or unreadable record store is silently skipped, and the default
                // options stay in place. Only record 1 is read.
                RecordStore rs = RecordStore.openRecordStore("TextTwist", false);
                if (rs.getNumRecords() > 0) {
                    data = rs.getRecord(1);
                }
                rs.closeRecordStore();
            }
            catch (Exception e) {}

            if (data != null)
            {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

                try
                {
                    saveVersion = dis.readInt();
                    // A save with a different version is ignored whole, including its high scores,
                    // so the read order below must match saveOptions.
                    if (saveVersion == SAVE_VERSION)
                    {
                        boolean soundOn = dis.readBoolean();
                        boolean vibOn = dis.readBoolean();
    
                        MainCanvas.setSoundEnabled(soundOn);
                        MainCanvas.setHapticsEnabled(vibOn);
    
                        // The sound and vibration items exist only on some devices, so they are
                        // null-checked.
                        if (buttons[BUT_MENU_SOUND] != null) {
                            ((SelectItem)buttons[BUT_MENU_SOUND]).setText(soundOn ? "Sound: On" : "Sound: Off");
                        }
                        if (buttons[BUT_MENU_VIBRATE] != null) {
                            ((SelectItem)buttons[BUT_MENU_VIBRATE]).setText(vibOn ? "Vibration: On" : "Vibration: Off");
                        }
    
                        ((HighScoreTable)buttons[BUT_SUBMENU_HIGHSCORES]).load(dis);
                    }
                    dis.close();
                }
                catch (Exception e) {}
    
            }
        }
    }

    /** Save options to persistent storage */
    private void saveOptions()
    {
        synchronized (saveLock)
        {
            // Field order: version int, sound boolean, vibration boolean, then the high score
            // table. loadOptions reads them back in the same order.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte[] data;
    
            try
            {
                // Save version
                dos.writeInt(SAVE_VERSION);
                // Sound, vibra
                dos.writeBoolean(MainCanvas.isSoundEnabled());
                dos.writeBoolean(MainCanvas.isHapticsEnabled());
                // High scores
                ((HighScoreTable)buttons[BUT_SUBMENU_HIGHSCORES]).save(dos);
    
                dos.close();
            }
            catch (Exception e)
            {
                logMessage("ResourceManager: Couldn't write options");
                return;
            }
    
            data = baos.toByteArray();
    
            try {
                // The single record is always record 1, which is the record loadOptions reads. It
                // is overwritten in place, so a failed write keeps the old options.
                RecordStore rs = RecordStore.openRecordStore("TextTwist", true);
                if (rs.getNumRecords() > 0)
                    rs.setRecord(1, data, 0, data.length);
                else
                    rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
                logMessage("ResourceManager: Couldn't write options");
            }
        }
    }

    /**
     * Create all the buttons
     */
    private void createButtons() throws Exception
    {
        // Create buttons
        buttons = new ImageLayer[BUT_NUM_BUTTONS];

        // Background
        ImageLayer background = new ImageLayer();
        background.setImage(loadImage("/Bgnd.png"));
        buttons[BUT_BACKGROUND] = background;

        // Dialog frame
        AnimatedSprite dialogFrame = new AnimatedSprite(loadImage("/Dialog.png"), 1, 7);
        dialogFrame.setPosition(12, 104);
        dialogFrame.setVisible(false);
        buttons[BUT_SUBMENU_DIALOG] = dialogFrame;

        // Word grid
        WordGrid wordBoard = new WordGrid(loadImage("/LettersGuessed.png"), loadImage("/LettersNotGuessed.png"), 
            4, 34, 168, 131);
        wordBoard.setVisible(false);
        buttons[BUT_WORDBOARD] = wordBoard;

        // Current letters icons
        Image lettersImg = loadImage("/Balls.png");
        // One sprite sheet serves all six letter balls. Frame 0 is unused for letters; letter n of
        // the alphabet is frame n+1, and the frames are used this way throughout.
        AnimatedSprite balls = new AnimatedSprite(lettersImg, 9, LetterLayout.rowCount);
        balls.setVisible(false);
        // Each ball gets its own copy so that position and frame can differ from ball to ball.
        for (int i = BUT_BUTTON_A; i <= BUT_BUTTON_F; i++) {
            buttons[i] = balls.copy();
        }
        // Score / time labels
        Image labels = loadImage("/Labels.png");
        AnimatedSprite label1 = new AnimatedSprite(labels, 1, 2);
        label1.setVisible(false);
        label1.setFrame(0);
        label1.setPosition(2, 166);
        buttons[BUT_LABEL_SCORE] = label1;
        AnimatedSprite label2 = new AnimatedSprite(labels, 1, 2);
        label2.setVisible(false);
        label2.setFrame(1);
        label2.setPosition(2, 180);
        buttons[BUT_LABEL_TIME] = label2;
        // Word boxes
        AnimatedSprite wordBoxes = new AnimatedSprite(loadImage("/Boxes.png"), 1, 1);
        wordBoxes.setVisible(false);
        wordBoxes.setPosition(4, 36);
        buttons[BUT_WORD_BOXES] = wordBoxes;

        // Game control buttons
        Image controls = loadImage("/GameButtons.png");
        // Clear button
        Indicator clearBtn = new Indicator(controls, 1, 4, 2, 2, 2);
        clearBtn.setActive(true);
        clearBtn.setVisible(false);
        clearBtn.setPosition(91, 108);
        buttons[BUT_BUTTON_CLEAR] = clearBtn;
        // Enter button
        Indicator enterBtn = new Indicator(controls, 1, 4, 1, 1, 1);
        enterBtn.setActive(true);
        enterBtn.setVisible(false);
        enterBtn.setPosition(48, 108);
        buttons[BUT_BUTTON_ENTER] = enterBtn;
        // Last word button
        Indicator lastBtn = new Indicator(controls, 1, 4, 3, 3, 3);
        lastBtn.setActive(true);
        lastBtn.setVisible(false);
        lastBtn.setPosition(134, 108);
        buttons[BUT_BUTTON_LAST] = lastBtn;
        // Twist Button
        Indicator twistBtn = new Indicator(controls, 1, 4, 0, 0, 0);
        twistBtn.setActive(true);
        twistBtn.setVisible(false);
        twistBtn.setPosition(5, 108);
        buttons[BUT_BUTTON_TWIST] = twistBtn;
        // Word list button
        Indicator listBtn = new Indicator(loadImage("/ButtonList.png"), 1, 1, 1, 1, 1);
        listBtn.setActive(true);
        listBtn.setVisible(false);
        listBtn.setPosition(37, 140);
        buttons[BUT_BUTTON_LIST] = listBtn;

        // Menu items
        createMenuButtons();

        // Numbers
        Image numsImg = loadImage("/Numbers.png");
        NumberDisplay scoreDisplay = new NumberDisplay(false, false);
        scoreDisplay.setImage(numsImg);
        scoreDisplay.setPosition(49, 168);
        scoreDisplay.setAlignment(0);
        scoreDisplay.setValue(0);
        scoreDisplay.setVisible(false);
        buttons[BUT_SCORES_SCORE] = scoreDisplay;
        // Minutes
        minutesDisplay = new NumberDisplay(false, false);
        minutesDisplay.setImage(numsImg);
        minutesDisplay.setPosition(49, 182);
        minutesDisplay.setAlignment(0);
        minutesDisplay.setValue(0);
        scoreDisplay.setVisible(false);
        buttons[BUT_TIMER_MINUTES] = minutesDisplay;
        // Seconds
        secondsDisplay = new NumberDisplay(false, false);
        secondsDisplay.setImage(numsImg);
        // The seconds sit 13 pixels to the right of the minutes and always show two digits, for
        // example 1:05.
        secondsDisplay.setPosition(49 + 13, 182);
        secondsDisplay.setAlignment(0);
        secondsDisplay.setMinDigits(2);
        secondsDisplay.setValue(0);
        scoreDisplay.setVisible(false);
        buttons[BUT_TIMER_SECONDS] = secondsDisplay;
        // Words found
        NumberDisplay wordsDisplay = new NumberDisplay(false, false);
        wordsDisplay.setImage(numsImg);
        wordsDisplay.setPosition(165, 46);
        wordsDisplay.setAlignment(1);
        wordsDisplay.setValue(0);
        wordsDisplay.setVisible(false);
        buttons[BUT_SCORES_WORDS] = wordsDisplay;
        // Total words
        NumberDisplay scoreAll = new NumberDisplay(false, false);
        scoreAll.setImage(numsImg);
        scoreAll.setPosition(165, 67);
        scoreAll.setAlignment(1);
        scoreAll.setValue(0);
        scoreAll.setVisible(false);
        buttons[BUT_SCORES_ALL] = scoreAll;

        // Softkeys bar - right
        Image softkeys = loadImage("/Soft.png");
        AnimatedSprite softRight = new AnimatedSprite(softkeys, 1, 6);
        softRight.setFrame(0);
        // The right soft key is right-aligned with a 2-pixel margin, on the same baseline 13
        // pixels above the bottom edge as the left key.
        softRight.setPosition(176 - 2 - softRight.layerWidth, 208 - 13);
        softRight.setVisible(false);
        buttons[BUT_SOFTRIGHT] = softRight;
        // Softkeys bar - left
        AnimatedSprite softLeft = new AnimatedSprite(softkeys, 1, 6);
        softLeft.setFrame(0);
        softLeft.setPosition(2, 208 - 13);
        softLeft.setVisible(false);
        buttons[BUT_SOFTLEFT] = softLeft;

        // Highscores
        HighScoreTable scoreTable = new HighScoreTable(176, 208 - 13);
        scoreTable.setPosition(0, 0);
        scoreTable.setVisible(false);
        buttons[BUT_SUBMENU_HIGHSCORES] = scoreTable;
    }

    private boolean hasOptionsMenu() {
        // The options menu exists only when at least one of its items, sound or vibration, can be
        // shown. BUT_MENU_OPTIONS stays null otherwise.
        return MainCanvas.isSoundSupported() || MainCanvas.isVibrationSupported();
    }

    /**
     * Create the main menu and options menu items.
     */
    private void createMenuButtons() throws Exception
    {
        Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        // Add menu buttons
        final int itemX = 88;
        final int itemStart = 28;
        int itemHeight = 17;
        int currentItem = itemStart;

        // Resume button (only shown when game in progress)
        SelectItem resBtn = new SelectItem("Resume Game", menuFont, 0xFFFFFF, 0, true, false);
        // The offset is added before each item is placed, so the first item sits at 28 + 17 = 45.
        // Each item present moves the ones after it down by 17.
        currentItem += itemHeight;
        resBtn.setPositionCentered(itemX, currentItem);
        resBtn.setVisible(false);
        buttons[BUT_MENU_RESUME] = resBtn;

        // New game button
        SelectItem newBtn = new SelectItem("New Game", menuFont, 0xFFFFFF, 0, true, false);
        currentItem += itemHeight;
        newBtn.setPositionCentered(itemX, currentItem);
        newBtn.setVisible(false);
        buttons[BUT_MENU_NEW] = newBtn;

        // High Scores button
        SelectItem scoresBtn = new SelectItem("High Scores", menuFont, 0xFFFFFF, 0, true, false);
        currentItem += itemHeight;
        scoresBtn.setPositionCentered(itemX, currentItem);
        scoresBtn.setVisible(false);
        buttons[BUT_MENU_SCORES] = scoresBtn;

        // Options button
        if (hasOptionsMenu())
        {
            SelectItem optionsBtn = new SelectItem("Options", menuFont, 0xFFFFFF, 0, true, false);
            currentItem += itemHeight;
            optionsBtn.setPositionCentered(itemX, currentItem);
            optionsBtn.setVisible(false);
            buttons[BUT_MENU_OPTIONS] = optionsBtn;
        }

        // Help button
        SelectItem helpBtn = new SelectItem("Help", menuFont, 0xFFFFFF, 0, true, false);
        currentItem += itemHeight;
        helpBtn.setPositionCentered(itemX, currentItem);
        helpBtn.setVisible(false);
        buttons[BUT_MENU_HELP] = helpBtn;

        // About button
        SelectItem aboutBtn = new SelectItem("About", menuFont, 0xFFFFFF, 0, true, false);
        currentItem += itemHeight;
        aboutBtn.setPositionCentered(itemX, currentItem);
        aboutBtn.setVisible(false);
        buttons[BUT_MENU_ABOUT] = aboutBtn;

        // Exit button
        SelectItem quitBtn = new SelectItem("Exit", menuFont, 0xFFFFFF, 0, true, false);
        currentItem += itemHeight;
        quitBtn.setPositionCentered(itemX, currentItem);
        quitBtn.setVisible(false);
        buttons[BUT_MENU_QUIT] = quitBtn;

        // Menu cursors
        Image menuCursor = loadImage("/Menu.png");
        AnimatedSprite menuLeft = new AnimatedSprite(menuCursor, 1, 1);
        menuLeft.setVisible(false);
        menuLeft.setFrame(0);      
        buttons[BUT_MENU_CURSOR_LEFT] = menuLeft;
        // The right cursor is a copy of the left one, so both can be placed on either side of the
        // focused item.
        buttons[BUT_MENU_CURSOR_RIGHT] = menuLeft.copy();

        // Without an options menu, the sound, vibration and back items stay null; callers check
        // for null before using them.
        if (!hasOptionsMenu()) {
            return;
        }

        // Options menu
        currentItem = 58;

        // Sound
        if (MainCanvas.isSoundSupported())
        {
            SelectItem soundBtn = new SelectItem(MainCanvas.isSoundEnabled() ? 
                "Sound: On" : "Sound: Off", menuFont, 0xFFFFFF, 0, true, false);
            currentItem += itemHeight;
            soundBtn.setPositionCentered(itemX, currentItem);
            soundBtn.setVisible(false);
            buttons[BUT_MENU_SOUND] = soundBtn;
        }

        // Vibration
        if (MainCanvas.isVibrationSupported())
        {
            SelectItem vibrateBtn = new SelectItem(MainCanvas.isHapticsEnabled() ? 
                "Vibration: On" : "Vibration: Off" , menuFont, 0xFFFFFF, 0, true, false);
            currentItem += itemHeight;
            vibrateBtn.setPositionCentered(itemX, currentItem);
            vibrateBtn.setVisible(false);
            buttons[BUT_MENU_VIBRATE] = vibrateBtn;
        }

        // Back
        SelectItem backBtn = new SelectItem("Back", menuFont, 0xFFFFFF, 0, true, false);
        currentItem += itemHeight;
        backBtn.setPositionCentered(itemX, currentItem);
        backBtn.setVisible(false);
        buttons[BUT_MENU_BACK] = backBtn;
    }

    public void setActiveItem(final ImageLayer newButton) {

        // Unfocus the previous item
        if (focusedButton != null) {
            // The old focus item goes back to its normal look (state or value 1). Calling
            // setVisible with its current visibility redraws it without showing or hiding
            // it.
            boolean oldVis = focusedButton.isVisible();
            if (focusedButton instanceof Indicator) {
                ((Indicator)focusedButton).setState(1);
            }
            else if (focusedButton instanceof SelectItem) {
                ((SelectItem)focusedButton).setValue(1);
                buttons[BUT_MENU_CURSOR_LEFT].setVisible(false);
                buttons[BUT_MENU_CURSOR_RIGHT].setVisible(false);
            }
            focusedButton.setVisible(oldVis);
        }
        focusedButton = newButton;
        if (focusedButton != null) {
            if (focusedButton instanceof Indicator) {
                Indicator ind = (Indicator)focusedButton;
                // Inactive indicators are not highlighted. A SelectItem gets the cursors only when
                // isSet is true, and they sit 4 pixels to either side of it.
                if (ind.isActive())
                    ind.setState(2);
            }
            else if (focusedButton instanceof SelectItem) {
                SelectItem select = (SelectItem)focusedButton;
                if (select.isSet()) {
                    select.setValue(2);
                    // Add cursors
                    int cursorWidth = buttons[BUT_MENU_CURSOR_LEFT].getWidth();
                    buttons[BUT_MENU_CURSOR_LEFT].setPosition(
                        select.getX() - cursorWidth - 4, select.getY() + 2);
                    buttons[BUT_MENU_CURSOR_LEFT].setVisible(true);

                    buttons[BUT_MENU_CURSOR_RIGHT].setPosition(
                        select.getX() + select.getWidth() + 4, select.getY() + 2);
                    buttons[BUT_MENU_CURSOR_RIGHT].setVisible(true);
                }
            }
        }
    }

    public boolean isActive(ImageLayer item) {
        return item != null && item == focusedButton;
    }

    /** GameScreen. Should handle all key events. */
    public void handleKey(int keyCode, int action)
    {
        // The dialog frame selects the meaning of the keys. Frame 5 asks to confirm new game or
        // exit, frame 6 asks to confirm clearing the high scores, and frame 4 is the lost-round
        // dialog, which swallows keys until its timer ends.
        AnimatedSprite dialog = (AnimatedSprite)buttons[BUT_SUBMENU_DIALOG];

        if (dialog.isVisible()) {
            // Confirmation dialog (new game / exit)
            if (dialog.getFrame() == 5) {
                if (keyCode == KEY_SOFT_LEFT || action == ACTION_FIRE) {
                    if (pendingAction == BUT_MENU_QUIT) {
                        state = STATE_GAMEOVER;
                        // Change the soft key labels
                        setPendingLabels(-1, -1);
                    }
                    else {
                        // Start a new game
                        queueRound(true);
                    }
                    dialog.setVisible(false);
                }
                else if (keyCode == KEY_SOFT_RIGHT) {
                    setPendingLabels(0, 3);
                    dialog.setVisible(false);
                }
                return;
            }
            // Clear high scores dialog?
            else if (dialog.getFrame() == 6)
            {
                HighScoreTable table = (HighScoreTable)buttons[BUT_SUBMENU_HIGHSCORES];
                if (keyCode == KEY_SOFT_LEFT || action == ACTION_FIRE) {
                    // Reset
                    table.reset();
                    dialog.setVisible(false);
                    // Change labels
                    setPendingLabels(0, -1);
                }
                else if (keyCode == KEY_SOFT_RIGHT) {
                    table.invalidate();
                    if (table.getCount() > 0)
                    {
                        setPendingLabels(0, 5);
                    }
                    else {
                        setPendingLabels(0, -1);
                    }
                    dialog.setVisible(false);
                }
                return;
            }
            else if (dialog.getFrame() == 4) {
                return;
            }
        }
        // Hide the dialog
        dialog.setVisible(false);

        // Handle input field key presses
        if (buttons[BUT_SUBMENU_HIGHSCORES].isVisible()) 
        {
            // Make these keys result in hiding the high score table
            HighScoreTable table = (HighScoreTable)buttons[BUT_SUBMENU_HIGHSCORES];
            // Keys the table does not consume close it. After a lost round, closing the table
            // leads to the word list.
            if (!handleInputField(table, keyCode, action)) // Not processed
            {
                table.setVisible(false);

                if (state == STATE_ENTERSCORE) {
                    setWordBoardVisible(true);
                }
                else {
                    boolean inRound = (state == STATE_NORMAL || state == STATE_ROUNDWON);
                    setPendingLabels(0, inRound ? 3 : -1);
                }
            }
        }
        else {
            // Handle keys in submenu
            if (buttons[BUT_MENU_BACK] != null && buttons[BUT_MENU_BACK].isVisible()) {
                handleOptionsMenu(keyCode, action);
            }
            else {
                // Handle main menu
                if (buttons[BUT_MENU_QUIT].isVisible()) {
                    handleMainMenu(keyCode, action);
                }
                else if (buttons[BUT_WORDBOARD].isVisible()) {
                    handleWordBoardKey(keyCode, action);
                }
                else {
                    handleLetterKey(keyCode, action);
                }
            }
        }
    }

    private boolean handleOptionsMenu(int keyCode, int action)
    {
        // The key list must follow the order in which showSubMenu displays the items: sound, then
        // vibration, then back.
        int[] keys = new int[4];
        int numKeys = 0;
        if (MainCanvas.isSoundSupported()) {
            keys[numKeys++] = BUT_MENU_SOUND;
        }
        if (MainCanvas.isVibrationSupported()) {
            keys[numKeys++] = BUT_MENU_VIBRATE;
        }
        keys[numKeys++] = BUT_MENU_BACK;
        int focusedIndex = 0;
        
        for (int i = 0; i < numKeys; i++) {
            if (isActive(buttons[keys[i]])) {
                focusedIndex = i;
                break;
            }
        }


        if (keyCode == KEY_SOFT_RIGHT) { // Cancel
            // Hide the submenu
            showSubMenu(false);
            return true;
        }

        if (keyCode == KEY_SOFT_LEFT || action == ACTION_FIRE) {
            switch (keys[focusedIndex]) {
            case BUT_MENU_SOUND:
                if (MainCanvas.isSoundSupported()) {
                    boolean on = !MainCanvas.isSoundEnabled();
                    MainCanvas.setSoundEnabled(on);
                    ((SelectItem)buttons[BUT_MENU_SOUND]).setText(
                        on ? "Sound: On": "Sound: Off");
                    setActiveItem(buttons[BUT_MENU_SOUND]);
                    MainCanvas.playSound(MainCanvas.soundRoundWon);
                }
                return true;
            case BUT_MENU_VIBRATE:
                if (MainCanvas.isVibrationSupported()) {
                    boolean on = !MainCanvas.isHapticsEnabled();
                    MainCanvas.setHapticsEnabled(on);
                    ((SelectItem)buttons[BUT_MENU_VIBRATE]).setText(
                        on ? "Vibration: On": "Vibration: Off");
                    setActiveItem(buttons[BUT_MENU_VIBRATE]);
                    MainCanvas.vibrate(500);
                }
                return true;
            case BUT_MENU_RETURN:
                return true;        // Ignored
            case BUT_MENU_BACK:
                // Hide the submenu
                showSubMenu(false);
                break;
            default:
                break;
            }
        }
        // Up / down (left / right are ignored)
        else if (action == ACTION_UP) {
            --focusedIndex;
            if (focusedIndex < 0)
                focusedIndex = numKeys - 1;
            setActiveItem(buttons[keys[focusedIndex]]);
            return true;
        }
        else if (action == ACTION_DOWN) {
            ++focusedIndex;
            if (focusedIndex >= numKeys)
                focusedIndex = 0;
            setActiveItem(buttons[keys[focusedIndex]]);
            return true;
        }

        return false;
    }

    private boolean handleMainMenu(int keyCode, int action)
    {
        int[] keys;
        if (hasOptionsMenu()) {
            keys = new int[] {
                BUT_MENU_RESUME, BUT_MENU_NEW, BUT_MENU_SCORES, BUT_MENU_OPTIONS,
                BUT_MENU_HELP, BUT_MENU_ABOUT, BUT_MENU_QUIT,
            };
        }
        else {
            keys = new int[] {
                BUT_MENU_RESUME, BUT_MENU_NEW, BUT_MENU_SCORES,
                BUT_MENU_HELP, BUT_MENU_ABOUT, BUT_MENU_QUIT,
            };
        }

        // While a round is not running, Resume is hidden. Starting the wrap-around at index 1
        // keeps focus from landing on the hidden item.
        int mbase = buttons[keys[0]].isVisible() ? 0 : 1;

        // Find keyboard candidate
        int focusedIndex = 0;
        for (int i = 0; i < keys.length; i++) {
            if (isActive(buttons[keys[i]])) {
                focusedIndex = i;
                break;
            }
        }


        if (keyCode == KEY_SOFT_RIGHT) { // Cancel
            // Close the menu if in a game
            if (state == STATE_NORMAL) {
                setMainMenuVisible(false);
            }
            return true;
        }
        else if (keyCode == KEY_SOFT_LEFT || action == ACTION_FIRE) { // Select (left/right ignored)
            switch (keys[focusedIndex]) {
            case BUT_MENU_RESUME:
                if (state == STATE_NORMAL) {
                    // Close the menu if in a game
                    setMainMenuVisible(false);
                }
                else if (state == STATE_ROUNDWON) {
                    // Go on with the next round
                    queueRound(false);
                }
                return true;
            case BUT_MENU_NEW: {
                if (buttons[BUT_MENU_RESUME].isVisible())
                {
                    // Ask
                    AnimatedSprite dialog = (AnimatedSprite)buttons[BUT_SUBMENU_DIALOG];
                    dialog.setFrame(5);
                    dialog.setVisible(true);
                    // -1 keeps the confirmation dialog open until a soft key answers it.
                    dialogTimer = -1; // Permanent
                    pendingAction = BUT_MENU_NEW;
                    // Change the soft key labels
                    setPendingLabels(1, 2);
                }
                else {
                    // Start a new game
                    queueRound(true);
                }
                return true;
            }
            case BUT_MENU_HELP:
                showHelp = true;
                return true;
            case BUT_MENU_ABOUT:
                showAbout = true;
                return true;
            case BUT_MENU_SCORES: {
                HighScoreTable scoreTable = ((HighScoreTable)buttons[BUT_SUBMENU_HIGHSCORES]);
                scoreTable.setVisible(true);
                scoreTable.endEntry();
                // Set labels
                if (scoreTable.getCount() > 0) {
                    setPendingLabels(0, 5);
                }
                else {
                    setPendingLabels(0, -1);
                }
                return true;
            }
            case BUT_MENU_OPTIONS:
                showSubMenu(true);
                break;
            case BUT_MENU_QUIT:
                if (buttons[BUT_MENU_RESUME].isVisible())
                {
                    // Ask
                    AnimatedSprite dialog = (AnimatedSprite)buttons[BUT_SUBMENU_DIALOG];
                    dialog.setFrame(5);
                    dialog.setVisible(true);
                    dialogTimer = -1; // Permanent
                    pendingAction = BUT_MENU_QUIT;
                    // Change the soft key labels
                    setPendingLabels(1, 2);
                }
                else {
                    // With no game in progress, Exit quits at once without asking.
                    state = STATE_GAMEOVER;
                    // Change the soft key labels
                    setPendingLabels(-1, -1);
                }
                return true;
            default:
                break;
            }
        }
        else if (action == ACTION_UP) {
            --focusedIndex;
            if (focusedIndex < mbase)
                focusedIndex = keys.length - 1;
            setActiveItem(buttons[keys[focusedIndex]]);
            return true;
        }
        else if (action == ACTION_DOWN) {
            ++focusedIndex;
            if (focusedIndex >= keys.length)
                focusedIndex = mbase;
            setActiveItem(buttons[keys[focusedIndex]]);
            return true;
        }
        return false;
    }
    
    private boolean handleWordBoardKey(int keyCode, int action)
    {
        // Close the word list
        if (state == STATE_NORMAL && 
            (keyCode == KEY_SOFT_LEFT || 
             keyCode == KEY_SOFT_RIGHT || 
             action == ACTION_FIRE || 
             keyCode == KEY_NUM0)) 
        {
            setWordBoardVisible(false);
            return true;
        }
        else if (state == STATE_ROUNDWON && (keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT || action == ACTION_FIRE)) {
            // Go on with the next round
            queueRound(false);
            return true;
        }
        else if (state == STATE_ENTERSCORE && dialogTimer <= 0 && 
            (keyCode == KEY_SOFT_LEFT || action == ACTION_FIRE)) 
        {
            state = STATE_NONE; // Game over, back to the menu
            setWordBoardVisible(false);
            setMainMenuVisible(true);
            return true;
        }

        // Pass up/down..
        WordGrid grid = ((WordGrid)buttons[BUT_WORDBOARD]);
        if (action == ACTION_UP) {
            grid.scrollUp();
        }
        else if (action == ACTION_DOWN) {
            grid.scrollDown();
        }

        return false;
    }

    public int findNextButton(int curIdx, int relation) {
        // relation: 1=left, 2=right, 3=up, 4=down
        if (curIdx < 0) {
            return BUT_BUTTON_TWIST;
        }
        int key;
        ImageLayer button;
        do {
            key = layoutTable[curIdx][relation];
            curIdx = findLayoutRow(key);
            button = buttons[key];
        }
        // Skip inactive buttons
        while (curIdx != -1 && button instanceof Indicator && !((Indicator)button).isActive());

        return key;
    }

    private boolean handleLetterKey(int keyCode, int action)
    {
        // Unfocus the current button and find its row in the layout table
        int selectedRow = unfocusSelected();

        if (keyCode == KEY_NUM1) {
            moveLetterToWord(0); // Move in the order of the letters
        }
        else if (keyCode == KEY_NUM2) {
            moveLetterToWord(1); // Move in the order of the letters
        }
        else if (keyCode == KEY_NUM3) {
            moveLetterToWord(2); // Move in the order of the letters
        }
        else if (keyCode == KEY_NUM4) {
            moveLetterToWord(3); // Move in the order of the letters
        }
        else if (keyCode == KEY_NUM5) {
            moveLetterToWord(4); // Move in the order of the letters
        }
        else if (keyCode == KEY_NUM6) {
            moveLetterToWord(5); // Move in the order of the letters
        }
        else if (keyCode == KEY_NUM7) {
            // Clear last letter
            returnLettersToRack(false);
        }
        else if (keyCode == KEY_NUM8) {
            // Not assigned
        }
        else if (keyCode == KEY_NUM9) {
            // Last word
            fillWord(typedWord);
        }
        else if (keyCode == KEY_NUM0) {
            // Show the word list
            setWordBoardVisible(true);
            selectedIndex = BUT_BUTTON_A;
        }
        else if (keyCode == KEY_STAR) {
            // Do twist
            animateTwist();
        }
        else if (keyCode == KEY_POUND) {
            // Try entered word
            if (submitWord()) {
                return true;
            }
        }
        // Press the currently selected button
        else if (keyCode == KEY_SOFT_LEFT || action == ACTION_FIRE) {
            switch (selectedIndex)
            {
            case BUT_BUTTON_ENTER:
                if (submitWord())
                    return true;
                    
                selectedIndex = BUT_BUTTON_A;
                break;

            case BUT_BUTTON_TWIST:
                selectedIndex = animateTwist();
                break;

            case BUT_BUTTON_CLEAR:
                selectedIndex = returnLettersToRack(false);
                break;

            case BUT_BUTTON_LAST:
                selectedIndex = fillWord(typedWord);
                break;

            case BUT_BUTTON_LIST:
                setWordBoardVisible(true);
                selectedIndex = BUT_BUTTON_A;
                break;

            default:
                selectedIndex = moveLetterToWord(selectedIndex - BUT_BUTTON_A);
                break;
            }
        }
        else if (keyCode == KEY_SOFT_RIGHT) {
            // Return to main menu
            setMainMenuVisible(true);
            // Return handled
            return true;
        }
        else if (action == ACTION_LEFT) {
            selectedIndex = findNextButton(selectedRow, 1);
            // Landing on a letter that is already used moves on to the nearest remaining ball;
            // with none left, Enter is selected.
            if (selectedIndex >= BUT_BUTTON_A && selectedIndex <= BUT_BUTTON_F) {
                selectedIndex = prevLetterSlot(selectedIndex);
                if (selectedIndex < 0) {
                    selectedIndex = BUT_BUTTON_ENTER;
                }
            }
        }
        else if (action == ACTION_RIGHT) {
            selectedIndex = findNextButton(selectedRow, 2);
            if (selectedIndex >= BUT_BUTTON_A && selectedIndex <= BUT_BUTTON_F) {
                selectedIndex = nextLetterSlot(selectedIndex);
                if (selectedIndex < 0) {
                    selectedIndex = BUT_BUTTON_ENTER;
                }
            }
        }
        else if (action == ACTION_UP) {
            // Take the selected letter or move up
            if (selectedRow == -1) {
                selectedIndex = findNextButton(selectedRow, 3);
            }
            else {
                // Up on a letter ball moves that letter into the word row instead of moving the
                // focus.
                int selectedKey = layoutTable[selectedRow][0];
                if (selectedKey >= BUT_BUTTON_A && selectedKey <= BUT_BUTTON_F) {
                    selectedIndex = moveLetterToWord(selectedKey - BUT_BUTTON_A);
                }
                else {
                    selectedIndex = findNextButton(selectedRow, 3);
                }
            }
            if (selectedIndex >= BUT_BUTTON_A && selectedIndex <= BUT_BUTTON_F) {
                selectedIndex = nextLetterSlot(selectedIndex);
                if (selectedIndex < 0) {
                    selectedIndex = BUT_BUTTON_ENTER;
                }
            }
        }
        else if (action == ACTION_DOWN) {
            selectedIndex = findNextButton(selectedRow, 4);
            if (selectedIndex >= BUT_BUTTON_A && selectedIndex <= BUT_BUTTON_F) {
                selectedIndex = nextLetterSlot(selectedIndex);
                if (selectedIndex < 0) {
                    selectedIndex = BUT_BUTTON_ENTER;
                }
            }
        }
        else {
            return false;
        }

        // Focus on the new button
        focusSelected();
        return true;
    }

    /**
     * Process name entry in the high score table
     *
     * @return
     *   True if processed.
     */
    public boolean handleInputField(HighScoreTable scores, int keyCode, int action)
    {
        // Initials cycle through space and A to Z. Index 0, the space, stands for an empty
        // position.
        String letters = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int cursor;

        int mode = scores.getMode();

        // Name entry?
        if (mode == 1) {
            StringBuffer buf = new StringBuffer(scores.getInitials());
            cursor = scores.getCursor();
            // Known keys
            if (keyCode == KEY_SOFT_LEFT || action == ACTION_FIRE) {
                // When user has entered last char, insert the score
                if (cursor == 2) {
                    scores.insertScore();

                    // Set labels
                    setPendingLabels(0, 5);
                }
                else {
                    scores.setCursor(++cursor);
                    // Add a new character at next position
                    if (buf.length() < cursor + 1) {
                        buf.append(letters.charAt(0));
                        scores.setInitials(buf.toString());
                    }
                }
            }
            // Backspace
            else if (keyCode == KEY_SOFT_RIGHT) {
                buf.setCharAt(cursor, letters.charAt(0));
                scores.setInitials(buf.toString());
                if (cursor > 0) {
                    scores.setCursor(--cursor);
                }
            }
            else if (action == ACTION_LEFT) {
                buf.setCharAt(cursor, letters.charAt(0));
                scores.setInitials(buf.toString());
                if (cursor > 0) {
                    scores.setCursor(--cursor);
                }
            }
            else if (action == ACTION_RIGHT) {
                if (cursor < 2) {
                    scores.setCursor(++cursor);
                }
                // Add a new character at next position
                if (buf.length() < cursor + 1) {
                    buf.append(letters.charAt(0));
                    scores.setInitials(buf.toString());
                }
            }
            else if (action == ACTION_DOWN) {
                int pos = letters.indexOf(buf.charAt(cursor));
                // Down steps forward through the letters and Up steps back; both wrap, so from Z,
                // Down goes to space.
                buf.setCharAt(cursor, letters.charAt((pos + 1) % letters.length()));
                scores.setInitials(buf.toString());
            }
            else if (action == ACTION_UP) {
                int pos = letters.indexOf(buf.charAt(cursor));
                buf.setCharAt(cursor, 
                    letters.charAt((pos + letters.length() - 1) % letters.length()));
                scores.setInitials(buf.toString());
            }
        }
        // Display mode
        else if (mode == 0) {
            // Clear the high scores?
            if (keyCode == KEY_SOFT_RIGHT && scores.getCount() > 0) {
                // Ask
                AnimatedSprite dialog = (AnimatedSprite)buttons[BUT_SUBMENU_DIALOG];
                dialog.setFrame(6);
                dialog.setVisible(true);
                dialogTimer = -1; // Permanent
                scores.invalidate();
                // Change the soft key labels
                setPendingLabels(1, 2);
                return true;
            }
            // In display mode, the left soft key is the only key not consumed; it returns false so
            // the caller closes the table.
            if (keyCode == KEY_SOFT_LEFT) {
                return false;
            }
        }

        return true;
    }

    /**
     * Queues the start of a round; it is started by tick() once the tiles are hidden.
     *
     * @param newGame
     *    True to start a new game, false to go on with the next round
     */
    private void queueRound(boolean newGame)
    {
        // Only the state changes here. tick() hides the tiles and then calls startRound on a
        // later frame.
        state = newGame ? STATE_STARTUP : STATE_NEXTROUND;
    }

    private boolean startRound(boolean newGame)
    {
        WordGrid grid = (WordGrid)buttons[BUT_WORDBOARD];

        // Close menu
        state = STATE_NORMAL;
        setWordBoardVisible(false);
        setMainMenuVisible(false);

        typedWord = "";
        wordsFound = 0;
        usedCount = 0;
        selectedIndex = BUT_BUTTON_A;
        fullWordFound = false;

        if (newGame)
            score = 0;
        currentWord = wordList.nextPuzzle().toLowerCase();
        grid.setWords(wordList.findWords(currentWord));
        wordLength = currentWord.length();

        // Create word
        for (int i = 0; i < 6; i++) {
            usedTiles[i] = null;
            letterSlots[i] = buttons[BUT_BUTTON_A + i];
            letterSlots[i].setVisible(i < wordLength);
            if (i < wordLength) {
                // A letter is shown by its alphabet index plus one, so 'a' uses frame 1.
                int index = "abcdefghijklmnopqrstuvwxyz".indexOf(currentWord.charAt(i));
                ((AnimatedSprite)letterSlots[i]).setFrame(index + 1);
            }
        }
        // Shuffling reorders the letterSlots array only. The loop below then places each ball
        // 25 pixels apart from x = 6.
        shuffleLetters();

        // Position
        for (int i = 0; i < wordLength; i++) {
            letterSlots[i].setPosition(6 + 25 * i, 73);
        }

        totalWords = grid.getWordCount();
        // Calculate timer
        timeLimit = totalWords * 10 + 60;
        elapsedMillis = 0;

        // Refresh labels
        minutesDisplay.setVisible(true);
        secondsDisplay.setVisible(true);
        updateScoreLabels();

        setPendingLabels(0, 4);

        // Focus first key
        selectedIndex = BUT_BUTTON_A;
        focusSelected();

        // Sleep
        try {
            // The sleep blocks the calling thread for 800 ms as a short pause before play begins.
            Thread.sleep(800);    
        }
        catch (InterruptedException e) {}

        return true;
    }

    /**
     * Show / hide the main menu.
     *
     * @param show
     *   True to show, false to hide.
     */
    public void setMainMenuVisible(boolean show)
    {
        // Resume is shown only while a round is running or waiting for the next one. The timer
        // shows during play and after a lost round.
        boolean inRound = (state == STATE_NORMAL || state == STATE_ROUNDWON);

        // Hide any dialog
        buttons[BUT_SUBMENU_DIALOG].setVisible(false);
        // Toggle timer
        buttons[BUT_LABEL_TIME].setVisible(state == STATE_NORMAL || state == STATE_ENTERSCORE);
        buttons[BUT_TIMER_MINUTES].setVisible(state == STATE_NORMAL || state == STATE_ENTERSCORE);
        buttons[BUT_TIMER_SECONDS].setVisible(state == STATE_NORMAL || state == STATE_ENTERSCORE);

        // Toggle menu items (resume is only shown while a round is in progress)
        buttons[BUT_MENU_RESUME].setVisible(show && inRound);
        buttons[BUT_MENU_NEW].setVisible(show);
        buttons[BUT_MENU_HELP].setVisible(show);
        buttons[BUT_MENU_ABOUT].setVisible(show);
        buttons[BUT_MENU_SCORES].setVisible(show);
        // Toggle cursors 
        buttons[BUT_MENU_CURSOR_LEFT].setVisible(show);
        buttons[BUT_MENU_CURSOR_RIGHT].setVisible(show);

        if (hasOptionsMenu())
            buttons[BUT_MENU_OPTIONS].setVisible(show);

        buttons[BUT_MENU_QUIT].setVisible(show);

        // Change buttons
        buttons[BUT_SCORES_SCORE].setVisible(!show);
        buttons[BUT_SCORES_WORDS].setVisible(!show);
        buttons[BUT_SCORES_ALL].setVisible(!show);
        buttons[BUT_BUTTON_ENTER].setVisible(!show);
        buttons[BUT_BUTTON_TWIST].setVisible(!show);
        buttons[BUT_BUTTON_CLEAR].setVisible(!show);
        buttons[BUT_BUTTON_LAST].setVisible(!show);
        buttons[BUT_BUTTON_LIST].setVisible(!show);
        buttons[BUT_LABEL_SCORE].setVisible(!show);
        buttons[BUT_WORD_BOXES].setVisible(!show);

        for (int i = BUT_BUTTON_A; i <= BUT_BUTTON_F; i++)
            buttons[i].setVisible(!show);

        if (show) {
            // Focus resume during a round, new game otherwise
            setActiveItem(buttons[inRound ? BUT_MENU_RESUME : BUT_MENU_NEW]);
            setPendingLabels(0, inRound ? 3 : -1);
        }
        else {
            if (buttons[BUT_MENU_BACK] != null)
                buttons[BUT_MENU_BACK].setVisible(false);
            if (buttons[BUT_MENU_SOUND] != null)
                buttons[BUT_MENU_SOUND].setVisible(false);
            if (buttons[BUT_MENU_VIBRATE] != null)
                buttons[BUT_MENU_VIBRATE].setVisible(false);
            if (buttons[BUT_MENU_RETURN] != null)
                buttons[BUT_MENU_RETURN].setVisible(false);
            setPendingLabels(0, 4);
        }
    }

    /**
     * Indicates whether the main menu or the options menu is open
     * 
     * @return
     *   True if a menu is open.
     */
    private boolean isMenuOpen() {
        // The main menu counts as open when New Game is visible; the options menu counts as open
        // when Back is visible.
        return (buttons[BUT_MENU_NEW].isVisible()
            || (buttons[BUT_MENU_BACK] != null && buttons[BUT_MENU_BACK].isVisible()));
    }

    /**
     * Show submenu
     */
    public void showSubMenu(boolean show)
    {
        boolean inRound = (state == STATE_NORMAL || state == STATE_ROUNDWON);

        // Opening options hides the main menu items and closing it restores them. BUT_MENU_OPTIONS
        // is used without a null check, so this is reached only when the options menu exists.
        buttons[BUT_MENU_RESUME].setVisible(!show && inRound);
        buttons[BUT_MENU_NEW].setVisible(!show);
        buttons[BUT_MENU_HELP].setVisible(!show);
        buttons[BUT_MENU_ABOUT].setVisible(!show);
        buttons[BUT_MENU_SCORES].setVisible(!show);
        buttons[BUT_MENU_OPTIONS].setVisible(!show);
        buttons[BUT_MENU_QUIT].setVisible(!show);

        // Show
        int focus = BUT_MENU_BACK;
        buttons[BUT_MENU_BACK].setVisible(show);
        if (MainCanvas.isVibrationSupported()) { 
            buttons[BUT_MENU_VIBRATE].setVisible(show);
            focus = BUT_MENU_VIBRATE;
        }
        if (MainCanvas.isSoundSupported()) { 
            buttons[BUT_MENU_SOUND].setVisible(show);
            // Focus goes to the first options item shown: sound if present, else vibration, else
            // Back.
            focus = BUT_MENU_SOUND;
        }
        // Focus the first options item, or the options button when closing
        if (show)
        {
            setActiveItem(buttons[focus]);
            setPendingLabels(0, 3);
        }
        else {
            setActiveItem(buttons[BUT_MENU_OPTIONS]);
            setPendingLabels(0, inRound ? 3 : -1);
        }
    }

    /**
     * Use the soft keys for displaying words or game control.
     *
     * @param wordsMode
     *  True if wordboard is to be shown, false otherwise.
     */
    public void setWordBoardVisible(boolean wordsMode)
    {
        WordGrid grid = ((WordGrid)buttons[BUT_WORDBOARD]);

        // Scores box
        buttons[BUT_LABEL_TIME].setVisible(true);
        buttons[BUT_TIMER_MINUTES].setVisible(true);
        buttons[BUT_TIMER_SECONDS].setVisible(true);
        buttons[BUT_LABEL_SCORE].setVisible(true);
        buttons[BUT_SCORES_SCORE].setVisible(true);

        // Word boxes / letter balls
        buttons[BUT_WORD_BOXES].setVisible(!wordsMode);
        for (int i = BUT_BUTTON_A; i <= BUT_BUTTON_F; i++)
            buttons[i].setVisible(!wordsMode);
        // Global buttons
        buttons[BUT_BUTTON_ENTER].setVisible(!wordsMode);
        buttons[BUT_BUTTON_TWIST].setVisible(!wordsMode);
        buttons[BUT_BUTTON_CLEAR].setVisible(!wordsMode);
        buttons[BUT_BUTTON_LAST].setVisible(!wordsMode);
        buttons[BUT_BUTTON_LIST].setVisible(!wordsMode);

        buttons[BUT_SCORES_WORDS].setVisible(!wordsMode);
        buttons[BUT_SCORES_ALL].setVisible(!wordsMode);
        
        if (!wordsMode) {
            setPendingLabels(0, 4);
        }

        // Word grid
        grid.setVisible(wordsMode);

        // Reveal stuff that used to be hidden depending on the game state
        switch (state)
        {
        // Outside active play, the whole word list is revealed, including words not yet guessed.
        case STATE_NONE:
        case STATE_ENTERSCORE:
            grid.revealAll();
            if (wordsMode) setPendingLabels(0, -1);
            break;
        case STATE_NORMAL:
            if (wordsMode) {
                // During play, the word list has only a Back soft key on the right.
                setPendingLabels(-1, 3);
            }
            break;
        case STATE_ROUNDWON:
            grid.revealAll();
            if (wordsMode) setPendingLabels(0, -1);
            break;
        default:
            break;
        }
        invalidate(null);
    }

    /**
     * @return
     *   True if the word list is shown. 
     */
    private boolean isWordBoardOpen() {
        return buttons[BUT_WORDBOARD].isVisible();
    }

    public void updateScoreLabels()
    {
        ((NumberDisplay)buttons[BUT_SCORES_SCORE]).setValue(score);
        ((NumberDisplay)buttons[BUT_SCORES_WORDS]).setValue(wordsFound);
        ((NumberDisplay)buttons[BUT_SCORES_ALL]).setValue(totalWords);
    }

    public void endRound(boolean solved)
    {
        AnimatedSprite dialog = (AnimatedSprite)buttons[BUT_SUBMENU_DIALOG];
        // Clearing the word makes a stale currentWord unusable once the round has ended.
        currentWord = "";

        if (solved) {
            MainCanvas.playSound(MainCanvas.soundRoundWon);
        }
        else {
            MainCanvas.playSound(MainCanvas.soundRoundLost);
        }

        // Unfocus the selected button
        unfocusSelected();

        // Hide stuff
        setMainMenuVisible(false);

        // Found a word of full length?
        if (fullWordFound)
        {
            state = STATE_ROUNDWON;
            setWordBoardVisible(true);
            dialog.setFrame(solved ? 1 : 2);
        }
        else {
            state = STATE_ENTERSCORE;
            setWordBoardVisible(false);
            dialog.setFrame(4);
            // Hide highscores overlay
            buttons[BUT_SUBMENU_HIGHSCORES].setVisible(false);
        }

        setPendingLabels(0, -1);
        // The result dialog stays up for 80 ticks, about two seconds.
        dialogTimer = 80;
        dialog.setVisible(true);
    }

    public int moveLetterToWord(int b)
    {
        if (letterSlots[b] != null) {
            MainCanvas.playSound(MainCanvas.soundLetter);
            ((AnimatedSprite)letterSlots[b]).setTarget(6 + 25 * usedCount, 37, 5);
            usedTiles[usedCount++] = letterSlots[b];
            letterSlots[b] = null;
        }
        return b < 5 ? BUT_BUTTON_A + b + 1 : BUT_BUTTON_A;
    }

    public int returnLettersToRack(boolean all)
    {
        // Move back tiles (only the last one, unless all)
        for (int i = wordLength - 1; i >= 0; i--) {
            if (letterSlots[i] == null) {
                letterSlots[i] = usedTiles[--usedCount];
                usedTiles[usedCount] = null;
                ((AnimatedSprite)letterSlots[i]).setTarget(6 + 25 * i, 73, 5);
                if (!all) {
                    MainCanvas.playSound(MainCanvas.soundLetter);
                    break;
                }
            }
        }
    
        // Focus stays on Clear while letters remain in the word; when none remain, it moves to the
        // first ball.
        return usedCount != 0 ? BUT_BUTTON_CLEAR : BUT_BUTTON_A;
    }

    public int animateTwist()
    {
        // Animate shuffle
        if (shuffleLetters()) {
            MainCanvas.playSound(MainCanvas.soundTwist);
        }

        int delay = 10;
        // Every rack ball slides to its new slot. Each starts 2 ticks after the one before it
        // (from 10 ticks), which staggers the animation.
        for (int i = 0; i < wordLength; i++) {
            if (letterSlots[i] != null)
                ((AnimatedSprite)letterSlots[i]).setTarget(6 + 25 * i, 73, delay + i * 2);
        }

        return BUT_BUTTON_TWIST;
    }

    public int fillWord(String word)
    {
        // Return letters to rack
        returnLettersToRack(true);

        // Enter letters from the given word
        for (int i = 0; i < word.length(); i++) {
            char ch = word.charAt(i);
            for (int j = 0; j < wordLength; j++) {
                if (letterSlots[j] != null && 
                    ch == "abcdefghijklmnopqrstuvwxyz".charAt(((AnimatedSprite)letterSlots[j]).getFrame() - 1)) {
                    moveLetterToWord(j);
                    break;
                }
            }
        }

        return BUT_BUTTON_A;
    }

    /**
     * Check the typed word
     *
     * @return
     *   True if the round is over.
     */
    public boolean submitWord()
    {
        // Check if any letters
        if (usedCount == 0)
            return false;
        
        // First time? Then activate the last word button
        Indicator fb = ((Indicator)buttons[BUT_BUTTON_LAST]);
        // The Last button stays inactive, and so is skipped in navigation, until the first word is
        // submitted.
        if (!fb.isActive()) {
            fb.setActive(true);
        }

        AnimatedSprite dialog = (AnimatedSprite)buttons[BUT_SUBMENU_DIALOG];
        WordGrid grid = ((WordGrid)buttons[BUT_WORDBOARD]);

        // Build guessed word string
        typedWord = "";
        // The word is read from the frames of the used tiles, in the order they were placed.
        for (int i = 0; i < usedCount; i++)
        {
            // Get letter index
            int index = ((AnimatedSprite)usedTiles[i]).getFrame() - 1;
            // Build word string
            typedWord = typedWord + "abcdefghijklmnopqrstuvwxyz".charAt(index);
        }
        // Check the word against the list
        int result = grid.guess(typedWord);

        switch (result)
        {
        case -1: { // Already entered
            MainCanvas.playSound(MainCanvas.soundWrongWord);
            dialog.setFrame(3);

            // Set timeout / hide dialog
            dialogTimer = 80;
            dialog.setVisible(true);
            invalidate(null);
            break;
        }
        case 0: { // Not in the word list
            MainCanvas.playSound(MainCanvas.soundWrongWord);
            dialog.setFrame(0);
        
            // Set timeout / hide dialog
            dialogTimer = 80;
            dialog.setVisible(true);
            invalidate(null);
            break;
        }
        case 1: { // Word ok
            wordsFound++;
            // Calculate points (quadratic scoring algorithm)
            score += typedWord.length() * typedWord.length() * 10;

            // Solved level?
            if (typedWord.length() >= wordLength) {
                fullWordFound = true;
            
                // Bonus points
                score += wordLength == 6 ? 2000 : 1000;

                // Are we done?
                if (grid.isSolved()) { // Round finished
                    // Finding every word adds a per-word bonus: 150 each for six-letter rounds,
                    // 100 otherwise. For example, 20 words give 3000.
                    score += totalWords * (wordLength == 6 ? 150 : 100);
                    endRound(true);
                    return true;
                }

                MainCanvas.playSound(MainCanvas.soundFullWord);
                // Show dialog!
                dialog.setFrame(2);
            
                // Set timeout / hide dialog
                dialogTimer = 80;
                dialog.setVisible(true);
                invalidate(null);
            }
            else {
                // Are we done?
                if (grid.isSolved()) { // Round finished
                    score += totalWords * (wordLength == 6 ? 150 : 100);
                    endRound(true);
                    return true;
                }
                MainCanvas.playSound(MainCanvas.soundWordFound);
                // Hide dialog
                dialog.setVisible(false);
            }

            // Update score display
            updateScoreLabels();
            break;
        }
        }
        // Return any letters
        returnLettersToRack(true);

        return false;
    }

    /**
     * Shuffles the current letters and returns true if any change was made.
     **/
    public boolean shuffleLetters()
    {
        String letters = currentLetters();
        // If every letter is the same, no order can differ, so nothing is shuffled and false is
        // returned.
        for (int i = 1; i < letters.length(); i++) {
            // At least two different letters?
            if (letters.charAt(i) != letters.charAt(0))
            {
                // Swap at least 13 times, and until the order has changed
                for (int j = 0; j < 13 || letters.equals(currentLetters()); j++) {
                    // nextRandom(wordLength - 1) gives an index within the word; a
                    // swap of a slot with itself changes nothing.
                    int pos1 = nextRandom(wordLength - 1);
                    int pos2 = nextRandom(wordLength - 1);
                    // Swap
                    ImageLayer tmp = letterSlots[pos2];
                    letterSlots[pos2] = letterSlots[pos1];
                    letterSlots[pos1] = tmp;
                }
                return true;
            }
        }
        return false;
    }

    public String currentLetters()
    {
        String result = "";
        for (int i = 0; i < wordLength; i++)
        {
            if (letterSlots[i] != null)
            {
                int index = ((AnimatedSprite)letterSlots[i]).getFrame() - 1;
                result = result + "abcdefghijklmnopqrstuvwxyz".charAt(index);
            }
        }
        return result;
    }

    public int unfocusSelected()
    {
        if (selectedIndex >= BUT_BUTTON_A && selectedIndex <= BUT_BUTTON_F) {
            // Put the ball back in place unless it's moving
            int pos = selectedIndex - BUT_BUTTON_A;
            // This resets the bob offset added by tickTimer. A ball that is still animating is
            // left where it is.
            if (!((AnimatedSprite)letterSlots[pos]).isAnimating()) {
                letterSlots[pos].setPosition(6 + 25 * pos, 73);
            }
        }
        else {
            // Unfocus button
            ImageLayer btn = buttons[selectedIndex];
            if (btn instanceof Indicator) {
                Indicator ind = ((Indicator)btn);
                if (ind.getState() == 2)
                    ind.setState(1);
            }
            else if (btn instanceof SelectItem && ((SelectItem)btn).getValue() == 2) {
                ((SelectItem)btn).setValue(1);
            }
        }
        // Returns the row in layoutTable of the old selection, or -1 if it has none.
        return findLayoutRow(selectedIndex);
    }

    private int findLayoutRow(int curIdx) {
        for (int j = 0; j < layoutTable.length; j++) {
            if (layoutTable[j][0] == curIdx)
                return j;
        }

        return -1;
    }

    public void focusSelected()
    {
        // A letter that is already used cannot take focus, so focus moves to the next ball that is
        // still in the rack, or to Enter if none remain.
        if (selectedIndex >= BUT_BUTTON_A && selectedIndex <= BUT_BUTTON_F) {
            // Get the next letter to the right
            selectedIndex = nextLetterSlot(selectedIndex);
            if (selectedIndex < 0)
                selectedIndex = BUT_BUTTON_ENTER;
        }

        ImageLayer newButton = buttons[selectedIndex];
        if (newButton == null)
            return;

        boolean oldVis = newButton.isVisible();

        // Focus button
        if (newButton instanceof Indicator) {
            Indicator ind = ((Indicator)newButton);
            if (ind.getState() == 1)
                ind.setState(2);
        }
        else if (newButton instanceof SelectItem) {
            SelectItem sel = ((SelectItem)newButton);
            if (sel.getValue() == 1)
                sel.setValue(2);
        }
        
        newButton.setVisible(oldVis);
    }

    /**
     * Find next active letter slot
     *
     * @return
     *   The index of the next letter slot
     */
    public int nextLetterSlot(int index) 
    {
        for (int i = 0; i < 6; i++)
        {
            // The search wraps: from ball F it goes on at ball A. Adding 6 in prevLetterSlot keeps
            // the modulo non-negative.
            int letter = (index - BUT_BUTTON_A + i) % 6;
            if (letterSlots[letter] != null) {
                return BUT_BUTTON_A + letter;
            }
        }
        return -1;
    }

    /**
     * Find previous active letter slot
     *
     * @return
     *   The index of the previous letter slot
     */
    public int prevLetterSlot(int index)
    {
        for (int i = 0; i < 6; i++)
        {
            int letter = (index - BUT_BUTTON_A + 6 - i) % 6;
            if (letterSlots[letter] != null) {
                return BUT_BUTTON_A + letter;
            }
        }
        return -1;
    }

    /** GameBase. Requests the game to pause, for example after losing focus. */
    public void onPause()
    {
        // A pause is requested only during active play; menus, dialogs and the between-round
        // states ignore it.
        if (state != STATE_NORMAL) {
            // Game isn't running
            return;
        }
    
        // It will get paused on the main thread
        pauseRequested = true;
    }
}
