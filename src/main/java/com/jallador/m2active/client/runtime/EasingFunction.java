package com.jallador.m2active.client.runtime;

public interface EasingFunction {
	public double apply(double a0, double a1, double a2, double a3, double a4);
}
