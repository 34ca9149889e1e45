/*
 * Drives the table as a user does, by keys and commands, and checks the drawn texts, the screens
 * shown and the entries, drink database and settings that result. Before each test the table is
 * emptied, defaults and settings reset and the start slot set to midnight, so each row's label is
 * slotToText of its index. Screens are compared by identity, so a test keeps the screen it expects
 * to come back to.
 */
package weltetia;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static weltetia.Emulator.alert;
import static weltetia.Emulator.app;
import static weltetia.Emulator.command;
import static weltetia.Emulator.current;
import static weltetia.Emulator.drink;
import static weltetia.Emulator.enter;
import static weltetia.Emulator.paint;
import static weltetia.Emulator.press;
import static weltetia.Emulator.select;
import static weltetia.Emulator.shown;
import static weltetia.Emulator.table;
import static weltetia.Emulator.waitFor;

// The table, its menu and dialogs, and the plot
public class TableTest
{
    /**
     * Alert text the amount boxes give for an amount of 0; 1 is accepted.
     */
    private static final String ERROR = "Hodnota mus\u00ed b\u00fdt v\u011bt\u010d\u00ed ne\u017e 1.";

    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
    }

    @Before
    public void emptyTableAtFirstRow() throws Exception
    {
        // A test can end with an alert up; waiting lets it time out back to the table.
        waitFor(table);
        app.entries.removeAllElements();
        app.loadDefaults();
        app.startSlot = 0;
        app.weight = 80;
        app.isMale = true;
        app.metabolism = 3;
        // Key 0 moves the cursor to the first row, so each test starts at 0:00.
        press(Canvas.KEY_NUM0);
    }

    private static void pressGame(int gameAction)
    {
        // The canvas maps a game action to its key code, which varies by device.
        press(table.getKeyCode(gameAction));
    }

    private static String cursor()
    {
        // The label drawn in the cursor text colour is the cursor row's time.
        return paint(table).cursor();
    }

    // Dismisses the alert shown, back to the screen under it
    private static void dismiss(Displayable next)
    {
        command(Alert.DISMISS_COMMAND);
        shown(next);
    }

    private static void choose(int index, boolean selected)
    {
        ((ChoiceGroup)((Form)current()).get(0)).setSelectedIndex(index, selected);
        command(WelteTiaMIDlet.cmdOk);
    }

    //-------------------------------------------------------------------
    @Test
    public void movesByRowPageToFirstLastAndNow()
    {
        // Rows that fit on one screen; keys 8 and 2 move the cursor by this many.
        int rows = table.getHeight() / (app.font().getHeight() + MainCanvas.SPACING);
        pressGame(Canvas.DOWN);
        assertEquals("0:30", cursor());
        pressGame(Canvas.UP);
        assertEquals("0:00", cursor());
        press(Canvas.KEY_NUM8);
        assertEquals(WelteTiaMIDlet.slotToText(rows, false), cursor());
        press(Canvas.KEY_NUM2);
        assertEquals("0:00", cursor());
        press(Canvas.KEY_NUM9);
        assertEquals("23:30", cursor());
        press(Canvas.KEY_NUM0);
        assertEquals("0:00", cursor());
        // Pound goes to the row of the current half hour, not the whole hour; with start slot 0
        // its label is that time.
        press(Canvas.KEY_POUND);
        assertEquals(WelteTiaMIDlet.slotToText(WelteTiaMIDlet.timeToSlot(new Date(), false), false),
                     cursor());
    }

    @Test
    public void scrollingStopsAtFirstAndLastRows()
    {
        // Row and page moves stop at the first and last rows instead of wrapping.
        pressGame(Canvas.UP);
        press(Canvas.KEY_NUM2);
        assertEquals("0:00", cursor());
        press(Canvas.KEY_NUM9);
        pressGame(Canvas.DOWN);
        press(Canvas.KEY_NUM8);
        assertEquals("23:30", cursor());
    }

    @Test
    public void addsDrinkToCursorRowAndRaisesItsAmount() throws Exception
    {
        pressGame(Canvas.DOWN);
        // Right on row 0:30 opens the drink picker, then an amount box for the drink picked.
        pressGame(Canvas.RIGHT);
        select("Pivo 12\u00b0");
        Displayable amountBox = current();
        enter("0");
        // An amount of 0 brings an alert that returns to the same box, so a new amount can be
        // typed there.
        assertEquals(ERROR, alert());
        dismiss(amountBox);
        enter("2");
        shown(table);
        command(WelteTiaMIDlet.cmdMenu);
        // Adding the same drink to the same row raises the existing entry instead of adding one: 2
        // + 1 = 3 at row 1.
        select("P\u0159idat n\u00e1poj");
        select("Pivo 12\u00b0");
        enter("1");
        shown(table);
        assertEquals(1, app.entries.size());
        DrinkEntry entry = (DrinkEntry)app.entries.elementAt(0);
        assertEquals("Pivo 12\u00b0", entry.name);
        assertEquals(3, entry.amount);
        assertEquals(1, entry.hour);
    }

    @Test
    public void editsChangesAndDeletesDrinksOfRow() throws Exception
    {
        // Both drinks are in row 0; Left lists the row's drinks by amount, x and name.
        DrinkEntry beer = drink(0, 1, 0);
        drink(2, 1, 0);
        pressGame(Canvas.LEFT);
        select("1x Pivo 10\u00b0");
        select("Zm\u011bnit");
        Displayable amountBox = current();
        enter("0");
        assertEquals(ERROR, alert());
        dismiss(amountBox);
        enter("5");
        shown(table);
        // The amount changes on the entry object held in the table, not on a copy.
        assertEquals(5, beer.amount);

        command(WelteTiaMIDlet.cmdMenu);
        // The menu's edit action lists the same row; deleting removes only that entry and leaves
        // the wine.
        select("Editovat");
        select("5x Pivo 10\u00b0");
        select("Smazat");
        shown(table);
        assertEquals(1, app.entries.size());
        assertFalse(app.entries.contains(beer));

        DrinkEntry slivovice = drink(3, 1, 0);
        pressGame(Canvas.LEFT);
        select("1x Slivovice");
        select("Zm\u011bnit");
        enter("2");
        assertEquals(2, slivovice.amount);
        pressGame(Canvas.LEFT);
        select("2x Slivovice");
        // This action leaves the table empty; the wine and the Slivovice were both in row 0.
        select("Smazat v\u0161e");
        shown(table);
        assertEquals(0, app.entries.size());
    }

    @Test
    public void starShowsPromilleOfRowsWhileHeld()
    {
        drink(1, 1, 0);
        // Star held swaps drink labels for each row's promille, four decimals after a space: 500 *
        // 50 * 7890 / 560 = 352232 at row 0, less 75000 at row 1.
        table.keyPressed(Canvas.KEY_STAR);
        Emulator shown = paint(table);
        assertTrue(shown.toString(), shown.shows(" 0.3522") && shown.shows(" 0.2772"));
        assertFalse(shown.shows("1x Pivo 12\u00b0"));
        table.keyReleased(Canvas.KEY_STAR);
        assertTrue(paint(table).shows("1x Pivo 12\u00b0"));
    }

    @Test
    public void plotOpensAtCursorRowZoomsAndTraces() throws Exception
    {
        GraphCanvas graph = table.graph;
        drink(0, 1, 0);
        command(WelteTiaMIDlet.cmdMenu);
        select("Graf");
        shown(graph);
        command(WelteTiaMIDlet.optionsCommand);
        select("Trasovan\u00ed zap.");
        assertTrue(app.tracing);
        shown(graph);
        command(WelteTiaMIDlet.cmdBack);
        shown(table);
        // Back from the drink picker returns to the table with no drink added.
        pressGame(Canvas.DOWN);
        pressGame(Canvas.RIGHT);
        command(WelteTiaMIDlet.cmdBack);
        shown(table);

        press(Canvas.KEY_NUM9);
        // Fire opens the plot at the cursor row: the Pivo 10 at row 0, 500 * 40 * 7890 / 560 =
        // 281785, falls 75000 a row to 0 long before 23:30.
        pressGame(Canvas.FIRE);
        shown(graph);
        assertTrue(paint(graph).shows("23:30 = 0.000"));
        // Star sets zoom 2 and pound sets it back to 1, as do the two option entries.
        graph.keyPressed(Canvas.KEY_STAR);
        assertEquals(2, app.zoom);
        graph.keyPressed(Canvas.KEY_POUND);
        assertEquals(1, app.zoom);
        command(WelteTiaMIDlet.optionsCommand);
        select("Zmen\u0161it");
        assertEquals(2, app.zoom);
        command(WelteTiaMIDlet.optionsCommand);
        select("Zv\u011bt\u0161it");
        assertEquals(1, app.zoom);
        command(WelteTiaMIDlet.optionsCommand);
        select("Trasov\u00e1n\u00ed vyp.");
        assertFalse(app.tracing);
        command(WelteTiaMIDlet.cmdBack);
        shown(table);
    }

    @Test
    public void settingsChangeStartHourWeightSexMetabolismAndFonts() throws Exception
    {
        command(WelteTiaMIDlet.cmdMenu);
        select("Nastaven\u00ed");
        Displayable settings = current();
        // The start hour box takes 0..23 and stores the slot, 18 * 2 = 36.
        select("Po\u010d. hodina");
        Displayable hourBox = current();
        enter("24");
        assertEquals("Hodnota mus\u00ed b\u00fdt 0 - 23.", alert());
        dismiss(hourBox);
        enter("18");
        assertEquals(36, app.startSlot);
        // Each accepted value answers with an alert that returns to the settings list.
        dismiss(settings);
        select("Hmotnost");
        Displayable weightBox = current();
        enter("0");
        assertEquals("Hmotnost mus\u00ed b\u00fdt kladn\u00e9 \u010d\u00edslo.", alert());
        dismiss(weightBox);
        enter("75");
        assertEquals(75, app.weight);
        dismiss(settings);
        select("Pohlav\u00ed");
        choose(1, true);
        assertFalse(app.isMale);
        dismiss(settings);
        select("Metabolismus");
        choose(2, true);
        assertEquals(4, app.metabolism);
        dismiss(settings);
        select("U\u017eiv. rozhran\u00ed");
        // The interface choice returns straight to the table, with no alert; its first box sets
        // largeFont.
        choose(0, true);
        assertEquals(1, app.largeFont);
        shown(table);
        command(WelteTiaMIDlet.cmdMenu);
        select("Nastaven\u00ed");
        select("U\u017eiv. rozhran\u00ed");
        choose(0, false);
        assertEquals(0, app.largeFont);
        shown(table);
    }

    @Test
    public void clearingTableMovesStartToNowOnlyOnYes() throws Exception
    {
        int now = WelteTiaMIDlet.timeToSlot(new Date(), true);
        // A start two slots, one hour, after now, so that moving it shows.
        app.startSlot = (now + 2) % 48;
        drink(2, 1, 0);
        command(WelteTiaMIDlet.cmdMenu);
        select("Smazat tabulku");
        // OK clears the entries at once; then No keeps the start, Yes sets it to now's whole-hour
        // slot, and an alert follows either way.
        command(WelteTiaMIDlet.cmdOk);
        assertEquals(0, app.entries.size());
        command(WelteTiaMIDlet.cmdNo);
        assertEquals((now + 2) % 48, app.startSlot);
        dismiss(table);
        command(WelteTiaMIDlet.cmdMenu);
        select("Smazat tabulku");
        command(WelteTiaMIDlet.cmdOk);
        command(WelteTiaMIDlet.cmdYes);
        assertEquals(now, app.startSlot);
        dismiss(table);
    }

    @Test
    public void drinkDatabaseIsRefusedInDemo() throws Exception
    {
        command(WelteTiaMIDlet.cmdMenu);
        Displayable menu = current();
        select("Data n\u00e1poj\u016f");
        Displayable database = current();
        // Each of the five database actions gets the demo alert, and the database keeps its four
        // drinks.
        String[] actions = {"P\u0159idat n\u00e1poj", "Editovat n\u00e1poj", "Smazat n\u00e1poj",
                            "Smazat v\u0161e", "Impl. nastaven\u00ed"};
        for (int i = 0; i < actions.length; i++) {
            select(actions[i]);
            assertEquals("Demo verze tuto funkci nepodporuje.", alert());
            dismiss(database);
        }
        assertEquals(4, app.drinkDb.size());
        command(WelteTiaMIDlet.cmdBack);
        shown(menu);
        command(WelteTiaMIDlet.cmdBack);
        shown(table);
    }

    @Test
    public void informationShowsFormUntilBack() throws Exception
    {
        command(WelteTiaMIDlet.cmdMenu);
        select("Informace");
        assertEquals("Informace", current().getTitle());
        command(WelteTiaMIDlet.cmdBack);
        shown(table);
    }

    @Test
    public void keyOneShowsAboutBoxUntilReleased()
    {
        // Key 1 shows the about box only while it is held.
        table.keyPressed(Canvas.KEY_NUM1);
        assertTrue(paint(table).shows("WelteTia"));
        table.keyReleased(Canvas.KEY_NUM1);
        assertFalse(paint(table).shows("WelteTia"));
    }
}
