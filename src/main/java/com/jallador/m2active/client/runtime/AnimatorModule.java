/*
 * Collects property animations queued by queueAnimation, and commitAnimations gives the whole
 * batch one shared time window and moves each Animator into the active list. tickAnimations then
 * drives every active Animator with the current time and drops each one that reports completion.
 * Scripts reach the singleton through the registered startAnimations and commitAnimations methods,
 * which must be called in that order because commit uses the duration set by start and then resets
 * it. RuntimeModule stops and restarts animation reporting through pause and resume.
 */
package com.jallador.m2active.client.runtime;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.platform.Platform;

public class AnimatorModule extends BaseOperation {
    private static volatile AnimatorModule INSTANCE;
    
    /**
     * Static and shared by all callers: startAnimations sets it, and commitAnimations reads it and
     * then resets it to 0.
     */
    private static volatile int animationDuration = 0;
    
    private ObjectList pendingAnimations = new ObjectList();
    private ObjectList activeAnimations = new ObjectList();
    private ObjectList finishedAnimations = new ObjectList();
    
    private boolean paused = false;
    
    protected AnimatorModule() {
        super("Animator");
    }
    
    public static final void register() {
        registerClass("Animator", AnimatorModule.class);
        INSTANCE = new AnimatorModule();
        
        registerConstant("instance", INSTANCE);
        
        registerMethod("startAnimations", new StartAnimationsFunction());
        registerMethod("commitAnimations", new CommitAnimationsFunction());
        
        commitClass();
    }
    
    public static final AnimatorModule getInstance() {
        return INSTANCE;
    }
    
    
    public void setAnimationDuration(int duration) {
        FocusManager.assertOnMainThread();        
        animationDuration = duration;
    }

    public void queueAnimation(Animator animation, String propertyName, Object destinationValue) {
        // add animation to queue. Will be preprocessed when committed by commitAnimations.
        PendingAnimation pendingAnimation = new PendingAnimation();
        pendingAnimation.animation = animation;
        pendingAnimation.property = propertyName;
        pendingAnimation.value = destinationValue;
        
        pendingAnimations.appendElement(pendingAnimation);
    }

    public void commitAnimations() {
        FocusManager.assertOnMainThread();

        // Every animation in the batch gets the same window, so a duration of 300 at time T gives
        // start T and end T+300 milliseconds.
        long startTime = System.currentTimeMillis();
        long endTime = startTime + animationDuration;
        
        PendingAnimation pendingAnimation;
        Animator animation;
        
        int numPending = pendingAnimations.size();
        for (int i=0; i<numPending; ++i) {
            pendingAnimation = (PendingAnimation)pendingAnimations.elementAt(i);
            animation = pendingAnimation.animation;
            animation.addAnimation(pendingAnimation.property, pendingAnimation.value, startTime, endTime);
            // An Animator queued for several properties enters the active list only once, while
            // each of its properties still gets its own addAnimation call.
            if (!activeAnimations.contains(pendingAnimation.animation)) {
                activeAnimations.appendElement(pendingAnimation.animation);
            }
        }

        pendingAnimations.clearAll();
        // After this reset, hasPendingAnimations stays false until the next startAnimations sets a
        // non-zero duration.
        animationDuration = 0;
        
        Platform.getInstance().getScreen().requestRepaint();
    }

    public boolean hasPendingAnimations() {
        return animationDuration != 0;
    }
    
    /**
     * Returns false while paused, even when animations remain in the active list.
     */
    public boolean isAnimating() {
    	return activeAnimations.size() > 0 && !paused;
    }
    
    public void tickAnimations() {
    	long now = System.currentTimeMillis();
    	
    	Animator animation;
    	synchronized (activeAnimations) {
    		int numAnimations = activeAnimations.size();
    		for (int i=0; i<numAnimations; ++i) {
    			animation = (Animator)activeAnimations.elementAt(i);
    			if (animation.animate(now)) {
    				// Finished animators are only collected inside the loop and removed
    				// afterwards, so no removal shifts the indices of the list being walked.
    				finishedAnimations.appendElement(animation);
    			}
    		}
    	}
    	while(finishedAnimations.size() > 0) {
    		activeAnimations.removeElement(finishedAnimations.elementAt(0));
    		finishedAnimations.removeAt(0);
    	}
    }
    
    public void addActiveAnimation(Animator animation) {
    	if (!activeAnimations.contains(animation)) {
    		activeAnimations.appendElement(animation);
    	}
    }
    
	/**
	 * No properties are exposed: reads return null, and every localSet overload returns false.
	 */
	@Override
	protected Object localGet(String propertyName) {
		return null;
	}

	@Override
	protected boolean localSet(String propertyName, double value) {
		return false;
	}

	@Override
	protected boolean localSet(String propertyName, String value) {
		return false;
	}

	@Override
	protected boolean localSet(String propertyName, Object value) {
		return false;
	}

	@Override
	protected boolean localSet(String propertyName, boolean value) {
		return false;
	}

	@Override
	protected boolean localSet(String propertyName, a.a.a.a.f value) {
		return false;
	}

	protected static final class PendingAnimation {
        Animator animation;
        String property;
        Object value;
    }

    private static final class StartAnimationsFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h args, int numArgs) {
            if (numArgs != 1) {
                throw new RuntimeException("Incorrect number of arguments, expecting int animation duration");
            }

            // The argument is cast to Double and truncated by intValue, so 250.9 becomes 250.
            Double duration = (Double)args.a(0);
            INSTANCE.setAnimationDuration(duration.intValue());

            return 0;
        }       
    }
    
    private static final class CommitAnimationsFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h args, int numArgs) {
            if (numArgs != 0) {
                throw new RuntimeException("Incorrect number of arguments, expecting none");
            }

            INSTANCE.commitAnimations();

            return 0;
        }       
    }

    
    protected void pause() {
    	paused = true;
    }
    
    protected void resume() {
    	paused = false;
    }
    
}
