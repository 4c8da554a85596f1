package unnamed;

import org.microemu.app.Headless;

import pl.ctsms.wojna.TankGame;

/** Starts the MIDlet once per test JVM in MicroEmulator's headless device and plays it through the keys. */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Game() {
    }

    /** Starts the game (once): answers the first nickname prompt and waits for the main menu. */
    public static synchronized void start() throws Exception {
        if (TankGame.instance == null) {
            Thread host = new Thread() {
                public void run() {
                    Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "320", "240",
                            "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF", "pl.ctsms.wojna.TankGame"});
                }
            };
            host.setDaemon(true);
            host.start();
            waitScreen(2);
            waitUntil("the nickname prompt", new Condition() {
                public boolean holds() {
                    return CampaignScreen.pendingAction == 21
                            && GameScreen.display.getCurrent() instanceof javax.microedition.lcdui.TextBox;
                }
            });
            nickname("Tester");
            waitScreen(2);
            waitUntil("the canvas", new Condition() {
                public boolean holds() {
                    return TankGame.gameScreen.isShown();
                }
            });
        }
    }

    /** Types a nickname into the open text box and presses OK, as the player does. */
    public static void nickname(String name) throws Exception {
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) GameScreen.display.getCurrent();
        box.setString(name);
        java.lang.reflect.Field ok = GameScreen.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        TankGame.gameScreen.commandAction((javax.microedition.lcdui.Command) ok.get(TankGame.gameScreen), box);
    }

    /** Presses and releases a device key on the game's canvas. */
    public static void press(int key) throws Exception {
        TankGame.gameScreen.keyPressed(key);
        TankGame.gameScreen.keyReleased(key);
        Thread.sleep(60);
    }

    /** Answers the open message box with its option number {@code option}. */
    public static void answer(int option) throws Exception {
        waitUntil("a message box", new Condition() {
            public boolean holds() {
                return GameScreen.mode == 1;
            }
        });
        for (int i = 0; i < 8; i++) {
            press(UP);
        }
        for (int i = 0; i < option; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** From the main menu: Manewry with its default set-up, the shop, "Walcz!", until the battle is on. */
    public static void manoeuvreBattle() throws Exception {
        manoeuvreShop();
        press(SOFT_RIGHT);
        answer(0);
        waitScreen(3);
    }

    /** From the main menu: Manewry with its default set-up, until its shop is open. */
    public static void manoeuvreShop() throws Exception {
        press(DOWN);
        press(FIRE);
        press(SOFT_RIGHT);
        waitScreen(4);
    }

    /** The battle takes the player's keys: no action of its own pending (a turn about to pass, a pause after a fall). */
    public static boolean battleIdle() {
        try {
            java.lang.reflect.Field pending = Battle.class.getDeclaredField("pendingAction");
            pending.setAccessible(true);
            return pending.getInt(null) == 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the open message box. */
    public static String text() {
        try {
            java.lang.reflect.Field text = Dialog.class.getDeclaredField("text");
            java.lang.reflect.Field lines = WrappedText.class.getDeclaredField("lines");
            text.setAccessible(true);
            lines.setAccessible(true);
            Dialog dialog = TankGame.gameScreen.dialog;
            Object wrapped = dialog == null ? null : text.get(dialog);
            return wrapped == null ? "" : String.join(" ", (String[]) lines.get(wrapped));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void waitScreen(final int screen) throws Exception {
        waitUntil("screen " + screen, new Condition() {
            public boolean holds() {
                return TankGame.instance != null && TankGame.screenId == screen && TankGame.gameScreen != null;
            }
        });
    }

    public static void waitUntil(String what, Condition condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + " (screen " + TankGame.screenId + ", mode "
                + GameScreen.mode + ", saved " + TankGame.savedScreen(1) + " " + TankGame.savedScreen(2) + " "
                + TankGame.savedScreen(3) + ": " + text() + ")");
    }

    /** The campaign map takes the player's choice of region. */
    public static final Condition MAP_CHOICE = new Condition() {
        public boolean holds() {
            try {
                java.lang.reflect.Field waiting = WarMapScreen.class.getDeclaredField("awaitingChoice");
                waiting.setAccessible(true);
                return TankGame.screenId == 5 && GameScreen.mode == 0 && waiting.getBoolean(TankGame.mapScreen);
            } catch (Exception e) {
                return false;
            }
        }
    };

    public interface Condition {
        boolean holds();
    }
}
