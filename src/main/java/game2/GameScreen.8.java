package game2;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
  public long startTime;
  public long frameDelay;
  public long elapsedTime;
  public StringBuffer message = null;  // soft-key label (right)
  public StringBuffer leftText = null; // soft-key label (left)
  public int screenMode = 0;
  public Graphics content;
  public Graphics g;
  public int speed = 1;
  public byte gameState;
  public byte eventFlag;
  public byte[] musicState;
  public int frameLimiter = 0;
  public static Font font;
  public static StringBuffer[] menuLines;
  public int[] spriteData;
  public int keys;
  public int keyState;
  public int tickCount;
  public int[] activeTable;
  public int[] menuTable;
  public int[] gameTable;
  public Random rand;
  public int[] layerWidths;
  public int[] layerHeights;
  public int[] layerX;
  public int[] layerY;
  public int[] layerColors;
  public int[] backdropY;
  public byte layerCount;
  public byte[] tileData;
  public TiledLayer tiledLayer;
  public Image backImage;
  public byte resultType;
  public byte messageIndex;
  public int activeLevels;
  public short scoreValue;
  public short scoreBonus;
  public byte autosaveStage;
  public short[] menuData;
  public short menuSize;
  public byte layerIndex;
  public int clipHeight;
  public int loaded = 0;
  public byte difficulty = 1;
  public byte currentLevel = 1;
  public byte levelBonus = 0;
  public int levelScore = 0;
  public StringBuffer[][] textTable;
  public int slideOffset = 0;
  public int slideInSpeed;
  public int slideOutSpeed;
  public int showFrame;
  public int globalTick = 0;
  public byte initialized = 0;
  public byte overwriteSlot = 0;
  public int clipTop = 2;
  public int frameIndex = 0;
  public byte introStep = 0;
  public int redrawNeeded = 0;
  public int dialogMenu;
  public char[] playerName;
  public char[] slotNames;
  public int slotIndex;
  public byte highestLevel = 1;
  public byte levelOffset = 0;
  public int messageBase = 0;
  public byte bodyState = 1;
  public byte pauseFlag = 0;
  public byte nextScreen = 1;
  public byte prevScreen;
  public byte animState = 0;
  public byte layoutDone = 0;
  public byte skillLevel = 0;
  public int animTick = 0;
  public int helpPage = 0;
  public int cursorPos;
  public StringBuffer inputText;
  public int menuCursor = 1;
  public int lastSelection = 1;
  public int hintTime = 0;
  public int menuScroll = 0;
  public int[] itemPositions;
  public int[] lastPositions;
  public Image[] panelImages;
  public int[] itemSizes;
  public int[] itemFocus;
  public int alignMode = 2;
  public int[] objState;
  public int bounceOffset;
  public int musicPending = 0;
  public byte slotUsed;
  private MainMidlet host;

  /**
   * Runs one frame of the menu and screen state machine, keyed by bodyState. Each screen picks
   * nextScreen, and the switch happens at the end of the frame. Any screen except 1 and 2 first
   * slides out (animState 2) until animTick reaches 5.
   */
  public void updateFrame() {
    frameDelay = 40L;
    if (screenMode == 0) {
      applySkill(skillLevel);
      layoutDone = 0;
      animTick = 0;
      animState = 0;
      // Reset entry animation when coming from another screen
      if (prevScreen == 2 || prevScreen == 0 || prevScreen == -1) {
        globalTick = 0;
        slideOffset = -70;
        slideInSpeed = 7;
        slideOutSpeed = 14;
        hintTime = 73;
      }
    }

    if (bodyState != 1 && bodyState != 2 && bodyState != 18) {
      globalTick++;

      if (bodyState != 19 && bodyState != 20 && bodyState != 22 && bodyState != 14 && bodyState != 7
          && bodyState != 11 && bodyState != 23) {
        showFrame = 1;
      } else {
        showFrame = 0;
      }

      if (bodyState != 23 && bodyState != 11 && initialized == 0) {
        loadImage(6);
        loadImage(8);
        allocateLayers(2);

        layerIndex = 0;
        while (layerIndex < layerCount) {
          setLayerImage(new StringBuffer("D" + (1 + layerIndex)), layerIndex);
          layerIndex++;
        }

        clipHeight = 188;
        layerColors[0] = 3056886;
        // Both backdrop layers are bottom-aligned to 188, then layer 0 is raised by layer 1's
        // height so it sits on top. With heights 60 and 40: backdropY[1] = 148 and backdropY[0] =
        // 128 - 40 = 88.
        backdropY[0] = 188 - layerHeights[0];
        backdropY[1] = 188 - layerHeights[1];
        backdropY[0] -= layerHeights[1];
        if (bodyState != 14 && bodyState != 22) {
          // Pushes both layers down by half the clip height (94), so they can rise into place.
          backdropY[0] += clipHeight >> 1;
          backdropY[1] += clipHeight >> 1;
        }
        initialized = 1;
      }

      // Slide the dialog in or out
      if (animState == 0) {
        if (layoutDone == 1) {
          if (bodyState != 19 && bodyState != 20 && bodyState != 22 && bodyState != 14 && bodyState != 7
              && bodyState != 11 && bodyState != 23) {
            slideOffset += slideInSpeed;
          }
          if (slideOffset >= 0) {
            slideOffset = 0;
          }
          // The slide-in ends after 10 frames, or sooner when key bit 0x10 is pressed. Clearing
          // keys stops the same press from also picking a menu item.
          if (animTick == 10 || (keys & 0x10) != 0) {
            slideOffset = 0;
            animState = 1;
            keys = 0;
          }
        }
      } else if (animState == 2) {
        slideOffset -= slideOutSpeed;
        // slideOffset is clamped to -70, the same value the slide-in starts from.
        if (slideOffset <= -70) {
          slideOffset = -70;
        }

        // Pressing 0x10 during the slide-out jumps straight to frame 5, which ends it this frame.
        if (animTick == 5 || (keys & 0x10) != 0) {
          animTick = 5;
          keys = 0;
        }
      } else if (animTick != 0) {
        if (bodyState != 19 && bodyState != 20 && bodyState != 14 && bodyState != 22 && bodyState != 7
            && bodyState != 11 && bodyState != 23) {
          showFrame = 1;
        } else {
          showFrame = 0;
          slideOffset = 0;
        }
      } else {
        slideOffset = 0;
      }

      if (bodyState != 23 && bodyState != 11 || bodyState == 11 && prevScreen == 8) {
        // Post-increment, then shift by 3 in total, gives frameIndex / 8. The backdrop moves one
        // pixel every 8 frames, e.g. frameIndex 0..7 gives 0 and 8..15 gives 1.
        layerX[0] = frameIndex++ >> 2 >> 1;
        layerY[0] = backdropY[0];
        layerY[1] = backdropY[1];
        content.setClip(0, 0, 176, 208);
        paintLayers();
      }

      if (showFrame == 1 || redrawNeeded == 1) {
        setClip(0, 0, 176, 188);
        drawSprite(88, 37, 524289, content, g);
      }

      if (bodyState == 20) {
        // Clip areas are shrunk by clipTop so content scrolls under the frame. Screens drawn
        // without the top band start their clip 70 pixels lower.
        content.setClip(0, clipTop, 176, 188 - clipTop);
        setClip(0, clipTop, 176, 188 - clipTop);
        // -16777216 is 0xFF000000, opaque black. The two-pixel inner lines use the second color
        // and frame the scroll area.
        content.setColor(-16777216);
        content.fillRect(5, 6 - clipTop, 171, 4);
        content.setColor(-2843587);
        content.fillRect(5, 7 - clipTop, 171, 2);
        content.setColor(-16777216);
        content.fillRect(5, 184 - clipTop, 171, 4);
        content.setColor(-2843587);
        content.fillRect(5, 185 - clipTop, 171, 2);
        drawSprite(5, 4, 393226, content, g);
        drawSprite(171, 4, 393227, content, g);
        drawSprite(171, 188 - clipTop, 393229, content, g);
        drawSprite(5, 188 - clipTop, 393228, content, g);
        content.setClip(0, 8, 176, 176 - clipTop);
        setClip(0, 8, 176, 176 - clipTop);
      } else if (bodyState != 19 && bodyState != 22 && bodyState != 14 && bodyState != 7 && bodyState != 11
          && bodyState != 23) {
        content.setClip(0, 70 + clipTop, 176, 188 - (70 + clipTop));
        setClip(0, 70 + clipTop, 176, 188 - (70 + clipTop));
      } else {
        content.setClip(0, clipTop, 176, 188 - clipTop);
        setClip(0, clipTop, 176, 188 - clipTop);
      }
    } else {
      // Screens 1, 2 and 18 draw their own backgrounds and start with no soft-key labels.
      setMessages((StringBuffer) null, (StringBuffer) null);
    }

    if (bodyState == 1) {
      // The intro shows steps 0, 1 and 2, each held for 30 frames, then goes to screen 11.
      if (introStep == 3) {
        introStep = 0;
        nextScreen = 11;
        bodyState = 11;
      } else if (animTick == 0 && animState == 0) {
        setMessages((StringBuffer) null, (StringBuffer) null);
        content.setClip(0, 0, 176, 208);
        content.setColor(3056886);
        content.fillRect(0, 0, 176, 208);

        if (introStep == 0) {
          drawSprite(88, 94, 458752 + introStep, content, g);
        } else if (introStep == 1) {
          drawSprite(88, 94, 458753, content, g);
          drawSprite(88, 126, 458754, content, g);
        } else if (introStep == 2) {
          drawSprite(88, 51, 458755, content, g);
          drawSprite(88, 94, 458756, content, g);
          drawSprite(88, 126, 458757, content, g);
        }
      } else if (animTick == 30) {
        introStep++;
        // Set to -1 so the increment at the end of the frame brings it to 0. The next intro step
        // then draws on the following frame.
        animTick = -1;
      }
    } else if (bodyState == 2) {
      if (animTick == 0 && animState == 0) {
        activeTable = menuTable;
        unloadImage(7);
        loadSettings();
        setMessages(getText(1), null);

        showFrame = 0;
        content.setClip(0, 0, 176, 188);
        setClip(0, 0, 176, 188);
        content.setColor(3056886);
        content.fillRect(0, 0, 176, 188);

        if (initialized == 0) {
          allocateLayers(2);

          layerIndex = 0;
          while (layerIndex < layerCount) {
            setLayerImage(new StringBuffer("D" + (1 + layerIndex)), layerIndex);
            layerIndex++;
          }

          clipHeight = 188;
          layerColors[0] = 3056886;
          backdropY[0] = 188 - layerHeights[0];
          backdropY[1] = 188 - layerHeights[1];
          backdropY[0] -= layerHeights[1];
          // Starts the title backdrop 94 pixels low. The else branch below raises it 4 pixels per
          // frame.
          backdropY[0] += clipHeight >> 1;
          backdropY[1] += clipHeight >> 1;

          initialized = 1;
        } else {
          clipHeight = 94;
        }

        if (redrawNeeded == 0) {
          musicPending = 1;
        }
      } else {
        scrollLayers(0, 0, 1);
        content.setClip(0, 0, 176, 188);
        paintLayers();
        // clipHeight goes 188, 184, ... 96, 92 and then stops. The else branch then snaps it to 94
        // and puts the layers back at their unshifted positions.
        if (clipHeight > 94) {
          clipHeight -= 4;
          backdropY[0] -= 4;
          backdropY[1] -= 4;
        } else {
          backdropY[0] = 188 - layerHeights[0];
          backdropY[1] = 188 - layerHeights[1];
          backdropY[0] -= layerHeights[1];
          clipHeight = 94;
          drawSprite(88, clipHeight, 524288, content, g);
        }
      }

      // Music is started only after the first title frame has set musicPending, and only when
      // screenMode is 0.
      if (musicPending == 1 && screenMode == 0) {
        loadSound(0);
        playMusic(0, 0, speed, 1);
        musicPending = 0;
      }

      if ((keys & 0x10) != 0) {
        releaseSounds(false);
        backdropY[0] = 188 - layerHeights[0];
        backdropY[1] = 188 - layerHeights[1];
        backdropY[0] -= layerHeights[1];
        nextScreen = 3;
      }
    } else if (bodyState == 11) {
      hintTime = 0;
      if (animTick == 0 && animState == 0) {
        itemFocus[bodyState] = skillLevel;
        loadMenuText();
        for (int i = 0; i < 5; i++) {
          menuLines[i] = null;
          menuLines[i] = new StringBuffer().append(textTable[0][i]);
        }

        if (prevScreen == 8) {
          setMessages(getText(3), getText(4));
        } else {
          setMessages(getText(3), null);
        }
      }

      if (animState == 2) {
        setMessages((StringBuffer) null, (StringBuffer) null);
      }

      if (prevScreen != 8) {
        content.setClip(0, 0, 176, 188);
        setClip(0, 0, 176, 188);
        content.setColor(3056886);
        content.fillRect(0, 0, 176, 188);
      }

      int selection = updateList(content, getMenu(13), 0, 5, 1, true, true);

      if ((keys & 0x80) != 0 && prevScreen == 8) {
        nextScreen = 8;
      } else if ((keys & 0x10) != 0) {
        // The low 7 bits hold the chosen index. The other screens treat a set 0x80 bit as "nothing
        // confirmed".
        skillLevel = (byte) (selection & 0x7f);
        releaseTextSlot(1);
        applySkill(skillLevel);

        if (prevScreen == 8) {
          nextScreen = 8;
        } else {
          nextScreen = 23;
        }

        saveOptions();
      }
    } else if (bodyState == 23) {
      content.setClip(0, 0, 176, 188);
      setClip(0, 0, 176, 188);
      content.setColor(3056886);
      content.fillRect(0, 0, 176, 188);
      if (animState == 1) {
        drawPanel(5, 0, 166, 24, 0);
        drawWrappedText(getText(65564), content, 88, 4, 17, 0, 0, 0, 16, 156, -1, 1, 0);
      }
      hintTime = 0;
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), null);
        itemFocus[10] = speed;
      }
      // Until the slide-in ends, the cursor mirrors the stored speed: any positive speed shows
      // item 1.
      if (animState == 0) {
        if (speed > 0) {
          menuCursor = 1;
        } else {
          menuCursor = 0;
        }
      }

      // When the 0x80 bit is clear a choice was confirmed, and menuCursor holds it. Cursor 1 maps
      // to speed 1 and cursor 0 to speed 0.
      if ((updateList(content, getMenu(10), 0, getMenu(10).length, 1, true, true) & 0x80) == 0) {
        speed = menuCursor;
        nextScreen = 2;
        saveOptions();
      }
    } else if (bodyState == 3) {
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), getText(4));

        for (int j = 0; j < 3; j++) {
          if (loadName(j) == 1) {
            // Slot j owns slotNames[3j..3j+2], e.g. slot 2 uses indices 6, 7 and 8.
            for (int i = j * 3; i < 3 * (1 + j); i++) {
              slotNames[i] = playerName[i - j * 3];
            }
          }
        }

        loadSettings();
      }

      int selection = updateList(content, getMenu(0), 0, getMenu(0).length, 1, true, true);

      if ((keys & 0x80) != 0) {
        nextScreen = 2;
      } else if (selection == 0) {
        nextScreen = 13;
      } else if (selection == 1) {
        nextScreen = 6;
      } else if (selection == 2) {
        nextScreen = 8;
      } else if (selection == 3) {
        dialogMenu = 3;
        nextScreen = 16;
      }
    } else if (bodyState == 13) {
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), getText(4));

        for (int j = 0; j < 3; j++) {
          menuLines[j] = null;
          menuLines[j] = new StringBuffer();

          for (int i = 0; i < 3; i++) {
            // Each slot label is built from its three characters in slotNames.
            menuLines[j].append(slotNames[j * 3 + i]);
          }
        }
      }

      int selection = updateList(content, getMenu(13), 0, 3, 1, true, true);

      if ((keys & 0x80) != 0) {
        nextScreen = 3;
      } else if (0 <= selection && selection < 3) {
        if (slotIndex != selection) {
          slotIndex = selection;
        }

        loadSlot(slotIndex);
        for (int i = 0; i < 3; i++) {
          // playerName is taken from the label shown, which needs three characters in
          // menuLines[slotIndex].
          playerName[i] = menuLines[slotIndex].charAt(i);
        }

        if (slotUsed == 0) {
          dialogMenu = 4;
          nextScreen = 16;
        } else {
          nextScreen = 17;
        }
      }
    } else if (bodyState == 14) {
      if (screenMode == 0) {
        setMessages(getText(3), null);
        acquireTextSlot(3);
        activeTable = menuTable;
      }

      if (animTick == 0 && animState == 0 && redrawNeeded == 0) {
        // Advance to the next level after the current one was passed
        if (highestLevel == 15 - levelOffset && currentLevel == 14 - levelOffset) {
          currentLevel++;
        } else if (currentLevel == highestLevel) {
          highestLevel++;
          currentLevel++;
        }

        // 4095 has the low 12 bits set. The same per-level bits are tested with 1 << menuCursor
        // below, so this branch needs all 12 marked.
        if (activeLevels == 4095 && highestLevel < 13 - levelOffset) {
          highestLevel++;
          currentLevel = highestLevel;
        }

        loaded = 0;
        // Clears the loaded flag and asks for a collection before new text buffers are built.
        System.gc();
        menuLines[0] = null;
        menuLines[1] = null;

        // autosaveStage makes the level 5 and level 9 messages show only once each, in order:
        // stage 0 goes to 1, then 1 goes to 2.
        if (currentLevel == 5 && highestLevel == 5 && autosaveStage == 0) {
          menuLines[0] = new StringBuffer().append(getText(196608));
          autosaveStage = 1;
        } else if (currentLevel == 9 && highestLevel == 9 && autosaveStage == 1) {
          menuLines[0] = new StringBuffer().append(getText(196609));
          autosaveStage = 2;
        } else if (currentLevel == 13 - levelOffset && highestLevel == 13 - levelOffset) {
          // Reaching level 13 - levelOffset without all 12 bits set shows a different message and
          // steps both level counters back by one.
          if (activeLevels == 4095) {
            menuLines[0] = new StringBuffer().append(getText(196610));
          } else {
            menuLines[0] = new StringBuffer().append(getText(196611));
            highestLevel--;
            currentLevel--;
          }
        } else if (currentLevel == 15 - levelOffset && highestLevel == 15 - levelOffset) {
          menuLines[0] = new StringBuffer().append(getText(65574));
        } else {
          menuLines[0] = new StringBuffer().append(getText(65572));
        }
        menuLines[1] = new StringBuffer().append(getText(65572));

        saveProgress();
      }

      updateList(content, getMenu(13), 0, 1, 1, false, false);

      if ((keys & 0x10) != 0) {
        dialogMenu = -1;
        releaseTextSlot(3);

        // Once both counters reach 15 - levelOffset, the flow goes to screen 22 instead of level
        // select (19).
        if (highestLevel == 15 - levelOffset && currentLevel == 15 - levelOffset) {
          nextScreen = 22;
        } else {
          nextScreen = 19;
        }
      }
    } else if (bodyState == 16) {
      if (animTick == 0) {
        setMessages(getText(3), getText(4));
        itemFocus[bodyState] = 0;
        alignMode = 0;
      }

      // The overwrite decision follows slotUsed, which loadSlot sets for the chosen slot.
      if (slotUsed == 1) {
        overwriteSlot = 1;
      } else {
        overwriteSlot = 0;
      }

      int selection = updateList(content, getMenu(dialogMenu), 0, 2, 1, true, true);

      if (prevScreen == 3) {
        if (selection == 1) {
          host.runState = 0;
        } else if (selection == 0 || selection == -1) {
          nextScreen = 3;
        }
      } else if (prevScreen == 13) {
        if ((keys & 0x80) != 0) {
          nextScreen = 13;
        }

        if (selection == 0) {
          if (overwriteSlot == 1) {
            nextScreen = 20;
          } else {
            nextScreen = 19;
          }
        } else if (selection == 1) {
          slotUsed = 1;
          nextScreen = 17;
        }
      }
    } else if (bodyState == 17) {
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), getText(4));
      }

      int selection = editName(playerName, 3);
      // editName returns 1 on confirm and -1 on back. The three typed characters are copied into
      // both the current name and the slot's entry in slotNames.
      if (selection == 1) {
        for (int i = 0; i < 3; i++) {
          playerName[i] = inputText.charAt(i);
          slotNames[i + slotIndex * 3] = inputText.charAt(i);
        }

        if (slotUsed == 1) {
          overwriteSlot = 1;
          resetProgress();
          nextScreen = 20;
        } else {
          overwriteSlot = 0;
          nextScreen = 19;
        }

        saveProgress();
      } else if (selection == -1) {
        nextScreen = 13;
      } else if ((selection & 0x80) == 0) {
        alignMode = 1;
        menuLines[0] = null;
        menuLines[0] = inputText;
        buildRow(content, 65575, 0, 94, 1, 166);
        layoutDone = 1;
      }
      drawItem(0, false, false, true);
      // Blinking cursor box around the edited character
      if (animState == 1 && (animTick & 2) == 2) {
        font = Font.getFont(0, 0, 0);
        int textWidth = font.stringWidth(inputText.toString()) + 0 * inputText.length();
        int xpos = font.stringWidth(inputText.toString().substring(0, cursorPos)) + 0 * cursorPos;
        xpos++;
        // Subtraction binds tighter than >>, so this is (itemSizes[0] - textWidth) / 2. That
        // centers the text in the item, and xpos then reaches the cursor character.
        int boxX = xpos + ((itemSizes[0] - textWidth >> 1) + itemPositions[0] - 1);
        content.setColor(-1);
        // The box width is the width of the single character at cursorPos plus 2. cursorPos must
        // be less than inputText.length(), or substring throws.
        content.drawRect(boxX, 94,
            font.stringWidth(inputText.toString().substring(cursorPos, cursorPos + 1)) + 0 * (cursorPos + 1) + 2,
            itemSizes[1] - 2);
      }
    } else if (bodyState == 18) {
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), null);
        activeTable = menuTable;
        menuCursor = 0;
        if (loaded == 1) {
          // A result is stored only when a level was loaded. Leaving this screen for 19 clears
          // loaded, so the result is not stored twice.
          storeResult();
        }
        bounceOffset = 0;
      }

      if (resultType == 0) {
        // A pending message index (1-based) shows messageBase + index - 1 first. Confirming it
        // starts the level directly.
        if (messageIndex != 0) {
          if (animTick == 0 && animState == 0) {
            animState = 1;
            drawPanel(5, 38, 166,
                47 + (drawWrappedText(getText(messageBase + (messageIndex - 1)), null, 88, 0, 17, 0, 0, 0, 16, 156,
                    -1, 0, 0) + 4),
                1);
            drawWrappedText(getText(messageBase + (messageIndex - 1)), content, 88, 76, 17, 0, 0, 0, 16, 156,
                -16777216, 0, 0);
          }

          if ((keys & 0x10) != 0) {
            animState = 2;
            messageIndex = 0;
            activeTable = gameTable;
            initLevel();
            nextScreen = 0;
            bodyState = 0;
          }
        } else {
          int selection = updateChoice(content, getMenu(11));
          if (selection == 0) {
            setMessages(null, getText(0));
            activeTable = gameTable;
            initLevel();
            nextScreen = 0;
            bodyState = 0;
          } else if (selection == 1) {
            loaded = 0;
            clearGame();
            loadSlot(slotIndex);
            nextScreen = 19;
            bodyState = 19;
          }
        }
      } else if (updateChoice(content, getMenu(12)) == 0) {
        loaded = 0;
        clearGame();
        loadSlot(slotIndex);
        nextScreen = 19;
        bodyState = 19;
      }
    } else if (bodyState == 19) {
      levelScore = 0;
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), getText(4));
        activeTable = menuTable;
        if (initialized == 1) {
          backdropY[0] = 188 - layerHeights[0];
          backdropY[1] = 188 - layerHeights[1];
          backdropY[0] -= layerHeights[1];
        }

        // menuCursor is zero-based and currentLevel is one-based, so level 1 is cursor 0.
        menuCursor = currentLevel - 1;
        layoutDone = 1;
        loaded = 0;
        levelBonus = 0;
        if (currentLevel > 1) {
          menuCursor = currentLevel - 1;
        }
      }

      if (animState == 1) {
        if ((keys & 0x80) != 0) {
          nextScreen = 13;
        } else if ((keys & 1) != 0) {
          menuCursor--;
        } else if ((keys & 2) != 0) {
          menuCursor++;
        } else if ((keys & 0x10) != 0) {
          // Only levels up to highestLevel can be started. A locked level opens screen 21 with
          // dialogMenu 0.
          if (menuCursor + 1 <= highestLevel) {
            currentLevel = (byte) menuCursor;
            currentLevel++;

            // Levels 5 to 8 use difficulty 2, levels 9 to 14 use 3, and all others use 1.
            if (currentLevel >= 5 && currentLevel < 9) {
              difficulty = 2;
            } else if (currentLevel >= 9 && currentLevel < 15) {
              difficulty = 3;
            } else {
              difficulty = 1;
            }

            nextScreen = 0;
            bodyState = 0;
            initialized = 0;
            loadLevel();
          } else {
            dialogMenu = 0;
            nextScreen = 21;
          }
        }

        // Keeps the cursor at or below 13 - levelOffset. Going past it steps back by one.
        if (menuCursor < 0) {
          menuCursor = 0;
        } else if (menuCursor == 14 - levelOffset) {
          menuCursor = 13 - levelOffset;
        }
      }

      if (animState != 2) {
        int group;
        // The row text and sprite offsets depend on the range: cursor 0 to 3 is group 0, 4 to 7 is
        // group 1, and 8 to 13 is group 2.
        if (menuCursor < 4) {
          group = 0;
        } else if (menuCursor >= 4 && menuCursor < 8) {
          group = 1;
        } else if (menuCursor >= 8 && menuCursor < 14) {
          group = 2;
        } else {
          group = 0;
        }

        // The row is rebuilt only on entry or when the cursor has moved since the previous frame.
        if (animTick == 0 && animState == 0 || lastSelection != menuCursor) {
          menuLines[0] = null;
          menuLines[0] = new StringBuffer().append(menuCursor + 1);
          buildRow(content, 65544 + group, 0, 8, 1, 166);
        }

        drawItem(0, false, false, true);
        // lastPositions[1] follows itemPositions[1] only while objState[1] lies above it.
        if (objState[1] < itemPositions[1]) {
          lastPositions[1] = itemPositions[1];
        }

        drawPanel(lastPositions[0], lastPositions[1] + 20 + 94 - 62, panelImages[0].getWidth(), 124, 0);
        drawSprite(88 + (lastPositions[0] - itemPositions[0]), lastPositions[1] + 20 + 94 - 62 + 42 + 20 + 5,
            524293, content, g);

        if (animState == 1) {
          drawWrappedText(getText(65547), content, 88, lastPositions[1] + 20 + 94 - 62 + 5, 17, 0, 0, 0, 32, 168,
              -1, 1, 0);
        }

        // The left arrow is hidden on the first level and the right arrow on cursor 13.
        // (globalTick & 3) makes them jitter over 0 to 3 pixels.
        if (menuCursor != 0) {
          drawSprite(lastPositions[0] + 4 + (globalTick & 3), lastPositions[1] + 20 + 94 - 62 + 5 + bounceOffset,
              524291, content, g);
        }

        if (menuCursor != 13) {
          drawSprite(lastPositions[0] + panelImages[0].getWidth() - 4 - 30 - (globalTick & 3),
              lastPositions[1] + 20 + 94 - 62 + 5 + bounceOffset, 524292, content, g);
        }

        int xoffs = 0;
        int yoffs = 0;

        if (group == 0) {
          xoffs = -50;
          yoffs = 10;
        } else if (group == 1) {
          xoffs = 0;
          yoffs = 15;
        } else if (group == 2) {
          xoffs = 25;
          yoffs = 8;
        }

        if (menuCursor + 1 > highestLevel) {
          drawSprite(88 + (lastPositions[0] - itemPositions[0]) + xoffs,
              lastPositions[1] - itemPositions[1] + 10 + 94 + yoffs, 524295, content, g);
        } else {
          drawSprite(88 + (lastPositions[0] - itemPositions[0]) + xoffs,
              lastPositions[1] - itemPositions[1] + 10 + 94 + yoffs, 524294, content, g);
        }

        // Bit menuCursor of activeLevels picks the marker sprite. Below cursor 12, a clear bit
        // shows the other marker, and from 12 on nothing is drawn.
        if ((activeLevels & 1 << menuCursor) != 0) {
          drawSprite(88 + (lastPositions[0] - itemPositions[0]) + 32,
              lastPositions[1] - itemPositions[1] + 42 + lastPositions[1] + 20 + 94 - 62 + 42, 524296, content, g);
        } else if (menuCursor < 12) {
          drawSprite(88 + (lastPositions[0] - itemPositions[0]) + 32,
              lastPositions[1] - itemPositions[1] + 42 + lastPositions[1] + 20 + 94 - 62 + 42, 524297, content, g);
        }
      }
    } else if (bodyState == 20) {
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), null);
        lastPositions[0] = itemPositions[0] = 5;
        releaseTextSlot(1);
        acquireTextSlot(4);
        bounceOffset = 0;
      }

      // -1 leaves no item focused on this single-entry screen.
      itemFocus[bodyState] = -1;
      updateList(content, getMenu(6), 0, 1, 1, false, true);

      if (animState == 1 && (keys & 0x10) != 0) {
        releaseTextSlot(4);
        acquireTextSlot(1);
        nextScreen = 19;
      }
    } else if (bodyState == 21) {
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), null);
      }

      updateList(content, getMenu(5), dialogMenu, 1, 1, false, true);

      if ((keys & 0x10) != 0) {
        if (dialogMenu == 3) {
          nextScreen = 22;
        } else {
          nextScreen = 19;
        }
      }
    } else if (bodyState == 22) {
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), null);
        showFrame = 0;
      }
      drawPanel(34, 54, 108, 91, 0);
      drawSprite(88, 99, 524290, content, g);
      if ((keys & 0x10) != 0) {
        nextScreen = 2;
      }
    } else if (bodyState == 8) {
      hintTime = 74;
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), getText(4));
      }

      int selection = updateList(content, getMenu(2), 0, getMenu(2).length, 1, true, true);

      if ((keys & 0x80) != 0) {
        nextScreen = 3;
      } else if (selection == 0) {
        nextScreen = 11;
      } else if (selection == 1) {
        nextScreen = 10;
      } else if (selection == 2) {
        nextScreen = 4;
      }
    } else if (bodyState == 6) {
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), getText(4));
      }

      int selection = updateList(content, getMenu(1), 0, getMenu(1).length, 1, true, true);

      if ((keys & 0x80) != 0) {
        nextScreen = 3;
      } else if ((selection & 0x80) == 0) {
        // Help topics map to helpPage 7 plus the chosen index. Screen 4 always uses helpPage 9.
        helpPage = 7 + (selection & 0x7f);
        nextScreen = 7;
      }
    } else if (bodyState == 10) {
      if (animTick == 0 && animState == 0) {
        setMessages(getText(3), getText(4));
        itemFocus[10] = speed;
      }

      int selection = updateList(content, getMenu(10), 0, getMenu(10).length, 1, true, true);

      if ((keys & 0x80) != 0) {
        nextScreen = 8;
      } else if ((selection & 0x80) == 0) {
        speed = menuCursor;
        nextScreen = 8;
        saveOptions();
      }
    } else if (bodyState == 7 || bodyState == 4) {
      if (animTick == 0 && animState == 0) {
        if (bodyState == 4) {
          helpPage = 9;
        }
        setMessages(null, getText(4));
      }

      itemFocus[bodyState] = -1;
      updateList(content, getMenu(helpPage), 0, 1, 1, true, true);

      if ((keys & 0x80) != 0) {
        if (bodyState == 4) {
          nextScreen = 8;
        } else {
          nextScreen = 6;
        }
      }
    }

    // Switch to the next screen once the slide-out has finished
    if (bodyState != 1 && bodyState != 2 && animState == 2) {
      bounceOffset >>= 1;
      if (animTick == 5) {
        bounceOffset = 0;
        layoutDone = 0;
        prevScreen = bodyState;
        bodyState = nextScreen;
        animTick = 0;
        animState = 0;
        menuScroll = 0;
        // Java's % keeps the sign of the dividend, so nextInt() % 4 lies in -3..3. Negating the
        // negative values gives an alignMode of 0..3.
        alignMode = this.rand.nextInt() % 4;
        if (alignMode < 0) {
          alignMode = -alignMode;
        }
      }
    }

    // Draw soft-key labels at the bottom of the screen
    if ((message != null || leftText != null) && animTick == 0) {
      if (message != null || leftText != null) {
        content.setColor(-1);
        // The soft-key bar covers rows 188 to 207, below the 188-pixel play area.
        content.setClip(0, 188, 176, 208);
        content.fillRect(0, 188, 176, 20);
        content.setColor(0);
        font = Font.getFont(0, 0, 8);
        content.setFont(font);
      }

      if (message != null) {
        // Anchor 24 is RIGHT | TOP and 20 is LEFT | TOP. The right label ends at x 174 and the
        // left one starts at x 2.
        content.drawString(message.toString(), 174, 190, 24);
      }

      if (leftText != null) {
        content.drawString(leftText.toString(), 2, 190, 20);
      }
    }

    // animTick is incremented after drawing, so the animTick == 0 checks above run exactly on a
    // screen's first frame.
    animTick++;
    redrawNeeded = 0;

    // Screen 0 hands over to gameplay: menu music stops, menu images are unloaded, and sound 1 is
    // loaded. screenMode is set to -1 unless the previous screen was 5.
    if (bodyState == 0) {
      content.setClip(0, 0, 176, 208);
      setClip(0, 0, 176, 208);
      stopMusic(0);
      setMessages((StringBuffer) null, (StringBuffer) null);
      unloadImages();
      loadSound(1);
      if (prevScreen != 5) {
        pauseFlag = 0;
        screenMode = -1;
      }
    } else if (nextScreen != bodyState) {
      // The title screen (2) switches at once with no slide-out. Every other screen stores its
      // cursor in itemFocus and starts the slide-out first.
      if (bodyState != 2) {
        itemFocus[bodyState] = menuCursor;

        if (animState != 2) {
          animState = 2;
          animTick = 0;
        }
      } else {
        layoutDone = 0;
        bodyState = nextScreen;
        animTick = 0;
        animState = 0;
        menuScroll = 0;
        // Same sign correction as on the slide-out path: nextInt() % 4 can be negative, so it is
        // negated into 0..3.
        alignMode = this.rand.nextInt() % 4;
        if (alignMode < 0) {
          alignMode = -alignMode;
        }
      }
    } else if (menuCursor != lastSelection) {
      // Remembers the cursor so the next frame can tell whether it moved.
      lastSelection = menuCursor;
    }
  }

}
