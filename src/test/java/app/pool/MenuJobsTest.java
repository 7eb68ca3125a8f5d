package app.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import app.asset.Painter;

/** The jobs of the menus, run as a user would with the keypad of a 176 x 208 phone. */
public class MenuJobsTest {

	static final char DOWN = '\u0004', UP = '\u0003', FIRE = '\u0005', SOFT = '\u0006';

	GameScript phone = new GameScript(176, 208, false);

	void assertMainMenu(GameScript s, String sound) {
		assertEquals(Arrays.asList("New Game", sound, "Help", "About", "Exit"),
				GameScript.lines(s.shownMenu()));
	}

	@Test(timeout = 20000)
	public void startShowsTheSplashThenTheMainMenu() {
		phone.then(() -> {
			assertTrue("splash presented", phone.frames > 0);
			assertMainMenu(phone, "Sound: On");
		}).run();
	}

	@Test(timeout = 20000)
	public void newGameRacksTheChosenGame() {
		phone.press(FIRE)
				.then(() -> assertEquals(Arrays.asList("Straight Pool", "Eight Ball", "Nine Ball",
						"Practice", "Opponent", "Back"), GameScript.lines(phone.shownMenu())))
				.press(DOWN).press(DOWN).press(FIRE)
				.then(() -> {
					assertNull(phone.shownMenu());
					assertEquals(PoolGame.class.getName(), phone.game.getClass().getName());
					assertEquals(3, phone.game.gameType);
					assertEquals(9, phone.attachedBalls());
					assertTrue(phone.game.cueBall.isAttached());
					assertTrue(phone.game.breakShot && phone.game.playerTurn);
				}).run();
	}

	@Test(timeout = 20000)
	public void opponentChoiceSticks() {
		phone.press(FIRE).press("O")
				.then(() -> assertEquals(Arrays.asList("Shana\t$100", "Shawn\t$500", "Sharon\t$1,000",
						"Shemp\t$5,000 ", "Visible: On"), GameScript.lines(phone.shownMenu())))
				.press(UP).press(FIRE)
				.then(() -> assertEquals("Visible: Off", phone.shownMenu().currentText().toString()))
				.press(DOWN).press(DOWN).press(DOWN).press(FIRE)
				.then(() -> {
					assertEquals(2, phone.game.opponentLevel);
					assertEquals(0, phone.game.portraitImage);
				})
				.press("B").press("E").run();
		GameScript again = phone.restart();
		again.then(() -> {
			assertEquals(2, again.game.opponentLevel);
			assertEquals(0, again.game.portraitImage);
		}).run();
	}

	@Test(timeout = 20000)
	public void soundToggleIsRememberedAtTheNextStart() {
		phone.press(DOWN).press(FIRE)
				.then(() -> {
					assertTrue(phone.game.muted);
					assertMainMenu(phone, "Sound: Off");
				}).press(FIRE).then(() -> assertFalse(phone.game.muted)).press(FIRE).run();
		GameScript again = phone.restart();
		again.then(() -> {
			assertTrue(again.game.muted);
			assertMainMenu(again, "Sound: Off");
		}).run();
	}

	@Test(timeout = 20000)
	public void helpScrollsAndCloses() {
		phone.press("H")
				.then(() -> assertNull(phone.shownMenu()))
				.press('8')
				.then(() -> assertTrue("scrolled down", help().offsetY < 0))
				.press('2')
				.then(() -> assertEquals(0, help().offsetY))
				.press(FIRE)
				.then(() -> assertMainMenu(phone, "Sound: On")).run();
	}

	Painter help() {
		return help(phone);
	}

	static Painter help(GameScript s) {
		for (Painter p = s.game.firstChild; p != null; p = p.nextSibling) {
			if (p.toString() != null && p.toString().length() > 100) {
				return p;
			}
		}
		throw new AssertionError("no help text");
	}

	/** The attached node showing image kind, found on the root. */
	Painter image(GameScript s, int kind) {
		for (Painter p = s.game.firstChild; p != null; p = p.nextSibling) {
			if (p.imageIndex == kind) {
				return p;
			}
		}
		throw new AssertionError("no image " + kind);
	}

	@Test(timeout = 20000)
	public void pointerOpensHelpAndScrollsItWithItsArrows() {
		GameScript touch = new GameScript(240, 320, true);
		touch.tapOn(() -> {
			Painter item = touch.shownMenu().firstChild;
			while (item.key != 'H') {
				item = item.nextSibling;
			}
			return item;
		}).then(() -> assertNull(touch.shownMenu()))
				.tapOn(() -> image(touch, 21))
				.then(() -> assertTrue("scrolled down", help(touch).offsetY < 0))
				.tapOn(() -> image(touch, 20))
				.then(() -> assertEquals(0, help(touch).offsetY))
				.tapOn(() -> image(touch, 22))
				.then(() -> assertEquals('H', (char) touch.shownMenu().focus.key)).run();
	}

	@Test(timeout = 20000)
	public void aboutShowsItsBoxAndClosesOnAKey() {
		phone.press("A")
				.then(() -> {
					assertNull(phone.shownMenu());
					Painter box = phone.game.firstChild;
					while (GameScript.lines(box).size() != 4) {
						box = box.nextSibling;
					}
					assertNotNull(box);
				})
				.press('7')
				.then(() -> assertMainMenu(phone, "Sound: On")).run();
	}

	@Test(timeout = 20000)
	public void exitSavesTheRecordAndClosesTheMidlet() {
		phone.press(UP).press(FIRE).then(() -> {
			throw new AssertionError("still running");
		}).run();
		assertTrue(phone.exited);
		assertEquals(94, phone.record().length);
	}

	@Test(timeout = 20000)
	public void missingFontStillShowsTheMenu() {
		phone.files.put("/f10.bin", null);
		phone.then(() -> {
			assertEquals(5, GameScript.lines(phone.shownMenu()).size());
			assertEquals(0, app.asset.Label.getFont().getLineHeight());
		}).press(UP).press(FIRE).run();
		assertTrue(phone.exited);
	}

	@Test(timeout = 20000)
	public void recordOfTheWrongLengthStartsAfresh() {
		byte[] old = new byte[10];
		Arrays.fill(old, (byte) 1);
		phone.records.put("vegaspool", old);
		phone.then(() -> {
			assertMainMenu(phone, "Sound: On");
			assertEquals("no saved game", 127, phone.game.saveData[11]);
		}).run();
		assertEquals(94, phone.record().length);
	}

	@Test(timeout = 20000)
	public void missingHelpTextGivesAnEmptyBoxThatCloses() {
		phone.files.put("/help.txt", null);
		phone.press("H").then(() -> assertNull(phone.shownMenu()))
				.press(FIRE).then(() -> assertMainMenu(phone, "Sound: On")).run();
	}
}
