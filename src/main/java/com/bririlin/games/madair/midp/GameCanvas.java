package com.bririlin.games.madair.midp;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.Vibrator;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bririlin.game.highscore.HighscoreStore;
import com.bririlin.game.screen.BackListener;

/**
 * Runs the game loop on its own thread and draws into screenBuffer. Main states: 0 playing, 1
 * level finished, 2 player hit.
 */
public class GameCanvas extends Canvas implements Runnable {
	private BackListener backListener = null;

	private static int columns = 0; // No of columns in the current play field
	private static int rows = 0; // No of rows in the current play field

	private static final int MAX_SPRITE_SLOTS = 4; // No of Sprites we can show
													// simultaneously
	// Randomizer for random starting direction of bad guys and players
	private static int randomSeed = 1;

	private static int frameDelay = 80; // Frame update speed in milliseconds
	private static boolean stopped = true; // Set to true to stop the game loop

	private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
			Font.SIZE_SMALL); // Default

	private static byte[][] grid = new byte[20][26]; // Actual state of play
														// field
	private static byte[] neighbourCounts = new byte[48]; // Used to track the
															// number of
	// dots left next to each region of the play field
	private static byte[][] regionBounds = new byte[48][5]; // Used to cache the
															// start and end
															// cell of each
															// region

	private static final String smsPrefix = // Prefix denoting the correct type
	"101|10|1|1|"; // of Top.5 SMS request

	private static boolean initialized = false; // Whether the Canvas has been
												// initialized or not

	private static StringBuffer smsBuffer = null; // Buffer used to compile the
													// SMS text for the Top.5
													// request
	private boolean promptShown = false; // Whether the SMS Top.5 prompt is
											// being displayed or not
	private boolean smsConfirmed = false; // Whether the player has answered
											// the SMS Top.5 prompt with fire

	/*
	 * Game graphics
	 */
	private Sprite playerSprite; // The player sprite

	private GraphicObjectManager spriteManager; // The Sprite manager

	private Image scoreImage = null; // Image used for the background of the
										// score bar
	private Image dotImage; // Image used for the dots counting lives
	private static Image[] digitImages = new Image[10]; // Images used for the
														// numbers in the score
														// panel

	private Image backBuffer; // Background buffer
	private ExtendedImage screenBuffer; // Double buffer so we can draw around
										// the sprites

	private Graphics screenGraphics; // Graphics object linked to the screen
										// buffer - must be used with
										// blitToScreen
	private Graphics bufferGraphics; // Graphics object linked to the
										// background buffer

	private int state; // Main state

	private int timer; // Used to pause the game at various times

	private int playerX, playerY; // player's current position on screen
	private int tick, tileX, tileY; // Animation counter and the player's
									// current cell
	private int startX, startY; // Position of the player in the current map
	private int initialDx, initialDy; // Direction of the player in the current
										// map
	private int speed; // Player's default speed
	private int moveDx, moveDy; // Direction requested by the keys
	private int nextDy = 0, nextDx = 0; // the direction in which the player
										// is actually moving
	private int playerFrame = 0; // Base frame of the player sprite
	private int dotsEaten, totalDots; // How many dots the player has eaten and
										// how many he must eat to deplete the
										// field
	private int level; // Current level
	private int lives; // Current number of lives

	private int playerState; // State of the player - waiting, normal or one
								// of the bonus modes

	private int score; // the player-score

	private int unusedIntA; // Not used
	private int unusedIntB; // Not used

	private int canvasWidth; // Phone screen width
	private int canvasHeight; // Phone screen height
	private int wrapWidth; // Width of the play field in pixels, used for
							// wrapping around
	private int wrapHeight; // Height of the play field in pixels, used for
							// wrapping around

	private int spriteCount = MAX_SPRITE_SLOTS; // the maximum of sprites we can
												// show
	private int activeEnemies; // Number of active sprites
	private Sprite[] enemies = new Sprite[spriteCount]; // The array containing
														// the sprites
	private int[] enemyX = new int[spriteCount]; // Sprite x coordinate
	private int[] enemyY = new int[spriteCount]; // Sprite y coordinate
	private int[] enemyAnimTick = new int[spriteCount]; // Sprite animation
														// tick
	private int[] enemyDx = new int[spriteCount]; // Sprite direction in the x
													// axis
	private int[] enemyDy = new int[spriteCount]; // Sprite direction in the y
													// axis
	private int[] enemyStartX = new int[spriteCount]; // Sprite start position
														// on the x axis
	private int[] enemyStartY = new int[spriteCount]; // Sprite start position
														// on the y axis
	private int[] enemyHeading = new int[spriteCount]; // Preferred horizontal
														// direction at turns

	private int[] enemyDir = new int[spriteCount]; // Preferred vertical
													// direction at turns

	private int[] enemyState = new int[spriteCount]; // Sprite state - waiting,
														// moving, eaten
	private int[] enemyTimer = new int[spriteCount]; // Sprite timer used for
														// waiting
	private int[] enemyStartDx = new int[spriteCount]; // Initial direction in
														// the x axis
	private int[] enemyStartDy = new int[spriteCount]; // Initial direction in
														// the y axis

	private int enemyPhase[] = new int[spriteCount]; // Not used

	private int enemyCol, enemyRow; // the cell of the current enemy

	private int enemyFrameBase; // Base frame of the current enemy sprite

	private static int enemyEatPause = 150; // Frames an eaten enemy stays away
	private static int eatingBonusPause = 150; // Frames of the enemy eating bonus
	private static int warpBonusPause = 150; // Frames of the warp bonus
	private static int speedBonusPause = 150; // Frames of the speed bonus
	private int unusedIntC; // Not used
	private int pauseDelay; // Set on reset, otherwise not used

	private int animFrame = 0; // Used to compute the current sprite frame
								// depending on the current 8-frame tick
	private int checkX = 0, checkY = 0; // Cell currently being checked
	private int unusedIntD = 0; // Not used
	private int unusedIntE = 0; // Not used
	private int unusedIntF = 0; // Not used
	private int bonus = 0; // Bonus of a cleared region, also a score digit
	private int placeValue = 0; // Used to display the score panel
	private int unusedIntG = 0; // Not used

	private boolean unusedFlag = false; // Not used
	int unusedIntH; // Not used
	int enemyStartCount; // Number of enemy start positions found in the map
	private boolean levelFinished = false; // Whether the current level has
											// been finished
	private long stateStartMillis = 0; // The time at which the current state
										// was entered
	private int timeBonus = 0; // Time bonus given for running the level fast
								// enough
	private boolean playing = false; // Whether a game is currently being played
										// or not

	/**
	 * Constructor.
	 */
	public GameCanvas(BackListener backListener) {
		this.backListener = backListener;

		canvasWidth = getWidth(); // The width of the display
		canvasHeight = getHeight();// The height of the display
		// The field is 26 x 20 cells of 4 pixels, so wrapWidth = 26 * 4 = 104 and wrapHeight = 20
		// * 4 = 80; grid is allocated at exactly this size.
		columns = 26;
		rows = 20;
		wrapWidth = 104;
		wrapHeight = 80;

		// all right, let's get all the images loaded
		try {
			scoreImage = Image.createImage("/score.png");
			dotImage = Image.createImage("/dotlive.png");

			for (int i = 0; i < 10; i++) {
				digitImages[i] = Image.createImage("/" + i + ".png");
			}
		} catch (Exception ex) {
			System.out.println("Could not load score Image");
		}

		backBuffer = Image.createImage(101, 80);
		bufferGraphics = backBuffer.getGraphics();

		bufferGraphics.drawImage(scoreImage, 0, 75, Graphics.LEFT
				| Graphics.TOP);

		System.gc();

		screenBuffer = new ExtendedImage(Image
				.createImage(columns * 4, rows * 4));
		screenBuffer.clear((byte) 0);		
		
		screenGraphics = screenBuffer.getImage().getGraphics();

		spriteManager = new GraphicObjectManager();

		spriteData = loadResource("res\\vogel.bin", 256);
		spriteMask = loadResource("res\\vogel.mask", 256);

		for (int i = 0; i < spriteCount; i++) {
			// 256 bytes hold the enemy's 8 frames of 16 x 16 pixels at 32 bytes each. The player's
			// 768 bytes hold 24 such frames: right, up, left and down with two frames each, then
			// the same set shifted by 8 for the eating bonus and by 16 for the warp bonus.
			enemies[i] = new Sprite(spriteData, 0, 16, 16, spriteMask, 0, 8);
			enemies[i].setCollisionRectangle(5, 5, 6, 6);
			spriteManager.addObject(enemies[i]);
			enemies[i].setFrame(0);
			enemies[i].setVisible(false);
		}

		spriteData = loadResource("res\\schiff.bin", 768);
		spriteMask = loadResource("res\\schiff.mask", 768);

		playerSprite = new Sprite(spriteData, 0, 16, 16, spriteMask, 0, 24);
		playerSprite.setCollisionRectangle(4, 4, 8, 8);
		spriteManager.addObject(playerSprite);
		playerSprite.setFrame(0);
		playerSprite.setVisible(true);

		// startGame needs the background buffer, sprites and digit images created above, since
		// loadLevel shows and hides the enemy sprites and drawScore draws the digits.
		startGame();

		smsBuffer = new StringBuffer();
		initialized = true;

		System.gc();
		Thread.yield();
		System.gc();
	}

	/**
	 * Loads the level number level into the level array.
	 */
	private boolean loadLevel() {
		Image mapImage1 = null;
		Image mapImage2 = null;

		columns = 26;
		rows = 20;

		if (level == 1) {
			// frameDelay is the time per frame: 80, 75, 70 and 70 ms for levels 1 to 4, and 65 ms
			// above.
			frameDelay = 80;
		} else if (level == 2) {
			frameDelay = 75;
		} else if (level == 3) {
			frameDelay = 70;
		} else if (level == 4) {
			frameDelay = 70;
		} else {
			frameDelay = 65;
		}

		try {
			mapImage1 = Image.createImage("/map" + level + "1.png");
			mapImage2 = Image.createImage("/map" + level + "2.png");
		} catch (Exception ex) {
			System.out.println("Could not create backgr");
		}

		bufferGraphics.drawImage(mapImage1, 0, 0, Graphics.LEFT | Graphics.TOP);
		bufferGraphics.drawImage(mapImage2, 0, mapImage1.getHeight(),
				Graphics.LEFT | Graphics.TOP);

		bufferGraphics.setColor(0x00000000);

		// call the garbage collector once more
		System.gc();

		// All 48 region slots are reset so regions absent from the new map keep no counts or
		// bounds from the last one.
		for (int i = 0; i < neighbourCounts.length; i++) {
			regionBounds[i][4] = 0;
			neighbourCounts[i] = 0;
		}

		byte[] levelData = MapLoader.loadMap(level);

		for (int i = 0; i < rows; i++) { // LOAD LEVEL INTO A 2D MATRIX
			for (int j = 0; j < columns; j++) {
				grid[i][j] = levelData[i * columns + j];
			}
		}

		levelData = null;

		enemyStartCount = 0;
		totalDots = 0;
		dotsEaten = 0;

		// Cells above 9 belong to region (value - 10), 2 is a dot, 6 the
		// player start and 7 an enemy start
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				if (grid[i][j] > 9) {
					// [4] marks that the start corner is set. [0] and [1] come from the region's
					// first cell in row-major order and [2] and [3] from its last, and eraseRegion
					// paints the box between those two cells.
					if (regionBounds[grid[i][j] - 10][4] == 0) {
						regionBounds[grid[i][j] - 10][0] = (byte) j; // first
																		// column
						regionBounds[grid[i][j] - 10][1] = (byte) i; // first
																		// row
						regionBounds[grid[i][j] - 10][4] = 1; // start is set
					}

					regionBounds[grid[i][j] - 10][2] = (byte) j; // last column
					regionBounds[grid[i][j] - 10][3] = (byte) i; // last row
				} else if (grid[i][j] == 2) {
					totalDots++; // update the total number of dots...
					// ...and the dot counts of the neighbouring regions
					if (grid[(i - 1)][j] > 9) {
						neighbourCounts[grid[i - 1][j] - 10]++;
					}

					if (grid[(i + 1)][j] > 9) {
						neighbourCounts[grid[(i + 1)][j] - 10]++;
					}

					if (grid[i][(j - 1)] > 9) {
						neighbourCounts[grid[i][j - 1] - 10]++;
					}

					if (grid[i][(j + 1)] > 9) {
						neighbourCounts[grid[i][j + 1] - 10]++;
					}
				} else if (grid[i][j] == 6) {
					// If several 6 cells exist, the last one scanned becomes the player start.
					startX = j;
					startY = i;
				} else if (grid[i][j] == 7 && (enemyStartCount < spriteCount)) {
					enemyStartX[enemyStartCount] = j;
					enemyStartY[enemyStartCount] = i;
					enemyStartCount++;
				}
			}
		}

		// nextRandom() & 1 picks 0 or 1 for each axis; (0,0) becomes left (-1, 0), (1,1) becomes
		// up (0, -1), and (1,0) and (0,1) stay right and down, so exactly one axis is non-zero.
		initialDx = nextRandom() & 1;
		initialDy = nextRandom() & 1;
		if (initialDx + initialDy == 0) {
			initialDx = -1;
		} else if (initialDx + initialDy == 2) {
			initialDy = -1;
			initialDx = 0;
		}

		activeEnemies = enemyStartCount;
		for (int i = 0; i < spriteCount; i++) {
			enemies[i].setVisible(false);
			enemyState[i] = 0;
		}

		for (int i = 0; i < activeEnemies; i++) {
			enemies[i].setVisible(true);
			enemyStartDx[i] = nextRandom() & 1;
			enemyStartDy[i] = nextRandom() & 1;

			if (enemyStartDx[i] + enemyStartDy[i] == 0) {
				enemyStartDx[i] = -1;
			} else if (enemyStartDx[i] + enemyStartDy[i] == 2) {
				enemyStartDy[i] = -1;
				enemyStartDx[i] = 0;
			}
		}

		resetEntities();
		timeBonus = 0;

		return true;
	}

	/**
	 * A new game has started.
	 */
	public void startGame() {
		state = 0;
		lives = 3;
		level = 1;
		score = 0;
		loadLevel();
		drawLives();
		drawScore();
		playing = true;

	}

	/**
	 * Puts the player and the enemies at their starting points.
	 */
	private void resetEntities() {

		playerState = 0;

		playerX = startX * 4;
		playerY = startY * 4;

		nextDx = initialDx;
		nextDy = initialDy;

		moveDx = 0;
		moveDy = 0;
		speed = 2;

		pauseDelay = 15;
		timer = 10;

		for (int i = 0; i < activeEnemies; i++) {
			// Starts are staggered: enemy 0 leaves after 10 frames, enemy 3 after 10 + 25 * 3 =
			// 85. enemyX and enemyY are set in cells here, but state 0 rewrites them as pixels
			// every frame before they are drawn.
			enemyTimer[i] = 10 + 25 * i;
			enemyState[i] = 0;
			enemyX[i] = enemyStartX[i];
			enemyY[i] = enemyStartY[i];

			enemyDx[i] = enemyStartDx[i];
			enemyDy[i] = enemyStartDy[i];

			// A horizontal start prefers turning toward the sign of enemyDx, so enemyDx = 1 makes
			// the first vertical turn downward. A vertical start prefers the opposite of its
			// vertical sign: enemyDy = -1 gives enemyHeading = 1, turning right.
			if (enemyStartDx[i] != 0) {
				enemyHeading[i] = enemyDx[i];
				enemyDir[i] = enemyDx[i];
			} else {
				enemyDir[i] = enemyDy[i];
				enemyHeading[i] = -enemyDy[i];
			}
		}

	}

	/*
	 * Updates the player
	 */
	private void updatePlayer() {
		switch (playerState) {

			default :
				// Do nothing
				break;
			case 0 : // Player is waiting at the start point
				playerX = startX * 4;
				playerY = startY * 4;

				nextDx = initialDx;
				nextDy = initialDy;

				moveDx = 0;
				moveDy = 0;
				speed = 2;

				if (timer > 0) {
					timer--;
				} else {
					playerState = 1;
					playerSprite.setVisible(true);
					moveDx = nextDx;
					moveDy = nextDy;
				}
				break;
			case 1 : // Player is moving normally
			case 2 : // Player can eat enemies
			case 3 : // Player moves at double speed
			case 4 : // Player can warp through the border
				// Turns are decided only when the player sits exactly on a cell. Steps of 2 or 4
				// pixels keep this reachable because speed changes only here, on an aligned cell;
				// a 4-pixel step started half-way through a cell would never realign.
				if ((playerX & 3) == 0 && (playerY & 3) == 0) {

					tileX = playerX >> 2;
					tileY = playerY >> 2;
					// The requested direction stays in moveDx and moveDy, so a turn pressed early
					// is taken at the first cell where it is open. Values below 8 are walkable; 8
					// and above block.
					checkX = (tileX + moveDx + columns) % columns;
					checkY = (tileY + moveDy + rows) % rows;

					// Only the requested direction is tested against border cells (value 9).
					// Moving right lands at x = 4 and moving left at wrapWidth - 8 = 96;
					// vertically y = 4 or wrapHeight - 8 = 72. All are multiples of 4, so the
					// player stays aligned; it does not move on the warp frame, and the next
					// aligned check resumes the requested direction if it is open.
					if (playerState == 4 && grid[checkY][checkX] == 9) {
						// Warp to the opposite side of the map
						if (moveDx == 1) {
							// Warping to the left border
							playerX = 4;
						} else if (moveDx == -1) {
							// Warping to the right border
							playerX = wrapWidth - 8;
						} else if (moveDy == 1) {
							// Warping to the top border
							playerY = 4;
						} else if (moveDy == -1) {
							// Warping to the bottom border
							playerY = wrapHeight - 8;
						}

						// Stop the player after the warp
						nextDx = 0;
						nextDy = 0;
					} else {

						if (grid[checkY][checkX] < 8) {
							// Set final movement direction if the wanted
							// direction is valid
							nextDx = moveDx;
							nextDy = moveDy;
						} else {
							// Otherwise keep the current direction if
							// possible
							checkX = (tileX + nextDx + columns) % columns;
							checkY = (tileY + nextDy + rows) % rows;
							if (grid[checkY][checkX] >= 8) {
								// Player is stuck - immobilize it
								nextDx = 0;
								nextDy = 0;
							}
						}

						if (playerState == 3) {
							speed = 4;
						} else {
							speed = 2;
						}
					}
				}

				// Move player
				playerX = (playerX + nextDx * speed + wrapWidth) % wrapWidth;
				playerY = (playerY + nextDy * speed + wrapHeight) % wrapHeight;

				// The cell is found by flooring, so when moving left or up a dot is eaten after
				// the first 2-pixel step into its cell, but when moving right or down only on
				// reaching the cell's origin.
				checkX = playerX >> 2;
				checkY = playerY >> 2;

				// After having moved test whether player has eaten a dot
				if (grid[checkY][checkX] == 2) {
					// If so remove the dot and screen symbol and add a 10
					// points bonus
					grid[checkY][checkX] = 3;
					score = score + 10;
					dotsEaten++;

					// This erases the dot pixel with the current bufferGraphics colour; every
					// routine that changes that colour sets it back to black afterwards, and this
					// line depends on that.
					bufferGraphics.fillRect(checkX * 4, checkY * 4 - 1, 1, 1);

					int regionBonus = 0;

					// Dots are assumed never to lie on the outer row or column, since these
					// neighbour lookups would index outside grid there. Each side touching a
					// region lowers its count once, matching the counting in loadLevel, so a dot
					// touching the same region on two sides is counted and removed twice.
					if (grid[checkY - 1][checkX] > 9) {
						// A neighbouring region loses one of its dots
						neighbourCounts[grid[checkY - 1][checkX] - 10]--;
						if (neighbourCounts[grid[checkY - 1][checkX] - 10] <= 0) {
							// Region cleared: add its points and erase it
							score = score
									+ bonusFor(grid[checkY - 1][checkX] - 10);
							regionBonus = bonus = eraseRegion(grid[checkY - 1][checkX] - 10);
						}
					}
					if (grid[checkY + 1][checkX] > 9) {
						neighbourCounts[grid[checkY + 1][checkX] - 10]--;
						if (neighbourCounts[grid[checkY + 1][checkX] - 10] <= 0) {
							score = score
									+ bonusFor(grid[checkY + 1][checkX] - 10);
							regionBonus += eraseRegion(grid[checkY + 1][checkX] - 10);
						}
					}

					if (grid[checkY][checkX - 1] > 9) {
						neighbourCounts[grid[checkY][checkX - 1] - 10]--;
						if (neighbourCounts[grid[checkY][checkX - 1] - 10] <= 0) {
							score = score
									+ bonusFor(grid[checkY][checkX - 1] - 10);
							regionBonus += eraseRegion(grid[checkY][checkX - 1] - 10);
						}
					}
					if (grid[checkY][checkX + 1] > 9) {
						neighbourCounts[grid[checkY][checkX + 1] - 10]--;
						if (neighbourCounts[grid[checkY][checkX + 1] - 10] <= 0) {
							score = score
									+ bonusFor(grid[checkY][checkX + 1] - 10);
							regionBonus += eraseRegion(grid[checkY][checkX + 1] - 10);
						}
					}

					// Redraw score bar
					drawScore();

					if (regionBonus > 0) {
						// Play sound
						if (PlayerDataForm.effectsEnabled) {
							Madair.playSound(2);
						}

						// regionBonus is the sum of the kinds returned by eraseRegion, and the
						// highest threshold it reaches picks the bonus; for example 4 + 2 = 6
						// gives the warp bonus.
						if (regionBonus >= 8) {
							timer = speedBonusPause;
							playerState = 3; // Speed bonus
							playerSprite.setVisible(true);
						} else if (regionBonus >= 4) {
							timer = warpBonusPause;
							playerState = 4; // Warp bonus
							playerSprite.setVisible(true);
						} else if (regionBonus >= 2) {
							timer = eatingBonusPause;
							playerState = 2; // Enemy eating bonus
							playerSprite.setVisible(true);
						}
					}
				}

				// We have eaten all of the dots, end level
				if (dotsEaten == totalDots) {
					state = 1;
				}

				// Count down the bonus time
				if (playerState == 2) {
					if (timer > 0) {
						timer--;
					} else {
						playerSprite.setVisible(true);
						playerState = 1;
					}
				} else if (playerState == 3) {
					if (timer > 0) {
						timer--;
					} else {
						playerSprite.setVisible(true);
						playerState = 1;
					}
				} else if (playerState == 4) {
					if (timer > 0) {
						timer--;
					} else {
						playerSprite.setVisible(true);
						playerState = 1;
					}
				}

				break;

		}

		if (nextDx == 1) { // moving to the right
			playerFrame = 0;
		} else if (nextDx == -1) { // moving to the left
			playerFrame = 4;
		} else if (nextDy == -1) { // moving to the top
			playerFrame = 2;
		} else if (nextDy == 1) { // moving to the bottom
			playerFrame = 6;
		}
		// The range checks stop the 8 or 16 offset from being added again on frames where the
		// player is not moving and playerFrame keeps last frame's value.
		if ((playerState == 2)
				&& ((playerFrame < 8) || (playerFrame > 15))) {
			playerFrame += 8;

			// blink when the bonus runs out
			if (timer < 18) {
				if ((timer & 1) == 1) {
					playerSprite.setVisible(true);
				} else {
					playerSprite.setVisible(false);
				}
			}
		} else if ((playerState == 4) && (playerFrame < 15)) {
			playerFrame += 16;

			// blink when the bonus runs out
			if (timer < 18) {
				if ((timer & 1) == 1) {
					playerSprite.setVisible(true);
				} else {
					playerSprite.setVisible(false);
				}
			}
		}
		tick++;

		// toggle between the two animation frames every 8 ticks
		animFrame = (tick >> 3) & 1;
		playerSprite.setFrame(playerFrame + animFrame);
		playerSprite.setPosition(playerX, playerY);
	}

	private void update() {
		switch (state) {

			default :
				break;

			case 0 : // Playing
				levelFinished = false;

				timeBonus++;
				updatePlayer();
				updateEnemies();
				renderFrame();
				break;

			case 1 : // Level finished
				// State 1 repeats every frame; levelFinished makes scoring, splash and highscore
				// entry happen once, while the else branch waits on the timers.
				if (!levelFinished) {
					levelFinished = true;

					// timeBonus counts frames spent in state 0. Finishing in fewer than 1500
					// frames earns the remainder: level 2 done in 900 frames adds 1000 * 2 + 600 =
					// 2600, since level is raised only after this sum.
					if (timeBonus > 0 && timeBonus < 1500) {
						timeBonus = 1500 - timeBonus;
					} else {
						timeBonus = 0;
					}

					score = score + 1000 * level + timeBonus;

					if (PlayerDataForm.effectsEnabled) {
						Madair.playSound(3); // Play level solved sound
					}

					// Select next level
					if (level < 5) {
						level++;

						// Display the "Next Level" screen
						showNextLevelSplash();

						// Draw the new level
						loadLevel();

						// And play again
						state = 0;
					} else {
						playing = false;

						// Display the final screen
						showWonSplash();

						if (PlayerDataForm.playerName == null) {
							PlayerDataForm.playerName = GameSettings
									.getPlayerName();
							GameSettings.closeStore();
						}

						HighscoreStore.insertScore(PlayerDataForm.playerName,
								score);
						HighscoreStore.closeStore();

						promptShown = false;
						smsConfirmed = false;
					}
				} else {
					// If SMS score transfer is enabled
					if (PlayerDataForm.top5Enabled) {
						// Once the prompt has been shown for 4s, submit the
						// score if the player answered it with fire, and
						// return to the host
						if (promptShown
								&& System.currentTimeMillis()
										- stateStartMillis > 4000) {
							// The 4 s run from when the prompt was shown; only a fire press within
							// that time submits. startGame reloads level 1 before returning, so
							// the next run starts a new game.
							if (smsConfirmed) {
								submitScore();
							}

							this.startGame();
							state = 0;

							// Stop loop and return to host
							this.stop();
							this.exitToHost();
						} else { // If prompt is not displayed
							// If player has waited for long enough, display
							// prompt
							if (!promptShown
									&& System.currentTimeMillis()
											- stateStartMillis > 500) {
								// Display the prompt and remember
								showSmsPrompt();
								promptShown = true;
								stateStartMillis = System.currentTimeMillis();
							}
						}
					} else { // If transfer is disabled
						// Display message a little longer then return to
						// MIDlet
						if (System.currentTimeMillis() - stateStartMillis > 500) {
							this.startGame();
							state = 0;

							// Stop loop and return to host
							this.stop();
							this.exitToHost();
						}
					}

				}
				break;

			case 2 : // Player has been hit by an enemy

				// State 2 also repeats every frame while the game-over screens wait, so this guard
				// keeps lives from going below 0.
				if (lives > 0) {
					lives--;
				}

				if (lives <= 0) {
					// Here levelFinished marks the game over as handled, so the splash and
					// highscore entry run once.
					if (!levelFinished) {
						playing = false;

						// Display the Game Over message
						showGameOverSplash();

						levelFinished = true;

						if (PlayerDataForm.playerName == null) {
							PlayerDataForm.playerName = GameSettings
									.getPlayerName();
							GameSettings.closeStore();
						}

						HighscoreStore.insertScore(PlayerDataForm.playerName,
								score);
						HighscoreStore.closeStore();

						promptShown = false;
						smsConfirmed = false;
					} else {
						// If SMS score transfer is enabled
						if (PlayerDataForm.top5Enabled) {
							// Once the prompt has been shown for 4s, submit
							// the score if the player answered it with fire,
							// and return to the host
							if (promptShown
									&& System.currentTimeMillis()
											- stateStartMillis > 4000) {
								if (smsConfirmed) {
									submitScore();
								}

								this.startGame();
								state = 0;

								// Stop loop and return to host
								this.stop();
								this.exitToHost();
							} else { // If prompt is not displayed
								// If player has waited for long enough, display
								// prompt
								if (!promptShown
										&& System.currentTimeMillis()
												- stateStartMillis > 500) {
									// Display the prompt and remember
									showSmsPrompt();
									promptShown = true;
									stateStartMillis = System
											.currentTimeMillis();
								}
							}
						} else { // If transfer is disabled
							// Display message a little longer then return to
							// MIDlet
							if (System.currentTimeMillis() - stateStartMillis > 500) {
								this.startGame();
								state = 0;

								// Stop loop and return to host
								this.stop();
								this.exitToHost();
							}
						}
					}
				} else {
					resetEntities();
					drawLives();

					state = 0;
				}

				break;
		}
	}

	private void updateEnemies() {

		for (int i = 0; i < activeEnemies; i++) {

			switch (enemyState[i]) {

				default :
					break;

				// Waiting at the start point
				case 0 :

					// put the sprite back at the start point
					enemyX[i] = enemyStartX[i] * 4;
					enemyY[i] = enemyStartY[i] * 4;

					enemies[i].setVisible(true);

					if (enemyTimer[i] > 0) {
						enemyTimer[i]--;
					} else {
						enemyState[i] = 3;
					}

					break;

				// Moving
				case 3 :
					// Decide about turns only when aligned with a cell
					if ((enemyX[i] & 3) == 0 && (enemyY[i] & 3) == 0) {
						enemyCol = enemyX[i] >> 2;
						enemyRow = enemyY[i] >> 2;

						// At every aligned cell an enemy tries to turn: first to its preferred
						// side, otherwise to the other side, which then becomes the preferred one;
						// if both are blocked it keeps its current direction.
						if (enemyDx[i] != 0) { // Moving horizontally, try to
												// turn up or down
							checkY = (enemyRow + enemyDir[i] + rows) % rows;
							if (grid[checkY][enemyCol] < 8) {
								enemyDy[i] = enemyDir[i];
								enemyDx[i] = 0;
							} else {
								checkY = (enemyRow - enemyDir[i] + rows) % rows;
								if (grid[checkY][enemyCol] < 8) {
									enemyDir[i] = -enemyDir[i];
									enemyDy[i] = enemyDir[i];
									enemyDx[i] = 0;
								}
							}
						} else { // Moving vertically, try to turn left or right
							checkX = (enemyCol + enemyHeading[i] + columns)
									% columns;
							if (grid[enemyRow][checkX] < 8) {
								enemyDx[i] = enemyHeading[i];
								enemyDy[i] = 0;
							} else {
								checkX = (enemyCol - enemyHeading[i] + columns)
										% columns;
								if (grid[enemyRow][checkX] < 8) {
									enemyHeading[i] *= -1;
									enemyDx[i] = enemyHeading[i];
									enemyDy[i] = 0;
								}
							}
						}
					}

					// Enemies always step 2 pixels from a start that is a multiple of 4, so they
					// pass every aligned position.
					enemyX[i] = (enemyX[i] + (enemyDx[i] * 2) + wrapWidth)
							% wrapWidth;
					enemyY[i] = (enemyY[i] + (enemyDy[i] * 2) + wrapHeight)
							% wrapHeight;

					// collision-check the sprite
					if (enemies[i].isCollidingWith(playerSprite)) {
						// While eating, contact sends the enemy to state 4; it is hidden below and
						// no longer tested, since only state 3 checks collisions.
						if (playerState != 2) {
							if (PlayerDataForm.effectsEnabled) {
								Vibrator.triggerVibrator(400);
								Madair.playSound(0);
							}
							playerState = 3;
							state = 2;

						} else if (playerState == 2) {
							enemyState[i] = 4;
							enemyTimer[i] = enemyEatPause;

							score += 100; // Increase the score by 100 points
							// Redraw score bar
							drawScore();

							if (PlayerDataForm.effectsEnabled) {
								Vibrator.triggerVibrator(400);
								Madair.playSound(1);
							}
						}
					}

					break;

				// Eaten by the player
				case 4 :

					if (enemyTimer[i] > 0) {
						enemyTimer[i]--;
					} else {
						// Return to the start point after a short wait
						enemyState[i] = 0;
						// After enemyEatPause (150) frames away, the enemy waits another 20 + 10 *
						// i frames at its start point.
						enemyTimer[i] = 20 + 10 * i;
					}

					break;
			}

			if (enemyDx[i] == 1) { // moving to the right

				enemyFrameBase = 0;
			} else if (enemyDx[i] == -1) { // moving to the left

				enemyFrameBase = 4;
			} else if (enemyDy[i] == -1) { // moving to the top

				enemyFrameBase = 2;
			} else if (enemyDy[i] == 1) {
				// moving to the bottom

				enemyFrameBase = 6;
			}

			if (enemyState[i] == 4) {
				enemies[i].setVisible(false);
			}

			// toggle between the two animation frames every 8 ticks, offset
			// per enemy
			enemyAnimTick[i]++;
			// Adding 2 * i shifts each enemy's 8-tick cycle by 2 ticks so the enemies do not
			// change frames in step.
			animFrame = ((enemyAnimTick[i] + (i * 2)) >> 3) & 1;

			enemies[i].setFrame(enemyFrameBase + animFrame);
			enemies[i].setPosition(enemyX[i], enemyY[i]);

		}
	}

	/**
	 * Submits the current score using SMS.
	 */
	private void submitScore() {
		System.gc();

		// StringBuffer appends a null player name as the text "null". The buffer is emptied
		// afterwards whether or not sendSMS succeeds, so the next submission starts empty.
		smsBuffer.append(smsPrefix).append(PlayerDataForm.playerName).append(
				"|");
		smsBuffer.append(score).append("|").append(level).append("|null");

		// Send SMS
		if (Madair.sendSMS(smsBuffer.toString())) {
			// If SMS was sent then show a confirmation
			showSmsSent();
		}

		smsBuffer.delete(0, smsBuffer.length());
	}

	/**
	 * Draws the current score.
	 */
	private void drawScore() {
		placeValue = 1;
		// animFrame and bonus are borrowed as scratch here, so any earlier value in them is
		// overwritten. Each pass extracts one decimal digit: score 1234 with placeValue 100 gives
		// (34 * 10) / 100 = 3. The units digit is drawn right-aligned at x = 56 and the sixth
		// digit at x = 36, so scores of a million or more show only their low six digits.
		for (animFrame = 1; animFrame < 7; animFrame++) {
			placeValue *= 10;
			bonus = (score % placeValue) * 10 / placeValue;
			bufferGraphics.drawImage(digitImages[bonus], 32 + (4 * (7 - animFrame)), 75, Graphics.RIGHT | Graphics.TOP);
		}
	}

	/**
	 * Draws the number of lives left.
	 */
	private void drawLives() {
		// The lives strip is 20 pixels wide; dots 5 pixels apart from x = 3 fit at most 4. Black
		// is restored because dot erasing draws with the current colour.
		bufferGraphics.setColor(0x00FFFFFF);
		bufferGraphics.fillRect(0, 75, 20, 10);
		for (int i = 0; i < lives; i++) {
			bufferGraphics.drawImage(dotImage, 3 + i * 5, 76, Graphics.LEFT
					| Graphics.TOP);
		}
		bufferGraphics.setColor(0x00000000);
	}

	/**
	 * Asks whether the player wants to request his Top.5 rank by SMS.
	 */
	private void showSmsPrompt() {
		// Paint white background first
		screenGraphics.setColor(0x00FFFFFF);
		screenGraphics.fillRect(0, 0, canvasWidth, canvasHeight + 10);
		screenGraphics.setColor(0x00000000);

		// Show the question
		screenGraphics.drawString("Wollen Sie Ihren Rang\n(" + score
				+ " Punkte)\nin der sms.top5\nBestenliste\nerfahren?", 2, 5,
				Graphics.LEFT | Graphics.TOP);

		// Flush UI to screen
		screenBuffer.blitToScreen(0, 0);
		Thread.yield();
		System.gc();
		Thread.yield();
	}

	/**
	 * Shows a confirmation message indicating that an SMS has been sent.
	 */
	private void showSmsSent() {
		// Paint white background first
		screenGraphics.setColor(0x00FFFFFF);
		screenGraphics.fillRect(0, 0, canvasWidth, canvasHeight + 10);
		screenGraphics.setColor(0x00000000);

		// Show "SMS sent" message
		screenGraphics.drawString("SMS gesendet", 14, 20, Graphics.LEFT
				| Graphics.TOP);

		// Flush UI to screen
		screenBuffer.blitToScreen(0, 0);

		// Sleep a little so the user sees that the SMS has been sent
		try {
			// This runs on the game loop thread, which stalls for this second.
			Thread.sleep(1000);
		} catch (Exception ex) {
			// Ignored
		}
	}

	// Drawing is done directly through the screen buffer
	public void paint(Graphics g) {
	}

	/**
	 * Basic event input
	 */

	protected void keyPressed(int keyCode) {
		// 50, 52, 54 and 56 are Canvas.KEY_NUM2, KEY_NUM4, KEY_NUM6 and KEY_NUM8; where
		// getGameAction already maps them, both switches write the same values. Only moveDx and
		// moveDy change here; updatePlayer applies them at the next aligned cell.
		switch (getGameAction(keyCode)) {
			case Canvas.UP :
				moveDy = -1;
				moveDx = 0;
				break;
			case Canvas.LEFT :
				moveDx = -1;
				moveDy = 0;
				break;
			case Canvas.RIGHT :
				moveDx = 1;
				moveDy = 0;
				break;
			case Canvas.DOWN :
				moveDy = 1;
				moveDx = 0;
				break;
			// During play FIRE leaves the game; once play has ended it only answers the SMS
			// prompt, and only while that is shown.
			case Canvas.FIRE :
				if (playing) {
					exitToHost();
				} else if (promptShown) {
					smsConfirmed = true;
				}
				break;
		}

		switch (keyCode) {
			case 50 : // up
				moveDy = -1;
				moveDx = 0;
				break;
			case 52 : // left
				moveDx = -1;
				moveDy = 0;
				break;
			case 54 : // right
				moveDx = 1;
				moveDy = 0;
				break;
			case 56 : // down
				moveDy = 1;
				moveDx = 0;
				break;
		}
	}

	protected void keyReleased(int keyCode) {
	}

	private void renderFrame() {
		try {
			// Draw the background on the double-buffer
			screenGraphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			
			spriteManager.paint(screenBuffer, -7, -8);
			
			screenBuffer.blitToScreen(0, 0);
		} catch (Exception ex) {
			System.out.println("Exception: " + ex);
		}
	}

	private void showWonSplash() {
		Image mapImage1 = null;
		Image mapImage2 = null;
		// Record the point at which we are entering this state
		stateStartMillis = System.currentTimeMillis();

		try {
			mapImage1 = Image.createImage("/madair_yw_1.png");
			mapImage2 = Image.createImage("/madair_yw_2.png");
		} catch (Exception ex) {
			System.out.println("Could not load splash Images");
		}

		screenGraphics.drawImage(mapImage1, 0, 0, Graphics.LEFT | Graphics.TOP);
		screenGraphics.drawImage(mapImage2, 0, mapImage1.getHeight(),
				Graphics.LEFT | Graphics.TOP);

		screenBuffer.blitToScreen(0, 0);

		mapImage1 = null;
		mapImage2 = null;
		System.gc();
	}

	// Displays level up screen
	private void showNextLevelSplash() {
		Image mapImage1 = null;
		Image mapImage2 = null;

		try {
			mapImage1 = Image.createImage("/madair_nl_1.png");
			mapImage2 = Image.createImage("/madair_nl_2.png");
		} catch (Exception ex) {
			System.out.println("Could not load splash Images");
		}

		// Record the point at which we are entering this state
		stateStartMillis = System.currentTimeMillis();

		// This next block draws the big picture
		screenGraphics.drawImage(mapImage1, 0, 0, Graphics.LEFT | Graphics.TOP);
		screenGraphics.drawImage(mapImage2, 0, mapImage1.getHeight(),
				Graphics.LEFT | Graphics.TOP);

		// Output the changes to the screen
		screenBuffer.blitToScreen(0, 0);

		mapImage1 = null;
		mapImage2 = null;
		System.gc();
	}

	private void showGameOverSplash() {
		Image mapImage1 = null;
		Image mapImage2 = null;

		try {
			mapImage1 = Image.createImage("/madair_go_1.png");
			mapImage2 = Image.createImage("/madair_go_2.png");
		} catch (Exception ex) {
			System.out.println("Could not load splash Images");
		}

		stateStartMillis = System.currentTimeMillis();
		screenGraphics.drawImage(mapImage1, 0, 0, Graphics.LEFT | Graphics.TOP);
		screenGraphics.drawImage(mapImage2, 0, mapImage1.getHeight(),
				Graphics.LEFT | Graphics.TOP);

		// Output the changes to the screen
		screenBuffer.blitToScreen(0, 0);

		mapImage1 = null;
		mapImage2 = null;
		System.gc();
	}

	private static byte[] spriteData;
	private static byte[] spriteMask;

	/**
	 * Returns null when opening fails, and the allocated buffer of len bytes when the read throws.
	 */
	private byte[] loadResource(String fileName, int len) {
		InputStream inputStream = null;
		byte[] buffer = null;

		try {
			inputStream = Connector.openInputStream("resource:" + fileName);
			buffer = new byte[len];
			inputStream.read(buffer);
			inputStream.close();
		} catch (Exception e) {
			System.out.println("Exception: please copy the " + fileName
					+ " from \\res to your class-files directory (CLASSPATH)!\n"
					+ e);
		}

		return buffer;
	}

	public void run() {
		stopped = false;

		while (true) {
			long frameStart = System.currentTimeMillis();

			update();

			// Sleeping only the rest of the frame budget keeps the rate steady: with frameDelay 80
			// and a 30 ms update the loop sleeps 50 ms; an update over budget only yields.
			int nextFrame = frameDelay
					- (int) (System.currentTimeMillis() - frameStart);

			if (nextFrame < 0) {
				Thread.yield();
			} else {
				try {
					Thread.sleep(nextFrame);
				} catch (InterruptedException e) {
				}
			}

			// stopped is checked after the sleep, so stop() or exitToHost() ends the loop only
			// after the current frame and its delay. run() clears stopped on entry, so a stop()
			// made before the thread starts has no effect.
			if (stopped) {
				break;
			}
		}
	}

	public void stop() {
		stopped = true;
	}

	/**
	 * stopped is set before the callback so the loop ends after its current frame, also when this
	 * runs from keyPressed on the input thread.
	 */
	protected void exitToHost() {
		stopped = true;
		System.gc();
		this.backListener.back(this);
	}

	private int nextRandom() {
		// With randomSeed in 1..30268 the product stays below 5.2 million, so the int never
		// overflows, and because 30269 is prime and 171 is not a multiple of it, the seed never
		// becomes 0. The seed is static and starts at 1, so each launch produces the same sequence
		// of directions.
		randomSeed = randomSeed * 171 % 30269;
		return randomSeed;
	}

	/**
	 * Points for a cleared region by index: 0 to 12 give 20, 13 to 21 give 40, 22 to 25 give 60,
	 * 26 to 29 give 80, 30 to 33 give 100, 34 to 38 give 120, 39 to 47 give 100, and 48 and above
	 * give 0.
	 */
	private int bonusFor(int region) {
		if (region > -1 && region < 13) {
			return 20;
		} else if (region < 22) {
			return 40;
		} else if (region < 26) {
			return 60;
		} else if (region < 30) {
			return 80;
		} else if (region < 34) {
			return 100;
		} else if (region < 39) {
			return 120;
		} else if (region < 42) {
			return 100;
		} else if (region < 45) {
			return 100;
		} else if (region < 48) {
			return 100;
		} else {
			return 0;
		}
	}

	private int eraseRegion(int region) {
		// Erase the region from the background and return its bonus kind
		bufferGraphics.setColor(0x00FFFFFF);
		// Cell corners are scaled to pixels and the box is widened by 3 pixels on the left and
		// top. Example: columns 2 to 4 on row 5 give fillRect(5, 17, 15, 6).
		int regionWidth = (regionBounds[region][2] - regionBounds[region][0])
				* 4;
		int regionHeight = (regionBounds[region][3] - regionBounds[region][1])
				* 4;
		bufferGraphics.fillRect(regionBounds[region][0] * 4 - 3,
				regionBounds[region][1] * 4 - 3, regionWidth + 7,
				regionHeight + 6);
		bufferGraphics.setColor(0x00000000);

		// Regions 45 to 47 give kind 2 (eating), 42 to 44 give 4 (warp) and 39 to 41 give 8
		// (speed); every other region gives 0. The caller adds up the kinds of all regions cleared
		// by one dot, so clearing two eating regions at once yields 2 + 2 = 4 and starts the warp
		// bonus instead.
		if (region < 48 && region > 44) {
			return 2;
		} else if (region < 48 && region > 41) {
			return 4;
		} else if (region < 48 && region > 38) {
			return 8;
		}
		
		return 0;
	}
}
