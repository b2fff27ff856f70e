/*
 * Builds the main menu and three text forms once, then sends every command through commandAction,
 * which returns to the menu on BACK commands and otherwise acts on the item selected in the main
 * menu. Starting a game creates a fresh GCanvas with back and new-game commands and this object as
 * listener, so those commands arrive here too. Before a canvas is replaced or dropped, its loop is
 * told to stop and its worker thread is joined, so only one game loop runs at a time. The
 * high-score form is rebuilt from Scores.readScores on each visit.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class SquidAttack extends MIDlet implements CommandListener {
	// This constant can be used in various dialogs.
	public final String game_title = "Attack of the Squids";

	// Display of the midlet.
	private Display display;

	// Main game.
	private GCanvas canvas;

	// Main menu.
	private List main_menu;
	/**
	 * Built once and reused on every visit; high_scores is cleared and refilled each time it is
	 * shown.
	 */
	private Form high_scores;
	private Form about;
	private Form story;

	// Commands.
	private Command cmd_restart;
	private Command cmd_ok;
	private Command cmd_back;

	// Main menu item bullet.
	private Image img_menuitem;

	/**
	 * Constructor for entire game.
	 */
	public SquidAttack() {

	}

	/**
	 * startApp.
	 */
	public void startApp() {
		// Obtain the display.
		display = Display.getDisplay(this);

		// Only build the UI the first time the midlet is started.
		if (main_menu == null) {
			// Load images.
			try {
				// If loading fails, img_menuitem stays null and the menu items below are appended
				// without an icon.
				img_menuitem = Image.createImage("/menu_icon.png");
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Define commands.
			cmd_restart = new Command("New game", Command.SCREEN, 1);
			// commandAction dispatches on command type rather than identity, so cmd_restart
			// (SCREEN) and cmd_ok (OK) take the same branch.
			cmd_ok = new Command("Ok", Command.OK, 0);
			cmd_back = new Command("Back", Command.BACK, 0);

			// Create main menu.
			main_menu = new List(game_title, List.IMPLICIT);
			main_menu.addCommand(cmd_ok);
			main_menu.append("New game", img_menuitem);
			main_menu.append("Story", img_menuitem);
			main_menu.append("About", img_menuitem);
			main_menu.append("High scores", img_menuitem);
			main_menu.append("Exit", img_menuitem);
			main_menu.setCommandListener(this);

			// About.
			about = new Form("About");
			about.addCommand(cmd_back);
			about.append("\"" + game_title + "\" was developed by Alex Sample. "
				+ "\n\nFor more details about this little game, as well as some of "
				+ "my other projects, see: http://games.example.");
			about.setCommandListener(this);

			// Story.
			story = new Form("Story");
			story.append("The year 2010, and on a routine mission into outer "
				+ "space you stumble upon a terrible surprise - an invasion force "
				+ "of unbelievable magnitude is headed for earth. You quickly "
				+ "radio it in, but earth is unprepared and with your loved ones "
				+ "in mind you set out on a doomed mission to hinder the invasion "
				+ "- hopefully long enough for earth to stand a fighting chance."
				+ "\n\nThe end is unavoidable, but is how long you can hold them "
				+ "off that'll matter in the end.\n\nGood luck pilot!");
			story.addCommand(cmd_back);
			story.setCommandListener(this);

			// High scores.
			high_scores = new Form("High scores");
			high_scores.addCommand(cmd_back);
			high_scores.setCommandListener(this);
		}

		// Get this ball rolling.
		display.setCurrent(main_menu);
	}

	/**
	 * pauseApp.
	 */
	public void pauseApp() {

	}

	/**
	 * destroyApp.
	 */
	public void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stop();
			try {
				// Waits until run() sees the stop flag and leaves its loop, which takes at most
				// one update, draw and frame sleep.
				canvas.t.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			canvas = null;
		}
	}

	/**
	 * commandAction.
	 */
	public void commandAction(Command cmd, Displayable current) {
		switch (cmd.getCommandType()) {
			case Command.SCREEN:
			case Command.OK:
				// Both SCREEN and OK commands act on the item currently selected in the main menu,
				// whichever screen issued them.
				switch (main_menu.getSelectedIndex()) {
					case 0:
						display_new_game();
					break;

					case 1:
						display.setCurrent(story);
					break;

					case 2:
						display.setCurrent(about);
					break;

					case 3:
						display_high_scores();
					break;

					case 4:
						// Stops and joins any running game thread before the MIDlet reports itself
						// destroyed.
						destroyApp(true);
						notifyDestroyed();
					break;
				}
			break;

			case Command.BACK:
				display_main_menu();
			break;
		}
	}

	/**
	 * displays the main menu after making sure gamecanvas got cleaned up.
	 */
	public void display_main_menu() {
		if (canvas != null) {
			canvas.stop();
			try {
				canvas.t.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			canvas = null;
		}
		display.setCurrent(main_menu);
	}

	/**
	 * starts a new game, stopping any game still running.
	 */
	public void display_new_game() {
		if (canvas != null) {
			canvas.stop();
			try {
				canvas.t.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			canvas = null;
		}

		// A new canvas is created for each game, so score, lives and sprites all start fresh.
		canvas = new GCanvas(display);
		canvas.addCommand(cmd_back);
		canvas.addCommand(cmd_restart);
		canvas.setCommandListener(this);
		// start() loads images and launches the worker thread; it runs before the canvas is shown.
		canvas.start();
		display.setCurrent(canvas);
	}

	/**
	 * show a neatly arranged table.
	 */
	public void display_high_scores() {
		// Without clearing, repeated visits would append the table again below the old one.
		high_scores.deleteAll();

		ScoreData[] sd = Scores.readScores();
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getDefault());

		// 10 places.
		String value = "";
		for (int i = 0; i < sd.length; i++) {
			// readScores pads missing places with time-0 entries; saveScore keeps them behind any
			// positive score, so the first one marks the end of real records.
			if (sd[i].time == 0) {
				break;
			}

			cal.setTime(new Date(sd[i].time));
			value = "";

			// Pads the place number to two digits: i=0 gives "01. ", i=9 gives "10. ".
			if (i < 9) {
				value += "0";
			}
			value +=  (i+1) + ". ";

			// Day and month are zero-padded the same way, so day 5 of month 3 prints as "05.03.".
			int date = cal.get(Calendar.DATE);
			if (date < 10) {
				value += "0";
			}
			value += date + ".";

			int month = (cal.get(Calendar.MONTH) + 1);
			if (month < 10) {
				value += "0";
			}
			value += month + ".";
			value += cal.get(Calendar.YEAR);
			value += "  ";
			value += sd[i].score;

			high_scores.append(value + "\n");
		}

		display.setCurrent(high_scores);
	}
}
