/*
 * Starts the emulator, answers the sound prompt with the right soft key, dismisses the splash with
 * '5', and checks that three keys on the name entry give the soldier the name "pavoc" and a
 * gender.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsToTheSoldierScreenAndTakesHisName() throws Exception {
        Phone phone = Phone.start();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(ImageCanvas.class);
        phone.press('5');
        PetCanvas soldier = phone.waitFor(PetCanvas.class);
        Pet pet = (Pet) Phone.field(phone.midlet, "gameData");
        // Keys sent before name entry opens would be lost, so the test waits for it.
        phone.until(() -> (Boolean) Phone.field(soldier, "nameEntryActive"));

        phone.press('7');
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);

        assertEquals("pavoc", pet.petName);
        assertTrue(pet.hasGender());
    }
}
