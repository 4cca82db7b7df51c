/*
 * Pairs an integer time with a double value in a plain mutable holder.
 */
package com.jallador.m2active.client.custom;

/** One timed value of a WeatherGraph. */
class WeatherValue {
	int time;
	double value;

	WeatherValue(int time, double value) {
		this.time = time;
		this.value = value;
	}
}
