package model.highscore;

import common.CommonFunctions;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A single highscore entry.
 * 
 */
public class HighscoreEntry implements Serializable, Comparable<HighscoreEntry> {

	/**
	 * Saved highscore files depend on this value; if it changes, old files fail to load and the
	 * list starts empty.
	 */
	private static final long serialVersionUID = 3429069635630064136L;

	/** the score */
	public int points;
	
	/** count of lines, which were cleared */
	public int lines;
	
	/** name of the player */
	public String name;
	
	/** player comment */
	public String quote;
	
	/** level the game was started at */
	public int startLevel;
	
	/** time the entry was made, including a checksum */
	public long time;
	
	/** hashvalue of the entry */
	public String hash;
	
	/** true=sent to highscoreserver */
	public boolean sent;

	/** duration of the game */
	public long duration;
	
	/**
	 * public constructor
	 * @param name nickname of the player
	 * @param points amount of points for this entry
	 * @param startLevel level the game was started at
	 * @param lines number of cleared lines for this entry
	 * @param time time the entry was made
	 */
	public HighscoreEntry(String name, int points, int startLevel, int lines,
			long time, String quote, long duration) {
		this.points = points;
		this.lines = lines;
		this.startLevel = startLevel;
		this.quote = quote;
		if (this.quote == null) {
			this.quote = "";
		}
		this.name = name;
		//Time-Check: the third and fourth digit from the right hold a checksum, the last two are random
		long smallerTime = time / 10000;
		this.time = smallerTime * 10000 + (smallerTime + points + lines
				+ name.length() + this.quote.length())
				% 100 * 100;
		this.time = this.time + (int)(Math.random()*100);
		this.sent = false;
		this.hash = "";
		this.duration = duration;
	}

	/**
	 * @return summary information for this entry
	 */
	@Override
	public String toString() {
		return points + " " + name + " " + quote;
	}

	/**
	 * Implemented for sorting within collection
	 */
	public int compareTo(HighscoreEntry o) {

		// Arguments are reversed to sort in descending order by points; equal points compare as 0,
		// so the stable sort keeps their insertion order.
		return Integer.compare(o.points, this.points);
	}

	/**
	 * sends this entry as highscore to the server
	 * 
	 * @param server
	 *            server where the highscore is submitted
	 * @return comment from server
	 */
	public String sentToServer(String server, String version, String session) {
		// Name and quote are URL-encoded, but version and session are appended as given, so they
		// must not contain '&' or '='.
		StringBuffer sb = new StringBuffer();
		sb.append("name=").append(URLEncoder.encode(name, StandardCharsets.UTF_8));
		sb.append("&quote=").append(URLEncoder.encode(quote, StandardCharsets.UTF_8));
		sb.append("&points=").append(points);
		sb.append("&time=").append(time);
		sb.append("&lines=").append(lines);
		sb.append("&highscore=true");
		sb.append("&version=").append(version);
		sb.append("&session=").append(session);
		sb.append("&duration=").append(duration);
		String postData = sb.toString();
		this.sent = true;
		return CommonFunctions.openURL(server + "add.php", postData);
	}

}
