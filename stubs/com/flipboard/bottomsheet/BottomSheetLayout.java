// Stand-in for the maker's bottomsheet library's com.flipboard.bottomsheet.BottomSheetLayout, which no
// Maven registry serves: a layout whose first child is the content and that shows one sheet view over it,
// at the bottom. This plain version shows the sheet at once and fully (no peeking, animation or dragging);
// a tap on the dimmed content dismisses it.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BottomSheetLayout extends FrameLayout {

    /**
     * The library's PEEKED state is missing; a shown sheet goes from PREPARING straight to
     * EXPANDED.
     */
    public enum State {
        HIDDEN,
        PREPARING,
        EXPANDED
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private final List<OnSheetStateChangeListener> stateChangeListeners = new CopyOnWriteArrayList<>();
    private final List<OnSheetDismissedListener> dismissedListeners = new CopyOnWriteArrayList<>();
    private State state = State.HIDDEN;
    private float peekSheetTranslation = -1;
    private View sheetView;
    private View dimView;
    private ViewTransformer viewTransformer;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** How far the sheet shows when peeked; this plain version always shows it fully and only passes the value to the transformer. */
    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateChangeListeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateChangeListeners.remove(listener);
    }

    /** Adds a listener for the dismissal of the sheet now shown (or shown next); it is called once. */
    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void showWithSheetView(View sheetView) {
        showWithSheetView(sheetView, null);
    }

    /**
     * Shows the sheet view at the bottom, over the dimmed content; a sheet already showing is dismissed
     * first. The transformer, if any, is given the content view each time the sheet is laid out.
     */
    public void showWithSheetView(final View sheetView, ViewTransformer viewTransformer) {
        if (this.sheetView != null) {
            dismissSheet();
        }
        setState(State.PREPARING);
        this.viewTransformer = viewTransformer;
        this.sheetView = sheetView;

        dimView = new View(getContext());
        dimView.setBackgroundColor(Color.argb(0x80, 0, 0, 0));
        dimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
        addView(dimView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ViewGroup.LayoutParams given = sheetView.getLayoutParams();
        LayoutParams params = given != null
                ? new LayoutParams(given.width, given.height)
                : new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        addView(sheetView, params);
        setState(State.EXPANDED);
    }

    /** True while a sheet view is shown. */
    public boolean isSheetShowing() {
        return sheetView != null;
    }

    /** Removes the sheet, restores the content and tells the dismissal listeners. */
    public void dismissSheet() {
        View sheet = sheetView;
        if (sheet == null) {
            return;
        }
        View content = getContentView();
        ViewTransformer transformer = viewTransformer;
        sheetView = null;
        viewTransformer = null;
        removeView(sheet);
        removeView(dimView);
        dimView = null;
        if (transformer != null && content != null) {
            transformer.transformView(0, sheet.getHeight(), peekSheetTranslation, this, content);
        }
        setState(State.HIDDEN);
        List<OnSheetDismissedListener> listeners = new ArrayList<>(dismissedListeners);
        dismissedListeners.clear();
        for (OnSheetDismissedListener listener : listeners) {
            listener.onDismissed(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View sheet = sheetView;
        View content = getContentView();
        if (sheet != null && viewTransformer != null && content != null) {
            viewTransformer.transformView(sheet.getHeight(), sheet.getHeight(), peekSheetTranslation, this, content);
        }
    }

    private View getContentView() {
        View first = getChildCount() > 0 ? getChildAt(0) : null;
        return first != dimView && first != sheetView ? first : null;
    }

    private void setState(State state) {
        if (this.state != state) {
            this.state = state;
            for (OnSheetStateChangeListener listener : stateChangeListeners) {
                listener.onSheetStateChanged(state);
            }
        }
    }
}
