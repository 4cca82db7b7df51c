package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.pool.PoolItem;

/**
 * The DelegatingView forwards incoming events
 * to a view it contains.
 *
 */
class DelegatingView extends View2 {
    
    private View2 delegate = null;
    
	/**
	 * @see View2#addSubView(View2)
	 */
	@Override
	public void addSubView(View2 view) {
		super.addSubView(view);
		
		// Only the most recently added subview receives input. Earlier subviews stay children but
		// get no events.
		this.delegate = view;
	}

	/**
	 * @see View2#handleInput(PoolItem)
	 */
	@Override
	public void handleInput(PoolItem item) {
	    // With no subview, input is handled by View2 itself.
	    if (delegate != null) {
	        delegate.handleInput(item);
	    }
	    else {
	        super.handleInput(item);
	    }
	}

}
