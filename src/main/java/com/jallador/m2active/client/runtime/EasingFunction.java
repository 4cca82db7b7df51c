package com.jallador.m2active.client.runtime;

public interface EasingFunction {
	public double apply(double v0, double v1, double t0, double t1, double t);
}
