/*
 * Runs a MIDP chess game with a knight's tour mode and a story campaign, as a state machine that
 * the canvas drives through update, paint and onKey. The field state picks the screen: 1 first
 * image, 2 resource loading, 8 intro wait, 7 menus, 3 new game, 9 loaded game, 4 play, 5 end of
 * game and 6 story board. update and onKey change the fields and set redrawMode; paint draws
 * according to redrawMode (1 full, 2 partial) and then resets it to 0. Chess rules and the
 * computer's moves belong to the Board object, while this class keeps the cursor, the last move
 * and a board snapshot for partial redraws. Settings, saves and the story autosave are kept in
 * record stores named "0" to "7" through loadOrSaveRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ChessGame {
	/**
	 * Threshold for tickClock, in the same units as the delta passed to update.
	 */
	private static final long UI_UPDATE_INTERVAL = 10000L;
	/**
	 * Set only by main menu entry 7; nothing in this class clears it again.
	 */
	public boolean exitRequested = false;
	/**
	 * When true the computer moves for both colours, the action key ends the game, and state 5 of
	 * a single game goes straight back to state 3 for a new one.
	 */
	public boolean autoPlay = false;
	/**
	 * Set when the story board is entered after a game; state 6 of update then writes the autosave
	 * to record 7 once and clears it.
	 */
	public boolean transitionPending = false;
	/**
	 * Triples of frame, x and y read from "/e", drawn on the story board relative to the top-left
	 * corner of the 128-pixel scene.
	 */
	public short[] sceneSprites;
	/**
	 * Twenty entries of 8 shorts each. Fields 0..3 are frame, x, y and done. When the frame is 0,
	 * the entry is text: fields 4 and 5 give the dialog string and line count. Otherwise fields
	 * 4..7 give mode, difficulty, opponent style and light square colour.
	 */
	public short[] storyEntries = {
		0, 0, 0,  0,     102,8,     0,17,       0,  0, 0, 0,     110,7,       0,17,
		3, 0, 68, 0,       0,1,     1,17,       0,  0, 0, 0,     117,3,       0,17,
		0, 0, 0,  0,     120,4,     0,17,       13,33,102, 0,       0,2,      1,19,
		0, 0, 0,  0,     124,4,     0,17,       15,55,89, 0,        0,3,      0,17,
		0, 0, 0,  0,     128,4,     0,17,       15,102,94, 0,      0,4,        1,17,
		0, 0, 0,  0,     132,5,     0,17,       13,96,69, 0,       0,5,        3,19,
		0, 0, 0,  0,     137,6,     0,17,       5,96,50, 0,        1,0,        0,17,
		15,99,13, 0,             0,6,     0,17,       0,  0, 0, 0,     154,6,       0,17,
		16,56,12, 0,             0,7,     2,17,       0,  0, 0, 0,     160,5,       0,17,
		4,2,3,    0,             0,8,     1,19,       0,  0, 0, 0,     165,6,       0,17
	};
	/**
	 * Bytes from "/b", handed to board.setup when a chess game starts.
	 */
	public byte[] boardData;
	/**
	 * spriteSheet supplies coordinate labels, cell markers and story scene frames, applyStyle
	 * replaces the two piece sheets and the bars, fontSprite draws string table text, and
	 * textSprite draws status glyphs and soft-key labels.
	 */
	public Sprite spriteSheet, whitePieceSprite, blackPieceSprite, fontSprite,
			leftBar, rightBar, tileSprite, textSprite;
	/**
	 * centerX is the horizontal anchor for all centred text; boardX centres the 128-pixel board
	 * and boardY is its top edge.
	 */
	public int centerX = 0, boardX, boardY;
	public int cellSize;
	/**
	 * Copy of the 64 squares taken by board.snapshot before a move; the partial redraw compares it
	 * with board.squareAt to repaint only the squares that changed.
	 */
	public int[] boardState = new int[64];
	/**
	 * Bytes 0 and 1 hold the selected piece (-1 when none), bytes 2 and 3 the cursor square.
	 * previousCursor keeps the value from before the last key so a partial redraw can erase the
	 * old highlight.
	 */
	public byte[] cursor = {-1, -1, 0, 0}, previousCursor = {-1, -1, 0, 0};
	/**
	 * From x, from y, to x, to y of the latest move, all -1 when there is none. previousMove holds
	 * the move before it so its marker can be erased.
	 */
	public byte[] lastMove = {-1, -1, -1, -1}, previousMove = {-1, -1, -1, -1};
	/**
	 * Reset to 0 when a move is rejected or an opponent piece is picked with nothing selected;
	 * while below 500 keys are ignored and drawHints shows frame 40 instead of the normal marker.
	 */
	public int animTimer = 500;
	public int playerColor = 0; // 0: white, 1: black
	public int turnColor = 0; // 0: white, 1: black
	public boolean moveDone = false;
	/**
	 * True when the player is white. Every cell drawer then maps row y to screen row 7 - y, so row
	 * 0 lies at the bottom.
	 */
	public boolean flipped = true;
	/**
	 * Filled by board.pieceAt with the colour in entry 0 and the piece index in entry 1.
	 */
	public int[] hitBuffer = new int[2];
	/**
	 * Counts half-moves; the value 10000 written with record 7 means the story was finished.
	 */
	public int moveCount;
	public int state = 1;
	/**
	 * 0 means nothing to paint, 1 a full redraw and 2 a partial one; paint resets it to 0 after
	 * drawing.
	 */
	public static int redrawMode = 0;
	/**
	 * Starting at the interval means the first update with a positive delta already makes
	 * tickClock call GameCanvas.
	 */
	public long idleTime = 0 + UI_UPDATE_INTERVAL;
	/**
	 * Room for seven slots of 20 bytes; slots 0 to 5 mirror record stores "0" to "5", with byte 0
	 * the game type (-1 for empty) and bytes 1 to 19 the timestamp glyphs.
	 */
	public byte[] saveSlots = new byte[8 * 20 - 20];
	/**
	 * 0 is chess and 1 the knight's tour; gameType 0 is a single game and 1 the story.
	 */
	public int mode = 0;
	public int gameType = 0;
	public int playerStyle = 0;
	public int opponentStyle = 0;
	public Board board = new Board();
	public int introTimer = 0;
	public int lastKey = -1;

	/**
	 * Single glyph index drawn in the status line for the piece under the cursor; -1 means nothing
	 * to show or erase.
	 */
	public byte[] hintBuffer = new byte[1];
	/**
	 * Single glyph index for the status line; drawStatus sets 5, 6 or 7 from moveResult and whose
	 * turn it is, and -1 means none.
	 */
	public byte[] statusBuffer = {-1};

	/**
	 * Result of the last move: 1 normal, 2 the move gave check, 3 ends the game with a win or loss
	 * by turnColor, and 4 to 6 end it with resultCode 3.
	 */
	public int moveResult;

	/**
	 * When true, applyStyle loads the "cl" piece sets for both sides and keeps the current bars;
	 * player style 4 and key 48 turn it on.
	 */
	public boolean showNames = false;
	/**
	 * Entries 0 to 7 form the main menu, 8 to 12 the new game options and 13 to 15 the sound
	 * options; drawMenu and onKey pick the page from this range.
	 */
	public int menuIndex = 0;
	/**
	 * True while a sub-page of the main menu is open: the slot list of entry 2 or 3, or the text
	 * pages of entries 5 and 6.
	 */
	public boolean menuLocked = false;

	public static boolean melodyOn = false;
	public static boolean soundOn = true;
	public static boolean moveSoundOn = false;

	/**
	 * Each choice holds the index of its display string, so drawMenu draws it directly and onKey
	 * subtracts the first index to get the setting.
	 */
	public int gameTypeChoice = 17; // 0/1
	public int levelChoice = 18; // 0..3
	public int playerStyleChoice = 22; // 0..4
	public int colorChoice = 27; // 0..2

	public int levelSetting = 0;

	/**
	 * Selected save slot, 0 to 5, in the load and save lists.
	 */
	public int menuSub = 0;

	/**
	 * Either 17 and 18 or 19 and 20; every assignment keeps darkSquare at lightSquare + 1, and
	 * lightSquare 17 selects the light tile sheet.
	 */
	public int lightSquare = 17;
	public int darkSquare = 18;
	/**
	 * Enables main menu entry 0; entry 3 is skipped as well while it is false.
	 */
	public boolean canContinue = false;
	/**
	 * Set by drawDialog; while true onKey only accepts the action key to close the dialog and the
	 * computer does not move.
	 */
	public boolean messageShown = false;
	/**
	 * Passed to board.setup shifted left by 6, so difficulty 2 gives 128; zero also sets its
	 * boolean argument.
	 */
	public int difficulty = 0;
	/**
	 * First string index of the dialog paint must show and, in messageLines, its line count; 0
	 * means no dialog.
	 */
	public int pendingMessage = 0;

	public int messageLines = 0;

	/**
	 * Last seven key codes seen during play, oldest first.
	 */
	public Vector keyHistory = new Vector();
	public boolean cheatTriggered = false;

	/**
	 * 1 marks a win (a story entry is then marked done), 2 a loss and 3 any other end; state 5 of
	 * update resets it after use.
	 */
	public int resultCode = 0;
	/**
	 * True when the menu was opened from the story board or a story save: menu entry 0 then
	 * returns to state 6, and a load skips board.restore.
	 */
	public boolean resumeFlag = false;

	/**
	 * Thirty stars of four ints: x, y, a frame offset of 0, 6 or 12, and a countdown that is also
	 * added to the frame.
	 */
	public int[] stars = new int[120];
	/**
	 * Accumulates delta in state 6; the stars step once it passes 100, and the menu sets it to 101
	 * so the first tick on the board steps at once.
	 */
	public long starTimer = 101L;

	public boolean storyDone = false;

	/**
	 * Counts up to 1000 after a game ends; until then keys are ignored and the pending dialog is
	 * deferred. The start value 1001 means no wait.
	 */
	public int splashTimer = 20 * 50 + 1;

	/**
	 * Glyph string table from "/t": string i is stringLengths[i] glyph indices starting at
	 * stringGlyphs[stringOffsets[i]].
	 */
	public byte[] stringGlyphs = null;
	public byte[] stringLengths = null;
	public short[] stringOffsets = null;
	/**
	 * Raised for each new game started from the menu; at 1 the computer waits while paint shows
	 * dialog 171 once and sets it to 2.
	 */
	public int gamesPlayed = 0;
	/**
	 * Passed to board.setup as its last argument and cleared right after; set when a story game
	 * starts with the player as black.
	 */
	public boolean startWhite = false;
	public boolean redrawPending = false;
	/**
	 * Shared by randomInRange; startBoardSetup reseeds it from the clock.
	 */
	public static Random rng = new Random();

	/**
	 * One flag per square, indexed y * 8 + x; 1 means the knight has already been there.
	 */
	public byte[] knightVisited = new byte[8 * 8];
	/**
	 * Eight (dx, dy) pairs listed in circular order around the knight, so moving an even index by
	 * 2 rotates to the neighbouring jump.
	 */
	public final byte[] knightMoves = {
		 1, -2, 2, -1, 2,  1,   1, 2, -1,  2, -2, 1, -2, -1, -1, -2};
	/**
	 * knightDir is the even index into knightMoves of the jump currently offered.
	 */
	public int knightX, knightY, knightDir;
	public boolean stuck, tourComplete;
	/**
	 * Positions of the last ten jumps for undo; pushMove drops the oldest when it is full.
	 */
	public int[] moveStack = new int[10];
	public int stackTop;

	public ChessGame() {
		centerX = GameCanvas.iScreenWidth >> 1;
	}

	/**
	 * Advances the current state by delta. It runs nothing while redrawPending is set, feeds the
	 * timers, then lets the state switch either return or break into the shared game setup at the
	 * end.
	 */
	public void update(long delta) {
		// onKey sets redrawPending when a dialog is closed, so nothing runs until paint has
		// cleared the flag; this only makes sure a redraw is requested.
		if (redrawPending) {
			if (redrawMode == 0) {
				redrawMode = 1;
			}
			return;
		}

		tickClock(delta);

		if (introTimer < 5000) {
			introTimer += delta;
		}

		if (splashTimer < 20 * 50) {
			splashTimer += delta;
		}

		// The timers above get the full delta; only animTimer and starTimer below see the clamp,
		// so one long pause cannot skip their animation.
		if (delta > 50L) {
			delta = 50L;
		}

		switch(state) {
			case 1:
				// paint draws this image and then moves to state 2, so the slow loading runs only
				// after the image is on screen.
				spriteSheet = new Sprite("/s");
				redrawMode = 1;
				return;

			// Load resources
			case 2:
				// Drops the first sheet and collects garbage before the larger sheets are loaded.
				spriteSheet = null;
				System.gc();
				spriteSheet = new Sprite("/m", "/md");
				fontSprite = new Sprite("/f", "/fd");
				textSprite = new Sprite("/t_g", "/t_d");

				// Each bar is one of four random images until applyStyle replaces them at game
				// start.
				switch (randomInRange(1, 4)) {
					case 1: leftBar = new Sprite("/whg");
							break;
					case 2: leftBar = new Sprite("/whh");
							break;
					case 3: leftBar = new Sprite("/whm");
							break;
					case 4: leftBar = new Sprite("/whs");
							break;
				}

				switch (randomInRange(1, 4)) {
					case 1: rightBar = new Sprite("/bhm");
							break;
					case 2: rightBar = new Sprite("/bhs");
							break;
					case 3: rightBar = new Sprite("/bhg");
							break;
					case 4: rightBar = new Sprite("/bhs");
							break;
				}

				// Eight cells of 16 pixels make a 128-pixel board, centred horizontally below the
				// top artwork.
				cellSize = (16);
				boardX = GameCanvas.iScreenWidth - 128 >> 1;
				boardY = 39;

				InputStream is = null;
				try {
					is = this.getClass().getResourceAsStream("/t");
					DataInputStream dis = new DataInputStream(is);
					// The count byte is read unsigned (0..255). Each entry is a run of glyph
					// indices drawn by drawTextRange, and stringLengths holds its length.
					int numStrings = dis.readByte() & 255;
					stringLengths = new byte[numStrings];
					dis.readFully(stringLengths);

					stringOffsets = new short[numStrings];
					// Offsets are a running sum of the lengths; lengths 3, 5 and 2 give offsets 0,
					// 3 and 8 and a 10-byte glyph array.
					int offset = 0;
					for(int i=0; i<numStrings; ++i) {
						stringOffsets[i] = (short)offset;
						offset += stringLengths[i];
					}

					stringGlyphs = new byte[offset];
					dis.readFully(stringGlyphs);
				} catch (Exception ex) {
				} finally {
					try {
						if (is != null) is.close();
					} catch (IOException ex) {
					}
				}

				boardData = readResource("/b", true);

				// Each byte is widened unsigned, so a stored 0xC8 becomes 200 and coordinates
				// beyond 127 fit.
				byte[] t = readResource("/e", true);
				sceneSprites = new short[t.length];
				for(int i=0; i<t.length; ++i) {
					sceneSprites[i] = (short)(t[i] & 255);
				}

				GameCanvas.noOp();
				GameCanvas.loadMelody();

				// Reads the first record of stores "0" to "5" into saveSlots; a missing store is
				// created empty and its slot keeps -1.
				StringBuffer recordName = new StringBuffer(1);
				for (int i = 0; i < 6; i++) {
					int offset = i * 20;
					saveSlots[offset] = -1;
					recordName.setLength(0);
					recordName.append(i);

					try {
						RecordStore r = RecordStore.openRecordStore(recordName.toString(), true);
						RecordEnumeration re = r.enumerateRecords(null, null, false);

						if (re.hasNextElement()) {
							int nextId = re.nextRecordId();
							ByteArrayInputStream bis = new ByteArrayInputStream(r.getRecord(nextId));
							DataInputStream dis = new DataInputStream(bis);

							try {
								saveSlots[offset] = dis.readByte();
								dis.read(saveSlots, offset + 1, 19);
							} catch (IOException ex) {
								saveSlots[offset] = -1;
							}
						}

						r.closeRecordStore();
					} catch (RecordStoreException ex) {
					}
				}

				// Record 6 holds the three sound flags.
				loadOrSaveRecord(0, 6);
				// State 8 waits for introTimer to reach 5000 before the menu opens.
				state = 8;
				redrawMode = 1;
				return;

			// Start a new game
			case 3:
				// No piece is selected and the cursor starts on column 4 of row 1 for white or row
				// 6 for black.
				cursor[0] = -1;
				cursor[1] = -1;

				if (playerColor == 0) {
					cursor[2] = 4;
					cursor[3] = 1;
				} else {
					cursor[2] = 4;
					cursor[3] = 6;
				}

				// Matching previousCursor leaves the first partial redraw nothing stale to erase.
				System.arraycopy(cursor, 0, previousCursor, 0, cursor.length);

				switch (mode) {
					case 0: startBoardSetup();
							break;
					case 1: resetTour();
							break;
				}

				// Falls through to the shared setup after the switch, which enters state 4.
				break;

			// Running game
			case 4:
				// While the rejection blink runs nothing else happens; crossing 499 asks for a
				// partial redraw that removes frame 40.
				if (animTimer < 500) {
					animTimer += delta;

					if (animTimer > 499) {
						redrawMode = 2;
					}

					return;
				}

				switch (mode) {
					case 0:
						// The computer moves unless the first-game dialog or any dialog is
						// pending, and only on its own turn or under autoPlay. The snapshot and
						// previousMove are kept so the partial redraw knows what changed.
						if ((gamesPlayed != 1 && !messageShown) && (turnColor != playerColor || autoPlay)) {
							board.snapshot(boardState);
							System.arraycopy(lastMove, 0, previousMove, 0, lastMove.length);
							// Passing the full interval makes tickClock fire its GameCanvas call
							// before every computer move.
							tickClock(UI_UPDATE_INTERVAL);

							// With cheatTriggered the game ends as result 3 with turnColor equal
							// to playerColor, which the result switch below turns into resultCode
							// 1.
							if (!cheatTriggered) {
								moveResult = board.computeMove(lastMove);
							} else {
								moveResult = 3;
								turnColor = playerColor;
								cheatTriggered = false;
							}

							GameCanvas.playMelody(100, 500);

							if (lastMove[0] == lastMove[2] && lastMove[1] == lastMove[3]) {
								turnColor = playerColor;
							}

							redrawMode = 1;
							moveDone = true;

							// Results other than 1 skip the move sounds; 3 to 6 move to state 5
							// and choose the dialog.
							if (moveResult != 1) {
								switch (moveResult) {
									case 2:
										if (turnColor == playerColor) {
											GameCanvas.playMidi(5);
										} else {
											GameCanvas.playMidi(4);
										}
										break;
									case 3:
										state = 5;

										if (turnColor == playerColor) {
											GameCanvas.playMidi(3);
											resultCode = 1;

											if (gameType == 0) {
												pendingMessage = 59;
												messageLines = 2;
											} else if (randomInRange(0, 1) == 0) {
												pendingMessage = 61;
												messageLines = 4;
											} else {
												pendingMessage = 65;
												messageLines = 2;
											}
										} else {
											GameCanvas.playMidi(2);
											resultCode = 2;

											if (gameType == 0) {
												pendingMessage = 57;
												messageLines = 2;
											} else {
												// Story
												for (int i = 0; i < storyEntries.length; i += 8) {
													if(storyEntries[i] == 3) {
														if (storyEntries[i + 3] == 0) {
															pendingMessage = 98;
															messageLines = 4;
														}
														break;
													}
												}

												if(pendingMessage != 98) {
													switch (randomInRange(1, 3)) {
														case 1:
															pendingMessage = 67;
															messageLines = 6;
															break;
														case 2:
															pendingMessage = 73;
															messageLines = 7;
															break;
														default:
															pendingMessage = 80;
															messageLines = 6;
															break;
													}
												}
											}
										}
										break;
									case 4:
										resultCode = 3;
										pendingMessage = 86;
										messageLines = 4;
										state = 5;
										break;
									case 5:
										resultCode = 3;
										pendingMessage = 90;
										messageLines = 4;
										state = 5;
										break;
									case 6:
										resultCode = 3;
										pendingMessage = 94;
										messageLines = 4;
										state = 5;
										break;
								}

								// splashTimer restarts the key and dialog delay, and update(0)
								// runs state 5 at once so story progress is recorded before the
								// next paint.
								if (state == 5) {
									splashTimer = 0;
									update(0);
								}

								break;
							}

							// boardState is the snapshot from before the move, so a nonzero value
							// at the destination means that square held something and sound 7
							// plays.
							if (boardState[lastMove[3] * 8 + lastMove[2]] != 0) {
								GameCanvas.playMidi(7);
							}
							else if (moveSoundOn) {
									GameCanvas.playMidi(6);
							}
						}
						break;

					case 1:
						// cheatTriggered completes the tour at once; the test below then reports a
						// win.
						if (cheatTriggered) {
							cheatTriggered = false;
							stuck = true;
							tourComplete = true;
						}

						// findKnightTarget sets stuck when no jump is left. A win enters state 5
						// with dialog 148; a loss only sets resultCode 2, and paint then shows
						// dialog 143 and enters state 5.
						if (stuck) {
							if (tourComplete) {
								resultCode = 1;
								pendingMessage = 148;
								messageLines = 6;
								state = 5;
								GameCanvas.playMidi(3);
							} else {
								resultCode = 2;
								GameCanvas.playMidi(2);
							}
						}

						break;
				}

				// A move by either side flips turnColor and counts one half-move.
				if (moveDone) {
					moveDone = false;

					if (turnColor == 0) {
						turnColor = 1;
					} else {
						turnColor = 0;
					}

					++this.moveCount;

					if (playerColor == 1 && turnColor == 0) {
						redrawMode = 1;
						return;
					}
				}

				return;

			// End of game
			case 5:
				// A single game under autoPlay starts a new one at once; otherwise the state stays
				// 5 until onKey leaves it.
				canContinue = false;

				switch (gameType) {
					case 0:
						if (autoPlay) {
							state = 3;
							return;
						}

						break;
					// Story
					case 1:
						if (resultCode == 1) {
							// A story win marks the first scene entry (frame nonzero) that is not
							// done yet.
							for (int i = 0; i < storyEntries.length; i += 8) {
								if(storyEntries[i] != 0 && storyEntries[i + 3] == 0) {
									storyEntries[i + 3] = 1;
									break;
								}
							}
						}

						// In a story tour a win goes to the story board with an autosave pending,
						// while a loss restarts the tour immediately.
						if (mode == 1) {
							if (resultCode == 1) {
								state = 6;
								transitionPending = true;
							} else {
								resetTour();
								state = 4;
							}

							redrawMode = 1;
						}

						break;
				}

				resultCode = 0;
				return;

			// Story board transition
			case 6:
				// Autosaves the story to record 7 once per board visit.
				if (transitionPending) {
					transitionPending = false;
					loadOrSaveRecord(1, 7);
				}

				if (messageShown) {
					return;
				} else {
					starTimer += delta;

					if (starTimer > 100L) {
						starTimer = 0;
						updateStars();

						if (redrawMode != 1) {
							redrawMode = 2;
						}

						return;
					} else {
						return;
					}
				}

			// Menus
			case 7:
				// Entry 0 is skipped while there is nothing to continue.
				if (menuIndex == 0 && !canContinue) {
					++menuIndex;
				}

				starTimer = 100 + 1;
				return;

			case 8:
				// This load also restores the saved story into the game fields.
				if (introTimer >= 5000) {
					// Record 7 is the story autosave. It is offered for resuming only if the story
					// was not finished (see moveCount = 10000).
					if (loadOrSaveRecord(0, 7) && this.moveCount != 10000) {
						menuIndex = 0;
						canContinue = true;
						resumeFlag = true;
						menuLocked = false;
					}

					GameCanvas.playMidi(0);
					state = 7;
					redrawMode = 1;
					// update(0) applies the menu state right away, so entry 0 is skipped at once
					// when continuing is not possible.
					update(0);
				}

				return;

			// Reached after a menu load; breaks into the shared setup with the loaded board kept
			// as it is.
			case 9:
				break;

			default:
				return;
		}

		// Shared setup for states 3 and 9: snapshot, piece sprites and tiles, board orientation,
		// cleared moves and markers, and moveResult 2 if the side to move is in check.
		board.snapshot(boardState);
		applyStyle();
		setupTiles();

		if (playerColor == 0) {
			flipped = true;
		} else {
			flipped = false;
		}

		lastMove[0] = -1;
		lastMove[1] = -1;
		lastMove[2] = -1;
		lastMove[3] = -1;
		System.arraycopy(lastMove, 0, previousMove, 0, lastMove.length);
		hintBuffer[0] = -1;
		statusBuffer[0] = -1;
		moveResult = 1;

		if (board.inCheck) {
			moveResult = 2;
		}

		menuIndex = 0;
		menuLocked = false;
		resultCode = 0;
		state = 4;
		redrawMode = 1;
		resumeFlag = false;
	}

	/**
	 * Draws the current state according to redrawMode, then draws any pending dialog on top; does
	 * nothing while redrawMode is 0.
	 */
	public void paint(Graphics g) {
		if (redrawMode == 0) {
			return;
		}

		if (redrawPending) {
			redrawPending = false;
		}

		switch (state) {
			case 1:
				clearScreen(g);
				spriteSheet.draw(g, GameCanvas.iScreenWidth - spriteSheet.width >> 1, GameCanvas.iScreenHeight - spriteSheet.height >> 1);
				// The state moves on here, so loading starts only after this image has been drawn.
				state = 2;
				break;
			case 4:
				switch (mode) {
					case 0:
						switch (redrawMode) {
							case 1:
								drawBoard(g, true);
								break;
							case 2:
								drawBoard(g, false);
								break;
						}
						break;
					case 1:
						clearScreen(g);
						drawCoordinates(g);

						// Unvisited squares get their normal tile, visited ones frame 21, with the
						// same row flip as the other cell drawers.
						for (int i = 0; i < 8; i++) {

							for (int j = 0; j < 8; j++) {
								int y = j;

								if (knightVisited[y * 8 + i] == 0) {
									drawSquare(g, i, y);
								} else {
									if(flipped) {
										y = 7 - y;
									}

									int x = boardX + (cellSize)*i;
									y = boardY + (cellSize)*y;
									spriteSheet.drawFrame(g, x, y, 16 + 5);
								}
							}
						}
						// Frame 41 marks every square the knight can still jump to.
						for (int i = 0; i < knightMoves.length; i += 2) {
							int x = knightMoves[i] + knightX;
							int y = knightMoves[i + 1] + knightY;
							if (x >= 0 && y >= 0 && x < 8 && y < 8) {
								if(knightVisited[y * 8 + x] == 0) {
									drawCellSprite(g, x, y, 41);
								}
							}
						}
						// With key 0 the search starts at knightDir itself, so the offered jump
						// stays the same while it is still valid.
						if (findKnightTarget(cursor, 0)) {
							drawCellSprite(g, cursor[2], cursor[3], 39);
						}
						drawPieceSprite(g, knightX, knightY, playerColor, 1);

						drawHud(g, 0, 3);

						if (resultCode == 2) {
							pendingMessage = 143;
							messageLines = 5;
							state = 5;
						}
						break;
				}

				// The first game shows dialog 171 once; the computer starts moving after it has
				// been closed.
				if (gamesPlayed == 1) {
					gamesPlayed = 2;
					pendingMessage = 171;
					messageLines = 5;
				}
				break;
			case 5:
				switch (mode) {
					case 0:
						drawBoard(g, true);
						break;
				}
				break;
			case 6:
			{
				// The story scene is 128 by 128 pixels, centred on larger screens and at offset 0
				// on smaller ones.
				int spriteY = GameCanvas.iScreenHeight > 128 ? (GameCanvas.iScreenHeight - 128) / 2 : 0;
				int extent = 128 + spriteY;
				int spriteX = GameCanvas.iScreenWidth > 128 ? (GameCanvas.iScreenWidth - 128) / 2 : 0;

				if (redrawMode == 1) {
					clearScreen(g);

					int y = spriteY;
					boolean padding = false;
					int tileW = spriteSheet.getTile(6, 2);
					int tileH = spriteSheet.getTile(6, 3);

					// Fill the scene height with rows of the background tile, clamping the last row
					while (y != extent) {
						for (int x = 0; x < GameCanvas.iScreenWidth; x += tileW) {
							spriteSheet.drawFrame(g, x, y, 6);
						}

						if (padding) {
							break;
						}

						y += tileH;

						if(y + tileH > extent) {
							y = extent - tileH;
							padding = true;
						}
					}

					for (int j = 0; j < sceneSprites.length; j += 3) {
						spriteSheet.drawFrame(g, spriteX + sceneSprites[j + 1], spriteY + sceneSprites[j + 2], sceneSprites[j]);
					}

					int x;
					// Extends the two horizon strips from the scene edges out to both screen edges
					// in 16-pixel steps.
					for (x = spriteX - 16; x > -16; x -= 16) {
						spriteSheet.drawFrame(g, x, spriteY + 48, 7 + 4);
						spriteSheet.drawFrame(g, x, spriteY + 65, 7 + 2);
					}

					for (x = spriteX + 128; x < GameCanvas.iScreenWidth + 16; x += 16) {
						spriteSheet.drawFrame(g, x, spriteY + 48, 7 + 4);
						spriteSheet.drawFrame(g, x, spriteY + 65, 7 + 2);
					}

					spriteSheet.drawFrame(g, spriteX - 10, spriteY, 16);
					spriteSheet.drawFrame(g, spriteX - 20, spriteY + 5, 16);
					spriteSheet.drawFrame(g, spriteX - 16, spriteY + 25, 16);
					spriteSheet.drawFrame(g, spriteX + 135, spriteY + 20, 16);
					spriteSheet.drawFrame(g, spriteX - 18, spriteY + 78, 16);
					spriteSheet.drawFrame(g, spriteX - 20, spriteY + 101, 7 + 1);
					spriteSheet.drawFrame(g, spriteX + 128, spriteY + 79, 7 + 1);
					spriteSheet.drawFrame(g, spriteX + 126, spriteY + 100, 16);
					drawTitleScreen(g, spriteX, spriteY, false);

					// Show the first text entry not yet shown, unless a scene entry is still pending
					for (int j = 0; j < storyEntries.length; j += 8) {
						short sprite = storyEntries[j];
						short done = storyEntries[j + 3];

						if (sprite != 0 && done == 0) {
							break;
						}

						// Only a text entry (frame 0) whose flag is not 1 gets here; marking it
						// done as it is drawn shows each dialog once.
						if ((sprite == 0 || done == 0) && (sprite != 0 || done != 1)) {
							storyEntries[j + 3] = 1;
							drawDialog(g, storyEntries[j + 4], storyEntries[j + 5]);
							break;
						}
					}

					drawHud(g, 0, 3);
					break;
				}

				// A partial redraw repaints only the horizon, the stars and the frame-5 entry.
				drawTitleScreen(g, spriteX, spriteY, true);
				break;
			}

			case 7:
				drawMenu(g);
				break;
		}

		redrawMode = 0;

		// The dialog is drawn after everything else; while splashTimer still counts, full redraws
		// keep being asked for so it appears when the wait ends.
		if (pendingMessage != 0) {
			if (splashTimer < 20 * 50) {
				redrawMode = 1;
				return;
			}

			drawDialog(g, pendingMessage, messageLines);
		}
	}

	/**
	 * A full redraw paints the frame artwork, bars, labels, all squares, the last-move marker,
	 * hints, every piece and the status line. A partial one repaints changed squares and the
	 * cursor and move marker cells, then redraws their pieces so markers stay under them.
	 */
	public void drawBoard(Graphics g, boolean redraw) {
		if (redraw) {
			int y;

			clearScreen(g);

			y = 0;
			for (int i = 0; i < GameCanvas.iScreenWidth; i += 8) {
				tileSprite.drawFrame(g, i, y, 2 + 5);
			}

			y = 8;
			int x = -16;
			tileSprite.drawFrame(g, x += 16, y, 2);
			tileSprite.drawFrame(g, x += 16, y, 2);
			tileSprite.drawFrame(g, x += 16, y, 3);
			tileSprite.drawFrame(g, x += 16, y, 2 + 4);
			tileSprite.drawFrame(g, x += 16, y, 2);
			tileSprite.drawFrame(g, x += 16, y, 2 + 3);
			tileSprite.drawFrame(g, x += 16, y, 2);
			tileSprite.drawFrame(g, x += 16, y, 2 + 4);
			tileSprite.drawFrame(g, x += 16, y, 3);
			tileSprite.drawFrame(g, x += 16, y, 2);
			tileSprite.drawFrame(g, x += 16, y, 2);

			while (x < GameCanvas.iScreenWidth) {
				tileSprite.drawFrame(g, x += 16, y, 2);
			}

			y = 24;
			for (int i = 0; i < GameCanvas.iScreenWidth + 16; i += 16) {
				tileSprite.drawFrame(g, i, y, 3 + 5);
			}

			y += 8;
			for (int i = 0; i < GameCanvas.iScreenWidth + 16; i += 16) {
				tileSprite.drawFrame(g, i, y, 3 + 5);
			}

			y += 8;
			for (; y < boardY + 128 + 8; y += 8) {
				for (int i = boardX - 16; i > -16; i -= 16) {
					tileSprite.drawFrame(g, i, y, 3 + 5);
				}

				for (int i = boardX + 128; i < GameCanvas.iScreenWidth + 16; i += 16) {
					tileSprite.drawFrame(g, i, y, 3 + 5);
				}
			}

			y = 32;
			for (int i = boardX; i < boardX + 128; i += 8) {
				tileSprite.drawFrame(g, i, y, 9);
			}

			int x0 = boardX - 8;
			for (y = boardY - 8; y < boardY + 128; y += 8) {
				tileSprite.drawFrame(g, x0, y, 9);
			}

			leftBar.draw(g, 0, 0);
			rightBar.draw(g, GameCanvas.iScreenWidth - rightBar.width, 0);

			drawBottomBar(g);
			drawCoordinates(g);
			drawSquares(g);

			if (lastMove[2] != -1) {
				drawCellSprite(g, lastMove[2], lastMove[3], 41);
			}

			if (!autoPlay && turnColor == playerColor) {
				drawHints(g);
			}

			for (int j = 0; j < 8; j++) {
				for (int i = 0; i < 8; i++) {
					if(board.pieceAt(i, j, hitBuffer)) {
						drawPieceSprite(g, i, j, hitBuffer[0], hitBuffer[1]);
					}
				}
			}

			drawStatus(g);
		} else {
			int m = 0;
			// Board squares use a row stride of 10 starting at 21 (0x15), so n skips two border
			// cells after each row of eight; row 1 column 0 maps to 31.
			int n = 0x15;

			for (int j = 0; j < 8; j++) {
				for (int i = 0; i < 8; i++) {
					if (boardState[m] != board.squareAt(n)) {
						drawSquare(g, i, j);
					}

					m++;
					n++;
				}

				n += 2;
			}

			byte x1;
			byte y1;

			// An old cursor or selection that has moved is erased by redrawing its square and its
			// piece.
			if (!autoPlay) {
				x1 = previousCursor[0];
				y1 = previousCursor[1];

				if (x1 != -1 && y1 != -1) {
					if (!(cursor[0] == x1 && cursor[1] == y1)) {
						drawSquare(g, x1, y1);

						if(board.pieceAt(x1, y1, hitBuffer)) {
							drawPieceSprite(g, x1, y1, hitBuffer[0], hitBuffer[1]);
						}
					}
				}

				x1 = previousCursor[2];
				y1 = previousCursor[3];

				if (x1 != -1 && y1 != -1) {
					if (!(cursor[2] == x1 && cursor[3] == y1)) {
						drawSquare(g, x1, y1);

						if(board.pieceAt(x1, y1, hitBuffer)) {
							drawPieceSprite(g, x1, y1, hitBuffer[0], hitBuffer[1]);
						}
					}
				}

				x1 = cursor[2];
				y1 = cursor[3];

				if (x1 != -1 && y1 != -1) {
					// The current cursor square is cleared so the hint frame drawn next lands on a
					// plain tile.
					drawSquare(g, x1, y1);
				}
			}

			x1 = previousMove[2];
			y1 = previousMove[3];

			if (x1 != -1 && y1 != -1) {
				if (!(lastMove[2] == x1 && lastMove[3] == y1)) {
					drawSquare(g, x1, y1);

					if(board.pieceAt(x1, y1, hitBuffer)) {
						drawPieceSprite(g, x1, y1, hitBuffer[0], hitBuffer[1]);
					}
				}
			}

			x1 = lastMove[2];
			y1 = lastMove[3];

			if (x1 != -1 && y1 != -1) {
				drawSquare(g, x1, y1);
				drawCellSprite(g, x1, y1, 41);
			}

			// Hints are drawn before the pieces so the pieces stay on top.
			if (!autoPlay && turnColor == playerColor) {
				drawHints(g);
			}

			x1 = lastMove[2];
			y1 = lastMove[3];

			if (x1 != -1 && y1 != -1) {
				if(board.pieceAt(x1, y1, hitBuffer)) {
					drawPieceSprite(g, x1, y1, hitBuffer[0], hitBuffer[1]);
				}
			}

			x1 = cursor[2];
			y1 = cursor[3];

			if (x1 != -1 && y1 != -1) {
				if(board.pieceAt(x1, y1, hitBuffer)) {
					drawPieceSprite(g, x1, y1, hitBuffer[0], hitBuffer[1]);
				}
			}

			// Second pass over changed squares redraws their pieces after the markers.
			m = 0;
			n = 0x15;

			for (int j = 0; j < 8; j++) {
				for (int i = 0; i < 8; i++) {
					if (boardState[m] != board.squareAt(n)) {
						if(board.pieceAt(i, j, hitBuffer)) {
							drawPieceSprite(g, i, j, hitBuffer[0], hitBuffer[1]);
						}
					}

					m++;
					n++;
				}

				n += 2;
			}

			drawStatus(g);
		}

		drawHud(g, 0, 3);
	}

	/**
	 * Row of 16-pixel tiles under the board: a fixed pattern of eleven tiles, then filler to the
	 * right edge.
	 */
	public void drawBottomBar(Graphics g) {
		int y = boardY + cellSize * 8;

		int x = 0;
		tileSprite.drawFrame(g, x, y, 3);
		tileSprite.drawFrame(g, x += 16, y, 2);
		tileSprite.drawFrame(g, x += 16, y, 4);
		tileSprite.drawFrame(g, x += 16, y, 6);
		tileSprite.drawFrame(g, x += 16, y, 2);
		tileSprite.drawFrame(g, x += 16, y, 2);
		tileSprite.drawFrame(g, x += 16, y, 2);
		tileSprite.drawFrame(g, x += 16, y, 6);
		tileSprite.drawFrame(g, x += 16, y, 4);
		tileSprite.drawFrame(g, x += 16, y, 2);
		tileSprite.drawFrame(g, x += 16, y, 3);
		for (x += 16; x < GameCanvas.iScreenWidth; x += 16) {
			tileSprite.drawFrame(g, x, y, 2);
		}
	}

	/**
	 * Column labels use frames 22 to 29 above the board; row labels use frames 30 to 37 top to
	 * bottom when flipped and 37 to 30 otherwise.
	 */
	public void drawCoordinates(Graphics g) {
		final int textH = 4;
		final int gap = 5;

		// (16 - 4) / 2 = 6 centres a 4-pixel label in a cell; it serves as the x offset of the
		// column labels and the y offset of the row labels.
		int y = (cellSize - textH) / 2;
		int y0 = boardY - gap - 1;
		int x0 = boardX;

		for (int i = 22; i < 30; i++) {
			spriteSheet.drawFrame(g, x0 + y, y0, i);
			x0 += cellSize;
		}

		int i1;
		int i2;
		int i3;

		i1 = 8 + 22;
		i2 = 16 + 22;
		i3 = 1;

		if (!flipped) {
			i1 = 16 + 21;
			i2 = 8 + 21;
			i3 = -1;
		}

		y0 = boardY;
		x0 = boardX - textH - 1;
		for (int i = i1; i != i2;) {
			spriteSheet.drawFrame(g, x0, y0 + y, i);
			i += i3;
			y0 += cellSize;
		}
	}

	public void drawSquares(Graphics g) {
		for (int i = 0; i < 8; ++i) {
			for (int j = 0; j < 8; ++j) {
				drawSquare(g, i, j);
			}
		}
	}

	public void drawStatus(Graphics g) {
		int y = boardY + cellSize * 8;
		y += 16 + 7;
		if (GameCanvas.iScreenWidth < 208) {
			y = GameCanvas.iScreenHeight - 3;
		}

		if (hintBuffer[0] != -1) {
			drawText(g, centerX, y, 1, textSprite, hintBuffer, true);
			hintBuffer[0] = -1;
		}

		if (statusBuffer[0] != -1) {
			drawText(g, centerX, y, 1, textSprite, statusBuffer, true);

			// Status 6 is always erased for good, and status 5 once the check is over; any other
			// status stays set.
			if (statusBuffer[0] == 6 ||
				!board.inCheck && statusBuffer[0] == 5) {
				statusBuffer[0] = -1;
			}
		}

		drawBottomBar(g);
		drawHud(g, 0, 3);

		// A pending result turns into status 5 (check, after which moveResult goes back to 1) or 7
		// (game over); it is drawn only when no dialog is waiting.
		if ((moveResult != 1 && statusBuffer[0] == -1)
			|| statusBuffer[0] == 7) {
			switch (moveResult) {
				case 2: statusBuffer[0] = 5;
						moveResult = 1;
						break;
				case 3:
				case 4:
				case 5:
				case 6: statusBuffer[0] = 7;
						break;
			}

			if (pendingMessage == 0) {
				drawText(g, centerX, y, 1, textSprite, statusBuffer, false);
			}

			return;
		}

		if (playerColor != turnColor) {
			statusBuffer[0] = 6;
			drawText(g, centerX, y, 1, textSprite, statusBuffer, false);
			return;
		}

		// The piece under the cursor picks a glyph by piece index: 0 gives 8, 1 gives 10, 2 gives
		// 11, 3 gives 9, 4 gives 12 and 5 gives 13.
		if (board.pieceAt(cursor[2], cursor[3], hitBuffer)) {
			switch (hitBuffer[1]) {
				case 0: hintBuffer[0] = 8;
						break;
				case 1: hintBuffer[0] = 10;
						break;
				case 2: hintBuffer[0] = 11;
						break;
				case 3: hintBuffer[0] = 9;
						break;
				case 4: hintBuffer[0] = 12;
						break;
				case 5: hintBuffer[0] = 13;
						break;
			}

			drawText(g, centerX, y, 1, textSprite, hintBuffer, false);
		} else if (statusBuffer[0] != -1) {
			drawText(g, centerX, y, 1, textSprite, statusBuffer, false);
		}
	}

	/**
	 * Each piece sheet is a strip of six equal frames; a 90-pixel sheet gives 15-pixel frames, so
	 * index 2 starts at x 30. The piece sits 1 pixel inside its cell.
	 */
	public void drawPieceSprite(Graphics g, int x, int y, int color, int index) {
		Sprite pieces;
		int width;
		int height;
		int yOffset;

		if (color == 0) {
			pieces = whitePieceSprite;
		} else {
			pieces = blackPieceSprite;
		}

		width = pieces.width / 6;
		height = pieces.height;
		yOffset = 0;
		index *= width;

		if(flipped) {
			y = 7 - y;
		}

		x = boardX + x * cellSize;
		y = boardY + y * cellSize;
		pieces.drawRegion(g, x + 1, y + 1, index, yOffset, width, height);
	}

	public void drawCellSprite(Graphics g, int x, int y, int index) {
		if(flipped) {
			y = 7 - y;
		}

		x = boardX + x * cellSize;
		y = boardY + y * cellSize;
		spriteSheet.drawFrame(g, x + 1, y + 1, index);
	}

	public void drawSquare(Graphics g, int x, int y) {
		if (flipped) {
			y = 7 - y;
		}

		int x1 = boardX + (cellSize) * x;
		int y1 = boardY + (cellSize) * y;
		int squareType = lightSquare;
		int frame = 0;

		// Before the flip, squares with both coordinates even or both odd are dark.
		if ((x & 1) == 0) {
			if ((y & 1) == 0) {
				squareType = darkSquare;
			}
		} else if ((y & 1) != 0) {
			squareType = darkSquare;
		}

		// The row flip changes the parity of y, so swapping the colour keeps each board square its
		// colour: (0,0) is dark in both orientations.
		if (flipped) {
			squareType = squareType == darkSquare ? lightSquare : darkSquare;
		}

		if(squareType == lightSquare) {
			frame = 0;
		} else {
			frame = 1;
		}

		tileSprite.drawFrame(g, x1, y1, frame);
		x1 += (cellSize);
	}

	/**
	 * With no selection the cursor cell gets frame 38, or frame 40 during the blink. With a
	 * selection, frame 38 marks the selected cell and frame 39 (or 40) the cursor.
	 */
	public void drawHints(Graphics g) {
		if (state == 5) {
			return;
		}

		if (cursor[0] == -1) {
			if (animTimer < 500) {
				drawCellSprite(g, cursor[2], cursor[3], 40);
				return;
			}

			drawCellSprite(g, cursor[2], cursor[3], 38);
			return;
		}

		if (cursor[0] != cursor[2]
			|| cursor[1] != cursor[3]) {
			drawCellSprite(g, cursor[0], cursor[1], 38);
		}

		if (animTimer < 500) {
			drawCellSprite(g, cursor[2], cursor[3], 40);
			return;
		}

		drawCellSprite(g, cursor[2], cursor[3], 39);
	}

	public void clearScreen(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, GameCanvas.iScreenWidth, GameCanvas.iScreenHeight);
		g.fillRect(0, 0, GameCanvas.iScreenWidth, GameCanvas.iScreenHeight);
	}

	public void tickClock(long delta) {
		// The GameCanvas call is made each time more than 10 s of update time has built up.
		idleTime += delta;

		if (idleTime > UI_UPDATE_INTERVAL) {
			idleTime = 0;
			GameCanvas.ignoreEvent(0, 100);
		}
	}

	/**
	 * Handles one key for the current state. Keys are ignored while splashTimer counts, and while
	 * a dialog is open only the action key, which closes it, has an effect.
	 */
	public void onKey(int keyCode) {
		if (splashTimer < 20 * 50) {
			return;
		}

		if (messageShown) {
			if (GameCanvas.isActionKey(keyCode)) {
				redrawMode = 1;
				messageShown = false;
				pendingMessage = 0;
				messageLines = 0;
				// Makes update idle until paint has redrawn the screen without the dialog.
				redrawPending = true;
			}

			return;
		}

		switch (state) {
			case 3:
				redrawMode = 1;
				break;

			// Running game
			case 4:
				if (animTimer < 500) {
					return;
				}

				// A full redraw already pending stays full; otherwise the key asks for a partial
				// one.
				if (redrawMode != 0) {
					redrawMode = 1;
				} else {
					redrawMode = 2;
				}

				// Keeps a sliding window of the last seven keys.
				if (keyHistory.size() == 7) {
					keyHistory.removeElementAt(0);
				}

				keyHistory.addElement(new Integer(keyCode));

				// Secret key sequence ends the game as a win
				if (keyHistory.size() == 7
					&& ((Integer)keyHistory.elementAt(0)).intValue() == 53
					&& ((Integer)keyHistory.elementAt(1)).intValue() == 53
					&& ((Integer)keyHistory.elementAt(2)).intValue() == 56
					&& ((Integer)keyHistory.elementAt(3)).intValue() == 52
					&& ((Integer)keyHistory.elementAt(4)).intValue() == 53
					&& ((Integer)keyHistory.elementAt(5)).intValue() == 54
					&& ((Integer)keyHistory.elementAt(6)).intValue() == 50) {
					cheatTriggered = true;
					moveDone = true;
					return;
				}

				if (GameCanvas.isMenuKey(keyCode)) {
					state = 7;
					redrawMode = 1;
					canContinue = true;
					return;
				}

				switch (keyCode) {
					case 35:
						switch (mode) {
							case 0:
								board.snapshot(boardState);

								// Chess undo is skipped when the player is black and the history
								// holds two entries. startBoardSetup pairs turnColor 0 with
								// sideToMove 1, so a second undo runs unless it is now the
								// player's turn.
								if (!(playerColor == 1 && board.historySize == 2)) {
									if (board.undoMove(lastMove)) {
										if(board.sideToMove != playerColor + 1) {
											board.undoMove(lastMove);
										}

										cursor[0] = -1;
										cursor[1] = -1;
										redrawMode = 1;
										// moveCount counts half-moves, so undoing a full turn
										// removes two.
										moveCount -= 2;
										moveResult = 1;

										if (board.inCheck) {
											moveResult = 2;
										}
									}
								}
								break;
							// In the tour the key returns the knight to its previous square.
							case 1:
								popMove();
								redrawMode = 1;
								break;
						}

						return;
					case 42:
						// Manual save
						if (loadOrSaveRecord(1, 0)) {
							pendingMessage = 51;
							messageLines = 2;
						}
						return;
					case 48:
						showNames = !showNames;
						applyStyle();
						return;
				}

				switch (mode) {
					case 0:
						if (GameCanvas.isActionKey(keyCode)) {
							if (autoPlay) {
								state = 5;
								return;
							}

							// An own piece under the cursor becomes the selection. An opponent
							// piece with nothing selected starts the blink, while with a selection
							// it is treated as a move target.
							if (board.pieceAt(cursor[2], cursor[3], hitBuffer)) {
								if (hitBuffer[0] == playerColor) {
									cursor[0] = cursor[2];
									cursor[1] = cursor[3];
									return;
								} else if (cursor[0] == -1) {
									animTimer = 0;
								}
							}

							if (cursor[0] != -1) {
								board.snapshot(boardState);

								// A legal move shifts the move markers, clears the selection and
								// sets moveDone so update flips the turn; a rejected move starts
								// the blink.
								if(board.tryMove(cursor[0], cursor[1], cursor[2], cursor[3])) {
									System.arraycopy(lastMove, 0, previousMove, 0, lastMove.length);
									lastMove[0] = cursor[0];
									lastMove[1] = cursor[1];
									lastMove[2] = cursor[2];
									lastMove[3] = cursor[3];
									cursor[0] = -1;
									cursor[1] = -1;
									moveDone = true;

									if(boardState[lastMove[3] * 8 + lastMove[2]] != 0) {
										GameCanvas.playMidi(8);
									}
								} else {
									animTimer = 0;
								}
							}

							return;
						}

						if (autoPlay) {
							return;
						}

						// The cursor is saved before it moves so the partial redraw can erase its
						// old cell.
						System.arraycopy(cursor, 0, previousCursor, 0, cursor.length);

						// Columns wrap between 0 and 7. Rows follow the flip, so -1 and 50 always
						// move up the screen and -2 and 56 down.
						switch (keyCode) {
							case -3:
							case 52:
								--cursor[2];

								if (cursor[2] < 0) {
									cursor[2] = 7;
								}

								break;
							case 54:
							case -4:
								++cursor[2];

								if (cursor[2] > 7) {
									cursor[2] = 0;
								}

								break;
							case -1:
							case 50:
								if (flipped) {
									++cursor[3];

									if (cursor[3] > 7) {
										cursor[3] = 0;
									}
								} else {
									--cursor[3];

									if (cursor[3] < 0) {
										cursor[3] = 7;
									}
								}

								break;
							case -2:
							case 56:
								if (flipped) {
									--cursor[3];

									if (cursor[3] < 0) {
										cursor[3] = 7;
									}
								} else {
									++cursor[3];

									if (cursor[3] > 7) {
										cursor[3] = 0;
									}
								}

								break;
							case 49:
							case 55:
							case 51:
							case 57:
								// Diagonal keys are two single steps
								byte[] oldCursor = new byte[cursor.length];
								System.arraycopy(cursor, 0, oldCursor, 0, cursor.length);

								// Each recursive call overwrites previousCursor, so the copy from
								// before both steps is put back afterwards and the start cell is
								// erased.
								switch (keyCode) {
									case 49:
										onKey(50);
										onKey(52);
										break;
									case 51:
										onKey(50);
										onKey(54);
										break;
									case 55:
										onKey(52);
										onKey(56);
										break;
									case 57:
										onKey(54);
										onKey(56);
										break;
								}

								System.arraycopy(oldCursor, 0, previousCursor, 0, cursor.length);
								break;
						}

						break;
					case 1:
						redrawMode = 1;

						// The action key makes the offered jump; other keys rotate the offer
						// through the free jumps.
						if (GameCanvas.isActionKey(keyCode)) {
							pushMove(cursor);
						} else {
							findKnightTarget(cursor, keyCode);
						}

						break;
				}

				break;
			// End of game
			case 5:
				redrawMode = 1;

				// A single game returns to the menu. A story goes to the story board with an
				// autosave pending, unless the entry whose frame is 3 is still undone.
				if (gameType == 0) {
					state = 7;
					break;
				}

				state = 6;

				for (int i = 0; i < storyEntries.length; i += 8) {
					if (storyEntries[i] == 3 && storyEntries[i + 3] == 0) {
						state = 7;
						return;
					}
				}

				transitionPending = true;

				break;
			case 6:
				// With the story finished, all done flags are cleared and moveCount 10000 is saved
				// in record 7 so the autosave is no longer offered.
				if (storyDone) {
					int i;

					state = 7;
					redrawMode = 1;
					menuIndex = 0;
					canContinue = false;
					resumeFlag = false;
					menuLocked = false;

					for (i = 0; i < storyEntries.length; i += 8) {
						storyEntries[i + 3] = 0;
					}

					moveCount = 10000;

					loadOrSaveRecord(1, 7);

					return;
				}

				if (GameCanvas.isActionKey(keyCode)) {
					state = 3;

					// Starts the first unfinished entry's game. Its fields 4 to 7 give mode,
					// difficulty, opponent style and light square colour.
					for (int i = 0; i < storyEntries.length; i += 8) {
						if(storyEntries[i + 3] == 0) {
							mode = storyEntries[i + 4];
							difficulty = storyEntries[i + 5];
							opponentStyle = storyEntries[i + 6];
							lightSquare = storyEntries[i + 7];
							darkSquare = lightSquare + 1;
							GameCanvas.playMidi(1);

							if (playerColor == 1) {
								startWhite = true;
							} else {
								startWhite = false;
							}

							return;
						}
					}
				}

				if (GameCanvas.isMenuKey(keyCode)) {
					state = 7;
					redrawMode = 1;
					menuIndex = 0;
					canContinue = true;
					resumeFlag = true;
					menuLocked = false;
					return;
				}

				break;

			case 7:
				int m1;
				int m2;

				redrawMode = 1;

				if (GameCanvas.isMenuKey(keyCode)) {
					menuIndex = 0;
					menuLocked = false;
					return;
				}

				if (menuLocked) {
					// The text pages of entries 5 and 6 take no keys except the menu key.
					if (menuIndex == 6 || menuIndex == 5) {
						return;
					}
				}

				if (GameCanvas.isActionKey(keyCode)) {
					switch (menuIndex) {
						case 0:
							if (resumeFlag) {
								resumeFlag = false;
								state = 6;
							} else {
								state = 4;
							}

							redrawMode = 1;
							break;

						// The first press opens the slot list; the next press loads or saves slot
						// menuSub.
						case 2:
						case 3:
							if (!menuLocked) {
								menuLocked = true;
								menuSub = 0;
								break;
							}

							if (menuIndex == 2) {
								boolean wasResuming = resumeFlag;
								// Cleared first so the load can set it from a story save; a failed
								// load puts back the old value and shows dialog 55.
								resumeFlag = false;
								if (loadOrSaveRecord(0, menuSub)) {
									if (resumeFlag) {
										state = 6;
									} else {
										state = 9;
									}

									resumeFlag = false;
								} else {
									resumeFlag = wasResuming;
									pendingMessage = 55;
									messageLines = 2;
								}
							}

							if (menuIndex == 3) {
								if (loadOrSaveRecord(1, menuSub)) {
									pendingMessage = 53;
									messageLines = 2;
								}
							}

							return;

						case 1:
							menuIndex = 12;
							break;
						case 4:
							menuIndex = 13;
							break;
						case 5:
						case 6:
							menuLocked = true;
							break;
						case 7:
							exitRequested = true;
							return;
						case 8:
							++gameTypeChoice;

							// Each option value is the index of its display string and cycles
							// through its range. gameTypeChoice uses 16..17, levelChoice 18..21,
							// playerStyleChoice 22..26 and colorChoice 27..29.
							if (gameTypeChoice > 17) {
								gameTypeChoice = 16;
							}

							break;
						case 9:
							++levelChoice;

							if (levelChoice > 21) {
								levelChoice = 18;
							}

							break;
						case 10:
							++colorChoice;

							if (colorChoice > 29) {
								colorChoice = 27;
							}

							break;
						case 11:
							++playerStyleChoice;

							if (playerStyleChoice > 26) {
								playerStyleChoice = 22;
							}

							break;
						case 12:
							// Subtracting the first string index gives the setting. For example,
							// levelChoice = 20 gives level 2.
							gameType = 0 + (gameTypeChoice - 16);
							levelSetting = 0 + (levelChoice - 18);
							playerStyle = 0 + (playerStyleChoice - 22);
							opponentStyle = randomInRange(0, 3);

							// Player style 4 uses the default set with showNames on.
							if (playerStyle == 4) {
								playerStyle = 0;
								showNames = true;
							} else {
								showNames = false;
							}

							playerColor = 0 + (colorChoice - 27);

							// Colour choice 2 means a random colour.
							if (playerColor == 2) {
								playerColor = randomInRange(0, 1);
							}

							difficulty = 0;

							if (gameType == 1) {
								state = 6;
								redrawMode = 1;
								GameCanvas.playMidi(9);
							} else {
								state = 3;
								mode = 0;

								if (randomInRange(0, 1) == 0) {
									lightSquare = 17;
									darkSquare = 18;
								} else {
									lightSquare = 19;
									darkSquare = 20;
								}
							}

							// Every new game, single or story, starts with all story flags
							// cleared.
							for (int i = 0; i < storyEntries.length; i += 8) {
								storyEntries[i + 3] = 0;
							}

							++gamesPlayed;

							break;
						case 13:
							melodyOn = !melodyOn;
							break;
						case 14:
							soundOn = !soundOn;
							break;
						case 15:
							moveSoundOn = !moveSoundOn;
							break;
					}

					return;
				}

				m1 = 0;
				m2 = 7;

				if (!canContinue) {
					++m1;
				}

				// Navigation wraps within the page: 0 to 7 (1 to 7 without continue), 8 to 12, or
				// 13 to 15.
				if (menuIndex >= 8 && menuIndex < 13) {
					m1 = 8;
					m2 = 12;
				} else if (menuIndex >= 13) {
					m1 = 13;
					m2 = 15;
				}

				byte m3 = 0;

				switch (keyCode) {
					case 56:
					case 54:
					case -2:
					case -4:
						m3 = 1;
						break;
					case 52:
					case 50:
					case -3:
					case -1:
						m3 = -1;
						break;
				}

				if ((menuIndex != 2 && menuIndex != 3) || !menuLocked) {
					menuIndex += m3;

					if (menuIndex > m2) {
						menuIndex = m1;
					}

					if (menuIndex < m1) {
						menuIndex = m2;
					}

					// Entry 3 is stepped over in the current direction when there is nothing to
					// continue.
					if(menuIndex == 3 && !canContinue) {
						menuIndex += m3;
					}
				} else {
					menuSub += m3;

					if (menuSub < 0) {
						menuSub = 5;
					}

					if (menuSub > 5) {
						menuSub = 0;
					}
				}

				break;

			case 8:
				introTimer = 5001;
				break;
		}
	}

	/**
	 * Loads the piece sheets for the player and opponent from their styles, then the two bars.
	 * With playerColor 1 and playerStyle 2 the player's pieces come from "/b_sv"; with playerColor
	 * 0 and opponentStyle 3 the right bar comes from "/bhh".
	 */
	public void applyStyle() {
		String whitePrefix = "/w_";
		String blackPrefix = "/b_";
		String srcName = "cl";
		int n = playerStyle;

		for (int i = 0; i < 2; i++) {
			if (i == 1) {
				n = opponentStyle;
			}

			// Without showNames, playerStyle picks the player's set and opponentStyle the
			// opponent's. With it, both use "cl".
			if (!showNames) {
				switch (n) {
					case 0:
						srcName = "go";
						break;
					case 1:
						srcName = "mr";
						break;
					case 2:
						srcName = "sv";
						break;
					case 3:
						srcName = "sh";
						break;
				}
			}

			if (i == 0) {
				if (playerColor == 0) {
					whitePieceSprite = new Sprite(whitePrefix + srcName);
				} else {
					blackPieceSprite = new Sprite(blackPrefix + srcName);
				}
			} else {
				if (playerColor == 0) {
					blackPieceSprite = new Sprite(blackPrefix + srcName);
				} else {
					whitePieceSprite = new Sprite(whitePrefix + srcName);
				}
			}
		}

		redrawMode = 1;

		if (showNames) {
			return;
		}

		switch (playerStyle) {
			case 0:
				srcName = "hg";
				break;
			case 1:
				srcName = "hm";
				break;
			case 2:
				srcName = "hs";
				break;
			case 3:
				srcName = "hh";
				break;
		}

		String dir;

		if (playerColor == 0) {
			dir = "/w";
		} else {
			dir = "/b";
		}

		dir += srcName;

		leftBar = new Sprite(dir);

		switch (opponentStyle) {
			case 0:
				dir = "hg";
				break;
			case 1:
				dir = "hm";
				break;
			case 2:
				dir = "hs";
				break;
			case 3:
				dir = "hh";
				break;
		}

		if (playerColor == 0) {
			dir = "/b" + dir;
		} else {
			dir = "/w" + dir;
		}

		rightBar = new Sprite(dir);
	}

	public void saveSettings() {
		loadOrSaveRecord(1, 6);
	}

	public void init() {
	}

	/**
	 * operation 0 loads record index into the fields, 1 replaces it with the current state and 2
	 * only deletes it; returns true on success. Index 6 stores the three sound flags, every other
	 * index a game.
	 */
	public boolean loadOrSaveRecord(int operation, int index) {
		String idx = Integer.toString(index);
		DataInputStream dis;
		DataOutputStream dos;
		byte[] buf;
		byte[] b2 = new byte[19];
		int readResult = 1;
		RecordStore recordStore = null;

		try {
			if (operation != 1 && operation != 2) {
				recordStore = RecordStore.openRecordStore(idx, true);
				RecordEnumeration re = recordStore.enumerateRecords(null, null, false);

				if (re.hasNextElement()) {
					try {
						int nextId = re.nextRecordId();
						ByteArrayInputStream bis = new ByteArrayInputStream(recordStore.getRecord(nextId));
						dis = new DataInputStream(bis);

						if (index == 6) {
							melodyOn = dis.readBoolean();
							soundOn = dis.readBoolean();
							moveSoundOn = dis.readBoolean();
						} else {
							// Game layout: type byte, 19 timestamp glyphs, for a story a resume
							// byte and one done flag per entry, then the mode byte and the mode's
							// data.
							gameType = dis.readByte();
							dis.read(b2, 0, 19);

							if (gameType == 1) {
								resumeFlag = dis.readByte() == 1;

								for (int i = 0; i < storyEntries.length; i += 8) {
									storyEntries[i + 3] = dis.readByte();
								}
							}

							mode = dis.readByte();

							switch (mode) {
								case 0:
									buf = new byte[126];
									dis.read(buf, 0, buf.length);

									// A resumed story save goes back to the story board, so the
									// saved board is not restored.
									if (!resumeFlag) {
										board.restore(buf);
									}

									playerColor = dis.readByte();
									turnColor = playerColor;
									playerStyle = dis.readByte();
									opponentStyle = dis.readByte();
									showNames = dis.readBoolean();
									levelSetting = dis.readByte();
									board.setLevel(levelSetting);
									moveCount = dis.readShort();

									break;
								case 1:
									resetTour();
									dis.read(knightVisited, 0, knightVisited.length);
									knightX = dis.readByte();
									knightY = dis.readByte();
									break;
							}

							cursor[0] = -1;
							cursor[1] = -1;

							// After a load the cursor starts on column 4 of row 3 for white or row
							// 4 for black, with nothing selected.
							if (playerColor == 0) {
								cursor[2] = 4;
								cursor[3] = 3;
							} else {
								cursor[2] = 4;
								cursor[3] = 4;
							}

							System.arraycopy(cursor, 0, previousCursor, 0, cursor.length);
							statusBuffer[0] = -1;
						}

						// Only a read that ran to the end without an exception counts as success;
						// a store with no record returns false.
						readResult = 0;
					} catch (Exception ex) {
					}
				}
			} else {
				// Deleting the old store first makes the new record its only one.
				String[] names = RecordStore.listRecordStores();

				if (names != null) {
					for (int i = 0; i < names.length; ++i) {
						if (names[i].compareTo(idx) == 0) {
							RecordStore.deleteRecordStore(idx);
							break;
						}
					}
				}

				if (operation == 2) {
					return true;
				}

				recordStore = RecordStore.openRecordStore(idx, true);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);

				try {
					if (index == 6) {
						dos.writeBoolean(melodyOn);
						dos.writeBoolean(soundOn);
						dos.writeBoolean(moveSoundOn);
					} else {
						int n;
						StringBuffer sb = new StringBuffer(19);
						Calendar cal = Calendar.getInstance();
						n = cal.get(Calendar.DAY_OF_MONTH);

						if (n < 10) {
							sb.append("0");
						}

						sb.append(n);
						sb.append("/");

						n = cal.get(Calendar.MONTH) + 1;

						if (n < 10) {
							sb.append("0");
						}

						sb.append(n);
						sb.append("/");
						sb.append(cal.get(Calendar.YEAR));
						sb.append(" ");

						// HOUR runs 0 to 11, so the PM half adds 12; 3 PM becomes 15.
						n = cal.get(Calendar.HOUR);

						if (cal.get(Calendar.AM_PM) == Calendar.PM && n < 12) {
							n += 12;
						}

						if (n < 10) {
							sb.append("0");
						}

						sb.append(n);
						sb.append(":");

						n = cal.get(Calendar.MINUTE);

						if (n < 10) {
							sb.append("0");
						}

						sb.append(n);
						sb.append(":");

						n = cal.get(Calendar.SECOND);

						if (n < 10) {
							sb.append("0");
						}

						sb.append(n);

						// Encode the timestamp as font glyph indices
						for (int i = 0; i < b2.length; i++) {
							// "dd/mm/yyyy hh:mm:ss" is exactly b2.length (19) characters.
							n = sb.charAt(i);

							switch (n) {
								case ' ':
									b2[i] = 110;
									break;
								case '/':
									b2[i] = 70;
									break;
								case ':':
									b2[i] = 62;
									break;
								default:
									// Digits map to glyph indices from 52 upward, so '7' becomes
									// 59; space 110 is drawn as a 3-pixel gap.
									b2[i] = (byte)(n - 48 + 52);
									break;
							}
						}

						dos.writeByte(gameType);
						dos.write(b2, 0, 19);

						if (gameType == 1) {
							dos.writeByte(resumeFlag ? 1 : 0);

							for (int i = 0; i < storyEntries.length; i += 8) {
								dos.writeByte(storyEntries[i + 3]);
							}
						}

						dos.writeByte(mode);

						switch (mode) {
							case 0:
								buf = board.saveState();
								dos.write(buf, 0, buf.length);
								dos.writeByte(playerColor);
								dos.writeByte(playerStyle);
								dos.writeByte(opponentStyle);
								dos.writeBoolean(showNames);
								dos.writeByte(levelSetting);
								dos.writeShort(moveCount);
								break;

							case 1:
								dos.write(knightVisited, 0, knightVisited.length);
								dos.writeByte(knightX);
								dos.writeByte(knightY);
								break;
						}

						// Slots 0 to 5 are updated in memory so the menu shows the new timestamp
						// without reading the store again; record 7 has no slot.
						if (index != 7) {
							int offset = index * 20;
							saveSlots[offset] = (byte)gameType;
							System.arraycopy(b2, 0, saveSlots, offset + 1, 19);
						}
					}

				} catch (IOException ex) {
				}

				buf = bos.toByteArray();
				recordStore.addRecord(buf, 0, buf.length);
				readResult = 0;
			}
		} catch (Exception ex) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}

		return readResult == 0;
	}

	/**
	 * Sums each glyph's width plus one pixel of spacing and drops the trailing pixel; widths 4 and
	 * 5 give 10, and an empty range gives 0. Glyph 110 counts as a 3-pixel gap.
	 */
	public int measureText(Sprite font, byte[] buffer, int offset, int length) {
		int width = 0;

		int maxIndex = offset + length;
		for(int i = offset; i < maxIndex; ++i) {
			byte c = buffer[i];

			if (c == 110) {
				width += 3;
			} else {
				width += font.getTile(c, 2) + 1;
			}
		}

		if(width > 0) {
			--width;
		}

		return width;
	}

	public int drawText(Graphics g, int x, int y, int anchor, Sprite font,
		byte[] buffer, boolean background) {
		return drawTextRange(g, x, y, anchor, font, buffer, 0, buffer.length, background);
	}

	/**
	 * Anchor 1 centres the text on x and anchor 0 starts it at x; y is the baseline. With
	 * background set, black boxes replace the glyphs to erase earlier text. Returns the width:
	 * glyphs 4 and 5 wide move x by 11 and return 10.
	 */
	public int drawTextRange(Graphics g, int x, int y, int anchor,
		Sprite font, byte[] buffer, int offset, int length, boolean background) {
		byte c;
		int stringStartX;
		int yAdjust = 0;

		switch (anchor) {
			case 1:
				int len = measureText(font, buffer, offset, length);
				x -= len >> 1;
				break;
		}

		stringStartX = x;

		int maxIndex = length + offset;
		if(background) {
			g.setClip(0, 0, GameCanvas.iScreenWidth, GameCanvas.iScreenHeight);
			g.setColor(0);

			for(int i=offset; i < maxIndex; ++i) {
				c = buffer[i];

				if (c == 110) {
					x += 3;
				} else {
					int w = font.getTile(c, 2);
					int h = font.getTile(c, 3);

					// Sheets with more than four fields per frame carry a vertical offset in field
					// 4.
					if(font.stride > 4) {
						yAdjust = font.getTile(c, 4);
					}

					g.fillRect(x, y - h + yAdjust, w, h);

					x += w + 1;
				}
			}
		} else {
			for(int i=offset; i < maxIndex; ++i) {
				c = buffer[i];

				if (c == 110) {
					x += 3;
				} else {
					if(font.stride > 4) {
						yAdjust = font.getTile(c, 4);
					}

					font.drawFrame(g, x, y - font.getTile(c, 3) + yAdjust, c);
					x += font.getTile(c, 2) + 1;
				}
			}
		}

		return x - (1) - stringStartX;
	}

	/**
	 * Draws soft-key labels at the bottom corners; -1 leaves a corner empty, and the height comes
	 * from the left frame when there is one.
	 */
	public void drawHud(Graphics g, int leftFrame, int rightFrame) {
		int h = 0;

		if (leftFrame != -1) {
			h = textSprite.getTile(leftFrame, 3);
		} else if (rightFrame != -1) {
			h = textSprite.getTile(rightFrame, 3);
		}

		int y = GameCanvas.iScreenHeight - h;
		int x;

		if (leftFrame != -1) {
			x = 0;
			textSprite.drawFrame(g, x, y, leftFrame);
		}

		if (rightFrame != -1) {
			x = textSprite.getTile(rightFrame, 2);
			textSprite.drawFrame(g, GameCanvas.iScreenWidth - x, y, rightFrame);
		}
	}

	/**
	 * Starts a chess game from boardData with white to move: turnColor 0 pairs with
	 * board.sideToMove 1.
	 */
	public void startBoardSetup() {
		board.setup(boardData, difficulty << 6, difficulty == 0, startWhite);
		startWhite = false;
		board.setLevel(levelSetting);
		turnColor = 0;
		board.sideToMove = 1;
		moveDone = false;
		moveCount = 0;

		rng = new Random(System.currentTimeMillis());
	}

	/**
	 * Picks the page from menuIndex. An open sub-page draws its own text; otherwise each entry is
	 * drawn as its string, centred, with its current value beside it.
	 */
	public void drawMenu(Graphics g) {
		clearScreen(g);
		leftBar.draw(g, 0, 0);
		rightBar.draw(g, GameCanvas.iScreenWidth - rightBar.width, 0);

		int m = 0;
		int n = 7;

		if (menuIndex < 8) {
			m = 0;
			n = 7;
		} else if (menuIndex < 13) {
			m = 8;
			n = 12;
		} else {
			m = 13;
			n = 15;
		}

		int y = 41;

		if (m == 0 && menuLocked) {
			if (menuIndex == 6) {
				y = 10;
				drawUnderline(g, 32, y);
				y += 10 + 1;
				for(int i=33; i < 41; ++i) {
					// Adds a 3-pixel gap before strings 33, 36, 38 and 40.
					if(i == 33 || i == 36 || i == 38 || i == 40) {
						y += 3;
					}

					drawTextRange(g, centerX, y, 1, fontSprite, stringGlyphs, stringOffsets[i], stringLengths[i], false);
					y += 10 + 1;
				}
			}

			if (menuIndex == 5) {
				drawUnderline(g, 5, -1);
				y = 41;

				for (int i = 44; i < 50; ++i) {
					drawTextRange(g, 2, y, 0, fontSprite, stringGlyphs, stringOffsets[i], stringLengths[i], false);
					y += 10 + 2;
				}
			}

			if (menuIndex == 2 || menuIndex == 3) {
				y += 3;
				drawUnderline(g, menuIndex == 2 ? 2 : 3, -1);

				// Slot 0 is labelled with string 42 and empty slots with string 41; other slots
				// show their saved timestamp glyphs and an icon picked by the game type.
				for (int i = 0; i < 6; ++i) {
					int offset = i * 20;

					if (i == 0) {
						drawTextRange(g, 17, y, 0, fontSprite, stringGlyphs, stringOffsets[42], stringLengths[42], false);
					} else if (saveSlots[offset] == -1) {
						drawTextRange(g, 17, y, 0, fontSprite, stringGlyphs, stringOffsets[41], stringLengths[41], false);
					} else {
						drawTextRange(g, 17, y, 0, fontSprite, saveSlots, offset + 1, 19, false);
					}

					if (saveSlots[offset] != -1) {
						int sx = 115;
						int sy = y - 10 - 1;
						int fr = 6 + 39;

						if (saveSlots[offset] == 0) {
							sx = 116;
							sy = y - 8 - 1;
							fr = 5 + 39;
						}

						spriteSheet.drawFrame(g, sx, sy, fr);
					}

					y += 12 + 2;
				}

				int x = 0;
				// The arrow follows menuSub at the 14-pixel row pitch of the slot list.
				y = 37 + 14 * menuSub;
				spriteSheet.drawFrame(g, x, y, 42);

				drawHud(g, menuIndex == 2 ? 2 : 1, -1);
			}

			drawHud(g, -1, 4);
		} else {
			int lFrame = 0;
			int rFrame = 4;

			if (m == 0) {
				rFrame = -1;
			}

			if (m == 0) {
				drawUnderline(g, 43, -1);
			}

			int extra = 0;

			// Pages where continue is hidden, and pages with fewer than six entries, get one extra
			// pixel between rows.
			if ((m == 0 && !canContinue) || n - m < 6) {
				extra = 1;
			}

			++n;

			do {
				int xOffset = 0;
				int frame = 0;

				// continue in a do-while still runs the ++m < n test, so these entries are skipped
				// without an endless loop.
				if ((m == 0 || m == 3) && !canContinue) {
					continue;
				}

				if (m == 12) {
					y += 10 - 1;
				}

				switch (n) {
					case 13:
						y += 1 + 1;

						switch (m) {
							case 8:
								frame = gameTypeChoice;
								drawUnderline(g, 1, -1);
								break;
							case 9:
								frame = levelChoice;
								break;
							case 10:
								frame = colorChoice;
								break;
							case 11:
								frame = playerStyleChoice;
								break;
						}

						break;
					case 16:
						if (m == 14) {
							frame = soundOn ? 30 : 31;
							drawUnderline(g, 4, -1);
						} else if (m == 13) {
							frame = melodyOn ? 30 : 31;
						} else if (m == 15) {
							frame = moveSoundOn ? 30 : 31;
						}
						break;
				}

				// The label moves left by half of the value width plus 6, rounded up to even; a
				// value 20 pixels wide gives 13. The label and value pair then stays centred.
				if (frame > 0) {
					xOffset = measureText(fontSprite, stringGlyphs, stringOffsets[frame], stringLengths[frame]) + 6;

					if (xOffset % 2 == 1) {
						++xOffset;
					}

					xOffset = xOffset >> 1;
				}

				int w = drawTextRange(g, centerX - xOffset, y, 1, fontSprite, stringGlyphs, stringOffsets[m], stringLengths[m], false);

				if (frame > 0) {
					drawTextRange(g, centerX - xOffset - (w >> 1) + w + 6, y, 0,
						fontSprite, stringGlyphs, stringOffsets[frame], stringLengths[frame], false);
				}

				if (m == menuIndex) {
					int nextOffset = (w >> 1);
					int rasterOffset = y - 6 - 1;
					spriteSheet.drawFrame(g, centerX - nextOffset - 16 - xOffset - 2, rasterOffset, 42);
					spriteSheet.drawFrame(g, centerX + nextOffset + xOffset + 2, rasterOffset, 43);
				}

				y += 10 + 1;
				y += extra;
			} while (++m < n);
			drawHud(g, lFrame, rFrame);
		}
	}

	public void drawUnderline(Graphics g, int index, int y) {
		if (y == -1) {
			// -1 places the text halfway down the left bar plus 4 pixels.
			y = (leftBar.height >> 1) + (8 - 4);
		}

		int w = drawTextRange(g, centerX, y, 1, fontSprite, stringGlyphs, stringOffsets[index], stringLengths[index], false);
		g.setClip(0, 0, GameCanvas.iScreenWidth, GameCanvas.iScreenHeight);
		g.setColor(0x00fff700);

		int start = centerX - (w >> 1) - 1;
		y += 2;
		g.drawLine(start, y, start + w + 1, y);
	}

	/**
	 * Draws strings index to index + numLines - 1 in a rounded box, with string 50 under a short
	 * line at the bottom, then sets messageShown. Four lines give a box 4 * 11 + 19 = 63 pixels
	 * high, centred and moved to y 1 when the centred top would fall under 10.
	 */
	public void drawDialog(Graphics g, int index, int numLines) {
		int w;
		int maxW = 0, offset, initialOffset = 0;
		int height;

		offset = index + numLines;

		height = 10 + 1;
		height *= numLines;
		height += 19;
		initialOffset = GameCanvas.iScreenHeight - height >> 1;

		if (initialOffset < 10) {
			initialOffset = 1;
		}

		for (int i = index; i < offset; ++i) {
			w = measureText(fontSprite, stringGlyphs, stringOffsets[i], stringLengths[i]);

			if (maxW < w) {
				maxW = w;
			}
		}

		w = measureText(fontSprite, stringGlyphs, stringOffsets[50], stringLengths[50]);
		if (maxW < w) {
			maxW = w;
		}

		// The box is 6 pixels wider than its widest line, or 4 when the text nearly fills the
		// screen.
		if (maxW < GameCanvas.iScreenWidth - 14) {
			maxW += 6;
		} else {
			maxW += 4;
		}

		g.setClip(0, 0, GameCanvas.iScreenWidth, GameCanvas.iScreenHeight);
		g.setColor(0);
		g.fillRoundRect(GameCanvas.iScreenWidth - maxW >> 1, initialOffset, maxW, height, 10, 10);
		g.setColor(0x00fff700);
		g.drawRoundRect(GameCanvas.iScreenWidth - maxW >> 1, initialOffset, maxW, height, 10, 10);

		g.drawLine(centerX - 10, initialOffset + height - 10 - 4, centerX + 10, initialOffset + height - 10 - 4);
		drawTextRange(g, centerX, initialOffset + height - 3, 1, fontSprite, stringGlyphs, stringOffsets[50], stringLengths[50], false);

		for (int i = index; i < offset; ++i) {
			initialOffset += 10 + 1;
			drawTextRange(g, centerX, initialOffset, 1, fontSprite, stringGlyphs, stringOffsets[i], stringLengths[i], false);
		}

		messageShown = true;
	}

	/**
	 * Each star's countdown drops by one while the star moves 1 pixel right; when it goes below 0
	 * the star is placed at a random x, y 53 to 62, a frame offset of 0, 6 or 12 and a countdown
	 * of 0 or 5.
	 */
	public void updateStars() {
		int s;

		for (s = 0; s < stars.length; s += 4) {
			--stars[s + 3];

			if (stars[s + 3] < 0) {
				stars[s + 0] = randomInRange(0, GameCanvas.iScreenWidth);
				stars[s + 1] = randomInRange(71 - 18, 71 - 9);
				stars[s + 2] = randomInRange(0, 2) * 6;
				stars[s + 3] = randomInRange(0, 1) * 5;
			} else {
				++stars[s + 0];
			}
		}
	}

	/**
	 * Draws the horizon, the stars, the scene entries and the frames placed over them, and
	 * recomputes storyDone. With bgOnly only the horizon, the stars and the entry with frame 5 are
	 * drawn.
	 */
	public void drawTitleScreen(Graphics g, int spriteX, int spriteY,
		boolean bgOnly) {
		int x;
		int m;

		for (x = 0; x < GameCanvas.iScreenWidth; x += 32) {
			spriteSheet.drawFrame(g, x, spriteY + 52, 7);
		}

		byte n = 0;

		for (int i = 0; i < stars.length; i += 4) {
			m = 46 + stars[i + 2] + stars[i + 3];
			spriteSheet.drawFrame(g, stars[i + 0], spriteY + stars[i + 1], m);
		}

		for (int i = 0; i < storyEntries.length; i += 8) {
			m = storyEntries[i];

			if (m == 0) {
				continue;
			}

			if (bgOnly && m != 5) {
				continue;
			}

			// Except for frames 5, 16 and 3, a done entry shows the frame before its own; frame 13
			// done shows frame 12.
			if (m != 5 && m != 16 && m != 3) {
				m -= storyEntries[i + 3];
			}

			spriteSheet.drawFrame(g, spriteX + storyEntries[i + 1], spriteY + storyEntries[i + 2], m);

			if (bgOnly && m == 5) {
				break;
			}
		}

		for (int i = 0; i < storyEntries.length; i += 8) {
			m = storyEntries[i];

			if (m == 0) {
				continue;
			}

			if (m != 5 && m != 16) {
				continue;
			}

			if (bgOnly && m != 5) {
				continue;
			}

			// Entries with frame 5 or 16 get frame 0 when done or frame 1 when not, centred over
			// them and raised by half that frame's height.
			if (storyEntries[i + 3] == 1) {
				n = 0;
			} else {
				n = 1;
			}

			x = spriteSheet.getTile(storyEntries[i], 2);
			m = spriteSheet.getTile(storyEntries[i], 3);
			x = storyEntries[i + 1] + (x >> 1) - 3;
			m = storyEntries[i + 2] - (spriteSheet.getTile(n, 3) >> 1);
			spriteSheet.drawFrame(g, spriteX + x, spriteY + m, n);

			if (bgOnly && n == 5) {
				break;
			}
		}

		// storyDone stays true only when every entry with a frame is finished; onKey treats that as
		// the story being complete.
		storyDone = true;

		// Mark the next scene entry that is not done yet
		for (int i = 0; i < storyEntries.length; i += 8) {
			if (storyEntries[i] == 0) {
				continue;
			}

			if (storyEntries[i + 3] != 0) {
				continue;
			}

			x = spriteSheet.getTile(storyEntries[i], 2);
			m = spriteSheet.getTile(storyEntries[i], 3);
			x = storyEntries[i + 1] + (x >> 1);
			m = storyEntries[i + 2] + m;
			x = x - spriteSheet.getTile(2, 2) / 2;
			m = m - spriteSheet.getTile(2, 3) / 2;
			spriteSheet.drawFrame(g, spriteX + x, spriteY + m, 2);
			storyDone = false;
			break;
		}
	}

	/**
	 * Returns a value from min to max inclusive: for (1, 4) the absolute remainder modulo 4 is 0
	 * to 3, giving 1 to 4. Equal bounds return max.
	 */
	public static int randomInRange(int min, int max) {
		int num = max - min;

		if (num == 0) {
			return max;
		}

		return min + java.lang.Math.abs(rng.nextInt() % (num + 1));
	}

	public static byte[] readResource(String resourceName, boolean prefixedSize) {
		byte[] result = null;
		InputStream is = null;

		try {
			if ((is = Class.forName("ChessGame").getResourceAsStream(resourceName)) != null) {
				// Without a prefix the stream is copied one byte at a time until it ends.
				if (!prefixedSize) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] oneByte = new byte[1];

					while (is.read(oneByte, 0, 1) != -1) {
						bos.write(oneByte[0]);
					}

					if (bos.size() > 0) {
						result = bos.toByteArray();
					}
				} else {
					DataInputStream dis = new DataInputStream(is);
					// With a prefix, the first two bytes give the length as a big-endian short.
					// The result is null if the resource is absent, if an exception is thrown before
					// the length is read, or, without a prefix, if the resource is empty. A short
					// resource leaves the rest of the result zero.
					result = new byte[dis.readShort()];
					dis.readFully(result);
				}
			}
		} catch (Exception x) {
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException x) {
			}
		}

		return result;
	}

	/**
	 * The light tile sheet goes with lightSquare 17 and the dark one with any other value; both
	 * use "/t_des" as the second resource.
	 */
	public void setupTiles() {
		String tileSheet;

		if (lightSquare == 17) {
			tileSheet = "/t_light";
		} else {
			tileSheet = "/t_dark";
		}

		tileSprite = new Sprite(tileSheet, "/t_des");
	}

	/**
	 * Clears all visited squares and puts the knight on square (0,0) with direction 0 and an empty
	 * undo stack.
	 */
	public void resetTour() {
		for (int i = 0; i < 64; i++) {
			knightVisited[i] = 0;
		}

		findKnightTarget(null, 0);

		stuck = false;
		knightDir = 0;
		stackTop = 0;
		knightY = 0;
		knightX = 0;
		tourComplete = false;
	}

	/**
	 * Marks the current square visited, pushes it for undo, jumps along knightDir and offers the
	 * next jump in dest, which sets stuck if none is left.
	 */
	public void pushMove(byte[] dest) {
		int pos = knightY * 8 + knightX;
		knightVisited[pos] = 1;

		// A full stack shifts down by one and drops the oldest position, keeping the last ten.
		if (stackTop == moveStack.length) {
			for (int i = 1; i < moveStack.length; ++i) {
				moveStack[i - 1] = moveStack[i];
			}

			--stackTop;
		}

		moveStack[stackTop++] = pos;

		knightX += knightMoves[knightDir];
		knightY += knightMoves[knightDir + 1];

		findKnightTarget(dest, 0);
	}

	/**
	 * Undoes one jump: the knight returns to the popped square, which becomes unvisited again.
	 * Square 19 gives y 2 and x 3.
	 */
	public void popMove() {
		if (stackTop > 0) {
			--stackTop;
			int pos = moveStack[stackTop];
			knightY = pos >> 3;
			knightX = pos - (knightY << 3);
			knightVisited[pos] = 0;
		}
	}

	/**
	 * Searches the eight jumps once around the circle for a free square, sets knightDir to it and
	 * copies it into both cursor pairs of dest. Key 0 starts at knightDir itself; keys -4, -1, 54
	 * and 56 rotate backwards, all others forwards. From knightDir 4, key 52 tries 6 first and key
	 * 54 tries 2.
	 */
	public boolean findKnightTarget(byte[] dest, int keyCode) {
		int dir = knightDir;

		if (keyCode == 0) {
			dir -= 2;
		}

		int x, y;
		int delta = 2;

		switch (keyCode) {
			case -4:
			case -1:
			case 54:
			case 56:
				delta = -delta;
				break;
		}

		for (int i = 0; i < knightMoves.length; i += 2) {
			dir += delta;

			// The index wraps both ways: 14 + 2 becomes 0 and 0 - 2 becomes 14.
			if (dir > (knightMoves.length - 1)) {
				dir = 0;
			}

			if (dir < 0) {
				dir = knightMoves.length - 2;
			}

			x = knightMoves[dir] + knightX;
			y = knightMoves[dir + 1] + knightY;

			if (x >= 0 && y >= 0 && x < 8 && y < 8) {
				if(knightVisited[y * 8 + x] == 0) {
					if (dest != null) {
						dest[0] = (byte)x;
						dest[1] = (byte)y;
						dest[2] = (byte)x;
						dest[3] = (byte)y;
					}

					knightDir = dir;
					return true;
				}
			}
		}

		// No jump is available. tourComplete stays true only when every square except the knight's
		// own is visited, i.e. a finished tour (a win); otherwise it is a loss.
		stuck = true;
		tourComplete = true;
		int pos = knightY * 8 + knightX;

		for (int i = 0; i < 64; ++i) {
			if (knightVisited[i] == 0 && pos != i) {
				tourComplete = false;
				break;
			}
		}

		return false;
	}
}
