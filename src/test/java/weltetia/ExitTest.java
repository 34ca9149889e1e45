/*
 * Checks the exit path of the table: Exit brings up a confirmation form, Back on it returns to the
 * table, and OK on it ends the MIDlet.
 */
package weltetia;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static weltetia.Emulator.command;
import static weltetia.Emulator.current;
import static weltetia.Emulator.shown;

public class ExitTest
{
    // Exit asks first; Back returns to the table, OK ends the MIDlet
    @Test
    public void exitAsksFirstThenEndsMidlet() throws Exception
    {
        Emulator.start();
        command(WelteTiaMIDlet.cmdExit);
        // The form's first item is a string item holding the question.
        assertEquals("\nOpravdu skon\u010dit?", ((StringItem)((Form)current()).get(0)).getText());
        command(WelteTiaMIDlet.cmdBack);
        shown(Emulator.table);
        command(WelteTiaMIDlet.cmdExit);
        Displayable confirm = current();
        // The context exists until OK; MicroEmulator clears it when the MIDlet ends, which the
        // null check after it shows.
        assertNotNull(MIDletBridge.getMIDletContext(Emulator.app));
        // Not through command(): the display of an ended MIDlet is gone
        MIDletBridge.getMIDletAccess(Emulator.app).getDisplayAccess()
            .commandAction(WelteTiaMIDlet.cmdOk, confirm);
        assertNull(MIDletBridge.getMIDletContext(Emulator.app));
    }
}
