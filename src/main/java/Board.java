import java.util.Vector;

/**
 * The chess rules and the computer player. The squares are a 10 x 12 mailbox: (x, y) is index
 * 21 + 10*y + x, row 0 is White's back rank. An empty square holds 0, a square off the board
 * OFF, a white piece its kind + 1 and a black one its kind + 9 (kinds: 0 pawn, 1 knight,
 * 2 bishop, 3 rook, 4 queen, 5 king). Sides are numbered 1 white and 2 black.
 */
public class Board {
	public static final int OFF = 7;
	public static final int MATE = 100000;
	public static final int[] VALUES = {100, 300, 310, 500, 900, 0};
	public static final int[] KNIGHT = {-21, -19, -12, -8, 8, 12, 19, 21};
	public static final int[] DIAGONAL = {-11, -9, 9, 11};
	public static final int[] STRAIGHT = {-10, -1, 1, 10};
	public static final int[] ALL = {-11, -10, -9, -1, 1, 9, 10, 11};

	public int[] squares = new int[120];
	public int sideToMove = 1;
	public boolean inCheck = false;
	public int historySize = 1;
	/**
	 * Bits: 1 white short, 2 white long, 4 black short, 8 black long.
	 */
	public int castling = 0;
	/**
	 * The square a pawn has just passed over, or 0.
	 */
	public int enPassant = 0;
	public int halfMoves = 0;
	// plies searched: level 0 searches two
	public int depth = 2;
	// the search's best move at its root
	public int bestMove;
	// the positions before each move played, and the moves, for undo
	public Vector history = new Vector();
	public Vector moves = new Vector();

	public void setup(byte[] data, int offset, boolean canCastle, boolean startWhite) {
		for (int i = 0; i < 120; i++) {
			squares[i] = OFF;
		}

		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				int p = data[offset + y * 8 + x];

				// Swaps the colours and mirrors the rows, so that White's men stand as black.
				if (startWhite && p != 0) {
					p ^= 8;
				}

				squares[21 + 10 * (startWhite ? 7 - y : y) + x] = p;
			}
		}

		castling = canCastle ? 15 : 0;
		enPassant = 0;
		halfMoves = 0;
		sideToMove = 1;
		startHistory();
	}

	public void setLevel(int level) {
		depth = level + 2;
	}

	public boolean pieceAt(int x, int y, int[] out) {
		if (x < 0 || y < 0 || x > 7 || y > 7) {
			return false;
		}

		int p = squares[21 + 10 * y + x];

		if (p == 0) {
			return false;
		}

		out[0] = p >> 3;
		out[1] = (p & 7) - 1;
		return true;
	}

	public int squareAt(int n) {
		return squares[n];
	}

	public void snapshot(int[] out) {
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				out[y * 8 + x] = squares[21 + 10 * y + x];
			}
		}
	}

	public boolean tryMove(int x1, int y1, int x2, int y2) {
		int from = 21 + 10 * y1 + x1;
		int to = 21 + 10 * y2 + x2;
		int[] list = new int[256];
		int n = legalMoves(list);

		for (int i = 0; i < n; i++) {
			if (list[i] == (from | to << 7)) {
				play(list[i]);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns 1 for a move, 2 check, 3 checkmate, 4 stalemate, 5 the fifty-move rule and 6 too
	 * little material. With no legal move it makes none and writes one square into both halves.
	 */
	public int computeMove(byte[] move) {
		int[] list = new int[256];
		int n = legalMoves(list);

		if (n == 0) {
			int king = kingSquare(sideToMove - 1);
			move[0] = move[2] = (byte)(king % 10 - 1);
			move[1] = move[3] = (byte)(king / 10 - 2);
			return inCheck ? 3 : 4;
		}

		search(depth, -MATE * 2, MATE * 2);
		play(bestMove);
		writeMove(bestMove, move);

		if (legalMoves(list) == 0) {
			return inCheck ? 3 : 4;
		}

		if (halfMoves >= 100) {
			return 5;
		}

		if (tooLittleMaterial()) {
			return 6;
		}

		return inCheck ? 2 : 1;
	}

	public boolean undoMove(byte[] move) {
		if (history.isEmpty()) {
			return false;
		}

		load((byte[])history.lastElement());
		history.removeElementAt(history.size() - 1);
		moves.removeElementAt(moves.size() - 1);
		historySize = history.size() + 1;

		if (moves.isEmpty()) {
			move[0] = move[1] = move[2] = move[3] = -1;
		} else {
			System.arraycopy((byte[])moves.lastElement(), 0, move, 0, 4);
		}

		inCheck = isInCheck();
		return true;
	}

	/**
	 * The 120 squares, then side to move, white's and black's castling bits, the en passant
	 * square and the fifty-move count as a short.
	 */
	public byte[] saveState() {
		byte[] buf = new byte[126];

		for (int i = 0; i < 120; i++) {
			buf[i] = (byte)squares[i];
		}

		buf[120] = (byte)sideToMove;
		buf[121] = (byte)(castling & 3);
		buf[122] = (byte)(castling >> 2);
		buf[123] = (byte)enPassant;
		buf[124] = (byte)(halfMoves >> 8);
		buf[125] = (byte)halfMoves;
		return buf;
	}

	public void restore(byte[] buf) {
		load(buf);
		startHistory();
	}

	public void load(byte[] buf) {
		for (int i = 0; i < 120; i++) {
			squares[i] = buf[i];
		}

		sideToMove = buf[120];
		castling = buf[121] | buf[122] << 2;
		enPassant = buf[123];
		halfMoves = (buf[124] & 255) << 8 | buf[125] & 255;
	}

	public void startHistory() {
		history.removeAllElements();
		moves.removeAllElements();
		historySize = 1;
		inCheck = isInCheck();
	}

	/**
	 * Makes a legal move and keeps the position before it for undo.
	 */
	public void play(int m) {
		byte[] move = new byte[4];
		writeMove(m, move);
		history.addElement(saveState());
		moves.addElement(move);
		make(m);
		historySize = history.size() + 1;
		inCheck = isInCheck();
	}

	public void writeMove(int m, byte[] move) {
		move[0] = (byte)((m & 127) % 10 - 1);
		move[1] = (byte)((m & 127) / 10 - 2);
		move[2] = (byte)((m >> 7) % 10 - 1);
		move[3] = (byte)((m >> 7) / 10 - 2);
	}

	public int search(int left, int alpha, int beta) {
		if (left <= 0) {
			return evaluate();
		}

		int[] list = new int[256];
		int n = legalMoves(list);

		if (n == 0) {
			// A quicker mate scores higher.
			return isInCheck() ? -MATE - left : 0;
		}

		byte[] before = saveState();
		order(list, n);

		for (int i = 0; i < n && alpha < beta; i++) {
			make(list[i]);
			int score = -search(left - 1, -beta, -alpha);
			load(before);

			if (score > alpha) {
				alpha = score;

				if (left == depth) {
					bestMove = list[i];
				}
			}
		}

		return alpha;
	}

	/**
	 * Material and a little position, for the side to move.
	 */
	public int evaluate() {
		int score = 0;

		for (int sq = 21; sq < 99; sq++) {
			int p = squares[sq];

			if (p == 0 || p == OFF) {
				continue;
			}

			int kind = (p & 7) - 1;
			int x = sq % 10 - 1;
			int y = sq / 10 - 2;
			int centre = (x < 4 ? x : 7 - x) + (y < 4 ? y : 7 - y);
			int v = VALUES[kind];

			if (kind == 0) {
				v += ((p >> 3) == 0 ? y : 7 - y) * 5 + centre;
			} else if (kind != 5 && kind != 3) {
				v += centre * 3;
			}

			score += (p >> 3) == sideToMove - 1 ? v : -v;
		}

		return score;
	}

	/**
	 * Captures first, the most valuable victim first.
	 */
	public void order(int[] list, int n) {
		for (int i = 1; i < n; i++) {
			int m = list[i];
			int key = squares[m >> 7] & 7;
			int j = i - 1;

			while (j >= 0 && (squares[list[j] >> 7] & 7) < key) {
				list[j + 1] = list[j];
				j--;
			}

			list[j + 1] = m;
		}
	}

	public int legalMoves(int[] out) {
		int[] list = new int[256];
		int n = generate(list);
		int c = sideToMove - 1;
		int count = 0;
		byte[] before = saveState();

		for (int i = 0; i < n; i++) {
			make(list[i]);

			if (!attacked(kingSquare(c), 1 - c)) {
				out[count++] = list[i];
			}

			load(before);
		}

		return count;
	}

	/**
	 * Moves that follow the pieces' paths, as from | to << 7, before the own-king test.
	 */
	public int generate(int[] list) {
		int c = sideToMove - 1;
		int n = 0;

		for (int sq = 21; sq < 99; sq++) {
			int p = squares[sq];

			if (p == 0 || p == OFF || (p >> 3) != c) {
				continue;
			}

			switch ((p & 7) - 1) {
				case 0:
					int dir = c == 0 ? 10 : -10;

					if (squares[sq + dir] == 0) {
						list[n++] = sq | (sq + dir) << 7;
						int row = sq / 10 - 2;

						if ((row == 1 && c == 0 || row == 6 && c == 1) && squares[sq + 2 * dir] == 0) {
							list[n++] = sq | (sq + 2 * dir) << 7;
						}
					}

					for (int side = -1; side < 2; side += 2) {
						int to = sq + dir + side;

						if (isEnemy(squares[to], c) || (to == enPassant && enPassant != 0)) {
							list[n++] = sq | to << 7;
						}
					}
					break;
				case 1:
					n = steps(list, n, sq, KNIGHT, false, c);
					break;
				case 2:
					n = steps(list, n, sq, DIAGONAL, true, c);
					break;
				case 3:
					n = steps(list, n, sq, STRAIGHT, true, c);
					break;
				case 4:
					n = steps(list, n, sq, ALL, true, c);
					break;
				case 5:
					n = steps(list, n, sq, ALL, false, c);
					int home = c == 0 ? 25 : 95;
					int rights = castling >> (2 * c);

					if (sq == home && !attacked(sq, 1 - c)) {
						if ((rights & 1) != 0 && squares[sq + 1] == 0 && squares[sq + 2] == 0
							&& !attacked(sq + 1, 1 - c) && !attacked(sq + 2, 1 - c)) {
							list[n++] = sq | (sq + 2) << 7;
						}

						if ((rights & 2) != 0 && squares[sq - 1] == 0 && squares[sq - 2] == 0
							&& squares[sq - 3] == 0 && !attacked(sq - 1, 1 - c) && !attacked(sq - 2, 1 - c)) {
							list[n++] = sq | (sq - 2) << 7;
						}
					}
					break;
			}
		}

		return n;
	}

	public int steps(int[] list, int n, int sq, int[] offsets, boolean slide, int c) {
		for (int i = 0; i < offsets.length; i++) {
			int to = sq + offsets[i];

			while (squares[to] == 0 || isEnemy(squares[to], c)) {
				list[n++] = sq | to << 7;

				if (!slide || squares[to] != 0) {
					break;
				}

				to += offsets[i];
			}
		}

		return n;
	}

	public boolean isEnemy(int p, int c) {
		return p != 0 && p != OFF && (p >> 3) != c;
	}

	/**
	 * Whether colour a (0 white, 1 black) attacks the square.
	 */
	public boolean attacked(int sq, int a) {
		int base = 8 * a + 1;
		int dir = a == 0 ? 10 : -10;

		if (squares[sq - dir - 1] == base || squares[sq - dir + 1] == base) {
			return true;
		}

		for (int i = 0; i < 8; i++) {
			if (squares[sq + KNIGHT[i]] == base + 1 || squares[sq + ALL[i]] == base + 5) {
				return true;
			}
		}

		for (int i = 0; i < 8; i++) {
			int step = i < 4 ? DIAGONAL[i] : STRAIGHT[i - 4];
			int to = sq + step;

			while (squares[to] == 0) {
				to += step;
			}

			int p = squares[to];
			int slider = i < 4 ? base + 2 : base + 3;

			if (p == slider || p == base + 4) {
				return true;
			}
		}

		return false;
	}

	public int kingSquare(int c) {
		for (int sq = 21; sq < 99; sq++) {
			if (squares[sq] == 8 * c + 6) {
				return sq;
			}
		}

		return 0;
	}

	public boolean isInCheck() {
		int c = sideToMove - 1;
		return attacked(kingSquare(c), 1 - c);
	}

	public boolean tooLittleMaterial() {
		int minors = 0;

		for (int sq = 21; sq < 99; sq++) {
			int kind = (squares[sq] & 7) - 1;

			if (squares[sq] == 0 || squares[sq] == OFF || kind == 5) {
				continue;
			}

			if (kind != 1 && kind != 2) {
				return false;
			}

			minors++;
		}

		return minors < 2;
	}

	/**
	 * Moves the piece: captures, en passant, castling's rook, a queen for a pawn on the last
	 * row, and the rights, counts and side that follow.
	 */
	public void make(int m) {
		int from = m & 127;
		int to = m >> 7;
		int p = squares[from];
		int kind = (p & 7) - 1;
		int dir = p >> 3 == 0 ? 10 : -10;

		halfMoves = kind == 0 || squares[to] != 0 ? 0 : halfMoves + 1;

		if (kind == 0 && to == enPassant && squares[to] == 0) {
			squares[to - dir] = 0;
		}

		enPassant = kind == 0 && (to - from == 20 || from - to == 20) ? from + dir : 0;

		if (kind == 5 && (to - from == 2 || from - to == 2)) {
			int rook = to > from ? from + 3 : from - 4;
			squares[(from + to) >> 1] = squares[rook];
			squares[rook] = 0;
		}

		if (kind == 0 && (to > 90 || to < 29)) {
			p += 4;
		}

		squares[to] = p;
		squares[from] = 0;

		castling &= keptRights(from) & keptRights(to);
		sideToMove = 3 - sideToMove;
	}

	/**
	 * The castling rights that stay when a piece leaves or reaches the square.
	 */
	public int keptRights(int sq) {
		switch (sq) {
			case 21: return ~2;
			case 25: return ~3;
			case 28: return ~1;
			case 91: return ~8;
			case 95: return ~12;
			case 98: return ~4;
		}

		return ~0;
	}
}
