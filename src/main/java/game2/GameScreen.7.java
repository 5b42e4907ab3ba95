package game2;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener{
	
	// ====== рендеринг ===========
	public long startTime;
	public Graphics g;
	public Graphics bufferGraphics;
	
	public byte modeFlag;
	public byte subModeFlag;
	public int counter = 0;
	
	public static Font font;
	public static int currWidth;
	public static StringBuffer[] text;
	
	public int currentKeys;
	
	public int keyState;
	
	public int keyCode;
	public int charIndex;
	
	//=== меню ===
	public int[] activeTable;
	public int[] defaultItems;


	public Image backImage;

	public byte dying;
	
	public byte exitSide;
	
	public byte lives, easyCounter, ammunitionCounter;
	public int skipCounter;
	public byte ammo;
	public short bullets;
	public byte refreshCounter;
	public int chestCount;
	public byte finalCutCounter;
	
	public short posX;
	
	public byte enemyCounter;
	public byte level = 1; 
	
	public int animTick2 = 0;
	
	public int menuWidth, menuHeight;
	
	public char[] charArray;
	public int skipSeq;
	
	public byte highestLevel = 1;
	public byte fadeTimer = 1;
	
	public byte animState = 0;
	
	public byte layoutDone = 0; //пункты списка построены
	public int animTick = 0;
	
	public int charSlot;
	public StringBuffer charHolder;
	public int charTick;
	public int charIndex2;
	public int[] flagBuffer;
	
	public int gameSpeed = 1;

	public int hintTime = 0;           //начальная позиция списка
	
	public int phase = 0;
	
	public int[] itemPositions;
	public int[] drawnPositions;
	public Image[] bullet;
	public int[] itemSizes;
	public int[] selector;

	public int alignMode = 2;           // 0 - from top, 1 - from bottom, 2 - from left, 3 - from right
	
	public int[] effectOffsets;
	
	public int bounceOffset;
	public int pathStep;
	
	public int slotRead = -1;
	public int stage = 0;
	
	public byte init;
	
	public int menuX;

		
	/**
	 * Record layout: bytes 0-3 length, 4-6 three name characters, 7-19 progress fields, 20 the
	 * init flag, which is always written as 0 here. Fields wider than a byte are split low byte
	 * first.
	 */
	public void saveProgress() {
		//сохраняемые данные общей кол-вг 21 - все в байтах для экономии
		byte[] dynamicData = new byte[21];
					
		// Name characters are truncated to one byte each, so only characters below 256 reload
		// unchanged.
		for(int i = 0; i < 3; i++) dynamicData[4 + i] = (byte) charArray[i];

			dynamicData[7]  = this.lives;
			dynamicData[8]  = this.enemyCounter;
			dynamicData[9]  = this.ammo;
			
		// skipCounter is stored in two bytes, so only its low 16 bits survive a save; for example,
		// 70000 reloads as 4464.
		dynamicData[10] = (byte) this.skipCounter;
		dynamicData[11] = (byte) (this.skipCounter >> 8);
			
			dynamicData[12] = this.level;
			dynamicData[13] = this.highestLevel;
			dynamicData[14] = this.easyCounter;
			dynamicData[15] = this.ammunitionCounter;
			dynamicData[16] = this.finalCutCounter;
			dynamicData[17] = this.refreshCounter;
			// chestCount is kept to 16 bits like skipCounter; loadSlot rebuilds it unsigned, so it
			// reloads in the range 0..65535.
			dynamicData[18] = (byte) this.chestCount;
		dynamicData[19] = (byte) (this.chestCount >> 8);
		dynamicData[20] = 0;
		
		//в 4-байтном значении общей длины стоит размер первого массива
		writeLittleEndianInt(dynamicData.length, dynamicData, 0); //=21
		
		StringBuffer recordSlotName = new StringBuffer().append("S").append(skipSeq + 1);
		
		// A short write means the record is partial; rewriting just the first 4 bytes with length
		// 0 marks the slot invalid so loadSlot and loadName treat it as empty instead of reading a
		// half-written record.
		if (saveRecord(recordSlotName.toString(), 0, dynamicData.length, dynamicData) != dynamicData.length) {
			writeLittleEndianInt(0, dynamicData, 0);
			saveRecord(recordSlotName.toString(), 0, 4, dynamicData);
		}
	}
	
	/**
	 * Загружает все необходимые переменные из слота сохранения.
	 *
	 * @param slot номер слота сохранения. 
	 */
	public void loadSlot(int slot) {
		// A repeated request for the slot that was already read is skipped, so unsaved in-memory
		// changes are not overwritten.
		if (slot == slotRead) {
			return;
		}
		
		byte[] data = loadRecord("S" + (slot + 1), 0);
		
		// A missing record or a wrong length marker (including the zeroed marker from a failed
		// save) resets progress and sets init to 1; a valid record restores init from byte 20.
		if ((data == null) || (readLittleEndianInt(data, 0) != 21)) {
			resetProgress();
			this.init = 1;		
	
			return;
		}
			//4 байта - размер массива, 3 - ник, с 7 - переменные
			this.lives    	   = data[7];
			this.enemyCounter  = data[8];
			this.ammo  = data[9];		
			// The two halves are read unsigned so that a low byte of 0x80 or more does not carry a
			// sign into the high bits.
			this.skipCounter   = unsigned(data[10]);	
			this.skipCounter  += unsigned(data[11]) << 8;
			this.level         = data[12];
			this.highestLevel  = data[13];
			this.easyCounter   = data[14];
			this.ammunitionCounter = data[15];
			this.finalCutCounter = data[16];
			this.refreshCounter = data[17];
			this.chestCount  = unsigned(data[18]);
			this.chestCount += unsigned(data[19]) << 8;
			this.init  = data[20];
	}

	/**
	 * Сбрасывает прогресс игрока к значениям по умолчанию.
	 */
	public void resetProgress() {
		this.lives    	   = 2;
		this.enemyCounter  = 2;
		this.ammo   = 2;
		
		this.skipCounter   = 0;	
		this.level         = 1;
		this.highestLevel  = 1;
		this.easyCounter   = 0;
		this.ammunitionCounter = 0;
		this.finalCutCounter = 0;
		this.refreshCounter = 0;
		this.chestCount  = 0;
		this.init  = 0;
	}
	
		public int loadName(int slot) {
			// At most three name loads are performed; once stage reaches 3, further calls return 0
			// and leave charArray unchanged.
			if (stage == 3) {
				return 0;
			}
			
			StringBuffer recordSlotName = new StringBuffer().append("S").append(slot + 1);
			
			byte[] data;	
			stage++;
			data = loadRecord(recordSlotName.toString(), 0);
			
			// An empty or invalid slot shows the name "AAA"; both branches return 1 because the
			// name was set either way.
			if ((data == null) || (readLittleEndianInt(data, 0) != 21)) {
				charArray[0] = 'A';
				charArray[1] = 'A';
				charArray[2] = 'A';
				
				return 1;
			}
			for (int j = 0; j < 3; j++) {
				charArray[j] = (char) data[4 + j];
			}
				return 1;
			}
		/**
		 * Освобождает изображения пунктов списка.
		 */
		public void releaseImages() {
			// Clears the 15 cached row images so the collector can reclaim them; bullet must hold
			// at least 15 entries.
			for (int i = 0; i < 15; i++) {
				bullet[i] = null;
			}			
			System.gc();
		}
	
		
	//=== управление выпадающими и выскакивающими меню ===

	/**
	 * Строит изображение пункта списка по указанным параметрам.
	 *
	 * @param g       графика (не используется)
	 * @param textIdx индекс текста, содержащего отображаемое значение
	 * @param i       индекс пункта
	 * @param y       стартовая координата пункта по оси Y
	 * @param height  не используется
	 * @param width   доступная пункту ширина
	 *
	 * @return высота пункта
	 */
	public int buildRow(Graphics g, int textIdx, int i, int y
						 , int height, int width) {
		
		int margin = 0              //отступ
				  ,   margin2 = 0;
				  
		int padding3 = 0, padding4 = 0;

		// расчет размеров пункта
		int stringHeight = drawWrappedText(getText(textIdx), null, 88, 0
				           , 17, 0, 0, 0
				           , 16, width - 10, -1, 0, 0) + 1;	
		int stringMargin = stringHeight;                                                //границы строки
		int rowHeight = stringHeight + 6;                 // итоговая высота

		int margin3 = (rowHeight - stringMargin) >> 1;                            //центрирование по вертикали		
		// Rounds up to a multiple of 8; for example, currWidth 20 gives 33, which becomes 40.
		int width2 = ((currWidth + 6 + 7) >> 3) << 3;     //для клетчатости                            
		int width3 = width;  
		// начальная позиция
		itemPositions[i << 1] =  (width - width3) / 2 + 2 * 2 + 1;
		itemPositions[(i << 1) + 1] = y;			
		
		// заполнение пункта
		bullet[i] = Image.createImage(width, rowHeight);

		Graphics g1 = bullet[i].getGraphics();

		int width4 = width3;                                           //отрисовка боди
		int height2 = bullet[i].getHeight();					
		
		// Four nested rectangles make a black outer line, an orange band, a black inner line and a
		// light fill, shrinking by 1, 3 and 4 pixels per side.
		g1.setColor(0xFF000000);
		g1.fillRect(margin, margin2, width4, height2);
		
		g1.setColor(0xFFD49C3D);
		g1.fillRect(margin + 1, margin2 + 1, width4 - 2, height2 - 2);
		
		g1.setColor(0xFF000000);
		g1.fillRect(margin + 3, margin2 + 3, width4 - 6, height2 - 6);
		
		g1.setColor(0xFFFCE28D);
		g1.fillRect(margin + 4, margin2 + 4, width4 - 8, height2 - 8);		
		
		

		//рисуется надпись;
    	drawWrappedText(getText(textIdx), g1,
        (bullet[i].getWidth() >> 1) + (1 * 2), margin3 + 1, 17, 0, 0, 0, 16, width - 10
			, -1, 1, 0);
		
		effectOffsets[i << 1] = itemPositions[i << 1];
		effectOffsets[(i << 1) + 1] = itemPositions[(i << 1) + 1];
		
		// effectOffsets holds the off-screen start point of the slide-in; only the coordinate
		// along alignMode's axis moves off-screen, and the other stays at the row's final
		// position.
		if (alignMode == 3) {
			effectOffsets[i << 1] = 10 + width;
		} else if (alignMode == 2) {
			effectOffsets[i << 1] = -width;
		} else if (alignMode == 0) {
			effectOffsets[(i << 1) + 1] = -rowHeight;
		} else if (alignMode == 1) {
			effectOffsets[(i << 1) + 1] = 188;
		}
		
		itemSizes[i << 1]       = width4;
		itemSizes[(i << 1) + 1] = rowHeight;
				
		return rowHeight;
	}
	
	/**
	 * Рисует пункт списка на экране, анимируя его появление или исчезновение.
	 *
	 * @param i индекс пункта
	 * @param first не используется
	 * @param showSelector рисовать ли стрелки у выбранного пункта
	 * @param display отображать ли пункт
	 */
	public void drawItem(int i, boolean first, boolean showSelector, boolean display) {
		int x = itemPositions[i << 1];
		int y = itemPositions[(i << 1) + 1];
		
		// animState 0 moves from the off-screen point to the final position over 10 ticks;
		// animState 2 moves back out over 5 ticks. For example, at animTick 5 with start -166 and
		// target 5, x becomes -81.
		if (animState == 0) {
			x = effectOffsets[i << 1] + (animTick * (x - effectOffsets[i << 1]) / 10);
			y = effectOffsets[(i << 1) + 1] + 
					(animTick * (y - effectOffsets[(i << 1) + 1]) / 10);
		} else if (animState == 2) {
			x += (animTick * (effectOffsets[i << 1] - x) / 5);
			y += (animTick * (effectOffsets[(i << 1) + 1] - y) / 5);
		}

		if (display) {			
			g.drawImage(bullet[i], x, y + bounceOffset, 0);

			drawClippedTile(x, y + bounceOffset, 393226, g, bufferGraphics);
			drawClippedTile(x + bullet[i].getWidth(), y + bounceOffset,
					393227, g, bufferGraphics);
			drawClippedTile(x + bullet[i].getWidth(), y + bounceOffset + bullet[i].getHeight()
				, 393229, g, bufferGraphics);
			drawClippedTile(x, y + bounceOffset + bullet[i].getHeight()
					, 393228, g, bufferGraphics);
			
			if ((i == gameSpeed) && showSelector) {
				// animTick2 & 3 makes the selector arrows shift back and forth by 0 to 3 pixels.
				drawClippedTile(x + 4 + (animTick2 & 3), y + bullet[i].getHeight() / 2 + bounceOffset - 9, 393230, g, bufferGraphics);
				drawClippedTile(x + bullet[i].getWidth() - 8 - 16 
							- (animTick2 & 3), y + bullet[i].getHeight() / 2 + bounceOffset - 9, 393231, g, bufferGraphics);
			}
		}
					
		// The position actually drawn this frame is recorded, including the animation offset but
		// not bounceOffset.
		drawnPositions[i << 1]       = x;
		drawnPositions[(i << 1) + 1] = y;
		
	}
	
	/**
	 * Рисует и обслуживает список.
	 *
	 * @param g        графика, на которую рисуется список
	 * @param textIdx  таблица индексов пунктов текста
	 * @param offset   смещение таблицы
	 * @param count    кол-во пунктов
	 * @param height   передается при построении пунктов
	 * @param selectable рисовать ли стрелки у выбранного пункта
	 * @param bg выравнивать ли список по высоте
	 *
	 * @return 128, пока список строится; -1 при выходе; индекс пункта при выборе;
	 *         0x80 | индекс при перемещении по списку; иначе 0
	 */
	public int drawList(Graphics g, int[] textIdx, int offset, int count, int height
			                , boolean selectable, boolean bg) {
		int headerWidth;
		
		// Only one row is built per call, and 128 is returned until all count rows exist. This
		// spreads image creation across frames.
		if (layoutDone == 0) {
			if (animTick == 0) {
				for (int i = 0; i < 15; i++) {
					bullet[i] = null;
				}
				
				phase = 0;
				
				currentKeys = 0;
			}
			
			System.gc();

			int listX = hintTime;

			// последовательно рисуются пункты списка
			if (phase != 0) {
				// Each following row starts 4 pixels below the bottom edge of the previous one.
				listX = itemPositions[1 + ((phase - 1) << 1)] 
				        + itemSizes[1 + ((phase - 1) << 1)] + 4;
			}
			final int MENU_X = 4;

			if ((fadeTimer == 20) || (fadeTimer == 7) || (fadeTimer == 14)) {
				listX = MENU_X;
			}

			if ((fadeTimer == 14) || (fadeTimer == 7)) {
				headerWidth = drawWrappedText(getText(textIdx[phase + offset]), null
						, 88, 0, 17, 0, 0, 0, 16, 156
						                , -1, 0, 0) + 1;
				// A header narrower than 188 is centred around x 94.
				if (headerWidth < 188) {
					listX = 94 - (headerWidth >> 1);
				}
			}

			buildRow(g, textIdx[phase + offset], phase
					, listX, height, 166);

			phase++;
			
			if (phase != count) {
				return 128;
			}
	
			layoutDone = 1;
			
			if (bg) {
				final int END_X = 183;
				if ((fadeTimer == 20) || (fadeTimer == 7) || (fadeTimer == 14)) {
					if (alignMode == 3) {
						effectOffsets[0] = 5;
					} else if (alignMode == 2) {
						effectOffsets[0] = 5;
					} else if (alignMode == 0) {
						effectOffsets[1] = 4;
					} else if (alignMode == 1) {
						effectOffsets[1] = 4;
					}	
				} else {
					// When the list ends above 183, every row is shifted down by half of the spare
					// space so the block is centred vertically.
					if ((itemPositions[1 + ((phase - 1) << 1)] + itemSizes[1 
					                                                 + ((phase - 1) << 1)]) < END_X) {
						int spacing = END_X - hintTime;
						int itemSpacing = (itemPositions[1 + ((phase - 1) << 1)] + itemSizes[1 +
							                                                     ((phase - 1) << 1)] - itemPositions[1]);

						spacing -= itemSpacing;
					
						for (int i = 0; i < phase ; i++) {
							itemPositions[1 + (i << 1)] += spacing >> 1;

							if ((alignMode == 2) || (alignMode == 3)) {
								effectOffsets[1 + (i << 1)] += spacing >> 1;
							}
						}
					}
				}	
			}
			
			
			animTick = 0;                      
			// selector maps fadeTimer to the initially highlighted row; -1 means no selection and
			// the list only scrolls.
			gameSpeed = selector[fadeTimer];
			
			if (fadeTimer != 20) {bounceOffset = 0;
				pathStep = 0;
			}
		}
		
		if (animState == 1) {
			if (gameSpeed != -1) {
				pathStep = 0;
				
				// A highlighted row that ends below 183 scrolls the list up just enough to bring
				// it into view.
				if ((itemPositions[(gameSpeed << 1) + 1] 
				          + itemSizes[(gameSpeed << 1) + 1]) > 183) 
					
				{pathStep = 183 - (itemPositions[(gameSpeed << 1) + 1] 
				           + itemSizes[(gameSpeed << 1) + 1]);
				}
			}
			
			int delta = bounceOffset - pathStep;
			
			// bounceOffset moves halfway toward pathStep each frame, which gives eased scrolling.
			if (delta != 0) {bounceOffset -= delta >> 1;
			}
		}
		

		for (int i = 0; i < phase; i++) {
			drawItem(i, false, selectable, true);
		}	
		
		
		if (fadeTimer == 14) {gameSpeed = -1;
		}

		if (gameSpeed != -1) {
			if ((keyState & 0x80) != 0) {
				return -1;
			}
		
			if ((keyState & 8) != 0) {gameSpeed++;
			} else if ((keyState & 4) != 0) {
				gameSpeed--;
			} else if ((keyState & 0x10) != 0) {
				return gameSpeed;
			}
		
			// Selection wraps around at both ends of the list.
			if (gameSpeed < 0) {
				gameSpeed = count - 1;
			} else if (gameSpeed == count) {
				gameSpeed = 0;
			}
			
			// Bit 0x80 marks navigation, as opposed to a confirmed choice, which returns the index
			// without the bit.
			return gameSpeed | 0x80;
		}
		

		// Scrolling is enabled only when the list is taller than the 188-pixel area: a key press
		// moves 8 pixels and a held key moves 2.
		if ((itemPositions[1 + ((phase - 1) << 1)] + itemSizes[1 
		                       + ((phase - 1) << 1)] + 4) > 188) {
			if ((keyState & 4) != 0) {
				pathStep += 8;
			} else if ((keyState & 8) != 0) {
				pathStep -= 8;
			} else if ((currentKeys & 4) != 0) {
				pathStep += 2;
			} else if ((currentKeys & 8) != 0) {
				pathStep -= 2;
			} else if ((keyState & 0x80) != 0) {	
				return -1;
			}
		} else {if ((keyState & 0x10) != 0) {
				return -1;
			}
		}

		if ((fadeTimer == 20) || (fadeTimer == 7) || (fadeTimer == 14)) {
			int delta = bounceOffset;
			int currentStep = bounceOffset - pathStep;
			// maxSteps is the most negative scroll allowed; the clamps keep pathStep between
			// maxSteps and 0.
			int maxSteps = -(itemSizes[1] >> 1) + 40 
					             - itemPositions[1 + ((phase - 1) << 1)];

			int newDelta = delta - (currentStep >> 1);
		
			if (currentStep != 0) {
				if (newDelta > 0) {pathStep = 0;	
				}
				if (newDelta < maxSteps) {pathStep = maxSteps;
				}
			}
		}
		
			return 0;
		
	}

	
	//=== отрисовка диалоговых окон и надписей в них ===	

	 /**
	  * Рисует меню из пунктов текста и обрабатывает перемещение по нему.
	  *
	  * @param g       графика, на которую выполняется прорисовка
	  * @param textIdx индексы текстов пунктов
	  *
	  * @return -1, если нажат back, индекс пункта при выборе, в противоположном случае 128
	  */
	public int drawMenu(Graphics g, int[] textIdx) {
		int strCount = textIdx.length;
		int centerX = 88;
		// Centres a block of 20-pixel rows on y 104; for example, 3 rows give a top of 104 - 32 =
		// 72.
		int centerY = 104 - (strCount * 20 + 4) / 2;
		menuWidth = 0;
		menuHeight = 0;
		
		// In this state, with dying and exitSide both 0, only the first two entries are shown.
		if ((fadeTimer == 18) && (dying == 0)
				&& (exitSide == 0)) {
			strCount = 2;
		}
		int[] strList = new int[strCount];
		if (animTick == 0) {
			font = Font.getFont(0, 0, 0);
			

			if (g != null) {
				g.setFont(font);
			}
		}
		
		for (int i = 0; i < strCount; i++)
		{
			strList[i] = centerY + 4 + i * 20 - 2;
		
			if (font.stringWidth(getText(textIdx[i]).toString()) + 0 * getText(textIdx[i]).length() > menuWidth) {
				menuWidth = font.stringWidth(getText(textIdx[i]).toString()) + 0 * getText(textIdx[i]).length();
			}
		}
		
		menuWidth += 40;

		menuHeight = strCount * 20 + 4;

		menuX = centerX - (menuWidth >> 1) - 1;
		
		g.setColor(0xFFFCE28D);
		if (strCount == 1) {
			drawPanel(menuX, strList[0], menuWidth, menuHeight + 14, 0);
			strList[0] += 8;
		} else {drawPanel(menuX, strList[0] - 14, menuWidth, menuHeight + 14, 0);
		}

		for (int i = 0; i < strCount; i++) {
		
			if ((i == gameSpeed) && (strCount > 1)) {
				drawClippedTile(menuX + 1, strList[i] + 8 - 9, 393230, g, bufferGraphics);
			}
			
			 drawWrappedText(getText(textIdx[i]), g, centerX, strList[i], 17, 0, 0, 0, 16, 171
		                      , 0xFF000000, 0, 0);
				
		}
		
		if (gameSpeed != -1) {
			if ((keyState & 0x80) != 0) {
				return -1;
			}
		
			if ((keyState & 8) != 0) {gameSpeed++;
			} else if ((keyState & 4) != 0) {
				gameSpeed--;
			} else if ((keyState & 0x10) != 0) {
				return gameSpeed;
			}
			
			if (gameSpeed < 0) {
				gameSpeed = strCount - 1;
			} else if (gameSpeed == strCount) {
				gameSpeed = 0;
			}
		}
		
	
		return 128;
		
	}
	
	
	
	
	/**
	 * Позволяет пользователю ввести свое имя в приложение.
	 *
	 * @param s          исходное значение строки
	 * @param maxLength  максимально допустимое количество символов в строке
	 *
	 * @return 1, если ввод завершен, -1, если нажата отмена ввода, 0 при изменении
	 *         строки, в противоположном случае - 128
	 */
	public int editName(char[] s, int maxLength) {
			if ((animTick == 0) && (animState == 0)) {
				charTick = 0;
				charSlot = 0;
			
				charHolder = new StringBuffer().append(s);
			
				// The active key table is swapped while editing and restored from flagBuffer on
				// confirm or cancel.
				if (activeTable != defaultItems) {
					resetKeyState();
					flagBuffer = activeTable;
					activeTable = defaultItems;
				}
			
				return 0;
			}
			
			// специальная обработка цифровых клавиш	
			if (keyState != 0) {
				charTick = animTick;
				
				// смена символа в поле ввода
				if (keyCode >= '0' && keyCode <= '9') {
					// получение строки возможных вариантов для символа 
					StringBuffer currCharSet = getText(keyCode - '0' + 65551);
	
					// Pressing a different digit key finishes the current character and moves to
					// the next slot. Pressing the same key again only changes charIndex to cycle
					// through that key's characters.
					if (charIndex2 != keyCode) {
						if (charIndex2 != 0) {
							if (charSlot < (maxLength - 1)) {
								charSlot++;
							}
						}
	
						charIndex = 0;
						charIndex2 = keyCode;
					}
	
					charHolder.setCharAt(charSlot, currCharSet.charAt(charIndex 
							% currCharSet.length()));
	
					return 0;
				} else {charIndex2 = 0;	
				}
	
				/** 
				 * проверка нажатий кнопок, отличных от цифровых ('0'-'9')
				 */
				
				// выход, подтверждение или отмена ввода
				if ((keyState & 0x80) != 0) {
					resetKeyState();
					activeTable = flagBuffer;	
					return -1;
				} else if ((keyState & 0x10) != 0) {
					resetKeyState();
					activeTable = flagBuffer;
				
					return 1;
				}
					
				// переход к следующему символу
				if ((charSlot > 0) && ((keyState & 1) != 0)) {
					charSlot--;
				}

				if ((charSlot < (maxLength - 1))
						&& ((keyState & 2) != 0)) {
					charSlot++;	
				}
					
				// увеличение/уменьшение значения текущего символа
				if ((keyState & 0xc) != 0) {
					String valuesString = getText(65550).toString();
				
					int charIndex = valuesString.indexOf(charHolder.charAt(charSlot));
				
					charIndex++;
				
					// The index is first increased by one, so subtracting 2 gives a net step of
					// -1. A character not found in the set gives index 0 when stepping up, and the
					// last entry when stepping down.
					if (keyState == 4) {
						charIndex -= 2;
					}
				
					if (charIndex >= valuesString.length()) {
						charIndex = 0;
					}
				
					if (charIndex < 0) {
						charIndex = valuesString.length() - 1;
					}
				
					charHolder.setCharAt(charSlot, valuesString.charAt(charIndex));
				
					return 0;	
				}	
				
			// переход к следующему символу, если нет
			// нажатий в течение 15 тиков
			} else if (animTick - charTick > 15) {
				// If no key is pressed for more than 15 ticks, a pending multi-tap character is
				// accepted and the cursor moves to the next slot.
				if (charSlot  < (maxLength - 1)) {
					if (charIndex2 != 0) {
						charIndex2 = 0;
						charIndex = 0;
						charSlot++;
					}
				}
			}
		
		return 128;
		
	}


	
	
}
