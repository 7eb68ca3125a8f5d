package app.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rule branches of PoolGame: each shot is lined up on the racked table and played with the
 * keys, then the scores, groups, fouls, turn and end of the game are read.
 */
public class RulesTest {

	static final char FIRE = '\u0005', UP = '\u0003', SOFT = '\u0006';

	GameScript phone = new GameScript(176, 208, false);

	PoolGame game = phone.game;

	/** Racks the game of menu key type and runs setup in the first frame of play. */
	static GameScript rack(GameScript s, char type, Runnable setup) {
		return s.press(FIRE).press(type).then(setup);
	}

	/** Shoots ball into the bottom corner pocket of side (-1 left, 1 right). */
	GameScript pot(int ball, int side) {
		return phone.then(() -> phone.lineUp(game.balls[ball], side)).hold(FIRE, 6);
	}

	/** The same with top spin, so that the cue ball follows the ball into the pocket. */
	static GameScript potAndScratch(GameScript s, int ball) {
		return s.then(() -> s.lineUp(s.game.balls[ball], -1)).then(() -> s.game.addChar(FIRE))
				.press(UP).hold(FIRE, 10);
	}

	static GameScript waitMessage(GameScript s, String text) {
		return s.waitFor(text, () -> s.game.message.isAttached() && text.equals(s.game.message.toString()));
	}

	static GameScript waitResults(GameScript s) {
		return s.waitFor("the results", () -> s.box("You Win!", "You Lose") != null);
	}

	/** Takes every other ball off the table. */
	static void keepOnly(PoolGame g, int... kept) {
		for (int i = 0; i < 15; i++) {
			if (Arrays.binarySearch(kept, i) < 0) {
				g.balls[i].drop();
			}
		}
	}

	int one() {
		return game.playerOneInfo.getValue();
	}

	int two() {
		return game.playerTwoInfo.getValue();
	}

	@Test(timeout = 30000)
	public void firstPotAfterTheBreakDecidesTheGroups() {
		rack(phone, 'E', () -> { });
		pot(2, -1).waitShot().then(() -> {
			assertFalse("no groups on the break", game.solids || game.stripes);
			assertTrue(game.playerTurn);
			assertEquals(1, one());
		});
		pot(9, 1).waitShot().then(() -> {
			assertTrue(game.stripes && !game.solids);
			assertEquals("Stripes ", game.playerOneInfo.toString());
			assertEquals("the solid of the break goes to the opponent", 1, two());
			assertEquals(1, one());
			assertTrue(game.playerTurn);
		});
		pot(3, -1).waitShot().then(() -> {
			assertEquals("a solid is the opponent's", 2, two());
			assertEquals(1, one());
			assertFalse(game.playerTurn);
		}).runAll();
	}

	@Test(timeout = 30000)
	public void eightSunkBeforeItsTurnLosesTheGame() {
		rack(phone, 'E', () -> { });
		pot(2, -1).waitShot();
		pot(7, -1);
		waitMessage(phone, "8 Ball");
		waitResults(phone).then(() -> assertEquals(Arrays.asList("You Lose", "2\t0\t-  $100"),
				GameScript.lines(phone.box("You Lose")).subList(0, 2))).runAll();
	}

	@Test(timeout = 30000)
	public void lowBallFoulWhenNothingOrAHigherBallIsHitFirst() {
		rack(phone, 'N', () -> { });
		waitMessage(phone.miss(), "Low Ball Foul").waitShot().then(() -> {
			assertFalse(game.playerTurn);
			assertEquals("ball in hand for the opponent", -1152000, game.cueBall.posZ);
		}).runAll();
		GameScript nine = new GameScript(176, 208, false);
		PoolGame g = nine.game;
		rack(nine, 'N', () -> nine.lineUp(g.balls[8], -1)).hold(FIRE, 6);
		waitMessage(nine, "Low Ball Foul").waitShot().then(() -> {
			assertTrue("the 9 is spotted again", g.balls[8].isAttached() && g.balls[8].posZ > 0);
			assertEquals(9, nine.attachedBalls());
			assertEquals(0, g.playerOneInfo.getValue());
			assertFalse(g.playerTurn);
		}).runAll();
	}

	@Test(timeout = 30000)
	public void nineSunkWinsUnlessOnAFoul() {
		rack(phone, 'N', () -> {
			keepOnly(game, 8);
			game.firstBall = 8;
		});
		waitResults(pot(8, -1))
				.then(() -> assertEquals("1\t0\t+ $100", GameScript.lines(phone.box("You Win!")).get(1)))
				.press(FIRE).then(() -> assertEquals(9, phone.attachedBalls())).runAll();
		GameScript foul = new GameScript(176, 208, false);
		PoolGame g = foul.game;
		rack(foul, 'N', () -> {
			keepOnly(g, 8);
			g.firstBall = 8;
		});
		waitMessage(potAndScratch(foul, 8), "Scratch").waitFor("the turn passes", () -> !g.playerTurn)
				.then(() -> {
					assertNull("the game goes on", foul.box("You Win!", "You Lose"));
					assertTrue("the 9 is spotted again", g.balls[8].isAttached());
				}).runAll();
	}

	@Test(timeout = 30000)
	public void scratchReturnsTheBallsPocketedOnThatShot() {
		rack(phone, 'S', () -> { });
		waitMessage(potAndScratch(phone, 0), "Scratch").waitShot().then(() -> {
			assertTrue("ball 1 is back", game.balls[0].isAttached() && game.balls[0].posZ > 0);
			assertEquals(15, phone.attachedBalls());
			assertEquals(0, one());
			assertTrue(game.cueBall.isAttached());
			assertEquals("at the head spot", -1152000, game.cueBall.posZ);
			assertFalse(game.playerTurn);
		}).runAll();
	}

	@Test(timeout = 30000)
	public void straightPoolEndsWhenAPlayerReachesEight() {
		rack(phone, 'S', () -> {
			game.playerOneInfo.setNumber(6);
			game.playerTwoInfo.setNumber(7);
			game.ballDiff = -1;
		});
		pot(0, -1).waitShot().then(() -> {
			assertEquals(7, one());
			assertNull(phone.box("You Win!", "You Lose"));
			assertTrue(game.playerTurn);
		});
		waitResults(pot(1, -1))
				.then(() -> assertEquals("8\t7\t+ $100", GameScript.lines(phone.box("You Win!")).get(1)))
				.press(FIRE).then(() -> {
					assertEquals(15, phone.attachedBalls());
					assertEquals(0, one() + two());
				}).runAll();
	}

	@Test(timeout = 60000)
	public void opponentAimsAtTheBallTheRulesAllowIt() {
		rack(phone, 'N', () -> {
			game.opponentLevel = 3;
			keepOnly(game, 2, 5, 8);
			game.firstBall = 2;
			game.balls[2].setPosition(10 * 32768, 45056, 20 * 32768);
			game.balls[8].setPosition(-10 * 32768, 45056, 40 * 32768);
			phone.lineUp(game.balls[5], -1);
			game.cueBall.setPosition(0, 45056, -20 * 32768);
		});
		phone.miss().waitShot().then(() -> {
			assertFalse(game.playerTurn);
			assertEquals("the lowest ball, not the easy 6", 2, game.activeBall);
			assertTrue(phone.aimsAt(game.balls[2], 1024));
		}).runAll();
		GameScript eight = new GameScript(176, 208, false);
		PoolGame g = eight.game;
		rack(eight, 'E', () -> {
			g.opponentLevel = 3;
			g.solids = true;
			keepOnly(g, 0, 7);
			eight.lineUp(g.balls[0], -1);
			g.balls[7].setPosition(0, 45056, 30 * 32768);
			g.cueBall.setPosition(0, 45056, -20 * 32768);
		});
		eight.miss().waitShot().then(() -> {
			assertFalse(g.playerTurn);
			assertEquals("its stripes are down: the 8", 7, g.activeBall);
			assertTrue(eight.aimsAt(g.balls[7], 1024));
		}).runAll();
		GameScript stripes = new GameScript(176, 208, false);
		PoolGame s = stripes.game;
		rack(stripes, 'E', () -> {
			s.opponentLevel = 3;
			s.solids = true;
			keepOnly(s, 7, 8);
			s.balls[8].setPosition(-4 * 32768, 45056, 28 * 32768);
			s.balls[7].setPosition(20 * 32768, 45056, 44 * 32768);
			s.cueBall.setPosition(0, 45056, -20 * 32768);
		});
		stripes.miss().waitShot().waitFor("the opponent's shot", () -> !s.cue.isAttached())
				.waitFor("its end", () -> s.cue.isAttached() || stripes.box("You Win!") != null).then(() -> {
					assertTrue("its 9 is up: a shot that drops the 8 too is not taken", s.balls[7].isAttached());
					assertNull(stripes.box("You Win!"));
				}).runAll();
	}

	@Test(timeout = 30000)
	public void undonePotDoesNotKeepTheTurn() {
		rack(phone, 'S', () -> { });
		pot(0, -1).waitShot();
		pot(1, -1).waitFor("ball 2 drops", () -> {
			boolean sunk = !game.balls[1].isAttached();
			if (sunk) {
				game.addChar(SOFT);
			}
			return sunk;
		}).then(() -> game.removeChar(SOFT)).press('U').then(() -> {
			assertTrue(game.balls[1].isAttached());
			assertEquals(1, one());
			assertTrue(game.playerTurn);
		});
		phone.miss().waitShot().then(() -> assertFalse("a miss passes the turn", game.playerTurn)).runAll();
	}
}
