package weltetia;

// Action host
//
// Marks the screens of the application, the table and the plot. Nothing
// calls through it, so it declares nothing.
//
//-----------------------------------------------------------------------

interface ActionHost
{
}
