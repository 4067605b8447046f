import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// ---------------------------------------------------
// ----------------- SCREENS  ------------------------
// ---------------------------------------------------
///////////////////////////////////////////////////////////////////////////////////////////////
public class GameScreen extends GameCanvas implements Runnable {

////////////////////////////////////////////////////////////////
// Declarations
////////////////////////////////////////////////////////////////
	
    int pendingKey = -1;

    //--------- Flags
    public boolean dirty = false;

	public int playerY;
	public int actionTimer;
	public int prevY;
	public int prevX;
    public short facing;
    public short lastFacing;
	public int cellX;
	public short cellY;
	public short moveStep;
	public int coinCount;
    public int bonusCoinCount;
    public short playerState;
	public int coinUnits;
	public int fadeLevel;
    public int actionCount;
    public int bestAction;
    public int actionIndex;
    public int cameraX;
    public int baseY;
    public int cameraTargetX;
	public byte mode;
    public int cameraTargetY;
    public boolean finished;
    public boolean grounded;
    public int score;
	public boolean instantJump;
	public boolean lastFiredState;
	public boolean paused;
    public int enemyTotal;
    public short startY;
	public short jumpCount;
    public int[][] platforms;
    public int mapWidth;
    public int mapHeight;
	public boolean forceAni;
    public int optionIndex;
    public short rowIndex;
    public short columnIndex;
	public short[] levelTable;
	public short[] levelTableDefaults;
	public int cursorIndex;
	public short selectedItem;
	public int levelTimer;
	public int elapsedTicks;
	public int respawnTimer;
	public int bonusTimer;
	public int comboCount;
	public int livesLeft;
	public int scoreDisplay;
	public short spawnIndex;
	public int spawnTimer;
	public short itemCount;
	public int exitX;
	public int exitY;
	public int scrollX;
	public int scrollY;
    public int[][] actionList;
    public int[][] spriteData;
    public int[][] enemies;
    public int[][] hazards;
    public int[][] effects;
    public int[][] itemGrid;

	// best moves count, used after level complete
    public byte[] bestMoves;
    public int[] bestTimes;
	public boolean bonusUnlocked = false;
	public int clipLeft;
	public int clipTop;
	public short tileIndex;
	public short direction = 0;
    public short focusIndex = 0;

    public static int[][] bases;
    public static int[] buttons;
    public short debrisIndex = 0;
    public static int[][] debris;
    public static int[][] coins;
    public static long[][] coinStates;

	private int activeHazard;
	private int cellLeft;
	private int climbProgress;
	private boolean autoFireOn;
	private short selectedFlags;
	private short cellTop;
	private boolean forceRedraw;
	public int progressIndex;
	private short cameraX2;
    private int shotX;
    private int shotY;
    private int reviveTimer;
    private short lastDirection;
    private short aimDirection;
    public short activeParticles = 0;
    private int[][] tileGrid;
    private short obstacleCount;
    public short healthPoints = 0;
	private short frameIndex;
    public boolean continueAllowed;
    long randomSeed = -559038737L;

    public GulosTale midlet = null;

    public short gamePhase = 3;
    public short previousState = 3;
    public boolean pendingExit = false;
    public boolean doubleBuffered;  	// True if the platform double buffers this canvas

	public byte selectedLevel = 0;
	public byte difficultyChoice = 0;
	public int levelIndex = 0;
	public int levelScore = 0;

    public int frameDelay;						// key code held for the game update, 666 when none

	//////////// Output
    public Image offscreenImage = null;	// Offscreen image used when the platform does not double buffer
    public Graphics offscreenGraphics = null;
    public Graphics graphics;   					// The current graphics object

    public int maxTime = 0;
    public int frameCount = 0;           // Current frame number

    // --------------------
    // ---- Animation members
    // --------------------
    public int animTimer = 0;
	public long lastFrameMillis = 0L;
	public long frameStartMillis = 0L;
	public int frameTime = 0;

	// -------------- Flags
	public boolean animating = false;
	public int animOffset = 0;
	public int animTimer2 = 0;

	private boolean paintingLock = true;
	public boolean introShown = false;
    public boolean firstRun = true;

    Font smallFont = null;
    Font hudFont = null;
    Font titleFont = null;

    short menuPhase;
    short cursorIndex2;
    short menuSize;
    Image[] sprites;
    InputStream dataStream;
	byte[] fileBuffer;
	byte[] saveBuffer;
	public short currentCell = 0;
    public short[][] cells;
	public Localization textRenderer;
    public int languageIndex = 0;
	boolean hasSave = false;
	int cameraOffset = 0;
    boolean cameraSmooth = true;

    //--- Music members
	private static int currentTrack;
	private Player[] musicPlayers;
	public boolean alternate;
	private long lastStopTime;
	private int currentSong = -1;
	private boolean loopTrack;
	private boolean bgmPaused = false;

    public boolean menuLocked = false;

    private int hitEnemy = -1;
    private int hitItem = -1;
    private int hazardIndex = -1;
    private int hitActor = -1;

    
////////////////////////////////////////////////////////////////
// GameCanvas constructor
////////////////////////////////////////////////////////////////
    public GameScreen(GulosTale midlet) {
        super(false);                                   // Super class constructor

        this.midlet = midlet;
        
        doubleBuffered = isDoubleBuffered();

        if (!doubleBuffered) {  // If platform does not support double buffering, use an offscreen image
            offscreenImage = Image.createImage(176, 204);
            offscreenGraphics = offscreenImage.getGraphics();
        }

        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        hudFont = Font
                .getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD, Font.SIZE_LARGE);

        itemGrid = null;
        coinUnits = 0;
        
    } // end constructor
    
    
////////////////////////////////////////////////////////////////
// initGame()
////////////////////////////////////////////////////////////////
    public void initGame() {
        lastFrameMillis = System.currentTimeMillis();
    	frameStartMillis = System.currentTimeMillis();
        
        bestMoves = new byte[GulosTale.levelStats.length];
        bestTimes = new int[GulosTale.levelStats.length];
        
        platforms = new int[3][3];
        
        bases = new int[3][6];
        
        debris = new int[3][5];
		
        tileGrid = new int[9][6];
        
        buttons = new int[3];
        levelTable = new short[3];
        levelTable[0] = 22;
        levelTable[1] = 15;
        levelTable[2] = 7;
        
        levelTableDefaults = new short[3];
        levelTableDefaults[0] = 22;
        levelTableDefaults[1] = 15;
        levelTableDefaults[2] = 7;
        
        alternate = midlet.loadSound();
        
        lastStopTime = -1L;
        currentTrack = -1;
        
        loopTrack = false;
        
        // load the game if run before
        dirty = midlet.loadGame();

        setFullScreenMode(true);

        firstRun = true;

		menuPhase = 7;
		gamePhase = 3;
		animTimer2 = 0;
		
        // Language/location management
		String property = System.getProperty("microedition.locale");
		
		languageIndex = 0;
		if (property != null) {
			String localeCode = "" + property.charAt(0) + property.charAt(1);
			String[] locales = {"en", "fr"};
			for (int count = 0; count < locales.length; count++) {
				if (localeCode.equals(locales[count])) {
					languageIndex = count;
					break;
				}
			}
		} else {
			languageIndex = 0;
		}
		languageIndex = 0;
		String appProperty = midlet.getAppProperty("MIDlet-Version");

		// get the localized strings for the language chosen
		textRenderer = new Localization(languageIndex, appProperty);
		musicPlayers = new Player[22];

    }

    
////////////////////////////////////////////////////////////////
// renderFrame() - draws the current screen
////////////////////////////////////////////////////////////////
    public void renderFrame(Graphics g) {

        if (paintingLock) {
            paintingLock = false; // lock the render method

            frameCount++;   // update the frameCount

            if (doubleBuffered) {
                // game canvas
                this.graphics = g;
            } else {
                this.graphics = offscreenGraphics;
            }
            
            // set the text renderer
            textRenderer.setGraphics(graphics);

            if (firstRun) {
                if (introShown) {
                    midlet.loadLevel();
				} else {
                    introShown = true;
                }
            } else {
				switch (gamePhase) {
					case 3: // menus
						if (menuPhase == 5) {
							drawSelectionScreen();
						} else if (menuPhase == 7) {
							paintIntro();
						} else if (menuPhase == 6) {
							drawOptionsScreen();
						} else {
							drawMainMenu();
						}
						break;
					case 4:
						drawSplashScreen();
						break;
					case 5:
						drawScrollingCredits();
						break;
					case 6:
						paintScreen();
						break;
					case 7: // game play
						if (!menuLocked) {
							updateGame();
						}
						break;
					case 8:
						drawEndingScreen();
						break;
					case 9:
						drawMenu();
						break;
					default:
						break;
				}
			}


            if (!doubleBuffered) {
                // copy the offscreen image to the main Graphics
                g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

			drawStatusIcon();
			updateMusic();

            paintingLock = true; // release the render method
        }
    } // end renderFrame


////////////////////////////////////////////////////////////////
// keyPressed(int keyCode) - Keyboard control of menus and play
////////////////////////////////////////////////////////////////
    public void keyPressed(int keyCode) {
        
		int gameAction = getGameAction(keyCode);

		// The soft keys open the in-game menu
		if ((keyCode == 22 || keyCode == -6)
				&& !firstRun && gamePhase == 7 && !menuLocked) {
			openMenu();
			if (menuLocked) {
				clearKeyState();
				return;
			}
		}
		
		if (firstRun) {
			return;
		}

		if (gamePhase == 7) {
			switch (gameAction) {
				case UP:
					frameDelay = KEY_NUM2;
					break;
				case LEFT:
					frameDelay = KEY_NUM4;
					break;
				case RIGHT:
					frameDelay = KEY_NUM6;
					break;
				case FIRE:
					updatePlayerState();
					break;
				case GAME_A:
					frameDelay = KEY_NUM1;
					break;
				case GAME_B:
					frameDelay = KEY_NUM3;
					break;
				default:
					clearKeyState();
					break;
			}
		} else {
			// soft keys act as fire outside of game play
			if (keyCode == 22 || keyCode == -6) {
				gameAction = FIRE;
			}

			if (gamePhase == 6) {
				switch (gameAction) {
					case UP:
					case LEFT:
						if (!animating) {
							// move the cursor up
							cursorIndex2--; 
							if (cursorIndex2 < 0) {
								cursorIndex2 = (byte) (menuSize - 1);
							}
						}
						break;
					case RIGHT:
					case DOWN:
						if (!animating) {
							// move the cursor down
							cursorIndex2++;
							if (cursorIndex2 >= menuSize) {
								cursorIndex2 = 0;
							}
						}
						break;
					case FIRE:
					case GAME_A:
					case GAME_B:
					case GAME_C:
					case GAME_D:
						if (!animating) {
							animTimer2 = (int) System.currentTimeMillis();
							animating = true;
						}
						break;
					default:
						break;
				}
			} else if (gamePhase == 4) {
				if (animating) {
					animating = false;
				} else if (cursorIndex2 < (GulosTale.spriteIds.length - 1)) {
					// next page
					cursorIndex2++;
				} else {
					try {
						Thread.sleep(100L);
					} catch (Exception e) {
					}
					firstRun = true;
					System.gc();
					Thread.yield();
					startLevel((byte) 2, (byte) 0);
					gamePhase = 7;
				}
			} else if (gamePhase == 5) {
				if (animating) {
					animTimer2 = (int) System.currentTimeMillis();
					animating = false;
				} else if ((animOffset > 2000) && (gameAction == FIRE)) {
					firstRun = true;
					System.gc();
					Thread.yield();
					// load the next level
					loadLevel((selectedLevel - 1) * 6);
					gamePhase = 7;
				}
			} else if (gamePhase == 8) {
				firstRun = true;
				System.gc();
				Thread.yield();
				// load the next level
				loadLevel((selectedLevel - 1) * 6);
				gamePhase = 7;
			} else if (gamePhase == 9) {
				switch (gameAction) {
					case UP:
					case LEFT:
						// move the cursor up
						cursorIndex2--;
						
						if (1 == selectedLevel) {
							if (cursorIndex2 == 2) {
								cursorIndex2--;
							}
						} else if (0 == difficultyChoice) {
							if (cursorIndex2 == 2) {
								cursorIndex2--;
							}
							if (cursorIndex2 == 1) {
								cursorIndex2--;
							}
						}
						
						if (cursorIndex2 < 0) {
							cursorIndex2 = (byte) (menuSize - 1);
						}
						requestTrack(17, 0);
						break;
					case RIGHT:
					case DOWN:
						// move the cursor down
						cursorIndex2++;
						
						if (1 == selectedLevel) {
							if (cursorIndex2 == 2) {
								cursorIndex2++;
							}
						} else if (0 == difficultyChoice) {
							if (cursorIndex2 == 1) {
								cursorIndex2++;
							}
							if (cursorIndex2 == 2) {
								cursorIndex2++;
							}
						}
						
						if (cursorIndex2 >= menuSize) {
							cursorIndex2 = 0;
						}
						requestTrack(17, 0);
						break;
					case FIRE:
						handleMenuSelect();
						break;
					default:
						break;
				}
			} else if (gamePhase == 3) {
				if (menuPhase != 5 && menuPhase != 6 && menuPhase != 7) {
					switch (gameAction) {
						case UP:
						case LEFT:
							// move the cursor up
							cursorIndex2--;
							if (cursorIndex2 == 3) {
								cursorIndex2--;
							}
							if ((cursorIndex2 == 4)
									&& (true == alternate)) {
								cursorIndex2--;
							}
							
							if (cursorIndex2 < 0) {
								cursorIndex2 = (byte) (menuSize - 1);
							}
							requestTrack(17, 0);
							break;
						case RIGHT:
						case DOWN:
							// move the cursor down
							cursorIndex2++;
							if (cursorIndex2 == 4) {
								cursorIndex2++;
							}
							if ((cursorIndex2 == 3)
									&& (false == alternate)) {
								cursorIndex2++;
							}
							
							if (cursorIndex2 >= menuSize) {
								cursorIndex2 = 0;
							}
							requestTrack(17, 0);
							break;
						case FIRE:
							requestTrack(18, 0);
							handleSelect();
							break;
						default:
							break;
					}
				} else if (keyCode != 666) {
					handleSelect();
				}
			}
		}
    } // end keyPressed(int keyCode)
    
 

////////////////////////////////////////////////////////////////
// keyReleased(int keyCode)
////////////////////////////////////////////////////////////////
    protected void keyReleased(int keyCode) {
		clearKeyState();
    } // end keyReleased()

    
////////////////////////////////////////////////////////////////
// clearKeyState() - Clears the held key
////////////////////////////////////////////////////////////////
    public void clearKeyState() {
        frameDelay = 666; // no key held
    } // end clearKeyState()
    
    
////////////////////////////////////////////////////////////////
// run() - Animates the game screen
////////////////////////////////////////////////////////////////
    public void run() {
        while (true) {
            // Skip frames while the app is paused
        	if (GulosTale.paused) {
        		continue;
        	}
			lastFrameMillis = frameStartMillis;	// save the time the last frame was started
        	frameStartMillis = System.currentTimeMillis();	// store the new frame time

			frameTime = (int) (frameStartMillis - lastFrameMillis);

        	if (frameTime < 66) {// The last frame was faster than 66 ms. Wait a while then draw the next frame.
	        	try {
	        		Thread.sleep(66 - frameTime);
	        	} catch (Exception e) {
	        		midlet.destroyApp(true);
	        	}
        	}

            // Redraws the screen
            renderFrame(getGraphics());
            flushGraphics();
        } // while(true)
    } // end run()
    

////////////////////////////////////////////////////////////////
// handleSelect()
////////////////////////////////////////////////////////////////
	private void handleSelect() {

		if (menuPhase == 0) {
			// main menu
			switch (cursorIndex2) {
				case 0:
					firstRun = true;
					Thread.yield();
					pendingExit = true;
					midlet.saveFlag(true);
					midlet.loadFlag();
					startLevel((byte) 1, (byte) 1);
					gamePhase = 7;
					break;
				case 1:
					firstRun = true;
					pendingExit = false;
					previousState = cursorIndex2;
					cursorIndex2 = 0;
					gamePhase = 4;
					break;
				case 2:
					onTaleFinished();
					break;
				case 3:
					toggleSound();
					break;
				case 4:
					toggleSound();
					requestTrack(18, 0);
					break;
				case 5:
					cursorIndex2 = 0;
					menuSize = 2;
					previousState = menuPhase;
					menuPhase = 5;
					break;
				case 6:
					cursorIndex2 = 0;
					menuSize = 2;
					previousState = menuPhase;
					menuPhase = 6;
					break;
				case 7:
					midlet.destroyApp(true);
					break;
				default:
					break;
			} // end switch(cursorIndex2)
		} else if (menuPhase == 4) {
			// level select menu
			firstRun = true;
			Thread.yield();
			selectedLevel = (byte) (cursorIndex2 + 1);
			difficultyChoice = -1;
			
			if (selectedLevel == 1) {
				loadLevel(1);
			} else {
				loadLevel(cursorIndex2 * 6);
			}
	    	gamePhase = 7;
		} else if (menuPhase == 7) {
			// leave the intro for the main menu
			cursorIndex2 = 0;
			menuSize = 8;
			menuPhase = 0;
			requestTrack(21, 1);
		} else if (menuPhase == 5) {
			if (cursorIndex2 == 1) {
				if (previousState == 0) {
					cursorIndex2 = 5;
					menuSize = 8;
				}
				requestTrack(16, 0);
				menuPhase = previousState;
			} else {
				cursorIndex2++;
			}
		} else if (6 == menuPhase) {
			if (cursorIndex2 == 1) {
				cursorIndex2 = 6;
				menuSize = 8;
				menuPhase = 0;
				requestTrack(16, 0);
			} else {
				cursorIndex2++;
			}
		}
	} // end function handleSelect
	
	
////////////////////////////////////////////////////////////////
// drawHealthBar() - Draws a bar filled in proportion to the midlet's loaded count
////////////////////////////////////////////////////////////////
    public void drawHealthBar() {

    	int healthbarWidth = 144;
    	int healthbarHeight = 24;
    	int healthbarY = 100;
    	int healthbarX = 16;

        graphics.setColor(0xFFFFFF);

        drawPanel(graphics, healthbarX, healthbarY, healthbarWidth, healthbarHeight);

        graphics.setColor(0xFF0000);
        
        if (healthbarWidth * midlet.loadedCount / midlet.tickDelay + 8 > healthbarWidth) {
        	// Fill up the entire bar
            drawPanel(graphics, healthbarX, healthbarY, healthbarWidth, healthbarHeight);
        } else if (healthbarWidth * midlet.loadedCount / midlet.tickDelay > 8) {
            drawPanel(graphics, healthbarX, healthbarY, 5, healthbarHeight); // Draw left cap
            graphics.fillRect(healthbarX + 3, healthbarY, healthbarWidth * midlet.loadedCount / midlet.tickDelay - 3, healthbarHeight);
        }

        graphics.setColor(0);
        drawStoneFrame(graphics, healthbarX, healthbarY, healthbarWidth, healthbarHeight);
        
        int healthStringX = 90;
        int healthStringY = healthbarY + 3;
        int healthAlignment = Graphics.TOP | Graphics.HCENTER;
        textRenderer.drawText(223, healthStringX, healthStringY, healthAlignment);
        
    } // end drawHealthBar

    
////////////////////////////////////////////////////////////////
// drawLabelBox
////////////////////////////////////////////////////////////////
    private void drawLabelBox(int stringIndex, int x, int y) {
    	
    	int horizontalMargin = 10;
    	int verticalMargin = 5;
    	int arcRadius = 10;

    	graphics.setClip(0, 0, 176, 204);
    	
    	// Draw text to fit in the box
        graphics.setFont(titleFont);
        int textHeight = titleFont.getHeight();
        int textWidth = textRenderer.stringWidth(titleFont, stringIndex);
        
        // white round rectangle with a black border
        graphics.setColor(0xFFFFFF);
    	graphics.fillRoundRect(x, y,
    			(textWidth + 2*horizontalMargin), (textHeight + 2*verticalMargin),
    			arcRadius, arcRadius);
    	graphics.setColor(0);
    	graphics.drawRoundRect(x, y,
    			(textWidth + 2*horizontalMargin - 1), (textHeight + 2*verticalMargin - 1),
    			arcRadius, arcRadius);
    	// text centred in the box
    	textRenderer.drawText(stringIndex, x + horizontalMargin + textWidth/2, y + verticalMargin, Graphics.TOP | Graphics.HCENTER);
    }
    

////////////////////////////////////////////////////////////////
// drawEndingScreen
////////////////////////////////////////////////////////////////
	private void drawEndingScreen() {

		int consX = 88;
		int consY = 204;

		graphics.setClip(0, 0, 176, 204);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 204);

		graphics.drawImage(sprites[16], 0, 4, Graphics.LEFT | Graphics.TOP);

		graphics.setColor(0xFFFFFF);
		graphics.setFont(hudFont);
		
		int textHeight = graphics.getFont().getHeight();
		if (2 == selectedLevel) {
			graphics.drawString(textRenderer.getString(12) 
					+ textRenderer.getString(43), consX, consY
					- textHeight * 3, Graphics.TOP | Graphics.HCENTER);
		} else if (3 == selectedLevel) {
			graphics.drawString(textRenderer.getString(13) 
					+ textRenderer.getString(43), consX, consY
					- textHeight * 3, Graphics.TOP | Graphics.HCENTER);
		}
		textRenderer.drawText(16, consX, consY - textHeight
				* 2, Graphics.TOP | Graphics.HCENTER);

		textRenderer.drawText(17, consX, consY - textHeight
				* 1, Graphics.TOP | Graphics.HCENTER);

	} // end drawEndingScreen
    

////////////////////////////////////////////////////////////////
// drawSplashScreen
////////////////////////////////////////////////////////////////
	private void drawSplashScreen() {

    	int consX = 88;
    	int consY = 204;
        
        requestTrack(12, 1);
        
        graphics.setClip(0, 0, 176, 204);
        
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 212);

		if (!animating) {
	        // pick the picture for the current page
			if (cursorIndex2 < 2) {
    	    	graphics.drawImage(sprites[16], 0, 4, Graphics.LEFT | Graphics.TOP);
        	} else if (cursorIndex2 < 4) {
    	    	graphics.drawImage(sprites[9], 0, 4, Graphics.LEFT | Graphics.TOP);
        	} else if (cursorIndex2 < 6) {
    	    	graphics.drawImage(sprites[11], 0, 4, Graphics.LEFT | Graphics.TOP);
        	} else if (cursorIndex2 < 10) {
    	    	graphics.drawImage(sprites[10], 0, 4, Graphics.LEFT | Graphics.TOP);
        	} else {
    	    	graphics.drawImage(sprites[16], 0, 4, Graphics.LEFT | Graphics.TOP);
    		}
    	
			// text items
			graphics.setColor(0xFFFFFF);
			int textHeight = graphics.getFont().getHeight()
					+ textRenderer.style;
			for (int stringIndex = 0; stringIndex < GulosTale.spriteIds[cursorIndex2].length; stringIndex++) {
				textRenderer.drawText(
						GulosTale.spriteIds[cursorIndex2][stringIndex], consX,
						consY - textHeight
								* (GulosTale.spriteIds[cursorIndex2].length - stringIndex)
								- 2, Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
    	
   		animOffset = ((int) System.currentTimeMillis()) - animTimer2;
   		if (animOffset < 1000) {
   	    	graphics.drawImage(sprites[17], 0, 4, Graphics.LEFT | Graphics.TOP);
   		} else if (animOffset < 2000) {
   			// flicker between the two pictures
   			if ((frameCount % 2) == 0) {
   	   	    	graphics.drawImage(sprites[17], 0, 4, Graphics.LEFT | Graphics.TOP);
   			} else {
   	   	    	graphics.drawImage(sprites[16], 0, 4, Graphics.LEFT | Graphics.TOP);
		   	    drawTiledImage(sprites[13], 64, 21, 0, 47, 23);
   			}
   		} else {
   	    	graphics.drawImage(sprites[16], 0, 4, Graphics.LEFT | Graphics.TOP);
   			
   			if (animOffset < 2700) {
   				drawTiledImage(sprites[13], 64, 21, 0, 47, 23);
   			} else if (animOffset < 2900) {
   	   			drawTiledImage(sprites[13], 64, 21, 1, 47, 23);
   			} else if (animOffset < 3100) {
   	   			drawTiledImage(sprites[13], 64, 21, 2, 47, 23);
   			} else if (animOffset < 3300) {
   	   			drawTiledImage(sprites[13], 64, 21, 1, 47, 23);
   			} else if (animOffset < 3500) {
   	   			drawTiledImage(sprites[13], 64, 21, 2, 47, 23);
   			} else if (animOffset < 3700) {
   	   			drawTiledImage(sprites[13], 64, 21, 3, 47, 23);
   			} else if (animOffset < 4500) {
   				// alternate the last two frames
   				if ((frameCount % 4) < 2) {
   	   	   			drawTiledImage(sprites[13], 64, 21, 4, 47, 23);
   				} else {
   	   	   			drawTiledImage(sprites[13], 64, 21, 5, 47, 23);
   				}
   			} else {
   				animating = false;
   			}
   		}
		
	} // end drawSplashScreen
	    

////////////////////////////////////////////////////////////////
// drawScrollingCredits
////////////////////////////////////////////////////////////////
	private void drawScrollingCredits() {
		
    	int consX = 88;
    	int headerImageOffset = 4;
        
        graphics.setClip(0, 0, 176, 204);
        
        graphics.setFont(smallFont);

		// fill screen area
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 212);
        
        if (animating) {
			requestTrack(15, 0);
			
        	graphics.drawImage(sprites[19], 0, headerImageOffset, Graphics.LEFT | Graphics.TOP);
			
			int xpos = -10;
			drawLabelBox(222, consX - textRenderer.stringWidth(titleFont, 222) / 2 + xpos, 100);
			return;
        }
        
   		animOffset = ((int) System.currentTimeMillis()) - animTimer2;

   		if (animOffset < 1000) {
   	    	graphics.drawImage(sprites[11], 0, headerImageOffset, Graphics.LEFT | Graphics.TOP);
   		} else if (animOffset < 2000) {
   			if ((frameCount % 2) == 0) {
   	    		graphics.drawImage(sprites[11], 0, headerImageOffset, Graphics.LEFT | Graphics.TOP);
   			} else {
   	    		graphics.drawImage(sprites[12], 0, headerImageOffset, Graphics.LEFT | Graphics.TOP);
   			}
   		} else {
   	    	requestTrack(12, 1);
			
			// text items scroll up over time
	        graphics.setColor(0xFFFFFF);
	        int textHeight = graphics.getFont().getHeight() + textRenderer.style;
	        for (int i = 0; i < GulosTale.tileIds.length; i++) {
	        	textRenderer.drawText(GulosTale.tileIds[i], consX, 204 + i * textHeight - 2 - (animOffset * 3 / 200), Graphics.TOP | Graphics.HCENTER);
	        }  
			
			// once the last line has scrolled up, start the level
			if (136 >= 204 + GulosTale.tileIds.length * textHeight - 2 - (animOffset * 3 / 200)) {
				firstRun = true;
				System.gc();
				Thread.yield();
				// load the next level
				loadLevel((selectedLevel - 1) * 6);
				gamePhase = 7;
			}
			
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 4);
    	    graphics.drawImage(sprites[12], 0, headerImageOffset, Graphics.LEFT | Graphics.TOP);
   		}
        
    } // end drawScrollingCredits
    
} // end class GameScreen
