/*
 * A 2x2 square with (x, y) as its top-left cell; rotating would leave it unchanged, so both turn
 * methods do nothing.
 */
package model.block;

import java.awt.Color;

public class BlockBlock extends Block {

	public BlockBlock(final int x, final int y) {
		parts = new int[4][2];

		parts[0] = new int[] { x, y };
		parts[1] = new int[] { x + 1, y };
		parts[2] = new int[] { x, y - 1 };
		parts[3] = new int[] { x + 1, y - 1 };
	}

	@Override
	public void turnLeft() {
		//Do nothing
	}

	@Override
	public void turnRight() {
		//Do nothing
	}

	@Override
	public Color getColor() {
		return Color.CYAN;
	}
}
