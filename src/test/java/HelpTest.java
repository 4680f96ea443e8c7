/*
 * Goes through the Help screen from the soldier's menu. It reads and scrolls a detail page, opens
 * section 1 and comes back, then resets the soldier. It then hibernates, and afterwards loads a
 * new Pet from storage to check what was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The Help screen: its pages, the Battleships submenu, Reset and Hibernate. */
public class HelpTest {

    @Test
    public void readsPagesResetsAndHibernates() throws Exception {
        Phone phone = Phone.startToSoldier();
        GameContext game = (GameContext) Phone.field(phone.midlet, "gameContext");
        Pet pet = (Pet) Phone.field(phone.midlet, "gameData");
        // A name and 500 money are given so that the effect of Reset can be seen.
        pet.setName("pavoc");
        pet.setGender(0);
        pet.addMoney(500);
        phone.toMenu(Phone.RIGHT_SOFT);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.RIGHT_SOFT);
        HelpCanvas help = phone.waitFor(HelpCanvas.class);

        phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.field(help, "showingDetail"));
        phone.press(Phone.DOWN);
        // One DOWN on a detail page moves the scroll offset to 1.
        assertEquals("a long page scrolls", 1, Phone.field(help, "scrollOffset"));
        phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        assertEquals(1, Phone.field(help, "section"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.field(help, "section"));
        // Coming back from section 1 keeps the selection on the fourth entry, index 3.
        assertEquals(3, Phone.field(help, "selectedIndex"));

        for (int i = 0; i < 5; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.RIGHT_SOFT);
        // The first RIGHT_SOFT asks the question and the second confirms it, which clears the name
        // and money.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("", pet.petName);
        assertEquals(0, pet.money);
        phone.press(Phone.RIGHT_SOFT);

        // The soldier is named and given money again, so that Hibernate can be seen to keep them.
        pet.setName("pavoc");
        pet.setGender(0);
        pet.addMoney(100);
        phone.press(Phone.UP);
        phone.press(Phone.RIGHT_SOFT);
        // Under the Hibernate question the joystick does nothing, so Yes hibernates and resets
        // nothing.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        assertTrue((Boolean) Phone.field(help, "hibernating"));
        assertEquals(100, pet.money);
        phone.press(Phone.RIGHT_SOFT);
        // Hibernate saves the soldier before the MIDlet ends, and its end takes it off the bridge.
        phone.until(() -> MIDletBridge.getMIDletContext(phone.midlet) == null);
        // A new Pet on the same game context reads back the saved name and readiness.
        Pet woken = new Pet(game);
        woken.load();
        assertEquals("pavoc", woken.petName);
        assertEquals(pet.getReadinessPercent(1000), woken.getReadinessPercent(1000));
    }
}
