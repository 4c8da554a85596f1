package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pl.ctsms.wojna.TankGame;

/** The mended slips of the first commit, each on the job that rests on it; one training game, played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlipsTest {

    /** GameScreen: the nickname asked for the chosen row of the training set-up renames that row's tank. */
    @Test
    public void a_trainingSetUpRenamesTheChosenPlayer() throws Exception {
        // The four tests share this one game and run in name order, so each starts on the screen
        // the one before left.
        Game.start();
        Thread.sleep(500);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE); // Poligon
        // The counts are set before the soft key opens the set-up dialog, which is built from
        // them.
        Battle.tankCount = 3; // set-up: two players and a computer
        Battle.playerCount = 2;
        Game.press(Game.SOFT_RIGHT);
        assertEquals(10, CampaignScreen.activeDialog.getMode());
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(2, GameScreen.mode);
        Game.nickname("Drugi");
        // Only the chosen row, index 1, takes the nickname; row 0 keeps its default name.
        assertEquals("Drugi", Battle.tanks[1].name);
        assertEquals("Gracz 1", Battle.tanks[0].name);
        Game.waitUntil("the game's canvas", new Game.Condition() {
            public boolean holds() {
                return TankGame.gameScreen.isShown();
            }
        });
    }

    /**
     * WarMenuScreen mode 0: the shield list at the start of a turn holds the shields in stock only; mode 1: the
     * training weapon list, which has no airdrop row, holds each weapon once.
     */
    @Test
    public void b_shieldListOffersOnlyShieldsInStock() throws Exception {
        Game.press(Game.SOFT_RIGHT);
        Game.waitScreen(4);
        // An amount of 0 puts an id in the stock with nothing to use, which the shield list must
        // leave out.
        for (int t = 0; t < 2; t++) { // set-up: autodefence, a used-up shield, two of another, a used-up super-weapon
            Battle.tanks[t].addWeapon(28, 1);
            Battle.tanks[t].addWeapon(16, 0);
            Battle.tanks[t].addWeapon(15, 2);
            Battle.tanks[t].addWeapon(31, 0);
        }
        Game.press(Game.SOFT_RIGHT);
        Game.answer(0); // Walcz!: the second player shops
        Game.answer(0);
        Game.press(Game.SOFT_RIGHT);
        Game.answer(0);
        Game.waitScreen(3);
        // Up to 200 polls of 50 ms; one-option boxes are closed until the shield list itself is
        // the dialog shown.
        for (int i = 0; i < 200 && !(TankGame.gameScreen.dialog == CampaignScreen.activeDialog
                && CampaignScreen.activeDialog.getMode() == 0); i++) {
            if (GameScreen.mode == 1 && TankGame.gameScreen.dialog.options.length == 1) {
                Game.press(Game.FIRE); // hints
            }
            Thread.sleep(50);
        }
        assertSame(CampaignScreen.activeDialog, TankGame.gameScreen.dialog);
        Unit tank = Battle.tanks[Battle.currentTankIndex];
        Game.press(Game.DOWN); // one row: back to it
        Game.press(Game.FIRE);
        // Choosing the only row switches on shield 15 and takes one of its two, while 16 stays at
        // 0.
        assertEquals(15, tank.shieldOn);
        assertEquals(1, tank.weaponAmounts[tank.findWeapon(15)]);
        assertEquals(0, tank.weaponAmounts[tank.findWeapon(16)]);
        toTurn();
        Game.press(Game.SOFT_RIGHT);
        assertEquals(1, CampaignScreen.activeDialog.getMode());
        Field rows = WarMenuScreen.class.getDeclaredField("rows");
        rows.setAccessible(true);
        // One row per weapon held: a duplicate or an airdrop row would make the list longer than
        // weaponCount.
        assertEquals(Battle.tanks[Battle.currentTankIndex].weaponCount, ((int[]) rows.get(CampaignScreen.activeDialog)).length);
        Game.press(Game.FIRE);
    }

    /**
     * Battle: a battle saved mid-pan resumes its camera pan where it was; WarMenuScreen mode 8: leaving the
     * manoeuvre set-up keeps the training game that "Kontynuuj" resumes.
     */
    @Test
    public void c_savedTrainingSurvivesTheManoeuvreSetUpAndResumesItsPan() throws Exception {
        toTurn();
        openBreak();
        set("panStartX", new Integer(0)); // set-up: a pan half-way, 250 px to go
        set("cameraX", new Integer(250));
        set("targetCameraX", new Integer(500));
        set("requestedX", new Integer(500));
        set("panStartY", get("cameraY"));
        set("targetCameraY", get("cameraY"));
        set("requestedY", get("cameraY"));
        set("panProgress", new Float(0.5f));
        Game.answer(1); // Zapisz i wyjdź
        Game.waitScreen(2);
        Thread.sleep(300);
        // A saved battle must exist both before and after the manoeuvre set-up is left.
        assertEquals(3, TankGame.savedScreen(3));
        Game.press(Game.UP); // the menu keeps its cursor on Poligon
        Game.press(Game.FIRE); // Manewry
        Game.press(Game.SOFT_LEFT); // back
        assertEquals(3, TankGame.savedScreen(3));
        set("panProgress", new Float(-1f)); // forget the pan, as a new start does
        set("cameraPanning", Boolean.FALSE);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE); // Kontynuuj
        // With more than one saved game, Kontynuuj first asks which one to resume.
        if (GameScreen.mode == 1) {
            Game.answer(java.util.Arrays.asList(TankGame.gameScreen.dialog.options).indexOf("Poligon"));
        }
        // -1 marks the pan as forgotten, so any other value shows the resumed battle has loaded
        // its own.
        Game.waitUntil("the resumed battle", new Game.Condition() {
            public boolean holds() {
                return ((Float) get("panProgress")).floatValue() != -1f;
            }
        });
        // At least 0.45: the pan resumes near the saved 0.5 rather than from its start.
        assertTrue(((Float) get("panProgress")).floatValue() >= 0.45f);
        Game.waitScreen(3);
    }

    /** Battle phase 18: a super-weapon used up gets the last-chance airdrop offer when the battle ends. */
    @Test
    public void d_usedUpSuperWeaponGetsTheLastChanceOffer() throws Exception {
        toTurn();
        openBreak();
        Game.answer(2); // Poddaję się
        Game.answer(1); // Tak
        Game.waitUntil("the last-chance offer", new Game.Condition() {
            public boolean holds() {
                // The offer shows as pending action 13 in a yes/no box.
                return CampaignScreen.pendingAction == 13 && GameScreen.mode == 1;
            }
        });
        assertSame(GameScreen.YES_NO, TankGame.gameScreen.dialog.options);
    }

    /** Waits for a human player's aiming turn, closing hints and shield lists. */
    private static void toTurn() throws Exception {
        // Up to 1200 polls of 50 ms; iq 0 marks a human tank, and FIRE closes shield lists and
        // one-option boxes on the way.
        for (int i = 0; i < 1200 && !(Battle.battlePhase == 1 && GameScreen.mode == 0
                && Battle.tanks[Battle.currentTankIndex].iq == 0 && Game.battleIdle()); i++) {
            if (GameScreen.mode == 1 && (TankGame.gameScreen.dialog == CampaignScreen.activeDialog
                    || TankGame.gameScreen.dialog.options.length == 1)) {
                Game.press(Game.FIRE);
            }
            Thread.sleep(50);
        }
        assertEquals(1, Battle.battlePhase);
    }

    /** The mode menu's last entry: "Przerwa w boju?". */
    private static void openBreak() throws Exception {
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertSame(GameScreen.SURRENDER_OPTIONS, TankGame.gameScreen.dialog.options);
    }

    /**
     * Failures become AssertionError so that Condition.holds, which declares no checked
     * exceptions, can call this.
     */
    private static Object get(String name) {
        try {
            Field f = Battle.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Like get, this works on static Battle fields only, since the target passed is null.
     */
    private static void set(String name, Object value) throws Exception {
        Field f = Battle.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

}
