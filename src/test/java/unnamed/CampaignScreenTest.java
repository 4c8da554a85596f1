/*
 * Plays the menu, the manoeuvres, training and campaign set-ups, and their series endings through
 * simulated key presses, polling shared static game state between steps. Each test first calls
 * start, which brings a game left elsewhere by an earlier failure back to the menu, so the tests
 * share one game instance in any order. While it waits, until gets past notices and the battle's
 * task board. choose reads the menu's private fields by reflection to steer the highlight. Most
 * battles end by setting hp to 0 through kill.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import pl.ctsms.wojna.TankGame;

/** The main menu, the three set-ups and the end of a series, played through the keys. */
public class CampaignScreenTest {

    /** Game.start, tolerating a text box that becomes current a moment after pendingAction 21; back to the menu. */
    private static void start() throws Exception {
        // Screen 2 in mode 0 is the idle menu. Any other state is cleared: a waiting nickname box
        // is filled, the dialog is closed and screen 2 is requested.
        if (TankGame.instance != null && (TankGame.screenId != 2 || GameScreen.mode != 0)) {
            // a failed test left the game elsewhere
            if (GameScreen.display.getCurrent() instanceof TextBox) {
                Game.nickname("Tester");
            }
            TankGame.gameScreen.closeDialog();
            CampaignScreen.hasDialog = false;
            TankGame.instance.requestScreen(2);
        }
        Game.start();
        until("the menu", new Game.Condition() {
            public boolean holds() {
                return GameScreen.mode == 0;
            }
        });
    }

    private static TextBox textBox() throws Exception {
        // Returns the box only once it is the current displayable, so callers can read its text.
        Game.waitUntil("the text box", new Game.Condition() {
            public boolean holds() {
                return GameScreen.display.getCurrent() instanceof TextBox;
            }
        });
        return (TextBox) GameScreen.display.getCurrent();
    }

    private static void nickname(String name) throws Exception {
        textBox();
        Game.nickname(name);
        // Returns once the canvas is shown again, so the next key press reaches the game.
        Game.waitUntil("the canvas", new Game.Condition() {
            public boolean holds() {
                return TankGame.gameScreen.isShown();
            }
        });
    }

    private static boolean panel(int mode) {
        // True only while the campaign's own panel is the open dialog, in the given mode; a notice
        // on top makes it false.
        return GameScreen.mode == 1 && TankGame.gameScreen.dialog == CampaignScreen.activeDialog
                && CampaignScreen.activeDialog.getMode() == mode;
    }

    /** Waits for the condition, closing notices (declining questions) and the battle's task board on the way. */
    private static void until(String what, Game.Condition c) throws Exception {
        // Runs up to 400 rounds of 100 ms, about 40 s. Other dialogs are answered with their last
        // option, and on screen 3 panels 6 and 7 are closed with the left soft key. The final
        // waitUntil names what failed if the condition still does not hold.
        for (int i = 0; i < 400 && !c.holds(); i++) {
            if (GameScreen.mode == 1 && TankGame.gameScreen.dialog != CampaignScreen.activeDialog) {
                Game.answer(TankGame.gameScreen.dialog.options.length - 1);
            } else if (TankGame.screenId == 3 && (panel(6) || panel(7))) {
                Game.press(Game.SOFT_LEFT);
            }
            Thread.sleep(100);
        }
        Game.waitUntil(what, c);
    }

    private static void untilPanel(final int mode) throws Exception {
        until("panel " + mode, new Game.Condition() {
            public boolean holds() {
                return panel(mode);
            }
        });
    }

    private static void untilScreen(final int screen) throws Exception {
        until("screen " + screen, new Game.Condition() {
            public boolean holds() {
                return TankGame.screenId == screen && GameScreen.mode == 0;
            }
        });
    }

    /** Moves the menu's highlight to the entry (0 Kampania .. 4 Wyjście) and selects it. */
    private static void choose(int entry) throws Exception {
        // The highlighted entry is items[menuCursor] of the menu screen, read through its private
        // fields.
        java.lang.reflect.Field items = CampaignScreen.class.getDeclaredField("items");
        java.lang.reflect.Field cursor = CampaignScreen.class.getDeclaredField("menuCursor");
        items.setAccessible(true);
        cursor.setAccessible(true);
        // Presses DOWN at most 5 times; if the entry never comes up, FIRE still selects whatever
        // is highlighted.
        for (int i = 0; i < 5 && ((int[]) items.get(TankGame.menuScreen))[cursor.getInt(TankGame.menuScreen)] != entry; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    /** Sets the highlighted row of a set-up panel to its minimum plus n, then moves down. */
    private static void row(int n) throws Exception {
        // Twelve LEFT presses assume that no row needs more to reach its minimum.
        for (int i = 0; i < 12; i++) {
            Game.press(Game.LEFT);
        }
        for (int i = 0; i < n; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.DOWN);
    }

    /** The tanks die (hp 0); waits until the battle has resolved their deaths. */
    private static void kill(int[] tanks) throws Exception {
        for (int i = 0; i < tanks.length; i++) {
            Battle.tanks[tanks[i]].hp = 0;
        }
        Battle.resolveDeaths = true;
        // Done once the last listed tank has a kill order, or once the results panel 2 is open.
        final int last = tanks[tanks.length - 1];
        until("the deaths", new Game.Condition() {
            public boolean holds() {
                return Battle.tanks[last].killOrder != -1 || panel(2);
            }
        });
    }

    /** Shop exit question, option 0 "Walcz!". */
    private static void fight() throws Exception {
        Game.press(Game.SOFT_RIGHT);
        Game.answer(0);
    }

    @Test
    public void firstStartShowsThePendingTextThenRefusesAOneLetterNickname() throws Exception {
        start();
        // A pending text and an empty profile name make the menu show the text first and then ask
        // for a nickname; the text is set to null when shown.
        CampaignScreen.pendingText = "Przelano premię.";
        TankGame.profileData.name = "";
        try {
            Game.waitUntil("the pending text", new Game.Condition() {
                public boolean holds() {
                    return GameScreen.mode == 1 && CampaignScreen.pendingText == null;
                }
            });
            // The notice uses the default options and is answered with option 0.
            assertSame(GameScreen.DEFAULT_OPTIONS, TankGame.gameScreen.dialog.options);
            Game.answer(0);
            // A one-letter name is refused with pendingAction 23 and a dialog; answering it
            // returns to action 21, the nickname prompt.
            nickname("A");
            Game.waitUntil("the refusal", new Game.Condition() {
                public boolean holds() {
                    return CampaignScreen.pendingAction == 23 && GameScreen.mode == 1;
                }
            });
            Game.answer(0);
            assertEquals(21, CampaignScreen.pendingAction);
            nickname("Nowy");
            assertEquals("Nowy", TankGame.profileData.name);
        } finally {
            // Restores the name that start also uses, so later tests find a named profile.
            TankGame.profileData.name = "Tester";
        }
    }

    @Test
    public void manoeuvresResumePayByPlaceAndOfferTheBonus() throws Exception {
        start();
        choose(1);
        untilPanel(8);
        // Rows at the minimum, minimum+3 and minimum+2; the asserts below show the result: four
        // tanks, wind limit 12 and wind change 2.
        row(0);
        row(3);
        row(2);
        Game.press(Game.SOFT_RIGHT);
        untilScreen(4);
        fight();
        untilScreen(3);
        assertEquals(4, Battle.tanks.length);
        assertEquals(12, CampaignScreen.windLimit);
        assertEquals(2, CampaignScreen.windChange);
        assertTrue(Math.abs(Battle.windSpeed) <= 12);
        // "Zapisz i wyjdź" from the battle menu, then Kontynuuj
        until("the player's turn", new Game.Condition() {
            public boolean holds() {
                return Battle.battlePhase == 1 && Battle.currentTankIndex == 0 && Game.battleIdle();
            }
        });
        // The pause gives the battle screen time before the menu keys; option 1 of the menu saves
        // and exits.
        Thread.sleep(1000);
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.FIRE);
        Game.answer(1);
        untilScreen(2);
        // Saved slot 2 now holds screen 3, the battle.
        assertEquals(3, TankGame.savedScreen(2));
        // Clearing tanks and windLimit makes the next asserts prove that both come back from the
        // save when menu entry 3 resumes it.
        Battle.tanks = null;
        CampaignScreen.windLimit = 0;
        choose(3);
        untilScreen(3);
        assertEquals(4, Battle.tanks.length);
        assertEquals(12, CampaignScreen.windLimit);
        assertEquals(2, CampaignScreen.gameMode);
        long[] money = new long[4];
        for (int i = 0; i < 4; i++) {
            money[i] = Battle.tanks[i].money;
        }
        // Tank 3 dies first and tanks 1 and 2 die together, leaving tank 0 the winner with kill
        // order 1 and tank 3 placed after tank 1.
        kill(new int[] {3});
        kill(new int[] {1, 2});
        untilPanel(2);
        Unit[] t = Battle.tanks;
        assertEquals(1, t[0].killOrder);
        assertTrue(t[3].killOrder > t[1].killOrder && t[1].killOrder > 1);
        for (int i = 0; i < 4; i++) {
            // Each tank's payout equals rewardAmount for its place.
            assertEquals(money[i] + CampaignScreen.rewardAmount(t[i].killOrder), t[i].money);
        }
        assertTrue(CampaignScreen.rewardAmount(1) > CampaignScreen.rewardAmount(t[1].killOrder));
        // The expected total is the current one plus twice the winner's prize, checked once the
        // transfer offer appears.
        long bonus = Profile.totalPlayTime + 2 * t[0].prize;
        Game.press(Game.SOFT_RIGHT);
        untilPanel(3);
        Game.press(Game.SOFT_RIGHT);
        Game.waitUntil("the transfer offer", new Game.Condition() {
            public boolean holds() {
                return CampaignScreen.pendingAction == 6 && GameScreen.mode == 1;
            }
        });
        assertSame(GameScreen.YES_NO, TankGame.gameScreen.dialog.options);
        assertEquals(bonus, Profile.totalPlayTime);
        // Option 1 of the yes/no offer; the series then ends on the menu, with slot 2 back at
        // screen 2 and gameMode 0.
        Game.answer(1);
        untilScreen(2);
        assertEquals(2, TankGame.savedScreen(2));
        assertEquals(0, CampaignScreen.gameMode);
    }

    @Test
    public void surrenderPaysTheTiedWinnersAlikeAndTheLoserNothing() throws Exception {
        start();
        choose(1);
        untilPanel(8);
        row(0);
        row(0);
        row(1); // three tanks
        Game.press(Game.SOFT_RIGHT);
        untilScreen(4);
        fight();
        untilScreen(3);
        until("the player's turn", new Game.Condition() {
            public boolean holds() {
                return Battle.battlePhase == 1 && Battle.currentTankIndex == 0 && Game.battleIdle();
            }
        });
        Unit[] t = Battle.tanks;
        long[] money = {t[0].money, t[1].money, t[2].money};
        long[] prize = {t[0].prize, t[1].prize, t[2].prize};
        for (int i = 0; i < 3; i++) {
            Game.press(Game.SOFT_LEFT);
        }
        Game.press(Game.FIRE);
        Game.answer(2); // Poddaję się
        Game.answer(1); // Tak
        untilPanel(2);
        // The surrendering player's money and prize stay unchanged.
        assertEquals(money[0], t[0].money);
        assertEquals(prize[0], t[0].prize);
        // The two survivors tie for first (kill order 1), and each gets +1000 money and +100
        // prize: the amount rewardAmount(2) gives below, not the 2000 of an untied first place.
        for (int i = 1; i < 3; i++) {
            assertEquals(1, t[i].killOrder);
            assertEquals(money[i] + 1000, t[i].money);
            assertEquals(prize[i] + 100, t[i].prize);
        }
        t[2].killOrder = 2; // without ties: +2000 / +1000 / +0
        t[0].killOrder = 3;
        assertEquals(2000, CampaignScreen.rewardAmount(1));
        assertEquals(1000, CampaignScreen.rewardAmount(2));
        assertEquals(0, CampaignScreen.rewardAmount(3));
        // seriesPoints(2) is 100, the same prize each tied winner got.
        assertEquals(100, CampaignScreen.seriesPoints(2));
    }

    @Test
    public void trainingAsksBothNicknamesAndBothPlay() throws Exception {
        start();
        choose(2);
        untilPanel(9);
        // Set-up rows of panel 9; one row is passed over with a bare DOWN.
        row(0);
        Game.press(Game.DOWN);
        row(2);
        row(1);
        Game.press(Game.SOFT_RIGHT);
        untilPanel(10);
        assertEquals(4, Battle.tanks.length);
        // FIRE on the first player's entry asks for a nickname (pendingAction 22).
        Game.press(Game.FIRE);
        assertEquals(22, CampaignScreen.pendingAction);
        // "A" is refused. After the notice, action 22 is still pending and the box restarts with
        // its default text.
        nickname("A");
        Game.answer(0);
        assertEquals(22, CampaignScreen.pendingAction);
        assertEquals("Gracz 1", textBox().getString());
        nickname("Pierwszy");
        untilPanel(10); // the menu's next frame shows the panel again
        // DOWN and then FIRE ask for the second player's nickname.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        nickname("Drugi");
        Game.press(Game.SOFT_RIGHT);
        untilScreen(4);
        // startIndex points at the first player for the first shop, and at the second player after
        // the next question is answered with 0.
        assertEquals("Pierwszy", Battle.tanks[Battle.startIndex].name);
        fight();
        Game.answer(0);
        assertEquals("Drugi", Battle.tanks[Battle.startIndex].name);
        fight();
        untilScreen(3);
        // Tank 1 is human (iq 0) and tank 3 is a computer with iq 2.
        assertEquals(0, Battle.tanks[1].iq);
        assertEquals(2, Battle.tanks[3].iq);
        // each human fires on his turn
        final boolean[] fired = new boolean[2];
        // FIRE is pressed whenever a human (tank 0 or 1) has the turn and no dialog is open; a
        // human's shot counts once phase 2 is seen on its turn.
        until("both humans' shots", new Game.Condition() {
            public boolean holds() {
                int c = Battle.currentTankIndex;
                if (c < 2 && Battle.battlePhase == 2) {
                    fired[c] = true;
                } else if (c < 2 && Battle.battlePhase == 1 && GameScreen.mode == 0) {
                    try {
                        Game.press(Game.FIRE);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                return fired[0] && fired[1];
            }
        });
        // Tank 1 is left alive as the winner.
        kill(new int[] {0, 2, 3});
        untilPanel(2);
        Game.press(Game.SOFT_RIGHT);
        untilPanel(3);
        Game.press(Game.SOFT_RIGHT);
        untilScreen(2);
        // After the series ends, saved slot 3 holds screen 2.
        assertEquals(2, TankGame.savedScreen(3));
    }

    @Test
    public void campaignRegionGivesItsEnemiesAndWindAndEndsOnTheMap() throws Exception {
        start();
        choose(0);
        until("the map's choice", Game.MAP_CHOICE);
        // FIRE accepts the map's choice, which leads to the shop (screen 4).
        Game.press(Game.FIRE);
        untilScreen(4);
        // WarMapScreen's values of the first region: {1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 2000, 0}
        assertEquals(1, WarMapScreen.currentRegion);
        assertEquals(1, CampaignScreen.gameMode);
        assertEquals(1, Battle.battleCount);
        assertEquals(2, Battle.tanks.length);
        // Tank 0 is the profile object itself, so money won lands in the profile.
        assertSame(TankGame.profileData, Battle.tanks[0]);
        assertEquals(1, Battle.tanks[1].iq);
        assertEquals(2000, Battle.tanks[1].money);
        assertEquals(0, Battle.tanks[1].kind);
        assertEquals(0, CampaignScreen.windLimit);
        assertEquals(1, CampaignScreen.windChange);
        fight();
        untilScreen(3);
        // With a wind limit of 0, the wind is exactly 0.
        assertEquals(0f, Battle.windSpeed, 0f);
        long money = TankGame.profileData.money;
        kill(new int[] {1});
        untilPanel(2);
        // A win over the single enemy pays rewardAmount(1).
        assertEquals(money + CampaignScreen.rewardAmount(1), TankGame.profileData.money);
        Game.press(Game.SOFT_RIGHT);
        untilPanel(3);
        Game.press(Game.SOFT_RIGHT);
        until("the map's choice", Game.MAP_CHOICE);
        assertEquals(0, CampaignScreen.gameMode);
        // After a region the game goes back to the map: gameMode 0, and saved slot 1 pointing at
        // screen 5.
        assertEquals(5, TankGame.savedScreen(1));
        // the map's "Wyjście" back to the menu
        for (int i = 0; i < 4; i++) {
            // Four left-soft presses reach the map's exit, which asks a no/yes question; option 1
            // returns to the menu.
            Game.press(Game.SOFT_LEFT);
        }
        Game.waitUntil("the quit question", new Game.Condition() {
            public boolean holds() {
                return GameScreen.mode == 1 && TankGame.gameScreen.dialog.options == GameScreen.NO_YES;
            }
        });
        Game.answer(1);
        untilScreen(2);
    }
}
