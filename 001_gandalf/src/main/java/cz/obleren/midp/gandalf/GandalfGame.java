package cz.obleren.midp.gandalf;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas and main loop: run() is a state machine driven by gameState. Each case either waits
 * for input or a timeout, or sets the next state. Several cases fall through on purpose so that a
 * screen's setup runs once and then its waiting step runs in the same tick.
 */
class GandalfGame extends GandalfCanvas implements Runnable {
	
	public GandalfGame(GandalfMIDlet midlet, Display display) {
		super(midlet, display);
	}
	
	/**
	 * Builds the tile map, the sprite list in entities, the coin count (kept in coins) and the
	 * exit and start positions from level resource 10 + levelNumber. Sprite count ends up in
	 * spriteCount.
	 */
	private void loadLevel(int levelNumber)	{
		byte[] levelData = loadResource(10 + levelNumber);
		
		spriteCount = 0;
		coins = 0;
		int i = 0, j = 0, k = 0;
		
		// map size in tiles, three digits each, stored with an offset of 37
		cellWidth =  100 * (levelData[i++] - 37);
		cellWidth += 10 * (levelData[i++] - 37);
		cellWidth += levelData[i++] - 37;
		mapWidth = cellWidth * tileSize;
		
		cellHeight =  100 * (levelData[i++] - 37);
		cellHeight += 10 * (levelData[i++] - 37);
		cellHeight += levelData[i++] - 37;	
		mapHeight = cellHeight * tileSize;
		
		tileMap = new byte[cellWidth][cellHeight];
		
		// the six header bytes occupy the first cells of the first row
		j += 6;
		for (; i<levelData.length; i++) {
			for (int t = 0; t<symbolTable.length; t++) {
				if (levelData[i] == symbolTable[t]) {
					// Sprite x is the cell's left edge. Sprite y, set a few lines below, is the
					// cell's bottom edge plus the sprite height, because sprite y means the bottom
					// of the sprite.
					entities[spriteCount][0] = j << tileShift;
					// even column = state 0, odd column = state 1
					entities[spriteCount][2]	=  (j & 1) == 0 ? 0 : 1;
					
					entities[spriteCount][3] = 0;	//current animation frame
					
					// The duration of the first frame of the starting state comes from column 1 of
					// the animation table.
					entities[spriteCount][4] = animationTable[t][entities[spriteCount][2]][0][1]; //frame duration
					
					entities[spriteCount][5] = t;	//sprite type
					
					entities[spriteCount][6] = enemyHealth[t];
					
					// width and height of the sprite
					entities[spriteCount][7] = blockSizes[animationTable[t][entities[spriteCount][2]][0][0] >> 13][0];			
					entities[spriteCount][8] = blockSizes[animationTable[t][entities[spriteCount][2]][0][0] >> 13][1];
					
					entities[spriteCount][1] = (k << tileShift) + entities[spriteCount][8];

					spriteCount++;
					// the sprite's cell becomes empty in the map
					levelData[i] = 0;
					break;
				}
			}
			
			// the number of coins
			if (levelData[i] == 2) {
				coins++;
			}
			// position of the exit
			if (levelData[i] == 10) {
				position[0] = j << tileShift;
				// Exit and start y are two tiles below the cell's top, which is the bottom edge of
				// a two-tile-high object. For example, with 8-pixel tiles, row 5 gives 5*8 + 16 =
				// 56.
				position[1] = (k << tileShift) + tileSize + tileSize;
			}
			// start position of the player
			if (levelData[i] == 'I') {
				playerX = j << tileShift;
				playerY = (k << tileShift) + tileSize + tileSize;
				levelData[i] = 0;
			}

			tileMap[j][k] = levelData[i];
			
			// go one tile forward
			j = wrapIndex(j, 0, cellWidth - 1, 1);
			// if we end at the end of line
			if (wrapped) {
				// new line == first tile from left
				j = 0;
				// and go down one tile
				k = wrapIndex(k,0,cellHeight - 1, 1);
			}
		}
		
		// The viewport clamp and the sprite grid both need the final map size and sprite list, so
		// they run only after the whole level has been read.
		clampViewport();

		buildSpriteGrid();
	}

	public synchronized void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}
	
	public synchronized void stopThread() {
		// Clearing the field ends run(): the loop checks thread == gameThread on every frame.
		gameThread = null;
	}
	
	public void run() {
		int pocitadlo =0;
		
		initialize();
		
		icons = loadFrames(23, 8, false);
		
		loadImages();
		
		Thread thread = Thread.currentThread();
		
		try {
			while (thread == gameThread) {
				// The state at the start of the frame. If the frame changes it, the commands are
				// rebuilt at the end of the loop.
				byte padzobr = gameState;
			
				long startTime = System.currentTimeMillis();

				// Do the Thread's work only when the current Displayable is our canvas, form or list
				Displayable current = display.getCurrent();
				// Game logic runs only while one of our own screens is shown. On other screens the
				// loop keeps timing but skips the state machine.
				if ((current == this && this.isShown()) || current == form || current == menuList) {
					try {
						switch (gameState) {
							// State 15 resets the player's state, drops the map buffer so it gets
							// redrawn, and falls into the main game state 0.
							case 15:
								playerState = 1;
								mapBuffer = null;
								playerAnimation = 1;
								playerState = 1;
								gameState = 0;
								updateCommands();
		
							// the main game cycle
							case 0:
								updateState();	
								break;
								
							case 2:
								display.setCurrent(this);
								// State 2 follows an OK or Cancel press. dialogResult 1 picks the OK
								// target held in okState, and anything else picks the Cancel
								// target held in cancelState.
								gameState = (dialogResult == 1) ? okState : cancelState;
								break;
						
							case 3:
								if (playerName == null || playerId==-1) {
									form = new Form("Jmeno hrace");
									inputField = new TextField("vlozte jmeno hrace", playerName, 10, TextField.ANY);
									form.append(inputField);
									form.setCommandListener(this);
									form.addCommand(okCommand);
									form.addCommand(cancelCommand);
									
									// Both the OK and the Cancel target point to state 33, which
									// reads dialogResult to tell them apart.
									okState = 33;
									cancelState = okState;
									gameState = 10;
									display.setCurrent(form);
								} else {
									gameState = 17;
								}
	
								break;
								
							case 4: {
								byte[] zobr = loadResource(25);
		
								tileImage = Image.createImage(zobr,0,zobr.length);
		
								// The level intro is shown for 3000 ms, or until FIRE sets
								// firePressed.
								screenTimeout = 3000;
								firePressed = false;
								gameState = 22;
								updateCommands();
							}
									
							case 22:
								// wrapIndex counts screenTimeout down by this frame's length. wrapped
								// is set once the count passes below 1, which means the timeout
								// has run out.
								screenTimeout = wrapIndex(screenTimeout,1,10000, -frameTime);
								if (!wrapped && !firePressed) {
									repaint();
									break;
								}
								// after a key press or a timeout the level is loaded; the state changes first,
								// so that paint does not meet state 22 without its picture
								gameState = 21;
								tileImage = null;
								break;
	
							case 5:
								midlet.exitApp();
								gameState = -1;
								break;
	
							case 6:
								lives = 3;
								score = 0;
								currentLevel = 0;
								shotLimit = 1;
								shotPower = 0;
								gameState = 4;
								updateCommands();
								break;
						
							case 7: {
								// the music starts only once
								if (soundAllowed && !isRunning) {
									isRunning = true;
									playSound(0, 1);
								}
								
								byte[] zobr = loadResource(24);

								tileImage = Image.createImage(zobr,0,zobr.length);

								firePressed = false;
								gameState = 11;
								updateCommands();
							}
							
							case 11:
								if (firePressed) {
									gameState = 13;
									tileImage = null;
									break;
								}
								repaint();
								break;
								
							// pause screen
							case 8: {
								byte[] zobr = loadResource(22);
		
								tileImage = Image.createImage(zobr,0,zobr.length);
		
								firePressed = false;
								gameState = 27;
							}

							case 27:
								repaint();
								break;

							case 13:							
								buildMenu();
								menuList = new List("Menu", List.IMPLICIT, texts, null);
								menuList.setCommandListener(this);
								menuList.addCommand(List.SELECT_COMMAND);
	
								display.setCurrent(menuList);
								repaint();
								// okState -1 means no menu entry chosen yet. SELECT_COMMAND in
								// commandAction stores the chosen index, and state 14 then picks
								// it up.
								okState = -1;
	
								gameState = 14;
								// Remembers state 7 (the title screen) for help or other screens
								// that return to returnState.
								returnState = 7;
								
							case 14:
								if (okState > -1) {
									menuList = null;
									gameState = menuActions[okState];
									
									// Starting a new game while a saved position exists goes
									// through a warning: OK continues to state 6, Cancel returns
									// to the menu.
									if (gameState==6 && prefsLoaded) {
										showMessage("Zahajenim nove hry premazete stavajici ulozenou pozici!", 6, 13);
									} else {
										display.setCurrent(this);
									}
								}
								break;
	
							case 17:
								if (playerName == null) {
									gameState = 3;
								} else {
									gameState = 32;
								}
	
								break;

							case 18:
								soundAllowed = false;
								savePrefs();
								updateCommands();
								gameState = 7;
								break;

							case 19:
								soundAllowed = true;
								savePrefs();							
								updateCommands();
								gameState = 7;
								break;

							case 20:
								form = new Form("Napoveda");
	
								form.append("Carodej Gandalf prochazi doly Morie a svou pritomnosti je zbavuje aury zla. Jeho ukolem "
									+"je obarvit vsechna zasazena policka v urovni, a to tak, ze na ne vstoupi. Zle sily se samozrejme "
									+"nevzdaji tak snadno. Nastesti ma Gandalf svou ohnivou hul, navic nektere nepratele dokaze znicit skokem na jejich hlavu. "
									+"Body carodej ziskava za obarvena policka, zabite nepratele a dokoncene urovne. "
									+"Ovladani: 4 - doleva, 6 - doprava, 2 - nahoru, 8 - dolu, "
									+"7 - skok doleva, 9 - skok doprava, 5 - strelba, # - pauza, * - napoveda. "
									+"Hra automaticky uklada pozici na konci urovne. "
									+"Prostednictvim herniho menu je mozne poslat dosazene skore na herni server.");
	
								form.setCommandListener(this);
								form.addCommand(okCommand);
								display.setCurrent(form);
	
								// After the help form, OK returns to the state that was active
								// before the help was opened.
								okState = returnState;
								gameState = 10;
								break;
							
							// the player finished the last level
							case 28: {
								byte[] zobr = loadResource(26);
								
								tileImage = Image.createImage(zobr,0,zobr.length);
		
								playSound(0, 1);
								
								firePressed = false;
								gameState = 29;
								// Final bonus: 1000 points per remaining life plus the remaining
								// health.
								setScore(score + (lives * 1000) + health);

								playSound(1, 25);
								saveGame();
							}
							
							case 29:
								if (firePressed) {
									gameState = 7;
									break;
								}
								
								repaint();
								break;
							
							case 21: // begin a new level
								loadLevel(currentLevel);
								
								// reset the shots and the effects
								clearShots();
								clearEffects();
								updateHudLayout();
								
								// Shows the kept lives and the coin count from the level, and
								// forces a full health bar redraw.
								setLives(lives);
								setCoins(coins);
								setHealthBar(100, true);
		
								gameState = 15;
								break;
	
							case 23: // the player died
								// State 6 in playerState is the dying animation. It freezes the
								// player's input and runs until advanceAnimation sets playerState
								// to 0.
								playerState = 6;
								setPlayerState(2);
								firePressed = false;
								gameState = 24;
								screenTimeout = 3000;
								
							case 24:
								updateState();
									
								screenTimeout = wrapIndex(screenTimeout,1,3000, -frameTime);
	
								if (!wrapped && !firePressed) {
									break;
								}
								// One life is used up and the same level restarts.
								if (lives>0) {
									setLives(lives-1);
									gameState = 4;
									break;
								}
								// no lives left
								gameState = 25;
								break;
		
							case 25: { // game over screen
								byte[] win = loadResource(9);
		
								tileImage = Image.createImage(win,0,win.length);
		
								screenTimeout = 10000;
								firePressed = false;
								gameState = 26;
							}
							
							case 26:
								screenTimeout = wrapIndex(screenTimeout,1,30000, -frameTime);
								if (!wrapped && !firePressed) {
									repaint();
									break;
								}
								
								// menuFromState is left non-zero here, so the menu does not offer a
								// plain return to the running game.
								menuFromState = gameState;
								gameState = 13;
								tileImage = null;
								break;
								
							case 30: {
								// menuFromState 0 means the menu was opened from the running game
								// (state 0), so the game resumes without reloading.
								if (menuFromState==0) {
									// back to the running game
									hudChanged = true;
									gameState = 0;
									break;
								}
								
								// loadGame can return null, which throws here. The loop's catch
								// then reports the error.
								int[] prefs = loadGame();
								currentLevel = (byte) prefs[0];
								lives = (byte) prefs[1];
								score = prefs[2];
								shotLimit = (byte) prefs[3];
								shotPower = (byte) prefs[4];
								gameState = 4;
								break;
							}
						
							case 32: {
								// send the score and show the best results
								int[] prefs = loadGame();
								currentLevel = (byte) prefs[0];
								lives = (byte) prefs[1];
								score = prefs[2];

								try {
								String txt = fetchRemote(
										"b=" + playerId
										+","+"CZ"
										+","+score
										+","+playSeconds
										+","+currentLevel
										+","+encodeName(System.getProperty("microedition.platform")),
										"Vymenuji data");
								
								// A reply starting with "~" or "!" is an error. The text after the
								// first "|" is shown to the player.
								if (txt.startsWith("~") || txt.startsWith("!")) {
									showMessage(txt.substring(txt.indexOf("|",0)+1, txt.length()), 7, -1);
								} else {
								 
								 int j = 0, l=0;
								 String ft="";
								 // reply: status|rank|score|name1|score1|...|name5|score5|
								 j = txt.indexOf("|",j)+1;
								 l = txt.indexOf("|",j);
								 menuIndex = Integer.parseInt(txt.substring(j,l));
								 j = l+1;
								 
								 l = txt.indexOf("|",j);
								 int tmpScore = Integer.parseInt(txt.substring(j,l));
								 j = l+1;
								 
								 for (int i=0; i<5; i++) {
								 	l = txt.indexOf("|",j);
								 	menuLabels[i] = txt.substring(j,l);
								 	j = l+1;
								 	
								 	l = txt.indexOf("|",j);
								 	ft = txt.substring(j,l);
								 	try {
								 	menuValues[i] = Integer.parseInt(ft);
								 	} catch (Exception e9) {
									 	menuValues[i] = -1;
								 	}
								 	j = l+1;
								 }
								 
								 progressGauge = null;
								 
								 form = new Form("TOP 5");
								 form.append(new StringItem("Vase poradi:", null));
								 form.append(new StringItem("Poradi "+menuIndex+", "+"Skore"+" "+tmpScore, playerName));
								 form.append(new StringItem("\nTop 5:", null));
								 form.append(new StringItem("Poradi 1, Skore " + menuValues[0], menuLabels[0]));
								 form.append(new StringItem("Poradi 2, Skore " + menuValues[1], menuLabels[1]));
								 form.append(new StringItem("Poradi 3, Skore " + menuValues[2], menuLabels[2]));
								 form.append(new StringItem("Poradi 4, Skore " + menuValues[3], menuLabels[3]));
								 form.append(new StringItem("Poradi 5, Skore " + menuValues[4], menuLabels[4]));
								 
								 form.setCommandListener(this);
							     form.addCommand(cancelCommand);
								 display.setCurrent(form);
		
								 cancelState = 7;
								 
								 // and waits until the user presses a command
								 gameState = 10;
								 
								}  
									} catch (Exception e) {
										showMessage("Chyba komunikace se serverem!", 7, -1);	
								}
								break;
							}
							
							case 33: {
								String inputtedName = inputField.getString().trim();
								inputField = null;
								// dialogResult 0 means Cancel on the name form, so the game goes back
								// to the title screen without registering.
								if (dialogResult == 0) {
									gameState = 7;
									inputField = null;
									break;
								} 

								if (isValidName(inputtedName)) {
								
								try {
									String txt = fetchRemote(
										"a="+encodeName(inputtedName)
										+","+"CZ",
										"Registruji hrace");
									
									if (txt.startsWith("~") || txt.startsWith("!")) {
										showMessage(txt.substring(txt.indexOf("|",0)+1, txt.length()), 3, 7);
									} else {
									
									// The server answers a registration with a number that is kept
									// as playerId and saved with the name.
									playerId = Integer.parseInt(txt);
									
									playerName = inputtedName;
									
									// save this as current value for your name
									savePrefs();	
									
									gameState = 17;
									}
								} catch (Exception e) {
									showMessage("Chyba komunikace se serverem!", 7, -1);	
								}} else {
									showMessage("Jmeno hrace musi byt dlouhe 3 az 10 znaku a muze obsahovat pouze pismena bez diakritiky, cisla, minus a mezery.", 3, 7);
								}
								break;
							}

							default:
								break;
						}
						
						// tickCounter cycles 0 to 7, one step per frame.
						tickCounter++;
						if (tickCounter >= 8) tickCounter = 0;

					} catch (Exception e) {
						showError(e, "run(): " + gameState + ":" + pocitadlo);
					}
				}
		
				// keep at least 50 ms per frame
				lastTick = System.currentTimeMillis() - startTime;
				// frameTime is the frame length in ms, at least 50. All timers in the game
				// count down by it, so time runs at the same speed when frames are slow.
				frameTime = (int) Math.max(50L, lastTick);
				if (lastTick < 50) {
					synchronized(this)  {
                            // Waits on this monitor for the rest of the 50 ms. The
                            // InterruptedException it can throw ends run() through the outer
                            // catch.
                            wait(50 - lastTick);
					}
				}
		
				elapsedTime += frameTime;
		
				// playSeconds counts whole seconds of playing time, and savePrefs stores it.
				if (elapsedTime >= 1000)  {
					elapsedTime = 0L;
					playSeconds++;
				}
		
				if (shotCooldown > 0)  {
					// Shot cooldown in ms. Once it runs out it stays at 0.
					shotCooldown = wrapIndex(shotCooldown, 0, 1000, -frameTime);
					if (wrapped)  shotCooldown = 0;  
				}
		
				serviceRepaints();
				
				if (padzobr != gameState) updateCommands();	
			}
		} catch (InterruptedException e) {			
		}
	}

	/**
	 * One game frame. The player moves first so that shots, sprites and the camera use its new
	 * position.
	 */
	private void updateState() {
		updatePlayer();

		updateShots();

		updateSprites();

		updateHud();

		updateCamera();

		updateEffects();

		repaint();
	}

	/**
	 * Paints the game view or the current full-screen picture for the states that use the canvas.
	 * Other states draw nothing.
	 */
	public void paint(Graphics g) {
		try {	
			// Make sure that (0,0) will always be at the top left of the actual screen area
			int oldX = g.getTranslateX();
			int oldY = g.getTranslateY();
	
			// Resets any translation the platform applied, so (paddingX, paddingY) on the device
			// is 0,0 here.
			if (oldX != paddingX || oldY != paddingY)  g.translate(paddingX - oldX, paddingY - oldY);	
	
			switch (gameState) {
				case 0:
				case 24:
					g.setClip(0, 0, viewWidth, viewHeight);

					// The map buffer has one spare tile on every side, so it is drawn one tile up
					// and left of the aligned board position.
					if (mapBuffer != null) g.drawImage(mapBuffer, boardX - drawX - tileSize, boardY - drawY - tileSize, Graphics.TOP|Graphics.LEFT);
	
					drawSprites(g);
	
					if (playerState != 0) {
						// the player blinks while invulnerable
						if (unhurtTime > 0) {
							// Toggles visibility: the player is drawn only on frames where the 100
							// ms counter has not wrapped, which makes it blink. The counter is its
							// own and is counted down here without wrapIndex, so that paint leaves
							// the game thread's screenTimeout and wrapped alone.
							blinkCount -= frameTime;
							if (blinkCount < 1) {
								blinkCount = 100;
							} else {
								drawSprite(g, stepTable[playerAnimation][playerFrame][0], playerX, playerY, 8, 16);				
							}
						} else {
							drawSprite(g, stepTable[playerAnimation][playerFrame][0], playerX, playerY, 8, 16);				
						}
					}
		
					drawShots(g);
	
					// redraw the status bar when it changed
					if (hudChanged && backgroundImage != null) {
						// The status bar is a 6-pixel strip just below the game view. It is
						// redrawn only when hudChanged marks it as changed.
						g.setClip(0, paddingY+viewHeight, viewWidth, 6);
						g.drawImage(backgroundImage, 0, paddingY+viewHeight, Graphics.TOP|Graphics.LEFT);
						hudChanged = false;
					}
					break;
		
				case 11:
				case 26:
				case 27:
				case 29:
					g.setColor(emptyBytes[0], emptyBytes[1], emptyBytes[2]);
					g.fillRect(0, 0, canvasWidth, canvasHeight);
			
					g.drawImage(tileImage, (canvasWidth - tileImage.getWidth()) >> 1,
										  (canvasHeight - tileImage.getHeight()) >> 1, Graphics.TOP|Graphics.LEFT);
					
					// On the game over screen the score is drawn in the top left corner.
					if (gameState==26) {
						g.setColor(255, 255, 255);
						g.drawString("" + score,
							2, 2,
							Graphics.TOP|Graphics.LEFT);
						break;
					}
					
					if (gameState==29) {
						g.setColor(255, 255, 255);
						String timeStr = "" + score;
						g.drawString("Vitezstvi!", 40, 2, Graphics.TOP|Graphics.LEFT);
						g.drawString("Skore", 40, 28, Graphics.TOP|Graphics.LEFT);
						g.drawString(timeStr, 40, 41, Graphics.TOP|Graphics.LEFT);						
					}
	
					break;
		
				// level intro with the level number
				case 22:
					g.setColor(emptyBytes[0], emptyBytes[1], emptyBytes[2]);
					g.fillRect(0, 0, canvasWidth, canvasHeight);
			
					g.drawImage(tileImage, (canvasWidth - tileImage.getWidth()) >> 1,
										  (canvasHeight - tileImage.getHeight()) >> 1, Graphics.TOP|Graphics.LEFT);
					g.setColor(255, 255, 255);
					// Levels are counted from 0 internally, so the intro shows currentLevel + 1.
					g.drawString("" + (this.currentLevel + 1),
						((canvasWidth - tileImage.getWidth()) >> 1)+60, ((canvasHeight - tileImage.getHeight()) >> 1)+35,
						Graphics.TOP|Graphics.LEFT);
					break;

				default:
					break;
			}	
	
		} catch (Exception e) {
			showError(e, "paint " + gameState);
		}
	}
	
	/**
	 * Commands only set flags and states. The game thread acts on them in the next frame.
	 */
	public void commandAction(Command c, Displayable s)  {
		
		if (c == scoreCommand) {
			showBanner();
		} else 	if (c == menuCommand) {
			// Remembers the state the menu was opened from. 0 means a running game, which enables
			// "Continue".
			menuFromState = gameState;
			gameState = 13;
		} else if (c == okCommand)  {
			gameState = 2;
			dialogResult = 1;
		} else if (c == cancelCommand)  {	
			gameState = 2;
			dialogResult = 0;	
		} else if (c == List.SELECT_COMMAND) {
			// Read by state 14 and used as an index into menuActions.
			okState = (byte)menuList.getSelectedIndex();
		} else if (c == soundOnCommand) {
			soundAllowed = true;
			savePrefs();
			updateCommands();		
		} else if (c == soundOffCommand) {
			soundAllowed = false;
			savePrefs();
			updateCommands();		
		} 
	}
	
	public void keyPressed(int keyCode) {
		// The star key opens the help, only during play, and returns to state 0 afterwards.
		if (keyCode == Canvas.KEY_STAR && gameState == 0) {
			returnState = gameState;
			gameState = 20;
			return;
		}

		// Only the last pressed key's game action is kept, so one action applies at a time.
		heldAction = getGameAction(keyCode);
	}

	/**
	 * Releasing any key stops movement. Releasing FIRE also sets firePressed, which screens read as
	 * "continue".
	 */
	public void keyReleased(int keyCode) {
		heldAction = 0;
		// The pound key toggles the pause screen: from state 0 to 8, and from state 27 back to the
		// saved state.
		if (keyCode == Canvas.KEY_POUND && gameState == 0) {
			returnState = gameState;
			gameState = 8;
			return;
		} else if (keyCode == Canvas.KEY_POUND && gameState == 27) {
			gameState = returnState;
			hudChanged = true;
			return;
		}
		
		if (getGameAction(keyCode) == Canvas.FIRE) {
			firePressed = true;				
		} else firePressed = false;
		
		// Releasing a key allows a new jump (jumpLocked) and a new shot (fireLocked).
		jumpLocked = false;
		fireLocked = false;
	}

	/**
	 * Moves the view by the given offset and clamps it to the map. Bit 1 of the result means x
	 * moved, bit 2 means y moved. columns and rows hold the offsets that were actually applied.
	 */
	public byte scrollView(int xoff, int yoff) {
		byte vysledok = 0;
		boolean cx = true;
		boolean cy = true;		

		// move the view, stopping at the map boundary
		drawX += xoff;
		drawY += yoff;

		if (drawX < 0)  {
			drawX = 0;
			cx = false;
		}	
		// A map smaller than the view makes drawX negative here, because this check runs after the
		// clamp to 0.
		if (drawX + viewWidth > mapWidth) {
			drawX = mapWidth - viewWidth;
			cx = false;
		}	
		if (drawY < 0)  {
			drawY = 0;
			cy = false;
		}	
		if (drawY + viewHeight > mapHeight) {
			drawY = mapHeight - viewHeight;
			cy = false;
		}	

		if (cx) {
			columns = (byte) xoff;
			vysledok = (byte) (vysledok | 1);
		} else columns = 0;

		if (cy) {
			rows = (byte) yoff;
			vysledok = (byte) (vysledok | 2);
		} else rows = 0;
		
		return vysledok;
	}

	/**
	 * Moves the view by at most one pixel per axis per frame toward the player. It then keeps the
	 * tile buffer in step: the first call draws the whole buffer, and later calls shift it by
	 * whole tiles and draw only the newly exposed row and column.
	 */
	private void updateCamera() {
		// keep the player in the middle of the screen	
		int dx = drawX - ((playerX - (canvasWidth >> 1)) & alignMask);
		int dy = drawY - ((playerY - (canvasHeight >> 1)) & alignMask);
		
		int stepX = 0, stepY = 0;
		
		if (dx>0) stepX = -1;
		else if (dx<0) stepX = 1;

		if (dy>0) stepY = -1;
		else if (dy<0) stepY = 1;
 
		scrollView(stepX, stepY);

		// The buffer and a spare of the same size are made once per level. Clearing mapBuffer
		// (state 15) forces a full redraw here.
		if (mapBuffer==null) {
			mapBuffer = Image.createImage(viewWidth + tileSize + tileSize, viewHeight + tileSize + tileSize);
			bufferGraphics = mapBuffer.getGraphics();

			if (spareBuffer==null) {
				spareBuffer = Image.createImage(viewWidth + tileSize + tileSize, viewHeight + tileSize + tileSize);
				spareGraphics = spareBuffer.getGraphics();
			}

			drawMap(bufferGraphics);
			return;
		}

		// align the view to the tile grid
		int dxp = (drawX & alignMask), dyp = (drawY & alignMask);
		
		int changeX = boardX - dxp, 
			changeY = boardY - dyp;
		
		if ((changeX != 0 ) || (changeY != 0)) {
			// shift the buffer into the spare image and swap them
			spareGraphics.drawImage(mapBuffer, changeX, changeY, Graphics.TOP|Graphics.LEFT);
			
			Image temp = mapBuffer;
			mapBuffer = spareBuffer;
			spareBuffer = temp;

			Graphics gtemp = bufferGraphics;
			bufferGraphics = spareGraphics;
			spareGraphics = gtemp;
			 
			int xidx = (drawX >> tileShift)-1;
			
			boardX = drawX & alignMask;
			boardY = drawY & alignMask;
			
			int cakaArk = (viewWidth >> tileShift) + 2;							
			int cakaArkRo = (viewHeight >> tileShift) + 2;
			
			bufferGraphics.setColor(0, 0, 0);
			int iX = 0, iY = 0;

			// draw the newly exposed row
			if (changeY != 0) {
				int idy;
				if (changeY<0) {
					// When scrolling down, the new row goes into the bottom spare row of the
					// buffer at viewHeight + tileSize. When scrolling up it goes into row 0, since
					// iY stays 0.
					iY = (viewHeight + tileSize);
					idy = ((dyp) + viewHeight) >> tileShift;
				} else {
					idy = (drawY - tileSize) >> tileShift; 
				}
			
				if ((idy >= 0) && (idy<cellHeight)) {
					for (int i=0, idx = xidx, x = iX; i<cakaArk; i++, x+=tileSize,idx++) {
						if (idx >= 0 && idx<cellWidth) bufferGraphics.drawImage(icons[tileMap[idx][idy]], x, iY, Graphics.TOP|Graphics.LEFT);
						else bufferGraphics.fillRect(x, iY, tileSize, tileSize);
					}
				} else bufferGraphics.fillRect(iX, iY, viewWidth + tileSize + tileSize, tileSize);
			}

			// draw the newly exposed column
			if (changeX != 0)  {
				iY = 0;
				int idy = (drawY >> tileShift) - 1;
				int idx;

				if (changeX<0) {
					iX = (viewWidth + tileSize);
					idx = ((dxp) + viewWidth) >> tileShift;
				} else {
					iX = 0;
					idx = (drawX - tileSize) >> tileShift; 
				}
				
				if ((idx >= 0) && (idx<cellWidth)) {
					for (int i=0;i<cakaArkRo;i++,iY+=tileSize,idy++)  {
						if (idy >= 0 && idy<cellHeight) 
							bufferGraphics.drawImage(icons[tileMap[idx][idy]], iX, iY, Graphics.TOP|Graphics.LEFT);					
						else
							bufferGraphics.fillRect(iX, iY, tileSize, tileSize);					
					}
				} else bufferGraphics.fillRect(iX, iY, tileSize, viewHeight+tileSize+tileSize);
			}
			
			// Stores the new aligned origin. setTile and updateEffects use it to find a tile's
			// place in the buffer.
			boardX = dxp;
			boardY = dyp;
		}
	
	}

	/**
	 * Draws the whole visible tile area into the buffer, one tile extra on each side. Cells
	 * outside the map are filled black.
	 */
	private void drawMap(Graphics g) {
		int xidx = (drawX >> tileShift)-1;
		int yidx = (drawY >> tileShift)-1;					
				
		int relativeXIDX = drawX & tileMask,
			relativeYIDX = drawY & tileMask;

		boardX = drawX & alignMask;
		boardY = drawY & alignMask;
		
		// one extra tile on each side, one more when the view is not aligned
		int cakaArk = (viewWidth >> tileShift) + 2;
		int cakaArkRo = (viewHeight >> tileShift) + 2;
		if (relativeXIDX>0) cakaArk++;
		if (relativeYIDX>0) cakaArkRo++;
		
		int iY = 0;
		g.setColor(0, 0, 0);
		for (int row = 0, idy = yidx; row<cakaArkRo; row++, iY+=tileSize, idy++) {
			if (idy >= 0 && idy<cellHeight) {
				for (int col = 0, idx = xidx, iX = 0; col<cakaArk; col++, iX+=tileSize, idx++) {
					if (idx >= 0 && idx<cellWidth) 
						g.drawImage(icons[tileMap[idx][idy]], iX, iY, Graphics.TOP|Graphics.LEFT);					
					else g.fillRect(iX, iY, tileSize, tileSize);
				}
			} else g.fillRect(0, iY, viewWidth + tileSize + tileSize, tileSize);
		}
	}	

	/**
	 * Changes a map tile at pixel coordinates and, if the tile is inside the buffered area,
	 * redraws it there so the buffer needs no full redraw.
	 */
	public final void setTile(int x, int y,int tyle) {
		int dx = x & alignMask;
		int dy = y & alignMask;

		tileMap[dx >> tileShift][dy >> tileShift] = (byte) tyle;

		// redraw the tile in the buffer when it is visible
		if (dx >= drawX - tileSize && dx <= drawX + viewWidth && dy >= drawY - tileSize && dy <= drawY + viewHeight)
			bufferGraphics.drawImage(icons[tyle], dx - (boardX & alignMask) + tileSize, dy - (boardY & alignMask) + tileSize, Graphics.TOP|Graphics.LEFT);					
	}

	/**
	 * Saves level, lives, score, weapon level and shot power in record store "Za" as one 8-byte
	 * record, replacing the old one. On failure it shows an alert and goes back to the title.
	 */
	public void saveGame()	{
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("Za", true);

			if (rs.getNumRecords() > 0) {
				// No deleteRecord methods, so delete the whole RMS
				closeStore(rs);
				RecordStore.deleteRecordStore("Za");
				rs = RecordStore.openRecordStore("Za", true);
			}

			byte[] record = new byte[512];
			int pos = 0;

			record[pos++] = (byte) (currentLevel & 0xFF);
			record[pos++] = (byte) (lives & 0xFF);
			record[pos++] = (byte) (score & 0xFF);
			// The record array is new and all zeros, so the |= here stores the same value as =.
			record[pos++] |= (byte) ((score >> 8) & 0xFF);
			record[pos++] |= (byte) ((score >> 16) & 0xFF);
			record[pos++] |= (byte) ((score >> 24) & 0xFF);
			record[pos++] = (byte) (shotLimit & 0xFF);
			record[pos++] = (byte) (shotPower & 0xFF);

			rs.addRecord(record, 0, pos);

			rs.closeRecordStore();
			
			prefsLoaded = true;
			
			savePrefs();
		}
		catch (Exception e) {
			e.printStackTrace();
			if (rs != null) closeStore(rs);
			showAlert("Chyba zapisu", "Neni mozne hru ulozit. Zkontrolujte, prosim, zda mate dostatek volneho mista..",
				null, AlertType.ERROR);
			gameState = 7;

		}
	}

	/**
	 * Reads the record written by saveGame. Returns null if the store cannot be opened or is
	 * empty, and zeros in the array if reading fails. The score is four bytes, least significant
	 * first.
	 */
	public int[] loadGame() {
		int[] data = new int[5];

		try {
			RecordStore rs;
			
			try {
				rs = RecordStore.openRecordStore("Za", true);
			} catch (Exception e) {
				return null;
			}
				
			if (rs.getNumRecords() < 1) {
				rs.closeRecordStore();
				return null;
			}

			byte[] record = rs.getRecord(1);

			rs.closeRecordStore();

			// A record of 3 to 7 bytes gets past this check and then throws on the reads below.
			// The catch turns that into the alert.
			if (record.length < 3) return null;
			
			int pos = 0;

			data[0] = record[pos++] & 0xff;
			data[1] = record[pos++] & 0xff;
			data[2] = record[pos++] & 0xff;
			data[2] |= (record[pos++] & 0xff) << 8;
			data[2] |= (record[pos++] & 0xff) << 16;
			data[2] |= (record[pos++] & 0xff) << 24;
			data[3] = record[pos++] & 0xff;
			data[4] = record[pos++] & 0xff;

		}
		catch (Exception e) {
			showAlert("Chyba cteni", "Ulozena pozice je poskozena!", null,
				AlertType.ERROR);
			gameState = 7;
		}

		return data;
	}

	/**
	 * Shows a warning form and waits in state 10. OK leads to state nextOK and Cancel to state
	 * nextCANCEL through state 2. A negative target leaves that command off.
	 */
	public void showMessage(String msg, int nextOK, int nextCANCEL) {
		dialogResult = -1;
		okState = (byte) nextOK;
		cancelState = (byte) nextCANCEL;
		form = new Form("Varovani");
		form.append(msg);
		form.setCommandListener(this);
		
		if (nextOK>=0)
			form.addCommand(okCommand);
		
		if (nextCANCEL>=0)
			form.addCommand(cancelCommand);

		display.setCurrent(form);
		gameState = 10;
	}
	
	// stores the sound setting, the play time and the registered player
	public void savePrefs() {
		// Record 1 is the sound flag and the play time as four little-endian bytes. Record 2 is
		// the player name. Record 3 is playerId as four bytes, written only when it is positive.
		RecordStore rs = null;
		try {	
		rs = RecordStore.openRecordStore("Xu", true);

		if (rs.getNumRecords() > 0) {
			// No deleteRecord methods, so delete the whole RMS
			closeStore(rs);
			RecordStore.deleteRecordStore("Xu");
			rs = RecordStore.openRecordStore("Xu", true);
		}

		byte[] record = new byte[5];
		
		record[0] = (soundAllowed ? (byte)1 : (byte)0);
		record[1] = (byte) (playSeconds & 0xFF);
		record[2] = (byte) ((playSeconds >> 8) & 0xFF);
		record[3] = (byte) ((playSeconds >> 16) & 0xFF);
		record[4] = (byte) ((playSeconds >> 24) & 0xFF);

		rs.addRecord(record, 0, 5);
		
		if (playerName!=null) {
			// Writes playerName.length() bytes of the encoded name. The two counts match only
			// while every character encodes to one byte.
			rs.addRecord(playerName.getBytes(), 0, playerName.length());
			if (playerId>0) {
				record[0] = (byte) (playerId & 0xFF);
				record[1] = (byte) ((playerId >> 8) & 0xFF);
				record[2] = (byte) ((playerId >> 16) & 0xFF);
				record[3] = (byte) ((playerId >> 24) & 0xFF);
				rs.addRecord(record, 0, 4);
			}
		
		}
		
		rs.closeRecordStore();
		
		} catch (Exception e) {
			if (rs != null) closeStore(rs);
			showError(e, "savePrefs");
		}
		
	}
	
	/**
	 * Sends a GET to the score server with the given query and returns the whole reply as text.
	 * Each byte becomes one char. If the request fails, it returns a "~" error text and shows a
	 * message.
	 */
	public String fetchRemote(String url, String title) {
		form = new Form(title);
		progressGauge = new Gauge(title, false, 5, 0);
		form.append(progressGauge);

		display.setCurrent(form);
		
		String txt = "~|Chyba spojeni";
		
		HttpConnection con = null;
		InputStream is = null;
		try {
			con = (HttpConnection) Connector.open("http://highscores.example/midp4/gandalf.php?" + url);
			con.setRequestMethod(HttpConnection.GET);
			
			progressGauge.setValue(1);
			progressGauge.setValue(2);
			progressGauge.setValue(3);
			
			is = con.openInputStream();
	
			long len = con.getLength();
			StringBuffer b;
			if (len > 0) b = new StringBuffer((int)len);
			else b = new StringBuffer(); 
			
			progressGauge.setValue(4);
			
			int ch;
			while ((ch = is.read()) != -1) b.append((char)ch);
			
			txt = b.toString();
			
			progressGauge.setValue(5);
			
			is.close();
			con.close();
		} catch (Exception x) {
			// the stream and the connection are closed on the error path too
			try {
				if (is != null) is.close();
				if (con != null) con.close();
			} catch (Exception e) {
			}
			showMessage("Skore nemohlo byt vymeneno. Zkuste to, prosim, pozdeji.", 13, 13);
		}
		
		return txt;
	}
	
	/**
	 * Moves the player by one frame: falling off the map, invulnerability, dying, reaching the
	 * exit, key input (walk, ladder, jump, fire), gravity and landing on coins.
	 */
	public void updatePlayer()
	{
		if (playerState == 0) return;

		// the player fell below the map
		if (playerY > mapHeight && playerState != 6) {
			setHealthBar(-1, false);
			return;
		} 
		
		if (unhurtTime>0) {
			unhurtTime = wrapIndex(unhurtTime,1,10000, -frameTime);
			if (wrapped) unhurtTime = -1;
		}
		
		// dying animation
		if (playerState==6) {
	 	  	advanceAnimation(1);
			return;	
		}
		
		// Tile at the middle of the player's 8-pixel width, one pixel above the feet.
		byte under2 = getTile(playerX+4, playerY - 1);
		
		// the player reached the exit
		if (under2 >= 14 && under2 <= 17) {
			currentLevel++;
			setScore(score + 100);
			saveGame();
			
			// 12 levels in total. Reaching the exit after the last one leads to the victory
			// screen.
			if (currentLevel >= 12) {
				gameState = 28;
			} else {
				gameState = 4;
				playSound(4, 15);	
			}	
		}
		
		// nothing solid under the player's feet
		boolean freeBelow = true;
		
		// The player is 8 pixels wide. Both bottom corners are tested at foot level.
		if (!(isPassable(getTile(playerX, playerY),false) &&
				isPassable(getTile(playerX+8-1, playerY),false)))
			freeBelow = false;		

		movement: {
		if (heldAction == 0)  {
			// With no key held, a jump that has not yet stored its start is dropped back to
			// standing.
			if (playerState==3) playerState = 1;
			break movement;
		}

		switch (heldAction) {
			case Canvas.UP:
				break;

			case Canvas.LEFT:
				if (playerState != 5)
					playerX = movePlayerX(-1, false);
				break movement;
	
			case Canvas.RIGHT:
				if (playerState != 5)
					playerX = movePlayerX(1, false);	
				break movement;
	
			case Canvas.DOWN:
				if (playerState==5)
				{
					if (getTile(playerX+4, playerY) == 8) {
						// climbing down the ladder
						advanceAnimation(-1);
						playerY++;
						checkLanding(1);
						break movement;
					}
					setPlayerState(0);
					playerState = 1;
					break movement;
				}
				if (getTile(playerX+2, playerY+1) == 8 &&
					getTile(playerX+8-2, playerY+1) == 8) {
					// standing over a ladder
					playerState = 5;
					playerX = (playerX+2) & alignMask;
					setPlayerState(3);
				}
				break movement;

			case Canvas.FIRE:
				// one shot per key press
				if (fireLocked==false) {
					fireShot();
					fireLocked = true;
				}
				break movement;

			// GAME_A walks left and falls into the jump code below. GAME_B walks right only when
			// it is really the key held.
			case Canvas.GAME_A:
				playerX = movePlayerX(-1, true);

			case Canvas.GAME_B:
				if (heldAction==Canvas.GAME_B)
					playerX = movePlayerX(1, true);
				break;

			default:
				break movement;
		}

		// up and the jump keys climb, jump or continue a jump
		if (!jumpLocked && playerState!=4) {
			if (playerState==3) {
				// Steps through jumpSteps, moving up by each entry. After the last entry the jump
				// ends.
				jumpStep = (byte) wrapIndex(jumpStep, 0, jumpSteps.length-1, 1);
				if (wrapped) {
					playerState = 1;
					jumpLocked = true;
				} else {
					int distance = -jumpSteps[jumpStep];
					playerY += distance;
					checkLanding( distance);
				}
			} else if (playerState==5) {
				if (getTile(playerX+4, playerY - 1) == 8) {
					advanceAnimation(1);
					playerY--;
					checkLanding(-1);
				} else {
					setPlayerState(1);
					playerState = 1;
					playerY--;
					checkLanding(-1);
				}
			} else if (getTile(playerX+2, playerY-1) == 8 &&
				getTile(playerX+8-2, playerY - 1) == 8) {
				// grab the ladder
				playerState = 5;
				playerX = (playerX+2) & alignMask;
				setPlayerState(3);	
			} else {
				// A jump needs solid ground below and free space at head height (16 pixels up)
				// before it can start.
				int disp = playerY-16-1;
				if (!freeBelow && disp>=0 &&
					isPassable(getTile(playerX, disp),false) &&
					isPassable(getTile(playerX+8-1, disp),false)) {
					// start a jump
					playerState = 3;
					jumpStep = 0;

					setPlayerState(playerAnimation != 0 && playerAnimation != 5 ? 4 : 5);

					int distance = -jumpSteps[0];
					playerY += distance;
					checkLanding( distance);	
				} else {
					playerState = 1;
					jumpLocked = true;
				}
			}
		}
		}
		
		// falling
		if (playerState!=3 && playerState!=5 && freeBelow) {
			if (playerState!=4) {
				jumpStep = (byte) (jumpSteps.length-1);	
				
				if (playerState==2) {
					// Walking off an edge falls at least 2 pixels in the first frame.
					int distance = Math.max(jumpSteps[jumpStep],2);
					playerY +=distance;
					checkLanding( distance);
				} else {
					byte distance = jumpSteps[jumpStep];
					playerY += distance;
					checkLanding( distance);
				}
				
				playerState = 4;
			} else if (jumpStep==0) {
				byte distance = fallStep(0);
				playerY += distance;
				checkLanding( distance);
			} else {							
				jumpStep = (byte) wrapIndex(jumpStep, 0, jumpSteps.length - 1, -1);

				byte distance = fallStep(jumpStep);
				playerY += distance;
				checkLanding( distance);														
			}
		}
	
		boolean freeBelowAfterMoving = true;
		
		if (!(isPassable(this.getTile(playerX, playerY),false) &&
				isPassable(this.getTile(playerX+8-1, playerY),false)))
			freeBelowAfterMoving = false;

		// landed
		if (playerState==4 && !freeBelowAfterMoving) {
			playerState = 1;
			
			// Landing on a coin tile picks it up, once per tile, because spawnEffect refuses a
			// second effect on the same tile.
			if (getTile(playerX, playerY)==2 && spawnEffect(playerX, playerY, 1))
			{
				setCoins(coins-1);
				setScore(score+1);
				playSound(1, 5);
			}
		}
		
	}
	
	/**
	 * Returns how far the player can fall this frame, at least 1. Bonus tiles (22 to 27) under the
	 * feet are picked up and count as empty.
	 */
	public byte fallStep(int jumpStep) {
		byte distance = jumpSteps[jumpStep];
		int step;
		
		// The longest step whose tiles are free is taken.
		for (step = distance; step >= 0; step--) {
			byte top = getTile(playerX, playerY + step);
			
			if (top>=22 && top <=27) {
				applyTileEffect(playerX, playerY + step, top);
				top = 0;
			}
			
			byte top2 = getTile(playerX+8-1, playerY + step);
			
			if (top2>=22 && top2 <=27) {
				applyTileEffect(playerX+8, playerY + step, top2);
				top2 = 0;
			}
			
			if (top + top2 == 0) {
				break;
			}
		}
		
		if (step <= 0) step = 1;
		return (byte) step;
	}
	
	// rebrik: ladder tiles (8) count as passable
	public static final boolean isPassable(byte tyle, boolean rebrik) {
		if (rebrik)	
			return (tyle==0 || tyle==8 || (tyle>=10 && tyle<=17) || (tyle>=22 && tyle<=27));
		else return (tyle==0 || (tyle>=10 && tyle<=17) || (tyle>=22 && tyle<=27));	
	}
	
	/**
	 * Computes the player's new x for one step in the given direction. The first press only turns
	 * the sprite, and the step happens on later frames. Bonus tiles on the way are picked up, and
	 * the player stays in place if a wall is found.
	 */
	public int movePlayerX(int direction, boolean edgeasign) {
		int pos = playerX;
		int condition;

		// choose the sprite for the direction
		switch (playerState) {
			// Walking from standing switches to walking and uses the walking sprites. During a
			// jump or fall the air sprites 4 and 5 are used.
			case 1:
				playerState = 2;
			default:
				condition = (direction > 0) ? 1 : 0;
				break;
				
			case 3:
				if (!edgeasign)	playerState = 1;
				
			case 4:
				condition = (direction > 0) ? 4 : 5;
				break;
		}
		
		if (playerAnimation==condition) {
			if (playerState!=4 && playerState!=3) advanceAnimation(1);
			pos = playerX + direction;
		} else {
			setPlayerState( condition);
		}

		// keep the player inside the view
		if (pos < 0)  pos = 0;
		// The player cannot walk past the right edge of the view, 8 pixels being the player's
		// width.
		if (pos - drawX + 8 > viewWidth) pos = drawX + viewWidth - 8;
		
		int under_left = direction>0 ? playerX+8 : playerX-1;
		if (under_left <=0) under_left=0;

		// lift is -1 on the ground, so the wall test starts one pixel above the feet. In the air
		// no lift is applied.
		int lift = playerState != 4 && (playerState != 2
				|| !isPassable(getTile(playerX, playerY),false)
				|| !isPassable(getTile(playerX+8-1, playerY),false)) ? -1 : 0;
		 
		int zz2;
		for (zz2 = 0;zz2<offsets.length;zz2++) {
			byte under2 = getTile(under_left, playerY - offsets[zz2] + lift);
			if (under2>=22 && under2 <=27) {
				applyTileEffect(under_left, playerY - offsets[zz2] + lift, under2);
			}
			
			// is there a wall?
			if (!isPassable(under2,true))  break;
		}

		// blocked, stay in place
		if (zz2<offsets.length) pos = playerX;

		collectItem(pos - playerX);

		return pos;
	}

	/**
	 * Squashes an enemy the player has landed on from above. It only counts if the enemy was not
	 * already at the same spot before the fall. Sprite type 5 cannot be squashed this way.
	 */
	public final void checkLanding( int distance)
	{
		// only when moving downwards
		if (distance<=0) return;

		int ngemIdx = findSpriteAt(playerX, playerY);
		
		// jumped on an enemy's head
		if (ngemIdx>-1 && entities[ngemIdx][5]!=5 && findSpriteAt(playerX, playerY - distance) <0)
			squashSprite(ngemIdx,50);
		else {
			ngemIdx = findSpriteAt(playerX+8-1, playerY);
			if (ngemIdx>-1 && entities[ngemIdx][5]!=5 && findSpriteAt(playerX+8-1, playerY - distance) <0)
				squashSprite(ngemIdx,50);
		}
	}
	
	/**
	 * Picks up a coin only when the player stands exactly on a tile column.
	 */
	public final void collectItem(int direction)
	{
		// only when aligned to a tile
		if ((playerX & tileMask) == 0 && getTile(playerX, playerY) == 2 && spawnEffect(playerX, playerY, 1)) {
			setCoins(coins - 1);
			setScore(score + 1);
			playSound(1, 5);
		}
	}

	/**
	 * Switches the player's animation and restarts it at frame 0 with that frame's duration.
	 * Nothing happens if the state does not change.
	 */
	public void setPlayerState( int cond) {
		if (playerAnimation == cond)  return;
		
		playerAnimation = (byte) cond;
		playerFrame = 0;

		playerFrameTime = stepTable[playerAnimation][playerFrame][1];
	}

	/**
	 * Advances the player's animation once the frame time in playerFrameTime runs out, moving forward or
	 * backward by direction. In the dying state the end of the time ends the animation instead.
	 */
	public void advanceAnimation(int direction) {
		playerFrameTime = wrapIndex(playerFrameTime,1,10000, -frameTime);
		if (wrapped) {
			if (playerState != 6)  {
				playerFrame = wrapIndex(playerFrame, 0, stepTable[playerAnimation].length - 1,  direction);
				
				playerFrameTime = stepTable[playerAnimation][playerFrame][1];
			} else {
				// the dying animation has finished
				playerState = 0;
			}
		}
	}

	/**
	 * Tile at pixel coordinates. Anything outside the map reads as 0, which is passable.
	 */
	public final byte getTile(int gx, int gy) {
		gx = gx >> tileShift;
		gy = gy >> tileShift;

		// outside the map is empty
		if (gx >= cellWidth || gy >= cellHeight || gx < 0 || gy < 0)
			return 0;
		
		return tileMap[gx][gy];
	}

	/**
	 * Finds the sprite whose box holds this point, using the two sprite slots stored for the cell.
	 * Returns -1 for none. The first slot being empty ends the search, so slot 1 is used only when
	 * slot 0 is set.
	 */
	public final int findSpriteAt(int gx, int gy) {
		if (gy>=mapHeight || gy<0) return -1;	
		if (gx>=mapWidth || gx<0) return -1;
		
		byte[] pole2 = spriteCells[gx >> tileShift][gy >> tileShift];
		
		byte ngemIdx = pole2[0];
		if (ngemIdx == -1) return -1;

		int pos1 = entities[ngemIdx][0];
		int pos10 = entities[ngemIdx][1];
		int pos12 = pos1 + entities[ngemIdx][7];
		int pos11 = pos10 - entities[ngemIdx][8];

		// A sprite's y is its bottom edge, so the box runs from y - height to y.
		if (pos10 >= gy && pos11 <= gy && pos12 >= gx && pos1 <= gx)  
					return ngemIdx;

		ngemIdx = pole2[1];
		if (ngemIdx == -1) return -1;

		pos1 = entities[ngemIdx][0];
		pos10 = entities[ngemIdx][1];
		pos12 = pos1 + entities[ngemIdx][7];
		pos11 = pos10 - entities[ngemIdx][8];

		if (pos10 >= gy && pos11 <= gy && pos12 >= gx && pos1 <= gx)  
			return ngemIdx;
		
		return -1;
	}	

	/**
	 * Draws the frame at animationValue with (x, y) as the bottom left in map pixels. The clip
	 * shows only one frame of the sheet and stops at the bottom of the view.
	 */
	public final void drawSprite(Graphics g, int animationValue, int x, int y, int areaWidth, int areaHeight)
	{	
		// convert to screen coordinates, y is the bottom of the sprite
		x = x-drawX; y = y-drawY;

		if (x > -areaWidth && x < viewWidth+areaWidth &&
			y > -areaHeight && y < viewHeight + areaHeight) {
			y = y - areaHeight;
			// The clip height is at least paddingY.
			g.setClip(x, y, areaWidth, Math.max(Math.min(areaHeight, viewHeight - y), paddingY));
		
			// upper bits select the sheet, lower 13 bits the x offset in it
			g.drawImage(sprites[animationValue>>13],
			x - (animationValue&8191), y,
				Graphics.TOP | Graphics.LEFT);				
		}		
	}

	public void loadImages() {
		byte[] zobr = loadResource(8);

		sprites[0] = Image.createImage(zobr,0,zobr.length);
	
		zobr = loadResource(7);
		
		sprites[1] = Image.createImage(zobr,0,zobr.length);
	
		zobr = loadResource(6);
		sprites[3] = Image.createImage(zobr,0,zobr.length);				
	}	

	// draws all living sprites
	public void drawSprites(Graphics g) {
		for (int i = 0; i < spriteCount; i++) {
			if (entities[i][5] >= 0) {
				drawSprite(g, animationTable[entities[i][5]][entities[i][2]][entities[i][3]][0], entities[i][0], entities[i][1],
						entities[i][7], entities[i][8]);
			}
		}
	}
	
	/**
	 * Cuts a sprite sheet into square tileSize images, row by row. The size shift is found by
	 * counting down to 1, so tileSize must be a power of two; 8 gives a shift of 3.
	 */
	public Image[] loadFrames(int source, int tileSize, boolean flipper)
	{			
		byte[] zobr = loadResource(source);

		Image cacheSprite = Image.createImage(zobr,0,zobr.length);
	
		// tileSize as a power of two
		int SIZE;
		for (SIZE = 0; SIZE < 9 && (tileSize>>SIZE)!=1; SIZE++) {}
		
		int width = cacheSprite.getWidth();
			
		// Parts of the sheet that do not fill a whole tile are left out. For example, a 20-pixel
		// wide sheet gives 2 tiles per row.
		Image[] sp_tmp = new Image[(width>>SIZE)*(cacheSprite.getHeight()>>SIZE)];
		int x = 0, y = 0;
		// cut the sheet into tiles, row by row
		for (int j = 0; j < sp_tmp.length; j++) {
			Image img = Image.createImage(tileSize, tileSize);
			img.getGraphics().drawImage(cacheSprite,
						-x, -y,
						Graphics.TOP | Graphics.LEFT);
						
			sp_tmp[j] = img;
			x += tileSize;
			if (x >= width) {
				x = 0;
				y += tileSize;
			}
		}
		
		return sp_tmp;
	}	

	/**
	 * The score banner (bannerTime > 0) replaces the status bar for a while. When it runs out,
	 * the normal bar is drawn again and bannerTime becomes -1 so this runs once.
	 */
	public void updateHud() {
		if (bannerTime>0) {
			bannerTime = bannerTime - frameTime;
			if (bannerTime<0) bannerTime = 0;
		}

		// the score banner has timed out, redraw the status bar
		if (bannerTime==0) {
			renderHud();

			setScore(score);
			setLives(lives);
			setCoins(coins);
			setHealthBar(health,true);
			
			bannerTime = -1;
		}
		
	}

	public void showBanner() {
		bannerTime = 3000;
		drawScore();
	}
			
	/**
	 * Removes all four game commands and adds back the ones the current state uses. Menu is
	 * missing only in the list menu, and score only shows during play.
	 */
	public void updateCommands() {
		removeCommand(scoreCommand);
		removeCommand(menuCommand);
		removeCommand(soundOnCommand);
		removeCommand(soundOffCommand);		
		
		if (gameState != 14 && gameState != 11) {
			addCommand(menuCommand);
			
			if (soundPlayer!=null) {
			if (soundAllowed)	addCommand(soundOffCommand);
			else addCommand(soundOnCommand);
			}
		}
		
		// Adds menuCommand again for the title screen. It is already present there from above.
		if (gameState == 7 || gameState == 11)	addCommand(menuCommand);
		
		if (gameState==0) addCommand(scoreCommand);
	}
	
	/**
	 * Builds the menu texts and the state each entry leads to. It offers Continue when a save
	 * exists for a level below 12, or when the menu was opened from a running game.
	 */
	public void buildMenu() {
		
		String[] menu = new String[7];
		byte[] menuAction = new byte[7];
		int count = 0;
		
		int[] data = loadGame();
		if ((prefsLoaded && data!=null && data[0] < 12) || menuFromState==0) {
			menu[count] = "Pokracovat";
			menuAction[count] = 30;
			count++;
		}
		
		menu[count] = "Nova hra";
		menuAction[count] = 6;
		count++;
		
		if (prefsLoaded) {
			menu[count] = "Web skore";
			menuAction[count] = 17;
			count++;
		}
		
		if (soundPlayer!=null) {
		
			if (soundAllowed) {
				menu[count] = "Vypnout zvuk";
				menuAction[count] = 18;
				count++;
			} else {
				menu[count] = "Zapnout zvuk";
				menuAction[count] = 19;
				count++;
			}
		}
		
		menu[count] = "Napoveda";
		menuAction[count] = 20;
		count++;
		
		menu[count] = "Exit";
		menuAction[count] = 5;
		count++;
		
		texts = new String[count];
		menuActions = new byte[count];
		System.arraycopy(menu, 0, texts, 0, count);
		System.arraycopy(menuAction, 0, menuActions, 0, count);
		
	}

	/**
	 * Damages the player by the enemy type's value in enemyStrength, takes off a quarter of that as
	 * points, and gives 2000 ms of invulnerability.
	 */
	public void hitSprite(int gemIndex)
	{
		// still invulnerable
		if (unhurtTime>0) return;

		unhurtTime = 2000;
		// Starts the blink counter used in paint.
		blinkCount = 1;
		
		setHealthBar(health-((enemyStrength[entities[gemIndex][5]])),false);

		setScore(score - ((enemyStrength[entities[gemIndex][5]])>>2));
						
		playSound(2, 8);
	}

	/**
	 * Fills the cell grid that holds up to two sprite indexes per cell for findSpriteAt. The start
	 * positions write only slot 0, from the row above the bottom edge upward.
	 */
	public void buildSpriteGrid() {
		
		// Initialize the grid that relates sprites to their corresponding cells
		spriteCells = new byte[cellWidth][cellHeight][2];
		
		for (int j = 0; j < cellHeight; j++) {
			for (int i = 0; i < cellWidth; i++) {
				spriteCells[i][j][0] = -1;
				spriteCells[i][j][1] = -1;
			}
		}
		
		// Mark the cells on the grid that are occupied by sprites
		for (int i = 0; i < spriteCount; i++) {
			int column = entities[i][0] >> tileShift;
			int row = entities[i][1] >> tileShift;
			int height = entities[i][8] >> tileShift;
			int width = entities[i][7] >> tileShift;
			
			row--;
			for (int j = 0; j < height; j++, row--) {
				for (int k = 0, col = column; k < width; k++, col++) {
					spriteCells[col][row][0] = (byte) i;
				}
			}
		}
	}
		
	/**
	 * Moves a sprite in the cell grid: it frees its old cells and marks the cells its box now
	 * covers. A cell that is already taken gets the sprite in slot 1, which overwrites any earlier
	 * slot 1 entry.
	 */
	public final void markSpriteCells(byte t, int gx_old, int gy_old) {
		int newPosition = entities[t][0];
		int gy_new = entities[t][1];
		
		// Returns early when x has not changed. Sprites only move sideways, so y does not need
		// checking.
		if (newPosition == gx_old && gx_old==newPosition) return;
						
		clearSpriteCells(t, gx_old, gy_old);

		int right = newPosition + entities[t][7];
		int bottom = gy_new - entities[t][8];

		// Widens the range when the edge is not on a tile line, so that the partly covered cell is
		// included.
		if ((right&tileMask)!=0) right++;
		if ((bottom&tileMask)!=1) bottom++;

		for (int j = bottom; j <= gy_new; j += tileSize) {
			for (int i = newPosition; i < right; i += tileSize) {
				int i_3 = i>>tileShift;
				int j_3 = j>>tileShift;

				if (spriteCells[i_3][j_3][0] == -1) {
					spriteCells[i_3][j_3][0] = t;
				} else {
					spriteCells[i_3][j_3][1] = t;
				}
			}
		}
	}
	
	/**
	 * Takes the sprite off every cell its box covered at the old position, moving slot 1 into slot
	 * 0 when needed. Slot 1 is always cleared, even if it held another sprite.
	 */
	public void clearSpriteCells(byte gemNum, int gx_old, int gy_old) {
		// free the cells the sprite occupied at its old position
		int right = gx_old+entities[gemNum][7];
		int bottom = gy_old-entities[gemNum][8];

		if ((right&tileMask)!=0) right++;
		if ((bottom&tileMask)!=1) bottom++;

		for (int j = bottom; j <= gy_old; j += tileSize) {
			for (int i = gx_old; i < right; i += tileSize) {
			 	int i_3 = i >> tileShift;
				int j_3 = j >> tileShift;
				
				if (spriteCells[i_3][j_3][0]==gemNum) {
					spriteCells[i_3][j_3][0] = spriteCells[i_3][j_3][1];
				} 
				spriteCells[i_3][j_3][1] = -1;
			}
		}
	}

	/**
	 * Takes events points off the sprite's health. When health goes below 0 the sprite starts its
	 * disappearing animation, leaves the grid and scores its enemyStrength value.
	 */
	public void squashSprite(int gemNum, int events)
	{
		entities[gemNum][6] = wrapIndex(entities[gemNum][6],0,1000, -events);
		
		if (wrapped) {
			// Make the sprite go away
			setSpriteState(gemNum, 2);
			clearSpriteCells((byte) gemNum, entities[gemNum][0], entities[gemNum][1]);
			setScore(score + enemyStrength[entities[gemNum][5]]);
			
			playSound(2, 10);
		}
	}
	
	/**
	 * Starts animation state state at frame 0 with its first frame's duration.
	 */
	public void setSpriteState(int gemNum, int state) {
		entities[gemNum][2] = state;
		entities[gemNum][3] = 0;
		entities[gemNum][4] = animationTable[entities[gemNum][5]][state][0][1];
	}
	
	/**
	 * Advances the sprite's frame when its time runs out. After the last frame, or at a frame with
	 * a negative value, it restarts the state, except state 2, which removes the sprite by setting
	 * its type to -1.
	 */
	public void updateSpriteAnim(int gemIndex)
	{
		int gemState = entities[gemIndex][2];
		
		// Adjust the tick and see if we've advanced to the next frame
		entities[gemIndex][4] = wrapIndex(entities[gemIndex][4],1,100000, -frameTime);
		
		if (wrapped) {
			int i=entities[gemIndex][5];
			
			entities[gemIndex][3]=wrapIndex(entities[gemIndex][3],0,animationTable[i][gemState].length - 1,1);
			
			if (!wrapped && animationTable[i][gemState][entities[gemIndex][3]][0] >= 0) {
				entities[gemIndex][4] = animationTable[i][gemState][entities[gemIndex][3]][1];
			} else if (gemState == 2) {
				// the disappearing animation has finished
				entities[gemIndex][5] = -1;
			} else {
				setSpriteState(gemIndex, gemState);
			}
		}
	}
	
	// returns the horizontal step of the sprite, or -1000 when its way is blocked
	public int computeSpriteStep(int gemNum)
	{
		int index = entities[gemNum][5];
		if (index < 0) return 0;

		int right = entities[gemNum][0];
		int bottom = entities[gemNum][1];
		int gemState = entities[gemNum][2];
		// Column 2 of the frame is the step size. State 0 moves left and state 1 right. factor
		// moves the step toward zero.
		int x_step = animationTable[index][gemState][entities[gemNum][3]][2];
		
		int factor = -1;
		if (gemState == 0) {
			x_step = -x_step;
			factor = 1;
		}

		if (x_step == 0) return 0;

		// Moving right tests from the right edge of the sprite.
		if (gemState == 1)  right += entities[gemNum][7];

		int height = entities[gemNum][8];

		// the tested position does not change, so a blocked way runs the step down to zero
		int step;
		// Sprites one pixel high (height 1) keep walking while there is space ahead, a gap one
		// step further, or another sprite. Others walk unless there is a hole ahead or a wall at
		// head height, except type 2, which stays inside the map and stops at a wall.
		for (step = x_step; step != 0 && (height == 1
				? isPassable(getTile(right + x_step, bottom), false)
					|| isPassable(getTile(right + x_step + x_step, bottom - 1), false)
					|| findSpriteAt(right + x_step, bottom - 1) >= 0
				: index != 2
				? isPassable(getTile(right + x_step, bottom), false)
					|| !isPassable(getTile(right + x_step, bottom - tileSize), true)
					|| findSpriteAt(right + x_step, bottom - 1) >= 0
				: right + x_step <= 0 || right + x_step >= mapWidth
					|| !isPassable(getTile(right + x_step, bottom - tileSize), false)
					|| findSpriteAt(right + x_step, bottom - 1) >= 0); step += factor) {
		}
		
		if (step == 0) step = -1000;

		return step;
	}

	public void updateSprites()
	{
		for (int gemIndex = 0; gemIndex < spriteCount; gemIndex++) {
			// only sprites near the visible area
			int pos11 = entities[gemIndex][1], relY = pos11 - (drawY);
			// Sprites farther than 32 pixels above or below the view do not move, animate or hurt
			// the player.
			if (relY>=-32 && relY<=(viewHeight+32)) {
				int curgemType = entities[gemIndex][5], right = entities[gemIndex][0], walkSpeed = entities[gemIndex][7], bottom = entities[gemIndex][8];
			
				switch (curgemType) {
				case 0:
				case 1:
				case 2:
				case 3: {
					int x_step = computeSpriteStep(gemIndex);
					
					if (x_step != -1000) {
						entities[gemIndex][0] += x_step;
						updateSpriteAnim(gemIndex);
					} else {
						// blocked, turn around
						setSpriteState(gemIndex, (entities[gemIndex][2] == 1 ? 0 : 1));
					}
					
					// Type 3 walking onto tile 7 turns it into a coin through effect 0 and raises
					// the coin count.
					if (curgemType==3 && 
						getTile(entities[gemIndex][0], entities[gemIndex][1]) == 7 &&
						spawnEffect(entities[gemIndex][0], entities[gemIndex][1], 0)) {
	
						setCoins(coins+1);										
	
						playSound(1, 5);
					}
	
					markSpriteCells((byte)gemIndex, right, pos11);
					int newRight = entities[gemIndex][0];
					int newBottom = entities[gemIndex][1];
					// touching the player
					if (newBottom - bottom <= playerY - 1 &&
						newBottom >= playerY - 16 + 1 &&
						newRight + walkSpeed >= playerX + 1 &&
						newRight <= playerX + 8 - 1 &&
						entities[gemIndex][2]!=2) hitSprite(gemIndex);
					
					break;
				}
					
				case 5: {
					updateSpriteAnim(gemIndex);
				 	int newRight = entities[gemIndex][0];
					int newBottom = entities[gemIndex][1];
					int newWidth = entities[gemIndex][7];

					// hurts only in the frame 232
					if (newBottom - entities[gemIndex][8] <= playerY - 1 &&
						newBottom >= playerY - 16 + 1 &&
						newRight + newWidth >= playerX + 1 &&
						newRight <= playerX + 8 - 1 &&
						entities[gemIndex][2]!=2 &&
						animationTable[5][entities[gemIndex][2]][entities[gemIndex][3]][0]==232) hitSprite(gemIndex);
					break;
				}

				default:
					break;
				}
			}
		}
	}

	/**
	 * Moves each active shot 2 pixels per frame and removes it when it hits a sprite or a wall or
	 * leaves the view. shotCount counts the active shots, and the loop stops after that many so free
	 * slots at the end are skipped.
	 */
	public void updateShots()
	{
		int zz = 0;
		for (int vs = 0;vs<shots.length;vs++) if (shots[vs][0]>=0) {
				++zz;

				int dir = shots[vs][2];
				
				shots[vs][0] += (dir == 0) ? (-2) : (2);
				
				int x = shots[vs][0], y = shots[vs][1];
				
				int offset =  (dir==0) ? 0 : 8;
				
				// see if a sprite was hit
				int gemIndex = findSpriteAt(x + offset, y);
				
				// A hit is ignored within 3 pixels of the sprite's left edge.
				if (gemIndex > -1 && Math.abs(x + offset - entities[gemIndex][0])>3) {
					if (entities[gemIndex][5]!=5)
						squashSprite(gemIndex, delays[shotPower]);
					shots[vs][0] = -1;
					shotCount--;							
				} else if (x <= drawX || x > drawX + viewWidth || !isPassable(getTile(x, y),true)) {
					// out of the view or hit a wall
					shots[vs][0] = -1;
					shotCount--;					
				}
				
				if (zz >=shotCount) return;
		}
	}
	
	/**
	 * Fires one shot if fewer than shotLimit shots are active and the cooldown is over. More shotLimit
	 * gives more shots and a shorter cooldown, for example shotLimit 2 gives 800 ms.
	 */
	public void fireShot() {
		
		if (playerState == 5 || playerState == 0) return;
		
		if (shotCount < shotLimit && shotCooldown<=0)
		{
			int vs;
			// find a free shot slot
			for (vs = 0;vs<shots.length && shots[vs][0]>=0;vs++);
			
			if (vs==shots.length) return;
			
			playSound(3, 7);
			
			shotCooldown = 1200 - shotLimit*200;
			
			int screenMiddle = 0;
			
			// shoot in the direction the player faces
			if (playerAnimation==1 || playerAnimation==4) {
				screenMiddle = 1;
				shots[vs][0] = playerX + 8;
			} else if (playerAnimation==0 || playerAnimation == 5) {
				shots[vs][0] = playerX - 8;
			} else return;
			
			// The shot starts 4 pixels above the feet.
			shots[vs][1] = playerY - 4;

			shots[vs][2] = screenMiddle;
			shots[vs][3] = 0;
			shots[vs][4] = bonusTable[screenMiddle][0][1];

			shotCount++;
		}
	}
	
	public void drawShots(Graphics g) {
		int zz = 0;
		for (int vs = 0;vs<shots.length;vs++)
			if (shots[vs][0]>=0) {
				++zz;
		
				drawSprite(g,bonusTable[shots[vs][2]]
											[shots[vs][3]][0], shots[vs][0], shots[vs][1],8,8);				
				if (zz >= shotCount) return;
			}				
	}
	
	public final void clearShots()
	{
		for (int vs = 0;vs<shots.length;vs++)
			shots[vs][0] = -1;
		shotCount = 0;
	}		
	
	public final void clearEffects()
	{
		for (int vs = 0;vs<effects.length;vs++)
			effects[vs][0] = -1;
		effectCount = 0;
	}		
	
	/**
	 * Starts a tile animation at the tile holding this point. It returns false when all slots are
	 * busy or the same tile is already running, which stops coins being counted twice. A negative
	 * index makes the effect loop.
	 */
	public boolean spawnEffect(int right, int bottom, int index)
	{
		// effectCount counts the running effects.
		if (effectCount>=effects.length)
			return false;

		right = (right&alignMask);
		bottom = (bottom&alignMask);
		
		for (int vs = 0;vs<effects.length;vs++)
		{
			// already running at this tile
			if (effects[vs][0]==right &&
				effects[vs][1]==bottom) return false;

			// free slot
			if (effects[vs][0]<0) {
				effects[vs][0] = right;
				effects[vs][1] = bottom;
				effects[vs][2] = index;
				effects[vs][3] = 0;
				effects[vs][4] = (index<0?enemyTable[-index][0][1]:enemyTable[index][0][1]);
				
				effectCount++;
				
				return true;
			}
		}
		
		return false;
		
	}
	
	/**
	 * Advances the tile animations and writes each frame into the map and the map buffer. A normal
	 * effect ends after its last frame, and a looping one (negative index) starts again.
	 */
	public void updateEffects()
	{
		int zz = 0, effectIndex;
		for (int vs = 0;vs<effects.length;vs++) 
			if (effects[vs][0]>=0) {
				++zz;

				effectIndex = effects[vs][2];
				if (effectIndex<0) effectIndex = -effectIndex;
				
				effects[vs][4] = wrapIndex(effects[vs][4],1,10000, -frameTime);
				if (wrapped) {
					effects[vs][3] = wrapIndex(effects[vs][3],0,enemyTable[effectIndex].length - 1,1);
					
					// effects with a negative index keep repeating
					if (wrapped && effects[vs][2]>=0) {
						effects[vs][0] = -1;
						effectCount--;
					} else {
					
					effects[vs][4] = enemyTable[effectIndex][effects[vs][3]][1];
					
					int x = effects[vs][0], y = effects[vs][1],
					index = enemyTable[effectIndex][effects[vs][3]][0];

					tileMap[x >> tileShift][y >> tileShift] = (byte) index;
						
					if (x >= drawX - tileSize && x <= drawX + viewWidth &&
						y >= drawY - tileSize && y <= drawY + viewHeight)
					bufferGraphics.drawImage(icons[index],
							x - (boardX & alignMask) + tileSize,
							y - (boardY & alignMask) + tileSize,
						Graphics.TOP|Graphics.LEFT);					
				}
				}
				
				if (zz >= effectCount) return;
		}
 
	}		
	
	/** Lays out the parts of the status bar: the health bar takes the width left over by the other parts, the score banner is centered. */
	public void updateHudLayout() {
		int width = spriteTable[0][1] + spriteTable[2][1] +
			spriteTable[3][1] + spriteTable[4][1] + spriteTable[5][1]
				+ spriteTable[6][1];
				
		int free = viewWidth - width;

		// The health bar takes the width the other parts leave over. The 3 extra pixels let its
		// last tile overlap the end piece.
		GandalfCanvas.spriteTable[1][1] = free+3;		
		
		GandalfCanvas.spriteTable[2][0] = GandalfCanvas.spriteTable[1][0] + free;
		
		for (int j = 3; j < 7; j++) {
			// Parts 3 to 6 follow one another from the end of the health bar.
			GandalfCanvas.spriteTable[j][0] = GandalfCanvas.spriteTable[j - 1][0] +
				GandalfCanvas.spriteTable[j - 1][1];				
		}

		// The banner digits (part 8) are centered, with parts 7 and 9 on either side.
		free = (viewWidth>>1)-(spriteTable[8][1]>>1);

		spriteTable[8][0] = free;
		spriteTable[7][0] = free - spriteTable[7][1];
		spriteTable[9][0] = free + spriteTable[8][1];

		bannerTime = 0;
		renderHud();
	}
	
	public void renderHud() {
		if (backgroundImage==null) backgroundImage = Image.createImage(viewWidth, 6);
		
		Graphics g = backgroundImage.getGraphics();
		
		for (int j = 0; j < 7; j++)
			g.drawImage(icons[spriteTable[j][2]],
				spriteTable[j][0], 0, Graphics.TOP|Graphics.LEFT);				

		hudChanged = true;
	}
	
	/**
	 * Draws number as exactly maxDigits digit tiles (tiles 37 to 46), with leading zeros. A number
	 * with too many digits makes the first index larger than 9.
	 */
	public final void drawDigits(Graphics g, int x, int number, int maxDigits)
	{
		if (number < 0)  number = 0;
		int cipher, vs = number;

		// draw digit by digit
		for (int z = maxDigits - 1; z >= 0; z--) {
			cipher = (vs / powersOfTen[z]);
			vs -= cipher*powersOfTen[z];

			g.drawImage(icons[37+cipher], x, 0, Graphics.TOP|Graphics.LEFT);				
					
			x += tileSize ;
		}
	}
	
	/**
	 * Stores the lives and redraws the lives field, but only while the score banner is not
	 * covering the bar.
	 */
	public void setLives(int v)
	{
		lives = (byte) v;

		if (bannerTime<=0) {
			drawDigits(backgroundImage.getGraphics(), spriteTable[3][0],
			v, spriteTable[3][1] >> tileShift);

			hudChanged = true;
		}
	}
	
	public void setCoins(int v)
	{
		// The old count is kept so that the exit opens only when the count actually changes to 0.
		int coff = coins;
		this.coins = (byte) v;

		if (this.coins < 0)   {
			this.coins = 0;
			return;
		}
			
		// the last coin opens the exit
		if (this.coins == 0 && coff!=coins) {
			// The four exit tiles start as looping effects -2 to -5, two wide and two high, above
			// the exit position.
			spawnEffect(position[0], position[1] - tileSize-tileSize, -2);
			
			spawnEffect(position[0]+tileSize, position[1] - tileSize-tileSize, -3);
			
			spawnEffect(position[0], position[1] - tileSize, -4);
			
			spawnEffect(position[0]+tileSize, position[1] - tileSize, -5);
		} 
			
		if (bannerTime<=0) {
			drawDigits(backgroundImage.getGraphics(), spriteTable[5][0],
			v, spriteTable[5][1] >> tileShift);
			hudChanged = true;
		}
	}
	
	/**
	 * Paints the health bar of gandalf. */
	public void setHealthBar(int v, boolean force) {
		// Health below 0 starts the death state. Over 100 is capped.
		if (v<0) {
			// the player died
			gameState = 23;
			v = 0;
		}
		
		if (v>100) v = 100;
		
		if (bannerTime<=0) {
			Graphics g = backgroundImage.getGraphics();
			
			// repaint the whole bar when the health grows
			if (v > health || force) {
				for (int j = spriteTable[1][0];
					j <= spriteTable[1][0] + spriteTable[1][1]-3;
					j += tileSize)
				{
					g.drawImage(icons[spriteTable[1][2]],
											j, 0,
											Graphics.TOP|Graphics.LEFT);				
				}
				
				g.drawImage(icons[spriteTable[2][2]],
									spriteTable[2][0], 0,
									Graphics.TOP|Graphics.LEFT);				
			}

			// blank out the missing part
			g.setColor(emptyBytes[0], emptyBytes[1], emptyBytes[2]);
			// The filled part grows with health. For example, 50 health in a 40-pixel bar keeps 20
			// pixels and blanks the other 20.
			int j = ((v * spriteTable[1][1]) / 100);
			g.fillRect(spriteTable[1][0] + j, 2, spriteTable[1][1]-j, 2);
			hudChanged = true;
			health = (byte) v;
		} else {
			health = (byte) v;
		}
	}
	
	/**
	 * Sets the score and keeps it from going below 0.
	 */
	public void setScore(int val)
	{
		score = val;
		
		if (score<0) score = 0;
		
		if (bannerTime>0) drawScore();
	}

	public void drawScore() {
		// only while the score banner is shown
		if (bannerTime<=0) return;
		
		Graphics g = backgroundImage.getGraphics();

		g.setColor(emptyBytes[0], emptyBytes[1], emptyBytes[2]);
		g.fillRect(0, 0, viewWidth, 6);
		g.drawImage(icons[spriteTable[7][2]],
						spriteTable[7][0], 0,
						Graphics.TOP|Graphics.LEFT);

		g.drawImage(icons[spriteTable[9][2]],
						spriteTable[9][0], 0,
						Graphics.TOP|Graphics.LEFT);
		
		drawDigits(g, spriteTable[8][0],
						score, spriteTable[8][1] >> tileShift);
		hudChanged = true;
	}

	// picks up the bonus at the given tile and clears it
	public void applyTileEffect(int x, int y, int tile) {
		switch (tile) {
			case 22: {
				// Upgrades alternate between shot power (shotPower) and shot count (shotLimit), and stop
				// once the two add up to 7, where shotPower is the last index of delays.
				int sum = shotLimit + shotPower;
				if (sum < 7) {
					if ((sum & 1) == 1) {
						shotPower++;
					} else {
						shotLimit++;
					}
				}
				setScore(score + 10);
				break;
			}
			case 23:
				setHealthBar(health + 33, false);
				setScore(score + 10);
				break;
			case 24:
				setHealthBar(100, false);
				setScore(score + 10);
				break;
			case 25:
				unhurtTime = 5000;
				blinkCount = 1;
				setScore(score + 10);
				break;
			case 26:
				setLives(lives + 1);
				setScore(score + 10);
				break;
			case 27:
				setScore(score + 200);
				break;
			default:
				break;
		}
		setTile(x, y, 0);
		playSound(2, 5);
	}
}
