/*
 * Tests the rules behind the table against worked numbers: the promille history recalculate builds
 * from the entries, fixed-point formatting, slot conversion, ordering of the drink database and
 * the drink checks. Each test starts from an empty table and freshly loaded default drinks, so
 * usage counts and order changed by one test do not reach the next.
 */
package weltetia;

import java.util.Calendar;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static weltetia.Emulator.app;
import static weltetia.Emulator.drink;

// The rules of the computation, the formatting and the drink data
public class RulesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
    }

    @Before
    public void defaults()
    {
        app.entries.removeAllElements();
        app.loadDefaults();
    }

    private static String names(Vector drinks)
    {
        String text = "";
        for (int i = 0; i < drinks.size(); i++) text += ((DrinkEntry)drinks.elementAt(i)).name + ";";
        return text;
    }

    //-------------------------------------------------------------------
    @Test
    public void recalculateGivesWidmarkLevelFallingToZero()
    {
        app.weight = 80;
        app.isMale = true;
        app.metabolism = 3;
        // Pivo 12: 500 ml of 50 promille
        drink(1, 1, 0);
        // Male ratio 7, weight 80: 500 * 50 * 7890 / 560 = 352232 in row 0; each later row loses 3
        // * 25000 = 75000, so row 4 holds 52232 and row 5 is clamped to 0.
        app.recalculate();
        assertEquals(352232, app.promilleHistory[0]);
        assertEquals(277232, app.promilleHistory[1]);
        assertEquals(52232, app.promilleHistory[4]);
        assertEquals(0, app.promilleHistory[5]);
        assertEquals(0, app.promilleHistory[47]);
    }

    @Test
    public void recalculateSumsDrinksOfRowForWomanAndMetabolism()
    {
        app.weight = 80;
        app.isMale = false;
        app.metabolism = 2;
        // Two beers of 500 ml, 50 promille, and wine of 200 ml, 120 promille, in one row
        drink(1, 2, 3);
        drink(2, 1, 3);
        // Woman ratio 6: 2 * 500 * 50 * 7890 / 480 = 821875 and 200 * 120 * 7890 / 480 = 394500;
        // elimination runs before a row's drinks are added, so row 3 keeps the full sum and row 4
        // loses 2 * 25000.
        app.recalculate();
        assertEquals(0, app.promilleHistory[2]);
        assertEquals(821875 + 394500, app.promilleHistory[3]);
        assertEquals(821875 + 394500 - 50000, app.promilleHistory[4]);
    }

    @Test
    public void formatAmountRoundsAndTrimsUnlessFixed()
    {
        // Divisor 100: (352232 + 50) / 100 = 3522, padded to 03522 and split to 0.3522; 352250
        // rounds up to 3523.
        assertEquals("0.3522", WelteTiaMIDlet.formatAmount(352232, 6, 4, true));
        assertEquals("0.3523", WelteTiaMIDlet.formatAmount(352250, 6, 4, true));
        assertEquals("1.000", WelteTiaMIDlet.formatAmount(999999, 6, 3, true));
        assertEquals("0.300", WelteTiaMIDlet.formatAmount(300000, 6, 3, true));
        assertEquals("0.3", WelteTiaMIDlet.formatAmount(300000, 6, 3, false));
        // Zero pads to 0.0; trimming drops the zero and then the bare point.
        assertEquals("0", WelteTiaMIDlet.formatAmount(0, 6, 1, false));
        assertEquals("1", WelteTiaMIDlet.formatAmount(1000000, 6, 1, false));
        assertEquals("1.5", WelteTiaMIDlet.formatAmount(1500000, 6, 1, false));
        // (1449999 + 50000) / 100000 = 14, so rounding happens once, at the asked decimals.
        assertEquals("1.4", WelteTiaMIDlet.formatAmount(1449999, 6, 1, false));
    }

    @Test
    public void slotToTextWrapsAt48AndGivesHourAlone()
    {
        assertEquals("0:00", WelteTiaMIDlet.slotToText(0, false));
        assertEquals("18:30", WelteTiaMIDlet.slotToText(37, false));
        // Slot 85 wraps to 37, the half hour after 18.
        assertEquals("18:30", WelteTiaMIDlet.slotToText(37 + 48, false));
        assertEquals("18", WelteTiaMIDlet.slotToText(37, true));
    }

    @Test
    public void timeToSlotCountsHalfHoursAndRoundsToWholeHour()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.set(Calendar.MINUTE, 29);
        assertEquals(36, WelteTiaMIDlet.timeToSlot(calendar.getTime(), false));
        calendar.set(Calendar.MINUTE, 30);
        assertEquals(37, WelteTiaMIDlet.timeToSlot(calendar.getTime(), false));
        assertEquals(36, WelteTiaMIDlet.timeToSlot(calendar.getTime(), true));
    }

    @Test
    public void loadDrinksOrdersDatabaseByUsageOrByName()
    {
        int[] usage = {0, 3, 3, 5};
        for (int i = 0; i < usage.length; i++) {
            ((DrinkEntry)app.drinkDb.elementAt(i)).usageCount = usage[i];
        }
        // From usage 0, 3, 3, 5 Slivovice goes first, and Pivo 12 and wine tie at 3 and keep their
        // order; the same vector comes back, sorted in place.
        assertSame(app.drinkDb, app.loadDrinks(false));
        assertEquals("Slivovice;Pivo 12\u00b0;V\u00edno;Pivo 10\u00b0;", names(app.drinkDb));
        app.loadDrinks(true);
        assertEquals("Pivo 10\u00b0;Pivo 12\u00b0;Slivovice;V\u00edno;", names(app.drinkDb));
    }

    @Test
    public void drinkVolumeMustBePositiveAndAbvWithin1To1000()
    {
        assertFalse(DrinkEntry.isValidVolume(0));
        assertTrue(DrinkEntry.isValidVolume(1));
        assertFalse(DrinkEntry.isValidAbv(0));
        assertTrue(DrinkEntry.isValidAbv(1));
        assertTrue(DrinkEntry.isValidAbv(1000));
        assertFalse(DrinkEntry.isValidAbv(1001));
    }
}
