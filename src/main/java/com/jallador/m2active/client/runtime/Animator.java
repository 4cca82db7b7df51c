package com.jallador.m2active.client.runtime;

public interface Animator {
    /**
     * An animation is added under an id and stepped by animate with that id.
     */
    public void addAnimation(String type ,Object from, long millis, long id);

    public boolean animate(long id);
}
