/*
 * Runs the robot's own methods on a zapper built by hand, with no engine behind it. Each test gets
 * a fresh zapper whose field size and diagonal are set directly, and a fresh hitsByEnemyTree,
 * which is static and so would otherwise carry points from earlier tests. One turn of run() is
 * driven through a proxy peer that answers getters from a map and records orders. Enemy waves and
 * bullets are set up by hand to check what the hit handlers learn. The last tests pin down the bin
 * mapping and the text plot.
 */
package eem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import eem.external.trees.secondGenKD.KdTree;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

// The robot's own methods on a zapper made here, on an 800x600 field, outside the engine.
public class ZapperTest {

	zapper z;

	@Before
	public void field() {
		z = new zapper();
		z.BattleField = z.new Point(800, 600);
		z.BattleFieldDiagonal = 1000;
		// Sized from the robot's own gun tree settings, so stored hit points have the dimensions
		// treeCoord produces.
		zapper.hitsByEnemyTree = new KdTree.WeightedManhattan<zapper.Hit>(z.myGunKdTreeDims, z.myGunKdTreeSize);
	}

	/**
	 * Only pos is set; every other field keeps its default.
	 */
	zapper.botStatus status(double x, double y) {
		zapper.botStatus s = z.new botStatus();
		s.pos = z.new Point(x, y);
		return s;
	}

	// One turn of run() for the robot at (400,300) heading east, at rest, with the enemy seen at (x,y):
	// the peer answers the robot's questions, records its orders and ends the loop at execute().
	// Returns where the robot is sent.
	zapper.Point firstMoveWithEnemyAt(double x, double y) {
		Map<String, Object> orders = new HashMap<String, Object>();
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getBattleFieldWidth", 800.0);
		answers.put("getBattleFieldHeight", 600.0);
		answers.put("getX", 400.0);
		answers.put("getY", 300.0);
		answers.put("getBodyHeading", Math.PI / 2);
		answers.put("getVelocity", 0.0);
		answers.put("getTime", 1L);
		answers.put("getName", "eem.zapper*");
		z.setPeer((IAdvancedRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IAdvancedRobotPeer.class }, (proxy, method, args) -> {
					if (method.getName().equals("execute")) {
						throw new IllegalStateException("end of turn");
					}
					if (args != null) {
						// Only the first argument is kept, and a later call of the same method
						// overwrites it, so the last order in the turn wins.
						orders.put(method.getName(), args[0]);
					}
					return answers.get(method.getName());
				}));
		z.enemy = status(x, y);
		try {
			z.run();
		} catch (IllegalStateException endOfTurn) {
		}
		// The destination is the robot's position moved setMove along the heading left after the
		// ordered body turn, with that turn subtracted as shown.
		double heading = z.bot.heading - (Double) orders.get("setTurnBody");
		return z.new Point(z.bot.pos).addPolarVec((Double) orders.get("setMove"), heading);
	}

	@Test
	public void ramEscapeDrivesAwayFromAnEnemyWithin100() {
		zapper.Point dest = firstMoveWithEnemyAt(480, 300);
		// The enemy is 80 east, within 100; the robot must end up more than 150 farther from it
		// than it now is.
		assertTrue(dest.dist(z.enemy.pos) > z.bot.pos.dist(z.enemy.pos) + 150);
		// within 55 straight away from the enemy, 200 out
		dest = firstMoveWithEnemyAt(400, 350);
		assertEquals(400, dest.x, 1e-6);
		assertEquals(100, dest.y, 1e-6);
	}

	// a wave fired at power 2 (speed 14) from (100,300) at (400,300), 20 ticks ago: its front is 280 out
	zapper.Wave waveFired20TicksAgo() {
		zapper.Wave w = z.new Wave();
		w.source = status(100, 300);
		w.target = status(400, 300);
		w.bulletEnergy = 2;
		w.isReal = true;
		z.time = 20;
		z.enemyWaves.add(w);
		return w;
	}

	Bullet enemyBullet(double x, double y, double power) {
		return new Bullet(0, x, y, power, "sample.TrackFire", "eem.zapper*", false, 1);
	}

	@Test
	public void hitsThatAWaveExplainsAreLearned() {
		zapper.Wave w = waveFired20TicksAgo();
		double angle = 0.2;
		// Placed on the wave front: 280 out from the source at angle 0.2, with the wave's power.
		z.onHitByBullet(new HitByBulletEvent(0, enemyBullet(100 + 280 * Math.cos(angle), 300 + 280 * Math.sin(angle), 2)));
		assertEquals(1, zapper.hitsByEnemyTree.size());
		// Hits are keyed by the source-to-target situation, so the query at that point must return
		// the angle just learned.
		double[] at = w.source.treeCoord(w.target);
		assertEquals(angle, zapper.hitsByEnemyTree.nearestNeighbor(at, 1, true).get(0).value.hitAngle, 1e-9);
		// the wave's danger now peaks in the bin of that angle: (0.2 + 8/14) / (16/14) * 6 rounds to 4
		int peak = 0;
		for (int i = 0; i < w.Nbins; i++) {
			if (w.waveDanger[i] > w.waveDanger[peak]) {
				peak = i;
			}
		}
		assertEquals(4, peak);

		// (380,290) lies about 280.2 from the source, on the front, at power 2, so a
		// bullet-hits-bullet event trains the tree as well.
		z.onBulletHitBullet(new BulletHitBulletEvent(null, enemyBullet(380, 290, 2)));
		assertEquals(2, zapper.hitsByEnemyTree.size());
	}

	@Test
	public void hitsThatNoWaveExplainsAreNotLearned() {
		waveFired20TicksAgo();
		// The console is captured to check the message, and restored in finally so a failure does
		// not silence later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try {
			z.onHitByBullet(new HitByBulletEvent(0, enemyBullet(340, 300, 2)));	// 40 behind the front
			z.onHitByBullet(new HitByBulletEvent(0, enemyBullet(380, 300, 3)));	// on the front, other power
		} finally {
			System.setOut(out);
		}
		assertEquals(0, zapper.hitsByEnemyTree.size());
		assertTrue(console.toString().contains("Could not find enemy wave which struck me at P=( 340.0, 300.0 )"));
		assertTrue(console.toString().contains("Could not find enemy wave which struck me at P=( 380.0, 300.0 )"));
	}

	@Test
	public void xToBinInRangeMapsClampsAndTakesEitherOrder() {
		// Seven bins over [-1,1] are 1/3 apart, so 0 lands in bin 3, out-of-range values clamp to
		// 0 or 6, and reversed bounds give (0.6+1)*3 = 4.8, rounding to 5.
		assertEquals(3, z.xToBinInRange(0, -1, 1, 7));
		assertEquals(0, z.xToBinInRange(-1, -1, 1, 7));
		assertEquals(6, z.xToBinInRange(1, -1, 1, 7));
		assertEquals(0, z.xToBinInRange(-5, -1, 1, 7));
		assertEquals(6, z.xToBinInRange(5, -1, 1, 7));
		assertEquals(5, z.xToBinInRange(0.6, 1, -1, 7));
	}

	@Test
	public void binToXInRangeMapsClampsAndTakesEitherOrder() {
		assertEquals(0, z.binToXInRange(3, -1, 1, 7), 1e-12);
		assertEquals(-1, z.binToXInRange(0, -1, 1, 7), 1e-12);
		assertEquals(1, z.binToXInRange(6, -1, 1, 7), 1e-12);
		assertEquals(-1, z.binToXInRange(-2, -1, 1, 7), 1e-12);
		assertEquals(1, z.binToXInRange(9, -1, 1, 7), 1e-12);
		// With bounds in either order, bin 4 sits at -1 + 4/3 = 1/3.
		assertEquals(1.0 / 3, z.binToXInRange(4, 1, -1, 7), 1e-12);
	}

	@Test
	public void arrayToTextPlotScalesToTheSymbols() {
		// The minimum takes the lowest symbol and the maximum the full block; a flat array uses
		// only the lowest symbol.
		assertEquals("▁█▅ With range from 0.0 to 7.0", zapper.arrayToTextPlot(new double[] { 0, 7, 3.5 }));
		assertEquals("▁▁ With range from 2.0 to 2.0", zapper.arrayToTextPlot(new double[] { 2, 2 }));
	}
}
