/*
 * Models one tank across a series: its standing and money, an inventory of up to 35 weapon slots,
 * its position and aim on the battlefield, a computer player's turn plan, its drawing and its
 * saved form. Adding, removing, resetting and loading the inventory all end in refreshWeapons,
 * which recomputes the cached fuel slot and the flags for items 29 and 30. The code here follows
 * each change of angle or power with updateAim, which clamps both and rebuilds the direction
 * vector that fire, Aim and paint read. Positions are world rows that grow upward, found from
 * Battle's terrain cells, and paint flips them by drawing y at -y. A computer turn builds an Aim
 * lazily in aiThink and steps it each frame, and fire drops it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.wojna.TankGame;

/** A tank: standing, inventory, field state, the computer player and its drawing. */
public class Unit {
    /**
     * Indexed by iq; iqName returns an empty string for any level outside 0..4.
     */
    private static final String[] IQ_NAMES = {"Człowiek", "Niskie", "Średnie", "Wysokie", "Geniusz"};
    /**
     * Relative power error, indexed by the Aim level 1..4, so entry 0 is not read there. When the
     * random factor reaches ±1, level 1 scatters by ±20% and level 4 by ±1.5%.
     */
    private static final float[] AIM_ERROR = {0.0F, 0.20F, 0.10F, 0.05F, 0.015F};
    /**
     * Fallback hull colours used when no tank image loads; loadImages picks one with index & 7, so
     * indexes above 7 wrap round.
     */
    private static final int[] HULL_COLORS = {0x3C6E28, 0x9A2A22, 0x2A4E9A, 0x9A8A22, 0x6A2A8A, 0x2A8A8A, 0xB05A1A, 0x5A5A5A};
    /**
     * Arc colour for the active shield, indexed by shieldOn minus W_SHIELD_NORMAL.
     */
    private static final int[] SHIELD_COLORS = {0x60A0FF, 0xFFFFFF, 0xFFE040, 0x60FF60, 0xFF60FF};
    private static final int TL = Graphics.TOP | Graphics.LEFT;

    /**
     * Shared by all tanks: loaded by the first loadImages call that finds them null, and cleared
     * again by release.
     */
    public static Image wreckImage;
    public static Image parachuteImage;

    public String name;
    public int iq;
    public int kind;
    public long money;
    public int prize;
    public int kills;
    public int suicides;
    public int damage;
    public int damageTaken;
    /**
     * Stays -1 until an order is assigned; it is saved and loaded with the standing.
     */
    public int killOrder = -1;
    public int hp;
    public int maxHp;

    /**
     * Parallel arrays; only the first weaponCount slots are in use. An amount of -1 means
     * unlimited and 0 means empty. Once all 35 slots are used, addWeapon and readBase drop new
     * items.
     */
    public int[] weaponIds = new int[35];
    public int[] weaponAmounts = new int[35];
    public int weaponCount;
    public int weaponIndex;
    public int menuCursor;
    /**
     * Cached slot of the fuel item, or -1; it is kept current only through refreshWeapons.
     */
    public int fuelIndex = -1;
    public boolean remoteControlled;
    public boolean strongerExplosives;

    /**
     * Id of the active shield item, or 0 when none; shieldValue is its remaining strength and is
     * filled to shieldMax on activation.
     */
    public int shieldOn;
    public int shieldValue;
    public int shieldMax;

    public int posX;
    public int posY;
    public float angle;
    public float power;
    public int shotPower;
    public Vector2 direction = new Vector2(1.0F, 0.0F);
    public int fallDistance;
    public boolean justHit;
    public boolean airHit;
    public boolean parachuteOpen;
    /**
     * Fractional driving distance not yet turned into whole-pixel steps.
     */
    private float driveRest;

    public Image hullImage;
    public Aim aimer;

    /**
     * A new tank starts with only the unlimited small weapon, 100 hp, and its aim at 45 degrees
     * with power 300.
     */
    public Unit(int iq, String name, int kind, long money) {
        this.iq = iq;
        this.name = (name == null) ? "" : name;
        this.kind = kind;
        this.money = money;
        initUnlocks();
        hp = maxHp = 100;
        shieldMax = 200;
        angle = 0.7853982F;
        power = 300.0F;
        updateAim();
    }

    public static String iqName(int iq) {
        return (iq >= 0 && iq < IQ_NAMES.length) ? IQ_NAMES[iq] : "";
    }

    // ---- inventory ----

    public int findWeapon(int id) {
        // Linear search over the used slots; returns the first slot holding id, or -1.
        for (int i = 0; i < weaponCount; i++) {
            if (weaponIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public void addWeapon(int id, int amount) {
        // Ids of 0 or less are ignored.
        if (id <= 0) {
            return;
        }
        int s = findWeapon(id);
        if (s >= 0) {
            // An unlimited stack stays unlimited, and a negative amount turns a limited stack
            // unlimited. Otherwise the amounts add up, e.g. 3 plus 2 gives 5.
            if (weaponAmounts[s] >= 0) {
                weaponAmounts[s] = (amount < 0) ? -1 : weaponAmounts[s] + amount;
            }
        } else if (weaponCount < weaponIds.length) {
            weaponIds[weaponCount] = id;
            weaponAmounts[weaponCount++] = amount;
        }
        refreshWeapons();
    }

    public void removeWeapon(int slot) {
        if (slot < 0 || slot >= weaponCount) {
            return;
        }
        // Shifts the later slots down by one so the used slots stay contiguous; the removed slot's
        // id and amount are overwritten.
        for (int i = slot; i < weaponCount - 1; i++) {
            weaponIds[i] = weaponIds[i + 1];
            weaponAmounts[i] = weaponAmounts[i + 1];
        }
        weaponCount--;
        refreshWeapons();
    }

    public void refreshWeapons() {
        // Recomputes the state that depends on which ids are present; any change to slot
        // membership must call this, or fuelIndex and the two flags go stale.
        fuelIndex = findWeapon(WeaponTable.W_FUEL);
        remoteControlled = findWeapon(29) >= 0;
        strongerExplosives = findWeapon(30) >= 0;
    }

    public void initUnlocks() {
        // Resets the inventory to one slot: the small weapon with an unlimited amount (-1).
        weaponCount = 1;
        weaponIds[0] = WeaponTable.W_SMALL;
        weaponAmounts[0] = -1;
        weaponIndex = 0;
        refreshWeapons();
    }

    /** Called by the item panel after a pick was applied: only the feedback. */
    public void useItem(int slot) {
        // Only shield items play sound 8; other items give no feedback here.
        if (slot >= 0 && slot < weaponCount && WeaponTable.isShield(weaponIds[slot])) {
            sound(8);
        }
    }

    /** Shield upkeep once a round; true when the shield went off. */
    public boolean drainShield(int drain) {
        // Example: a value of 200 drained by 50 leaves 150 and returns false. Drained by 250, it
        // clamps to 0, switches the shield off and returns true.
        shieldValue -= drain;
        if (shieldValue <= 0) {
            shieldValue = 0;
            shieldOn = 0;
            return true;
        }
        return false;
    }

    public void activateShield() {
        // Picks the non-empty shield slot with the highest durability; on equal durability the
        // earlier slot wins, because the comparison is strict.
        int best = -1;
        for (int i = 0; i < weaponCount; i++) {
            if (WeaponTable.isShield(weaponIds[i]) && weaponAmounts[i] != 0
                    && (best < 0 || WeaponTable.getDurability(weaponIds[i]) > WeaponTable.getDurability(weaponIds[best]))) {
                best = i;
            }
        }
        if (best < 0) {
            return;
        }
        shieldOn = weaponIds[best];
        // Activation refills strength to shieldMax whatever was left, and uses up one item unless
        // the stack is unlimited.
        shieldValue = shieldMax;
        if (weaponAmounts[best] > 0) {
            weaponAmounts[best]--;
        }
        // The column refresh runs only once terrain columns exist, so activating a shield before a
        // battle skips it.
        if (Battle.terrainColumns != null) {
            Battle.refreshColumns();
        }
        sound(8);
    }

    /** A computer tank pays for an airdrop of an item it ran out of. */
    public boolean canOrderDrop(int id) {
        // Human tanks (iq 0), id 1 and any item requiring tech 900 or 1000 are never ordered.
        if (iq == 0 || id == 1 || WeaponTable.requiresTech(id, 900) || WeaponTable.requiresTech(id, 1000)) {
            return false;
        }
        // Casting the price to long makes the whole product long, so it cannot overflow int.
        // Example: price 300, starting amount 5 and 10 units per purchase cost 300 × 5 / 10 = 150,
        // with integer division.
        long cost = (long) WeaponTable.getPrice(id) * WeaponTable.getStartingAmount(id, this) / WeaponTable.getUnitsPerPurchase(id);
        // Money is taken only when it covers the full cost.
        if (money < cost) {
            return false;
        }
        money -= cost;
        return true;
    }

    // ---- damage ----

    /** hp loss from a blast or a fall; attacker is a tank index or -1. Returns the loss. */
    public int applyDamage(int amount, int attacker) {
        // The loss is capped at the hp left, so a dead tank, or an amount of zero or less, changes
        // nothing and returns 0.
        int dealt = Math.min(amount, hp);
        if (dealt <= 0) {
            return 0;
        }
        hp -= dealt;
        damageTaken += dealt;
        justHit = true;
        int me = index();
        // The attacker is credited only when it is another tank with an index inside Battle.tanks.
        if (attacker >= 0 && attacker != me && Battle.tanks != null && attacker < Battle.tanks.length) {
            Battle.tanks[attacker].damage += dealt;
        }
        // The popup shows the running total damageTaken, not this hit: hits of 30 and then 20 show
        // -30 and then -50.
        if (me >= 0 && TankGame.playScreen != null) {
            TankGame.playScreen.addPopup(me, 0, (byte) 2, "-" + damageTaken, 2000);
        }
        return dealt;
    }

    public boolean takeFallDamage(int distance) {
        // Fall damage is half the distance, rounded down: a fall of 45 costs 22 hp, credited to
        // the tank whose turn it is. Returns true when the tank is dead afterwards, including when
        // it already was.
        applyDamage(Math.abs(distance) / 2, Battle.currentTankIndex);
        return hp <= 0;
    }

    public boolean hasParachute() {
        // An open parachute keeps working without spending another item.
        if (parachuteOpen) {
            return true;
        }
        // The parachute comes from the slot of item 21; a missing or empty slot means none.
        int s = findWeapon(21);
        if (s < 0 || weaponAmounts[s] == 0) {
            return false;
        }
        // One item is spent unless the stack is unlimited. When the human tank at index 0 uses its
        // last one, Profile.offerDrop is raised.
        if (weaponAmounts[s] > 0 && --weaponAmounts[s] == 0 && iq == 0
                && Battle.tanks != null && Battle.tanks.length > 0 && Battle.tanks[0] == this) {
            Profile.offerDrop = true;
        }
        parachuteOpen = true;
        return true;
    }

    // ---- field ----

    public void resetForBattle() {
        // Clears per-battle state but keeps the inventory, money and standing; the shield has to
        // be activated again.
        shieldOn = 0;
        shieldValue = 0;
        fallDistance = 0;
        justHit = false;
        damageTaken = 0;
        menuCursor = 0;
        parachuteOpen = false;
        driveRest = 0.0F;
        // Selects the small weapon's slot, or slot 0 when it is missing (Math.max raises
        // findWeapon's -1 to 0).
        weaponIndex = Math.max(0, findWeapon(WeaponTable.W_SMALL));
        refreshWeapons();
        angle = 0.7853982F;
        power = 300.0F;
        updateAim();
    }

    public void placeAt(int x) {
        posX = x;
        // Searching from the top row 580 lands the tank on the highest surface under its 20
        // columns.
        posY = restingAt(x, 580);
        fallDistance = 0;
        driveRest = 0.0F;
        // Tanks on the left half (x < 400) aim up-right at 45 degrees; the others aim up-left at
        // 135 degrees.
        angle = (x < 400) ? 0.7853982F : 2.3561945F;
        updateAim();
    }

    public void updateAim() {
        // The angle is kept in 0..π radians, so the barrel points at or above the horizontal;
        // power is kept in 10..999.
        if (angle < 0.0F) {
            angle = 0.0F;
        } else if (angle > 3.1415927F) {
            angle = 3.1415927F;
        }
        if (power < 10.0F) {
            power = 10.0F;
        } else if (power > 999.0F) {
            power = 999.0F;
        }
        // shotPower is power truncated, e.g. 512.8 gives 512.
        shotPower = (int) power;
        if (direction == null) {
            direction = new Vector2(1.0F, 0.0F);
        }
        direction.x = (float) Math.cos(angle);
        // Direction y is stored negated; fire subtracts it and paint adds it in screen space, so
        // in both places the barrel points upward.
        direction.y = -(float) Math.sin(angle);
    }

    public int fuelLeft() {
        int s = findWeapon(WeaponTable.W_FUEL);
        if (s < 0) {
            return 0;
        }
        // Unlimited fuel reports Integer.MAX_VALUE.
        return (weaponAmounts[s] < 0) ? Integer.MAX_VALUE : weaponAmounts[s];
    }

    /** Drives by dx * 0.1 pixels, one unit of fuel per pixel. */
    public void drive(float dx) {
        // Only whole pixels move the tank: dx 25 adds 2.5, which gives two steps and leaves 0.5
        // for the next call.
        driveRest += dx * 0.1F;
        while (driveRest >= 1.0F || driveRest <= -1.0F) {
            int step = (driveRest > 0.0F) ? 1 : -1;
            driveRest -= step;
            int s = findWeapon(WeaponTable.W_FUEL);
            int nx = posX + step;
            // Movement stops and the remainder is dropped when fuel is missing or empty, or when
            // the next x would leave 0..780.
            if (s < 0 || weaponAmounts[s] == 0 || nx < 0 || nx > 780) {
                driveRest = 0.0F;
                return;
            }
            // The new resting row is searched from the current row, so the tank follows the slope.
            int ny = restingAt(nx, posY);
            int lead = (step > 0) ? nx + 19 : nx;
            // A step is blocked by a climb or drop of more than 4 rows, by solid cells in rows
            // ny+15..ny+19 of the leading column (the right edge when driving right), or by a
            // living tank within 20 pixels on both axes.
            boolean blocked = Math.abs(ny - posY) > 4;
            for (int r = ny + 15; r < ny + 20 && !blocked; r++) {
                blocked = solid(lead, r);
            }
            for (int i = 0; Battle.tanks != null && i < Battle.tanks.length && !blocked; i++) {
                Unit t = Battle.tanks[i];
                blocked = t != this && t.hp > 0 && Math.abs(t.posX - nx) < 20 && Math.abs(t.posY - ny) < 20;
            }
            if (blocked) {
                driveRest = 0.0F;
                return;
            }
            posX = nx;
            posY = ny;
            // Unlimited fuel (-1) is not consumed. In a campaign, each paid pixel driven by tank 0
            // adds to Profile.distance.
            if (weaponAmounts[s] > 0) {
                weaponAmounts[s]--;
                if (Profile.isCampaign() && Battle.tanks != null && Battle.tanks.length > 0 && Battle.tanks[0] == this) {
                    Profile.distance++;
                }
            }
        }
    }

    public int currentHeight() {
        return posY;
    }

    /** Row the tank's bottom rests on when searched from row y. */
    public int restingHeight(int y) {
        // Side effect: when searched from the tank's own row, with the tank not dropping and
        // fallDistance at 0, the parachute closes.
        int r = restingAt(posX, y);
        if (y == posY && r >= posY && fallDistance == 0) {
            parachuteOpen = false;
        }
        return r;
    }

    private static int restingAt(int x, int y) {
        // Rows grow upward and y is clamped to 0..580. Starting where at least 10 of the 20
        // columns are solid, it climbs until fewer are; otherwise it descends while the row below
        // is entirely empty. Example: with rows 0..99 solid, a start at 50 and a start at 150 both
        // return 100.
        if (y < 0) {
            y = 0;
        } else if (y > 580) {
            y = 580;
        }
        if (support(x, y) >= 10) {
            while (y < 580 && support(x, y) >= 10) {
                y++;
            }
        } else {
            while (y > 0 && support(x, y - 1) == 0) {
                y--;
            }
        }
        return y;
    }

    private static int support(int x, int row) {
        // Counts the solid cells in one row across the tank's columns x..x+19.
        int n = 0;
        for (int c = 0; c < 20; c++) {
            if (solid(x + c, row)) {
                n++;
            }
        }
        return n;
    }

    private static boolean solid(int x, int y) {
        // Only terrain cell values 1 and 4 count as solid.
        int c = Battle.getTerrainCell(x, y);
        return c == 1 || c == 4;
    }

    private int index() {
        // Finds this tank in Battle.tanks by identity; returns -1 when it is not in the current
        // battle.
        for (int i = 0; Battle.tanks != null && i < Battle.tanks.length; i++) {
            if (Battle.tanks[i] == this) {
                return i;
            }
        }
        return -1;
    }

    // ---- firing ----

    public void fire() {
        // The AI plan is dropped before the checks, so a refused shot also ends it.
        aimer = null;
        // No shell is made for an invalid slot, an empty stack or a non-weapon item.
        if (weaponIndex < 0 || weaponIndex >= weaponCount || weaponAmounts[weaponIndex] == 0
                || !WeaponTable.isWeapon(weaponIds[weaponIndex])) {
            return;
        }
        if (weaponAmounts[weaponIndex] > 0) {
            weaponAmounts[weaponIndex]--;
        }
        updateAim();
        // The muzzle is 10 pixels along the barrel from the pivot at (posX + 10, posY + 13).
        int mx = posX + 10 + (int) (direction.x * 10.0F);
        int my = posY + 13 - (int) (direction.y * 10.0F);
        // The shell becomes Battle.activeShell, replacing any previous one.
        Battle.activeShell = new Shell(weaponIds[weaponIndex], angle, shotPower, mx, my, true, false);
    }

    /** Computer turn, every frame: true when aimed and ready to fire. */
    public boolean aiThink(float dt) {
        // The plan is computed once, in Aim's constructor, on the first call of a turn, and reused
        // until fire or stop clears aimer.
        if (aimer == null) {
            aimer = new Aim();
        }
        return aimer.step(dt);
    }

    /** The computer player's plan for one turn. */
    public class Aim {
        /**
         * The goal angle and power the turn moves toward; time counts the seconds since the plan
         * began.
         */
        private float toAngle;
        private float toPower;
        private float time;

        Aim() {
            // The level is iq clamped to 1..4, so a human tank (iq 0) run through here aims like
            // level 1.
            Unit[] tanks = Battle.tanks;
            int level = Math.max(1, Math.min(4, iq));
            // Levels 3 and 4 raise their best shield first when none is active.
            if (level >= 3 && shieldOn == 0) {
                activateShield();
            }
            int target = -1;
            int living = 0;
            for (int i = 0; i < tanks.length; i++) {
                if (tanks[i] != Unit.this && tanks[i].hp > 0) {
                    living++;
                }
            }
            // Level 1 targets a random living opponent: pick counts down over the living tanks,
            // and the tank at which it reaches zero is chosen.
            int pick = (level == 1) ? TankGame.randomInt(living) : 0;
            for (int i = 0; i < tanks.length; i++) {
                Unit t = tanks[i];
                if (t == Unit.this || t.hp <= 0) {
                    continue;
                }
                // Level 2 takes the opponent nearest along x; levels 3 and 4 take the one with the
                // lowest hp and break ties by nearness.
                if (level == 1) {
                    if (pick-- == 0) {
                        target = i;
                    }
                } else if (target < 0 || (level >= 3 && t.hp < tanks[target].hp)
                        || ((level == 2 || t.hp == tanks[target].hp)
                            && Math.abs(t.posX - posX) < Math.abs(tanks[target].posX - posX))) {
                    target = i;
                }
            }
            // The weapon is chosen even with no target; without a target, the current angle and
            // power become the goal.
            chooseWeapon(level, target < 0 ? null : tanks[target]);
            toAngle = angle;
            toPower = power;
            if (target < 0) {
                return;
            }
            Unit t = tanks[target];
            boolean left = t.posX < posX;
            // Only levels 3 and 4 account for wind and sweep 30..80 degrees in 5-degree steps (11
            // angles); lower levels try only 45 degrees. Angles are mirrored to 180 minus deg when
            // the target lies to the left.
            float wind = (level >= 3) ? Battle.windSpeed : 0.0F;
            float bestMiss = Float.MAX_VALUE;
            int from = (level >= 3) ? 30 : 45;
            int to = (level >= 3) ? 80 : 45;
            for (int deg = from; deg <= to && bestMiss > 0.0F; deg += 5) {
                float a = (float) Math.toRadians(left ? 180 - deg : deg);
                float lo = 10.0F;
                float hi = 999.0F;
                float p = hi;
                float miss = Float.MAX_VALUE;
                int mx = posX + 10 + (int) ((float) Math.cos(a) * 10.0F);
                int my = posY + 13 + (int) ((float) Math.sin(a) * 10.0F);
                // Twelve bisection steps on power within 10..999: a shell landing short of the
                // target's centre raises the lower bound, and one landing beyond it lowers the
                // upper bound. A simulated hit on the target itself (hit[2]) ends the whole search
                // with a miss of 0.
                for (int k = 0; k < 12; k++) {
                    p = (int) ((lo + hi) / 2);
                    int[] hit = Shell.simulate(a, (int) p, mx, my, wind);
                    float dx = hit[0] - (t.posX + 10);
                    if (hit[2] == target) {
                        miss = 0.0F;
                        break;
                    }
                    miss = Math.abs(dx);
                    // Negating dx for a target on the left makes "short" mean the same in both
                    // directions.
                    if ((left ? -dx : dx) < 0) {
                        lo = p;
                    } else {
                        hi = p;
                    }
                }
                // The angle kept is the one whose last tried power landed closest, and its power
                // is that last midpoint p.
                if (miss < bestMiss) {
                    bestMiss = miss;
                    toAngle = a;
                    toPower = p;
                }
            }
            // Power gets random error but angle does not. At level 2 with r = 0.5, a power of 500
            // becomes 500 × 1.05 = 525, then is clamped to 10..999.
            float r = (TankGame.randomInt(2001) - 1000) / 1000.0F;
            toPower = Math.max(10.0F, Math.min(999.0F, (int) (toPower * (1.0F + r * AIM_ERROR[level]))));
        }

        private void chooseWeapon(int level, Unit target) {
            // Level 1 keeps the small weapon if it is present; higher levels take the highest AI
            // priority among usable weapons whose priority is above 0.
            int best = findWeapon(WeaponTable.W_SMALL);
            if (level >= 2) {
                for (int i = 0; i < weaponCount; i++) {
                    int id = weaponIds[i];
                    if (!WeaponTable.isWeapon(id) || weaponAmounts[i] == 0 || WeaponTable.getAiPriority(id) <= 0) {
                        continue;
                    }
                    // Level 4 switches at once to EMP when it has one and the target's shield is
                    // on.
                    if (level == 4 && id == WeaponTable.W_EMP && target != null && target.shieldOn != 0) {
                        best = i;
                        break;
                    }
                    // If the small weapon is absent, the first qualifying weapon seeds the search;
                    // when nothing qualifies, weaponIndex is left as it was.
                    if (best < 0 || better(id, weaponIds[best])) {
                        best = i;
                    }
                }
            }
            if (best >= 0) {
                weaponIndex = best;
            }
        }

        private boolean better(int a, int b) {
            // Ties on priority go to the weapon dealing more damage for this tank; equal damage
            // keeps the earlier slot.
            int pa = WeaponTable.getAiPriority(a);
            int pb = WeaponTable.getAiPriority(b);
            return pa > pb || (pa == pb && WeaponTable.getDamage(a, Unit.this) > WeaponTable.getDamage(b, Unit.this));
        }

        public void stop() {
            // Clears aimer only while this plan is still the current one, so a stale plan cannot
            // remove a newer one.
            if (aimer == this) {
                aimer = null;
            }
        }

        boolean step(float dt) {
            // Angle moves at up to 1.5 rad/s and power at up to 400 per second. The plan is ready
            // only when both have reached the goal and at least 0.5 s has passed. Example: turning
            // from 0.79 to 1.2 rad takes about 0.28 s, so the 0.5 s minimum decides.
            time += dt;
            angle = approach(angle, toAngle, 1.5F * dt);
            power = approach(power, toPower, 400.0F * dt);
            updateAim();
            return angle == toAngle && power == toPower && time >= 0.5F;
        }

        private float approach(float v, float goal, float max) {
            // Snaps to the goal once it is within max, so the exact-equality test in step can
            // become true.
            if (v < goal - max) {
                return v + max;
            }
            if (v > goal + max) {
                return v - max;
            }
            return goal;
        }
    }

    // ---- drawing ----

    public void loadImages(int index, boolean resumed) {
        // Missing images are replaced by plain generated boxes.
        hullImage = TankGame.loadImage("b_tank" + index);
        if (hullImage == null) {
            hullImage = box(20, 20, HULL_COLORS[index & 7], 8);
        }
        // Wreck and parachute images are shared, and loaded only while still null.
        if (wreckImage == null) {
            wreckImage = TankGame.loadImage("b_wreck");
            if (wreckImage == null) {
                wreckImage = box(20, 20, 0x404040, 12);
            }
        }
        if (parachuteImage == null) {
            parachuteImage = TankGame.loadImage("b_parachute");
            if (parachuteImage == null) {
                parachuteImage = box(26, 16, 0xE8E8E8, 0);
            }
        }
        // On resume, maxHp and shieldMax are derived again from the tech items owned, because
        // writeBase stores neither: 180 hp with armour tech, and 300 shield with shield tech.
        if (resumed) {
            maxHp = (findWeapon(WeaponTable.W_TECH_ARMOR) >= 0) ? 180 : 100;
            shieldMax = (findWeapon(WeaponTable.W_TECH_SHIELDS) >= 0) ? 300 : 200;
            refreshWeapons();
        }
    }

    /**
     * Rows before fromRow stay fully transparent (zero pixels, with alpha processing on), and the
     * rest get the opaque colour. Example: fromRow 8 on a 20×20 hull fills the lower 12 rows.
     */
    private static Image box(int w, int h, int color, int fromRow) {
        int[] px = new int[w * h];
        for (int i = fromRow * w; i < px.length; i++) {
            px[i] = 0xFF000000 | color;
        }
        return Image.createRGBImage(px, w, h, true);
    }

    /**
     * Also clears the shared images, so the next loadImages call reloads them.
     */
    public void release() {
        hullImage = null;
        wreckImage = null;
        parachuteImage = null;
    }

    /** World space: (x, y) is drawn at (x, -y). */
    public void paint(Graphics g, boolean current) {
        // top is the screen y of the upper edge of the 20-pixel image.
        int top = -(posY + 20);
        // A dead tank draws only the wreck.
        if (hp <= 0) {
            if (wreckImage != null) {
                g.drawImage(wreckImage, posX, top, TL);
            }
            return;
        }
        int cx = posX + 10;
        g.setColor(0x202020);
        // The barrel is a 10-pixel line from the pivot; adding the negated direction.y on screen
        // points it upward.
        g.drawLine(cx, -(posY + 13), cx + (int) (direction.x * 10.0F), -(posY + 13) + (int) (direction.y * 10.0F));
        if (hullImage != null) {
            g.drawImage(hullImage, posX, top, TL);
        }
        // Only shield ids from W_SHIELD_NORMAL to W_SHIELD_TELEPORT draw an arc. The deflecting
        // shield draws a half circle (0 to 180 degrees), and the others draw a full ring.
        if (shieldOn >= WeaponTable.W_SHIELD_NORMAL && shieldOn <= WeaponTable.W_SHIELD_TELEPORT) {
            g.setColor(SHIELD_COLORS[shieldOn - WeaponTable.W_SHIELD_NORMAL]);
            g.drawArc(cx - 14, -(posY + 10) - 14, 28, 28, 0, (shieldOn == WeaponTable.W_SHIELD_DEFLECT) ? 180 : 360);
        }
        if (parachuteOpen && parachuteImage != null) {
            // The parachute sits above the hull, and top moves up with it so the marker is drawn
            // above both.
            top -= parachuteImage.getHeight();
            g.drawImage(parachuteImage, cx - parachuteImage.getWidth() / 2, top, TL);
        }
        if (!current) {
            return;
        }
        // The current tank gets a white marker above its top. While no shell flies, it also gets
        // the trail that Shell stores for its index.
        g.setColor(0xFFFFFF);
        g.fillTriangle(cx - 3, top - 9, cx + 4, top - 9, cx, top - 4);
        int i = index();
        int[] len = Shell.trailLengths;
        if (Battle.activeShell == null && i >= 0 && len != null && i < len.length
                && Shell.trailX != null && i < Shell.trailX.length && Shell.trailX[i] != null) {
            for (int k = 0; k < len[i] && k < Shell.trailX[i].length; k++) {
                g.fillRect(Shell.trailX[i][k], -Shell.trailY[i][k], 2, 2);
            }
        }
    }

    // ---- saving ----

    public void writeBase(ByteArrayOutputStream out, boolean full) {
        // Field order must match readBase exactly. A 4-byte value of 1 leads the record, and iq is
        // written as a single byte. With full set, the used weapon slots follow as id/amount
        // pairs.
        TankGame.writeLong(out, 1, 4);
        out.write(iq);
        TankGame.writeString(out, name);
        TankGame.writeLong(out, money, 8);
        TankGame.writeLong(out, prize, 4);
        TankGame.writeLong(out, kills, 4);
        TankGame.writeLong(out, suicides, 4);
        TankGame.writeLong(out, killOrder, 4);
        TankGame.writeLong(out, damage, 4);
        TankGame.writeLong(out, shieldOn, 4);
        TankGame.writeLong(out, kind, 4);
        if (full) {
            TankGame.writeLong(out, weaponCount, 4);
            for (int i = 0; i < weaponCount; i++) {
                TankGame.writeLong(out, weaponIds[i], 4);
                TankGame.writeLong(out, weaponAmounts[i], 4);
            }
        }
    }

    public void readBase(ByteArrayInputStream in, boolean full) {
        // Skips the leading 4-byte value.
        TankGame.readLong(in, 4);
        iq = in.read();
        name = TankGame.readString(in);
        if (name == null) {
            name = "";
        }
        money = TankGame.readLong(in, 8);
        prize = (int) TankGame.readLong(in, 4);
        kills = (int) TankGame.readLong(in, 4);
        suicides = (int) TankGame.readLong(in, 4);
        killOrder = (int) TankGame.readLong(in, 4);
        damage = (int) TankGame.readLong(in, 4);
        shieldOn = (int) TankGame.readLong(in, 4);
        kind = (int) TankGame.readLong(in, 4);
        if (full) {
            // Every pair is read, so the stream stays aligned, but only the first 35 are kept.
            int n = (int) TankGame.readLong(in, 4);
            weaponCount = 0;
            for (int i = 0; i < n; i++) {
                int id = (int) TankGame.readLong(in, 4);
                int amount = (int) TankGame.readLong(in, 4);
                if (weaponCount < weaponIds.length) {
                    weaponIds[weaponCount] = id;
                    weaponAmounts[weaponCount++] = amount;
                }
            }
            // weaponIndex is reset when it points beyond the loaded slots.
            if (weaponIndex >= weaponCount) {
                weaponIndex = 0;
            }
        }
        // Recomputes the cached fuel slot and flags, also when full is false.
        refreshWeapons();
    }

    /**
     * Stays silent when there is no game instance or no sound player.
     */
    private static void sound(int i) {
        if (TankGame.instance != null && TankGame.instance.soundPlayer != null) {
            TankGame.instance.soundPlayer.play(i);
        }
    }
}
