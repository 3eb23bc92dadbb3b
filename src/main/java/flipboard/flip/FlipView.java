/*
 * Shows one adapter page at a time in a vertical or horizontal stack and moves between neighbours
 * by dragging or by an animated settle. Touches pass from onInterceptTouchEvent and onTouchEvent
 * into drag, which moves dragOffset. endDrag then picks a target page, settleTo animates
 * dragOffset towards it, and finishFlip makes it current, rebuilds the pages with populate and
 * notifies the listeners. Every child is laid out at the origin and placed only by a translation
 * worked out from currentIndex and dragOffset, so updatePagePositions must run whenever either of
 * them changes. State listeners hear IDLE, DRAGGING and SETTLING as a gesture goes on.
 */
package flipboard.flip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Shows the pages of a {@link FlipPagerAdapter} one at a time, and flips to the neighbouring page
 * when the user drags along its orientation: down or right goes back, up or left goes forward.
 * Pages within the off-screen limit of the current one are kept built. An optional header page
 * can be pulled in before the first page and a footer page after the last one; their listeners
 * learn how far they were pulled.
 */
public class FlipView extends ViewGroup {

    public enum Orientation {HORIZONTAL, VERTICAL}

    public enum State {IDLE, DRAGGING, SETTLING}

    /**
     * Follows the pull of a header or footer page; {@code p} is the pulled share of the page's
     * size, from 0 to 1.
     */
    public interface PullListener {
        void onPull(float p);

        void onRelease(float p);
    }

    public interface PageChangeListener {
        /**
         * The current page became {@code position}; {@code fromUser} is true when a drag flipped
         * to it.
         */
        void onPageChanged(int position, boolean fromUser);
    }

    public interface FlipProgressListener {
        /**
         * A flip from {@code previousPage} towards {@code nextPage} has come {@code progress} of
         * the way, from 0 to 1.
         */
        void onFlipProgress(float progress, int previousPage, int nextPage);
    }

    public interface PageFlippedListener {
        /**
         * A flip ended on {@code position}; {@code finished} is false when it fell back to the page
         * it started from.
         */
        void onPageFlipped(int position, boolean finished);
    }

    /**
     * Time for settling a whole page's distance; shorter settles take a proportional share of it,
     * but never less than 1 ms.
     */
    private static final int SETTLE_DURATION_MS = 250;
    // A drag past this share of the page size flips even when released slowly.
    private static final float FLIP_THRESHOLD = 0.3f;

    private Orientation orientation = Orientation.VERTICAL;
    private State state = State.IDLE;
    private FlipPagerAdapter adapter;
    /**
     * Built adapter items, keyed by page position. populate keeps only the positions within
     * offscreenPageLimit of currentIndex and hands every dropped item back to the adapter's
     * destroyItem.
     */
    private final SparseArray<Object> items = new SparseArray<>();
    /**
     * Index of the page at rest. It stays put during a drag until finishFlip moves it, and with no
     * pages it may hold a requested index that populate clamps once pages exist.
     */
    private int currentIndex;
    private int offscreenPageLimit = 1;
    // How far the pages are dragged from their resting place; positive moves towards the previous
    // page.
    private float dragOffset;
    private View headerPage;
    private PullListener headerListener;
    private View footerPage;
    private PullListener footerListener;
    private boolean blockParentTouchesAfterFirstPage;
    private boolean active = true;

    private final List<PageChangeListener> pageChangeListeners = new ArrayList<>();
    private final List<FlipProgressListener> flipProgressListeners = new ArrayList<>();
    private final List<PageFlippedListener> pageFlippedListeners = new ArrayList<>();
    private final List<Function1<? super State, Unit>> stateListeners = new ArrayList<>();

    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    /**
     * Last coordinate seen along the flip axis, so each move drags by its distance from the
     * previous event rather than from the down point.
     */
    private float lastPosition;
    /**
     * True from the moment the slop is passed, or a running settle is caught, until endDrag.
     */
    private boolean beingDragged;
    /**
     * The running settle. Its end listener compares itself with this field, so a settle that was
     * replaced cannot finish a flip.
     */
    private ValueAnimator settleAnimator;

    /**
     * Any data change destroys every built item and builds the range again, so pages are
     * instantiated anew even where their positions did not change.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            destroyAllItems();
            populate();
        }
    };

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Slop and fling velocity come scaled for the display density; passedSlop and endDrag
        // compare gestures against them.
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        // setAxisTranslation clears the other axis, so repositioning moves every page onto the new
        // axis at once.
        updatePagePositions();
    }

    public FlipPagerAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(FlipPagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
            // Items of the old adapter are handed back to that adapter before it is replaced.
            destroyAllItems();
        }
        this.adapter = adapter;
        // currentIndex is kept, so an index set before any adapter survives and is clamped by
        // populate; for example, 7 with 5 pages becomes 4.
        dragOffset = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
            populate();
        }
        requestLayout();
    }

    public void setOffscreenPageLimit(int limit) {
        // At least one page on each side is always built, since a flip shows the neighbour while
        // it moves.
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public int getCurrentPageIndex() {
        return currentIndex;
    }

    public int getPageCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Shows the page at {@code index} at once, without a flip.
     */
    public void setCurrentPageIndex(int index) {
        // With no adapter the index is only stored, and no listener runs.
        if (adapter == null) {
            currentIndex = Math.max(0, index);
            return;
        }
        jumpTo(index);
    }

    /**
     * Moves to the page at {@code index}, with a flip when {@code animate} is set and the view is
     * on screen.
     */
    public void flipTo(int index, boolean animate) {
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        int target = clamp(index, count);
        // Nothing to do when already resting on the target; a current page that is partly dragged
        // still settles back.
        if (target == currentIndex && dragOffset == 0) {
            return;
        }
        // Not laid out or zero size means there is no distance to animate, so the page changes at
        // once.
        if (!animate || !isLaidOut() || pageSize() == 0) {
            jumpTo(target);
            return;
        }
        cancelSettle();
        // Example: from current 2 to target 6, the current page silently becomes 5 with no
        // listener told, then settles to 6, and finishFlip reports a single change to 6.
        if (Math.abs(target - currentIndex) > 1) {
            // Far pages are reached by one flip from their neighbour.
            currentIndex = target > currentIndex ? target - 1 : target + 1;
            dragOffset = 0;
            populate();
        }
        settleTo(target);
    }

    /**
     * A page shown before the first page while the user pulls back from it.
     */
    public void setHeaderPage(View page, PullListener listener) {
        // Header and footer are ordinary children, so onMeasure and onLayout handle them along
        // with the pages; the old one is removed before the new one is added.
        if (headerPage != null) {
            removeView(headerPage);
        }
        headerPage = page;
        headerListener = listener;
        if (page != null) {
            addView(page);
        }
        updatePagePositions();
    }

    /**
     * A page shown after the last page while the user pulls on past it.
     */
    public void setFooterPage(View page, PullListener listener) {
        if (footerPage != null) {
            removeView(footerPage);
        }
        footerPage = page;
        footerListener = listener;
        if (page != null) {
            addView(page);
        }
        updatePagePositions();
    }

    /**
     * While set, a container of this view (a carousel) gets no touches once a page after the
     * first is shown.
     */
    public void setBlockParentTouchesAfterFirstPage(boolean block) {
        blockParentTouchesAfterFirstPage = block;
    }

    /**
     * An inactive flip view ignores drags; becoming inactive ends a flip in progress.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            if (settleAnimator != null && settleAnimator.isRunning()) {
                // Ending the animation jumps it to its final value and runs its end listener, so
                // finishFlip completes the flip on its target instead of dropping it.
                settleAnimator.end();
            } else if (beingDragged || dragOffset != 0) {
                beingDragged = false;
                dragOffset = 0;
                updatePagePositions();
                setState(State.IDLE);
            }
        }
    }

    public void addPageChangeListener(PageChangeListener listener) {
        pageChangeListeners.add(listener);
    }

    public void addFlipProgressListener(FlipProgressListener listener) {
        flipProgressListeners.add(listener);
    }

    public void addPageFlippedListener(PageFlippedListener listener) {
        pageFlippedListeners.add(listener);
    }

    public void addStateChangeListener(Function1<? super State, Unit> listener) {
        stateListeners.add(listener);
    }

    public void removeStateChangeListener(Function1<? super State, Unit> listener) {
        stateListeners.remove(listener);
    }

    /**
     * Moves straight to a page. Only when the index really changes does it report onPageChanged
     * with fromUser false and onPageFlipped with finished true.
     */
    private void jumpTo(int index) {
        int count = getPageCount();
        if (count == 0) {
            currentIndex = Math.max(0, index);
            return;
        }
        cancelSettle();
        int target = clamp(index, count);
        boolean changed = target != currentIndex;
        currentIndex = target;
        dragOffset = 0;
        populate();
        if (changed) {
            // Listener lists are copied before dispatch, so a listener may add or remove listeners
            // without breaking the iteration.
            for (PageChangeListener listener : new ArrayList<>(pageChangeListeners)) {
                listener.onPageChanged(target, false);
            }
            for (PageFlippedListener listener : new ArrayList<>(pageFlippedListeners)) {
                listener.onPageFlipped(target, true);
            }
        }
    }

    /**
     * Callers make sure count is above 0 first. Index 9 with count 5 gives 4, and -2 gives 0.
     */
    private static int clamp(int index, int count) {
        return Math.max(0, Math.min(index, count - 1));
    }

    /**
     * Every built item goes back to the adapter before the map is cleared; with no adapter there
     * is nothing to hand them to, so only the map is cleared.
     */
    private void destroyAllItems() {
        if (adapter == null) {
            items.clear();
            return;
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            adapter.destroyItem(this, items.keyAt(i), items.valueAt(i));
        }
        items.clear();
    }

    /**
     * Builds the pages around the current one and destroys those that fell out of range.
     */
    private void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        if (count == 0) {
            destroyAllItems();
            currentIndex = 0;
            return;
        }
        // Example: limit 1, current 5, count 10 keeps pages 4 to 6. A page 3 left from before is
        // destroyed, and 4 to 6 are built where missing.
        currentIndex = clamp(currentIndex, count);
        int start = Math.max(0, currentIndex - offscreenPageLimit);
        int end = Math.min(count - 1, currentIndex + offscreenPageLimit);
        // Walks backwards so that removeAt does not shift entries still to be visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            int position = items.keyAt(i);
            if (position < start || position > end) {
                adapter.destroyItem(this, position, items.valueAt(i));
                items.removeAt(i);
            }
        }
        for (int position = start; position <= end; position++) {
            if (items.get(position) == null) {
                items.put(position, adapter.instantiateItem(this, position));
            }
        }
        // Positions are refreshed so that newly built pages take their places.
        updatePagePositions();
    }

    /**
     * Finds the child that the adapter matches to the item at this position, skipping header and
     * footer; null when the item is not built or no child matches it.
     */
    private View pageViewAt(int position) {
        Object item = items.get(position);
        if (item == null) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerPage && child != footerPage && adapter.isViewFromObject(child, item)) {
                return child;
            }
        }
        return null;
    }

    private int pageSize() {
        return orientation == Orientation.HORIZONTAL ? getWidth() : getHeight();
    }

    /**
     * How far a header or footer can be pulled: its measured size along the axis, or a quarter of
     * the page size while it has none, such as 250 for a 1000-pixel page.
     */
    private int pullDistance(View page) {
        int size = orientation == Orientation.HORIZONTAL ? page.getMeasuredWidth() : page.getMeasuredHeight();
        return size > 0 ? size : pageSize() / 4;
    }

    /**
     * Zeroing the other axis matters after an orientation change, where an old translation would
     * otherwise remain.
     */
    private void setAxisTranslation(View view, float translation) {
        if (orientation == Orientation.HORIZONTAL) {
            view.setTranslationX(translation);
            view.setTranslationY(0);
        } else {
            view.setTranslationY(translation);
            view.setTranslationX(0);
        }
    }

    private void updatePagePositions() {
        int size = pageSize();
        if (adapter != null) {
            for (int i = 0; i < items.size(); i++) {
                int position = items.keyAt(i);
                View page = pageViewAt(position);
                if (page == null) {
                    continue;
                }
                // Page p sits (p - current) page sizes away, shifted by dragOffset. With size
                // 1000, current 3 and dragOffset 400, page 2 is at -600, page 3 at 400 and page 4
                // at 1400.
                setAxisTranslation(page, (position - currentIndex) * size + dragOffset);
                // Only the current page and its direct neighbours can show during a flip. Pages
                // further out stay invisible, and so do all pages while the size is 0.
                page.setVisibility(Math.abs(position - currentIndex) <= 1 && size > 0 ? VISIBLE : INVISIBLE);
                // Only the current page stays open to accessibility and focus.
                FlipUtil.setPageVisible(page, position == currentIndex);
            }
        }
        int count = getPageCount();
        if (headerPage != null) {
            // The header rests one pull distance before the leading edge and shows only while the
            // first page is pulled back, so a pull of that distance brings it to 0.
            boolean pulling = currentIndex == 0 && dragOffset > 0;
            headerPage.setVisibility(pulling ? VISIBLE : INVISIBLE);
            setAxisTranslation(headerPage, dragOffset - pullDistance(headerPage));
        }
        if (footerPage != null) {
            boolean pulling = currentIndex == count - 1 && dragOffset < 0;
            footerPage.setVisibility(pulling ? VISIBLE : INVISIBLE);
            // The footer rests just past the far edge and moves in as dragOffset goes negative on
            // the last page.
            setAxisTranslation(footerPage, size + dragOffset);
        }
    }

    /**
     * Listeners hear only real changes.
     */
    private void setState(State newState) {
        if (state != newState) {
            state = newState;
            for (Function1<? super State, Unit> listener : new ArrayList<>(stateListeners)) {
                listener.invoke(newState);
            }
        }
    }

    private void dispatchProgress() {
        int size = pageSize();
        if (size == 0 || dragOffset == 0) {
            return;
        }
        // Positive offset moves towards the previous page. Nothing is reported during header or
        // footer pulls, since the next index is then out of range.
        int next = dragOffset > 0 ? currentIndex - 1 : currentIndex + 1;
        if (next < 0 || next >= getPageCount()) {
            return;
        }
        // Example: size 1000 and dragOffset -250 report progress 0.25 from current towards
        // current+1. Settle frames call this too, so progress keeps coming during the animation.
        float progress = Math.min(1f, Math.abs(dragOffset) / size);
        for (FlipProgressListener listener : new ArrayList<>(flipProgressListeners)) {
            listener.onFlipProgress(progress, currentIndex, next);
        }
    }

    /**
     * The pulled share is capped at 1; for example, a header 200 high with dragOffset 50 reports
     * 0.25.
     */
    private void dispatchPull() {
        int count = getPageCount();
        if (dragOffset > 0 && currentIndex == 0 && headerPage != null && headerListener != null) {
            headerListener.onPull(Math.min(1f, dragOffset / pullDistance(headerPage)));
        } else if (dragOffset < 0 && currentIndex == count - 1 && footerPage != null && footerListener != null) {
            footerListener.onPull(Math.min(1f, -dragOffset / pullDistance(footerPage)));
        }
    }

    private float axisPosition(MotionEvent ev) {
        return orientation == Orientation.HORIZONTAL ? ev.getX() : ev.getY();
    }

    /**
     * Both touch handlers give up when inactive or empty, which leaves the gesture to the parent.
     */
    private boolean canTakeTouches() {
        return active && adapter != null && adapter.getCount() > 0;
    }

    /**
     * Cancelling the settle leaves dragOffset where the animation stopped, so the drag carries on
     * from there. The parent is asked not to intercept, so it cannot take the rest of the gesture.
     */
    private void startDrag() {
        beingDragged = true;
        cancelSettle();
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        setState(State.DRAGGING);
    }

    /**
     * Example, vertical: dy 20, dx 5 and slop 8 pass. With dx 30 they fail, which leaves mostly
     * sideways gestures to a parent.
     */
    private boolean passedSlop(MotionEvent ev) {
        float along = orientation == Orientation.HORIZONTAL ? ev.getX() - downX : ev.getY() - downY;
        float across = orientation == Orientation.HORIZONTAL ? ev.getY() - downY : ev.getX() - downX;
        return Math.abs(along) > touchSlop && Math.abs(along) > Math.abs(across);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canTakeTouches()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastPosition = axisPosition(ev);
                // Checked at each down, so a surrounding container can still take swipes that
                // begin on the first page.
                if (blockParentTouchesAfterFirstPage && currentIndex > 0 && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (settleAnimator != null && settleAnimator.isRunning()) {
                    // A touch during a flip catches the pages where they are.
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && passedSlop(ev)) {
                    startDrag();
                    lastPosition = axisPosition(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    // No velocity is tracked here, so a release seen only by the interceptor can
                    // never count as a fling.
                    endDrag(0);
                }
                break;
            default:
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canTakeTouches()) {
            return false;
        }
        // The tracker is created at the first event of a gesture and recycled at UP or CANCEL.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastPosition = axisPosition(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && passedSlop(ev)) {
                    startDrag();
                    lastPosition = axisPosition(ev);
                }
                if (beingDragged) {
                    float position = axisPosition(ev);
                    // Each move drags by its distance from the previous event.
                    drag(position - lastPosition);
                    lastPosition = position;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (beingDragged) {
                    // Pixels per second along the flip axis; moving down or right makes both this
                    // and dragOffset positive.
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = orientation == Orientation.HORIZONTAL ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity();
                    endDrag(velocity);
                } else {
                    // A gesture that never passed the slop counts as a tap.
                    performClick();
                }
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    endDrag(0);
                }
                recycleVelocityTracker();
                break;
            default:
                break;
        }
        // Returning true keeps the later events of a gesture coming after its ACTION_DOWN.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void drag(float delta) {
        int size = pageSize();
        int count = getPageCount();
        float offset = dragOffset + delta;
        if (offset > 0 && currentIndex == 0) {
            // Before the first page only the header can be pulled in, up to its own size.
            offset = headerPage != null ? Math.min(offset, pullDistance(headerPage)) : 0;
        } else if (offset < 0 && currentIndex == count - 1) {
            // Past the last page the same holds for the footer, with the offset negative.
            offset = footerPage != null ? Math.max(offset, -pullDistance(footerPage)) : 0;
        }
        // Limited to one page size either way, so only a neighbour can replace the current page;
        // an offset of 1300 at size 1000 becomes 1000.
        dragOffset = Math.max(-size, Math.min(size, offset));
        updatePagePositions();
        dispatchProgress();
        dispatchPull();
    }

    private void endDrag(float velocity) {
        beingDragged = false;
        int size = pageSize();
        int count = getPageCount();
        // A pulled header or footer always springs back; its listener first learns the share that
        // was pulled.
        if (dragOffset > 0 && currentIndex == 0) {
            if (headerPage != null && headerListener != null) {
                headerListener.onRelease(Math.min(1f, dragOffset / pullDistance(headerPage)));
            }
            settleTo(currentIndex);
            return;
        }
        if (dragOffset < 0 && currentIndex == count - 1) {
            if (footerPage != null && footerListener != null) {
                footerListener.onRelease(Math.min(1f, -dragOffset / pullDistance(footerPage)));
            }
            settleTo(currentIndex);
            return;
        }
        // A fling counts only when it moves the same way as the drag, so dragging up and then
        // flicking down does not flip.
        boolean fling = Math.abs(velocity) > minFlingVelocity && Math.signum(velocity) == Math.signum(dragOffset);
        // Example, size 1000: dragOffset 400 is past 300 and flips to current-1, while -200 flips
        // forward only with a fast enough upward or leftward fling.
        boolean flip = dragOffset != 0 && (Math.abs(dragOffset) > size * FLIP_THRESHOLD || fling);
        int target = currentIndex;
        if (flip) {
            target = dragOffset > 0 ? currentIndex - 1 : currentIndex + 1;
        }
        settleTo(target);
    }

    /**
     * Listeners are removed before cancelling because cancel runs onAnimationEnd, which would
     * otherwise finish the flip; dragOffset stays where the animation left it.
     */
    private void cancelSettle() {
        if (settleAnimator != null) {
            ValueAnimator animator = settleAnimator;
            settleAnimator = null;
            animator.removeAllListeners();
            animator.cancel();
        }
    }

    /**
     * Animates the pages until {@code target} is the current page.
     */
    private void settleTo(final int target) {
        cancelSettle();
        int size = pageSize();
        // Example: size 1000, current 4 and target 3 give an end offset of 1000. From dragOffset
        // 400 the distance is 0.6, so the settle takes 150 ms.
        float endOffset = (float) (currentIndex - target) * size;
        // With zero size, or when already at the end, the flip finishes at once without passing
        // through SETTLING.
        if (size == 0 || dragOffset == endOffset) {
            dragOffset = endOffset;
            finishFlip(target);
            return;
        }
        setState(State.SETTLING);
        float distance = Math.abs(endOffset - dragOffset) / size;
        final ValueAnimator animator = ValueAnimator.ofFloat(dragOffset, endOffset);
        animator.setDuration(Math.max(1L, (long) (SETTLE_DURATION_MS * Math.min(1f, distance))));
        animator.setInterpolator(new DecelerateInterpolator());
        // Each frame moves the pages and reports flip progress; pull listeners are not called
        // during a settle.
        animator.addUpdateListener(animation -> {
            dragOffset = (float) animation.getAnimatedValue();
            updatePagePositions();
            dispatchProgress();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the animator that is still current may finish the flip.
                if (settleAnimator == animator) {
                    settleAnimator = null;
                    finishFlip(target);
                }
            }
        });
        settleAnimator = animator;
        animator.start();
    }

    private void finishFlip(int target) {
        boolean changed = target != currentIndex;
        // Index and offset change together, so the target ends at translation 0; for example,
        // target 3 reached from 4 at offset 1000 becomes (3-3)*1000+0.
        currentIndex = target;
        dragOffset = 0;
        // Pages around the new index are built and placed before any listener runs.
        populate();
        setState(State.IDLE);
        if (changed) {
            // fromUser is true here both for drags and for animated flipTo calls.
            for (PageChangeListener listener : new ArrayList<>(pageChangeListeners)) {
                listener.onPageChanged(target, true);
            }
        }
        for (PageFlippedListener listener : new ArrayList<>(pageFlippedListeners)) {
            // onPageFlipped runs even when the flip fell back, with finished false.
            listener.onPageFlipped(target, changed);
        }
    }

    /**
     * Pages exactly fill the view. Header and footer fill it across the axis, but along it they
     * are measured from their own layout params, capped at the view's size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == headerPage || child == footerPage) {
                // Pull pages take their own size along the flip axis.
                LayoutParams lp = child.getLayoutParams();
                if (orientation == Orientation.HORIZONTAL) {
                    child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0, lp.width), exactHeight);
                } else {
                    child.measure(exactWidth, getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST), 0, lp.height));
                }
            } else {
                child.measure(exactWidth, exactHeight);
            }
        }
    }

    /**
     * Every child sits at the origin at its measured size, and only translation moves it;
     * positions are refreshed because the page size may have changed.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
        updatePagePositions();
    }

    /**
     * Children added without layout params fill the view.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Only the current index is saved. Restoring goes through setCurrentPageIndex, which jumps
     * without a flip and notifies listeners when the index differs, or just stores it while there
     * is no adapter.
     */
    @NonNull
    @Override
    public Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.currentIndex = currentIndex;
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setCurrentPageIndex(savedState.currentIndex);
    }

    static class SavedState extends BaseSavedState {
        int currentIndex;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel source) {
            super(source);
            // Read in the same order that writeToParcel writes: the superclass state, then the
            // index.
            currentIndex = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(currentIndex);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
