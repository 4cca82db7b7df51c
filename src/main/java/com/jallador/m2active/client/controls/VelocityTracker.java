/*
 * Keeps a sliding window of the last ten input samples, each a position and a timestamp, and turns
 * it into an X/Y velocity on request. addSample fills the window, computeVelocity reads it and
 * stores the result that the getters return, and reset, cancel and finish empty it and zero the
 * result.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.pool.PoolPoint;

public class VelocityTracker {
	
	private static final int NUM_PAST = 10;
	
	private int sampleCount = 0;
	
	private final double xSamples[] = new double[NUM_PAST];
	private final double ySamples[] = new double[NUM_PAST];
	private final long timestamps[] = new long[NUM_PAST];
	
	private double velocityX;
	private double velocityY;
	
	public VelocityTracker() { }
	
	public void cancel() {
		reset();
	}
	
	public void finish() {
		reset();
	}
	
	public void addSample( PoolItem item ) {
		long time = item.getTimestamp();
		double x = 0;
		double y = 0;
		
		if ( item instanceof PoolPoint ) {
			PoolPoint point = (PoolPoint)item;
			x = point.getX();
			y = point.getY();
		}
		
		// Once all ten slots are used, the arrays shift left by one, so index 0 stays the oldest
		// sample and the new one lands in the last slot.
		if ( sampleCount == NUM_PAST ) {
			System.arraycopy( xSamples, 1, xSamples, 0, xSamples.length - 1 );
			System.arraycopy( ySamples, 1, ySamples, 0, ySamples.length - 1 );
			System.arraycopy( timestamps, 1, timestamps, 0, timestamps.length - 1 );
			sampleCount--;
		}
		
		xSamples[sampleCount]   = x;
		ySamples[sampleCount]   = y;
		timestamps[sampleCount] = time;
		sampleCount++;
	}
	
	public void computeVelocity( int maxSpeed ) {
		// With no samples, the previous velocity is kept.
		if ( sampleCount == 0 ) return;
		
		double firstX = xSamples[0];
		double firstY = ySamples[0];
		long   firstT = timestamps[0];
		
		double velocityX = 0;
		double velocityY = 0;
		
        for (int i = 1; i < sampleCount; i++) {
            // Each sample is measured against the first, with the elapsed time halved and
            // truncated; e.g. samples at times 0 and 20 with x moving 10 and maxSpeed 1 give
            // timeDelta 10 and velX 1.
            int timeDelta = (int)((timestamps[i] - firstT) / 2);

            if (timeDelta == 0) continue;

            double deltaX = xSamples[i] - firstX;
            double deltaY = ySamples[i] - firstY;

            double velX = deltaX * maxSpeed / timeDelta;
            double velY = deltaY * maxSpeed / timeDelta;
            
            // A zero running value is replaced rather than averaged, so later samples weigh more:
            // estimates 2 then 4 give 3.
            if ( velocityX == 0 ) 
            	velocityX = velX;
            else
            	velocityX = (velocityX + velX) * 0.5;
            
            if ( velocityY == 0 ) 
            	velocityY = velY;
            else
            	velocityY = (velocityY + velY) * 0.5;
        }
        
        this.velocityX = velocityX;
        this.velocityY = velocityY;
	}
	
	public double getVelocityX() {
		return velocityX;
	}

	public double getVelocityY() {
		return velocityY;
	}

	public void reset() {
		sampleCount = 0;
		velocityX = velocityY = 0;
	}
}
