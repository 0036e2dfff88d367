/*
 * Runs the model's online calls, which are login, highscores, player records and the update check,
 * against an in-process HighscoreServer on a free port that reads the registered players from a
 * text file. Each test starts with deleted local files and a new server and Model, and the server
 * is stopped afterwards.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import common.CommonFunctions;

import java.io.File;
import java.util.Arrays;

import model.highscore.Highscore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.HighscoreServer;

/** The online jobs, against the highscore server stand-in of stubs/ on a free port. */
public class OnlineTest {

	/**
	 * Resolved against the basedir system property, or the working directory when that is unset.
	 */
	private static final File PLAYERS = new File(System.getProperty("basedir", "."), "stubs/players.txt");

	private HttpServer server;
	private Model model;

	@Before
	public void setUp() throws Exception {
		new File("settings.dat").delete();
		new File("highscore.hst").delete();
		// Port 0 lets the system pick a free port, which the property then names.
		server = HighscoreServer.start(0, PLAYERS, Model.VERSION);
		System.setProperty("simtris.server", "http://localhost:" + server.getAddress().getPort() + "/");
		model = new Model();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void loginKnowsRightAndWrongPasswordAndUnknownEmail() {
		// RC1 answers a wrong password and RC2 an unknown email; neither leaves a user logged in.
		assertEquals("RC1", model.login("alice@blockgame.example", "wrong"));
		assertEquals("RC2", model.login("nobody@blockgame.example", "secret"));
		assertFalse(model.hasUser());

		// A plus sign in the email survives because login URL-encodes it.
		assertTrue(model.login("carol+tris@blockgame.example", "blocks").startsWith("RC0"));
		assertTrue(model.login("alice@blockgame.example", "secret").startsWith("RC0"));
		assertEquals("Alice", model.getUser().getName());
		assertEquals("alice@blockgame.example", model.getUser().getEmail());
		// A new Model reads the saved user back.
		model.saveFiles();
		assertEquals("Alice", new Model().getUser().getName());

		model.logout();
		assertFalse(model.hasUser());
	}

	@Test
	public void sentHighscoreIsListedOnlineAndLocally() {
		model.login("alice@blockgame.example", "secret");
		assertEquals("Place 1 today<EOL>Place 1 this month<EOL>Place 1 this year<EOL>Place 1 of all time",
				model.addHighscore("Alice", "first & fast"));

		// Tables 0 to 3 are the four periods online, where a logged-in player's entry carries the
		// id and name, and the quote with & comes back whole; table 4 is the local table.
		String[][][] tables = model.getHighscore();
		for (int table = 0; table < 4; table++) {
			assertEquals("[1., 0, <UID>1<IS>Alice]", Arrays.toString(Arrays.copyOf(tables[table][0], 3)));
			assertEquals("first & fast", tables[table][0][5]);
		}
		assertEquals("Alice", tables[4][0][2]);
	}

	@Test
	public void playerRecordCountsHisHighscoresAndRank() {
		model.login("alice@blockgame.example", "secret");
		String session = model.getUser().getSession();
		// 25000 points move the player's rank, points / 10000 on the server, from 0 to 2, so the
		// comment starts with <PRO>; an entry without a session credits nobody, yet its 30000
		// points rank first.
		String comment = new Highscore().addHighscore("Alice", 25000, 1, 30, System.currentTimeMillis(), "", model.getServer(),
				Model.VERSION, session, 60000);
		assertTrue(comment.startsWith("<PRO>Place 1 today"));
		assertTrue(new Highscore().addHighscore("Guest", 30000, 1, 40, System.currentTimeMillis(), "", model.getServer(),
				Model.VERSION, "", 1000).startsWith("Place 1 today"));

		// With the login session, the record repeats it; with an empty session, it gives an empty
		// one, and an unknown id gives RC2.
		User alice = new User(CommonFunctions.openURL(model.getServer() + "userdata.php", "id=1&session=" + session), "");
		assertEquals(25000, alice.getPoints());
		assertEquals(30, alice.getLines());
		assertEquals(60000, alice.getDuration());
		assertEquals(2, alice.getRank());
		assertTrue(alice.isPromotion());
		assertEquals(session, alice.getSession());
		assertEquals("", new User(CommonFunctions.openURL(model.getServer() + "userdata.php", "id=1&session="), "").getSession());
		assertTrue(CommonFunctions.openURL(model.getServer() + "userdata.php", "id=9&session=").startsWith("RC2"));
	}

	@Test
	public void updateCheckTellsOfANewerVersionOnly() throws Exception {
		// The server was started with Model.VERSION, so no update is reported.
		assertNull(model.checkForUpdates());
		HttpServer newer = HighscoreServer.start(0, PLAYERS, "0.3.0");
		// The model reads the property on every call, so it reaches the second server without
		// being recreated.
		System.setProperty("simtris.server", "http://localhost:" + newer.getAddress().getPort() + "/");
		try {
			assertTrue(model.checkForUpdates().contains("0.3.0"));
		} finally {
			newer.stop(0);
		}
	}

	@Test
	public void serverDownLeavesOnlyTheLocalTable() {
		model.addHighscore("Carl", "offline");
		// Once stopped, the server leaves the online tables empty while the local entry stays; no
		// update is reported and login leaves no user.
		server.stop(0);

		String[][][] tables = model.getHighscore();
		assertEquals(0, tables[1].length + tables[2].length + tables[3].length);
		assertEquals("Carl", tables[4][0][2]);
		assertNull(model.checkForUpdates());
		model.login("alice@blockgame.example", "secret");
		assertFalse(model.hasUser());
	}
}
