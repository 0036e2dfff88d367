/*
 * Shows one grid cell as a colored panel that follows its GridItem: the constructor registers it
 * as an observer, and each notification copies the item's current color, drawing a raised bevel
 * unless that color equals the starting background.
 */
package view;

import java.awt.Color;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import model.GridItem;

public class BlockView extends JPanel implements Observer{

	private static final long serialVersionUID = -6724255447417039557L;
	
	private GridItem item;
	
	private Color background;
	
	private Color color;
	
	public BlockView(Color color, GridItem item) {
		this.background = color;
		this.color = color;
		this.setBackground(color);
		this.setBorder(BorderFactory.createLineBorder(color,1));
		this.item = item;
		item.addObserver(this);
	}
	public void update(Observable o, Object arg) {
		Color newColor = item.getColor();
		// Repainting and border replacement happen only when the color actually changes.
		if (!color.equals(newColor)) {
			color = newColor;
			this.setBackground(color);
			// Back at the starting color, a flat border of the fill color replaces the bevel.
			if (color.equals(background)) {
				this.setBorder(BorderFactory.createLineBorder(color,1));
			} else {
				this.setBorder(BorderFactory.createRaisedBevelBorder());
			}
		}
		
	}

}
