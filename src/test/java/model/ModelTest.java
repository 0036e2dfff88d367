/*
 * Exercises the game model through its public methods, reading the colours and occupied flags of
 * the grid cells, with no server reachable. Each test starts from deleted settings and highscore
 * files and a fresh Model, and an extra observer records the notification codes. Game actions run
 * on the Swing event thread, where the step and fade timers fire, so they don't interleave with
 * timer steps; timed tests sleep on the test thread and poll.
 */
package model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

public class ModelTest {

	private Model model;
	/**
	 * Holds every notification argument, null for repaints; tests clear it after start when they
	 * look for later codes.
	 */
	private final List<Object> codes = new ArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		new File("settings.dat").delete();
		new File("highscore.hst").delete();
		// Port 0 yields a free port, which is closed at the end of the block, so the property
		// names a port where nothing listens and the model's online calls fail.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("simtris.server", "http://localhost:" + closed.getLocalPort() + "/");
		}
		model = new Model();
		model.addObserver((o, arg) -> codes.add(arg));
	}

	/** runs on the Swing thread, where the game's timer steps too */
	private static void onEdt(Runnable body) throws Throwable {
		try {
			SwingUtilities.invokeAndWait(body);
		} catch (InvocationTargetException e) {
			// The cause is rethrown so a failed assertion on the event thread fails the test with
			// its own message.
			throw e.getCause();
		}
	}

	/** "line,column" of the cells in a colour, occupied (landed) or not (the falling block) */
	private Set<String> cells(boolean occupied) {
		// The line has two digits, so the set sorts cells by line and its first element lies in
		// the lowest line.
		Set<String> cells = new TreeSet<String>();
		for (int line = 0; line < 21; line++) {
			for (int column = 0; column < 10; column++) {
				GridItem item = model.getGrid().getItem(line, column);
				if (item.isOccupied() == occupied && !item.getColor().equals(model.getBackground())) {
					cells.add(String.format("%02d,%d", line, column));
				}
			}
		}
		return cells;
	}

	/**
	 * Marks cells occupied without colouring them, so cells() ignores them: occupy(0, 3, 10) fills
	 * the four lowest lines completely.
	 */
	private void occupy(int fromLine, int toLine, int columns) {
		for (int line = fromLine; line <= toLine; line++) {
			for (int column = 0; column < columns; column++) {
				model.getGrid().getItem(line, column).setOccupied(true);
			}
		}
	}

	@Test
	public void blockFallsStepByStepAndLands() throws Throwable {
		// Start level 10 gives 100 ms steps, so 350 ms is enough for the block to move.
		model.setStartLevel(10);
		onEdt(() -> model.start());
		Set<String> first = cells(false);
		assertEquals(4, first.size());
		assertTrue(first.iterator().next().compareTo("18") > 0);
		boolean nextShown = false;
		for (int line = 0; line < 4; line++) {
			for (int column = 0; column < 5; column++) {
				nextShown |= !model.getNextGrid().getItem(line, column).getColor().equals(Color.BLACK);
			}
		}
		assertTrue(nextShown);
		Thread.sleep(350);
		onEdt(() -> assertNotEquals(first, cells(false)));
		// Polls for up to 6 s until the first block lands.
		for (int i = 0; i < 60 && cells(true).isEmpty(); i++) {
			Thread.sleep(100);
		}
		onEdt(() -> {
			assertEquals(4, cells(true).size());
			assertTrue(cells(true).iterator().next().startsWith("00,"));
			assertEquals(4, cells(false).size());
		});
	}

	@Test
	public void blockedMovesAndTurnsAreUndone() throws Throwable {
		model.start();
		onEdt(() -> {
			// Ten steps left are more than the block needs from column 4 to reach the wall, and
			// one more left leaves it as it was.
			for (int i = 0; i < 10; i++) {
				model.moveLeft();
			}
			Set<String> atWall = cells(false);
			assertEquals(4, atWall.size());
			assertTrue(atWall.stream().anyMatch(cell -> cell.endsWith(",0")));
			model.moveLeft();
			assertEquals(atWall, cells(false));

			for (int line = 10; line < 21; line++) {
				for (int column = 0; column < 10; column++) {
					if (!atWall.contains(String.format("%02d,%d", line, column))) {
						model.getGrid().getItem(line, column).setOccupied(true);
					}
				}
			}
			model.moveRight();
			model.moveDown();
			model.turnLeft();
			model.turnRight();
			assertEquals(atWall, cells(false));
		});
	}

	@Test
	public void fullLinesGoWithPointsLevelAndTetrisCount() throws Throwable {
		// Without fading, lines go inside drop, so the counters can be checked right after it.
		model.setFadeOut(false);
		model.start();
		codes.clear();
		onEdt(() -> {
			occupy(0, 0, 10);
			model.getGrid().getItem(20, 0).setOccupied(true);
			model.drop();
			assertTrue(model.getGrid().getItem(19, 0).isOccupied());
			assertFalse(model.getGrid().getItem(20, 0).isOccupied());
			assertEquals(40, model.getPoints());
			assertEquals(1, model.getLineCount());
			assertEquals(0, model.getTetrisCount());
			// Each drop clears four full lines for 1200 at level 1; the line count runs 5, 9, 13,
			// so level 2 begins only after the third is scored.
			for (int i = 0; i < 3; i++) {
				occupy(0, 3, 10);
				model.drop();
			}
			assertEquals(40 + 3 * 1200, model.getPoints());
			assertEquals(13, model.getLineCount());
			assertEquals(3, model.getTetrisCount());
			assertEquals(2, model.getLevel());
			// One line at level 2 gives 2 × 40 = 80.
			occupy(0, 0, 10);
			model.drop();
			assertEquals(40 + 3 * 1200 + 2 * 40, model.getPoints());
			assertTrue(codes.containsAll(List.of(1, 2, 4, 7)));
			// what stays of the landed blocks moved down, and no line is left full
			Set<String> landed = cells(true);
			assertTrue(landed.size() > 0 && landed.size() < 10);
			assertTrue(landed.iterator().next().startsWith("00,"));
		});
	}

	@Test
	public void fullLinesFadeBeforeTheyGo() throws Throwable {
		model.start();
		onEdt(() -> {
			occupy(0, 0, 10);
			// Color.RED has red 255, so any lower red shows that darker() has acted.
			model.getGrid().getItem(0, 0).setColor(Color.RED);
			model.drop();
		});
		boolean[] faded = new boolean[1];
		for (int i = 0; i < 100 && !faded[0]; i++) {
			Thread.sleep(10);
			onEdt(() -> {
				faded[0] = model.getGrid().getItem(0, 0).getColor().getRed() < Color.RED.getRed();
				// While the line fades, it is not yet counted and a move left is ignored.
				if (faded[0]) {
					assertEquals(0, model.getLineCount());
					Set<String> falling = cells(false);
					model.moveLeft();
					assertEquals(falling, cells(false));
				}
			});
		}
		assertTrue(faded[0]);
		// 500 ms outlasts the five 60 ms fade ticks, after which the line is counted and a new
		// block falls.
		Thread.sleep(500);
		onEdt(() -> {
			assertEquals(1, model.getLineCount());
			assertEquals(4, cells(false).size());
		});
	}

	@Test
	public void gameEndsWhenTheNextBlockFindsNoRoom() throws Throwable {
		model.start();
		onEdt(() -> {
			// Column 9 stays free, so no line is full and blocks pile up until one finds no room.
			occupy(0, 16, 9);
			for (int i = 0; i < 20 && !model.isGameOver(); i++) {
				model.drop();
			}
			assertTrue(model.isGameOver());
			assertTrue(codes.contains(6));
			Set<String> landed = cells(true);
			// After game over, moves and drops are ignored, so the landed cells stay the same.
			model.moveLeft();
			model.drop();
			assertEquals(landed, cells(true));
		});
	}

	@Test
	public void pauseStopsTheBlockUntilResumed() throws Throwable {
		model.setStartLevel(10);
		onEdt(() -> model.start());
		codes.clear();
		onEdt(() -> model.pause());
		assertTrue(model.isPause());
		assertTrue(codes.contains(5));
		Set<String> paused = cells(false);
		// At 100 ms steps, 400 ms would bring several steps if the pause did not hold the block.
		Thread.sleep(400);
		onEdt(() -> {
			model.moveLeft();
			model.drop();
			assertEquals(paused, cells(false));
			assertTrue(cells(true).isEmpty());
			model.pause();
		});
		assertFalse(model.isPause());
		Thread.sleep(400);
		onEdt(() -> assertNotEquals(paused, cells(false)));
	}

	@Test
	public void settingsAndLocalHighscoresAreSavedAndReadBack() {
		model.setMusic(true);
		model.setSound(true);
		model.setShowGrid(true);
		model.setShowNext(false);
		// Fade-out is set off but expected back on, since saveFiles does not write it.
		model.setFadeOut(false);
		model.setStartLevel(7);
		model.setDoNotLogin(true);
		model.setEmail("bob@blockgame.example");
		// No server is reachable; the test expects the entry in table 4, the local one, with the
		// name in field 2 and the quote in field 5.
		model.addHighscore("Bob", "so what");
		model.saveFiles();

		Model again = new Model();
		assertArrayEquals(new boolean[] { true, true, true, false, true, true },
				new boolean[] { again.isMusic(), again.isSound(), again.isShowGrid(), again.isShowNext(),
						again.isFadeOut(), again.getDoNotLogin() });
		assertEquals(7, again.getStartLevel());
		// level equals the loaded start level because the constructor copies it after loading.
		assertEquals(7, again.getLevel());
		assertEquals("bob@blockgame.example", again.getEmail());
		// Nobody was logged in, so a null user was saved and read back.
		assertFalse(again.hasUser());
		String[] local = again.getHighscore()[4][0];
		assertEquals("Bob", local[2]);
		assertEquals("so what", local[5]);
	}
}
