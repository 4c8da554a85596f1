package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import pl.ctsms.wojna.TankGame;

public class TankGameTest {
    /**
     * iq 0 is the human tank; the turn counts only once no message box is up and Game.battleIdle
     * holds.
     */
    private static final Game.Condition PLAYER_TURN = new Game.Condition() {
        public boolean holds() {
            return TankGame.screenId == 3 && Battle.battlePhase == 1 && GameScreen.mode != 1
                    && Battle.tanks[Battle.currentTankIndex].iq == 0 && Game.battleIdle();
        }
    };

    /** The computers' turns may take longer than one Game.waitUntil. */
    private static void waitPlayerTurn() throws Exception {
        // Up to three waits may time out while the computers play; only the last wait's failure
        // fails the test.
        for (int i = 0; i < 3 && !PLAYER_TURN.holds(); i++) {
            try {
                Game.waitUntil("the player's turn", PLAYER_TURN);
            } catch (AssertionError e) {
                // still the computers' turns
            }
        }
        Game.waitUntil("the player's turn", PLAYER_TURN);
    }

    /** Snapshot of the battle: set-up values, then per tank position, hp, angle, power; then the terrain. */
    private static String battleState() {
        StringBuffer s = new StringBuffer();
        // The string compares two battles value by value, so anything lost on saving shows as a
        // mismatch.
        s.append(CampaignScreen.gameMode).append(' ').append(Battle.battleCount).append(' ')
                .append(Battle.battleNumber).append(' ').append(Battle.tankCount).append(' ').append(Battle.level)
                .append(' ').append(Battle.wind).append(" |");
        for (int i = 0; i < Battle.tanks.length; i++) {
            Unit t = Battle.tanks[i];
            s.append(' ').append(t.name).append(':').append(t.iq).append(':').append(t.posX).append(',')
                    .append(t.posY).append(':').append(t.hp).append(':').append(t.angle).append(':')
                    .append(t.shotPower).append(':').append(t.money);
        }
        s.append(" |");
        // Every 40th of the 800 columns: 20 terrain samples.
        for (int x = 0; x < 800; x += 40) {
            s.append(' ').append(Battle.terrainHeights[x]);
        }
        return s.toString();
    }

    /** Starts the game (once) and brings up a fresh main menu, cursor on Kampania, ready for keys. */
    private static void menu() throws Exception {
        Game.start();
        // Cleared so the wait below passes only on a menu built after this request.
        TankGame.menuScreen = null;
        TankGame.instance.requestScreen(2);
        Game.waitUntil("the main menu", new Game.Condition() {
            public boolean holds() {
                // the canvas drops keys until it is shown again after the nickname box
                return TankGame.screenId == 2 && TankGame.menuScreen != null && TankGame.gameScreen.isShown();
            }
        });
    }

    @Test
    public void battleSavedWithZapiszIWyjdzComesBackThroughKontynuuj() throws Exception {
        menu();
        // Manewry -> set-up panel -> shop -> "Walcz!"
        Game.manoeuvreBattle();
        Game.answer(0); // the one-time controls hint
        waitPlayerTurn();
        // Kept to prove the resumed battle is a new object, not the one left behind.
        Battle before = TankGame.playScreen;
        // the left soft key cycles Celowanie -> Jeżdżenie -> Kamera -> Wyjście (no Zadania outside the campaign)
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.FIRE);
        Game.waitUntil("Przerwa w boju?", new Game.Condition() {
            public boolean holds() {
                return GameScreen.mode == 1 && TankGame.gameScreen.dialog.options == GameScreen.SURRENDER_OPTIONS;
            }
        });
        String saved = battleState();
        Game.answer(1); // "Zapisz i wyjdź"
        Game.waitScreen(2);
        // Leaving drops the battle object, so only the saved data can bring it back.
        assertNull(TankGame.playScreen);
        assertEquals(0, CampaignScreen.gameMode);
        // the menu now offers Kontynuuj (4th entry); Manewry is the only saved game, so it resumes at once
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitScreen(3);
        assertNotSame(before, TankGame.playScreen);
        assertEquals(saved, battleState());
        waitPlayerTurn();
    }

    @Test
    public void campaignMapLeftForTheShopComesBackWithItsRegions() throws Exception {
        menu();
        Game.press(Game.FIRE); // Kampania: a new campaign
        Game.waitScreen(5);
        Game.answer(0); // the map hint
        Game.answer(0); // the opening story
        Game.waitUntil("the map's choice", Game.MAP_CHOICE);
        Game.press(Game.FIRE); // Szkolenie
        Game.waitScreen(4);
        Game.press(Game.SOFT_RIGHT);
        Game.answer(2); // "Wróć do mapy"
        Game.waitUntil("the map's choice", Game.MAP_CHOICE);
        Game.press(Game.FIRE); // the map was saved when it was left, so Szkolenie is still there
        Game.waitScreen(4);
    }

    @Test
    public void restartingTheCampaignLeavesTheMapWithoutItsHint() throws Exception {
        menu();
        Game.press(Game.FIRE); // Kampania
        // Up to 20 presses, 300 ms apart, close whichever boxes a new campaign opens first.
        for (int i = 0; i < 20 && !Game.MAP_CHOICE.holds(); i++) {
            Game.press(Game.FIRE); // the hint and the story of a new campaign
            Thread.sleep(300);
        }
        Game.waitUntil("the map's choice", Game.MAP_CHOICE);
        Profile.ammoType = 0; // set-up: lives gone, a hint not yet seen
        CampaignScreen.penaltyPending = true;
        TankGame.instance.hintFlags &= ~2;
        Game.waitUntil("the ransom question", new Game.Condition() {
            public boolean holds() {
                return GameScreen.mode == 1 && TankGame.gameScreen.dialog.options == GameScreen.YES_OR_RESTART;
            }
        });
        Game.answer(1); // Zacznę od nowa
        Game.waitScreen(2);
        Thread.sleep(500);
        assertEquals(0, GameScreen.mode);
        assertEquals(0, TankGame.instance.hintFlags & 2); // the next Kampania starts with it
    }

    @Test
    public void byteFormatsRoundTrip() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TankGame.writeString(out, null);
        TankGame.writeString(out, "");
        TankGame.writeString(out, "Żółć gęślą jaźń ŁĄ");
        TankGame.writeLong(out, -1L, 4);
        TankGame.writeLong(out, -123456789L, 4);
        TankGame.writeLong(out, 0xFFFFFFFFL, 4);
        TankGame.writeLong(out, -2L, 2);
        TankGame.writeLong(out, Long.MIN_VALUE + 5, 8);
        TankGame.writeFloat(out, -3.75F);
        TankGame.writeFloat(out, Float.NaN);
        byte[] bytes = out.toByteArray();
        // Worked: null and "" take a 4-byte length each; the 18-character string takes its length
        // plus 2 bytes a character, 40; the longs take their given widths, 4+4+4+2+8; each float
        // 4; 78 in all.
        assertEquals(4 + 4 + 4 + 2 * 18 + 4 + 4 + 4 + 2 + 8 + 4 + 4, bytes.length);
        // big-endian: the first null string is the length -1
        assertArrayEquals(new byte[] {-1, -1, -1, -1}, new byte[] {bytes[0], bytes[1], bytes[2], bytes[3]});
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        assertNull(TankGame.readString(in));
        assertEquals("", TankGame.readString(in));
        assertEquals("Żółć gęślą jaźń ŁĄ", TankGame.readString(in));
        assertEquals(-1L, TankGame.readLong(in, 4));
        assertEquals(-123456789L, TankGame.readLong(in, 4));
        // 0xFFFFFFFF in 4 bytes reads back as -1, because the reader sign-extends from the top
        // written byte.
        assertEquals(-1L, TankGame.readLong(in, 4)); // only the low 4 bytes were written
        // Two bytes of -2 also come back sign-extended.
        assertEquals(-2L, TankGame.readLong(in, 2));
        assertEquals(Long.MIN_VALUE + 5, TankGame.readLong(in, 8));
        assertEquals(-3.75F, TankGame.readFloat(in), 0.0F);
        // JUnit's float assertEquals counts NaN equal to NaN, so the NaN must survive the round
        // trip.
        assertEquals(Float.NaN, TankGame.readFloat(in), 0.0F);
        // the end of the data throws, so that a cut record falls back instead of loading zeros
        try {
            TankGame.readLong(in, 4);
            throw new AssertionError("read past the end");
        } catch (RuntimeException expected) {
        }
        // a damaged string length does not allocate or read garbage
        ByteArrayOutputStream bad = new ByteArrayOutputStream();
        // A length of 1000000 with no characters after it must throw rather than read on.
        TankGame.writeLong(bad, 1000000, 4);
        try {
            TankGame.readString(new ByteArrayInputStream(bad.toByteArray()));
            throw new AssertionError("read a string past the end");
        } catch (RuntimeException expected) {
        }
    }

    /**
     * The map arrows' arcsin/arccos hold past |x| 0.707, where their arctan series alone diverges; a quarter turn keeps
     * the length, square to the vector.
     */
    @Test
    public void arcsinArccosAndRotateKeepTheirAngles() {
        // Tolerance 1e-3 radians; 0.8, 1 and -0.9 all lie past 0.707.
        assertEquals(Math.asin(0.8), FrontEvents.arcsin(0.8F), 1e-3);
        assertEquals(Math.PI / 2, FrontEvents.arcsin(1F), 1e-3);
        assertEquals(Math.acos(-0.9), FrontEvents.arccos(-0.9F), 1e-3);
        Vector2 v = new Vector2(3F, 4F);
        // A quarter turn of (3, 4) keeps its length 5 and gives a dot product of 0 with the
        // original.
        v.rotate((float) (Math.PI / 2));
        assertEquals(5F, v.length(), 1e-3);
        assertEquals(0F, Vector2.dot(v, new Vector2(3F, 4F)), 1e-3);
    }

    @Test
    public void translateKeyTurnsTheArrowsWhenTheFrameIsRotated() throws Exception {
        menu();
        GameScreen box = TankGame.gameScreen;
        int up = box.getKeyCode(javax.microedition.lcdui.Canvas.UP);
        int down = box.getKeyCode(javax.microedition.lcdui.Canvas.DOWN);
        int left = box.getKeyCode(javax.microedition.lcdui.Canvas.LEFT);
        int right = box.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT);
        int fire = box.getKeyCode(javax.microedition.lcdui.Canvas.FIRE);
        int orientation = box.orientation;
        // orientation is shared state of the canvas, so it is put back even when an assertion
        // fails.
        try {
            box.orientation = 0;
            // At orientation 0 the arrows and fire map to fixed codes, -21 and -22 map to -6 and
            // -7, and other codes pass through unchanged.
            assertArrayEquals(new int[] {-1, -2, -3, -4, -5, -6, -7, 48, 55, 109, -6, -7},
                    translate(new int[] {up, down, left, right, fire, -6, -7, 48, 55, 109, -21, -22}));
            // At orientation 5 the four arrows come out permuted, while fire and other keys keep
            // their codes.
            box.orientation = 5;
            assertArrayEquals(new int[] {-3, -4, -2, -1, -5, -6, 55},
                    translate(new int[] {up, down, left, right, fire, -6, 55}));
        } finally {
            box.orientation = orientation;
        }
    }

    private static int[] translate(int[] raw) {
        int[] r = new int[raw.length];
        for (int i = 0; i < raw.length; i++) {
            r[i] = TankGame.translateKey(raw[i]);
        }
        return r;
    }
}
