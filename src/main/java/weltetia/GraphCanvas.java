/*
 * Draws a scrollable line graph of the 48 entries of midlet.promilleHistory over a dotted grid,
 * with slot labels below and value labels on the left. startIndex, cursor, scrollY and midlet.zoom
 * together set which samples and value rows are visible, and every key or menu action ends by
 * recomputing the scroll flags and repainting. In tracing mode a background thread toggles a
 * blinking marker on the cursor sample, and a panel shows that sample's slot and value. An
 * implicit options list toggles tracing and changes zoom, which sets how many samples share one
 * column.
 */
package weltetia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

class GraphCanvas extends Canvas implements CommandListener, Runnable, ActionHost
{

	private static final int BORDER = 2;
	private static final int ICON_SIZE = 7;
	private static final int BLINK_DELAY_MS = 500;
	private static final int MARKER_HALF = 4;

	private WelteTiaMIDlet midlet;
	private MainCanvas menuHandler;

	/**
	 * mode is MODE_OPTIONS while the options list is on screen; keyPressed ignores keys in that
	 * mode.
	 */
	private static final int MODE_IDLE = 0;
	private static final int MODE_OPTIONS = 1;
	private int mode = MODE_IDLE;

	private List optionsList;

	private int labelWidth;
	private int columnWidth;
	private int visibleColumns;
	private int visibleRows;

	/**
	 * Index into promilleHistory of the sample drawn at the left grid line; the zoom and jump code
	 * keep it even.
	 */
	private int startIndex;
	/**
	 * Offset of the traced sample from startIndex, so the traced sample is
	 * promilleHistory[startIndex + cursor].
	 */
	private int cursor;
	/**
	 * Number of grid rows the value axis is shifted up; row scrollY lies on the bottom grid line.
	 */
	private int scrollY;
	private int valueOffset;

	private boolean canScrollLeft;
	private boolean canScrollRight;
	private boolean canScrollUp;
	private boolean canScrollDown;

	/**
	 * Value per grid row: 100000 times zoom, so doubling zoom halves the height of every curve.
	 */
	private int unitValue;

	/**
	 * -1 means no marker position is known yet, and run then repaints the whole canvas.
	 */
	private int markerX = -1;
	private int markerY = -1;
	private boolean blinkOn;

	private Thread thread;
	private boolean suspended;
	private boolean stopped;


	/**
	 * Takes the midlet and menu handler from static singletons, so both must exist first.
	 * unitValue is set before updateScrollFlags because maxVisibleLevel divides by it.
	 */
	GraphCanvas()
	{
		this.midlet = WelteTiaMIDlet.app;
		this.menuHandler = MainCanvas.instance;

		unitValue = midlet.zoom * 100000;
		computeLayout();
		updateScrollFlags();

		addCommand(WelteTiaMIDlet.optionsCommand);
		addCommand(WelteTiaMIDlet.cmdBack);
		setCommandListener( this);
	}

	/**
	 * '*' and '#' change zoom directly. Arrow keys move only when the matching scroll flag allows,
	 * so moveCursor never sees a blocked direction.
	 */
	protected void keyPressed( int key)
	{
		if (mode != MODE_IDLE)
			return;

		switch (key) {
			case '*':
				zoomOut();
				return;
			case '#':
				zoomIn();
				return;
		}

		switch (getGameAction( key)) {
			case Canvas.UP:
				if (canScrollUp)
					moveCursor( 0, -1);
				break;
			case Canvas.DOWN:
				if (canScrollDown)
					moveCursor( 0, 1);
				break;
			case Canvas.LEFT:
				if (canScrollLeft)
					moveCursor( -1, 0);
				break;
			case Canvas.RIGHT:
				if (canScrollRight)
					moveCursor( 1, 0);
				break;
			default:
				break;
		}
	}

	/**
	 * Only directional keys auto-repeat, so holding '*' or '#' changes zoom just once.
	 */
	protected void keyRepeated( int key)
	{
		switch (getGameAction( key)) {
			case Canvas.UP:
			case Canvas.DOWN:
			case Canvas.LEFT:
			case Canvas.RIGHT:
				keyPressed( key);
				break;
			default:
				break;
		}
	}

	/**
	 * In idle mode Options builds the list and Back goes to the menu handler. In options mode
	 * SELECT acts on the chosen entry, and any other command falls through to drop the list and
	 * show the graph again.
	 */
	public void commandAction( Command command, Displayable d)
	{
		switch (mode) {
			case MODE_IDLE:
				if (command == WelteTiaMIDlet.optionsCommand) {
					this.optionsList = new List( "Možnosti grafu", List.IMPLICIT);

					// handleMenuChoice matches these entry texts exactly, so the strings here and
					// there must stay identical.
					optionsList.append( midlet.tracing ? "Trasování vyp." : "Trasovaní zap.", null);
					if (midlet.zoom < 4)
						optionsList.append( "Zmenšit", null);
					if (midlet.zoom > 1)
						optionsList.append( "Zvětšit", null);

					optionsList.addCommand( WelteTiaMIDlet.cmdBack);
					optionsList.setCommandListener( this);

					setScreen( MODE_OPTIONS, optionsList);
				}
				else if (command == WelteTiaMIDlet.cmdBack)
					menuHandler.commandAction( command, this);
				return;

			case MODE_OPTIONS:
				if (command == List.SELECT_COMMAND) {
					handleMenuChoice( optionsList.getString( optionsList.getSelectedIndex()));
					return;
				}
				break;
		}

		this.optionsList = null;
		setScreen( MODE_IDLE, this);
	}

	private void handleMenuChoice(String choice)
	{
		if (choice.equals("Trasovaní zap.")) {
			startTracing(0);
		}
		else if (choice.equals("Trasování vyp.")) {
			stopTracing();
		}
		else if (choice.equals("Zmenšit")) {
			zoomOut();
		}
		else if (choice.equals("Zvětšit")) {
			zoomIn();
		}

		setScreen(MODE_IDLE, this);
	}

	/**
	 * Doubles zoom, up to 4. The start index is clamped to the new, smaller maximum, and cursor
	 * takes the difference, so startIndex + cursor stays the same.
	 */
	private void zoomOut()
	{
		if (midlet.zoom < 4) {
			midlet.zoom <<= 1;
			unitValue = midlet.zoom * 100000;

			// Lowers the value offset, clamped at 0.
			if (scrollY > 0)
				scrollY = Math.max( 0, scrollY - visibleRows - maxVisibleLevel());

			int max = maxStartIndex();
			if (startIndex > max) {
				cursor += (startIndex - max);
				startIndex = max;
			}

			// An odd start is moved down one and cursor up one, which keeps the traced sample the
			// same.
			if (startIndex % 2 != 0) {
				startIndex--;
				cursor++;
			}

			keepCursorVisible();
			updateScrollFlags();
			repaint();
		}
	}

	/**
	 * Halves zoom, down to 1. When the cursor now lies beyond the visibleColumns*zoom visible
	 * samples, the window is advanced by the excess (at most maxStartIndex) and the cursor is
	 * clamped below sample 48.
	 */
	private void zoomIn()
	{
		if (midlet.zoom > 1) {
			midlet.zoom >>= 1;
			unitValue = midlet.zoom * 100000;

			if (cursor > visibleColumns * midlet.zoom) {
				startIndex += Math.min( cursor - visibleColumns * midlet.zoom, maxStartIndex());
				cursor = Math.min( visibleColumns * midlet.zoom, 48 - startIndex - 1);
			}

			if (startIndex % 2 != 0) {
				startIndex++;
				cursor--;
			}

			keepCursorVisible();
			updateScrollFlags();
			repaint();
		}
	}

	/**
	 * Puts the cursor at offset c and starts the blink thread on first use. Later calls only wake
	 * it from its untimed wait.
	 */
	private void startTracing(int c)
	{
		midlet.tracing = true;

		cursor = c;
		keepCursorVisible();

		updateScrollFlags();

		if (thread == null) {
			thread = new Thread( this);
			thread.start();
		}
		else
			synchronized (this) {
				this.notify();
			}

		repaint();
	}

	private void stopTracing()
	{
		midlet.tracing = false;
		markerY = -1;
		markerX = -1;

		updateScrollFlags();
		repaint();
	}

	/**
	 * Loops until terminate sets stopped. While tracing and not suspended, it flips blinkOn and
	 * waits up to 500 ms, and a notify from moveCursor cuts that wait short.
	 */
	public void run()
	{
		while (!stopped) {

			if (midlet.tracing && !suspended) {
				blinkOn = !blinkOn;

				// Repaints just the 8x8 square centred on the marker when its position is known.
				if (markerX != -1 && markerY != -1)
					repaint( markerX - MARKER_HALF, markerY - MARKER_HALF, 8, 8);
				else
					repaint();

				try {
					synchronized (this) {
						this.wait( BLINK_DELAY_MS);
					}
				}
				catch (InterruptedException e) {
				}
			}
			else
				try
				{
					synchronized (this) {
						// With tracing off or suspended, the thread sleeps until startTracing or
						// terminate calls notify. The flags are read again under the lock, so a
						// notify given since the check above is not lost.
						if (!stopped && !(midlet.tracing && !suspended))
							this.wait();
					}
				}
				catch (InterruptedException e) {
				}
		}
	}

	/**
	 * Example: i = 13 with maxStartIndex 40 gives startIndex 12 and, when tracing, cursor 1.
	 * Jumping also clears a suspension so blinking resumes.
	 */
	void jumpTo(int i)
	{
		this.startIndex = Math.min( i, maxStartIndex());
		if (startIndex % 2 != 0)
			startIndex--;

		if (midlet.tracing) {
			suspended = false;
			startTracing( i - startIndex);
		}
		else {
			updateScrollFlags();
			repaint();
		}
	}

	/**
	 * After this, run falls into an untimed wait until jumpTo or terminate.
	 */
	synchronized void suspendTrace()
	{
		if (midlet.tracing)
			synchronized (this) {
				suspended = true;
				this.notify();
			}
	}

	void terminate()
	{
		if (thread != null)
			synchronized (this) {
				stopped = true;
				this.notify();
			}
	}

	/**
	 * Cells are square: rows use columnWidth as their height, and both sizes come from the current
	 * font.
	 */
	void computeLayout()
	{
		this.labelWidth = midlet.font().stringWidth( "0.0") + BORDER;
		this.columnWidth = midlet.font().stringWidth( "00") + BORDER;
		this.visibleColumns = (getWidth() - labelWidth) / columnWidth;

		this.visibleRows = graphBottom() / columnWidth;
	}

	/**
	 * When the midlet's shared back buffer exists, the frame is drawn there first and then copied
	 * in one step.
	 */
	protected void paint( Graphics g)
	{
		if (WelteTiaMIDlet.app.backBuffer != null) {
			drawContents( WelteTiaMIDlet.app.backBuffer.getGraphics());
			g.drawImage( WelteTiaMIDlet.app.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else
			drawContents( g);
	}

	private void drawContents( Graphics g)
	{
		g.setFont( midlet.font());

		g.setColor( WelteTiaMIDlet.colorBackground);
		g.fillRect( 0, 0, getWidth(), getHeight());
		g.setColor( WelteTiaMIDlet.colorText);

		drawGrid( g);
		drawLabels( g);
		drawGraph( g);
		drawControls( g);
		drawExtras( g);
	}

	private void drawGrid( Graphics g)
	{
		g.setStrokeStyle( Graphics.DOTTED);
		g.setColor( WelteTiaMIDlet.colorGrid);
		int y = graphBottom();

		for (int i = 0; i < visibleRows + 1; i++) {
			g.drawLine( labelWidth, y, getWidth(), y);
			y -= columnWidth;
		}

		int x = labelWidth;
		y = graphBottom();
		for (int i = 0; i <= visibleColumns; i++) {
			g.drawLine( x, 0, x, y);
			x += columnWidth;
		}

		g.setStrokeStyle( Graphics.SOLID);
		g.setColor( WelteTiaMIDlet.colorText);
	}

	private void drawLabels( Graphics g)
	{
		String label;

		// Starts from the slot shown at startIndex, rounded up to an even slot. Only even slots
		// get a label, centred on their grid line at labelWidth + columnWidth*i.
		int index = (midlet.startSlot + startIndex) % 48;
		int trueIndex = index + index % 2;
		int count = 0;

		int xText;
		for (int i = index % 2; i <= visibleColumns; trueIndex = (trueIndex + midlet.zoom) % 48, i++)
			if (trueIndex % 2 == 0) {
				label = WelteTiaMIDlet.slotToText( trueIndex, true);
				if ((i != 0) || (label.length() <= 1) || (WelteTiaMIDlet.formatAmount( (scrollY + valueOffset) * unitValue, 6, 1, false).length() <= 1) ) { // inhibit label stacking
					xText = labelWidth - midlet.font().stringWidth( label) / 2 + columnWidth * i;
					g.drawString( label, xText, graphBottom() + BORDER, Graphics.TOP | Graphics.LEFT);
				}
			}

		// Value labels start half a font height around the bottom grid line and step up one row at
		// a time; labels longer than three characters are cut to two.
		int y = graphBottom() + BORDER - midlet.font().getHeight() / 2;
		while (y >= 0) {
			label = WelteTiaMIDlet.formatAmount( (scrollY + valueOffset + count++) * unitValue, 6, 1, false);
			if (label.length() > 3)
				label = label.substring( 0, 2);

			g.drawString( label, 0, y, Graphics.TOP | Graphics.LEFT);
			y -= columnWidth;
		}
	}

	private void drawGraph( Graphics g)
	{
		int traceIndex = startIndex;
		int prevX = labelWidth;

		// Screen y of value 0. Each sample is drawn at basePos - value*columnWidth/unitValue,
		// computed in long to avoid int overflow; e.g. 150000 at zoom 1 with columnWidth 14 sits
		// 21 px above basePos.
		int basePos = graphBottom() + scrollY * columnWidth;

		int prevY = basePos - (int) ((long) midlet.promilleHistory[traceIndex] * columnWidth / unitValue);

		if (midlet.tracing) {
			markerX = prevX;
			markerY = prevY;
		}

		// A value that lands exactly on the baseline is lifted one pixel.
		if (prevY == basePos)
			prevY--;

		g.setClip( labelWidth, 0, getWidth() - labelWidth, graphBottom() + 1);
		g.setColor( WelteTiaMIDlet.graphColor);

		int offset;
		for (int sampleIdx = 1, totalSamples = (visibleColumns + 1) * midlet.zoom; sampleIdx <= totalSamples; sampleIdx++) {
			if (traceIndex + sampleIdx >= midlet.promilleHistory.length)
				break;

			int newY = basePos - (int) ((long) midlet.promilleHistory[traceIndex + sampleIdx] * columnWidth / unitValue);
			// Each sample step is columnWidth/zoom pixels, and every zoom-th step adds the
			// remainder, so each column spans exactly columnWidth; with 14 and zoom 4 the steps
			// are 3, 3, 3, 5.
			offset = columnWidth / midlet.zoom;
			int newX = prevX + offset;

			if (sampleIdx % midlet.zoom == 0)
				newX += columnWidth % midlet.zoom;

			if (midlet.tracing && cursor == sampleIdx) {
				markerX = newX;
				markerY = newY;
			}

			if (newY == basePos)
				newY--;

			g.drawLine( prevX, prevY, newX, newY);

			// Sloped segments get a second line one pixel to the right, which thickens them; flat
			// ones need only one.
			if (prevY != newY)
				g.drawLine( prevX + 1, prevY, newX + 1, newY);

			prevY = newY;
			prevX = newX;
		}

		if (midlet.tracing) {
			int markX = markerX - 2;
			int markY = markerY - 2;

			// The 4x4 marker box is clamped so it stays inside the graph area.
			if (markX < labelWidth)
				markX = labelWidth - 1;
			else if (getWidth() - markX < 2 * BORDER)
				markX = getWidth() - 2 * BORDER + 1;

			if (graphBottom() - markY < 2 * BORDER)
				markY = graphBottom() - 2 * BORDER + 1;
			else if (markY < 0)
				markY = 0;

			if (blinkOn) {
				g.setColor( WelteTiaMIDlet.markerColor);
				g.fillRect( markX, markY, 4, 4);
				g.setColor( WelteTiaMIDlet.colorBackground);
				g.drawRect( markX, markY, 4, 4);
				g.setColor( WelteTiaMIDlet.graphColor);
			}

			String panelData = WelteTiaMIDlet.slotToText( (midlet.startSlot + startIndex + cursor) % 48, false) + " = " +
					WelteTiaMIDlet.formatAmount( midlet.promilleHistory[startIndex + cursor], 6, 3, true);

			int panelWidth = midlet.font().stringWidth( panelData);
			int panelX = getWidth() - panelWidth - 4 * BORDER;
			int panelY = BORDER;

			panelWidth += 2 * BORDER;
			int panelHeight = midlet.font().getHeight() + 2 * BORDER;

			// If the marker would lie under the top-right value panel, the panel moves to the
			// bottom of the graph.
			if (markX + 2 * BORDER > panelX && markY - 2 * BORDER < panelY + panelHeight)
				panelY = graphBottom() - panelHeight - BORDER;

			g.setColor( WelteTiaMIDlet.panelColor);
			g.fillRect( panelX, panelY, panelWidth, panelHeight);
			g.setColor( WelteTiaMIDlet.colorText);
			g.drawRoundRect( panelX, panelY, panelWidth, panelHeight, BORDER, BORDER);
			g.drawString( panelData, panelX + BORDER, panelY + BORDER + 1, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip( 0, 0, getWidth(), getHeight());
		g.setColor( WelteTiaMIDlet.colorText);
	}

	/**
	 * Centres the arrows that are shown in the bottom strip. Each arrow adds ICON_SIZE to dx
	 * before it is drawn, so dx starts one icon to the left. Example: all four arrows on a 128 px
	 * screen give a total of 35, a start of 39, and arrows at 46, 53, 67 and 74.
	 */
	private void drawControls( Graphics g)
	{
		int dx = 0;
		dx += (canScrollLeft ? ICON_SIZE : 0);
		dx += (canScrollRight ? ICON_SIZE : 0);
		dx += (canScrollUp ? ICON_SIZE : 0);
		dx += (canScrollDown ? ICON_SIZE : 0);

		dx += (canScrollLeft || canScrollRight) && (canScrollUp || canScrollDown) ? ICON_SIZE : 0;
		dx = (getWidth() - dx) / 2 - ICON_SIZE;

		int y = canvasHeight() - ICON_SIZE + BORDER;

		if (canScrollLeft) {
			dx += ICON_SIZE;
			MainCanvas.drawSideArrow( g, dx, y, true);
		}
		if (canScrollRight) {
			dx += ICON_SIZE;
			MainCanvas.drawSideArrow( g, dx, y, false);
		}
		dx += ICON_SIZE;
		g.setColor( WelteTiaMIDlet.colorArrow);
		if (canScrollUp) {
			dx += ICON_SIZE;
			MainCanvas.drawVerticalArrow( g, dx, y - BORDER / 2, true);
		}
		if (canScrollDown) {
			dx += ICON_SIZE;
			MainCanvas.drawVerticalArrow( g, dx, y - BORDER / 2, false);
		}
		g.setColor( WelteTiaMIDlet.colorText);
	}

	private void drawExtras( Graphics g)
	{
	}

	/**
	 * The vertical flags are always false while tracing. In tracing, left and right also stay on
	 * while the cursor can still move inside the window, and right turns off at the last history
	 * sample.
	 */
	void updateScrollFlags()
	{
		canScrollLeft = startIndex > 0;
		canScrollRight = startIndex < maxStartIndex();
		canScrollUp = !midlet.tracing && (scrollY < maxVisibleLevel() - visibleRows);
		canScrollDown = !midlet.tracing && (scrollY > 0);

		if (midlet.tracing) {
			if (!canScrollLeft)
				canScrollLeft = cursor > 0;
			if (!canScrollRight)
				canScrollRight = cursor + 1 < visibleColumns * midlet.zoom;
			// end of history
			if (cursor + startIndex+1 >= midlet.promilleHistory.length)
				canScrollRight = false;
		}
	}

	/**
	 * Number of rows needed for the largest visible sample; e.g. a peak of 350000 with unitValue
	 * 100000 gives 4.
	 */
	private int maxVisibleLevel()
	{
		int max = Integer.MIN_VALUE;
		for (int i = 0, n = (visibleColumns + 1) * midlet.zoom; i < n; i++)
			if ((i + startIndex < midlet.promilleHistory.length) && midlet.promilleHistory[i + startIndex] > max)
				max = midlet.promilleHistory[i + startIndex];

		return max / unitValue + 1;
	}

	private int graphBottom() {
		return canvasHeight() - midlet.font().getHeight() - BORDER - ICON_SIZE;
	}

	/**
	 * Example: 8 visible columns at zoom 2 give a maximum start of 32.
	 */
	private int maxStartIndex() {
		return 48 - visibleColumns * midlet.zoom;
	}

	private int canvasHeight() {
		return getHeight();
	}

	/**
	 * While tracing, the cursor moves inside the window. At an edge the window shifts by zoom
	 * samples and cursor is adjusted by zoom - 1, so startIndex + cursor still moves by exactly
	 * one.
	 */
	private void moveCursor(int dx, int dy)
	{
		if (midlet.tracing) {
			if ( ((dx > 0) && (cursor + 1 < visibleColumns * midlet.zoom)) ||
					((dx < 0) && ((cursor - 1 > 0) || (startIndex == 0))) ) {
				cursor += dx;
				if (dy == 0)
					keepCursorVisible();
			}
			else {
				if (dx != 0) {
					startIndex += dx * midlet.zoom;
					startIndex = Math.max( 0, startIndex);
					cursor -= (dx * midlet.zoom - dx);
				}
				if (dy == 0)
					keepCursorVisible();
			}

			scrollY -= dy;
		}
		else {
			startIndex += dx * midlet.zoom;
			startIndex = Math.max( 0, startIndex);

			scrollY -= dy;
		}

		// Wakes the blink thread with blinkOn false, so its next toggle shows the marker at once
		// at the new spot.
		if (midlet.tracing)
			synchronized (this) {
				this.notify();
				blinkOn = false;
			}

		updateScrollFlags();
		repaint();
	}

	/**
	 * If the traced sample's row is outside the visible rows, scrollY is set so that row is the
	 * top one; e.g. row 9 with 6 rows gives scrollY 4.
	 */
	private void keepCursorVisible()
	{
		int topLevel = midlet.promilleHistory[startIndex + cursor] / unitValue;
		if (topLevel < scrollY || topLevel >= visibleRows + scrollY)
			scrollY = Math.max( 0, topLevel - visibleRows + 1);
	}

	/**
	 * A negative mode switches the display but leaves the current mode unchanged.
	 */
	private void setScreen( int mode, Displayable d)
	{
		if (mode >= 0)
			this.mode = mode;
		Display.getDisplay( midlet).setCurrent( d);
	}
}
