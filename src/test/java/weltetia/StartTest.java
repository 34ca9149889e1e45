/*
 * Starts the MIDlet and checks its first screen: the table begins at the current whole-hour slot,
 * with the about box drawn over it until it times out.
 */
package weltetia;

import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static weltetia.Emulator.paint;
import static weltetia.Emulator.table;

public class StartTest
{
    // The MIDlet shows the table, with the about box up until it times out
    @Test
    public void showsTableWithAboutBoxUntilItTimesOut() throws Exception
    {
        Emulator.start();
        assertEquals(WelteTiaMIDlet.timeToSlot(new Date(), true), Emulator.app.startSlot);
        assertTrue(paint(table).shows(WelteTiaMIDlet.slotToText(Emulator.app.startSlot, false)));
        assertTrue(paint(table).shows("WelteTia"));
        // The about box is expected gone within this wait.
        Thread.sleep(2500);
        assertFalse(paint(table).shows("WelteTia"));
    }
}
