package eem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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

	/**
	 * Loads the robot and finds it by exact name in snapshots and results, so it must match the
	 * engine's name for it, asterisk included.
	 */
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
			// Stays -1 when the robot is not in the snapshot; no owner index is negative, so then
			// every bullet counts as the enemy's.
			int zapperIndex = -1;
			boolean zapperAlive = false;
			for (IRobotSnapshot robot : e.getTurnSnapshot().getRobots()) {
				if (robot.getName().equals(ZAPPER)) {
					zapperIndex = robot.getRobotIndex();
					zapperAlive = robot.getState() != RobotState.DEAD;
					console.append(robot.getOutputStreamSnapshot());
					// Counts every turn the robot is in the snapshot, dead or alive; moving means
					// any nonzero velocity.
					zapperTurns++;
					if (robot.getVelocity() != 0) {
						zapperMovingTurns++;
					}
				}
			}
			for (IBulletSnapshot bullet : e.getTurnSnapshot().getBullets()) {
				// Round, owner and bullet id make the key, so a bullet seen on many turns counts
				// once, and equal ids of other rounds or owners stay apart.
				String id = rounds + "/" + bullet.getOwnerIndex() + "/" + bullet.getBulletId();
				boolean mine = bullet.getOwnerIndex() == zapperIndex;
				(mine ? zapperShots : enemyShots).add(id);
				// hits after the robot died never reach its event handlers (that of the turn it dies in may not)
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
				// Index 0 holds the whole match, 1..groupCount the groups.
				String[] groups = new String[m.groupCount() + 1];
				for (int i = 0; i < groups.length; i++) {
					groups[i] = m.group(i);
				}
				found.add(groups);
			}
			return found;
		}

		// hits and shots in the last line of a statistic, none when it was never printed
		int[] lastCounts(String statistic) {
			// (?m) lets ^ match at each line start; the last line is the running total, e.g. "my
			// hit ratio 12/40" gives {12, 40}.
			List<String[]> found = matches("(?m)^" + statistic + " (\\d+)/(\\d+)");
			if (found.isEmpty()) {
				return new int[] { 0, 0 };
			}
			String[] last = found.get(found.size() - 1);
			return new int[] { Integer.parseInt(last[1]), Integer.parseInt(last[2]) };
		}
	}

	@BeforeClass
	public static void fight() throws IOException {
		// robocode.home must be set: a missing property gives null, and new File(null) throws.
		File home = new File(System.getProperty("robocode.home"));
		// time per turn in nanoseconds: long enough that a busy machine makes no robot skip turns and miss
		// events (the start measures its own, so the setting is removed after the battle)
		File settings = new File(home, "config/robocode.properties");
		settings.getParentFile().mkdirs();
		// Overwrites any existing settings file; 50000000 ns is 50 ms per turn.
		Files.write(settings.toPath(), "robocode.cpu.constant=50000000\n".getBytes());
		RobocodeEngine.setLogMessagesEnabled(false);
		RobocodeEngine engine = new RobocodeEngine(home);
		battle = new Battle();
		engine.addBattleListener(battle);
		// true waits until the battle is over, so results are in before any test runs.
		engine.runBattle(new BattleSpecification(ROUNDS, new BattlefieldSpecification(800, 600),
				engine.getLocalRepository(ZAPPER + ",sample.TrackFire")), true);
		engine.close();
		settings.delete();
	}

	@Test
	public void fightsTheBattleMovingAndIsRanked() {
		assertEquals(ROUNDS, battle.rounds);
		assertEquals(2, battle.results.length);
		assertTrue(battle.zapperResults().getScore() > 0);
		// Integer halving: over 1000 turns, at least 501 must move.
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
		// the robot may miss the hit of the turn it dies in, and a shot fired just before
		int deaths = ROUNDS - battle.zapperResults().getFirsts();
		int[] mine = battle.lastCounts("my hit ratio");
		assertTrue(Math.abs(battle.zapperHits.size() - mine[0]) <= deaths);
		// The console may lag the engine's shot count by up to deaths, never exceed it.
		assertTrue(mine[1] <= battle.zapperShots.size() && mine[1] >= battle.zapperShots.size() - deaths);
		assertTrue(Math.abs(battle.enemyHits.size() - battle.lastCounts("enemy hit ratio")[0]) <= deaths);
	}
}
