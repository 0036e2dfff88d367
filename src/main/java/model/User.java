/*
 * Holds one player's account data and stats, built either from given values or by splitting a
 * <CS>-delimited record. createUser admits only records starting with RC0 and returns null for any
 * other. Achievements live in 20 slots, each holding a timestamp in seconds, where 0 means not yet
 * reached: achieve stamps the current time and hasAchieved tests for a value above 0.
 */
package model;

import java.io.Serializable;

public class User implements Serializable {

	private static final long serialVersionUID = -7351729135012380019L;

	private String session;
	private String name;
	private String email;
	private long points;
	private int lines;
	private long[] achievements;
	private long duration;
	private long crDate;
	private int rank;
	private boolean promotion;
	private int id;

	public User(final String session, final String name, final String email, final long points, final int lines) {
		this.session = session;
		this.name = name;
		this.email = email;
		this.points = points;
		this.lines = lines;

		// Zero-fills every slot, so a new user starts with no achievements.
		achievements = new long[20];
		for (int i = 0; i < achievements.length; i++) {
			achievements[i] = 0;
		}
	}

	public User(final String res, final String email) {
		// Index 0 holds the RC0 header and is skipped. Cells 1 to 10 must all be present or an
		// ArrayIndexOutOfBoundsException follows, and a numeric cell that fails to parse throws
		// NumberFormatException.
		final String[] cells = res.split("<CS>");
		name = cells[1];
		points = Integer.parseInt(cells[2]);
		lines = Integer.parseInt(cells[3]);
		session = cells[4];
		this.email = email;

		achievements = new long[20];
		// The list must hold at least 20 entries; any beyond 20 are ignored.
		final String[] achs = cells[5].split(";");
		for (int i = 0; i < achievements.length; i++) {
			achievements[i] = Long.parseLong(achs[i]);
		}

		duration = Long.parseLong(cells[6]);
		// Scaled by 1000, so a stored 1600 becomes 1600000.
		crDate = Long.parseLong(cells[7]) * 1000L;

		rank = Integer.parseInt(cells[8]);
		// Only the exact text true sets the flag; anything else, True included, clears it.
		setPromotion(cells[9].equals("true"));

		id = Integer.parseInt(cells[10]);
	}

	public String getSession() {
		return session;
	}

	public void setSession(final String session) {
		this.session = session;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public long getPoints() {
		return points;
	}

	public void setPoints(final long points) {
		this.points = points;
	}

	public int getLines() {
		return lines;
	}

	public void setLines(final int lines) {
		this.lines = lines;
	}

	/**
	 * i must be 0 to 19; other indexes throw.
	 */
	public boolean hasAchieved(final int i) {
		if (achievements[i] > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Overwrites any earlier timestamp in slot i.
	 */
	public void achieve(final int i) {
		achievements[i] = System.currentTimeMillis() / 1000L;
	}

	/**
	 * The email is not part of the record and is passed through unchanged; callers must handle
	 * null.
	 */
	public static User createUser(final String res, final String email) {
		if (res.length() > 0 && res.startsWith("RC0")) {
			return new User(res, email);
		}

		return null;
	}

	/**
	 * Ranks 0 to 11 each have their own label; negatives and anything above 11 get the default.
	 */
	public static String rankToText(final int rank) {
		switch (rank) {
		case 0:
			return "Vereinslos";
		case 1:
			return "2. Kreisklasse";
		case 2:
			return "1. Kreisklasse";
		case 3:
			return "Bezirksliga";
		case 4:
			return "Verbandsliga";
		case 5:
			return "Oberliga";
		case 6:
			return "Regionalliga";
		case 7:
			return "3. Bundesliga";
		case 8:
			return "2. Bundesliga";
		case 9:
			return "1. Bundesliga";
		case 10:
			return "Europa League";
		case 11:
			return "Champions League";
		default:
			return "World League";
		}
	}

	@Override
	public String toString() {
		return name + " " + email + " " + points + " " + lines + " " + session;
	}

	public long getDuration() {
		return duration;
	}

	public long getCrDate() {
		return crDate;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(final int rank) {
		this.rank = rank;
	}

	public boolean isPromotion() {
		return promotion;
	}

	public void setPromotion(final boolean promotion) {
		this.promotion = promotion;
	}

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}
}
