/*
 * Mirror of the other L piece, with four orientations. Cell 0 is the pivot, and alignment rebuilds
 * cells 1 to 3 around it for the current state.
 */
package model.block;

import java.awt.Color;

public class LRightBlock extends Block {

	private int state; 

	public LRightBlock(final int x, final int y) {
		parts = new int[4][2];

		// The pivot sits one column right of and one row below the spawn point. For spawn (5, 10)
		// the pivot is (6, 9), and state 3 adds (7, 8), (7, 9) and (5, 9).
		parts[0][0] = x + 1;
		parts[0][1] = y - 1;

		state = 3;
		
		alignment(state);
	}

	private void alignment(final int state) {
		// Reads the pivot from parts[0], so the piece turns in place after moves; states outside 0
		// to 3 leave the cells as they are.
		final int baseX = parts[0][0];
		final int baseY = parts[0][1];

		switch (state) {
		case 0:
			parts[1][0] = baseX - 1;
			parts[1][1] = baseY - 1;
			parts[2][0] = baseX;
			parts[2][1] = baseY - 1;
			parts[3][0] = baseX;
			parts[3][1] = baseY + 1;
			break;
			
		case 1:
			parts[1][0] = baseX - 1;
			parts[1][1] = baseY + 1;
			parts[2][0] = baseX - 1;
			parts[2][1] = baseY;
			parts[3][0] = baseX + 1;
			parts[3][1] = baseY;
			break;
			
		case 2:
			parts[1][0] = baseX + 1;
			parts[1][1] = baseY + 1;
			parts[2][0] = baseX;
			parts[2][1] = baseY + 1;
			parts[3][0] = baseX;
			parts[3][1] = baseY - 1;
			break;
			
		case 3:
			parts[1][0] = baseX + 1;
			parts[1][1] = baseY - 1;
			parts[2][0] = baseX + 1;
			parts[2][1] = baseY;
			parts[3][0] = baseX - 1;
			parts[3][1] = baseY;
			break;

		default:
			break;
		}
	}

	@Override
	public void turnLeft() {
		state = (state + 1) % 4;
		alignment(state);
	}

	@Override
	public void turnRight() {
		// Adding 3 instead of subtracting 1 keeps state in 0 to 3.
		state = (state + 3) % 4;
		alignment(state);
	}

	@Override
	public Color getColor() {
		return Color.MAGENTA;
	}
}
