/*
 * Implements a scrolling container that holds one content view and moves it by changing the
 * content's x and y offsets, which are normally zero or negative and bounded by the view's size
 * minus any keyboard overlap. In handleInput, a touch starts a drag, pointer moves become scrollBy
 * calls that also track a fling velocity, and a release either animates a fling or springs the
 * content back into range. Unhandled arrow keys scroll in steps of 10 through dispatchEvent. Taps
 * meant for the content are replayed later through ScrollRunnable on the task scheduler, and a
 * weak reference lets a pending replay be cancelled once a drag begins. paintSubViews clips and
 * offsets the content and draws scrollbars while moving, and register exposes the scroll methods,
 * properties and orientation constants to scripts.
 */
package com.jallador.m2active.client.controls;

import a.a.a.a.h;
import a.a.a.a.i;
import com.jallador.m2active.client.runtime.AnimatorModule;
import com.jallador.m2active.client.runtime.FocusManager;
import com.jallador.m2active.client.runtime.TaskScheduler;
import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.pool.PooledFlags;
import com.jallador.m2active.client.pool.PooledCharFlag;
import com.jallador.m2active.client.pool.PoolPoint;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.platform.Graphics;
import java.lang.ref.WeakReference;

public class ScrollView extends Control {
	
	/**
	 * Registers the class name with Control as parent, then the script methods, the six local
	 * properties served by localSet and localGet, and the orientation constants as Doubles;
	 * commitClass is called after all of these.
	 */
	public static void register() {
		registerClass("ScrollView", ScrollView.class);
		registerParent("Control");
		registerMethod("scrollToTop", new ScrollToTopHandler());
		registerMethod("scrollToBottom", new ScrollToBottomHandler());
		registerMethod("scrollToAndFocus", new ScrollToFocusHandler());
		registerLocalProperty("scrollOrientation");
		registerLocalProperty("bounceEnabled");
		registerLocalProperty("alwaysBounceHorizontal");
		registerLocalProperty("alwaysBounceVertical");
		registerLocalProperty("horizontalScrollbarEnabled");
		registerLocalProperty("verticalScrollbarEnabled");
		registerConstant("ORIENTATION_BOTH", new Double(ORIENTATION_BOTH));
		registerConstant("ORIENTATION_VERTICAL", new Double(ORIENTATION_VERTICAL));
		registerConstant("ORIENTATION_HORIZONTAL", new Double(ORIENTATION_HORIZONTAL));
		commitClass();
	}

	/**
	 * Script entry for scrollToTop: the first argument is the view itself and an optional second
	 * argument, cast to Boolean, asks for animation; with one argument the scroll is immediate,
	 * and any other count throws.
	 */
	private static class ScrollToTopHandler implements i {

		@Override
		public int a(h args, int nargs) {
			ScrollView self = (ScrollView) args.a(0);
			if (nargs != 1 && nargs != 2) {
				throw new RuntimeException("Incorrect number of arguments, expecting only 'self'");
			}
			self.scrollToTop(nargs == 2 ? ((Boolean) args.a(1)).booleanValue() : false);
			return 0;
		}
		
	}
	
	/**
	 * Same argument rules as ScrollToTopHandler, forwarding to scrollToBottom.
	 */
	private static class ScrollToBottomHandler implements i {

		@Override
		public int a(h args, int nargs) {
			ScrollView self = (ScrollView) args.a(0);
			if (nargs != 1 && nargs != 2) {
				throw new RuntimeException("Incorrect number of arguments, expecting only 'self'");
			}
			self.scrollToBottom(nargs == 2 ? ((Boolean) args.a(1)).booleanValue() : false);
			return 0;
		}
		
	}
	
	/**
	 * Needs exactly two arguments, the view and a View2 to focus; scrollToAndFocus throws if that
	 * view is not a direct child of the content.
	 */
	private static class ScrollToFocusHandler implements i {
		
		@Override
		public int a(h args, int nargs) {
			ScrollView self = (ScrollView) args.a(0);
			if (nargs != 2) {
				throw new RuntimeException("Incorrect number of arguments, expecting viewToFocus");
			}
			self.scrollToAndFocus((View2) args.a(1));
			return 0;
		}
		
	}

	/**
	 * Set by startDrag and cleared on release; a move event that arrives while it is false calls
	 * startDrag first.
	 */
	private boolean dragStarted = false;
	/**
	 * True when a touch-down interrupted a running content animation; while it is set, a release
	 * without a drag does not replay the tap.
	 */
	private boolean animationPending = false;
	/**
	 * Becomes true once pointer movement passes the 3-unit threshold; while it is true,
	 * dispatchEvent swallows key events and scrollbars are painted.
	 */
	private boolean dragging = false;
	/**
	 * Last pointer position seen; each move scrolls by the difference from it and then overwrites
	 * it.
	 */
	private double touchStartX = 0, touchStartY = 0;
	/**
	 * The single child being scrolled; addSubView replaces it and clears any other children.
	 */
	protected View2 content = null;
	
	/**
	 * Flag used to signal that the scrollable area needs to be 
	 *  set back to start at (0, 0)
	 */
	boolean needsReset = true;

	/**
	 * Timestamp of the last movement
	 */
	protected long lastEventTime = 0;

	protected double reserved = 0;
	
	/**
	 * Pointer position at the previous velocity sample, paired with lastEventTime to get speed in
	 * units per second.
	 */
	private double dragStartX = 0, dragStartY = 0;
	/**
	 * Fling speed, where a positive value means the pointer moved left or up; e.g. 30 units in 20
	 * ms gives 1500, and a release clamps it to ±60.
	 */
	private double velocityX = 0, velocityY = 0;
	/**
	 * One of the ORIENTATION_ constants; scrollBy zeroes the locked axis and handleInput zeroes
	 * that axis' velocity.
	 */
	private int orientation = ORIENTATION_BOTH;
	/**
	 * When false, scrollBy clamps both axes to their range; when true, an axis is pinned to 0 only
	 * if its content fits, unless the matching alwaysBounce flag is set.
	 */
	private boolean bounceEnabled = true;
	private boolean alwaysBounceHorizontal = false, alwaysBounceVertical = false;
	private boolean horizontalScrollbarEnabled = true;
	private boolean verticalScrollbarEnabled = true;

	private static final int ORIENTATION_BOTH = 0;
	private static final int ORIENTATION_VERTICAL = 1;
	private static final int ORIENTATION_HORIZONTAL = 2;
	/**
	 * Weak handle to the tap replay posted by startDrag, kept so handleInput can cancel it with
	 * cancelTimed when a drag begins or a new touch-down arrives.
	 */
	WeakReference pendingRef;
	
	public ScrollView() {
		super("ScrollView");
	}

	/**
	 * For subclasses that register under their own class name.
	 */
	protected ScrollView(String className) {
		super(className);
	}

	/**
	 * Calculate and force the content's position within
	 *  the view's vertical bounds, if necessary, using the 
	 *  player's current animation settings.
	 */
	protected void clampVertical() {
		
		boolean hasAnimations = AnimatorModule.getInstance().hasPendingAnimations();
		double inset = Screen.getVisibleInset();
		// max is the content's bottom edge in this view's coordinates plus the visible inset; if
		// height reaches it, the content has been scrolled past its end.
		double max = (content.height + content.y) + inset;
		
		// Content pulled below the top, or no taller than the view, returns to y = 0; when
		// animations are pending the value goes through rawset instead of a direct field write.
		if (content.y > 0 || content.height <= height) {
			if (hasAnimations) {
				content.rawset("y", new Double(0));
			} else {
				content.y = 0;
			}
		} else if (height >= max) {
			// Aligns the content's bottom with the view's bottom minus the inset; e.g. height 400,
			// content 1000 and inset 0 give y = -600.
			double y = height  - content.height - inset;
			y = Screen.roundToPixel(y);
			if (hasAnimations) {
				content.rawset("y", new Double(y));
			} else {
				content.y = y;
			}
		}
	}

	/**
	 * Move the content by the specified values, keeping it within
	 *  the view's bounds where bouncing doesn't apply, and repaint.
	 *  
	 * @param dx Amount to adjust content.x by
	 * @param dy Amount to adjust content.y by
	 * @param animated Should this change be animated
	 * @return True if the content's state actually changed
	 */
	public boolean scrollBy(double dx, double dy, boolean animated) {
		// Horizontal orientation drops dy and vertical drops dx, so a diagonal drag moves along
		// one axis only.
		if (orientation == ORIENTATION_HORIZONTAL) {
			dy = 0;
		} else if (orientation == ORIENTATION_VERTICAL) {
			dx = 0;
		}
		double x = dx + content.x;
		double y = dy + content.y;
		// Without bounce, each axis is clamped to [min, 0], with min = view size minus content
		// size, capped at 0; e.g. width 300 and content 500 keep x within [-200, 0], and content
		// 200 keeps x at 0. For y, keyboard overlap shrinks the view size.
		if (!bounceEnabled) {
			double inset = getKeyboardInset();
			double min = Screen.roundToPixel(width - content.width);
			if (min > 0) {
				min = 0;
			}
			if (x > 0) {
				x = 0;
			} else if (x < min) {
				x = min;
			}
			min = Screen.roundToPixel(height - inset - content.height);
			if (min > 0) {
				min = 0;
			}
			if (y > 0) {
				y = 0;
			} else if (y < min) {
				y = min;
			}
		} else {
			// With bounce, overscroll past an edge is allowed and is undone later, for example by
			// the release code in handleInput; only an axis whose content fits is forced back to
			// 0.
			if (!alwaysBounceHorizontal && Screen.roundToPixel(width - content.width) >= 0) {
				x = 0;
			}
			if (!alwaysBounceVertical) {
				double inset = getKeyboardInset();
				if (Screen.roundToPixel(height - inset - content.height) >= 0) {
					y = 0;
				}
			}
		}
		// The duration is set before both rawset calls and commitAnimations runs after them, so x
		// and y change in one 175 ms animation; without animation the view just repaints.
		if (animated) {
			AnimatorModule.getInstance().setAnimationDuration(175);
		}

		x = Screen.roundToPixel(x);
		y = Screen.roundToPixel(y);
		// Compares the old offsets with the new rounded values; dispatchEvent uses the result to
		// decide whether a key press was consumed.
		boolean changed = content.x != x || content.y != y;
		
		content.rawset("x", new Double(x));
		content.rawset("y", new Double(y));
		
		if (animated) {
			AnimatorModule.getInstance().commitAnimations();
		} else {
			repaintView();
		}
		return changed;
	}
	
	/**
	 * Calculate how far a shown keyboard overlaps the bottom of this view
	 * 
	 * @return 0 if there is no keyboard or it doesn't overlap this view 
	 */
	protected double getKeyboardInset() {
		
		double keyboardInset = 0;
		if (KeyboardManager.getInstance().isShown()) {
			double inset = Screen.getVisibleInset();
			// How far this view's bottom (translatedY + height) extends past the root height minus
			// the visible inset; e.g. bottom 900, root 1000 and inset 300 give 200, and a negative
			// result becomes 0.
			keyboardInset = ((translatedY + height) - ((getRootView().height) - inset));
			if (keyboardInset < 0) {
				keyboardInset = 0;
			}
		}
		return keyboardInset;
	}

	@Override
	public void dispatchEvent(PoolItem event) {
		// Key events are consumed and ignored while a drag or content animation runs, so arrow
		// keys cannot start a competing scroll.
		if (event instanceof PooledFlags && (dragging || content.isAnimating())) {
			event.markInUse();
		} else {

			super.dispatchEvent(event);

			// If normal dispatch handled the key, focus may have moved, so the focused area is
			// scrolled into view.
			if (event instanceof PooledFlags && event.isInUse()) {
				snapBackIfOutOfBounds();
			} else if (event instanceof PooledFlags && !event.isInUse()) {

				double min, newX, newY, inset;
				boolean scroll = false;
				
				PooledFlags key = (PooledFlags) event;
				
				// Unhandled arrow keys move the content 10 units per press and stop at the range
				// edges.
				inset = getKeyboardInset();
				min = Screen.roundToPixel(height - inset - content.height);
				if (min > 0) {
					min = 0;
				}
				newX = content.x;
				newY = content.y;
				double minX = Screen.roundToPixel(width - content.width);
				if (minX > 0) {
					minX = 0;
				}
				int distance = 10;
				
				// Down scrolls the content upward; when a full step would reach min, the step
				// shrinks to the remaining distance, e.g. y = -95 with min = -100 moves by -5.
				if (key.isDown() && newY > min) {
					double delta = -((Screen.roundToPixel(newY - distance) <= min) ? newY - min : distance);
					scroll = scrollBy(0, delta, true);
				} else if (key.isUp() && newY < 0) {
					// Up mirrors this toward 0: y = -4 moves by 4 instead of 10. Left and right
					// apply the same rules to x.
					double delta = (Screen.roundToPixel(newY + distance) > 0 ? -newY : distance);
					scroll = scrollBy(0, delta, true);
				} else if (key.isLeft() && newX < 0) {
					double delta = (Screen.roundToPixel(newX + distance) > 0 ? -newX : distance);
					scroll = scrollBy(delta, 0, true);
				} else if (key.isRight() && newX > minX) {
					double delta = -((Screen.roundToPixel(newX - distance) <= minX)  ? newX - minX : distance);
					scroll = scrollBy(delta, 0, true);
				} 
				
				// The key counts as consumed only if scrollBy reports a change.
				if (scroll) {
					event.markInUse();
				}
			}
		}
	}
	
	@Override
	public void handleInput(PoolItem event) {
		
		if (content != null) {
			
			double inset, newX, newY;
			
			// Pointer events branch on getIndex: 0 runs startDrag, 2 handles movement and 1
			// handles release.
			if (event instanceof PoolPoint) {
				PoolPoint tap = (PoolPoint) event;
				if (tap.getIndex() == 2) {
					FocusManager.setPrimaryView(this);
					// Start a drag if none is in progress
					if (!dragStarted) {
						startDrag(tap);
					}
					// If pointer is dragging, check for new position
					double deltaX = touchStartX - tap.getX();
					double deltaY = touchStartY - tap.getY();
					long ts = System.currentTimeMillis();
					double elapsed = ts - lastEventTime;
						
					if (dragging) {
						// Once dragging, focus is dropped with action code 256, and a focused
						// child that is no longer visible is forgotten.
						notifyFocusLost(this, 256);
						if (content.focusedChild != null && !content.focusedChild.hasVisibleArea()) {
							content.focusedChild = null;
						}
						// Adjust content's coordinates to drag the view
						scrollBy(tap.getX() - touchStartX, tap.getY() - touchStartY, false);
						// Save current position
						touchStartX = tap.getX();
						touchStartY = tap.getY();
						// Update the fling velocity
						double moveX = dragStartX - tap.getX();
						double moveY = dragStartY - tap.getY();
						// Velocity is resampled only after more than 15 ms, and only on an axis
						// where the content is larger than the view; shorter intervals keep the
						// previous value.
						if (elapsed > 15) {
							if (Screen.roundToPixel(content.width) > Screen.roundToPixel(width)) {
								velocityX = (moveX / elapsed) * 1000;
							}
							if (Screen.roundToPixel(content.height) > Screen.roundToPixel(height)) {
								velocityY = (moveY / elapsed) * 1000;
							}
						}
						if (orientation == ORIENTATION_HORIZONTAL) {
							velocityY = 0;
						} else if (orientation == ORIENTATION_VERTICAL) {
							velocityX = 0;
						}
						lastEventTime = ts;
						dragStartX = tap.getX();
						dragStartY = tap.getY();
						
					}
					// Inject events if the limits detected
					if (tap.getX() >= content.width || tap.getX() <= 0) {
						PoolPoint newTap = tap.clone();
						newTap.set(3, tap.getX() >= content.width ? content.width : 0, tap.getY());
						ScrollRunnable runnable = new ScrollRunnable(newTap);
						TaskScheduler.getInstance().postRunnable(runnable);
					} else if (deltaY > 3 || deltaY < -3 || tap.getY() > content.height || tap.getY() < 0 || deltaX > 3
							|| deltaX < -3 && content.width > Platform.getInstance().getScreen().getPhysicalWidth()) {
						dragging = true;
						PoolPoint newTap = tap.clone();
						tap.translate(deltaX, deltaY);
						newTap.setIndex(3);
						if (newTap.getY() > content.height) {
							newTap.set(3, deltaX, content.height);
						} else if (newTap.getY() < 0) {
							newTap.set(3, deltaX, 0);
						}
						ScrollRunnable runnable = new ScrollRunnable(newTap);
						TaskScheduler.getInstance().postRunnable(runnable);
					}
					repaintView();
					// Once dragging, a tap replay still waiting from startDrag is cancelled so the
					// content never receives a press for what became a scroll.
					if (dragging && pendingRef != null) {
						Object runnable = pendingRef.get();
						if (runnable != null) {
							TaskScheduler.getInstance().cancelTimed(runnable);
						}
						pendingRef = null;
					}
					
					tap.markInUse();
				} else if (tap.getIndex() == 1) {
					dragStarted = false;
					FocusManager.clearPrimaryView(this);

					if (dragging) {

						dragging = false;
						tap.markInUse();

						// Compare max/min value to actual scroll position and animate if necessary
						inset = getKeyboardInset();
						// maxY and maxX are the most negative allowed offsets, capped at 0 when
						// the content fits.
						double maxY = height - inset - content.height;
						if (maxY > 0) {
							maxY = 0;
						}
						double maxX = width - content.width;
						if (maxX > 0) {
							maxX = 0;
						}
						// A fling needs a speed above 8 on some axis; each speed is capped at 60,
						// and the glide lasts 2*|v|/60 seconds over v times that distance, e.g. v
						// = 60 gives 2 s and 120 units.
						if (velocityY > 8 || velocityY < -8 || velocityX > 8 || velocityX < -8) {
							if (velocityY > 60) {
								velocityY = 60;
							} else if (velocityY < -60) {
								velocityY = -60;
							}
							if (velocityX > 60) {
								velocityX = 60;
							} else if (velocityX < -60) {
								velocityX = -60;
							}
							double durationX = 2 * (velocityX / 60);
							if (durationX < 0) {
								durationX = -durationX;
							}
							double durationY = 2 * (velocityY / 60);
							if (durationY < 0) {
								durationY = -durationY;
							}
							newX = content.x;
							newX -= (velocityX * durationX);
							newY = content.y;
							newY -= (velocityY * durationY);
							// A glide that would cross an edge stops at it; the duration becomes
							// the time to reach the edge at the current speed, or 0.2 s if the
							// content is already past it.
							if (newX > 0) {
								if (content.x > 0) {
									durationX = 0.2;
								} else {
									durationX = content.x / velocityX;
								}
								newX = 0;
							} else if (newX < maxX) {
								if (content.x < maxX) {
									durationX = 0.2;
								} else {
									durationX = (content.x - maxX) / velocityX;
								}
								newX = maxX;
							}
							// x and y are committed as two separate animations, each with its own
							// duration.
							AnimatorModule.getInstance().setAnimationDuration((int) (durationX * 1000));
							newX = Screen.roundToPixel(newX);
							content.rawset("x", new Double(newX));
							AnimatorModule.getInstance().commitAnimations();
							if (newY > 0) {
								if (content.y > 0) {
									durationY = 0.2;
								} else {
									durationY = content.y / velocityY;
								}
								newY = 0;
							} else if (newY < maxY) {
								if (content.y < maxY) {
									durationY = 0.2;
								} else {
									durationY = (content.y - maxY) / velocityY;
								}
								newY = maxY;
							}
							AnimatorModule.getInstance().setAnimationDuration((int) (durationY * 1000));
							newY = Screen.roundToPixel(newY);
							content.rawset("y", new Double(newY));
							AnimatorModule.getInstance().commitAnimations();
							// A glide farther than one view height clears the content's focused
							// child.
							if (content.y - newY > height || newY - content.y > height) {
								content.focusedChild = null;
							}
							return;
						} 
						
						// A slow release springs back over 200 ms any axis dragged past an edge or
						// whose content fits.
						if (content.x > 0 || content.width <= width) {
							AnimatorModule.getInstance().setAnimationDuration(200);
							content.rawset("x", new Double(0));
							AnimatorModule.getInstance().commitAnimations();
						} else if (content.x < maxX) {
							AnimatorModule.getInstance().setAnimationDuration(200);
							content.rawset("x", new Double(Screen.roundToPixel(maxX)));
							AnimatorModule.getInstance().commitAnimations();
						}
						if (content.y > 0 || content.height <= height - inset) {
							AnimatorModule.getInstance().setAnimationDuration(200);
							content.rawset("y", new Double(0));
							AnimatorModule.getInstance().commitAnimations();
						} else if (content.y < maxY) {
							AnimatorModule.getInstance().setAnimationDuration(200);
							content.rawset("y", new Double(Screen.roundToPixel(maxY)));
							AnimatorModule.getInstance().commitAnimations();
						}
						return;
						
					} else if (!animationPending) {
						// Fake a single tap
						ScrollRunnable runnable = new ScrollRunnable(tap.clone());
						// This replay is not stored in pendingRef, so a later touch-down does not
						// cancel it.
						TaskScheduler.getInstance().postDelayed(runnable, 150);
					}
				} else if (tap.getIndex() == 0) {
					// A new touch-down cancels any replay still waiting from an earlier startDrag,
					// then starts over.
					if (pendingRef != null) {
						Object runnable = pendingRef.get();
						if (runnable != null) {
							TaskScheduler.getInstance().cancelTimed(runnable);
						}
						pendingRef = null;
					}
					startDrag(tap);
				}
				// Every pointer event ends up consumed, so super.handleInput never receives one.
				event.markInUse();
			}

			// Key events go to the content; if it consumed one, the newly focused area is scrolled
			// into view.
			if (event instanceof PooledFlags) {
				content.dispatchEvent(event);
				if (event.isInUse()) {
					snapBackIfOutOfBounds();
				}
			}
			
			if (event instanceof PooledCharFlag) {
				content.dispatchEvent(event);
			}
			
		}
		// Let the parent handle unconsumed events
		if (!event.isInUse()) {
			super.handleInput(event);
		}
	}
	
	/**
	 * Records the pointer as the start of both the move delta and the velocity sample, and resets
	 * velocity. If the content is animating, the touch is consumed and sets animationPending.
	 * Otherwise the tap is replayed to the content after 100 ms unless a drag cancels it first.
	 */
	private void startDrag(PoolPoint tap) {
		dragStarted = true;
		animationPending = false;
		FocusManager.setPrimaryView(this);
		touchStartX = tap.getX();
		touchStartY = tap.getY();
		dragStartX = tap.getX();
		dragStartY = tap.getY();
		velocityX = 0;
		velocityY = 0;
		lastEventTime = System.currentTimeMillis();
		if (content.isAnimating()) {
			double inset = getKeyboardInset();
			// Stop the running animation where the content is, if it is within bounds
			if (!(content.x > 0 || content.x < width - content.width ||
					content.y > 0 || content.y < height - inset - content.height)) {
				AnimatorModule.getInstance().setAnimationDuration(1);
				 content.rawset("x",new Double(content.x));
				 content.rawset("y", new Double(content.y));
				 AnimatorModule.getInstance().commitAnimations();
			}
			tap.markInUse();
			animationPending = true;
		} else {
			ScrollRunnable runnable = new ScrollRunnable(tap.clone());
			pendingRef = new WeakReference(runnable);
			TaskScheduler.getInstance().postDelayed(runnable, 100);
		}
	}

	/**
	 * Returns {dx, dy} that brings the content's focused rect into the visible area, after
	 * invalidating that rect for repaint. Both values start as the negated reserved offsets of the
	 * focused leaf, and an axis is recomputed only when the rect fits along it and crosses an
	 * edge.
	 */
	private double[] computeBoundaryCorrection() {
		double[] correction = new double[2];
		Rectangle rect = content.getFocusedRect();
		invalidateRect(rect.clone());
		View2 focusedLeaf = getFocusedLeaf();
		double dy = (0 - focusedLeaf.reserved2);
		double dx = (0 - focusedLeaf.reserved1);

		double inset = getKeyboardInset();
		// A rect hanging below the visible bottom moves up by its overhang, e.g. y 350 and height
		// 100 in a visible height of 400 give dy = -50; one above the top moves down by -rect.y.
		if (rect.height <= height - inset) {
			// Rect fits in the visible area
			if (rect.y + rect.height > (height - inset))
				dy = -((rect.y - (height - inset)) + rect.height);
			else if (rect.y < 0) {
				// Rect starts above the top edge
				dy = -rect.y;
			}
		}
		// Same rule horizontally, e.g. x 250 and width 100 in a width of 300 give dx = -50.
		if (rect.width <= width) {
			if (rect.x + rect.width > width) {
				dx = -((rect.x - width) + rect.width);
			} else if (rect.x < 0) {
				// Rect starts left of the left edge
				dx = -rect.x;
			}
		}
		correction[0] = dx;
		correction[1] = dy;
		return correction;
	}
	
	protected void snapBackIfOutOfBounds() {

		double[] correction = computeBoundaryCorrection();
		double dx = correction[0];
		double dy = correction[1];
		
		// Scrolls, with animation, only when a correction rounds to a nonzero pixel value.
		if (0 != Screen.roundToPixel(dx) || 0 != Screen.roundToPixel(dy)) {
			scrollBy(dx, dy, true);
		}
	}
	
	protected void scrollToAndFocus(View2 viewToFocus) {

		// Only direct children of the content are accepted.
		if (!content.children.contains(viewToFocus)) {
			throw new RuntimeException("Cannot focus a subview that is not a child of this scrollview's container");
		}
		
		// Focus the new child and scroll it into view
		content.setFocusedChild(viewToFocus, 256);
		snapBackIfOutOfBounds();
		// If this view holds no focused child, the newly focused view is told it lost focus, with
		// the same action code.
		if (focusedChild == null) {
			viewToFocus.onFocusLost(256);
		}
	}

	/**
	 * Ends a running animation at the current position by replacing it with a 1 ms animation to
	 * the same values; with nothing animating it just repaints.
	 */
	protected void settleScrollPosition() {
		
		if (content.isAnimating()) {
			AnimatorModule.getInstance().setAnimationDuration(1);
			content.rawset("x", new Double(content.x));
			content.rawset("y", new Double(content.y));
			AnimatorModule.getInstance().commitAnimations();
		} else {
			repaintView();
		}
	}
	
	/**
	 * Scroll this view's content so that the specified rect comes into view.
	 *  
	 * @param rect Area desired to be in view, rect.y being the top edge
	 * @param animated Scroll by duration default animation or immediately
	 */
	protected void scrollRectIntoView(Rectangle rect, boolean animated) {
		
		double inset = getKeyboardInset();
		double newY, newX, dy, dx, max, min;
		
		// max is the visible height above any keyboard. If the rect fits, newY would put its
		// bottom at the visible bottom, and that is used only when it scrolls further up than now;
		// e.g. max 400, content.y -100 and a rect at 450 with height 100 give -150. Otherwise the
		// top is aligned if it is above view, or the content stays put.
		max = height - inset;
		min = -content.y;
		if (rect.height <= max) {
			newY = (max + -rect.y) - rect.height;
			if (!(newY < content.y)) {
				if (-rect.y > content.y) {
					newY = -rect.y;
				} else {
					newY = content.y;
				}
			}
		} else {
			newY = -rect.y;
		}
		min = -content.x;
		if (rect.width <= width) {
			// As for y: a rect past the right edge is aligned with it, one past the left edge with
			// that, and otherwise the content stays where it is.
			if (rect.x + rect.width > min + width) {
				newX = width - rect.x - rect.width;
			} else if (rect.x < min){
				newX = -rect.x;
			} else {
				newX = content.x;
			}
		} else {
			newX = -rect.x;
		}
	
		// scrollBy sets the same 175 ms again and commits when animated.
		if (animated) {
			AnimatorModule.getInstance().setAnimationDuration(175);
		}
		dx = newX - content.x;
		dy = newY - content.y;
		boolean changed = dx != 0 || dy != 0;
		if (changed) {
			scrollBy(dx, dy, animated);
		}
		// Immediate scrolls are settled so that any running animation stops at the new position.
		if (!animated) {
			settleScrollPosition();
		}
	}
	
	@Override
	protected ScrollView getRootController() {
		return this;
	}

	@Override
	protected void onFocusLost(int action) {
		if (content != null) {
			// The content is told first, then this view's own flag is cleared.
			content.onFocusLost(action);
		}
		focused = false;
	}

	@Override
	protected void onFocusGained(int action) {

		if (content != null) {
			content.onFocusGained(action);
			// The content becomes this view's focused child before its focused part is scrolled
			// into view.
			this.focusedChild = content;
			// Scroll the focused part of the content into view
			snapBackIfOutOfBounds();
		}
		// Mark this view as focused
		focused = true;
		repaintView();
	}

	/**
	 * Returns whether this scrollview can take focus.
	 * @return True if the content is taller than this view or is itself focusable.
	 */
	@Override
	protected boolean isFocusable() {
		// Without content the view never takes focus.
		boolean canFocus = false;
		if (content != null) {
			canFocus = (content.height > height) || content.isFocusable();
		}
		return canFocus;
	}
	
	@Override
	protected void paintSubViews(Graphics g) {
		
		if (content != null) {

			g.pushState();
			// Push out a clipping rect
			g.reduceClip(paddingLeft, 0, width - paddingLeft - paddingRight, height);
			g.translate(content.x + paddingLeft, content.y);
			content.paint(g);
			g.translate(-content.x - paddingLeft, -content.y);
			g.popState();
		
			// Scrollbars are drawn only during a drag or a content animation.
			if (dragging || content.isAnimating()) {

				// bw + bp is how far a bar sits in from the bottom or right edge.
				double bw = 0.7, bp = 0.3;

				g.pushState();
				if (horizontalScrollbarEnabled && content.width > width) {
					double x = 0;
					// Thumb length is the visible fraction of the track, e.g. view 300 over
					// content 900 gives 100; overscroll shortens it by the overshoot, never below
					// 1.
					double w = width / content.width * width;
					if (w < 1) {
						w = 1;
					}
					if (content.x > 0) {
						w -= content.x;
						if (w < 1) {
							w = 1;
						}
					} else if (content.x < width - content.width) {
						w -= width - (content.x + content.width);
						if (w < 1) {
							w = 1;
						}
						x = width - w;
					} else {
						// Within range, position scales with the offset: x = -300 of a -600 range
						// puts the thumb halfway along the free 200, at 100.
						x = content.x / (width - content.width) * (width - w);
					}
					g.setStyle(2);
					g.setBackgroundColor(0xffffff | (0x22 << 24));
					g.setForegroundColor(0x000000 | (0x88 << 24));
					g.drawScrollBar(x, height - bp - bw, w, false);
				}
				
				if (verticalScrollbarEnabled) {
					double inset = getKeyboardInset();
					// The vertical track uses only the height above any keyboard, with the same
					// thumb rules as the horizontal bar.
					inset = height - inset;
					
					if (content.height > inset) {
						double y = 0;
						double h = inset / content.height * inset;
						// Max bounds checking
						if (h < 1) {
							h = 1;
						}
						// Top of list?
						if (content.y > 0) {
							h -= content.y;
							if (h < 1) {
								h = 1;
							}
						// Bottom of list?
						} else if (content.y < inset - content.height) {
							h -= (inset - (content.y + content.height));
							if (h < 1) {
								h = 1;
							}
							y = inset - h;
						} else {
							// Current scroll position is the percentage of the total area
							y = content.y / (inset - content.height);
							// Then scale the percentage by the total bar area
							y *= (inset - h);
						}
							
						g.setAntialias(true);
						g.setStyle(2);
						g.setBackgroundColor(0xffffff | (0x22 << 24));
						g.setForegroundColor(0x000000 | (0x88 << 24));
						g.drawScrollBar(width - bp - bw, y, h, true);
					}
				}
				g.popState();
			}
		}
	}
	
	@Override
	public void addSubView(View2 subView) {
		// Only one child is kept: the new view becomes content and any existing children are
		// cleared before the superclass adds it.
		content = subView;
		if (children != null) {
			children.clearAll();
		}
		super.addSubView(subView);
	}

	/**
	 * If the size of this view has changed then clamp the content to sit 
	 *  within the view's bounds before laying out.
	 */
	@Override
	public void layout() {
		
		// On a size change, cached bitmaps are dropped, and a grown view shifts the content so it
		// leaves no empty space past its end; e.g. height 400 to 600 with content 1000 at y -700
		// gives max -400 and deltaY 300.
		if (height != lastHeight || width != lastWidth) {
			
			backBitmap = focusedBackBitmap = null;
			spareBitmap = null;
					
			double inset;
			
			double deltaY = 0;
			if (height > lastHeight && content != null) {
				inset = getKeyboardInset();
				double max = height - inset - content.height;
				max = Screen.roundToPixel(max);
				if (max > 0) {
					max = 0;
				}
				if (content.y < max) {
					deltaY = max - content.y;
				}
			}
			double deltaX = 0;
			if (width > lastWidth && content != null) {
				double max = width - content.width;
				max = Screen.roundToPixel(max);
				if (max > 0) {
					max = 0;
				}
				if (content.x < max) {
					deltaX = max - content.x;
				}
			}
			// The last sizes are updated before scrollBy, so the shift happens once per change.
			lastWidth = width;
			lastHeight = height;
			scrollBy(deltaX, deltaY, false);
		}
		super.layout();
	}
	
	@Override
	protected void layoutSubViews() {
		
		if (content != null) {

			if (needsReset) {
				content.x = 0;
				content.y = 0;
				// Don't do the reset again unless something changes
				needsReset = false;
			}

			// A preferred size of -1 makes the content match this view on that axis; otherwise the
			// preferred size is used even when it is smaller than the view.
			if (-1 == content.preferredWidth) {
				content.width = width;
			} else {
				content.width = content.preferredWidth;
			}
			if (-1 == content.preferredHeight) {
				content.height = height;
			} else {
				content.height = content.preferredHeight;
			}
			content.layout();
		}
	}

	@Override
	protected boolean localSet(String key, double value) {
		boolean result = true;
		
		// scrollOrientation arrives as a double and is truncated to int; other keys go to the
		// superclass, whose result is returned.
		if ("scrollOrientation" == key) {
			orientation = (int) value;
		} else {
			result = super.localSet(key, value);
		}
		return result;
	}
	
	@Override
	protected boolean localSet(String key, boolean value) {
		
		boolean result = true;
		if ("bounceEnabled" == key) {
			bounceEnabled = value;
		} else if ("alwaysBounceHorizontal" == key) {
			alwaysBounceHorizontal = value;
		} else if ("alwaysBounceVertical" == key) {
			alwaysBounceVertical = value;
		} else if ("horizontalScrollbarEnabled" == key) {
			horizontalScrollbarEnabled = value;
		} else if ("verticalScrollbarEnabled" == key) {
			verticalScrollbarEnabled = value;
		} else {
			result = super.localSet(key, value);
		}
		return result;
	}

	@Override
	protected Object localGet(String key) {
		// Values are boxed the way scripts set them: orientation as Double, flags as Boolean.
		Object value;
		if ("scrollOrientation" == key) {
			value = new Double(orientation);
		} else if ("bounceEnabled" == key) {
			value = new Boolean(bounceEnabled);
		} else if ("alwaysBounceHorizontal" == key) {
			value = new Boolean(alwaysBounceHorizontal);
		} else if ("alwaysBounceVertical" == key) {
			value = new Boolean(alwaysBounceVertical);
		} else if ("horizontalScrollbarEnabled" == key) {
			value = new Boolean(horizontalScrollbarEnabled);
		} else if ("verticalScrollbarEnabled" == key) {
			value = new Boolean(verticalScrollbarEnabled);
		} else {
			value = super.localGet(key);
		}
		return value;
	}
	
	protected void scrollToTop(boolean animated) {
		
		// Only content above the top is moved; a call without animation always ends by settling,
		// which also stops any running animation.
		if (content.y < 0) {
			if (animated) {
				AnimatorModule.getInstance().setAnimationDuration(300);
			}
			content.rawset("y", new Double(0));
			if (animated) {
				AnimatorModule.getInstance().commitAnimations();
			} else {
				settleScrollPosition();
			}
		} else if (!animated) {
			settleScrollPosition();
		}
	}
	
	protected void scrollToBottom(boolean animated) {

		double inset = getKeyboardInset();
		// min is the bottom-aligned offset above any keyboard; for content shorter than that
		// height it is positive, and y = 0 does not exceed it, so nothing moves.
		double min = Screen.roundToPixel(height - inset - content.height);
		if (content.y > min) {
			if (animated) {
				AnimatorModule.getInstance().setAnimationDuration(300);
			}
			content.rawset("y", new Double(min));
			if (animated) {
				AnimatorModule.getInstance().commitAnimations();
			} else {
				settleScrollPosition();
			}
		} else if (!animated) {
			settleScrollPosition();
		}
	}

	/**
	 * Replays a touch event on the content, translated by the content's position.
	 */
	protected class ScrollRunnable implements Runnable {

		/**
		 * The event to replay; every caller passes a clone.
		 */
		PoolItem item;

		public ScrollRunnable(PoolItem event) {
			this.item = event;
		}

		@Override
		public void run() {
			if (content != null && item instanceof PoolPoint) {
				PoolPoint tap = (PoolPoint) item;
				// A replayed touch-down first releases this view as primary view.
				if (tap.getIndex() == 0) {
					FocusManager.clearPrimaryView(ScrollView.this);
				}
				// The content offset is read when the replay runs, not when it was posted.
				tap.translate(content.x, content.y);
				content.dispatchEvent(item);
			}
		}
	}
}
