package weltetia;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// WelteTia midlet
//
// Holds the drinks consumed in the 48 half-hour rows of the table, the
// drink database, the settings and the promille history computed from
// them. Starts the main canvas and shares the commands, colours, fonts
// and formatting helpers used by both canvases.
//
//-----------------------------------------------------------------------

public class WelteTiaMIDlet extends MIDlet
{
    // The running midlet
    static WelteTiaMIDlet app;

    // Commands
    static final Command cmdMenu = new Command("Menu", Command.SCREEN, 1);
    static final Command cmdExit = new Command("Konec", Command.EXIT, 2);
    static final Command cmdBack = new Command("Zp\u011bt", Command.BACK, 1);
    static final Command cmdOk   = new Command("OK", Command.OK, 1);
    static final Command cmdYes  = new Command("Ano", Command.OK, 1);
    static final Command cmdNo   = new Command("Ne", Command.CANCEL, 1);
    static final Command optionsCommand = new Command("Mo\u017enosti", Command.SCREEN, 1);

    // Colours
    static final int colorBackground = 0xFFFFFF;
    static final int colorText       = 0x000000;
    static final int colorGrid       = 0x808080;
    static final int colorCursor     = 0x000080;
    static final int colorCursorText = 0xFFFFFF;
    static final int colorArrow      = 0x000080;
    static final int colorAboutFill  = 0xFFFFE0;
    static final int colorTitle      = 0x800000;
    static final int graphColor      = 0xC00000;
    static final int markerColor     = 0x0000FF;
    static final int panelColor      = 0xFFFFE0;

    // Fonts
    Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Off-screen image shared by both canvases, null when the canvas
    // is double-buffered by itself
    Image backBuffer;

    // Slot (half hour of the day, 0..47) of the first table row
    int startSlot;
    // Settings
    int weight = 70;
    boolean isMale = true;
    int metabolism = 3;
    int largeFont = 0;
    int zoom = 1;
    boolean tracing;

    // -123 marks the full version
    int licenseKey;
    boolean registered;

    // Consumed drinks and the drink database (DrinkEntry)
    Vector entries = new Vector();
    Vector drinkDb = new Vector();
    // Promille level of each table row, times 1000000
    int[] promilleHistory = new int[48];

    // Main screen
    private MainCanvas canvas;

    public WelteTiaMIDlet()
    {
        // Set before the canvases are created, their constructors read it
        app = this;
    }
    //-------------------------------------------------------------------

    public void startApp()
    {
        // Later calls only resume the application
        if (canvas != null) return;
        loadDefaults();
        startSlot = timeToSlot(new Date(), true);
        canvas = new MainCanvas();
        if (!canvas.isDoubleBuffered()) {
            backBuffer = Image.createImage(canvas.getWidth(), canvas.getHeight());
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startAboutSplash();
    }
    //-------------------------------------------------------------------

    public void pauseApp()
    {
    }
    //-------------------------------------------------------------------

    public void destroyApp(boolean unconditional)
    {
        if (canvas != null) canvas.graph.terminate();
    }
    //-------------------------------------------------------------------

    void exitApp()
    {
        destroyApp(true);
        notifyDestroyed();
    }
    //-------------------------------------------------------------------

    // Font of the table and the plot
    Font font()
    {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                            largeFont != 0 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
    }
    //-------------------------------------------------------------------

    // Fills the drink database with the default drinks
    void loadDefaults()
    {
        String[] names = {"Pivo 10\u00b0", "Pivo 12\u00b0", "V\u00edno", "Slivovice"};
        int[] volumes  = {500, 500, 200, 50};
        int[] abvs     = {40, 50, 120, 500};
        drinkDb.removeAllElements();
        for (int i = 0; i < names.length; i++) {
            DrinkEntry drink = new DrinkEntry();
            drink.name   = names[i];
            drink.volume = volumes[i];
            drink.abv    = abvs[i];
            drinkDb.addElement(drink);
        }
    }
    //-------------------------------------------------------------------

    // Orders the drink database by name, or by usage (most used first),
    // and returns it. The pickers index drinkDb directly.
    Vector loadDrinks(boolean byName)
    {
        // Insertion sort: equal keys keep their order
        for (int i = 1; i < drinkDb.size(); i++) {
            DrinkEntry drink = (DrinkEntry)drinkDb.elementAt(i);
            int k = i;
            while (k > 0) {
                DrinkEntry prev = (DrinkEntry)drinkDb.elementAt(k - 1);
                if (byName ? drink.name.compareTo(prev.name) >= 0
                           : drink.usageCount <= prev.usageCount) break;
                k--;
            }
            drinkDb.removeElementAt(i);
            drinkDb.insertElementAt(drink, k);
        }
        return drinkDb;
    }
    //-------------------------------------------------------------------

    // Fills promilleHistory from the entries (Widmark's formula)
    void recalculate()
    {
        // Distribution ratio r in tenths
        int ratio = isMale ? 7 : 6;
        long level = 0;
        for (int i = 0; i < promilleHistory.length; i++) {
            // Elimination of metabolism * 0.05 promille an hour, per half-hour row
            level = Math.max(0, level - metabolism * 25000);
            for (int k = 0; k < entries.size(); k++) {
                DrinkEntry entry = (DrinkEntry)entries.elementAt(k);
                if (entry.hour == i) {
                    // amount * volume * abv / 1000 * 0.789 grams of alcohol,
                    // divided by r * weight, times 1000000
                    level += (long)entry.amount * entry.volume * entry.abv * 7890
                             / (ratio * weight);
                }
            }
            promilleHistory[i] = (int)level;
        }
    }
    //-------------------------------------------------------------------

    // Time of a half-hour slot (modulo 48), or its hour alone
    static String slotToText(int slot, boolean hourOnly)
    {
        slot = slot % 48;
        String hour = String.valueOf(slot / 2);
        if (hourOnly) return hour;
        return hour + ((slot % 2 == 0) ? ":00" : ":30");
    }
    //-------------------------------------------------------------------

    // Half-hour slot of the time of day, rounded down to the whole hour
    // when asked
    static int timeToSlot(Date date, boolean wholeHour)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int slot = calendar.get(Calendar.HOUR_OF_DAY) * 2;
        if (!wholeHour && calendar.get(Calendar.MINUTE) >= 30) slot++;
        return slot;
    }
    //-------------------------------------------------------------------

    // Formats a fixed-point value with scale decimal digits, rounded to
    // the given decimals. Unless fixed, trailing zeros and a bare point
    // are dropped.
    static String formatAmount(int value, int scale, int decimals, boolean fixed)
    {
        int divisor = 1;
        for (int i = decimals; i < scale; i++) divisor *= 10;
        StringBuffer buf = new StringBuffer(String.valueOf((value + divisor / 2) / divisor));
        while (buf.length() <= decimals) buf.insert(0, '0');
        buf.insert(buf.length() - decimals, '.');
        if (!fixed) {
            while (buf.charAt(buf.length() - 1) == '0') buf.setLength(buf.length() - 1);
        }
        if (buf.charAt(buf.length() - 1) == '.') buf.setLength(buf.length() - 1);
        return buf.toString();
    }
    //-------------------------------------------------------------------

    // The text as it is when it fits in width, else cut short with ".."
    static String fitText(String text, Font font, int width)
    {
        if (font.stringWidth(text) <= width) return text;
        int n = text.length();
        while (n > 0 && font.stringWidth(text.substring(0, n) + "..") > width) n--;
        return text.substring(0, n) + "..";
    }
}
