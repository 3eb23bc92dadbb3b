/*
 * Turns fragment resume, pause and user-visibility hints into onPageResume and onPagePause calls,
 * which log and toggle the page-visible state of the content view through FlipUtil. Hint changes
 * fire these callbacks only while the fragment is resumed, and they pass false. Lifecycle resume
 * and pause pass true, but fire only if the page was last marked visible and any parent fragment
 * also reports a visible hint. The visibleToUser flag is the state these paths share.
 */
package flipboard.activities;

import android.view.View;

import androidx.fragment.app.Fragment;

import flipboard.flip.FlipUtil;
import flipboard.util.Logger;

/**
 * Fragment that tracks when its page is shown or hidden.
 */
public abstract class PageFragment extends ActivityExtras {

    private final static Logger pagesLog = Logger.create("pages");

    private final String simpleName = getClass().getSimpleName();
    /**
     * Starts true in the constructor, so a fragment that never receives a hint counts as visible
     * in onResume and onPause.
     */
    private boolean visibleToUser;

    public PageFragment() {
        visibleToUser = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Visibility callbacks run only when isResumed() holds; the flag is updated either way.
        if (isResumed()) {
            if (isVisibleToUser) {
                onPageResume(false);
            } else {
                onPagePause(false);
            }
        }
        // Stored after the callbacks run; onPause and onResume read it later to decide whether to
        // fire.
        visibleToUser = isVisibleToUser;
    }

    public void onPageResume(boolean isResuming) {
        pagesLog.info("> %s , isResuming: %s", simpleName, isResuming);
        View contentView = getView();
        // getView() is null before the view exists or after it is destroyed; in that case only the
        // log line is written.
        if (contentView != null)
            FlipUtil.setPageVisible(contentView, true);
    }

    public void onPagePause(boolean isPausing) {
        pagesLog.info("  %s < , isPausing: %s", simpleName, isPausing);
        View contentView = getView();
        if (contentView != null)
            FlipUtil.setPageVisible(contentView, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        Fragment parentFragment = getParentFragment();
        // Only react when the parent fragment is not itself changing state
        if (visibleToUser && (parentFragment == null || parentFragment.getUserVisibleHint()))
            onPagePause(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Fragment parentFragment = getParentFragment();
        if (visibleToUser && (parentFragment == null || parentFragment.getUserVisibleHint()))
            onPageResume(true);
    }
}
