/*
 * Runs a falling-block game on a 21 × 10 grid of GridItems, plus a 4 × 5 preview grid, driven by a
 * Swing Timer whose ticks move the block down and land it once it can go no further. Every move
 * erases the block's colour, applies the change, checks the cells, undoes the change if it is
 * blocked, repaints and notifies observers. Landing marks the cells occupied and finds full lines.
 * It may darken those lines on a second timer while input is frozen, then removes them, scores,
 * and brings the next block, which ends the game if it does not fit. Options and the logged-in
 * user are read from a local file in the constructor and written by saveFiles. Login, update
 * checks and highscores go to the server named by a system property. Both timers fire on the Swing
 * event thread, and the game state has no locking.
 */
package model;

import common.CommonFunctions;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import javax.swing.Timer;

import model.block.Block;
import model.block.BlockBlock;
import model.block.LLeftBlock;
import model.block.LRightBlock;
import model.block.LineBlock;
import model.block.SLeftBlock;
import model.block.SRightBlock;
import model.block.TriangleBlock;
import model.highscore.Highscore;

/**
 * The game: the grid with the falling block, points, lines and level, the options, the logged-in
 * user and the highscores. Observers get a code as argument: 1 level, 2 points, 4 lines, 5 pause,
 * 6 game over, 7 tetris count; the GridItems observe it too and pass changed colours on.
 */
public class Model extends Observable {

	/**
	 * Sent with the update check and with every highscore.
	 */
	public static final String VERSION = "0.2.1";

	/**
	 * Both files are relative to the working directory; the settings file holds the fields in the
	 * order saveFiles writes them.
	 */
	private static final String SETTINGS = "settings.dat";
	private static final String HIGHSCORES = "highscore.hst";
	private static final int HEIGHT = 21;
	private static final int WIDTH = 10;

	/** points for 1, 2, 3 and 4 lines removed at once, times the level */
	private static final int[] POINTS = { 0, 40, 100, 300, 1200 };

	/** moves of the block; each one is undone by its number ^ 1 */
	private static final int LEFT = 0, RIGHT = 1, DOWN = 2, UP = 3, TURN_LEFT = 4, TURN_RIGHT = 5;

	/**
	 * A fade darkens the full lines FADE_STEPS - 1 = 4 times, one tick every FADE_TIME ms, and
	 * removes them on the fifth tick, about 300 ms after landing.
	 */
	private static final int FADE_STEPS = 5;
	private static final int FADE_TIME = 60;

	/**
	 * Erasing the falling block paints its cells in this colour, and start clears the whole grid
	 * to it.
	 */
	private final Color background = Color.BLACK;
	/**
	 * Colour of empty preview cells; setNextBackground changes it and repaints.
	 */
	private Color nextBackground = Color.BLACK;
	private final Grid grid = new Grid(HEIGHT, WIDTH);
	private final Grid nextGrid = new Grid(4, 5);
	private final Highscore highscore = new Highscore();
	/**
	 * Created in the constructor with the start level's step time, started by start, and re-timed
	 * there and on each level change.
	 */
	private final Timer timer;
	/**
	 * Each fade makes a new timer; start stops a running one, so a fade in progress never removes
	 * lines from the new game.
	 */
	private Timer fadeTimer;

	/**
	 * Null until the first start; isActive is false until then, which keeps move and drop from
	 * touching it.
	 */
	private Block block;
	/**
	 * Null until start draws the first kind, which showNext checks.
	 */
	private Kind nextKind;
	/**
	 * Each of these three flags, as well as pause, stops moves, drops and timer steps through
	 * isActive; running is false before the first start and after game over.
	 */
	private boolean running;
	private boolean pause;
	private boolean gameOver;
	private boolean fading;
	private long points;
	private int lineCount;
	private int level;
	private int tetrisCount;
	/**
	 * duration adds up the played milliseconds, with pauses excluded; since marks the start of the
	 * current unpaused stretch, and each pause or game over adds now - since.
	 */
	private long duration;
	private long since;

	/**
	 * The options and user below are the fields saveFiles writes, except fadeOut.
	 */
	private int startLevel = 1;
	private boolean music;
	private boolean sound;
	private boolean showGrid;
	private boolean showNext = true;
	private boolean fadeOut = true;
	private boolean doNotLogin;
	private String email = "";
	private User user;

	/**
	 * Every grid cell is registered as an observer, so each notification reaches the cells as well
	 * as any view.
	 */
	public Model() {
		for (int line = 0; line < HEIGHT; line++) {
			for (int column = 0; column < WIDTH; column++) {
				grid.setItem(line, column, new GridItem(background, false));
				addObserver(grid.getItem(line, column));
			}
		}
		for (int line = 0; line < 4; line++) {
			for (int column = 0; column < 5; column++) {
				nextGrid.setItem(line, column, new GridItem(nextBackground, false));
				addObserver(nextGrid.getItem(line, column));
			}
		}
		// Settings are loaded first, because level and the timer's first delay below are taken
		// from the loaded start level.
		loadSettings();
		level = startLevel;
		// The timer is only created here; start runs it. A tick whose downward move fails means
		// the block rests, so it lands.
		timer = new Timer(stepTime(), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (isActive() && !move(DOWN)) {
					land();
				}
			}
		});
	}

	/**
	 * Resets the grid and counters for a new round; it may be called in a running game, during a
	 * fade or after game over.
	 */
	public void start() {
		// Both timers stop first, so no pending tick or fade step acts on the cleared grid.
		timer.stop();
		if (fadeTimer != null) {
			fadeTimer.stop();
		}
		for (int line = 0; line < HEIGHT; line++) {
			for (int column = 0; column < WIDTH; column++) {
				grid.getItem(line, column).setColor(background);
				grid.getItem(line, column).setOccupied(false);
			}
		}
		points = 0;
		lineCount = 0;
		tetrisCount = 0;
		level = startLevel;
		running = true;
		pause = false;
		gameOver = false;
		fading = false;
		duration = 0;
		since = System.currentTimeMillis();
		// A kind is drawn first because nextBlock turns the current nextKind into the falling
		// block and draws a fresh one for the preview.
		nextKind = Kind.getRandom();
		nextBlock();
		// The start level may have changed since the last game, so the delay is recomputed: start
		// level 3 gives 1100 - 300 = 800 ms.
		timer.setInitialDelay(stepTime());
		timer.setDelay(stepTime());
		timer.restart();
		// Every counter is announced so views show the reset values, and code 5 reports that pause
		// is off.
		changed(1);
		changed(2);
		changed(4);
		changed(7);
		changed(5);
	}

	/**
	 * Toggles even when no game runs; the played time is only adjusted while running, stopping the
	 * clock on pause and restarting it on resume.
	 */
	public void pause() {
		pause = !pause;
		if (running) {
			if (pause) {
				duration += System.currentTimeMillis() - since;
			} else {
				since = System.currentTimeMillis();
			}
		}
		changed(5);
	}

	/**
	 * The public moves drop the result of move and do nothing while the game is inactive.
	 */
	public void moveLeft() {
		move(LEFT);
	}

	public void moveRight() {
		move(RIGHT);
	}

	public void moveDown() {
		move(DOWN);
	}

	public void turnLeft() {
		move(TURN_LEFT);
	}

	public void turnRight() {
		move(TURN_RIGHT);
	}

	/** the block falls until it rests, and lands at once */
	public void drop() {
		if (isActive()) {
			// move returns false on the first step the block cannot take, which ends the loop.
			while (move(DOWN)) {
				// falls one line
			}
			land();
		}
	}

	private boolean isActive() {
		// False before the first start, after game over, while paused and while full lines fade.
		return running && !pause && !fading;
	}

	/** does the move when the block stays inside the grid and on free cells, else undoes it */
	private boolean move(final int direction) {
		if (!isActive()) {
			return false;
		}
		// Fits checks occupied flags, not colours, so the block's own cells never count against
		// it; erasing first leaves only the final position coloured.
		paint(background);
		apply(direction);
		final boolean free = fits();
		if (!free) {
			// Undoes the move: TURN_LEFT 4 ^ 1 = 5 turns back right, and DOWN 2 ^ 1 = 3 lifts the
			// block again.
			apply(direction ^ 1);
		}
		paint(block.getColor());
		// Without an argument, observers get null, which marks a repaint rather than a counter
		// code.
		setChanged();
		notifyObservers();
		return free;
	}

	/**
	 * Any number not matched above turns right, so TURN_RIGHT is the default case.
	 */
	private void apply(final int direction) {
		switch (direction) {
		case LEFT:
			block.moveLeft();
			break;
		case RIGHT:
			block.moveRight();
			break;
		case DOWN:
			block.moveDown();
			break;
		case UP:
			block.moveUp();
			break;
		case TURN_LEFT:
			block.turnLeft();
			break;
		default:
			block.turnRight();
			break;
		}
	}

	private boolean fits() {
		// part[0] is the column and part[1] the line, the reverse of the grid's order; the bounds
		// checks come first, so the grid is never indexed outside itself.
		for (int[] part : block.getParts()) {
			if (part[0] < 0 || part[0] >= WIDTH || part[1] < 0 || part[1] >= HEIGHT
					|| grid.getItem(part[1], part[0]).isOccupied()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only colours change here; occupied flags are set by land alone.
	 */
	private void paint(final Color color) {
		for (int[] part : block.getParts()) {
			grid.getItem(part[1], part[0]).setColor(color);
		}
	}

	private void land() {
		// Only now do the block's cells become occupied, so later blocks rest on them.
		for (int[] part : block.getParts()) {
			grid.getItem(part[1], part[0]).setOccupied(true);
		}
		// occupied cells a line; the full lines from the top down, so that
		// deleting one leaves the lines below in place
		final int[] lineCounts = new int[HEIGHT];
		final List<Integer> full = new ArrayList<Integer>();
		for (int line = HEIGHT - 1; line >= 0; line--) {
			for (int column = 0; column < WIDTH; column++) {
				if (grid.getItem(line, column).isOccupied()) {
					lineCounts[line]++;
				}
			}
			if (lineCounts[line] == WIDTH) {
				full.add(line);
			}
		}
		// With no full line, the next block comes at once and nothing is scored.
		if (full.isEmpty()) {
			nextBlock();
			return;
		}
		if (sound) {
			Toolkit.getDefaultToolkit().beep();
		}
		// With fading, the next block waits until the fade ends; without it, the lines go and the
		// next block comes at once.
		if (fadeOut) {
			fade(full, lineCounts);
		} else {
			removeLines(full, lineCounts);
			nextBlock();
		}
	}

	private void fade(final List<Integer> full, final int[] lineCounts) {
		fading = true;
		fadeTimer = new Timer(FADE_TIME, new ActionListener() {
			private int step;

			@Override
			public void actionPerformed(ActionEvent e) {
				// step counts ticks from 1: ticks 1 to 4 darken every cell of the full lines, and
				// tick 5 ends the fade.
				if (++step < FADE_STEPS) {
					for (int line : full) {
						for (int column = 0; column < WIDTH; column++) {
							grid.getItem(line, column).setColor(grid.getItem(line, column).getColor().darker());
						}
					}
					setChanged();
					notifyObservers();
				} else {
					// fading is cleared before removal and nextBlock, so the new block can move
					// straight away.
					fadeTimer.stop();
					fading = false;
					removeLines(full, lineCounts);
					nextBlock();
				}
			}
		});
		fadeTimer.start();
	}

	private void removeLines(final List<Integer> full, final int[] lineCounts) {
		for (int line : full) {
			grid.deleteLine(line, lineCounts);
			// After each deletion, the top row and its count are emptied, leaving an empty row
			// where the lines above moved down.
			for (int column = 0; column < WIDTH; column++) {
				grid.getItem(HEIGHT - 1, column).setColor(background);
				grid.getItem(HEIGHT - 1, column).setOccupied(false);
			}
			lineCounts[HEIGHT - 1] = 0;
		}
		// Points use the level before any level-up from these lines: four lines at level 1 give
		// 1200 × 1, even when they raise the level.
		points += POINTS[full.size()] * level;
		lineCount += full.size();
		if (full.size() == 4) {
			tetrisCount++;
			changed(7);
		}
		// Level is the start level plus one per ten lines: start level 1 with 13 lines gives level
		// 2, and the step time drops from 1000 to 900 ms.
		if (startLevel + lineCount / 10 != level) {
			level = startLevel + lineCount / 10;
			timer.setDelay(stepTime());
			changed(1);
		}
		changed(2);
		changed(4);
	}

	/** the next block comes in at the top middle; when its cells are taken, the game is over */
	private void nextBlock() {
		// New blocks start at column WIDTH / 2 - 1 = 4 in the top line.
		block = createBlock(nextKind, WIDTH / 2 - 1, HEIGHT - 1);
		nextKind = Kind.getRandom();
		// The preview is refreshed before the room check, so it shows the following kind even at
		// game over.
		showNext();
		// When the new block has no room, the timer stops, the last played stretch is added to
		// duration and code 6 goes out; that block is not painted.
		if (!fits()) {
			timer.stop();
			running = false;
			gameOver = true;
			duration += System.currentTimeMillis() - since;
			changed(6);
			return;
		}
		paint(block.getColor());
		setChanged();
		notifyObservers();
	}

	private void showNext() {
		for (int line = 0; line < 4; line++) {
			for (int column = 0; column < 5; column++) {
				nextGrid.getItem(line, column).setColor(nextBackground);
			}
		}
		// Before the first start, setNextBackground can call this with nextKind still null.
		if (nextKind != null) {
			final Block next = createBlock(nextKind, 2, 3);
			for (int[] part : next.getParts()) {
				nextGrid.getItem(part[1], part[0]).setColor(next.getColor());
			}
		}
		setChanged();
		notifyObservers();
	}

	private Block createBlock(final Kind kind, final int x, final int y) {
		// Any kind not named here gives a TriangleBlock.
		switch (kind) {
		case LINE:
			return new LineBlock(x, y);
		case BLOCK:
			return new BlockBlock(x, y);
		case LRIGHT:
			return new LRightBlock(x, y);
		case LLEFT:
			return new LLeftBlock(x, y);
		case SRIGHT:
			return new SRightBlock(x, y);
		case SLEFT:
			return new SLeftBlock(x, y);
		default:
			return new TriangleBlock(x, y);
		}
	}

	/** time of one step of the falling block, shorter at each level */
	private int stepTime() {
		// Level 1 gives 1000 ms and level 10 gives 100 ms; from level 11 on, the floor of 50 ms
		// holds, since 1100 - 1100 = 0.
		return Math.max(50, 1100 - level * 100);
	}

	private void changed(final int code) {
		setChanged();
		notifyObservers(code);
	}

	public String getServer() {
		// The property is read on every call, so changing it redirects later calls of a running
		// model; the default applies only when it is unset.
		return System.getProperty("simtris.server", "https://www.blockgame.example/");
	}

	public String login(final String email, final String password) {
		// The email is URL-encoded in UTF-8 and the password is sent as CommonFunctions.md5 of it;
		// user is replaced by what User.createUser makes of the raw answer, which is returned.
		final String res = CommonFunctions.openURL(getServer() + "login.php",
				"email=" + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&password=" + CommonFunctions.md5(password));
		user = User.createUser(res, email);
		return res;
	}

	public void logout() {
		user = null;
	}

	public boolean hasUser() {
		return user != null;
	}

	public User getUser() {
		return user;
	}

	/** @return the message of a newer version, or null */
	public String checkForUpdates() {
		// An answer starting with RC1 carries the message as its second <CS>-separated field; any
		// other answer gives null.
		final String res = CommonFunctions.openURL(getServer() + "version.php", "version=" + VERSION);
		if (res.startsWith("RC1")) {
			return res.split("<CS>")[1];
		}
		return null;
	}

	public boolean isHighscore() {
		return highscore.isHighscore(points, lineCount);
	}

	/** @return the comment of the highscore server */
	public String addHighscore(final String name, final String quote) {
		// Points are narrowed to int here; the session is sent only when a user is logged in,
		// otherwise an empty string.
		return highscore.addHighscore(name, (int) points, startLevel, lineCount, System.currentTimeMillis(), quote,
				getServer(), VERSION, hasUser() ? user.getSession() : "", duration);
	}

	public String[][][] getHighscore() {
		return highscore.getHighscore(getServer());
	}

	public void saveFiles() {
		highscore.saveHighscores(HIGHSCORES);
		// Fields are written in a fixed order that loadSettings reads back one by one, so both
		// must change together; the user goes last, as null when nobody is logged in.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(SETTINGS))) {
			out.writeBoolean(music);
			out.writeBoolean(sound);
			out.writeBoolean(showGrid);
			out.writeBoolean(showNext);
			out.writeInt(startLevel);
			out.writeBoolean(doNotLogin);
			out.writeUTF(email);
			out.writeObject(user);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadSettings() {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(SETTINGS))) {
			// The filter admits model.User and long arrays, and '!*' rejects every other class, so
			// readObject can build nothing else from the file.
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("model.User;[J;!*"));
			// If reading fails part way, the fields already read keep their new values, the rest
			// keep their defaults, and no error is reported.
			music = in.readBoolean();
			sound = in.readBoolean();
			showGrid = in.readBoolean();
			showNext = in.readBoolean();
			startLevel = in.readInt();
			doNotLogin = in.readBoolean();
			email = in.readUTF();
			user = (User) in.readObject();
		} catch (Exception e) {
			// nothing saved yet: the defaults stay
		}
	}

	public Color getBackground() {
		return background;
	}

	public Grid getGrid() {
		return grid;
	}

	public Grid getNextGrid() {
		return nextGrid;
	}

	public void setNextBackground(final Color nextBackground) {
		this.nextBackground = nextBackground;
		showNext();
	}

	public boolean isPause() {
		return pause;
	}

	public long getPoints() {
		return points;
	}

	public int getLineCount() {
		return lineCount;
	}

	public int getLevel() {
		return level;
	}

	public int getTetrisCount() {
		return tetrisCount;
	}

	public int getStartLevel() {
		return startLevel;
	}

	/**
	 * The running game keeps its level; a new start level takes effect at the next start.
	 */
	public void setStartLevel(final int startLevel) {
		this.startLevel = startLevel;
	}

	public boolean isGameOver() {
		return gameOver;
	}

	/**
	 * Only sets the flag; the timer and game go on.
	 */
	public void setGameOver(final boolean gameOver) {
		this.gameOver = gameOver;
	}

	public boolean isMusic() {
		return music;
	}

	public void setMusic(final boolean music) {
		this.music = music;
	}

	public boolean isSound() {
		return sound;
	}

	public void setSound(final boolean sound) {
		this.sound = sound;
	}

	public boolean isShowGrid() {
		return showGrid;
	}

	public void setShowGrid(final boolean showGrid) {
		this.showGrid = showGrid;
	}

	public boolean isShowNext() {
		return showNext;
	}

	public void setShowNext(final boolean showNext) {
		this.showNext = showNext;
	}

	public boolean isFadeOut() {
		return fadeOut;
	}

	public void setFadeOut(final boolean fadeOut) {
		this.fadeOut = fadeOut;
	}

	public boolean getDoNotLogin() {
		return doNotLogin;
	}

	public void setDoNotLogin(final boolean doNotLogin) {
		this.doNotLogin = doNotLogin;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}
}
