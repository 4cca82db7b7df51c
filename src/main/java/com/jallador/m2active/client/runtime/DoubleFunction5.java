/*
 * A single-method interface that computes one double from five double inputs.
 */
package com.jallador.m2active.client.runtime;

public interface DoubleFunction5 {
	public double apply(double v0, double v1, double t0, double t1, double t);
}
