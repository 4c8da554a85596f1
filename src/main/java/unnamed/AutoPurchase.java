package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import pl.ctsms.wojna.TankGame;

/** The saved shopping list behind "Auto zakupy" and the purchases of computer tanks. */
public final class AutoPurchase {
    private static final int[] ids = new int[35];
    private static final int[] purchases = new int[35];
    private static int count;
    // true until the first manual purchase of a shop visit, which starts a new list
    private static boolean fresh = true;

    /** Written in Profile's settings block: count(4), then per entry id(4) purchases(4). */
    public static void save(ByteArrayOutputStream out) {
        TankGame.writeLong(out, count, 4);
        for (int i = 0; i < count; i++) {
            TankGame.writeLong(out, ids[i], 4);
            TankGame.writeLong(out, purchases[i], 4);
        }
    }

    /** The exact inverse of save. */
    public static void load(ByteArrayInputStream in) {
        int n = (int) TankGame.readLong(in, 4);
        count = 0;
        fresh = true;
        for (int i = 0; i < n; i++) {
            int id = (int) TankGame.readLong(in, 4);
            int p = (int) TankGame.readLong(in, 4);
            if (count < ids.length) {
                ids[count] = id;
                purchases[count++] = p;
            }
        }
    }

    /** A new buyer enters the shop: its first manual purchase replaces the saved list. */
    public static void begin() {
        fresh = true;
    }

    /** Records one manual purchase of the item. */
    public static void record(int id) {
        if (fresh) {
            fresh = false;
            count = 0;
        }
        for (int i = 0; i < count; i++) {
            if (ids[i] == id) {
                purchases[i]++;
                return;
            }
        }
        if (count < ids.length) {
            ids[count] = id;
            purchases[count++] = 1;
        }
    }

    /** One purchase by the shop's rule: allowed item, money for its price, room in the fuel tank. */
    public static boolean buy(Unit u, int id) {
        if (!WeaponTable.canBuy(id, 0)) {
            return false;
        }
        int price = WeaponTable.getPrice(id);
        int units = WeaponTable.getUnitsPerPurchase(id);
        int slot = u.findWeapon(id);
        if (u.money < price || (slot >= 0 && u.weaponAmounts[slot] < 0)) {
            return false;
        }
        if (id == WeaponTable.W_FUEL && slot >= 0
                && u.weaponAmounts[slot] + units > WeaponTable.getStartingAmount(id, u)) {
            return false;
        }
        u.money -= price;
        u.addWeapon(id, units);
        return true;
    }

    /** "Auto zakupy": buys the saved list again, in order, while the money lasts. */
    public static void apply(Unit buyer) {
        for (int i = 0; i < count; i++) {
            for (int k = 0; k < purchases[i] && buy(buyer, ids[i]); k++) {
            }
        }
    }

    /** A computer tank's plan: one basic shield, fuel up to 150, then up to 5 of each weapon, dearest first. */
    public static void buyForComputer(Unit ai) {
        if (ai.findWeapon(WeaponTable.W_SHIELD_NORMAL) < 0) {
            buy(ai, WeaponTable.W_SHIELD_NORMAL);
        }
        int slot = ai.findWeapon(WeaponTable.W_FUEL);
        while ((slot < 0 || ai.weaponAmounts[slot] < 150) && buy(ai, WeaponTable.W_FUEL)) {
            slot = ai.findWeapon(WeaponTable.W_FUEL);
        }
        boolean[] done = new boolean[35];
        while (true) {
            int best = -1;
            for (int i = 0; i < WeaponTable.weaponIds.length; i++) {
                int id = WeaponTable.weaponIds[i];
                if (!done[id] && WeaponTable.isWeapon(id) && id != WeaponTable.W_TRACER
                        && WeaponTable.getPrice(id) > 0 && WeaponTable.canBuy(id, 0)
                        && (best < 0 || WeaponTable.getPrice(id) > WeaponTable.getPrice(best))) {
                    best = id;
                }
            }
            if (best < 0) {
                return;
            }
            done[best] = true;
            for (int k = 0; k < 5 && buy(ai, best); k++) {
            }
        }
    }
}
