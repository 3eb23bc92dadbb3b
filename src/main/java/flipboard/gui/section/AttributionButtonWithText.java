/*
 * A button that pairs a service-specific action icon with a count label. After inflation it finds
 * its icon and text children by id. setAttribution picks the icon for the action type and tints
 * the icon and the count together from the same two flags. setNumber shows the count only when it
 * is positive.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import flipboard.app.R;

import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.ConfigService;
import flipboard.util.AccountUtil;

public class AttributionButtonWithText extends LinearLayout {
    private FLChameleonImageView iconView;
    private FLStaticTextView countView;

    public AttributionButtonWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Done here rather than in the constructor because the children exist only once inflation
        // has finished.
        iconView = findViewById(R.id.image);
        countView = findViewById(R.id.text);
    }

    public void setAttribution(ConfigService service, AttributionType iconType, boolean showSocialStream, boolean whiteTint) {
        int resId = 0;
        switch (iconType) {
            case comment:
                resId = AccountUtil.getCommentIcon(service);
                break;
            case like:
                resId = AccountUtil.getLikeIcon(service);
                break;
            case share:
                resId = AccountUtil.getShareIcon(service);
                break;
            case flip:
                // Flip is the one type whose icon does not depend on the service.
                resId = AccountUtil.getFlipIcon();
                break;
        }
        iconView.setImageResource(resId);
        AccountUtil.applyIconTint(iconView, whiteTint, showSocialStream);
        // showSocialStream takes precedence over whiteTint. The same flags go to applyIconTint, so
        // the icon and count tints are chosen together.
        if (showSocialStream) {
            countView.setTextColor(ContextCompat.getColor(getContext(), R.color.brand_red));
        } else if (whiteTint) {
            countView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        } else {
            countView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_text_attribution));
        }
    }

    public void setNumber(int number) {
        // Zero or negative counts use GONE, so the label takes no space; for example, 3 shows "3"
        // and 0 hides it.
        if (number > 0) {
            countView.setVisibility(View.VISIBLE);
            countView.setText(String.valueOf(number));
        } else {
            countView.setVisibility(View.GONE);
        }
    }

    public enum AttributionType {
        comment, like, share, flip;
    }
}
