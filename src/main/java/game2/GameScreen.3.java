package game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// One section of the game screen class: level setup and reset, player animation,
// object scanning and the heads-up display. Members used here are declared in its other sections.
public class GameScreen
extends GameCanvas
implements Runnable,
PlayerListener {
    public long lastFrameTime;
    public long currentTime;
    public long frameTime;
    public int frameCounter = 0;
    public Graphics graphics;
    public Graphics screenGraphics;
    public int tick = 0;
    public int speed = 1;
    public byte currentState;
    public byte[] dataBuffer;
    public int menuIndex;
    public int menuCount;
    public int cursorX;
    public int cursorY;
    public int timer;
    public int counter;
    public int[] tableData;
    public int[] tableOffsets;
    public int cameraX;
    public int cameraY;
    public byte[] levelData;
    public byte walkCounter;
    public int[] playerPos;
    public byte[] itemCounts;
    public byte animFrame;
    public byte effectFrame;
    public byte effectTimer;
    public byte gameOver;
    public byte stageFlag;
    public byte lives;
    public byte bulletCount;
    public byte displayCount;
    public int levelMask;
    public byte health;
    public short objectCount;
    public short auxCount;
    // Eight bytes of state per level object.
    public byte[] objectState;
    public byte[] objectExtra;
    public short[] objectParams;
    public byte[] visibleObjects;
    public byte[] activeList;
    public byte visibleCount;
    public byte bonusState;
    public byte checkpoint;
    public byte startObject;
    public byte actionState;
    public byte collectedMask;
    public int progressFlags;
    public byte characterType;
    public short goalObject;
    public short extraObjectBase;
    public byte extraObjectCount;
    public byte specialObject;
    public int[] objectTypes;
    public short[] objectX;
    public short[] objectY;
    public short[] objectOffsetX;
    public short[] objectOffsetY;
    public short[] checkpointX;
    public short[] checkpointY;
    // Six entries per effect slot.
    public short[] effectSlots;
    public byte[] characterParams;
    public int levelStartTick;
    public byte maxHealth;
    public byte jumpPower;
    public byte moveSpeed;
    public byte moveStep;
    public byte idleFrameCount;
    public byte moveFrameCount;
    public byte jumpFrameCount;
    public byte fallFrameCount;
    public byte actionFrameCount;
    public byte hurtFrameCount;
    public int specialFrame;
    public int specialFrameMirrored;
    public int idleFrameMirrored;
    public int idleFrameBase;
    public int walkFrameMirrored;
    public int walkFrameBase;
    public int actionFrameMirrored;
    public int actionFrameBase;
    public int bonusTimer;
    public int bonusValue;
    public byte eventState = 0;
    public byte loopIndex;
    public byte inputState;
    public byte dropState;
    public int objX;
    public int objY;
    public int baseIndex;
    public short playerFlags;
    public byte verticalLock;
    public byte playerAnim;
    public byte airState;
    public int velocityX;
    public int viewX = 64;
    public int viewY = 150;
    public byte worldIndex = 1;
    public byte levelNumber = 1;
    public byte bonusLevelOffset = 0;
    public byte nextState = 1;
    public byte pendingState = 1;
    public int loadProgress;

    /**
     * Character 0 keeps its own frame counts. Characters 1 and 2 share the counts set in the block
     * below. Any other value leaves the previous settings in place.
     */
    public void setupCharacter() {
        if (characterType == 0) {
            jumpPower = -18;
            moveSpeed = 4;
            moveStep = 8;
            setPlayerFrames(0, 0, 6, 1, 13, 11, 15, 17);
            idleFrameCount = 4;
            moveFrameCount = 4;
            jumpFrameCount = 1;
            fallFrameCount = 1;
            actionFrameCount = 1;
            hurtFrameCount = 1;
        } else if (characterType == 1) {
            jumpPower = -20;
            moveSpeed = 4;
            moveStep = 8;
            // Sprite ids are passed as whole numbers here. The same high part is shared by all
            // frames of one character, e.g. 589824 for type 1 and 65536 for type 2.
            setPlayerFrames(589825, 589824, 589832, 589826, 589842, 589838, 589846, 589848);
        } else if (characterType == 2) {
            jumpPower = -22;
            moveSpeed = 4;
            moveStep = 8;
            setPlayerFrames(65537, 65536, 65544, 65538, 65554, 65550, 65558, 65560);
        }
        if (characterType == 1 || characterType == 2) {
            idleFrameCount = 5;
            moveFrameCount = 5;
            jumpFrameCount = 3;
            fallFrameCount = 3;
            actionFrameCount = 1;
            hurtFrameCount = 1;
        }
    }

    /**
     * Four effect slots of six shorts each. Only entries 0, 2, 4 and 5 are reset to -1 to mark the
     * slot empty; entries 1 and 3 are left as they are.
     */
    public void clearEffects() {
        loopIndex = 0;
        while (loopIndex < 4) {
            baseIndex = loopIndex * 6;
            effectSlots[baseIndex + 0] = -1;
            effectSlots[baseIndex + 2] = -1;
            effectSlots[baseIndex + 4] = -1;
            effectSlots[baseIndex + 5] = -1;
            loopIndex++;
        }
    }

    /**
     * Resets per-life and per-level state, then puts every object back into its start state. The
     * object arrays and characterParams must already be loaded, and objectState must hold 8 bytes
     * for each of the objectCount objects.
     */
    public void startLevel() {
        // velocityX is read from moveSpeed before setupCharacter runs, so it takes the value left
        // from the previous level or character.
        velocityX = moveSpeed;
        playerPos = new int[2];
        itemCounts = new byte[5];
        eventState = 0;
        gameOver = 0;
        stageFlag = 0;
        playerFlags = 0;
        animFrame = 0;
        effectFrame = 0;
        effectTimer = 0;
        playerAnim = 1;
        bonusState = 0;
        visibleCount = 0;
        startObject = 0;
        actionState = 0;
        health = maxHealth;
        checkpoint = -1;
        extraObjectCount = 0;
        dropState = 0;
        levelStartTick = frameCounter;
        playerFlags |= 0x20;
        visibleObjects = new byte[30];
        activeList = new byte[30];
        // setupCharacter must run before the health and frame fields are used. It sets jumpPower,
        // speeds and frame bases, so calling it here also undoes moveSpeed changes made while
        // walking.
        setupCharacter();
        if (characterType == 0) {
            characterParams[13] = 16;
        } else {
            characterParams[13] = 10;
        }
        clearEffects();
        loopIndex = 0;
        while (loopIndex < objectCount) {
            objectOffsetX[loopIndex] = 0;
            objectOffsetY[loopIndex] = 0;
            objectState[loopIndex * 8 + 3] &= ~1;
            objectState[loopIndex * 8 + 0] = 0;
            objectState[loopIndex * 8 + 7] = 0;
            objectState[loopIndex * 8 + 1] = 0;
            // visibleObjects holds 30 entries, so a level with more than 30 objects on screen at
            // start would overflow it.
            if (isOnScreen(objectX[loopIndex]) != 0) {
                visibleObjects[visibleCount] = loopIndex;
                visibleCount++;
            }
            if (objectTypes[loopIndex] == -1) {
                startObject = loopIndex;
                objectState[loopIndex * 8 + 3] |= 1;
            }
            if (objectTypes[loopIndex] == -2) {
                objectState[loopIndex * 8 + 3] |= 1;
            }
            if (objectTypes[loopIndex] == 196608) {
                // Each object of this type places its companion in the next free slot from
                // extraObjectBase, offset by 22 in x and 18 in y; there must be enough spare slots
                // there, or the write runs past the array.
                objectX[extraObjectBase + extraObjectCount] = (short) (objectX[loopIndex] + 22);
                objectY[extraObjectBase + extraObjectCount] = (short) (objectY[loopIndex] + 18);
                objectState[loopIndex * 8 + 3] |= 4;
                extraObjectCount++;
            }
            if (objectTypes[loopIndex] == 131094 || objectTypes[loopIndex] == 196617 || objectTypes[loopIndex] == 131102) {
                objectState[loopIndex * 8 + 3] |= 4;
            }
            if (objectTypes[loopIndex] == 131084) {
                objectState[loopIndex * 8 + 1] = -1;
            }
            if (objectTypes[loopIndex] == 131102) {
                objectState[loopIndex * 8 + 7] = 2;
            }
            // Bit levelNumber-1 of levelMask marks this object type as done for the level, e.g.
            // level 3 tests bit 4. Level 1 is the lowest valid value.
            if (objectTypes[loopIndex] == 131111 && (levelMask & 1 << levelNumber - 1) != 0) {
                objectState[loopIndex * 8 + 3] |= 1;
            }
            if (objectTypes[loopIndex] == 196613) {
                objectState[loopIndex * 8 + 1] = 0;
            }
            if (objectTypes[loopIndex] == 131095) {
                objectState[loopIndex * 8 + 3] &= ~0x10;
            }
            if (objectTypes[loopIndex] == 262166) {
                specialObject = loopIndex;
            }
            // On level 13 minus bonusLevelOffset, once bit 0x800 of progressFlags is set, these
            // two object types start hidden by setting bit 1 of byte 3.
            if (levelNumber == 13 - bonusLevelOffset && (objectTypes[loopIndex] == 327680 || objectTypes[loopIndex] == 131084) && (progressFlags & 0x800) != 0) {
                objectState[loopIndex * 8 + 3] |= 1;
            }
            if (objectTypes[loopIndex] == 131104) {
                // Byte 5 of this object type holds a bit index into collectedMask, so a set bit
                // hides an object that was already collected. Every other type has byte 5 cleared,
                // so it never carries a stale index.
                if ((collectedMask & 1 << objectState[loopIndex * 8 + 5]) != 0) {
                    objectState[loopIndex * 8 + 3] |= 1;
                }
            } else {
                objectState[loopIndex * 8 + 5] = 0;
            }
            loopIndex++;
        }
        // The goal object is marked with bit 1 after the loop, so no per-type branch in the loop
        // can undo it.
        objectState[goalObject * 8 + 3] |= 1;
        // The start object is the last object of type -1 found in the loop. If there is none,
        // startObject stays 0 and the player starts on object 0.
        viewX = playerPos[0] = objectX[startObject];
        viewY = playerPos[1] = objectY[startObject];
        centerOn(viewX, viewY);
        refreshView();
    }

    /**
     * Drops every per-level array and frees the level's resources. startLevel must run again
     * before any drawing, because paintGame reads playerPos.
     */
    public void endLevel() {
        playerPos = null;
        itemCounts = null;
        visibleObjects = null;
        activeList = null;
        objectExtra = null;
        objectParams = null;
        objectState = null;
        objectTypes = null;
        objectX = null;
        objectY = null;
        objectOffsetX = null;
        objectOffsetY = null;
        effectSlots = null;
        checkpointX = null;
        checkpointY = null;
        characterParams = null;
        // Only these levels have their own resource, freed with an id of 5 to 10. The last case is
        // the bonus-adjusted level 13.
        if (levelNumber == 1) {
            releaseResource(5);
        } else if (levelNumber == 2) {
            releaseResource(6);
        } else if (levelNumber == 3) {
            releaseResource(7);
        } else if (levelNumber == 5) {
            releaseResource(8);
        } else if (levelNumber == 9) {
            releaseResource(9);
        } else if (levelNumber == 13 - bonusLevelOffset) {
            releaseResource(10);
        }
        releaseResource(2);
        if (characterType == 0) {
            releaseImages(0);
        }
        if (characterType == 1) {
            releaseImages(9);
        }
        if (characterType == 2) {
            releaseImages(1);
        }
        releaseImages(2);
        if (worldIndex == 1) {
            releaseImages(3);
        }
        if (worldIndex == 2) {
            releaseImages(10);
        }
        if (worldIndex == 3) {
            if (levelNumber == 13) {
                releaseImages(5);
            } else {
                releaseImages(4);
            }
        }
        releaseSounds();
        releaseTiles();
        verticalLock = 0;
        // The collector is asked to run here so the freed level images and arrays can be reclaimed
        // before the next level loads.
        System.gc();
    }

    /**
     * Puts the player back after a lost life. Unlike startLevel it keeps health, lives,
     * bulletCount and the checkpoint, and it clears byte 5 for every object before the collected
     * check. That check therefore always tests bit 0 of collectedMask.
     */
    public void respawn() {
        eventState = 0;
        playerFlags = 0;
        animFrame = 0;
        playerAnim = 1;
        verticalLock = 0;
        actionState = 0;
        effectFrame = 0;
        effectTimer = 0;
        visibleCount = 0;
        actionState = 0;
        displayCount = 3;
        playerFlags |= 0x20;
        clearEffects();
        loopIndex = 0;
        while (loopIndex < 5) {
            itemCounts[loopIndex] = 0;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < objectCount) {
            objectOffsetX[loopIndex] = 0;
            objectOffsetY[loopIndex] = 0;
            objectState[loopIndex * 8 + 3] &= ~1;
            objectState[loopIndex * 8 + 0] = 0;
            objectState[loopIndex * 8 + 5] = 0;
            objectState[loopIndex * 8 + 7] = 0;
            objectState[loopIndex * 8 + 1] = 0;
            // This object type starts hidden after a respawn; startLevel does not set it this way.
            if (objectTypes[loopIndex] == 131107) {
                objectState[loopIndex * 8 + 3] |= 1;
            }
            if (objectTypes[loopIndex] == -1) {
                startObject = loopIndex;
                objectState[loopIndex * 8 + 3] |= 1;
            }
            if (objectTypes[loopIndex] == 131094 || objectTypes[loopIndex] == 196617) {
                objectState[loopIndex * 8 + 3] |= 4;
            }
            if (objectTypes[loopIndex] == 131111 && (levelMask & 1 << levelNumber - 1) != 0) {
                objectState[loopIndex * 8 + 3] |= 1;
            }
            if (objectTypes[loopIndex] == 131095) {
                objectState[loopIndex * 8 + 3] &= ~0x10;
            }
            if (objectTypes[loopIndex] == 131104 && (collectedMask & 1 << objectState[loopIndex * 8 + 5]) != 0) {
                objectState[loopIndex * 8 + 3] |= 1;
            }
            loopIndex++;
        }
        objectState[goalObject * 8 + 3] |= 1;
        // A checkpoint value of -1 means none has been reached, so the player goes back to the
        // start object.
        if (checkpoint != -1) {
            viewX = playerPos[0] = checkpointX[checkpoint];
            viewY = playerPos[1] = checkpointY[checkpoint];
            centerOn(viewX, viewY);
        } else {
            viewX = playerPos[0] = objectX[startObject];
            viewY = playerPos[1] = objectY[startObject];
            centerOn(viewX, viewY);
        }
        refreshView();
    }

    public void paintGame() {
        drawBackground(cameraX, 0, 0);
        graphics.setClip(0, 0, 176, 208);
        drawTiles();
        scrollTo(viewX, viewY);
        updateObjects();
        drawObjects();
        updateEnemies();
        // Flags 0x200 and 0x400 hide the player completely. With flag 0x80 set, the player is
        // drawn every frame only while the 0x800 sequence plays, and otherwise only on odd frames.
        if ((playerFlags & 0x200) == 0 && (playerFlags & 0x400) == 0) {
            if ((playerFlags & 0x80) == 0) {
                drawPlayer();
            } else if ((playerFlags & 0x800) != 0) {
                drawPlayer();
            } else if ((frameCounter & 1) != 0) {
                // Blink the player on alternate frames.
                drawPlayer();
            }
        }
        drawEffects();
        drawHud();
        // The view is reset to the player position at the end of each frame, so any offset applied
        // during drawing lasts only one frame.
        viewX = playerPos[0];
        viewY = playerPos[1];
    }

    /**
     * playerAnim chooses the frame set. 0 and 1 are idle, 2 and 3 are walking, 7 and 8 are action,
     * 9 is a fixed four-frame cycle starting at 19, 10 and 11 are poses for characters 1 and 2,
     * and 12 and 13 are special frames. -1 draws nothing.
     */
    public void drawPlayer() {
        if (playerAnim != -1) {
            if (playerAnim == 0) {
                drawSprite(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, idleFrameMirrored + animFrame, graphics, screenGraphics);
            } else if (playerAnim == 1) {
                drawSprite(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, idleFrameBase + animFrame, graphics, screenGraphics);
            } else if (playerAnim != 2 && playerAnim != 3) {
                if (playerAnim != 8 && playerAnim != 7) {
                    if (playerAnim == 9) {
                        if (animFrame < 3) {
                            animFrame++;
                        } else {
                            animFrame = 0;
                        }
                        drawSprite(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, 19 + animFrame, graphics, screenGraphics);
                    } else if (playerAnim != 11 && playerAnim != 10) {
                        if (playerAnim == 12) {
                            drawSprite(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, specialFrame, graphics, screenGraphics);
                        } else if (playerAnim == 13) {
                            drawSprite(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, specialFrameMirrored, graphics, screenGraphics);
                        }
                    } else {
                        if (characterType == 1) {
                            if (playerAnim == 11) {
                                drawSprite(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, 589850, graphics, screenGraphics);
                            } else {
                                drawSprite(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, 589851, graphics, screenGraphics);
                            }
                        } else if (playerAnim == 11) {
                            drawSprite(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, 65562, graphics, screenGraphics);
                        } else {
                            drawSprite(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, 65563, graphics, screenGraphics);
                        }
                        // Poses 10 and 11 last a single frame. The animation then falls back to
                        // idle or walking, chosen from flags 1 and 8.
                        updatePlayerAnim();
                    }
                } else {
                    // The frame counts from 0 up to actionFrameCount inclusive, so it shows
                    // actionFrameCount+1 frames before wrapping.
                    if (animFrame < actionFrameCount) {
                        animFrame++;
                    } else {
                        animFrame = 0;
                    }
                    if (playerAnim == 8) {
                        drawSprite(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, actionFrameBase + animFrame, graphics, screenGraphics);
                    }
                    if (playerAnim == 7) {
                        drawSprite(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, actionFrameMirrored + animFrame, graphics, screenGraphics);
                    }
                }
            } else {
                if ((playerFlags & 1) != 0) {
                    if (velocityX < 0) {
                        animFrame = 0;
                    }
                    if (velocityX > 0) {
                        if (characterType == 0) {
                            animFrame = 1;
                        } else if (characterType == 1) {
                            if (animFrame < 3) {
                                animFrame++;
                            } else {
                                animFrame = 1;
                            }
                        } else if (characterType == 2) {
                            // While flag 0x1000 is set, character 2 holds frame 2 for six ticks,
                            // then cycles during ticks 7 and 8, then resets the counter. It also
                            // moves only one step every fourth frame.
                            if ((playerFlags & 0x1000) != 0) {
                                walkCounter++;
                                if (walkCounter <= 6) {
                                    animFrame = 2;
                                } else if (walkCounter > 6 && walkCounter < 9) {
                                    if (animFrame < 3) {
                                        animFrame++;
                                    } else {
                                        animFrame = 1;
                                    }
                                } else {
                                    walkCounter = 0;
                                }
                            } else if (animFrame < 3) {
                                animFrame++;
                            } else {
                                animFrame = 1;
                            }
                        }
                        if (characterType == 2) {
                            if ((playerFlags & 0x1000) != 0) {
                                if ((frameCounter & 3) != 0) {
                                    moveSpeed = 0;
                                } else {
                                    moveSpeed = 1;
                                }
                                moveStep = 2;
                            } else {
                                // Leaving the 0x1000 state puts back the normal speed of 4 and
                                // step of 8 set in setupCharacter.
                                moveSpeed = 4;
                                moveStep = 8;
                            }
                        }
                    }
                } else if (airState == 1 || airState == 2) {
                    // In the air, the walk set is drawn at frame 1.
                    animFrame = 1;
                }
                if (playerAnim == 2) {
                    drawSprite(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, walkFrameMirrored + animFrame, graphics, screenGraphics);
                }
                if (playerAnim == 3) {
                    drawSprite(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, walkFrameBase + animFrame, graphics, screenGraphics);
                }
            }
        }
        if ((playerFlags & 0x100) != 0) {
            drawSprite(playerPos[0] - cameraX, playerPos[1] - cameraY, 131072 + effectFrame, graphics, screenGraphics);
            if (effectFrame < 2) {
                effectFrame++;
            } else {
                effectFrame = 0;
            }
            // The 0x100 effect cycles three frames and ends after 21 draws, when effectTimer
            // passes 20. effectTimer is reset only by startLevel and respawn.
            if (effectTimer < 20) {
                effectTimer++;
            } else {
                playerFlags &= ~0x100;
            }
        }
        if ((playerFlags & 0x800) != 0) {
            // Drawn 24 pixels above the player. When its four frames end, a life is lost unless
            // flag 0x80 is set, and with no lives left the game moves to state 18 instead of
            // respawning.
            drawSprite(playerPos[0] - cameraX, playerPos[1] - 24 - cameraY, 655364 + effectFrame, graphics, screenGraphics);
            if (effectFrame < 3) {
                effectFrame++;
            } else {
                playerFlags &= ~0x800;
                effectFrame = 0;
                if ((playerFlags & 0x80) == 0) {
                    // lives can reach 0 and still allow one more respawn. The game only ends when
                    // the sequence finishes with lives already at 0.
                    if (lives > 0) {
                        lives--;
                        health = maxHealth;
                    } else {
                        gameOver = 1;
                        startTransition(1, 0, speed, 1);
                        pendingState = 18;
                        nextState = 18;
                    }
                }
                if (gameOver == 0) {
                    respawn();
                }
            }
        }
    }

    public void updatePlayerAnim() {
        if ((playerFlags & 1) != 0) {
            if ((playerFlags & 8) != 0) {
                playerAnim = 2;
            } else {
                playerAnim = 3;
            }
        } else if ((playerFlags & 8) != 0) {
            playerAnim = 0;
        } else {
            playerAnim = 1;
        }
    }

    /**
     * Returns 1 for an x from 88 pixels left of the camera up to one 176-pixel screen width to its
     * right.
     */
    public int isOnScreen(int i) {
        if (i >= cameraX - 88 && i <= cameraX + 176) {
            return 1;
        }
        return 0;
    }

    /**
     * Gathers into visibleObjects the objects near the player that are not flagged 1, 2 or 4 in
     * byte 3. On level 14 the vertical band check is skipped.
     */
    public void collectNearbyObjects() {
        visibleCount = 0;
        loopIndex = 0;
        while (loopIndex < objectCount) {
            objX = objectX[loopIndex] + objectOffsetX[loopIndex];
            objY = objectY[loopIndex] + objectOffsetY[loopIndex];
            // The outer check against +64 is looser than the +32 check inside, so the +32 check
            // decides which objects are taken.
            if (objX < playerPos[0] + 64) {
                if (levelNumber != 14) {
                    if (objY > playerPos[1] - 48 && objY < playerPos[1] + 16) {
                        baseIndex = loopIndex * 8;
                        if ((objectState[baseIndex + 3] & 1) == 0 && (objectState[baseIndex + 3] & 4) == 0 && objX > playerPos[0] - 128 && objX < playerPos[0] + 32
                                && (objectState[baseIndex + 3] & 2) == 0) {
                            // visibleObjects has 30 slots. More than 30 matches in the window
                            // would overflow it.
                            visibleObjects[visibleCount] = loopIndex;
                            visibleCount++;
                        }
                    }
                } else {
                    baseIndex = loopIndex * 8;
                    if ((objectState[baseIndex + 3] & 1) == 0 && (objectState[baseIndex + 3] & 4) == 0 && objX > playerPos[0] - 128 && objX < playerPos[0] + 32
                            && (objectState[baseIndex + 3] & 2) == 0) {
                        visibleObjects[visibleCount] = loopIndex;
                        visibleCount++;
                    }
                }
            }
            loopIndex++;
        }
    }

    public void drawHud() {
        int i = 0;
        int i1 = 0;
        if (playerAnim == 6) {
            viewX = playerPos[0];
            if (verticalLock == 0) {
                viewY = playerPos[1];
            }
        }
        drawSprite(0, 0, 131075, graphics, screenGraphics);
        drawSprite(176, 0, 131076, graphics, screenGraphics);
        int i2 = 52;
        drawSprite(i2, 0, 131077, graphics, screenGraphics);
        if (health >= 0) {
            loopIndex = 0;
            // Each heart is 13 pixels wide: filled for current health, empty up to maxHealth. A
            // negative health draws no hearts.
            while (loopIndex < health) {
                drawSprite(i2 + 4 + loopIndex * 13, 4, 131080, graphics, screenGraphics);
                loopIndex++;
            }
            loopIndex = health;
            while (loopIndex < maxHealth) {
                drawSprite(i2 + 4 + loopIndex * 13, 4, 131079, graphics, screenGraphics);
                loopIndex++;
            }
        }
        loopIndex = 0;
        while (loopIndex < bulletCount) {
            drawSprite(i2 - 4 + (loopIndex << 3), 20, 131078, graphics, screenGraphics);
            loopIndex++;
        }
        // displayCount is drawn as two digits, so values from 0 to 99 show correctly. For example,
        // 37 draws 3 at x=152 and 7 at x=160.
        int i3 = displayCount / 10;
        drawSprite(152, 26, 393216 + i3, graphics, screenGraphics);
        drawSprite(160, 26, 393216 + (displayCount - i3 * 10), graphics, screenGraphics);
        // A negative lives value is drawn as digit 0.
        if (lives >= 0) {
            drawSprite(12, 26, 393216 + lives, graphics, screenGraphics);
        } else {
            drawSprite(12, 26, 393216, graphics, screenGraphics);
        }
    }

    /**
     * Draws a framed box at (i, i1) of size i2 by i3, as nested fills inset by 1, 3 and 4 pixels,
     * with corner sprites. An i4 of 1 also adds an icon inside the border.
     */
    public void drawPanel(int i, int i1, int i2, int i3, int i4) {
        graphics.setColor(-16777216);
        graphics.fillRect(i, i1, i2, i3);
        graphics.setColor(-2843587);
        graphics.fillRect(i + 1, i1 + 1, i2 - 2, i3 - 2);
        graphics.setColor(-16777216);
        graphics.fillRect(i + 3, i1 + 3, i2 - 6, i3 - 6);
        graphics.setColor(-204147);
        graphics.fillRect(i + 4, i1 + 4, i2 - 8, i3 - 8);
        drawSprite(i, i1, 393226, graphics, screenGraphics);
        drawSprite(i + i2, i1, 393227, graphics, screenGraphics);
        drawSprite(i + i2, i1 + i3, 393229, graphics, screenGraphics);
        drawSprite(i, i1 + i3, 393228, graphics, screenGraphics);
        if (i4 == 1) {
            drawSprite(i + 3 + 4, i1 + 3 + 4, 131083, graphics, screenGraphics);
        }
    }
}
