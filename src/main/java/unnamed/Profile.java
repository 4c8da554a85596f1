/*
 * Holds the player's campaign profile as static state: upgrade capacities, rank, per-rank tasks,
 * weapon and battle statistics, and the byte-stream form of all of these. save and load must walk
 * the same fields in the same order, and load branches on the stored format number and on a flag
 * byte to decide which fields are present. Task handling runs from initTasks, which sizes taskDone
 * for a rank, through checkTasks, which marks tasks from the counters, to advanceRank, which moves
 * to the next rank and resizes taskDone again. completeTask forces counters up to their
 * thresholds, and taskProgress and taskText turn the same counters into status strings. Every
 * field declared here is static, so all Profile instances share one copy.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import pl.ctsms.wojna.TankGame;

/**
 * All fields declared in this class are static and shared by every Profile; constructing a new one
 * calls reset, which overwrites them for every instance at once.
 */
public final class Profile extends Unit {

    /**
     * Written by save as a single byte and read back with a byte cast, so only the low 8 bits
     * survive a round trip.
     */
    public static byte campaignsCompleted = 0;
    /**
     * Null when no name is set; load turns a stored empty string into null, so callers see null
     * for both cases.
     */
    public static String playerName = null;

    /**
     * armorLevel, speedLevel and radarLevel are each stored as 4-byte values; reset puts armor and
     * speed back to 2 but leaves radarLevel alone, so only the constructor sets it.
     */
    public static int armorLevel = 2;
    public static int speedLevel = 2;
    public static int radarLevel = 2;
    /**
     * save only moves this value forward, so a device clock earlier than the stored time never
     * makes it go back.
     */
    public static long lastSaveTime = 0;

    /**
     * Current rank; indexes taskNames (rows 0 to 12 hold tasks) and rankNames, and builds the
     * image names "c_r" plus rank.
     */
    public static byte rank;
    public static Image rankImage;
    /**
     * Becomes null once rank reaches 13, both in advanceRank and in load.
     */
    public static Image nextRankImage;
    /**
     * reset sets this to 6; save and load store it as a single byte.
     */
    public static byte ammoType;
    public static boolean tutorialDone = false;
    public static long totalPlayTime = 0;
    private static String defaultNickname = "";
    public static long score;
    public static boolean soundEnabled = true;

    /**
     * clampSettings keeps armorCapacity and ammoCapacity in 1..12, speedCapacity and shotCapacity
     * in 2..8, and radarCapacity in 0..8.
     */
    public static int armorCapacity;
    public static int speedCapacity;
    public static int radarCapacity;
    public static int ammoCapacity;
    public static int shotCapacity;
    /**
     * After clampSettings this is at least 2 and never above shotCapacity.
     */
    public static int squadSize;
    public static int priceLimit;
    public static int bonusBudget;
    /**
     * Eight levels, all set to 2 by the constructor only; save writes each as one byte, so values
     * above 255 keep only their low 8 bits.
     */
    public static int[] slotLevels = new int[8];

    /**
     * Completion flags for the tasks of the current rank, one per entry of taskNames[rank];
     * initTasks replaces the array on each rank change, and load sizes it from the stored count.
     */
    public static boolean[] taskDone;

    /**
     * reset leaves only entry 0 set; load reads the stored count and skips any bytes beyond the
     * six entries.
     */
    public static byte[] weaponUnlocks = new byte[6];

    public static long shots;

    public static long destroyedEnemies;
    public static long airStrikes;
    public static long bonusHits;
    /**
     * tankKills and tankWins hold eight entries each and are saved as 4-byte values in pairs,
     * kills before wins for each index.
     */
    public static int[] tankKills = new int[8];
    public static int[] tankWins = new int[8];
    /**
     * The three per-weapon arrays are indexed by weapon type minus one: the getters and setters
     * take the 1-based type, while checkTasks and taskProgress index them directly from 0.
     */
    private static long[] weaponCounters = new long[35];
    private static long[] weaponKills = new long[35];
    private static long[] weaponHits = new long[35];
    public static long distance;
    public static long totalBattles;
    public static int specialWeaponUses;
    public static long specialKills;
    public static boolean gameOver;
    public static long nextRewardKills;
    public static int maxCombo;
    public static boolean offerDrop;

    /**
     * True while load runs; save writes it as a flag byte and, when it is set, stops before the
     * capacity tail and the control field.
     */
    public static boolean loading = false;
    public static boolean cheatsEnabled = false;

    /**
     * Sixteen names indexed by rank; rankName falls back to entry 0 for any rank outside 1..15.
     */
    private static String[] rankNames =
            {"Rekrut", "Szeregowy", "Starszy szeregowy", "Sierżant", "Starszy sierżant",
             "Chorąży", "Starszy chorąży", "Podporucznik", "Porucznik", "Kapitan",
             "Major", "Podpułkownik", "Pułkownik", "Generał brygady", "Imperator",
             "Wielki Imperator"};

    /**
     * One row per rank 0 to 12; the row length sets the size of taskDone for that rank, from two
     * tasks at rank 12 up to five at ranks 1, 3, 4 and 6.
     */
    public static final String[][] taskNames =
            {{"Zwykły pocisk", "Tarcza podstawowa", "Przejedź 5 km", "Zabij wroga"},
             {"Pocisk ziemny", "Antymateria", "Marker", "Przekąska", "Mały cmentarz"},
             {"Użyj kręcioła", "Przejażdzka", "Prawie oczko", "Kwartet"},
             {"Broń specjalna", "Powiększona kula", "Kręcioł", "Lucky Luke", "Energooszczędny"},
             {"Odłamkowym ładuj", "Wycieczka", "50 skalpów", "Pierwsze trafienie x3",
              "Dubeltówka"},
             {"Przepaść ", "5x skoczek", "10x duża kula", "10 regionów"},
             {"5x spaaadek", "25x salwa 5 pocisków", "5x super salwa", "5x nietknięty",
              "150 trupów"},
             {"40x prosty pocisk", "10x super MIRV", "Potrójny traf", "Bania w lesie"},
             {"Spec od okopów", "25x duża salwa", "2 wrogów naraz", "Duży region życia"},
             {"30x skoczek", "300 zabitych, 0 jeńców ", "25x super salwa", "Podbij Grecję"},
             {"Przetestuj EMP", "Specjalista uzbrojenia", "25x super MIRV",
              "5x duży region życia"},
             {"40x Duży MIRV", "100x 1 trafienie", "Żołnierz specjalista"},
             {"50x broń specjalna", "Podbij Ukrainę"}};

    /**
     * Parallel to taskNames row for row and entry for entry; taskText reads both with the same
     * indices, so the two tables must keep matching shapes.
     */
    private static final String[][] taskDescriptions =
            {{"Zadanie polega na oddaniu przynajmniej 1 strzału z broni \"Zwykły pocisk\".",
              "Zadanie polega na włączeniu przynajmniej 1 tarczy o typie \"Tarcza podstawowa\".",
              "Zadanie polega na przejechaniu czołgiem 5 km po mapie - zużycie 1/3 baku.",
              "Wyeliminuj przynajmniej 1 wrogi czołg."},
             {"Zadanie polega na oddaniu przynajmniej 1 strzału z broni \"Pocisk ziemny\".",
              "Zadanie polega na oddaniu przynajmniej 1 strzału z broni \"Antymateria\".",
              "Zadanie polega na oddaniu przynajmniej 1 strzału pociskiem \"Marker\".",
              "Powiększ swój stan posiadania o przynajmniej 1 nowy region.",
              "Rozwal co najmniej 10 wrogich czołgów."},
             {"Zadanie polega na oddaniu przynajmniej 1 strzału z broni \"Kręcioł\".",
              "Przemieść się po mapie w sumie o przynajmniej 100 km.",
              "Wyeliminuj przynajmniej 20 wrogich czołgów.",
              "Powiększ swój stan posiadania o przynajmniej 4 nowe regiony. "},
             {"Strzel chociaż raz z dowolnej broni specjalnej. Bronie specjalne nie są dostępne w sklepie, ale można je zdobyć likwidując wrogi czołg.",
              "Wymorduj przynajmniej 5 wrogich czołgów użyciem broni \"Powiększona kula\".",
              "Rozwal przeciwnika przynajmniej 5 razy użyciem broni \"Kręcioł\".",
              "Zabij przynajmniej jednego wroga pierwszym celnym trafieniem, które odbierze mu cały pasek życia.",
              "Wybij wszystkich co do nogi bez utraty energii z paska życia."},
             {"Pięć razy rozwal wroga z użyciem broni \"Pocisk odłamkowy\".",
              "Powędruj trochę po mapie, przejedź przynajmniej 250 kilometrów (w sumie).",
              "Ustrzel przynajmniej 50 czołgów.",
              "3 razy zniszcz wrogi czołg jednym trafieniem. ",
              "Zalicz zabicie 2 wrogów jednym strzałem! "}, {
             "Zabij przynajmniej 1 wroga zrzucając go z wysokości.",
             "Pięć razy zlikwiduj wroga z użyciem broni \"Skoczek\".",
             "Przynajmniej 10 razy wyeliminuj wroga jednym celnym trafieniem z użyciem broni \"Powiększona kula\".",
             "Zdobądź przynajmniej 10 nowych regionów."},
                                  {
                                   "Przynajmniej 5 razy zabij wroga zrzucając go z wysokości.",
                                   "25 razy wyeliminuj wrogi czołg z użyciem broni \"Salwa 5 pocisków\".",
                                   "Przynajmniej pięć razy pozbądź się wroga pierwszym celnym trafienim z użyciem broni \"Salwa 5 pocisków\".",
                                   "Przynajmniej 5 razy wygraj bitwę eliminując wszystkich i nie tracąc energii z paska życia.",
                                   "Pozbądź się przynajmniej 150 wrogich czołgów!"},
                                  {
                                   "Wyeliminuj przynajmniej 40 wrogów samym prostym pociskiem.",
                                   "Wyeliminuj wroga 10 razy pierwszym celnym trafieniem z użyciem broni \"MIRV\".",
                                   "Wyeliminuj przynajmniej 3 czołgi jednym strzałem.",
                                   "Przejmij wszystkie ziemie należące do Rosji i Finlandii."},
                                  {
                                   "Przynajmniej czterdzieści razy użyj broni \"Duży pocisk ziemny\". ",
                                   "Wyeliminuj przynajmniej 25 razy wrogi czołg pierwszym celnym trafieniem z użyciem broni \"Salwa 5 dużych pocisków\".",
                                   "Pierwszy strzał i dwóch martwych wrogów. Potrafisz tego dokonać? ",
                                   "Wygraj wszystkie bitwy w dużym regionie (minimum 3 bitwy) bez utraty energii z paska życia. "},
                                  {
                                   "Wyeliminuj przynajmniej 30 wrogów z użyciem broni \"Skoczek\".",
                                   "Twój licznik wyeliminowanych czołgów musi pokazywać wartość 300!",
                                   "Wyeliminuj przynajmniej 25 razy wrogi czołg pierwszym celnym trafieniem z użyciem broni \"Salwa 5 pocisków\".",
                                   "Zajmij Olimp i wyeliminuj Greków z mapy Europy."},
                                  {
                                   "Oddaj przynajmniej 1 strzał z broni \"EMP\".",
                                   "Wykorzystaj jednorazowo wszystkie bronie specjalne.",
                                   "Wyeliminuj wroga 25 razy pierwszym celnym trafieniem z użyciem broni \"MIRV\".",
                                   "Wygraj 5 razy wszystkie bitwy w dużym regionie (minimum 3 bitwy) bez utraty energii z paska życia. "},
                                  {
                                   "Wyeliminuj najmniej 40 wrogich czołgów z użyciem broni \"Duży MIRV\".",
                                   "Robiłeś to nie raz, zrób to sto razy! Zniszcz wrogi czołg pierwszym celnym trafieniem.  ",
                                   "Rozwal przynajmniej 1 wroga z broni specjalnych : \n  Crazy Ivan \n  Deszcz MIRV \n  Bomba Tesli  "},
                                  {
                                   "Za pomocą dowolnej broni specjalnej zmiażdż przynajmniej 50 wrogich czołgów. ",
                                   "Przejmij wszystkie regiony należące do Ukrainy i wyeliminuj ich z gry. "}};

    public Profile(String name) {
        super(0, name, 0, 1500);
        // reset runs first, so the assignments below decide the final values; several repeat what
        // reset already sets, while tutorialDone, totalPlayTime, score, radarLevel and slotLevels
        // are not touched by reset.
        reset();
        tutorialDone = false;
        totalPlayTime = 0;
        armorCapacity = 3;
        speedCapacity = 3;
        radarCapacity = 0;
        ammoCapacity = 4;
        shotCapacity = 4;
        squadSize = 2;
        priceLimit = 3000;
        bonusBudget = 0;
        score = 0;
        armorLevel = 2;
        speedLevel = 2;
        radarLevel = 2;
        // Sets all eight slot levels to 2; reset leaves this array as it is.
        for (int i = 0; i < slotLevels.length; i++) {
            slotLevels[i] = 2;
        }
    }

    /**
     * Restores the starting profile while holding TankGame.instance.storeLock, so it does not
     * interleave with other code that locks the same object. load calls it before reading, which
     * means any field an older save does not contain keeps the values set here.
     */
    public final void reset() {
        synchronized (TankGame.instance.storeLock) {
            playerName = null;
            armorCapacity = 3;
            speedCapacity = 3;
            radarCapacity = 0;
            ammoCapacity = 4;
            shotCapacity = 4;
            squadSize = 2;
            priceLimit = 3000;
            bonusBudget = 0;
            // money is inherited state, not one of the static fields, so only this instance gets
            // the starting 1500.
            money = 1500;
            rank = 0;
            ammoType = 6;
            campaignsCompleted = 0;
            // rank was set to 0 just above, so taskDone gets the four slots of rank 0; the order
            // of these two lines matters.
            initTasks(rank);
            // Both rank images are reloaded to match rank 0; load reloads them again from the
            // stored rank.
            rankImage = TankGame.loadImage("c_r0");
            nextRankImage = TankGame.loadImage("c_r1");
            // The next reward threshold starts at 3 plus whatever TankGame.randomInt(5) returns.
            nextRewardKills = 3 + TankGame.randomInt(5);
            initUnlocks();
            // This runs after initUnlocks, so whatever initUnlocks does, weaponUnlocks ends with
            // entry 0 at 1 and every other entry at 0.
            weaponUnlocks[0] = 1;
            for (int i = 1; i < weaponUnlocks.length; i++) {
                weaponUnlocks[i] = 0;
            }
            shots = 0;
            destroyedEnemies = 0;
            airStrikes = 0;
            bonusHits = 0;
            for (int i = 0; i < tankKills.length; i++) {
                tankKills[i] = 0;
                tankWins[i] = 0;
            }
            // Clears all 35 slots of the three per-weapon statistics arrays in one pass.
            for (int i = 0; i < 35; i++) {
                weaponCounters[i] = 0;
                weaponKills[i] = 0;
                weaponHits[i] = 0;
            }
            distance = 0;
            totalBattles = 0;
            specialWeaponUses = 0;
            specialKills = 0;
            maxCombo = 0;
            gameOver = false;
            armorLevel = 2;
            speedLevel = 2;
            // Starts the save clock at the current time; save will only push it further forward.
            lastSaveTime = TankGame.now();
        }
    }

    /**
     * Reports the unit as destroyed when findWeapon(24) returns a negative index; any index of 0
     * or more means it is still present.
     */
    public final boolean isDestroyed() {
        if (findWeapon(24) >= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only when CampaignScreen.gameMode equals 1.
     */
    public static boolean isCampaign() {
        if (CampaignScreen.gameMode == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the name of TankGame.profileData, not the static playerName. When that name is empty
     * it sets CampaignScreen.pendingAction to 21, opens the text input prefilled with
     * defaultNickname, and returns false; otherwise it returns true and does nothing else.
     */
    public static boolean validateNickname() {
        if (TankGame.profileData.name.equals("")) {
            CampaignScreen.pendingAction = 21;
            TankGame.gameScreen.showTextInput("Podaj ksywkę", defaultNickname);
            return false;
        }
        return true;

    }

    /**
     * type is 1-based: type 1 reads slot 0 and type 35 reads slot 34, while 0 or anything above 35
     * throws ArrayIndexOutOfBoundsException. The other two getters follow the same mapping.
     */
    public static long getWeaponCounter(int type) {
        return weaponCounters[type - 1];
    }

    public static long getWeaponKills(int type) {
        return weaponKills[type - 1];
    }

    public static long getWeaponHits(int type) {
        return weaponHits[type - 1];
    }

    /**
     * The setters use the same 1-based type; completeTask uses them to force a counter to a task
     * threshold. For example, setWeaponCounter(15, 1) fills weaponCounters[14], which is exactly
     * what rank 0 task 1 checks.
     */
    public static void setWeaponCounter(int type, long val) {
        weaponCounters[type - 1] = val;
    }

    public static void setWeaponKills(int type, long val) {
        weaponKills[type - 1] = val;
    }

    public static void setWeaponHits(int type, long val) {
        weaponHits[type - 1] = val;
    }

    /**
     * Pulls each capacity back into its allowed range without touching values that are already
     * inside it. For example, an armorCapacity of 0 becomes 1, and a speedCapacity of 9 becomes 8.
     */
    public static void clampSettings() {
        if (armorCapacity <= 0) {
            armorCapacity = 1;
        }
        if (armorCapacity > 12) {
            armorCapacity = 12;
        }
        if (speedCapacity < 2) {
            speedCapacity = 2;
        }
        if (speedCapacity > 8) {
            speedCapacity = 8;
        }
        // radarCapacity is the only capacity whose lower bound is 0, matching the 0 that reset
        // gives it.
        if (radarCapacity < 0) {
            radarCapacity = 0;
        }
        if (radarCapacity > 8) {
            radarCapacity = 8;
        }
        if (ammoCapacity <= 0) {
            ammoCapacity = 1;
        }
        if (ammoCapacity > 12) {
            ammoCapacity = 12;
        }
        if (shotCapacity < 2) {
            shotCapacity = 2;
        }
        if (shotCapacity > 8) {
            shotCapacity = 8;
        }
        // squadSize is clamped after shotCapacity, so its upper bound uses the already clamped
        // value. For example, with squadSize 9 and shotCapacity 10, shotCapacity becomes 8 first
        // and then squadSize becomes 8.
        if (squadSize < 2) {
            squadSize = 2;
        }
        if (squadSize > shotCapacity) {
            squadSize = shotCapacity;
        }
    }

    /**
     * Writes the profile in the exact order load reads it, starting with the format number 5. Any
     * field added here must be read at the same position in load, and must be gated there by a
     * version check so older records still parse.
     */
    public final void save(ByteArrayOutputStream attributes) {
        // save format version
        TankGame.writeLong(attributes, 5, 4);

        // The stored time only moves forward: if the clock reads earlier than lastSaveTime, the
        // older, larger value is kept.
        if (TankGame.now() > lastSaveTime) {
            lastSaveTime = TankGame.now();
        }
        TankGame.writeLong(attributes, lastSaveTime, 8);

        // This flag byte tells load whether the record stops after the profile flags. It is 1 when
        // save runs while loading is set.
        if (loading) {
            attributes.write(1);
        } else {
            attributes.write(0);
        }
        TankGame.writeLong(attributes, armorLevel, 4);
        TankGame.writeLong(attributes, speedLevel, 4);
        TankGame.writeLong(attributes, radarLevel, 4);

        // Strings go through TankGame.writeString, and load reads them back with
        // TankGame.readString at the same position.
        TankGame.writeString(attributes, playerName);
        attributes.write(campaignsCompleted);
        // missedDays is capped at 20 before the byte cast. For example, 35 is stored as 20, while
        // values of 20 or less, negatives included, are cast unchanged.
        byte missedDays;
        if (CampaignScreen.missedDays > 20) {
            missedDays = 20;
        } else {
            missedDays = (byte) CampaignScreen.missedDays;
        }
        attributes.write(missedDays);

        // The count is written before the bytes so that load can accept a record with more entries
        // than weaponUnlocks holds and skip the extras.
        TankGame.writeLong(attributes, weaponUnlocks.length, 4);
        for (int i = 0; i < weaponUnlocks.length; i++) {
            attributes.write(weaponUnlocks[i]);
        }
        TankGame.writeLong(attributes, score, 8);
        if (soundEnabled) {
            attributes.write(1);
        } else {
            attributes.write(0);
        }
        if (tutorialDone) {
            attributes.write(1);
        } else {
            attributes.write(0);
        }
        TankGame.writeLong(attributes, totalPlayTime, 8);
        // Inherited state goes in the middle of the record; load calls readBase with the same true
        // flag at the same point, and the order of the two must stay matched.
        writeBase(attributes, true);
        attributes.write(ammoType);
        attributes.write(rank);
        // The task count is written as a single byte; the longest taskNames row has five entries,
        // so it fits.
        attributes.write(taskDone.length);
        for (int i = 0; i < taskDone.length; i++) {
            if (taskDone[i]) {
                attributes.write(1);
            } else {
                attributes.write(0);
            }
        }

        TankGame.writeLong(attributes, nextRewardKills, 8);
        TankGame.writeLong(attributes, shots, 8);
        TankGame.writeLong(attributes, destroyedEnemies, 8);
        // Each index writes its kills and then its wins, 4 bytes each, and load reads them back in
        // that same interleaved order.
        for (int i = 0; i < tankKills.length; i++) {
            TankGame.writeLong(attributes, tankKills[i], 4);
            TankGame.writeLong(attributes, tankWins[i], 4);
        }
        TankGame.writeLong(attributes, airStrikes, 8);
        TankGame.writeLong(attributes, bonusHits, 8);
        // The weapon count of 35 is written so that load can skip entries beyond its own array
        // size.
        TankGame.writeLong(attributes, 35, 4);
        for (int i = 0; i < 35; i++) {
            TankGame.writeLong(attributes, weaponCounters[i], 8);
            TankGame.writeLong(attributes, weaponKills[i], 8);
            TankGame.writeLong(attributes, weaponHits[i], 8);
        }
        TankGame.writeLong(attributes, distance, 8);
        TankGame.writeLong(attributes, totalBattles, 8);
        // specialWeaponUses is written as 4 bytes while totalBattles and specialKills use 8. Only
        // a version 4 record in load reads all three as 4 bytes.
        TankGame.writeLong(attributes, specialWeaponUses, 4);
        TankGame.writeLong(attributes, specialKills, 8);
        TankGame.writeLong(attributes, maxCombo, 4);
        if (gameOver) {
            attributes.write(1);
        } else {
            attributes.write(0);
        }

        // Bit 0 of profileFlags carries the sound player's muted state; load restores it only for
        // versions above 2.
        int profileFlags = 0;
        if (TankGame.instance.soundPlayer.muted) {
            profileFlags += 1;
        }
        TankGame.writeLong(attributes, profileFlags, 4);
        // When loading is set, save stops here, so the record has no capacity tail and no control
        // field; the flag byte written above makes load stop at the same point.
        if (loading) {
            return;
        }
        TankGame.writeLong(attributes, armorCapacity, 4);
        TankGame.writeLong(attributes, speedCapacity, 4);
        TankGame.writeLong(attributes, radarCapacity, 4);
        TankGame.writeLong(attributes, ammoCapacity, 4);
        TankGame.writeLong(attributes, shotCapacity, 4);
        TankGame.writeLong(attributes, squadSize, 4);
        TankGame.writeLong(attributes, priceLimit, 4);
        TankGame.writeLong(attributes, bonusBudget, 4);

        // write(int) keeps only the low 8 bits of each slot level.
        for (int i = 0; i < slotLevels.length; i++) {
            attributes.write(slotLevels[i]);
        }

        // AutoPurchase writes its own block here, and AutoPurchase.load must consume exactly the
        // same bytes before the control field.
        AutoPurchase.save(attributes);

        // load compares the value read at this point with the same constant and throws on a
        // mismatch, which shows up any misaligned or truncated tail.
        TankGame.writeLong(attributes, 123456789, 4); // control field
    }

    /**
     * Rebuilds the profile from a record written by save. It sets loading and calls reset first,
     * so fields a stored version lacks keep their defaults. Versions above 0 carry a save time,
     * above 1 a sound byte, above 2 profile flags, and exactly 4 has narrower battle counters. The
     * capacity tail is read only when the flag byte is 0 and the version is 5 or less. Any
     * failure, including a bad control field, is rethrown unchecked.
     */
    public final void load(ByteArrayInputStream attributes) {
        try {
            // Makes sure TankGame.menuScreen exists before any field is read.
            if (TankGame.menuScreen == null) {
                TankGame.menuScreen = new CampaignScreen();
            }
            // loading is set before reset and stays set while the fields are read.
            loading = true;
            reset();
            int version = (int) TankGame.readLong(attributes, 4);
            // A version 0 record has no save time, so the current time is used instead.
            if (version > 0) {
                lastSaveTime = TankGame.readLong(attributes, 8);
            } else {
                lastSaveTime = TankGame.now();
            }
            // A 1 here means the record was written while loading was set and ends before the
            // capacity tail; the check using this value comes after the images are loaded.
            boolean loadSettings = attributes.read() == 1;
            armorLevel = (int) TankGame.readLong(attributes, 4);
            speedLevel = (int) TankGame.readLong(attributes, 4);
            radarLevel = (int) TankGame.readLong(attributes, 4);
            playerName = TankGame.readString(attributes);
            // An empty stored name is turned into null, the same state that reset leaves.
            if ((playerName != null) && (playerName.equals(""))) {
                playerName = null;
            }
            campaignsCompleted = (byte) attributes.read();
            // Read back as a byte; save has already capped the value at 20.
            CampaignScreen.missedDays = (byte) attributes.read();
            int weaponCount = (int) TankGame.readLong(attributes, 4);
            // Reads as many unlock bytes as the record says, keeping the first six and reading
            // past the rest so the stream stays aligned for the fields that follow.
            for (int i = 0; i < weaponCount; i++) {
                if (i < weaponUnlocks.length) {
                    weaponUnlocks[i] = (byte) attributes.read();
                } else {
                    attributes.read();
                }
            }
            score = TankGame.readLong(attributes, 8);
            // Records of version 1 or lower have no sound byte, so sound defaults to on.
            if (version > 1) {
                soundEnabled = attributes.read() == 1;
            } else {
                soundEnabled = true;
            }
            tutorialDone = attributes.read() == 1;
            totalPlayTime = TankGame.readLong(attributes, 8);
            // Inherited fields are read at the same position where save called writeBase.
            readBase(attributes, true);
            // shieldOn is cleared after readBase, so a loaded profile always starts with shieldOn
            // at 0, whatever was saved.
            if (shieldOn != 0) {
                shieldOn = 0;
            }
            ammoType = (byte) attributes.read();
            rank = (byte) attributes.read();
            // The task count is read as a single byte. If the stream has ended, read returns -1,
            // the array size is negative, and the resulting exception is rethrown by the catch
            // block.
            int taskCount = attributes.read();
            // The existing array is reused when its length already matches the count; otherwise a
            // new one of the stored size replaces it, even if that size differs from the current
            // rank's row.
            if ((taskDone == null) || (taskDone.length != taskCount)) {
                taskDone = new boolean[taskCount];
            }
            for (int i = 0; i < taskDone.length; i++) {
                taskDone[i] = attributes.read() == 1;
            }

            nextRewardKills = TankGame.readLong(attributes, 8);
            shots = TankGame.readLong(attributes, 8);
            destroyedEnemies = TankGame.readLong(attributes, 8);
            for (int i = 0; i < tankKills.length; i++) {
                tankKills[i] = (int) TankGame.readLong(attributes, 4);
                tankWins[i] = (int) TankGame.readLong(attributes, 4);
            }
            airStrikes = TankGame.readLong(attributes, 8);
            bonusHits = TankGame.readLong(attributes, 8);
            weaponCount = (int) TankGame.readLong(attributes, 4);
            // Weapon statistics beyond 35 entries are read and dropped, three 8-byte values each,
            // so the fields after them still line up.
            for (int i = 0; i < weaponCount; i++) {
                if (i < 35) {
                    weaponCounters[i] = TankGame.readLong(attributes, 8);
                    weaponKills[i] = TankGame.readLong(attributes, 8);
                    weaponHits[i] = TankGame.readLong(attributes, 8);
                } else {
                    TankGame.readLong(attributes, 8);
                    TankGame.readLong(attributes, 8);
                    TankGame.readLong(attributes, 8);
                }
            }
            distance = TankGame.readLong(attributes, 8);
            // Only version 4 stored these three counters as 4 bytes each; every other version uses
            // 8, 4 and 8, as save writes them now.
            if (version == 4) {
                totalBattles = (int) TankGame.readLong(attributes, 4);
                specialWeaponUses = (int) TankGame.readLong(attributes, 4);
                specialKills = (int) TankGame.readLong(attributes, 4);
            } else {
                totalBattles = TankGame.readLong(attributes, 8);
                specialWeaponUses = (int) TankGame.readLong(attributes, 4);
                specialKills = TankGame.readLong(attributes, 8);
            }
            maxCombo = (int) TankGame.readLong(attributes, 4);
            gameOver = attributes.read() == 1;
            // Records of version 2 or lower carry no flags, so the current muted state is kept.
            if (version > 2) {
                int profileFlags = (int) TankGame.readLong(attributes, 4);
                TankGame.instance.soundPlayer.muted = ((profileFlags & 1) > 0);
            }

            // loading is cleared before the capacity tail is read; the tail is parsed with loading
            // already false.
            loading = false;

            // A negative rank leaves no rank image; for rank 0 and above the image name is "c_r"
            // plus the rank.
            if (rank >= 0) {
                rankImage = TankGame.loadImage("c_r" + rank);
            } else {
                rankImage = null;
            }
            // The next-rank image exists only below 13. For example, rank 12 loads "c_r13", and
            // rank 13 gets null.
            if (rank < 13) {
                nextRankImage = TankGame.loadImage("c_r" + (rank + 1));
            } else {
                nextRankImage = null;
            }

            // A record saved with the loading flag ends here, so reading on would run past its
            // end.
            if (loadSettings) {
                return;
            }
            // A version above 5 also returns before the capacity tail; only versions up to 5 read
            // it.
            if (version > 5) {
                return;
            }
            armorCapacity = (int) TankGame.readLong(attributes, 4);
            speedCapacity = (int) TankGame.readLong(attributes, 4);
            radarCapacity = (int) TankGame.readLong(attributes, 4);
            ammoCapacity = (int) TankGame.readLong(attributes, 4);
            shotCapacity = (int) TankGame.readLong(attributes, 4);
            squadSize = (int) TankGame.readLong(attributes, 4);
            priceLimit = (int) TankGame.readLong(attributes, 4);
            bonusBudget = (int) TankGame.readLong(attributes, 4);

            for (int i = 0; i < slotLevels.length; i++) {
                slotLevels[i] = attributes.read();
            }

            // AutoPurchase.load must consume exactly what AutoPurchase.save wrote, or the control
            // check below fails.
            AutoPurchase.load(attributes);

            int control = (int) TankGame.readLong(attributes, 4);
            // The control value must equal the constant that save writes last; any other value
            // throws, and the catch block rethrows it.
            if (control != 123456789) {
                throw new Exception("Failed control field");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Ranks 1 to 15 map straight to their entry; 0, negative ranks and ranks of 16 or more all
     * return entry 0.
     */
    public static final String rankName(byte rank) {
        if ((rank > 0) && (rank < rankNames.length)) {
            return rankNames[rank];
        } else {
            return rankNames[0];
        }
    }

    /**
     * Ranks 13 and above get an empty array, so checkTasks matches no case and allTasksDone
     * returns false. A negative rank throws when it indexes taskNames. The clearing loop repeats
     * the false values that a new boolean array already holds.
     */
    private static void initTasks(int newRank) {
        if (newRank >= 13) {
            taskDone = new boolean[0];
            return;
        }
        taskDone = new boolean[taskNames[newRank].length];
        for (int i = 0; i < taskDone.length; i++) {
            taskDone[i] = false;
        }
    }

    /**
     * Moves to the next rank, reloads both rank images and replaces taskDone with the new rank's
     * tasks, so the old rank's flags are dropped. It then lists every weapon index from 0 to 34
     * whose WeaponTable.getRequiredRank equals the new rank, each on its own line prefixed by a
     * newline and three spaces. It returns null when no weapon matches.
     */
    public static String advanceRank() {
        String result = "";
        rank++;
        // The current-rank image is loaded with no upper bound, unlike the next-rank image, which
        // stops at 13.
        rankImage = TankGame.loadImage("c_r" + rank);
        if (rank < 13) {
            nextRankImage = TankGame.loadImage("c_r" + (rank + 1));
        } else {
            nextRankImage = null;
        }
        // This runs after rank is incremented, so taskDone gets the new rank's row; from rank 13
        // on it is empty.
        initTasks(rank);
        for (int i = 0; i < 35; i++) {
            if (WeaponTable.getRequiredRank(i) == rank) {
                result += "\n   " + WeaponTable.getWeaponName(i);
            }
        }
        if (result.equals("")) {
            return null;
        } else {
            return result;
        }
    }

    /**
     * Marks tasks of the current rank whose counters now meet their thresholds and returns their
     * names, each followed by a newline, or null if none was newly finished. Every test is guarded
     * by !taskDone, so each task is reported only once. Arrays are indexed from 0 here, so
     * weaponCounters[0] is weapon type 1. A rank outside 0 to 12 matches no case and returns null.
     * taskDone must already hold enough entries for the rank, as initTasks or load leaves it.
     */
    public static String checkTasks() {
        String result = "";
        switch (rank) {
            case 0:
                if (!taskDone[0]) {
                    if (weaponCounters[0] > 0) {
                        taskDone[0] = true;
                        result += taskNames[rank][0] + "\n";
                    }
                }
                if (!taskDone[1]) {
                    if (weaponCounters[14] > 0) {
                        taskDone[1] = true;
                        result += taskNames[rank][1] + "\n";
                    }
                }
                if (!taskDone[2]) {
                    // distance is compared raw against 50, while taskProgress shows distance
                    // divided by 10 against a target of 5, so 50 units reads as 5.0 out of 5.
                    if (distance >= 50) {
                        taskDone[2] = true;
                        result += taskNames[rank][2] + "\n";
                    }
                }
                if (!taskDone[3]) {
                    if (destroyedEnemies > 0) {
                        taskDone[3] = true;
                        result += taskNames[rank][3] + "\n";
                    }
                }
                break;
            case 1:
                if (!taskDone[0]) {
                    if (weaponCounters[2] > 0) {
                        taskDone[0] = true;
                        result += taskNames[rank][0] + "\n";
                    }
                }
                if (!taskDone[1]) {
                    if (weaponCounters[4] > 0) {
                        taskDone[1] = true;
                        result += taskNames[rank][1] + "\n";
                    }
                }
                if (!taskDone[2]) {
                    if (weaponCounters[21] > 0) {
                        taskDone[2] = true;
                        result += taskNames[rank][2] + "\n";
                    }
                }
                if (!taskDone[3]) {
                    // The task needs more than five regions from countRegions(0); taskProgress
                    // shows the count minus 5 against a target of 1, so six regions reads 1/1. A
                    // null mapScreen keeps the task open.
                    if ((TankGame.mapScreen != null) &&
                            (TankGame.mapScreen.countRegions(0) > 5)) {
                        taskDone[3] = true;
                        result += taskNames[rank][3] + "\n";
                    }
                }
                if (!taskDone[4]) {
                    if (destroyedEnemies >= 10) {
                        taskDone[4] = true;
                        result += taskNames[rank][4] + "\n";
                    }
                }
                break;
            case 2:
                if (!taskDone[0]) {
                    if (weaponCounters[13] > 0) {
                        taskDone[0] = true;
                        result += taskNames[rank][0] + "\n";
                    }
                }
                if (!taskDone[1]) {
                    if (distance >= 1000) {
                        taskDone[1] = true;
                        result += taskNames[rank][1] + "\n";
                    }
                }
                if (!taskDone[2]) {
                    // Kill thresholds in these tasks compare against the running destroyedEnemies
                    // total, not against kills made since the rank began.
                    if (destroyedEnemies >= 20) {
                        taskDone[2] = true;
                        result += taskNames[rank][2] + "\n";
                    }
                }
                if (!taskDone[3]) {
                    if ((TankGame.mapScreen != null) &&
                            (TankGame.mapScreen.countRegions(0) >= 9)) {
                        taskDone[3] = true;
                        result += taskNames[rank][3] + "\n";
                    }
                }
                break;
            case 3:
                if (!taskDone[0]) {
                    // Done when any weapon for which WeaponTable.requiresTech(id, 1000) is true
                    // has been fired at least once. weaponIds hold 1-based types, hence the minus
                    // one.
                    boolean done = false;
                    for (int i = 0; i < WeaponTable.weaponIds.length; i++) {
                        if (WeaponTable.requiresTech(WeaponTable.weaponIds[i], 1000)) {
                            if (weaponCounters[WeaponTable.weaponIds[i] - 1] > 0) {
                                done = true;
                            }
                        }
                    }
                    if (done) {
                        taskDone[0] = true;
                        result += taskNames[rank][0] + "\n";
                    }
                }
                if (!taskDone[1]) {
                    // weaponKills[1] belongs to weapon type 2; completeTask sets it through
                    // setWeaponKills(2, 5) so that this test passes.
                    if (weaponKills[1] >= 5) {
                        taskDone[1] = true;
                        result += taskNames[rank][1] + "\n";
                    }
                }
                if (!taskDone[2]) {
                    if (weaponKills[13] >= 5) {
                        taskDone[2] = true;
                        result += taskNames[rank][2] + "\n";
                    }
                }
                if (!taskDone[3]) {
                    if (bonusHits > 0) {
                        taskDone[3] = true;
                        result += taskNames[rank][3] + "\n";
                    }
                }
                if (!taskDone[4]) {
                    if (specialKills > 0) {
                        taskDone[4] = true;
                        result += taskNames[rank][4] + "\n";
                    }
                }
                break;
            case 4:
                if (!taskDone[0]) {
                    if (weaponKills[11] >= 5) {
                        taskDone[0] = true;
                        result += taskNames[rank][0] + "\n";
                    }
                }
                if (!taskDone[1]) {
                    if (distance >= 2500) {
                        taskDone[1] = true;
                        result += taskNames[rank][1] + "\n";
                    }
                }
                if (!taskDone[2]) {
                    if (destroyedEnemies >= 50) {
                        taskDone[2] = true;
                        result += taskNames[rank][2] + "\n";
                    }
                }
                if (!taskDone[3]) {
                    if (bonusHits >= 3) {
                        taskDone[3] = true;
                        result += taskNames[rank][3] + "\n";
                    }
                }
                if (!taskDone[4]) {
                    // tankKills is indexed from 0 like the other statistics arrays; this task
                    // needs any count above 0 in entry 1.
                    if (tankKills[1] > 0) {
                        taskDone[4] = true;
                        result += taskNames[rank][4] + "\n";
                    }
                }
                break;
            case 5:
                if (!taskDone[0]) {
                    if (airStrikes > 0) {
                        taskDone[0] = true;
                        result += taskNames[rank][0] + "\n";
                    }
                }
                if (!taskDone[1]) {
                    if (weaponKills[12] >= 5) {
                        taskDone[1] = true;
                        result += taskNames[rank][1] + "\n";
                    }
                }
                if (!taskDone[2]) {
                    if (weaponHits[1] >= 10) {
                        taskDone[2] = true;
                        result += taskNames[rank][2] + "\n";
                    }
                }
                if (!taskDone[3]) {
                    if ((TankGame.mapScreen != null) &&
                            (TankGame.mapScreen.countRegions(0) >= 15)) {
                        taskDone[3] = true;
                        result += taskNames[rank][3] + "\n";
                    }
                }
                break;
            case 6:
                if (!taskDone[0]) {
                    if (airStrikes >= 5) {
                        taskDone[0] = true;
                        result += taskNames[rank][0] + "\n";
                    }
                }
                if (!taskDone[1]) {
                    if (weaponKills[7] >= 25) {
                        taskDone[1] = true;
                        result += taskNames[rank][1] + "\n";
                    }
                }
                if (!taskDone[2]) {
                    if (weaponHits[7] >= 5) {
                        taskDone[2] = true;
                        result += taskNames[rank][2] + "\n";
                    }
                }
                if (!taskDone[3]) {
                    if (specialKills >= 5) {
                        taskDone[3] = true;
                        result += taskNames[rank][3] + "\n";
                    }
                }
                if (!taskDone[4]) {
                    if (destroyedEnemies >= 150) {
                        taskDone[4] = true;
                        result += taskNames[rank][4] + "\n";
                    }
                }
                break;
            case 7:
                if (!taskDone[0]) {
                    if (weaponKills[0] >= 40) {
                        taskDone[0] = true;
                        result += taskNames[rank][0] + "\n";
                    }
                }
                if (!taskDone[1]) {
                    if (weaponHits[9] >= 10) {
                        taskDone[1] = true;
                        result += taskNames[rank][1] + "\n";
                    }
                }
                if (!taskDone[2]) {
                    if (tankKills[2] > 0) {
                        taskDone[2] = true;
                        result += taskNames[rank][2] + "\n";
                    }
                }
                if (!taskDone[3]) {
                    // The task completes only when both countRegions(18) and countRegions(2)
                    // report zero; taskProgress shows their sum as the amount still remaining.
                    if ((TankGame.mapScreen != null) &&
                            (TankGame.mapScreen.countRegions(18) == 0) &&
                            (TankGame.mapScreen.countRegions(2) == 0)) {
                        taskDone[3] = true;
                        result += taskNames[rank][3] + "\n";
                    }
                }
                break;
            case 8:
                if (!taskDone[0]) {
                    if (weaponCounters[3] >= 40) {
                        taskDone[0] = true;
                        result += taskNames[rank][0] + "\n";
                    }
                }
                if (!taskDone[1]) {
                    if (weaponHits[8] >= 25) {
                        taskDone[1] = true;
                        result += taskNames[rank][1] + "\n";
                    }
                }
                if (!taskDone[2]) {
                    if (tankWins[1] > 0) {
                        taskDone[2] = true;
                        result += taskNames[rank][2] + "\n";
                    }
                }
                if (!taskDone[3]) {
                    // Any maxCombo above 0 completes this task, while rank 10 task 3 needs at
                    // least 5.
                    if (maxCombo > 0) {
                        taskDone[3] = true;
                        result += taskNames[rank][3] + "\n";
                    }
                }
                break;
            case 9:
                if (!taskDone[0]) {
                    if (weaponKills[12] >= 30) {
                        taskDone[0] = true;
                        result += taskNames[rank][0] + "\n";
                    }
                }
                if (!taskDone[1]) {
                    if (destroyedEnemies >= 300) {
                        taskDone[1] = true;
                        result += taskNames[rank][1] + "\n";
                    }
                }
                if (!taskDone[2]) {
                    if (weaponHits[7] >= 25) {
                        taskDone[2] = true;
                        result += taskNames[rank][2] + "\n";
                    }
                }
                if (!taskDone[3]) {
                    if ((TankGame.mapScreen != null) &&
                            (TankGame.mapScreen.countRegions(9) == 0)) {
                        taskDone[3] = true;
                        result += taskNames[rank][3] + "\n";
                    }
                }
                break;
            case 10:
                if (!taskDone[0]) {
                    if (weaponCounters[22] > 0) {
                        taskDone[0] = true;
                        result += taskNames[rank][0] + "\n";
                    }
                }
                if (!taskDone[1]) {
                    // Starts as true and fails if any qualifying weapon has a count below 1, so it
                    // passes when every such weapon was used, and also when no weapon qualifies at
                    // all.
                    boolean done = true;
                    for (int i = 0; i < WeaponTable.weaponIds.length; i++) {
                        if (WeaponTable.requiresTech(WeaponTable.weaponIds[i], 1000)) {
                            if (weaponCounters[WeaponTable.weaponIds[i] - 1] < 1) {
                                done = false;
                            }
                        }
                    }
                    if (done) {
                        taskDone[1] = true;
                        result += taskNames[rank][1] + "\n";
                    }
                }
                if (!taskDone[2]) {
                    if (weaponHits[9] >= 25) {
                        taskDone[2] = true;
                        result += taskNames[rank][2] + "\n";
                    }
                }
                if (!taskDone[3]) {
                    if (maxCombo >= 5) {
                        taskDone[3] = true;
                        result += taskNames[rank][3] + "\n";
                    }
                }
                break;
            case 11:
                if (!taskDone[0]) {
                    if (weaponKills[10] >= 40) {
                        taskDone[0] = true;
                        result += taskNames[rank][0] + "\n";
                    }
                }
                if (!taskDone[1]) {
                    if (bonusHits >= 100) {
                        taskDone[1] = true;
                        result += taskNames[rank][1] + "\n";
                    }
                }
                if (!taskDone[2]) {
                    boolean done = true;
                    // All three of weaponKills[31], [32] and [33] (weapon types 32 to 34) need at
                    // least one kill.
                    if (weaponKills[33] < 1) {
                        done = false;
                    }
                    if (weaponKills[32] < 1) {
                        done = false;
                    }
                    if (weaponKills[31] < 1) {
                        done = false;
                    }
                    if (done) {
                        taskDone[2] = true;
                        result += taskNames[rank][2] + "\n";
                    }
                }
                break;
            case 12:
                if (!taskDone[0]) {
                    // Sums the long kill counts of every weapon that requiresTech(id, 1000)
                    // accepts; the compound += narrows each step to int.
                    int count = 0;
                    for (int i = 0; i < WeaponTable.weaponIds.length; i++) {
                        if (WeaponTable.requiresTech(WeaponTable.weaponIds[i], 1000)) {
                            count += weaponKills[WeaponTable.weaponIds[i] - 1];
                        }
                    }
                    if (count >= 50) {
                        taskDone[0] = true;
                        result += taskNames[rank][0] + "\n";
                    }
                }
                if (!taskDone[1]) {
                    if ((TankGame.mapScreen != null) &&
                            (TankGame.mapScreen.countRegions(19) == 0)) {
                        taskDone[1] = true;
                        result += taskNames[rank][1] + "\n";
                    }
                }
                break;
        }
        if (result.equals("")) {
            return null;
        } else {
            return result;
        }
    }

    /**
     * Builds a short status for task idx of the current static rank: "zaliczone" when
     * taskDone[idx] is set, otherwise the current value against the target that checkTasks tests.
     * For example, at rank 0, idx 2 with distance 37 gives "3.7/5". idx must lie within taskDone;
     * from rank 13 on the array is empty, so any idx throws before the default branch. An idx with
     * no case in a known rank falls through to the final message.
     */
    public static String taskProgress(int idx) {
        if (taskDone[idx]) {
            return "zaliczone";
        }
        switch (rank) {
            case 0:
                switch (idx) {
                    case 0:
                        return (weaponCounters[0]) + "/1";
                    case 1:
                        return weaponCounters[14] + "/1";
                    case 2:
                        // distance / 10.0F is a float, so the value is printed with a decimal, for
                        // example 50 shows as "5.0/5".
                        return (distance / 10.0F) + "/5";
                    case 3:
                        return destroyedEnemies + "/1";
                }
                break;
            case 1:
                switch (idx) {
                    case 0:
                        return weaponCounters[2] + "/1";
                    case 1:
                        return weaponCounters[4] + "/1";
                    case 2:
                        return weaponCounters[21] + "/1";
                    case 3:
                        // Region tasks cannot be measured without TankGame.mapScreen, so a fixed
                        // message is returned in its place.
                        if (TankGame.mapScreen == null) {
                            return "Trwają walki, Sytuacja niestabilna.";
                        }
                        // The subtraction happens before the string join because the expression is
                        // evaluated left to right. For example, seven regions gives "2/1", and
                        // fewer than five gives a negative number.
                        return TankGame.mapScreen.countRegions(0) - 5 + "/1";
                    case 4:
                        return destroyedEnemies + "/10";
                }
                break;
            case 2:
                switch (idx) {
                    case 0:
                        return weaponCounters[13] + "/1";
                    case 1:
                        return (distance / 10.0F) + "/100";
                    case 2:
                        return destroyedEnemies + "/20";
                    case 3:
                        if (TankGame.mapScreen == null) {
                            return "Trwają walki, Sytuacja niestabilna.";
                        }
                        return TankGame.mapScreen.countRegions(0) - 5 + "/4";
                }
                break;
            case 3:
                switch (idx) {
                    case 0:
                        // Returns a fixed "0/1" without counting; the actual test runs in
                        // checkTasks.
                        return "0/1";
                    case 1:
                        return weaponKills[1] + "/5";
                    case 2:
                        return weaponKills[13] + "/5";
                    case 3:
                        return bonusHits + "/1";
                    case 4:
                        return specialKills + "/1";
                }
                break;
            case 4:
                switch (idx) {
                    case 0:
                        return weaponKills[11] + "/5";
                    case 1:
                        return (distance / 10.0F) + "/250";
                    case 2:
                        return destroyedEnemies + "/50";
                    case 3:
                        return bonusHits + "/3";
                    case 4:
                        return tankKills[1] + "/1";
                }
                break;
            case 5:
                switch (idx) {
                    case 0:
                        return airStrikes + "/1";
                    case 1:
                        return weaponKills[12] + "/5";
                    case 2:
                        return weaponHits[1] + "/10";
                    case 3:
                        if (TankGame.mapScreen == null) {
                            return "Trwają walki, Sytuacja niestabilna.";
                        }
                        return TankGame.mapScreen.countRegions(0) - 5 + "/10";
                }
                break;
            case 6:
                switch (idx) {
                    case 0:
                        return airStrikes + "/5";
                    case 1:
                        return weaponKills[7] + "/25";
                    case 2:
                        return weaponHits[7] + "/5";
                    case 3:
                        return specialKills + "/5";
                    case 4:
                        return destroyedEnemies + "/150";
                }
                break;
            case 7:
                switch (idx) {
                    case 0:
                        return weaponKills[0] + "/40";
                    case 1:
                        return weaponHits[9] + "/10";
                    case 2:
                        return tankKills[2] + "/1";
                    case 3:
                        if (TankGame.mapScreen == null) {
                            return "Trwają walki, Sytuacja niestabilna.";
                        }
                        // Shows how many regions are left as the sum of the two counts that
                        // checkTasks needs to be zero.
                        return "zostalo " + (TankGame.mapScreen.countRegions(18) +
                                TankGame.mapScreen.countRegions(2));
                }
                break;
            case 8:
                switch (idx) {
                    case 0:
                        return weaponCounters[3] + "/40";
                    case 1:
                        return weaponHits[8] + "/25";
                    case 2:
                        return tankWins[1] + "/1";
                    case 3:
                        return maxCombo + "/1";
                }
                break;
            case 9:
                switch (idx) {
                    case 0:
                        return weaponKills[12] + "/30";
                    case 1:
                        return destroyedEnemies + "/300";
                    case 2:
                        return weaponHits[7] + "/25";
                    case 3:
                        if (TankGame.mapScreen == null) {
                            return "Trwają walki, Sytuacja niestabilna.";
                        }
                        return "zostalo " + TankGame.mapScreen.countRegions(9);
                }
                break;
            case 10:
                switch (idx) {
                    case 0:
                        return weaponCounters[22] + "/1";
                    case 1:
                        // Counts the weapons that requiresTech(id, 1000) accepts as the total, and
                        // those already fired as done, the same set that checkTasks rank 10 task 1
                        // requires in full.
                        int done = 0;
                        int total = 0;
                        for (int i = 0; i < WeaponTable.weaponIds.length; i++) {
                            if (WeaponTable.requiresTech(WeaponTable.weaponIds[i], 1000)) {
                                total++;
                                if (weaponCounters[WeaponTable.weaponIds[i] - 1] > 0) {
                                    done++;
                                }
                            }
                        }
                        return done + "/" + total;
                    case 2:
                        return weaponHits[9] + "/25";
                    case 3:
                        return maxCombo + "/5";
                }
                break;
            case 11:
                switch (idx) {
                    case 0:
                        return weaponKills[10] + "/40";
                    case 1:
                        return bonusHits + "/100";
                    case 2:
                        // Counts how many of the three weapon kill slots that checkTasks rank 11
                        // task 2 checks are above zero.
                        int done = 0;
                        if (weaponKills[33] > 0) {
                            done++;
                        }
                        if (weaponKills[31] > 0) {
                            done++;
                        }
                        if (weaponKills[32] > 0) {
                            done++;
                        }
                        return done + "/3";
                }
                break;
            case 12:
                switch (idx) {
                    case 0:
                        // Repeats the kill sum from checkTasks rank 12 task 0, so the shown number
                        // matches what that test compares with 50.
                        int count = 0;
                        for (int i = 0; i < WeaponTable.weaponIds.length; i++) {
                            if (WeaponTable.requiresTech(WeaponTable.weaponIds[i], 1000)) {
                                count += weaponKills[WeaponTable.weaponIds[i] - 1];
                            }
                        }
                        return count + "/50";
                    case 1:
                        if (TankGame.mapScreen == null) {
                            return "Trwają walki, Sytuacja niestabilna.";
                        }
                        return "zostalo " + TankGame.mapScreen.countRegions(19);
                }
                break;
            default:
                return "Brak definicji zadan dla tej rangi !";
        }
        return "Brak definicji zadania !";
    }

    /**
     * Joins the task name and description for the given rank and index with a progress string.
     * That progress string comes from taskProgress, which reads the static rank and taskDone
     * rather than the rank argument.
     */
    public static String taskText(int rank, int idx) {
        String result = "Zadanie: " + taskNames[rank][idx] + " (" + taskProgress(idx) +
                ")\n\nOpis: " + taskDescriptions[rank][idx];
        return result;
    }

    /**
     * Forces a task to its finished state by setting the counter that its checkTasks test reads to
     * the threshold, often also granting weapons through TankGame.profileData.addWeapon(type,
     * amount). It does not set taskDone itself; the next checkTasks does that. It returns true
     * only for region tasks, which unlock map regions and save slot 4. Every other task, and any
     * unknown rank or task, returns false.
     */
    public static boolean completeTask(int rank, int task) {
        switch (rank) {
            case 0:
                switch (task) {
                    case 0:
                        // setWeaponCounter takes the 1-based type, so type 1 fills
                        // weaponCounters[0], the slot that checkTasks rank 0 task 0 tests.
                        setWeaponCounter(1, 1);
                        return false;
                    case 1:
                        setWeaponCounter(15, 1);
                        return false;
                    case 2:
                        // Setting distance to exactly 50 meets the threshold in checkTasks;
                        // assignment replaces the old value rather than adding to it.
                        distance = 50;
                        return false;
                    case 3:
                        destroyedEnemies = 1;
                        return false;
                }
                return false;
            case 1:
                switch (task) {
                    case 0:
                        setWeaponCounter(3, 1);
                        TankGame.profileData.addWeapon(3, 3);
                        return false;
                    case 1:
                        setWeaponCounter(5, 1);
                        TankGame.profileData.addWeapon(5, 3);
                        return false;
                    case 2:
                        setWeaponCounter(22, 1);
                        TankGame.profileData.addWeapon(22, 3);
                        return false;
                    case 3:
                        // When no map screen exists yet, one is created and slot 4 is loaded into
                        // it before the unlock, so the unlock does not apply to an empty map; slot
                        // 4 is then saved again.
                        if (TankGame.mapScreen == null) {
                            TankGame.mapScreen = new WarMapScreen();
                            TankGame.instance.loadSlot(4);
                        }
                        TankGame.mapScreen.unlockRegions(0);
                        TankGame.instance.saveSlot(4);
                        return true;
                    case 4:
                        destroyedEnemies = 10;
                        return false;
                }
                return false;
            case 2:
                switch (task) {
                    case 0:
                        setWeaponCounter(14, 1);
                        TankGame.profileData.addWeapon(14, 3);
                        return false;
                    case 1:
                        distance = 1000;
                        // Besides meeting the distance threshold, this grants 50 of weapon type
                        // 20.
                        TankGame.profileData.addWeapon(20, 50);
                        return false;
                    case 2:
                        destroyedEnemies = 20;
                        return false;
                    case 3:
                        if (TankGame.mapScreen == null) {
                            TankGame.mapScreen = new WarMapScreen();
                            TankGame.instance.loadSlot(4);
                        }
                        TankGame.mapScreen.unlockRegions(1);
                        TankGame.instance.saveSlot(4);
                        return true;
                }
                return false;
            case 3:
                switch (task) {
                    case 0:
                        // Type 31 fills weaponCounters[30]; checkTasks only accepts this if
                        // WeaponTable.requiresTech(31, 1000) holds for that type.
                        setWeaponCounter(31, 1);
                        TankGame.profileData.addWeapon(31, 2);
                        return false;
                    case 1:
                        // setWeaponKills(2, 5) fills weaponKills[1], the slot that checkTasks rank
                        // 3 task 1 compares with 5.
                        setWeaponKills(2, 5);
                        TankGame.profileData.addWeapon(2, 5);
                        return false;
                    case 2:
                        setWeaponKills(14, 5);
                        TankGame.profileData.addWeapon(14, 5);
                        return false;
                    case 3:
                        bonusHits = 1;
                        return false;
                    case 4:
                        specialKills = 1;
                        return false;
                }
                return false;
            case 4:
                switch (task) {
                    case 0:
                        setWeaponKills(12, 5);
                        TankGame.profileData.addWeapon(12, 5);
                        return false;
                    case 1:
                        distance = 2500;
                        TankGame.profileData.addWeapon(20, 50);
                        return false;
                    case 2:
                        destroyedEnemies = 50;
                        return false;
                    case 3:
                        bonusHits = 3;
                        return false;
                    case 4:
                        // Sets tankKills[1] directly, since the arrays are indexed from 0,
                        // matching the checkTasks test for rank 4 task 4.
                        tankKills[1] = 1;
                        return false;
                }
                return false;
            case 5:
                switch (task) {
                    case 0:
                        airStrikes = 1;
                        return false;
                    case 1:
                        setWeaponKills(13, 5);
                        TankGame.profileData.addWeapon(13, 3);
                        return false;
                    case 2:
                        // setWeaponHits(2, 10) fills weaponHits[1], which rank 5 task 2 requires
                        // to reach 10.
                        setWeaponHits(2, 10);
                        TankGame.profileData.addWeapon(2, 5);
                        return false;
                    case 3:
                        if (TankGame.mapScreen == null) {
                            TankGame.mapScreen = new WarMapScreen();
                            TankGame.instance.loadSlot(4);
                        }
                        TankGame.mapScreen.unlockRegions(2);
                        TankGame.instance.saveSlot(4);
                        return true;
                }
                return false;
            case 6:
                switch (task) {
                    case 0:
                        airStrikes = 5;
                        return false;
                    case 1:
                        setWeaponKills(8, 25);
                        TankGame.profileData.addWeapon(8, 5);
                        return false;
                    case 2:
                        setWeaponHits(8, 5);
                        TankGame.profileData.addWeapon(8, 5);
                        return false;
                    case 3:
                        specialKills = 5;
                        return false;
                    case 4:
                        destroyedEnemies = 150;
                        return false;
                }
                return false;
            case 7:
                switch (task) {
                    case 0:
                        // The only weapon task here that grants no weapon; it just sets
                        // weaponKills[0] to 40.
                        setWeaponKills(1, 40);
                        return false;
                    case 1:
                        setWeaponHits(10, 10);
                        TankGame.profileData.addWeapon(10, 5);
                        return false;
                    case 2:
                        tankKills[2] = 1;
                        return false;
                    case 3:
                        if (TankGame.mapScreen == null) {
                            TankGame.mapScreen = new WarMapScreen();
                            TankGame.instance.loadSlot(4);
                        }
                        TankGame.mapScreen.unlockRegions(3);
                        TankGame.instance.saveSlot(4);
                        return true;
                }
                return false;
            case 8:
                switch (task) {
                    case 0:
                        // setWeaponCounter(4, 40) fills weaponCounters[3], the count that rank 8
                        // task 0 compares with 40.
                        setWeaponCounter(4, 40);
                        TankGame.profileData.addWeapon(4, 10);
                        return false;
                    case 1:
                        setWeaponHits(9, 25);
                        TankGame.profileData.addWeapon(9, 5);
                        return false;
                    case 2:
                        tankWins[1] = 1;
                        return false;
                    case 3:
                        maxCombo = 1;
                        return false;
                }
                return false;
            case 9:
                switch (task) {
                    case 0:
                        setWeaponKills(13, 30);
                        TankGame.profileData.addWeapon(13, 10);
                        return false;
                    case 1:
                        destroyedEnemies = 300;
                        return false;
                    case 2:
                        setWeaponHits(8, 25);
                        TankGame.profileData.addWeapon(8, 15);
                        return false;
                    case 3:
                        if (TankGame.mapScreen == null) {
                            TankGame.mapScreen = new WarMapScreen();
                            TankGame.instance.loadSlot(4);
                        }
                        TankGame.mapScreen.unlockRegions(4);
                        TankGame.instance.saveSlot(4);
                        return true;
                }
                return false;
            case 10:
                switch (task) {
                    case 0:
                        setWeaponCounter(23, 1);
                        TankGame.profileData.addWeapon(23, 3);
                        return false;
                    case 1:
                        // Marks each qualifying weapon that has never been fired as fired once and
                        // grants two of it; weapons already used are left as they are.
                        for (int i = 0; i < WeaponTable.weaponIds.length; i++) {
                            if (WeaponTable.requiresTech(WeaponTable.weaponIds[i], 1000)) {
                                if (weaponCounters[WeaponTable.weaponIds[i] - 1] == 0) {
                                    setWeaponCounter(WeaponTable.weaponIds[i], 1);
                                    TankGame.profileData.addWeapon(WeaponTable.weaponIds[i], 2);
                                }
                            }
                        }
                        return false;
                    case 2:
                        setWeaponHits(10, 25);
                        TankGame.profileData.addWeapon(10, 15);
                        return false;
                    case 3:
                        maxCombo = 5;
                        return false;
                }
                return false;
            case 11:
                switch (task) {
                    case 0:
                        setWeaponKills(11, 40);
                        TankGame.profileData.addWeapon(11, 10);
                        return false;
                    case 1:
                        bonusHits = 100;
                        return false;
                    case 2:
                        // Each check maps a 0-based slot to the 1-based setter: slot 33 is type
                        // 34, slot 32 is type 33, and slot 31 is type 32. Only the missing ones
                        // are filled and granted.
                        if (weaponKills[33] == 0) {
                            setWeaponKills(34, 1);
                            TankGame.profileData.addWeapon(34, 3);
                        }
                        if (weaponKills[32] == 0) {
                            setWeaponKills(33, 1);
                            TankGame.profileData.addWeapon(33, 3);
                        }
                        if (weaponKills[31] == 0) {
                            setWeaponKills(32, 1);
                            TankGame.profileData.addWeapon(32, 3);
                        }
                        return false;
                }
                return false;
            case 12:
                switch (task) {
                    case 0:
                        // Sums the kills of the qualifying weapons while granting two of each,
                        // then raises weaponKills[32] by the shortfall, 50 minus the sum. For
                        // example, a sum of 20 adds 30, bringing the total to 50 when type 33 is
                        // among the counted weapons.
                        int count = 0;
                        for (int i = 0; i < WeaponTable.weaponIds.length; i++) {
                            if (WeaponTable.requiresTech(WeaponTable.weaponIds[i], 1000)) {
                                count += weaponKills[WeaponTable.weaponIds[i] - 1];
                                TankGame.profileData.addWeapon(WeaponTable.weaponIds[i], 2);
                            }
                        }
                        setWeaponKills(33, (weaponKills[32] + (50 - count)));
                        return false;
                    case 1:
                        // The final region task follows the same steps as the others: it makes
                        // sure a map screen exists with slot 4 loaded, unlocks the regions, and
                        // saves slot 4.
                        if (TankGame.mapScreen == null) {
                            TankGame.mapScreen = new WarMapScreen();
                            TankGame.instance.loadSlot(4);
                        }
                        TankGame.mapScreen.unlockRegions(5);
                        TankGame.instance.saveSlot(4);
                        return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * A null or empty taskDone returns false, so from rank 13 on, where the array is empty, this
     * never reports every task done.
     */
    public static boolean allTasksDone() {
        if ((taskDone != null) && (taskDone.length > 0)) {
            for (int i = 0; i < taskDone.length; i++) {
                if (!taskDone[i]) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    // lets a checked exception pass through a method that does not declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased when compiled, so the original throwable is thrown as it is; the
        // RuntimeException return type exists only so callers can write throw rethrow(e).
        throw (T) thrown;
    }

}
