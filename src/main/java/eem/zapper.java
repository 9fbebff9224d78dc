/*
 * Drives a Robocode one-on-one robot that learns two things as angles relative to the head-on
 * line: where its own bullets would have hit, and where enemy bullets pass it. Each is stored
 * under a six-feature situation key in a static kd-tree. Every tick, run calls initTic, which
 * refreshes the own status, launches and ages waves, and records wave crossings into the trees.
 * The chosen driver then queues movement and execute sends it. onScannedRobot refreshes the enemy
 * status, turns enemy energy drops into waves, keeps the radar on the enemy and aims from weighted
 * nearest neighbours. WaveSurfer simulates motion along the nearest enemy wave and heads for its
 * lowest-danger bin; RandomCircle replaces it when the enemy is within ramAvoidDistance.
 */
package eem;

import eem.external.trees.secondGenKD.KdTree;

import java.util.ArrayList;
import java.util.List;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class zapper extends AdvancedRobot {

	/**
	 * Power of the last shot attempt. It is capped at 2 in onScannedRobot, and while it is at
	 * least 0.1 and an enemy is known, updateMyWaves starts a new own wave every tick.
	 */
	double bulletEnergy = 3;
	double firingAngle = 0;
	/**
	 * onScannedRobot fires only when the gun still has to turn less than this, measured before
	 * this tick's gun turn is applied.
	 */
	double gunPrecision = Math.PI/60; 		// 3 degrees
	long time = 0;
	
	// for surfing
	static long firedBulletCnt = 0;
	static long hitBulletCnt = 0;
	static long enemyFiredBulletCnt = 0;
	static long enemyHitBulletCnt = 0;
	/**
	 * Waves are dropped once they have travelled farther than the battlefield diagonal; crossings
	 * found before that feed hitsByMeTree or hitsByEnemyTree.
	 */
	public ArrayList<Wave> myWaves = new ArrayList<Wave>();
	public ArrayList<Wave> enemyWaves = new ArrayList<Wave>();

	
	
	/**
	 * Newest status of each robot; older statuses stay reachable through the prev chain, which
	 * addEnemyWave and updateMyWaves walk back.
	 */
	botStatus enemy = null;
	botStatus bot = null;
	
	Point BattleField = new Point();
	double  BattleFieldDiagonal = 0;
	/**
	 * Corners of the area a robot centre can occupy, inset by 18, half a robot's width; movement
	 * targets are kept strictly inside this box.
	 */
	Point SWcorner = null;
	Point NEcorner = null;
	Bullet _bullet = null;
	Driver _driver = null;
	/**
	 * Power given to the virtual enemy wave created every tick; addEnemyWave sets it from the last
	 * wave it added.
	 */
	double lastEnemyBulletEnergy = 2;
	/**
	 * While set, every enemy wave passing the bot, real or virtual, is logged as an enemy hit
	 * angle in updateEnemyWaves.
	 */
	boolean virtrualHitOnRealWave = true;
	
	/**
	 * Enemy distance below which run switches to RandomCircle.
	 */
	double ramAvoidDistance = 100;
	int neigborsNum = 10;	// how many neigbors for kdtree
	int myGunKdTreeSize = 10000;
	int myGunKdTreeDims = 6;	// number of coordinates
	/**
	 * All six features weigh the same in the Manhattan distance used by both trees.
	 */
	double[] myGunKdTreeWeights = { 1, 1, 1,1,1,1};
	/**
	 * Static trees created once and never cleared in run, so learned angles carry over to later
	 * rounds.
	 */
	public static KdTree.WeightedManhattan<Hit> hitsByMeTree = null;
	public static KdTree.WeightedManhattan<Hit> hitsByEnemyTree = null;

	public void run() {
		
		BattleField.x = getBattleFieldWidth();
		BattleField.y = getBattleFieldHeight();
		// Distance from the origin to the far corner; used to normalise distances and to expire
		// waves.
		BattleFieldDiagonal = BattleField.dist(new Point());
		SWcorner = new Point(18,18);
		NEcorner = new Point(
									BattleField.x - 18,
									BattleField.y - 18
								);
		RandomCircle criticalSituationDriver = new RandomCircle();
		WaveSurfer waveSurferDriver = new WaveSurfer();
		_driver = waveSurferDriver;
		myWaves = new ArrayList<Wave>();
		enemyWaves = new ArrayList<Wave>();
		// Created only on the first round; later rounds reuse the filled tree.
		if(hitsByMeTree == null) {	// it is a static variable
			hitsByMeTree = new KdTree.WeightedManhattan<Hit>(myGunKdTreeDims,myGunKdTreeSize);
			hitsByMeTree.setWeights(myGunKdTreeWeights);
		}
		if(hitsByEnemyTree == null) {	// it is a static variable
			hitsByEnemyTree = new KdTree.WeightedManhattan<Hit>(myGunKdTreeDims,myGunKdTreeSize);
			hitsByEnemyTree.setWeights(myGunKdTreeWeights);
		}
		// Gun and radar turn independently of the body. The radar spins without end until the
		// first scan, and onScannedRobot then narrows it.
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		setTurnRadarRight(Double.POSITIVE_INFINITY);	// turn right
		while(true) {
			initTic(); 	// compute heading of ememy, time stamp, etc
			// The driver is chosen afresh every tick, so RandomCircle is used only while the enemy
			// stays within ramAvoidDistance.
			_driver = waveSurferDriver;
			if(enemy != null && enemy.pos.dist(bot.pos) < ramAvoidDistance ) {
				_driver = criticalSituationDriver;
			}
			_driver.move();
			// Sends all queued set commands and waits for the next tick.
			execute();
		}
	}

	
	/**
	 * Base driver whose move does nothing. It reads BattleField when constructed, so drivers must
	 * be built after run has set the battlefield size, as they are.
	 */
	public class Driver {
		Point destinationPoint = new Point(
				BattleField.x/2 ,  
				BattleField.y/2);
		public void move() {
			
		}
	}
	
	
	/**
	 * Picks a point 200 away from the bot, mostly pointing away from the enemy, and turns the
	 * heading in steps until that point lies inside the inner box.
	 */
	public class RandomCircle extends Driver {
		
		double circlingDirection = 1;	// 1 = direct or -1 = retrograde
		double timeToChangeDirection = 0;
		
		
		public RandomCircle() {
		}
	
		public void move() {
			
			double approachDistance = 200.0; // 200 is quite close
			
			if(enemy == null) {
				destinationPoint.x = BattleField.x/2 ;
				destinationPoint.y = BattleField.y/2;
				moveToDestination(destinationPoint);
			} else {
				double distanceTrigger = BattleFieldDiagonal/3;
				double enemyDistance = bot.pos.dist(enemy.pos);
				double angle2enemy = enemy.pos.angleTo(bot.pos);

				// switch the circling direction at random times
				// unless the enemy is too close
				boolean closeOnEnemy = false;
				if(enemyDistance <= ramAvoidDistance)
					closeOnEnemy = true;
				
				// Countdown in ticks. After a flip, the next flip comes after a random 0–40 ticks,
				// or 0–20 ticks with 10% chance, unless the enemy is within ramAvoidDistance.
				timeToChangeDirection--;
				if(timeToChangeDirection < 0 && closeOnEnemy == false) {
					circlingDirection *= -1;
					timeToChangeDirection = Math.random() * 40;
					if( Math.random() < .1) {
						timeToChangeDirection = Math.random() * 20;
					}
				}
				// angle2enemy points from the enemy to the bot, so this heads away from the enemy,
				// tilted by up to a right angle that grows with distance. Example: on an 800×600
				// field the diagonal is 1000 and the trigger 333, so at distance 100 the tilt is
				// 0.3·90° = 27°.
				double angleToFaceEnemy = angle2enemy + circlingDirection * Math.PI / 2* (enemyDistance/distanceTrigger);
				// Below 55, straight away from the enemy with no tilt.
				if(enemyDistance < 55) {
					angleToFaceEnemy = angle2enemy;
				}
				double angleToMove = angleToFaceEnemy;
				double angleStep = (Math.PI/10) * circlingDirection;

				double distFromEnemy = approachDistance;
				Point circlePoint = new Point();	
				// The point is built from the angle before each 18° step, so the first candidate
				// tried is angleToFaceEnemy itself.
				do {
					circlePoint.x = bot.pos.x + distFromEnemy * Math.cos(angleToMove);
					circlePoint.y = bot.pos.y + distFromEnemy * Math.sin(angleToMove);
					angleToMove += angleStep;
				} while (!circlePoint.isInsideBox(SWcorner, NEcorner) );
				destinationPoint.x = circlePoint.x;
				destinationPoint.y = circlePoint.y;
				moveToDestination(destinationPoint);
			}
		}
	}
	
	
	/**
	 * Has its own destinationPoint, which hides the one in Driver.
	 */
	public class WaveSurfer extends Driver {
	
		Point destinationPoint = new Point();
		
		public WaveSurfer() {
		}
		
		public void move() {
			// find most dangerous wave
			Wave dangerousWave = null;
			double longestSurfingDistance = Double.NEGATIVE_INFINITY;
			boolean artificialWave = false;

			// getSurfingDistanceTo is negative while the wave front has not reached the point.
			// Waves at -2 or beyond count as arrived, and among the rest the one with the largest
			// (least negative) value, the next to arrive, is picked. Only real waves are
			// considered.
			for(int i=0; i < enemyWaves.size(); i++) {
				Wave w = enemyWaves.get(i);
				if(w.isReal == true ) {
					double waveSectorDistance = w.getSurfingDistanceTo(bot.pos);
					if( waveSectorDistance > -2) {
						// this wave is already striking or has passed the robot
					} else {
						// this wave has not reached the robot yet, take the closest one
						if(waveSectorDistance > longestSurfingDistance) {
							longestSurfingDistance = waveSectorDistance;
							dangerousWave = w;
						}
					}
				}
			}
			// if there is no real wave in front of robot
			// create a virtual one from the current enemy position
			if(dangerousWave == null && enemy != null) {
				dangerousWave = new Wave();
				dangerousWave.source = enemy;
				dangerousWave.target = bot;
				dangerousWave.bulletEnergy = 3;
				assignWaveDanger(dangerousWave);	// take all info known where enemy shoot
				artificialWave = true;
			}
			if(dangerousWave == null) {	// no shooting enemy
				return;
			}
			// Maximum escape angle in radians for bot speed 8. Example: power 3 gives bullet speed
			// 11 and 8/11 ≈ 0.727 rad.
			double maxEscape = 8.0/dangerousWave.getSpeed();	// on the wave surface
			double maxGoodnesDesirability = Double.POSITIVE_INFINITY;
			// Head-on angle at the wave's origin; all danger bins are offsets from it.
			double firingAngleMean = dangerousWave.source.pos.angleTo(dangerousWave.target.pos);

			Point intercept2BestBinPoint;

			// find the safest point on the wave
			int predictedBotBin = (int)Math.round(-dangerousWave.getSurfingDistanceTo(bot.pos)/dangerousWave.getSpeed());		// ticks until the wave reaches the bot
			double botWaveDistance = dangerousWave.source.pos.dist(bot.pos);
			int maxSteps = 20;
			int minSteps = 5;
			if(artificialWave == true) {
				minSteps = 10;
			}
			if(botWaveDistance < 100) {
				minSteps = 5;
			}
			// Number of ticks to simulate, clamped to at most 20 and at least 5, or at least 10
			// for a virtual wave unless the wave source is within 100. Example: 3 ticks left on a
			// real wave gives 5, and 30 gives 20.
			int numOfPointsOnWaveFront = Math.max(	Math.min(predictedBotBin,maxSteps), minSteps);
			int bestBin = 0;
			
			// move counterclockwise
			intercept2BestBinPoint = findTheSafestPontOnWave(dangerousWave, numOfPointsOnWaveFront,+1);
			firingAngle = Utils.normalRelativeAngle(dangerousWave.source.pos.angleTo(intercept2BestBinPoint) - firingAngleMean);
			int binOfInterceptPoint = xToBinInRange(firingAngle,-maxEscape,maxEscape,dangerousWave.Nbins);	// find enemy gun angle corresponding to the MTP
			double interceptPointDanger = dangerousWave.waveDanger[binOfInterceptPoint];
			if(interceptPointDanger < maxGoodnesDesirability ) {
				maxGoodnesDesirability = interceptPointDanger;
				bestBin = binOfInterceptPoint;
				this.destinationPoint = intercept2BestBinPoint;
			}
			
			// move cloclwise 
			intercept2BestBinPoint = findTheSafestPontOnWave(dangerousWave, numOfPointsOnWaveFront,-1);
			firingAngle = Utils.normalRelativeAngle(dangerousWave.source.pos.angleTo(intercept2BestBinPoint) - firingAngleMean);
			binOfInterceptPoint = xToBinInRange(firingAngle,-maxEscape,maxEscape,dangerousWave.Nbins);
			interceptPointDanger = dangerousWave.waveDanger[binOfInterceptPoint];
			if(interceptPointDanger < maxGoodnesDesirability ) {
				maxGoodnesDesirability = interceptPointDanger;
				bestBin = binOfInterceptPoint;
				this.destinationPoint = intercept2BestBinPoint;
			}

			// Leaves the chosen point's offset in the shared firingAngle field; onScannedRobot
			// overwrites it before aiming.
			firingAngle = Utils.normalRelativeAngle(dangerousWave.source.pos.angleTo(this.destinationPoint) - firingAngleMean);
			
			double waveDanger[] = new double[dangerousWave.Nbins];

			double firingAngleOfCurrentPout = dangerousWave.source.pos.angleTo(bot.pos);
			binOfInterceptPoint = xToBinInRange(firingAngleOfCurrentPout - firingAngleMean,-maxEscape,maxEscape,dangerousWave.Nbins);	// find enemy gun angle corresponding to the MTP
			waveDanger[binOfInterceptPoint] = -3;
			waveDanger[bestBin] = 5;
			moveToDestination(this.destinationPoint);	// to MTP, the surf Point
		}
	}


			
	/**
	 * Copies the bot's state and steps it one tick at a time along the wave tangent, using
	 * Robocode limits: turn rate, acceleration 1, braking 2 and top speed 8. It returns the
	 * visited position whose danger bin is lowest, or the start position if nothing is visited.
	 * With <= the later of equally safe positions wins. enemy must not be null.
	 */
	public Point findTheSafestPontOnWave(Wave waveToSurf, int numOfPointsOnWaveFront, double dirToMove) {
		Point mostTrustedPointToInterceptTheBomb = new Point(bot.pos);
		double mostTrustedDanger = Double.POSITIVE_INFINITY;	// the lowest danger most trusted

		double preferredDistance = 800;		// preferred distance to the wave source
		double maxEscape = 8.0/waveToSurf.getSpeed();	// on the wave surface
		double lookAheadDist = 150;
		double maxFirindAngleLag = 20 * Math.PI / 180;	// 20 degrees, max tilt away from the wave tangent
		double firingAngleMean = waveToSurf.source.pos.angleTo(waveToSurf.target.pos);

		
		// save original robot status
		botStatus bx = new botStatus();
		bx.pos = new Point(bot.pos);
		bx.velocity = new Point(bot.velocity);
		bx.heading = bot.heading;
		bx.speed = bot.speed;
		// A negative speed is stored as a positive speed with the heading reversed, so the
		// simulation only handles forward motion.
		if(bx.speed < 0) {
			bx.speed *= -1;
			bx.heading += Math.PI;
		}

		// simulate the robot movement tick by tick and remember the safest reached point
		for(int ptnum = 1; ptnum <= numOfPointsOnWaveFront; ptnum++) {

			double distToSrc = waveToSurf.source.pos.dist(bx.pos);

		
			// max turn rate at the current speed
			double velocityMagnitude = bx.velocity.length();
			// Robocode turn limit in degrees, converted to radians: 10° at rest and 4° at speed 8.
			double maxTurnRate = (10 - velocityMagnitude * .75)/180*Math.PI;
			
			// tangent to the wave front
			double movingAngle = waveToSurf.source.pos.angleTo(bx.pos) + Math.PI/2 * dirToMove;

			double closeOutAddition = 100;
			double closeoutMultiplier = 1;
			// Within 100 of the source the distance correction below is doubled.
			if(distToSrc - closeOutAddition <= 0) {
				closeoutMultiplier = 2;
			}
			
			// tilt towards or away from the source to keep the preferred distance
			double desiredAngle = movingAngle + Math.signum(distToSrc - preferredDistance)
								* maxFirindAngleLag*dirToMove
								* Math.min(1, Math.abs(distToSrc - preferredDistance)/36)
								* closeoutMultiplier;
			
			// turn in 1 degree steps until the look ahead point is inside the battlefield
			double incrementAngle = dirToMove * 1.0/180 * Math.PI;
			double findAngle = desiredAngle - incrementAngle;
			Point testPos;
			do {
				findAngle += incrementAngle;
				testPos = new Point(bx.pos);
				testPos.addPolarVec(lookAheadDist, findAngle);
			} while (!testPos.isInsideBox(SWcorner, NEcorner));
				
			// When stopped, a target more than 90° behind is reached by reversing, so the heading
			// is flipped.
			if(Utils.isNear(velocityMagnitude, 0) && Math.abs(Utils.normalRelativeAngle(findAngle - bx.heading)) > Math.PI/2) {
				bx.heading += Math.PI;
			}

			// Turns at most maxTurnRate toward the target. If the target is more than 90° off, the
			// turn goes the other way, so the rear swings toward it.
			double plannedAngle = Utils.normalRelativeAngle(findAngle - bx.heading);
			double orientDeltaAngle = Math.min(maxTurnRate, Math.abs(plannedAngle))*Math.signum(plannedAngle);
			if(Math.abs(plannedAngle) > Math.PI/2)
				orientDeltaAngle *= -1;
			// Rotation keeps the velocity length, so velocityMagnitude still holds the speed from
			// before the turn.
			bx.velocity.rotateBy(orientDeltaAngle);
			bx.heading += orientDeltaAngle;
			
			Point brakingVelocityVector = bx.velocity;	// in direction of robots head
			double plannedAngle2 = findAngle - bx.heading;
			// Within 90° the robot speeds up by 1 up to 8 along the new heading. Otherwise it
			// brakes by 2; a result below zero reverses the heading. Example: speed 1 gives -1, so
			// speed 1 in the reversed heading.
			if(Math.abs(Utils.normalRelativeAngle(plannedAngle2)) <= Math.PI/2) {
				if(velocityMagnitude < 8) {
					double newMag = Math.min(velocityMagnitude+1, 8);
					brakingVelocityVector = new Point();
					brakingVelocityVector.addPolarVec(newMag, bx.heading);
				}
			} else {
				double newMag = velocityMagnitude - 2;
				if(newMag < 0) {
					newMag *= -1;
					bx.heading += Math.PI;
				}
				brakingVelocityVector = new Point();
				brakingVelocityVector.addPolarVec(newMag, bx.heading);	// we need to brake first then accelerate
			}
			bx.velocity = brakingVelocityVector;	// new speed vector
			bx.speed = bx.velocity.length();
			
			// check  that we do not get back to the robot
			double x,y;
			Point movingVector = new Point(bx.velocity);
			Point nextStep = new Point(bx.pos);
			nextStep.add(movingVector);
			// The enemy check uses the current simulated position: closer than 36 on both axes
			// stops the robot, as does a next step outside the inner box.
			x = Math.abs(enemy.pos.x- bx.pos.x);
			y = Math.abs(enemy.pos.y - bx.pos.y);
			boolean collision2Enemy = false;
			if(x < 36 && y < 36)
				collision2Enemy = true;
			
			if(nextStep.isInsideBox(SWcorner, NEcorner) && collision2Enemy == false) {
				// nextStep is a new Point each tick, so a position already kept as the safest is
				// not changed by later steps.
				bx.pos = nextStep;
			} else {
				bx.velocity = new Point(0,0);	// stop
				bx.speed = 0;
			}
			
			
			// Offset from the head-on angle, clamped by xToBinInRange to ±maxEscape, then looked
			// up in the wave's danger bins.
			int binOfNextStep = xToBinInRange(Utils.normalRelativeAngle(waveToSurf.source.pos.angleTo(bx.pos) - firingAngleMean),-maxEscape,maxEscape,waveToSurf.Nbins);
			double nextStepDanger = waveToSurf.waveDanger[binOfNextStep];
			if(nextStepDanger <= mostTrustedDanger) {
				mostTrustedDanger = nextStepDanger;
				mostTrustedPointToInterceptTheBomb = bx.pos;
			}
		}
		
		return mostTrustedPointToInterceptTheBomb;
	}



	/**
	 * bot.heading runs counterclockwise, so a positive turn-left matches it. A destination more
	 * than 90° off is reached backwards. Example: 150° to the left becomes a 30° right turn with a
	 * negative distance.
	 */
	public void moveToDestination(Point destination) {
		
		double angle2destination = bot.pos.angleTo(destination);
		double distance2Destination = bot.pos.dist(destination);
		double relativaAngle2destination = Utils.normalRelativeAngle(
				angle2destination - bot.heading);
		double multiplier = 1.0;
		if(Math.abs(relativaAngle2destination) > Math.PI/2) {
			multiplier = -1;
			relativaAngle2destination = Utils.normalRelativeAngle(
													relativaAngle2destination - Math.PI
												);
		}
		setTurnLeftRadians(relativaAngle2destination);
		setAhead(distance2Destination*multiplier);
	}
		
	////////////////////////////
	// event handlers
	////////////////////////////

	
	public void initTic() {
		// Every wave calculation reads this shared time, so it is set first.
		time = getTime();		
		// create new bot history node
		updateMasterBot();
		updateMyWaves();
		// The bullet set in onScannedRobot is counted on the following tick.
		if(_bullet != null) {	// count the bullet fired in the previous tick
			firedBulletCnt++;
			_bullet = null;
		}
		updateEnemyWaves();
		// Adds a virtual wave every tick with the last seen enemy bullet power, so passes of shots
		// the radar missed are also logged while virtrualHitOnRealWave is set.
		if(enemy != null)
			addEnemyWave(enemy,lastEnemyBulletEnergy,false);
	}

	
	/**
	 * Appends a new own status to the chain. averageSpeed is an exponential average of signed
	 * speed, for example 0.9·4 + 0.1·8 = 4.4.
	 */
	public void updateMasterBot() {
		
		double weightOfPreviosSpeed = 0.9;
		double averagingSpeed = 0;

		
		// Called from both initTic and onScannedRobot; the time check makes the second call in a
		// tick do nothing.
		if(bot != null) {	// no update for the same time stamp
			if(time == bot.time) {
				return;
			}
			averagingSpeed = bot.averageSpeed;
		}
		botStatus prevBot = bot;
		bot = new botStatus();
		bot.prev = prevBot;
		
		bot.name = getName();
		bot.pos.x = getX();
		bot.pos.y = getY();
		// Converts the Robocode compass heading (0 north, clockwise) to math convention (0 east,
		// counterclockwise). Example: compass east, π/2, becomes 0.
		bot.heading = Utils.normalRelativeAngle(Math.PI/2 - getHeadingRadians());
		bot.speed = getVelocity();
		bot.averageSpeed = weightOfPreviosSpeed*averagingSpeed + (1 - weightOfPreviosSpeed) * bot.speed;
		bot.time = getTime();
		bot.velocity.x =  bot.speed * Math.cos(bot.heading);
		bot.velocity.y =  bot.speed * Math.sin(bot.heading);
	}

	
	public void updateMyWaves() {
		if(bulletEnergy >= .1 && enemy != null) {
			Wave w = new Wave();
			// use the previous states of both bots when available
			if(bot.prev != null) {
				w.source = bot.prev;
			} else {
				w.source = bot;
			}
			if(enemy.prev != null) {
				w.target = enemy.prev;
			} else {
				w.target = enemy;
			}
			w.bulletEnergy = bulletEnergy;
			myWaves.add(w);
		}
		
 		// A wave crossing the enemy within 18 is logged on each tick it crosses, which can be more
 		// than once. Removing an item and stepping i back keeps the loop from skipping the next
 		// wave. enemy is non-null here, because myWaves only grows once an enemy is known.
 		for(int i=0; i<myWaves.size(); i++){ // extract info from wave
			Wave w = myWaves.get(i);
			if(w.isCrossing(enemy.pos)) {
				double hitAngle = w.hitAngle(enemy.pos);
				Hit  h = new Hit();
				h.hitAngle = hitAngle;
				double[] treeCoordinates = w.source.treeCoord(w.target);
				hitsByMeTree.addPoint( treeCoordinates, h);
			}
			if(w.isOutside()) {
				myWaves.remove(i);
				i--;
			}
		}
	}

	
	/**
	 * Same as updateMyWaves for enemy waves against the bot; these crossings feed hitsByEnemyTree
	 * and therefore the danger bins.
	 */
	public void updateEnemyWaves() {
		
		for(int i=0; i<enemyWaves.size(); i++){ // extract info from wave
			Wave w = enemyWaves.get(i);
			if(w.isCrossing(bot.pos) && virtrualHitOnRealWave) {
				double hitAngle = w.hitAngle(bot.pos);
				Hit  h = new Hit();
				h.hitAngle = hitAngle;
				double[] treeCoordinates = w.source.treeCoord(w.target);
				hitsByEnemyTree.addPoint( treeCoordinates, h);
			}
			if(w.isOutside()) {
				enemyWaves.remove(i);
				i--;
			}
		}
	}
	
	
	public void onScannedRobot(ScannedRobotEvent e) {
		double enemyDistance;
		double absoluteEnemyBearing;
		double averagingSpeed = 0;
		
		double enemyOldEnergy = 0;
		double enemyEnergyDrop = 0;
		double weightOfPreviosSpeed = 0.9;
		
		// find enemy absolute position info
		time = getTime();		
		updateMasterBot();
		// Absolute bearing in compass convention, hence sine for x and cosine for y below.
		absoluteEnemyBearing = Utils.normalAbsoluteAngle(getHeadingRadians() + e.getBearingRadians());
		enemyDistance = e.getDistance();
		if(enemy != null) {
			averagingSpeed = enemy.averageSpeed;
			// On the first scan the old energy stays 0, so the drop is negative and no wave is
			// made.
			enemyOldEnergy = enemy.energy;
		}
		botStatus oldEnemy = enemy;
		enemy = new botStatus();
		enemy.prev = oldEnemy;
		enemy.energy = e.getEnergy();
		enemy.pos.x = bot.pos.x + Math.sin(absoluteEnemyBearing) * enemyDistance;
		enemy.pos.y = bot.pos.y + Math.cos(absoluteEnemyBearing) * enemyDistance;
		enemy.name = e.getName();
		enemy.heading = Utils.normalRelativeAngle(Math.PI / 2 - e.getHeadingRadians());
		enemy.speed = e.getVelocity();
		enemy.averageSpeed = weightOfPreviosSpeed*averagingSpeed + (1 - weightOfPreviosSpeed) * enemy.speed;
		enemy.velocity.x =  enemy.speed * Math.cos(enemy.heading);
		enemy.velocity.y =  enemy.speed * Math.sin(enemy.heading);
		enemy.time = time;
		
		// an energy drop in the bullet power range means the enemy fired
		double enemyNewEnergy = enemy.energy;
		enemyEnergyDrop = enemyOldEnergy - enemyNewEnergy;
		// A drop within the Robocode bullet power range is treated as a shot of that power and
		// becomes a real wave.
		if(enemyEnergyDrop >= .1 && enemyEnergyDrop <= 3)
			addEnemyWave(enemy,enemyEnergyDrop,true);
		
		// turn radar to get all enemy movements
		double scanningAngle = Utils.normalRelativeAngleDegrees(getHeading() + e.getBearing() - getRadarHeading());
		double holdingDegreeAngle = 18+4;	// 18 + a chance for opposite speed
		if (scanningAngle > 0)
			scanningAngle += holdingDegreeAngle;
		else
			scanningAngle -= holdingDegreeAngle;
		
		setTurnRadarRight(scanningAngle);
		
		// aim at the most probable hit angle:
		// find nearest neighbors and take the weighted average of their angles
		double[] treeCoordinates = bot.treeCoord(enemy);
		@SuppressWarnings("unchecked")
		List<KdTree.Entry<Hit>> result = hitsByMeTree.nearestNeighbor( treeCoordinates, neigborsNum, true );
		double newHeading = 0;

		if( result.size() == 0 ) { // kdtree is empty and this is the first hit
			newHeading = 0;
		} else {
			double sumWeights = 0;
			double weightedSum = 0;
			double decayParam = .01;
			for (KdTree.Entry<Hit> p : result) {
				double rank = decayParam/(p.distance+decayParam);
				sumWeights += rank;
				weightedSum += rank*p.value.hitAngle;
			}
			if(sumWeights == 0) {
				sumWeights = 1;
			}
			newHeading = weightedSum/sumWeights;
		}

		// add randomizing near zero
		firingAngle = newHeading;
		// offset is the angle covered by half a robot at this distance. Aims within a twentieth of
		// it are replaced by ±offset/5 at random. Example: at distance 360, offset is 0.05, and
		// anything under 0.0025 becomes ±0.01.
		double offset = 18.0/bot.pos.dist(enemy.pos);
		if (Math.abs(firingAngle) < offset/20.0) {
			if(Math.random()  > 0.5)
				firingAngle = offset/5;
			else
				firingAngle = -offset/5;
		}
		
		// gun turn to face the enemy plus the firing angle
		double gunOffset = -Utils.normalRelativeAngle(
					getHeadingRadians() + e.getBearingRadians()
					-  getGunHeadingRadians()
					) + firingAngle;
			
		// gun aiming section
		setTurnGunLeftRadians(   +  1.0*gunOffset);

		if(Math.abs(gunOffset) < gunPrecision) {
			// Power is at most 2 and stays 0.05 under own energy; shots of 0.101 or less are
			// skipped.
			bulletEnergy = Math.min(this.getEnergy() - 0.05, 2);
			if(bulletEnergy > 0.101) {
				_bullet = setFireBullet( bulletEnergy);
			}
		}
	}

	public void onBulletHit(BulletHitEvent b) {
		hitBulletCnt++;
		dbg("my hit ratio " + hitBulletCnt + "/" + firedBulletCnt + " = " + String.format("%.1f", (100.0*hitBulletCnt/firedBulletCnt) ) + " %");
	}

	
	/**
	 * Matches the bullet to an enemy wave, logs its angle into the enemy tree, then recomputes
	 * danger on all live waves.
	 */
	public void onHitByBullet(HitByBulletEvent b) {
		enemyHitBulletCnt++;
		dbg("enemy hit ratio " + enemyHitBulletCnt + "/" + enemyFiredBulletCnt + " = " + String.format("%.1f", (100.0*enemyHitBulletCnt/enemyFiredBulletCnt) ) + " %");
		Bullet bullet = b.getBullet();
		Point bulletPos = new Point(bullet.getX(), bullet.getY());
		Wave closestWave = findWaveClosestToPoint(bulletPos, bullet.getPower() );
		if(closestWave != null) {
			double hitAngle = closestWave.hitAngle(bulletPos)	;
			Hit  h = new Hit();
			h.hitAngle = hitAngle;
			double[] treeCoordinates = closestWave.source.treeCoord(closestWave.target);
			hitsByEnemyTree.addPoint( treeCoordinates, h);
			// assignWaveDanger adds to a wave's current bins and smears them, so repeated updates
			// pile up on waves that are still live.
			updateEnemyWavesDanger();
		}
	}

	
	/**
	 * The enemy bullet that our bullet struck is logged the same way as a bullet that hit us.
	 */
	public void onBulletHitBullet(BulletHitBulletEvent b) {
		Bullet bullet = b.getHitBullet();
		Point bulletPos = new Point(bullet.getX(), bullet.getY());
		Wave closestWave = findWaveClosestToPoint(bulletPos,bullet.getPower());
		if(closestWave != null) {
			double hitAngle = closestWave.hitAngle(bulletPos)	;
			Hit  h = new Hit();
			h.hitAngle = hitAngle;
			double[] treeCoordinates = closestWave.source.treeCoord(closestWave.target);
			hitsByEnemyTree.addPoint( treeCoordinates, h);
			updateEnemyWavesDanger();
		}
	}
		
	public void updateEnemyWavesDanger() {
		for(int i = 0; i<enemyWaves.size(); i++) {
			assignWaveDanger( enemyWaves.get(i) );
		}
	}


	/**
	 * Only bullet power is compared, so a virtual wave of equal power can match. A match farther
	 * than 25 from its wave front is logged and gives null.
	 */
	public Wave findWaveClosestToPoint(Point bulletPos, double estimatedBulletEnergy) {
		double minimalDistance = Double.POSITIVE_INFINITY;
		Wave closestWave = null;

		for(int i=0; i<enemyWaves.size(); i++){
			Wave w = enemyWaves.get(i);
			if(Utils.isNear(w.bulletEnergy, estimatedBulletEnergy)) {
				double bulletOfwaveDistance = Math.abs(w.getSurfingDistanceTo(bulletPos));
				if(bulletOfwaveDistance < minimalDistance) {
					minimalDistance = bulletOfwaveDistance;
					closestWave = w;
				}
			}
		}
		if(minimalDistance > 25) {
			dbg("Code imperfection detected: " + "==================");
			dbg("Shame on me. Could not find enemy wave which struck me at " + bulletPos );
			if(closestWave != null) {
				dbg("wave bullet " + closestWave.bulletEnergy + " struck bullet " + estimatedBulletEnergy);
				dbg("The closest surf of the wave is at distance " + minimalDistance);
			}
			dbg("==============================================");
			closestWave = null;
		}
		return closestWave;
	}
		
	public void onRoundEnded(RoundEndedEvent e)
	{
		dbg("Round ended");
		dbg("my hit ratio " + hitBulletCnt + "/" + firedBulletCnt + " = " + String.format("%.1f", (100.0*hitBulletCnt/firedBulletCnt) ) + " %");
		dbg("tree size " + hitsByMeTree.size());
	}
	
	////////
	// functions
	////////

	
	// create an enemy wave fired from the enemy state two ticks ago
	public void addEnemyWave(  botStatus refStatus, double bulletEnergy, boolean fromScan ) {
		Wave newWave = new Wave();
		newWave.isReal = fromScan;
		if(newWave.isReal == true) {
			enemyFiredBulletCnt++;
		}
		newWave.source = refStatus;
		if(refStatus.prev != null) {
			newWave.source = refStatus.prev;
			if(refStatus.prev.prev != null) {
				newWave.source = refStatus.prev.prev;
			}
		}
		newWave.target = bot;
		if(bot.prev != null) {
			newWave.target = bot.prev;
			if(bot.prev.prev != null) {
				newWave.target = bot.prev.prev;
			}
		}
		newWave.bulletEnergy = bulletEnergy;
		lastEnemyBulletEnergy = newWave.bulletEnergy;
		enemyWaves.add( newWave );
		assignWaveDanger(newWave);
	}
	
	/**
	 * Each of up to neigborsNum neighbours adds 0.01/(distance + 0.01) to the bin of its hit
	 * angle. Angles beyond this wave's ±maxEscape fall into the edge bins. An empty tree leaves
	 * the initial bins.
	 */
	public void assignWaveDanger(Wave newWave) {
		 double[] treeCoordinates = newWave.source.treeCoord(newWave.target);
		// look up the kd-tree and add danger at the recorded hit angles
		double maxEscape = (8.0/(newWave.getSpeed())) ; //  maximal escape angle
		
		@SuppressWarnings("unchecked")
		List<KdTree.Entry<Hit>> result = hitsByEnemyTree.nearestNeighbor( treeCoordinates, neigborsNum, true );
		if( result.size() == 0 ) { // kdtree is empty and this is the first hit
			return;
		} 
		double sumDanger = 0;
		double decayParam = .01;	// the greater the more averaging with far points
		for (KdTree.Entry<Hit> p : result) {
			double dangerBoost = decayParam/(p.distance+decayParam);
			sumDanger += dangerBoost;
			int bin = xToBinInRange(p.value.hitAngle,-maxEscape, maxEscape, newWave.Nbins);
			newWave.waveDanger[bin] += dangerBoost;
		}
		// Spreads every bin to neighbours up to max(2, 0.2·N) away with weight
		// 1/(1+(j/maxDelta)²). The centre is added twice. Example with 7 bins: a unit at bin 3
		// becomes 0, 0.5, 0.8, 2, 0.8, 0.5, 0.
		int N = newWave.Nbins;
		double addedValues [] = new double[N];
		for(int i = 0; i < N; i++) {
			double valuesToAdd = newWave.waveDanger[i];
			int maxDelta = (int) Math.max(2, (0.2 * N));
			for(int j = 0; j <= maxDelta; j++) { 	// smear the danger to neighbouring bins
				double offsetTolerance = 1.0;
				double relativeDeltaRange = offsetTolerance*j/maxDelta;
				double  coeff = 1.0/(1+relativeDeltaRange*relativeDeltaRange);
				if(i-j >= 0) 
					addedValues[i-j] += valuesToAdd*coeff;
				if(i+j < N)
					addedValues[i+j] += valuesToAdd*coeff;
			}
		}
		newWave.waveDanger = addedValues;
	}

	
	/**
	 * Linear map onto bins 0..Nbins-1 with rounding, clamped at both ends; the range bounds may
	 * come in either order. Example: range ±0.727, 7 bins; 0 gives bin 3 and 0.3 gives round(4.24)
	 * = 4.
	 */
	public int xToBinInRange(double x, double rangeA, double rangeB, int Nbins) {
		
		double rmin = rangeA;
		double rmax = rangeB;
		if(rmin > rmax) {
			rmax = rangeA;
			rmin = rangeB;
		}
		int binNum = 0;
		if(x <= rmin)
			return 0;
		if(x >= rmax)
			return Nbins-1;
		binNum = (int) Math.round( (x - rmin)/(rmax - rmin)*(Nbins-1) );
		return binNum;
	}

	
	/**
	 * Inverse of xToBinInRange. Example: bin 3 of 7 over ±0.727 gives 0.
	 */
	public double binToXInRange(int bin, double rangeA, double rangeB, int Nbins) {
		
		double bincount = Nbins - 1;
		double rmin = rangeA;
		double rmax = rangeB;
		if(rmin > rmax) {
			rmax = rangeA;
			rmin = rangeB;
		}
		double returnValue = 0;
		if(bin <= 0)
			return rmin;
		if(bin >= bincount)
			return rmax;
		returnValue = rmin + (rmax - rmin)*bin/bincount;
		return returnValue;
	}

	
	/**
	 * Scales each value between the array's min and max into one of 8 block characters. The
	 * maximum gives index 8, which is clamped to 7, and a constant array maps to index 0. Example:
	 * 0, 1, 2 give indices 0, 4 and 7.
	 */
	public static String arrayToTextPlot(double[] dd) {
		// draws ASCII Graphics
		String str = "▁▂▃▄▅▆▇█";
		double maxValue = Double.NEGATIVE_INFINITY, minValue = Double.POSITIVE_INFINITY;
		for(int i = 0; i < dd.length; i++) {
			double d = dd[i];
			if( d > maxValue)
				maxValue = d;
			if( d < minValue)
				minValue = d;
		}
		String retString = "";
		double delta = maxValue - minValue;
		if(delta == 0)
			delta = 1;
		double height = str.length(); // str has 8 symbols
		for(int i = 0; i < dd.length; i++) {
			int charIndex = (int) Math.floor( 1*height*(dd[i] - minValue)/delta);
			if(charIndex == height)
				charIndex = str.length() - 1;
			retString = retString + str.charAt(charIndex);
		}
		retString = retString + " With range from " + minValue + " to " + maxValue;
		return retString;
	}
	
	
	// debug out
	public void dbg(Object obj) {
		System.out.println(obj);
	}
	
	
	////////////////////////////
	// utility classes
	////////////////////////////


	public class botStatus {
		
		Point pos = new Point();
		botStatus prev = null;
		double energy = 0;
		double heading = 0;
		double speed = 0;
		double averageSpeed = 0;
		String name = "";
		long time = 0;		// == java bot method getTime)
		Point velocity = new Point();
		
		
		/**
		 * Features of target as seen from this status. Distance is divided by the diagonal; speeds
		 * are divided by 8, so they fall in about -1..1. The corner feature is
		 * 1600/((d-18)²+1600): 1 at 18 from the nearest field corner and 0.5 at 58. The last two
		 * are radial speed relative to that corner and signed average speed.
		 */
		double[] treeCoord(botStatus target) {
			// 0: distance 1: lateral velocity 2: radial velocity 3: closeness to a corner
			// 4: radial velocity relative to the nearest corner 5: average speed
			double[] coordinate = new   double[myGunKdTreeDims];
			
			coordinate[0] = this.pos.dist(target.pos) / BattleFieldDiagonal;
			double vtang_max = 8.0;		// from the rules vel 8 m/sec
			coordinate[1] = this.pos.lateralVelocityOf(target) / vtang_max;
			coordinate[2] = this.pos.radialVelocityOf(target) / vtang_max;
			
			// find the nearest battlefield corner
			Point minDPoint = new Point();
			Point checkPoint = new Point();
			checkPoint.x = 0;
			checkPoint.y = 0;
			double e = checkPoint.dist(target.pos);
			minDPoint.x = checkPoint.x;
			minDPoint.y = checkPoint.y;
			double cornerDistance = e;
			checkPoint.x = BattleField.x;
			checkPoint.y = BattleField.y;
			e = checkPoint.dist(target.pos);
			if( e < cornerDistance) {
				cornerDistance = e;
				minDPoint.x = checkPoint.x;
				minDPoint.y = checkPoint.y;				
			}
			checkPoint.x = 0;
			checkPoint.y = BattleField.y;
			e = checkPoint.dist(target.pos);
			if( e < cornerDistance) {
				cornerDistance = e;
				minDPoint.x = checkPoint.x;
				minDPoint.y = checkPoint.y;				
			}
			checkPoint.x = BattleField.x;
			checkPoint.y = 0;
			e = checkPoint.dist(target.pos);
			if( e < cornerDistance) {
				cornerDistance = e;
				minDPoint.x = checkPoint.x;
				minDPoint.y = checkPoint.y;				
			}			
			double corneringRadius = 40;
			double decay = corneringRadius*corneringRadius;
			double ss = cornerDistance - 18;
			coordinate[3] = decay/(ss*ss + decay);
			
			coordinate[4] = minDPoint.radialVelocityOf(target) / vtang_max;
			coordinate[5] = target.averageSpeed / vtang_max;
			
			return coordinate;
		}

		
		public String toString() {
			String out = "" + name;
			out += " status at time ";
			out += time;
			out += ":";
			out += " position ";
			out += pos;
			out += ", speed ";
			out += speed;
			out += ", averageSpeed ";
			out += averageSpeed;
			out += ", heading ";
			out += heading;
			out += ", velocity ";
			out += velocity;
			return out;
		}
	}

	
	/**
	 * Mutable 2D vector. add, rotateBy and addPolarVec change it in place and return it, so
	 * callers copy with new Point(p) before changing a shared position.
	 */
	public class Point {
		double x = 0;
		double y = 0;
		public Point() {
			super();
			this.x = 0;
			this.y = 0;
		}
		
		public Point(Point pp) {
			super();
			this.x = pp.x;
			this.y = pp.y;
		}
		
		public Point(double x, double y) {
			super();
			this.x = x;
			this.y = y;
		}
		
		
		public String toString() {
			return "P=( "+x+", "+y+" )";
		}
		
		public double dist(Point pp) {
			double difx = this.x - pp.x;
			double dify = this.y - pp.y;
			return Math.sqrt(difx*difx + dify*dify);
		}
		
		public Point vectorToTarget(Point pp) {
			Point retPoint = new Point();
			retPoint.x = pp.x - this.x;
			retPoint.y = pp.y - this.y;
			return retPoint;
		}
		
		/**
		 * Math-convention angle from this point to pp, in (-π, π].
		 */
		public double angleTo(Point pp) {
			double difx = pp.x - this.x;
			double dify = pp.y - this.y;
			double angle = Math.atan2(dify,difx);
			return angle;
		}
		
		public double angle() {
			// angle to zero-point
			Point zeroPoint = new Point();
			return zeroPoint.angleTo(this);
		}
		
		
		public double scalarProduct(Point pp) {
			return (this.x * pp.x + this.y * pp.y);
		}

		/**
		 * z part of the cross product; positive when pp lies counterclockwise of this vector.
		 */
		public double vectorProduct(Point pp) {
			return (this.x * pp.y - this.y * pp.x );
		}
		
		public double length() {
			// distance to zero-point
			Point zeroPoint = new Point();
			return this.dist(zeroPoint);
		}
		
		public Point rotateBy(double angle) {
			double sina = Math.sin(angle);
			double cosa = Math.cos(angle);
			double xLoc = this.x;
			double yLoc = this.y;
			this.x = +cosa*xLoc - sina*yLoc;
			this.y = +sina*xLoc + cosa*yLoc; 
			return this;
		}
		
		public Point add(Point point2Difference) {
			// adds vector point2Difference to a point
			this.x = this.x + point2Difference.x;
			this.y = this.y + point2Difference.y;
			// return,  taking point itself as new point
			return this;
		}
		
		public Point addPolarVec(double magnitude,double anglePolar) {
			// adds vector magnitude/argle  to a point
			this.x += magnitude*Math.cos(anglePolar);
			this.y += magnitude*Math.sin(anglePolar);
			// return,  taking point itself as new point
			return this;
		}
		
		
		/**
		 * Velocity part across the line from this point, positive for counterclockwise motion
		 * around it. A bot exactly at this point gives 0/0, which is NaN.
		 */
		public double lateralVelocityOf(botStatus pe) {
			
			// tangent component of the bot velocity relative to this point
			Point resVecto = vectorToTarget(pe.pos);
		    double vt = resVecto.vectorProduct(pe.velocity) / resVecto.length();
			return vt;
		}
		

		public double radialVelocityOf(botStatus pe) {
			// radial component of the bot velocity relative to this point,
			// positive when the bot moves away from it
			Point resVecto = vectorToTarget(pe.pos);
			double rd = resVecto.scalarProduct(pe.velocity) / resVecto.length();
			return rd;
		}
		
		/**
		 * Strict comparisons, so a point on the box edge counts as outside; the two corners can be
		 * given in any order.
		 */
		public boolean isInsideBox(Point cnw, Point cse) {
			if(Math.min(cnw.x, cse.x) < x && Math.max(cnw.x, cse.x) > x &&
					Math.max(cnw.y, cse.y) > y && Math.min(cnw.y, cse.y) < y )
			{
				return true;
			} else {
				return false;
			}
		}
		
		
	}

	/**
	 * A bullet front spreading from source at speed getSpeed. waveDanger holds Nbins danger bins
	 * over ±maxEscape around the source-to-target angle.
	 */
	public class Wave {
		
		// wave reports danger as function of surfing angle
		// it maximizes at the hit angle and reduces close to it
		
		
		botStatus source = new botStatus();	// origin of the wave
		botStatus target = new botStatus(); // target as of origin moment
		boolean isReal = false;	// virtual if false
		int Nbins = 7;
		double waveDanger[] = new double[Nbins];
		double bulletEnergy = 0;
		
		
		/**
		 * Starts with a tiny bell-shaped danger centred on the head-on bin. Example: bin 3 holds
		 * 1e-4 and bin 4 about 3.3e-5. With no learned data this keeps the surfer off the head-on
		 * bin.
		 */
		public Wave() {
			// small initial danger peaked at the central bin
			int centralBinIndex = (Nbins-1)/2;
			double maxUnitValue =  (0.0001);
			double deviationInBins = (Nbins*0.1);
			
			waveDanger[centralBinIndex] = maxUnitValue;
			for(int i = 0; i < Nbins; i++) {
				double relativeDeviation = ((i-centralBinIndex)/deviationInBins);
				double normalized = maxUnitValue/(1.0 + relativeDeviation*relativeDeviation);
				waveDanger[i] = normalized;
			}
			
		}
		
		/**
		 * Robocode bullet speed: power 3 gives 11 and 0.1 gives 19.7.
		 */
		double getSpeed() {
			double bulletSpeed = 20 - bulletEnergy*3;
			return bulletSpeed;
		}

		/**
		 * Uses the robot's shared time, so the result is the distance travelled up to the current
		 * tick.
		 */
		double getDistTraveled() {
			double distTraveled = (time - source.time) * getSpeed();
			return distTraveled;
		}

		double getDistTo(Point targetP) {
			return this.source.pos.dist(targetP);
		}
		
		/**
		 * Negative before the front reaches the point, zero at it, positive after. Example:
		 * travelled 110 and distance 300 gives -190.
		 */
		double getSurfingDistanceTo(Point targetP) {
			return getDistTraveled() - getDistTo(targetP);
		}
		
		boolean isOutside() {
			if(getDistTraveled() > BattleFieldDiagonal)
				return true;
			return false;
		}
		
		/**
		 * True while the front is within 18, half a robot's width, of the point; this can hold for
		 * several ticks.
		 */
		boolean isCrossing(Point hiPoint) {
			if( Math.abs(  this.getSurfingDistanceTo(hiPoint) ) < 18 )	// half of robot diameter
				return true;
			return false;
		}
		
		/**
		 * Offset of the hit from the head-on line at fire time, counterclockwise positive, in (-π,
		 * π].
		 */
		double hitAngle(Point hit) {
			double hitAng = Utils.normalRelativeAngle(
					source.pos.angleTo(hit) - source.pos.angleTo(target.pos)
					);
			return hitAng;
		}
	}
	
	/**
	 * Value stored in both kd-trees: only the relative hit angle.
	 */
	public class Hit {
		public double hitAngle = 0;
		public Hit() {
		}
	}
	
}
