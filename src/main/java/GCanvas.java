import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Game screen whose own thread runs update() then draw() each frame, sleeping frameDelay ms in
 * between, until stop() is called.
 */
public class GCanvas extends GameCanvas implements Runnable {
	// Layer iteration used when determining which layers to
	// move and in what manner.
	private int layer_itr = 3;

	// Determines how many tiles to display in each direction.
	private int total_columns = 11;
	/**
	 * Half of these rows (10 × 48 = 480 px) is the distance the star layers jump back when they
	 * wrap in update().
	 */
	private int total_rows = 20;

	// The allowed positions for the plane will be min/max'ed by these values.
	private int sprt_plane_minX, sprt_plane_maxX;

	// Number of background tiles stacked vertically.
	private int background_length = 3;

	// Display of the midlet.
	private Display display;

	// Actual worker thread.
	protected Thread t;

	// Thread managing variables.
	private volatile boolean sleeping;
	private long frameDelay;

	// Layer (image) manager.
	private LayerManager layers;

	// Layers (images).
	private TiledLayer background;
	private TiledLayer stars_1; // Starry sky #1.
	private TiledLayer stars_2; // Starry sky #2.

	// Random number generator.
	private Random random;

	// Game objects, including sprites.
	private Sprite sprt_plane;				// Player.
	private Sprite[] sprt_vulcan = new Sprite[10];	// Bullets fired from player.
	private Sprite[] sprt_explosion = new Sprite[6];// Explosions.
	private Sprite[] sprt_jelly = new Sprite[5];  // Enemies.

	// Images for the various layers.
	private Image img_stars;
	private Image img_vulcan;
	private Image img_jelly;
	private Image img_explosion;
	private Image img_life;

	// Very basic variables.
	private boolean game_over = false;

	// Retain the previous direction, so that holding a direction speeds up
	// the plane. In the default state, it is invalid.
	private int previous_direction = -1;

	// Used to delay firing bullets.
	private int delay_shot = 0;

	// Allows us to keep the plane out of the picture for a little while after
	// dying, so that we don't suddenly spawn on top of an enemy and die again.
	private int dead_counter = 0;

	// How long we must wait before the jelly fish can spawn again.
	private int spawn_counter = 0;

	// Players current score, and lives.
	private int score = 0;
	private int lives = 2;

	// Maximum number of frames between spawning new enemies.
	private int spawn_max_delay = 150;

	// Keep the players local score position.
	private int score_position = -1;

	/**
	 * Create new GCanvas.
	 */
	public GCanvas(Display display) {
		// With false, key events are still delivered as well as being available through
		// getKeyStates().
		super(false);
		this.display = display;
		// Each frame takes at least this many milliseconds, plus the time spent in update() and
		// draw().
		frameDelay = 15;
	}

	/**
	 * Initialize game.
	 */
	public void start() {
		// Initialize random.
		random = new Random();

		// Load/create all images.
		try {
			// Create manager.
			layers = new LayerManager();
			// The view window starts at y = 15 and draw() paints it at screen y = 15, so layer
			// coordinates equal screen coordinates and the top 15 px stay free for the title.
			layers.setViewWindow(0, 15, getWidth(), getHeight() - 15);

			// Load images.
			img_stars = Image.createImage("/stars.png");
			img_vulcan = Image.createImage("/vulcan.png");
			img_jelly = Image.createImage("/jelly.png");
			img_explosion = Image.createImage("/explosion.png");
			img_life = Image.createImage("/life.png");

			// Create images used for layers and other sprites.
			stars_1 = new TiledLayer(total_columns, total_rows, img_stars, 48, 48);
			stars_2 = new TiledLayer(total_columns, total_rows, img_stars, 48, 48);
			// All three cells use tile 1, making the layer 900 px tall and uniform, so it can wrap
			// by any multiple of 300 px.
			background = new TiledLayer(1, background_length, Image.createImage("/background.png"), 270, 300);
			sprt_plane = new Sprite(Image.createImage("/plane.png"), 13, 16);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Now generate the stars. We only do them for the uppermost half and then
		// spread them all over the screen.
		for (int y = 0; y < total_rows/2; y++) {
			for (int x = 0; x < total_columns; x++) {
				// Roughly half the cells get a star; the rest keep the empty tile 0.
				if (Math.abs(random.nextInt() % 8) > 3) {
					stars_1.setCell(x, y, Math.abs(random.nextInt() % 8) + 1);
					stars_2.setCell(x, y, Math.abs(random.nextInt() % 8) + 1);
				}
			}
		}

		// Copy the stars to the lower half.
		for (int y = total_rows/2; y < total_rows; y++) {
			for (int x = 0; x < total_columns; x++) {
				// Because both halves are identical, the layer repeats every 480 px, which is what
				// lets update() jump it back by that much without a visible seam.
				stars_1.setCell(x, y, stars_1.getCell(x, y - total_rows/2));
				stars_2.setCell(x, y, stars_2.getCell(x, y - total_rows/2));
			}
		}

		// Fill the background column.
		for (int y = 0; y < background_length; y++) {
			background.setCell(0, y, 1);
		}

		// Now set all positions and add the layers to the manager.
		background.setPosition((getWidth() - background.getWidth()) / 2, -1*background.getHeight() + getHeight());
		stars_1.setPosition((getWidth() - stars_1.getWidth()) / 2, -1*stars_1.getHeight() + getHeight());
		stars_2.setPosition((getWidth() - stars_2.getWidth()) / 2, -1*stars_2.getHeight() + getHeight());

		// Set player position and limits.
		sprt_plane.setPosition(getWidth()/2 - sprt_plane.getWidth()/2, getHeight() - 25);
		sprt_plane_minX = 0;
		// Keeps the plane's right edge on screen.
		sprt_plane_maxX = getWidth() - sprt_plane.getWidth();

		// Append the plane to the stack of layers.
		layers.append(sprt_plane);

		// Create all explosion objects.
		for (int i = 0; i < sprt_explosion.length; i++) {
			sprt_explosion[i] = new Sprite(img_explosion, 21, 21);
			sprt_explosion[i].setVisible(false);
			// Plays the frames back down to 0 and up again.
			sprt_explosion[i].setFrameSequence(new int[] {3, 2, 1, 0, 1, 2, 3});
			layers.append(sprt_explosion[i]);
		}

		// Spawn all needed enemy objects. We set animations here as well.
		for (int i = 0; i < sprt_jelly.length; i++) {
			sprt_jelly[i] = new Sprite(img_jelly, 21, 21);
			sprt_jelly[i].setVisible(false);
			sprt_jelly[i].setFrameSequence(new int[] {0, 1, 2, 1});
			layers.append(sprt_jelly[i]);
		}

		// Now create the 'bullets' used for the player.
		for (int i = 0; i < sprt_vulcan.length; i++) {
			sprt_vulcan[i] = new Sprite(img_vulcan, 13, 12);
			sprt_vulcan[i].setVisible(false);
			layers.append(sprt_vulcan[i]);
		}

		// Manager is ready, add all layers.
		layers.append(stars_1);
		layers.append(stars_2);
		layers.append(background);

		// Start the thread.
		sleeping = false;
		// A new thread is started for each game; stop() only sets a flag, so callers join t to
		// wait for it to end.
		t = new Thread(this);
		t.start();
	}

	/**
	 * Stop/exit game.
	 */
	public void stop() {
		// The loop ends after finishing its current frame, not immediately.
		sleeping = true;
	}

	/**
	 * Main worker loop.
	 */
	public void run() {
		// Graphics image which we paint to.
		Graphics graphics = getGraphics();

		// Main loop.
		while (!sleeping) {
			update();
			draw(graphics);

			try {
				Thread.sleep(frameDelay);
			} catch (InterruptedException e) {
			}
		}

		System.out.println("Thread exiting...");
	}

	/**
	 * Update the position of various objects.
	 */
	private void update() {
		// Actual layers to move.
		switch (layer_itr) {
			case 3:
				stars_1.move(0, 1);
				stars_2.move(0, 2);
				layer_itr--;
			break;

			case 2:
				stars_2.move(0, 2);
				layer_itr--;
			break;

			case 1:
				stars_1.move(0, 1);
				stars_2.move(0, 2);
				layer_itr = 3;
			break;

			default:
				// Shouldn't happen.
			break;
		}

		// Scroll the background, wrapping it around when it reaches the top.
		if (background.getY() == 0) {
			background.setPosition((getWidth() - background.getWidth()) / 2, -1*background.getHeight() + 300);
		}
		else {
			background.move(0, 1);
		}

		// Don't want to wait for the layers to shift off the screen before resetting them.
		if (stars_1.getY() >= 0) {
			stars_1.setPosition(stars_1.getX(), stars_1.getY() - (total_rows/2)*48);
		}
		if (stars_2.getY() >= 0) {
			stars_2.setPosition(stars_2.getX(), stars_2.getY() - (total_rows/2)*48);
		}

		// Don't perform any more updates if the game is over.
		if (game_over) {
			return;
		}

		// Decide to decrease spawn_max_delay every now and then.
		if (System.currentTimeMillis() % 20 == 0) {
			if (spawn_max_delay > 10) {
				spawn_max_delay--;
			}
		}

		// Every now and then, move to the next frame of the player.
		if (System.currentTimeMillis() % 5 == 0) {
			sprt_plane.nextFrame();
		}

		// Move explosions.
		for (int i = 0; i < sprt_explosion.length; i++) {
			// Update object positions.
			if (sprt_explosion[i].isVisible() == true) {
				// Explosions drift down 2 px per frame along with the scenery.
				sprt_explosion[i].move(0, 2);

				// Update animation object.
				if (System.currentTimeMillis() % 3 == 0) {
					sprt_explosion[i].nextFrame();
				}

				// Remove if it goes off screen.
				if (sprt_explosion[i].getY() > getHeight()) {
					sprt_explosion[i].setVisible(false);
				}
			}
		}

		// Move shots.
		for (int i = 0; i < sprt_vulcan.length; i++) {
			if (sprt_vulcan[i].isVisible() == true) {
				sprt_vulcan[i].move(0, -2);

				// If the shot exits the GCanvas.
				if (sprt_vulcan[i].getY() < -15) {
					sprt_vulcan[i].setVisible(false);
				}

				// Collision check to each of the enemies.
				for (int j = 0; j < sprt_jelly.length; j++) {
					// If we do hit one (pixel-level collision check).
					if (sprt_vulcan[i].collidesWith(sprt_jelly[j], true)) {
						// Remove the bullet.
						sprt_vulcan[i].setVisible(false);

						// Remove the enemy.
						sprt_jelly[j].setVisible(false);

						// Increase score.
						score += 10;

						// Spawn explosion at this point.
						for (int k = 0; k < sprt_explosion.length; k++) {
							// Find an explosion to spawn.
							if (sprt_explosion[k].isVisible() == false) {
								// Obtain position from the dead enemy.
								sprt_explosion[k].setPosition(sprt_jelly[j].getX(), sprt_jelly[j].getY());
								sprt_explosion[k].setVisible(true);
								break;
							}
						}

						// Done; each bullet can only hit one enemy.
						break;
					}
				}
			}
		}

		// Move enemies.
		for (int i = 0; i < sprt_jelly.length; i++) {
			// Move if visible.
			if (sprt_jelly[i].isVisible() == true) {
				// Sway.
				sprt_jelly[i].move(random.nextInt() % 2, 2 + random.nextInt() % 2);

				// Handle collisions.
				if (sprt_jelly[i].collidesWith(sprt_plane, true) == true) {
					// Spawn explosion at this point.
					for (int j = 0; j < sprt_explosion.length; j++) {
						// Find an explosion to spawn, else take the last one.
						if (sprt_explosion[j].isVisible() == false || j == sprt_explosion.length - 1) {
							// Obtain position from the player.
							sprt_explosion[j].setPosition(sprt_plane.getX(), sprt_plane.getY());
							sprt_explosion[j].setVisible(true);

							// Remove the player.
							sprt_plane.setVisible(false);

							// Check if the gamer has any lives left.
							if (lives == 0) {
								// Remove everything from the screen.
								for (int k = 0; k < sprt_explosion.length; k++) {
									sprt_explosion[k].setVisible(false);
								}
								for (int k = 0; k < sprt_jelly.length; k++) {
									sprt_jelly[k].setVisible(false);
								}
								for (int k = 0; k < sprt_vulcan.length; k++) {
									sprt_vulcan[k].setVisible(false);
								}

								// Declare 'game over' state.
								game_over = true;
							}
							else {
								// Reduce number of lives.
								lives--;
							}

							// Wait for 30 ticks before allowing the gamer to return.
							dead_counter = 30;
							break;
						}
					}
				}

				// If the enemy goes off the screen, just remove it, they're not going anywhere.
				if (sprt_jelly[i].getY() > getHeight()) {
					sprt_jelly[i].setVisible(false);

					// Decrease score.
					score -= 5;
					if (score < 0) {
						score = 0;
					}
				}
				else {
					// Every now and then we update the animation for the jelly objects.
					if (System.currentTimeMillis() % 4 == 0) {
						sprt_jelly[i].nextFrame();
					}
				}
			}
			// We should display some more enemies.
			else {
				// Spawn a jelly if the counter's done.
				if (spawn_counter <= 0 && game_over == false) {
					sprt_jelly[i].setVisible(true);
					// x stays within 0 .. width - 22, keeping the 21 px sprite inside the screen;
					// y = -21 places it just above the top edge.
					sprt_jelly[i].setPosition(Math.abs(random.nextInt() % (getWidth()-21)), -21);

					// Pick how long to wait for the next spawn.
					spawn_counter = Math.abs(random.nextInt()) % spawn_max_delay;
				}
			}
		}

		// Decrement spawn counter.
		spawn_counter--;

		// If the player has just died and we've waited for the right time,
		// enable the player again.
		if (dead_counter != 0) {
			dead_counter--;
			if (dead_counter == 0) {
				sprt_plane.setVisible(true);
			}
		}

		// Handle keys.
		int KEYS = getKeyStates();

		// Handle Left/Right directions.
		if ((KEYS & LEFT_PRESSED) != 0 && dead_counter == 0) {
			if (sprt_plane.getX() > sprt_plane_minX) {
				// If it's the second time in a row.
				if (previous_direction == LEFT) {
					sprt_plane.move(-2, 0);
				}
				else {
					sprt_plane.move(-1, 0);
				}

				previous_direction = LEFT;
			}
		}
		else if ((KEYS & RIGHT_PRESSED) != 0 && dead_counter == 0 && sprt_plane.getX() < sprt_plane_maxX) {
			// If it's the second time in a row.
			if (previous_direction == RIGHT) {
				sprt_plane.move(2, 0);
			}
			else {
				sprt_plane.move(1, 0);
			}

			previous_direction = RIGHT;
		}

		// Handle fire button.
		if (delay_shot == 0 && (KEYS & FIRE_PRESSED) != 0 && dead_counter == 0) {
			// The next available Vulcan is selected.
			for (int i = 0; i < sprt_vulcan.length; i++) {
				if (sprt_vulcan[i].isVisible() == false) {
					// From the plane.
					sprt_vulcan[i].setRefPixelPosition(sprt_plane.getX(), sprt_plane.getY());
					sprt_vulcan[i].setVisible(true);
					delay_shot = 14;
					break;
				}
			}
		}
		else if (delay_shot > 0) {
			delay_shot--;
		}

		// Handles A/B/C/D keys.
		if ((KEYS & GAME_A_PRESSED) != 0) {
			System.out.println("Button A");
		}
		if ((KEYS & GAME_B_PRESSED) != 0) {
			System.out.println("Button B");
		}
		if ((KEYS & GAME_C_PRESSED) != 0) {
			System.out.println("Button C");
		}
		if ((KEYS & GAME_D_PRESSED) != 0) {
			System.out.println("Button D");
		}

		// Default state until a new key is pressed.
		if ((KEYS & LEFT_PRESSED) == 0 && (KEYS & RIGHT_PRESSED) == 0) {
			previous_direction = -1;
		}

		// Check if the game has just ended.
		if (game_over) {
			// Returns the 1-based place, or -1 if the score did not qualify.
			score_position = Scores.saveScore(score);
			AlertType.ERROR.playSound(display);
		}
	}

	/**
	 * Render image.
	 */
	private void draw(Graphics graphics) {
		///// We paint the infobar.
		// Draw the title in black.
		graphics.setColor(0, 0, 0);
		graphics.drawString("Attack of the Squids", this.getWidth()/2, 0, Graphics.TOP | Graphics.HCENTER);

		// Color used for the overlay.
		graphics.setColor(128, 128, 255);

		///// We take care of the rest with the LayerManager.
		layers.paint(graphics, 0, 15);

		///// The overlay is painted after the layers so it stays on top.
		// Draw score.
		graphics.drawString(Integer.toString(score), this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);

		// Show number of lives.
		int lives_x = 0;
		// Shows spare lives only; the life being played has no icon.
		for (int i = 0; i < lives; i++) {
			graphics.drawImage(img_life, lives_x + 1, getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
			lives_x += 7; // Space the life icons 7 pixels apart.
		}

		if (game_over) {
			// Make a rounded rectangle right in the middle.
			graphics.drawRoundRect(10, 50, getWidth()-20, getHeight()-100, 10, 10);

			// Print text.
			if (score_position == -1) {
				// With no placement there is a single line, centred vertically; otherwise two
				// lines are stacked around the centre.
				graphics.drawString("Game Over", this.getWidth()/2, this.getHeight()/2 - Font.getDefaultFont().getHeight()/2, Graphics.TOP | Graphics.HCENTER);
			}
			else {
				graphics.drawString("Game Over", this.getWidth()/2, this.getHeight()/2 - Font.getDefaultFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("You placed #" + score_position, this.getWidth()/2, this.getHeight()/2 + Font.getDefaultFont().getHeight()/2, Graphics.TOP | Graphics.HCENTER);
			}
		}

		// Copies the off-screen buffer to the display; nothing drawn this frame appears before
		// this call.
		flushGraphics();
	}
}
