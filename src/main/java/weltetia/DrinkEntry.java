package weltetia;

// Drink entry
//
// One drink, either in the drink database (name, volume, alcohol and
// usage count) or in the table of consumed drinks (the same, plus the
// amount and the table index of its half-hour row).
//
//-----------------------------------------------------------------------

class DrinkEntry
{
    // Name of the drink
    String name;
    // Volume of one serving [ml]
    int volume;
    // Alcohol by volume [promille]
    int abv;
    // How many times the drink was picked
    int usageCount;
    // Number of servings consumed
    int amount;
    // Table index of the row, 0..47, counted from the start slot
    int hour;

    //-------------------------------------------------------------------
    DrinkEntry copy()
    {
        DrinkEntry entry = new DrinkEntry();
        entry.replaceWith(this);
        entry.amount = amount;
        entry.hour   = hour;
        return entry;
    }

    //-------------------------------------------------------------------
    // Takes over the drink data of the other entry, so that the object
    // itself stays where it is held
    void replaceWith(DrinkEntry other)
    {
        name       = other.name;
        volume     = other.volume;
        abv        = other.abv;
        usageCount = other.usageCount;
    }

    //-------------------------------------------------------------------
    // Text of a consumed drink in the table and the edit lists
    String label()
    {
        return amount + "x " + name;
    }

    //-------------------------------------------------------------------
    static boolean isValidVolume(int volume)
    {
        return volume > 0;
    }

    //-------------------------------------------------------------------
    static boolean isValidAbv(int abv)
    {
        return abv >= 1 && abv <= 1000;
    }
}
