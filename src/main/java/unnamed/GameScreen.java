/*
 * Presents the game on a full-screen canvas: each frame is composed in a fixed 320×240 off-screen
 * image and copied to the display, rotated by transform 5 when the display is taller than wide.
 * The constructor starts a thread (run) that paces frames at about 30 ms, renders under this
 * object's lock, flushes outside it, and fires auto-repeat presses for a held key. The static mode
 * decides what render draws and where keyPressed sends keys: 0 draws the widget list and feeds
 * TankGame, 1 draws and feeds the current dialog, and 2, while a native TextBox is showing,
 * recopies the last frame and drops keys.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

import pl.ctsms.wojna.TankGame;

public final class GameScreen
        extends GameCanvas
        implements Runnable, CommandListener {
    /**
     * Must be assigned before setWidgets, replaceWidgets or showTextInput runs, since those switch
     * the current displayable through it.
     */
    public static Display display;
    public static boolean keysBlocked = false;
    /**
     * Static, so all code sees one value; showTextInput saves it in previousMode and commandAction
     * restores it.
     */
    public static int mode;
    public static final String[] DEFAULT_OPTIONS = {"OK"};
    public static final String[] OK_OPTIONS = {"OK"};
    public static final String[] YES_NO = {"Tak", "Nie"};
    public static final String[] NO_YES = {"Nie", "Tak"};
    public static final String[] AMOUNT_OPTIONS;
    public static final String[] EXIT_OR_RESTART;
    public static final String[] YES_OR_RESTART;
    public static final String[] SURRENDER_OPTIONS;
    public static final String[] RESEARCH_OPTIONS;
    public static final String[] BUY_OPTIONS;
    public static final String[] CONFIRM_OPTIONS;
    public static final String[] SHOP_OPTIONS;
    public static final String[] SHOP_MAP_OPTIONS;
    public static final String[] SHOP_MENU_OPTIONS;
    public static final String[] FIGHT_OPTIONS;
    public static final String[] RETRY_OPTIONS;
    private boolean visible;
    private long lastFrameTime = System.currentTimeMillis();
    public static int screenWidth;
    public static int screenHeight;
    private Widget[] widgets;
    public Dialog dialog;
    /**
     * Logical frame of screenWidth × screenHeight that widgets and dialogs draw into; render
     * copies it to the real screen, centred and possibly rotated.
     */
    private Image backBuffer = null;
    private Graphics backGraphics;
    // 5 = rotated by 90 degrees (portrait screen), 0 = no rotation
    public int orientation = 5;
    private TextBox textBox;
    private Command okCommand;
    private int previousMode;
    private int animFrame;
    private int animStep;
    private int offsetX;
    private int offsetY;
    private int drawTransform;
    /**
     * 0 means no key is held, -1 means repeating is suspended by suspendKeyHold, and a positive
     * value is the time of the first press or last repeat of heldKey.
     */
    public long keyRepeatTime;
    private long keyRepeatDelay;
    private int heldKey;
    public Graphics screenGraphics;
    /**
     * Consecutive failed passes of run; reset after each completed frame and compared against 30.
     */
    private int errorCount;

    static {
        String[] bankOptions = {"Pobierz z banku", "Rezygnuję"};
        AMOUNT_OPTIONS = new String[]{"150000zł", "15000zł", "3000zł", "Nie"};
        EXIT_OR_RESTART = new String[]{"Wyjdź", "Zacznę od nowa"};
        YES_OR_RESTART = new String[]{"Tak", "Zacznę od nowa"};
        SURRENDER_OPTIONS = new String[]{"Nie! Walczę dalej!", "Zapisz i wyjdź", "Poddaję się"};
        RESEARCH_OPTIONS = new String[]{"Badam", "Innym razem"};
        BUY_OPTIONS = new String[]{"Kup 5 sztuk", "Innym razem"};
        CONFIRM_OPTIONS = new String[]{"OK"};
        SHOP_OPTIONS = new String[]{"Walcz!", "Auto zakupy", "Kontynuuj zakupy"};
        SHOP_MAP_OPTIONS = new String[]{"Walcz!", "Auto zakupy", "Wróć do mapy", "Kontynuuj zakupy"};
        SHOP_MENU_OPTIONS = new String[]{"Walcz!", "Auto zakupy", "Wróć do menu", "Kontynuuj zakupy"};
        FIGHT_OPTIONS = new String[]{"Tak, Walcz !", "Tak", "Nie"};
        RETRY_OPTIONS = new String[]{"Jeszcze raz", "Anuluj"};
    }

    public GameScreen() {
        super(false);
        this.keyRepeatTime = 0L;
        this.errorCount = 0;
        this.setFullScreenMode(true);
        screenWidth = 320;
        screenHeight = 240;
        // Portrait displays get transform 5, so the 320-wide frame is laid along the display's
        // longer side.
        this.orientation = super.getWidth() < super.getHeight() ? 5 : 0;
        this.backBuffer = Image.createImage(screenWidth, screenHeight);
        this.backGraphics = this.backBuffer.getGraphics();
        this.visible = false;
        // Stored before the thread starts, because run lowers its own priority to one below this
        // value.
        TankGame.uiThreadPriority = Thread.currentThread().getPriority();
        new Thread(this).start();
    }

    public final synchronized void sizeChanged(int width, int height) {
        this.orientation = width < height ? 5 : 0;
    }

    public final void showNotify() {
        if (this.visible) {
            return;
        }
        this.visible = true;
        synchronized (this) {
            // Clearing the repeat time stops a key held before the hide from repeating; notifyAll
            // wakes run from its wait in the idle branch.
            this.keyRepeatTime = 0L;
            this.notifyAll();
        }
    }

    public final void hideNotify() {
        this.visible = false;
        synchronized (this) {
            if (TankGame.gameScreen.keyRepeatTime > 0L) {
                this.keyRepeatTime = 0L;
            }
        }
        DeviceControl.setLights(0, 0);
    }

    public final synchronized Dialog createDialog(String text) {
        return this.openDialog(text, DEFAULT_OPTIONS, null, Fonts.titleFont, Fonts.bodyFont);
    }

    public final synchronized Dialog createDialogWithOptions(String text, String[] options) {
        return this.openDialog(text, options, null, Fonts.titleFont, Fonts.bodyFont);
    }

    public final synchronized Dialog openDialog(String text, String[] options, Image image, Fonts optionFont, Fonts textFont) {
        // The dialog takes 90% of the width and the height minus a fourteenth: for 320×240 that is
        // 288×223, since 240/14 rounds down to 17.
        this.dialog = new Dialog(screenWidth - screenWidth / 10, screenHeight - screenHeight / 14, text, options, image, optionFont, textFont);
        this.repaintScreen();
        mode = 1;
        return this.dialog;
    }

    public final synchronized Dialog showDialog(Dialog dialog) {
        this.dialog = dialog;
        dialog.show();
        this.repaintScreen();
        mode = 1;
        return this.dialog;
    }

    public final synchronized boolean isDialogOpen() {
        return mode == 1;
    }

    /**
     * Resetting the active screen's frame timestamp makes its next time step start when the dialog
     * closes, so the paused time is not applied at once; screen ids 3, 5, and 4, 6 or 2 pick the
     * timer.
     */
    public final synchronized void closeDialog() {
        if (TankGame.screenId == 3 && TankGame.playScreen != null) {
            Battle.lastFrameTime = System.currentTimeMillis();
        }
        if (TankGame.screenId == 5 && TankGame.mapScreen != null) {
            TankGame.mapScreen.lastFrameTime = System.currentTimeMillis();
        }
        if ((TankGame.screenId == 4 || TankGame.screenId == 6 || TankGame.screenId == 2) && TankGame.menuScreen != null) {
            TankGame.menuScreen.lastTickTime = System.currentTimeMillis();
        }
        if (this.dialog != null) {
            // The campaign's active dialog is only detached, not closed, so it stays usable;
            // commandAction still reads its cursor.
            if (this.dialog != CampaignScreen.activeDialog) {
                this.dialog.close();
            }
            this.dialog = null;
            mode = 0;
        }
    }

    /**
     * Replaces the canvas with a native TextBox of at most 16 characters and constraint 0 (any
     * text); commandAction restores both the canvas and the saved mode.
     */
    public final synchronized void showTextInput(String title, String text) {
        this.textBox = new TextBox(title, text, 16, 0);
        this.okCommand = new Command("OK", Command.OK, 0);
        this.textBox.addCommand(this.okCommand);
        this.textBox.setCommandListener(this);
        GameScreen.display.setCurrent(this.textBox);
        this.previousMode = mode;
        mode = 2;
    }

    /**
     * Any command returns to the canvas first; validation only runs for OK while TankGame.screenId
     * is 2, and its outcome is steered by CampaignScreen.pendingAction.
     */
    public final synchronized void commandAction(Command command, Displayable displayable) {
        String nickname = this.textBox == null ? null : this.textBox.getString().trim();
        this.textBox = null;
        boolean confirmed = command == this.okCommand;
        this.okCommand = null;
        GameScreen.display.setCurrent(this);
        mode = this.previousMode;
        if (TankGame.screenId != 2 || !confirmed) {
            return;
        }
        // Length is checked after trimming: " a " becomes "a", one character, so the error dialog
        // appears and pendingAction becomes 23.
        if (nickname == null || nickname.length() < 2 || nickname.length() > 16) {
            CampaignScreen.pendingAction = 23;
            this.createDialogWithOptions("Ksywka musi składać się z przynajmniej 2 znaków i najwyżej 16 znaków, tylko litery i cyfry oraz znaki !?#$%&@*+-<=>/\\^_~:;()[]{}|\"'`,. Spróbuj jeszcze raz.", OK_OPTIONS);
            return;
        }
        String invalidChars = "";
        // Every character without a glyph in Fonts (charIndex gives Integer.MIN_VALUE) is
        // collected in order, repeats included, and listed in the error.
        for (int index = 0; index < nickname.length(); index++) {
            if (Fonts.charIndex(nickname.charAt(index)) == Integer.MIN_VALUE) {
                invalidChars = invalidChars + nickname.charAt(index);
            }
        }
        if (invalidChars.length() > 0) {
            CampaignScreen.pendingAction = 23;
            this.createDialogWithOptions("Nieprawidłowe znaki w ksywce -" + invalidChars + ". Ksywka musi składać się z przynajmniej 2 znaków i najwyżej 16 znaków, tylko litery i cyfry oraz znaki !?#$%&@*+-<=>/\\^_~:;()[]{}|\"'`,. Spróbuj jeszcze raz.", OK_OPTIONS);
            return;
        }
        // 21 names the player profile and saves slot state; 22 renames the tank under the campaign
        // dialog's cursor; any other value leaves the valid nickname unused.
        if (CampaignScreen.pendingAction == 21) {
            CampaignScreen.pendingAction = 0;
            TankGame.profileData.name = nickname;
            TankGame.instance.saveSlotState(0, 2);
            return;
        }
        if (CampaignScreen.pendingAction == 22) {
            Battle.tanks[CampaignScreen.activeDialog.getCursor()].name = nickname;
        }
    }

    // Centers the fixed-size frame on the physical screen and clears the borders.
    private void centerOrigin(Graphics graphics) {
        // Example unrotated on a 400×240 display: offsetX is (400-320)/2 = 40 and offsetY 0;
        // rotated, the sizes swap, so a 240×320 display gets both offsets 0.
        if (this.drawTransform == 0) {
            this.offsetX = this.getWidth() - screenWidth;
            this.offsetY = (this.getHeight() - screenHeight) / 2;
            this.offsetX /= 2;
        } else {
            this.offsetY = this.getHeight() - screenWidth;
            this.offsetX = (this.getWidth() - screenHeight) / 2;
            this.offsetY /= 2;
        }
        if (this.offsetX > 0 || this.offsetY > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        graphics.translate(this.offsetX - graphics.getTranslateX(), this.offsetY - graphics.getTranslateY());
    }

    private static void resetTranslation(Graphics graphics) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    public final synchronized void render(Graphics graphics) {
        if (this.widgets == null || this.widgets.length == 0) {
            return;
        }
        this.drawTransform = this.orientation;
        this.backGraphics.setClip(0, 0, screenWidth, screenHeight);
        switch (mode) {
            case 0:
                for (int index = 0; index < this.widgets.length; index++) {
                    this.widgets[index].draw(this.backGraphics);
                }
                if (this.animFrame <= 0 || this.animFrame >= TankGame.animationFrames.length - 1) {
                    this.animStep = -this.animStep;
                }
                this.animFrame += this.animStep;
                break;
            case 1:
                this.dialog.paint(this.backGraphics);
                this.dialog.renderTo(this.backBuffer);
                if (this.visible) {
                    this.dialog.update();
                }
                this.centerOrigin(graphics);
                graphics.drawRegion(this.backBuffer, 0, 0, screenWidth, screenHeight, this.drawTransform, 0, 0, 20);
                if (this.drawTransform == 0) {
                    graphics.drawRegion(Dialog.buffer, 0, 0, this.dialog.width, this.dialog.height, this.drawTransform,
                            this.dialog.x, this.dialog.y, 20);
                } else {
                    // Rotating by 90° maps a frame point (x, y) to (screenHeight - y - h, x) for a
                    // box of height h: a 223-high dialog at x 16, y 8 lands at 9, 16; anchor 20 is
                    // TOP|LEFT.
                    graphics.drawRegion(Dialog.buffer, 0, 0, this.dialog.width, this.dialog.height, this.drawTransform,
                            screenHeight - this.dialog.height - this.dialog.y, this.dialog.x, 20);
                }
                GameScreen.resetTranslation(graphics);
                return;
            default:
                break;
        }
        this.centerOrigin(graphics);
        graphics.drawRegion(this.backBuffer, 0, 0, screenWidth, screenHeight, this.drawTransform, 0, 0, 20);
        GameScreen.resetTranslation(graphics);
    }

    /**
     * Called from the synchronized dialog openers, so it runs under the lock; drawing errors are
     * printed, not thrown, so opening a dialog does not fail because of them.
     */
    private void repaintScreen() {
        try {
            this.render(this.screenGraphics);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // no flush here, under the lock: the render loop flushes outside it (see run)
    }

    public final synchronized void setWidgets(Widget[] widgets) {
        this.assignWidgets(widgets);
    }

    public final synchronized void replaceWidgets(Widget[] widgets) {
        this.assignWidgets(widgets);
    }

    private void assignWidgets(Widget[] widgets) {
        this.widgets = widgets;
        if (!this.isShown()) {
            GameScreen.display.setCurrent(this);
        }
    }

    public final void resumeKeyHold() {
        if (this.keyRepeatTime == -1L) {
            this.keyRepeatTime = 0L;
        }
    }

    /**
     * While -1, run never repeats; keyPressed keeps -1 for the same key code but restarts the
     * timer for a different one.
     */
    public final void suspendKeyHold() {
        this.keyRepeatTime = -1L;
    }

    public final synchronized void keyReleased(int keyCode) {
        try {
            int key = TankGame.translateKey(keyCode);
            TankGame.instance.keyReleased(key);
            if (TankGame.gameScreen.keyRepeatTime > 0L) {
                this.keyRepeatTime = 0L;
            }
        } catch (Exception ignored) {
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        try {
            if (keysBlocked || !this.isShown()) {
                return;
            }
            int key = TankGame.translateKey(keyCode);
            // Repeat bookkeeping comes before the mode switch, so keys held in a dialog repeat
            // too: a first press at 1000 ms repeats at 1800, 1900, 2000 and on until release.
            if (this.keyRepeatTime == 0L || this.heldKey != keyCode) {
                this.keyRepeatTime = System.currentTimeMillis();
                this.keyRepeatDelay = 800L;
                this.heldKey = keyCode;
            }
            // Mode 2 falls to default, so presses are dropped while the TextBox is shown; handler
            // exceptions are swallowed.
            switch (mode) {
                case 0:
                    TankGame.instance.keyPressed(key);
                    return;
                case 1:
                    this.dialog.handleKey(key);
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    public final void run() {
        if (Thread.currentThread().getPriority() >= TankGame.uiThreadPriority) {
            Thread.currentThread().setPriority(TankGame.uiThreadPriority - 1);
        }
        Dialog.init();
        CampaignScreen.loadSoftImages();
        while (true) {
            try {
                while (true) {
                    this.screenGraphics = this.getGraphics();
                    while (this.visible) {
                        for (int index = 0; index < 10; index++) {
                            Thread.yield();
                        }
                        long now = System.currentTimeMillis();
                        // Auto-repeat of a held key: first after 800 ms, then every 100 ms
                        if (this.keyRepeatTime > 0L) {
                            synchronized (this) {
                                // Tested again under the lock because keyReleased or hideNotify
                                // may have cleared it since the unlocked test; keyPressed is
                                // re-entered with the lock already held.
                                if (this.keyRepeatTime > 0L && now - this.keyRepeatTime >= this.keyRepeatDelay) {
                                    this.keyRepeatTime = now;
                                    this.keyRepeatDelay = 100L;
                                    this.keyPressed(this.heldKey);
                                }
                            }
                        }
                        // Example: lastFrameTime 1000 and now 1012 sleep 18 ms and set
                        // lastFrameTime to 1030, keeping a steady cadence; after a slower frame it
                        // resyncs to now instead of catching up.
                        if (now - this.lastFrameTime < 30L) {
                            try {
                                Thread.sleep(30L - now + this.lastFrameTime);
                            } catch (InterruptedException ignored) {
                            }
                            this.lastFrameTime += 30L;
                        } else {
                            this.lastFrameTime = now;
                        }
                        synchronized (this) {
                            try {
                                if (this.visible) {
                                    this.render(this.screenGraphics);
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                        // outside the lock: MicroEmulator's flush waits for the event thread, whose key calls take it
                        this.flushGraphics();
                        try {
                            DeviceControl.setLights(0, 100);
                        } catch (Throwable ignored) {
                        }
                        this.errorCount = 0;
                    }
                    // visible is tested under the lock so showNotify's notifyAll, which needs the
                    // same lock, cannot slip in between the test and wait.
                    synchronized (this) {
                        try {
                            if (!this.visible) {
                                this.wait();
                            }
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            } catch (Exception exception) {
                // After more than 30 failed passes in a row the crash handler is called; the loop
                // itself keeps going.
                ++this.errorCount;
                if (this.errorCount > 30) {
                    TankGame.instance.handleCrash();
                }
            }
        }
    }
}
