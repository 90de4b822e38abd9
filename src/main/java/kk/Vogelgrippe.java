/*
 * Drives a Robocode team robot that alternates a full radar sweep with a narrow back-and-forth
 * radar wiggle, and reacts to each scan by picking a target, firing when the gun lines up, and
 * moving according to the current mode. The run loop only moves the radar. onScannedRobot and the
 * collision handlers set trackName, mode, backwards and direction, which the turn and move helpers
 * then read. Colours mirror the state: green while scanning, red while attacking. A win sets mode
 * to END, which ends the run loop.
 */
package kk;

import java.awt.Color;

import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.WinEvent;

public class Vogelgrippe extends TeamRobot
{
	final static int END = 0;
	final static int CIRCLE = 1;
	final static int APPROACH = 2;
	final static int RANDOM = 4;

	int mode = RANDOM;
	/**
	 * Counts wiggle sweeps since the last scan. Every scan resets it, and more than 4 sweeps
	 * without one forces a full 360 sweep.
	 */
	int count = 0;
	int takt = 0;
	/**
	 * Always +1 or -1, and flipped on wall and robot collisions. It picks the side used for
	 * circling and for the approach offset.
	 */
	double direction = 1;
	double randomdirection = 0;
	double gunTurnAmt;
	/**
	 * The sign flips before every wiggle, so the radar alternates left and right.
	 */
	double radarWidth = 25;
	double lastDistance = 10000;
	double lastTeammate = -180;

	String trackName = null;
	boolean infocus = false;
	boolean turning = false;
	boolean scanning = false;
	boolean attacking = false;
	boolean backwards = false;
	int hitcount = 0;
	Color normalcolor = new Color(0,0,10);
	
	public void run() {
		
		trackName = null;
		
		setAdjustGunForRobotTurn(true);

		setColors(normalcolor,normalcolor,normalcolor);

		while(mode != END) {
 
			if(mode == RANDOM || count > 4) {

				setScanning(true);
				setAttack(null);
				setRandom();
				turnRadarLeft(360);
				count=0;

			} else {

				// The first wiggle is half width, so it swings from the centre to one edge. For
				// example, 25 becomes -25 and the radar turns right 12.5. Later wiggles go edge to
				// edge: -25 becomes 25 and the radar turns left 25.
				if(count==0) {

					radarWidth *= -1;
					turnRadarLeft(radarWidth/2);

				} else {

					radarWidth *= -1;
					turnRadarLeft(radarWidth);

				}
			count++;
			}
		}
	}
	
	void shoot(double amount) {

		setShoot(true);

		// Fires only with a cool gun. Below 10 energy the power is halved, so 3 becomes 1.5.
		if(getGunHeat() == 0) {

			if(getEnergy() < 10) amount *= 0.5;
			fire(amount);

		}

		setShoot(false);
	}
	
	void syncRadar() {
		turnRadarRight(normalRelativeAngle(getGunHeading() - getRadarHeading()));
	}
	
	void optimizedTurn(double opponentBearing, double opponentVelocity, double opponentDistance) {

		// In CIRCLE mode the existing backwards flag is kept. Otherwise the shorter turn is
		// chosen, so an angle of 150 turns right -30 and the robot drives backwards.
		double angle = normalRelativeAngle(opponentBearing);

		if(mode == CIRCLE) {

			if(backwards) setTurnRight(normalRelativeAngle(angle - 180));
			else setTurnRight(angle);

		} else {
			
			if(abs(angle) > 90) {
	
				backwards = true;
				setTurnRight(normalRelativeAngle(angle - 180));
	
			} else {
			
				backwards = false;
				setTurnRight(angle);
	
			}
		}
	}

	void optimizedMove(double amount) {
		if(backwards) setBack(amount);
		else setAhead(amount);
	}

	void optimizedGunTurn(double opponentBearing, double opponentVelocity, double opponentDistance) {
		// The target's absolute bearing (heading plus bearing) minus the gun heading gives the gun
		// turn. syncRadar then blocks until the radar matches the gun heading.
		setTurnGunRight(normalRelativeAngle(opponentBearing + getHeading() - getGunHeading()));
		syncRadar();
	}
	
	void setAttack(String name) {
		// setAttack(name) does nothing while already attacking, so callers clear with null first
		// when they switch targets.
		if(name != null && !attacking) {
			trackName = name;
			attacking = true;
			setColors(Color.red,Color.red,Color.red);
			out.println("Tracking " + trackName);
		} else if(attacking) {
			trackName = null;
			attacking = false;
			setColors(normalcolor,normalcolor,normalcolor);
		}
	}

	void setRandom() {
		if(mode != RANDOM) {

			mode = RANDOM;
			setColors(normalcolor,normalcolor,normalcolor);

		}
	}

	void setApproach() {
		if(mode != APPROACH) {
			
			mode = APPROACH;
			setColors(Color.blue,normalcolor,normalcolor);

		}
	}

	void setCircle() {
		if(mode != CIRCLE) {
			
			mode = CIRCLE;
			setColors(Color.red,normalcolor,normalcolor);

		}
	}

	void setScanning(boolean b) {

		if(b && !scanning) {
			scanning = true;
			setColors(Color.green,Color.green,Color.green);
		} else if(!b && scanning) {
			scanning = false;
			setColors(attacking?Color.red:normalcolor,normalcolor,normalcolor);
		}
	}
	
	void setShoot(boolean b) {
		if(b) setGunColor(Color.red);
		else setGunColor(normalcolor);
	}
	
	public void onScannedRobot(ScannedRobotEvent e) {
		
		count=0;
		
		String name = e.getName();
		double energy = e.getEnergy();
		double myenergy = getEnergy();
		double distance = e.getDistance();
		double velocity = e.getVelocity();
		double bearing = e.getBearing();
		double heading = e.getHeading();
		double myheading = getHeading();
		double mygunheading = getGunHeading();
		boolean teammate = isTeammate(name);
				
		if(distance < 40 && mode == APPROACH) {
			if(bearing > -90 && bearing <= 90) setBack(5);
			else setAhead(5);
		}
		
		if(teammate) {

			// Turns away from teammates and never fires at them.
			optimizedTurn(bearing - 180,velocity,distance);
			return;
		}
		
		double gunbearing = abs(normalRelativeAngle(bearing+myheading-mygunheading));
		// Grows with how sideways the target moves relative to the gun and with its speed. A 90
		// degree difference at velocity 8 gives 5 * 1 = 5.
		double movefactor = (abs(normalRelativeAngle(heading-mygunheading)) / 18) * (abs(velocity) / 8);
		
		// Closer targets allow a larger gun error and more sideways motion before firing.
		if(distance <= 75 && gunbearing <= 8)
			shoot(3);

		else if(distance < 150 && gunbearing <= 4 && movefactor < 16)
			shoot(3);
		
		else if(distance < 250 && gunbearing <= 2 && movefactor < 8)
			shoot(3);

		else if(distance < 350 && gunbearing <= 1 && movefactor < 4)
			shoot(2.5);
		
		else if(gunbearing <= 0.5 && movefactor < 1)
			shoot(1.1);
		
		if(trackName == null) {
			
			setAttack(null);
			setAttack(name);
			lastDistance = distance;
			setApproach();
			out.println("Tracking " + trackName);

		} else if(distance < lastDistance || energy < myenergy) {

			lastDistance = distance;
			if(!name.equals(trackName)) {
			
				setAttack(null);
				setAttack(name);
				out.println("Better target detected, now tracking " + trackName);
			
			}
		}
		
		if(name.equals(trackName)) {
			
			double safedistance = getOthers() <= 1 ? 75 : 350;
		
			lastDistance = distance;
			
			optimizedGunTurn(bearing,velocity,distance);
			
			if(distance > safedistance) {
				
				setApproach();
				
				if(getDistanceRemaining() < 1) {

					// Offsets the approach by 42 degrees so the robot does not drive straight at
					// the target. A distance of 330 gives 330 % 50 = 30, which yields -42.
					double miss = distance % 50 < 25 ? 42 : -42;

					optimizedTurn(bearing - (direction * miss),velocity,distance);
					optimizedMove(50);
					
				} 

			} else if(distance < 55) {
			
				optimizedTurn(bearing,velocity,distance);
				// The negative amount reverses optimizedMove, so the robot backs away from the
				// target.
				optimizedMove(-25);

			} else {

				setCircle();

				if(getDistanceRemaining() < 1) {

					// Turning 90 degrees off the bearing makes the robot move around the target.
					optimizedTurn(bearing - (90 * direction),velocity,distance);
					optimizedMove(direction * 45);
					
				}
			}
		}
	}
	
	public void onHitRobot(HitRobotEvent e) {
	
		double bearing = e.getBearing();
		String name = e.getName();
		
		// Collisions with the current target are ignored, so pressing attacks continue.
		if(name.equals(trackName)) return;
		
		if (bearing > -90 && bearing < 90) {
			back(15);
		} else {
			ahead(15);
		}
		direction *= -1;
		if(isTeammate(name)) return;
		setAttack(null);
		setAttack(name);
		setApproach();
		optimizedGunTurn(bearing,0,0);
		
	}
	
	public void onRobotDeath(RobotDeathEvent e) {
		if(e.getName().equals(trackName)) {
			setAttack(null);
			setRandom();
		}
	}
	
	public void onHitByBullet(HitByBulletEvent e) {
	}
	
	public void onHitWall(HitWallEvent e) {

		if(e.getBearing() > -90 && e.getBearing() <= 90) back(15);
		else ahead(15);
		
		direction *= -1;

		// Drops any queued events after the wall bounce.
		clearAllEvents();

	}
	
	public void onWin(WinEvent e) {
		clearAllEvents();
		stop();
		for(int i = 0; i < 3; i++) turnRight(360);
		mode = END;
	}

	public double normalRelativeAngle(double angle) {
		// Maps any angle into the range (-180, 180]. For example, 270 becomes -90.
		if (angle > -180 && angle <= 180)
			return angle;
		while (angle <= -180)
			angle += 360;
		while (angle > 180)
			angle -= 360;
		return angle;
	}
	
	public double abs(double x) {
		return x < 0 ? -x : x;
	}
}
