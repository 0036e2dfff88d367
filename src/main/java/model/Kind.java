/*
 * The seven piece shapes, with a uniformly random pick.
 */
package model;

public enum Kind {
	LINE, BLOCK, LRIGHT, LLEFT, SRIGHT, SLEFT, TRIANGLE;

	public static Kind getRandom() {
		// Math.random() is below 1, so i is 0 to 6; for example 0.5 gives 3.5, truncated to 3,
		// which is LLEFT.
		int i = (int) (Math.random() * 7);
		switch (i) {
		case 0:
			return LINE;
		case 1:
			return BLOCK;
		case 2:
			return LRIGHT;
		case 3:
			return LLEFT;
		case 4:
			return SRIGHT;
		case 5:
			return SLEFT;
		case 6:
			return TRIANGLE;
		}
		return null;
	}

	public static Kind[] getAll() {
		return new Kind[] { LINE, BLOCK, LRIGHT, LLEFT, SRIGHT, SLEFT, TRIANGLE };
	}
}
