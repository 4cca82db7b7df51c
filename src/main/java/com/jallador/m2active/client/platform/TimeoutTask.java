package com.jallador.m2active.client.platform;

import java.util.TimerTask;

/**
 * Timer task for canceling playback after it persists for an elapsed
 * time period.
 * 
 */
class TimeoutTask extends TimerTask {

	/** the AudioPlayer instance whose play operation should be stopped */
	final AudioPlayer owner;
	
	TimeoutTask(AudioPlayer owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		System.out.println("Timeout!");
		// Runs on the Timer thread. Playback is stopped, then the player advances or reports stop
		// reason 4.
		owner.handleStop();
		owner.playNextIfPossible(4);
	}
	
}
