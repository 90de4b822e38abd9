package kk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSetup;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;

/**
 * Battles in the real Robocode engine, which loads kk.Vogelgrippe* from the robots directory that the build fills.
 */
public class VogelgrippeTest
{
	// Our robot in the middle facing north, a SittingDuck due south: the first sweep finds it on its fourth turn.
	static final RobotSetup[] DUEL = { new RobotSetup(400.0, 300.0, 0.0), new RobotSetup(400.0, 100.0, 0.0) };

	static RobocodeEngine engine;
	static List<ITurnSnapshot> turns = new ArrayList<>();
	static BattleResults[] results;

	@BeforeClass
	public static void startEngine() {
		engine = new RobocodeEngine(new File("target"));
		engine.addBattleListener(new BattleAdaptor() {
			public void onTurnEnded(TurnEndedEvent e) {
				// Snapshots from every round pile up in arrival order, so a list index is not the
				// turn number within a round.
				turns.add(e.getTurnSnapshot());
			}

			public void onBattleCompleted(BattleCompletedEvent e) {
				results = e.getSortedResults();
			}
		});
	}

	@AfterClass
	public static void closeEngine() {
		engine.close();
	}

	/** Runs a battle and returns the winner's results. */
	static BattleResults battle(int rounds, String robots, RobotSetup... setups) {
		// The listener keeps appending across battles, so without this clear the turn indices
		// would point into an earlier battle.
		turns.clear();
		// Null setups let the engine place robots at random. The true argument blocks until the
		// battle is over, so results is set before it is read.
		engine.runBattle(new BattleSpecification(new BattlefieldSpecification(800, 600), rounds, 450, 0.1, 100, false,
				engine.getLocalRepository(robots), setups.length > 0 ? setups : null), true);
		// Sorted results put the first-ranked robot at index 0.
		return results[0];
	}

	static IRobotSnapshot me(int turn) {
		for(IRobotSnapshot robot : turns.get(turn).getRobots())
			if(robot.getName().equals("kk.Vogelgrippe*")) return robot;
		throw new AssertionError("kk.Vogelgrippe* is not in the battle");
	}

	static int alive(int turn) {
		int count = 0;
		for(IRobotSnapshot robot : turns.get(turn).getRobots())
			if(robot.getState() != RobotState.DEAD) count++;
		return count;
	}

	@Test
	public void destroysSittingDuckEveryRound() {
		BattleResults winner = battle(3, "kk.Vogelgrippe*,sample.SittingDuck");
		assertEquals("kk.Vogelgrippe*", winner.getTeamLeaderName());
		assertEquals(3, winner.getFirsts());
		assertTrue(winner.getBulletDamage() > 0);
	}

	@Test
	public void takesTheNextTargetWhenItsTargetDies() {
		BattleResults winner = battle(3, "kk.Vogelgrippe*,sample.SittingDuck,sample.SittingDuck");
		assertEquals("kk.Vogelgrippe*", winner.getTeamLeaderName());
		assertEquals(3, winner.getFirsts());
	}

	@Test
	public void spinsOnTheSpotAfterWinning() {
		battle(1, "kk.Vogelgrippe*,sample.SittingDuck", DUEL);
		int won = 0;
		while(alive(won) > 1) won++;
		// Its three turns on the spot take over 100 turns; the first 15 leave it time to stop.
		for(int turn = won + 15; turn < won + 75; turn++) {
			assertEquals(0, me(turn).getVelocity(), 0);
			// Zero velocity with a heading that changes every turn means turning on the spot.
			assertNotEquals(me(turn - 1).getBodyHeading(), me(turn).getBodyHeading(), 0);
		}
	}

	@Test
	public void shootingTurnsOnlyTheGunRed() {
		battle(1, "kk.Vogelgrippe*,sample.SittingDuck", DUEL);
		assertEquals(Color.green.getRGB(), me(0).getBodyColor());
		boolean shotWhileApproaching = false;
		for(int turn = 0; turn < turns.size(); turn++) {
			IRobotSnapshot robot = me(turn);
			assertNotEquals("Robocode's default body colour", 0xFF29298C, robot.getBodyColor());
			// At least one turn must show a red gun on a still blue body.
			shotWhileApproaching |= robot.getGunColor() == Color.red.getRGB() && robot.getBodyColor() == Color.blue.getRGB();
		}
		assertTrue(shotWhileApproaching);
	}

	@Test
	public void movesOffAfterHittingAWallOrARobot() {
		battle(5, "kk.Vogelgrippe*,sample.RamFire,sample.Walls");
		Set<RobotState> hits = EnumSet.noneOf(RobotState.class);
		// Starting at 1 keeps turn - 1 valid, and stopping 20 short keeps turn + 20 in the list.
		for(int turn = 1; turn + 20 < turns.size(); turn++) {
			RobotState hit = me(turn).getState();
			// Left out: no hit, a disabled robot, the end of a round, and any death in the next 20 turns (a kill or the win).
			if(hit != RobotState.HIT_WALL && hit != RobotState.HIT_ROBOT || me(turn).getEnergy() <= 0
					|| turns.get(turn + 20).getRound() != turns.get(turn).getRound()
					|| alive(turn + 20) != alive(turn - 1) || alive(turn + 20) < 2) continue;
			hits.add(hit);
			boolean movedOff = false;
			// Moving again counts, and so does being stopped by the other kind of obstacle, as between a wall and a
			// robot that pushes; after ramming a robot, ramming again counts too, since it keeps ramming its target.
			for(int next = turn + 1; next <= turn + 20; next++) {
				IRobotSnapshot after = me(next);
				RobotState state = after.getState();
				movedOff |= after.getVelocity() != 0 || state == RobotState.HIT_ROBOT
						|| state == RobotState.HIT_WALL && hit == RobotState.HIT_ROBOT;
			}
			assertTrue(hit + " in round " + turns.get(turn).getRound() + ", turn " + turns.get(turn).getTurn(), movedOff);
		}
		// Both kinds of hit must have passed the filter, so a battle where every hit was left out
		// fails.
		assertEquals(EnumSet.of(RobotState.HIT_WALL, RobotState.HIT_ROBOT), hits);
	}

	@Test
	public void teamNeverTracksATeammate() {
		BattleResults winner = battle(3, "kk.VogelgrippeTeam*,sample.SittingDuck");
		StringBuilder output = new StringBuilder();
		for(ITurnSnapshot turn : turns)
			for(IRobotSnapshot robot : turn.getRobots())
				if(robot.getName().startsWith("kk.Vogelgrippe")) output.append(robot.getOutputStreamSnapshot());
		assertFalse(output.toString().contains("Tracking kk.Vogelgrippe"));
		assertTrue(output.toString().contains("Tracking sample.SittingDuck"));
		assertTrue(winner.getTeamLeaderName().startsWith("kk.VogelgrippeTeam"));
		assertEquals(3, winner.getFirsts());
	}

	@Test
	public void angleRules() {
		Vogelgrippe robot = new Vogelgrippe();
		assertEquals(180, robot.normalRelativeAngle(180), 0);
		assertEquals(-179.5, robot.normalRelativeAngle(-179.5), 0);
		// The range is (-180, 180]. -180 comes back as 180, while 180 stays.
		assertEquals(180, robot.normalRelativeAngle(-180), 0);
		assertEquals(-90, robot.normalRelativeAngle(270), 0);
		// -710 + 720 = 10, and 1270 - 1440 = -170.
		assertEquals(10, robot.normalRelativeAngle(-710), 0);
		assertEquals(-170, robot.normalRelativeAngle(1270), 0);
		assertEquals(7.5, robot.abs(-7.5), 0);
		assertEquals(7.5, robot.abs(7.5), 0);
	}
}
