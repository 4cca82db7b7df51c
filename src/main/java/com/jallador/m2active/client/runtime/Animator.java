package com.jallador.m2active.client.runtime;

public interface Animator {
    /**
     * An animation of the property key towards value runs from startTime to endTime, and animate
     * steps every animation to frameTime.
     */
    public void addAnimation(String key ,Object value, long startTime, long endTime);

    public boolean animate(long frameTime);
}
