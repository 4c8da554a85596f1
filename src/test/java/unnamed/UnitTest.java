/*
 * Plays a manoeuvre battle against computer tanks through simulated keys, then checks tank rules
 * in a flat world built just for the check. The tests run in name order. The first two share one
 * live battle, which startBattle builds once and marks in inBattle. The last two use inFlatWorld
 * to swap Battle's static terrain, tanks, wind, shell and gravity for a flat world, and put them
 * back afterwards. Battle fields are changed only while holding TankGame.instance.storeLock, and
 * the polling loops wait in 50 ms steps up to a fixed cap.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pl.ctsms.wojna.TankGame;

/** The tanks in a manoeuvre battle against computer tanks, played through the keys, then the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitTest {
    /**
     * Set once the shared battle is running and never cleared, so every later test reuses that
     * battle instead of starting another.
     */
    private static boolean inBattle;

    /** Plays the battle (answering message boxes with their last option, firing in the human's turns) until done. */
    private static void play(String what, Game.Condition done, boolean humanFires) throws Exception {
        // The cap of 1800 steps of 50 ms gives about 90 seconds. Each open dialog is dismissed
        // with its last option, and FIRE is pressed only when humanFires is set and a human (iq 0)
        // tank is in the aiming phase.
        for (int i = 0; i < 1800 && !done.holds(); i++) {
            if (GameScreen.mode == 1 && TankGame.gameScreen.dialog != null) {
                Game.answer(TankGame.gameScreen.dialog.options.length - 1);
            } else if (humanFires && TankGame.screenId == 3 && Battle.battlePhase == 1
                    && Battle.tanks[Battle.currentTankIndex].iq == 0) {
                Game.press(Game.FIRE);
            }
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, done.holds());
    }

    /**
     * True only when the human's tank 0 is aiming with no dialog open, is not hanging on a
     * parachute, and the battle reports idle.
     */
    private static Game.Condition humanTurn() {
        return new Game.Condition() {
            public boolean holds() {
                return TankGame.screenId == 3 && Battle.battlePhase == 1 && Battle.currentTankIndex == 0
                        && GameScreen.mode != 1 && !Battle.tanks[0].parachuteOpen && Game.battleIdle();
            }
        };
    }

    /** Main menu, Manewry, shop, "Walcz!": a battle of the human against two genius computer tanks. */
    private static void startBattle() throws Exception {
        if (inBattle) {
            return;
        }
        Game.start();
        // One DOWN from the menu's start, then FIRE, opens the entry the javadoc calls Manewry;
        // SOFT_RIGHT then leads to the shop, screen 4.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Thread.sleep(300);
        Game.press(Game.SOFT_RIGHT);
        Game.waitScreen(4);
        // Every tank after the first gets iq 4, the highest level test d measures; 40 units of id
        // 20, which test c drives with as fuel, go to the human.
        for (int k = 1; k < Battle.tanks.length; k++) {
            Battle.tanks[k].iq = 4;
        }
        Battle.tanks[0].addWeapon(20, 40);
        Game.press(Game.SOFT_RIGHT);
        Game.answer(0);
        Game.waitScreen(3);
        Game.answer(0);
        // The hp of 1000 lets the human survive many computer hits; it is set under the same lock
        // the other tests hold while changing battle state.
        synchronized (TankGame.instance.storeLock) {
            Battle.tanks[0].hp = 1000;
        }
        inBattle = true;
    }

    @Test
    public void a_computerTankAimsFiresAndDamagesInTheTurnLoop() throws Exception {
        startBattle();
        play("a computer tank's hit", new Game.Condition() {
            public boolean holds() {
                return Battle.tanks[1].damage + Battle.tanks[2].damage > 0;
            }
        }, true);
        synchronized (TankGame.instance.storeLock) {
            // lost starts at 900 to make up for tank 0's hp having been raised to 1000, past its
            // maximum. The check is that the damage credited to all tanks never exceeds the hp
            // they lost. Every hp is then kept at 100 or more so the shared battle goes on.
            int dealt = 0;
            int lost = 900;
            for (int k = 0; k < 3; k++) {
                dealt += Battle.tanks[k].damage;
                lost += Battle.tanks[k].maxHp - Battle.tanks[k].hp;
                Battle.tanks[k].hp = Math.max(Battle.tanks[k].hp, 100);
            }
            assertTrue(lost >= dealt);
        }
    }

    @Test
    public void b_tanksFallWhenTheGroundGoesAndAParachuteSparesThem() throws Exception {
        startBattle();
        play("the human's turn", humanTurn(), false);
        final Unit plain = Battle.tanks[1];
        final Unit chute = Battle.tanks[2];
        int y1;
        int y2;
        int d0 = Battle.tanks[0].damage;
        int chutes;
        synchronized (TankGame.instance.storeLock) {
            // Both computer tanks are reset to 100 hp, no damage and no shield. Only chute gets a
            // parachute (id 21). Both stand on 20 columns flattened to height 150, at posY 151,
            // one above the ground as in the flat world of test c.
            plain.hp = chute.hp = 100;
            plain.damage = chute.damage = 0;
            plain.shieldOn = chute.shieldOn = 0;
            Battle.refreshColumns();
            if (plain.findWeapon(21) >= 0) {
                plain.removeWeapon(plain.findWeapon(21));
            }
            chute.addWeapon(21, 1);
            chutes = chute.weaponAmounts[chute.findWeapon(21)];
            for (int x = 0; x < 20; x++) { // both on ground 150 px high (the map's may be 20): room for a fall of 70 px
                Battle.terrainHeights[plain.posX + x] = Battle.terrainHeights[chute.posX + x] = 150;
                Battle.terrainColumns[plain.posX + x] = Battle.terrainColumns[chute.posX + x] = null;
            }
            plain.posY = chute.posY = 151;
            y1 = plain.posY;
            y2 = chute.posY;
            // A circle of radius 40 around posY − 30 = 121 reaches down to 81. Filling it with 0
            // leaves room for a fall of about 70 px, which the asserts below need to exceed 24.
            Battle.fillCircle(plain.posX + 10, plain.posY - 30, 40, (byte) 0);
            Battle.fillCircle(chute.posX + 10, chute.posY - 30, 40, (byte) 0);
            // The human's shot gets a fixed angle and power; FIRE then ends the turn, and the
            // falls are resolved before the next tank's turn.
            Battle.tanks[0].angle = 2.5F;
            Battle.tanks[0].power = 999.0F;
            Battle.tanks[0].updateAim();
        }
        Game.press(Game.FIRE);
        play("the next turn", new Game.Condition() {
            public boolean holds() {
                return Battle.currentTankIndex != 0 && Battle.battlePhase == 1;
            }
        }, false);
        // Both tanks fell more than 24 px. Only plain lost hp, more than 10 of it. Chute used
        // exactly one parachute for the whole fall. Tank 0, whose turn it was, is credited with
        // exactly plain's loss.
        assertTrue(y1 + "," + plain.posY + " " + y2 + "," + chute.posY + " hp " + plain.hp + "," + chute.hp,
                y1 - plain.posY > 24 && y2 - chute.posY > 24);
        assertTrue(y1 + "," + plain.posY + " hp " + plain.hp, plain.hp < 90);
        assertEquals(100, chute.hp);
        assertEquals(chutes - 1, chute.weaponAmounts[chute.findWeapon(21)]);
        assertEquals(100 - plain.hp, Battle.tanks[0].damage - d0);
    }

    /**
     * Joins the standing, money, fuel and each inventory pair into one string, so a save round
     * trip can be compared in one assert.
     */
    private static String describe(Unit u) {
        StringBuffer b = new StringBuffer(u.name + " iq" + u.iq + " $" + u.money + " dmg" + u.damage + " place" + u.killOrder
                + " kills" + u.kills + " fuel" + u.fuelLeft());
        for (int i = 0; i < u.weaponCount; i++) {
            b.append(' ').append(u.weaponIds[i]).append('x').append(u.weaponAmounts[i]);
        }
        return b.toString();
    }

    /** A flat world of height 100 with tanks at the given columns; the game's own world is put back afterwards. */
    private interface Scene {
        void run(Unit[] t);
    }

    /**
     * The swap happens under storeLock and is undone in finally, so a failing assert inside the
     * scene still returns the live battle's terrain, tanks, wind, shell and gravity. The world is
     * 800 columns of height 100. Tank 0 is built with 0 as the first constructor argument and the
     * others with 1.
     */
    private static void inFlatWorld(int[] xs, Scene scene) {
        synchronized (TankGame.instance.storeLock) {
            Unit[] tanks = Battle.tanks;
            int[] heights = Battle.terrainHeights;
            byte[][] columns = Battle.terrainColumns;
            int current = Battle.currentTankIndex;
            float wind = Battle.windSpeed;
            Shell shell = Battle.activeShell;
            float gravity = Battle.gravity;
            try {
                Battle.gravity = -49.05F;
                Battle.terrainHeights = new int[800];
                Battle.terrainColumns = new byte[800][];
                for (int x = 0; x < 800; x++) {
                    Battle.terrainHeights[x] = 100;
                }
                Battle.tanks = new Unit[xs.length];
                for (int k = 0; k < xs.length; k++) {
                    Battle.tanks[k] = new Unit(k == 0 ? 0 : 1, "T" + k, 0, 0);
                    Battle.tanks[k].placeAt(xs[k]);
                }
                Battle.currentTankIndex = 0;
                scene.run(Battle.tanks);
            } finally {
                Battle.tanks = tanks;
                Battle.terrainHeights = heights;
                Battle.terrainColumns = columns;
                Battle.currentTankIndex = current;
                Battle.windSpeed = wind;
                Battle.activeShell = shell;
                Battle.gravity = gravity;
            }
        }
    }

    @Test
    public void c_damageShieldsFuelFallsAndSaving() throws Exception {
        if (!inBattle) {
            Game.start();
        }
        inFlatWorld(new int[] {100, 300, 330}, new Scene() {
            public void run(Unit[] t) {
                assertEquals(101, t[0].posY);
                // damage: clamped to hp, credited to the attacker but not to oneself
                assertEquals(30, t[0].applyDamage(30, 1));
                assertEquals(70, t[0].applyDamage(500, 2));
                t[1].applyDamage(10, 1);
                assertEquals(0, t[0].hp);
                assertEquals(100, t[0].damageTaken);
                assertEquals(30, t[1].damage);
                assertEquals(70, t[2].damage);
                // shields: the strongest one in stock, full energy, one used; upkeep switches it off once
                t[1].addWeapon(WeaponTable.W_SHIELD_NORMAL, 2);
                t[1].addWeapon(WeaponTable.W_SHIELD_FULL, 1);
                // With both kinds in stock the full shield is chosen, at full energy, and its
                // stock drops from 1 to 0. Seven drains of 25 return false before the eighth
                // switches it off.
                t[1].activateShield();
                assertEquals(WeaponTable.W_SHIELD_FULL, t[1].shieldOn);
                assertEquals(t[1].shieldMax, t[1].shieldValue);
                assertEquals(0, t[1].weaponAmounts[t[1].findWeapon(WeaponTable.W_SHIELD_FULL)]);
                int rounds = 0;
                while (!t[1].drainShield(25)) {
                    rounds++;
                }
                assertEquals(7, rounds);
                assertEquals(0, t[1].shieldOn);
                // fuel: one unit a pixel, stops when empty, blocked by a steep wall and by another tank
                t[1].addWeapon(20, 30);
                // Each unit of fuel moves one pixel: 30 units take t[1] from 300 to 270, and then
                // an empty tank does not move. Of the 100 added next, 20 take it left to 250,
                // where the 20 px step at 240–249 stops it. Another 60 take it right to 310,
                // blocked by t[2] at 330. That leaves 20, the fuel the restored copy must show.
                t[1].drive(-1000.0F);
                assertEquals(270, t[1].posX);
                assertEquals(0, t[1].fuelLeft());
                t[1].drive(-1000.0F);
                assertEquals(270, t[1].posX);
                t[1].addWeapon(20, 100);
                for (int x = 240; x < 250; x++) {
                    Battle.terrainHeights[x] = 120;
                }
                t[1].drive(-1000.0F);
                assertEquals(101, t[1].posY);
                assertEquals(250, t[1].posX);
                t[1].drive(1000.0F);
                assertEquals(310, t[1].posX);
                // falls: half the height in damage, or one parachute for the whole fall and no damage
                t[1].hp = 100;
                assertFalse(t[1].hasParachute());
                assertFalse(t[1].takeFallDamage(60));
                assertEquals(70, t[1].hp);
                assertTrue(t[1].takeFallDamage(150));
                t[2].addWeapon(21, 2);
                assertTrue(t[2].hasParachute());
                assertTrue(t[2].hasParachute());
                assertEquals(1, t[2].weaponAmounts[t[2].findWeapon(21)]);
                // saving: a tank comes back with its standing, inventory and fuel; the armour sets maxHp again
                t[1].killOrder = 2;
                t[1].addWeapon(25, 1);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                t[1].writeBase(out, true);
                Unit back = new Unit(0, "", 0, 0);
                back.readBase(new ByteArrayInputStream(out.toByteArray()), true);
                back.loadImages(1, true);
                assertEquals(describe(t[1]), describe(back));
                assertEquals(20, back.fuelLeft());
                assertEquals(180, back.maxHp);
            }
        });
    }

    @Test
    public void d_computerAimImprovesWithIq() throws Exception {
        if (!inBattle) {
            Game.start();
        }
        // Index 0 is never used. For each iq from 1 to 4, 80 shots are fired into a wind of 6 with
        // the aimer reset each time. A shot counts as a hit when Shell.simulate's third value is
        // 1. Hits must rise with iq, and iq 4 must land more than 60 of its 80.
        final int[] hits = new int[5];
        inFlatWorld(new int[] {100, 520}, new Scene() {
            public void run(Unit[] t) {
                Battle.windSpeed = 6.0F;
                for (int iq = 1; iq <= 4; iq++) {
                    for (int n = 0; n < 80; n++) {
                        t[0].iq = iq;
                        t[0].aimer = null;
                        assertTrue(t[0].aiThink(100.0F));
                        t[0].fire();
                        Shell s = Battle.activeShell;
                        if (Shell.simulate(t[0].angle, t[0].shotPower, s.startX, s.startY, Battle.windSpeed)[2] == 1) {
                            hits[iq]++;
                        }
                    }
                }
            }
        });
        assertTrue(java.util.Arrays.toString(hits), hits[1] < hits[3] && hits[2] < hits[4] && hits[3] < hits[4] && hits[4] > 60);
    }
}
