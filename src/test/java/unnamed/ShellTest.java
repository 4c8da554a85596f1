/*
 * Tests shells against a live manoeuvre battle, reached through Game's menu helpers. Some helpers
 * read and write the terrain with Battle.getTerrainCell and fillCircle, build scenes, and pick
 * targets and free ground. Others step Shell chains by hand under TankGame.instance.storeLock, as
 * fly does, and count the live shells. Tests change Battle's statics, such as windSpeed and
 * gravity, along with tank fields. They then assert landing points, hit points, shield state,
 * profile counters and save/load round trips. All tests share the one running battle, so each sets
 * the wind it needs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pl.ctsms.wojna.TankGame;

/** Tests run by name: the key shot first, the teleport (which moves tanks) last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest {
    /** A manoeuvre battle from the main menu, waited until the human tank may fire. */
    private static void humanTurn() throws Exception {
        // Screen 3 is the battle. A battle left by an earlier test is reused instead of starting a
        // new manoeuvre.
        if (TankGame.screenId != 3) {
            Game.start();
            Thread.sleep(1000);
            Game.manoeuvreBattle();
        }
        // Up to 1200 polls of 100 ms, about two minutes, for the human tank's turn.
        for (int i = 0; i < 1200; i++) {
            if (GameScreen.mode == 1 && TankGame.gameScreen.dialog != null) {
                // Each open message box is answered with option 1 when pendingAction is 7, and
                // with option 0 otherwise.
                Game.answer(CampaignScreen.pendingAction == 7 ? 1 : 0);
            }
            if (Battle.battlePhase == 1 && Battle.currentTankIndex == 0 && TankGame.gameScreen.dialog == null) {
                return;
            }
            Thread.sleep(100);
        }
        fail("no turn of the human tank");
    }

    /**
     * Scans down from row 599 to the first cell valued 1 or 4, the values counted as ground here
     * and in ground(). The result is the highest ground row at column x, or 0 when the column is
     * empty. Since y grows upward, a shell placed at top(x) + h sits h px above the surface.
     */
    private static int top(int x) {
        int y = 599;
        while (y > 0 && Battle.getTerrainCell(x, y) != 1 && Battle.getTerrainCell(x, y) != 4) {
            y--;
        }
        return y;
    }

    /**
     * Counts the ground cells (1 or 4) in a (2r+1)-wide square. For r = 12 that is 25 × 25 = 625
     * cells, and 0 means open air.
     */
    private static int ground(int x0, int y0, int r) {
        int n = 0;
        for (int x = x0 - r; x <= x0 + r; x++) {
            for (int y = y0 - r; y <= y0 + r; y++) {
                byte c = Battle.getTerrainCell(x, y);
                n += c == 1 || c == 4 ? 1 : 0;
            }
        }
        return n;
    }

    /** Steps a chain as Battle's phase 2 does, under the game's lock; returns the head's last point. */
    private static int[] fly(Shell s, float seconds) {
        // Holds x, y and state of the last shell stepped, and stays {0, 0, 0} when seconds is 0 or
        // s is null.
        int[] at = {0, 0, 0};
        synchronized (TankGame.instance.storeLock) {
            // Uses fixed 0.02 s steps, so 60 seconds is about 3000 steps.
            for (float t = 0; s != null && t < seconds; t += 0.02F) {
                s.update(0.02F);
                at[0] = s.x;
                at[1] = s.y;
                at[2] = s.state;
                // States 5 and 6 end a shell. The loop goes on with whatever advance() returns and
                // stops once that is null.
                if (s.state == 5 || s.state == 6) {
                    s = s.advance();
                }
            }
        }
        return at;
    }

    /** Builds (1) or clears (0) a floor at y 466..470 from x - 160 to x + 21 with a wall 100 px high on x + 19 .. x + 21. */
    private static void scene(int x, byte v) {
        // Columns past x + 18, the three columns x + 19 .. x + 21, run from row 466 up to 570
        // instead of 470, which forms the wall. fillCircle with radius 0 sets each cell on its
        // own.
        for (int c = x - 160; c <= x + 21; c++) {
            for (int y = 466; y <= (c > x + 18 ? 570 : 470); y++) {
                Battle.fillCircle(c, y, 0, v);
            }
        }
    }

    private static int count(Shell s) {
        int n = 0;
        for (; s != null; s = s.next) {
            // Shells in state 5 or 6 are not counted, so the result is the live shells along the
            // next links.
            n += s.state == 5 || s.state == 6 ? 0 : 1;
        }
        return n;
    }

    /** A shell dropped onto (x, y) from h pixels above, owned by the human tank. */
    private static Shell drop(int w, int x, int y, int h) {
        // An angle of −π/2 points straight down, at speed 10, from h px above y.
        return new Shell(w, -1.5707964F, 10, x, y + h, false, false);
    }

    /** Puts tank t back to full health, unshielded. */
    private static Unit fresh(Unit u) {
        // Resets hit points, damage and both shield fields so each case starts alike. The unit is
        // returned so calls can chain, as at the EMP checks.
        u.hp = u.maxHp;
        u.damageTaken = 0;
        u.shieldOn = 0;
        u.shieldValue = 0;
        return u;
    }

    /** A living enemy with open sky above it, back to full health and unshielded. */
    private static Unit target() {
        // Starts at 1 to skip the human tank at index 0. The probe covers x posX − 2 .. posX + 22
        // and y posY + 33 .. posY + 57 above the tank, and it must hold no ground.
        for (int t = 1; t < Battle.tanks.length; t++) {
            Unit u = Battle.tanks[t];
            if (u.hp > 0 && ground(u.posX + 10, u.posY + 45, 12) == 0) {
                return fresh(u);
            }
        }
        throw new AssertionError("no enemy under open sky");
    }

    /** A free spot on the ground at least 80 px from every tank. */
    private static int freeX() {
        // Tries every 10 px from 40 to 750, takes posX + 10 as each tank's centre, and returns the
        // first x at least 80 px from all centres.
        for (int x = 40; x < 760; x += 10) {
            boolean near = false;
            for (int t = 0; t < Battle.tanks.length; t++) {
                near |= Math.abs(Battle.tanks[t].posX + 10 - x) < 80;
            }
            if (!near) {
                return x;
            }
        }
        throw new AssertionError("no free ground");
    }

    @Test
    public void aShotFiredWithTheFireKeyFliesAndHitsATank() throws Exception {
        humanTurn();
        Battle.windSpeed = 0;
        Unit me = Battle.tanks[0];
        Unit enemy = target();
        int best = 0, deg = 0, power = 0; // the middle of the widest run of hitting powers: frame-sized slices move the impact a pixel
        for (int d = 20; d <= 160; d += 5) {
            me.angle = (float) Math.toRadians(d);
            me.updateAim();
            // For each angle from 20° to 160° in 5° steps, tries powers from 50 in steps of 3. The
            // run counts consecutive powers whose simulated impact index at[2] is the enemy. On a
            // new best the power stored is the middle of the run: a run of 5 ending at p = 80
            // covers 68..80 and stores 80 − 6 = 74.
            for (int p = 50, run = 0; p < 999; p += 3) {
                // Shots start at the muzzle, 10 px along direction from (posX + 10, posY + 13),
                // with x added and y subtracted as written.
                int[] at = Shell.simulate(me.angle, p, me.posX + 10 + (int) (me.direction.x * 10), me.posY + 13 - (int) (me.direction.y * 10), 0);
                run = at[2] >= 0 && Battle.tanks[at[2]] == enemy ? run + 1 : 0;
                if (run > best) {
                    best = run;
                    deg = d;
                    power = p - 3 * (run - 1) / 2;
                }
            }
        }
        // At least three neighbouring powers must hit, so the chosen middle has a hitting power on
        // each side.
        assertTrue("an aim that hits the enemy", best >= 3);
        me.angle = (float) Math.toRadians(deg);
        me.power = power;
        me.updateAim();
        // FIRE is pressed only once battleIdle (Battle.pendingAction == 0) holds on the human's
        // turn.
        Game.waitUntil("the battle taking keys", new Game.Condition() {
            public boolean holds() {
                return Game.battleIdle() && Battle.battlePhase == 1 && Battle.currentTankIndex == 0;
            }
        });
        Game.press(Game.FIRE);
        // First waits for the phase to leave 1 as the shot goes off. Then it waits until no shell
        // is active and the phase is not 2.
        Game.waitUntil("the shot", new Game.Condition() {
            public boolean holds() {
                return Battle.battlePhase != 1;
            }
        });
        Game.waitUntil("the end of the flight", new Game.Condition() {
            public boolean holds() {
                return Battle.activeShell == null && Battle.battlePhase != 2;
            }
        });
        // From 100 hit points, a result of 60 or less means at least 40 damage.
        assertTrue("a direct hit: 40 or more", enemy.hp <= 60);
    }

    @Test
    public void flightFollowsGravityAndWind() throws Exception {
        humanTurn();
        int x = freeX();
        int[] land = new int[3];
        // Winds of −10, 0 and 10 for k = 0..2. A tracer fired straight up from y 590 at speed 300,
        // and at[0] is where it ends.
        for (int k = 0; k < 3; k++) {
            Battle.windSpeed = 10 * k - 10;
            land[k] = fly(new Shell(WeaponTable.W_TRACER, 1.5707964F, 300, x, 590, false, false), 60)[0];
        }
        // With no wind it lands within 1 px of x. A wind of ±10 moves the landing more than 20 px
        // to that side.
        assertEquals(x, land[1], 1);
        assertTrue("wind to the left", land[0] < x - 20);
        assertTrue("wind to the right", land[2] > x + 20);
        Battle.windSpeed = 10;
        // Doubling gravity shortens the flight, so under the same wind of 10 the drift is smaller.
        // Wind and gravity are then set back, since these statics carry into later tests.
        Battle.gravity = -98.1F;
        int heavy = fly(new Shell(WeaponTable.W_TRACER, 1.5707964F, 300, x, 590, false, false), 60)[0];
        Battle.windSpeed = 0;
        Battle.gravity = -49.05F;
        assertTrue("stronger gravity, shorter drift", heavy > x && heavy < land[2]);
    }

    @Test
    public void blastDamageKillsAndCounts() throws Exception {
        humanTurn();
        synchronized (TankGame.instance.storeLock) { // the battle stands still: no tank falls meanwhile
            Battle.windSpeed = 0;
            Unit me = Battle.tanks[0];
            Unit u = target();
            // A small shell dropped 30 px onto the tank body hits directly and leaves 60 of 100.
            fly(drop(WeaponTable.W_SMALL, u.posX + 10, u.posY + 20, 30), 10);
            assertEquals("a direct hit does the full damage", 60, u.hp);
            me.strongerExplosives = true;
            fresh(u);
            fly(drop(WeaponTable.W_SMALL, u.posX + 10, u.posY + 20, 30), 10);
            // With the shooter's strongerExplosives on, the 40 damage grows by 25% to 50, leaving
            // 50.
            assertEquals("stronger explosives: +25%", 50, u.hp);
            me.strongerExplosives = false;
            fresh(u);
            // The side point is 32 px right of posX, or 13 px left of it when posX is 700 or more.
            int side = u.posX < 700 ? u.posX + 32 : u.posX - 13;
            // Clears a radius-12 pocket of air, then sets a radius-6 patch of ground below the
            // side point for the shell dropped 10 px above posY to strike.
            Battle.fillCircle(side, u.posY + 12, 12, (byte) 0); // open air beside the tank, whatever the slope
            Battle.fillCircle(side, u.posY - 6, 6, (byte) 1);
            fly(drop(WeaponTable.W_SMALL, side, u.posY, 10), 10);
            // 35% of 40 is 14, so 100 − 14 = 86.
            assertEquals("13 px from the tank: 35% of the damage", 86, u.hp);
            fresh(u);
            int mode = CampaignScreen.gameMode;
            // gameMode is switched to 1 for this shot and put back inside the inner block.
            CampaignScreen.gameMode = 1;
            long kills = Profile.getWeaponKills(WeaponTable.W_BIG);
            long hits = Profile.getWeaponHits(WeaponTable.W_BIG);
            // Cleared first so the assertion below shows that the kill set it. It is cleared
            // again, with hit points restored, leaving the tank alive.
            Battle.resolveDeaths = false;
            Shell s = drop(WeaponTable.W_BIG, u.posX + 10, u.posY + 20, 30);
            // Java monitors are reentrant, so taking storeLock again inside the outer block is
            // allowed.
            synchronized (TankGame.instance.storeLock) {
                while (u.hp > 0 && s.state < 5) {
                    s.update(0.02F);
                }
                assertEquals(0, u.hp);
                assertTrue(Battle.resolveDeaths);
                Battle.resolveDeaths = false;
                u.hp = u.maxHp;
                CampaignScreen.gameMode = mode;
            }
            // One shot that kills adds one to both the weapon's kills and its hits.
            assertEquals(kills + 1, Profile.getWeaponKills(WeaponTable.W_BIG));
            assertEquals("a kill in one shot", hits + 1, Profile.getWeaponHits(WeaponTable.W_BIG));
        }
    }

    @Test
    public void shieldsAndEmpAgainstShells() throws Exception {
        humanTurn();
        Battle.windSpeed = 0;
        Unit u = target();
        int cx = u.posX + 10;
        for (int shield = 15; shield <= 19; shield++) {
            fresh(u);
            u.shieldOn = shield;
            u.shieldValue = 200;
            Shell s = drop(WeaponTable.W_SMALL, cx, u.posY + 20, 50);
            // Shield 19 is flown for 0 s, so fly returns {0, 0, 0}, and the default case steps it
            // by hand. The other shields get 1.5 s.
            int[] at = fly(s, shield == 19 ? 0 : 1.5F);
            switch (shield) {
            case 15:
                assertTrue("normal: the blast at the bubble is weakened " + u.hp + " " + u.shieldValue + " " + s.state + " " + s.x + "," + s.y + " tank " + u.posX + "," + u.posY, u.hp > 60 && u.hp < 100);
                assertTrue(u.shieldValue < 150);
                break;
            case 16:
                assertEquals("full: annihilated", 6, s.state);
                // The full shield loses exactly getShieldDrain(16) from its 200.
                assertEquals(200 - WeaponTable.getShieldDrain(16), u.shieldValue);
                break;
            case 17:
                // After 1.5 s the reflected shell is in state 3 and above posY + 24.
                assertTrue("reflecting: sent back up", s.state == 3 && at[1] > u.posY + 24);
                break;
            case 18:
                assertTrue("deflecting: pushed aside", Math.abs(s.x - cx) > 14);
                break;
            default: // followed up to the bubble only: from a random point the shell may fall on anything
                synchronized (TankGame.instance.storeLock) {
                    while (s.state == 1) {
                        s.update(0.02F);
                    }
                }
                // The shell's start is reset to the bubble point (startX == cx, startY no higher
                // than posY + 24). It has moved from there and is at least 20 px above the ground
                // at its x.
                assertTrue("teleporting: sent from the bubble to the open air elsewhere", s.state == 3 && s.startX == cx
                        && s.startY <= u.posY + 24 && (s.x != cx || s.y != s.startY) && s.y >= top(s.x) + 20);
            }
            // Only shields 15 and 18 may let damage through; the other shields must leave 100 hit
            // points.
            if (shield != 15 && shield != 18) {
                assertEquals("shield " + shield, 100, u.hp);
            }
        }
        fresh(u).shieldOn = WeaponTable.W_SHIELD_FULL;
        u.shieldValue = 200;
        fly(drop(WeaponTable.W_TESLABOMB, cx, u.posY + 20, 50), 10);
        assertTrue("no shield stops the Tesla bomb", u.hp < 100);
        fresh(u).shieldOn = WeaponTable.W_SHIELD_FULL;
        u.shieldValue = 200;
        fly(drop(WeaponTable.W_EMP, cx, u.posY + 20, 50), 10);
        assertEquals("EMP takes the shield down", 0, u.shieldOn);
        assertEquals(100, u.hp);
    }

    @Test
    public void terrainWeaponsChangeTheGroundOnly() throws Exception {
        humanTurn();
        Battle.windSpeed = 0;
        int x = freeX();
        // Ground is counted in a 61 × 61 square around the surface point before and after each
        // terrain shell.
        int y0 = top(x);
        int before = ground(x, y0, 30);
        fly(drop(WeaponTable.W_DIRT, x, y0, 20), 10);
        assertTrue("dirt adds ground at " + x + "," + y0 + ", " + before + " cells before", ground(x, y0, 30) > before);
        before = ground(x, y0, 30);
        // The antimatter is dropped on the surface as the dirt left it, so it bites into the added
        // ground.
        fly(drop(WeaponTable.W_BIG_ATOMIC, x, top(x), 20), 10);
        assertTrue("antimatter removes ground", ground(x, y0, 30) < before);
        // The wall is tried 40 px toward x 400, away from the dirt and antimatter spot.
        x += x < 400 ? 40 : -40;
        int y = top(x);
        fly(drop(WeaponTable.W_SAND_WALL, x, y, 20), 10);
        // The surface top must rise by 100 px, within 2.
        assertEquals("a wall 100 px high", y + 100, top(x), 2);
        Unit u = target();
        int px = u.posX;
        int py = u.posY;
        fly(drop(WeaponTable.W_BIG_ATOMIC, u.posX + 10, u.posY + 20, 20), 10);
        assertEquals("antimatter does not hurt tanks", 100, u.hp);
        u.shieldOn = WeaponTable.W_SHIELD_FULL;
        u.shieldValue = 200;
        Shell s = drop(WeaponTable.W_TELEPORT, u.posX + 10, u.posY + 20, 20);
        fly(s, 10);
        assertTrue("teleport passes the shield and moves the tank with its land", (u.posX != px || u.posY != py) && u.hp == 100);
        // Rearranged, the tank's centre posX + 10 ends within 1 px of the shell's last x.
        assertEquals(s.startX, u.posX + 10 - (s.x - s.startX), 1);
    }

    @Test
    public void shellsSplitBounceAndRoll() throws Exception {
        humanTurn();
        Battle.windSpeed = 0;
        int x = freeX();
        // With the true flag the split shell builds its 5 live shells at once, before any step.
        assertEquals("a salvo of 5", 5, count(new Shell(WeaponTable.W_SPLIT_5, 1.5707964F, 300, x, 590, true, false)));
        int[] ids = {WeaponTable.W_MIRV, WeaponTable.W_CRAZYIVAN, WeaponTable.W_RAINMIRV};
        // Live shells expected after each carrier splits: 5, 6 and 10.
        int[] parts = {5, 6, 10};
        for (int k = 0; k < ids.length; k++) {
            // Each carrier is fired straight up from 5 px above the ground and stepped up to 500
            // times while in state 1. It must end in state 6, and advance() gives the chain that
            // is counted.
            Shell s = new Shell(ids[k], 1.5707964F, 200, x, top(x) + 5, false, false);
            synchronized (TankGame.instance.storeLock) {
                for (int i = 0; i < 500 && s.state == 1; i++) {
                    s.update(0.02F);
                }
            }
            assertEquals("carrier " + ids[k] + " splits", 6, s.state);
            assertEquals(parts[k], count(s.advance()));
        }
        Shell s = drop(WeaponTable.W_MINIBOMBS, x, top(x), 20);
        synchronized (TankGame.instance.storeLock) {
            while (s.state == 1) {
                s.update(0.02F);
            }
        }
        // After the minibomb's impact, its next link leads to 5 live fragments.
        assertEquals("5 fragments after the impact", 5, count(s.next));
        synchronized (TankGame.instance.storeLock) { // a scene of its own in the open sky: a floor, a wall at x + 19 .. x + 21
            // At x = 400 the floor spans columns 240..421, and the wall covers columns 419..421 up
            // to row 570. The jumper is fired at angle 0 from (400, 560) and flown for up to 30 s.
            // The scene is cleared again before the lock is released.
            scene(400, (byte) 1);
            s = new Shell(WeaponTable.W_JUMPER, 0.0F, 100, 400, 560, false, false);
            fly(s, 30);
            scene(400, (byte) 0);
        }
        assertTrue("the jumper bounces back off a wall, not through it " + s.x, s.state >= 5 && s.x < 400 + 19);
    }

    @Test
    public void aSavedBattleKeepsTheShellsInFlight() throws Exception {
        humanTurn();
        Battle.windSpeed = 0;
        int x = freeX();
        Battle b = TankGame.playScreen;
        synchronized (TankGame.instance.storeLock) {
            // The split chain is advanced 0.3 s. activeShell is set only for save and is read back
            // from load, and it is nulled after each.
            Shell s = new Shell(WeaponTable.W_SPLIT_5, 1.2F, 300, x, 590, true, false);
            s.update(0.3F);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            Battle.activeShell = s;
            b.save(bos);
            Battle.activeShell = null;
            b.load(new java.io.ByteArrayInputStream(bos.toByteArray()));
            Shell l = Battle.activeShell;
            Battle.activeShell = null;
            assertEquals(5, count(l));
            // Both chains are advanced 0.4 s and compared shell by shell on x, y and state. l has
            // been checked to hold 5 live shells before the walk.
            s.update(0.4F);
            l.update(0.4F);
            for (; s != null; s = s.next, l = l.next) {
                assertTrue("the same flight after loading " + s.x + "," + s.y + "," + s.state + " vs " + l.x + "," + l.y + "," + l.state, s.x == l.x && s.y == l.y && s.state == l.state);
            }
        }
    }
}
