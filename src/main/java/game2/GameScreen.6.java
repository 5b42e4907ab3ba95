package game2;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.PlayerListener;

// Main game canvas: player movement and tile collision, cached loading of image sheets
// and text, and saving and loading of settings.
public class GameScreen
    extends GameCanvas
    implements Runnable, PlayerListener {
  public long startTime;
  public long frameDelay;
  public long elapsedTime;
  public StringBuffer message = null;
  public int speed = 1;
  public byte stage;
  public byte[] tileData;
  public short[] entryValues;
  public static Font font;
  public int[] pressedQueue;
  public int currentKeys;
  public int[] activeTable;
  public Random random;
  public int[] enemyTypes;
  public int[] stateTable;
  public byte bodyState;
  public int mapWidth;
  public int groundY;
  public byte[] blockMap;
  public TiledLayer tileLayer;
  public Image tilesetImage;
  public int[] playerPos;
  public byte[] actionStates;
  public byte animFrame2;
  public byte effectFrame;
  public byte actionFlag;
  public byte dying;
  public byte lives;
  public short frameCounter;
  public short stepCounter;
  public byte[] stateBytes;
  public byte attackFlag;
  public byte inputLock;
  public byte choice;
  public short[] layerValues;
  public byte currentMove;
  public byte charIndex;
  public byte jumpLimit;
  public int scrollOffset;
  public byte attackIndex = -1;
  public byte jumpPhase = 0;
  public byte pendingMode;
  public byte currentSpeed;
  public byte hasEntered;
  public int savedGroundY;
  public int clipHeight2;
  public short flags;
  public byte action;
  public byte animState2;
  public int invulnTimer;
  public int borderColor;
  public int shadowColor;
  public int backgroundColor;
  public byte difficulty = 1;
  public byte[] cacheSlots;
  public short[][] frameXOffsets;
  public short[][] collisionTiles;
  public short[][] frameWidths;
  public short[][] enemyOffsets;
  public short[][] itemOffsets;
  public short[][] sourceY;
  public Image[] images;
  public int clipX2;
  public int clipY3;
  public int clipWidth;
  public int clipHeight;
  public int imageLoadStep = 0;
  public byte levelIndex;
  public byte[] colorTable;
  public StringBuffer[][] dialogLines;
  public int dialogPage = 0;
  public int[][] animFrames;
  public byte fadeTimer = 1;
  public byte nextScreen = 1;
  public byte cheatFlag = 0;
  public int selectedSlot = -1;

  /**
   * For slope tile types 2..7, sets the player's y from the distance past shadowColor: full slopes
   * rise or fall one pixel per pixel, half slopes one per two, offset 0, 8 or 16 from
   * backgroundColor.
   */
  public void updateArcY() {
    if (playerPos[0] - shadowColor >= 0) {
      if (actionStates[0] == 3) {
        playerPos[1] = backgroundColor + (playerPos[0] - shadowColor);
      } else if (actionStates[0] == 2) {
        playerPos[1] = backgroundColor + 16 - (playerPos[0] - shadowColor);
      } else if (actionStates[0] == 4) {
        playerPos[1] = backgroundColor + 16 - ( (playerPos[0] - shadowColor) >> 1);
      } else if (actionStates[0] == 5) {
        playerPos[1] = backgroundColor + 8 - ( (playerPos[0] - shadowColor) >> 1);
      } else if (actionStates[0] == 6) {
        playerPos[1] = backgroundColor + ( (playerPos[0] - shadowColor) >> 1);
      } else if (actionStates[0] == 7) {
        playerPos[1] = backgroundColor + 8 + ( (playerPos[0] - shadowColor) >> 1);
      }
    }
  }

  public void updatePlayer2() {
    if (action != -1) {
      if ( (flags & 64) != 0) {
        if (inputLock < 5) {
          inputLock++;
          if (hasEntered == 0) {
            if ( (flags & 8) != 0) {
              playerPos[0] = playerPos[0] + 6;
            } else {
              playerPos[0] = playerPos[0] - 6;
            }
          }
        } else {
          // 65471 clears bit 64 and bit 128 starts a second ten-frame phase.
          flags = (short) (flags & 65471);
          flags = (short) (flags | 128);
          inputLock = 0;
          if (hasEntered == 1) {
            hasEntered = 0;
          }
          if ( (lives == 0 && ammo < 0) || lives < 0) {
            dying = 1;
            playMusic(1, 0, speed, 1);
            nextScreen = 18;
            fadeTimer = 18;
          }
          if ( (flags & 1) != 0) {
            setWalkAnim();
          } else {
            setStandAnim();
          }
        }
      }
      if ( (flags & 128) != 0) {
        if (inputLock < 10) {
          inputLock++;
        } else {
          flags = (short) (flags & 65407);
          inputLock = 0;
        }
      }
      // Stops the rise once the player nears or would pass groundY this frame.
      if (difficulty == 2) {
        currentSpeed = (byte) invulnTimer;
        if (currentSpeed > jumpLimit) {
          currentSpeed = jumpLimit;
        }
        if (playerPos[1] > groundY - 12 ||
            playerPos[1] + currentSpeed >= groundY) {
          flags = (short) (flags & 65279);
          flags = (short) (flags | 2048);
          action = -1;
          effectFrame = 0;
        }
      }
      // tile collision
      actionStates[3] = 0;
      actionStates[4] = 0;
      if ( (flags & 2048) == 0) {
        if ( (flags & 1) != 0) {
          if ( (flags & 2048) == 0) {
            if (playerPos[0] - 6 - 8 > 0 &&
                playerPos[0] + 6 + 8 < mapWidth - 6) {
              actionStates[0] = getTileType(playerPos[0],
                                            playerPos[1] + invulnTimer + charIndex);
              if ( (actionStates[0] == 1 || (flags & 2048) != 0) &&
                  choice == 0 && playerPos[1] - backgroundColor <= 13) {
                playerPos[1] = backgroundColor;
              }
              if (actionStates[0] == 8) {
                invulnTimer = 1;
              }
              clipHeight2 = playerPos[1];
              borderColor = backgroundColor;
              updateArcY();
              // Limits a slope step to 8 pixels down per frame.
              if (playerPos[1] - clipHeight2 > 8) {
                playerPos[1] = clipHeight2 + 8;
              }
              fixPlayerPosition();
            } else {

              actionStates[0] = getTileType(playerPos[0], playerPos[1] + invulnTimer);
              fixPlayerPosition();
            }
            if ( (action != 6 && (flags & 512) == 0) && (flags & 1024) == 0) {
              scanActions();
            }
            if (actionStates[0] == 0 && actionStates[3] == 0 || invulnTimer < 0) {
              playerPos[1] = playerPos[1] + invulnTimer; //直落
            } else if (borderColor - playerPos[1] <= invulnTimer &&
                       borderColor - playerPos[1] > 0) {
              // snap onto the ground when it is within this frame's fall
              playerPos[1] = playerPos[1] + (borderColor - playerPos[1]);
            }
            invulnTimer = invulnTimer + charIndex;
            if (invulnTimer > jumpLimit) {
              invulnTimer = jumpLimit;
            }
          }
        } else {
          if ( (flags & 2048) == 0) {
            if (playerPos[0] - 6 - 8 > 0 &&
                playerPos[0] + 6 + 8 < mapWidth - 6) {
              actionStates[0] = getTileType(playerPos[0], playerPos[1] + invulnTimer);
              if (actionStates[0] == 1 || actionStates[0] == 8 ||
                  (flags & 2048) != 0) {
                playerPos[1] = backgroundColor;
              }
              savedGroundY = backgroundColor;
              updateArcY();
              byte tempType = actionStates[0]; //作为二次碰撞检测的临时值
              // Re-checks one pixel higher; if that is open, the first hit is kept.
              if (tempType != 0) {
                actionStates[0] = getTileType(playerPos[0],
                                              playerPos[1] + invulnTimer - 1);
              }
              if (actionStates[0] == 0) {
                actionStates[0] = tempType;
              }
              if (tempType == 1) {
                updateArcY();
              }
              animState2 = 2;
              fixPlayerPosition();
              if (actionStates[0] == 8) {
                if (actionStates[1] == 8 || actionStates[2] == 8) {
                  actionStates[0] = 0;
                }
              } else if (actionStates[0] == 0) {
                actionStates[0] = tempType;
              }
            } else {

              actionStates[0] = getTileType(playerPos[0], playerPos[1] + invulnTimer);
              fixPlayerPosition();
            }
          }
          if ( (action != 6 && (flags & 512) == 0) && (flags & 1024) == 0) {
            scanActions();
          }
          if (actionStates[0] == 0 && (flags & 2048) == 0) {
            if (actionStates[4] == 1 ||
                ( (actionStates[3] == 1 && actionStates[3] != 10 && actionStates[3] != 9))) {
              ;
            } else {
              invulnTimer = invulnTimer + charIndex;
              playerPos[1] = playerPos[1] + invulnTimer; //直落
              if (invulnTimer > jumpLimit) {
                invulnTimer = jumpLimit;
              }
              // After three airborne frames the player counts as falling and the fall animation is
              // chosen.
              attackIndex++;
              if (attackIndex > 2) {
                flags = (short) (flags | 16);
              }
              if ( (flags & 16) != 0) {
                if ( (flags & 8) != 0) {
                  action = 2;
                } else {
                  action = 3;
                }
                if (choice == 0) {
                  animFrame2 = 1;
                } else if (choice == 1 || choice == 2) {
                  if (animFrame2 < 3) {
                    animFrame2++;
                  } else {
                    animFrame2 = 1;
                  }
                }
              }
            }
          } else {
            if ( (flags & 16) != 0) {
              if (choice == 0) {
                animFrame2 = 1;
              } else if (choice == 1 || choice == 2) {
                if (animFrame2 < 3) {
                  animFrame2++;
                } else {
                  animFrame2 = 1;
                }
              }
            }
          }
        }
      }
    }
    // Triggers are checked 30 pixels above the player's position.
    checkTrigger(playerPos[0], playerPos[1] - 30);
    currentMove = actionStates[0];
    if (currentMove == 1 || currentMove == 3 || currentMove == 2 ||
        currentMove == 6 || currentMove == 7 ||
        currentMove == 4 || currentMove == 5 ||
        currentMove == 8 || actionStates[3] == 1 || actionStates[4] == 1) {
      if (animState2 == 0) {
        animState2 = 1;
      } else {
        animState2 = 2;
      }

      // landed while falling: reset the jump state
      if (invulnTimer > 0) {
        // 61434 clears bits 1, 4 and 2048 together.
        flags = (short) (flags & 61434);
        attackFlag = 0;
        jumpPhase = 0;
        jumpLimit = 8;
        charIndex = 4;
        invulnTimer = 0;
      }
    } else {
      animState2 = 0;
    }
  }

  public int getImageLoadStepCount() {
    return 11;
  }

  /**
   * Loads one sheet per call so loading can be spread over frames; returns true after the eleventh
   * step. Entries below zero are skipped.
   */
  public boolean loadImageStep() {
    if (cacheSlots[imageLoadStep] >= 0) {
      loadImageSheet(imageLoadStep, cacheSlots[imageLoadStep]);
    }
    imageLoadStep++;
    return imageLoadStep == 11;
  }

  /**
   * Drops the cached sheet mapped to dest, if any, and marks dest unmapped.
   */
  public void releaseImageSlot(int dest) {
    byte src = cacheSlots[dest];
    if (src < 0) {
      return;
    }
    images[src] = null;
    frameXOffsets[src] = collisionTiles[src] = frameWidths[src] = enemyOffsets[
        src] = itemOffsets[src] = sourceY[src] = null;
    cacheSlots[dest] = -1;
    System.gc();
  }

  /**
   * Returns the slot holding sheet anim, otherwise loads it into the first free slot 1..10,
   * falling back to evicting slot 0. A sheet cached in slot 0 fails the > 0 test and is loaded
   * again.
   */
  public int acquireImageSlot(int anim) {
    if (cacheSlots[anim] > 0) {
      return cacheSlots[anim];
    }
    for (int data = 1; data < 11; ++data) {
      if (images[data] == null) {
        return loadImageSheet(anim, data);
      }
    }
    return loadImageSheet(anim, 0);
  }

  /**
   * Loads sheet dest into cache slot src, evicting whatever was there, and returns src. Returns at
   * once when dest is already in src and its image is present.
   */
  public int loadImageSheet(int dest, int src) {
    if (cacheSlots[dest] == (byte) src) {
      if (images[src] != null) {
        return src;
      }
    }
    // retry until the sheet has been read completely
    boolean done = false;
    // Every pass first drops whatever occupies slot src and unlinks any sheet mapped to it, so a
    // retry starts from an empty slot.
    while (!done) {
      for (int i = 0; i < 11; i++) {
        if (cacheSlots[i] == src) {
          cacheSlots[i] = -1;
        }
      }
      images[src] = null;
      frameXOffsets[src] = collisionTiles[src] = frameWidths[src] =
          enemyOffsets[src] = itemOffsets[src] = sourceY[src] = null;
      System.gc();
      try {
        InputStream resourceAsStream = getClass().getResourceAsStream(
            "D"
            + 0);
        // Skips a fixed 656-byte header before the per-sheet frame-count table.
        resourceAsStream.skip(144 + 512);
        int n = 0;
        int i;
        // Sums the 16-bit little-endian frame counts of every sheet before dest; each frame record
        // is 12 bytes, so n * 12 later skips straight to this sheet's records.
        for (i = 0; i < dest; i++) {
          n += resourceAsStream.read() | resourceAsStream.read() << 8;
        }
        // Frame count of sheet dest itself, reusing i after the loop.
        i = resourceAsStream.read() | resourceAsStream.read() << 8;
        // Consumes the remaining entries of the 11-entry count table so the stream sits at the
        // start of the frame records.
        for (int k = 0; k < (11 - dest - 1) * 2; k++) {
          resourceAsStream.read();
        }
        resourceAsStream.skip(n * 12);
        frameXOffsets[src] = new short[i];
        collisionTiles[src] = new short[i];
        frameWidths[src] = new short[i];
        enemyOffsets[src] = new short[i];
        itemOffsets[src] = new short[i];
        sourceY[src] = new short[i];
        // Each frame is six little-endian 16-bit values read in this fixed order; reordering these
        // reads shifts every later field.
        for (int k = 0; k < i; k++) {
          frameXOffsets[src][k]
              = (short)
              resourceAsStream.read();
          frameXOffsets[src][k]
              |=
              resourceAsStream.read()
              <<
              8;
          collisionTiles[src][k]
              = (short)
              resourceAsStream.read();
          collisionTiles[src][k]
              |=
              resourceAsStream.read()
              <<
              8;
          frameWidths[src][k]
              = (short)
              resourceAsStream.read();
          frameWidths[src][k]
              |=
              resourceAsStream.read()
              <<
              8;
          enemyOffsets[src][k]
              = (short)
              resourceAsStream.read();
          enemyOffsets[src][k]
              |=
              resourceAsStream.read()
              <<
              8;
          itemOffsets[src][k]
              = (short)
              resourceAsStream.read();
          itemOffsets[src][k]
              |=
              resourceAsStream.read()
              <<
              8;
          sourceY[src][k]
              = (short)
              resourceAsStream.read();
          sourceY[src][k]
              |=
              resourceAsStream.read()
              <<
              8;
        }
        resourceAsStream.close();
        images[src] =
            Image.createImage("/Z/"
                              +
                              "BS"
                              +
                              dest + ".png");
        // The mapping is recorded only after the image and all tables loaded, so a failed pass
        // leaves cacheSlots[dest] at -1.
        done = true;
        cacheSlots[dest] = (byte) src;
      } catch (Exception ex) {
        done = false;
      }
    }
    return src;
  }

  public void setClip(int x, int y, int width, int height) {
    clipX2 = x;
    clipY3 = y;
    clipWidth = width;
    clipHeight = height;
  }

  /**
   * Draws one frame clipped to the rectangle set by setClip; nothing is drawn when the visible
   * width or height is zero or less.
   */
  public void drawClippedTile(int x, int y, int type, Graphics fg, Graphics bg) {
    // type holds the sheet index in the high 16 bits and the frame index in the low 16 bits
    int anim = type >> 16;
    int data = type & 65535;
    int src = cacheSlots[anim];
    if (src < 0) {
      src = loadImageSheet(anim, 0);
    }
    int transform = 0;
    // Bit 15 of the width field marks a frame drawn mirrored; the low 15 bits are the width.
    if ( (frameWidths[src][data] & 32768) != 0) { //|--2 reverse horizontally
      transform = 2;
    }
    // Anchor offsets move the draw position from the frame's reference point to its top-left
    // corner.
    x = x - itemOffsets[src][data];
    y = y - sourceY[src][data];
    int xCopy2 = x;
    int yCopy = y;
    int tfyClip = frameWidths[src][data] & 32767;
    int tfxClip = enemyOffsets[src][data] & 32767;
    // Trims the right and bottom edges first, then the left and top, so a frame hanging over both
    // sides loses both overhangs.
    if (xCopy2 + tfyClip > clipX2 + clipWidth) {
      tfyClip = clipX2 + clipWidth - xCopy2;
    }
    if (yCopy + tfxClip > clipY3 + clipHeight) {
      tfxClip = clipY3 + clipHeight - yCopy;
    }
    if (xCopy2 < clipX2) {
      tfyClip = tfyClip - (clipX2 - xCopy2);
      xCopy2 = clipX2;
    }
    if (yCopy < clipY3) {
      tfxClip = tfxClip - (clipY3 - yCopy);
      yCopy = clipY3;
    }
    if (tfyClip > 0 && tfxClip > 0) {
      if (transform != 0) {
        // When mirrored, the source x is measured from the frame's right edge, because the left
        // side of the screen shows the right side of the source.
        fg.drawRegion(
            images[src], (frameXOffsets[src][data] + ( (frameWidths[src][data] & 32767)
                                                       - xCopy2 + x)
                          - tfyClip), (collisionTiles[src][data] +
                yCopy - y), tfyClip, tfxClip, transform, xCopy2, yCopy, 0);
      } else {
        fg.drawRegion(images[src],
                      (frameXOffsets[src][data] + xCopy2 - x), (collisionTiles[src][data] +
            yCopy - y), tfyClip, tfxClip, transform, xCopy2, yCopy, 0);
      }
    }
  }

  public int getTextLoadStepCount() {
    return 11;
  }

  /**
   * Loads one text block per call; the menu text is added on step 0 when entry 0 holds -2. Returns
   * true after eleven steps.
   */
  public boolean loadTextStep() {
    if (colorTable[dialogPage] != -1) {
      loadTextSlot(dialogPage, colorTable[dialogPage]);
    }
    if (dialogPage == 0) {
      if (colorTable[0] == -2) {
        loadMenuText();
      }
    }
    dialogPage++;
    return dialogPage == 11;
  }

  public void clearTexts() {
    if (dialogLines == null) {
      return;
    }
    for (int i = 0; i < 11; ++i) {
      if (dialogLines[i] == null) {
        continue;
      }
      for (int j = 0; j < dialogLines[i].length; ++j) {
        dialogLines[i][j] = null;
      }
      dialogLines[i] = null;
    }
    dialogLines = null;
    System.gc();
  }

  public void loadAllTexts() {
    for (int i = 0; i < 11; ++i) {
      if (colorTable[i] != -1) {
        loadTextSlot(i, colorTable[i]);
      }
    }
    if (colorTable[0] == -2) {
      loadMenuText();
    }
  }

  public void releaseTextSlot(int id) {
    byte slot = colorTable[id];
    if (slot != -1) {
      for (int i = 0; i < dialogLines[slot].length; ++i) {
        dialogLines[slot][i] = null;
      }
      dialogLines[slot] = null;
      colorTable[id] = -1;
    }
    System.gc();
  }

  public int loadMenuText() {
    loadTextSlot( -2, 0);
    return 5;
  }

  /**
   * id packs the text block in the high 16 bits and the line index in the low 16 bits.
   */
  public StringBuffer getText(int id) {
    byte s = colorTable[id >> 16];
    if (s < 0) {
      s = (byte) loadTextSlot(id >> 16, 0);
    }
    return dialogLines[s][ (id & 65535)];
  }

  /**
   * Same policy as acquireImageSlot: an existing mapping above 0, otherwise the first empty slot
   * from 1, otherwise slot 0.
   */
  public int acquireTextSlot(int id) {
    if (colorTable[id] > 0) {
      return colorTable[id];
    }
    for (int i = 1; i < 11; ++i) {
      if (dialogLines == null ||
          (dialogLines != null && dialogLines[i] == null)) {
        return loadTextSlot(id, i);
      }
    }
    return loadTextSlot(id, 0);
  }

  /**
   * Loads a block of text lines into dialogLines[textSrc] and records dest -> textSrc. dest -2
   * reads the menu text entry and records no mapping.
   */
  public int loadTextSlot(int dest, int textSrc) {
    if (dialogLines == null) {
      dialogLines = new StringBuffer[11][];
    }
    // A text slot belongs to one id only, so older mappings to it are removed first.
    for (int i = 0; i < 11; i++) {
      if (colorTable[i] == textSrc) {
        colorTable[i] = -1;
      }
    }

    if (dialogLines[textSrc] != null) {
      for (int i = 0; i < dialogLines[textSrc].length; ++i) {
        dialogLines[textSrc][i] = null;
      }
      dialogLines[textSrc] = null;
      System.gc();
    }

    try {
      int offset = 5;
      int textOffset = 60;
      int textIndex = 60;
      InputStream resourceAsStream = getClass().getResourceAsStream("D13");
      resourceAsStream.skip(12618 + 27);
      if (dest != -2) {
        resourceAsStream.read();
        // Walks the index up to entry dest: each entry is a line count followed by five (file,
        // 16-bit offset) triples, one per level; the triple for levelIndex is kept.
        for (int i = 0; i <= dest; i++) {
          offset = resourceAsStream.read();
          int j;
          for (j = 0; j <= levelIndex; j++) {
            textOffset = resourceAsStream.read();
            textIndex = resourceAsStream.read() | (resourceAsStream.read() << 8);
          }
          // Skips the unused level triples so the next entry starts in step.
          for (; j < 5; j++) {
            resourceAsStream.read();
            resourceAsStream.read();
            resourceAsStream.read();
          }
        }
      } else {
        textOffset = resourceAsStream.read();
      }
      resourceAsStream.close();
      resourceAsStream = getClass().getResourceAsStream("D"
                         + Integer.toString(textOffset));
      resourceAsStream.skip(textIndex);
      dialogLines[textSrc] = new StringBuffer[offset];
      for (int i = 0; i < offset; i++) {
        dialogLines[textSrc][i] = new StringBuffer();
        // Each line is zero-terminated and read one byte per character. At end of stream read()
        // returns -1, which is not zero, so this loop would not end.
        for (int j = resourceAsStream.read(); j != 0; j = resourceAsStream.read()) {
          dialogLines[textSrc][i].append( (char) j);
        }
      }
      resourceAsStream.close();
    } catch (Exception ex) {}

    if (dest >= 0) {
      colorTable[dest] = (byte) textSrc;
    }
    return textSrc;
  }

  /**
   * Loaded once on first use; each 16-bit value keeps its low 10 bits as a frame index and moves
   * the top 6 bits up to bit 16, the sheet field used by drawClippedTile. Example: 0x0405 becomes
   * sheet 1, frame 5.
   */
  public int[] getTileGroup(int id) {
    if (animFrames == null) {
      animFrames = new int[14][];
      try {

        InputStream resourceAsStream = getClass().getResourceAsStream("D13");
        resourceAsStream.skip(12795 + 27);
        for (int i = 0; i < 14; i++) {
          int length = resourceAsStream.read() | (resourceAsStream.read() << 8);
          animFrames[i] = new int[length];
          for (int j = 0; j < length; j++) {
            int info = resourceAsStream.read() | (resourceAsStream.read() << 8);
            animFrames[i][j] = ( (info & 64512) << 6) | (info & 1023);
          }
        }
        resourceAsStream.close();
      } catch (Exception ex) {}
    }
    return animFrames[id];
  }

  /**
   * Record layout: a 4-byte little-endian length of 7, then speed at byte 5 and cheatFlag at byte
   * 6. On a short write the length is rewritten as 0 so loadSettings rejects the record.
   */
  public void saveSettings() {
    byte[] buffer = new byte[7];

    buffer[5] = (byte) speed;
    buffer[6] = cheatFlag;

    writeLittleEndianInt(7, buffer, 0);
    int actual = saveRecord("S" + "0", 0, 7, buffer);

    if (actual != 7) {
      writeLittleEndianInt(0, buffer, 0);
      saveRecord("S" + "0", 0, 4, buffer);
    }
  }

  /**
   * Runs only once; later calls return early. Falls back to speed 1 when no valid record exists.
   */
  public void loadSettings() {
    if (selectedSlot == 1) {
      return;
    }
    selectedSlot = 1;

    byte[] buffer = loadRecord("S" + "0", 0);
    if (buffer != null && readLittleEndianInt(buffer, 0) == 7) {
      speed = buffer[5];
      cheatFlag = buffer[6];
    } else {
      speed = 1;
    }
  }

}
