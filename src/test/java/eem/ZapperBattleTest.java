package eem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.RoundEndedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.RobotState;

// The robot as the engine runs it: one battle against sample.TrackFire, which fires back, read turn by turn.
public class ZapperBattleTest {

	static final String ZAPPER = "eem.zapper*";
	static final int ROUNDS = 5;
	static Battle battle;

	static class Battle extends BattleAdaptor {
		final StringBuilder console = new StringBuilder();
		final Set<String> zapperHits = new HashSet<String>();
		final Set<String> zapperShots = new HashSet<String>();
		final Set<String> enemyShots = new HashSet<String>();
		final Set<String> enemyHits = new HashSet<String>();
		int rounds = 0;
		int zapperTurns = 0;
		int zapperMovingTurns = 0;
		BattleResults[] results;

		@Override
		public void onTurnEnded(TurnEndedEvent e) {
			int zapperIndex = -1;
			boolean zapperAlive = false;
			for (IRobotSnapshot robot : e.getTurnSnapshot().getRobots()) {
				if (robot.getName().equals(ZAPPER)) {
					zapperIndex = robot.getRobotIndex();
					zapperAlive = robot.getState() != RobotState.DEAD;
					console.append(robot.getOutputStreamSnapshot());
					zapperTurns++;
					if (robot.getVelocity() != 0) {
						zapperMovingTurns++;
					}
				}
			}
			for (IBulletSnapshot bullet : e.getTurnSnapshot().getBullets()) {
				String id = rounds + "/" + bullet.getOwnerIndex() + "/" + bullet.getBulletId();
				boolean mine = bullet.getOwnerIndex() == zapperIndex;
				(mine ? zapperShots : enemyShots).add(id);
				// a hit in the turn the robot dies, or after, never reaches its event handlers
				if (bullet.getState() == BulletState.HIT_VICTIM && zapperAlive) {
					(mine ? zapperHits : enemyHits).add(id);
				}
			}
		}

		@Override
		public void onRoundEnded(RoundEndedEvent e) {
			rounds++;
		}

		@Override
		public void onBattleCompleted(BattleCompletedEvent e) {
			results = e.getSortedResults();
		}

		BattleResults zapperResults() {
			for (BattleResults r : results) {
				if (r.getTeamLeaderName().equals(ZAPPER)) {
					return r;
				}
			}
			throw new AssertionError("eem.zapper* is not in the results");
		}

		// every match of regex in the robot's console, each as its groups
		List<String[]> matches(String regex) {
			List<String[]> found = new ArrayList<String[]>();
			Matcher m = Pattern.compile(regex).matcher(console);
			while (m.find()) {
				String[] groups = new String[m.groupCount() + 1];
				for (int i = 0; i < groups.length; i++) {
					groups[i] = m.group(i);
				}
				found.add(groups);
			}
			return found;
		}

		String[] last(String regex) {
			List<String[]> found = matches(regex);
			assertTrue("no line " + regex, found.size() > 0);
			return found.get(found.size() - 1);
		}
	}

	@BeforeClass
	public static void fight() {
		RobocodeEngine.setLogMessagesEnabled(false);
		RobocodeEngine engine = new RobocodeEngine(new File(System.getProperty("robocode.home")));
		battle = new Battle();
		engine.addBattleListener(battle);
		engine.runBattle(new BattleSpecification(ROUNDS, new BattlefieldSpecification(800, 600),
				engine.getLocalRepository(ZAPPER + ",sample.TrackFire")), true);
		engine.close();
	}

	@Test
	public void fightsTheBattleMovingAndIsRanked() {
		assertEquals(ROUNDS, battle.rounds);
		assertEquals(2, battle.results.length);
		assertTrue(battle.zapperResults().getScore() > 0);
		assertTrue("it moves", battle.zapperMovingTurns > battle.zapperTurns / 2);
	}

	@Test
	public void aimsFiresAndDamagesTheEnemy() {
		assertTrue(battle.zapperResults().getBulletDamage() > 0);
		assertTrue(battle.zapperHits.size() > 0);
	}

	@Test
	public void gunTreeGrowsFromRoundToRound() {
		List<String[]> sizes = battle.matches("tree size (\\d+)");
		assertEquals(ROUNDS, sizes.size());
		for (int i = 1; i < sizes.size(); i++) {
			assertTrue(Integer.parseInt(sizes.get(i)[1]) > Integer.parseInt(sizes.get(i - 1)[1]));
		}
	}

	@Test
	public void surfingMakesMostEnemyShotsMiss() {
		// a robot that stands still takes nearly every shot of TrackFire, which aims straight at it
		assertTrue(battle.enemyHits.size() < battle.enemyShots.size() / 2);
	}

	@Test
	public void consoleStatisticsAgreeWithTheBattle() {
		assertEquals(ROUNDS, battle.matches("Round ended").size());
		String[] mine = battle.last("(?m)^my hit ratio (\\d+)/(\\d+)");
		String[] enemy = battle.last("(?m)^enemy hit ratio (\\d+)/(\\d+)");
		assertEquals(battle.zapperHits.size(), Integer.parseInt(mine[1]));
		// a shot fired just before the robot dies is not counted by it
		int fired = Integer.parseInt(mine[2]);
		assertTrue(fired <= battle.zapperShots.size() && fired >= battle.zapperShots.size() - ROUNDS);
		assertEquals(battle.enemyHits.size(), Integer.parseInt(enemy[1]));
	}
}
