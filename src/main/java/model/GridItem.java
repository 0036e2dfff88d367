/*
 * Board cell holding a colour and an occupied flag that can pass change notifications on to its
 * own observers.
 */
package model;

import java.awt.Color;
import java.util.Observable;
import java.util.Observer;

public class GridItem extends Observable implements Observer {

	private Color color;
	private boolean occupied;

	public void setOccupied(boolean occupied) {
		this.occupied = occupied;
	}

	public GridItem(Color c, boolean occupy) {
		this.color = c;
		this.occupied = occupy;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
		// Only a colour change sets the changed flag, so a later update() notifies observers;
		// setOccupied alone does not.
		setChanged();
	}

	public boolean isOccupied() {
		return occupied;
	}

	@Override
	public void update(Observable o, Object arg) {

		// Observable only notifies when the changed flag is set, and notifying clears it.
		notifyObservers();

	}
}
