package model;

/**
 * Defines several Achievement-Levels, e.g. Bronze, Silver and Gold
 */
public interface Achievement {
    /**
     * Values run 0 to 5; each group's three levels are consecutive, bronze first.
     */
    public final static int TetrisMasterBronze = 0;
    public final static int TetrisMasterSilver = 1;
    public final static int TetrisMasterGold = 2;
    public final static int SlotMasterBronze = 3;
    public final static int SlotMasterSilver = 4;
    public final static int SlotMasterGold = 5;


}
