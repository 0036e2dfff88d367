/*
 * Replacement for the layout helper of the Swing tutorial (layout.SpringUtilities), which no
 * registry serves. Only the method that view.View calls.
 */
package layout;

import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

public class SpringUtilities {

	/**
	 * Lays the first rows*cols children of a container with a SpringLayout out as a grid, row by
	 * row: each column as wide as its widest child, each row as tall as its tallest.
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad,
			int yPad) {
		SpringLayout layout = (SpringLayout) parent.getLayout();
		Spring x = Spring.constant(initialX);
		for (int col = 0; col < cols; col++) {
			Spring width = Spring.constant(0);
			for (int row = 0; row < rows; row++) {
				width = Spring.max(width, layout.getConstraints(parent.getComponent(row * cols + col)).getWidth());
			}
			for (int row = 0; row < rows; row++) {
				SpringLayout.Constraints cell = layout.getConstraints(parent.getComponent(row * cols + col));
				cell.setX(x);
				cell.setWidth(width);
			}
			x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}
		Spring y = Spring.constant(initialY);
		for (int row = 0; row < rows; row++) {
			Spring height = Spring.constant(0);
			for (int col = 0; col < cols; col++) {
				height = Spring.max(height, layout.getConstraints(parent.getComponent(row * cols + col)).getHeight());
			}
			for (int col = 0; col < cols; col++) {
				SpringLayout.Constraints cell = layout.getConstraints(parent.getComponent(row * cols + col));
				cell.setY(y);
				cell.setHeight(height);
			}
			y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}
		SpringLayout.Constraints whole = layout.getConstraints(parent);
		whole.setConstraint(SpringLayout.EAST, x);
		whole.setConstraint(SpringLayout.SOUTH, y);
	}
}
