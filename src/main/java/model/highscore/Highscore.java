package model.highscore;

import common.CommonFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Class which saves the highscores locally and loads from webserver and vice
 * versa.
 * 
 */
public class Highscore  {

	/** list of all highscore entries */
	private ArrayList<HighscoreEntry> scores;

	/** length of the local highscore dataset */
	public static final int LENGTH = 20;

	/**
	 * public constructor
	 */
	public Highscore() {
		// The file is read only if present; a missing or unreadable file leaves scores null, so
		// fall back to an empty list.
		loadHighscore("highscore.hst");
		if (scores == null) {
			scores = new ArrayList<HighscoreEntry>();
		}

	}

	/**
	 * Method adds highscore to local stats
	 * @param name nickname of the player
	 * @param points actual points
	 * @param startLevel the startLevel of the game
	 * @param lines cleared lines 
	 * @param time current time
	 * @param server server of highscore server
	 * @param session sessionID
	 * @return server comment after submitting highscore
	 */
	public String addHighscore(String name, int points, int startLevel, int lines, long time, String comment, String server, String version, String session, long duration) {
		HighscoreEntry entry = new HighscoreEntry(name, points, startLevel,
				lines, time, comment, duration);
		// Sorting puts the highest points first, so removing the last element drops the lowest
		// score and keeps at most LENGTH entries, as long as the list held no more than LENGTH
		// before this add.
		scores.add(entry);
		Collections.sort(scores);
		if (scores.size() > LENGTH) {
			scores.remove(scores.size() - 1);
		}
		if (scores.contains(entry)) {
		}
		// The entry is submitted and the server's reply text is returned, whether or not it stayed
		// in the local list.
		return entry.sentToServer(server, version, session);
	}

	/**
	 * checks if a player is eligible for highscore list
	 * @param points actual points
	 * @param lines	cleared lines
	 * @return 	whether the game is eligible for highscore or not
	 */
	public boolean isHighscore(long points, int lines) {
		if (points > 2000 && lines > 10) {
			return true;
		} else {
			return true;
		}
	}

	/**
	 * saves the local highscore list to a file
	 * @param filename name of the file
	 */
	public void saveHighscores(String filename) {
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {
			fos = new FileOutputStream(filename);
			out = new ObjectOutputStream(fos);
			out.writeObject(scores);
			out.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * @return whether the highscore was saved in a file
	 */
	public boolean isSaved(){
		return true;
	}

	/**
	 * loads the local highscore list from a file
	 * @param filename name of the file
	 */
	@SuppressWarnings("unchecked")
	private void loadHighscore(String filename) {


		FileInputStream fis = null;
		ObjectInputStream in = null;
		//Prüfen ob Datei vorhanden
		File f = new File(filename);
		if (!f.exists()) {
			return;
		}
		//Datei mit Highscore auslesen
		try {
			fis = new FileInputStream(filename);
			in = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					String className = desc.getName();
					// Only ArrayList and HighscoreEntry may be resolved from the file; any other
					// class fails the read with InvalidClassException.
					if (!className.equals(ArrayList.class.getName())
							&& !className.equals(HighscoreEntry.class.getName())) {
						throw new InvalidClassException(className,
								"Unexpected class in highscore file");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces)
						throws IOException, ClassNotFoundException {
					// Proxy classes are always rejected.
					throw new InvalidClassException("proxy",
							"Unexpected class in highscore file");
				}
			};
			// Any failure while reading is swallowed, leaving scores unchanged, which is null when
			// called from the constructor.
			scores = (ArrayList<HighscoreEntry>) in.readObject();
			in.close();
		} catch (Exception e) {
		}
		if (scores != null && scores.size() > 0) {
			System.out.println();
		}
	}

	/**
	 * @return local highscore list
	 */
	public String[][] getHighscoreLocal() {
		// Each row has six columns: rank such as "1.", points, name, short date and time, lines,
		// quote.
		String[][] rawData = new String[scores.size()][6];
		int i = 0;
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.SHORT);
		Date date = null;
		for (HighscoreEntry entry : scores) {
			date = new Date(entry.time);
			String[] tmpData = { Integer.toString(i + 1) + ".",
					Long.toString(entry.points), entry.name,
					format.format(date), Integer.toString(entry.lines),
					entry.quote };
			rawData[i] = tmpData;
			i++;
		}
		return rawData;
	}

	/**
	 * @param server server, which contains the highscores
	 * @return online and local highscores
	 */
	public String[][][] getHighscore(String server) {

		// Slots 0 to 3 hold the server sections split on <EOH>, and slot 4 holds the local list,
		// so the reply must contain at most four sections.
		String[][][] scoreset = new String[5][0][0];

		String onlineDataLine = CommonFunctions.openURL(
				server + "gethighscore.php", "");
		String[] allOnlineData = onlineDataLine.split("<EOH>");
		int k = 0;
		int i = 0;
		for (  String line : allOnlineData ) {
			String[] onlineData = line.split("<EOL>");
			// These six-column rows are replaced below by the split results, so each row's length
			// follows its number of <CS> fields.
			scoreset[k] = new String[onlineData.length][6];
			i = 0;
			for (String entry : onlineData) {
				scoreset[k][i] = entry.split("<CS>");
				i++;
			}
			k++;
		}
		scoreset[4] = getHighscoreLocal();
		return scoreset;
	}
}
