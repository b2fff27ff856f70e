/*
 * Drives the SquidAttack MIDlet end to end in MicroEmulator's headless host, and also calls the
 * Scores store directly. start captures System.out into a buffer, launches the MIDlet and waits
 * for its first screen. end destroys the MIDlet if it is still current, then prints the captured
 * output. Tests move between screens through choose and command, which call the MIDlet's
 * commandAction and wait for the screen to change. They read and write private game state by
 * reflection, and waitFor polls because the game runs on its own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test starts the MIDlet afresh in MicroEmulator's headless host (with an
 * empty in-memory record store) and uses it as a player would.
 */
public class SquidAttackTest {
	/**
	 * Kept so end can restore the real console.
	 */
	private final PrintStream stdout = System.out;
	/**
	 * Autoflush is set on its PrintStream, so console.toString sees each printed line without
	 * waiting.
	 */
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();

	private MIDlet midlet;
	private Display display;
	private List menu;

	@Before
	public void start() {
		// Redirected before launch so the MIDlet's own prints are captured too.
		System.setOut(new PrintStream(console, true));
		// Remembered so the wait below cannot accept a MIDlet left over from an earlier test.
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--appclasspath", "target/classes", "SquidAttack"});
		// Also requires a current screen, which makes the List cast below valid once the wait
		// ends.
		waitFor(() -> {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			return m != null && m != before && m.getClass().getName().equals("SquidAttack") && Display.getDisplay(m).getCurrent() != null;
		});
		midlet = MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		menu = (List) display.getCurrent();
	}

	@After
	public void end() throws Exception {
		// The exit test already ended the MIDlet, so it is destroyed only if it is still current.
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
		System.setOut(stdout);
		// Replays what the test printed so it still shows in the test output.
		stdout.print(console);
	}

	@Test
	public void startShowsTheMenu() {
		String[] items = {"New game", "Story", "About", "High scores", "Exit"};
		assertEquals("Attack of the Squids", menu.getTitle());
		assertEquals(items.length, menu.size());
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], menu.getString(i));
			assertNotNull(menu.getImage(i));
		}
	}

	@Test
	public void playScoresLosesLivesAndSavesTheScore() throws Exception {
		final Canvas canvas = (Canvas) choose(0);
		// The game loop runs on this thread as soon as a new game is chosen.
		assertTrue(((Thread) get(canvas, "t")).isAlive());
		final Sprite plane = (Sprite) get(canvas, "sprt_plane");
		final Sprite shot = ((Sprite[]) get(canvas, "sprt_vulcan"))[0];
		final Sprite[] squids = (Sprite[]) get(canvas, "sprt_jelly");

		// No squids but those the test places.
		field(canvas, "spawn_counter").setInt(canvas, Integer.MAX_VALUE);
		for (int i = 0; i < squids.length; i++) {
			squids[i].setVisible(false);
		}

		final int x = plane.getX();
		// Holding LEFT moves the plane on the game thread, so the test waits for X to drop before
		// releasing.
		key(canvas, Canvas.LEFT, true);
		waitFor(() -> plane.getX() < x);
		key(canvas, Canvas.LEFT, false);
		key(canvas, Canvas.GAME_A, true);
		// GAME_A has no visible effect, only the console line.
		waitFor(() -> console.toString().contains("Button A"));
		key(canvas, Canvas.GAME_A, false);

		// A squid that leaves the bottom costs 5, but the score stays at least 0.
		squids[4].setPosition(0, canvas.getHeight() - 1);
		squids[4].setVisible(true);
		// The squid at the last row falls off on the next tick and is hidden; 0 minus 5 is held at
		// 0.
		waitFor(() -> !squids[4].isVisible());
		assertEquals(0, get(canvas, "score"));

		// A shot that hits a squid removes it and scores 10.
		for (int i = 0; i < 2; i++) {
			key(canvas, Canvas.FIRE, true);
			waitFor(shot::isVisible);
			key(canvas, Canvas.FIRE, false);
			// The squid is placed 60 pixels from the visible shot so they collide; the first pass
			// waits for score 10, the second for 20.
			squids[i].setPosition(shot.getX(), shot.getY() - 60);
			squids[i].setVisible(true);
			final int score = 10 * (i + 1);
			waitFor(() -> (Integer) get(canvas, "score") == score);
			assertFalse(squids[i].isVisible());
		}

		// Each squid on the plane costs a life, then falls off the bottom (-5),
		// even while every explosion is still showing.
		for (Sprite explosion : (Sprite[]) get(canvas, "sprt_explosion")) {
			// Far off screen, so they cover nothing while keeping every explosion slot in use.
			explosion.setPosition(0, -1000);
			explosion.setVisible(true);
		}
		// lives 1 uses squids[2] and waits for 1 life, lives 0 uses squids[3] and waits for 0;
		// each squid then falls off, so the score goes 20, 15, 10.
		for (int lives = 1; lives >= 0; lives--) {
			crash(canvas, plane, squids[3 - lives]);
			final int left = lives;
			waitFor(() -> (Integer) get(canvas, "lives") == left);
		}
		// With no lives left this crash ends the game, and 10 is saved at place 1 of the empty
		// table.
		crash(canvas, plane, squids[4]);
		waitFor(() -> (Integer) get(canvas, "score_position") == 1);
		assertTrue((Boolean) get(canvas, "game_over"));

		assertEquals(10, Scores.readScores()[0].score);
		command("cmd_back");
		// Back returns to the menu; the first line of the High scores screen shows the saved 10.
		assertTrue(text((Form) choose(3), 0).endsWith("  10\n"));
	}

	@Test
	public void backStopsTheGameAndNewGameStartsAFreshOne() {
		Displayable first = choose(0);
		Thread firstThread = (Thread) get(first, "t");
		// Restart from the game screen builds a new canvas and stops the old thread.
		Displayable second = command("cmd_restart");
		assertFalse(firstThread.isAlive());
		Thread secondThread = (Thread) get(second, "t");
		assertTrue(secondThread.isAlive());

		assertSame(menu, command("cmd_back"));
		assertFalse(secondThread.isAlive());
	}

	@Test
	public void storyAndAboutShowTheirTextAndGoBack() {
		String[][] screens = {{"Story", "The year 2010"}, {"About", "developed by Alex Sample"}};
		for (int i = 0; i < screens.length; i++) {
			Form form = (Form) choose(i + 1);
			assertEquals(screens[i][0], form.getTitle());
			assertTrue(text(form, 0).contains(screens[i][1]));
			assertSame(menu, command("cmd_back"));
		}
	}

	@Test
	public void highScoresListsTheTableBestFirst() {
		// Entries show the save date as day.month.year.
		String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
		Scores.saveScore(20);
		Scores.saveScore(50);
		Form form = (Form) choose(3);
		assertEquals("High scores", form.getTitle());
		assertEquals(2, form.size());
		assertEquals("01. " + today + "  50\n", text(form, 0));
		assertEquals("02. " + today + "  20\n", text(form, 1));

		// 50, 20 and 1 to 8 make exactly ten entries, with 1 in place 10.
		for (int i = 1; i <= 8; i++) {
			Scores.saveScore(i);
		}
		// The asserts below still use the form fetched earlier, so revisiting refills that same
		// Form.
		command("cmd_back");
		choose(3);
		assertEquals(10, form.size());
		assertEquals("10. " + today + "  1\n", text(form, 9));
	}

	@Test
	public void exitStopsTheGameAndEndsTheMidlet() {
		Thread game = (Thread) get(choose(0), "t");
		// Not choose(4): the ended MIDlet's display keeps its last screen.
		menu.setSelectedIndex(4, true);
		((CommandListener) midlet).commandAction(List.SELECT_COMMAND, menu);
		assertFalse(game.isAlive());
		// Once ended, the MIDlet is no longer the bridge's current one.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void emptyScoreTableHasTenEmptyPlacesAndIsListed() {
		ScoreData[] table = Scores.readScores();
		assertEquals(10, table.length);
		for (int i = 0; i < table.length; i++) {
			// An empty place has time 0, which the listing prints as 1.1.1970.
			assertEquals(0, table[i].time);
			assertEquals(0, table[i].score);
		}
		Scores.listScores();
		assertTrue(console.toString().contains("High scores:"));
		assertTrue(console.toString().contains("Record 9: 1.1.1970 0"));
	}

	@Test
	public void saveScorePlacesShiftsDownAndKeepsTen() throws Exception {
		long now = System.currentTimeMillis();
		// saveScore returns the 1-based place, or -1 if not placed. 50 takes place 1, 70 pushes it
		// to 2 and takes 1, and 10 comes third.
		assertEquals(1, Scores.saveScore(50));
		assertEquals(1, Scores.saveScore(70));
		assertEquals(3, Scores.saveScore(10));
		// A tie places below the scores already there.
		for (int place = 3; place <= 9; place++) {
			assertEquals(place, Scores.saveScore(40));
		}
		// The table is then 70, 50, seven 40s and 10. Another 10 would tie below the last place,
		// and 5 is lower, so neither fits. 20 takes place 10 and pushes the old 10 out.
		assertEquals(-1, Scores.saveScore(10));
		assertEquals(-1, Scores.saveScore(5));
		assertEquals(10, Scores.saveScore(20));

		ScoreData[] table = Scores.readScores();
		int[] expected = {70, 50, 40, 40, 40, 40, 40, 40, 40, 20};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], table[i].score);
		}
		// The time saved is the clock reading when the score was saved.
		assertTrue(table[0].time >= now && table[0].time <= System.currentTimeMillis());

		// Stored as "time:score", ten records.
		RecordStore store = RecordStore.openRecordStore("squid_scores", false);
		assertEquals(10, store.getNumRecords());
		// Record 1 holds the best entry.
		assertEquals(table[0].time + ":70", new String(store.getRecord(1)));
		store.closeRecordStore();
	}

	/** Picks a main menu item as the phone's select key does; returns the screen shown. */
	private Displayable choose(int item) {
		menu.setSelectedIndex(item, true);
		return act(List.SELECT_COMMAND, menu);
	}

	/** Sends one of the MIDlet's own commands from the current screen; returns the screen shown. */
	private Displayable command(String name) {
		return act((Command) get(midlet, name), display.getCurrent());
	}

	private Displayable act(Command command, final Displayable from) {
		((CommandListener) midlet).commandAction(command, from);
		// If the action leaves the same screen current, this wait times out.
		waitFor(() -> display.getCurrent() != from);
		return display.getCurrent();
	}

	/** Presses or releases the key of a game action on the keypad. */
	private void key(Canvas canvas, int action, boolean down) {
		// Maps the game action to this device's key code.
		int code = canvas.getKeyCode(action);
		if (down) {
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
		} else {
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
		}
	}

	/** Puts a squid on the plane once the plane is back on screen. */
	private void crash(Canvas canvas, final Sprite plane, Sprite squid) {
		waitFor(plane::isVisible);
		squid.setPosition(plane.getX(), plane.getY());
		squid.setVisible(true);
		// Done when the hit hides the plane or, on the last life, when the game ends.
		waitFor(() -> !plane.isVisible() || (Boolean) get(canvas, "game_over"));
	}

	private static String text(Form form, int i) {
		return ((StringItem) form.get(i)).getText();
	}

	private static void waitFor(BooleanSupplier condition) {
		// Ten seconds at most, checking every 5 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// An interrupted wait fails the test.
				throw new AssertionError(e);
			}
		}
	}

	private static Object get(Object o, String name) {
		try {
			return field(o, name).get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object o, String name) throws NoSuchFieldException {
		// getDeclaredField searches only the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
