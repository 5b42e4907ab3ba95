package game2;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Handles key state, parallax layers, the tile map and level loading.
public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{   
    public long startTime, frameDelay, elapsedTime;
    public StringBuffer leftText = null;
    public int blinkPhase = 0;

    public static int imageWidth, cursorPos;
    public Graphics graphics;

    public byte stage;
    public byte[] dataBytes;
    public byte mode2;
    public byte[] extraBytes;
    
    public StringBuffer[] resourcePaths;
    public Player[] players;

    public int cursor2, offsetY, pendingKeys, frameTick;
    
    public int lastKeySlot;
    public int[] pressedQueue, levelSteps;
    public int currentKeys, lastKeys, keyState, keyCode, charIndex2;
    
    public int[] activeTable;
    
    public byte LAYER_NUM;
    public int[] enemyX, enemyY, animFrame4, enemyTypes, colors;
    
    public int[] bulletX, bulletY;
    public Image[] images2;
    
    public int cameraX, cameraY, mapCols, mapRows, layerPixelWidth, layerPixelHeight;
    
    public int highScore, energy, ammo3, dialogIndex;
    public byte[] blockMap, attributeMap, tileBytes;
    public int animFrame3, cameraX2, cameraY2, clipTop, clipBottom, fadeLevel, fadeTimer2;
    public TiledLayer tileLayer;
    public Image backImage;
    
    public static void drawProgressBar(int x, int y, int width, int height, int value, int max, int borderColor, int fillColor, Graphics g)
    {   
        int innerWidth = width - 4;
        
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
        
        g.setColor(borderColor);
        g.drawRect(x, y, width - 1, height - 1);
        
        // Fill is scaled to the area inside the 2-pixel border; max must not be 0. Example: value
        // 30, max 60, width 44 gives 20 pixels.
        int fillWidth = value * innerWidth / max; 
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, fillWidth, height - 4);
    }
    
    /**
     * Returns a fixed slot per key. Number, star and pound keys come first, then raw codes, then
     * game actions; 34 means no mapping.
     */
    public int keyToIndex(int keyCode_)
    {   
        switch (keyCode_)
        {
            case Canvas.KEY_NUM0: return 0;
            case Canvas.KEY_NUM1: return 1;
            case Canvas.KEY_NUM2: return 2;
            case Canvas.KEY_NUM3: return 3;
            case Canvas.KEY_NUM4: return 4;
            case Canvas.KEY_NUM5: return 5;
            case Canvas.KEY_NUM6: return 6;
            case Canvas.KEY_NUM7: return 7;
            case Canvas.KEY_NUM8: return 8;
            case Canvas.KEY_NUM9: return 9;
            case Canvas.KEY_STAR: return 10;
            case Canvas.KEY_POUND: return 11;
            
            case 32768: return 32;
            case 32769: return 33;
            case -3: return 20;
            case -4: return 21;
            case -1: return 18;
            case -2: return 19;
            case -6: return 15;
            case -7: return 16;
            case -10: return 12;
            case -8: return 14;
                
            default:
                switch (getGameAction(keyCode_))
                {
                case Canvas.UP: return 23;
                case Canvas.DOWN: return 24;
                case Canvas.LEFT: return 25;
                case Canvas.RIGHT: return 26;
                case Canvas.FIRE: return 27;
                case Canvas.GAME_A: return 28;
                case Canvas.GAME_B: return 29;
                case Canvas.GAME_C: return 30;
                case Canvas.GAME_D: return 31;
                default: return 34;
                }
        }
    }
    
    public void keyReleased(int keyCode_)
    {   
        // activeTable maps a key index to a bit mask; it must have at least 35 entries since
        // keyToIndex returns up to 34.
        releaseKey(activeTable[keyToIndex(keyCode_)]);
    }
    
    public void keyPressed(int keyCode_)
    {   
        lastKeySlot = blinkPhase;
        
        // charIndex2 counts repeated presses of the same key, restarting at 1 when a different key
        // is pressed.
        if (keyCode == keyCode_) charIndex2++;
        else charIndex2 = 1;
        
        keyCode = keyCode_;
        pressKey(activeTable[keyToIndex(keyCode_)]);
    }
    
    /**
     * Presses and releases go into two 16-slot ring queues sharing the write cursor offsetY, so a
     * press and release within one frame are both seen in order.
     */
    public void pressKey(int index_)
    {   
        pendingKeys |= index_;
        pressedQueue[offsetY++] |= index_;
        offsetY &= 0xF;
    }
    
    public void releaseKey(int index_)
    {   
        pendingKeys &= (0xFFFFFFFF^index_);
        levelSteps[offsetY++] |= index_;
        offsetY &= 0xF;
    }
    
    public void updateKeyState()
    {   
        currentKeys = pendingKeys;
        // Bits set now but not in the previous frame, that is, fresh presses.
        keyState = (currentKeys ^ lastKeys) & currentKeys;
        lastKeys = currentKeys;
    }

    /**
     * Applies one queued slot per call: releases clear bits before presses set them, then the read
     * cursor advances only while behind the write cursor. keyState holds bits newly down this
     * frame.
     */
    public void advanceKeyQueue()
    {   
        frameTick &= ~levelSteps[cursor2];
        frameTick |= pressedQueue[cursor2];
        levelSteps[cursor2] = pressedQueue[cursor2] = 0;
        
        if (cursor2 != offsetY) cursor2 = (cursor2 + 1) & 15;
        
        currentKeys = frameTick;
        keyState = (currentKeys ^ lastKeys) & currentKeys;
        lastKeys = currentKeys;
    }
    
    public void resetKeyState()
    {   
        for (blinkPhase = 0; blinkPhase < 16; blinkPhase++)
        { 
            pressedQueue[blinkPhase] = 0;
            levelSteps[blinkPhase] = 0;
        }
        
        charIndex2 = lastKeySlot = keyCode = keyState = lastKeys = currentKeys = frameTick = pendingKeys = offsetY = 0;
        // Starting the read cursor at 15 with the write cursor at 0 lets the first advance catch
        // up to the first written slot.
        cursor2 = 15;
    }
    
    public static Image loadImage(String filename)
    {   
        Image image = null;
        String fullname = "/Z/" + filename;
        
        try
        {   
            image = Image.createImage(fullname);
        }
        catch (Exception e)
        {   
            return null;
        }
        
        // The size of the last loaded image is left in these statics for callers to read; a failed
        // load leaves them unchanged and returns null.
        imageWidth = image.getWidth();
        cursorPos = image.getHeight();
        
        return image;
    }
    
    public void allocateLayers(int LAYER_NUM_)
    {   
        LAYER_NUM = (byte)LAYER_NUM_;
        enemyX = new int[LAYER_NUM];
        enemyY = new int[LAYER_NUM];
        animFrame4 = new int[LAYER_NUM];
        enemyTypes = new int[LAYER_NUM];
        colors = new int[LAYER_NUM];
        bulletX = new int[LAYER_NUM];
        bulletY = new int[LAYER_NUM];
        images2 = new Image[LAYER_NUM];
    }
    
    public int setLayerImage(StringBuffer filename, int layerIdx)
    {   
        bulletY[layerIdx] = 0;
        bulletX[layerIdx] = 0x64A7FF;
        images2[layerIdx] = loadImage(filename.toString());
        enemyX[layerIdx] = imageWidth;
        enemyY[layerIdx] = cursorPos;
        return 100;
    }
    
    public void paintLayers()
    {   
        for (index = 0; index < LAYER_NUM; index++)
        { 
            // The offset is wrapped into 0..image width so the tiling loop below starts at or left
            // of x = 0 and repeats until the 176-pixel width is covered.
            if (animFrame4[index] < 0) animFrame4[index] += enemyX[index];
            animFrame4[index] %= enemyX[index];
            
            int drawX = -animFrame4[index];
            
            do
            { 
                graphics.drawImage(images2[index], drawX, enemyTypes[index], Graphics.TOP | Graphics.LEFT);
                drawX += enemyX[index];
            }
            while (drawX < 176);
        }
        
        // The strip above the first layer is filled with that layer's colour.
        if (LAYER_NUM > 0 && enemyTypes[0] > 0)
        { 
            graphics.setColor(colors[0]);
            graphics.fillRect(0, 0, 176, enemyTypes[0]);
        }
    }
    
    public void updateLayerOffsets(int offsetX, int OffsetY, int scroll)
    {   
        for (index = 0; index < LAYER_NUM; index++)
        { 
            // Deeper layers scroll more slowly: each higher index is shifted right by one bit
            // less.
            if (scroll == 0) animFrame4[index] = (offsetX + 9) >> (LAYER_NUM - index) >> 1;
            else animFrame4[index] = (offsetX >> (index + 1)) >> 1;
            
            enemyTypes[index] = bulletY[index];
        }
    }
    
    public byte difficulty = 1, levelIndex2 = 1;
    public byte levelIndex;
    
    public void resetStep()
    {   
        initialized2 = 0;
    }
    
    public byte initialized2 = 0;
    public byte levelOffset = 0;
    public int hudHeight = 80;
    /**
     * Loads a stage in four calls, one resource per call; the return value steps 20, 40, 60, 65
     * and then back to 80, which restarts the sequence. Callers can show it as progress.
     */
    public int loadNextStage(StringBuffer imgFile, StringBuffer mapFile, int mapOffset, StringBuffer tileFile, int tileOffset)
    {   
        int MAP_ID, MAP_SIZE;
        
        if (hudHeight == 80)
        {
            backImage = loadImage(imgFile.toString());
            return hudHeight = 20;
        }
                
        else if (hudHeight == 20)
        {
            InputStream tileStream = getResource(tileFile.toString());
            skipBytes(tileStream, tileOffset);

            MAP_ID = readByte(tileStream);
            tileBytes = new byte[MAP_ID * 4 * 4];

            for (int i = 0; i < MAP_ID; i++)
            {
                readBytes(tileStream, tileBytes, i * 4 * 4, 16);
            }

            MAP_SIZE = toUnsigned(readByte(tileStream));
            attributeMap = new byte[MAP_SIZE];
            readBytes(tileStream, attributeMap, 0, MAP_SIZE);
            closeStream(tileStream);
            
            return hudHeight = 40;
        }
        
        else if (hudHeight == 40)
        {
            InputStream mapStream = getResource(mapFile.toString());
            skipBytes(mapStream, mapOffset);

            highScore = readByte(mapStream);
            energy = readByte(mapStream);

            // The map is highScore blocks wide and energy blocks high; one byte per block.
            animFrame3 = highScore * energy;
            blockMap = new byte[animFrame3];
            readBytes(mapStream, blockMap, 0, animFrame3);
            closeStream(mapStream);

            // Each block is 4 tiles of 16 pixels, so pixel size is blocks times 64.
            ammo3 = highScore * 4 * 16;
            dialogIndex = energy * 4 * 16;

            cameraX = 0;
            cameraY = 0;
            
            return hudHeight = 60;
        }
                
        else if (hudHeight == 60)
        {
            // The ring of 12x14 tiles (192x224 pixels) is one tile larger than the 176x208 view on
            // each axis, so a scrolled view still fits.
            mapCols = 12;
            layerPixelWidth = mapCols * 16;
            fadeLevel = 0;
            mapRows = 14;
            layerPixelHeight = mapRows * 16;
            fadeTimer2 = 0;

            tileLayer = new TiledLayer(mapCols, mapRows, backImage, 16, 16);
            
            return hudHeight = 65;
        }
        
        return hudHeight = 80;
    }
        
    public void releaseAssets()
    {   
        tileBytes = null;
        blockMap = null;
        backImage = null;
        attributeMap = null;
        tileLayer = null;
        System.gc();
    }
    
    /**
     * Jumps the camera to centre on a point and refills every ring row; unlike smoothScrollTo a
     * negative result gets the half-view added back rather than being set to 0.
     */
    public void scrollTo(int pixelX, int pixelY)
    {   
        pixelX -= 88;
        pixelY -= 104;

        if (pixelX < 0) pixelX = pixelX + 88;
        if (pixelY < 0) pixelY = pixelY + 104;

        // Upper clamp keeps the 176x208 view inside the map; ammo3 and dialogIndex are the map
        // size in pixels.
        if (pixelX > ammo3 - 176) pixelX = ammo3 - 176;
        if (pixelY > dialogIndex - 208) pixelY = dialogIndex - 208;

        cameraX = pixelX;
        cameraY = pixelY;
        drawAllRows();
    }
    
    public void centerOn(int pixelX, int pixelY)
    {   
        smoothScrollTo(pixelX - 88, pixelY - 104);
    }
    
    /**
     * Moves the camera at most 16 pixels (one tile) per axis per call so only one new column and
     * one new row of the ring need refilling.
     */
    public void smoothScrollTo(int pixelX, int pixelY)
    {   
        if (pixelX < 0) pixelX = 0;
        if (pixelY < 0) pixelY = 0;
        
        if (pixelX > ammo3 - 176) pixelX = ammo3 - 176;
        if (pixelY > dialogIndex - 208) pixelY = dialogIndex - 208;

        int deltaX = pixelX;
        int deltaY = pixelY;
        
        if (cameraX <= pixelX)
        {   
            if (cameraX + 16 < pixelX) pixelX = cameraX + 16;
            // Moving right or down, the newly exposed column lies one view width past the new
            // camera edge; moving left or up it is at the camera edge itself.
            deltaX = pixelX + 176;
        }
        else
        {   
            if (cameraX - 16 > pixelX) pixelX = cameraX - 16;
            deltaX = pixelX;
        }

        cameraX = pixelX;

        if (cameraY <= pixelY)
        {   
            if (cameraY + 16 < pixelY) pixelY = cameraY + 16;
            deltaY = pixelY + 208;
        }
        else
        {   
            if (cameraY - 16 > pixelY) pixelY = cameraY - 16;
            deltaY = pixelY;
        }

        cameraY = pixelY;

        drawColumn(deltaX, cameraY);
        drawRow(cameraX, deltaY);

        // The four values are the view rectangle widened by 24 pixels on each side.
        cameraX2 = cameraX - 24;
        clipTop = cameraY - 24;
        cameraY2 = cameraX+ 176 + 24;
        clipBottom = cameraY + 208 + 24;
    }
    
    public void drawAllRows()
    {     
        for (int rowIdx = 0; rowIdx < mapRows; rowIdx++)
        {   
            drawRow(cameraX, cameraY + (rowIdx << 4));
        }
    }
    
    public void drawColumn(int pixelX, int pixelY)
    {   
        if (pixelX < 0) pixelX = -pixelX;
        if (pixelY < 0) pixelY = -pixelY;
        if (pixelX >= ammo3) pixelX = ammo3 - 1;
        
        int tileCol = pixelX >> 4;
        int layerCol = tileCol % mapCols;
        
        int tileRow = pixelY >> 4;
        int layerRow = tileRow % mapRows;
        
        int subX = tileCol & 0x03;
        int subY = tileRow & 0x03;
        
        int blockIndex = (tileCol >> 2) + (tileRow >> 2) * highScore;
        // Each block byte picks a 16-entry slice of tileBytes; inside it the tile sits at subX +
        // subY*4. Example: block 3, subX 1, subY 2 gives 48 + 1 + 8 = 57.
        int tileIndex = (blockMap[blockIndex] << 4) + subX + (subY << 2);
        
        // Row count is limited by the map's pixel height so the walk never reads past the last
        // block row, and by mapRows so the ring is written at most once.
        int rowCount = (dialogIndex - 1 - pixelY) >> 4;
        if (rowCount >= mapRows) rowCount = mapRows;
        
        for (int step = 0; step < rowCount; step++)
        {   
            setTileCell(layerCol, layerRow, tileBytes[tileIndex]);
            layerRow++;
            
            if (layerRow == mapRows) layerRow = 0;
            
            subY++;
            
            // Crossing a block boundary steps down one block row (highScore blocks per row) and
            // recomputes the slice base; otherwise moving one tile down adds 4.
            if (subY == 4)
            {   
                blockIndex += highScore;
                subY = 0;
                tileIndex = (blockMap[blockIndex] << 4) + subX + (subY << 2);
            }
            else
            {   
                tileIndex += 4;
            }
        }
    }
    
    public void drawRow(int pixelX, int pixelY)
    {
        if (pixelX < 0) pixelX = -pixelX;
        if (pixelY < 0) pixelY = -pixelY;
        if (pixelY >= dialogIndex) pixelY = dialogIndex - 1;
        
        int tileCol = pixelX >> 4;
        int layerCol = tileCol % mapCols;
        
        int tileRow = pixelY >> 4;
        int layerRow = tileRow % mapRows;
        
        int subX = tileCol & 0x03;
        // subY is already scaled by 4 here, unlike in drawColumn, so it is added directly to the
        // tile index.
        int subY = (tileRow & 0x03) << 2;
        
        int blockIndex = (tileCol >> 2) + (tileRow >> 2) * highScore;
        int tileIndex = (blockMap[blockIndex] << 4) + subX + subY;
        
        int count = (ammo3 - 1 - pixelX) >> 4;
        if (count >= mapCols) count = mapCols;
        byte stop;
        // When the map's remaining width is less than the ring width, one extra cell is written
        // but the position stops advancing after stop steps, so the last tile is written twice
        // rather than reading past the final block.
        if (count < mapCols) stop = (byte)count++;
        else stop = (byte)(count + 1);
        
        for (int step = 0; step < count; step++)
        {   
            setTileCell(layerCol, layerRow, tileBytes[tileIndex]);
            
            if (step < stop)
            {   
                layerCol++;
                
                if (layerCol == mapCols) layerCol = 0;
                
                subX++;
                
                // Four tiles per block horizontally; the next block is the adjacent one in the
                // same block row.
                if (subX == 4)
                {   
                    blockIndex += 1;
                    subX = 0;
                    tileIndex = (blockMap[blockIndex] << 4) + subX + subY;
                }
                else
                {   
                    tileIndex++;
                }
            }
        }
    }
    
    public void setTileCell(int col, int row, int tile)
    {   
        // Tile bytes are signed; adding 256 maps them to 0..255 before use.
        if (tile < 0) tile += 256;
        
        // Tile 0 stays an empty cell; any other tile is shifted by one because TiledLayer tile
        // indices start at 1 and tile 1 is thereby skipped in the image.
        if (tile != 0) tileLayer.setCell(col, row, tile + 1);
        else tileLayer.setCell(col, row, 0);
    }
    
    public void paintTiles()
    {
        // The layer is a ring of mapCols x mapRows tiles; cameraX modulo the ring size gives where
        // the view starts inside it, and up to four copies are painted to cover wrap-around at the
        // right and bottom edges.
        graphics.setClip(fadeLevel, fadeTimer2, 176, 208);
        
        int offX = cameraX % layerPixelWidth;
        int offY = cameraY % layerPixelHeight;
        
        tileLayer.setPosition(fadeLevel - offX, fadeTimer2 - offY);
        tileLayer.paint(graphics);
        
        // A second copy to the right is needed when the ring's remaining width after the offset
        // cannot fill the 176-pixel view.
        if (layerPixelWidth - offX < 176)
        {
            tileLayer.setPosition(fadeLevel - offX + layerPixelWidth, fadeTimer2 - offY);
            tileLayer.paint(graphics);
        }
        
        if (layerPixelHeight - offY < 208)
        {
            tileLayer.setPosition(fadeLevel - offX, fadeTimer2 - offY + layerPixelHeight);
            tileLayer.paint(graphics);
            
            if (layerPixelWidth - offX < 176)
            {
                tileLayer.setPosition(fadeLevel - offX + layerPixelWidth, fadeTimer2 - offY + layerPixelHeight);
                tileLayer.paint(graphics);
            }
        }
    }
    
    public int objectCount;
    public short[] objectX, objectY;
    
    public short[] entryState, entryFlags;
    public short[] itemX, frameTable, slotTable;
    
    public short[] boxData;
    public short boxCount;
    
    public byte[] flagData;
    public byte needRedraw;
    public byte levelFlag;
    
    public void loadLevel()
    {
        InputStream levelStream;
        
        levelStream = getResource("D13");
        flagData = new byte[4 * 5 * 3];
        readBytes(levelStream, flagData, 0, flagData.length);
        closeStream(levelStream);
        
        if (difficulty == 1) levelStream = getResource("D9");
        else if (difficulty == 2) levelStream = getResource("D10");
        else if (difficulty == 3)
        {
            // For difficulty 3 the resource changes at stage 13 minus levelOffset; the skip
            // offsets below are byte positions of each stage within its resource.
            if (levelIndex2 >= 13 - levelOffset) levelStream = getResource("D12");
            else levelStream = getResource("D11");
        }
        else levelStream = getResource("D9");

        if (levelIndex2 == 1) skipBytes(levelStream, 0);
        else if (levelIndex2 == 2) skipBytes(levelStream, 360);
        else if (levelIndex2 == 3) skipBytes(levelStream, 904);
        else if (levelIndex2 == 4) skipBytes(levelStream, 1808);
        else if (levelIndex2 == 5) skipBytes(levelStream, 0);
        else if (levelIndex2 == 6) skipBytes(levelStream, 512);
        else if (levelIndex2 == 7) skipBytes(levelStream, 1216);
        else if (levelIndex2 == 8) skipBytes(levelStream, 2130);
        else if (levelIndex2 == (byte)(9 - levelOffset)) skipBytes(levelStream, 0);
        else if (levelIndex2 == (byte)(10 - levelOffset)) skipBytes(levelStream, 691);
        else if (levelIndex2 == (byte)(11 - levelOffset)) skipBytes(levelStream, 1951);
        else if (levelIndex2 == (byte)(12 - levelOffset)) skipBytes(levelStream, 3361);
        else if (levelIndex2 == (byte)(13 - levelOffset)) skipBytes(levelStream, 0);
        else if (levelIndex2 == (byte)(14 - levelOffset)) skipBytes(levelStream, 192);
        
        spriteCount = readShort(levelStream);
        extraCount = readShort(levelStream);
        pairCount = readShort(levelStream);

        // Entry slots: loaded sprites, one player slot, extraCount extra slots, then two per pair;
        // each slot has 8 bytes.
        entryData = new byte[8 * (spriteCount + 1 + extraCount + pairCount * 2)];
        objectCount = spriteCount + 1 + extraCount + pairCount * 2;
        
        bonusTable = new int[objectCount];
        objectX = new short[objectCount];
        objectY = new short[objectCount];
        
        entryState = new short[objectCount];
        entryFlags = new short[objectCount];

        slotTable = new short[8 * 3];
        
        // objectCount doubles as the byte offset of the current entry while reading
        for (index = 0; index < spriteCount; index++)
        {
            objectX[index] = readShort(levelStream);
            objectY[index] = readShort(levelStream);
            
            objectCount = index * 8;
            entryData[objectCount + 0] = readByte(levelStream);
            entryData[objectCount + 1] = readByte(levelStream);
            entryData[objectCount + 2] = readByte(levelStream);
            bonusTable[index] = entryData[index * 8 + 2];
            
            entryData[objectCount + 3] = readByte(levelStream);
            entryData[objectCount + 4] = readByte(levelStream);
            entryData[objectCount + 5] = readByte(levelStream);
            entryData[objectCount + 6] = readByte(levelStream);
            entryData[objectCount + 7] = readByte(levelStream);
            
            // The type key combines byte 2 with byte 7 shifted into bits 16 and up.
            bonusTable[index] += entryData[objectCount + 7] << 16;
            if (bonusTable[index] == 0x2000C) entryData[objectCount + 4] = 4;
        }
        
        playerIndex = spriteCount;
        fillEntries(0x2001B, 1, 0, 6);
        spriteCount++;
        enemySpeed = spriteCount;
        fillEntries(0x30001, extraCount, 0, 11);
        spriteCount += extraCount;
        fillEntries(0x2000C, pairCount * 2, 1, 0);
        // The cast through byte limits the count to the byte range used by the byte loop index.
        spriteCount = (short)(byte)(spriteCount + pairCount * 2);
        
        cursorX2 = readShort(levelStream);
        itemData = new byte[8 * cursorX2];
        itemX = new short[cursorX2];
        frameTable = new short[cursorX2];
        readBytes(levelStream, itemData, 0, itemData.length);
        
        needRedraw = 0;
        
        for (index = 0; index < cursorX2; index++)
        {
            // Only items whose byte 6 equals their 1-based position are kept; needRedraw counts
            // them.
            if (itemData[index * 8 + 6] == index + 1)
            {
                // Little-endian 16-bit values built from unsigned bytes.
                itemX[needRedraw] = (short)toUnsigned(itemData[index * 8 + 0 + 0]);
                itemX[needRedraw] += (short)(toUnsigned(itemData[index * 8 + 0 + 1]) << 8);
                
                frameTable[needRedraw] = (short)toUnsigned(itemData[index * 8 + 2 + 0]);
                frameTable[needRedraw] += (short)(toUnsigned(itemData[index * 8 + 2 + 1]) << 8);
                frameTable[needRedraw] += itemData[index * 8 + 5];
                
                needRedraw++;
            }
        }
        
        boxCount = readShort(levelStream);
        boxData = new short[5 * boxCount];
        
        for (index = 0; index < boxCount; index++)
        {
            boxData[index * 5 + 0] = readShort(levelStream);
            boxData[index * 5 + 2] = readShort(levelStream);
            boxData[index * 5 + 4] = readShort(levelStream);
        }
        closeStream(levelStream);
    }
    
    public byte index;
    public byte[] entryData, itemData;
    
    public short spriteCount;
    public short pairCount, extraCount, cursorX2;
    
    public int[] bonusTable;
    
    public void fillEntries(int enemyType, int count, int flag, int bonusType)
    {
        // The loop index is a byte, so entry slots above 127 cannot be reached.
        for (index = (byte)spriteCount; index < spriteCount + count; index++)
        {
            objectX[index] = objectY[index] = -1;
            
            objectCount = index * 8;
            entryData[objectCount + 0] = 0;
            entryData[objectCount + 1] = -1;
            bonusTable[index] = enemyType;
            
            entryData[objectCount + 3] |= flag;
            entryData[objectCount + 4] = entryData[objectCount + 5] = 0;
            entryData[objectCount + 6] = (byte)bonusType;
            entryData[objectCount + 7] = 0;
        }
    }
    
    public short playerIndex, enemySpeed;
    public int deadFrame, killCount, deathCount, clipY, comboCount,
        bombCount, keyCount, climbFrameBase;
    
    public void setSpriteParams(int enemyFrame, int enemyFrame2,
            int bossFrame, int bossState, int bossFrame2,
            int bombFrame, int keyFrame, int bombFrameParam)
    {
        deadFrame = enemyFrame;
        killCount = enemyFrame2;
        deathCount = bossFrame;
        clipY = bossState;
        comboCount = bossFrame2;
        bombCount = bombFrame;
        keyCount = keyFrame;
        climbFrameBase = bombFrameParam;
    }
}
