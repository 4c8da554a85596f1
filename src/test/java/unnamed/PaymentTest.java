package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.cldc.sms.Connection;

import pl.ctsms.wojna.TankGame;

/** The paid airdrops of a manoeuvre battle, through the keys and the SMS stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest {

    @Test
    public void a_paidElectronicsOfTheManoeuvreShopGoToTheProfileAndStopTheJamClock() throws Exception {
        Game.start();
        Thread.sleep(500);
        Game.manoeuvreShop();
        assertTrue(TankGame.profileData.isDestroyed());
        toElectronics();
        Game.press(Game.FIRE);
        assertTrue(Game.text().endsWith("Zamówić przez SMS?")); // unpaid, the question comes
        Connection.acceptNext();
        Game.answer(0); // Tak: paid
        Game.waitUntil("the order", new Game.Condition() {
            public boolean holds() {
                return Game.text().startsWith("Zamówienie przyjęte: Nowa elektronika");
            }
        });
        Game.answer(0);
        for (int shop = 0; shop < 2; shop++) { // this shop, then the next manoeuvre's
            final java.util.List<String> painted = new java.util.ArrayList<String>();
            java.awt.Graphics2D screen = new java.awt.image.BufferedImage(320, 240, 1).createGraphics();
            screen.setClip(0, 0, 320, 240);
            TankGame.menuScreen.paintContent(new org.microemu.device.j2se.J2SEDisplayGraphics(screen, null) {
                public void drawString(String s, int x, int y, int anchor) {
                    painted.add(s);
                }
            });
            assertEquals("Posiadasz", painted.get(painted.indexOf("Nowa elektronika") + 2));
            Game.press(Game.FIRE);
            assertTrue(Game.text().startsWith("Nazwa  : Nowa elektronika"));
            assertFalse(Game.text().contains("Zamówić przez SMS?"));
            Game.answer(0);
            if (shop == 0) {
                Game.press(Game.SOFT_RIGHT);
                Game.answer(2); // Wróć do menu
                Game.waitScreen(2);
                Game.press(Game.FIRE); // Manewry, still chosen
                Game.press(Game.SOFT_RIGHT);
                Game.waitScreen(4);
                toElectronics();
            }
        }
        TankGame.instance.loadSlot(0); // a restart's reading of the profile
        assertFalse(TankGame.profileData.isDestroyed());
        Game.press(Game.SOFT_RIGHT);
        Game.answer(0); // Walcz!
        Game.waitScreen(3);
        toBattle();
        java.lang.reflect.Field jam = Battle.class.getDeclaredField("jamTimer");
        jam.setAccessible(true);
        Thread.sleep(1500);
        assertEquals(10f, jam.getFloat(null), 0f); // the player's turn has no time limit
    }

    /** Moves the shop's cursor to "Nowa elektronika". */
    private static void toElectronics() throws Exception {
        java.lang.reflect.Field rows = CampaignScreen.class.getDeclaredField("shopRows");
        java.lang.reflect.Field cursor = CampaignScreen.class.getDeclaredField("shopCursor");
        rows.setAccessible(true);
        cursor.setAccessible(true);
        while (((int[]) rows.get(TankGame.menuScreen)).length == 0 || cursor.getInt(TankGame.menuScreen) != 0) {
            Thread.sleep(50); // the shop's list comes just after its screen
        }
        while (((int[]) rows.get(TankGame.menuScreen))[cursor.getInt(TankGame.menuScreen)] != WeaponTable.W_TECH_ELECTRONICS) {
            Game.press(Game.DOWN);
        }
    }

    @Test
    public void a_unpaidAirdropEndsInTheRetryQuestionAndNoGoesBackToTheBattle() throws Exception {
        toBattle();
        Unit tank = Battle.tanks[0];
        tank.addWeapon(2, 0); // set-up: a weapon just used up, chosen
        tank.weaponIndex = tank.findWeapon(2);
        Game.press(Game.FIRE);
        assertEquals(10, CampaignScreen.pendingAction);
        synchronized (Connection.class) { // holds the operator's answer back while the notice shows
            Game.answer(0);
            assertEquals("Wysyłanie SMSa...", Game.text());
        }
        Game.waitUntil("the retry question", new Game.Condition() {
            public boolean holds() {
                return Game.text().startsWith("Nie udało się wysłać SMSa. Spróbować ponowanie?");
            }
        });
        assertSame(GameScreen.YES_NO, TankGame.gameScreen.dialog.options);
        Game.answer(1);
        Thread.sleep(300);
        assertEquals(0, GameScreen.mode);
        assertEquals(1, Battle.battlePhase);
        assertEquals(0, tank.weaponAmounts[tank.findWeapon(2)]);
        Game.press(Game.FIRE); // the player's turn goes on: the offer comes again
        assertEquals(1, GameScreen.mode);
        Game.answer(1);
    }

    @Test
    public void b_paidAirdropFromTheListReachesTheTank() throws Exception {
        toBattle();
        Game.press(Game.SOFT_RIGHT); // the item list
        Game.press(Game.UP); // its last row: the airdrop
        Game.press(Game.FIRE);
        assertEquals(11, CampaignScreen.activeDialog.getMode());
        final Unit tank = Battle.tanks[0];
        final int before = stock(tank);
        Connection.acceptNext();
        Game.press(Game.FIRE);
        Game.waitUntil("the airdrop", new Game.Condition() {
            public boolean holds() {
                return stock(tank) > before;
            }
        });
        assertEquals("7355", Connection.lastNumber);
        assertTrue(Connection.lastText.startsWith("WOJNA "));
    }

    /** Manoeuvres from the main menu, through the shop, until the player may aim. */
    private static void toBattle() throws Exception {
        if (TankGame.screenId != 3) {
            Game.start();
            Thread.sleep(500);
            Game.manoeuvreBattle();
        }
        for (int i = 0; i < 1200 && !(Battle.battlePhase == 1 && GameScreen.mode == 0 && Battle.currentTankIndex == 0 && Game.battleIdle()); i++) {
            if (GameScreen.mode == 1 && TankGame.gameScreen.dialog.options.length == 1) {
                Game.press(Game.FIRE); // hints
            }
            Thread.sleep(50); // the computers' turns come first at times
        }
        assertTrue("the player's turn", Battle.battlePhase == 1 && GameScreen.mode == 0 && Battle.currentTankIndex == 0);
    }

    /** The units of all the items the tank holds (unlimited ones left out). */
    private static int stock(Unit tank) {
        int n = 0;
        for (int i = 0; i < tank.weaponCount; i++) {
            n += Math.max(0, tank.weaponAmounts[i]);
        }
        return n;
    }

}
