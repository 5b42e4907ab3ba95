package game2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable,
		PlayerListener {
	public long startTime;
	public long frameDelay;
	public long elapsedTime;
	public int tick = 0;
	public int speed = 1;
	public byte[] buffer;
	public static Font font;
	public int[] levelSteps;
	public int[] colors;
	public byte bodyState;
	public int highScore;
	public byte[] mapData;
	public byte[] blockMap;
	public byte[] attributeMap;
	public int[] playerPos;
	public byte[] actionStates;
	public byte animFrame2;
	public byte actionFlag;
	public byte dying;
	public byte exitSide;
	public byte lives;
	public byte coinCount;
	public byte ammo2;
	public int unlockMask;
	public byte ammo;
	public short bonus;
	public short cursorX2;
	public byte[] entryData;
	public byte[] itemData;
	public byte[] activeIds;
	public byte activeCount2;
	public byte attackFlag;
	public byte dashFlag;
	public byte gameOver;
	public byte needRedraw;
	public byte collectedBits;
	public int coins;
	public byte choice;
	public int[] bonusTable;
	public short[] objectX;
	public short[] objectY;
	public short[] entryState;
	public short[] entryFlags;
	public short[] itemX;
	public byte[] flagData;
	public byte contactState;
	public byte currentMove;
	public byte animFrame;
	public byte lifeCount;
	public byte gravity;
	public byte charIndex;
	public byte actionTimer;
	public int clipY;
	public int stageTime;
	public int tileY;
	public int loadedLevel;
	public int rangeValue;
	public int levelCounter;
	public int reloadTimer;
	public byte jumpPhase = 0;
	public byte index;
	public byte scanIndex;
	public byte hasEntered;
	public int pixelWidth;
	public int objBase;
	public int clipX;
	public int clipY2;
	public int baseIndex;
	public int clipHeight2;
	public short flags;
	public byte colCount;
	public byte action;
	public byte drawFlag;
	public byte actionIndex;
	public int invulnTimer;
	public int shadowColor;
	public int backgroundColor;
	public byte difficulty = 1;
	public byte levelIndex2 = 1;
	public int dialogPage = 0;
	public byte fadeTimer = 1;
	public byte nextScreen = 1;

	/**
	 * Applies once per hit: bit 0x20 of currentMove blocks repeats until it is cleared elsewhere.
	 */
	public void knockBack(int dx, int dy) {
		if ((currentMove & 0x20) == 0) {
			// Allows knockback
			bonusTable[activeIds[index]] = 0x020023;
			objectX[activeIds[index]] -= dx;
			objectY[activeIds[index]] -= dy;
			currentMove = (byte) (currentMove | 0x20);
			animFrame = 0;
		}
	}

	/**
	 * Each item record is 8 bytes: x and y as little-endian 16-bit, width, height, type, then a
	 * packed byte whose low nibble is a bit in coins and high nibble the exit side.
	 */
	public void checkTrigger(int x, int y) {
		// Check character hit specific object
		for (index = 0; index < cursorX2; index++) {
			baseIndex = index * 8;
			clipX = toUnsigned(itemData[baseIndex + 0]) + (toUnsigned(itemData[baseIndex + 0 + 1]) << 8);
			clipY2 = toUnsigned(itemData[baseIndex + 2]) + (toUnsigned(itemData[baseIndex + 2 + 1]) << 8);
			if (itemData[baseIndex + 7] != -1) {
				if (isOnScreen(clipX) != 0) {
					if (x > clipX) {
						if (x < clipX + itemData[baseIndex + 4]) {
							if ((coins & (1 << (itemData[baseIndex + 7] & 0xf))) == 0) {
								if (y > clipY2) {
									if (y < clipY2 + itemData[baseIndex + 5]) {
										// Type 14 fires once: its coins bit is set and byte 7
										// becomes -1 so later scans skip it, and a screen change
										// starts.
										if (itemData[baseIndex + 6] == 14) {
											exitSide = (byte) (itemData[baseIndex + 7] >> 4);
											coins |= (1 << (itemData[baseIndex + 7] & 0xf));
											itemData[baseIndex + 7] = -1;
											fadeTimer = 18;
											nextScreen = 18;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public void scanActions() {
		for (index = 0; index < activeCount2; index++) {
			// Objects with bit 2 of their state byte set are skipped.
			if (!((entryData[activeIds[index] * 8 + 3] & 2) != 0)) {
				if (actionStates[3] == 0) {
					actionStates[3] = checkObjectHit(playerPos[0] - 10,
							playerPos[1], (byte) 20, (byte) 30,
							activeIds[index],
							entryData[(activeIds[index] * 8) + 6]);
					handleAction(index, 3);
					if (actionStates[3] != 0) {
						actionIndex = index;
						// After the first hit, the scan restarts from 0 to look for a second
						// object under the player's feet one pixel higher.
						index = 0;
					}
				} else {
					if (actionStates[4] == 0) {
						if (actionIndex != index) {
							actionStates[4] = checkObjectHit(playerPos[0] - 10,
									playerPos[1] - 1, (byte) 20, (byte) 30,
									activeIds[index],
									entryData[(activeIds[index] * 8) + 6]);
						}
					}
				}
				// Stops once both slots hold a contact.
				if (actionStates[3] != 0) {
					if (actionStates[4] != 0) {
						break;
					}
				}
			}
		}
	}

	public void fixPlayerPosition() {
		// Keeps the player at least 6 px from the left edge so the left probe below never reads a
		// negative x.
		if (playerPos[0] - 6 <= 0) {
			playerPos[0] = 6;
		}
		actionStates[1] = getTileType(playerPos[0] - 6, playerPos[1] - 1);
		actionStates[2] = getTileType(playerPos[0] + 6, playerPos[1] - 1);
		if (difficulty == 2) {
			findPlatform(playerPos[0], playerPos[1] - 30);
		}
		// Type 8 tiles push the player 6 px back out on the side that touched them.
		if (actionStates[1] == 8) {
			playerPos[0] += 6;
		}
		if (actionStates[2] == 8) {
			playerPos[0] -= 6;
		}
	}

	public void setStandAnim() {
		animFrame2 = 0;
		if ((flags & 0x08) != 0) {
			action = 0;
		} else {
			action = 1;
		}
	}

	public void setWalkAnim() {
		animFrame2 = 0;
		if ((flags & 0x08) != 0) {
			action = 2;
		} else {
			action = 3;
		}
	}

	public byte getTileType(int x, int y) {
		// Tiles are 16 px and blocks are 4x4 tiles. For x=100: tile 6, column 2 within the block,
		// block column 1.
		stageTime = x >> 4;
		tileY = y >> 4;
		loadedLevel = stageTime & 0x03;
		rangeValue = tileY & 0x03;
		stageTime = stageTime >> 2;
		tileY = tileY >> 2;
		// highScore is used as the block map's row width in blocks; a negative or off-map x or y
		// indexes outside blockMap.
		levelCounter = stageTime + tileY * highScore;
		// Each block owns 16 mapData bytes, one per tile, indexed by row * 4 + column.
		reloadTimer = (new Byte(blockMap[levelCounter]).intValue() << 4) + loadedLevel + (rangeValue << 2);
		reloadTimer = new Byte(mapData[reloadTimer]).intValue();
		if (reloadTimer < 0) {
			// mapData entries are treated as unsigned 0..255 indexes into attributeMap.
			reloadTimer = reloadTimer + 0x100;
		}
		reloadTimer = new Byte(attributeMap[reloadTimer]).intValue() & 0x0f;
		// Top y and left x in pixels of the tile, kept for slope snapping in adjustSlope and
		// moveVertically.
		backgroundColor = (tileY << 6) + (rangeValue << 4);
		shadowColor = (stageTime << 6) + (loadedLevel << 4);
		return (byte) reloadTimer;
	}

	public byte getWallResult(int x) {
		// A wall contact only counts while flags bits 0x40 and 0x80 are both clear.
		if (x < clipX) {
			if ((flags & 0x40) == 0) {
				if ((flags & 0x80) == 0) {
					return 0x10;
				}
			}
		} else {
			if ((flags & 0x40) == 0) {
				if ((flags & 0x80) == 0) {
					return 0x11;
				}
			}
		}

		return 0;
	}

	// Returns the collision result code of the given box against an object
	public byte checkObjectHit(int x, int y, byte width, byte height,
			byte objIndex, byte shape) {
		// Hit test of a box (x, y = bottom edge, width, height) against one object's shape.
		// Returns 0 for no contact, 0x0e pickup, 0x0f hurt, 0x10/0x11 wall from left/right, 0x12
		// to 0x15 special contacts; handleAction dispatches on these codes.
		objBase = objIndex * 8;
		clipX = objectX[objIndex] + entryState[objIndex];
		clipY2 = objectY[objIndex] + entryFlags[objIndex];
		// flagData holds four bytes per shape: x offset, y offset, width, height. Shape 3 uses
		// entries 12 to 15.
		clipX += flagData[(shape << 2) + 0];
		clipY2 += flagData[(shape << 2) + 1];
		// Cast to byte, so a vertical gap outside -128..127 wraps and can fall back into the
		// landing window below.
		drawFlag = (byte) (y - clipY2);
		// These codes are pickups; they skip the solid/enemy tests and only get the plain overlap
		// test in the else branch.
		if (bonusTable[objIndex] != 0x020010 && bonusTable[objIndex] != 0x020011
				&& bonusTable[objIndex] != 0x020012 && bonusTable[objIndex] != 0x020015
				&& bonusTable[objIndex] != 0x020013 && bonusTable[objIndex] != 0x020014
				&& bonusTable[objIndex] != 0x020027 && bonusTable[objIndex] != 0x020020) {
			// Horizontal overlap holds if the left edge, the right edge, or the whole object lies
			// inside the box's span.
			if (x >= clipX
					&& x <= clipX + flagData[(shape << 2) + 2]
					|| (x + (width)) >= clipX
					&& (x + (width)) <= clipX
							+ flagData[(shape << 2) + 2]
					|| x < clipX
					&& (x + (width)) >= clipX
							+ flagData[(shape << 2) + 2]) {
				// Landing window: the box's bottom lies within invulnTimer pixels above and under
				// 6 pixels below the object's top.
				if (drawFlag <= invulnTimer && drawFlag > -6) {
					if ((playerPos[0] - 5 + (width >> 1)) >= clipX
							&& (playerPos[0] - 5 + (width >> 1)) <= clipX
									+ flagData[(shape << 2) + 2]
							|| (playerPos[0] - 5) < clipX
							&& (playerPos[0] - 5 + (width >> 1)) >= clipX
									+ flagData[(shape << 2) + 2]
							|| (playerPos[0] - 5) >= clipX
							&& (playerPos[0] - 5) <= clipX
									+ flagData[(shape << 2) + 2]
							|| (playerPos[0] - 5) >= clipX
							&& (playerPos[0] - 5 + (width >> 1)) <= clipX
									+ flagData[(shape << 2) + 2]) {
						if (bonusTable[objIndex] == 0x02000c
								|| bonusTable[objIndex] == 0x02000e
								|| bonusTable[objIndex] == 0x040010
								|| bonusTable[objIndex] == 0x040013
								|| bonusTable[objIndex] == 0x030005
								|| bonusTable[objIndex] == 0x030007
								|| bonusTable[objIndex] == 0x0a0008
								|| bonusTable[objIndex] == 0x040006
								|| bonusTable[objIndex] == 0x040008) {
							// Code 0x0a0008 only hurts once its state byte is above 2; in lower
							// states the top contact returns 0.
							if (!(bonusTable[objIndex] == 0x0a0008)
									|| entryData[objBase + 0] > 2) {
								return 0x0f;
							}
						} else {
							if (bonusTable[objIndex] == 0x020017
									&& choice == 0) {
								return 0x12;
							} else {
								if (bonusTable[objIndex] == 0x0a0000) {
									if (entryData[objBase + 0] > 1) {
										return getWallResult(playerPos[0] - 5);
									} else {
										return 0x0f;
									}
								} else {
									if (bonusTable[objIndex] == 0x02001b
											&& (entryData[objBase
													+ 3] & 0x10) == 0
											&& (flags & 0x01) != 0) {
										return 0x13;
									} else {
										if ((bonusTable[objIndex] == 0x030001)
												|| (bonusTable[objIndex] == 0x030003)
												|| (bonusTable[objIndex] == 0x040004)
												|| (bonusTable[objIndex] == 0x040016)) {
											if (entryData[objBase
													+ 0] == 0) {
												if (bonusTable[objIndex] == 0x030001) {
													// Writes through baseIndex, which holds whatever the
													// last caller left in it, not objBase.
													entryData[baseIndex + 7] = 3;
												}
												if (bonusTable[objIndex] == 0x030003
														&& (flags & 0x01) != 0
														&& invulnTimer < 0) {
													return 0;
												} else {
													return getWallResult(playerPos[0] - 5);
												}
											}
										} else {
											if (bonusTable[objIndex] == 0x040000
													&& entryData[objBase
															+ 0] != 0) {
												return getWallResult(playerPos[0] - 5);
											} else {
												if (bonusTable[objIndex] == 0x0a000f) {
													// Riding this object snaps the player's y onto the
													// object's top before the result is returned.
													playerPos[1] = clipY2;
													return 0x14;
												} else {
													if (bonusTable[objIndex] == 0x04000a) {
														playerPos[1] = clipY2;
														return 0x15;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				} else if ((clipY2 < y || clipY2 < y - (height))
						&& (clipY2 + flagData[(shape << 2) + 3] > y
						|| clipY2 + flagData[(shape << 2) + 3] > y - (height))) {
					if (bonusTable[objIndex] == 0x02001b
							&& (entryData[objBase + 3] & 0x10) == 0
							&& (flags & 0x01) != 0) {
						return 0x13;
					}
					if (bonusTable[objIndex] == 0x030003
							|| bonusTable[objIndex] == 0x02000c
							|| bonusTable[objIndex] == 0x030001
							|| bonusTable[objIndex] == 0x02000e
							|| bonusTable[objIndex] == 0x030005
							|| bonusTable[objIndex] == 0x030007
							|| bonusTable[objIndex] == 0x040006
							|| bonusTable[objIndex] == 0x040008
							|| bonusTable[objIndex] == 0x0a0000
							|| bonusTable[objIndex] == 0x040010
							|| bonusTable[objIndex] == 0x040013
							|| bonusTable[objIndex] == 0x040016
							|| bonusTable[objIndex] == 0x0a0008) {
						if (bonusTable[objIndex] == 0x030001) {
							entryData[baseIndex + 7] = 3;
						}
						if (bonusTable[objIndex] == 0x030003
								&& (flags & 0x01) != 0
								&& invulnTimer < 0) {
							return 0;
						}
						return getWallResult(x);
					}
					if (bonusTable[objIndex] == 0x040004
							&& entryData[objBase + 0] == 0) {
						return getWallResult(x);
					}
					if (bonusTable[objIndex] == 0x040000
							&& entryData[objBase + 0] != 0) {
						return getWallResult(x);
					}
				}
			}
		} else {
			// Pickups only need the box to overlap the object; choice > 0 makes every listed code
			// collectable.
			if ((x >= clipX && x <= clipX + flagData[(shape << 2) + 2])
					|| ((x) + (width)) >= clipX
					&& ((x) + (width)) <= clipX + flagData[(shape << 2) + 2]
					|| (x) < clipX
					&& ((x) + (width)) >= clipX
							+ flagData[(shape << 2) + 2]) {
				if ((clipY2 < y && clipY2 > y - (height))
						|| (clipY2 + flagData[(shape << 2) + 3]) < y
						&& (clipY2 + flagData[(shape << 2) + 3]) > y
								- (height)) {
					if (choice > 0) {
						return 14;
					} else {
						if (bonusTable[objIndex] != 0x020010 && bonusTable[objIndex] != 0x020011
								&& bonusTable[objIndex] != 0x020012) {
							return 0x0E;
						}
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Sets bit 0x10 in the state byte of the first listed object containing point (x, y) and
	 * returns 1; returns 0 when none does.
	 */
	public int checkSpriteHit(int x, int y) {
		scanIndex = 0;
		while (scanIndex < activeCount2) {
			clipX = objectX[activeIds[scanIndex]]
					+ entryState[activeIds[scanIndex]];
			clipY2 = objectY[activeIds[scanIndex]]
					+ entryFlags[activeIds[scanIndex]];
			if ((bonusTable[activeIds[scanIndex]] == 0x020017
					|| bonusTable[activeIds[scanIndex]] == 0x02000c
					|| bonusTable[activeIds[scanIndex]] == 0x02000e
					|| bonusTable[activeIds[scanIndex]] == 0x0a0000
					|| bonusTable[activeIds[scanIndex]] == 0x040010
					|| bonusTable[activeIds[scanIndex]] == 0x040013
					|| bonusTable[activeIds[scanIndex]] == 0x030005 || bonusTable[activeIds[scanIndex]] == 0x030007)
					|| bonusTable[activeIds[scanIndex]] == 0x0a0008
					|| bonusTable[activeIds[scanIndex]] == 0x040006
					|| bonusTable[activeIds[scanIndex]] == 0x040008
					|| bonusTable[activeIds[scanIndex]] == 0x02001b) {
				objBase = activeIds[scanIndex] * 8;
				clipHeight2 = entryData[objBase + 6];
				clipX += flagData[(clipHeight2 << 2) + 0];
				clipY2 += flagData[(clipHeight2 << 2) + 1];
				if (x >= clipX
						&& x <= clipX
								+ flagData[(clipHeight2 << 2) + 2]
						&& y > clipY2
						&& clipY2
								+ flagData[(clipHeight2 << 2) + 3] > y) {
					if (bonusTable[activeIds[scanIndex]] == 0x020017) {
						entryData[objBase + 0] = 0;
					}
					entryData[objBase + 3] = (byte) (entryData[objBase + 3] | 0x10);
					return 1;
				}
			}
			scanIndex++;
		}
		return 0;
	}

	public void adjustSlope(int index) {
		// Offset of the probe x into the tile, 0..15. Each contactState sets a different surface
		// height: 3 rises one px per px, 2 falls, 4 to 7 are half-slope pieces offset by 0 or 8.
		if (clipX - shadowColor >= 0) {
			if (contactState == 3) {
				entryFlags[index] = (short) -(objectY[index] - (backgroundColor + (clipX - shadowColor)));
			} else {
				if (contactState == 2) {
					entryFlags[index] = (short) -(objectY[index] - (backgroundColor + (16 - (clipX - shadowColor))));
				} else {
					if (contactState == 4) {
						entryFlags[index] = (short) -(objectY[index] - (backgroundColor
								+ 8 + ((16 - (clipX - shadowColor)) >> 1)));
					} else {
						if (contactState == 5) {
							entryFlags[index] = (short) -(objectY[index] - (backgroundColor + ((16 - (clipX - shadowColor)) >> 1)));
						} else {
							if (contactState == 6) {
								entryFlags[index] = (short) -(objectY[index] - (backgroundColor + ((clipX - shadowColor) >> 1)));
							} else {
								if (contactState == 7) {
									entryFlags[index] = (short) -(objectY[index] - (backgroundColor
											+ 8 + ((clipX - shadowColor) >> 1)));
								}
							}
						}
					}
				}
			}
		}
	}

	public void moveVertically(int index, int dy) {
		byte pending = 0;
		clipX = objectX[index] + entryState[index];
		clipY2 = objectY[index] + entryFlags[index];
		// Probes the tile under the object's feet after moving dy plus the fall speed held in
		// entry byte 1.
		contactState = getTileType(clipX, clipY2 + dy
				+ entryData[(index * 8) + 1]);
		if (contactState == 1) {
			// Snap onto the top of the tile
			entryFlags[index] = (short) -(objectY[index] - backgroundColor);
		}

		adjustSlope(index);
		// Keeps the first probe's result in case the re-probe one pixel above the new position
		// finds open space.
		pending = contactState;
		clipX = objectX[index] + entryState[index];
		clipY2 = objectY[index] + entryFlags[index];
		if (contactState == 1) {
			contactState = getTileType(clipX, clipY2 - 0x01);
		}
		if (contactState != 0) {
			adjustSlope(index);
		} else {
			contactState = pending;
		}
		// Standing on ground cancels this step's dy and zeroes fall speed; otherwise the fall
		// speed is added to the offset.
		if (contactState != 0) {
			entryFlags[index] -= dy;
			entryData[(index * 8) + 1] = 0;
		} else {
			entryFlags[index] += entryData[(index * 8) + 1];
		}
	}

	public void findPlatform(int x, int y) {
		// Leaves gameOver as the last item whose itemX is left of x; if none is, it keeps its old
		// value.
		for (index = 0; index < needRedraw; index++) {
			if (x > itemX[index]) {
				gameOver = index;
			}
		}
	}

	/**
	 * The index parameter shadows the field; the object code is read through the field this.index,
	 * and the state bytes through the parameter.
	 */
	public void handleAction(int index, int slot) {
		pixelWidth = bonusTable[activeIds[this.index]];
		baseIndex = activeIds[index] * 0x08;
		if (actionStates[slot] == 0x0e) {
			// Coin, ammo, life or energy handler
			if (pixelWidth == 0x020010
					|| pixelWidth == 0x020011
					|| pixelWidth == 0x020012) {
				// Refills only below the cap of 20 and clamps after adding, so 18 plus 5 gives 20.
				if (ammo2 < 20) {
					entryData[baseIndex + 3] = (byte) (entryData[baseIndex + 3] | 0x01);
					entryData[baseIndex + 7] = 0;
					if (pixelWidth == 0x020010) {
						ammo2 += 2;
					} else {
						if (pixelWidth == 0x020011) {
							ammo2 += 5;
						} else {
							if (pixelWidth == 0x020012) {
								ammo2 += 8;
							}
						}
					}
					if (ammo2 > 20) {
						ammo2 = 20;
					}
					entryData[baseIndex + 5] = 0;
					playMusic(2, 0, speed, 1); // Sound 2
				}
			} else {
				if (pixelWidth == 0x020027) {
					// levelIndex2 starts at 1, so level 1 sets bit 0.
					unlockMask |= (1 << levelIndex2 - 1);
					entryData[baseIndex + 5] = 0;
					entryData[baseIndex + 3] = (byte) (entryData[baseIndex + 3] | 0x01);
					playMusic(2, 0, speed, 1);
				} else if (pixelWidth == 0x020015) {
					entryData[baseIndex + 3] = (byte) (entryData[baseIndex + 3] | 0x01);
					coinCount++;
					// The 11th coin wraps the counter to 0 and adds a life, capped at 9.
					if (coinCount > 10) {
						coinCount = 0;
						lives++;
					}
					if (lives > 9) {
						lives = 9;
					}
					playMusic(2, 0, speed, 1);
				} else if (pixelWidth == 0x020013
						|| pixelWidth == 0x020014) {
					// max or add ammo
					if (pixelWidth == 0x020014) {
						// Code 0x020014 adds lifeCount, clamped to it below; code 0x020013 adds
						// one.
						if (ammo < lifeCount) {
							ammo += lifeCount;
							entryData[baseIndex + 3] = (byte) (entryData[baseIndex + 3] | 0x01);
							playMusic(2, 0, speed, 1);
						}
					} else {
						if (ammo < lifeCount) {
							ammo++;
							entryData[baseIndex + 3] = (byte) (entryData[baseIndex + 3] | 0x01);
							playMusic(2, 0, speed, 1);
						}
					}
					if (ammo > lifeCount) {
						ammo = lifeCount;
					}
				} else if (pixelWidth == 0x020020) {
					// Add Max life
					if (lifeCount < 5) {
						lifeCount++;
					}
					entryData[baseIndex + 3] = (byte) (entryData[baseIndex + 3] | 0x01);
					collectedBits |= (1 << entryData[baseIndex + 5]);
					playMusic(2, 0, speed, 1);
				}
			}

			actionStates[slot] = 0;
		} else if (actionStates[slot] == 0x0f) {
			if (pixelWidth == 0x02000c
					|| pixelWidth == 0x02000e
					|| pixelWidth == 0x040006
					|| pixelWidth == 0x040008
					|| pixelWidth == 0x0a0000
					|| pixelWidth == 0x040010
					|| pixelWidth == 0x040013
					|| pixelWidth == 0x030005
					|| pixelWidth == 0x030007 || pixelWidth == 0x0a0008) {
				flags |= 1;
				flags &= ~0x1000;
				charIndex = 4;
				actionTimer = 8;
				attackFlag = 1;
				colCount = 0;
				// Hurt knockback: invulnTimer is set to half the gravity value and it widens the
				// landing window in checkObjectHit.
				invulnTimer = gravity >> 1;
				jumpPhase = 0;
				setWalkAnim();
				actionStates[slot] = 0;
				entryData[baseIndex + 3] |= 0x10;
			}
		} else if (actionStates[slot] == 0x14) {
			// Each call advances the object's counter in byte 5 up to 10, then its stage in byte 0
			// up to 3; only after that does the player take damage.
			actionStates[slot] = 0x01;
			if (entryData[baseIndex + 5] < 10) {
				entryData[baseIndex + 5]++;
				entryData[baseIndex + 7] = 1;
			} else {
				if (entryData[baseIndex + 0] < 3) {
					entryData[baseIndex + 0]++;
				} else {
					entryData[baseIndex + 7] = 3;
					entryData[baseIndex + 5] = 0;
					hasEntered = 1;
					flags = (short) (flags | 0x01);
					attackFlag = 1;
					invulnTimer = gravity >> 1;
					if (!((flags & 0x40) != 0)) {
						flags = (short) (flags | 0x40);
						if ((flags & 0x08) != 0) {
							action = 8;
						} else {
							action = 7;
						}

					}
					
					// Damage takes ammo first; at 0 a life is lost and ammo refills, and going
					// below 0 lives clears flags bit 0x20.
					if(ammo > 0){
						ammo--;
					}else
					{
						lives--;
						flags |= 0x100;
						actionFlag = 0;
						if (lives >= 0) {
							ammo = lifeCount;
						} else {
							flags &= ~0x20;
							playMusic(1, 0, speed, 1);
						}
					}
				}
			}
		} else if (actionStates[slot] == 0x10
				|| actionStates[slot] == 0x11) {
			// Bit 0x40 marks a wall bounce in progress, so each contact costs ammo only once until
			// it is cleared.
			if (!((flags & 0x40) != 0)) {
				flags = (short) (flags | 0x40);
				if (actionStates[slot] == 0x10) {
					if ((flags & 0x08) != 0) {
						flags &= ~0x08;
					}
					action = 7;
				} else {
					if (!((flags & 0x08) != 0)) {
						flags |= 0x08;
					}
					action = 8;
				}
				if (hasEntered == 0) {
					actionStates[slot] = 0;
				} else {
					actionStates[slot] = 1;
				}
				if (pixelWidth == 0x040016) {
					dying = 1;
					playMusic(1, 0, speed, 1);
					nextScreen = 18;
					fadeTimer = 18;
				}
				
				if(ammo > 0){
					ammo--;
				}else
				{
					lives--;
					flags |= 0x100;
					actionFlag = 0;
					if (lives >= 0) {
						ammo = lifeCount;
					} else {
						flags &= ~0x20;
						
					}
				}
			}
		} else if (actionStates[slot] == 0x12) {
			// Only takes hold while invulnTimer is positive and bit 0x200 is not already set.
			if (!((flags & 0x200) != 0)) {
				if (invulnTimer > 0) {
					flags = (short) (flags | 0x0200);
					playerPos[0] = objectX[activeIds[index]] + 12;
					playerPos[1] = objectY[activeIds[index]];
					entryData[baseIndex + 3] |= 0x40;
				}
			}
			actionStates[slot] = 0x00;
		} else if (actionStates[slot] == 0x13) {
			if (entryData[baseIndex + 0] == 0) {
				flags = (short) (flags | 0x0400);
				dashFlag = 1;
				playerPos[0] = objectX[activeIds[index]]
						+ entryState[activeIds[index]];
				playerPos[1] = objectY[activeIds[index]]
						+ entryFlags[activeIds[index]];
				jumpPhase = 0;
			}
			actionStates[slot] = 0x00;
		} else if (actionStates[slot] == 0x15) {
			actionStates[slot] = 1;
			
			flags |= 1;
			flags &= ~0x1000;
			charIndex = 4;
			actionTimer = 8;
			attackFlag = 1;
			colCount = 0;
			invulnTimer = gravity;
			jumpPhase = 0;
			setWalkAnim();
			entryData[baseIndex + 5] = (byte) 1;

		} else {
			

			if (pixelWidth == 0x0a000f) {
				if (entryData[baseIndex + 7] == 1) {
					entryData[baseIndex + 7] = 2;
				}
			}
		}
	}
	
	
}
