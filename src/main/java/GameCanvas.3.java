import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is held in static fields, so every instance shares the same game state.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	private static int					frameCounter	= 0;

	private static int					bonusCounter	= 0;

	private static int[]				barColors		= null;

	private static int					bonusCount		= 0;

	private static int					dayWidth		= 0;

	private static int					digitWidthMid	= 0;

	private static int					bonus			= 0;

	private static int					lastKey2		= -1;

	private static int					activeIndex		= -1;

	private static int					phaseCounter	= 0;

	private static int					nextState2		= -1;

	private static int					cursorIndex		= -1;

	private static boolean 				busy;
	
	private static Image				backgroundImage	= null;
	
	private static Image				overlayImage	= null;
	
	private static int					backgroundId	= -1;
	
	private static long					elapsedTime;
	
	private static int					listVisibleRows		= 20;
	
	private static int					itemLimit		= 100;
	
	private static DataInputStream		dataStream;
	  
	private static byte[][]				entryData;
	
	private static Image[]				images;
	
	private static int					boardX			= 88;
	
	private static int					boardY			= 104;
	
	private static boolean				hasPendingSave	= false;
	
	private static boolean				gameOver		= false;
	
	private static int					focusedRow		= -1;
	
	private static long					elapsedMillis	= 0L;
	
	private static short				cursorX;
	
	private static short				currentRow;
	
	private static short				cameraX;
	
	private static short				cameraY;
	
	private static long 				frameStartMillis;
	
	private static short[][]			currentTiles;
	
	private static short[]				currentFlags;
	
	private static short[][]			collisionMap;
	
	private static short[][]			itemLayer;

	private static int[]				keyCodesC		= {15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27};
	
	private static int					centerX;
	
	private static Vector				eventQueue;
	
	private static int					loadedLevel;
	
	private static int					activeSprites;
	
	private static int					frameCounter3;
	
	private static byte[]				buffer;
	
	private static short 				currentSpeed;
	
	private static int 					cameraX2;
	
	private static int					pendingIndex;
	
	private static int					pendingSlot;
	
	private static int 					currentEntry;
	
	private static int [] 				flagsTable;
	
	private static int					mode;
	
	private static boolean				musicEnabled;
	
	private static int					difficulty3;
	
	private static String[]				stringTable;
	
	private static long					highScore;
	
	private static long					seedB;
	  
	private static int []				stats;
	
	private static short []				iconIds;
	
	private static byte []				kindCodes;
	
	private static short [][][]			frameX;
	
	private static short [][]			frameDelays;
	
	private static short [][][]			animFrames;
	
	private static short [][][]			animTable;
	
	private static byte					activeCount;
	
	private static long []				channelStart;
	
	private static long []				channelEnd;
	
	private static long []				channelDuration;
	
	private static long []				channelElapsed;
	
	private static int []				channelIndex;
	
	private static long				keyHeldTime;
	
	private static long				keyRepeatTime;
	
	private static long				keyDownTime;
	
	private static long				keyUpTime;
	
	private static long 			playTimeA;

	private static long 			dragTime;
	
	private static long 			lastDragTime;
	
	private static long 			playTimeD;

	private static int					counterA;

	private static int					counterB;

	private static int					counterC;
	
	private static boolean				flagA2;
	
	private static boolean				flagB;
	
	private static boolean				flagC;
	
	private static boolean				flagD;
	
	private static long				gestureStart;
	
	private static long				gestureEnd;
	
	private static long				gestureDelta;
	
	private static long				gestureSpeed;

	private static char [][]			itemNames;

	private static short []				itemIds;

	private static int []				itemParams;

	private static byte []				itemTypes;

	private static short []				itemValues;

	private static int []				itemHandler;

	private static int					itemCount;

	private static boolean 				ownsItems;
	
	private static boolean				recordOpen;
	
	private static Sound				currentSound;
	
	private static boolean				finished;
	
	/**
	 * Ancho del canvas.
	 */
	private static int 					canvasWidth;
	
	/**
	 * Alto del canvas.
	 */
	private static int 					canvasHeight;
	
	/**
	 * Dibuja fondo, estadisticas, items de la escena y cronometros.
	 * 
	 * @param graphics
	 *            Objeto utilizado para pintar.
	 */
	private static void drawScene(Graphics graphics) {
		graphics.setColor(8272714);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		
		if(backgroundImage != null)
			graphics.drawImage(backgroundImage, canvasWidth - backgroundImage.getWidth() >> 1, canvasHeight - backgroundImage.getHeight() >> 1, 0);

		// centerX is computed only while it holds -1, and it centers a 128-pixel-wide area. A
		// width of 176 gives 24.
		if(centerX == -1)
			centerX = (canvasWidth - 128) >> 1;
		
		// Pinta estadisticas.
		drawStatBar(graphics, 0, 0, true);
		drawStatBar(graphics, 1, 1, true);
		drawStatBar(graphics, 3, 2, true);
		drawStatBar(graphics, 2, 4, true);
		
		drawStatBar(graphics, 6, 5, false);
		drawStatBar(graphics, 7, 6, false);
		drawStatBar(graphics, 8, 7, false);

		// stats[4] and stats[5] are scaled from the range 0..100000 to 0..16 pixels. For example,
		// 50000 gives 8.
		drawPanel(graphics, 49 + centerX, 0, 12, 16, (16 * stats[4] / 100000), (16 * (100000 - stats[5]) / 100000), 3 == focusedRow, true);
		
		if(stats[15] > 0 && stats[12] == 0 && stats[13] != 1)
			graphics.drawImage(getImage(iconIds[0]), (canvasWidth >> 1)+35, (canvasHeight >> 1)+2, Graphics.TOP | Graphics.LEFT);
    
		if(stats[16] > 0)
			graphics.drawImage(getImage(iconIds[1]), (canvasWidth >> 1)-64, (canvasHeight >> 1)-40, Graphics.TOP | Graphics.LEFT);

		if(currentSpeed == -1 && ! gameOver) {
			for(int i = 0; i < currentTiles[currentRow].length; i++) {
				// Tiles whose image could not be created are skipped instead of drawn.
				if(getImage(currentTiles[currentRow][i]) == null)
					continue;
				graphics.drawImage(getImage(currentTiles[currentRow][i]), boardX+collisionMap[currentRow][i], boardY+itemLayer[currentRow][i], Graphics.VCENTER | Graphics.HCENTER);
			}
		}

		// Cursor positions 0 to 8 show the menu text box; positions above 8 show the timers.
		if(activeIndex == 3 || (cursorIndex > -1 &&
                                cursorIndex < 9)) {
			// Cuadro de texto de opciones.
			drawMenuInfo(graphics);
		}
		
		// Imprime cronometros.
		if(activeIndex == 3 || cursorIndex > 8) {
			// The elapsed time is shown only when activeIndex is 3; otherwise the timer shows
			// zero.
			drawString(0, (activeIndex == 3) ? formatTime(getElapsedTime(), false) : formatTime(0L, false), (canvasWidth-bonusCount)>>1, canvasHeight-getLineY(1));
		
			Image image = getImage(iconIds[60]);
        
			int posY = canvasHeight-getLineY(2);
        
			graphics.drawImage(image, 2, posY+(barColors[0] >> 1), Graphics.VCENTER | Graphics.LEFT);
        
			drawString(0, String.valueOf(stats[9]/1000), 2+image.getWidth()+3, posY);
            
			byte count;
			if((count = activeCount) > 0) {
				image = getImage(iconIds[51]);
	        
				posY = canvasHeight-getLineY(3);
				graphics.drawImage(image, 2, posY+(barColors[0] >> 1), Graphics.VCENTER | Graphics.LEFT);
		        
				drawString(0, String.valueOf(count), 2+image.getWidth()+3, posY);
			}
		}
			
		// Iconos de direccionales.
		drawIcon(61);
		drawIcon(62);
	}
	
	/**
	 * Limpia buffer de eventos del motor del juego.
	 */
	private static void clearEvents() {
		while(eventQueue.size() > 0)
			eventQueue.removeElementAt(0);
	}
	
	/**
	 * Muestra mensajes de evento con formato adecuado.
	 */
	private static void showEventText(int eventCode, int channel) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getText(eventCode));
		// The decremented code is also the one the switch matches below, so each case list holds
		// both codes of a pair.
		if(buffer.length() == 0) {
			// Usa el texto anterior cuando el actual esta vacio.
			eventCode--;
			buffer.append(getText(eventCode));
		}
		
		switch(eventCode) {
			case 195:
			case 194:
			case 197:
			case 196:
			case 117:
			case 116:
			case 199:
			case 198:
			case 201:
			case 200: {
				buffer.append(getText(226));
				// A channel of -1 reads the global timer and counter fields; any other value
				// indexes the per-channel arrays.
				buffer.append((channel == -1) ? counterA/1000 : channelIndex[channel]/1000);
				buffer.append(getText(227));
				buffer.append(getText(228));
				buffer.append(formatTime((channel == -1) ? keyHeldTime : channelStart[channel], true));
				buffer.append(getText(229));
				
				showMessage(buffer.toString());
				break;
			}

			case 93:
			case 92:
			case 95:
			case 94:
			case 189:
			case 188:
			case 191:
			case 190:
			case 193:
			case 192: {
				buffer.append(getText(230));
				buffer.append(formatTime((channel == -1) ? keyRepeatTime : channelEnd[channel], true));
				buffer.append(getText(231));
				
				showMessage(buffer.toString());
			break;
			}
			case 153:
			case 152:
			case 157:
			case 156:
			case 183:
			case 182:
			case 185:
			case 184:
			case 187:
			case 186: {
				buffer.append(getText(232));
				buffer.append(formatTime((channel == -1) ? keyDownTime : channelDuration[channel], true));
				buffer.append(getText(233));
				
				showMessage(buffer.toString());
			break;
			}
			case 67:
			case 68: {
				buffer.append(getText(234));
				buffer.append(formatTime((channel == -1) ? keyUpTime : channelElapsed[channel], true));
				buffer.append(getText(235));
				
				showMessage(buffer.toString());
			break;
			}
			default: {
				showPrompt(eventCode, -1);
			}
		}
	}
	
	/**
	 * Formatea tiempo segun milisegundos obtenidos.
	 * 
	 * @param millis
	 *            Tiempo en milisegundos.
	 * @param compact
	 *            Indica que se muestran solo horas totales y minutos.
	 * @return Cadena segun tiempo obtenido.
	 */
	private static String formatTime(long millis, boolean compact) {
		// Example: 90061000 ms is 90061 s, 1501 min, 25 h and 1 day. Compact mode keeps the total
		// hours, giving "25:01"; otherwise the result is "1 01:01".
		long sec = millis / 1000;
		
		long min = sec / 60;
		long hrs = min / 60;
		int days = (int)(hrs  / 24);
		
		sec = sec % 60;
		min = min % 60;
		
		if(!compact)
			hrs = hrs % 24;

		String secText = String.valueOf(sec);
		if(secText.length() == 1)
			secText = "0"+secText;
		
		String minText = String.valueOf(min);
		if(minText.length() == 1)
			minText = "0"+minText;
		
		String hrsText = String.valueOf(hrs);
		// Only single digits are padded. Compact totals of 100 hours or more print three or more
		// digits.
		if(hrsText.length() == 1)
			hrsText = "0"+hrsText;

		if(!compact)
			return days+" "+hrsText+((sec % 2) == 0 ? String.valueOf('\u00ac') : ":")+minText;

		return hrsText+":"+minText;
	}
	
	/**
	 * Obtiene descripcion de las estadisticas del jugador.
	 * 
	 * @return Descripcion final de las estadisticas del jugador.
	 */
	private static String describeStats() {
		StringBuffer description = new StringBuffer();
		
		description.append(getText(36));
		// Single backslashes separate the entries, and a double one follows the heading.
		description.append("\\\\");
		description.append(getText(220));
		description.append("\\");
		// Each total adds the time running since its start mark while its flag is set.
		description.append(formatTime(dragTime + (flagB ? getElapsedTime() - gestureEnd : 0L), true));
		description.append("\\");
		description.append(getText(221));
		description.append("\\");
		description.append(formatTime(lastDragTime + (flagC ? getElapsedTime() - gestureDelta : 0L), true));
		description.append("\\");
		description.append(getText(222));
		description.append("\\");
		description.append(formatTime(playTimeD + (flagD ? getElapsedTime() - gestureSpeed : 0L), true));
		description.append("\\");
		description.append(getText(219));
		description.append("\\");
		description.append(formatTime(playTimeA + (flagA2 ? getElapsedTime() - gestureStart : 0L), true));
		description.append("\\");
		description.append(getText(223));
		description.append("\\");
		description.append(counterB / 1000);
		description.append("\\");
		description.append(getText(224));
		description.append("\\");
		description.append(counterC / 1000);
		
		return description.toString();
	}

  /**
   * Carga los datos del cuadro indicado y libera las imagenes que ya no se
   * usan.
   * 
   * @param level
   *            Identificador del cuadro a cargar.
   */
  private static void loadLevel(int level, boolean load) {
  	// The old tile table must be captured before currentTiles is overwritten, because it lists the
  	// images that may now be released.
  	short[][] tmpImages = currentTiles;

    if(load)
      cameraY = (short) level;
		
    cameraX = (short) kindCodes[level];
    
    currentTiles = frameX[level];
    currentFlags = frameDelays[level];
    collisionMap = animFrames[level];
    itemLayer = animTable[level];
    
    cursorX = (short) currentTiles.length;
    currentRow = 0;
    
    frameStartMillis = System.currentTimeMillis();
    
    int k = 0;
    
		// Images are released only when the level changes. An image from the old level is kept if
		// any tile of the new level still uses it, and all releases happen before the new level's
		// images are loaded, so both sets are not held in memory at once.
		if(level != loadedLevel) {
		  // Libera contenedor de imagenes.
      for(int i = 0; i < tmpImages.length; i++) {
      	for(int j = 0; j < tmpImages[i].length; j++) {
      		short imgId = tmpImages[i][j];
      		
      		boolean keep = false;
      		for(int k1 = 0; ! keep && k1 < currentTiles.length; k1++) {
	      		for(int k2 = 0; ! keep && k2 < currentTiles[k1].length; k2++) {
      				keep = imgId == currentTiles[k1][k2];
	      		}
	      	}
	      	
      		if(! keep) {
	      		k = 1;
	      		images[tmpImages[i][j]] = null;
      		}
      	}
      }

      // The collector runs only if at least one image was actually dropped.
      if(k == 1)
        System.gc();
        
      for(int i = 0; i < currentTiles.length; i++) {
      	for(int j = 0; j < currentTiles[i].length; j++) {
          if(images[currentTiles[i][j]] == null)
            getImage(currentTiles[i][j]);
        }
      }

      loadedLevel = level;
    }
  }
  
	/**
	 * Resetea parametros iniciales del juego.
	 */
	private static void resetGame() {
		// These fields are reset before loadLevel and resetState run.
		focusedRow = -1;
		elapsedMillis = 0L;
		currentSpeed = -1;
		pendingIndex = -1;
		
		loadLevel(0, true);
		resetState(false);
	}

	/**
	 * Lleva a menu principal o tablero segun sea el caso.
	 */
	private static void runMenu() {
		// Any exception ends the menu loop silently.
		try {
			int menuType = 0;
			boolean exitMenu = false;
			int selectedItem = 0;
			boolean savedGameFound = false;
			int refreshType = 0;
			
			do {
				initMenu(0);
				// Menu principal.
				if(menuType == 0) {
					// savedGameFound is never reset inside the loop, so it stays true after the
					// first time a saved game is found.
					if(hasSavedGame()) {
						addMenuItem(0, getText(2), 23, selectedItem == 0);
						
						savedGameFound = true;
					}
					
					addMenuItem(1, getText(3), 24,
							! savedGameFound || selectedItem == 1);

          addMenuItem(3, getText(4), 26, selectedItem == 3);
          addMenuItem(4, getText(5), 27, selectedItem == 4);
          addMenuItem(5, getText(6), 28, selectedItem == 5);
          addMenuItem(9, getText(7), 29, selectedItem == 9);
					
					// Posicion del menu.
					setMarkerPosition(64, 63);
					refreshType = 9;
				}
				// Muestra opciones con sonido activado o no.
				if(menuType == 1) {
	        char[] title = getText(30);
	        // The sound item is filled in by hand so that its parameter reflects the current
	        // musicEnabled value.
	        itemIds[itemCount] = 0;
	        itemParams[itemCount] = (musicEnabled ? 17 : 16);
	        itemNames[itemCount] = title;
	        itemTypes[itemCount] = 1;
	        itemValues[itemCount] = 0;
	        itemHandler[itemCount] = 0;
	        itemCount++;
          ownsItems = false;
					
        	addMenuItem(-1, getText(32), 18, false);
	        refreshType = -1;
					
					// Posicion del menu.
					setMarkerPosition(64, 63);
				}
				if(menuType == 2) {
					addMenuItem(0, getText(8), 17, true);
				
					addMenuItem(-1, getText(32), 18, false);
					
					// Posicion del menu.
					setMarkerPosition(64, 63);
					refreshType = -1;
				}
				if(menuType == 3) {
					addMenuItem(0, getText(9), 17, true);

        	addMenuItem(-1, getText(32), 18, false);
					
					// Posicion del menu.
					setMarkerPosition(64, 63);
					refreshType = -1;
				}
				
				mode = 2;
				int choice = selectMenuItem(refreshType);
				
				switch(menuType) {
					case 0: {
						switch(choice) {
							case 0: {
								nextState2 = 6;
								exitMenu = true;
								break;
							}
							// When a saved game exists, starting a new game first asks for
							// confirmation through menu type 2.
							case 1: {
								if(savedGameFound) {
									showPrompt(11, 0);
									activeIndex = 1;
									selectedItem = 1;
									menuType = 2;
									break;
								}
								selectedItem = 1;
								nextState2 = 3;
								resetGame();
								exitMenu = true;
								break;
							}
							case 3: {
								selectedItem = 3;
								menuType = 1;
								break;
							}
							case 4: {
								selectedItem = 4;
								showPrompt(13, -1);
								activeIndex = 1;
								break;
							}
							case 5: {
								selectedItem = 5;
								showPrompt(12, -1);
								activeIndex = 1;
								break;
							}
							case 9: {
								activeIndex = 1;
								selectedItem = 1;
								menuType = 3;
								break;
							}
						}
						break;
					}
					case 1: {
						switch(choice) {
							case -1: {
								menuType = 0;
								
								// Salva en disco nuevas opciones de juego.
								try {
									// The fields are written in this order: boolean, byte, long,
									// long. Any reader must use the same order. A failed save is
									// ignored, and the settings stay in memory.
									DataOutputStream out = openOutputStream("config", false);
									out.writeBoolean(musicEnabled);	// Sonido activado.
									out.writeByte(difficulty3);
									
									out.writeLong(highScore);
									out.writeLong(seedB);
									
									flushRecord();
								}
								catch(Exception err) {
								}
		
								break;
							}
						}
						break;
					}
					case 2: {
						switch(choice) {
							case -1: {
								menuType = 0;
								break;
							}
							case 0: {
								selectedItem = 1;
								gameOver = false;
								nextState2 = 3;
								resetGame();
								exitMenu = true;
								break;
							}
						}
						
						break;
					}
					case 3: {
						switch(choice) {
							case -1: {
								menuType = 0;
								break;
							}
							// Confirming exit stops the sound and sets finished.
							case 0: {
								exitMenu = true;
								stopSound(true);
								finished = true;
								break;
							}
						}
						
						break;
					}
				}
			} while(! exitMenu);
		} catch(Exception err) {
		}
	}
	
	/**
	 * Carga imagen de fondo segun el tipo especificado.
	 * 
	 * @param type
	 *            Tipo de imagen a cargar, -1 para liberarla.
	 */
	 private static void loadStage(int type) {
		if(type == -1) {
			// Asigna variables de control.
			backgroundImage = null;
			backgroundId = type;
		} else if(type != backgroundId) {
			String imagePath = "";

			// Type 0 returns before backgroundId is set, so each call with type 0 loads both
			// images from "/l.bin" again.
			if(type == 0) {
				backgroundImage = loadImage("/l.bin", 0, 0, 0);
				overlayImage = loadImage("/l.bin", 1, 0, 0);
				return;
			}

			// Imagen a cargar.
			if(type == 1)
        		imagePath = "/splash.png";
			else if(type == 2)
        		imagePath = "/scene.png";

			// The old image is dropped and collected before the new one is loaded, so both are
			// never held at the same time.
			backgroundImage = null;
			// Quita imagen de memoria.
			collectGarbage();
			// Carga imagen a memoria.
			backgroundImage = loadImage(imagePath, -1, 0, 0);
			
			// Asigna variables de control.
			backgroundId = type;
		}
	 }

  /**
   * Carga estados guardados del juego.
   * 
   * @return Buffer con datos del juego.
   */
	private static byte[] loadGameData() {
    // Prueba cargar informacion.
    try {
      DataInputStream dis = openRecordStream("game");

      // The record holds an int length followed by that many bytes; the bytes are then parsed as
      // the header below.
      buffer = new byte[dis.readInt()];
      for(int i = 0; i < buffer.length; i++)
        buffer[i] = (byte)dis.read();
      
      dis.close();
    } catch(Exception readError) {
      buffer = null;
    }
    
    int size = 0;
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
      DataInputStream dis = new DataInputStream(bais);
        
			loadLevel(dis.readShort(), true);
      size = dis.readInt();
      
      dis.close();
      bais.close();
    	} catch(Exception err) {
		}
    
    // Copia datos posteriores a la cabecera.
    byte[] data = new byte[size];
    // Game data starts at offset 6, after the header's short level (2 bytes) and int size (4
    // bytes).
    System.arraycopy(buffer, 6, data, 0, size);

    return data;
  }

	/**
	 * Mueve el cursor a la posicion anterior.
	 * 
	 * @return true si fue posible realizar el movimiento.
	 */
	private static boolean selectPrevious() {
		if(cursorIndex > 0) {
			cursorIndex--;
			return true;
		}

    return false;
	}

	/**
	 * Mueve el cursor a la posicion siguiente.
	 * 
	 * @return true si fue posible realizar el movimiento.
	 */
	private static boolean selectNext() {
		// The cursor stays between 0 and keyCodesC.length - 1 (12). From -1 the first move goes to
		// 0.
		if(cursorIndex < keyCodesC.length-1) {
			cursorIndex++;
			return true;
		}
    
    return false;
	}
	
  /**
   * Calcula numero de pasos a realizar para lograr llegar a la
   * siguiente posicion.
   * 
   * @param distance
   *            Distancia hasta la siguiente posicion.
   */
  private static void planSteps(int distance) {
    if (activeIndex == 6) {
      // A zero distance finishes at once, and itemLimit is left unchanged.
      if(distance == 0) {
        nextState2 = 3;
        return;
      }
      int steps = 0;
      // Greedy count of the fixed denominations. Because the comparisons are strict, an exact
      // match takes smaller steps: 1234 gives 234, 134, 34, 24, 14, 4, 3, 2, 1, 0, which is 10
      // steps. A negative distance gives 0 steps.
      while(distance > 0) {
        if(distance > 1000)
          distance -= 1000;
        else if(distance > 500)
          distance -= 500;
        else if(distance > 100)
          distance -= 100;
        else if(distance > 50)
          distance -= 50;
        else if(distance > 10)
          distance -= 10;
        else if(distance > 5)
          distance -= 5;
        else
          distance -= 1;
        
        steps++;
      }

      itemLimit = steps;
    }
  }

  /**
   * Marca como terminado cuando completo el numero de pasos por
   * realizar.
   */
  private static void tickCounter() {
    if (activeIndex == 6) {
      listVisibleRows++;
			// Refresca imagen.
			repaintAndWait();
			
      // listVisibleRows is not reset here; the caller must start it below itemLimit.
      if (listVisibleRows >= itemLimit)
        nextState2 = 3;
    }
  }

	 /**
	  * Ejecuta la siguiente accion.
	  */
	 private static void handleAction(int id) {
		switch(id) {
      case -3: {
	  		// The entry is cleared before playTrack(0) so that its "already current" check does
	  		// not skip the restart.
	  		currentEntry = -1;
	  		pendingSlot = -1;
	  		
	  		clearPendingAction(0);
	  		playTrack(0);
	  		break;
			}
			case -2: {
				stopSound(true);
				currentEntry = -1;
			  	return;
			}
			case -1: {
				currentEntry = -1;
				return;
			}
		}
	}
	
  /**
   * Obtiene la imagen especificada, creandola si no esta cargada.
   * 
   * @param iconId
   *            Identificador de la imagen a obtener.
   * @return Imagen obtenida, o null si no pudo crearse.
   */
  private static Image getImage(int iconId) {
		// Images are decoded lazily from entryData. A failed decode is not cached, so the next
		// call tries again and callers must handle null.
		if(images[iconId] == null) {
      try {
        images[iconId] = Image.createImage(entryData[iconId], 0, entryData[iconId].length);
      } catch(Exception err) {
      	return null;
      }
		}

		return images[iconId];
  }

	/**
	 * Obtiene altura de cada linea de un menu.
	 * 
	 * @return Altura de cada linea de un menu.
	 */
	private static int getLineHeight() {
    // The line height is the bar height plus 2 pixels.
    return barColors[0]+2;
	}
	
	/**
	 * Obtiene posicion Y para una linea en especifico.
	 * 
	 * @param line
	 *            Linea de la cual se determinara su posicion.
	 * @return Posicion Y para una linea en especifico.
	 */
	private static int getLineY(int line) {
		line--;
		return 4+barColors[0]+line*((barColors[0] > 16) ? barColors[0]-1 : 16-1);
	}

  /**
   * Libera imagenes no necesarias segun estado del juego.
   */
  private static void releaseUnusedImages(int oldAction, int newAction) {
    // Only the move from state 1 to state 6 or 8 frees these images. The ids are the icons given
    // to addMenuItem in the main menu.
    if((oldAction == 1 && newAction == 6) || (oldAction == 1 && newAction == 8)) {
      images[24] = null;
      images[26] = null;
      images[27] = null;
      images[28] = null;
      images[29] = null;

      images[23] = null;
      images[23] = null;
      images[23] = null;

      System.gc();
    }
  }

  /**
   * Especifica la musica a reproducir.
   * 
   * @param flags
   *            Indice de la pista a reproducir.
   */
  private static void playTrack(int flags) {
  	// Track 0 is not restarted if it is already current. Any other value clears currentEntry, and
  	// -1 plays nothing.
  	if(flags == 0) {
  		if(flags == currentEntry)
  			return;
  
  		currentEntry = flags;
  	} else
  		currentEntry = -1;
  	
  	int trackFlags;
  	// Only entries with bit 31 set are played, and only while recordOpen is true. Bit 14 decides
  	// whether playback starts once the sound is loaded.
  	if((flags != -1) && ((trackFlags = flagsTable[flags]) != -1)) {
  		if((trackFlags & (1 << 31)) == 0)
  			return;
  		
  		try {
  			if(! recordOpen)
  				return;
  
  			// The current sound is stopped before the new one is loaded.
  			stopSound(true);
  			
  			byte f[] = ((trackFlags & (1 << 31)) != 0) ? loadBytes("/music", -1) : null;
  			
  			if(f == null)
  				return;
  			
  			loadSound(trackFlags, f);
  			
  			if((trackFlags & (1 << 14)) != 0)
  				currentSound.play((trackFlags & (1 << 31)) != 0 ? 0 : 1);
  		} catch(Exception err) {
  		}
  	}
  }

}
