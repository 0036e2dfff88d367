/*
 * Builds the game's main window: a side column with the user name, counters for points, lines,
 * level and tetrises, and a next-piece preview, beside a 21 by 10 block grid, plus the menus and
 * pop-up dialogs. Keyboard, menu and window events are passed on to the Model. The Model reports
 * changes back through update(), which refreshes single labels by numeric code, handles pause and
 * starts the game-over flow. Game over leads to the highscore form and then the table. Background
 * MIDI music runs on a Sequencer whose tempo follows the level and which chains random songs
 * through meta().
 */
package view;

import controller.SimTris;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import layout.SpringUtilities;

import model.Grid;
import model.Model;
import model.User;

/**
 * Implements Observer so the Model can push change codes to update(), and MetaEventListener so the
 * Sequencer can report the end of a song to meta().
 */
public class View extends JFrame implements Observer, MetaEventListener {

    private static final long       serialVersionUID              = -4838692533622109008L;
    /**
     * Used only to look up a user by id for the stats dialog.
     */
    private SimTris                 controller;
    private JPanel                  gamePanel;
    private JPanel                  statsPanel;
    private JPanel                  nextPanel;
    private JLabel                  pointPanel;
    private JLabel                  linePanel;
    private JLabel                  tetrisPanel;
    private JLabel                  levelPanel;
    private JLabel                  nameLabel;
    /**
     * Reused by the highscore form, where it holds the name, and by the login form, where it holds
     * the email address. login() and highscoreDataEntered() read whichever form created it last.
     */
    private JTextField              nameField;
    /**
     * Holds the quote in the highscore form and a JPasswordField for the password in the login
     * form; both are read through getText().
     */
    private JTextField              quoteField;
    /**
     * Shared by the result, about, stats, login and highscore-form dialogs. Each opener overwrites
     * it, so a listener that disposes dialogFrame closes whichever dialog was opened most
     * recently.
     */
    private JFrame                  dialogFrame;
    private JFrame                  showHighscoreFrame;
    private JFrame                  gameOverWindow;
    private JMenu                   userMenu;
    private JMenuItem               userStatsMenuItem;
    private JMenuItem               loginMenuItem;
    private JCheckBox               doNotAsk;

    private Grid                    grid;
    /**
     * Handles only the four arrow keys. The same instance is attached to every block, the grid
     * panel and the frame, so arrows work whichever of them holds keyboard focus.
     */
    private KeyListener             keyListener;

    private Color                   background                    = Color.BLACK;
    private Sequencer               sequencer;
    /**
     * True from restart() until the game-over dialog is opened. While it is true, losing window
     * focus pauses the game.
     */
    private boolean                 running;

    private Color                   panelBackground;
    private Font                    defaultFont;
    /**
     * Index i holds the item for level i + 1, so start level n is at index n - 1.
     */
    private JCheckBoxMenuItem[]     levelItems;
    /**
     * Kept after initMusic() so that meta() can pick the next song from the same list.
     */
    private File[]                  soundFiles;
    /**
     * Set by stopMusic() and cleared by startMusic() and playMusic(). While it is set, meta() does
     * not load another song.
     */
    private boolean                 musicStop;

    private Model                   model;
    private Grid                    nextGrid;

    /**
     * Takes the background colour and both grids from the Model before init() builds block views
     * from their items. The preferred size takes effect through the pack() calls in init().
     */
    public View(Model model, SimTris controller) {
        super("SimTris");

        this.controller = controller;
        this.model = model;
        background = model.getBackground();
        grid = model.getGrid();
        nextGrid = model.getNextGrid();
        setPreferredSize(new Dimension(422, 601));

        init();
    }

    /**
     * Builds the menus, side column and game grid, attaches the listeners and prepares the music.
     * It then shows the frame and, in that order, may open the login dialog and an update notice.
     * Both dialogs are positioned from the frame's location.
     */
    private void init() {
        setLocationByPlatform(true);
        panelBackground = getBackground();
        model.setNextBackground(panelBackground);

        // If the system look and feel cannot be set, the exception is ignored and the default look
        // and feel stays.
        try {
            // Set System L&F
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
        // Set Listener to pause the game if a other window comes up
        addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowLostFocus(WindowEvent arg0) {
                // Only pauses while a game is running, so losing focus to the game-over or
                // highscore windows leaves the Model alone.
                if (running) {
                    startPause();
                }
            }

            @Override
            public void windowGainedFocus(WindowEvent arg0) {
            }
        });

        // Defining Key Listeners
        keyListener = new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

            // Left and right move the piece, up rotates it clockwise and down drops it. Each key
            // code matches at most one branch, so a key press triggers one action. moveDown() and
            // turnLeft() have no key binding here.
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                    moveLeft();
                }
                if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                    moveRight();
                }
                if (e.getKeyCode() == KeyEvent.VK_UP) {
                    turnRight();
                }
                if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    drop();
                }
            }
        };

        // Creating the Menubar
        JMenuBar menubar = new JMenuBar();
        JMenu file = new JMenu("File");
        JMenu level = new JMenu("Level");
        JMenu options = new JMenu("Options");
        JMenu about = new JMenu("?");
        JMenuItem aboutItem = new JMenuItem("About");
        aboutItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showAbout();
            }
        });
        about.add(aboutItem);

        userMenu = new JMenu("User");
        userStatsMenuItem = new JMenuItem("User Stats");
        userStatsMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reachable only while a user is logged in, because the item is disabled
                // otherwise. It is disabled here and on logout in loginPanel(), and enabled again
                // in login().
                showStats(model.getUser().getId());
            }
        });
        userMenu.add(userStatsMenuItem);
        // The stats item starts enabled only if the Model already has a logged-in user.
        if (model.hasUser()) {
            userStatsMenuItem.setEnabled(true);
        } else {
            userStatsMenuItem.setEnabled(false);
        }

        JMenuItem musicMenuItem = new JCheckBoxMenuItem("Music");
        // Starts ticked when music is on in the Model. The tick and the Model flag are then
        // toggled together by setMusic().
        if (model.isMusic()) {
            musicMenuItem.setSelected(true);
        }
        musicMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setMusic();
            }
        });
        JMenuItem soundMenuItem = new JCheckBoxMenuItem("Sound");
        if (model.isSound()) {
            soundMenuItem.setSelected(true);
        }
        soundMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only flips the Model's sound flag; the View plays no sound itself.
                model.setSound(!model.isSound());
            }
        });
        JMenuItem gridMenuItem = new JCheckBoxMenuItem("Show Grid");
        // The tick mirrors the Model flag; setShowGrid() flips the flag and recolours the grid
        // gaps.
        gridMenuItem.setSelected(model.isShowGrid());
        gridMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setShowGrid();
            }
        });
        JMenuItem showNextMenuItem = new JCheckBoxMenuItem("Show Next");
        showNextMenuItem.setSelected(model.isShowNext());
        showNextMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setShowNext();
            }
        });
        JMenuItem fadeOutMenuItem = new JCheckBoxMenuItem("Fade Out");
        fadeOutMenuItem.setSelected(true);
        fadeOutMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Flips the Model's flag directly; the View does nothing else with it.
                model.setFadeOut(!model.isFadeOut());
            }
        });

        options.add(musicMenuItem);
        options.add(soundMenuItem);
        options.add(gridMenuItem);
        options.add(showNextMenuItem);
        options.add(fadeOutMenuItem);
        JMenuItem newGameMenuItem = new JMenuItem("New");
        // F2 starts a new game and F3 toggles pause, matching the menu actions.
        newGameMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        newGameMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // restart() starts the Model, marks the game as running and resumes the music.
                restart();
            }
        });
        JMenuItem pauseMenuItem = new JMenuItem("Pause");
        pauseMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        pauseMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pause();
            }
        });
        JMenuItem highscoreMenuItem = new JMenuItem("Highscores");
        highscoreMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showHighscore();
            }
        });
        JMenuItem exitMenuItem = new JMenuItem("Beenden");
        exitMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Saves through the Model before exiting; the window-close handler further down
                // does the same.
                closeWindow();
                System.exit(0);
            }
        });
        file.add(newGameMenuItem);
        file.add(pauseMenuItem);
        file.add(highscoreMenuItem);
        file.add(exitMenuItem);

        // Creates ten items for levels 1 to 10. Each item carries its level number as its action
        // command, so one listener form serves all of them. Only the item equal to the Model's
        // start level starts ticked.
        levelItems = new JCheckBoxMenuItem[10];
        for (int i = 1; i < 11; i++) {
            levelItems[i - 1] = new JCheckBoxMenuItem(Integer.toString(i));
            levelItems[i - 1].setActionCommand(Integer.toString(i));
            levelItems[i - 1].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    changeLevel(arg0.getActionCommand());
                }
            });
            if (model.getStartLevel() == i) {
                levelItems[i - 1].setSelected(true);
            }
            level.add(levelItems[i - 1]);
        }

        // The same item acts as Login or Logout. Its label shows the current state, and
        // loginPanel() decides which action runs.
        if (model.hasUser()) {
            loginMenuItem = new JMenuItem("Logout " + model.getUser().getName());
        } else {
            loginMenuItem = new JMenuItem("Login");
        }
        loginMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Logs out when a user is logged in; otherwise it opens the login form with this
                // message.
                loginPanel("If you already registered yourself at www.blockgame.example you can login here now:");
            }
        });
        userMenu.add(loginMenuItem);

        menubar.add(file);
        menubar.add(level);
        menubar.add(options);
        menubar.add(userMenu);
        menubar.add(about);
        setJMenuBar(menubar);

        // Creating the panels for the Main window
        JPanel mainPanel = new JPanel();
        // Two equal columns: the side column on the left and the game grid on the right.
        mainPanel.setLayout(new GridLayout(1, 2));
        JPanel sidePanel = new JPanel();
        sidePanel.setLayout(new BoxLayout(sidePanel, BoxLayout.Y_AXIS));
        sidePanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        statsPanel = new JPanel();
        panelBackground = statsPanel.getBackground();

        // NamePanel to Display the Username
        nameLabel = new JLabel();
        // The label is empty when nobody is logged in; login() and loginPanel() update it later.
        if (model.hasUser()) {
            nameLabel.setText(model.getUser().getName());
        } else {
            nameLabel.setText("");
        }
        JPanel namePanel = new JPanel();
        namePanel.setPreferredSize(new Dimension(140, 60));
        // The outer 20-pixel line in the panel colour acts as a margin around the raised and
        // lowered bevel pair. The same pattern frames the other side panels.
        namePanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(panelBackground, 20), BorderFactory.createCompoundBorder(
                        BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder())));
        namePanel.add(nameLabel);

        // Show Next Panels init
        model.setNextBackground(panelBackground);
        // Holds the preview grid. It stays in the column even when the preview is hidden, so the
        // layout does not shift.
        JPanel nextContainer = new JPanel();
        nextContainer.setPreferredSize(new Dimension(140, 145));
        nextContainer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(panelBackground, 20), BorderFactory.createCompoundBorder(
                        BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder())));
        nextPanel = new JPanel();
        nextPanel.setLayout(new GridLayout(4, 5, 1, 1));
        for (int line = 3; line >= 0; line--) {
            for (int column = 0; column < 5; column++) {
                BlockView blockImpl = new BlockView(panelBackground, nextGrid.getItem(line, column));
                nextPanel.add(blockImpl);
            }
        }
        nextPanel.setPreferredSize(new Dimension(88, 88));
        nextContainer.add(nextPanel);

        // Setting the Panels together
        JPanel spacer1 = new JPanel();
        spacer1.setPreferredSize(new Dimension(5, 200));
        sidePanel.add(spacer1);
        sidePanel.add(namePanel);
        sidePanel.add(spacer1);
        sidePanel.add(statsPanel);
        sidePanel.add(spacer1);
        // Only the inner preview panel is hidden when Show Next is off; the bordered container
        // keeps its space.
        nextPanel.setVisible(model.isShowNext());
        sidePanel.add(nextContainer);

        // Show the game stats at the side
        statsPanel.setLayout(new GridLayout(4, 2));
        // Four rows of label and value pairs: points, lines, level and tetris count. GridLayout
        // ignores the BorderLayout.CENTER constraint, so the components fill the cells in the
        // order they are added.
        statsPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(panelBackground, 20), BorderFactory.createCompoundBorder(
                        BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder())));
        JLabel pointsLabel = new JLabel("Points: ");
        pointsLabel.setBorder(BorderFactory.createLineBorder(panelBackground, 5));
        // The label's font becomes defaultFont, which the dialogs later reuse for body text and as
        // the base family for bold text.
        defaultFont = pointsLabel.getFont();
        statsPanel.add(pointsLabel, BorderLayout.CENTER);
        // Starts at 0 and is refreshed by update() on code 2. linePanel, levelPanel and
        // tetrisPanel are refreshed on codes 4, 1 and 7.
        pointPanel = new JLabel("0");
        statsPanel.add(pointPanel, BorderLayout.CENTER);
        statsPanel.setPreferredSize(new Dimension(140, 120));
        JLabel linesLabel = new JLabel("Lines: ");
        linesLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        linesLabel.setBorder(BorderFactory.createLineBorder(panelBackground, 5));
        statsPanel.add(linesLabel, BorderLayout.CENTER);
        linePanel = new JLabel("0");
        statsPanel.add(linePanel, BorderLayout.CENTER);
        JLabel levelLabel = new JLabel("Level: ");
        levelLabel.setBorder(BorderFactory.createLineBorder(panelBackground, 5));
        statsPanel.add(levelLabel, BorderLayout.CENTER);
        levelPanel = new JLabel(Integer.toString(model.getLevel()));
        statsPanel.add(levelPanel, BorderLayout.CENTER);

        JLabel tetrisLabel = new JLabel("Tetris: ");
        tetrisLabel.setBorder(BorderFactory.createLineBorder(panelBackground, 5));
        statsPanel.add(tetrisLabel, BorderLayout.CENTER);
        tetrisPanel = new JLabel(Integer.toString(model.getTetrisCount()));
        statsPanel.add(tetrisPanel, BorderLayout.CENTER);

        // Create Game Grid
        gamePanel = new JPanel();
        // 21 rows by 10 columns with 1-pixel gaps. The panel background shows through the gaps,
        // which is how Show Grid draws grid lines (dark grey) or hides them (the game background).
        gamePanel.setLayout(new GridLayout(21, 10, 1, 1));
        gamePanel.setBackground(model.isShowGrid() ? Color.DARK_GRAY.darker().darker() : background);
        gamePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
                BorderFactory.createLoweredBevelBorder()));
        for (int line = 20; line >= 0; line--) {
            for (int column = 0; column < 10; column++) {
                BlockView blockImpl = new BlockView(background, grid.getItem(line, column));
                // The key listener is also attached to each block, so arrows still work when a
                // block has the keyboard focus.
                blockImpl.addKeyListener(keyListener);
                gamePanel.add(blockImpl);
            }
        }

        add(mainPanel);
        mainPanel.add(sidePanel);
        mainPanel.add(gamePanel);
        // Closing the main window saves and exits the same way as the Exit menu item.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent arg0) {
                closeWindow();
                System.exit(0);
            }
        });
        pack();
        // The listener is also registered on the grid panel and the frame; a second pack()
        // follows.
        gamePanel.addKeyListener(keyListener);
        addKeyListener(keyListener);
        pack();

        // Init Music
        if (model.isMusic()) {
            // Only prepares the sequencer. Playback begins when restart() calls playMusic(), or at
            // once if music is switched on later through setMusic().
            initMusic();
        }
        setVisible(true);
        // Ask to login if no user is logged in and the user didn't opt out
        if (!model.hasUser() && !model.getDoNotLogin()) {
            // The condition already ensures no user is logged in, so loginPanel() opens the form
            // here rather than logging out.
            loginPanel("If you already registered yourself at www.blockgame.example you can login here now:");
        }

        // Check for Updates
        String res = model.checkForUpdates();
        // A null reply means there is nothing to show. Any text is shown in a result dialog whose
        // OK button closes it.
        if (res != null) {
            showResult(res, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialogFrame.dispose();
                }
            });
        }
    }

    protected void setShowNext() {
        // Toggles the Model flag and then reads it back, so the preview's visibility always
        // matches the stored value.
        model.setShowNext(!model.isShowNext());
        nextPanel.setVisible(model.isShowNext());
    }

    protected void setShowGrid() {
        // Dark grey darkened twice makes the 1-pixel gaps visible as grid lines. Switching back to
        // the game background makes them blend in.
        model.setShowGrid(!model.isShowGrid());
        if (model.isShowGrid()) {
            gamePanel.setBackground(Color.DARK_GRAY.darker().darker());
        } else {
            gamePanel.setBackground(background);
        }
    }

    // Methods to control the Music
    public void setMusic() {
        // Turning music on builds a new sequencer and starts it at once. Turning it off stops it
        // and drops the reference, so startMusic(), stopMusic(), playMusic() and the tempo change
        // in update() all skip it until music is enabled again.
        model.setMusic(!model.isMusic());
        if (model.isMusic()) {
            initMusic();
            startMusic();
        } else {
            if (sequencer != null) {
                stopMusic();
                sequencer = null;
            }
        }
    }

    /**
     * Clears musicStop before starting, so meta() will chain the next song when this one ends.
     */
    private void startMusic() {
        if (sequencer != null) {
            musicStop = false;
            sequencer.start();
        }
    }

    /**
     * Sets musicStop before stopping, so meta() does not load and start a new song while music is
     * meant to be off.
     */
    private void stopMusic() {
        if (sequencer != null) {
            musicStop = true;
            sequencer.stop();
        }
    }

    /**
     * Starts a new game in the Model, marks it as running so focus loss pauses it, and resumes the
     * music.
     */
    public void restart() {
        model.start();
        running = true;
        playMusic();
    }

    /**
     * Stops any existing sequencer, then opens the system default sequencer. It lists the MIDI
     * files in the ressource directory under the working directory, loads a random one and
     * registers this View for meta events. The index Math.random() * length, truncated, lies in 0
     * to length - 1; with 3 files, 0.7 gives 2.1 and so index 2. Any failure lands in the catch
     * and leaves sequencer null, which makes every music method do nothing. Failures include no
     * MIDI device, a missing directory (list() returns null) or no matching files (index 0 of an
     * empty array).
     */
    private void initMusic() {
        // Read in sounds
        if (sequencer != null) {
            // The old sequencer is only stopped, not reused; a new one replaces it below.
            sequencer.stop();
        }

        try {
            sequencer = MidiSystem.getSequencer();
            // get and open a sequencer.
            sequencer.open();
            File directory = new File("ressource");

            // MIDI files from the ressource directory
            String[] files = directory.list(new FilenameFilter() {
                // Accepts names ending in "mid" or "midi", which covers .mid and .midi files. The
                // test is case-sensitive.
                public boolean accept(File dir, String name) {
                    if (name.endsWith("mid") || name.endsWith("midi")) {
                        return true;
                    }
                    return false;
                }
            });

            // Convert Files into an File array
            soundFiles = new File[files.length];
            int soundIndex = 0;
            for (String file : files) {
                // Paths are rebuilt relative to the working directory, matching the directory
                // listed above.
                soundFiles[soundIndex] = new File("ressource/" + file);
                soundIndex++;
            }

            // Get a random song
            sequencer.setSequence(MidiSystem.getSequence(soundFiles[(int) (Math.random() * soundFiles.length)]));
            // Add this class as listener to when the song it finished
            sequencer.addMetaEventListener(this);
            // The tempo scales with the level: level 1 gives 0.6, level 5 gives 1.0 and level 10
            // gives 1.5. update() reapplies the same formula when the level changes.
            sequencer.setTempoFactor((float) (model.getLevel() * 0.1 + 0.5));
            // A loop count of 1 makes the sequencer play the sequence once more after the first
            // pass.
            sequencer.setLoopCount(1);

        } catch (Exception ex) {
            sequencer = null;
        }
    }

    /**
     * Meta type 47 is the MIDI end-of-track event. When it arrives and music has not been stopped,
     * a new random song from soundFiles is loaded, set to loop once more and started. This is how
     * the songs keep chaining.
     */
    @Override
    public void meta(MetaMessage meta) {
        if (!musicStop) {
            if (meta.getType() == 47) {

                try {
                    // When the Sequencer is finished with one song then play
                    // the next

                    // Get a random song
                    sequencer.setSequence(MidiSystem.getSequence(soundFiles[(int) (Math.random() * soundFiles.length)]));
                    // If loading the next song fails, the sequencer reference is dropped and music
                    // stays off until setMusic() builds a new one.
                    sequencer.setLoopCount(1);
                    sequencer.start();
                } catch (Exception ex) {
                    sequencer = null;
                }
            }
        }
    }

    /**
     * Used by restart(). It stops and starts the sequencer and clears musicStop so meta() chains
     * songs again. It does nothing when music is off or could not be set up.
     */
    public void playMusic() {
        if (sequencer != null) {
            sequencer.stop();
            sequencer.start();
            musicStop = false;
        }
    }

    /**
     * One-way pause used when the window loses focus. It acts only when the game is not already
     * paused, so repeated focus losses never unpause it.
     */
    public void startPause() {
        if (!model.isPause()) {
            model.pause();
            stopMusic();
        }
    }

    // Pause the Game and the Music
    public void pause() {
        // Menu and F3 action. Music is stopped only when going from running to paused, but
        // model.pause() is called in both states. When the Model then reports that it is not
        // paused, update() with code 5 restarts the music.
        if (!model.isPause()) {
            stopMusic();
        }
        model.pause();
    }

    // Method that changes the level
    public void changeLevel(String level) {
        // Parses the action command ("1" to "10"), unticks the item of the current start level,
        // then stores the new start level. For example, moving from 3 to 7 unticks index 2, while
        // the clicked item at index 6 has already ticked itself. The level shown in levelPanel is
        // not changed here.
        int i = Integer.parseInt(level);
        levelItems[model.getStartLevel() - 1].setSelected(false);
        model.setStartLevel(i);
    }

    // Methods that pass the user input to the model
    // Methods to change the active object...
    public void turnLeft() {
        // turnLeft() through drop() only forward to the Model; the Model then reports visible
        // changes through update().
        model.turnLeft();
    }

    public void turnRight() {
        model.turnRight();
    }

    public void moveLeft() {
        model.moveLeft();
    }

    public void moveRight() {
        model.moveRight();
    }

    public void moveDown() {
        model.moveDown();
    }

    public void drop() {
        model.drop();
    }

    // What happens when the game ends?
    private void gameOver() {
        // Set running to false
        running = false;
        // running was cleared just before this, so losing focus to the game-over window does not
        // call startPause(). Music stops, then a small window opens whose OK button and close box
        // both lead to newHighscore().
        stopMusic();

        // Display the Game Over JFrame
        gameOverWindow = new JFrame("SimTris");
        gameOverWindow.setLocation(375, 150);
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new EmptyBorder(new Insets(20, 30, 20, 30)));
        JLabel label = new JLabel("Game Over");
        panel.add(label);
        JButton button = new JButton("OK");
        panel.add(Box.createRigidArea(new Dimension(0, 15)));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                gameOverWindow.dispose();
                newHighscore();
            }
        });
        panel.add(button);
        gameOverWindow.add(panel);
        gameOverWindow.pack();
        gameOverWindow.setLocationRelativeTo(this);
        gameOverWindow.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                newHighscore();
            }
        });
        gameOverWindow.setVisible(true);

    }

    /**
     * Ignores null arguments. Otherwise it parses arg1's text as an int code and refreshes only
     * the matching part of the window, reading the value again from the Model. Codes without a
     * case are ignored, and text that is not a number throws NumberFormatException.
     */
    @Override
    public void update(Observable arg0, Object arg1) {
        if (arg1 != null) {
            int code = Integer.parseInt(arg1.toString());
            switch (code) {
                case 7:
                    // Code 7 refreshes the tetris counter.
                    tetrisPanel.setText(Integer.toString(model.getTetrisCount()));
                    break;
                case 1:
                    // Code 1 refreshes the level label and, if music is running, sets the tempo to
                    // match the new level.
                    levelPanel.setText(Long.toString(model.getLevel()));

                    if (sequencer != null) {
                        // Change the Tempo of the Music
                        sequencer.setTempoFactor((float) (model.getLevel() * 0.1 + 0.5));
                    }
                    break;
                case 2:
                    pointPanel.setText(Long.toString(model.getPoints()));
                    break;
                case 4:
                    linePanel.setText(Integer.toString(model.getLineCount()));
                    break;
                case 5:
                    // Code 5 shows the pause state in the title. The unpaused branch is the only
                    // place where music resumes after a pause.
                    if (model.isPause()) {
                        this.setTitle("SimTris (Paused)");
                    } else {
                        this.setTitle("SimTris");
                        startMusic();
                    }
                    break;
                case 6:
                    if (model.isGameOver()) {
                        // The flag is cleared before the dialog opens, so a later code-6
                        // notification does not open a second game-over window.
                        model.setGameOver(false);
                        gameOver();
                    }
                    break;
            }
        }
    }

    /**
     * Builds one tab per highscore table. model.getHighscore() is read as five tables in the tab
     * order Today, Month, Year, Global and Local. Each table is an array of rows with up to six
     * cells and becomes a SpringLayout grid with a bold header row plus one row per score.
     */
    protected void showHighscore() {
        showHighscoreFrame = new JFrame("Highscore");

        Point position = getLocation();
        // Placed 50 pixels right of and below the main window's top-left corner.
        showHighscoreFrame.setLocation(position.x + 50, position.y + 50);

        String[] columnNames = { "#", "Points", "Name", "Date", "Lines", "Quote" };
        JPanel panel[] = new JPanel[5];
        String[][][] scoreset = model.getHighscore();
        for (int i = 0; i < 5; i++) {
            String[][] scores = scoreset[i];
            panel[i] = new JPanel();
            panel[i].setLayout(new SpringLayout());
            // A bold 14-point header font in the same family as defaultFont.
            Font font = new Font(defaultFont.getFamily(), Font.BOLD, 14);

            // Adding the columns to the table
            int rows = scores.length;
            // Six columns matching columnNames: rank, points, name, date, lines and quote.
            int cols = 6;

            // Drawing the Header
            for (int col = 0; col < cols; col++) {
                JLabel label = new JLabel(columnNames[col]);
                label.setFont(font);
                panel[i].add(label);
            }

            // An empty table adds only the header, and the grid below is then laid out with a
            // single row.
            if (scores.length > 0) {
                // Drawing the Values
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        JLabel label;
                        // Short rows are padded with empty labels so every row has exactly six
                        // components, which the rows + 1 by 6 grid needs. Cells beyond the sixth
                        // are not shown.
                        if (scores[row].length <= col) {
                            label = new JLabel("");
                            label.setFont(defaultFont);
                        } else {
                            String text = scores[row][col];
                            // A cell of the form "<UID>42<IS>Player" becomes a bold label "Player"
                            // that opens the stats for user 42 on click. Splitting on "<IS>" gives
                            // "<UID>42" and "Player", and substring(5) removes the five-character
                            // tag.
                            if (text.length() > 5 && text.subSequence(0, 5).equals("<UID>")) {
                                label = new JLabel(text.split("<IS>")[1]);
                                label.addMouseListener(new MyMouseListener(Integer.parseInt(text.split("<IS>")[0]
                                        .substring(5))));
                                label.setFont(new Font(defaultFont.getFamily(), Font.BOLD, defaultFont.getSize()));

                                label.setToolTipText("Show User");
                            } else {
                                label = new JLabel(scores[row][col]);
                                label.setFont(defaultFont);
                            }
                        }
                        panel[i].add(label);
                    }
                }
            }
            // Arrange the panel as a grid
            SpringUtilities.makeCompactGrid(panel[i], rows + 1, cols, 30, 10, 60, 10);
        }

        // Lays out the header plus one row per score. The table starts at offset 30, 10 with 60
        // pixels between columns and 10 between rows; the tab titles use a plain 14-point font.
        Font font = new Font("SansSerif", Font.PLAIN, 14);

        // Make a new tabbed pane to hold the panels
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Today", panel[0]);
        tabbedPane.addTab("Month", panel[1]);
        tabbedPane.addTab("Year", panel[2]);
        tabbedPane.addTab("Global", panel[3]);
        tabbedPane.addTab("Local", panel[4]);
        tabbedPane.setFont(font);
        showHighscoreFrame.add(tabbedPane);
        showHighscoreFrame.pack();
        showHighscoreFrame.setVisible(true);
    }

    /**
     * Carries a user id and opens that user's stats dialog when the mouse is pressed; the other
     * mouse events do nothing. It is used for user cells in the highscore table and for the
     * profile-star label in result dialogs.
     */
    private class MyMouseListener implements MouseListener {
        private int id;

        public MyMouseListener(int id) {
            this.id = id;
        }

        @Override
        public void mouseClicked(MouseEvent arg0) {
        }

        @Override
        public void mouseEntered(MouseEvent arg0) {
        }

        @Override
        public void mouseExited(MouseEvent arg0) {
        }

        @Override
        public void mousePressed(MouseEvent arg0) {
            showStats(id);
        }

        @Override
        public void mouseReleased(MouseEvent arg0) {
        }
    }

    // Interaction on the Highscore Panel
    protected void highscoreDataEntered() {
        // Closes the form first, because showResult() reuses dialogFrame. The name and quote are
        // then sent through the Model.
        dialogFrame.dispose();
        String res = model.addHighscore(nameField.getText(), quoteField.getText());
        // A reply is shown first, and its OK button closes it and opens the table. With no reply,
        // the table opens directly instead of showing the connection-problem text.
        if (res != null) {
            showResult(res, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    dialogFrame.dispose();
                    showHighscore();
                }
            });
        } else {
            showHighscore();
        }
    }

    /**
     * Closes the form first, because showResult() and loginPanel() both overwrite dialogFrame. It
     * then sends the email and password to the Model and stores the email so the next login form
     * is prefilled. The first three characters of the reply choose the outcome: RC0 is success,
     * RC1 and RC2 reopen the form with an explanation, and anything else reopens it with a generic
     * error.
     */
    protected void login() {
        dialogFrame.dispose();
        String res = model.login(nameField.getText(), quoteField.getText());
        model.setEmail(nameField.getText());
        if (res.substring(0, 3).equals("RC1")) {
            loginPanel("Password error.\n\nYou can reset your Password at www.blockgame.example\n");
        } else if (res.substring(0, 3).equals("RC2")) {
            loginPanel("Couldn't find user.\n\nYou can register at www.blockgame.example\n");
        } else if (res.substring(0, 3).equals("RC0")) {
            showResult("Login succesfull", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    dialogFrame.dispose();
                }
            });
            // On success the menu item switches to Logout, user stats become available and the
            // side panel shows the user's name.
            loginMenuItem.setText("Logout " + model.getUser().getName());
            userStatsMenuItem.setEnabled(true);

            nameLabel.setText(model.getUser().getName());
        } else {
            loginPanel("An error has occured");
        }
    }

    /**
     * Shows a status or server message in a read-only text area with an OK button wired to the
     * caller's listener; the listener decides what closes and what opens next.
     */
    protected void showResult(String res, ActionListener listener) {
        dialogFrame = new JFrame("SimTris");

        Point position = getLocation();
        // Each small dialog opens 150 pixels right of and below the main window's top-left corner.
        dialogFrame.setLocation(position.x + 150, position.y + 150);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        if (res != null) {

            // A "<PRO>" prefix adds a clickable label that opens the logged-in user's stats, then
            // the prefix is removed from the message.
            if (res.length() > 5 && res.substring(0, 5).equals("<PRO>")) {
                JLabel proLabel = new JLabel("You got a new Star in your Profile");
                proLabel.addMouseListener(new MyMouseListener(model.getUser().getId()));
                proLabel.setFont(new Font(defaultFont.getFamily(), Font.BOLD, defaultFont.getSize()));
                proLabel.setToolTipText("Show Profile");
                proLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(panelBackground, 20), BorderFactory.createCompoundBorder(
                                BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder())),
                        BorderFactory.createLineBorder(panelBackground, 20)));
                panel.add(proLabel);
                res = res.substring(5);
            }
            // Each "<EOL>" becomes a line break, so "<PRO>Rank up<EOL>Well played" shows the star
            // label above the two lines "Rank up" and "Well played".
            res = res.replaceAll("<EOL>", "\n");
        } else {
            // A null reply is taken to mean the server could not be reached.
            res = "Connection Problem.\n\n Couldn't reach server";
        }

        JTextArea textArea = new JTextArea(res);
        textArea.setEditable(false);
        textArea.setBackground(panelBackground);
        textArea.setFont(defaultFont);
        textArea.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(panelBackground, 20), BorderFactory.createCompoundBorder(
                        BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder())),
                BorderFactory.createLineBorder(panelBackground, 20)));

        panel.add(textArea);

        JButton submit = new JButton("OK");
        panel.add(submit);
        submit.addActionListener(listener);

        dialogFrame.add(panel);
        dialogFrame.pack();
        dialogFrame.setVisible(true);
        dialogFrame.requestFocus();
        // Focus goes to the OK button so the dialog can be confirmed from the keyboard.
        submit.requestFocus();
    }

    /**
     * Shows a static about box, including the running Java version read from the java.version
     * system property. It has no button and is closed from its window frame.
     */
    protected void showAbout() {
        dialogFrame = new JFrame("About SimTris");

        Point position = getLocation();
        dialogFrame.setLocation(position.x + 150, position.y + 150);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        JLabel name = new JLabel("www.blockgame.example");
        JLabel programVersion = new JLabel("SimTris Version: 0.2.1");
        JLabel version = new JLabel("Java Version: " + System.getProperties().getProperty("java.version"));
        name.setFont(new Font(defaultFont.getFamily(), Font.BOLD, 12));
        name.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(panelBackground, 20), BorderFactory.createCompoundBorder(
                        BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder())),
                BorderFactory.createLineBorder(panelBackground, 20)));

        JLabel copyright = new JLabel("\u00a9 2012 Alex Example");

        panel.add(name);
        panel.add(copyright);
        panel.add(programVersion);
        panel.add(version);

        dialogFrame.add(panel);
        dialogFrame.pack();
        dialogFrame.setVisible(true);
        dialogFrame.requestFocus();
    }

    /**
     * Fetches the user through the controller, then shows the name, totals, per-minute rates, play
     * time, registration date and a row of up to twelve rank stars.
     */
    protected void showStats(int id) {
        User user = controller.getUserById(id);
        dialogFrame = new JFrame("SimTris Stats");

        Point position = getLocation();
        dialogFrame.setLocation(position.x + 150, position.y + 150);

        final JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        final JPanel textPanel = new JPanel();
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.LINE_AXIS));

        final JPanel stats = new JPanel();

        // Add the Name of the user
        JLabel name = new JLabel(user.getName());
        name.setFont(new Font(defaultFont.getFamily(), Font.BOLD, 14));
        name.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(panelBackground, 20), BorderFactory.createCompoundBorder(
                        BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder())),
                BorderFactory.createLineBorder(panelBackground, 20)));
        textPanel.add(name);

        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // The duration is in milliseconds, so 5,400,000 ms gives 90.0 minutes.
        double minutes = user.getDuration() / 60000.0;
        String timePlayed = "";

        // Below 60 minutes only whole minutes are shown; otherwise hours and the remaining
        // minutes, so 90.0 shows as "1 Hours 30 Minutes". Fractions are truncated.
        if (minutes < 60) {
            timePlayed = Integer.toString((int) minutes) + " Minutes";
        } else {
            timePlayed = Integer.toString((int) (minutes / 60.0)) + " Hours " + Integer.toString((int) (minutes % 60.0))
                    + " Minutes";
        }

        // col1 and col2 are parallel, seven entries each; the empty sixth pair leaves a blank row
        // before the registration date.
        String[] col1 = new String[] { "Points:", "Points per Minute:", "Lines:", "Lines per Minute:",
                "Total time played:", "", "Registered since:" };
        // Rates divide by fractional minutes and use two decimals: 1200 points over 90 minutes
        // gives "13.33". getCrDate() is passed to new Date(long) as milliseconds since the epoch.
        String[] col2 = new String[] { Long.toString(user.getPoints()),
                decimalFormat.format(user.getPoints() / minutes), Integer.toString(user.getLines()),
                decimalFormat.format(user.getLines() / minutes), timePlayed, "", dateFormat.format(new Date(user.getCrDate())) };
        int rows = col1.length;
        for (int row = 0; row < rows; row++) {
            JLabel label1 = new JLabel(col1[row]);
            label1.setFont(defaultFont);
            JLabel label2 = new JLabel(col2[row]);
            label2.setFont(defaultFont);
            stats.add(label1);
            stats.add(label2);
        }

        // Lays the fourteen labels out as seven rows of two columns.
        stats.setLayout(new SpringLayout());
        SpringUtilities.makeCompactGrid(stats, rows, 2, 30, 10, 60, 10);
        textPanel.add(stats);

        // The rank number selects the star count, and User.rankToText() gives the tooltip for the
        // star row.
        final int rank = user.getRank();
        JPanel starPanel = new JPanel();
        starPanel.setToolTipText(User.rankToText(rank));
        starPanel.setLayout(new GridLayout(1, 12));
        BufferedImage myPicture = null;
        try {
            myPicture = ImageIO.read(new File("ressource/star.png"));
        } catch (IOException e) {

        }

        ImageIcon star = new ImageIcon(myPicture);

        // Twelve cells in total. Rank r fills the first r with stars and the rest with blanks, so
        // rank 3 gives three stars and nine blanks. Any rank of 12 or more shows twelve stars.
        for (int i = 0; i < 12; i++) {
            if (rank > i) {
                starPanel.add(new JLabel(star));
            } else {
                starPanel.add(new JLabel(" "));
            }
        }

        panel.add(textPanel);
        panel.add(starPanel);

        dialogFrame.add(panel);
        dialogFrame.pack();
        dialogFrame.setVisible(true);
        dialogFrame.requestFocus();
    }

    /**
     * Asks the Model whether the finished game qualifies. If it does, the name and quote form
     * opens; otherwise the highscore table opens directly.
     */
    protected void newHighscore() {
        if (model.isHighscore()) {
            dialogFrame = new JFrame("New Highscore");
            dialogFrame.setSize(300, 320);

            Point position = getLocation();
            dialogFrame.setLocation(position.x + 150, position.y + 150);

            final JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            JTextArea textArea = new JTextArea(
                    "Congrats!\n\nYou made it into the SimTris Hall of Fame.\n\nEnter your cool name and your cool quote\ninto the Boxes below: \n");
            textArea.setBackground(panelBackground);
            panel.add(textArea);
            panel.setBorder(BorderFactory.createLineBorder(panelBackground, 10));

            JPanel formPanel = new JPanel();
            final SpringLayout formLayout = new SpringLayout();
            formPanel.setLayout(formLayout);

            JLabel nameLabel = new JLabel("Your cool name: ", JLabel.TRAILING);
            JLabel quoteLabel = new JLabel("Your cool quote: ", JLabel.TRAILING);
            nameField = new JTextField(15);
            // A logged-in user's name is prefilled, and focus then goes to the quote field instead
            // of the name.
            if (model.hasUser()) {
                nameField.setText(model.getUser().getName());
            }
            nameLabel.setLabelFor(nameLabel);
            quoteField = new JTextField(15);
            quoteLabel.setLabelFor(quoteLabel);

            textArea.setFont(defaultFont);
            formPanel.add(nameLabel);
            formPanel.add(nameField);
            formPanel.add(quoteLabel);
            formPanel.add(quoteField);

            // A 2 by 2 form with 6-pixel margins and gaps: labels on the left, fields on the
            // right.
            SpringUtilities.makeCompactGrid(formPanel, 2, 2, 6, 6, 6, 6);
            JButton submit = new JButton("Submit");
            panel.add(formPanel);
            panel.add(submit);
            submit.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    // Submitting reads nameField and quoteField in highscoreDataEntered(), which
                    // closes this form.
                    highscoreDataEntered();
                }
            });
            dialogFrame.add(panel);
            dialogFrame.pack();
            dialogFrame.setVisible(true);
            dialogFrame.requestFocus();
            if (model.hasUser()) {
                quoteField.requestFocus();
            } else {
                nameField.requestFocus();
            }

        } else {
            showHighscore();
        }
    }

    /**
     * Works as a toggle. With a user logged in, it logs out and resets the menu item, the stats
     * item and the name label without showing anything, and msg is not used. Otherwise it opens
     * the login form with msg at the top.
     */
    protected void loginPanel(String msg) {
        if (model.hasUser()) {
            model.logout();
            loginMenuItem.setText("Login");
            userStatsMenuItem.setEnabled(false);
            nameLabel.setText("");
        } else {
            dialogFrame = new JFrame("Login to SimTris");
            dialogFrame.setSize(300, 320);

            Point position = getLocation();
            dialogFrame.setLocation(position.x + 150, position.y + 150);

            final JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            JTextArea textArea = new JTextArea(msg);
            textArea.setBackground(panelBackground);
            panel.add(textArea);
            panel.setBorder(BorderFactory.createLineBorder(panelBackground, 10));

            JPanel formPanel = new JPanel();
            final SpringLayout formLayout = new SpringLayout();
            formPanel.setLayout(formLayout);

            JLabel nameLabel = new JLabel("Email-Address: ", JLabel.TRAILING);
            JLabel quoteLabel = new JLabel("Password: ", JLabel.TRAILING);
            nameField = new JTextField(15);
            // The email stored by the last login() is prefilled, so a retry after an error only
            // needs the password.
            nameField.setText(model.getEmail());
            nameLabel.setLabelFor(nameLabel);
            quoteField = new JPasswordField(15);
            quoteLabel.setLabelFor(quoteLabel);

            textArea.setFont(defaultFont);
            formPanel.add(nameLabel);
            formPanel.add(nameField);
            formPanel.add(quoteLabel);
            formPanel.add(quoteField);

            SpringUtilities.makeCompactGrid(formPanel, 2, 2, 6, 6, 6, 6);
            JButton submit = new JButton("Submit");

            panel.add(formPanel);
            submit.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    login();
                }
            });

            JPanel buttons = new JPanel();
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    // Cancel only closes the form; the opt-out checkbox below has already been
                    // saved on each click.
                    dialogFrame.dispose();
                }
            });

            JPanel doNotAskPanel = new JPanel();
            doNotAsk = new JCheckBox();
            JLabel doNotAskLabel = new JLabel("Do not ask me to login again");
            doNotAsk.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    setDoNotAsk();
                }
            });
            // Shows the stored opt-out. Each click writes it through setDoNotAsk(), and init()
            // reads it at startup to decide whether to open this form.
            doNotAsk.setSelected(model.getDoNotLogin());

            buttons.add(submit);
            buttons.add(cancel);
            doNotAskPanel.add(doNotAsk);
            doNotAskPanel.add(doNotAskLabel);

            panel.add(buttons);
            panel.add(doNotAskPanel);

            dialogFrame.add(panel);
            dialogFrame.pack();
            dialogFrame.setVisible(true);
            dialogFrame.requestFocus();
            // With an email already known, focus goes to the password field; otherwise to the
            // email field.
            if (model.getEmail().length() > 0) {
                quoteField.requestFocus();
            } else {
                nameField.requestFocus();
            }
        }
    }

    /**
     * Copies the checkbox state into the Model's do-not-login flag.
     */
    protected void setDoNotAsk() {
        model.setDoNotLogin(doNotAsk.isSelected());
    }

    /**
     * Persists the Model's files. Both exit paths call it right before System.exit(0).
     */
    protected void closeWindow() {
        model.saveFiles();
    }
}
