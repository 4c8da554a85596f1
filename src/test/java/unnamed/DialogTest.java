/*
 * Plays the game's message boxes through the key and nickname helpers of Game and checks what they
 * hand back. The tests read GameScreen.mode, the open dialog's options, CampaignScreen state and
 * the profile name. One test picks an option in the shop's closing question and follows it back to
 * the main menu. The other feeds refused and accepted nicknames into the nickname box.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import pl.ctsms.wojna.TankGame;

public class DialogTest {
    /**
     * Polls through Game.waitUntil until the display's current displayable is a TextBox, which is
     * how the nickname prompt appears.
     */
    private static void waitForNicknameBox() throws Exception {
        Game.waitUntil("the nickname box", new Game.Condition() {
            public boolean holds() {
                return GameScreen.display.getCurrent() instanceof TextBox;
            }
        });
    }

    /**
     * The mode is final because the anonymous Condition reads it on each poll.
     */
    private static void waitMode(final int mode) throws Exception {
        Game.waitUntil("GameScreen mode " + mode, new Game.Condition() {
            public boolean holds() {
                return GameScreen.mode == mode;
            }
        });
    }

    @Test
    public void theChosenOptionReachesTheScreenThatAsked() throws Exception {
        // Game.start launches the MIDlet only once per JVM, so this test may pick up the game in
        // whatever state an earlier test left.
        Game.start();
        Game.waitUntil("the menu's canvas", new Game.Condition() {
            public boolean holds() { // shown again a moment after a nickname box: it drops keys until then
                return TankGame.gameScreen.isShown() && GameScreen.mode == 0;
            }
        });
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        waitMode(1);
        assertEquals(8, CampaignScreen.activeDialog.getMode());
        // SOFT_RIGHT accepts the dialog checked above, and the game moves on to screen 4, the
        // shop.
        Game.press(Game.SOFT_RIGHT);
        Game.waitScreen(4);
        waitMode(0);
        // the shop asks "Koniec zakupów?" with Walcz! / Auto zakupy / Wróć do menu / Kontynuuj zakupy
        Game.press(Game.SOFT_RIGHT);
        waitMode(1);
        assertSame(GameScreen.SHOP_MENU_OPTIONS, TankGame.gameScreen.dialog.options);
        // Three DOWNs and one UP give a net two steps down, from the first option to the third,
        // Wróć do menu, so screen 2 is expected next.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitScreen(2);
        waitMode(0);
        assertEquals(0, CampaignScreen.gameMode);
    }

    @Test
    public void aNicknameWithACharacterOutsideTheSetIsRefused() throws Exception {
        Game.start();
        // With the name cleared, validateNickname opens the nickname box that the loop waits for.
        TankGame.profileData.name = "";
        Profile.validateNickname();
        // One name holds a space and the other a symbol outside the allowed set.
        String[] refused = {"Jan Kos", "Tank\u20ac"};
        for (int i = 0; i < refused.length; i++) {
            waitForNicknameBox();
            Game.nickname(refused[i]);
            // A refusal shows a message box (mode 1) with only the OK options and leaves the name
            // empty. Answering option 0 closes it, and the nickname box comes back for the next
            // name.
            assertEquals(refused[i], 1, GameScreen.mode);
            assertSame(GameScreen.OK_OPTIONS, TankGame.gameScreen.dialog.options);
            assertEquals("", TankGame.profileData.name);
            Game.answer(0);
        }
        waitForNicknameBox();
        Game.nickname("\u0141\u00f3d\u017a_#1");
        assertEquals("\u0141\u00f3d\u017a_#1", TankGame.profileData.name);
        assertEquals(0, GameScreen.mode);
    }
}
