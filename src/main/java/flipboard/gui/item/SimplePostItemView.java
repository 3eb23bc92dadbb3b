/*
 * Shows one feed item as a title, an attribution row (publisher, comment icon and count,
 * separator), an optional image and a share button, with children placed by hand in onMeasure and
 * onLayout. bind fills and styles every child for the current image mode, and setImageMode rebinds
 * when that mode changes. While the view is attached it observes the item's primary item, so
 * commentary changes refresh the count and separator; onAttachedToWindow, onDetachedFromWindow and
 * bind together keep that registration on the bound item only. Clicking the view opens the item,
 * and clicking the share button shares it.
 */
package flipboard.gui.item;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import flipboard.activities.FlipboardActivity;
import flipboard.toolbox.PrefReader;
import flipboard.app.R;
import flipboard.gui.BaseItemView;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.SectionItemOpener;
import flipboard.gui.section.SectionTitles;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.Section;
import flipboard.util.AccountUtil;
import flipboard.util.ImageLoader;
import flipboard.util.SocialActions;

public class SimplePostItemView extends BaseItemView implements FeedItem.CommentaryChangedObserver {
    private FLMediaView image;
    private FLStaticTextView title;
    private View attribution;
    private FLStaticTextView publisher;
    private FLChameleonImageView commentaryIcon;
    private FLStaticTextView commentaryCount;
    private FLStaticTextView separator;
    private FLChameleonImageView topicFlipButton;
    private View touchFeedback;

    /**
     * Both fields are set by bind and read later by the click handlers and by setImageMode when it
     * rebinds.
     */
    private Section section;
    private FeedItem item;
    // 1: the image fills the whole view behind the text; otherwise it sits at the end side
    private int imageMode = 0;
    /**
     * Handed unchanged to SectionItemOpener when the view is clicked; null until setFrom is
     * called.
     */
    private String from;

    public SimplePostItemView(Context context) {
        super(context);
        initViews(context);
    }

    public int getImageMode() {
        return imageMode;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Null until bind runs. An item bound while already attached is registered by bind.
        if(item != null) {
            // Registration uses getPrimaryItem(), the same object that onDetachedFromWindow and
            // bind remove from, so add and remove always pair up.
            item.getPrimaryItem().addObserver(this);
        }
    }

    @Override
    public void onCommentaryChanged(FeedItem item) {
        // The count goes first because updateSeparator reads the commentary icon's visibility,
        // which showCommentary has just set.
        showCommentary(item);
        updateSeparator();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(item != null) {
            item.getPrimaryItem().removeObserver(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed from the bottom up: b starts at the inner bottom edge and shrinks by
        // what layoutBottom returns for the attribution row, so the title sits directly above it.
        int l, t, r, b, height;

        l = getPaddingLeft();
        t = getPaddingTop();
        r = right - left - getPaddingRight();
        height = bottom - top;
        b = height - getPaddingBottom();

        // The share button is pinned to the bottom end corner in both modes and does not move b.
        layoutBottom(topicFlipButton, b, l, r, Gravity.END);
        if (imageMode == 1) {
            // The full-size image is placed at the origin and ignores padding.
            image.layout(0, 0, image.getMeasuredWidth(), image.getMeasuredHeight());
        } else {
            layoutTop(image, t, l, r, Gravity.END);
            // Center the title and attribution block vertically
            b -= (height - (getHeightWithMargins(title) + getHeightWithMargins(attribution))) / 2;
        }
        b -= layoutBottom(attribution, b, l, r, Gravity.START);
        layoutBottom(title, b, l, r, Gravity.START);
        // The touch feedback view covers the whole view and is laid out last.
        touchFeedback.layout(0, 0, touchFeedback.getMeasuredWidth(), touchFeedback.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view always takes the full size of both specs, whatever the mode.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        touchFeedback.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

        measureChildView(topicFlipButton, widthMeasureSpec, heightMeasureSpec);

        // maxWidth is passed as the width already used, which keeps the text out of the image
        // column in mode 0 and clear of the share button in mode 1.
        int maxWidth;
        if (imageMode == 1) {
            image.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            maxWidth = getMeasuredWidthWithMargins(topicFlipButton);
        } else {
            // Example: w = 900 gives the image an exact width of 300, and the text then measures
            // within 900 minus the image's width and margins.
            measureChildView(image, MeasureSpec.makeMeasureSpec(w/3, MeasureSpec.EXACTLY), heightMeasureSpec);
            maxWidth = getMeasuredWidthWithMargins(image);
        }

        // The attribution is measured first so that its height can be passed as used height when
        // the title is measured.
        measureChildWithMargins(attribution, widthMeasureSpec, maxWidth, heightMeasureSpec, 0);
        measureChildWithMargins(title, widthMeasureSpec, maxWidth,
                heightMeasureSpec, getHeightWithMargins(attribution));

        setMeasuredDimension(w, h);
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setImageMode(int imageMode) {
        // Rebinding is needed because bind applies the mode's colours and background; before the
        // first bind the new mode only takes effect at that bind.
        if (this.imageMode != imageMode) {
            this.imageMode = imageMode;
            if (item != null) {
                bind(section, item);
            }
        }
    }

    private void initViews(Context context) {
        // Every child field is assigned here, so this has to run before any measure, layout or
        // bind.
        LayoutInflater.from(context).inflate(R.layout.simple_post_item, this);

        image = findViewById(R.id.simple_post_item_image);
        title = findViewById(R.id.simple_post_item_title);
        attribution = findViewById(R.id.simple_post_item_attribution);
        publisher = findViewById(R.id.simple_post_item_publisher);
        commentaryIcon = findViewById(R.id.simple_post_item_commentary_icon);
        commentaryCount = findViewById(R.id.simple_post_item_commentary_count);
        separator = findViewById(R.id.simple_post_item_separator);
        topicFlipButton = findViewById(R.id.simple_post_item_topic_flip_button);
        topicFlipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FlipboardActivity activity = (FlipboardActivity) getContext();
                // Reads the item field at click time, so the share uses whatever item was bound
                // most recently.
                SocialActions.shareFromView(activity, SimplePostItemView.this, null, item, "partner_end_card", item.getPublisher());
            }
        });
        touchFeedback = findViewById(R.id.simple_post_item_touch_feedback);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The local item shadows the field; a null conversion means the item cannot be
                // opened and the click is ignored.
                ValidItem<FeedItem> item = ValidItemConverterKt.toValidItem(SimplePostItemView.this.item, false);
                if (item != null) {
                    FlipboardActivity activity = (FlipboardActivity) context;
                    SectionItemOpener.openFeedItem(item, section, 0, activity, false, SimplePostItemView.this, from);
                }
            }
        });
    }

    private void updateSeparator() {
        // The separator shows only when both the commentary icon and the publisher are visible.
        // For example, an item with comments but no attribution still hides it.
        boolean hideSeparator = commentaryIcon.getVisibility() == View.GONE ||
                publisher.getVisibility() == View.GONE;
        separator.setVisibility(hideSeparator ? View.GONE : View.VISIBLE);
    }

    private void showCommentary(FeedItem item) {
        int commentCount = item.getCommentary().commentCount;
        // A count of zero or less hides both the icon and the number, while 3 shows both with the
        // text "3".
        if (commentCount > 0) {
            commentaryIcon.setVisibility(View.VISIBLE);
            this.commentaryCount.setVisibility(View.VISIBLE);
            this.commentaryCount.setText(String.valueOf(commentCount));
        } else {
            commentaryIcon.setVisibility(View.GONE);
            this.commentaryCount.setVisibility(View.GONE);
        }
    }

    /**
     * Rebinding resets every colour, text, visibility, scale type and background that depends on
     * the mode or the item, so views can be recycled. The commentary observer moves to the new
     * item when the view is attached.
     */
    public void bind(Section section, FeedItem item) {
        // Tagging the view with its item lets other code find the item from the view.
        setTag(item);
        this.section = section;
        // The old item is removed before the field is overwritten, and only while attached,
        // because registration exists only between attach and detach.
        if (isAttachedToWindow() && this.item != null) {
            this.item.getPrimaryItem().removeObserver(this);
        }
        this.item = item;
        if (isAttachedToWindow()) {
            item.getPrimaryItem().addObserver(this);
        }

        // Commentary is read from the primary item, the same object the observer is registered on.
        showCommentary(this.item.getPrimaryItem());

        // Mode 1 uses light text, icon tint and a fixed title size because the text is drawn over
        // the full-size image.
        if (imageMode == 1) {
            title.setTextColorResource(R.color.background_light);
            title.setTextSize(0, getResources().getDimensionPixelSize(R.dimen.section_simple_post_item_title));
            publisher.setTextColorResource(R.color.background_light);
            separator.setTextColorResource(R.color.background_light);
            commentaryIcon.setColorFilter(PrefReader.getColor(getContext(), R.color.background_light));
            commentaryCount.setTextColorResource(R.color.background_light);
        } else {
            title.setTextColorResource(R.color.text_black);
            publisher.setTextColorResource(R.color.text_lightgray);
            separator.setTextColorResource(R.color.text_lightgray);
            commentaryIcon.setColorFilter(PrefReader.getColor(getContext(), R.color.text_lightgray));
            commentaryCount.setTextColorResource(R.color.text_lightgray);
        }

        title.setText(item.getStrippedTitle());

        FeedSectionLink authorSectionLink = item.getAuthorSectionLink();
        String attribution = null;
        // The author link title is used unless it is null or contains that host string; an empty
        // or missing result falls back to SectionTitles.getAttribution, and if that is empty too
        // the publisher is hidden.
        if (authorSectionLink != null && authorSectionLink.title != null && !authorSectionLink.title.contains("cdn.example")) {
            attribution = authorSectionLink.title;
        }
        if (attribution == null || attribution.isEmpty()) {
            attribution = SectionTitles.getAttribution(item);
        }
        if (attribution == null || attribution.isEmpty()) {
            publisher.setVisibility(GONE);
        } else {
            publisher.setVisibility(VISIBLE);
            publisher.setText(attribution);
        }
        updateSeparator();

        // The old image and background are cleared first, so a recycled view never keeps the
        // previous picture or the black fill from mode 1.
        image.clear();
        setBackground(null);
        Image coverImage = item.getAvailableImage();
        // The share button is shown only when a cover image exists and is hidden otherwise.
        AccountUtil.setVisible(topicFlipButton, (coverImage != null), false);
        if (coverImage != null) {
            image.setVisibility(VISIBLE);
            // An image hinted "nocrop" is fitted whole; every other image is cropped to fill the
            // view.
            if (coverImage.getOriginal_hints() != null && coverImage.getOriginal_hints().contains("nocrop")) {
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            image.setOriginalSize(coverImage.getOriginal_width(), coverImage.getOriginal_height());

            // The image fades in over a light gray placeholder until loading finishes.
            ImageLoader.RequestBuilder builder = ImageLoader.with(getContext());
            builder.fade();
            builder.placeholder(R.color.lightgray_background);
            builder.load(coverImage).into(image);

            AccountUtil.setVisible(topicFlipButton, true, false);
        } else {
            image.setVisibility(GONE);

            // With no image, mode 1 gets a black background so the light text stays readable,
            // while mode 0 keeps the null background.
            if (imageMode == 1) {
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.true_black));
            }
        }
    }
}
