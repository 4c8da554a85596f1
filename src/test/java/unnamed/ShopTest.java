/*
 * Drives the shop before each battle (screen 4) through key presses and dialog answers, checking
 * money, stock and which option set each dialog shows. The tests run in name order and share the
 * game's static state. The first ends back on the main menu, and each later one calls
 * campaignShop, which reuses an open campaign shop or reaches one from the map or the main menu.
 * The helpers find rows by reading the menu screen's private shop and menu fields through
 * reflection, and buy always answers the first option, "Kup 5 sztuk".
 */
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

/** The shop before each battle (screen 4), through the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    @Test
    public void a_trainingPlayersShopInTurnAndAutoPurchasesRepeatTheSavedList() throws Exception {
        Game.start();
        TankGame.profileData.money = 4321; // set-up: a mark that a failed profile load would reset
        menuTo(2); // Poligon
        // Three DOWN presses reach a set-up row. Eight LEFT presses then bring its value to the
        // bottom from any start, so the single RIGHT after them lands on a known value.
        for (int i = 0; i < 3; i++) {
            Game.press(Game.DOWN);
        }
        for (int i = 0; i < 8; i++) {
            Game.press(Game.LEFT);
        }
        Game.press(Game.RIGHT); // two human players
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.SOFT_RIGHT);
        Game.waitScreen(4);
        // Index 0 is the player shopping now; after Walcz! it must move to 1.
        assertEquals(0, Battle.startIndex);
        Unit first = Battle.tanks[0];
        long money = first.money;
        buy(WeaponTable.W_SHIELD_NORMAL);
        buy(WeaponTable.W_FUEL);
        // One buy of five shields and one of five fuel cost 5 × 250 + 5 × 10 = 1300, taken from
        // this player's money.
        assertEquals(money - 5 * 250 - 5 * 10, first.money);
        assertEquals(5, amount(first, WeaponTable.W_SHIELD_NORMAL));
        assertEquals(50, amount(first, WeaponTable.W_FUEL));
        Game.press(Game.SOFT_RIGHT);
        assertSame(GameScreen.SHOP_MENU_OPTIONS, TankGame.gameScreen.dialog.options);
        Game.answer(0); // Walcz!: the second player shops
        assertEquals(1, Battle.startIndex);
        assertEquals("Zakupy robi teraz: Gracz 2", Game.text());
        Game.answer(0);
        // Money must read 4321 again after the load, which shows the profile was read rather than
        // reset. Auto zakupy for the second player must then repeat the same 1300 purchase.
        TankGame.instance.loadSlot(0); // a restart's reading of the profile, whose settings block holds the list
        assertEquals(4321, TankGame.profileData.money);
        Unit second = Battle.tanks[1];
        money = second.money;
        Game.press(Game.SOFT_RIGHT);
        Game.answer(1); // Auto zakupy
        assertEquals(money - 5 * 250 - 5 * 10, second.money);
        assertEquals(5, amount(second, WeaponTable.W_SHIELD_NORMAL));
        assertEquals(50, amount(second, WeaponTable.W_FUEL));
        Game.answer(0);
        Game.press(Game.SOFT_RIGHT);
        Game.answer(2); // Wróć do menu
        Game.waitScreen(2);
        // Game mode 0 is the mode this test plays in; campaignShop looks for mode 1.
        assertEquals(0, CampaignScreen.gameMode);
    }

    @Test
    public void b_refusesWhatItCannotAffordAndWhatItsRankForbids() throws Exception {
        campaignShop();
        Unit u = Battle.tanks[Battle.startIndex];
        Profile.rank = 0; // set-up: tracers need the next rank
        // A locked weapon opens only its description, with DEFAULT_OPTIONS and the rank note
        // inside the text (index above 0), and adds nothing to stock.
        select(WeaponTable.W_TRACER);
        Game.press(Game.FIRE);
        assertSame(GameScreen.DEFAULT_OPTIONS, TankGame.gameScreen.dialog.options); // the description, nothing to buy
        assertTrue(Game.text().indexOf("Potrzebny awans") > 0);
        Game.answer(0);
        assertTrue(u.findWeapon(WeaponTable.W_TRACER) < 0);
        u.money = 100; // set-up: less than a shield
        int shields = amount(u, WeaponTable.W_SHIELD_NORMAL);
        buy(WeaponTable.W_SHIELD_NORMAL);
        assertTrue(Game.text().startsWith("Nie stać Cię na: Tarcza podstawowa"));
        Game.answer(0);
        // The refused buy changes neither money nor shield stock.
        assertEquals(100, u.money);
        assertEquals(shields, amount(u, WeaponTable.W_SHIELD_NORMAL));
    }

    @Test
    public void c_researchUnlocksTheWeaponsOfTheTechnology() throws Exception {
        campaignShop();
        TankGame.profileData.money = 50000; // set-up: enough for "Powiększona" (45000)
        assertFalse(shown(WeaponTable.W_BIG));
        Game.press(Game.SOFT_LEFT); // the technologies
        select(1);
        Game.press(Game.FIRE);
        assertSame(GameScreen.RESEARCH_OPTIONS, TankGame.gameScreen.dialog.options);
        Game.answer(0); // Badam
        // Researching technology row 1 costs 45000: 50000 − 45000 = 5000 is left. That row then
        // leaves the list, and W_BIG appears among the weapons.
        assertEquals(1, Profile.weaponUnlocks[1]);
        assertEquals(5000, TankGame.profileData.money);
        assertTrue(Game.text().indexOf("Duży pocisk") > 0);
        Game.answer(0);
        assertFalse(shown(1));
        Game.press(Game.SOFT_LEFT); // back to the weapons
        assertTrue(shown(WeaponTable.W_BIG));
    }

    @Test
    public void d_smsItemIsBoughtOnlyThroughThePaymentAndTheMapAnswerGoesBack() throws Exception {
        campaignShop();
        Unit u = Battle.tanks[Battle.startIndex];
        select(WeaponTable.W_TECH_ELECTRONICS);
        Game.press(Game.FIRE);
        assertSame(GameScreen.YES_NO, TankGame.gameScreen.dialog.options);
        Game.answer(0); // Tak: the stand-in answers unpaid
        waitText("Nie udało się wysłać SMSa. Spróbować ponowanie?");
        assertSame(GameScreen.YES_NO, TankGame.gameScreen.dialog.options);
        assertTrue(u.findWeapon(WeaponTable.W_TECH_ELECTRONICS) < 0);
        // Only the retry after this call is accepted, so the item is added once and only after
        // payment.
        Connection.acceptNext();
        Game.answer(0); // try again: paid
        waitText("Zamówienie przyjęte: Nowa elektronika");
        assertEquals(1, amount(u, WeaponTable.W_TECH_ELECTRONICS));
        Game.answer(0);
        Game.press(Game.SOFT_RIGHT);
        assertSame(GameScreen.SHOP_MAP_OPTIONS, TankGame.gameScreen.dialog.options);
        Game.answer(2); // Wróć do mapy
        Game.waitScreen(5);
        // Leaving for the map must make savedScreen(1) report screen 5.
        assertEquals(5, TankGame.savedScreen(1));
    }

    @Test
    public void e_buysAnItemAndFightsWithIt() throws Exception {
        campaignShop();
        Unit u = Battle.tanks[0];
        u.money = 2000; // set-up
        int shields = amount(u, WeaponTable.W_SHIELD_NORMAL);
        buy(WeaponTable.W_SHIELD_NORMAL);
        // 2000 − 5 × 250 = 750.
        assertEquals(750, u.money);
        Game.press(Game.SOFT_RIGHT);
        Game.answer(0); // Walcz!
        Game.waitScreen(3);
        // The same Unit object goes into the battle, so what was bought is carried into it.
        assertSame(u, Battle.tanks[0]);
        assertEquals(shields + 5, amount(u, WeaponTable.W_SHIELD_NORMAL));
        assertTrue(Battle.tanks[1].findWeapon(WeaponTable.W_SHIELD_NORMAL) >= 0); // the computer bought for itself
    }

    /** From the main menu or the map into the campaign shop, past the hints. */
    private static void campaignShop() throws Exception {
        // An earlier test may have left the campaign shop open; then nothing more is needed.
        if (TankGame.screenId == 4 && CampaignScreen.gameMode == 1) {
            return;
        }
        if (TankGame.screenId != 5) {
            Game.start();
            menuTo(0);
        }
        // At most 60 presses 200 ms apart, about 12 seconds, to get past the hints and the region.
        for (int i = 0; i < 60 && TankGame.screenId != 4; i++) {
            Game.press(Game.FIRE); // hints, then the region
            Thread.sleep(200);
        }
        Game.waitScreen(4);
        Thread.sleep(300);
        // Answers each open dialog with its last option until none is left open.
        while (GameScreen.mode == 1) {
            Game.answer(TankGame.gameScreen.dialog.options.length - 1);
        }
    }

    /** Fire on the item, then "Kup 5 sztuk". */
    private static void buy(int id) throws Exception {
        select(id);
        Game.press(Game.FIRE);
        assertSame(GameScreen.BUY_OPTIONS, TankGame.gameScreen.dialog.options);
        Game.answer(0);
    }

    /** Moves the shop's cursor onto the row of the item (or technology). */
    private static void select(int id) throws Exception {
        // The row must be listed; otherwise the loop below would only use up its 40 presses.
        assertTrue(shown(id));
        // Stops when the row under the cursor holds the id, or after 40 presses; the callers' next
        // asserts catch a miss.
        for (int i = 0; i < 40 && ((int[]) field("shopRows"))[((Integer) field("shopCursor")).intValue()] != id; i++) {
            Game.press(Game.DOWN);
        }
    }

    private static boolean shown(int id) throws Exception {
        int[] rows = (int[]) field("shopRows");
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** Moves the main menu's cursor onto the entry (0 Kampania, 2 Poligon). */
    private static void menuTo(int entry) throws Exception {
        Thread.sleep(300);
        // Up to five DOWN presses, until the item under the cursor equals the entry.
        for (int i = 0; i < 5 && ((int[]) field("items"))[((Integer) field("menuCursor")).intValue()] != entry; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    private static Object field(String name) throws Exception {
        // Reads a private field declared in CampaignScreen from TankGame.menuScreen, so that
        // object must be a CampaignScreen.
        java.lang.reflect.Field f = CampaignScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(TankGame.menuScreen);
    }

    private static int amount(Unit u, int id) {
        int slot = u.findWeapon(id);
        // An item the unit lacks counts as 0.
        return slot < 0 ? 0 : u.weaponAmounts[slot];
    }

    private static void waitText(final String s) throws Exception {
        // Polls until the dialog text starts with s, which also names the wait.
        Game.waitUntil(s, new Game.Condition() {
            public boolean holds() {
                return Game.text().startsWith(s);
            }
        });
    }

}
