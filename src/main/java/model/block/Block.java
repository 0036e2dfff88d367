/*
 * Base for a falling piece whose cells sit in parts, each an {x, y} pair. The move methods shift
 * every cell one step, while subclasses place the cells and define rotation and color.
 */
package model.block;

import java.awt.Color;

public abstract class Block {

	//Rechts+, Hoch+
	protected int[][] parts;
	protected long time = System.currentTimeMillis();

	public long getTime() {
		return time;
	}
	
	public void setTime(final long time) {
		this.time = time;
	}

	public abstract void turnLeft();

	public abstract void turnRight();

	public void moveRight() {
		for (int i = 0;i < parts.length;i++) {
			parts[i][0]++;
		}
	}

	public void moveLeft() {
		for (int i = 0;i < parts.length;i++) {
			parts[i][0]--;
		}
	}

	public void moveDown() {
		for (int i = 0;i < parts.length;i++) {
			parts[i][1]--;
		}
	}

	public void moveUp() {
		for (int i = 0;i < parts.length;i++) {
			parts[i][1]++;
		}
	}

	/**
	 * Returns the live array, so a caller's changes move the block.
	 */
	public int[][] getParts() {
		return parts;
	}

	public void setParts(final int[][] parts) {
		this.parts = parts;
	}

	public abstract Color getColor();
}
