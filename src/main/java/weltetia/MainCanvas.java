package weltetia;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// Main canvas
//
// Shows a table of 48 half-hour slots with the drinks consumed in each
// slot (or the promille level while the star key is held).
//
// Handles the key presses on the table, the main menu and all dialogs
// reachable from it.
//
//-----------------------------------------------------------------------

class MainCanvas extends Canvas
    implements Runnable, CommandListener, ActionHost
{
    // Logo image shown in the about box
    private static final String imagePath = "/bac.png";

    // Border width, text padding and linespacing
    static final int BORDER_WIDTH = 2;
    static final int TEXT_PADDING = 2;
    static final int SPACING      = 4;

    // Reference to the midlet
    private WelteTiaMIDlet midlet;

    // Index of slot at the top row
    private int scrollOffset;
    // Current row
    private int cursorRow;
    // Row height [px]
    private int rowHeight;
    // Number of rows that can be displayed at once
    private int visibleRows;
    // Width of the time label column
    private int labelWidth;
    
    // Shows the about box
    private boolean showAbout;
    // Displays promille instead of names of consumed drinks
    private boolean showPromille;
    
    // Image shown in the about box
    private Image logoImage;
    
    // Canvas states
    private static final int STATE_MAIN           =  0;
    private static final int STATE_MENU           =  1;
    private static final int STATE_CONFIRM_EXIT   =  2; 
    private static final int STATE_PICK_DRINK     =  3;
    private static final int STATE_AMOUNT         =  4; 
    private static final int STATE_EDIT_LIST      =  5;
    private static final int STATE_EDIT_ITEM      =  6;
    private static final int STATE_EDIT_AMOUNT    =  7;
    private static final int STATE_GRAPH          =  8;
    private static final int STATE_SETTINGS       =  9; 
    private static final int STATE_SET_HOUR       = 10; 
    private static final int STATE_SET_WEIGHT     = 11;
    private static final int STATE_SET_SEX        = 12; 
    private static final int STATE_SET_METABOLISM = 13;
    private static final int STATE_SET_UI         = 14;
    private static final int STATE_CLEAR_CONFIRM  = 15;
    private static final int STATE_CLEAR_DONE     = 16; 
    private static final int STATE_DATABASE       = 17;
    private static final int STATE_SELECT_DB_DRINK = 18;
    private static final int STATE_DELETE_CONFIRM = 19;
    private static final int STATE_DELETE_ALL_CONFIRM = 20;
    private static final int STATE_DEFAULTS_CONFIRM   = 21;
    private static final int STATE_NAME_INPUT     = 22;
    private static final int STATE_VOLUME_INPUT   = 23;
    private static final int STATE_ABV_INPUT      = 24;
    private static final int STATE_UNUSED         = 25;
    private static final int STATE_INFO           = 26;

    // Canvas state
    private int state = STATE_MAIN;

    // Instance
    static MainCanvas instance;

    // Menu controls
    private List menuList;

    // Drink picker (for inserting new entry)
    private List pickList;
    // Entry that is being inserted
    private DrinkEntry pendingEntry;
    // Amount entering
    private TextBox amountBox;
    
    // Edit menu controls
    private List editList;
    // Number of overlapping entries
    private int editCount;
    // Menu for selecting item to edit
    private List editItemList;
    // Amount editing TextBox
    private TextBox editAmountBox;
    // Handle to the entry to be edited
    private DrinkEntry editEntry;
    
    private Form infoForm;
    private TextField unusedField;
    
    // Plot screen
    GraphCanvas graph;

    // Settings controls
    private List settingsList;
    private TextBox hourBox;
    private TextBox weightBox;
    private Form sexForm;
    private ChoiceGroup sexChoice;
    private Form uiForm;
    private ChoiceGroup uiChoice;
    private Form metabolismForm;
    private ChoiceGroup metabolismChoice;
    
    // Database controls
    private List databaseList;
    private DrinkEntry workingEntry;
    private DrinkEntry originalEntry;
    private boolean addingNew;
    private boolean deleting;
    private TextBox nameBox;
    private TextBox volumeBox;
    private TextBox abvBox;
    private List drinkList;

    
    MainCanvas()
    {
        // instance is set first. WelteTiaMIDlet.app must already be set, because computeLayout
        // reads the midlet's font.
        instance = this;
        graph = new GraphCanvas();
        midlet = WelteTiaMIDlet.app;
        computeLayout();
        addCommand(WelteTiaMIDlet.cmdMenu);
        addCommand(WelteTiaMIDlet.cmdExit);
        setCommandListener(this);
    }
    //-------------------------------------------------------------------

    // Shows the about box and hides it after a while in a new thread
    void startAboutSplash()
    {
        showAbout = true;
        repaint();
        // Each call starts a new thread that hides the box after two seconds; a key press may hide
        // it sooner.
        new Thread(this).start();
    }
    //-------------------------------------------------------------------

    public void run()
    {
        try {
            Thread.sleep(2000);
            // The flag is cleared even if a key already hid the box; the extra repaint changes
            // nothing.
            showAbout = false;
            repaint();
        } catch (InterruptedException e) { }
    }
    //-------------------------------------------------------------------

    protected void keyPressed(int keyCode)
    {
        int gameAction;
        // Any key press hides the about box, even while a dialog is shown. The rest of the
        // handling applies only on the table.
        showAbout = false;
        
        // Only process if in STATE_MAIN
        if (state != STATE_MAIN) return;
        
        switch (keyCode) {
        
        // Scrolling by minus the cursor's index lands on index 0.
        case KEY_NUM0:
            // Jump to the beginning
            scroll(-scrollOffset - cursorRow);
            break;
            
        case KEY_NUM2: // Page up
            // When the offset stays at or above 0, the window moves by a whole page and the cursor
            // row is kept. Otherwise scroll() clamps the offset at 0 and moves the cursor by the
            // remainder.
            if (scrollOffset - visibleRows >= 0) {
                scrollOffset -= visibleRows;
                repaint();
            } else {
                scroll(-visibleRows);
            }
            break;
            
        case KEY_NUM8: // Page down
            // The offset may grow to at most 48 - visibleRows, the last full page. With 10 rows,
            // offset 30 goes through scroll() and stops at 38, because 40 would pass the limit.
            if (scrollOffset + visibleRows <= 48 - visibleRows) {
                scrollOffset += visibleRows;
                repaint();
            } else {
                scroll(visibleRows);
            }
            break;
            
        // Moves by the distance from the cursor's index to 47, the last of the 48 slots.
        case KEY_NUM9:
        
            // Jump to the end
            scroll(48 - scrollOffset - cursorRow - 1);
            break;
            
        case KEY_STAR:
            // Show promile
            showPromille = true;
            // Promille is recalculated on every star press, so the table reflects the current
            // entries and settings. It stays shown until the star key is released.
            midlet.recalculate();
            repaint();
            break;
            
            
        case KEY_POUND:
            // Jump to now
            int from, to;
            // from is the cursor's absolute slot before wrapping at 48. to is the current time's
            // slot, moved into the same range by adding 48 when it lies before the start slot.
            // Example: startSlot 40, cursor at index 5 and current slot 3 give from = 45 and to =
            // 51, so scroll(6) moves the cursor to index 11.
            from = midlet.startSlot + currentHour();
            to   = WelteTiaMIDlet.timeToSlot(new Date(), false);
            if (midlet.startSlot > to) to += 48;
            scroll(to - from);
            break;
            
        case KEY_NUM1:
            // Show about
            showAbout = true;
            repaint();
            break;
            
        }
        
        // Game actions are checked for every key, including digit keys already handled above. A
        // digit that the device maps to RIGHT, LEFT or FIRE therefore triggers both behaviours.
        gameAction = getGameAction(keyCode);
        
        switch (gameAction) {
        
        case RIGHT: // Add entry
            handleMainMenu("P\u0159idat n\u00e1poj");
            break;
            
        case LEFT:
            // Edit entry
            if (hasEntryAtCurrentHour()) {
                handleMainMenu("Editovat");
            }
            break;
        
        case FIRE:
            // Show plot
            showGraph();
            break;
        
        }
        
        // Keys with positive codes are handled above, only the others scroll by a row
        if (keyCode > 0) return;
        
        // Up and down scroll one row only for negative key codes, which are device-specific keys.
        // Digit keys have positive codes and on many devices also map to game actions (2 to UP, 8
        // to DOWN). Without this return, pressing 2 would page up and then also move one more row.
        switch (gameAction) {
        
        case UP: // Scroll up
            scroll(-1);
            break;
            
        case DOWN: // Scroll down
            scroll(1);
            break;
        
        }
    }
    //-------------------------------------------------------------------

    protected void keyRepeated(int keyCode)
    {
        switch (getGameAction(keyCode)) {
        
        case UP: // Scroll up
        case DOWN: // Scroll down
            // Only up and down auto-repeat. Going through keyPressed applies its rules, so a
            // repeated digit key that maps to UP or DOWN pages rather than moving one row.
            keyPressed(keyCode);
            break;
            
        } // switch
    }
    //-------------------------------------------------------------------
    
    protected void keyReleased(int keyCode)
    {
        switch (keyCode) {
        case KEY_STAR:
            // Hide promille
            showPromille = false;
            repaint();
            break;
        case KEY_NUM1:
            showAbout = false;
            repaint();
            break;
        }
    }
    //-------------------------------------------------------------------
    
    public void commandAction(Command c, Displayable d)
    {
        // State machine
        switch (state) {
        
        //===============================================================
        // STATE_MAIN: Main screen.
        // Accepting a command can go to these states:
        //  - STATE_MENU
        //  - STATE_CONFIRM_EXIT
        //
        case STATE_MAIN:
            if (c == WelteTiaMIDlet.cmdMenu) {
            
                Vector v = new Vector();
                v.addElement("P\u0159idat n\u00e1poj");
                if (hasEntryAtCurrentHour()) {
                    v.addElement("Editovat");
                }
                v.addElement("Graf");
                v.addElement("Nastaven\u00ed");
                v.addElement("Smazat tabulku");
				v.addElement("Data n\u00e1poj\u016f");
                // -123 marks the full version
                if (midlet.licenseKey != -123 && 
                    midlet.registered) {
                    v.addElement("Registrovat");
                }
                v.addElement("Informace");
                                
                String[] strings = new String[v.size()];
                for (int i = 0; i < v.size(); i++) {
                    strings[i] = (String)v.elementAt(i);
                }
                
                menuList = new List("Menu",
                                    Choice.IMPLICIT, strings, null);
                menuList.addCommand(WelteTiaMIDlet.cmdBack);
                menuList.setCommandListener(this);
                showScreen(STATE_MENU, menuList);

            } else if (c == WelteTiaMIDlet.cmdExit) {
                // Exit
                showScreen(STATE_CONFIRM_EXIT, createConfirmForm(
                    "Potvrzen\u00ed", 
                    "Opravdu skon\u010dit?"));
            }
            break;
        
        //===============================================================
        // STATE_CONFIRM_EXIT: Exit confirmation.
        // Accepting a command can go to these states:
        //  - STATE_MAIN
        //
        case STATE_CONFIRM_EXIT:
            if (c == WelteTiaMIDlet.cmdOk) {
                // Exit
                midlet.exitApp();
            } else {
                // Return to MAIN
                menuList = null;
                // menuList is cleared so that dialogs later opened by keys on the table return to
                // the table, not to an old menu.
                showScreen(STATE_MAIN, this);
            }
            break;
                
        //===============================================================
        // STATE_MENU: Main menu.
        // Accepting a command can go to these states:
        //  - STATE_PICK_DRINK
        //  - STATE_EDIT_LIST
        //  - STATE_GRAPH
        //  - STATE_SETTINGS
        //  - STATE_CLEAR_CONFIRM
		//  - STATE_DATABASE
        //  - STATE_INFO
        //
        case STATE_MENU:
            if (c == List.SELECT_COMMAND) {
                handleMainMenu(menuList.getString(menuList.getSelectedIndex()));
            } else { // "Back"
                menuList = null;
                // Return to MAIN
                showScreen(STATE_MAIN, this);
            }
            break;
            
        //===============================================================
        // STATE_PICK_DRINK: Inserting a new entry, drink picker.
        // Accepting a command can go to these states:
        //  - STATE_AMOUNT
        //  - STATE_MENU
        //
        case STATE_PICK_DRINK:
            // The picker's index is applied directly to midlet.drinkDb, so the picker must list
            // drinks in drinkDb's order.
            if (c == List.SELECT_COMMAND) {
                // Copy the selected drink into a new entry
                DrinkEntry entry = (DrinkEntry)midlet.drinkDb.
                                                    elementAt(pickList.getSelectedIndex());
                // The usage count rises as soon as a drink is picked, before the amount is
                // confirmed. Backing out of the amount screen keeps the increase.
                entry.usageCount++;
                pendingEntry = entry.copy();
                pendingEntry.amount = 1;
                // hour holds the table index under the cursor (0..47, counted from startSlot), not
                // a clock hour. Every comparison of entry.hour uses this same index.
                pendingEntry.hour = currentHour();
                
                // Show input for amount
                amountBox = createTextBox("Po\u010det", 
                                "1", 3, TextField.NUMERIC);
                                
                showScreen(STATE_AMOUNT, amountBox);

            } else { // "Back"
            
                pickList = null;
                // Return to MAIN or MENU
                if (menuList != null) {
                    showScreen(STATE_MENU, menuList);
                } else {
                    showScreen(STATE_MAIN, this);
                }
                
            }
            break;
            
        //===============================================================
        // STATE_AMOUNT: Inserting a new entry, enter amount screen.
        // Accepting a command can go to these states:
        //  - STATE_MAIN
        //  - STATE_PICK_DRINK
        //
        case STATE_AMOUNT:
            // Process the amount in output of drink picker
            if (c == WelteTiaMIDlet.cmdOk) {
            
                // Check if amount is filled and contains a valid number
                String amount = amountBox.getString();
                
                if (amount != null && amount.length() > 0) {
                
                    try {
                    
                        // Parse the amount
                        pendingEntry.amount = Integer.parseInt(amount);
                        if (pendingEntry.amount <= 0) throw new NumberFormatException();
                        
                        // See if the item with same hour and name exists
                        boolean increased = false; // Was amount increased?
                        // Entries are merged by hour and name: adding a drink again in the same
                        // row raises the existing count instead of adding a second entry. The loop
                        // does not stop at the first match.
                        for (int i = 0; i < midlet.entries.size(); i++) {
                            DrinkEntry entry = (DrinkEntry)midlet.entries.elementAt(i);
                            if (pendingEntry.hour == entry.hour &&
                                entry.name.equals(pendingEntry.name)) {
                                // A matching entry was found. Increase its amount.
                                entry.amount += pendingEntry.amount;
                                increased = true;
                            }
                        }
                        
                        // If no matching item was found,
                        // append pending entry to the Vector
                        if (increased == false) {
                            midlet.entries.addElement(pendingEntry);
                        }
                        
                        pendingEntry = null;
                        amountBox = null;
                        pickList = null;
                        // Return to MAIN
                        showScreen(STATE_MAIN, this);
                        
                    } catch (NumberFormatException e) {
                        // Show error
                        Alert alert = new Alert("Chyba",
                            "Hodnota mus\u00ed b\u00fdt v\u011bt\u010d\u00ed ne\u017e 1.", null, AlertType.ERROR);
                        alert.setTimeout(2000);
                        // Substate -1 keeps STATE_AMOUNT. When the alert times out the amount box
                        // returns, so the value can be corrected.
                        showScreen(-1, alert);
                    }
                    
                    // This break is reached both after success and after the error alert. Only an
                    // empty amount falls through below and acts like Back.
                    break;
                    
                } // if (amount!= null...
                
            }
            // Go back to drink picker
            showScreen(STATE_PICK_DRINK, pickList);
            
            break;
        
        //===============================================================
        // STATE_EDIT_LIST: Edit entry, select one when there are multiple items
        // Accepting a command can go to these states:
        //  - STATE_EDIT_ITEM
        //  - STATE_MENU
        //
        case STATE_EDIT_LIST:
            if (c == List.SELECT_COMMAND) {
                editItemList = new List(editList.getString(editList.getSelectedIndex()),
                                    Choice.IMPLICIT, (editCount > 1) ?
                            new String[] { "Zm\u011bnit",
                                           "Smazat", 
                                           "Smazat v\u0161e"} :
                            new String[] { "Zm\u011bnit",
                                           "Smazat"}, 
                            null);
                editItemList.addCommand(WelteTiaMIDlet.cmdBack);
                editItemList.setCommandListener(this);
                showScreen(STATE_EDIT_ITEM, editItemList);
            
            } else {
                editList = null;
                // Return to MENU or MAIN
                if (menuList != null) {
                    showScreen(STATE_MENU, menuList);
                } else {
                    showScreen(STATE_MAIN, this);
                }
                
            }
            break;
            
        //===============================================================
        // STATE_EDIT_ITEM: edit menu: change amount or delete
        // Accepting a command can go to these states:
        //  - STATE_MAIN
        //  - STATE_MENU
        //  - STATE_EDIT_LIST
        //  - STATE_EDIT_AMOUNT
        //
        case STATE_EDIT_ITEM:
            if (c == List.SELECT_COMMAND) {
                
                handleEditAction(editItemList.getString(editItemList.getSelectedIndex()));
                
            } else {
            
                // Back
                editItemList = null;
                // editEntry is cleared so that handleEditAction searches again by label after
                // another item is picked.
                editEntry = null;
                
                // editList is null when the row held only one entry, so Back skips the selection
                // list.
                if (editList != null) {
                    // Go to edit menu
                    showScreen(STATE_EDIT_LIST, editList);
                    
                } else {
                    // Return to MENU or MAIN
                    if (menuList != null) {
                        showScreen(STATE_MENU, menuList);
                    } else {
                        showScreen(STATE_MAIN, this);
                    }
                    
                }
                
            }
            
            break;
        
        //===============================================================
        // STATE_EDIT_AMOUNT: Button press when a new amount is entered
        // Accepting a command can go to these states:
        //  - STATE_MAIN
        //  - STATE_EDIT_ITEM
        //
        case STATE_EDIT_AMOUNT:
            if (c == WelteTiaMIDlet.cmdOk) {
                String amount = editAmountBox.getString();
                if (amount != null && amount.length() > 0) {
                    try {
                        int value = Integer.parseInt(amount);
                        if (value <= 0) throw new NumberFormatException();
                        // The entry in midlet.entries is changed in place; the table reads entries
                        // on every paint.
                        editEntry.amount = value;
                        editEntry = null;
                        editAmountBox = null;
                        editItemList = null;
                        editList = null;
                        // Return to MAIN
                        showScreen(STATE_MAIN, this);
                    } catch (NumberFormatException e) {
                        // Show error
                        Alert alert = new Alert("Chyba",
                            "Hodnota mus\u00ed b\u00fdt v\u011bt\u010d\u00ed ne\u017e 1.", null, AlertType.ERROR);
                        alert.setTimeout(2000);
                        showScreen(-1, alert);
                    }
                    break;
                }
            }
            // Go back to EDIT_ITEM
            showScreen(STATE_EDIT_ITEM, editItemList);
            break;
            
        //===============================================================
        // STATE_GRAPH: Displaying the plot, only allow "Back"
        // Accepting a command can go to these states:
        //  - STATE_MAIN
        //
        case STATE_GRAPH:
            // Only Back is handled here. The plot is suspended before the table is shown again.
            if (c == WelteTiaMIDlet.cmdBack) {
                // Suspend the plot
                graph.suspendTrace();
                // Return to MAIN
                showScreen(STATE_MAIN, this);
            }
            break;
        
        //===============================================================
        // STATE_SETTINGS: Settings list
        // Accepting a command can go to these states:
        //  - STATE_MENU
        //  - STATE_SET_HOUR
        //  - STATE_SET_WEIGHT
        //  - STATE_SET_SEX
        //  - STATE_SET_METABOLISM
        //  - STATE_SET_UI
        //
        case STATE_SETTINGS:
            if (c == List.SELECT_COMMAND) {
                // Make settings screen
                handleSettingsAction(
                    settingsList.getString(settingsList.getSelectedIndex()));
            } else { 
                // Back, go to menu
                settingsList = null;
                // Settings is reached only from the menu, so Back returns to menuList.
                showScreen(STATE_MENU, menuList);
            }
            break;
            
        //===============================================================
        // STATE_SET_HOUR: Change starting hour
        // Accepting a command can go to these states:
        //  - STATE_SETTINGS
        //
        case STATE_SET_HOUR:
            if (c == WelteTiaMIDlet.cmdOk) {
                String startHour = hourBox.getString();
                if (startHour != null && startHour.length() > 0) {
                    try {
                        int value = Integer.parseInt(startHour);
                        // Hours 0..23 map to even slots because each slot is half an hour. For
                        // example, 18 gives slot 36.
                        if (value < 0 || value > 23) throw new NumberFormatException();
                        // Change start hour to new one
                        // Consider even numbers only
                        midlet.startSlot = value * 2;
                        hourBox = null;
                        // Show confirmation
                        Alert alert = new Alert("Informace",
                            "Po\u010d. hodina nastavena.", null, AlertType.CONFIRMATION);
                        alert.setTimeout(1000);
                        // Scroll to the beginning
                        scroll(-scrollOffset - cursorRow);
                        // Entry rows are counted from startSlot and are not shifted here. Existing
                        // entries therefore appear under the new times, and the view was reset to
                        // index 0 above.
                        showScreen(STATE_SETTINGS, settingsList, alert);
                    } catch (NumberFormatException e) {
                        // Show error
                        Alert alert = new Alert("Chyba",
                                    "Hodnota mus\u00ed b\u00fdt 0 - 23.", null, AlertType.ERROR);
                        alert.setTimeout(2000);
                        showScreen(-1, alert);
                    }
                    break;
                }
            }
            // Back, go to settings
            showScreen(STATE_SETTINGS, settingsList);
            break;
            
        //===============================================================
        // STATE_SET_WEIGHT: Change weight
        // Accepting a command can go to these states:
        //  - STATE_SETTINGS
        //
        case STATE_SET_WEIGHT:
            if (c == WelteTiaMIDlet.cmdOk) {
                String strWeight = weightBox.getString();
                if (strWeight != null && strWeight.length() > 0) {
                    try {
                        int value = Integer.parseInt(strWeight);
                        if (value <= 0) throw new NumberFormatException();
                        // Change weight to new one
                        midlet.weight = value;
                        weightBox = null;
                        // Show confirmation
                        Alert alert = new Alert("Informace",
                            "Hmotnost zm\u011bn\u011bna.", null, AlertType.CONFIRMATION);
                        alert.setTimeout(1000);
                        showScreen(STATE_SETTINGS, settingsList, alert);
                    } catch (NumberFormatException e) {
                        // Show error
                        Alert alert = new Alert("Chyba",
                                    "Hmotnost mus\u00ed b\u00fdt kladn\u00e9 \u010d\u00edslo.", null, AlertType.ERROR);
                        alert.setTimeout(2000);
                        showScreen(-1, alert);
                    }
                    break;
                }
            }
            // Back, go to settings
            showScreen(STATE_SETTINGS, settingsList);
            break;
            
        //===============================================================
        // STATE_SET_SEX: Change sex
        // Accepting a command can go to these states:
        //  - STATE_SETTINGS
        //
        case STATE_SET_SEX:
            if (c == WelteTiaMIDlet.cmdOk) {
                midlet.isMale = (sexChoice.getSelectedIndex() == 0);
                sexChoice  = null;
                sexForm    = null;
                // Show confirmation
                Alert alert = new Alert("Informace",
                    "Nastaven\u00ed pohlav\u00ed zm\u011bn\u011bno.", null, AlertType.CONFIRMATION);
                alert.setTimeout(1000);
                showScreen(STATE_SETTINGS, settingsList, alert);
            } else { 
                // Back, go to settings
                showScreen(STATE_SETTINGS, settingsList);
            }
            break;
        
        
        //===============================================================
        // STATE_SET_METABOLISM: Change metabolism rate
        // Accepting a command can go to these states:
        //  - STATE_SETTINGS
        //
        case STATE_SET_METABOLISM:
            if (c == WelteTiaMIDlet.cmdOk) {
                // Choice index 0..2 is stored as metabolism 2..4. The settings screen subtracts 2
                // again, so a stored value outside 2..4 would make setSelectedIndex there throw.
                midlet.metabolism = metabolismChoice.getSelectedIndex() + 2;
                metabolismChoice = null;
                metabolismForm   = null;
                // Show confirmation
                Alert alert = new Alert("Informace",
                    "Rychlost metabolismu zm\u011bn\u011bna.", null, AlertType.CONFIRMATION);
                alert.setTimeout(1000);
                showScreen(STATE_SETTINGS, settingsList, alert);
            } else { 
                // Back, go to settings
                showScreen(STATE_SETTINGS, settingsList);
            }
            break;
        
        //===============================================================
        // STATE_SET_UI: Toggle small/big fonts
        // Accepting a command can go to these states:
        //  - STATE_MAIN
        //  - STATE_SETTINGS
        //
        case STATE_SET_UI:
            if (c == WelteTiaMIDlet.cmdOk) {
                // Stored as 1 or 0, not as a boolean.
                midlet.largeFont = uiChoice.isSelected(0) ? 1 : 0;
                // The cursor's index is saved before computeLayout changes rowHeight and
                // visibleRows. Resetting offset and cursor to 0 and then scrolling by the saved
                // index puts the same slot under the cursor in the new layout.
                int anchor = currentHour();
                // Recompute rowHeight
                computeLayout();
                
                if (graph != null) {
                    graph.computeLayout();
                    graph.updateScrollFlags();
                }
                // Restore scrollOffset
                cursorRow    = 0;
                scrollOffset = 0;
                scroll(anchor);
                // Return to MAIN
                showScreen(STATE_MAIN, this);
            } else { 
                // Back, go to settings
                showScreen(STATE_SETTINGS, settingsList);
            }
            break;
            
        //===============================================================
        // STATE_CLEAR_CONFIRM: Clear history confirm
        // Accepting a command can go to these states:
        //  - STATE_MENU
        //  - STATE_CLEAR_DONE
        //
        case STATE_CLEAR_CONFIRM:
            if (c == WelteTiaMIDlet.cmdOk) {
                // Only the consumed drinks are removed; the drink database stays.
                midlet.entries.removeAllElements();
                showScreen(STATE_CLEAR_DONE, 
                    createMessageForm(
                        "Ot\u00e1zka", 
                        "Nastavit po\u010d\u00e1te\u010dn\u00ed hodinu na aktu\u00e1ln\u00ed?"));
            } else { // Back
                showScreen(STATE_MENU, menuList);
            }
            break;
        
        //===============================================================
        // STATE_CLEAR_DONE: Clear history done
        // Accepting a command can go to these states:
        //  - STATE_MAIN
        //
        case STATE_CLEAR_DONE:
        {
            // Both Yes and No end on the table. Only Yes moves the start slot to the current time
            // and resets the view to row 0.
            if (c == WelteTiaMIDlet.cmdYes) {
                // Start from now
                midlet.startSlot = WelteTiaMIDlet.timeToSlot(new Date(), true);
                cursorRow    = 0;
                scrollOffset = 0;
            }
            // Show confirmation
            Alert alert = new Alert("Informace",
                "Tabulka n\u00e1poj\u016f smaz\u00e1na.", null, AlertType.CONFIRMATION);
            alert.setTimeout(1000);
            showScreen(STATE_MAIN, this, alert);
            break;
        }
			
		//===============================================================
		// STATE_DATABASE: Database list
		// Accepting a command can go to these states:
		//  - STATE_MENU
        //  - STATE_DELETE_ALL_CONFIRM
        //  - STATE_DEFAULTS_CONFIRM
        //  - STATE_SELECT_DB_DRINK
		//  - STATE_NAME_INPUT
		//
		case STATE_DATABASE:
			if (c == List.SELECT_COMMAND) {
				handleDatabaseAction(
					databaseList.getString(databaseList.getSelectedIndex()));
			} else { // Back ("Go back to Menu")
				databaseList = null;
				showScreen(STATE_MENU, menuList);
			}
			break;
            
        //===============================================================
        // STATE_SELECT_DB_DRINK: Drink picker for editing/deleting the database
        // Accepting a command can go to these states:
        //  - STATE_DELETE_CONFIRM
        //  - STATE_NAME_INPUT
        //  - STATE_DATABASE
        //
        case STATE_SELECT_DB_DRINK:
            if (c == List.SELECT_COMMAND) {
                if (deleting) {
                    showScreen(STATE_DELETE_CONFIRM, createConfirmForm(
                        ((DrinkEntry)midlet.drinkDb.elementAt(drinkList.getSelectedIndex())).name,
                        "Opravdu vymazat?"));
                } else {
                    DrinkEntry de = (DrinkEntry)midlet.drinkDb.elementAt(drinkList.getSelectedIndex());
                    originalEntry = de;
                    workingEntry = de.copy();
                    startNameInput();
                }
            } else {
                drinkList = null;
                showScreen(STATE_DATABASE, databaseList);
            }
            break;
            
        //===============================================================
        // STATE_DELETE_CONFIRM: Confirm deleting a drink from the database
        // Accepting a command can go to these states:
        //  - STATE_DATABASE
        //  - STATE_SELECT_DB_DRINK
        //
        case STATE_DELETE_CONFIRM:
            if (c == WelteTiaMIDlet.cmdOk) {
                DrinkEntry de = (DrinkEntry)midlet.drinkDb.elementAt(drinkList.getSelectedIndex());
                // The drink is looked up with the picker's index, which must match drinkDb's
                // order, and is then removed by identity.
                midlet.drinkDb.removeElement(de);
                databaseList = buildDatabaseList();
                // Preselect the delete item when the list offers it
                if (databaseList.size() > 2) {
                    databaseList.setSelectedIndex(2, true);
                }
                Alert alert = new Alert(de.name,
                    "Data n\u00e1poj\u016f smaz\u00e1na.", null, AlertType.CONFIRMATION);
                alert.setTimeout(1000);
                showScreen(STATE_DATABASE, databaseList, alert);
            } else {
                showScreen(STATE_SELECT_DB_DRINK, drinkList);
            }
            break;
            
        //===============================================================
        // STATE_DELETE_ALL_CONFIRM: Confirm deleting the whole database
        // Accepting a command can go to these states:
        //  - STATE_DATABASE
        //
        case STATE_DELETE_ALL_CONFIRM:
            if (c == WelteTiaMIDlet.cmdOk) {
                midlet.drinkDb.removeAllElements();
                // Rebuilt because an empty database offers a shorter option list.
                databaseList = buildDatabaseList();
                Alert alert = new Alert("Informace",
                    "V\u0161echny n\u00e1poje smaz\u00e1ny.", null, AlertType.CONFIRMATION);
                alert.setTimeout(1000);
                showScreen(STATE_DATABASE, databaseList, alert);
            } else {
                showScreen(STATE_DATABASE, databaseList);
            }
            break;
            
        //===============================================================
        // STATE_DEFAULTS_CONFIRM: Confirm loading the default drinks
        // Accepting a command can go to these states:
        //  - STATE_DATABASE
        //
        case STATE_DEFAULTS_CONFIRM:
            if (c == WelteTiaMIDlet.cmdOk) {
                // The list is rebuilt on both branches so its options match the current database
                // size.
                midlet.loadDefaults();
                Alert alert = new Alert("Informace",
                    "Implicitn\u00ed data na\u010dtena.", null, AlertType.INFO);
                alert.setTimeout(1000);
                showScreen(STATE_DATABASE, databaseList = buildDatabaseList(), alert);
            } else {
                showScreen(STATE_DATABASE, databaseList = buildDatabaseList());
            }
            break;
            
        //===============================================================
        // STATE_NAME_INPUT: Enter name of new/edited drink
        // Accepting a command can go to these states:
        //  - STATE_VOLUME_INPUT
        //  - STATE_SELECT_DB_DRINK
        //  - STATE_DATABASE
        //
        case STATE_NAME_INPUT:
            if (c == WelteTiaMIDlet.cmdOk) {
                // Name was entered, check if it is available
                String name = nameBox.getString();
                // Surrounding blanks are dropped, so a name made only of blanks counts as empty
                // and acts like Back.
                if (name != null) name = name.trim();
                if (name != null && name.length() > 0) {
                    // Process the name
                    boolean available = true;
                    for (int i = 0; i < midlet.drinkDb.size(); i++) {
                        DrinkEntry de = (DrinkEntry)midlet.drinkDb.elementAt(i);
                        // Drinks are compared by reference with originalEntry, so an edited drink
                        // may keep its own name. When adding, originalEntry is null and every
                        // drink is compared. The name test is case-sensitive.
                        if (de != originalEntry && de.name.equals(name)) {
                            available = false;
                            break;
                        }
                    }
                    if (available) {
                        // Yes, name is available, proceed to volume
                        workingEntry.name = name;
                        // New drinks start with an empty field, while edits show the current
                        // volume. Four digits allow at most 9999.
                        volumeBox = createTextBox(
                                    "Obsah v ml", 
                                    (addingNew) ? "" : String.valueOf(workingEntry.volume), 4, 
                                    TextField.NUMERIC);
                        showScreen(STATE_VOLUME_INPUT, volumeBox);
                    } else {
                        // Entry already exists, show error
                        Alert alert = new Alert("Chyba",
                                    "N\u00e1poj je u\u017e definov\u00e1n.", 
                                    null, AlertType.ERROR);
                        alert.setTimeout(2000);
                        showScreen(-1, alert);
                    }
                    break;
                }
            }
            // nameBox is dropped only on the way back. Forward steps keep it so that Back from the
            // volume box can show it again.
            nameBox = null;
            if (addingNew) {
                // Back to database menu
                showScreen(STATE_DATABASE, databaseList);
            } else {
                // Back to database drink picker
                showScreen(STATE_SELECT_DB_DRINK, drinkList);
            }
            break;
            
        //===============================================================
        // STATE_VOLUME_INPUT: Enter volume of new/edited drink
        // Accepting a command can go to these states:
        //  - STATE_ABV_INPUT
        //  - STATE_NAME_INPUT
        //
        case STATE_VOLUME_INPUT:
            if (c == WelteTiaMIDlet.cmdOk) {
                // Entered volume, check if valid
                String nrText = volumeBox.getString();
                if (nrText != null && nrText.length() > 0) {
                    try {
                        int nr = Integer.parseInt(nrText);
                        // Volume must be a positive value
                        if (!DrinkEntry.isValidVolume(nr))
                            throw new NumberFormatException();
                        workingEntry.volume = nr;
                        abvBox = createTextBox(
                                    "Promile alkoholu", 
                                    (addingNew) ? "" : String.valueOf(workingEntry.abv), 4, 
                                    TextField.NUMERIC);
                        // All OK, go to ABV
                        showScreen(STATE_ABV_INPUT, abvBox);
                    } catch (NumberFormatException e) {
                        // Show error
                        Alert alert = new Alert("Chyba",
                            "Hodnota mus\u00ed b\u00fdt kladn\u00e9 \u010d\u00edslo.", null, AlertType.ERROR);
                        alert.setTimeout(2000);
                        showScreen(-1, alert);
                    }
                    break;
                }
            }
            // Back to name input
            showScreen(STATE_NAME_INPUT, nameBox);
            break;
            
        //===============================================================
        // STATE_ABV_INPUT: Enter ABV of new/edited drink
        // Accepting a command can go to these states:
        //  - STATE_DATABASE
        //  - STATE_VOLUME_INPUT
        //
        case STATE_ABV_INPUT:
            if (c == WelteTiaMIDlet.cmdOk) {
                // Entered ABV, check if valid
                String nrText = abvBox.getString();
                if (nrText != null && nrText.length() > 0) {
                    try {
                        int nr = Integer.parseInt(nrText);
                        // ABV can go from 1 to 1000
                        if (!DrinkEntry.isValidAbv(nr))
                            throw new NumberFormatException();
                        // Adding appends workingEntry to drinkDb. Editing copies it into
                        // originalEntry through replaceWith, so the object held by drinkDb stays
                        // originalEntry.
                        workingEntry.abv = nr;
                        // All OK
                        if (addingNew) {
                            // Append new entry to database
                            midlet.drinkDb.addElement(workingEntry);
                        } else {
                            // Replace original entry with
                            // edited 
                            originalEntry.replaceWith(workingEntry);
                        }
                        // Free the resources
                        abvBox = null;
                        volumeBox = null;
                        drinkList = null;
                        workingEntry = null;
                        originalEntry = null;
                        // Rebuild database menu
                        if (addingNew) {
                            // Only adding can change the option set, which depends on whether the
                            // database is empty. An edit leaves the size as it was.
                            databaseList = buildDatabaseList();
                        }
                        showScreen(STATE_DATABASE, databaseList);
                    } catch (NumberFormatException e) {
                        // Show error
                        Alert alert = new Alert("Chyba",
                                "Hodnota mus\u00ed b\u00fdt 1-1000.", null, AlertType.ERROR);
                        alert.setTimeout(2000);
                        showScreen(-1, alert);
                    }
                    break;
                }
            }
            // Back to volume
            showScreen(STATE_VOLUME_INPUT, volumeBox);
            break;
            
        //===============================================================
        // STATE_INFO: Show information
        // Accepting a command can go to these states:
        //  - STATE_MAIN
        //
        case STATE_INFO:
            // Back to main
            showScreen(STATE_MAIN, this);
            break;
        
        } // switch(state)
    }
    //-------------------------------------------------------------------

    //-------------------------------------------------------------------
    private void handleMainMenu(String selText)
    {
        // Labels are compared by their text. Each label tested here must match the one used
        // when the list was built.
        if (selText.equals("P\u0159idat n\u00e1poj")) {
        
            Vector v = midlet.loadDrinks(false);
            // Cannot continue when database is empty
            if (v.size() != 0) {
                // Display drink picker
                pickList = new List("Vybrat n\u00e1poj", Choice.IMPLICIT);
                for (int i = 0; i < v.size(); i++) {
                    DrinkEntry d = (DrinkEntry)v.elementAt(i);
                    pickList.append(d.name, null);
                }
                pickList.addCommand(WelteTiaMIDlet.cmdBack);
                pickList.setCommandListener(this);
                showScreen(STATE_PICK_DRINK, pickList);
            } else {
                // Database is empty, show info message
                Alert alert = new Alert("Informace",
                            "Datab\u00e1ze je pr\u00e1zdn\u00e1.", null, AlertType.INFO);
                alert.setTimeout(2000);
                showScreen(-1, alert);
            }
            
        } else if (selText.equals("Editovat")) {
        
            // Scroll through the entries
            // and construct the editList Vector.
            editCount = 0;
            // Precondition: at least one entry lies in the current row, and both callers check
            // this. With none, lastDrink stays null and editEntry.label() below throws
            // NullPointerException.
            DrinkEntry lastDrink = null;
            for (int i = 0; i < midlet.entries.size(); i++) {
                DrinkEntry entry = (DrinkEntry)midlet.entries.elementAt(i);
                if (entry.hour == currentHour()) {
                    editCount++;
                    lastDrink = entry;
                }
            }
            
            if (editCount > 1) {
                // Let user select which entry to remove
                editList = new List(WelteTiaMIDlet.slotToText(midlet.startSlot + currentHour(), false) +
                                    " - " + WelteTiaMIDlet.slotToText(midlet.startSlot + currentHour() + 1, false),
                                    Choice.IMPLICIT);
                // Labels are appended in entries order. handleEditAction finds the chosen entry by
                // matching this label, so two entries with the same label resolve to the first
                // one.
                for (int i = 0; i < midlet.entries.size(); i++) {
                    DrinkEntry entry = (DrinkEntry)midlet.entries.elementAt(i);
                    if (entry.hour == currentHour()) {
                        editList.append(entry.label(), null);
                    }
                }
                
                editList.addCommand(WelteTiaMIDlet.cmdBack);
                editList.setCommandListener(this);
                showScreen(STATE_EDIT_LIST, editList);
                
            } else {
                // There is just entry to edit or delete
                editEntry = lastDrink;
                editItemList = new List(editEntry.label(), Choice.IMPLICIT,
                    new String[] {"Zm\u011bnit",
                                  "Smazat"}, 
                    null);
                editItemList.addCommand(WelteTiaMIDlet.cmdBack);
                editItemList.setCommandListener(this);
                showScreen(STATE_EDIT_ITEM, editItemList);
            }
            
        } else if (selText.equals("Graf")) {
        
            showGraph();
            
        } else if (selText.equals("Nastaven\u00ed")) {
        
            settingsList = new List("Nastaven\u00ed",
                                    Choice.IMPLICIT, 
                                    new String[] {"Po\u010d. hodina", 
                                                  "Hmotnost", 
                                                  "Pohlav\u00ed", 
                                                  "Metabolismus",
                                                  "U\u017eiv. rozhran\u00ed"}, 
                                    null);
            settingsList.addCommand(WelteTiaMIDlet.cmdBack);
            settingsList.setCommandListener(this);
            showScreen(STATE_SETTINGS, settingsList);
		
		} else if (selText.equals("Data n\u00e1poj\u016f")) {
			
			databaseList = buildDatabaseList();
			showScreen(STATE_DATABASE, databaseList);
            
        } else if (selText.equals("Smazat tabulku")) {
        
            showScreen(STATE_CLEAR_CONFIRM, 
                createConfirmForm(
                    "Potvrzen\u00ed", 
                    "Opravdu smazat?"));
            
        } else if (selText.equals("Informace")) {
        
            Form form = new Form("Informace");
            form.append("Upozorn\u011bn\u00ed: v\u00fdsledky vypo\u010dten\u00e9 aplikac\u00ed jsou zalo\u017eeny na teoretick\u00fdch z\u00e1kladech a mohou se li\u0161it od skute\u010dnosti.\nDodavatel aplikace: Example Vendor s.r.o.\nAutor: Jan Novak (author@mail.example, http://author.example).");
            form.addCommand(WelteTiaMIDlet.cmdBack);
            form.setCommandListener(this);
            showScreen(STATE_INFO, form);
            
        }
    }
    //-------------------------------------------------------------------

    private void handleEditAction(String selText)
    {
        // If editEntry is null,
        // find the specified record
        if (editEntry == null) {
        
            // This string identifies requested record
            String txt = editList.getString(editList.getSelectedIndex());
            
            // Find entry at current hour with matching label
            // If none is found, editEntry remains null
            for (int i = 0; i < midlet.entries.size(); i++) {
                DrinkEntry entry = (DrinkEntry)midlet.entries.elementAt(i);
                if (entry.hour == currentHour() &&
                    entry.label().equals(txt)) {
                    editEntry = entry;
                    break;
                }
            }
        }
        
        
        if (selText.equals("Zm\u011bnit")) {
        
            editAmountBox = createTextBox(
                                "Po\u010det", 
                                String.valueOf(editEntry.amount), 3, 
                                TextField.NUMERIC);  
            showScreen(STATE_EDIT_AMOUNT, editAmountBox);
            // This returns early, so editList and editItemList remain available for Back from the
            // amount box.
            return;
            
        } else if (selText.equals("Smazat")) {
            // Delete one item
            midlet.entries.removeElement(editEntry);
            
        } else if (selText.equals("Smazat v\u0161e")) {
           // Delete all from the same hour
           for (int i = 0; i < midlet.entries.size(); i++) {
                DrinkEntry entry = (DrinkEntry)midlet.entries.elementAt(i);
                if (entry.hour == currentHour()) {
                    midlet.entries.removeElement(entry);
                    // removeElement shifts later entries down by one. The index steps back so the
                    // element that moved into slot i is examined too.
                    i--;
                }
            }
        }
        
        // Free resources...
        editEntry    = null;
        editItemList = null;
        editList     = null;
        // menuList is cleared as well, so later Back actions return to the table instead of the
        // old menu.
        menuList     = null;
        // ...and return to MAIN
        showScreen(STATE_MAIN, this);
    }
    //-------------------------------------------------------------------

    private void handleSettingsAction(String selText)
    {
        if (selText.equals("Po\u010d. hodina")) {
        
            // Start hour
            hourBox = createTextBox("Po\u010d. hodina:", 
                                String.valueOf(midlet.startSlot / 2), 2, 
                                TextField.NUMERIC);
            // startSlot / 2 shows the clock hour of the first row. An odd slot rounds down, so 37
            // shows 18.
            showScreen(STATE_SET_HOUR, hourBox);
            
        } else if (selText.equals("Hmotnost")) {
        
            // Weight
            weightBox = createTextBox("Hmotnost v kg:",
                                String.valueOf(midlet.weight), 3, 
                                TextField.NUMERIC);
            showScreen(STATE_SET_WEIGHT, weightBox);
            
        } else if (selText.equals("Pohlav\u00ed")) {

            // Sex
            sexForm = new Form("Nastaven\u00ed");
            sexChoice = new ChoiceGroup("Pohlav\u00ed:",
                            Choice.EXCLUSIVE,
                            new String [] {"mu\u017e",
                                           "\u017eena"},
                            null);
            sexChoice.setSelectedIndex(midlet.isMale ? 0 : 1, true);
            sexForm.append(sexChoice);
            sexForm.addCommand(WelteTiaMIDlet.cmdOk);
            sexForm.addCommand(WelteTiaMIDlet.cmdBack);
            sexForm.setCommandListener(this);
            showScreen(STATE_SET_SEX, sexForm);

        } else if (selText.equals("Metabolismus")) {
        
            // Metabolism
            metabolismForm = new Form("Rychlost metabolismu");
            metabolismChoice = new ChoiceGroup("",
                            Choice.EXCLUSIVE,
                            new String [] {"pomalej\u0161\u00ed",
                                           "norm\u00e1ln\u00ed",
                                           "rychlej\u0161\u00ed"},
                            null);
            // metabolism is stored as 2..4; subtracting 2 gives the choice index 0..2.
            metabolismChoice.setSelectedIndex(midlet.metabolism - 2, true);
            metabolismForm.append(metabolismChoice);
            metabolismForm.addCommand(WelteTiaMIDlet.cmdOk);
            metabolismForm.addCommand(WelteTiaMIDlet.cmdBack);
            metabolismForm.setCommandListener(this);
            showScreen(STATE_SET_METABOLISM, metabolismForm);
            
        } else if (selText.equals("U\u017eiv. rozhran\u00ed")) {
        
            // UI sizes
            uiForm = new Form("");
            uiChoice = new ChoiceGroup("U\u017eiv. rozhran\u00ed:",
                            Choice.MULTIPLE,
                            new String [] {"velk\u00e9 fonty"},
                            null);
            // Any non-zero largeFont checks the box.
            uiChoice.setSelectedIndex(0, midlet.largeFont != 0);
            uiForm.append(uiChoice);
            uiForm.addCommand(WelteTiaMIDlet.cmdOk);
            uiForm.addCommand(WelteTiaMIDlet.cmdBack);
            uiForm.setCommandListener(this);
            showScreen(STATE_SET_UI, uiForm);
            
        }
    }
    //-------------------------------------------------------------------
	
	private void handleDatabaseAction(String selText)
	{
        // The database can only be changed in the full version
        if (midlet.licenseKey != -123) {
            // Every database action, including loading defaults, is refused unless licenseKey is
            // -123.
            Alert alert = new Alert("Informace",
                "Demo verze tuto funkci nepodporuje.", null, AlertType.INFO);
            alert.setTimeout(2000);
            showScreen(-1, alert);
            
        } else if (selText.equals("P\u0159idat n\u00e1poj")) {
            originalEntry = null;
            workingEntry = new DrinkEntry();
            workingEntry.name = "";
            workingEntry.usageCount = 5;
            addingNew = true;
            deleting = false;
            startNameInput();
        
        } else if (selText.equals("Editovat n\u00e1poj") ||
                   selText.equals("Smazat n\u00e1poj")) {
            // Let user pick a drink, same routine for
            // Edit and Delete with just a flag
            Vector v = midlet.loadDrinks(true);
            drinkList = new List("Vybrat n\u00e1poj", Choice.IMPLICIT);
            for (int i = 0; i < v.size(); i++) {
                DrinkEntry d = (DrinkEntry)v.elementAt(i);
                drinkList.append(d.name, null);
            }
            drinkList.addCommand(WelteTiaMIDlet.cmdBack);
            drinkList.setCommandListener(this);
            addingNew = false;
            // deleting decides what STATE_SELECT_DB_DRINK does with the picked drink. addingNew =
            // false makes Back from name input return to this picker.
            deleting = selText.equals("Smazat n\u00e1poj");
            showScreen(STATE_SELECT_DB_DRINK, drinkList);
            
        } else if (selText.equals("Smazat v\u0161e")) {
            // Show confirmation of whole delete
            showScreen(STATE_DELETE_ALL_CONFIRM, 
                createConfirmForm(
                    "Potvrzen\u00ed", 
                    "Opravdu smazat v\u0161echny z\u00e1znamy?"));
            
        } else if (selText.equals("Impl. nastaven\u00ed")) {
        
            // Show confirmation for default data
            showScreen(STATE_DEFAULTS_CONFIRM, 
                createConfirmForm(
                    "Potvrzen\u00ed", 
                    "Opravdu na\u010d\u00edst implic. data?"));
        }
    }
    //-------------------------------------------------------------------

    private void startNameInput()
    {
        // Display TextBox for entering the drink name
        nameBox = createTextBox("Jm\u00e9no n\u00e1poje:",
                                workingEntry.name, 25, 0);
        // Constraint 0 is TextField.ANY, and names are limited to 25 characters. Adding and
        // editing both use this, with workingEntry.name as the initial text.
        showScreen(STATE_NAME_INPUT, nameBox);
    }
    
    //-------------------------------------------------------------------
	private List buildDatabaseList()
	{
        // Create the "Database" list
        int dbSize = midlet.drinkDb.size();
		// Option order matters: STATE_DELETE_CONFIRM preselects index 2, which is delete drink
		// only in the five-option list. An empty database offers only add and load defaults.
		List list = new List("Datab\u00e1ze n\u00e1poj\u016f",
						Choice.IMPLICIT,
						(dbSize > 0) ?
					new String[] {"P\u0159idat n\u00e1poj",
								  "Editovat n\u00e1poj",
								  "Smazat n\u00e1poj",
								  "Smazat v\u0161e",
								  "Impl. nastaven\u00ed"} :
					new String[] {"P\u0159idat n\u00e1poj",
								  "Impl. nastaven\u00ed"},
						null);
		list.addCommand(WelteTiaMIDlet.cmdBack);
		list.setCommandListener(this);
        return list;
    }
    //-------------------------------------------------------------------
	
    //-------------------------------------------------------------------
	private void showGraph()
	{
		// Show plot
		// Recalculate promille history and show the plot
		// at the current hour
		midlet.recalculate();
		// Promille history is recalculated first so the plot opens at the cursor's index with
		// current data.
		graph.jumpTo(currentHour());
		showScreen(STATE_GRAPH, graph);
	}
    
    //-------------------------------------------------------------------
    private void showScreen(int substate, Displayable d)
    {
        showScreen(substate, d, null);
    }
    
    //-------------------------------------------------------------------
    // A negative substate keeps the current state
    private void showScreen(int substate, Displayable d, Alert alert)
    {
        // Error alerts pass -1, so the dialog's state survives and its next command is handled by
        // the same case.
        if (substate >= 0) {
            state = substate;
        }
        // Back on the table the old menu is dropped, so dialogs later opened by keys return here.
        if (substate == STATE_MAIN) {
            menuList = null;
        }
        if (alert == null) {
            Display.getDisplay(midlet).setCurrent(d);
        } else {
            // The alert is shown first, and d follows when the alert times out or is dismissed.
            Display.getDisplay(midlet).setCurrent(alert, d);
        }
    }
    
    //-------------------------------------------------------------------
    private int currentHour()
    {
    	// Index of the cursor's slot within the 48-slot table, 0..47, counted from startSlot.
    	return scrollOffset + cursorRow;
    }

    //-------------------------------------------------------------------
    private boolean hasEntryAtCurrentHour()
    {
        int hour = currentHour();
        for (int i = 0; i < midlet.entries.size(); i++) {
            if (((DrinkEntry)midlet.entries.elementAt(i)).hour == hour) {
                return true;
            }
        }
        return false;
    }
    
    //-------------------------------------------------------------------
    private Displayable createConfirmForm(String title, String question)
    {
        Form form = new Form(title);
        form.append("\n" + question);
        form.addCommand(WelteTiaMIDlet.cmdOk);
        form.addCommand(WelteTiaMIDlet.cmdBack);
        form.setCommandListener(this);
        return form;
    }
    
    //-------------------------------------------------------------------
    private Displayable createMessageForm(String title, String message)
    {
        Form form = new Form(title);
        // Messages shorter than 20 characters get a leading newline.
        form.append((message.length() < 20) ? "\n" + message : message);
        form.addCommand(WelteTiaMIDlet.cmdYes);
        form.addCommand(WelteTiaMIDlet.cmdNo);
        form.setCommandListener(this);
        return form;
    }

    //-------------------------------------------------------------------
    private TextBox createTextBox(String title, String text, int maxSize, int constraints)
    {
        TextBox textBox = new TextBox(title,text,maxSize,constraints);
        textBox.addCommand(WelteTiaMIDlet.cmdOk);
        textBox.addCommand(WelteTiaMIDlet.cmdBack);
        textBox.setCommandListener(this);
        return textBox;
    }
    //-------------------------------------------------------------------
    
    ///////////////////////////////////////////////////////////////////////
    // Painting routines                                                 //
    ///////////////////////////////////////////////////////////////////////
    
    protected void paint(Graphics g)
    {
        // With a back buffer the scene is drawn off screen and copied in one step. Without one it
        // is drawn straight to the canvas.
        if (WelteTiaMIDlet.app.backBuffer != null) {
            drawScene(WelteTiaMIDlet.app.backBuffer.getGraphics());
            g.drawImage(WelteTiaMIDlet.app.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            drawScene(g);
        }
    }
    
    //-------------------------------------------------------------------
    private void drawScene(Graphics g)
    {
        g.setColor(WelteTiaMIDlet.colorBackground);
        g.fillRect(0,0,getWidth(),getHeight());
        g.setColor(WelteTiaMIDlet.colorText);
        g.setFont(midlet.font());
        drawGrid(g);
        drawHourLabels(g);
        drawEntries(g);
        drawArrows(g);
        drawPlaceholder(g);
        // Drawn last so the about box covers the table.
        if (showAbout) drawAboutBox(g);
    }
    
    //-------------------------------------------------------------------
    private void computeLayout()
    {
        // A 16 px font gives 20 px rows; a 208 px canvas then fits 10 whole rows and leaves 8 px
        // below for the arrows.
        rowHeight = midlet.font().getHeight() + SPACING;
        visibleRows = getCanvasHeight() / rowHeight;
        // The label column fits the time text plus padding on both sides.
        labelWidth = midlet.font().stringWidth("00:00") + TEXT_PADDING + TEXT_PADDING;
    }
    
    //-------------------------------------------------------------------
    private void drawGrid(Graphics g)
    {
        //---- the horizontal lines ----
        g.setColor(WelteTiaMIDlet.colorGrid);
        
        g.setStrokeStyle(Graphics.DOTTED);
        
        // visibleRows + 1 lines are drawn so the last row is closed at the bottom.
        for (int i = 0; i <= visibleRows; i++) {
            g.drawLine(0, i * rowHeight, getWidth(), i * rowHeight);
        }
        
        // Vertical lines stop at the grid's bottom, leaving the strip below free for the arrows.
        int markerY = visibleRows * rowHeight;
        
        //---- the vertical divider of the text area ----
        g.drawLine(0, 0, 0, markerY);
        g.drawLine(labelWidth, 0, labelWidth, markerY);
        g.drawLine(getWidth() - 1, 0, getWidth() - 1, markerY);
        
        g.setStrokeStyle(Graphics.SOLID);
        
        g.setColor(WelteTiaMIDlet.colorText);
    }
    
    //-------------------------------------------------------------------
    private void drawHourLabels(Graphics g)
    {
        // Draw labels according to current slot
        int slot = midlet.startSlot + scrollOffset;
        for (int i=0; i < visibleRows; i++) {
            // Wraps past midnight: startSlot 40 with offset 10 gives slot 50, which is shown as
            // slot 2.
            slot = slot % 48;
            if (i == cursorRow) {
                g.setColor(WelteTiaMIDlet.colorCursor);
                g.fillRect(0, i*rowHeight, labelWidth, rowHeight);
                g.setColor(WelteTiaMIDlet.colorCursorText);
            }
            g.drawString(WelteTiaMIDlet.slotToText(slot++,false),
                         TEXT_PADDING, i*rowHeight + TEXT_PADDING,
                         Graphics.TOP | Graphics.LEFT);
            if (i == cursorRow) {
                g.setColor(WelteTiaMIDlet.colorText);
            }
        }
    }
    
    //-------------------------------------------------------------------
    private void drawEntries(Graphics g)
    {
        StringBuffer buf = new StringBuffer();
        for (int i=0; i < visibleRows; i++) {
            buf.setLength(0);
            if (!showPromille) {
                for (int k = 0; k < midlet.entries.size(); k++) {
                    DrinkEntry entry = (DrinkEntry)midlet.entries.elementAt(k);
                    // Row i shows table index scrollOffset + i; entry.hour uses the same 0..47
                    // index.
                    if (entry.hour == scrollOffset + i) {
                        if (buf.length() != 0) buf.append(',');
                        buf.append(entry.label());
                    }
                }
            } else {
                // Show promille
                buf.append(' ');
                // promilleHistory uses the same table index, so it must hold a value for every
                // index the view can reach, up to 47.
                buf.append(WelteTiaMIDlet.formatAmount(
                                midlet.promilleHistory[scrollOffset + i], 6, 4, true));
            }
            // If there is something to draw, draw it
            if (buf.length() > 0)
                g.drawString(WelteTiaMIDlet.
                                fitText(buf.toString(), g.getFont(), 
                                    getWidth() - labelWidth - TEXT_PADDING - TEXT_PADDING),
                             labelWidth + TEXT_PADDING, i*rowHeight + TEXT_PADDING,
                             Graphics.TOP | Graphics.LEFT);
        }
    }
    
    //-------------------------------------------------------------------
    private void drawArrows(Graphics g)
    {
        // No space to draw arrows?
        if ((getHeight() - (visibleRows * rowHeight)) < SPACING) return;
        
        // Draw the arrows
        int pos = currentHour();

        // Up shows unless the cursor is at index 0, and down unless it is at 47. Arrows are drawn
        // only when at least SPACING pixels remain below the grid.
        boolean up = pos > 0;
        boolean down = pos + 1 < 48;
        int y = visibleRows*rowHeight + TEXT_PADDING;
        
        g.setColor(WelteTiaMIDlet.colorArrow);
        if (up && down) {
            // Up-down arrow
            drawVerticalArrow(g, getWidth() / 2 - 5, y, true);
            drawVerticalArrow(g, getWidth() / 2 + 5, y, false);
            
        } else {
            // Only one arrow
            drawVerticalArrow(g, getWidth() / 2, y, up);
        }
        
        g.setColor(WelteTiaMIDlet.colorText);
    }
    
    //-------------------------------------------------------------------
    // Draws a small vertical arrow, pointing up or down
    static void drawVerticalArrow(Graphics g, int x, int y, boolean up)
    {
        // Three rows of a triangle. Pointing up, the lengths are 0, 2 and 4 starting at x, x-1 and
        // x-2, so the tip is on top. Pointing down, the lengths are 4, 2 and 0 starting at x-2,
        // x-1 and x, so the tip is at the bottom.
        int k, initLen = up ? 0 : 4;
        int x2 = up ? x : x - 2;
        int factor = up ? 2 : -2;
        for (k = 0; k < 3; k++) {       
            g.drawLine(x2, y + k, x2 + initLen, y + k);
            x2 += -factor / 2;
            initLen += factor;
        }
    }
    
    //-------------------------------------------------------------------
    // Draws a small horizontal arrow, pointing left or right
    static void drawSideArrow(Graphics g, int x, int y, boolean left)
    {
        // Same shape turned sideways. Columns x..x+2 get lengths 0, 2, 4 when pointing left, or 4,
        // 2, 0 when pointing right.
        int k, initLen = left ? 0 : 4;
        int y2 = left ? y : y - 2;
        int factor = left ? 2 : -2;
        for (k = 0; k < 3; k++) {       
            g.drawLine(x + k, y2, x + k, y2 + initLen);
            y2 += -factor / 2;
            initLen += factor;
        }
    }
    
    //-------------------------------------------------------------------
    private void drawPlaceholder(Graphics g)
    {
    }
    
    //-------------------------------------------------------------------
    private void drawAboutBox(Graphics g)
    {
        // Logo image
        try {
        
            // The logo is loaded on first use and kept. If loading throws, the catch below skips
            // the whole box and the next paint tries again.
            if (logoImage == null) {
                // Initialize the logo image
                logoImage = Image.createImage(imagePath);
            }
            String verString = "verze 1.2";
            if (midlet.licenseKey != -123) {
            	verString += " DEMO";
            }
            
            // Box parameters
            final int PADDING  = 2;
            // This local SPACING hides the class constant of 4 within this method.
            final int SPACING  = 3;
            
            // Dimensions
            int titleWidth = midlet.titleFont.stringWidth("WelteTia");
            
            int titleHeight = midlet.titleFont.getHeight();
            
            int licenseWidth = midlet.smallFont.stringWidth(verString);
            int licenseHeight = midlet.smallFont.getHeight();
            
            int authorWidth  = midlet.smallFont.stringWidth("author@mail.example");
            int imageWidth   = logoImage.getWidth();
            
            int canvasWidth = getWidth();
            int canvasHeight = getCanvasHeight();
            
            // Extra space for image
            int imageSpace = imageWidth + 5;
                    
            // Geometry of the box
            int clientWidth = PADDING + 
                              PADDING + Math.max(Math.max(titleWidth + imageSpace,
                                                 licenseWidth + imageSpace),
                                                 authorWidth);
                              
            // The height is three gaps plus the title line and two small-font lines.
            int clientHeight = SPACING + SPACING + SPACING +
                               titleHeight + licenseHeight * 2;
            
            int clientX = (canvasWidth - clientWidth) / 2;
            int clientY = (canvasHeight - clientHeight) / 2;
            
            // Draw the background
            g.setColor(WelteTiaMIDlet.colorAboutFill);
            // Width canvasWidth - 2 * clientX equals clientWidth, or one more when the leftover is
            // odd, which keeps the box centred.
            g.fillRect(clientX, clientY, 
                       canvasWidth  - 2 * clientX, 
                       canvasHeight - 2 * clientY);
            
            // Draw frame (rounded corners)
            g.setColor(WelteTiaMIDlet.colorText);
            g.drawRoundRect(clientX, clientY,
                       canvasWidth  - 2 * clientX,
                       canvasHeight - 2 * clientY,           
                       BORDER_WIDTH, BORDER_WIDTH);
            
            // Draw the icon
            g.drawImage(logoImage, 
                        (canvasWidth - titleWidth - imageSpace) / 2,
                        clientY + PADDING, 
                        Graphics.TOP | Graphics.LEFT);
            
            // Draw the title
            g.setColor(WelteTiaMIDlet.colorTitle);
            g.setFont(midlet.titleFont);
            // Icon and title are centred together as one block of width titleWidth + imageSpace.
            // The title starts imageSpace to the right of the icon.
            g.drawString("WelteTia",
                         (canvasWidth - titleWidth - imageSpace) / 2 + imageSpace,
                         clientY + PADDING,
                         Graphics.TOP | Graphics.LEFT);
            
            // Draw the version string
            g.setColor(WelteTiaMIDlet.colorText);
            g.setFont(midlet.smallFont);
            g.drawString(verString,
                         (canvasWidth - licenseWidth - imageSpace) / 2 + imageSpace,
                         clientY + titleHeight + SPACING + PADDING,
                         Graphics.TOP | Graphics.LEFT);
            
            // Draw the author string
            g.drawString("author@mail.example",
                         (canvasWidth - authorWidth) / 2 + 1,
                         clientY + titleHeight + 2 * SPACING + licenseHeight + PADDING,
                         Graphics.TOP | Graphics.LEFT);

        } catch (Exception e) {
            /* Could not read the image */
        }
    }
    
    //-------------------------------------------------------------------
    private int getCanvasHeight()
    {
        return getHeight();
    }
    
    //-------------------------------------------------------------------
    private void scroll(int dr)
    {
        // Scroll up or down specified number of rows
        int ncy = cursorRow + dr; // New cursor position
        
        // Can scroll just inside of current window?
        if (ncy >= 0 && ncy < visibleRows) {
            // Repaint only partial rectangles
            // Move the cursor position
            
            // Upper rectangle
            repaint(0,
                    Math.min(ncy, cursorRow) * rowHeight,
                    labelWidth, // labels
                    (Math.abs(ncy - cursorRow) + 1) * rowHeight);
            // Lower rectangle
            repaint(0,
                    visibleRows * rowHeight,
                    getWidth(),
                    getHeight() - visibleRows*rowHeight);
                    
            // Inside the window only two regions are queued for repaint. One is the label column
            // between the old and new cursor rows; the other is the arrow strip below the grid.
            // The entries column is left alone because its content does not change.
            cursorRow = ncy;
            
        } else {
        
            // Going beyond current boundaries--must repaint the whole screen
            // and view has to be changed
            int skewY = scrollOffset + dr;
            // Outside the window the offset moves by dr and is clamped to 0..48 - visibleRows.
            // Whatever movement the offset cannot absorb moves the cursor instead, clamped to the
            // window. Example with 10 visible rows: offset 3, cursor 2 and dr -10 end with offset
            // 0 and cursor 0.
            int newY = cursorRow;
            
            int skewYStart = 0;
            int skewYEnd = 48 - visibleRows;
            
            // Scrolling above the top?
            // (This happens when dr < 0.)
            if (skewY < skewYStart) {
                int dr2 = skewY - skewYStart;
                newY += dr2;
                skewY -= dr2;
                newY = Math.max(newY, 0);
            } else if (skewY > skewYEnd) {
                // Scrolling below the bottom?
                int dr2 = skewY - skewYEnd;
                newY += dr2;
                skewY -= dr2;
                newY = Math.min(newY, visibleRows - 1);
            }
            // Do not change anything when out of boundaries
            if (skewY < 0 || skewY > skewYEnd) return;
            
            // This is reached only when clamping left the offset within 0..skewYEnd. If
            // visibleRows exceeds 48, skewYEnd is negative and the guard above returns before
            // anything changes.
            scrollOffset = skewY;
            cursorRow = newY;
            
            repaint();
        }
    }
}
