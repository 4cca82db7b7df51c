package com.jallador.m2active.client.interpolation;

import com.jallador.m2active.client.runtime.DoubleFunction5;

/**
 *
 * An implementation of cubic bezier interpolation
 *
 */
public class CubicBezierInterpolator implements DoubleFunction5 {

	/**
	 * With both scales at 1.0 both control points equal v1, so the curve eases in toward the end
	 * value.
	 */
	private double firstControlScale = 1.0;
	private double secondControlScale = 1.0;
	
	/**
	 * Performs cubic Bezier interpolation between s and e. (0.0 <= t <= 1.0)
	 * 
	 */
	public static double cubicBezier(double s, double v1, double v2, double e,
			double t) {

		// omt is one minus t.
		double omt = 1 - t;
		double omt3 = omt * omt * omt;
		return (omt3 * s) + (3 * omt * omt * t * v1) + (3 * omt * t * t * v2)
				+ (t * t * t * e);
	}
	
	@Override
	public double apply(double v0, double v1, double t0, double t1, double t) {
		double delta = v1-v0;
		// t outside t0..t1 extrapolates, and t1 == t0 divides by zero.
		return cubicBezier(v0, v0+firstControlScale*(delta), v0+delta*secondControlScale, v1, (t - t0) / (t1 - t0));
	}

}
