package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.platform.Graphics;

/**
 * A peered view forwards its lifecycle, bounds, painting,
 * focus changes and input events to a peer through a
 * ScriptBridge object.
 *
 */
public abstract class PeeredView extends View2 {
    
    protected ScriptBridge peer = null;
    /**
     * Position in root coordinates. It is recomputed on each layout and passed to the peer.
     */
    double absoluteX;
    double absoluteY;
    /**
     * Constructor
     * @param name Name of the view
     * @param peer A bridge object used to communicate with the peer 
     */
    public PeeredView(String name, ScriptBridge peer) {
        super(name);
        this.peer = peer;
        this.clipView = true;
        this.focusable = true;
    }

    
    @Override
    public void attach() {
        this.peer.resume();
    }
    
    
    @Override
    public void dispose() {
        peer.destroy();
    }
    
    @Override
    protected void paintBackground(Graphics graphics) {
        super.paintBackground(graphics);
        if (peer != null) {
            peer.paint(graphics);
        }
    }

    @Override
    public void layout() {
        super.layout();
        if (peer != null) {
            // The peer receives bounds in root coordinates, not relative to the parent view.
            computeAbsolutePosition();
            peer.setBounds(absoluteX, absoluteY, width, height);
        }
    }

    @Override
    protected void onFocusLost(int direction) {
        super.onFocusLost(direction);
        if (peer != null) {
            // Losing focus pauses the peer. Gaining focus calls init on it again.
            peer.pause();
        }
    }

    @Override
    protected void onFocusGained(int direction) {
        super.onFocusGained(direction);
        if (peer != null) {
            peer.init();
        }
    }

    @Override
    public void handleInput(PoolItem item) {
        peer.handleInput(item);
        super.handleInput(item);
    }

	/**
	 * Adds up the positions of this view and all its parents.
	 */
	public void computeAbsolutePosition() {
		View2 current;
		absoluteX = x;
		absoluteY = y;

		// Sums x and y up the parent chain. For example, x 10 inside a parent at 20 inside a root
		// at 0 gives absoluteX 30.
		for (current=this.parentView; current != null; current = current.parentView) {
			absoluteX += current.x;
			absoluteY += current.y;
		}
	}
}
