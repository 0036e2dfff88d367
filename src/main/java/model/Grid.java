package model;

public class Grid {

	private GridItem[][] items;

	public Grid(int height, int width) {
		this.items = new GridItem[height][width];
	}

	public GridItem getItem(int line, int column) {
		return items[line][column];
	}

	public void setItem(int line, int column, GridItem item) {
		items[line][column] = item;
	}
	
	/**
	 * Moves every row above the deleted line down by one, together with its lineCounts entry. The
	 * highest-index row keeps its values.
	 */
	public void deleteLine(int line, int[] lineCounts) {
		
		for (int k=line;k<items.length-1;k++){
			lineCounts[k]=lineCounts[k+1];
			for (int column=0;column<items[k].length;column++){
				// Values are copied into the existing GridItem objects, so the objects are never
				// replaced.
				items[k][column].setColor(items[k+1][column].getColor());
				items[k][column].setOccupied(items[k+1][column].isOccupied());
			}
		}
	}
}
