/*
 * Drives the Logistics shop and the Armoury through the emulator for a soldier who is named and
 * paid through Pet setters instead of keys. Purchases are checked through the pet's money and item
 * counts, and arming through the strength and morale they change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Logistics and Major's Stats with the Armoury, for a named soldier. */
public class StoresTest {

    @Test
    public void buysInLogisticsAndArmsInTheArmoury() throws Exception {
        Phone phone = Phone.startToSoldier();
        Pet pet = (Pet) Phone.field(phone.midlet, "gameData");
        pet.setName("pavoc");
        pet.setGender(0);
        phone.toMenu(Phone.RIGHT_SOFT);
        // Four DOWNs from the first item reach the Logistics entry.
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.RIGHT_SOFT);
        ShopCanvas shop = phone.waitFor(ShopCanvas.class);

        // LEFT wraps from 0 to 7, over the shop's eight records.
        phone.press(Phone.LEFT);
        assertEquals(7, Phone.field(shop, "selectedIndex"));
        phone.press(Phone.RIGHT);
        assertEquals(0, Phone.field(shop, "selectedIndex"));
        phone.press(Phone.RIGHT_SOFT);
        assertFalse("no money, no Buy!", (Boolean) Phone.field(shop, "confirmingBuy"));

        pet.addMoney(1000);
        // Three presses complete one purchase of Field Rations: 1000 - 60 = 940.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(940, pet.money);
        assertEquals(1, pet.getItemCountByName("Field Rations"));

        // Six RIGHTs go from index 0 to 6, the Apache Chopper.
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, pet.getItemCountByName("Apache Chopper"));
        // The chopper cannot be bought more than once, so this press opens no confirmation, and
        // 940 - 800 leaves 140.
        phone.press(Phone.RIGHT_SOFT);
        assertFalse("bought once, then sold out", (Boolean) Phone.field(shop, "confirmingBuy"));
        assertEquals(140, pet.money);

        phone.toMenu(Phone.LEFT_SOFT);
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.UP);
        }
        phone.press(Phone.RIGHT_SOFT);
        ArmouryCanvas armoury = phone.waitFor(ArmouryCanvas.class);
        phone.press(Phone.RIGHT_SOFT);
        assertTrue((Boolean) Phone.field(armoury, "inArmoury"));
        // Stats are read before arming, so the changes match the rations' strength of 10 and
        // morale of 5.
        int strength = pet.getStrengthPercent(100);
        int morale = pet.getMoralePercent(100);
        phone.press(Phone.RIGHT_SOFT);
        assertTrue((Boolean) Phone.field(armoury, "showConfirm"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, pet.getItemCountByName("Field Rations"));
        assertEquals(strength + 10, pet.getStrengthPercent(100));
        assertEquals(morale + 5, pet.getMoralePercent(100));

        // With the rations used up, only the chopper is left. Its not-usable record gives no
        // confirmation.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        assertFalse("the chopper cannot be armed", (Boolean) Phone.field(armoury, "showConfirm"));
    }
}
