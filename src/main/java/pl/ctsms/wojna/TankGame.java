/*
 * Runs the game's life cycle, moves between the menu, shop, battle and map screens, routes keys to
 * the shown screen, and keeps the saves. On first start it reads the settings and profile records,
 * adds whole missed days, and starts a thread that performs screen switches. Callers only set
 * pendingScreen. The switch thread polls it and, while holding the gameScreen monitor, tears down
 * the old screen and builds the new one, falling back to the menu on failure. Each record store
 * holds a single record. Its bytes use the big-endian helpers at the end of the class.
 */
package pl.ctsms.wojna;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Battle;
import unnamed.CampaignScreen;
import unnamed.GameScreen;
import unnamed.Profile;
import unnamed.SoundPlayer;
import unnamed.Unit;
import unnamed.WarMapScreen;
import unnamed.Widget;

/** The MIDlet: start-up, screen switching, key dispatch, saving and the shared helpers. */
public class TankGame extends MIDlet implements Runnable {
    /**
     * Set once by the first startApp; loadSlotState reads storeLock through it, so it must not run
     * before that.
     */
    public static TankGame instance;
    public static GameScreen gameScreen;
    /**
     * Numbers used by the switch and key dispatch: 2 main menu, 3 battle, 4 shop (both menu and
     * shop share menuScreen), 5 campaign map.
     */
    public static int screenId;
    public static Battle playScreen;
    public static WarMapScreen mapScreen;
    public static CampaignScreen menuScreen;
    public static Profile profileData;
    public static int uiThreadPriority;
    public static Image[] animationFrames;
    public static Image arrowImage;
    public static int arrowWidth;
    public static int arrowHeight;

    /**
     * Serializes the saving and loading methods between the UI, the switch thread and the SMS
     * thread; saveSlotState calls saveSlot while holding it, which Java's reentrant monitors
     * allow.
     */
    public Object storeLock;
    /**
     * Stored in the settings record after the 4-byte version; a failed parse of that record leaves
     * it 0.
     */
    public int hintFlags;
    public SoundPlayer soundPlayer;

    private static final Random random = new Random();
    private static final int VERSION = 1;
    // screen requested by requestScreen, performed by the switch thread (0 = none)
    private static volatile int pendingScreen;
    // the battle part of a mode record read by loadSlotState, consumed when screen 3 is entered
    private static ByteArrayInputStream resumeData;
    // the campaign region as the map last had it; Profile's temporary maps reset WarMapScreen.currentRegion
    private static int mapRegion = Integer.MIN_VALUE;
    /**
     * Tells a resume after pauseApp, when the platform calls startApp again, from the first start.
     */
    private boolean started;
    /**
     * Read by the switch thread on every loop; shutdown clears it to end that thread and to make
     * later shutdowns return at once.
     */
    private volatile boolean running;

    public TankGame() {
    }

    // ---- MIDlet life cycle ----

    protected void startApp() {
        // Resume: show the canvas again and restart only what pauseApp stopped, under the same
        // monitor the switch thread uses.
        if (started) {
            GameScreen.display.setCurrent(gameScreen);
            synchronized (gameScreen) {
                if (screenId == 3 && playScreen != null) {
                    playScreen.onShow();
                } else if (screenId == 5 && mapScreen != null) {
                    mapScreen.start();
                }
            }
            return;
        }
        started = true;
        instance = this;
        // Created before loadSlot below, which locks on it.
        storeLock = new Object();
        soundPlayer = new SoundPlayer();
        new Thread(soundPlayer).start();
        GameScreen.display = Display.getDisplay(this);
        gameScreen = new GameScreen();
        animationFrames = new Image[0];
        arrowImage = loadImage("LMB_ARROW_L");
        if (arrowImage != null) {
            arrowWidth = arrowImage.getWidth();
            arrowHeight = arrowImage.getHeight();
        }
        // Layout: version(4), hint flags(4); the version is read and not compared.
        byte[] cfg = readRecord("wojnaCfg");
        if (cfg != null) {
            try {
                ByteArrayInputStream in = new ByteArrayInputStream(cfg);
                readLong(in, 4);
                hintFlags = (int) readLong(in, 4);
            } catch (Throwable e) {
                hintFlags = 0;
            }
        }
        // The profile object must exist before loadSlot(0) reads the saved profile into it.
        profileData = new Profile("");
        loadSlot(0);
        // Integer division keeps whole days: a save 3 days and 20 hours ago gives 3. A clock set
        // backwards gives 0 or less, which is ignored.
        long days = (now() - Profile.lastSaveTime) / 86400000L;
        if (days > 0) {
            CampaignScreen.missedDays += days;
        }
        running = true;
        // The first screen is the main menu. It is performed by the thread started on the next
        // line.
        pendingScreen = 2;
        new Thread(this).start();
    }

    protected void pauseApp() {
        if (gameScreen == null) {
            return;
        }
        // Holding the monitor the switch thread holds means a pause never interleaves with a
        // screen switch.
        synchronized (gameScreen) {
            if (screenId == 3 && playScreen != null) {
                playScreen.pauseBattle();
            } else if (screenId == 5 && mapScreen != null) {
                mapScreen.stop();
            }
            saveScreen();
        }
    }

    protected void destroyApp(boolean unconditional) {
        // When exit already ran shutdown, running is false and nothing more is saved here.
        if (running) {
            synchronized (gameScreen) {
                saveScreen();
            }
        }
        shutdown();
    }

    /**
     * Saves what the current screen allows when the platform pauses or closes the game: a battle of a game mode
     * (Battle.load drops the wait for an open question) and the campaign map; nothing while a switch is pending.
     */
    private void saveScreen() {
        if (pendingScreen != 0) {
            return;
        }
        // gameMode 0 means no mode game, so a battle outside the three modes is not saved.
        if (screenId == 3 && playScreen != null && CampaignScreen.gameMode > 0) {
            saveSlotState(CampaignScreen.gameMode, 3);
        } else if (screenId == 5 && mapScreen != null) {
            saveSlot(4);
        }
    }

    /** Saves the settings and the profile (not a running battle) and closes the game. */
    public void exit() {
        // Saving happens before notifyDestroyed, while the MIDlet is still active.
        shutdown();
        notifyDestroyed();
    }

    public void handleCrash() {
        exit();
    }

    private void shutdown() {
        if (!running) {
            return;
        }
        // Cleared before the saves, so the switch loop stops and destroyApp after exit returns
        // early.
        running = false;
        // Holding the monitor keeps the teardown and saves from running in the middle of a screen
        // switch.
        synchronized (gameScreen) {
            if (playScreen != null) {
                playScreen.pauseBattle();
            }
            if (mapScreen != null) {
                mapScreen.stop();
            }
            saveGame();
            saveSlot(0);
            soundPlayer.release();
        }
    }

    // ---- screens ----

    /** Records the request; the switch thread performs it outside the caller's frame. */
    public void requestScreen(int screen) {
        // Only the last request survives if several come within one 50 ms poll.
        pendingScreen = screen;
    }

    /** The switch thread. */
    public void run() {
        while (running) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {
            }
            if (pendingScreen == 0) {
                continue;
            }
            // Taking and clearing the request under the monitor keeps any request made during
            // switchScreen for the next round.
            synchronized (gameScreen) {
                int screen = pendingScreen;
                pendingScreen = 0;
                // Checked again inside the monitor, because shutdown may have cleared running
                // while this thread waited.
                if (screen != 0 && running) {
                    try {
                        switchScreen(screen);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void switchScreen(int screen) {
        int previous = screenId;
        // Only a switch to the battle may consume the stream that loadSlotState left.
        if (screen != 3) {
            resumeData = null;
        }
        try {
            // playScreen is cleared before the battle is stopped, so key dispatch and saveScreen
            // see no battle during the teardown.
            if (previous == 3 && playScreen != null) {
                Battle b = playScreen;
                playScreen = null;
                b.stopBattle();
                b.releaseResources(screen);
            } else if (previous == 5 && mapScreen != null) {
                // the region choice and the way back to the menu do not save the map themselves
                saveSlot(4);
                WarMapScreen m = mapScreen;
                // Remembered before the map is dropped; loadSlot(4) puts this region back when the
                // map is entered again.
                mapRegion = WarMapScreen.currentRegion;
                mapScreen = null;
                m.stop();
                m.releaseResources();
            } else if ((previous == 2 || previous == 4) && menuScreen != null) {
                menuScreen.leave();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // If entering fails, all resume state is dropped and the menu is entered. If the menu
        // itself fails, its exception reaches run, which prints it.
        try {
            enterScreen(screen, previous);
        } catch (Throwable e) {
            e.printStackTrace();
            resumeData = null;
            Battle.resumed = false;
            playScreen = null;
            mapScreen = null;
            if (screen != 2) {
                enterScreen(2, previous);
            }
        }
    }

    private void enterScreen(int screen, int previous) {
        if (screen == 3) {
            // The stream is consumed once; a later battle starts fresh.
            ByteArrayInputStream in = resumeData;
            resumeData = null;
            if (in != null) {
                CampaignScreen.hasDialog = false;
            }
            Battle b = new Battle();
            if (in != null) {
                // The read order mirrors saveSlotState: battle state, panel flag byte, panel kind
                // byte, then the panel's own state.
                b.load(in);
                CampaignScreen.hasDialog = in.read() == 1;
                if (CampaignScreen.hasDialog) {
                    CampaignScreen.setDialog(in.read());
                    CampaignScreen.activeDialog.readState(in);
                }
                Battle.resumed = true;
            }
            playScreen = b;
            b.loadResources();
            b.startBattle();
            gameScreen.setWidgets(new Widget[]{b});
            screenId = 3;
            b.onShow();
        } else if (screen == 5) {
            WarMapScreen m = new WarMapScreen();
            // Assigned before loadSlot(4), which loads only into an existing mapScreen.
            mapScreen = m;
            loadSlot(4);
            // Entering from the menu means a fresh campaign visit. The map counts as resumed when
            // the loaded region is 0 or more.
            if (previous == 2) {
                CampaignScreen.hasDialog = false;
                WarMapScreen.resumed = WarMapScreen.currentRegion >= 0;
            }
            m.loadResources();
            gameScreen.setWidgets(new Widget[]{m});
            screenId = 5;
        } else {
            // One instance serves both screen 2 and screen 4 and is kept between visits.
            if (menuScreen == null) {
                menuScreen = new CampaignScreen();
            }
            screenId = screen;
            menuScreen.enter(screen);
            gameScreen.setWidgets(new Widget[]{menuScreen});
        }
    }

    // ---- keys ----

    public void keyPressed(int key) {
        // Keys for any other screen, or for a screen not yet built, are dropped.
        if (screenId == 3) {
            if (playScreen != null) {
                playScreen.onKeyPressed(key);
            }
        } else if (screenId == 5) {
            if (mapScreen != null) {
                mapScreen.onKeyAction(key);
            }
        } else if ((screenId == 2 || screenId == 4) && menuScreen != null) {
            menuScreen.keyPressed(key);
        }
    }

    public void keyReleased(int key) {
        if (screenId == 3) {
            if (playScreen != null) {
                playScreen.onKeyReleased(key);
            }
        } else if (screenId == 5) {
            if (mapScreen != null) {
                mapScreen.onKeyReleased(key);
            }
        } else if ((screenId == 2 || screenId == 4) && menuScreen != null) {
            menuScreen.keyReleased(key);
        }
    }

    /** Device key code to the codes the handlers test: -1..-4 arrows, -5 fire, -6/-7 soft keys, others raw. */
    public static int translateKey(int raw) {
        // Positive codes are character keys and pass through unchanged, as do -6/-7. The codes -21
        // and -22 are mapped onto -6 and -7.
        if (raw == -6 || raw == -7 || raw > 0) {
            return raw;
        }
        if (raw == -21) {
            return -6;
        }
        if (raw == -22) {
            return -7;
        }
        int action;
        try {
            action = gameScreen.getGameAction(raw);
        } catch (IllegalArgumentException e) {
            return raw;
        }
        // With orientation 5 the arrows turn a quarter: up gives left (-3), left gives down (-2),
        // down gives right (-4), right gives up (-1).
        boolean rotated = gameScreen.orientation == 5;
        switch (action) {
            case Canvas.UP:
                return rotated ? -3 : -1;
            case Canvas.DOWN:
                return rotated ? -4 : -2;
            case Canvas.LEFT:
                return rotated ? -2 : -3;
            case Canvas.RIGHT:
                return rotated ? -1 : -4;
            case Canvas.FIRE:
                return -5;
            default:
                return raw;
        }
    }

    // ---- saving ----

    /** Writes the settings record (the one-time hint flags). */
    public void saveGame() {
        synchronized (storeLock) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Settings record: version(4), hintFlags(4).
            writeLong(bos, VERSION, 4);
            writeLong(bos, hintFlags, 4);
            writeRecord("wojnaCfg", bos.toByteArray());
        }
    }

    /** Slot 0: the profile; slot 4: the campaign map. */
    public void saveSlot(int slot) {
        synchronized (storeLock) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Slot 0 is always written. Slot 4 is written only while a map exists, and any other
            // slot writes nothing.
            if (slot == 0) {
                profileData.save(bos);
            } else if (slot == 4 && mapScreen != null) {
                // The region is taken from the map only while the map is the shown screen.
                if (screenId == 5) {
                    mapRegion = WarMapScreen.currentRegion;
                }
                mapScreen.save(bos);
            } else {
                return;
            }
            writeRecord("wojna" + slot, bos.toByteArray());
        }
    }

    public void loadSlot(int slot) {
        synchronized (storeLock) {
            // The map record loads only into an existing map. A record that fails to parse resets
            // the map, and the remembered region then overrides whatever region was loaded.
            if (slot == 4 && mapScreen != null) {
                byte[] data = readRecord("wojna4");
                if (data != null) {
                    try {
                        mapScreen.load(new ByteArrayInputStream(data));
                    } catch (Throwable e) {
                        e.printStackTrace();
                        mapScreen.reset();
                    }
                }
                if (mapRegion != Integer.MIN_VALUE) {
                    WarMapScreen.currentRegion = mapRegion;
                }
            } else if (slot == 0) {
                byte[] data = readRecord("wojna0");
                if (data != null) {
                    try {
                        profileData.load(new ByteArrayInputStream(data));
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Profile.loading = false;
                        profileData.reset();
                    }
                }
            }
        }
    }

    /**
     * Saves the profile and, for game mode 1..3, the game of that mode with the screen it resumes on
     * (2 nothing to resume, 3 battle, 4 shop, 5 map).
     */
    public void saveSlotState(int mode, int screen) {
        synchronized (storeLock) {
            // The profile is saved first, so it is current even when mode is outside 1..3 and
            // nothing else is written.
            saveSlot(0);
            if (mode < 1 || mode > 3) {
                return;
            }
            // A battle screen with no battle is stored as 2, which savedScreen reports and the
            // menu does not offer to resume.
            if (screen == 3 && playScreen == null) {
                screen = 2;
            }
            // Record: version(4), screen(4), game block; for mode 1, battle result(1) and
            // region(4); tank count(4) and tanks; for screen 3, the battle, then a panel flag with
            // kind and state.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            writeLong(bos, VERSION, 4);
            writeLong(bos, screen, 4);
            CampaignScreen.writeGame(bos);
            if (mode == 1) {
                // The region comes from the map while it is shown, or on the first save when none
                // is remembered yet.
                if ((screenId == 5 && mapScreen != null) || mapRegion == Integer.MIN_VALUE) {
                    mapRegion = WarMapScreen.currentRegion;
                }
                bos.write(WarMapScreen.battleResult);
                writeLong(bos, mapRegion, 4);
            }
            Unit[] tanks = Battle.tanks;
            int count = tanks == null ? 0 : tanks.length;
            writeLong(bos, count, 4);
            for (int i = 0; i < count; i++) {
                // The profile tank is stored as the marker 1 and reloaded as the same profile
                // object. Any other tank is stored as 0 followed by its base data.
                if (tanks[i] == profileData) {
                    bos.write(1);
                } else {
                    bos.write(0);
                    tanks[i].writeBase(bos, true);
                }
            }
            if (screen == 3) {
                playScreen.save(bos);
                if (CampaignScreen.hasDialog && CampaignScreen.activeDialog != null) {
                    bos.write(1);
                    int m = CampaignScreen.activeDialog.getMode();
                    // the panel kind setDialog re-creates: inventory, ranking, map board or battle board
                    bos.write(m <= 1 || m == 11 ? 1 : m <= 3 ? 2 : m <= 5 ? 5 : 6);
                    CampaignScreen.activeDialog.writeState(bos);
                } else {
                    bos.write(0);
                }
            }
            writeRecord("wojna" + mode, bos.toByteArray());
        }
    }

    /** The screen the saved game of mode 1..3 resumes on (3, 4 or 5), 2 when it holds nothing to resume, -1 without a record. */
    public static int savedScreen(int mode) {
        // Reads only the header, without storeLock, to learn where the game stopped.
        byte[] data = readRecord("wojna" + mode);
        if (data == null) {
            return -1;
        }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            readLong(in, 4);
            return (int) readLong(in, 4);
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * "Kontynuuj": restores the saved game of mode 1..3 (set-up, campaign step, tanks; a battle is restored when
     * screen 3 is entered) and requests its screen. Returns that screen (3, 4 or 5), or -1 when nothing can be resumed.
     */
    public static int loadSlotState(int mode) {
        synchronized (instance.storeLock) {
            byte[] data = readRecord("wojna" + mode);
            if (data == null) {
                return -1;
            }
            try {
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                readLong(in, 4);
                int screen = (int) readLong(in, 4);
                // Screen 2 (nothing to resume) or an unknown value gives -1 before any game state
                // is changed.
                if (screen < 3 || screen > 5) {
                    return -1;
                }
                CampaignScreen.readGame(in);
                // The slot number is used as the mode, whatever the record's game block held.
                CampaignScreen.gameMode = mode;
                if (mode == 1) {
                    WarMapScreen.battleResult = (byte) in.read();
                    mapRegion = (int) readLong(in, 4);
                    WarMapScreen.currentRegion = mapRegion;
                }
                int count = (int) readLong(in, 4);
                Unit[] tanks = new Unit[count];
                for (int i = 0; i < count; i++) {
                    if (in.read() == 1) {
                        tanks[i] = profileData;
                    } else {
                        // A blank unit that readBase fills in.
                        tanks[i] = new Unit(0, "", 0, 0);
                        tanks[i].readBase(in, true);
                    }
                }
                Battle.tanks = tanks;
                // The stream stays positioned after the tank list, so enterScreen continues from
                // there with the battle part.
                resumeData = screen == 3 ? in : null;
                // The request only records the screen; the switch thread performs it after this
                // lock is released.
                instance.requestScreen(screen);
                return screen;
            } catch (Throwable e) {
                e.printStackTrace();
                // Dropping the stream keeps a later battle from reading a half-read record.
                resumeData = null;
                return -1;
            }
        }
    }

    /**
     * Each name holds one record, id 1. A missing store makes openRecordStore(name, false) throw,
     * which returns null here; the finally still closes an opened store.
     */
    private static byte[] readRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() > 0) {
                return rs.getRecord(1);
            }
        } catch (Throwable ignored) {
        } finally {
            close(rs);
        }
        return null;
    }

    private static void writeRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            // The store is created if missing. Record 1 is overwritten when present, otherwise
            // added as the store's first record.
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Throwable ignored) {
            }
        }
    }

    // ---- byte formats ----

    /** The low n bytes of v, big-endian. */
    public static void writeLong(ByteArrayOutputStream out, long v, int n) {
        // Example: v = 258, n = 2 writes 0x01, 0x02; v = -1, n = 4 writes four 0xFF bytes.
        for (int i = n - 1; i >= 0; i--) {
            out.write((int) (v >> (8 * i)) & 0xFF);
        }
    }

    /** n big-endian bytes, sign-extended; throws at the end of the data. */
    public static long readLong(ByteArrayInputStream in, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            int b = in.read();
            if (b < 0) {
                throw new RuntimeException("Unexpected end of data");
            }
            v = (v << 8) | b;
        }
        // Sign extension: n = 2 with bytes FF FE reads 0xFFFE; shifting left 48 and arithmetically
        // right 48 gives -2. With n = 8 the value is already full width.
        if (n < 8 && n > 0) {
            int shift = 64 - 8 * n;
            v = (v << shift) >> shift;
        }
        return v;
    }

    public static void writeFloat(ByteArrayOutputStream out, float f) {
        writeLong(out, Float.floatToIntBits(f), 4);
    }

    public static float readFloat(ByteArrayInputStream in) {
        return Float.intBitsToFloat((int) readLong(in, 4));
    }

    /** Length (-1 = null), then each char as 2 bytes. */
    public static void writeString(ByteArrayOutputStream out, String s) {
        // Example: "ab" becomes 00 00 00 02 00 61 00 62.
        if (s == null) {
            writeLong(out, -1, 4);
            return;
        }
        int len = s.length();
        writeLong(out, len, 4);
        for (int i = 0; i < len; i++) {
            writeLong(out, s.charAt(i), 2);
        }
    }

    public static String readString(ByteArrayInputStream in) {
        int len = (int) readLong(in, 4);
        if (len < 0) {
            return null;
        }
        // Rejects a length that the remaining bytes, 2 per char, could not hold, before the array
        // is allocated.
        if (len > in.available() / 2) {
            throw new RuntimeException("Bad string length");
        }
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) readLong(in, 2);
        }
        return new String(chars);
    }

    // ---- helpers ----

    /** The PNG resource "/name.png", or null when it is missing. */
    public static Image loadImage(String name) {
        try {
            // Example: "LMB_ARROW_L" loads "/LMB_ARROW_L.png".
            return Image.createImage("/" + name + ".png");
        } catch (Throwable e) {
            return null;
        }
    }

    /** Uniform in [0, n); 0 when n <= 0. */
    public static int randomInt(int n) {
        if (n <= 0) {
            return 0;
        }
        return random.nextInt(n);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /** e(0) = 0, e(1) = 1, monotone: 6 cubic in-out, 7/8 quadratic, 15 cosine, others linear. */
    public static float easing(int type, float t) {
        if (t <= 0.0F) {
            return 0.0F;
        }
        if (t >= 1.0F) {
            return 1.0F;
        }
        switch (type) {
            case 6:
                // Example: t = 0.25 gives 0.0625. For t = 0.75, u = -0.5, u³/2 = -0.0625, giving
                // 0.9375.
                if (t < 0.5F) {
                    return 4.0F * t * t * t;
                }
                float u = 2.0F * t - 2.0F;
                return 1.0F + u * u * u / 2.0F;
            case 7:
            case 8:
                return t * t;
            case 15:
                // Example: t = 0.5 gives (1 - cos(π/2)) / 2 = 0.5.
                return (float) (1.0 - Math.cos(Math.PI * t)) / 2.0F;
            default:
                return t;
        }
    }

    /** A vertical scroll bar of height h at (x, y) with its thumb at pos of range. */
    public static void drawSlider(Graphics g, int x, int y, int h, int range, int pos) {
        g.setColor(0x303030);
        g.fillRect(x, y, 3, h);
        if (range <= 0 || h <= 0) {
            return;
        }
        if (pos < 0) {
            pos = 0;
        } else if (pos > range) {
            pos = range;
        }
        // The thumb shrinks as range grows, with at least 8 pixels. Example: h = 194, range = 100
        // gives 37636 / 294 = 128; pos 50 then places it (194 - 128) * 50 / 100 = 33 pixels down.
        int thumb = Math.max(8, h * h / (h + range));
        if (thumb > h) {
            thumb = h;
        }
        g.setColor(0xC8C8A0);
        g.fillRect(x, y + (h - thumb) * pos / range, 3, thumb);
    }

    /** A nickname short enough for the ranking lists. */
    public static String truncateName(String s) {
        if (s == null) {
            return "";
        }
        if (s.length() <= 10) {
            return s;
        }
        // Names over 10 chars become 9 chars plus a dot, so the result is never longer than 10.
        return s.substring(0, 9) + ".";
    }
}
