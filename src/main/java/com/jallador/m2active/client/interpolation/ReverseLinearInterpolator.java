package com.jallador.m2active.client.interpolation;

import com.jallador.m2active.client.runtime.DoubleFunction5;

/**
 *
 * An interpolator that implements a familiar form of linear interpolation but starting from the end rather than the begining
 * 
 */
public class ReverseLinearInterpolator implements DoubleFunction5 {
	@Override
	public double apply(double v0, double v1, double t0, double t1, double t) {
		// Equals (t - t0) / (t1 - t0), so t = t1 gives p = 1 and returns v1.
		double p = 1 - ((t1-t)/(t1-t0)); 
		return v0 + (v1-v0)*p;
	}
}
