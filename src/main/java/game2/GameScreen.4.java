package game2;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements  Runnable, PlayerListener
{

    public long elapsedTime;
    public long startTime;
    public int blinkPhase = 0;
    public byte stage;
    public static Font font;
    public int[] animOrder;
    public byte actionFrame;
    public int mapWidth;
    public int[] playerPos;
    public short objectCount;
    public short bonus;
    public byte[] entryData;
    public short[] boxData;
    public byte[] activeIds;
    public byte activeCount2;
    public byte dashFlag;
    public byte gameOver;
    public short playerIndex;
    public byte attackFrame;
    public byte goalIndex;
    public int[] bonusTable; //动画表
    public short[] objectX;
    public short[] objectY; //obj位置
    public short[] entryState;//相对位置x
    public short[] entryFlags;//相对位置Y
    public short[] slotTable;
    public short boxCount;
    public byte[] flagData;
    public byte contactState;
    public byte moveResult;
    public int coinCount2;
    public byte currentMove;
    public byte animFrame;
    public byte mapFlag;
    public byte effectFlag;
    public byte index;
    public byte scanIndex;
    public int pixelWidth;
    public int objBase;
    public int clipX;
    public int clipY2;
    public int baseIndex;
    public int clipHeight2;
    public short flags;
    public byte idleCount;
    public byte levelIndex2 = 1;
    public byte levelOffset = 0;
    
    public void updateSprites() {
        //精灵们的状态控制
        index = 0;
        
        // Four projectile slots, each with six shorts. The probe point is field 0 plus the offset
        // in field 4, tested at y field 2. Any probe at or past mapWidth counts as blocked (2).
        while (index < 4) {
            baseIndex = index * 6;
            objBase = 0;
            if (slotTable[baseIndex + 0] != -1) {
                if (slotTable[baseIndex + 0] != -1) {
                    if (slotTable[baseIndex + 0] + slotTable[baseIndex + 4] < mapWidth) {
                        moveResult = getTileType((int) (slotTable[baseIndex + 0] + slotTable[baseIndex + 4]),
                                (int) slotTable[baseIndex + 2]);
                    } else {
                        moveResult = 2;
                    }
                    
                    // Tile type 0 is open, so it is checked against sprites. A sprite hit, or any
                    // tile other than 0 or 1, sets field 5 to 2, which stops all further movement.
                    if (moveResult == 0) {
                        if (checkSpriteHit((int) (slotTable[baseIndex + 0] + slotTable[baseIndex + 4]),
                                (int) slotTable[baseIndex + 2]) == 1) {
                            slotTable[index * 6 + 5] = 2;
                        }
                    } else {
                        if (moveResult != 1) {
                            slotTable[index * 6 + 5] = 2;
                        }
                    }
                }
                
                // Direction 1 moves left and direction 0 moves right, 12 per frame. After reaching
                // ±100 (nine steps, up to 108) the slot is cleared, and field 0 = -1 marks it
                // free.
                if (slotTable[baseIndex + 5] == 1) {
                    if (slotTable[baseIndex + 4] > -100) {
                        slotTable[baseIndex + 4] -= 12;
                    } else {
                        objBase = 1;
                    }
                }
                
                if (slotTable[baseIndex + 5] == 0) {
                    if (slotTable[baseIndex + 4] < 100) {
                        slotTable[baseIndex + 4] += 12;
                    } else {
                        objBase = 1;
                    }
                }
                
                // 超出范围后清空该槽位
                if (objBase == 1) {
                    slotTable[baseIndex + 4] = 0;
                    slotTable[baseIndex + 0] = -1;
                    slotTable[baseIndex + 2] = -1;
                }
            }
            index++;
        }
        
        // goalIndex 对象跟随玩家
        if (levelIndex2 == (14 - levelOffset))
        {
            clipX = objectX[goalIndex] + entryState[goalIndex];
            clipY2 = objectY[goalIndex] + entryFlags[goalIndex] + 47;
            baseIndex = goalIndex * 8;
            entryData[baseIndex + 5]++;
            entryData[baseIndex + 0] = 1;
            
            if (entryData[baseIndex + 7] == 0) {
                entryFlags[goalIndex]--;
            } else {
                if (entryData[baseIndex + 7]
                        == 1) {
                    entryFlags[goalIndex]++;
                }
            }
            
            if (entryData[baseIndex + 5] == 4) {
                if (entryData[baseIndex + 7] ==
                        0) {
                    entryData[baseIndex + 7]++;
                } else {
                    entryData[baseIndex + 7]--;
                }
                entryData[baseIndex + 5] = 0;
            }
            clipHeight2 = clipX - playerPos[0];
            if ((clipHeight2 > 6) || (clipHeight2 < -6)) {
                if (clipHeight2 < 0) {
                    objectX[goalIndex] += 5;
                } else {
                    objectX[goalIndex] -= 5;
                }
            } else {
                clipHeight2 = playerPos[1] - clipY2;
                if (clipHeight2 > 0) {
                    entryFlags[goalIndex]++;
                }
                if (clipHeight2 < 0) {
                    entryFlags[goalIndex]--;
                }
            }
        }
        
        
        index = 0;
        
        while (index < activeCount2) {
            // Each object uses 8 bytes in entryData, starting at its index * 8.
            baseIndex = activeIds[index] * 8;
            pixelWidth = activeIds[index];
            currentMove = entryData[baseIndex + 3];
            animFrame = entryData[baseIndex + 0];
            mapFlag = entryData[baseIndex + 7];
            effectFlag = entryData[baseIndex + 5];
            
            clipX = objectX[pixelWidth] + entryState[pixelWidth];
            clipY2 = objectY[pixelWidth] + entryFlags[pixelWidth];//第二参数Y相对位置
            
            // Objects with bit 0x2 set in field 3 are not updated, but their state is still
            // written back below.
            if ((currentMove & 0x2) == 0) {
                // A hit object of type 0x20023 plays frames 0-3 and then frees itself.
                if ((bonusTable[pixelWidth] == 0x20023)
                        && ((currentMove & 0x20) != 0)) {
                    if (animFrame <
                            3) {
                        animFrame++;
                    } else {
                        currentMove |= 1;
                        currentMove &= ~0x30;
                        animFrame = 0;
                        
                        // Setting both coordinates to -1 marks the entry as free for the spawner
                        // search at 199.
                        objectY[pixelWidth]
                                = objectX[pixelWidth]
                                = -1;
                    }
                }
                
                if ((bonusTable[pixelWidth] == 0x2001e))
                {
                    // Every 50 ticks the spawner uses one charge from mapFlag and looks for a free
                    // object. effectFlag is reset even when no charge is left, so the timer keeps
                    // cycling.
                    if (effectFlag
                            >= 50) {
                        if (mapFlag
                                > 0) {
                            mapFlag--;
                            // Only the last bonus*2 entries of the object pool are searched. An
                            // entry is free when objectX is -1, which is the value written when an
                            // object finishes its 0x20023 sequence. The result is cast to byte, so
                            // pool indices must stay below 128.
                            scanIndex = (byte) (objectCount - (bonus * 2));
                            
                            // 寻找空闲对象
                            while (scanIndex < objectCount) {
                                if (objectX[scanIndex] == -1)
                                {
                                    objectX[scanIndex] = objectX[pixelWidth];
                                    objectY[scanIndex] = objectY[pixelWidth];
                                    // Field 4 set to 4 turns on the tracking behaviour at 633 for
                                    // the spawned object. Bits 0, 0x10 and 0x20 are cleared so it
                                    // starts alive and not hit.
                                    entryData[scanIndex * 8 + 4] = 4;
                                    entryData[scanIndex * 8 + 1] = activeIds[index];
                                    entryData[scanIndex * 8
                                            + 3] &= ~0x31;
                                    
                                    bonusTable[scanIndex] = 0x2000c;
                                    entryState[scanIndex] = entryFlags[scanIndex] = 0;
                                    // Odd charges spawn 8 left and even charges 8 right. The
                                    // relative x is set opposite, so the visible start point
                                    // (objectX + entryState) stays at the spawner's x. The visible
                                    // y ends 16 - 16 = 0 away as well.
                                    if ((mapFlag & 0x1) != 0) {
                                        objectX[scanIndex] -= 8;
                                        objectY[scanIndex] += 16;
                                        entryState[scanIndex] += 8;
                                    } else {
                                        objectX[scanIndex] += 8;
                                        objectY[scanIndex] += 16;
                                        entryState[scanIndex] -= 8;
                                    }
                                    entryFlags[scanIndex] -=
                                            16;
                                    break;
                                }
                                scanIndex++;
                            }
                        }
                        effectFlag = 0;
                    }
                    effectFlag++;
                }
                
                // With field 4 equal to 3 the object runs a timed sequence. While bit 0 is set it
                // waits 40 ticks, then clears the bit and switches to 0x20010. Otherwise it
                // switches to 0x20011 after 80 ticks and to 0x20012 at 100. Counting stops once it
                // is 0x20012. All these limits stay within the byte range of effectFlag.
                if ((entryData[baseIndex + 4] == 3)) {
                    if ((currentMove & 1) != 0) {
                        effectFlag++;
                        if (effectFlag == 0x28) {
                            currentMove &= ~1;
                            bonusTable[pixelWidth] = 0x20010;
                            effectFlag = mapFlag = 0;
                        }
                    } else {
                        if (bonusTable[pixelWidth] != 0x20012) {
                            effectFlag++;
                        }
                        
                        if (mapFlag == 0) {
                            if (effectFlag == 0x50) {
                                bonusTable[pixelWidth] = 0x20011;
                                effectFlag = 0;
                                mapFlag = 1;
                            }
                        } else {
                            if ((mapFlag == 1) && (effectFlag == 0x64)) {
                                bonusTable[pixelWidth] = 0x20012;
                            }
                        }
                    }
                }
                if ((bonusTable[pixelWidth] == 0x40004))
                {
                    if (effectFlag < 10) {
                        animFrame = 0;
                    } else {
                        animFrame = 1;
                    }
                    
                    if (effectFlag > 20) {
                        effectFlag = 0;
                    }
                    effectFlag++;
                }
                
                // Phases 0 and 1 toggle frames 0-1 while effectFlag is below 10. Phase 2 counts
                // the frame up to 3, and phase 3 counts it back to 0, then returns to phase 0.
                if ((bonusTable[pixelWidth] == 655375))
                {
                    if ((mapFlag == 1) || (mapFlag == 0)) {
                        if (effectFlag < 10) {
                            if (animFrame < 1) {
                                animFrame++;
                            } else {
                                animFrame = 0;
                            }
                        }
                    }
                    if (mapFlag == 2) {
                        if (animFrame < 0x3) {
                            animFrame++;
                        } else {
                            mapFlag++;
                        }
                    }
                    if (mapFlag == 0x3) {
                        if (animFrame != 0) {
                            animFrame--;
                        } else {
                            mapFlag = 0;
                            effectFlag = 0;
                        }
                    }
                }
                
                // Patrols between the box's left edge (field 2) and right edge (field 4), moving 4
                // per frame. The bonusTable value flips between 0x40010 and 0x40013 at each edge.
                if ((bonusTable[pixelWidth] == 0x40010) || (bonusTable[pixelWidth] == 0x40013))
                {
                    if ((currentMove & 0x10) == 0) {
                        // Finds the box whose field 0 equals this object's index. If there is none
                        // it falls back to box 0, so boxCount must be at least 1 when these
                        // objects exist.
                        scanIndex = 0;
                        while (scanIndex < boxCount) {
                            if (pixelWidth != boxData[scanIndex * 5 + 0]) {
                                scanIndex++;
                            } else {
                                break;
                            }
                        }
                        if (scanIndex == boxCount) {
                            scanIndex = 0;
                        }
                        if (animFrame < 0x2) {
                            animFrame++;
                        } else {
                            animFrame = 0;
                        }
                        if (mapFlag == 0) {
                            if (clipX > boxData[scanIndex * 5 + 2]) {
                                entryState[pixelWidth] -= 0x4;
                            } else {
                                bonusTable[pixelWidth] = 0x40013;
                                mapFlag++;
                            }
                        } else {
                            if (mapFlag == 1) {
                                if (clipX < boxData[scanIndex * 5 + 4]) {
                                    entryState[pixelWidth] += 0x4;
                                } else {
                                    bonusTable[pixelWidth] = 0x40010;
                                    mapFlag = 0;
                                }
                            }
                        }
                    } else {
                        knockBack(0x1d, 0);
                    }
                }
                
                if ((bonusTable[pixelWidth] == 0xa0008))
                {
                    if ((currentMove & 0x10) != 0) {
                        knockBack(0xd, 0);
                    } else {
                        // Phases 0 and 1 each wait 12 ticks, then phase 2 starts the jump once.
                        // Later phases only run the physics until landing.
                        if ((mapFlag != 0)
                                && (mapFlag != 1)) {
                            if (mapFlag == 0x2) {
                                // (byte)0xe6 is -26, the starting vertical speed of the jump. Each
                                // frame adds 8 until the speed is no longer below 8: -26, -18,
                                // -10, -2, 6, 14. The upward part therefore lasts about four
                                // frames.
                                entryData[baseIndex + 1] = (byte) 0xe6;
                                animFrame = 0x3;
                                mapFlag++;
                                currentMove |= 0x48;
                                attackFrame = 0;
                            }
                        } else if (effectFlag == 0xc) {
                            effectFlag = 0;
                            mapFlag++;
                        }
                        
                        entryFlags[pixelWidth] += entryData[baseIndex + 1];
                        if ((currentMove & 0x40) != 0) {
                            if (entryData[baseIndex + 1]
                                    < 8)
                            {
                                entryData[baseIndex + 1] += (byte) 8;
                            }
                            
                            if (entryData[baseIndex + 1] < 0) {
                                animFrame = 0x3;
                            } else if (animFrame < 0x6) {
                                animFrame++;
                            }
                            
                            // The object counts as landed once its relative y is positive, meaning
                            // back below its base y. The landing clears the jump bit, zeroes the
                            // speed and offset, and moves to phase 6.
                            if ((objectY[pixelWidth]
                                    + entryFlags[pixelWidth]) > objectY[pixelWidth]) {
                                currentMove &= ~0x40;
                                animFrame = 0;
                                
                                mapFlag = 0x6;
                                effectFlag = 0;
                                entryData[baseIndex + 1] = 0;
                                entryFlags[pixelWidth] = 0;
                                
                                currentMove |= 0x9;
                                attackFrame = 0;
                            }
                        }
                        effectFlag++;
                    }
                }
                
                // Phase 0 idles for 20 ticks. Phase 1 falls 8 per frame until the tile 8 below is
                // solid, then moves to phase 2, which resets everything back to phase 0.
                if (bonusTable[pixelWidth] == 0x30001)
                {
                    if (mapFlag
                            != 0) {
                        if (mapFlag == 1) {
                            contactState = getTileType((int) clipX, (int) (clipY2 + 8));
                            if (contactState == 0) {
                                entryFlags[pixelWidth] += 0x8;
                            } else {
                                animFrame++;
                                mapFlag++;
                                effectFlag = 0;
                            }
                        } else if (mapFlag == 0x2) {
                            entryFlags[pixelWidth] = 0;
                            effectFlag = 0;
                            mapFlag = 0;
                            animFrame = 0;
                        } else if (mapFlag == 0x3) {
                            animFrame = 1;
                            mapFlag = 0x2;
                            effectFlag = 0;
                        }
                    } else {
                        animFrame = 0;
                        
                        if (effectFlag == 0x14) {
                            mapFlag++;
                            effectFlag = 0;
                        }
                    }
                    effectFlag++;
                }
                
                if (bonusTable[pixelWidth] == 0x20027)
                {
                    if (mapFlag == 0) {
                        entryFlags[pixelWidth]++;
                    } else {
                        if (mapFlag == 1) {
                            entryFlags[pixelWidth]--;
                        }
                    }
                    
                    if (effectFlag == 0x4) {
                        if (mapFlag == 0) {
                            mapFlag++;
                        } else {
                            mapFlag = 0;
                        }
                        effectFlag = 0;
                    }
                    effectFlag++;
                }
                
                if ((bonusTable[pixelWidth] == 0x20028))
                {
                    // 玩家进入该对象的范围
                    if (playerPos[0]
                            > (objectX[pixelWidth] + 0x0)
                            && playerPos[0]
                            < (objectX[pixelWidth] + 0x50)
                            && playerPos[1]
                            > (objectY[pixelWidth] + -0x28)
                            && playerPos[1]
                            < (objectY[pixelWidth] + 0x50))
                    {
                        gameOver = 0xa;
                    }
                    
                    // Sways 2 per frame, reversing every 4 ticks.
                    if (mapFlag == 0) {
                        entryState[pixelWidth] += 0x2;
                    } else {
                        entryState[pixelWidth] -=
                                0x2;
                    }
                    
                    if (effectFlag == 0x4) {
                        if (mapFlag == 0) {
                            mapFlag++;
                        } else {
                            mapFlag = 0;
                        }
                        effectFlag = 0;
                    }
                    effectFlag++;
                }
                
                if ((bonusTable[pixelWidth] == 0x30005) || (bonusTable[pixelWidth] == 0x30007))
                {
                    if ((currentMove & 0x10) == 0) {
                        scanIndex = 0;
                        while (scanIndex < boxCount) {
                            if (pixelWidth != boxData[scanIndex * 5 + 0]) {
                                scanIndex++;
                            } else {
                                break;
                            }
                        }
                        if (scanIndex == boxCount) {
                            scanIndex = 0;
                        }
                        if (animFrame < 1) {
                            animFrame++;
                        } else {
                            animFrame = 0;
                        }
                        // Inside the box's x range the object chases the player. Facing changes
                        // only when the gap is more than 4, which stops it flipping every frame
                        // when directly under the player.
                        if ((playerPos[0] >= boxData[scanIndex * 5 + 2])
                                && (playerPos[0] <= boxData[scanIndex * 5 + 4])) {
                            if (contactState != 0) {
                                clipHeight2 = clipX - playerPos[0];
                                if (clipHeight2 < 0) {
                                    clipHeight2 =
                                            -clipHeight2;
                                }
                                
                                if (clipHeight2 > 0x4) {
                                    if (playerPos[0] < clipX) {
                                        bonusTable[pixelWidth] = 0x30005;
                                    } else {
                                        bonusTable[pixelWidth] = 0x30007;
                                    }
                                }
                                
                                if (effectFlag == 0x4) {
                                    effectFlag = 0;
                                }
                                effectFlag++;
                            }
                            if (bonusTable[pixelWidth] == 0x30007) {
                                entryState[pixelWidth] += 0x4;
                            } else {
                                entryState[pixelWidth] -= 0x4;
                            }
                        } else {
                            // Outside the player's range it patrols. Phase 1 walks left to the
                            // box's left edge and phase 3 walks right to the right edge. Phases 0
                            // and 2 are one-frame transitions.
                            if (mapFlag == 0) {
                                if (contactState != 0) {
                                    if (effectFlag == 0x4) {
                                        effectFlag = 0;
                                    }
                                    effectFlag++;
                                }
                                mapFlag++;
                            } else {
                                if (mapFlag == 1) {
                                    if (contactState != 0) {
                                        mapFlag = 0;
                                    }
                                    bonusTable[pixelWidth] = 0x30005;
                                    if (clipX < boxData[scanIndex * 5 + 2]) {
                                        mapFlag = 0x2;
                                    } else {
                                        entryState[pixelWidth] -= 0x4;
                                    }
                                } else {
                                    if (mapFlag == 0x2) {
                                        if (contactState != 0) {
                                            if (effectFlag == 0x4) {
                                                effectFlag = 0;
                                            }
                                            effectFlag++;
                                        }
                                        mapFlag++;
                                    } else {
                                        if (mapFlag == 0x3) {
                                            if (contactState != 0) {
                                                mapFlag = 0x2;
                                            }
                                            bonusTable[pixelWidth] = 0x30007;
                                            if (clipX > boxData[scanIndex * 5 + 4]) {
                                                mapFlag = 0;
                                            } else {
                                                entryState[pixelWidth] += 0x4;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // After vertical movement, an object with no ground contact gains 8 of
                        // fall speed per frame while its speed is below 8. The speed is stored in
                        // field 1, so it tops out at 15.
                        moveVertically(pixelWidth, 0x17);
                        if (contactState == 0) {
                            if (entryData[baseIndex + 1] < 0x8) {
                                entryData[baseIndex + 1] += (byte) 0x8;
                            }
                        }
                    } else {
                        knockBack(0x11, 0);
                    }
                }
                
                if ((bonusTable[pixelWidth] == 0x2000c) || (bonusTable[pixelWidth] == 0x2000e))
                {
                    if ((currentMove & 0x10) != 0) {
                        if ((currentMove & 0x20) == 0) {
                            
                            bonusTable[pixelWidth] = 0x20023;
                            objectX[pixelWidth] -= 0x16;
                            
                            objectY[pixelWidth] -= 0x11;
                            currentMove |= 0x20;
                            animFrame = 0;
                            
                            // Field 1 of a spawned object holds the index of the object that
                            // spawned it, or -1. Incrementing that spawner's field 7 gives back
                            // one spawn charge. Resetting field 1 to -1 stops the charge being
                            // returned twice.
                            if (entryData[baseIndex + 1] != -1) {
                                entryData[entryData[baseIndex + 1] * 8 + 7]++;
                                entryData[baseIndex + 1] = -1;
                            }
                        }
                    } else {
                        effectFlag++;
                        clipHeight2 = clipX - playerPos[0];
                        if (clipHeight2 < 0) {
                            clipHeight2 =
                                    -clipHeight2;
                        }
                        if (clipHeight2 > 4) {
                            if (playerPos[0] > clipX) {
                                bonusTable[pixelWidth] = 0x2000e;
                            } else {
                                bonusTable[pixelWidth] = 0x2000c;
                            }
                        }
                        if (animFrame < 1) {
                            animFrame++;
                        } else {
                            animFrame = 0;
                        }
                        // Bobs 2 per frame, reversing direction every 4 ticks.
                        if (mapFlag == 0) {
                            entryFlags[pixelWidth] -= 0x2;
                        } else {
                            if (mapFlag == 1) {
                                entryFlags[pixelWidth] += 0x2;
                            }
                        }
                        if (effectFlag == 0x4) {
                            if (mapFlag == 1) {
                                mapFlag--;
                            } else {
                                mapFlag++;
                            }
                            effectFlag = 0;
                        }
                        
                        // A tracking object drifts back toward offset 0 when the player is more
                        // than 40 away horizontally or flag 0x200 is set. Otherwise it closes in
                        // horizontally and keeps its y between 15 and 45 above a point 30 above
                        // the player.
                        if (entryData[baseIndex + 4] == 0x4) {
                            clipHeight2 = clipX - playerPos[0];
                            if (clipHeight2 < 0) {
                                clipHeight2 =
                                        -clipHeight2;
                            }
                            if ((clipHeight2 > 40) || ((flags & 0x200) != 0)) {
                                if (entryFlags[pixelWidth] > 0) {
                                    entryFlags[pixelWidth]--;
                                } else {
                                    entryFlags[pixelWidth]++;
                                }
                                if (entryState[pixelWidth] > 0) {
                                    entryState[pixelWidth]--;
                                } else {
                                    entryState[pixelWidth]++;
                                }
                            } else {
                                if ((entryState[pixelWidth] < 40) || (entryState[pixelWidth] > -40)) {
                                    if (bonusTable[pixelWidth] == 0x2000c) {
                                        entryState[pixelWidth]--;
                                    } else {
                                        entryState[pixelWidth]++;
                                    }
                                }
                                clipHeight2 = playerPos[1] - 0x1e - clipY2;
                                if (clipHeight2 < -45) {
                                    entryFlags[pixelWidth]--;
                                }
                                if (clipHeight2 > -15) {
                                    entryFlags[pixelWidth]++;
                                }
                            }
                        }
                    }
                }
                if ((bonusTable[pixelWidth] == 0x40006) || (bonusTable[pixelWidth] == 0x40008))
                {
                    if ((currentMove & 0x10) != 0) {
                        knockBack(0x14, 0x12);
                    } else {
                        if (playerPos[0] > clipX) {
                            bonusTable[pixelWidth] = 0x40008;
                        } else {
                            bonusTable[pixelWidth] = 0x40006;
                        }
                        
                        if (animFrame < 1) {
                            animFrame++;
                        } else {
                            animFrame = 0;
                        }
                        if (mapFlag == 0) {
                            entryFlags[pixelWidth] -= 0x2;
                            if (effectFlag == 0x4) {
                                mapFlag++;
                                effectFlag = 0;
                            }
                        } else {
                            if (mapFlag == 1) {
                                entryFlags[pixelWidth] += 0x2;
                                if (effectFlag == 0x4) {
                                    mapFlag--;
                                    effectFlag = 0;
                                }
                            }
                        }
                        effectFlag++;
                    }
                }
                
                
                if ((bonusTable[pixelWidth] == 0x20017)) {
                    if ((currentMove & 0x10) != 0) {
                        // When the player has bit 0 set and this object reaches frame 3, the
                        // player is placed at this object's position with relative x 12. The
                        // player's direction comes from the parity of blinkPhase.
                        if ((entryData[playerIndex * 8 + 3] & 1) != 0) {
                            if (animFrame == 0x3) {
                                objectX[playerIndex] = objectX[pixelWidth];
                                objectY[playerIndex] = objectY[pixelWidth];
                                entryState[playerIndex] = 0xc;
                                entryFlags[playerIndex] = entryFlags[pixelWidth];
                                entryData[playerIndex * 8 + 3]
                                        &= ~1;
                                entryData[playerIndex * 8
                                        + 3] &= ~0x10;
                                
                                entryData[playerIndex * 8 + 0] = 0;
                                currentMove &= ~0x10;
                                animFrame = 0;
                                dashFlag = 0;
                                if ((blinkPhase & 1) != 0) {
                                    entryData[playerIndex * 8 + 7] = 0;
                                } else {
                                    entryData[playerIndex * 8 + 7] = 1;
                                }
                            }
                        } else {
                            entryData[playerIndex * 8 + 3] |= 0x10;
                            currentMove &= ~0x10;
                            flags &= ~0x400;
                            dashFlag = 0;
                        }
                    }
                }
                if ((bonusTable[pixelWidth] == 0x30003)) {
                    if (animFrame == 0) {
                        animFrame = 1;
                    } else {
                        animFrame = 0;
                    }
                }
                // 每帧只处理一次玩家对象
                if ((bonusTable[playerIndex] == 0x2001b)
                        && (coinCount2 != blinkPhase)
                        &&
                        (entryData[playerIndex * 8 + 3] & 1) == 0) {
                    // moveResult is reused as extra rise speed. With flag 0x400 the player climbs
                    // 3 per frame instead of 1.
                    if ((flags & 0x400) != 0) {
                        moveResult = 2;
                    } else {
                        moveResult = 0;
                    }
                    // Field 7 alternates between 0 (drift left 4) and 1 (drift right 4). Field 5
                    // counts frames and is incremented at the end of this block. When it reaches 4
                    // the direction flips and the counter restarts.
                    if (entryData[playerIndex * 8 + 7] == 0) {
                        
                        if (entryData[playerIndex * 8 + 5] == 0x4) {
                            entryData[playerIndex * 8 + 7]++;
                            
                            entryData[playerIndex * 8 + 5] = 0;
                        }
                        
                        
                        entryState[playerIndex] -= 0x4;
                        entryFlags[playerIndex] -= 1 + moveResult;
                        
                    } else {
                        if (entryData[playerIndex * 8 + 7]
                                == 1) {
                            if (entryData[playerIndex * 8 + 5] ==
                                    0x4) {
                                entryData[playerIndex * 8 + 7] = entryData[playerIndex * 8
                                        + 5] = 0;
                            }
                            entryState[playerIndex] += 0x4;
                            entryFlags[playerIndex] -= 1 + moveResult;
                        }
                    }
                    
                    if (entryData[playerIndex * 8 + 0] == 0x6) {
                        entryData[playerIndex * 8 + 3] |= 1;
                        entryData[playerIndex * 8 + 0] = 0;
                        
                        entryFlags[playerIndex] = entryState[playerIndex] = 0;
                    }
                    // The release happens when bit 0x10 is set or the upward offset passes -140.
                    // Setting field 0 to 6 makes the check above clear the offsets on the next
                    // frame and set bit 0.
                    if (((entryData[playerIndex * 8 + 3] & 0x10) != 0)
                            || (entryFlags[playerIndex] < -140)) {
                        entryData[playerIndex * 8 + 3] &= ~0x10;
                        entryData[playerIndex * 8 + 0] = 0x6;
                        flags &= ~0x400;
                        dashFlag = 0;
                        
                        if ((flags & 1) != 0) {
                            setWalkAnim();
                        } else {
                            setStandAnim();
                        }
                    }
                    entryData[playerIndex * 8 + 5]++;
                    if ((flags & 0x400) != 0) {
                        playerPos[0] = objectX[playerIndex] + entryState[playerIndex];
                        playerPos[1] = objectY[playerIndex] + entryFlags[playerIndex];
                    }
                    coinCount2 = blinkPhase;
                }
                
                if ((bonusTable[pixelWidth] == 0x40000))
                {
                    if (effectFlag < 30) {
                        animFrame = 0;
                    } else {
                        if (animFrame < 0x3) {
                            animFrame++;
                        } else {
                            animFrame = 1;
                        }
                        if (effectFlag > 60) {
                            effectFlag = 0;
                        }
                    }
                    effectFlag++;
                    
                }
                
                
                
                // Six phases of 4 ticks each. Over one cycle x changes by 4*(4-8+8-4+8-8) = 0 and
                // y by 4*(4-2-2+4-2-2) = 0, so the path is a closed loop around the base position.
                if ((bonusTable[pixelWidth] == 0x30009)) {
                    if (animFrame < 0x5) {
                        animFrame++;
                    } else {
                        animFrame = 0;
                    }
                    
                    if (mapFlag == 0) {
                        entryState[pixelWidth] += 0x4;
                        entryFlags[pixelWidth] += 0x4;
                    } else if (mapFlag == 1) {
                        entryState[pixelWidth] -= 0x8;
                        entryFlags[pixelWidth] -= 0x2;
                    } else if (mapFlag == 0x2) {
                        entryState[pixelWidth] += 0x8;
                        entryFlags[pixelWidth] -= 0x2;
                    } else if (mapFlag == 0x3) {
                        entryState[pixelWidth] -= 0x4;
                        entryFlags[pixelWidth] += 0x4;
                    } else if (mapFlag == 0x4) {
                        entryState[pixelWidth] += 0x8;
                        entryFlags[pixelWidth] -= 0x2;
                    } else if (mapFlag == 0x5) {
                        entryState[pixelWidth] -= 0x8;
                        entryFlags[pixelWidth] -= 0x2;
                    }
                    
                    if (effectFlag == 0x4) {
                        if (mapFlag == 0x5) {
                            mapFlag = 0;
                        } else {
                            mapFlag++;
                        }
                        effectFlag = 0;
                    }
                    
                    clipHeight2 = clipX - playerPos[0];
                    if (clipHeight2 < 0) {
                        clipHeight2 =
                                -clipHeight2;
                    }
                    
                    // When the player is within 20 horizontally and below the object, it is pushed
                    // 6 further away from the player each frame.
                    if ((clipHeight2 < 20) && (clipY2 < playerPos[1])) {
                        if ((clipX - playerPos[0]) > 0) {
                            entryState[pixelWidth] += 6;
                        } else {
                            entryState[pixelWidth] -= 6;
                        }
                    }
                    
                    effectFlag++;
                }
                
                // Eight phases alternate between walking and 15-tick pauses: left to the box's
                // left edge twice, then right to the right edge twice. An even mapFlag means
                // walking.
                if ((bonusTable[pixelWidth] == 0xa0000)) {
                    if ((currentMove & 0x10) == 0) {
                        scanIndex = 0;
                        while (scanIndex < boxCount) {
                            if (pixelWidth != boxData[scanIndex * 5 + 0]) {
                                scanIndex++;
                            } else {
                                break;
                            }
                        }
                        if (scanIndex == boxCount) {
                            scanIndex = 0;
                        }
                        
                        // clipY2 is briefly used as an object index before being recomputed as a
                        // position.
                        clipY2 = pixelWidth;
                        
                        clipX = objectX[clipY2] + entryState[clipY2];
                        clipY2 = objectY[clipY2] + entryFlags[clipY2];
                        if (mapFlag == 0) {
                            if (clipX > boxData[scanIndex * 5 + 2]) {
                                entryState[pixelWidth] -= 0x4;
                            } else {
                                mapFlag++;
                                effectFlag = 0;
                            }
                        } else if (mapFlag == 1) {
                            if (effectFlag == 0xf) {
                                mapFlag++;
                                effectFlag = 0;
                            }
                        } else if (mapFlag == 0x2) {
                            if (clipX > boxData[scanIndex * 5 + 2]) {
                                entryState[pixelWidth] -= 0x4;
                            } else {
                                mapFlag++;
                                effectFlag = 0;
                            }
                        } else if (mapFlag == 0x3) {
                            if (effectFlag == 0xf) {
                                mapFlag++;
                                effectFlag = 0;
                            }
                        } else if (mapFlag == 0x4) {
                            
                            if (clipX < boxData[scanIndex * 5 + 4]) {
                                entryState[pixelWidth] += 0x4;
                            } else {
                                mapFlag++;
                                effectFlag = 0;
                            }
                        } else if (mapFlag == 0x5) {
                            if (effectFlag == 0xf) {
                                mapFlag++;
                                effectFlag = 0;
                            }
                        } else if (mapFlag == 0x6) {
                            if (clipX < boxData[scanIndex * 5 + 4]) {
                                entryState[pixelWidth] += 0x4;
                            } else {
                                mapFlag++;
                                effectFlag = 0;
                            }
                        } else if (mapFlag == 0x7) {
                            if (effectFlag == 0xf) {
                                mapFlag = 0;
                                effectFlag = 0;
                            }
                        }
                        
                        // Walking phases and pausing phases write different values into
                        // flagData[4] and flagData[6], and use different animation loops (0-1
                        // versus 2-3).
                        if ((mapFlag & 1) == 0) {
                            flagData[4] = -12;
                            
                            flagData[0x6] = 20;
                            if (animFrame < 1) {
                                animFrame++;
                            } else {
                                animFrame = 0;
                            }
                        } else {
                            flagData[4] = -24;
                            flagData[0x6] = 41;
                            
                            if (animFrame < 0x3) {
                                animFrame++;
                            } else {
                                animFrame = 2;
                            }
                        }
                        
                        moveVertically(pixelWidth, 0x18);
                        effectFlag++;
                        
                        if (contactState == 0) {
                            if (entryData[baseIndex + 1] < 0x8) {
                                entryData[baseIndex + 1] += (byte) 0x8;
                            }
                        }
                    } else {
                        knockBack(0x18, 0);
                    }
                }
            }
            
            // 玩家对象的状态不在此写回
            if ((playerIndex * 8) != baseIndex) {
                entryData[baseIndex + 3] = currentMove;
                entryData[baseIndex + 0] = animFrame;
                entryData[baseIndex + 7] = mapFlag;
                entryData[baseIndex + 5] = effectFlag;
            }
            index++;
        }
        
        
    }

}
