package flipboard.activities;

import android.view.View;

import androidx.fragment.app.Fragment;

import flipboard.flip.FlipUtil;
import flipboard.util.Logger;

/**
 * Fragment that tracks when its page is shown or hidden.
 */
public abstract class PageFragment extends ActivityExtras {

    /**
     * Fragment that reports page visibility when it becomes visible or hidden to the user, or when
     * it resumes or pauses.
     */
    private final static Logger pagesLog = Logger.create("pages");

    private final String simpleName = getClass().getSimpleName();
    private boolean visibleToUser;

    public PageFragment() {
        // Pages count as visible until told otherwise, so resume and pause fire for fragments that
        // never receive a visibility hint.
        visibleToUser = true;
    }

    @Override
    public void k(boolean isVisibleToUser) {
        super.k(isVisibleToUser);

        // Visibility callbacks run only when m0() holds; the flag is updated either way.
        if (m0()) {
            if (isVisibleToUser) {
                onPageResume(false);
            } else {
                onPagePause(false);
            }
        }
        visibleToUser = isVisibleToUser;
    }

    public void onPageResume(boolean isResuming) {
        pagesLog.info("> %s , isResuming: %s", simpleName, isResuming);
        View contentView = c0();
        if (contentView != null)
            FlipUtil.setPageVisible(contentView, true);
    }

    public void onPagePause(boolean isPausing) {
        pagesLog.info("  %s < , isPausing: %s", simpleName, isPausing);
        View contentView = c0();
        if (contentView != null)
            FlipUtil.setPageVisible(contentView, false);
    }

    @Override
    public void u0() {
        super.u0();
        Fragment parenFragment = S();
        // Only react when the parent fragment is not itself changing state
        if (visibleToUser && (parenFragment == null || parenFragment.b0()))
            onPagePause(true);
    }

    @Override
    public void v0() {
        super.v0();
        Fragment parentFragment = S();
        if (visibleToUser && (parentFragment == null || parentFragment.b0()))
            onPageResume(true);
    }
}
