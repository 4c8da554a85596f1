/*
 * Checks that starting the game opens the main menu (screen 2) with the profile's nickname
 * "Tester".
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import pl.ctsms.wojna.TankGame;

public class StartTest {
    @Test
    public void startsAtTheMainMenuWithTheNickname() throws Exception {
        Game.start();
        assertEquals(2, TankGame.screenId);
        assertEquals("Tester", TankGame.profileData.name);
    }
}
