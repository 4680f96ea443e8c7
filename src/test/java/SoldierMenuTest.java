/*
 * Drives the running emulator to the main menu with an unnamed soldier and reads the menu's
 * private fields by reflection. It checks that the item needing a name is refused, that the
 * selection wraps at both ends, and that the sound item cycles through four settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The soldier screen and the main menu, with a soldier who has no name yet. */
public class SoldierMenuTest {

    @Test
    public void menuRefusesAnUnnamedSoldierWrapsAndCyclesTheSound() throws Exception {
        Phone phone = Phone.startToSoldier();
        GameContext game = (GameContext) Phone.field(phone.midlet, "gameContext");
        // toMenu also clears any random attack message, so the next key reaches the menu.
        PetMenuCanvas menu = phone.toMenu(Phone.RIGHT_SOFT);

        phone.press(Phone.DOWN);
        // The second item is refused: a message appears and the state stays STATE_MENU.
        phone.press(Phone.RIGHT_SOFT);
        assertTrue((Boolean) Phone.field(menu, "showingMessage"));
        assertTrue(((String) Phone.field(menu, "message")).indexOf("name your Soldier") > 0);
        assertEquals(PetMenuCanvas.STATE_MENU, menu.state);
        phone.press('1');
        assertFalse((Boolean) Phone.field(menu, "showingMessage"));

        phone.press(Phone.UP);
        phone.press(Phone.UP);
        // Two UPs from index 1 go to 0 and then wrap to 7, so the menu has eight items.
        assertEquals(7, Phone.field(menu, "selectedIndex"));
        phone.press(Phone.DOWN);
        assertEquals(0, Phone.field(menu, "selectedIndex"));

        // Five DOWNs from 0 reach index 5, the sound item.
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.DOWN);
        }
        String[] labels = {"Sound: On (quiet)", "Sound: On (medium)", "Sound: On (loud)", "Sound: Off"};
        // "Off" leaves the volume at 100 and turns useVolume off instead.
        int[] volumes = {33, 66, 100, 100};
        for (int i = 0; i < labels.length; i++) {
            phone.press(Phone.FIRE);
            assertEquals(labels[i], ((String[]) Phone.field(menu, "menuItems"))[5]);
            assertEquals(i < 3, game.soundPlayer.useVolume);
            assertEquals(volumes[i], Phone.field(game.soundPlayer, "volume"));
        }

        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(PetCanvas.class);
    }
}
