package weltetia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// Test helper
//
// Starts the MIDlet in MicroEmulator's headless runtime and drives its
// screens as a user does: commands go to the listener of the screen
// shown, and a paint of a canvas is recorded as the texts it draws.
//
//-----------------------------------------------------------------------

class Emulator extends Graphics
{
    static WelteTiaMIDlet app;
    static MainCanvas table;

    // Starts the MIDlet and waits until it shows the table
    static void start() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "weltetia.WelteTiaMIDlet"});
        for (int i = 0; i < 200 && MainCanvas.instance == null; i++) Thread.sleep(25);
        app = WelteTiaMIDlet.app;
        table = MainCanvas.instance;
        waitFor(table);
    }

    static Displayable current()
    {
        return Display.getDisplay(app).getCurrent();
    }

    // Waits until the screens set so far are shown: the display queues them
    static void settle()
    {
        final boolean[] ran = {false};
        Display.getDisplay(app).callSerially(new Runnable() {
            public void run()
            {
                synchronized (ran) {
                    ran[0] = true;
                    ran.notify();
                }
            }
        });
        synchronized (ran) {
            try {
                if (!ran[0]) ran.wait(5000);
            } catch (InterruptedException e) { }
        }
    }

    // Waits until the screen is shown, while an alert before it times out
    static void waitFor(Displayable d) throws InterruptedException
    {
        for (int i = 0; i < 200 && current() != d; i++) Thread.sleep(25);
        assertTrue("shown: " + current(), current() == d);
    }

    static void shown(Displayable d)
    {
        settle();
        assertTrue("shown: " + current(), current() == d);
    }

    // Gives the command to the screen shown
    static void command(Command c)
    {
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(c, current());
        settle();
    }

    // Presses and releases a key on the table
    static void press(int keyCode)
    {
        table.keyPressed(keyCode);
        table.keyReleased(keyCode);
        settle();
    }

    // Picks the item of the list shown, as on a phone whose list hands
    // back a copy of the label
    static void select(String text)
    {
        List list = (List)current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                list.set(i, new String(text), null);
                list.setSelectedIndex(i, true);
                command(List.SELECT_COMMAND);
                return;
            }
        }
        fail(text + " not in " + list.getTitle());
    }

    // Types into the text box shown and accepts it
    static void enter(String text)
    {
        ((TextBox)current()).setString(text);
        command(WelteTiaMIDlet.cmdOk);
    }

    // Adds a copy of a default drink to the table: 0 Pivo 10, 1 Pivo 12, 2 wine, 3 Slivovice
    static DrinkEntry drink(int index, int amount, int hour)
    {
        DrinkEntry entry = ((DrinkEntry)app.drinkDb.elementAt(index)).copy();
        entry.amount = amount;
        entry.hour = hour;
        app.entries.addElement(entry);
        return entry;
    }

    // The text of the alert shown
    static String alert()
    {
        assertTrue("shown: " + current(), current() instanceof Alert);
        return ((Alert)current()).getString();
    }

    //-------------------------------------------------------------------
    // Recording of a paint: each text drawn, and the one drawn in the
    // cursor's colour

    private StringBuffer texts = new StringBuffer();
    private String cursorText;
    private int color;
    private Font font;

    static Emulator paint(MainCanvas canvas)
    {
        Emulator g = new Emulator();
        canvas.paint(g);
        return g;
    }

    static Emulator paint(GraphCanvas canvas)
    {
        Emulator g = new Emulator();
        canvas.paint(g);
        return g;
    }

    boolean shows(String text)
    {
        return texts.toString().indexOf("|" + text + "|") >= 0;
    }

    String cursor()
    {
        return cursorText;
    }

    public String toString()
    {
        return texts.toString();
    }

    public void drawString(String text, int x, int y, int anchor)
    {
        if (texts.length() == 0) texts.append('|');
        texts.append(text).append('|');
        if (color == WelteTiaMIDlet.colorCursorText) cursorText = text;
    }

    public void setColor(int rgb) { color = rgb; }
    public void setFont(Font f) { font = f; }
    public Font getFont() { return font; }
    public void setStrokeStyle(int style) { }
    public void setClip(int x, int y, int w, int h) { }
    public void drawLine(int x1, int y1, int x2, int y2) { }
    public void fillRect(int x, int y, int w, int h) { }
    public void drawRect(int x, int y, int w, int h) { }
    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { }
    public void drawImage(Image image, int x, int y, int anchor) { }
}
