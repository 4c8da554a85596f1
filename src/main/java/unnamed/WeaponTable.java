/*
 * Static lookup table for every item id in the shop and battle code, covering keys, names, prices,
 * rank and research requirements, damage, shield figures, AI priorities and description text. Most
 * methods are a single switch over the W_ constants and fall back to a default for ids they do not
 * list. canBuy, isLockedByResearch, getDescription and getTechDescription combine these tables
 * with the player state held in Profile. getDescription also reads Battle.tanks, so it needs a
 * battle tank at Battle.startIndex. pickRandomUnownedWeapon draws from TankGame.randomInt and
 * checks the result against a Unit and Profile counters.
 */
package unnamed;

import pl.ctsms.wojna.TankGame;

/**
 * Final holder of constants and static helpers only, with no instance state; every table is keyed
 * by one of the int ids declared below.
 */
public final class WeaponTable {
    /**
     * Zero is the empty slot; weaponIds leaves it out, so loops over weaponIds never visit it.
     */
    public static final int W_NONE = 0;
    public static final int W_SMALL = 1;
    public static final int W_BIG = 2;
    public static final int W_DIRT = 3;
    public static final int W_BIG_DIRT = 4;
    public static final int W_ATOMIC = 5;
    public static final int W_BIG_ATOMIC = 6;
    public static final int W_SAND_WALL = 7;
    public static final int W_SPLIT_5 = 8;
    public static final int W_SPLIT_5_BIG = 9;
    public static final int W_MIRV = 10;
    public static final int W_MIRV_BIG = 11;
    public static final int W_MINIBOMBS = 12;
    public static final int W_JUMPER = 13;
    public static final int W_ROLLER = 14;
    public static final int W_SHIELD_NORMAL = 15;
    public static final int W_SHIELD_FULL = 16;
    /**
     * The seven W_TECH_ ids (24 to 30) are upgrades, not ammunition. requiresTech maps all of them
     * to pseudo-group 900, which keeps them out of the shop and inventory tables.
     */
    public static final int W_SHIELD_REFLECT = 17;
    public static final int W_SHIELD_DEFLECT = 18;
    public static final int W_SHIELD_TELEPORT = 19;
    public static final int W_FUEL = 20;
    public static final int W_PARACHUTE = 21;
    public static final int W_TRACER = 22;
    public static final int W_EMP = 23;
    public static final int W_TECH_ELECTRONICS = 24;
    public static final int W_TECH_ARMOR = 25;
    public static final int W_TECH_FUEL = 26;
    public static final int W_TECH_SHIELDS = 27;
    public static final int W_TECH_AUTODEFENSE = 28;
    public static final int W_TECH_REMOTEDET = 29;
    public static final int W_TECH_GUNPOWDER = 30;
    /**
     * The last four ids (31 to 34) form the special group: requiresTech maps them to 1000,
     * getPrice gives 999999, and pickRandomUnownedWeapon draws only from them.
     */
    public static final int W_TELEPORT = 31;
    public static final int W_CRAZYIVAN = 32;
    public static final int W_RAINMIRV = 33;
    public static final int W_TESLABOMB = 34;
    /**
     * All 34 ids from 1 to 34 in ascending order, excluding W_NONE. getDescription and
     * getTechDescription loop over this array to list items, so a new id must be added here to
     * appear in those listings.
     */
    public static final int[] weaponIds = {
        W_SMALL, W_BIG, W_DIRT, W_BIG_DIRT, W_ATOMIC, W_BIG_ATOMIC, W_SAND_WALL,
        W_SPLIT_5, W_SPLIT_5_BIG, W_MIRV, W_MIRV_BIG, W_MINIBOMBS,
        W_JUMPER, W_ROLLER,
        W_SHIELD_NORMAL, W_SHIELD_FULL, W_SHIELD_REFLECT, W_SHIELD_DEFLECT, W_SHIELD_TELEPORT,
        W_FUEL, W_PARACHUTE, W_TRACER, W_EMP,
        W_TECH_ELECTRONICS, W_TECH_ARMOR, W_TECH_FUEL, W_TECH_SHIELDS,
        W_TECH_AUTODEFENSE, W_TECH_REMOTEDET, W_TECH_GUNPOWDER,
        W_TELEPORT, W_CRAZYIVAN, W_RAINMIRV, W_TESLABOMB
    };

    /**
     * Maps an id to a lowercase key string. Unknown ids, including W_NONE, fall to the default
     * "w_none", the same string getTechKey returns for unknown tech ids.
     */
    public static String weaponKey(int weaponId) {
        switch (weaponId) {
            case W_SMALL: return "w_zwykla";
            case W_BIG: return "w_duza";
            case W_DIRT: return "w_ziemny";
            case W_BIG_DIRT: return "w_ziemnyduzy";
            case W_ATOMIC: return "w_antymateria";
            case W_BIG_ATOMIC: return "w_antymateriaduza";
            case W_SAND_WALL: return "w_sciana";
            case W_SPLIT_5: return "w_5xzwykla";
            case W_SPLIT_5_BIG: return "w_5xduza";
            case W_MIRV: return "w_MIRV";
            case W_MIRV_BIG: return "w_MIRVduzy";
            case W_MINIBOMBS: return "w_odlamkowy";
            case W_JUMPER: return "w_skoczek";
            case W_ROLLER: return "w_kreciol";
            case W_SHIELD_NORMAL: return "w_tzwykla";
            case W_SHIELD_FULL: return "w_tpelna";
            case W_SHIELD_REFLECT: return "w_todbijajaca";
            case W_SHIELD_DEFLECT: return "w_tzalamujaca";
            case W_SHIELD_TELEPORT: return "w_tteleportujaca";
            case W_FUEL: return "w_paliwo";
            case W_PARACHUTE: return "w_spadochron";
            case W_TRACER: return "w_marker";
            case W_EMP: return "w_EMP";
            case W_TECH_ELECTRONICS: return "w_elektro";
            case W_TECH_ARMOR: return "w_pancerz";
            case W_TECH_FUEL: return "w_bak";
            case W_TECH_SHIELDS: return "w_generatortarcz";
            case W_TECH_AUTODEFENSE: return "w_autodefense";
            case W_TECH_REMOTEDET: return "w_remotedetonation";
            case W_TECH_GUNPOWDER: return "w_proch";
            case W_TELEPORT: return "w_teleportation";
            case W_CRAZYIVAN: return "w_crazyIvan";
            case W_RAINMIRV: return "w_MIRVrain";
            case W_TESLABOMB: return "w_tesla";
            default: return "w_none";
        }
    }

    /**
     * True only for the twenty listed projectile or battle-use ids. Shields, fuel, parachute, the
     * tech upgrades, W_NONE and any unknown value return false.
     */
    public static boolean isWeapon(int weaponId) {
        switch (weaponId) {
            case W_SMALL:
            case W_BIG:
            case W_DIRT:
            case W_BIG_DIRT:
            case W_ATOMIC:
            case W_BIG_ATOMIC:
            case W_SAND_WALL:
            case W_SPLIT_5:
            case W_SPLIT_5_BIG:
            case W_MIRV:
            case W_MIRV_BIG:
            case W_MINIBOMBS:
            case W_JUMPER:
            case W_ROLLER:
            // W_TRACER and W_EMP count as weapons here, although getDamage gives them 0 and
            // isExplosive returns false for both.
            case W_TRACER:
            case W_EMP:
            case W_TELEPORT:
            case W_CRAZYIVAN:
            case W_RAINMIRV:
            case W_TESLABOMB:
                return true;
            default:
                return false;
        }
    }

    /**
     * Covers exactly the five W_SHIELD_ ids, which are contiguous from 15 to 19.
     */
    public static boolean isShield(int weaponId) {
        switch (weaponId) {
            case W_SHIELD_NORMAL:
            case W_SHIELD_FULL:
            case W_SHIELD_REFLECT:
            case W_SHIELD_DEFLECT:
            case W_SHIELD_TELEPORT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Inverted list: only the ten ids named here are excluded, so shields, weapons, and any id
     * outside the table (for example 99) count as inventory items.
     */
    public static boolean isInventoryItem(int weaponId) {
        switch (weaponId) {
            case W_NONE:
            case W_FUEL:
            case W_PARACHUTE:
            case W_TECH_ELECTRONICS:
            case W_TECH_ARMOR:
            case W_TECH_FUEL:
            case W_TECH_SHIELDS:
            case W_TECH_AUTODEFENSE:
            case W_TECH_REMOTEDET:
            case W_TECH_GUNPOWDER:
                return false;
            default:
                return true;
        }
    }

    /**
     * Same exclusions as isInventoryItem except W_PARACHUTE: a parachute is not an inventory item
     * but can still be sold. Unknown ids again return true.
     */
    public static boolean isSellable(int weaponId) {
        switch (weaponId) {
            case W_NONE:
            case W_FUEL:
            case W_TECH_ELECTRONICS:
            case W_TECH_ARMOR:
            case W_TECH_FUEL:
            case W_TECH_SHIELDS:
            case W_TECH_AUTODEFENSE:
            case W_TECH_REMOTEDET:
            case W_TECH_GUNPOWDER:
                return false;
            default:
                return true;
        }
    }

    /**
     * Base explosion damage by id, raised when the firing unit has strongerExplosives set. A null
     * tank is allowed and yields the unboosted value, for example W_BIG gives 110 with null and
     * 140 with a boosted tank.
     */
    public static int getDamage(int weaponId, Unit tank) {
        switch (weaponId) {
            case W_SMALL:
            case W_SPLIT_5:
            case W_MIRV:
            case W_MINIBOMBS:
                // Small group: 40 base, 50 boosted (40 * 1.25 = 50). The split and MIRV variants
                // share this per-fragment figure.
                return (tank != null && tank.strongerExplosives) ? 50 : 40;
            case W_BIG:
            case W_SPLIT_5_BIG:
            case W_MIRV_BIG:
            case W_CRAZYIVAN:
            case W_RAINMIRV:
                // Large group: 110 base, 140 boosted. The boost here is 30 points, slightly more
                // than 25 percent.
                return (tank != null && tank.strongerExplosives) ? 140 : 110;
            case W_JUMPER:
                return (tank != null && tank.strongerExplosives) ? 70 : 56;
            case W_ROLLER:
                return (tank != null && tank.strongerExplosives) ? 60 : 48;
            case W_TESLABOMB:
                return (tank != null && tank.strongerExplosives) ? 150 : 120;
            case W_DIRT:
            case W_BIG_DIRT:
            case W_ATOMIC:
            case W_BIG_ATOMIC:
            case W_SAND_WALL:
            case W_TRACER:
            case W_TELEPORT:
            // The listed zero-damage ids and every id not named above, such as W_EMP and the
            // shields, share this 0 result.
            default:
                return 0;
        }
    }

    /**
    * Returns whether an item is affected by remote detonation.
    */
    public static boolean isRemoteDetonatable(int weaponId) {
        // Lists the ten ids that the remote detonation upgrade acts on. getDescription walks
        // weaponIds through this method to print that list for W_TECH_REMOTEDET.
        switch(weaponId) {
            case W_DIRT:
            case W_BIG_DIRT:
            case W_SAND_WALL:
            case W_SPLIT_5:
            case W_SPLIT_5_BIG:
            case W_MIRV:
            case W_MIRV_BIG:
            case W_EMP:
            case W_CRAZYIVAN:
            case W_RAINMIRV:
                return true;
            default:
                return false;
        }
    }

    /**
     * Per-shield drain figure. Only the five shield ids are nonzero and the range is 25 to 50; any
     * non-shield id returns 0.
     */
    public static int getShieldDrain(int weaponId) {
        switch(weaponId) {
            case W_SHIELD_NORMAL: return 50;
            case W_SHIELD_FULL: return 40;
            case W_SHIELD_REFLECT: return 50;
            case W_SHIELD_DEFLECT: return 30;
            case W_SHIELD_TELEPORT: return 25;
            default: return 0;
        }
    }

    /**
     * Lists four of the five shields; W_SHIELD_DEFLECT returns false here even though
     * getShieldDrain gives it 30.
     */
    public static boolean isShieldPowered(int weaponId) {
        switch(weaponId) {
            case W_SHIELD_NORMAL:
            case W_SHIELD_FULL:
            case W_SHIELD_REFLECT:
            case W_SHIELD_TELEPORT:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for W_SHIELD_FULL, W_SHIELD_DEFLECT and W_SHIELD_TELEPORT; the normal and reflect
     * shields return false.
     */
    public static boolean isPartialShield(int weaponId) {
        switch(weaponId) {
            case W_SHIELD_FULL:
            case W_SHIELD_DEFLECT:
            case W_SHIELD_TELEPORT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Fraction of explosion force taken by the shield: 0.4 for the normal shield, 0.2 for the
     * reflect shield, and 0 for every other id, including the other three shields.
     */
    public static float getShieldAbsorption(int weaponId) {
        switch(weaponId) {
            case W_SHIELD_NORMAL: return .4f;
            case W_SHIELD_REFLECT: return .2f;
            default: return 0f;
        }
    }

    /**
     * Minimum Profile.rank for an id, returned as a byte. canBuy compares it with Profile.rank,
     * and getDescription prints it through Profile.rankName.
     */
    public static byte getRequiredRank(int weaponId) {
        switch (weaponId) {
            case W_SMALL: return 0;
            case W_BIG: return 3;
            case W_DIRT: return 1;
            case W_BIG_DIRT: return 5;
            case W_ATOMIC: return 1;
            case W_BIG_ATOMIC: return 5;
            case W_SAND_WALL: return 6;
            case W_SPLIT_5: return 4;
            case W_SPLIT_5_BIG: return 8;
            case W_MIRV: return 7;
            case W_MIRV_BIG: return 11;
            case W_MINIBOMBS: return 4;
            case W_JUMPER: return 5;
            case W_ROLLER: return 2;
            case W_SHIELD_NORMAL: return 0;
            case W_SHIELD_FULL: return 9;
            case W_SHIELD_REFLECT: return 2;
            case W_SHIELD_DEFLECT: return 6;
            case W_SHIELD_TELEPORT: return 12;
            case W_FUEL: return 0;
            case W_PARACHUTE: return 3;
            case W_TRACER: return 1;
            case W_EMP: return 10;
            case W_TELEPORT: return 0;
            case W_CRAZYIVAN: return 0;
            case W_RAINMIRV: return 0;
            case W_TESLABOMB: return 0;
            // Default 127, Byte.MAX_VALUE, applies to W_NONE, the seven tech upgrades and unknown
            // ids. It sits far above the highest listed requirement of 12.
            default:
                return 127;
        }
    }

    /**
     * Answers whether an id belongs to a research group. Groups 0 to 5 are real technologies with
     * unlock flags in Profile.weaponUnlocks. 900 marks the upgrades and 1000 the special weapons.
     * An id can belong to more than one group.
     */
    public static boolean requiresTech(int weaponId, int techId) {
        switch (weaponId) {
            case W_NONE: return false;
            case W_SMALL: return (techId == 0);
            case W_BIG: return (techId == 1);
            case W_DIRT: return (techId == 0);
            case W_BIG_DIRT: return (techId == 1);
            case W_ATOMIC: return (techId == 0);
            case W_BIG_ATOMIC: return (techId == 1);
            case W_SAND_WALL: return (techId == 4);
            case W_SPLIT_5: return (techId == 2);
            // Large split and large MIRV need both the multi group (2) and the enlarged group (1),
            // so isLockedByResearch keeps them locked until both flags are 1.
            case W_SPLIT_5_BIG: return (techId == 2) || (techId == 1);
            case W_MIRV: return (techId == 2);
            case W_MIRV_BIG: return (techId == 2) || (techId == 1);
            case W_MINIBOMBS: return (techId == 3);
            case W_JUMPER: return (techId == 3);
            case W_ROLLER: return (techId == 3);
            case W_SHIELD_NORMAL: return (techId == 0);
            case W_SHIELD_FULL: return (techId == 5);
            case W_SHIELD_REFLECT: return (techId == 5);
            case W_SHIELD_DEFLECT: return (techId == 5);
            case W_SHIELD_TELEPORT: return (techId == 5);
            case W_PARACHUTE: return (techId == 4);
            case W_FUEL: return (techId == 0);
            case W_TRACER: return (techId == 0);
            case W_EMP: return (techId == 4);
            // Group 900 is not a real tech index. It is tested before the 0 to 5 loop in
            // isLockedByResearch, getStartingAmount and getDescription, and getTechCost prices it
            // at 10000000.
            case W_TECH_ELECTRONICS: return (techId == 900);
            case W_TECH_ARMOR: return (techId == 900);
            case W_TECH_FUEL: return (techId == 900);
            case W_TECH_SHIELDS: return (techId == 900);
            case W_TECH_AUTODEFENSE: return (techId == 900);
            case W_TECH_REMOTEDET: return (techId == 900);
            case W_TECH_GUNPOWDER: return (techId == 900);
            case W_TELEPORT: return (techId == 1000);
            case W_CRAZYIVAN: return (techId == 1000);
            case W_RAINMIRV: return (techId == 1000);
            case W_TESLABOMB: return (techId == 1000);
            default:
                return false;
        }
    }

    /**
     * True when the id cannot be bought because of research. Any id in group 900 or 1000 is always
     * locked. Otherwise a single required group 0 to 5 whose Profile.weaponUnlocks flag is not
     * exactly 1 locks it.
     */
    public static boolean isLockedByResearch(int weaponId) {
        if (requiresTech(weaponId, 1000) || requiresTech(weaponId, 900)) {
            return true;
        }
        // Example: W_MIRV_BIG needs groups 1 and 2. With weaponUnlocks[1] == 1 and
        // weaponUnlocks[2] == 0, the check at techId 2 returns true. Ids that need no group, such
        // as W_NONE, fall through to false.
        for (int techId = 0; techId < 6; techId++) {
            if (requiresTech(weaponId, techId) && Profile.weaponUnlocks[techId] != 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Combines the rank check with the research lock. quantity 0 needs Profile.rank at or above
     * the required rank. Quantities 1 to 4 allow the rank to be one short, for example rank 4 may
     * buy W_SPLIT_5_BIG's neighbour W_MIRV at rank 7 only when rank is at least 6.
     */
    public static boolean canBuy(int weaponId, int quantity) {
        // Values other than 0 to 4 match no case, so the rank check is skipped and only
        // isLockedByResearch decides.
        switch (quantity) {
            case 0:
                if (Profile.rank < getRequiredRank(weaponId)) return false;
                break;
            case 1:
            case 2:
                if (Profile.rank + 1 < getRequiredRank(weaponId)) return false;
                break;
            case 3:
            case 4:
                if (Profile.rank + 1 < getRequiredRank(weaponId)) return false;
                break;
        }
        // This runs for every quantity after the rank check, so a rank-eligible special weapon or
        // tech upgrade still returns false.
        if (isLockedByResearch(weaponId)) {
            return false;
        }
        return true;
    }

    /**
     * Shop price for one purchase. getDescription prints it as the displayed price, and for W_FUEL
     * one purchase gives getUnitsPerPurchase units.
     */
    public static int getPrice(int weaponId) {
        switch (weaponId) {
            case W_TECH_ELECTRONICS:
            case W_TECH_ARMOR:
            case W_TECH_FUEL:
            case W_TECH_SHIELDS:
            case W_TECH_AUTODEFENSE:
            case W_TECH_REMOTEDET:
            case W_TECH_GUNPOWDER:
                // The seven tech upgrades share 999999999, which is larger than any other price in
                // this table.
                return 999999999;
            case W_SMALL: return 0;
            case W_BIG: return 80;
            case W_DIRT: return 25;
            case W_BIG_DIRT: return 40;
            case W_ATOMIC: return 25;
            case W_BIG_ATOMIC: return 40;
            case W_SAND_WALL: return 150;
            case W_SPLIT_5: return 110;
            case W_SPLIT_5_BIG: return 400;
            case W_MIRV: return 130;
            case W_MIRV_BIG: return 400;
            case W_MINIBOMBS: return 110;
            case W_JUMPER: return 90;
            case W_ROLLER: return 70;
            case W_SHIELD_NORMAL: return 250;
            case W_SHIELD_FULL: return 600;
            case W_SHIELD_REFLECT: return 350;
            case W_SHIELD_DEFLECT: return 100;
            case W_SHIELD_TELEPORT: return 550;
            case W_FUEL: return 10;
            case W_PARACHUTE: return 400;
            case W_TRACER: return 10;
            case W_EMP: return 125;
            // The four special weapons share 999999. W_SMALL and unknown ids cost 0.
            case W_TELEPORT: return 999999;
            case W_CRAZYIVAN: return 999999;
            case W_RAINMIRV: return 999999;
            case W_TESLABOMB: return 999999;
            default:
                return 0;
        }
    }

    /**
     * Starting stock for an id, checked in order: upgrades (group 900) give 1, special weapons
     * (group 1000) give 6, shields and W_EMP give 5, fuel gives 150 or 300, and everything else
     * gives 20.
     */
    public static int getStartingAmount(int weaponId, Unit profile) {
        // This test must stay ahead of the switch, because the switch default of 20 would
        // otherwise catch the upgrades and special weapons.
        if (requiresTech(weaponId, 900)) {
            return 1;
        }
        if (requiresTech(weaponId, 1000)) {
            return 6;
        }
        switch(weaponId) {
            case W_SHIELD_NORMAL:
            case W_SHIELD_FULL:
            case W_SHIELD_REFLECT:
            case W_SHIELD_DEFLECT:
            case W_SHIELD_TELEPORT:
            case W_EMP:
                return 5;
            case W_FUEL:
                // Fuel doubles from 150 to 300 when the unit owns W_TECH_FUEL. findWeapon appears
                // to return a negative value when the item is absent. profile is dereferenced only
                // on this path.
                return (profile.findWeapon(W_TECH_FUEL) >= 0 ? 300 : 150);
            default:
                return 20;
        }
    }

    /**
     * Category number from 0 to 5. The special weapons and unknown ids give 0, the tech upgrades
     * give 5, and the shields give 3.
     */
    public static int getCategory(int weaponId) {
        switch (weaponId) {
            case W_SMALL: return 1;
            case W_BIG: return 1;
            case W_DIRT: return 4;
            case W_BIG_DIRT: return 4;
            case W_ATOMIC: return 4;
            case W_BIG_ATOMIC: return 4;
            case W_SAND_WALL: return 4;
            case W_SPLIT_5: return 2;
            case W_SPLIT_5_BIG: return 2;
            case W_MIRV: return 2;
            case W_MIRV_BIG: return 2;
            case W_MINIBOMBS: return 1;
            case W_JUMPER: return 1;
            case W_ROLLER: return 1;
            case W_SHIELD_NORMAL: return 3;
            case W_SHIELD_FULL: return 3;
            case W_SHIELD_REFLECT: return 3;
            case W_SHIELD_DEFLECT: return 3;
            case W_SHIELD_TELEPORT: return 3;
            case W_FUEL: return 4;
            case W_PARACHUTE: return 4;
            case W_TRACER: return 2;
            case W_EMP: return 1;
            case W_TECH_ELECTRONICS: return 5;
            case W_TECH_ARMOR: return 5;
            case W_TECH_FUEL: return 5;
            case W_TECH_SHIELDS: return 5;
            case W_TECH_AUTODEFENSE: return 5;
            case W_TECH_REMOTEDET: return 5;
            case W_TECH_GUNPOWDER: return 5;
            case W_TELEPORT: return 0;
            case W_CRAZYIVAN: return 0;
            case W_RAINMIRV: return 0;
            case W_TESLABOMB: return 0;
            default: return 0;
        }
    }

    /**
     * Icon index per id, shared among ids. All four split and MIRV variants use 23, the four
     * special weapons use 20, and the tech upgrades and unknown ids use 0.
     */
    public static int getIconIndex(int weaponId) {
        switch (weaponId) {
            case W_SMALL: return 0;
            case W_BIG: return 17;
            case W_DIRT: return 0;
            case W_BIG_DIRT: return 0;
            case W_ATOMIC: return 21;
            case W_BIG_ATOMIC: return 22;
            case W_SAND_WALL: return 5;
            case W_SPLIT_5: return 23;
            case W_SPLIT_5_BIG: return 23;
            case W_MIRV: return 23;
            case W_MIRV_BIG: return 23;
            case W_MINIBOMBS: return 16;
            case W_JUMPER: return 16;
            case W_ROLLER: return 16;
            case W_SHIELD_NORMAL: return 5;
            case W_SHIELD_FULL: return 15;
            case W_SHIELD_REFLECT: return 16;
            case W_SHIELD_DEFLECT: return 8;
            case W_SHIELD_TELEPORT: return 21;
            case W_FUEL: return 10;
            case W_PARACHUTE: return 25;
            case W_TRACER: return 10;
            case W_EMP: return 10;
            case W_TECH_ELECTRONICS: return 0;
            case W_TECH_ARMOR: return 0;
            case W_TECH_FUEL: return 0;
            case W_TECH_SHIELDS: return 0;
            case W_TECH_AUTODEFENSE: return 0;
            case W_TECH_REMOTEDET: return 0;
            case W_TECH_GUNPOWDER: return 0;
            case W_TELEPORT: return 20;
            case W_CRAZYIVAN: return 20;
            case W_RAINMIRV: return 20;
            case W_TESLABOMB: return 20;
            default: return 0;
        }
    }

    /**
     * Only fuel is sold in batches of 10 per purchase; every other id yields 1.
     */
    public static int getUnitsPerPurchase(int weaponId) {
        switch (weaponId) {
            case W_FUEL:
                return 10;
            default:
                return 1;
        }
    }

    /**
     * Display name per id. Some names carry trailing tab or space characters inside the literal,
     * and those are part of the returned text. W_NONE has its own name, while unknown ids give
     * "Error".
     */
    public static String getWeaponName(int weaponId) {
        switch (weaponId) {
            case W_NONE: return "Brak";
            case W_SMALL: return "Ma\u0142y pocisk\t\t\t";
            case W_BIG: return "Du\u017cy pocisk";
            case W_DIRT: return "Pocisk ziemny";
            case W_BIG_DIRT: return "D. Pocisk ziemny";
            case W_ATOMIC: return "Antymateria";
            case W_BIG_ATOMIC: return "Du\u017ca Antymateria";
            case W_SAND_WALL: return "\u015aciana z ziemi";
            case W_SPLIT_5: return "Salwa 5 pocisk\u00f3w";
            case W_SPLIT_5_BIG: return "5 Du\u017cych pocisk\u00f3w";
            case W_MIRV: return "MIRV";
            case W_MIRV_BIG: return "Du\u017cy MIRV";
            case W_MINIBOMBS: return "Bomba od\u0142amkowa\t\t\t\t\t";
            case W_JUMPER: return "Skoczek";
            case W_ROLLER: return "Kr\u0119cio\u0142";
            case W_SHIELD_NORMAL: return "Tarcza podstawowa";
            case W_SHIELD_FULL: return "Tarcza pe\u0142na\t\t\t";
            case W_SHIELD_REFLECT: return "Tarcza odbijaj\u0105ca";
            case W_SHIELD_DEFLECT: return "Tarcza za\u0142amuj\u0105ca\t\t\t\t";
            case W_SHIELD_TELEPORT: return "Tarcza teleportuj\u0105ca\t";
            case W_FUEL: return "Paliwo";
            case W_PARACHUTE: return "Spadochron";
            case W_TRACER: return "Znaczniki";
            case W_EMP: return "Elektro-Magnetyk";
            case W_TECH_ELECTRONICS: return "Nowa elektronika";
            case W_TECH_ARMOR: return "Ci\u0119\u017cki pancerz";
            case W_TECH_FUEL: return "Du\u017cy bak";
            case W_TECH_SHIELDS: return "Lepszy generator tarcz";
            case W_TECH_AUTODEFENSE: return "Auto-Obrona";
            case W_TECH_REMOTEDET: return "Zdalna detonacja";
            case W_TECH_GUNPOWDER: return "Silniejsze C4";
            case W_TELEPORT: return "Bomba teleportuj\u0105ca";
            case W_CRAZYIVAN: return "Crazy Ivan";
            case W_RAINMIRV: return "Deszcz MIRV ";
            case W_TESLABOMB: return "Bomba Tesli";
            default: return "Error";
        }
    }

    /**
     * Inverted list: the twelve ids named here are non-explosive.
     */
    public static boolean isExplosive(int weaponId) {
        switch (weaponId) {
            case W_ATOMIC:
            case W_BIG_ATOMIC:
            case W_SAND_WALL:
            case W_SHIELD_NORMAL:
            case W_SHIELD_FULL:
            case W_SHIELD_REFLECT:
            case W_SHIELD_DEFLECT:
            case W_SHIELD_TELEPORT:
            case W_PARACHUTE:
            case W_TRACER:
            case W_EMP:
            case W_TELEPORT:
                return false;
            // Every id not listed returns true, including W_NONE, W_FUEL, the tech upgrades and
            // unknown values.
            default:
                return true;
        }
    }

    /**
     * Builds a multi-line text from a header chosen by research group, then a fixed body per id,
     * then the remote detonation list. The header branch reads Battle and Profile state, so the
     * text reflects the current player.
     */
    public static String getDescription(int weaponId) {
        String description = "";
        // Upgrade items show only name and owned state, judged by whether the tank at
        // Battle.startIndex already holds the id. That tank must exist when this is called.
        if (requiresTech(weaponId, 900)) {
            description = "Nazwa  : " + getWeaponName(weaponId) +
                          "\nStatus : " + (Battle.tanks[Battle.startIndex].findWeapon(weaponId) >= 0 ? "Posiadasz" : "Zam\u00f3w");
        } else {
            // Purchase availability uses canBuy with quantity 0, the strict rank test, so it
            // matches the rank line printed below it.
            description = "Nazwa  : " + getWeaponName(weaponId) +
                          "\nCena : " + getPrice(weaponId) + "z\u0142" +
                          "\nStatus : " + (canBuy(weaponId, 0) ? "Dost\u0119pna" : "Nie spe\u0142niasz wymaga\u0144!");
            // The extra warning is appended only when the required rank exceeds Profile.rank. For
            // a special weapon with required rank 0, no warning appears.
            description = description + "\nWymagana ranga: " + Profile.rankName(getRequiredRank(weaponId));
            if (getRequiredRank(weaponId) > Profile.rank) {
                description += " - Potrzebny awans !!";
            }
            description = description + "\nWymagane technologie: ";
            // Only real groups 0 to 5 are listed, with the unlock state from
            // Profile.weaponUnlocks. Special weapons in group 1000 therefore list no technologies
            // here.
            for (int techId = 0; techId < 6; techId++) {
                if (requiresTech(weaponId, techId)) {
                    description += "\n   " + getTechName(techId);
                    if (Profile.weaponUnlocks[techId] == 1) {
                        description += " - Wynaleziona";
                    } else {
                        description += " - Do wynalezienia";
                    }
                }
            }
        }
        // Appended for every id in both branches. An id with no body text gets "None".
        description += "\nOpis : ";
        switch (weaponId) {
            case W_SMALL: description += "Podstawowe kule. Masz ich bez liku, ale zadaj\u0105 ma\u0142e obra\u017cenia.\t\t\t"; break;
            case W_BIG: description += "Powi\u0119kszone kule o zwi\u0119kszonym ra\u017ceniu."; break;
            case W_DIRT: description += "Bomba ziemna pozwala usypa\u0107 wzniesienie b\u0105d\u017a zasypa\u0107 nim wroga. "; break;
            case W_BIG_DIRT: description += "Powi\u0119kszona wersja Bomby ziemnej. "; break;
            case W_ATOMIC: description += "Bomba zawierajaca anty-ziemi\u0119. Usuwa ziemi\u0119 w obszarze swojego ra\u017cenia nie powoduj\u0105c uszkodze\u0144 czo\u0142g\u00f3w. "; break;
            case W_BIG_ATOMIC: description += "Powi\u0119kszona wersja anty-ziemi. "; break;
            case W_SAND_WALL: description += "\u015aciana piasku. W miejscu trafienia powstaje wysoka i cienka \u015bciana. "; break;
            case W_SPLIT_5: description += "Kule sk\u0142adaj\u0105ce si\u0119 z 5 od\u0142amk\u00f3w wylatuj\u0105cych jednocze\u015bnie z lufy. Bro\u0144 o du\u017cej sile ra\u017cenia."; break;
            case W_SPLIT_5_BIG: description += "Powiekszony zestaw 5 od\u0142amk\u00f3w wylatuj\u0105cych jednocze\u015bnie z lufy. Silna bro\u0144 o du\u017cym obszarze ra\u017cenia."; break;
            case W_MIRV: description += "Pocisk MIRV rozrywaj\u0105cy si\u0119 na kawa\u0142ki podczas odpadania na ziemi\u0119. Razi obszar, nad kt\u00f3rym wybucha."; break;
            case W_MIRV_BIG: description += "Powi\u0119kszona wersja Pocisku MIRV  "; break;
            case W_MINIBOMBS: description += "Bomba od\u0142amkowa. Po trafieniu w cel rozrywa si\u0119 na szereg mniejszych."; break;
            case W_JUMPER: description += "Bomba skacz\u0105ca, zdolna do 5 odbi\u0107 od terenu. Wybucha w kontakcie z czo\u0142giem lub za 6 uderzeniem w ziemi\u0119.\t"; break;
            case W_ROLLER: description += "Bomba staczaj\u0105ca si\u0119. Po trafieniu w grunt nie wybucha, ale stacza si\u0119 po zboczu. Wybucha w kontakcie z czo\u0142giem lub w najni\u017cszym osi\u0105galnym punkcie terenu.\t\t\t\t\t\t"; break;
            case W_SHIELD_NORMAL: description += "Podstawowa tarcza. Detonuje pociski zanim dolec\u0105 do celu i poch\u0142ania znaczn\u0105 cz\u0119\u015b\u0107 si\u0142y wybuchu.     "; break;
            case W_SHIELD_FULL: description += "Pe\u0142na tarcza chroni\u0105ca czo\u0142g ze wszystkich kierunk\u00f3w. "; break;
            case W_SHIELD_REFLECT: description += "Tarcza odbijaj\u0105ca pociski lec\u0105ce w kierunku czo\u0142gu, dodatkowo rozprasza znaczn\u0105 cz\u0119\u015b\u0107 si\u0142y wybuchu. "; break;
            case W_SHIELD_DEFLECT: description += "Tarcza ochylaj\u0105ca tor lotu pocisk\u00f3w nadlatuj\u0105cych z g\u00f3ry. Chroni czo\u0142g jedynie od g\u00f3ry. "; break;
            case W_SHIELD_TELEPORT: description += "Tarcza teleportuj\u0105ca pociski z otoczenia czo\u0142gu w losowy punkt mapy. Chroni czo\u0142g ze wszystkich stron."; break;
            case W_FUEL: description += "Paliwo niezb\u0119dne do poruszania si\u0119 po mapie. \t"; break;
            case W_PARACHUTE: description += "Jednorazowy spadochron chroni\u0105cy czo\u0142g przed gwa\u0142townymi upadkami.  "; break;
            case W_TRACER: description += "Znacznik pomagaj\u0105cy dobra\u0107 optymalny k\u0105t wystrza\u0142u. \t"; break;
            case W_EMP: description += "Impuls elektromagnetyczny, kt\u00f3ry niszczy w\u0142\u0105czon\u0105 elektronik\u0119. \u015awietnie nadaje sie do usuwania tarcz wrogich pojazd\u00f3w.  "; break;
            case W_TECH_ELECTRONICS: description += "Nowy komputer celowniczy montowany w miejsce starego i zawodnego (likwiduje limit czasu)."; break;
            case W_TECH_ARMOR: description += "Ci\u0119\u017cki pancerz. Zwi\u0119ksza odporno\u015b\u0107 na obra\u017cenia.  "; break;
            case W_TECH_FUEL: description += "Dodatkowy zbiornik paliwa. Zwi\u0119ksza ilo\u015b\u0107 paliwa jak\u0105 mo\u017cna zabra\u0107 na pok\u0142ad."; break;
            case W_TECH_SHIELDS: description += "Ulepszony generator tarcz. Zmniejsza ilo\u015b\u0107 energii zu\u017cywanej przez tarcze."; break;
            case W_TECH_AUTODEFENSE: description += "System obronny pozwalaj\u0105cy na w\u0142\u0105czenie tarcz przed rozpocz\u0119ciem bitwy."; break;
            case W_TECH_REMOTEDET: description += "Zdalna detonacja pozwala zneutralizowa\u0107 cz\u0119\u015b\u0107 pocisk\u00f3w nim te dosi\u0119gn\u0105 celu."; break;
            case W_TECH_GUNPOWDER: description += "Usprawnienie \u0142adunk\u00f3w wybuchowych. Zwi\u0119ksza o 25% obra\u017cenia zadawane przez wybuchaj\u0105ce pociski.    "; break;
            case W_TELEPORT: description += "Super bro\u0144 teleportuj\u0105ca fragment przestrzeni w losowy punkt mapy. Widowiskowa i skuteczna.    "; break;
            case W_CRAZYIVAN: description += "Super bro\u0144 od szalonych rosyjskich konstruktor\u00f3w. Skonstruowana wed\u0142ug sprawdzonej zasady 'na Winie' - co si\u0119 nawin\u0119\u0142o pod r\u0119k\u0119, to trafi\u0142o do \u015brodka. Pocisk podobnie jak MIRV rozrywa si\u0119 nad ziemi\u0105 na mniejsze kule losowego typu. Bro\u0144 zaskakuj\u0105ca, widowiskowa i cz\u0119sto bardzo skuteczna.    "; break;
            case W_RAINMIRV: description += "Super bro\u0144 rozrywaj\u0105ca si\u0119 na pewnej wysoko\u015bci i zasypuj\u0105ca obszar gradem pocisk\u00f3w. Praktycznie ca\u0142kowicie wypala ra\u017cony obszar.     "; break;
            case W_TESLABOMB: description += "Super bro\u0144 zawieraj\u0105ca pot\u0119\u017cny \u0142adunek energii elektrycznej, kt\u00f3rego \u017cadna tarcza nie jest w stanie powstrzyma\u0107. "; break;
            default: description += "None"; break;
        }
        // Only the remote detonation upgrade gets this extra list. It prints, in weaponIds order,
        // every id that isRemoteDetonatable accepts.
        if (weaponId == W_TECH_REMOTEDET) {
            description += "\nOddzia\u0142uje na : ";
            for (int x = 0; x < weaponIds.length; x++) {
                if (isRemoteDetonatable(weaponIds[x])) {
                    description += "\n   " + getWeaponName(weaponIds[x]);
                }
            }
        }
        return description;
    }

    /**
     * AI preference score. Higher is preferred: the two large split and MIRV weapons score 150 and
     * 149, and the two specials score 200.
     */
    public static int getAiPriority(int weaponId) {
        switch (weaponId) {
            case W_SMALL: return 1;
            case W_BIG: return 25;
            case W_DIRT: return 1;
            case W_BIG_DIRT: return 25;
            case W_ATOMIC: return 1;
            case W_BIG_ATOMIC: return 25;
            case W_SAND_WALL: return 0;
            case W_SPLIT_5: return 101;
            case W_SPLIT_5_BIG: return 150;
            case W_MIRV: return 102;
            case W_MIRV_BIG: return 149;
            case W_MINIBOMBS: return 133;
            case W_JUMPER: return 26;
            case W_ROLLER: return 80;
            case W_SHIELD_NORMAL: return 0;
            case W_SHIELD_FULL: return 0;
            case W_SHIELD_REFLECT: return 0;
            case W_SHIELD_DEFLECT: return 0;
            case W_SHIELD_TELEPORT: return 0;
            case W_TRACER: return 0;
            case W_TELEPORT: return 0;
            case W_CRAZYIVAN: return 200;
            case W_RAINMIRV: return 200;
            // Default -100 catches unlisted ids such as W_EMP, W_FUEL, W_TESLABOMB and the
            // upgrades, which places them below the listed zero-score items.
            default: return -100;
        }
    }

    /**
     * Durability value per id. Only W_SAND_WALL (25) and the five shields (6 to 16) are positive,
     * and ids with no durability get 0 or -100.
     */
    public static int getDurability(int weaponId) {
        switch (weaponId) {
            case W_SMALL: return 0;
            case W_BIG: return 0;
            case W_DIRT: return 0;
            case W_BIG_DIRT: return 0;
            case W_ATOMIC: return 0;
            case W_BIG_ATOMIC: return 0;
            case W_SAND_WALL: return 25;
            case W_SPLIT_5: return 0;
            case W_SPLIT_5_BIG: return 0;
            case W_MIRV: return 0;
            case W_MIRV_BIG: return 0;
            case W_MINIBOMBS: return 0;
            case W_JUMPER: return 0;
            case W_ROLLER: return 0;
            case W_SHIELD_NORMAL: return 6;
            case W_SHIELD_FULL: return 10;
            case W_SHIELD_REFLECT: return 12;
            case W_SHIELD_DEFLECT: return 13;
            case W_SHIELD_TELEPORT: return 16;
            // Fuel, parachute and every unlisted id share -100, so they are not treated the same
            // as the zero-durability projectiles.
            case W_FUEL: return -100;
            case W_PARACHUTE: return -100;
            case W_TELEPORT: return 0;
            case W_CRAZYIVAN: return 0;
            case W_RAINMIRV: return 0;
            default:
                return -100;
        }
    }

    /**
     * Draws a special weapon that the unit does not hold and that has no Profile counter. After 35
     * draws the loop stops and returns the last pick even if it is owned, so the result is never
     * W_NONE.
     */
    public static int pickRandomUnownedWeapon(Unit tank) {
        int attempts = 0;
        int weaponId;
        do {
            attempts++;
            // Results 1, 2 and 3 map to teleport, crazy Ivan and tesla bomb. Every other result
            // maps to rain MIRV, so rain MIRV comes up more often if randomInt(5) spans 0 to 4.
            switch(TankGame.randomInt(5)) {
                case 1: weaponId = W_TELEPORT; break;
                case 2: weaponId = W_CRAZYIVAN; break;
                case 3: weaponId = W_TESLABOMB; break;
                default: weaponId = W_RAINMIRV; break;
            }
        } while (attempts < 35 && (tank.findWeapon(weaponId) >= 0 || Profile.getWeaponCounter(weaponId) > 0L));
        return weaponId;
    }

    /**
     * Name for a tech group. It covers the real groups 0 to 5 and the pseudo-groups 900 and 1000,
     * and any other value gives "Error".
     */
    public static String getTechName(int techId) {
        switch (techId) {
            case 0: return "Podstawowa";
            case 1: return "Powi\u0119kszona";
            case 2: return "Multi\t\t";
            case 3: return "Wykr\u0119ty\t";
            case 4: return "Ochrona";
            case 5: return "Tarcze";
            case 900: return "Bro\u0144 kupowana przez SMS.\t\t\t\t\t";
            case 1000: return "Bro\u0144 specjalna.";
            default: return "Error";
        }
    }

    /**
     * Keys exist only for groups 0 to 5. Pseudo-groups 900 and 1000 fall to "w_none".
     */
    public static String getTechKey(int techId) {
        switch (techId) {
            case 0: return "tech_podstawowa";
            case 1: return "tech_powiekszona";
            case 2: return "tech_multi";
            case 3: return "tech_wykrety";
            case 4: return "tech_ochronna";
            case 5: return "tech_tarcze";
            default:
                return "w_none";
        }
    }

    /**
     * Builds the research screen text: name, unlock state, cost, then every weapon in weaponIds
     * that needs this group.
     */
    public static String getTechDescription(int techId) {
        String message = "Nazwa  : " + getTechName(techId) +
        "\nStatus : ";
        // techId indexes Profile.weaponUnlocks directly, so it must lie within that array's
        // bounds. Only the value exactly 1 counts as unlocked.
        if (Profile.weaponUnlocks[techId] == 1) {
            message += "Wynaleziona";
        } else {
            message += "Do wynalezienia";
        }
        message += "\nCena : " + getTechCost(techId) + "z\u0142"
            + "\n\nWymagana do: ";
        // Lists all ids that require techId. For group 1 this prints W_BIG, W_BIG_DIRT,
        // W_BIG_ATOMIC, W_SPLIT_5_BIG and W_MIRV_BIG.
        for (int x = 0; x < weaponIds.length; x++) {
            if (requiresTech(weaponIds[x], techId)) {
                message += "\n   " + getWeaponName(weaponIds[x]);
            }
        }
        return message;
    }

    /**
     * Research price per group. Group 0 is free, and 900 and 1000 cost 10000000.
     */
    public static int getTechCost(int techId) {
        switch (techId) {
            case 0: return 0;
            case 1: return 45000;
            case 2: return 70000;
            case 3: return 25000;
            case 4: return 20000;
            case 5: return 99000;
            case 900: return 10000000;
            case 1000: return 10000000;
            // Any techId not listed costs 10000, so an out-of-range group still reports a price
            // here rather than an error.
            default:
                return 10000;
        }
    }
}
