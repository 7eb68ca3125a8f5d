package app.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The jobs of play, one short run each through PoolGame as the MIDlet runs it. */
public class PlayTest {

	static final char LEFT = '\u0001', RIGHT = '\u0002', UP = '\u0003', DOWN = '\u0004',
			FIRE = '\u0005', SOFT = '\u0006';

	static final List<String> GAME_MENU = Arrays.asList("New Game", "Resume", "Sound: On", "Help",
			"About", "Exit");

	GameScript phone = new GameScript(176, 208, false);

	PoolGame game = phone.game;

	/** Cue ball and balls as x, z pairs; a ball off the table as MAX_VALUE. */
	static int[] places(PoolGame g) {
		int[] at = { g.cueBall.posX, g.cueBall.posZ };
		for (PoolTable b : g.balls) {
			at = Arrays.copyOf(at, at.length + 2);
			at[at.length - 2] = b.isAttached() ? b.posX : Integer.MAX_VALUE;
			at[at.length - 1] = b.isAttached() ? b.posZ : Integer.MAX_VALUE;
		}
		return at;
	}

	/** The same places as the record keeps them, to 1/64 inch. */
	static void assertSamePlaces(int[] expected, int[] actual) {
		for (int i = 0; i < expected.length; i++) {
			assertEquals("coordinate " + i, expected[i], actual[i], 512);
		}
	}

	@Test(timeout = 20000)
	public void keysAimZoomTiltAndOpenTheMenus() {
		int[] was = new int[2];
		phone.press(FIRE).press('E')
				.then(() -> {
					was[0] = game.cueAngle;
					was[1] = game.activeBall;
				})
				.press('4').then(() -> assertEquals(was[0] + 64 & 0x7fff, game.cueAngle))
				.press(RIGHT).press('6').then(() -> assertEquals(was[0] - 64 & 0x7fff, game.cueAngle))
				.press(UP).press('2').then(() -> {
					assertEquals(was[1] + 2, game.activeBall);
					assertTrue(phone.aimsAt(game.balls[was[1] + 2], 64));
				})
				.press(DOWN).then(() -> assertEquals("zoomed to the cue ball", 2359296, game.cameraDistance))
				.press('8').then(() -> {
					assertEquals(was[1] + 1, game.activeBall);
					assertTrue(phone.aimsAt(game.balls[was[1] + 1], 64));
				})
				.press('1').then(() -> assertEquals(2359296 - 589824, game.cameraDistance))
				.press('7').press('7').then(() -> assertEquals(2359296 + 589824, game.cameraDistance))
				.press('3').then(() -> assertEquals(1820 + 256, game.pitch))
				.press('9').press('9').then(() -> assertEquals(1820 - 256, game.pitch))
				.press('0').then(() -> {
					assertTrue(game.menuOpen && game.menu.isAttached());
					assertEquals("at the bottom", 208, game.menu.top + game.menu.height);
				})
				.press(SOFT).then(() -> assertEquals(GAME_MENU, GameScript.lines(phone.shownMenu())))
				.press(SOFT).then(() -> {
					assertNull(phone.shownMenu());
					assertFalse(game.menuOpen);
				}).runAll();
	}

	@Test(timeout = 20000)
	public void touchAimsAtTheTappedPointAndTurnsTheViewOffTheTable() {
		GameScript touch = new GameScript(240, 320, true);
		PoolGame g = touch.game;
		int[] was = new int[2];
		touch.press(FIRE).press('S')
				.tap(60, 150).then(() -> {
					assertTrue("aims left: " + g.cueAngle, g.cueAngle > 24576);
					assertEquals(g.cueAngle, g.yaw);
					was[0] = g.cueAngle;
				})
				.tap(180, 150).then(() -> {
					int right = g.cueAngle - was[0] & 0x7fff;
					assertTrue("turns right: " + right, right > 0 && right < 8192);
					was[0] = g.cueAngle;
					was[1] = g.yaw;
				})
				.drag(120, 10, 30, 0, 3).then(() -> {
					assertEquals(was[0], g.cueAngle);
					assertEquals(was[1] - 30 * 16, g.yaw);
				}).runAll();
	}

	@Test(timeout = 20000)
	public void holdingFireBuildsPowerShootsAndSpins() {
		int[] cue = new int[1];
		phone.press(FIRE).press('S')
				.then(() -> game.addChar(FIRE))
				.then(() -> cue[0] = game.cue.posZ)
				.then(() -> assertTrue("pulled back", game.cue.posZ < cue[0]))
				.press(LEFT).hold(FIRE, 4)
				.then(() -> {
					assertTrue("rolls along the cue", game.cueBall.velocity.z > 1000000);
					assertEquals(0, game.cueBall.velocity.x, 1000);
					assertTrue("left spin", game.spinX < 0);
				}).runAll();
	}

	@Test(timeout = 20000)
	public void touchDragBackPullsTheCueAndLettingGoShoots() {
		GameScript touch = new GameScript(240, 320, true);
		PoolGame g = touch.game;
		touch.press(FIRE).press('S')
				.drag(120, 260, 0, 8, 2).then(() -> assertEquals("pulled too little", 0, g.cueBall.velocity.z))
				.drag(120, 260, 0, 40, 4).then(() -> {
					assertTrue("shot: " + g.cueBall.velocity.z, g.cueBall.velocity.z > 2500000);
					assertEquals(0, g.cueBall.velocity.x, 1000);
				}).runAll();
	}

	@Test(timeout = 30000)
	public void breakEndsWhenAllBallsRestAndTheTurnPasses() {
		phone.press(FIRE).press('E').hold(FIRE, 30).waitShot()
				.then(() -> {
					assertFalse(game.breakShot);
					for (PoolTable b : game.balls) {
						assertTrue("at rest", !b.isAttached() || b.velocity.x == 0 && b.velocity.z == 0);
					}
					boolean potted = phone.attachedBalls() < 15;
					assertEquals("kept only after a pot without a foul", potted && !game.foul, game.playerTurn);
				}).runAll();
	}

	@Test(timeout = 30000)
	public void opponentPicksABallAimsAndShootsWithItsPortraitShown() {
		GameScript big = new GameScript(240, 320, false);
		PoolGame g = big.game;
		big.press(FIRE).press('S')
				.then(() -> {
					g.opponentLevel = 3;
					g.portraitImage = 41;
				})
				.miss().waitShot().then(() -> {
					assertFalse(g.playerTurn);
					assertTrue(g.portrait.isAttached());
					assertEquals(41, g.portrait.imageIndex);
					assertTrue(g.balls[g.activeBall].isAttached());
					assertTrue("aims at its ball", big.aimsAt(g.balls[g.activeBall], 1024));
				})
				.waitFor("the opponent shoots", () -> g.cueBall.velocity.z != 0 || g.cueBall.velocity.x != 0)
				.then(() -> {
					assertFalse(g.playerTurn);
					int kind = g.portrait.imageIndex;
					assertTrue("portrait " + kind, g.portrait.isAttached() && kind >= 41 && kind <= 43);
				}).runAll();
	}

	@Test(timeout = 30000)
	public void undoShotDuringTheShotPutsTheBallsBack() {
		int[][] racked = new int[1][];
		phone.press(FIRE).press('E')
				.then(() -> racked[0] = places(game))
				.hold(FIRE, 20).waitFor("the balls scatter", () -> game.balls[0].velocity.z != 0)
				.press(SOFT).then(() -> assertTrue(GameScript.lines(phone.shownMenu()).contains("Undo Shot")))
				.press('U').then(() -> {
					assertTrue(phone.attachedBalls() == 15 && game.cueBall.isAttached());
					assertSamePlaces(racked[0], places(game));
					assertEquals(0, game.cueBall.velocity.z);
					assertTrue(game.playerTurn && game.breakShot);
				}).runAll();
	}

	@Test(timeout = 30000)
	public void gameLeftByExitAfterTheBreakIsResumedAtTheNextStart() {
		int[][] left = new int[1][];
		phone.press(FIRE).press('S')
				.then(() -> phone.lineUp(game.balls[0], -1)).hold(FIRE, 6).waitShot()
				.then(() -> left[0] = places(game))
				.press('0').press(SOFT).press('E').run();
		assertTrue(phone.exited);
		GameScript again = phone.restart();
		PoolGame g = again.game;
		again.then(() -> assertEquals(GAME_MENU, GameScript.lines(again.shownMenu())))
				.press('R').then(() -> {
					assertNull(again.shownMenu());
					assertEquals(2, g.gameType);
					assertEquals(1, g.playerOneInfo.getValue());
					assertEquals(0, g.playerTwoInfo.getValue());
					assertTrue(g.playerTurn);
					assertEquals(14, again.attachedBalls());
					assertSamePlaces(left[0], places(g));
				}).runAll();
	}

	@Test(timeout = 30000)
	public void winShowsTheLastFiveResultsThenANewRack() {
		int[] older = { 2 << 8 | 7, 1, 8 << 8 | 4, 8 | 3, 3 << 8 | 8, 2, 8 << 8, 8, 5 << 8 | 8, 0 };
		phone.press(FIRE).press('E')
				.then(() -> {
					for (int i = 0; i < older.length; i++) {
						game.saveData[74 + 2 * i] = (byte) older[i];
						game.saveData[75 + 2 * i] = (byte) (older[i] >> 8);
					}
					for (PoolTable b : game.balls) {
						if (b != game.balls[7]) {
							b.drop();
						}
					}
					phone.lineUp(game.balls[7], 1);
				})
				.hold(FIRE, 6).waitFor("the results", () -> phone.box("You Win!", "You Lose") != null)
				.then(() -> assertEquals(Arrays.asList("You Win!", "1\t0\t+ $100", "2\t7\t-  $500",
						"8\t4\t+ $5,000", "3\t8\t-  $1,000", "8\t0\t+ $100"),
						GameScript.lines(phone.box("You Win!"))))
				.press(FIRE).then(() -> {
					assertNull(phone.box("You Win!"));
					assertEquals(15, phone.attachedBalls());
					assertTrue(game.breakShot && game.playerTurn);
					assertEquals(0, game.playerOneInfo.getValue());
				}).runAll();
	}
}
