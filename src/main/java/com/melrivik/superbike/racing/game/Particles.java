/*
 * Keeps a list of particles that step both feeds and moves and that draw paints; the two share
 * only that list, so a frame shows what the last step left. New particles are added before the
 * move loop, so each one moves on the step it is born. Every step draws fresh random jitter for
 * every particle.
 */
package com.melrivik.superbike.racing.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Random;

/**
 * The smoke trail behind the bike. Each step emits particles at the given point, moves every live
 * particle by speed in particle_direction (degrees: 0 up the screen, 180 straight down) and drops
 * it once it has lived particle_life steps.
 */
public class Particles {
	float x;
	float y;
	int speed;
	int particle_life;
	int particle_direction;

	private final Bitmap image;
	private final int particles_per_step;
	private final int direction_spread;
	private final int speed_spread;
	private final Random random = new Random();
	/** Each live particle as {x, y, age in steps}. */
	final ArrayList<float[]> particles = new ArrayList<float[]>();

	public Particles(Bitmap image, int particles_per_step, int particle_life,
			int particle_direction, int direction_spread, int speed_spread, int speed) {
		this.image = image;
		this.particles_per_step = particles_per_step;
		this.particle_life = particle_life;
		this.particle_direction = particle_direction;
		this.direction_spread = direction_spread;
		this.speed_spread = speed_spread;
		this.speed = speed;
	}

	public void step(float x, float y) {
		this.x = x;
		this.y = y;
		for (int i = 0; i < particles_per_step; i++) {
			particles.add(new float[] { x, y, 0 });
		}
		// Walks from the end so that remove(i) shifts only entries already visited.
		for (int i = particles.size() - 1; i >= 0; i--) {
			float[] particle = particles.get(i);
			// The age rises before the test, so a particle moves on particle_life steps and is
			// dropped on the next one.
			if (++particle[2] > particle_life) {
				particles.remove(i);
				continue;
			}
			double angle = Math.toRadians(particle_direction + spread(direction_spread));
			int distance = speed + spread(speed_spread);
			// Screen y grows downward, hence the minus below: direction 180 with distance 10 gives
			// sin 0 and cos -1, so x stays and y grows by 10.
			particle[0] += (float) (Math.sin(angle) * distance);
			particle[1] -= (float) (Math.cos(angle) * distance);
		}
	}

	public void draw(Canvas canvas) {
		for (float[] particle : particles) {
			canvas.drawBitmap(image, particle[0] - image.getWidth() / 2, particle[1] - image.getHeight() / 2, null);
		}
	}

	private int spread(int range) {
		// Uniform over -range..range: spread(3) is nextInt(7) minus 3, so one of -3 to 3; a range
		// of 0 always gives 0.
		return random.nextInt(2 * range + 1) - range;
	}
}
