import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game's jobs, played through GameMIDlet in MicroEmulator's headless host, by its keys.
 */
public class GameTest {
	GameMIDlet midlet;
	GameCanvas canvas;
	ChessGame game;

	@Before
	public void freshOptions() {
		// as a new VM has them
		ChessGame.melodyOn = false;
		ChessGame.soundOn = true;
		ChessGame.moveSoundOn = false;
	}

	@After
	public void stop() {
		if (midlet != null) {
			midlet.destroyApp(true);
		}
	}

	/** Starts GameMIDlet in a new headless host, with empty record stores. */
	void start() throws Exception {
		Object before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
		attach(before);
	}

	/** Starts GameMIDlet again in the same host, which keeps its record stores. */
	void restart() throws Exception {
		Object before = MIDletBridge.getCurrentMIDlet();
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		attach(before);
	}

	void attach(Object before) throws Exception {
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
		midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
		canvas = midlet.canvas;
		game = canvas.engine;
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}

		assertTrue(condition.getAsBoolean());
	}

	/** Presses the keys one after another; -6 and -7 are the soft keys' commands. */
	void keys(int... codes) throws Exception {
		for (int code : codes) {
			if (code == -6 || code == -7) {
				canvas.commandAction(code == -6 ? canvas.cmdSoftOK : canvas.cmdSoftBack, canvas);
			} else {
				canvas.keyPressed(code);
			}

			Thread.sleep(150);
		}
	}

	void toMenu() throws Exception {
		start();
		waitFor(() -> game.state == 8);
		keys(53);
		waitFor(() -> game.state == 7);
	}

	/** Closes the open dialog, and waits for the paint after it, which may open the next. */
	void dismiss() throws Exception {
		waitFor(() -> game.messageShown);
		keys(53);
		waitFor(() -> !game.redrawPending);
	}

	/** A single game as white at the first level, past its how-to-play dialog. */
	void singleGame() throws Exception {
		toMenu();
		// New game, up to the game type, single, up to start (it wraps), start
		keys(53, 50, 50, 50, 50, 53, 50, 53);
		waitFor(() -> game.state == 4);
		dismiss();
	}

	/** e2-e4, and the computer's answer. */
	void playE4() throws Exception {
		keys(53, 50, 50, 53);
		waitFor(() -> game.board.historySize == 3 && game.turnColor == 0);
	}

	static int records(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		int n = store.getNumRecords();
		store.closeRecordStore();
		return n;
	}

	@Test
	public void startShowsSplashThenMenuAndPausesWhenHidden() throws Exception {
		start();
		waitFor(() -> game.state == 8);
		assertNotNull(game.spriteSheet.image);
		assertEquals(176, game.stringLengths.length);
		assertEquals(9 * 64, game.boardData.length);
		keys(53);
		waitFor(() -> game.state == 7);

		midlet.display.setCurrent(new Form(""));
		waitFor(() -> canvas.paused);
		long last = canvas.lastUpdate;
		Thread.sleep(300);
		assertEquals(last, canvas.lastUpdate);
		midlet.display.setCurrent(canvas);
		waitFor(() -> !canvas.paused && canvas.lastUpdate != last);
	}

	@Test
	public void mainMenuMovesOpensHelpAndAboutAndExitSaves() throws Exception {
		toMenu();
		assertEquals(1, game.menuIndex);
		keys(56, 56);
		assertEquals(4, game.menuIndex); // save is hidden without a game
		keys(50, 50, 50);
		assertEquals(7, game.menuIndex); // continue is hidden too, and it wraps
		keys(56);
		assertEquals(1, game.menuIndex);

		keys(56, 56, 56, 53);
		assertTrue(game.menuLocked && game.menuIndex == 5);
		keys(53);
		assertTrue(game.menuLocked);
		keys(-7);
		assertFalse(game.menuLocked);
		keys(50, 50, 53);
		assertTrue(game.menuLocked && game.menuIndex == 6);
		keys(-7, 50, 53);

		assertTrue(game.exitRequested);
		waitFor(() -> canvas.stopped);
		assertEquals(1, records("0"));
		assertEquals(1, records("6"));
	}

	@Test
	public void newSingleGameTakesTheOptionsAndTheComputerOpensForBlack() throws Exception {
		toMenu();
		// New game; player style, colour, level and game type, each once; start
		keys(53, 50, 53, 50, 53, 50, 53, 50, 53, 50, 53);
		waitFor(() -> game.state == 4);
		assertEquals(0, game.gameType);
		assertEquals(1, game.levelSetting);
		assertEquals(1, game.playerColor);
		assertEquals(1, game.playerStyle);
		assertEquals(3, game.board.depth);
		dismiss();

		waitFor(() -> game.board.historySize == 2 && game.turnColor == 1);
		int[] piece = new int[2];
		assertTrue(game.board.pieceAt(game.lastMove[2], game.lastMove[3], piece));
		assertEquals(0, piece[0]);
	}

	@Test
	public void legalMoveIsAnsweredAndIllegalOneFlashes() throws Exception {
		singleGame();
		playE4();
		int[] piece = new int[2];
		assertTrue(game.board.pieceAt(4, 3, piece));
		assertArrayEquals(new int[] {0, 0}, piece);
		assertTrue(game.board.pieceAt(game.lastMove[2], game.lastMove[3], piece));
		assertEquals(1, piece[0]);

		byte[] before = game.board.saveState();
		keys(53, 50, 50, 53); // e4-e6
		assertTrue(game.animTimer < 500);
		assertArrayEquals(before, game.board.saveState());
		assertEquals(0, game.turnColor);
	}

	@Test
	public void hashTakesBackTheLastTurn() throws Exception {
		singleGame();
		byte[] start = game.board.saveState();
		playE4();
		keys(35);
		assertArrayEquals(start, game.board.saveState());
		assertEquals(1, game.board.historySize);
		assertEquals(0, game.moveCount);
	}

	@Test
	public void quickSaveMenuSaveAndLoad() throws Exception {
		singleGame();
		playE4();
		keys(42);
		dismiss();
		assertEquals(1, records("0"));
		byte[] saved = game.board.saveState();

		// menu: continue, down to save, slot 2
		keys(-7, 56, 56, 56, 53, 56, 56, 53);
		dismiss();
		assertEquals(0, game.saveSlots[40]);
		assertEquals(70, game.saveSlots[40 + 3]); // dd/mm/yyyy hh:mm:ss
		assertEquals(62, game.saveSlots[40 + 14]);

		keys(-7, 53, 35); // back to the game, a turn taken back
		assertEquals(1, game.board.historySize);
		keys(-7, 56, 56, 53, 56, 56, 53);
		waitFor(() -> game.state == 4);
		assertArrayEquals(saved, game.board.saveState());
		assertEquals(2, game.moveCount);

		keys(-7, 56, 56, 53, 56, 56, 56, 56, 53);
		assertEquals(55, game.pendingMessage);
		dismiss();

		// a quick save that can't be written shows no saved dialog and keeps the old save
		RecordStore open = RecordStore.openRecordStore("0", true);
		keys(-7, 53, 42);
		assertEquals(0, game.pendingMessage);
		open.closeRecordStore();
		assertEquals(1, records("0"));
	}

	@Test
	public void soundTogglesSurviveARestart() throws Exception {
		toMenu();
		keys(56, 56, 53); // options
		keys(53, 56, 53, 56, 53);
		assertTrue(ChessGame.melodyOn);
		assertFalse(ChessGame.soundOn);
		assertTrue(ChessGame.moveSoundOn);
		keys(-7, 50, 53); // exit
		waitFor(() -> canvas.stopped);

		freshOptions();
		restart();
		waitFor(() -> game.state == 8);
		assertTrue(ChessGame.melodyOn);
		assertFalse(ChessGame.soundOn);
		assertTrue(ChessGame.moveSoundOn);
	}

	@Test
	public void zeroSwitchesThePieceSets() throws Exception {
		singleGame();
		Sprite before = game.whitePieceSprite;
		keys(48);
		assertTrue(game.showNames);
		int[] was = new int[1];
		int[] now = new int[1];
		before.image.getRGB(was, 0, 1, 0, 0, 1, 1);
		game.whitePieceSprite.image.getRGB(now, 0, 1, 0, 0, 1, 1);
		assertNotEquals(was[0], now[0]);
	}

	@Test
	public void storyWinMarksTheGameDoneAndIsOfferedAfterRestart() throws Exception {
		toMenu();
		keys(53, 53); // the story is the default game type
		waitFor(() -> game.state == 6 && game.messageShown);
		while (game.messageShown) {
			dismiss();
		}
		assertEquals(1, game.storyEntries[8 + 3]); // the first two texts were shown
		keys(53);
		waitFor(() -> game.state == 4);
		assertEquals(1, game.difficulty);
		assertEquals(1, game.opponentStyle);
		dismiss();

		keys(53, 53, 56, 52, 53, 54, 50);
		waitFor(() -> game.state == 5 && game.messageShown);
		assertEquals(1, game.storyEntries[2 * 8 + 3]);
		keys(53, 53);
		waitFor(() -> game.state == 6 && !game.transitionPending);
		assertEquals(1, records("7"));

		restart();
		waitFor(() -> game.state == 8);
		keys(53);
		waitFor(() -> game.state == 7);
		assertEquals(0, game.menuIndex);
		keys(53);
		assertEquals(6, game.state);
		assertEquals(1, game.storyEntries[2 * 8 + 3]);
	}

	@Test
	public void knightsTourJumpsTakesBackAndEndsStuck() throws Exception {
		toMenu();
		keys(53, 53);
		// through the story, winning each game, up to the tour
		for (int i = 0; i < 200 && !(game.mode == 1 && game.state == 4); i++) {
			if (game.state == 4 && !game.messageShown) {
				keys(53, 53, 56, 52, 53, 54, 50);
				waitFor(() -> game.messageShown);
			} else {
				keys(53);
			}
		}

		waitFor(() -> game.mode == 1 && game.state == 4 && !game.messageShown && ChessGame.redrawMode == 0);
		assertEquals(0, game.knightX + game.knightY);
		int x = game.cursor[2];
		int y = game.cursor[3];
		keys(53);
		assertEquals(x, game.knightX);
		assertEquals(y, game.knightY);
		assertEquals(1, game.knightVisited[0]);

		keys(54);
		x = game.cursor[2];
		y = game.cursor[3];
		keys(53);
		assertEquals(x, game.knightX);
		assertEquals(y, game.knightY);
		keys(35);
		assertEquals(0, game.knightVisited[game.knightY * 8 + game.knightX]);
		assertEquals(1, game.stackTop);

		for (int i = 0; i < 64 && !game.stuck; i++) {
			keys(53);
		}

		waitFor(() -> game.pendingMessage == 143);
		dismiss();
		waitFor(() -> game.state == 4); // the lost tour starts again

		// menu, new game, single, start: chess from the start position
		keys(-7, 56, 53, 50, 50, 50, 50, 53, 50, 53);
		waitFor(() -> game.state == 4);
		assertEquals(0, game.mode);
		int pieces = 0;
		for (int i = 0; i < 64; i++) {
			pieces += game.board.pieceAt(i % 8, i / 8, new int[2]) ? 1 : 0;
		}
		assertEquals(32, pieces);
		playE4();
	}
}
