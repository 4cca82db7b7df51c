/*
 * Base screen component: it holds geometry, padding, margins, colors and background images,
 * exposes them to scripts through localGet and localSet, and owns a tree of child views. Painting
 * runs top-down: paint narrows the clip to the view, draws the background, then each child
 * translated to its offset, then the border. Pointer events go to this view's handleInput and then
 * to the topmost child under the point, while key and character events first travel down the chain
 * of focusedChild links and reach handleInput only if still unconsumed. Focus is that chain of
 * links from the root to a leaf, moved by findNextFocus and setFocusedChild, and attach,
 * onDisplay, onDetach and dispose each walk the whole subtree. invalidateLayout marks views dirty
 * up to the root, which requests a repaint, and register() binds the script class "View" to its
 * methods, properties and constants.
 */
package com.jallador.m2active.client.controls;

import a.a.a.a.b_2;
import a.a.a.a.d;
import a.a.a.a.h;
import a.a.a.a.i;
import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.pool.PoolPoint;
import com.jallador.m2active.client.pool.PooledCharFlag;
import com.jallador.m2active.client.pool.PooledDoublePair;
import com.jallador.m2active.client.pool.PooledFlags;
import com.jallador.m2active.client.platform.Bitmap2;
import com.jallador.m2active.client.platform.Graphics;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.platform.StretchableBitmap;
import com.jallador.m2active.client.runtime.BaseOperation;

/**
 * « View » is the basic class for all screen components, including input
 * devices and containers of subviews.
 */
public class View2 extends BaseOperation {

    /**
     * Actions tried in turn when looking for a view to focus. Direction bits:
     * 1 up, 2 down, 4 left, 8 right; 256 is a touch or a direct request. The
     * first entry is overwritten with the requested action.
     */
    static int[] FOCUS_ORDER = { 0, 2, 8, 4, 1 };

    /**
     * Set to "root" by setRoot and put in front of the toString output.
     */
    public String name = null;
    
    /**
     * Written only through the string script property "description".
     */
    public String description;

    /**
     * Offset of the view's top-left corner in its parent's coordinates: paintSubViews translates
     * by it, findViewAt and getFocusedRect add it, and the default layout resets it to 0.
     */
    public double x;

    public double y;

    /**
     * translated x coordinate in device space for use in input events and other
     * operations only '''available during painting'''. This is not a scriptable
     * property, but a gateway to quickly give java access to the value
     */
    public double translatedX;

    /**
     * Translated Y coordinate in device space for use in input events and other
     * operations only '''available during painting'''. This is not a scriptable
     * property, but a gateway to quickly give java access to the value
     */
    public double translatedY;

    /**
     * Set by attach() and then on every frame by the parent's paintSubViews, which clears it for
     * children lying wholly outside the clip. repaintView requests a repaint only while it is
     * true, so a view scrolled out of sight cannot trigger one.
     */
    private boolean attached;

    /**
     * Size in the parent's units. paint draws background, children and border only when both are
     * above zero, and setWidth, setHeight and the script setters assign it without invalidating
     * layout.
     */
    public double width;
    public double height;

    public double reserved1;
    public double reserved2;

    /**
     * Compared with width and height in layout() to decide whether the cached scaled bitmaps no
     * longer fit and must be dropped.
     */
    protected double lastWidth;
    protected double lastHeight;

    /**
     * The vertical padding, raised to fit our background images.
     */
    protected double paddingTop;
    /**
     * The vertical padding, raised to fit our background images.
     */
    protected double paddingBottom;
    /**
     * The horizontal padding, raised to fit our background images.
     */
    protected double paddingLeft;
    /**
     * The horizontal padding, raised to fit our background images.
     */
    protected double paddingRight;

    /**
     * Created by the first addSubView, so null means no child was ever added, and every traversal
     * checks for it. Index order is paint order: later children are painted over earlier ones, and
     * findViewAt searches from the end so the topmost one wins.
     */
    protected volatile ObjectList children;
    /**
     * Set by addSubView and cleared by removeSubView. addSubView throws when it is already set, so
     * a view has at most one parent at a time.
     */
    protected View2 parentView;

    /**
     * Exposed as the script property "layoutHint" and also set by the optional third argument of
     * the script method addSubView.
     */
    public int layoutHintValue;
    /**
     * When set, layoutSubViews hands the whole child layout to it; when null, every child is
     * stretched over this view. Setting it through localSet also makes it the focus blender,
     * unless a blender of another kind is in place.
     */
    public LayoutStrategy layoutManager;
    /**
     * Script object whose "handleNavigation" method handleInput calls with a key event's bits; a
     * Boolean true result marks the event consumed.
     */
    protected b_2 navigationHandler;

    /**
     * A disabled view swallows every event except resizes, is not focusable, and makes
     * isEnabledRecursively false for its whole subtree.
     */
    protected boolean enabled = true;
    /**
     * 0 is painted and hit-testable; 1 is neither painted nor hit-testable but can still take
     * focus; 2 is also excluded from focus. The script constants VIEW_VISIBLE, VIEW_INVISIBLE and
     * VIEW_HIDDEN carry these values.
     */
    protected int visible = 0;

    /**
     * Starts true so the parent's default layout reaches this view the first time.
     * invalidateLayout sets it here and on every ancestor, and layout() clears it.
     */
    protected boolean layoutDirty = true;

    /**
     * When false, layout() refreshes only this view and does not descend into layoutSubViews.
     */
    protected boolean propagateLayout = true;

    /**
     * Both start at -1; setting either from a script invalidates the layout.
     */
    public double preferredWidth = -1;
    public double preferredHeight = -1;

    /**
     * localSet invalidates the layout when one of these changes, while setMarginTop assigns
     * without doing so.
     */
    protected double marginTop = 0;
    protected double marginBottom = 0;
    protected double marginLeft = 0;
    protected double marginRight = 0;

    /**
     * Colors keep their RGB in the low 24 bits and their alpha in a separate 0..255 opacity, which
     * paintBackground shifts into the top byte. For example, backColor 0xFF0000 with opacity 0x80
     * paints 0x80FF0000, and the default opacity of 0 paints no plain fill.
     */
    public int backColor = 0x00FFFFFF;
    public int backColorOpacity = 0;
    /**
     * paintBackground skips the focused fill while focusedBackColor equals 0xFFFFFFFF, the
     * default, so a focused fill appears only after a script sets another color.
     */
    public int focusedBackColor = 0xFFFFFFFF;
    public int focusedBackColorOpacity = 0x00FF;

    /**
     * Follows the same rule as the focused fill: nothing is drawn while the color stays
     * 0xFFFFFFFF, and setting "selectionColor" from a script also forces full opacity and enables
     * selection.
     */
    public int selectionColor = 0xffffFFFF;
    public int selectionColorOpacity = 0x00Ff;

    public String backImage = null;
    protected String focusedBackImage = null;

    protected String spareText = null;

    // scaled bitmaps, dropped when the view changes its size
    protected Bitmap2 backBitmap = null;
    protected Bitmap2 focusedBackBitmap = null;
    protected Bitmap2 spareBitmap =null;

    /**
     * 1 when the script string given to "backLayout" starts with 't', otherwise 0; it is handed to
     * ImageManager when the background images are scaled.
     */
    protected int backLayout = 0;

    /**
     * Indicates if we conform to the preferred height or width of our content.
     */
    public boolean resizeToContent = false;

    /**
     * Next link of the focus chain from the root to the focused leaf. It can point at a child
     * whose focused flag is false, as after a touch selects a view, and moveFocus then highlights
     * that child before moving anywhere.
     */
    protected View2 focusedChild = null;

    /**
     * This view is focusable, meaning it will receive focus from its parent
     * instead of passing it on to the next subview.
     */
    protected boolean focusable = false;
    
    /**
     * This view has focus.
     */
    public boolean focused = false;
    
    /**
     * This view can be selected.
     */
    protected boolean selectionEnabled = false;
    
    /**
     * Indicates of view is currently selected.
     */
    public boolean selected = false;

    /**
     * When true, paint narrows the clip to the view's bounds and paintSubViews skips children that
     * fall wholly outside it.
     */
    protected boolean clipView = true;

    /**
     * Blender employed to find the next subview receiving focus. Related to
     * {@link #layoutManager} but provided explicitly.
     */
    protected Blender blender = null;

    /**
     * A root attaches and displays subviews as soon as they are added. On screens without pointer
     * support it also pulls focus onto a focusable child while painting.
     */
    protected boolean root = false;

    /**
     * True from onDisplay until dispose; scripts can read it as "displayed".
     */
    public boolean displayed = false;
    
    /**
     * Indicates if we paint a border around this view. If the view is on focus, it will use another set of colors.
     */
    public boolean border = false;
    
    public int borderColor = 0xFF000000;
    
    /**
     * A width of 0, the default, suppresses the border even when border is true;
     * focusedBorderWidth plays the same role while the view is focused.
     */
    public double borderWidth = 0;
    
    protected int focusedBorderColor = 0xFF000000;
    
    protected double focusedBorderWidth = 0;
    
    protected  int spareColor = 0xFF000000;
    
    protected double spareWidth = 0;
    
    /**
     * The opaque flag indicates if the view blends.
     */
    public boolean opaque = false;
    
    /**
     * Indicates if this View provides an option to exit the application, effectively
     * propagating up a "Exit Application" menu item.
     */
    public boolean exitOption = false;
    
    /** Lifecycle state: 0 attached, 1 displayed, 2 detached, 3 disposed. */
    protected int state = 3;

    /**
     * className names the script class of this instance; the public constructor passes "View", the
     * name that register() binds.
     */
    protected View2(String className) {
        super(className);
        setValue("layoutManager", (Object) null);
    }
    
    public View2() {
        this("View");
    }

    /**
     * Assigns without invalidating layout or requesting a repaint, so a caller that changes the
     * size must trigger those itself.
     */
    public void setHeight(double height) {
        this.height = height;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    /**
     * @return the marginTop
     */
    public double getMarginTop() {
        return marginTop;
    }

    /**
     * @param marginTop
     *            the marginTop to set
     */
    public void setMarginTop(int marginTop) {
        // Takes an int and, unlike the "marginTop" script property, does not invalidate the
        // layout.
        this.marginTop = marginTop;
    }

    /**
     * @return the marginBottom
     */
    public double getMarginBottom() {
        return marginBottom;
    }

    /**
     * @return the marginLeft
     */
    public double getMarginLeft() {
        return marginLeft;
    }

    /**
     * @return the margin right
     */
    public double getMarginRight() {
        return marginRight;
    }

    /**
     * Writes the same value to all four margin keys through rawset; the script method setMargins
     * calls this with its single argument.
     */
    public void setMargins(double margin) {
        rawset("marginTop", new Double(margin));
        rawset("marginBottom", new Double(margin));
        rawset("marginLeft", new Double(margin));
        rawset("marginRight", new Double(margin));
    }

    /**
     * Follows the same pattern for the four padding keys and is reached by the script method
     * setPadding.
     */
    public void setPadding(double padding){
        rawset("paddingTop", new Double(padding));
        rawset("paddingBottom", new Double(padding));
        rawset("paddingLeft", new Double(padding));
        rawset("paddingRight", new Double(padding));
    }

    public int getLayoutHint() {
        return layoutHintValue;
    }

    /**
     * Draws nothing unless visible is 0. Coordinates are local, because the parent has already
     * moved the origin to this view's top-left corner. The border comes last so it sits on top of
     * the children.
     */
    public final void paint(Graphics graphic) {


        if (visible == 0) {
            graphic.pushState();

            // The clip is narrowed before the size check, so a zero-sized view still pushes and
            // pops state but paints nothing.
            if (clipView) {
                graphic.reduceClip(0, 0, width,
                        height);
            }

            if (width > 0 && height > 0) {
                paintBackground(graphic);
                paintSubViews(graphic);
                paintBorder(graphic);
            }

            graphic.popState();
        }
    }
    
    /**
     * Paints a rectangle around the view. 
     */
    protected void paintBorder(Graphics graphic) {
        // Uses the focused width and color while focused and the plain ones otherwise. It returns
        // before touching the graphics state when the chosen width is 0, and afterwards restores
        // the style that setStyle returned.
        if (border) {
            
            if (focused) {
                if (focusedBorderWidth == 0) return;
                graphic.setLineWidth(focusedBorderWidth);
                graphic.setForegroundColor(focusedBorderColor);
                
            } else {
                if (borderWidth == 0) return;
                graphic.setLineWidth(borderWidth);
                graphic.setForegroundColor(borderColor);
            }
            
            int lastMode = graphic.setStyle(1);
            graphic.drawRect(0, 0, width, height);
            graphic.setStyle(lastMode);
            
            }

    }

    /**
     * Find the next subview that could receive the focus.
     */
    protected View2 findNextFocus(View2 startView, int actions) {
        // Asks the blender, or FocusTraversal.INSTANCE when none is set, for candidates one after
        // another. It returns the first focusable one that passes the visibility test, or null
        // when the blender runs out. The test applies only when this view's own parent is a
        // ScrollView; elsewhere any focusable candidate is taken.
        final boolean parentIsScroller = (parentView != null) && (parentView instanceof ScrollView);

        Blender mover = blender;
        if (mover == null) mover = FocusTraversal.INSTANCE;


        // A fresh search with "up" is turned into "down", so a traversal with no start point
        // begins downward.
        if ((startView == null) && (actions == 1)) {
            actions = 2;
        }
        View2 child = mover.nextFocus(this, startView, actions);

        while (child != null) {
            if (child.isFocusable()) {
                // Both rectangles are in this view's coordinates. getVisibleRectOf throws for
                // anything that is not a direct child, so the blender may return only direct
                // children.
                final Rectangle mainClip = getVisibleRectOf(child);
                final Rectangle clip = getVisibleRect();

                // Inside a ScrollView a candidate with any visible area is accepted. A fully
                // clipped one is accepted only when it lies within 10 units beyond the visible
                // edge in the direction of travel; otherwise the search moves on.
                if (!parentIsScroller || child.hasVisibleArea()) {
                    break;
                }
                // For example, when moving down with a clip y of 0 and height of 200, a child
                // whose clipped top is 205 passes because 205 < 200 - 0 + 10 = 210, while one at
                // 215 is skipped.
                if ((actions & 2) != 0 && (mainClip.y < (clip.height - clip.y) + 10)) {
                    break;
                }
                // When moving up, the child's own y must exceed the visible top minus 10; with a
                // clip y of 100, a child at 95 passes and one at 80 does not.
                if ((actions & 1) != 0 && child.y > (clip.y-10)) {
                    break;
                }
                if ((actions & 8) != 0 && (mainClip.x < (clip.width - clip.x) + 10)) {
                    break;
                }
                if ((actions & 4) != 0 && child.x > (clip.x-10)) {
                    break;
                }
            }

            child = mover.nextFocus(this, child, actions);
        }

        return child;
    }


    /**
     * Delegates up the parent chain, and a view without a parent answers null, so a non-null
     * result can come only from an override somewhere up the chain.
     */
    protected ScrollView getRootController() {
        return (parentView != null) ? parentView.getRootController() : null;
    }

    /**
     * This method paints the background and focus rectangles of the view.
     *
     * @param graphic
     */
    protected void paintBackground(Graphics graphic) {

        // grab our on-screen position
        translatedX = graphic.getTranslatedX();
        translatedY = graphic.getTranslatedY();

        // The fills below are drawn in style 2, and the caller's style is restored before the
        // images are drawn.
        int lastMode = graphic.setStyle(2);

        // Only one fill is drawn, in the order focused, selected, plain. The focused and selected
        // fills fall through to the next case while their color is 0xFFFFFFFF or their opacity is
        // 0, and the plain fill needs only a non-zero opacity.
        if (focused && (0xffffFFFF != focusedBackColor)
                && (0 !=  focusedBackColorOpacity)) {


            // The mask drops the color's own top byte and the opacity becomes the alpha; for
            // example, opacity 0xFF with color 0x123456 gives 0xFF123456.
            graphic.setBackgroundColor((focusedBackColorOpacity << 24)
                    + (focusedBackColor & 0xffffff));
            graphic.setForegroundColor((focusedBackColorOpacity << 24)
                    + (focusedBackColor & 0xffffff));
            graphic.drawRect(0.0, 0.0, width,height);

        }
        else if (selected && (0xffffFFFF != selectionColor)
                && (0 !=  selectionColorOpacity)) {
            graphic.setBackgroundColor((selectionColorOpacity << 24)
                    + (selectionColor & 0xffffff));
            graphic.setForegroundColor((selectionColorOpacity << 24)
                    + (selectionColor & 0xffffff));
            graphic.drawRect(0.0, 0.0, width,height);

        }
        else if ( 0 !=  backColorOpacity) {

            graphic.setBackgroundColor((backColorOpacity << 24)
                    + (backColor & 0xffffff));
            graphic.setForegroundColor((backColorOpacity << 24)
                    + (backColor & 0xffffff));
            graphic.drawRect(0.0, 0.0, width,height);
        }


        graphic.setStyle(lastMode);

        // The focused image replaces the plain one while the view is focused. Each bitmap is
        // scaled to the view size once and cached until it becomes invalid, its image name
        // changes, or layout() sees a new size.
        if (focused && (focusedBackImage != null)) {
            if (focusedBackBitmap == null || !focusedBackBitmap.isValid()) {
                focusedBackBitmap = ImageManager.getInstance().getScaledBitmap(focusedBackImage, width, height, backLayout);
            }
            if (focusedBackBitmap != null && focusedBackBitmap.isValid()) {
                // The bitmap is centered: an 80x30 bitmap in a 100x40 view is drawn at (10, 5),
                // and a bitmap larger than the view gets negative offsets.
                graphic.drawBitmap(focusedBackBitmap, (width / 2)
                        - (focusedBackBitmap.getWidth()/ 2),
                        (height / 2) - (focusedBackBitmap.getHeight() / 2));
            }

            // Called even when scaling produced no bitmap, because applyStretchPadding ignores
            // null and unstretched bitmaps.
            applyStretchPadding(focusedBackBitmap);

        } else if (backImage != null) {
            if (backBitmap == null || ! backBitmap.isValid()) {
                backBitmap = ImageManager.getInstance().getScaledBitmap(backImage, width, height, backLayout);
            }
            if (backBitmap != null && backBitmap.isValid()) {
                graphic.drawBitmap(backBitmap, (width / 2)
                        - (backBitmap.getWidth() / 2), (height / 2)
                        - (backBitmap.getHeight() / 2));
            }

            applyStretchPadding(backBitmap);
        }
        // A root with nothing focused yet pulls focus onto a focusable child here, during
        // painting, but only on screens without pointer support; pointer screens start with no
        // focus.
        if (root && focusedChild == null && isFocusable() && !Platform.getInstance().getScreen().hasPointerSupport()) {
            /*
             * focus that will only be set if everything else has been
             * correctly set up.
             */
            focusFirst();
        }

    }

    /**
     * Updates paddingX vars given information of a bitmap that contains padding.
     * @param bmp bitmap with padding or null bitmap
     */
    protected void applyStretchPadding(Bitmap2 bmp){
        // Padding is only ever raised, never lowered, so a later smaller image leaves the larger
        // padding in place. When the view is at least the bitmap's minimum width, the bitmap's
        // left and right padding apply unchanged; when it is narrower, half the shortfall is cut
        // from each side and the result is floored at 0.
        if(bmp != null && bmp.isStretched()){
            boolean paddingChanged = false;
            double tl, tr, t;
            StretchableBitmap sb = bmp.getStretchedBitmap();

            double sw = sb.getMinimumWidth();
            /* view is at least as wide as the bitmap's minimum width
             * -> the full padding of the bitmap applies. */
            if(this.width >= sw){
                tl = sb.getPaddingLeft();
                tr = sb.getPaddingRight();
            }else{
                /* bitmap frame is cropped at both sides to fit view */
                tl = (sw-this.width)/2.0;
                // Example: with a minimum width of 60, a view width of 40 and a bitmap left
                // padding of 15, the shortfall of 20 gives 10 per side, so the left padding
                // becomes 5. A left padding of 8 would give -2, which is floored to 0.
                tl = sb.getPaddingLeft() - tl;
                tl = tl < 0 ? 0 : tl;
                tr = (sw-this.width)/2.0;
                tr = sb.getPaddingRight() - tr;
                tr = tr < 0 ? 0 : tr;
            }
            if(tl > this.paddingLeft){
                this.paddingLeft = tl;
                paddingChanged = true;
            }
            if(tr > this.paddingRight){
                this.paddingRight = tr;
                paddingChanged = true;                
            }
            // The vertical pass repeats the same rule with the minimum height; t holds the top
            // padding and tl is reused for the bottom padding.
            sw = sb.getMinimumHeight();
            /* view is at least as high as the bitmap's minimum height
             * -> the full padding of the bitmap applies. */
            if(this.height >= sw){
                t = sb.getPaddingTop();
                tl = sb.getPaddingBottom();
            }else{
                /* bitmap frame is cropped at both sides to fit view */
                t = (sw-this.height)/2.0;
                t = sb.getPaddingTop() - t;
                t = t < 0 ? 0 : t;
                tl = (sw-this.height)/2.0;
                tl = sb.getPaddingBottom() - tl;
                tl = tl < 0 ? 0 : tl;
            }
            if(t > this.paddingTop){
                this.paddingTop = t;
                paddingChanged = true;
            }
            if(tl > this.paddingBottom){
                this.paddingBottom = tl;
                paddingChanged = true;                
            }
            // Any raise invalidates the layout, which makes an attached root request a repaint.
            // Because padding only grows, later paints with the same bitmap change nothing more.
            if(paddingChanged){
                invalidateLayout();
            }

        }

    }

    /**
     * Children are painted in index order.
     */
    protected void paintSubViews(Graphics graphic) {
        if (children != null) {
            int size = children.size();
            for (int i = 0; i < size; i++) {
                View2 child = (View2) children.elementAt(i);
                // Each child is painted in its own coordinates: the origin moves to the child's
                // offset and back afterwards, so offsets never add up across siblings. The
                // visibility test also runs in the child's coordinates. A skipped child is marked
                // not attached, which silences its repaint requests until it is painted again, and
                // without clipping every child is painted.
                graphic.translate(child.x, child.y);

                // lets safe some small fry cycles ;
                if (clipView && !graphic.rectVisible(0, 0, child.width, child.height)) {
                    child.attached = false;
                   
                } else {
                    child.attached = true;
                    child.paint(graphic);
                }
                
                graphic.translate(-child.x, -child.y);
            }
        }
    }

    /**
     * @return whether this view or any of its subviews offers an exit option
     */
    public boolean hasExitOption() {
        // Depth-first; stops at the first view in the subtree that has exitOption set.
        if (exitOption) return true;
        if (children != null) {
            int size = children.size();
            for (int i = 0; i < size; i++) {
                if (((View2) children.elementAt(i)).hasExitOption()) return true;
            }
        }
        return false;
    }

    /**
     * Asks the children in index order and returns the first non-null answer; a view without
     * children answers null.
     */
    public View2 findLastLeaf(){

        View2 result = null;

        if (children != null) {
            int size = children.size();
            for (int i = 0; i < size && result == null ; i++) {
                result = ((View2) children.elementAt(i)).findLastLeaf();
            }
        }
        return result;
    }

    /**
     * Walks every descendant depth-first in index order, passing the same list down; this class
     * adds no items of its own.
     */
    public void collectMenuItems(ObjectList items) {
        if (children != null) {
            int size = children.size();
            for (int i = 0; i < size; i++) {
                ((View2) children.elementAt(i)).collectMenuItems(items);
            }
        }
    }

    public boolean hasController(){
        return findController() != null;
    }

    /**
     * Depth-first search that returns the first TabControllerView found among the descendants in
     * index order; this class never returns itself, and hasController repeats the full search on
     * every call.
     */
    public TabControllerView findController() {
        if (children != null) {
            int size = children.size();
            for (int i = 0; i < size; i++) {
                TabControllerView holder = ((View2) children.elementAt(i)).findController();
                if(holder != null){
                    return holder;
                }
            }
        }
        return null;
    }

    public boolean isLayoutDirty() {
        return layoutDirty;
    }

    /**
     * This will re-calculate and asign geometry (size and position) to this view and it's subviews
     */
    public void layout() {

        // Cleared before the children are laid out, so an invalidateLayout raised during that pass
        // stays recorded for the next one.
        layoutDirty = false;

        // drop the scaled bitmaps if the size has changed
        if (height != lastHeight || width != lastWidth) {
            backBitmap = null;
            focusedBackBitmap = null;
            spareBitmap = null;
        }

        if (propagateLayout) {
            layoutSubViews();
        }
    }


    /**
     * With a layout manager, the whole job is delegated. Without one, each child is placed at
     * (0,0) with this view's full width and height, ignoring padding and margins. A child is laid
     * out again only when it is dirty or its size differs, so a clean child that already fits, and
     * its subtree, are left alone.
     */
    protected void layoutSubViews() {

        if (layoutManager != null) {
            layoutManager.layoutChildren(this);

        } else if (children != null) {
            int size = children.size();
            for (int i = 0; i < size; i++) {
                View2 child = (View2) children.elementAt(i);
                if (child.layoutDirty || child.width != width || child.height != height) {
                    child.x = 0;
                    child.y = 0;
                    child.width = width;
                    child.height = height;

                    child.layout();
                }

            }
        }

    }

    public void addSubView(View2 subview, int index){
        addSubView(subview, index, true);
    }

    /**
     * True only when this view and every ancestor are enabled; the climb stops at the first
     * disabled one.
     */
    public boolean isEnabledRecursively() {
        boolean answer = enabled;
        if (parentView != null && answer) {
            answer = parentView.isEnabledRecursively();
        }
        return answer;
    }

    public void addSubView(View2 subview, int index, boolean invalidateLayoutOfSubView) {


        if (children == null) {
            children = new ObjectList();
        }

        // The subview is attached first when this view is a root, or when this view's parent is
        // attached (state 0) or displayed (state 1).
        if (root || (parentView != null && (parentView.state == 0 || parentView.state == 1))){
            subview.attach();
        }

        // A view that already has a parent is rejected with a RuntimeException.
        if(subview.parentView != null){
            throw new RuntimeException("Double parented view");
        }

        // parentView is set before invalidateLayout so the subview's dirty flag climbs through
        // this view to the root, which requests the repaint.
        subview.parentView = this;

        if (invalidateLayoutOfSubView) subview.invalidateLayout();

        children.insertAt(subview, index);

        // The display callback runs only after insertion, and only under a root or when this
        // view's parent is displayed (state 1).
        if (root || (parentView != null && (parentView.state == 1))) {
            subview.onDisplay();
        }
    }

    public void addSubView(View2 subview) {
        addSubView(subview,true);
    }

    /**
     * @param invalidateLayoutOfSubView : false will not re-layout subview & avoid repaint
     */
    protected void addSubView(View2 subview, boolean invalidateLayoutOfSubView) {
        // Appends after the last child, or at index 0 while no list exists yet.
        addSubView(subview, children != null ? children.size() : 0, invalidateLayoutOfSubView);
    }

    /**
     * Removing a view that is not a child here, or whose parent link points elsewhere, only prints
     * to standard error and changes nothing.
     */
    protected void removeSubView(View2 subview) {

        if (children != null) {
            if (!children.contains(subview)
                    || subview.parentView != this) {

                System.err.println("This is not my child!");

            } else {
                // Removing the focused child first takes its focus away and clears the link, so
                // the focus chain never ends in a removed view.
                if (subview == focusedChild) {
                    subview.onFocusLost(256);
                    focusedChild = null;
                }

                children.removeElement(subview);
                subview.parentView = null;
                invalidateLayout();
            }
        } else {
            System.err.println("Tried to remove subviews but there are none!");
        }
    }

    /**
     * Always takes index 0 because each removeFromSuperView shrinks the list, and each child is
     * detached and disposed as well as removed. The layout is invalidated even when there were no
     * children.
     */
    public void removeAllSubViews() {
        while (children != null && children.size() > 0) {
            View2 subview = (View2) children.elementAt(0);
            subview.removeFromSuperView();
        }
        invalidateLayout();
    }

    protected ObjectList getSubViews() {
        return children;
    }

    /**
     * Does nothing for a view without a parent. The order matters: onDetach runs while the view is
     * still in the tree, then it is removed, and only then is the whole subtree disposed.
     */
    public void removeFromSuperView() {
        if (parentView != null) {

            onDetach();

            parentView.removeSubView(this);
            parentView = null;

            dispose();
        }
    }

    /**
     * A disabled view marks every event except a resize pair as in use, so no ancestor that checks
     * the flag afterwards will handle it.
     */
    public void dispatchEvent(PoolItem event) {

        if (!enabled && !(event instanceof PooledDoublePair)) {

            event.markInUse();

        } else if (event instanceof PoolPoint) {
            // Pointer events go to this view's handleInput first and reach the topmost child under
            // the point only if left unconsumed. The point is translated by the child's offset for
            // the child and translated back afterwards, so callers see the original values.
            PoolPoint pointEvent = (PoolPoint) event;

            handleInput(pointEvent);

            if (!event.isInUse()) {
                View2 receiver = findViewAt(pointEvent.getX(), pointEvent.getY());

                if (receiver != null) {

                    pointEvent.translate(receiver.x, receiver.y);
                    receiver.dispatchEvent(pointEvent);
                    pointEvent.translate(-receiver.x,-receiver.y);
                }
            }
        } else if(event instanceof PooledDoublePair) {

            // A resize pair is always consumed: its first value becomes the width and its second
            // the height, then the layout is invalidated and a repaint requested.
            PooledDoublePair data = (PooledDoublePair) event;
            event.markInUse();

            this.height = data.getSecond();
            this.width = data.getFirst();

            invalidateLayout();

            Platform.getInstance().getScreen().requestRepaint();

        } else if (event instanceof PooledFlags) {
            // Key and character events go down the focus chain first, so the deepest focused view
            // gets the first chance, and each ancestor's handleInput runs only while the event is
            // still unconsumed. The base handleInput does nothing with character events.
            if (focusedChild != null) {
                focusedChild.dispatchEvent(event);
            }

            if (!event.isInUse()) {
                handleInput(event);
            }
        }else if (event instanceof PooledCharFlag) {
            if (focusedChild != null) {
                focusedChild.dispatchEvent(event);
            }

            if (!event.isInUse()) {
                handleInput(event);
            }
        }
    }

    /**
     * Find the view at the given coordinates (the last view painted wins -
     * painter's algorithm)
     */
    protected View2 findViewAt(double x, double y) {
        // Coordinates are in this view's space and the edges are inclusive, so a point on the
        // border shared by two adjacent children goes to the later one. Only direct children with
        // visible 0 can be hit.
        View2 receiver = null;
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                View2 child = (View2) children.elementAt(i);
                double leftX = child.x;
                double rightW = child.x + child.width;
                double topY = child.y;
                double bottomY = child.y+ child.height;


                if ((child.visible == 0)
                        && (leftX <= x && rightW >= x)
                        && (topY <= y && bottomY>= y)) {
                    receiver = child;
                    break;
                }
            }
        }
        return receiver;
    }

    /**
     * Key events try, in turn, the navigationHandler, the back key, the four arrow moves and the
     * menu key, each only while the event is unconsumed. A failed focus move leaves the event
     * unconsumed, so an ancestor's handleInput can try to move focus at its own level.
     */
    public void handleInput(PoolItem input) {

        if (input instanceof PooledFlags) {
            PooledFlags event = (PooledFlags) input;
            
            if (navigationHandler != null) {
            
                Object ret = runMethodOnObject(navigationHandler, "handleNavigation", new Double(event.getBits()));
                if ((ret != null) && (ret instanceof Boolean) && ((Boolean) ret).booleanValue()) {
                    event.markInUse();
                }
            
            }
            
            if (!event.isInUse() && event.isBack()) {
                // Back clicks the active menu button when one exists and consumes the event;
                // without one the event goes on to the arrow checks.
                Button current = Screen.getActiveMenu();
                if (current != null) {
                    current.performClick();
                    event.markInUse();
                }
            }

            if (!event.isInUse()) {
                if (event.isDown() && moveFocus(2)) {
                    event.markInUse();
                } else if (event.isUp() && moveFocus(1)) {
                    event.markInUse();
                } else if (event.isLeft() && moveFocus(4)) {
                    event.markInUse();
                } else if (event.isRight() && moveFocus(8)) {
                    event.markInUse();
                } else if (event.isMenu()) {
                    // The menu key is handed to the first TabControllerView found below this view
                    // and is not marked consumed here.
                    TabControllerView controller = findController();
                    if(controller != null){
                        controller.dispatchEvent(event);
                    }
                }
            }

        } else if (input instanceof PoolPoint ) {
            PoolPoint point = (PoolPoint) input;
            View2 receiver;
            // For a point with index 1, the child under it is refocused with action 256 only when
            // it is focusable and already focused and this view already has a focused child.
            // setFocusedChild then reruns the focus callbacks even when the child is unchanged.
            if (point.getIndex() == 1) {
                receiver = findViewAt(point.getX(), point.getY());

               if (receiver != null && focusedChild != null && receiver.isFocusable() && receiver.focused) {
                   setFocusedChild(receiver, 256);
               }
            }else if (point.getIndex() == 0) {
                // For index 0, a selection-enabled child under the point becomes the focused child
                // without focus: the ancestors lose focus through notifyFocusLost and the child's
                // own flag is cleared. A later moveFocus on this view then highlights it.
                receiver = findViewAt(point.getX(), point.getY());

                // a touched selectable view becomes the current child without focus
                if (receiver != null && receiver.selectionEnabled) {
                    notifyFocusLost(receiver, 256);
                    receiver.focused =false;
                    this.focusedChild = receiver;
                }
            }
        }
    }

    /**
     * A container counts as focusable when any descendant is, which lets focus pass through
     * containers down to leaves; each call walks the subtree until it finds a focusable view.
     */
    protected boolean isFocusable() {
        return enabled && (focusable || hasFocusableChild()) && visible != 2;
    }

    protected boolean hasFocusableChild() {
        if (children != null) {
            int size = children.size();
            for (int i = 0; i < size; i++) {
                if (((View2) children.elementAt(i)).isFocusable()) return true;
            }
        }
        return false;
    }

    protected boolean moveFocus(int action) {
        if (children != null && children.size() > 0) {
            // A focused child that has lost only its highlight, as after a touch selection, is
            // highlighted again and focus does not move. When there are no children or no target,
            // the method returns false and leaves the event to the ancestors.
            if (focusedChild != null && focusedChild.isFocusable() && !focusedChild.focused) {
                    focusedChild.focused = true;
                    repaintView();
                    return true;
            }

            // view is touched but has already the focus
            if (action == 256 && focusedChild != null && focusedChild.isFocusable()) {
                setFocusedChild(focusedChild, action);
                return true;
            }

            // Otherwise the next candidate after the current focused child, in the given
            // direction, takes focus.
            View2 target = findNextFocus(focusedChild, action);
            if (target != null && target.isFocusable()) {
                setFocusedChild(target, action);
                return true;
            }
        }

        return false;
    }

    /**
     * @return which returns this view or the view
     *         receiving input at the moment (if any).
     */
    public View2 getFocusedLeaf() {
        // Follows the focusedChild links down and returns the view at the end, or this view when
        // it has no focused child.
        View2 result = (focusedChild != null) ? focusedChild.getFocusedLeaf() : this;
        return result;
    }

    /**
     * @return whether this view has any visible area at all after clipping
     *         by its parents
     */
    protected boolean hasVisibleArea() {
        // Empty in either dimension means fully clipped by this view's own bounds or by an
        // ancestor's.
        Rectangle aux = getVisibleRect();

        return aux.height > 0 && aux.width > 0;
    }

    /**
     * Retrieves the rectangle that contains the focused bounds of myself or (
     * very important!) any of my children (return value is in the coordinate
     * system of my parent)
     */
    public Rectangle getFocusedRect() {

        // Each level adds its own offset on the way back up, so the result is in the caller's
        // parent coordinates. For example, a focused leaf at (5,5) inside a view at (10,20) yields
        // (15,25) when asked of that view. The Rectangle is created at the leaf, so adding to it
        // moves no view.
        Rectangle rect;

        if (focusedChild != null) {
            rect = focusedChild.getFocusedRect();

            // re-map
            rect.x += x;
            rect.y += y;
        } else {
            rect = new Rectangle(x, y , width, height);
        }

        return rect;
    }

    /**
     * You can use this method to set focus desde el FW.
     */
    public void setFocusedChild(View2 child, int action) {
        // Does nothing when the child already holds focus here, unless the action is 256, which
        // forces the whole sequence again.
        if (this.focusedChild != child || action == 256) {

            // The old branch loses focus first. The request then climbs, so every ancestor points
            // its focusedChild along this branch and drops focus from the branch it held before.
            // Only then does the new child gain focus, which carries it further down.
            if (this.focusedChild != null) {
                this.focusedChild.onFocusLost(action);
            }

            this.focusedChild = child;

            if (parentView != null) {
                parentView.setFocusedChild(this, action);
            }

            child.onFocusGained(action);
        }
    }

    /**
     * Focus the first view with focus() capability.
     */
    protected void focusFirst() {
        focusNext(256);
    }

    /**
     * Focus the view following the current focused view with focus() capability.
     */
    protected void focusNext(int action) {
        // FOCUS_ORDER is shared by all views and slot 0 is overwritten on every call, so the order
        // tried is the requested action, then down, right, left and up, each from no start point.
        // The first action that yields a candidate is the one passed to setFocusedChild.
        FOCUS_ORDER[0] = action;

        View2 receiver = null;
        for (int i = 0; receiver == null && i < FOCUS_ORDER.length; i++) {
            action = FOCUS_ORDER[i];
            receiver = findNextFocus(null, action);
        }

        if (receiver != null) {
            setFocusedChild(receiver, action);
        }

    }

    /**
     * Focus the view that follows the fromView subview.
     *
     * @param fromView
     * @return whether the attempt was successful
     */
    protected boolean focusSubView(View2 fromView) {
        return focusSubView(fromView, 256);
    }

    /**
     * Focus the view that follows the fromView subview. By providing an action
     * ("where you come from), you can influence which view will be considered
     * first (i.e. "down" from "top", etc...)
     *
     * @param fromView
     * @param action
     * @return whether the attempt was successful
     */
    protected boolean focusSubView(View2 fromView, int action) {
        // Runs the same search as focusNext but continues after fromView; it returns false when no
        // direction yields a candidate, and focus then stays as it was.
        FOCUS_ORDER[0] = action;

        View2 receiver = null;
        for (int i = 0; receiver == null && i < FOCUS_ORDER.length; i++) {
            action = FOCUS_ORDER[i];
            receiver = findNextFocus(fromView, action);
        }

        boolean result;
        if (receiver != null) {
            setFocusedChild(receiver, action);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Carries focus down to a leaf along the remembered focusedChild, or picks a new child when
     * the remembered one can no longer take focus. On pointer screens, a touch (action 256) on a
     * container with no remembered child picks none, so only the container is marked focused.
     */
    protected void onFocusGained(int action) {
        // sends the focus down until it reaches a 'leaf'
        if (focusedChild != null) {
            if (focusedChild.isFocusable()) {

                focusedChild.onFocusGained(action);

            } else {
                // the focused child can no longer take the focus: pick another one
                focusedChild.onFocusLost(256);
                focusedChild = null;
                focusNext(action);
            }
        } else if (hasFocusableChild()) {

            if(action != 256 || !Platform.getInstance().getScreen().hasPointerSupport()){
                focusNext(action);
            }
        }
        
        focused = true;
        repaintView();
    }

    /**
     * Clears focus along the remembered chain, or on every child when there is no chain, so no
     * stray focused flag stays below this view.
     */
    protected void onFocusLost(int action) {
        // sends the onFocusLost message down until it reaches a 'leaf'
        if (focusedChild != null) {
            focusedChild.onFocusLost(action);

        } else if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                ((View2) children.elementAt(i)).onFocusLost(action);
            }
        }
        
        focused = false;
        repaintView();
    }

    /**
     * Walks from callingChild up to the top and calls onFocusLost on each ancestor, which also
     * clears focus along that ancestor's own chain; the focusedChild links themselves stay in
     * place.
     */
    protected void notifyFocusLost(View2 callingChild, int action) {
        if (callingChild.parentView != null) {

            callingChild.parentView.onFocusLost(action);
            notifyFocusLost(callingChild.parentView, action);
        }
        
        repaintView();
    }

    /**
     * Marks this view as the root view and names it "root".
     */
    public void setRoot(boolean rootView) {
        // name becomes "root" even when rootView is false.
        this.root = rootView;
        this.name = "root";
    }

    /**
     * Attaches this view and its subviews.
     */
    public void attach() {
        // Marks this view and its whole subtree as attached (state 0), which lets their repaint
        // requests through.
        attached = true;

        state = 0;

        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                ((View2) children.elementAt(i)).attach();
            }
        }
    }

    /**
     * Returns the topmost ancestor, or null, rather than the view itself, for a view that has no
     * parent.
     */
    public View2 getRootView() {
    	View2 targetRoot = this.parentView;
    	while(targetRoot != null && targetRoot.parentView != null) {
    		targetRoot = targetRoot.parentView;
    	}
    	return targetRoot;
    }
    
    /**
     * Called after the views have been attached.
     */
    public void onDisplay() {
        // state is set before the children are visited but displayed only after, so displayed
        // becomes true from the bottom up.
        state = 1;

        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                ((View2) children.elementAt(i)).onDisplay();
            }
        }
        displayed = true;
    }

    /**
     * Called before the views will be detached.
     */
    public void onDetach() {
        // Sets state 2 for the whole subtree and leaves displayed and attached unchanged.
        state = 2;

        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                ((View2) children.elementAt(i)).onDetach();
            }
        }
 
        }

    /**
     * Called after a view is disposed. The actual implementation should clean
     * up assets consumed by this view.
     */
    public void dispose() {
        // Sets state 3, the initial value, for the whole subtree and clears displayed; attached is
        // left as it was.
        state = 3;

        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                ((View2) children.elementAt(i)).dispose();
            }
        }
        
        displayed = false;
        }

    /**
     * Marks every view from here to the root as dirty, which is what lets the root's default
     * layout reach this view again. Only the root requests the repaint, and only while it is
     * attached.
     */
    public void invalidateLayout() {
        layoutDirty = true;
        if (parentView != null) {
            parentView.invalidateLayout();
        } else {

            repaintView();
        }
    }
    /**
     * The whole screen is repainted, and nothing happens for a view that is not attached.
     */
    public void repaintView() {
        if (attached) {
            Platform.getInstance().getScreen().requestRepaint();
        }
    }

    /**
     * The display has no partial repaint, so the whole view is repainted.
     */
    protected void invalidateRect(Rectangle r) {
        repaintView();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.jallador.m2active.client.runtime.BaseOperation#localGet(java.lang.String)
     */
    @Override
    protected Object localGet(String fieldName) {
        Object result;

        // Names are compared with ==, so a property matches only when fieldName is the same String
        // object as the literal, as with interned names; any other name falls through to the
        // inherited lookup. Numbers come back as new Double objects and flags as Boolean.
        if ("x" == fieldName) {
            result = new Double(x);
        } else if ("y" == fieldName) {
            result = new Double(y);
        } else if ("width" == fieldName) {
            result = new Double(width);
        } else if ("height" == fieldName) {
            result = new Double(height);
        } else if ("layoutHint" == fieldName) {
            result = new Double(layoutHintValue);
        } else if ("preferredWidth" == fieldName) {
            result = new Double(preferredWidth);
        } else if ("preferredHeight" == fieldName) {
            result = new Double(preferredHeight);
        } else if ("marginLeft" == fieldName) {
            result = new Double(marginLeft);
        } else if ("marginRight" == fieldName) {
            result = new Double(marginRight);
        } else if ("marginTop" == fieldName) {
            result = new Double(marginTop);
        } else if ("marginBottom" == fieldName) {
            result = new Double(marginBottom);
        } else if ("paddingLeft" == fieldName) {
            result = new Double(paddingLeft);
        } else if ("paddingRight" == fieldName) {
            result = new Double(paddingRight);
        } else if ("paddingTop" == fieldName) {
            result = new Double(paddingTop);
        } else if ("paddingBottom" == fieldName) {
            result = new Double(paddingBottom);
        } else if ("backColor" == fieldName) {
            result = new Double(backColor);
        } else if ("backColorOpacity" == fieldName) {
            result = new Double(backColorOpacity);
        } else if ("focusedBackColorOpacity" == fieldName) {
            result = new Double(focusedBackColorOpacity);
        } else if ("focusedBorderColor" == fieldName) {
            result = new Double(focusedBorderColor);
        } else if ("borderColor" == fieldName) {
            result = new Double(borderColor);
        } else if ("borderWidth" == fieldName) {
            result = new Double(borderWidth);
        } else if ("focusedBorderWidth" == fieldName) {
            result = new Double(focusedBorderWidth);
        } else if ("parent" == fieldName) {
            result = parentView;
        } else if ("displayed" == fieldName) {
            result = displayed ? Boolean.TRUE
                    : Boolean.FALSE;
        } else if ("opaque" == fieldName) {
            result = opaque ? Boolean.TRUE
                    : Boolean.FALSE;
        } else if ("parentController" == fieldName) {
            // Returns the nearest ControllerView among the ancestors, not counting this view
            // itself.
            result = parentView != null ? parentView.getParentController() : null;
        } else if ("subViews" == fieldName) {
            // Each read builds a new table holding the children under keys 1 to n in index order;
            // the result is null when no child was ever added.
            if (children == null) {
                result = null;
            } else {
                d table = new d();
                result = table;

                int size = children.size();
                for (int i = 0; i < size; i++) {
                    table.rawset(new Double(i + 1), children.elementAt(i));
                }
            }
        } else {
            result = super.localGet(fieldName);
        }
        return result;
    }

    protected Object getParentController() {
        return (this instanceof ControllerView) ? this
                : parentView != null ? parentView.getParentController() : null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.jallador.m2active.client.runtime.BaseOperation#localSet(java.lang.String, double)
     */
    @Override
    protected boolean localSet(String fieldName, double value) {
        boolean result;

        // Position and size writes take effect without invalidating the layout or requesting a
        // repaint. The hint, preferred sizes, margins and paddings invalidate the layout, while
        // colors and widths only repaint.
        if ("x" == fieldName) {
            x = value;
            result = true;
        } else if ("y" == fieldName) {
            y = value;
            result = true;
        } else if ("width" == fieldName) {
            width = value;
            result = true;
        } else if ("height" == fieldName) {
            height = value;
            result = true;
        } else if ("layoutHint" == fieldName) {
            // The hint is truncated to an int, so 2.9 becomes 2.
            layoutHintValue = (int) value;

            invalidateLayout();
            result = true;
        } else if ("preferredWidth" == fieldName) {
            preferredWidth = value;
            invalidateLayout();
            result = true;
        } else if ("preferredHeight" == fieldName) {
            preferredHeight = value;
            invalidateLayout();
            result = true;
        } else if ("marginLeft" == fieldName) {
            marginLeft = value;
            invalidateLayout();
            result = true;
        } else if ("marginRight" == fieldName) {
            marginRight = value;
            invalidateLayout();
            result = true;
        } else if ("marginTop" == fieldName) {
            marginTop = value;
            invalidateLayout();
            result = true;
        } else if ("marginBottom" == fieldName) {
            marginBottom = value;
            invalidateLayout();
            result = true;
        } else if ("paddingLeft" == fieldName) {
            paddingLeft = value;
            invalidateLayout();
            result = true;
        } else if ("paddingRight" == fieldName) {
            paddingRight = value;
            invalidateLayout();
            result = true;
        } else if ("paddingTop" == fieldName) {
            paddingTop = value;
            invalidateLayout();
            result = true;
        } else if ("paddingBottom" == fieldName) {
            paddingBottom = value;
            invalidateLayout();
            result = true;
        } else if ("backColor" == fieldName) {
            backColor = (int) value;
            repaintView();
            result = true;
        } else if ("backColorOpacity" == fieldName) {
            // Opacities are clamped to 0..255, so 300 stores 255 and -5 stores 0.
            backColorOpacity = (int) value;
            if(backColorOpacity < 0){
                backColorOpacity = 0;
            }else if (backColorOpacity > 0x00FF){
                backColorOpacity = 0x00FF;
            }
            repaintView();
            result = true;
        }  else if ("focusedBackColor" == fieldName) {
            focusedBackColor = (int) value;
            repaintView();
            result = true;
        }  else if ("focusedBackColorOpacity" == fieldName) {
            focusedBackColorOpacity = (int) value;
            if(focusedBackColorOpacity < 0){
                focusedBackColorOpacity = 0;
            }else if (focusedBackColorOpacity > 0x00FF){
                focusedBackColorOpacity = 0x00FF;
            }
            repaintView();
            result = true;
        } else if ("borderWidth" == fieldName) {
            borderWidth = value;
            repaintView();
            result = true;
        } else if ("borderColor" == fieldName) {
            // The stored value is the written number minus 16777216, and localGet returns it
            // unchanged, so a script that writes n reads back n - 16777216.
            borderColor = (int) value - 16777216;
            repaintView();
            result = true;           
        } else if ("focusedBorderWidth" == fieldName) {
            focusedBorderWidth = value;
            repaintView();
            result = true;
        } else if ("focusedBorderColor" == fieldName) {
            focusedBorderColor = (int) value - 16777216;
            repaintView();
            result = true;           
        } else if ("visible" == fieldName) {

            // The layout is invalidated only on a switch to or from 2, comparing the old value
            // with the new one, which is why this check runs before the assignment. Values outside
            // 0..2 are stored as 0.
            if ((visible != value) && (visible == 2 || value == 2)) {
                invalidateLayout();
            }
            visible = (int) value;
            if (visible < 0 || visible > 2) {
                visible = 0;
            }

            repaintView();
            result = true;
        }else if ("selectionColor" == fieldName) {
            // Setting a selection color also forces full opacity and enables selection, so a
            // lighter shade needs a later "selectionColorOpacity" write.
            selectionColor = (int) value ;
            selectionColorOpacity = 0xFF;
            selectionEnabled = true;
            repaintView();
            result = true;
        }  else if ("selectionColorOpacity" == fieldName) {
            selectionColorOpacity = (int) value;
            if(selectionColorOpacity < 0){
                selectionColorOpacity = 0;
            }else if (selectionColorOpacity > 0x00FF){
                selectionColorOpacity = 0x00FF;
            }
            repaintView();
            result = true;
        }
        else {
            result = false;
        }
        return result;
    }



    /*
     * (non-Javadoc)
     *
     * @see com.jallador.m2active.client.runtime.BaseOperation#localSet(java.lang.String, java.lang.String)
     */
    @Override
    protected boolean localSet(String fieldName, String value) {
        boolean result;

        if ("backImage" == fieldName) {

            if (value != null && value.startsWith("res://")) {
                ImageManager.getInstance().loadImage(null, value, null);
                backImage = value.substring("res://".length());
            } else {
                backImage = value;
            }

            backBitmap = null;
            repaintView();
            result = true;
        } else if("description" == fieldName){
            description = value;
            result = true;
        } else if ("focusedBackImage" == fieldName) {
            if (value != null && value.startsWith("res://")) {
                ImageManager.getInstance().loadImage(null, value, null);
                focusedBackImage = value.substring("res://".length());
            } else {
                focusedBackImage = value;
            }

            focusedBackBitmap = null;
            // The focused image is drawn only while the view is focused, so a repaint is requested
            // only then.
            if (focused) {
            	repaintView();
            }
            result = true;
        } else if ("backLayout" == fieldName) {
            // Any value starting with 't' selects layout 1. The value must be non-null and
            // non-empty, or charAt throws.
            if (value.charAt(0) == 't') {
                backLayout = 1;
            } else {
                backLayout = 0;
            }

            repaintView();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.jallador.m2active.client.runtime.BaseOperation#localSet(java.lang.String, java.lang.Object)
     */
    @Override
    protected boolean localSet(String fieldName, Object value) {
        boolean result;

        if ("layoutManager" == fieldName) {
            // A value that is not a LayoutStrategy fails the cast with a ClassCastException. The
            // blender follows the new manager, null included, unless it currently holds a blender
            // of another kind.
            layoutManager = (LayoutStrategy) value;

            if (blender == null || (blender instanceof LayoutStrategy)) {
                blender = layoutManager;
            }

            invalidateLayout();
            result = true;
        } else if("navigationHandler" == fieldName){
            navigationHandler = (b_2) value;
            result = true;
        } else {
            // "parent" is read-only and writing it throws; other unknown names return false.
            if ("parent" == fieldName) {
                throw new RuntimeException("'parent' is a read-only property");
            }
            result = false;
        }
        return result;
    }

    /**
     * Asks each ancestor in turn, from the given one upward, to focus the view after its current
     * focused child, stopping at the first that succeeds or after the top.
     */
    private void focusNextInAncestors(View2 parent) {
        if(parent != null){
            if(parent.focusSubView(parent.focusedChild) == false){
                focusNextInAncestors(parent.parentView);
            }
        }
        
    }
    /*
     * (non-Javadoc)
     *
     * @see com.jallador.m2active.client.runtime.BaseOperation#localSet(java.lang.String, boolean)
     */
    @Override
    protected boolean localSet(String fieldName, boolean value) {
        boolean result;

        if ("resizeToContent" == fieldName) {
            resizeToContent = value;
            invalidateLayout();
            result = true;
        } else if ("enabled" == fieldName) {
            // Disabling also turns off selection, and re-enabling does not restore it. A focused
            // view that is disabled loses focus and, when its parent still points at it, focus
            // moves on from the nearest ancestor that can take it.
            boolean wasEnabled = enabled;
            enabled = value;

            if(!enabled){
                selectionEnabled = false;
            }
        
            if (wasEnabled && !value && focused) {
                onFocusLost(256);
                if (parentView != null && parentView.focusedChild == this) {
                    focusNextInAncestors(parentView);
                }
            }
            

            repaintView();
            result = true;
        } else if ("clipView" == fieldName) {
            clipView = value;
            repaintView();
            result = true;
        } else if ("border" == fieldName) {
            border = value;
            repaintView();
            result = true;
        } else if ("opaque" == fieldName) {
            opaque = value;
            repaintView();
            result = true;
        }else if ("focusable" == fieldName) {
            // Making a focused, enabled view unfocusable drops its focus and, when its parent
            // points at it, asks only that parent for the next view; no higher ancestor is tried.
            focusable = value;
            
            if (enabled && focused && !focusable) {
                onFocusLost(256);
                if (parentView != null && parentView.focusedChild == this) {
                    parentView.focusSubView(this);
                }
            }
                       
            result = true;
        }else if ("exitOption" == fieldName) {
            exitOption = value;
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public String toString(){
        String info;
        if(name != null){
            info = name + " :: " + super.toString();
        }else{
            info = super.toString();
        }

        return info;
    }
    
    /**
     * Returns a rectangle in this view's own coordinates, cut by this view and by every ancestor.
     */
    public Rectangle getVisibleRect() {
        Rectangle rect = new Rectangle(0, 0, width, height);
        clipRect(rect);
        return rect;
    }
    
    public Rectangle getVisibleRectOf(View2 child) {
        Rectangle rect;
        // Requires a view that has children, since children is read without a null check, and a
        // direct child; the result is in this view's coordinates.
        if (!children.contains(child)) {
            throw new IllegalArgumentException("Can only determine visible rect for direct subviews of myself");
        }
        
        rect = new Rectangle(child.x, child.y, child.width, child.height);

        clipRect(rect);
        
        return rect;
    }
    
    protected void clipRect(Rectangle rect) {
        
        // The far edges are cut first, then the near ones. For example, x -10 with width 30 inside
        // a 100-wide view keeps width 30 at the first step and then becomes x 0, width 20, while x
        // 80 with width 50 becomes width 20. A rectangle wholly to the left ends with width 0.
        if (rect.height + rect.y > height) rect.height = height - rect.y;
        if (rect.width + rect.x > width) rect.width = width - rect.x;
        
        if (rect.x < 0) {
            rect.width += rect.x;
            if (rect.width < 0) rect.width = 0;
            rect.x = 0;
        }
        if (rect.y < 0) {
            rect.height += rect.y;
            if (rect.height < 0) rect.height = 0;
            rect.y = 0;
        }
        
        // go up if there is a parent
        if (parentView != null) {
            // The rectangle is shifted into the parent's coordinates for the parent's cut and
            // shifted back afterwards, so each ancestor clips it in turn while the result stays
            // local.
            rect.x += x;
            rect.y += y;
            parentView.clipRect(rect);
            rect.x -= x;
            rect.y -= y;
        }
    }
    
    /*
     * static Script functional calls following...
     */
    
    private static final class RemoveAllSubViewsFunction implements i {
        /**
         * Bound to the script method "removeAllSubViews" by register(); a call with anything
         * besides self is rejected before anything changes.
         */
        @Override
        public int a(h arguments, int nargs) {
            // nargs is the argument count including self. The return value is the number of results
            // pushed back to the script.
            if (nargs != 1) {
                throw new RuntimeException("Incorrect number of arguments, expecting only 'self'");
            }
            View2 self = (View2) arguments.a(0);

            self.removeAllSubViews();
            return 0;
        }
    }


    private static final class LayoutFunction implements i {
        /**
         * Bound to "layout"; it lays out the view directly, even when it is not dirty, after the
         * same argument check.
         */
        @Override
        public int a(h arguments, int nargs) {
            if (nargs != 1) {
                throw new RuntimeException("Incorrect number of arguments, expecting only 'self'");
            }
            View2 self = (View2) arguments.a(0);

            self.layout();
            return 0;
        }
    }

    private static final class RepaintFunction implements i {
        /**
         * Bound to "repaint"; it requires self but repaints the whole screen without using it,
         * even for a view that is not attached.
         */
        @Override
        public int a(h arguments, int nargs) {
            if (nargs != 1) {
                throw new RuntimeException("Incorrect number of arguments, expecting only 'self'");
            }

            Platform.getInstance().getScreen().requestRepaint();
            return 0;
        }
    }

    private static final class RemoveFromSuperViewFunction implements i {
        /**
         * Bound to "removeFromSuperView"; it detaches, removes and disposes the view, and does
         * nothing for a view without a parent.
         */
        @Override
        public int a(h arguments, int nargs) {
            if (nargs != 1) {
                throw new RuntimeException("Incorrect number of arguments, expecting only 'self'");
            }
            View2 self = (View2) arguments.a(0);

            self.removeFromSuperView();
            return 0;
        }
    }

    private static final class NeedsLayoutFunction implements i {
        /**
         * Bound to "needsLayout"; it marks the view and its ancestors dirty, which makes an
         * attached root request a repaint.
         */
        @Override
        public int a(h arguments, int nargs) {
            if (nargs != 1) {
                throw new RuntimeException("Incorrect number of arguments, expecting only 'self'");
            }
            View2 self = (View2) arguments
                    .a(0);

            self.invalidateLayout();
            return 0;
        }
    }

    private static final class AddSubViewFunction implements i {
        /**
         * Bound to "addSubView". Two arguments add a view at the end, and a third, numeric one
         * first sets its layout hint, truncated so 1.5 becomes 1. A nil view is rejected before
         * anything changes.
         */
        @Override
        public int a(h arguments, int nargs) {

            if (nargs != 2 && nargs != 3) {
                throw new RuntimeException("Incorrect number of arguments, expecting view to add and optional layout hint");
            }
            View2 self = (View2) arguments.a(0);
            View2 view = (View2) arguments.a(1);

            if (view == null){
                throw new RuntimeException("Cannot add a nil view");
            }

            if (3 == nargs) {
                view.layoutHintValue = ((Double) arguments.a(2)).intValue();
            }

            self.addSubView(view);
            return 0;
        }
    }

    private static final class RootViewFunction implements i {
        /**
         * Bound to "rootView"; it takes no arguments, not even self, and hands back one result,
         * Screen.getRootScreen().
         */
        @Override
        public int a(h arguments, int nargs) {
            if (nargs != 0) {
                throw new RuntimeException("Incorrect number of arguments, expecting none");
            }


            arguments.a(Screen.getRootScreen());

            return 1;
        }
    }

    private static final class SetMarginsFunction implements i {
        /**
         * Bound to "setMargins"; it expects self plus one number, applied to all four sides, and
         * its error message speaks of millimetres.
         */
        @Override
        public int a(h arguments, int nargs) {
            View2 self = (View2) arguments.a(0);

            if(nargs != 2){
                throw new RuntimeException("Incorrect number of arguments, expecting 1 argument: number of mm");
            }
            self.setMargins(((Double) arguments.a(1)).doubleValue());
            return 0;
        }
    }

    private static final class SetPaddingFunction implements i {
        /**
         * Bound to "setPadding"; it has the same shape as setMargins but sets the four paddings.
         */
        @Override
        public int a(h arguments, int nargs) {
            View2 self = (View2) arguments.a(0);

            if(nargs != 2){
                throw new RuntimeException("Incorrect number of arguments, expecting 1 argument: number of mm");
            }
            self.setPadding(((Double) arguments.a(1)).doubleValue());
            return 0;
        }
    }

    /**
     * For class initialization.
     */
    public static void register() {
        // Binds the script class "View" to this class, then its methods, properties and constants,
        // with commitClass called after every registration. The animatable entries are the numeric
        // sizes, spacings, border widths and opacities; colors, images, flags and runtime links
        // are registered as plain properties.
        registerClass("View", View2.class );


        registerMethod("addSubView",new AddSubViewFunction());
        registerMethod("rootView", new RootViewFunction());
        registerMethod("repaint", new RepaintFunction());
        registerMethod("needsLayout", new NeedsLayoutFunction());
        registerMethod("removeAllSubViews", new RemoveAllSubViewsFunction());
        registerMethod("removeFromSuperView", new RemoveFromSuperViewFunction());
        registerMethod("setMargins", new SetMarginsFunction());
        registerMethod("setPadding", new SetPaddingFunction());
        registerMethod("layout", new LayoutFunction());


        /*
         * NUMERICAL
         */
        registerLocalAnimatableProperty("x");
        registerLocalAnimatableProperty("y");
        registerLocalAnimatableProperty("width");
        registerLocalAnimatableProperty("height");
        registerLocalAnimatableProperty("preferredWidth");
        registerLocalAnimatableProperty("preferredHeight");
        registerLocalAnimatableProperty("marginLeft");
        registerLocalAnimatableProperty("marginRight");
        registerLocalAnimatableProperty("marginTop");
        registerLocalAnimatableProperty("marginBottom");
        registerLocalAnimatableProperty("paddingLeft");
        registerLocalAnimatableProperty("paddingRight");
        registerLocalAnimatableProperty("paddingTop");
        registerLocalAnimatableProperty("paddingBottom");

        registerLocalAnimatableProperty("layoutHint");

        registerLocalAnimatableProperty("borderWidth");
        registerLocalAnimatableProperty("focusedBorderWidth");
        

        /*
         * DEVICE
         */
        registerLocalAnimatableProperty("backColorOpacity");
        registerLocalAnimatableProperty("focusedBackColorOpacity");

        registerLocalProperty("layoutManager");

        registerLocalProperty("backColor");

        registerLocalProperty("backImage");
        registerLocalProperty("backLayout");

        registerLocalProperty("focusedBackColor");
        registerLocalProperty("focusedBackImage");

        /*
         * BOOLEAN
         */
        registerLocalProperty("resizeToContent");

        /*
         * RUNTIME
         */
        registerLocalProperty("subViews");
        registerLocalProperty("navigationHandler");
        registerLocalProperty("enabled");
        registerLocalProperty("visible");
        // These three values are the ones the "visible" property keeps; any other value written to
        // it is stored as 0.
        registerConstant("VIEW_VISIBLE", new Double(0));
        registerConstant("VIEW_INVISIBLE", new Double(1));
        registerConstant("VIEW_HIDDEN", new Double(2));

        registerLocalProperty("displayed");
        registerLocalProperty("clipView");
        registerLocalProperty("parent");
        registerLocalProperty("parentController");

        registerLocalProperty("border");
        registerLocalProperty("borderColor");
        registerLocalProperty("focusedBorderColor");
        
        registerLocalProperty("description");

        registerLocalProperty("opaque");
        
        registerLocalProperty("focusable");
        
        registerLocalProperty("exitOption");
        
        registerLocalProperty("selectionColor");
        registerLocalProperty("selectionColorOpacity");
        
        commitClass();
    }
}
