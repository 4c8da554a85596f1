/*
 * Holds the game state shared with Battle and the map: the mode, the series numbers, wind bounds,
 * survival flags and the one list panel. It builds the tank lists for campaign, manoeuvres and
 * training, and computes prizes by finishing place. The class is also the widget of two screens,
 * choosing the menu or the shop by TankGame.screenId. Dialog answers reach keyPressed as
 * Integer.MIN_VALUE plus the option index and are matched to their question by the identity of the
 * options array. The shop serves the human tanks in turn from Battle.startIndex, saving the mode
 * game as screen 4 after each change. After the last human, the computers buy and the battle is
 * requested.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import pl.ctsms.wojna.TankGame;

/** The game's state, the main menu (screen 2) and the shop (screen 4). */
public final class CampaignScreen extends Widget {

    // ---- state, main menu, battle set-ups, payments ----

    /** The one shared list panel of battles, the map and the set-ups. */
    public static WarMenuScreen activeDialog;
    /** The panel is logically open: screens re-show it whenever the message box is free. */
    public static boolean hasDialog;
    /** The code of the question whose answer is pending. */
    public static byte pendingAction;
    /** 0 none, 1 campaign, 2 manoeuvres, 3 training; also the save slot of the game. */
    public static int gameMode;
    /**
     * Wind bounds of the series, set by startSeries and kept in the game block.
     */
    public static int windLimit;
    public static int windChange;
    /** The player neither died nor lost energy in the series so far. */
    public static boolean survivedAll;
    /**
     * Both flags start true in startSeries and are kept in the game block.
     */
    public static boolean undamagedAll;
    /** The options of the question that started the payment, re-offered on failure. */
    public static String[] smsOptions;
    /** Shown once by the main menu. */
    public static String pendingText;
    /** Whole days since the last save, added at start-up. */
    public static long missedDays;
    public static boolean penaltyPending;
    /**
     * Each image is null when its resource is missing; every drawing of them checks for that.
     */
    public static Image softBarImage;
    public static Image softImage;
    public static Image softHideImage;
    public static Image softMenuImage;
    public static Image softExitImage;
    public static Image softNextImage;

    private static final String[] DIFFICULTY_NAMES = {"Rekrut", "Szeregowy", "Kapral", "Sierżant", "Chorąży",
            "Porucznik", "Kapitan", "Major", "Pułkownik"};
    private static final String[] WIND_LABELS = {"Brak", "Słaby", "Średni", "Silny", "Huragan"};
    private static final String[] MODE_NAMES = {"Kampania", "Manewry", "Poligon"};
    /**
     * items holds indexes into this array; entry 3 is shown only when some mode has a resumable
     * game.
     */
    private static final String[] MENU = {"Kampania", "Manewry", "Poligon", "Kontynuuj", "Wyjście"};

    /** Frame clock of screens 2 and 4. */
    public long lastTickTime = System.currentTimeMillis();
    /** Shown menu entries (indexes into MENU) and the highlighted one. */
    private int[] items;
    /**
     * An index into items, not into MENU.
     */
    private int menuCursor;
    /** Modes whose saved game can be resumed, and the question naming them. */
    private int[] resumeModes = new int[0];
    private String[] resumeOptions;

    /** Replaces the shared panel by a new one of the given kind (1: inventory size). */
    public static void setDialog(int kind) {
        WarMenuScreen old = activeDialog;
        // Kind 1 is the 200-pixel-wide panel; every other kind gets the 288-pixel one. The old
        // panel is released unless the message box still shows it.
        activeDialog = kind == 1 ? new WarMenuScreen(200, 223) : new WarMenuScreen(288, 223);
        if (old != null && old != TankGame.gameScreen.dialog) {
            old.release();
        }
    }

    /** Ends the finished series (Battle.releaseResources for the menu or the map). */
    public static void endGame(int next) {
        // With gameMode 0, TankGame.saveScreen no longer saves a battle.
        gameMode = 0;
        hasDialog = false;
    }

    public static void loadSoftImages() {
        softBarImage = TankGame.loadImage("g_soft_bar");
        softImage = TankGame.loadImage("g_soft_bg");
        softHideImage = TankGame.loadImage("g_soft_hide");
        softMenuImage = TankGame.loadImage("g_soft_menu");
        softExitImage = TankGame.loadImage("g_soft_exit");
        softNextImage = TankGame.loadImage("g_soft_next");
    }

    /** The game block of a mode record. */
    public static void writeGame(ByteArrayOutputStream out) {
        // Eleven 4-byte values then two flag bytes, 46 bytes in all; readGame must read them in
        // this exact order.
        int[] v = {gameMode, Battle.battleCount, Battle.battleNumber, Battle.startIndex, Battle.tankCount,
                Battle.playerCount, Battle.money, Battle.level, Battle.wind, windLimit, windChange};
        for (int i = 0; i < v.length; i++) {
            TankGame.writeLong(out, v[i], 4);
        }
        out.write(survivedAll ? 1 : 0);
        out.write(undamagedAll ? 1 : 0);
    }

    public static void readGame(ByteArrayInputStream in) {
        // The exact mirror of writeGame; a change to one needs the same change to the other.
        gameMode = (int) TankGame.readLong(in, 4);
        Battle.battleCount = (int) TankGame.readLong(in, 4);
        Battle.battleNumber = (int) TankGame.readLong(in, 4);
        Battle.startIndex = (int) TankGame.readLong(in, 4);
        Battle.tankCount = (int) TankGame.readLong(in, 4);
        Battle.playerCount = (int) TankGame.readLong(in, 4);
        Battle.money = (int) TankGame.readLong(in, 4);
        Battle.level = (int) TankGame.readLong(in, 4);
        Battle.wind = (int) TankGame.readLong(in, 4);
        windLimit = (int) TankGame.readLong(in, 4);
        windChange = (int) TankGame.readLong(in, 4);
        survivedAll = in.read() == 1;
        undamagedAll = in.read() == 1;
    }

    // ---- battle set-ups and values ----

    /** A campaign region: p = battles, enemies, 7 enemy IQs, wind limit, wind change, enemy money, enemy nation. */
    public static void setupBattle(int[] p) {
        gameMode = 1;
        Battle.battleCount = p[0];
        Unit[] tanks = new Unit[1 + p[1]];
        tanks[0] = TankGame.profileData;
        for (int k = 1; k < tanks.length; k++) {
            // Enemy k takes its IQ from p[1 + k], so p[1] = 3 gives four tanks with IQs p[2],
            // p[3], p[4]; the profile is tank 0.
            tanks[k] = new Unit(p[1 + k], "Wróg " + k, p[12], p[11]);
        }
        startSeries(tanks, 1, p[9], p[10]);
    }

    /** Manoeuvres: the player's own tank and computer tanks of the level, all with the bonus money. */
    public static void startManoeuvres(int tanks, int level, int bonus) {
        Unit[] units = new Unit[tanks];
        // The player's manoeuvre tank is a new unit, not the profile, so nothing bought here
        // reaches the profile.
        units[0] = new Unit(0, TankGame.profileData.name, 0, bonus);
        // Example: level 5 gives IQ min(4, 3) = 3, wind limit 20, wind change 3; level 7 or more
        // gives IQ 4.
        int iq = Math.min(4, 1 + level / 2);
        for (int k = 1; k < tanks; k++) {
            units[k] = new Unit(iq, "Wróg " + k, 0, bonus);
        }
        startSeries(units, 1, 4 * level, 1 + level / 2);
    }

    /** Training: the human players first, then the computers with the IQs kept in Profile.slotLevels. */
    public static void startTraining(int tanks, int players, int money) {
        Unit[] units = new Unit[tanks];
        for (int k = 0; k < tanks; k++) {
            if (k < players) {
                units[k] = new Unit(0, "Gracz " + (k + 1), 0, money);
            } else {
                // IQ is clamped to 1..4; Profile.slotLevels is indexed by the computer's number
                // from 0.
                int iq = Math.max(1, Math.min(4, Profile.slotLevels[k - players]));
                units[k] = new Unit(iq, "Komputer " + (k - players + 1), 0, money);
            }
        }
        // Uses Battle.wind as already set: wind 2 gives limit 10 and change 3.
        startSeries(units, players, 5 * Battle.wind, 1 + Battle.wind);
    }

    private static void startSeries(Unit[] tanks, int players, int limit, int change) {
        for (int k = 0; k < tanks.length; k++) {
            // Per-series statistics start from zero, and killOrder -1 marks no place yet.
            tanks[k].kills = 0;
            tanks[k].suicides = 0;
            tanks[k].prize = 0;
            tanks[k].damage = 0;
            tanks[k].killOrder = -1;
        }
        Battle.tanks = tanks;
        Battle.tankCount = tanks.length;
        Battle.playerCount = players;
        windLimit = limit;
        windChange = change;
        survivedAll = true;
        undamagedAll = true;
    }

    /** Starting money of the manoeuvres. */
    public static int rankBonus() {
        // Example: rank 2 gives 5000 zł.
        return 3000 + 1000 * Profile.rank;
    }

    /** Cash for place 1..n of a battle: 1000 zł for each tank placed behind; the first to die gets nothing. */
    public static int rewardAmount(int place) {
        return placedBehind(place) * 1000;
    }

    /** Series points for place 1..n of a battle: 100 for each tank placed behind. */
    public static int seriesPoints(int place) {
        return placedBehind(place) * 100;
    }

    /** The tanks placed behind place 1..n (tied places share a number). */
    private static int placedBehind(int place) {
        int n = 0;
        // A place below 1 or an absent tank list gives 0. Example: four tanks with killOrder 1, 2,
        // 3, 4 give place 1 three tanks behind, so 3000 zł and 300 points; place 4 gets nothing.
        for (int i = 0; place >= 1 && Battle.tanks != null && i < Battle.tanks.length; i++) {
            if (Battle.tanks[i].killOrder > place) {
                n++;
            }
        }
        return n;
    }

    /** The best manoeuvre prize: twice the points of winning every battle. */
    public static long bestPrize() {
        // Starts from a long, so the product cannot overflow int. Example: 5 battles of 4 tanks
        // give 2 × 5 × 3 × 100 = 3000.
        return 2L * Battle.battleCount * (Battle.tankCount - 1) * 100;
    }

    public static String difficultyName(int level) {
        // Out-of-range levels clamp to the first or last name.
        return DIFFICULTY_NAMES[Math.max(0, Math.min(DIFFICULTY_NAMES.length - 1, level))];
    }

    public static String intensityLabel(int wind) {
        return WIND_LABELS[Math.max(0, Math.min(WIND_LABELS.length - 1, wind))];
    }

    // ---- payments ----

    /** Sends the premium SMS for the pending question; the answer goes to the screen that asked. */
    public static void sendPayment(String[] options) {
        smsOptions = options;
        // Keys stay blocked until the thread below has the result.
        GameScreen.keysBlocked = true;
        TankGame.gameScreen.createDialog("Wysyłanie SMSa...");
        // The question's code, in decimal, is captured now; code 24 sends "24". pendingAction may
        // change before the thread runs.
        final String product = String.valueOf(pendingAction);
        new Thread() {
            public void run() {
                boolean ok;
                try {
                    ok = sendSms(product);
                } catch (Throwable t) {
                    ok = false;
                }
                // The result goes to the screen shown when the send finishes, under the monitor
                // the switch thread uses. If that screen has no widget, only the message box is
                // closed.
                synchronized (TankGame.gameScreen) {
                    GameScreen.keysBlocked = false;
                    switch (TankGame.screenId) {
                        case 3:
                            if (TankGame.playScreen != null) {
                                TankGame.playScreen.onDialogResult(ok);
                                return;
                            }
                            break;
                        case 5:
                            if (TankGame.mapScreen != null) {
                                TankGame.mapScreen.handleChoice(ok);
                                return;
                            }
                            break;
                        case 4:
                            if (TankGame.menuScreen != null) {
                                TankGame.menuScreen.onShopPaymentResult(ok);
                                return;
                            }
                            break;
                    }
                    TankGame.gameScreen.closeDialog();
                }
            }
        }.start();
    }

    /** One text message to the number of the MIDlet attribute "Wojna-SMS" ("number text"). */
    private static boolean sendSms(String product) throws IOException {
        String value = TankGame.instance.getAppProperty("Wojna-SMS");
        // Without the attribute, or with a blank one, nothing is sent and the payment fails.
        if (value == null || (value = value.trim()).length() == 0) {
            return false;
        }
        // The value splits at its first space into number and text. The message is the text, a
        // space and the product code, or the code alone when there is no text.
        int space = value.indexOf(' ');
        String number = space < 0 ? value : value.substring(0, space);
        String text = space < 0 ? "" : value.substring(space + 1).trim();
        // A failure to open or send throws; the caller's thread turns it into a failed payment.
        MessageConnection c = (MessageConnection) Connector.open("sms://" + number);
        try {
            TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
            m.setPayloadText(text.length() == 0 ? product : text + " " + product);
            c.send(m);
        } finally {
            // The connection is closed even when sending throws.
            c.close();
        }
        return true;
    }

    // ---- screens 2 and 4 ----

    public void enter(int screen) {
        // Screen 2 always starts with no mode and no open panel.
        lastTickTime = System.currentTimeMillis();
        if (screen == 4) {
            enterShop();
            return;
        }
        gameMode = 0;
        hasDialog = false;
        buildMenu();
    }

    /** Called by TankGame's switch when screen 2 or 4 is left; the menu holds nothing to release. */
    public void leave() {
    }

    /** The entries; "Kontynuuj" when a mode's saved game stopped in a battle, the shop or the map. */
    private void buildMenu() {
        int[] modes = new int[3];
        int n = 0;
        // A mode counts when its saved screen is 3, 4 or 5. The value 2 (nothing to resume) and -1
        // (no record) are skipped.
        for (int m = 1; m <= 3; m++) {
            int s = TankGame.savedScreen(m);
            if (s >= 3 && s <= 5) {
                modes[n++] = m;
            }
        }
        resumeModes = new int[n];
        resumeOptions = new String[n + 1];
        for (int i = 0; i < n; i++) {
            resumeModes[i] = modes[i];
            resumeOptions[i] = MODE_NAMES[modes[i] - 1];
        }
        // The last option cancels; its index equals resumeModes.length.
        resumeOptions[n] = "Anuluj";
        // Without resumable games, "Kontynuuj" (index 3) is left out. A cursor past the end goes
        // back to the first entry.
        items = n > 0 ? new int[]{0, 1, 2, 3, 4} : new int[]{0, 1, 2, 4};
        if (menuCursor >= items.length) {
            menuCursor = 0;
        }
    }

    /** Restores the saved game of the mode; TankGame requests its screen. */
    private void resume(int mode) {
        if (TankGame.loadSlotState(mode) < 0) {
            buildMenu();
            TankGame.gameScreen.createDialog("Nie udało się wczytać zapisanej gry.");
        }
    }

    /** Opens a set-up panel (8 manoeuvres, 9 training). */
    private static void openPanel(int mode) {
        // Any kind other than 1 gives the wide panel.
        setDialog(8);
        activeDialog.open(mode, 0);
        hasDialog = true;
        TankGame.gameScreen.showDialog(activeDialog);
    }

    public void keyPressed(int key) {
        if (TankGame.screenId == 4) {
            shopKeyPressed(key);
            return;
        }
        GameScreen box = TankGame.gameScreen;
        // Answers arrive as Integer.MIN_VALUE plus the option index, so the menu accepts indexes
        // 0..15.
        if (key < Integer.MIN_VALUE + 16) {
            if (box.dialog == null) {
                return;
            }
            String[] opts = box.dialog.options;
            int option = key - Integer.MIN_VALUE;
            // The options array is read before closing, since it identifies which question was
            // answered.
            box.closeDialog();
            if (opts == GameScreen.OK_OPTIONS && pendingAction == 23) {
                // a refused nickname: ask again
                if (hasDialog && activeDialog != null && activeDialog.getMode() == 10) {
                    pendingAction = 22;
                    box.showTextInput("Podaj ksywkę", Battle.tanks[activeDialog.getCursor()].name);
                } else {
                    pendingAction = 21;
                    box.showTextInput("Podaj ksywkę", "");
                }
            } else if (opts == resumeOptions && pendingAction == 4) {
                pendingAction = 0;
                // The "Anuluj" index is not below resumeModes.length, so it does nothing.
                if (option < resumeModes.length) {
                    resume(resumeModes[option]);
                }
            }
            return;
        }
        // Menu keys are ignored while the panel is open.
        if (hasDialog || items == null) {
            return;
        }
        switch (key) {
            case -1:
                // Wraps: up from the first entry goes to the last.
                menuCursor = (menuCursor + items.length - 1) % items.length;
                break;
            case -2:
                menuCursor = (menuCursor + 1) % items.length;
                break;
            case -5:
                switch (items[menuCursor]) {
                    case 0:
                        TankGame.instance.requestScreen(5);
                        break;
                    case 1:
                        openPanel(8);
                        break;
                    case 2:
                        openPanel(9);
                        break;
                    case 3:
                        // A single resumable game resumes at once; several are offered by name.
                        if (resumeModes.length == 1) {
                            resume(resumeModes[0]);
                        } else {
                            pendingAction = 4;
                            box.createDialogWithOptions("Którą grę chcesz kontynuować?", resumeOptions);
                        }
                        break;
                    // The only other entry is MENU index 4, "Wyjście".
                    default:
                        TankGame.instance.exit();
                        break;
                }
                break;
            default:
                break;
        }
    }

    public void keyReleased(int key) {
    }

    public void paintContent(Graphics g) {
        if (TankGame.screenId == 4) {
            paintShop(g);
            return;
        }
        lastTickTime = System.currentTimeMillis();
        if (items == null) {
            buildMenu();
        }
        int w = GameScreen.screenWidth;
        // The menu is centred in the area left of the rightmost 29 pixels.
        int cx = (w - 29) / 2;
        g.setClip(0, 0, w, GameScreen.screenHeight);
        g.setColor(0x1C2414);
        g.fillRect(0, 0, w, GameScreen.screenHeight);
        if (softBarImage != null) {
            g.drawImage(softBarImage, 291, 0, 0);
        }
        Fonts.titleFont.drawString(g, "WOJNA", cx, 16, 2);
        int rowH = Fonts.titleFont.height + 10;
        int ph = items.length * rowH + 12;
        int py = (GameScreen.screenHeight - ph) / 2 + 8;
        Dialog.drawPanel(g, cx - 80, py, 160, ph);
        for (int i = 0; i < items.length; i++) {
            int ry = py + 6 + i * rowH;
            if (i == menuCursor) {
                g.setColor(0x6E5A28);
                g.fillRect(cx - 76, ry, 152, rowH);
            }
            Fonts.titleFont.drawString(g, MENU[items[i]], cx, ry + 5, 2);
        }
        String name = TankGame.profileData.name;
        if (name.length() > 0) {
            Fonts.labelFont.drawString(g, name + ", " + Profile.rankName(Profile.rank), cx, GameScreen.screenHeight - 16, 2);
        }
        // the panel, the pending text, then the first nickname, once the message box is free
        GameScreen box = TankGame.gameScreen;
        // At most one thing appears per frame, and only when the box is free: the open panel
        // first, then the pending text, then the nickname check.
        if (box.dialog == null && GameScreen.mode == 0) {
            if (hasDialog && activeDialog != null) {
                box.showDialog(activeDialog);
            } else if (pendingText != null) {
                String text = pendingText;
                pendingText = null;
                box.createDialog(text);
            } else {
                Profile.validateNickname();
            }
        }
    }

    // ---- shop (screen 4) ----

    private static final int ROW_HEIGHT = 35;
    /**
     * With 35-pixel rows, 194 / 35 gives 5 fully visible rows.
     */
    private static final int LIST_Y = 42;
    private static final int LIST_HEIGHT = 194;
    /**
     * Categories 1 to 5 are listed first, then category 0 last.
     */
    private static final int[] CATEGORY_ORDER = {1, 2, 3, 4, 5, 0};
    /** The item of the shop's open question or payment: a weapon id, or a technology 1..5 in research. */
    static int shopItem;
    /**
     * Icons are cached by weapon id and loaded once, on the first listing, for all later visits.
     */
    private static final Image[] shopIcons = new Image[35];
    /** Weapon ids of the list, or technologies while researching. */
    private int[] shopRows = new int[0];
    private int shopCursor;
    private int shopScroll;
    private boolean researching;

    private static Unit buyer() {
        // Valid only after findBuyer has moved startIndex onto a human.
        return Battle.tanks[Battle.startIndex];
    }

    /** Who holds a shop item: the jam clock asks the profile for item 24 (Battle's own paid answer gives it there too). */
    private static Unit owner(int id) {
        return id == WeaponTable.W_TECH_ELECTRONICS ? TankGame.profileData : buyer();
    }

    private static String itemName(int id) {
        return WeaponTable.getWeaponName(id).trim();
    }

    private void enterShop() {
        // Saving with screen 4 lets "Kontynuuj" reopen the shop for this buyer. With no human
        // left, the fight starts.
        if (findBuyer()) {
            TankGame.instance.saveSlotState(gameMode, 4);
        } else {
            startFight();
        }
    }

    /** Moves startIndex to the first human from itself and opens the list for it; false after the last one. */
    private boolean findBuyer() {
        // Computer tanks (iq != 0) are skipped. Example: tanks human, computer, human are served
        // at 0, then 2; the next step reaches 3 and returns false.
        while (Battle.startIndex < Battle.tanks.length && Battle.tanks[Battle.startIndex].iq != 0) {
            Battle.startIndex++;
        }
        if (Battle.startIndex >= Battle.tanks.length) {
            return false;
        }
        researching = false;
        shopCursor = 0;
        AutoPurchase.begin();
        buildShopList();
        return true;
    }

    /** The computers buy for themselves, then the battle. */
    private void startFight() {
        for (int i = 0; i < Battle.tanks.length; i++) {
            if (Battle.tanks[i].iq != 0) {
                AutoPurchase.buyForComputer(Battle.tanks[i]);
            }
        }
        // the next shop of a series starts again from the first human (WarMenuScreen does not reset it)
        Battle.startIndex = 0;
        TankGame.instance.requestScreen(3);
    }

    /** The items offered now: not locked by research (SMS items outside training), by category and icon index. */
    private void buildShopList() {
        int[] rows = new int[WeaponTable.weaponIds.length];
        int n = 0;
        if (researching) {
            // Research rows are technology numbers from 1 whose unlock is not 1; index 0 is never
            // listed.
            for (int t = 1; t < Profile.weaponUnlocks.length; t++) {
                if (Profile.weaponUnlocks[t] != 1) {
                    rows[n++] = t;
                }
            }
        } else {
            for (int c = 0; c < CATEGORY_ORDER.length; c++) {
                int first = n;
                for (int i = 0; i < WeaponTable.weaponIds.length; i++) {
                    int id = WeaponTable.weaponIds[i];
                    // SMS items are listed in every mode but training. Other items need a positive
                    // price and no research lock.
                    if (WeaponTable.getCategory(id) != CATEGORY_ORDER[c] || !(WeaponTable.requiresTech(id, 900)
                            ? gameMode != 3 : WeaponTable.getPrice(id) > 0 && !WeaponTable.isLockedByResearch(id))) {
                        continue;
                    }
                    // Insertion sort by icon index within the current category. Example: icons 4,
                    // 2 arriving in that order end as 2, 4.
                    int j = n++;
                    for (; j > first && WeaponTable.getIconIndex(rows[j - 1]) > WeaponTable.getIconIndex(id); j--) {
                        rows[j] = rows[j - 1];
                    }
                    rows[j] = id;
                    if (shopIcons[id] == null) {
                        shopIcons[id] = TankGame.loadImage(WeaponTable.weaponKey(id));
                    }
                }
            }
        }
        shopRows = new int[n];
        System.arraycopy(rows, 0, shopRows, 0, n);
        // The cursor is clamped to the shorter list. moveShopCursor(0) then fixes the scroll.
        shopCursor = Math.min(shopCursor, Math.max(0, n - 1));
        moveShopCursor(0);
    }

    private void moveShopCursor(int step) {
        int n = shopRows.length;
        // Wraps: with 8 rows, cursor 0 and step -1 gives 7.
        shopCursor = n == 0 ? 0 : (shopCursor + step + n) % n;
        int visible = LIST_HEIGHT / ROW_HEIGHT;
        if (shopScroll > shopCursor) {
            shopScroll = shopCursor;
        } else if (shopScroll < shopCursor - visible + 1) {
            shopScroll = shopCursor - visible + 1;
        }
        shopScroll = Math.max(0, Math.min(shopScroll, n - visible));
    }

    private void shopKeyPressed(int key) {
        // The shop takes answers 0..7 as option indexes.
        if (key < Integer.MIN_VALUE + 8) {
            shopAnswer(key - Integer.MIN_VALUE);
            return;
        }
        GameScreen box = TankGame.gameScreen;
        if (key == -1 || key == -2) {
            moveShopCursor(key == -1 ? -1 : 1);
            return;
        }
        box.suspendKeyHold();
        // -1 on an empty list; fire and left then do nothing.
        int id = shopRows.length == 0 ? -1 : shopRows[shopCursor];
        switch (key) {
            case -3:
                if (!researching && id >= 0) {
                    sellItem(id);
                }
                break;
            case -5:
                if (id >= 0) {
                    showItem(id);
                }
                break;
            case -6:
                // Research is offered only in the campaign.
                if (gameMode == 1) {
                    researching = !researching;
                    shopCursor = 0;
                    buildShopList();
                }
                break;
            case -7:
                pendingAction = 1;
                // After the first battle, SHOP_OPTIONS is offered. In the first battle the set
                // leads back to the map in the campaign, or to the menu otherwise.
                box.createDialogWithOptions("Koniec zakupów?\n" + buyer().name + ": " + buyer().money + " zł",
                        Battle.battleNumber > 1 ? GameScreen.SHOP_OPTIONS
                        : gameMode == 1 ? GameScreen.SHOP_MAP_OPTIONS : GameScreen.SHOP_MENU_OPTIONS);
                break;
            default:
                break;
        }
    }

    /** Fire on a row: the description, with the question that fits the item. */
    private void showItem(int id) {
        GameScreen box = TankGame.gameScreen;
        shopItem = id;
        // The question fits the row. A technology asks to research. An owned SMS item shows its
        // description, while an unowned one offers the SMS order with code 24. A buyable item
        // offers to buy, and any other shows only its description.
        if (researching) {
            pendingAction = 3;
            box.createDialogWithOptions(WeaponTable.getTechDescription(id), GameScreen.RESEARCH_OPTIONS);
        } else if (WeaponTable.requiresTech(id, 900)) {
            if (owner(id).findWeapon(id) >= 0) {
                box.createDialog(WeaponTable.getDescription(id));
            } else {
                pendingAction = 24;
                box.createDialogWithOptions(WeaponTable.getDescription(id) + "\n\nZamówić przez SMS?", GameScreen.YES_NO);
            }
        } else if (WeaponTable.canBuy(id, 0)) {
            pendingAction = 2;
            box.createDialogWithOptions(WeaponTable.getDescription(id), GameScreen.BUY_OPTIONS);
        } else {
            box.createDialog(WeaponTable.getDescription(id));
        }
    }

    /** A dialog answer (option index) of the shop's questions and notices. */
    private void shopAnswer(int option) {
        GameScreen box = TankGame.gameScreen;
        if (box.dialog == null) {
            return;
        }
        String[] opts = box.dialog.options;
        box.closeDialog();
        Unit u = buyer();
        // Options are compared by array identity, so each question must use its shared array.
        if (opts == GameScreen.BUY_OPTIONS) {
            if (option == 0) {
                buyItem(u, shopItem);
            }
        } else if (opts == GameScreen.RESEARCH_OPTIONS) {
            if (option == 0) {
                research(shopItem);
            }
        } else if (opts == GameScreen.YES_NO) {
            if (option == 0 && pendingAction == 24) {
                sendPayment(opts);
            }
        } else if (opts == GameScreen.SHOP_OPTIONS || opts == GameScreen.SHOP_MAP_OPTIONS
                || opts == GameScreen.SHOP_MENU_OPTIONS) {
            if (option == 0) {
                // The next human becomes the buyer, and the save records it as the one to resume
                // with.
                Battle.startIndex++;
                if (findBuyer()) {
                    TankGame.instance.saveSlotState(gameMode, 4);
                    box.createDialog("Zakupy robi teraz: " + buyer().name);
                } else {
                    startFight();
                }
            } else if (option == 1) {
                // The money before and after tells whether the saved list bought anything.
                long money = u.money;
                AutoPurchase.apply(u);
                TankGame.instance.saveSlotState(gameMode, 4);
                box.createDialog(money == u.money ? "Auto zakupy: nic nie kupiono (brak zapisanej listy lub pieniędzy)."
                        : "Auto zakupy: wydano " + (money - u.money) + " zł.");
            } else if (option < opts.length - 1) {
                if (gameMode == 1) {
                    // The campaign goes back to the map, saved as screen 5. Other modes are saved
                    // as screen 2 (nothing to resume) and their series ends.
                    TankGame.instance.saveSlotState(1, 5);
                    TankGame.instance.requestScreen(5);
                } else {
                    TankGame.instance.saveSlotState(gameMode, 2);
                    endGame(2);
                    TankGame.instance.requestScreen(2);
                }
            }
        }
    }

    /** "Kup 5 sztuk": up to 5 purchases while the money lasts. */
    private void buyItem(Unit u, int id) {
        int bought = 0;
        // Each successful purchase also goes into the auto-purchase list. Money for three gives
        // three purchases and three records.
        while (bought < 5 && AutoPurchase.buy(u, id)) {
            AutoPurchase.record(id);
            bought++;
        }
        if (bought > 0) {
            TankGame.instance.saveSlotState(gameMode, 4);
        } else if (u.money < WeaponTable.getPrice(id)) {
            TankGame.gameScreen.createDialog("Nie stać Cię na: " + itemName(id) + "\nCena: " + WeaponTable.getPrice(id)
                    + " zł, masz " + u.money + " zł.");
        } else {
            TankGame.gameScreen.createDialog("Bak jest pełny.");
        }
    }

    /** Left on an owned sellable item: one purchase back for half its price. */
    private void sellItem(int id) {
        Unit u = buyer();
        int slot = u.findWeapon(id);
        int units = WeaponTable.getUnitsPerPurchase(id);
        // Sells only owned, sellable items with at least one purchase's worth left. Negative
        // (unlimited) amounts never pass the last test.
        if (slot < 0 || !WeaponTable.isSellable(id) || u.weaponAmounts[slot] < units) {
            return;
        }
        u.weaponAmounts[slot] -= units;
        // Integer half price: an item of 375 zł returns 187 zł.
        u.money += WeaponTable.getPrice(id) / 2;
        // An emptied slot is removed from the tank.
        if (u.weaponAmounts[slot] == 0) {
            u.removeWeapon(slot);
        }
        TankGame.instance.saveSlotState(gameMode, 4);
    }

    /** "Badam": the profile pays the technology, which unlocks its weapons. */
    private void research(int t) {
        Profile p = TankGame.profileData;
        int cost = WeaponTable.getTechCost(t);
        // Research is paid from the profile's money, not from the buyer's.
        if (p.money < cost) {
            TankGame.gameScreen.createDialog("Za mało pieniędzy na badania.\nKoszt: " + cost + " zł, masz " + p.money + " zł.");
            return;
        }
        p.money -= cost;
        Profile.weaponUnlocks[t] = 1;
        // Saved as mode 1, since research is offered only in the campaign.
        TankGame.instance.saveSlotState(1, 4);
        buildShopList();
        String s = "Wynaleziono: " + WeaponTable.getTechName(t).trim() + "\nNowe uzbrojenie w sklepie:";
        // Lists the weapons of this technology that the new unlock made available.
        for (int i = 0; i < WeaponTable.weaponIds.length; i++) {
            int id = WeaponTable.weaponIds[i];
            if (WeaponTable.requiresTech(id, t) && !WeaponTable.isLockedByResearch(id)) {
                s += "\n   " + itemName(id);
            }
        }
        TankGame.gameScreen.createDialog(s);
    }

    private void paintShop(Graphics g) {
        Unit u = buyer();
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (softBarImage != null) {
            g.drawImage(softBarImage, 291, 0, 0);
        }
        if (softImage != null && softNextImage != null) {
            g.drawImage(softImage, 294, 11, 0);
            g.drawImage(softNextImage, 296, 16, 0);
        }
        if (gameMode == 1 && softImage != null && softMenuImage != null) {
            g.drawImage(softImage, 294, 180, 0);
            g.drawImage(softMenuImage, 296, 183, 0);
        }
        Dialog.drawPanel(g, 2, 2, 287, 38);
        Fonts.titleFont.drawString(g, (researching ? "Badania" : "Sklep") + " - " + u.name, 8, 5, 0);
        Fonts.bodyFont.drawString(g, u.money + " zł", 283, 5, 1);
        int y2 = 7 + Fonts.titleFont.height;
        Fonts.bodyFont.drawString(g, "Bitwa " + Battle.battleNumber + " z " + Battle.battleCount, 8, y2, 0);
        Fonts.bodyFont.drawString(g, researching ? "Ogień: badaj" : "Ogień: kup, w lewo: sprzedaj", 283, y2, 1);
        Dialog.drawPanel(g, 2, LIST_Y - 2, 287, LIST_HEIGHT + 4);
        int n = shopRows.length;
        if (n == 0) {
            Fonts.bodyFont.drawString(g, researching ? "Wszystko już wynaleziono" : "Brak towarów", 145, LIST_Y + 20, 2);
        }
        g.setClip(4, LIST_Y, 283, LIST_HEIGHT);
        // One row past the visible five is drawn so a partly scrolled row shows; the clip cuts it.
        for (int i = shopScroll; i < n && i <= shopScroll + LIST_HEIGHT / ROW_HEIGHT; i++) {
            int id = shopRows[i];
            int rY = LIST_Y + (i - shopScroll) * ROW_HEIGHT;
            int y = rY + 3 + Fonts.titleFont.height;
            if (i == shopCursor) {
                g.setColor(0x4E5A34);
                g.fillRect(4, rY, 280, ROW_HEIGHT - 1);
            }
            g.setColor(0xB4BC94);
            g.drawLine(8, rY + ROW_HEIGHT - 1, 276, rY + ROW_HEIGHT - 1);
            if (researching) {
                Fonts.titleFont.drawString(g, WeaponTable.getTechName(id).trim(), 12, rY + 3, 0);
                Fonts.bodyFont.drawString(g, "Koszt: " + WeaponTable.getTechCost(id) + " zł", 12, y, 0);
                continue;
            }
            if (shopIcons[id] != null) {
                g.drawImage(shopIcons[id], 8, rY + 2, 0);
            }
            Unit w = owner(id);
            int slot = w.findWeapon(id);
            Fonts.titleFont.drawString(g, itemName(id), 44, rY + 3, 0);
            // A negative amount means unlimited and shows as "oo".
            Fonts.bodyFont.drawString(g, "Masz " + (slot < 0 ? "0" : w.weaponAmounts[slot] < 0 ? "oo" : "" + w.weaponAmounts[slot]),
                    280, rY + 3, 1);
            String price;
            if (WeaponTable.requiresTech(id, 900)) {
                price = slot >= 0 ? "Posiadasz" : "Zamów przez SMS";
            } else {
                int units = WeaponTable.getUnitsPerPurchase(id);
                price = WeaponTable.getPrice(id) + " zł" + (units > 1 ? " / " + units + " szt." : "");
                // Items the shop's rule refuses show the rank they need.
                if (!WeaponTable.canBuy(id, 0)) {
                    Fonts.bodyFont.drawString(g, "Ranga: " + Profile.rankName(WeaponTable.getRequiredRank(id)), 280, y, 1);
                }
            }
            Fonts.bodyFont.drawString(g, price, 44, y, 0);
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Example: 8 rows give range 280 - 194 = 86, and the thumb follows shopScroll × 35 clamped
        // to 86.
        if (n * ROW_HEIGHT > LIST_HEIGHT) {
            int range = n * ROW_HEIGHT - LIST_HEIGHT;
            TankGame.drawSlider(g, 284, LIST_Y, LIST_HEIGHT, range, Math.min(range, shopScroll * ROW_HEIGHT));
        }
    }

    /** The answer of the payment started by the shop (pendingAction 24). */
    private void onShopPaymentResult(boolean ok) {
        GameScreen box = TankGame.gameScreen;
        // Closes the "Wysyłanie SMSa..." box.
        box.closeDialog();
        if (ok) {
            Unit u = owner(shopItem);
            // The ordered item goes to its owner in its starting amount.
            u.addWeapon(shopItem, WeaponTable.getStartingAmount(shopItem, u));
            TankGame.instance.saveSlotState(gameMode, 4);
            box.createDialog("Zamówienie przyjęte: " + itemName(shopItem));
        } else {
            // On failure the same options are offered again. Since pendingAction still holds the
            // code, "yes" sends again.
            box.createDialogWithOptions("Nie udało się wysłać SMSa. Spróbować ponowanie?", smsOptions);
        }
    }
}
