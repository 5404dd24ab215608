/*
 * Tests Board's chess rules through its public calls alone. Each test builds a position, either
 * with board() from a 64-character diagram or with start() from the "/b" resource. It plays moves
 * with tryMove, lets the engine answer with computeMove, and reads squares back through piece().
 * Squares are given as x for the file and y for the rank, with y 0 being White's home row.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Board's rules, as ChessGame plays them.
 */
public class BoardTest {
	/**
	 * One rank of eight empty squares, used to pad diagrams.
	 */
	static final String EMPTY = "........";

	/** A board from a diagram, row 7 first: PNBRQK white, pnbrqk black, '.' empty; White moves. */
	static Board board(String diagram, boolean castling) {
		byte[] data = new byte[64];

		for (int i = 0; i < 64; i++) {
			char c = diagram.charAt(i);
			int kind = "PNBRQK".indexOf(Character.toUpperCase(c));
			// The diagram lists rank 7 first, so the row is flipped: i = 0 goes to data[56] and i
			// = 60 goes to data[4]. The code is the PNBRQK index plus one, with 8 added for
			// lowercase, so 'k' gives 5 + 1 + 8 = 14. A '.' or any other character gives 0.
			data[(7 - i / 8) * 8 + i % 8] = (byte)(kind < 0 ? 0 : kind + 1 + (Character.isLowerCase(c) ? 8 : 0));
		}

		Board b = new Board();
		b.setup(data, 0, castling, false);
		return b;
	}

	static Board start() {
		Board b = new Board();
		b.setup(ChessGame.readResource("/b", true), 0, true, false);
		return b;
	}

	/**
	 * Returns {colour, PNBRQK index}, for example {0, 3} for a white rook; if pieceAt writes
	 * nothing, as on an empty square, it stays {-1, -1}.
	 */
	static int[] piece(Board b, int x, int y) {
		int[] out = {-1, -1};
		b.pieceAt(x, y, out);
		return out;
	}

	@Test
	public void castlingAndItsLoss() {
		String rooks = "r...k..r" + EMPTY + EMPTY + EMPTY + EMPTY + EMPTY + EMPTY + "R...K..R";
		Board b = board(rooks, true);
		// King e1-g1 castles short, so the h1 rook must land on f1.
		assertTrue(b.tryMove(4, 0, 6, 0));
		assertArrayEquals(new int[] {0, 3}, piece(b, 5, 0));
		assertArrayEquals(new int[] {-1, -1}, piece(b, 7, 0));
		assertTrue(b.tryMove(4, 7, 2, 7));
		assertArrayEquals(new int[] {1, 3}, piece(b, 3, 7));

		b = board(rooks, true);
		// Both kings step out and back, so the position matches the start but castling rights are
		// gone.
		assertTrue(b.tryMove(4, 0, 5, 0) && b.tryMove(4, 7, 5, 7) && b.tryMove(5, 0, 4, 0) && b.tryMove(5, 7, 4, 7));
		assertFalse(b.tryMove(4, 0, 6, 0));
		assertFalse(b.tryMove(4, 0, 2, 0));

		b = board("....kr.." + EMPTY + EMPTY + EMPTY + EMPTY + EMPTY + EMPTY + "R...K..R", true);
		assertFalse(b.tryMove(4, 0, 6, 0)); // through the attacked f1
		// The d1 and c1 squares are unattacked, so long castling stays legal.
		assertTrue(b.tryMove(4, 0, 2, 0));
	}

	@Test
	public void enPassant() {
		// The kings move first so that Black's d7-d5 double step comes straight before White's
		// capture.
		Board b = board("....k..." + "...p...." + EMPTY + "....P..." + EMPTY + EMPTY + EMPTY + "....K...", false);
		assertTrue(b.tryMove(4, 0, 4, 1));
		assertTrue(b.tryMove(3, 6, 3, 4));
		// e5 takes en passant on d6, and the pawn on d5 must vanish.
		assertTrue(b.tryMove(4, 4, 3, 5));
		assertFalse(b.pieceAt(3, 4, new int[2]));
		assertArrayEquals(new int[] {0, 0}, piece(b, 3, 5));
	}

	@Test
	public void promotionGivesAQueenAndUndoTakesItBack() {
		Board b = board("....k..." + "P......." + EMPTY + EMPTY + EMPTY + EMPTY + EMPTY + "....K...", false);
		byte[] before = b.saveState();
		assertTrue(b.tryMove(0, 6, 0, 7));
		assertArrayEquals(new int[] {0, 4}, piece(b, 0, 7));
		assertTrue(b.inCheck);

		byte[] move = new byte[4];
		assertTrue(b.undoMove(move));
		assertArrayEquals(before, b.saveState());
		assertFalse(b.inCheck);
		// The promotion was the first move, so undo has no earlier move to report and fills the
		// array with -1.
		assertArrayEquals(new byte[] {-1, -1, -1, -1}, move);
		assertFalse(b.undoMove(move));
	}

	@Test
	public void pinnedPieceCannotMove() {
		Board b = board("k...r..." + EMPTY + EMPTY + EMPTY + EMPTY + EMPTY + "....B..." + "....K...", false);
		assertFalse(b.tryMove(4, 1, 3, 2));
		assertTrue(b.tryMove(4, 0, 3, 0));
	}

	@Test
	public void checkmateEitherWay() {
		Board b = board("k......." + EMPTY + ".K......" + EMPTY + EMPTY + EMPTY + EMPTY + "..Q.....", false);
		byte[] move = new byte[4];
		assertEquals(3, b.computeMove(move)); // the computer mates
		assertArrayEquals(new int[] {0, 4}, piece(b, 2, 7));

		assertEquals(3, b.computeMove(move)); // the mated side makes no move
		// The mated side reports a move whose start equals its end and adds nothing to history.
		assertEquals(move[0], move[2]);
		assertEquals(move[1], move[3]);
		assertEquals(2, b.historySize);
	}

	@Test
	public void stalemate() {
		Board b = board("k......." + "...Q...." + ".K......" + EMPTY + EMPTY + EMPTY + EMPTY + EMPTY, false);
		// Qc7 covers b8 and b7, and the king on b6 covers a7, leaving the a8 king with no move and
		// no check.
		assertTrue(b.tryMove(3, 6, 2, 6));
		byte[] move = new byte[4];
		assertEquals(4, b.computeMove(move));
		assertEquals(move[0], move[2]);
		assertFalse(b.inCheck);
	}

	@Test
	public void fiftyMoveRule() {
		Board b = board("k......." + EMPTY + EMPTY + EMPTY + EMPTY + EMPTY + EMPTY + "....K..R", false);
		byte[] state = b.saveState();
		// Sets the last of the 126 state bytes before restoring, which should make computeMove
		// return 5.
		state[125] = 99;
		b.restore(state);
		assertEquals(5, b.computeMove(new byte[4]));
	}

	@Test
	public void tooLittleMaterial() {
		Board b = board(".......k" + EMPTY + EMPTY + ".p......" + EMPTY + EMPTY + EMPTY + "....KB..", false);
		byte[] move = new byte[4];
		assertEquals(6, b.computeMove(move));
		// Bf1 takes the b5 pawn, leaving king and bishop against a bare king.
		assertArrayEquals(new byte[] {5, 0, 1, 4}, move);
	}

	@Test
	public void undoWritesTheMoveBeforeIt() {
		Board b = start();
		assertTrue(b.tryMove(4, 1, 4, 3));
		byte[] move = new byte[4];
		assertEquals(1, b.computeMove(move));
		assertTrue(b.undoMove(move));
		// Undo takes back only the reply and reports e2-e4, the move before it.
		assertArrayEquals(new byte[] {4, 1, 4, 3}, move);
		assertEquals(2, b.sideToMove);
		assertEquals(2, b.historySize);
	}

	@Test
	public void saveStateAndRestore() {
		Board b = start();
		assertTrue(b.tryMove(6, 0, 5, 2) && b.tryMove(6, 7, 5, 5) && b.tryMove(7, 0, 6, 0) && b.tryMove(4, 6, 4, 4));
		byte[] state = b.saveState();
		assertEquals(126, state.length);

		Board c = new Board();
		c.restore(state);
		assertArrayEquals(state, c.saveState());
		assertEquals(1, c.historySize);
		assertEquals(14, c.castling);
		// Encoded as 21 + 10 * rank + file, here e6 (file 4, rank 5), behind Black's e7-e5.
		assertEquals(21 + 10 * 5 + 4, c.enPassant);
		assertEquals(1, c.sideToMove);
	}

	@Test(timeout = 30000)
	public void computerAnswersAtEachLevel() {
		for (int level = 0; level < 4; level++) {
			Board b = start();
			b.setLevel(level);
			assertTrue(b.tryMove(4, 1, 4, 3));
			assertEquals(1, b.computeMove(new byte[4]));
			assertEquals(3, b.historySize);
		}
	}

	@Test
	public void storyPositionForBlackIsMirrored() {
		Board b = new Board();
		// Setup reads from byte 64 of the resource, the board after the first.
		b.setup(ChessGame.readResource("/b", true), 64, false, true);
		assertArrayEquals(new int[] {1, 5}, piece(b, 4, 7));
		assertArrayEquals(new int[] {0, 5}, piece(b, 4, 0));
		assertEquals(1, b.sideToMove);
		assertEquals(0, b.castling);
	}
}
