package model;

public class Grid {

	private GridItem[][] items;

	public Grid(int height, int width) {
		this.items = new GridItem[height][width];
	}

	public GridItem getItem(int height, int width) {
		return items[height][width];
	}

	public void setItem(int height, int width, GridItem item) {
		items[height][width] = item;
	}
	
	public void deleteLine(int line, int[] lines) {
		
		for (int k=line;k<items.length-1;k++){
			lines[k]=lines[k+1];
			for (int row=0;row<items[k].length;row++){
				items[k][row].setColor(items[k+1][row].getColor());
				items[k][row].setOccupied(items[k+1][row].isOccupied());
			}
		}
	}
}
