/*
 * Runs one reusable pop-up menu panel that serves as shield picker, weapon inventory, battle and
 * series rankings, rank-quest board, manoeuvre and training setup, IQ assignment and airdrop shop,
 * switching between them by a mode number. open() calls configure(), which fills rows with the
 * indices a mode lists (weapon slots, tank indices, task indices, weapon-table positions or
 * setting rows), places the list viewport and sets cursor and scroll. handleKey() moves the
 * cursor, nudges setup values, or commits a choice, which often reconfigures the panel into
 * another mode or closes it through resetState(). paintContent() draws the current mode and first
 * corrects scrollY so the cursor row stays visible. The menu edits shared static state in Battle,
 * Profile, CampaignScreen and WarMapScreen, several of those edits are made while holding
 * TankGame.instance.storeLock, and writeState()/readState() persist the panel's own fields in one
 * fixed order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.wojna.TankGame;

/**
 * One instance is kept and reused for every menu: each open() overwrites rows, geometry, cursor
 * and scroll. The width, height and active flag used here come from Dialog.
 */
public final class WarMenuScreen extends Dialog {
    /** Quest completion marker. */
    private Image doneIcon = null;
    /** Quest incomplete marker. */
    private Image todoIcon = null;
    /**
     * Arrow drawn between the current and next rank badges on the quest board.
     */
    private Image arrowIcon = null;
    /**
     * Highlight drawn over the cursor row in every list mode except the quest board, which uses
     * questSelIcon instead.
     */
    private Image selectIcon = null;
    /** Selection marker for quest rows. */
    private Image questSelIcon = null;
    /**
     * Line drawn 32 pixels below the top of each 35-pixel row, and also used as a header divider
     * in modes 8, 9 and 10. release() clears it.
     */
    private Image separatorIcon;
    /** Separator drawn below the quest header. */
    private Image headerIcon = null;
    /** Unit whose inventory is shown. */
    private Unit squad;
    /** Index of the unit the menu was opened for. */
    private int index;
    /** Visible menu rows. */
    private int[] rows = null;
    /**
     * Viewport rectangle for the list, set per mode by configure(). Rows are drawn relative to
     * listY and clipped to this rectangle. configure() always sets the width to 240 and the height
     * to 175.
     */
    private int listX = 0;
    private int listY = 0;
    private int listWidth = 0;
    private int listHeight = 0;
    /**
     * Pixel step between rows, used in drawing and in the scroll arithmetic. It is 35 everywhere
     * except the quest board, which uses 11.
     */
    private int rowHeight = 35;
    /**
     * Position within rows, not the value stored there. In the inventory, the value at
     * rows[cursor] is the unit's weapon slot.
     */
    public int cursor;
    /**
     * Pixel offset of the first visible row. paintContent() recomputes it on every frame from
     * cursor, so setting it to 0 only resets where the view starts.
     */
    private int scrollY;
    /** 0 shield picker, 1 weapon inventory, 2/3 result rankings, 4..7 mission board, 8/9 maneuver and training setup, 10 IQ assignment, 11 airdrop shop. */
    private int mode;
    /** Airdrop menu selection kept between openings. */
    private static int lastCursor;
    /**
     * Same font as listFont, and not the same as Fonts.titleFont, which draws screen headings. Row
     * labels in modes 0, 1 and 11 use this field.
     */
    private static Fonts titleFont = Fonts.labelFont;
    /**
     * Used for the row text of both ranking modes (2 and 3).
     */
    private static Fonts listFont = Fonts.labelFont;

    /**
     * Loads the menu images once per instance. The first two load calls do not store their results
     * in a field.
     */
    public WarMenuScreen(int w, int h) {
        super(w, h, Fonts.bodyFont);
        TankGame.loadImage("LMB_ARROW_U");
        TankGame.loadImage("LMB_ARROW_D");
        this.arrowIcon = TankGame.loadImage("LMB_ARROW2");
        this.doneIcon = TankGame.loadImage("LMB_QDONE");
        this.todoIcon = TankGame.loadImage("LMB_QTODO");
        this.selectIcon = TankGame.loadImage("LMB_SEL");
        this.questSelIcon = TankGame.loadImage("LMB_QSEL");
        this.separatorIcon = TankGame.loadImage("LMB_SEP");
        // The quest-board divider reuses the separator image, so clearing either field in
        // release() leaves the other still set.
        this.headerIcon = this.separatorIcon;
        this.scrollY = 0;
        this.cursor = 0;
    }

    /** Returns the current menu mode. */
    public final int getMode() {
        return this.mode;
    }

    /** Returns the highlighted row. */
    public final int getCursor() {
        return this.cursor;
    }

    /** Checks whether the item needs a weapon tech slot that is not unlocked. */
    private static boolean isBlocked(int resource) {
        // Returns true as soon as any of the six slots is both required by the item and not set to
        // exactly 1 in Profile.weaponUnlocks. If no slot is required, the result is false.
        for (int slot = 0; slot < 6; ++slot) {
            if (WeaponTable.requiresTech(resource, slot) && Profile.weaponUnlocks[slot] != 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets up the mode and rebuilds rows. value is stored as index in every mode; modes 0, 1 and
     * 11 treat it as a position in Battle.tanks, so those modes need Battle.tanks filled first.
     * Modes 8 and 9 also overwrite Battle and CampaignScreen settings, and mode 2 credits rewards,
     * so reconfiguring has side effects beyond the panel.
     */
    private void configure(int requestedMode, int value) {
        this.index = value;
        this.mode = requestedMode;
        switch (requestedMode) {
            case 0: {
                // Uses two passes: the first counts usable shields so rows can be sized exactly,
                // and the second stores their slot numbers. For example, slots {gun, shield with
                // 2, shield with 0} give rows = {1}, because a shield with no stock is left out.
                this.squad = Battle.tanks[value];
                int enabledShields = 0;
                for (int slot = 0; slot < this.squad.weaponCount; ++slot) {
                    if (WeaponTable.isShield(this.squad.weaponIds[slot]) && this.squad.weaponAmounts[slot] > 0) {
                        ++enabledShields;
                    }
                }
                this.rows = new int[enabledShields];
                int row = 0;
                for (int slot = 0; slot < this.squad.weaponCount; ++slot) {
                    if (WeaponTable.isShield(this.squad.weaponIds[slot]) && this.squad.weaponAmounts[slot] > 0) {
                        this.rows[row++] = slot;
                    }
                }
                this.listX = 4;
                this.listY = 24;
                this.listWidth = 240;
                this.listHeight = 175;
                this.rowHeight = 35;
                // Resumes at the row the unit last confirmed. The value is taken as it stands,
                // with no check against the new row count.
                this.cursor = this.squad.menuCursor;
                this.scrollY = 0;
                break;
            }
            case 1: {
                this.squad = Battle.tanks[value];
                // Lists every slot in slot order (rows[i] == i), plus one extra trailing airdrop
                // row except when gameMode is 3. The confirm path in mode 1 relies on rows[i] == i
                // when it calls useItem(cursor).
                this.rows = new int[this.squad.weaponCount + (CampaignScreen.gameMode != 3 ? 1 : 0)];
                for (int i = 0; i < this.squad.weaponCount; ++i) {
                    this.rows[i] = i;
                }
                // -9999 marks the airdrop entry
                if (CampaignScreen.gameMode != 3) {
                    this.rows[this.squad.weaponCount] = -9999;
                }
                this.listX = 4;
                this.listY = 24;
                this.listWidth = 240;
                this.listHeight = 175;
                this.rowHeight = 35;
                this.cursor = this.squad.menuCursor;
                this.scrollY = 0;
                break;
            }
            case 2: {
                this.squad = null;
                // Orders tanks by killOrder 1..n, and tanks sharing a killOrder keep their index
                // order. With killOrders {2,1,2}, rows becomes {1,0,2}. A killOrder outside 1..n
                // is never matched, so that tank gets no row.
                this.rows = new int[Battle.tanks.length];
                int rank = 0;
                for (int i = 1; i <= Battle.tanks.length; ++i) {
                    for (int k = 0; k < Battle.tanks.length; ++k) {
                        if (Battle.tanks[k].killOrder == i) {
                            this.rows[rank++] = (byte) k;
                        }
                    }
                }
                // Credits every tank's prize and money from its killOrder at the moment the panel
                // opens. Opening mode 2 again for the same battle adds the reward again.
                for (int k = 0; k < Battle.tanks.length; ++k) {
                    Battle.tanks[k].prize += CampaignScreen.seriesPoints(Battle.tanks[k].killOrder);
                    Battle.tanks[k].money += CampaignScreen.rewardAmount(Battle.tanks[k].killOrder);
                }
                this.listX = 36;
                this.listY = 47;
                this.listWidth = 240;
                this.listHeight = 175;
                this.rowHeight = 35;
                this.cursor = 0;
                this.scrollY = 0;
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7: {
                // Lists every task in index order. The descending loop leaves the cursor on the
                // lowest-numbered unfinished task: taskDone {true,false,true,false} sets the
                // cursor to 3 and then to 1, ending at 1. If every task is done, the cursor stays
                // at 0.
                this.rows = new int[Profile.taskDone.length];
                this.cursor = 0;
                for (int i = this.rows.length - 1; i >= 0; --i) {
                    this.rows[i] = i;
                    if (!Profile.taskDone[i]) {
                        this.cursor = i;
                    }
                }
                this.listX = 28;
                this.listY = 79;
                this.listWidth = 240;
                this.listHeight = 175;
                // Quest rows are single text lines, so the 175-pixel viewport shows about 15 of
                // them.
                this.rowHeight = 11;
                this.scrollY = 0;
                break;
            }
            case 8: {
                // Three setting rows: battles, difficulty level and tank count. The key handlers
                // work on the cursor row number, so row order here must match the cases in
                // handleKey and paintContent.
                this.rows = new int[3];
                for (int i = 0; i < this.rows.length; ++i) {
                    this.rows[i] = i;
                }
                this.listX = 24;
                this.listY = 48;
                this.listWidth = 240;
                this.listHeight = 175;
                this.rowHeight = 35;
                this.cursor = 0;
                this.scrollY = 0;
                // Starts a manoeuvre setup. It sets gameMode 2 and battleNumber -1, then loads the
                // last chosen tank count, battle count and level from Profile so that the player
                // edits the previous choices.
                Battle.battleNumber =  -1;
                CampaignScreen.gameMode = 2;
                Battle.tankCount = Profile.speedCapacity;
                Battle.battleCount = Profile.armorCapacity;
                Battle.playerCount = 1;
                // Manoeuvre money is not a setting row. It is derived from
                // CampaignScreen.rankBonus(), and the confirm path passes rankBonus() again.
                Battle.money = CampaignScreen.rankBonus();
                Battle.level = Profile.radarCapacity;
                break;
            }
            case 9: {
                // Five setting rows: battles, money, tanks, players and wind. Row numbers 3 and 4
                // are reachable only in this mode.
                this.rows = new int[5];
                for (int i = 0; i < this.rows.length; ++i) {
                    this.rows[i] = i;
                }
                this.listX = 24;
                this.listY = 48;
                this.listWidth = 240;
                this.listHeight = 175;
                this.rowHeight = 35;
                this.cursor = 0;
                this.scrollY = 0;
                // Starts a training setup in gameMode 3. The saved Profile choices fill the Battle
                // fields that the ± keys edit, and confirming writes them back to Profile.
                Battle.battleNumber =  -1;
                CampaignScreen.gameMode = 3;
                Battle.tankCount = Profile.shotCapacity;
                Battle.battleCount = Profile.ammoCapacity;
                Battle.playerCount = Profile.squadSize;
                Battle.money = Profile.priceLimit;
                Battle.wind = Profile.bonusBudget;
                break;
            }
            case 10: {
                // One row per tank, with rows[i] == i. The IQ keys index Battle.tanks by cursor
                // directly.
                this.rows = new int[Battle.tanks.length];
                for (int i = 0; i < this.rows.length; ++i) {
                    this.rows[i] = i;
                }
                this.listX = 24;
                this.listY = 48;
                this.listWidth = 240;
                this.listHeight = 175;
                this.rowHeight = 35;
                this.cursor = 0;
                this.scrollY = 0;
                break;
            }
            case 11: {
                this.squad = Battle.tanks[value];
                // Runs the shop filter twice, first to size rows and then to fill it. An entry is
                // listed only if its id is neither 1 nor 20, it lacks the 900 requirement, the
                // player's rank reaches its required rank, isBlocked() passes, and, for items
                // carrying the 1000 requirement, this unit already holds a slot for it. The two
                // conditions must stay identical, or the fill pass overruns or under-fills rows.
                int available = 0;
                for (int i = 0; i < WeaponTable.weaponIds.length; ++i) {
                    if (WeaponTable.weaponIds[i] != 1 && WeaponTable.weaponIds[i] != 20 &&
                            (!WeaponTable.requiresTech(WeaponTable.weaponIds[i], 900) &&
                            Profile.rank >= WeaponTable.getRequiredRank(WeaponTable.weaponIds[i])) &&
                            !WarMenuScreen.isBlocked(WeaponTable.weaponIds[i]) &&
                            (!WeaponTable.requiresTech(WeaponTable.weaponIds[i], 1000) ||
                            this.squad.findWeapon(WeaponTable.weaponIds[i]) >= 0)) {
                        ++available;
                    }
                }
                this.rows = new int[available];
                int row = 0;
                for (int i = 0; i < WeaponTable.weaponIds.length; ++i) {
                    if (WeaponTable.weaponIds[i] != 1 && WeaponTable.weaponIds[i] != 20 &&
                            (!WeaponTable.requiresTech(WeaponTable.weaponIds[i], 900) &&
                            Profile.rank >= WeaponTable.getRequiredRank(WeaponTable.weaponIds[i])) &&
                            !WarMenuScreen.isBlocked(WeaponTable.weaponIds[i]) &&
                            (!WeaponTable.requiresTech(WeaponTable.weaponIds[i], 1000) ||
                            this.squad.findWeapon(WeaponTable.weaponIds[i]) >= 0)) {
                        // Stores the position in WeaponTable.weaponIds, not the weapon id itself.
                        // Both drawing and purchase look the id up again through that position.
                        this.rows[row++] = i;
                    }
                }
                this.listX = 4;
                this.listY = 24;
                this.listWidth = 240;
                this.listHeight = 175;
                this.rowHeight = 35;
                // Restores the static shop cursor only when it still fits the new list. For
                // example, if 7 was remembered but only 5 items pass the filter, the cursor falls
                // back to 0.
                if (lastCursor >= 0 && lastCursor < this.rows.length) {
                    this.cursor = lastCursor;
                } else {
                    this.cursor = 0;
                }
                this.scrollY = 0;
                break;
            }
        }
    }

    /** Activates the panel and switches it to the given mode. */
    public final  synchronized void open(int menuMode, int value) {
        // Marks the panel active before configuring it. Because open, handleKey, paintContent and
        // release all synchronize on this panel, a paint cannot run while configure() is
        // rebuilding rows.
        this.active = true;
        this.configure(menuMode, value);
    }

    /** Clears the dialog flag and closes the message box. */
    private static void resetState() {
        // Clears the campaign's dialog flag and asks the game screen to close its dialog. Every
        // exit path from this menu goes through here.
        CampaignScreen.hasDialog = false;
        TankGame.gameScreen.closeDialog();
    }

    /**
     * Dispatches supply, map, result, shield, IQ, and quest menu keys.
     */
    public final   synchronized boolean handleKey(int code) {
        // Resumes the game screen's key hold before any branch runs, including the branches that
        // close the panel.
        TankGame.gameScreen.resumeKeyHold();
        keys:
        switch (code) {
            // Wraps past the end: with 3 rows, the cursor goes 2 → 0. With an empty row list the
            // forward step leaves the cursor at 0, while the backward step below leaves it at -1.
            case -2: {
                ++this.cursor;
                if (this.cursor >= this.rows.length) {
                    this.cursor = 0;
                }
                break;
            }
            case -1: {
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = this.rows.length - 1;
                }
                break;
            }
            case -4: {
                switch (this.mode) {
                    case 9:
                    case 8: {
                        switch (this.cursor) {
                            case 0: {
                                // Battle count rises to at most 12.
                                if (Battle.battleCount < 12) {
                                    ++Battle.battleCount;
                                }
                                break;
                            }
                            case 1: {
                                // Row 1 is money in training, raised in steps of 1000 while below
                                // 25000 (24000 → 25000, then no change). In manoeuvres, row 1 is
                                // the difficulty level, capped at 8.
                                if (this.mode == 9) {
                                    if (Battle.money < 25000) {
                                        Battle.money += 1000;
                                    }
                                } else if (Battle.level < 8) {
                                    ++Battle.level;
                                }
                                break;
                            }
                            case 2: {
                                // Tank count is capped at 8.
                                if (Battle.tankCount < 8) {
                                    ++Battle.tankCount;
                                }
                                break;
                            }
                            case 3: {
                                // Player count is capped at 8. Raising it also lifts the tank
                                // count to match, so there are never more players than tanks: 4
                                // tanks and 4 players, plus one step, gives 5 and 5.
                                if (Battle.playerCount < 8) {
                                    ++Battle.playerCount;
                                }
                                if (Battle.playerCount > Battle.tankCount) {
                                    Battle.tankCount = Battle.playerCount;
                                }
                                break;
                            }
                            case 4: {
                                // Wind level is capped at 4 and is shown through
                                // CampaignScreen.intensityLabel.
                                if (Battle.wind < 4) {
                                    ++Battle.wind;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 10: {
                        // IQ is edited while holding storeLock because the tank array is shared
                        // with saving code. An IQ of 0 is never changed by these keys, and other
                        // values move within 1..4.
                        synchronized (TankGame.instance.storeLock) {
                            if (Battle.tanks[this.cursor].iq != 0 && Battle.tanks[this.cursor].iq < 4) {
                                ++Battle.tanks[this.cursor].iq;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case -3: {
                switch (this.mode) {
                    case 9:
                    case 8: {
                        switch (this.cursor) {
                            case 0: {
                                if (Battle.battleCount > 1) {
                                    --Battle.battleCount;
                                }
                                break;
                            }
                            case 1: {
                                if (this.mode == 9) {
                                    // Money is lowered by 1000 while positive, mirroring the raise
                                    // above.
                                    if (Battle.money > 0) {
                                        Battle.money -= 1000;
                                    }
                                } else if (Battle.level > 0) {
                                    --Battle.level;
                                }
                                break;
                            }
                            case 2: {
                                // Tank count stays at least 2. Lowering it pulls the player count
                                // down with it, keeping players ≤ tanks: 3 tanks and 3 players,
                                // minus one step, gives 2 and 2.
                                if (Battle.tankCount > 2) {
                                    --Battle.tankCount;
                                }
                                if (Battle.playerCount > Battle.tankCount) {
                                    Battle.playerCount = Battle.tankCount;
                                }
                                break;
                            }
                            case 3: {
                                if (Battle.playerCount > 1) {
                                    --Battle.playerCount;
                                }
                                break;
                            }
                            case 4: {
                                if (Battle.wind > 0) {
                                    --Battle.wind;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 10: {
                        synchronized (TankGame.instance.storeLock) {
                            // Lowering stops at 1, so an IQ that is not 0 never reaches 0 through
                            // this key.
                            if (Battle.tanks[this.cursor].iq != 0 && Battle.tanks[this.cursor].iq > 1) {
                                --Battle.tanks[this.cursor].iq;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case -7: {
                switch (this.mode) {
                    case 0:
                    case 1: {
                        // In the shield picker, confirming without using a shield still hands the
                        // turn to the next tank. After the last tank, the index wraps to 0 and
                        // battlePhase becomes 1.
                        if (this.mode == 0 && ++Battle.currentTankIndex == Battle.tanks.length) {
                            Battle.currentTankIndex = 0;
                            Battle.battlePhase = 1;
                        }
                        // Remembers the row so the next opening for this unit starts there.
                        this.squad.menuCursor = this.cursor;
                        WarMenuScreen.resetState();
                        break;
                    }
                    case 2: {
                        synchronized (TankGame.instance.storeLock) {
                            // Counts this battle. While battles remain in the series, the panel
                            // closes and screen 4 starts the next one. Once battleNumber passes
                            // battleCount, the series ranking is computed and the panel turns into
                            // mode 3.
                            if (++Battle.battleNumber > Battle.battleCount) {
                                // Rebuilds rows as tank indices so the sort works on the full tank
                                // list, not on the per-battle order from configure(2).
                                for (int i = 0; i < Battle.tanks.length; ++i) {
                                    this.rows[i] = i;
                                }
                                // Exchange sort of tank indices by accumulated prize, highest
                                // first, done in place in rows.
                                for (int i = 0; i < Battle.tanks.length - 1; ++i) {
                                    for (int j = i + 1; j < Battle.tanks.length; ++j) {
                                        if (Battle.tanks[this.rows[i]].prize < Battle.tanks[this.rows[j]].prize) {
                                            final int idx = this.rows[j];
                                            this.rows[j] = this.rows[i];
                                            this.rows[i] = idx;
                                        }
                                    }
                                }
                                // Assigns standard competition ranks: tied prizes share a rank,
                                // and the next distinct prize gets its position. Prizes 50, 30,
                                // 30, 10 give ranks 1, 2, 2, 4, because set advances on every row,
                                // ties included.
                                int set = 2;
                                Battle.tanks[this.rows[0]].killOrder = 1;
                                for (int i = 1; i < Battle.tanks.length; ++i) {
                                    if (Battle.tanks[this.rows[i]].prize == Battle.tanks[this.rows[i - 1]].prize) {
                                        Battle.tanks[this.rows[i]].killOrder = Battle.tanks[this.rows[i - 1]].killOrder;
                                    } else {
                                        Battle.tanks[this.rows[i]].killOrder = set;
                                    }
                                    ++set;
                                }
                                this.cursor = 0;
                                this.mode = 3;
                                // Shows the end-of-region summary hint only once. It sets bit 0x40
                                // in hintFlags (adding 64 is safe because the bit is known to be
                                // clear) and saves so the flag persists.
                                if ((TankGame.instance.hintFlags & 0x40) == 0x0) {
                                    TankGame.instance.hintFlags += 64;
                                    TankGame.instance.saveGame();
                                    TankGame.gameScreen.createDialog(" Okno podsumowujące po zakończeniu walk w regionie pokaże Ci Twoją skuteczność. Aby przejąć dany region musisz " + "Po zakończeniu walk w danym regionie pojawia się okno podsumowania, które pokazuje jak skuteczny byłeś, " + "ilu wrogów zabiłeś. " + "Aby przejąć region musi być lepszy od przeciwników. ");
                                }
                            } else {
                                WarMenuScreen.resetState();
                                TankGame.playScreen.stopBattle();
                                TankGame.instance.requestScreen(4);
                            }
                            break;
                        }
                    }
                    case 3: {
                        // Campaign statistics are updated under storeLock. The last counter grows
                        // only when tank 0 heads the sorted ranking (rows[0] == 0) and the
                        // runner-up's rank is above 1, meaning tank 0 won outright rather than
                        // tying.
                        if (Profile.isCampaign()) {
                            synchronized (TankGame.instance.storeLock) {
                                if (CampaignScreen.survivedAll) {
                                    ++Profile.specialWeaponUses;
                                }
                                if (CampaignScreen.undamagedAll && Battle.battleCount >= 3) {
                                    ++Profile.maxCombo;
                                }
                                if (this.rows[0] == 0 && Battle.tanks[this.rows[1]].killOrder > 1) {
                                    ++Profile.totalBattles;
                                }
                            }
                        }
                        // Starts from result 2. In gameMode 1, regions 0 and 1 turn it into 1 when
                        // tank 0's damage is positive, and every other region does so when tank 0
                        // is ranked first.
                        WarMapScreen.battleResult = 2;
                        if (CampaignScreen.gameMode == 1 && WarMapScreen.battleResult != 3) {
                            switch (WarMapScreen.currentRegion) {
                                default: {
                                    if (Battle.tanks[0].killOrder == 1) {
                                        WarMapScreen.battleResult = 1;
                                        break;
                                    }
                                    break;
                                }
                                case 0:
                                case 1: {
                                    if (Battle.tanks[0].damage > 0) {
                                        WarMapScreen.battleResult = 1;
                                        break;
                                    }
                                    break;
                                }
                            }
                        }
                        // The battle is stopped and the panel closed before choosing the next
                        // screen. Each game mode then follows its own route: campaign saves slot 1
                        // and shows screen 5, manoeuvres show a transfer question, and the others
                        // go to screen 2.
                        TankGame.playScreen.stopBattle();
                        WarMenuScreen.resetState();
                        if (CampaignScreen.gameMode == 1) {
                            TankGame.instance.saveSlotState(1, 5);
                            TankGame.instance.requestScreen(5);
                            break;
                        }
                        if (CampaignScreen.gameMode == 2) {
                            // The manoeuvre bonus is twice tank 0's prize, truncated to int: a
                            // prize of 37 adds 74 to the account. pendingAction 6 tells the yes/no
                            // dialog that it is asking whether to transfer this sum to the
                            // campaign.
                            Profile.totalPlayTime += (int) (2.0f * Battle.tanks[0].prize);
                            CampaignScreen.pendingAction = 6;
                            TankGame.gameScreen.createDialogWithOptions("Zgromadziłeś " + Profile.totalPlayTime + "zł z premii manewrowych. Pieniądze te będą się " + "gromadziły na tym specjalnym koncie i czekały na transfer do " + "trybu kampanii. \n\n" + "Chcesz teraz dokonać trasferu do trybu kampanii?", GameScreen.YES_NO);
                            break;
                        }
                        // Training saves its slot before returning to screen 2.
                        if (CampaignScreen.gameMode == 3) {
                            TankGame.instance.saveSlotState(3, 2);
                        }
                        TankGame.instance.requestScreen(2);
                        break;
                    }
                    case 4:
                    case 5:
                    case 6:
                    case 7: {
                        // With no task list there is nothing to describe, so the key is ignored.
                        if (Profile.taskDone == null || Profile.taskDone.length <= 0) {
                            return false;
                        }
                        TankGame.gameScreen.closeDialog();
                        // A finished task only gets an OK box with its description. An unfinished
                        // one gets a yes/no box under pendingAction 15 that asks whether to skip
                        // it.
                        if (Profile.taskDone[this.cursor]) {
                            TankGame.gameScreen.createDialogWithOptions(Profile.taskText(Profile.rank, this.cursor) + "\n\nZadanie zaliczone!", GameScreen.OK_OPTIONS);
                            break;
                        }
                        CampaignScreen.pendingAction = 15;
                        TankGame.gameScreen.createDialogWithOptions(Profile.taskText(Profile.rank, this.cursor) + "\n\nCzy chcesz ominać to zadanie?", GameScreen.YES_NO);
                        break;
                    }
                    case 8: {
                        synchronized (TankGame.instance.storeLock) {
                            // Starts manoeuvres with the edited tank count and level and the
                            // rank-derived money, then stores the choices in Profile so
                            // configure(8) offers them next time.
                            CampaignScreen.startManoeuvres(Battle.tankCount, Battle.level, CampaignScreen.rankBonus());
                            Profile.radarCapacity = Battle.level;
                            Profile.speedCapacity = Battle.tankCount;
                            Profile.armorCapacity = Battle.battleCount;
                            // Sets startIndex to 0 and battleNumber to 1 in one expression.
                            // Opening the setup had set battleNumber to -1.
                            Battle.battleNumber = (Battle.startIndex = 0) + 1;
                            TankGame.instance.saveSlotState(2, TankGame.screenId);
                        }
                        WarMenuScreen.resetState();
                        TankGame.instance.requestScreen(4);
                        break;
                    }
                    case 9: {
                        synchronized (TankGame.instance.storeLock) {
                            // startTraining runs before configure(10, 0) so that the IQ rows are
                            // built from Battle.tanks as left by that call. The panel stays open
                            // in IQ mode instead of closing.
                            CampaignScreen.startTraining(Battle.tankCount, Battle.playerCount, Battle.money);
                            this.configure(10, 0);
                            Profile.priceLimit = Battle.money;
                            Profile.bonusBudget = Battle.wind;
                            Profile.squadSize = Battle.playerCount;
                            Profile.ammoCapacity = Battle.battleCount;
                            Profile.shotCapacity = Battle.tankCount;
                            Battle.battleNumber = (Battle.startIndex = 0) + 1;
                            TankGame.instance.saveSlotState(3, TankGame.screenId);
                            break;
                        }
                    }
                    case 10: {
                        synchronized (TankGame.instance.storeLock) {
                            // Packs the nonzero IQ values into Profile.slotLevels in tank order.
                            // Tanks with IQ {0,2,0,3} store 2 at index 0 and 3 at index 1.
                            int iqIndex = 0;
                            for (int tank = 0; tank < Battle.tanks.length; ++tank) {
                                if (Battle.tanks[tank].iq != 0) {
                                    Profile.slotLevels[iqIndex++] = Battle.tanks[tank].iq;
                                }
                            }
                            Battle.startIndex = 0;
                            TankGame.instance.saveSlotState(3, TankGame.screenId);
                        }
                        WarMenuScreen.resetState();
                        TankGame.instance.requestScreen(4);
                        break;
                    }
                    case 11: {
                        // Leaving the shop returns to the inventory of the same unit, using the
                        // index kept from the shop's opening.
                        this.configure(1, this.index);
                        break;
                    }
                }
                break;
            }
            // Back-out: modes 4 to 6 run their own action first, then every mode that leaves the
            // inner switch with a plain break is closed by the resetState() after it.
            case -6: {
                switch (this.mode) {
                    case 4: {
                        // From the quest board opened on the war map, backing out reopens the map
                        // menu (mode 2) and then closes this panel.
                        WarMapScreen.openMenu(2);
                        break;
                    }
                    case 5: {
                        break;
                    }
                    // Mode 6 falls through into mode 7 on purpose, so it activates battle menu 4
                    // and then closes.
                    case 6: {
                        Battle.activateMenu(4);
                    }
                    case 7: {
                        WarMenuScreen.resetState();
                        break keys;
                    }
                    case 8: {
                        // Leaving a setup without starting saves the setup slot with screen 2.
                        WarMenuScreen.resetState();
                        TankGame.instance.saveSlotState(2, 2); break keys;
                    }
                    case 9: {
                        WarMenuScreen.resetState();
                        TankGame.instance.saveSlotState(3, 2);
                        break keys;
                    }
                    case 10: {
                        synchronized (TankGame.instance.storeLock) {
                            // Backing out of IQ assignment returns to the training setup.
                            // configure(9, 0) reloads the Battle values from Profile, which hold
                            // the choices stored when training was confirmed. The IQ values
                            // already chosen are kept in slotLevels.
                            this.configure(9, 0);
                            int iqIndex = 0;
                            for (int tank = 0; tank < Battle.tanks.length; ++tank) {
                                if (Battle.tanks[tank].iq != 0) {
                                    Profile.slotLevels[iqIndex++] = Battle.tanks[tank].iq;
                                }
                            }
                        }
                        TankGame.instance.saveSlotState(3, 2);
                        break keys;
                    }
                    // The pickers, the rankings and the shop ignore this key.
                    default: {
                        break keys;
                    }
                }
                WarMenuScreen.resetState();
                break;
            }
            case -5: {
                switch (this.mode) {
                    // The shield picker has no special row, so it goes straight on to the item-use
                    // code below the switch.
                    case 0: {
                        break;
                    }
                    case 1: {
                        // The airdrop row holds -9999 rather than a slot number, so it opens the
                        // shop for this unit before the item-use code could index weaponIds with
                        // it.
                        if (this.rows[this.cursor] == -9999) {
                            this.configure(11, this.index);
                            break keys;
                        }
                        break;
                    }
                    case 10: {
                        // Only tanks with IQ 0 can be renamed. The text box is tagged with
                        // pendingAction 22 and starts from the current name.
                        if (Battle.tanks[this.cursor].iq == 0) {
                            CampaignScreen.pendingAction = 22;
                            TankGame.gameScreen.showTextInput("Podaj ksywkę", Battle.tanks[this.cursor].name);
                        }
                        break keys;
                    }
                    case 11: {
                        // Remembers the shop row in the static lastCursor, closes the panel,
                        // points the supply drop at this unit and the chosen weapon id, and starts
                        // payment under pendingAction 14.
                        final int r = this.rows[this.cursor];
                        WarMenuScreen.lastCursor = this.cursor;
                        WarMenuScreen.resetState();
                        TankGame.playScreen.setSupplyTarget(this.index, WeaponTable.weaponIds[r]);
                        CampaignScreen.pendingAction = 14;
                        CampaignScreen.sendPayment(GameScreen.YES_NO);
                        break keys;
                    }
                    case 4:
                    case 5:
                    case 6:
                    case 7: {
                        if (Profile.taskDone == null || Profile.taskDone.length <= 0) {
                            return false;
                        }
                        TankGame.gameScreen.closeDialog();
                        if (Profile.taskDone[this.cursor]) {
                            TankGame.gameScreen.createDialogWithOptions(Profile.taskText(Profile.rank, this.cursor) + "\n\nZadanie zaliczone!", GameScreen.OK_OPTIONS);
                            break keys;
                        }
                        CampaignScreen.pendingAction = 15;
                        TankGame.gameScreen.createDialogWithOptions(Profile.taskText(Profile.rank, this.cursor) + "\n\nCzy chcesz ominać to zadanie?", GameScreen.YES_NO);
                        break keys;
                    }
                    default: {
                        break keys;
                    }
                }
                // pos is the unit's weapon slot shown on the cursor row. Only modes 0 and 1 reach
                // this point.
                final int pos = this.rows[this.cursor];
                // Set once the shield branch has already closed the panel, so the final close is
                // skipped.
                boolean isNeedToKeepMenu = false;
                this.squad.menuCursor = this.cursor;
                // Only inventory items act here. For other ids, only the saved cursor changes.
                if (WeaponTable.isInventoryItem(this.squad.weaponIds[pos])) {
                    // A count of 0 means the item is used up. A negative count means unlimited and
                    // is drawn as "oo", so it never triggers the airdrop offer.
                    if (this.squad.weaponAmounts[pos] == 0) {
                        // Training offers no airdrop: the stock-out is ignored and the panel stays
                        // open.
                        if (CampaignScreen.gameMode == 3) {
                            break;
                        }
                        WarMenuScreen.resetState();
                        TankGame.playScreen.setSupplyTarget(this.index, this.squad.weaponIds[pos]);
                        CampaignScreen.pendingAction = 10;
                        // Items with the 1000 requirement get a longer message explaining that
                        // they are captured superweapons not sold in the shop but available by
                        // airdrop. Both messages ask yes/no under pendingAction 10.
                        if (WeaponTable.requiresTech(this.squad.weaponIds[pos], 1000)) {
                            TankGame.gameScreen.createDialogWithOptions("Nie masz już " + WeaponTable.getWeaponName(this.squad.weaponIds[pos]) +
                                    ".\nJest to jedna z superbroni zdobytych na wrogu, " + "której nie da się kupić w sklepie. Możesz jednak zamówić dostawę " +
                                    "z powietrza.\n Chcesz wezwać samolot?", GameScreen.YES_NO);
                        } else {
                            TankGame.gameScreen.createDialogWithOptions("Nie masz już " + WeaponTable.getWeaponName(this.squad.weaponIds[pos]) +
                                    ", ale możesz zamówić zrzut.\n Chcesz wezwać samolot? ", GameScreen.YES_NO);
                        }
                    } else {
                        // Selecting a weapon only makes it the active slot. No ammunition is
                        // consumed here.
                        if (WeaponTable.isWeapon(this.squad.weaponIds[pos])) {
                            this.squad.weaponIndex = pos;
                        } else if (WeaponTable.isShield(this.squad.weaponIds[pos]) && this.squad.weaponAmounts[pos] > 0) {
                            this.squad.shieldOn = this.squad.weaponIds[pos];
                            this.squad.shieldValue = this.squad.shieldMax;
                            --this.squad.weaponAmounts[pos];
                            Battle.refreshColumns();
                            if (Profile.isCampaign() && this.index == 0) {
                                Profile.setWeaponCounter(this.squad.weaponIds[pos], Profile.getWeaponCounter(this.squad.weaponIds[pos]) + 1L);
                                WarMenuScreen.resetState();
                                isNeedToKeepMenu = true;
                                Battle.checkMissionEnd();
                            }
                        }
                        // The shield picker advances the turn as the confirm path does. It passes
                        // the row's slot to useItem, while the inventory passes the cursor itself,
                        // which matches because rows[i] == i in mode 1.
                        if (this.mode == 0) {
                            if (++Battle.currentTankIndex == Battle.tanks.length) {
                                Battle.currentTankIndex = 0;
                                Battle.battlePhase = 1;
                            }
                            this.squad.useItem(this.rows[this.cursor]);
                        } else {
                            this.squad.useItem(this.cursor);
                        }
                        // Resets cursor and scroll after a successful use, so the next opening
                        // starts at the top.
                        this.squad.menuCursor = 0;
                        this.cursor = 0;
                        this.scrollY = 0;
                        if (!isNeedToKeepMenu) {
                            WarMenuScreen.resetState();
                        }
                    }
                }
                break;
            }
        }
        return false;
    }

    /** Releases cached menu resources. */
    public final   synchronized void release() {
        // Drops rows and images, then calls Dialog's release, a garbage collection and a short
        // pause. Until open() or readState() runs again, rows is null, so painting or key handling
        // would fail.
        this.rows = null;
        this.doneIcon = null;
        this.todoIcon = null;
        this.selectIcon = null;
        this.questSelIcon = null;
        this.separatorIcon = null;
        this.headerIcon = null;
        super.release();
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Restores the menu state and rebinds the unit for inventory modes.
     */
    public final void readState(ByteArrayInputStream stream) {
        // Reads fields in exactly the order writeState writes them. The first value is read and
        // discarded.
        TankGame.readLong(stream, 4);
        this.mode = (int) TankGame.readLong(stream, 4);
        this.cursor = (int) TankGame.readLong(stream, 4);
        this.scrollY = (int) TankGame.readLong(stream, 4);
        this.index = (int) TankGame.readLong(stream, 4);
        this.rowHeight = (int) TankGame.readLong(stream, 4);
        this.listX = (int) TankGame.readLong(stream, 4);
        this.listY = (int) TankGame.readLong(stream, 4);
        this.listWidth = (int) TankGame.readLong(stream, 4);
        this.listHeight = (int) TankGame.readLong(stream, 4);
        final int length = (int) TankGame.readLong(stream, 4);
        // Rebuilds rows from the stored length, so an empty list restores as a zero-length array.
        this.rows = new int[length];
        for (int i = 0; i < length; ++i) {
            this.rows[i] = (int) TankGame.readLong(stream, 4);
        }
        // The unit is not stored in the stream; it is looked up again from index for the modes
        // that use it. Battle.tanks must therefore be restored before this call.
        if (this.mode == 1 || this.mode == 0 || this.mode == 11) {
            this.squad = Battle.tanks[this.index];
        }
    }

    /**
     * Writes the active menu mode, cursor, scroll, and row list.
     */
    public final void writeState(final ByteArrayOutputStream stream) {
        // Writes a zero placeholder, then mode, cursor, scroll, index, row height, the four
        // viewport values, the row count and each row, all through writeLong with width 4. rows
        // must be non-null.
        TankGame.writeLong(stream, 0L, 4);
        TankGame.writeLong(stream, this.mode, 4);
        TankGame.writeLong(stream, this.cursor, 4);
        TankGame.writeLong(stream, this.scrollY, 4);
        TankGame.writeLong(stream, this.index, 4);
        TankGame.writeLong(stream, this.rowHeight, 4);
        TankGame.writeLong(stream, this.listX, 4);
        TankGame.writeLong(stream, this.listY, 4);
        TankGame.writeLong(stream, this.listWidth, 4);
        TankGame.writeLong(stream, this.listHeight, 4);
        TankGame.writeLong(stream, this.rows.length, 4);
        for (int i = 0; i < this.rows.length; ++i) {
            TankGame.writeLong(stream, this.rows[i], 4);
        }
    }

    /** Draws the list of the current mode. */
    public final   synchronized void paintContent(final Graphics g) {
        // Before drawing, scrollY is adjusted to keep the cursor row inside the viewport. For
        // example, with rowHeight 35, listHeight 175, cursor 7 and scrollY 0, delta is 245, which
        // is above 140, so scrollY becomes 105 and the cursor row sits at the viewport's last
        // slot.
        g.setClip(0, 0, this.width, this.height);
        int delta;
        if ((delta = this.cursor * this.rowHeight - this.scrollY) < 0) {
            this.scrollY = this.cursor * this.rowHeight;
        } else if (delta > this.listHeight - this.rowHeight) {
            this.scrollY += delta - (this.listHeight - this.rowHeight);
        }
        // Clamps to the largest useful offset (10 rows: 350 − 175 = 175), then to 0. For lists
        // shorter than the viewport the maximum is negative, so the second clamp wins.
        if (this.scrollY > this.rows.length * this.rowHeight - this.listHeight) {
            this.scrollY = this.rows.length * this.rowHeight - this.listHeight;
        }
        if (this.scrollY < 0) {
            this.scrollY = 0;
        }
        switch (this.mode) {
            default: {
                break;
            }
            case 0:
            case 1: {
                if (this.mode == 0) {
                    Fonts.titleFont.drawString(g, "System obronny", 99, 5, 2);
                }
                if (this.mode == 1) {
                    Fonts.titleFont.drawString(g, "Arsenał", 99, 5, 2);
                }
                // Each selection bar and separator is built from two slices of one image. The left
                // slice is clipped to the first 96 pixels at x 0. The right slice is clipped from
                // x 100 and drawn shifted left, so the image's columns from 182 (separator) or 158
                // (selection) onward appear there.
                g.setClip(this.listX, this.listY, this.listWidth, this.listHeight);
                for (int j = 0; j < this.rows.length; ++j) {
                    final int s = this.rows[j];
                    final int rY = this.listY + j * this.rowHeight - this.scrollY;
                    g.setClip(this.listX, this.listY, 96, this.listHeight);
                    g.drawImage(this.separatorIcon, 0, rY + 32, 0);
                    if (j == this.cursor) {
                        g.drawImage(this.selectIcon, 0, rY, 0);
                    }
                    g.setClip(100, this.listY, this.listWidth, this.listHeight);
                    g.drawImage(this.separatorIcon, -82, rY + 32, 0);
                    if (j == this.cursor) {
                        g.drawImage(this.selectIcon, -58, rY, 0);
                    }
                    g.setClip(this.listX, this.listY, this.listWidth, this.listHeight);
                    // The backdrop is drawn first, then the item icon over it at the same spot.
                    g.drawImage(TankGame.playScreen.backgroundImage, this.listX + 8, rY, 0);
                    // The airdrop row shows a fixed label and icon instead of slot data, because
                    // its row value is not a slot.
                    if (s == -9999) {
                        g.drawImage(TankGame.playScreen.airIcon, this.listX + 8, rY, 0);
                        WarMenuScreen.titleFont.drawString(g, "Zrzut z powietrza", this.listX + 44, rY + 12, 0);
                    } else {
                        g.drawImage(TankGame.playScreen.weaponImages[this.squad.weaponIds[s]], this.listX + 8, rY, 0);
                        WarMenuScreen.titleFont.drawString(g, WeaponTable.getWeaponName(this.squad.weaponIds[s]), this.listX + 44, rY + 12, 0);
                        String countText;
                        // Negative stock means unlimited and is shown as "oo"; otherwise the count
                        // is shown as a number.
                        if (this.squad.weaponAmounts[s] < 0) {
                            countText = "oo";
                        } else {
                            countText = "" + this.squad.weaponAmounts[s];
                        }
                        WarMenuScreen.titleFont.drawString(g, countText, this.listX + 150, rY + 12, 0);
                    }
                }
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // A slider appears only when the rows are taller than the viewport. It is given
                // the scroll range and the current offset.
                if (this.rows.length * this.rowHeight > this.listHeight) {
                    TankGame.drawSlider(g, this.listX, this.listY, this.listHeight, this.rows.length * this.rowHeight - this.listHeight, this.scrollY);
                }
                break;
            }
            case 2: {
                Fonts.titleFont.drawString(g, "Ranking bitwy", 144, 5, 2);
                Fonts.titleFont.drawString(g, "Gracz", 60, 29, 2);
                Fonts.titleFont.drawString(g, "Punkty", 237, 29, 2);
                // The reward column heading appears only in game modes 1 to 3.
                switch (CampaignScreen.gameMode) {
                    case 1: {
                        Fonts.titleFont.drawString(g, "Nagroda", 144, 29, 2);
                        break;
                    }
                    case 2: {
                        Fonts.titleFont.drawString(g, "Nagroda", 144, 29, 2);
                        break;
                    }
                    case 3: {
                        Fonts.titleFont.drawString(g, "Nagroda", 144, 29, 2);
                        break;
                    }
                }
                g.setClip(this.listX, this.listY, this.listWidth, this.listHeight);
                for (int j = 0; j < this.rows.length; ++j) {
                    final int s = this.rows[j];
                    final int rY = this.listY + j * this.rowHeight - this.scrollY;
                    final int rowX = this.listX;
                    // Each row shows rank and shortened name, the money reward for that rank, and
                    // the accumulated prize. Because configure(2) has already added the series
                    // points, the number in parentheses is the part just credited.
                    WarMenuScreen.listFont.drawString(g, Battle.tanks[s].killOrder + ". " + TankGame.truncateName(Battle.tanks[s].name), rowX, rY + 10, 0);
                    WarMenuScreen.listFont.drawString(g, "+" + CampaignScreen.rewardAmount(Battle.tanks[s].killOrder) + "zł", 144, rY + 10, 2);
                    WarMenuScreen.listFont.drawString(g, "" + Battle.tanks[s].prize + "(+" + CampaignScreen.seriesPoints(Battle.tanks[s].killOrder) + ")", 237, rY + 10, 2);
                    g.drawImage(this.separatorIcon, rowX, rY + 32, 0);
                }
                // The highlight is drawn at the cursor's row position adjusted by scroll, after
                // all rows, so it lies on top.
                g.drawImage(this.selectIcon, this.listX, this.listY + this.cursor * this.rowHeight - this.scrollY, 0);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (this.rows.length * this.rowHeight > this.listHeight) {
                    TankGame.drawSlider(g, this.listX + this.listWidth, this.listY, this.listHeight, this.rows.length * this.rowHeight - this.listHeight, this.scrollY);
                    break;
                }
                break;
            }
            case 3: {
                // The heading depends on the game mode, and no heading is drawn for other modes.
                // The rows follow the prize-sorted order computed on confirm.
                switch (CampaignScreen.gameMode) {
                    case 1: {
                        Fonts.titleFont.drawString(g, "Walki o region", 144, 5, 2);
                        break;
                    }
                    case 2: {
                        Fonts.titleFont.drawString(g, "Podsumowanie Manewrów", 144, 5, 2);
                        break;
                    }
                    case 3: {
                        Fonts.titleFont.drawString(g, "Ranking turnieju", 144, 5, 2);
                        break;
                    }
                }
                Fonts.titleFont.drawString(g, "Punkty", 60, 29, 2);
                Fonts.titleFont.drawString(g, "Gracz", 144, 29, 2);
                Fonts.titleFont.drawString(g, "Zab./Sam.", 237, 29, 2);
                g.setClip(this.listX, this.listY, this.listWidth, this.listHeight);
                for (int j = 0; j < this.rows.length; ++j) {
                    final int s = this.rows[j];
                    final int rY = this.listY + j * this.rowHeight - this.scrollY;
                    WarMenuScreen.listFont.drawString(g, Battle.tanks[s].killOrder + ".", 4, rY + 10, 0);
                    WarMenuScreen.listFont.drawString(g, "" + Battle.tanks[s].prize, 60, rY + 10, 2);
                    WarMenuScreen.listFont.drawString(g, TankGame.truncateName(Battle.tanks[s].name), 144, rY + 10, 2);
                    // Shows kills and suicides for each tank.
                    WarMenuScreen.listFont.drawString(g, Battle.tanks[s].kills + "/" + Battle.tanks[s].suicides, 237, rY + 10, 2);
                    g.drawImage(this.separatorIcon, this.listX, rY + 32, 0);
                }
                g.drawImage(this.selectIcon, this.listX, this.listY + this.cursor * this.rowHeight - this.scrollY, 0);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (this.rows.length * this.rowHeight > this.listHeight) {
                    TankGame.drawSlider(g, this.listX + this.listWidth, this.listY, this.listHeight, this.rows.length * this.rowHeight - this.listHeight, this.scrollY);
                    break;
                }
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7: {
                // Header of the quest board: current rank badge and name. The next rank and its
                // tasks heading appear only below rank 13.
                Fonts.bodyFont.drawString(g, "Twój stopień: ", 28, 10);
                if (Profile.rankImage != null) {
                    g.drawImage(Profile.rankImage, 27, 27, 0);
                }
                Fonts.bodyFont.drawString(g, Profile.rankName(Profile.rank), 69, 32, 2);
                if (Profile.rank < 13) {
                    Fonts.bodyFont.drawString(g, "Następny stopień: ", 184, 10);
                    g.drawImage(this.arrowIcon, 133, 31, 0);
                    Fonts.bodyFont.drawString(g, "Zadania na stopień " + Profile.rankName((byte) (Profile.rank + 1)) + " :", 28, 63);
                    if (Profile.nextRankImage != null) {
                        g.drawImage(Profile.nextRankImage, 183, 27, 0);
                    }
                    Fonts.bodyFont.drawString(g, Profile.rankName((byte) (Profile.rank + 1)), 224, 32, 2);
                }
                g.drawImage(this.headerIcon, 5, 54, 0);
                g.setClip(this.listX, this.listY, this.listWidth, this.listHeight);
                for (int j = 0; j < this.rows.length; ++j) {
                    final int s;
                    // Draws only rows whose task index is inside taskDone.
                    if ((s = this.rows[j]) < Profile.taskDone.length) {
                        final int rY = this.listY + j * this.rowHeight - this.scrollY;
                        // Task names come from the table for the player's current rank and show
                        // progress in parentheses. Each row is marked done or to-do, and the
                        // cursor row also gets the quest highlight.
                        Fonts.bodyFont.drawString(g, Profile.taskNames[Profile.rank][s] + " (" + Profile.taskProgress(s) + ")", this.listX + 16, rY);
                        if (Profile.taskDone[s]) {
                            g.drawImage(this.doneIcon, this.listX + 3, rY, 0);
                        } else {
                            g.drawImage(this.todoIcon, this.listX + 3, rY, 0);
                        }
                        if (j == this.cursor) {
                            g.drawImage(this.questSelIcon, this.listX + 14, rY, 0);
                        }
                    }
                }
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (this.rows.length * this.rowHeight > this.listHeight) {
                    TankGame.drawSlider(g, this.listX, this.listY, this.listHeight, this.rows.length * this.rowHeight - this.listHeight, this.scrollY);
                    break;
                }
                break;
            }
            case 8:
            case 9: {
                String text;
                // Both setups share one layout and differ only in the heading and in the meaning
                // of rows 1, 3 and 4.
                if (this.mode == 9) {
                    text = "Poligon";
                } else {
                    text = "Manewry";
                }
                g.drawImage(this.separatorIcon, 5, 32, 0);
                Fonts.titleFont.drawString(g, text, 146, 12, 2);
                g.setClip(this.listX, this.listY, this.listWidth, this.listHeight);
                String valueText = "";
                for (int j = 0; j < this.rows.length; ++j) {
                    String label = "";
                    // The label and value come from the row number, not the row's stored value. A
                    // row left with an empty label is skipped, so unused row numbers draw nothing.
                    switch (j) {
                        case 0: {
                            label = "Bitew : ";
                            valueText = "" + Battle.battleCount;
                            break;
                        }
                        case 1: {
                            if (this.mode == 9) {
                                label = "Kasa : ";
                                valueText = "" + Battle.money;
                            } else {
                                label = "Poziom : ";
                                valueText = CampaignScreen.difficultyName(Battle.level);
                            }
                            break;
                        }
                        case 2: {
                            label = "Czołgów : ";
                            valueText = "" + Battle.tankCount;
                            break;
                        }
                        case 3: {
                            if (this.mode == 9) {
                                label = "Graczy : ";
                                valueText = "" + Battle.playerCount;
                                break;
                            }
                            // In manoeuvres, row 3 would show the best prize and the accumulated
                            // account in the label itself, with no value text.
                            label = "Nagroda : " + CampaignScreen.bestPrize() + "zł (" + Profile.totalPlayTime + "zł)";
                            valueText = "";
                            break;
                        }
                        case 4: {
                            if (this.mode == 9) {
                                label = "Wiatr : ";
                                valueText = "" + CampaignScreen.intensityLabel(Battle.wind);
                                break;
                            }
                            break;
                        }
                    }
                    if (!label.equals("")) {
                        final int rY = this.listY + j * this.rowHeight - this.scrollY;
                        Fonts.titleFont.drawString(g, label, 142, rY + 12, 1);
                        Fonts.titleFont.drawString(g, valueText, 199, rY + 12, 2);
                        // Left and right arrows frame the value: the second copy uses transform 2
                        // (Sprite.TRANS_MIRROR) to point the other way.
                        g.drawRegion(TankGame.arrowImage, 0, 0, TankGame.arrowWidth, TankGame.arrowHeight, 0, 151, rY + 17, 0);
                        g.drawRegion(TankGame.arrowImage, 0, 0, TankGame.arrowWidth, TankGame.arrowHeight, 2, 245, rY + 17, 0);
                    }
                }
                g.drawImage(this.selectIcon, this.listX + 6, this.listY + this.cursor * this.rowHeight - this.scrollY + 3, 0);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (this.rows.length * this.rowHeight > this.listHeight) {
                    TankGame.drawSlider(g, this.listX + this.listWidth, this.listY, this.listHeight, this.rows.length * this.rowHeight - this.listHeight, this.scrollY);
                    break;
                }
                break;
            }
            case 10: {
                Fonts.titleFont.drawString(g, "Gracz", 56, 24, 2);
                Fonts.titleFont.drawString(g, "Rodzaj IQ", 186, 24, 2);
                g.drawImage(this.separatorIcon, 5, 44, 0);
                g.setClip(this.listX, this.listY, this.listWidth, this.listHeight);
                for (int j = 0; j < this.rows.length; ++j) {
                    final int s = this.rows[j];
                    final int rY = this.listY + j * this.rowHeight - this.scrollY;
                    Fonts.bodyFont.drawString(g, Battle.tanks[s].name, 56, rY + 12, 2);
                    Fonts.bodyFont.drawString(g, Unit.iqName(Battle.tanks[s].iq), 186, rY + 12, 2);
                    // Arrows are drawn only for a nonzero IQ, matching the key handlers that never
                    // change an IQ of 0.
                    if (Battle.tanks[s].iq != 0) {
                        g.drawRegion(TankGame.arrowImage, 0, 0, TankGame.arrowWidth, TankGame.arrowHeight, 0, 151, rY + 17, 0);
                        g.drawRegion(TankGame.arrowImage, 0, 0, TankGame.arrowWidth, TankGame.arrowHeight, 2, 214, rY + 17, 0);
                    }
                    g.drawImage(this.separatorIcon, this.listX, rY + 32, 0);
                }
                g.drawImage(this.selectIcon, this.listX + 6, this.listY + this.cursor * this.rowHeight - this.scrollY, 0);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (this.rows.length * this.rowHeight > this.listHeight) {
                    TankGame.drawSlider(g, this.listX + this.listWidth, this.listY, this.listHeight, this.rows.length * this.rowHeight - this.listHeight, this.scrollY);
                    break;
                }
                break;
            }
            case 11: {
                Fonts.titleFont.drawString(g, "Zrzut z powietrza", 99, 5, 2);
                g.setClip(this.listX, this.listY, this.listWidth, this.listHeight);
                for (int j = 0; j < this.rows.length; ++j) {
                    final int rY = this.listY + j * this.rowHeight - this.scrollY;
                    // Rows hold positions in WeaponTable.weaponIds, so the weapon id is looked up
                    // again here.
                    final int w = WeaponTable.weaponIds[this.rows[j]];
                    g.setClip(this.listX, this.listY, 96, this.listHeight);
                    g.drawImage(this.separatorIcon, 0, rY + 32, 0);
                    if (j == this.cursor) {
                        g.drawImage(this.selectIcon, 0, rY, 0);
                    }
                    g.setClip(100, this.listY, this.listWidth, this.listHeight);
                    g.drawImage(this.separatorIcon, -82, rY + 32, 0);
                    if (j == this.cursor) {
                        g.drawImage(this.selectIcon, -58, rY, 0);
                    }
                    g.setClip(this.listX, this.listY, this.listWidth, this.listHeight);
                    g.drawImage(TankGame.playScreen.backgroundImage, this.listX + 8, rY, 0);
                    g.drawImage(TankGame.playScreen.weaponImages[w], this.listX + 8, rY, 0);
                    WarMenuScreen.titleFont.drawString(g, WeaponTable.getWeaponName(w), this.listX + 44, rY + 12, 0);
                    String countText;
                    int slot;
                    // The count comes from the unit's own slot for that weapon: 0 when it holds
                    // none, "oo" when its stock is negative.
                    if ((slot = this.squad.findWeapon(w)) < 0) {
                        countText = "0";
                    } else if (this.squad.weaponAmounts[slot] < 0) {
                        countText = "oo";
                    } else {
                        countText = "" + this.squad.weaponAmounts[slot];
                    }
                    WarMenuScreen.titleFont.drawString(g, countText, this.listX + 150, rY + 12, 0);
                }
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (this.rows.length * this.rowHeight > this.listHeight) {
                    TankGame.drawSlider(g, this.listX, this.listY, this.listHeight, this.rows.length * this.rowHeight - this.listHeight, this.scrollY);
                    break;
                }
                break;
            }
        }
        // Restores the full-panel clip so later drawing by the caller is not confined to the list
        // viewport.
        g.setClip(0, 0, this.width, this.height);
    }
}
