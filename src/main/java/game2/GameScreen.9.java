package game2;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable,
		PlayerListener {

	public long startTime;
	public long frameDelay;
	public long elapsedTime;

	public boolean paused = false;

	public StringBuffer message = null;
	public StringBuffer leftText = null;

	public int blinkPhase = 0;
	public Graphics graphics;
	public Graphics screenGraphics;

	public int frameCounter = 0;
	public int tick = 0;

	public byte stage;
	public byte mode2;
	public byte[] buffer;
	public byte entryCount;
	public byte[] tileData;
	public StringBuffer[] resourcePaths;
	public short[] entryValues;

	public int pageIndex = 0;
	public static StringBuffer[] labels;

	public int cursor;
	public int[] xOffsets;
	public int[] pressedQueue;
	public int currentKeys;
	public int keyState;
	public int keyCache;
	public int charIndex;

	public int[] activeTable;
	public int[] menuCodes;
	public int[] gameCodes;
	public int[] collisionCodes;

	public Random random;
	public Random randomB;

	public int[] enemyY;
	public int[] animFrame4;
	public int[] enemyTypes;
	public int[] colors;
	public int[] points;
	public int[] layerOffsets;

	public byte layerCount;
	public short playerHitCharge;
	public short playerGravityMod;
	public byte gameOver;
	public byte choice;
	public byte mode;
	public byte index;
	public short flags;

	public int loaded = 0;
	public int cursorX = 64;
	public int cursorY = 150;
	public byte difficulty = 1;
	public byte levelIndex2 = 1;
	public byte listIndex;
	public byte flag;
	public byte initialized = 0;
	public int loadStep = 0;

	public byte[] cacheSlots;
	public short[][] frameXOffsets;
	public short[][] collisionTiles;
	public short[][] frameWidths;
	public short[][] enemyTiles;
	public short[][] itemTiles;
	public short[][] sourceY;
	public Image[] images;

	public byte levelIndex;
	public byte[] colorTable;
	public int colorIndex = 0;

	public char[] charBuffer;
	public char[] charBufferB;
	public byte levelOffset = 0;
	public int hpBarWidth = 0;
	public byte fadeTimer = 1;
	public byte edgeFlag = 0;
	public byte nextScreen = 1;
	public byte prevScreen;

	public int[] itemPositions;
	public int[] lastPositions;
	public Image[] effectImages;
	public int[] itemSizes;
	public int[] itemFocus;
	public int[] objState;

	private MainMidlet host;
	public boolean hidden = false;

	public GameScreen(MainMidlet host) {
		super(false);
		this.host = host;
	}

	public void hideNotify() {
		paused = true;
		releaseSounds(true);
		// Clearing bit 1 marks sounds as not loaded, because releaseSounds has just dropped them.
		// The next paint re-enters the loading path and reloads them before anything else, while
		// the image and text bits stay set.
		frameCounter &= ~1;
		tick = 0;
		hidden = true;
		blinkPhase = -1;
	}

	public void showNotify() {
		// Showing the screen again clears the same sound bit, so sounds reload even if hideNotify
		// was not called first.
		frameCounter &= ~1;
		pageIndex = 0;
		tick = 0;
		blinkPhase = -1;
		paused = false;
	}

	public void loadData() {
		stage = -1;

		try {
			InputStream in = getClass().getResourceAsStream("SB");
			mode2 = (byte) in.read();
			short length = readShort(in);
			buffer = new byte[length];
			readBytes(in, buffer, 0, length);
			entryCount = (byte) in.read();
			tileData = new byte[this.entryCount];
			readBytes(in, tileData, 0, this.entryCount);
			entryValues = new short[entryCount << 1];
			readShorts(in, entryValues, 0, entryCount << 1);

			// Zero-terminated strings follow the count byte
			int count2 = in.read();
			resourcePaths = new StringBuffer[count2];
			for (int i = 0; i < count2; i++) {
				resourcePaths[i] = new StringBuffer();
				for (int nextByte = in.read(); nextByte != 0; nextByte = in.read()) {
					resourcePaths[i].append((char) nextByte);
				}
			}

			in.close();
		} catch (Exception e) {
		}

		initPlayers(2, entryCount);

		menuCodes = new int[35];
		gameCodes = new int[35];
		collisionCodes = new int[35];

		// Three 35-entry tables stored at fixed offsets in D0
		InputStream in = getResource("D0");
		skipBytes(in, 3222);
		readInts(in, menuCodes, 0, 35);
		closeStream(in);

		InputStream in1 = getResource("D0");
		skipBytes(in1, 3362);
		readInts(in1, gameCodes, 0, 35);
		closeStream(in1);

		InputStream in2 = getResource("D0");
		skipBytes(in2, 3502);
		readInts(in2, collisionCodes, 0, 35);
		closeStream(in2);

		activeTable = menuCodes;

		xOffsets = new int[16];
		pressedQueue = new int[16];

		resetKeys();
		setClip(0, 0, 176, 208);

		cacheSlots = new byte[11];
		frameXOffsets = new short[11][];
		collisionTiles = new short[11][];
		frameWidths = new short[11][];
		enemyTiles = new short[11][];
		itemTiles = new short[11][];
		sourceY = new short[11][];
		images = new Image[11];

		// A value of -1 marks an empty cache slot. Both tables start all empty before the two
		// image slots are taken.
		int j = 0;
		while (j < 11) {
			cacheSlots[j++] = -1;
		}

		colorTable = new byte[11];
		levelIndex = 0;
		int k = 0;
		while (k < 11) {
			colorTable[k++] = -1;
		}

		labels = new StringBuffer[20];

		itemFocus = new int[24];
		itemPositions = new int[30];
		objState = new int[30];
		lastPositions = new int[30];
		itemSizes = new int[30];
		effectImages = new Image[15];
		charBuffer = new char[3];
		charBufferB = new char[9];
		acquireImageSlot(6);
		acquireImageSlot(8);

		loadSettings();

		random = new Random();
		randomB = new Random();
	}

	public void paintScreen(Graphics g) {
		this.blinkPhase++;

		graphics = g;
		screenGraphics = g;
		graphics.setClip(0, 0, 176, 208);
		// fadeTimer names the requested screen and edgeFlag the one last drawn. When they differ,
		// key state is reset and blinkPhase restarts at 0 for the new screen, and prevScreen keeps
		// the old one.
		if (edgeFlag != fadeTimer) {
			resetKeys();
			prevScreen = edgeFlag;
			edgeFlag = fadeTimer;
			blinkPhase = 0;
		}
		if (fadeTimer == 0)
			drawTitle();
		else
			drawMenu();

		// frameCounter is a bit mask of startup loading phases: bit 1 sounds, bit 2 images, bit 4
		// texts. Only when all three are set (value 7) does normal drawing run; until then each
		// paint advances one loading step.
		if (frameCounter != 7) {
			// Startup loading: sounds, then images, then texts
			if (blinkPhase == 0) {
				g.setColor(-1);
				g.fillRect(0, 0, 176, 208);
			}
			frameDelay = 0;
			// The progress bar spans all three phases. For example, 4 sounds, 6 image steps and 3
			// text steps give max = 13, and the image phase starts drawing at tick 4.
			int max = getImageLoadStepCount() + getTextLoadStepCount()
					+ getFrameCount();
			// The phases run strictly in order, because each else-if tests a phase bit only once
			// the bits before it are set. tick is raised to the start of each phase's share of the
			// bar, so the bar never moves back when a phase begins.
			if ((frameCounter & 1) == 0) {
				if (loadNextSound()) {
					tick = getFrameCount() - 1;
					frameCounter |= 1;
				}
			} else if ((frameCounter & 2) == 0) {
				if (tick < getFrameCount())
					tick = getFrameCount();
				if (loadImageStep()) {
					tick = getImageLoadStepCount() - 1;
					tick += getFrameCount();
					frameCounter |= 2;
				}
			} else if ((frameCounter & 4) == 0) {
				if (tick < getFrameCount() + getImageLoadStepCount())
					tick = getFrameCount() + getImageLoadStepCount();
				if (loadTextStep())
					frameCounter |= 4;
			}
			// Once loading ends, tick is set to max - 1 so the increment below draws a full bar.
			// The paint delay also goes from 0 to 250.
			if (frameCounter == 7) {
				tick = max - 1;
				blinkPhase = -1;
				frameDelay = 250;
			}
			tick++;
			drawProgressBar(0, 188, 176, 20, tick, max, 0, 0, g);
		} else {
			// After the screen was hidden, a running play screen (fadeTimer 0) is sent to screen
			// 0x12. Any other screen gets colorIndex 1 instead. hidden is cleared only at the end
			// of this branch.
			if (hidden) {
				g.setColor(-1);
				g.fillRect(0, 0, 176, 208);
				resetKeys();
				if (fadeTimer == 0) {
					nextScreen = fadeTimer = 0x12;
				} else {
					colorIndex = 1;
				}
				blinkPhase = 0;
			}

			if (fadeTimer != 0)
				updateFrame();
			else {
				// Level loading is spread over several paints and keyed by loadStep. loadNextStage
				// is called each frame until it returns 80. Then the fixed steps 80, 85, 87, 90,
				// 95 and 100 run, one per frame, and the chain at the bottom advances between
				// them.
				if (loaded == 0) {
					// Any value below 80 is treated as a fresh start, so loadNextStage is always
					// called with loadStep at 0 until it reports 80.
					if (loadStep < 80)
						loadStep = 0;
					if (initialized == 0) {
						releaseImageSlot(8);
						initialized = 1;
					}
					if (loadStep < 80) {
						if (difficulty == 1) {
							flag = 1;
							if (levelIndex2 == 1) {
								loadStep = loadNextStage(
										new StringBuffer("D6"),
										new StringBuffer("D9"), 250,
										new StringBuffer("D6"), 9036);
							} else if (levelIndex2 == 2) {
								loadStep = loadNextStage(
										new StringBuffer("D6"),
										new StringBuffer("D9"), 762,
										new StringBuffer("D6"), 9036);
							} else if (levelIndex2 == 3) {
								loadStep = loadNextStage(
										new StringBuffer("D6"),
										new StringBuffer("D9"), 1602,
										new StringBuffer("D6"), 9036);
							} else if (levelIndex2 == 4) {
								loadStep = loadNextStage(
										new StringBuffer("D6"),
										new StringBuffer("D9"), 2718,
										new StringBuffer("D6"), 9036);
							}
						} else if (difficulty == 2) {
							flag = 1;
							if (levelIndex2 == 5) {
								loadStep = loadNextStage(
										new StringBuffer("D7"),
										new StringBuffer("D10"), 294,
										new StringBuffer("D7"), 7925);
							} else if (levelIndex2 == 6) {
								loadStep = loadNextStage(
										new StringBuffer("D7"),
										new StringBuffer("D10"), 950,
										new StringBuffer("D7"), 7925);
							} else if (levelIndex2 == 7) {
								loadStep = loadNextStage(
										new StringBuffer("D7"),
										new StringBuffer("D10"), 1816,
										new StringBuffer("D7"), 7925);
							} else if (levelIndex2 == 8) {
								loadStep = loadNextStage(
										new StringBuffer("D7"),
										new StringBuffer("D10"), 2906,
										new StringBuffer("D7"), 7925);
							}
						} else if (difficulty == 3) {
							flag = 1;
							// On difficulty 3 the matching level numbers move down by levelOffset,
							// so the same six stage offsets serve a shifted level range.
							if (levelIndex2 == (byte) (9 - levelOffset)) {
								loadStep = loadNextStage(
										new StringBuffer("D8"),
										new StringBuffer("D11"), 414,
										new StringBuffer("D8"), 8211);
							} else if (levelIndex2 == (byte) (10 - levelOffset)) {
								loadStep = loadNextStage(
										new StringBuffer("D8"),
										new StringBuffer("D11"), 1445,
										new StringBuffer("D8"), 8211);
							} else if (levelIndex2 == (byte) (11 - levelOffset)) {
								loadStep = loadNextStage(
										new StringBuffer("D8"),
										new StringBuffer("D11"), 2879,
										new StringBuffer("D8"), 8211);
							} else if (levelIndex2 == (byte) (12 - levelOffset)) {
								loadStep = loadNextStage(
										new StringBuffer("D8"),
										new StringBuffer("D11"), 4373,
										new StringBuffer("D8"), 8211);
							} else if (levelIndex2 == (byte) (13 - levelOffset)) {
								loadStep = loadNextStage(
										new StringBuffer("D8"),
										new StringBuffer("D12"), 150,
										new StringBuffer("D8"), 8211);
							} else if (levelIndex2 == (byte) (14 - levelOffset)) {
								loadStep = loadNextStage(
										new StringBuffer("D8"),
										new StringBuffer("D12"), 586,
										new StringBuffer("D8"), 8211);
							}
						}
					}
					if (loadStep == 80) {
						acquireTextSlot(2);
					}
					// The bar width is held in 16.16 fixed point. For example, 5 << 16 = 327680
					// stands for 5.0.
					if (loadStep == 85) {
						if (levelIndex2 == 1) {
							hpBarWidth = (5 << 16);
							acquireTextSlot(5);
						} else if (levelIndex2 == 2) {
							hpBarWidth = (6 << 16);
							acquireTextSlot(6);
						} else if (levelIndex2 == 3) {
							hpBarWidth = (7 << 16);
							acquireTextSlot(7);
						} else if (levelIndex2 == 5) {
							hpBarWidth = (8 << 16);
							acquireTextSlot(8);
						} else if (levelIndex2 == 9) {
							hpBarWidth = (9 << 16);
							acquireTextSlot(9);
						} else if (levelIndex2 == 13) {
							hpBarWidth = (10 << 16);
							acquireTextSlot(10);
						}
					}
					if (loadStep == 87) {
						if (choice == 0) {
							acquireImageSlot(0);
						} else if (choice == 1) {
							acquireImageSlot(9);
						} else if (choice == 2) {
							acquireImageSlot(1);
						}
					}
					if (loadStep == 90) {
						acquireImageSlot(2);
						if (difficulty == 1) {
							acquireImageSlot(3);
						} else if (difficulty == 2) {
							acquireImageSlot(10);
						} else if (difficulty == 3) {
							// This test is an int comparison with no byte cast, unlike the stage
							// selection above. It picks image slot 5 for one level only.
							if (levelIndex2 == 13 - levelOffset) {
								acquireImageSlot(5);
							} else {
								acquireImageSlot(4);
							}
						}
					}
					if (loadStep == 95) {
						if (difficulty == 1) {
							allocateLayers(2);
							index = 0;
							while (index < layerCount) {
								setLayerImage(
										new StringBuffer(new StringBuffer()
												.append("D").append(1 + index)
												.toString()), index);
								animFrame4[index] = 0;
								index++;
							}
							colors[0] = 3056886;
							// Each layer is aligned to the bottom of the 208-pixel screen by its
							// enemyY height. On difficulty 1, layer 0 also sits above layer 1, so
							// its offset drops by layer 1's height as well.
							layerOffsets[0] = 208 - enemyY[0];
							layerOffsets[1] = 208 - enemyY[1];
							layerOffsets[0] -= enemyY[1];
						} else if (difficulty == 2) {
							allocateLayers(1);
							colors[0] = 8961527;
							index = 0;
							while (index < layerCount) {
								setLayerImage(
										new StringBuffer(new StringBuffer().append("D").append(3 + index).toString()),
										index);
								animFrame4[index] = 0;
								index++;
							}
							layerOffsets[0] = 208 - enemyY[0];
						} else if (difficulty == 3) {
							allocateLayers(2);
							colors[0] = 9682172;
							layerOffsets[0] = 0;
							layerOffsets[1] = 0;
							index = 0;
							while (index < layerCount) {
								setLayerImage(
										new StringBuffer(new StringBuffer().append("D").append(4 + index).toString()),
										index);
								animFrame4[index] = 0;
								index++;
							}
							layerOffsets[0] = 208 - enemyY[0];
							layerOffsets[1] = 208 - enemyY[1];
						}
					}
					// Gameplay key codes replace the menu table before the level starts, so keys
					// map to the game table from this frame on.
					if (loadStep == 100) {
						activeTable = gameCodes;
						setClip(0, 0, 176, 208);
						loadLevel();
						initLevel();
						scrollTo(cursorX, cursorY);
						drawAllRows();
						loaded = 1;
						blinkPhase = -1;
						listIndex = 0;
					}
					// The increments must stay in step with the step numbers tested above: 80, 85,
					// 87, 90, 95, 100. A mismatch would leave loadStep on a value no branch
					// handles, and loading would stall.
					if (loadStep == 80) {
						loadStep += 5;
					} else if (loadStep == 85) {
						loadStep += 2;
					} else if (loadStep == 87) {
						loadStep += 3;
					} else if (loadStep == 90) {
						loadStep += 5;
					} else if (loadStep == 95) {
						loadStep += 5;
					}
					drawProgressBar(0, 188, 176, 20, loadStep, 100, 0,
							-16776961, g);
				} else {
					if (blinkPhase == 0) {

					}
					if (listIndex == 0) {
						if ((keyState & 0x80) != 0) {
							nextScreen = fadeTimer = 0x12;
						}
						if ((flags & 0x20) != 0) {
							endPlay();
						}
						findNearbyObjects();
						updatePlayer2();
						renderFrame();
					} else if ((keyState & 0x80) != 0) {
						nextScreen = fadeTimer = 0x12;
					}
					// The value 10 in gameOver triggers level teardown once. It is set to -1
					// first, so the teardown does not repeat on the next frame.
					if (gameOver == 10) {
						gameOver = -1;
						unloadLevel();
						nextScreen = fadeTimer = 0x0e;
					}
				}
				frameDelay = 100;
			}
			hidden = false;
		}
		// The Graphics object is valid only during this paint, so the references are dropped to
		// keep later code from drawing with it.
		graphics = null;
		screenGraphics = null;
	}
}
