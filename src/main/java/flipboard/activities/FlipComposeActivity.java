/*
 * Lets the user write a caption, optionally attach an image from the gallery or camera, and flip
 * the result into a magazine chosen by the "remoteId" intent extra. onCreate finds the views,
 * wires the listeners and resolves the target magazine, either at once or, for community sections,
 * after an asynchronous fetch. Caption edits set whether the post button is enabled and how tall
 * the avatar bar is. Focus changes swap the full lower bar for a minimized one. showImageLayout
 * and restoreDefaultLayout switch between the image layout and the text layout, and share composeY
 * and imageKeys. Posting hands the magazine, imageKeys[0] and the caption to
 * SocialActions.flipIntoMagazine.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent;

import flipboard.app.R;
import flipboard.common.ColorUtils;
import flipboard.toolbox.ViewTextUtils;
import app.rx.ApiSubscriber;

import flipboard.gui.FLEditText;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionTitles;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ErrorReporter;
import flipboard.util.ImageLoader;
import flipboard.util.SocialActions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.List;

import kotlin.Pair;

public class FlipComposeActivity extends FlipboardActivity {

    /**
     * Stays null until resolved in onCreate; for community sections it is set asynchronously, so
     * openWebView and posting can run before it exists.
     */
    private Magazine magazine;
    private FLTextView postButton;
    private FLTextView userName;
    private FLEditText captionEdit;
    /**
     * Static, so every instance shares it; onCreate sets it from the caption's line height and
     * onCaptionChanged uses it to size the avatar bar.
     */
    private static int lineHeight;
    private LinearLayout composeLayout;
    private View avatarRectangle;
    private FLMediaView fullscreenImage;
    /**
     * Y of composeLayout saved by showImageLayout before it moves the layout to 0;
     * restoreDefaultLayout puts it back, and it is 0 if showImageLayout has never run.
     */
    private float composeY;
    RelativeLayout lowerLayout;
    /**
     * First the FileProvider URI of the camera output file, then replaced by a gallery URI if the
     * picker returns one; handleActivityResult revokes grants on it.
     */
    Uri photoUri = null;
    LinearLayout minimizedBottom;
    View rootLayout;
    /**
     * One-element holder for the flipboard account's icon key; element 0 stays null when the user
     * has no such account.
     */
    private String[] accountAvatarKey = new String[1];
    /**
     * Holds the key of the loaded image; it stays an empty string until a picked image finishes
     * loading, is emptied again when restoreDefaultLayout hides the image, and postToMagazine
     * always passes element 0.
     */
    String[] imageKeys = {""};

    @Override
    public String getScreenName() {
        return "flip_compose";
    }

    /**
     * Runs once the magazine lookup is over; if nothing was found it shows an error, reports it
     * and closes the screen, so the rest of the code can treat magazine as set.
     */
    private void checkMagazine() {
        if (magazine == null) {
            toast().showError(getResources().getString(R.string.compose_error_generic));
            ErrorReporter.report(new IllegalStateException("Magazine null in flip compose"), null);
            finish();
        }
    }

    private void disablePostButton() {
        postButton.setTextColor(ContextCompat.getColor(this, R.color.gray_light));
        postButton.setBackground(null);
        postButton.setEnabled(false);
    }

    private void enablePostButton() {
        postButton.setEnabled(true);
        postButton.setBackgroundResource(R.drawable.follow_button);
        postButton.setTextColor(ContextCompat.getColor(this, R.color.white));
    }

    /**
     * Undoes showImageLayout: it switches back to resize mode, hides and clears the image, and
     * empties imageKeys[0] so a later post carries no image. It also returns composeLayout to
     * composeY and sets the large caption style. The lower bar is shown only while the caption
     * lacks focus. The post button is disabled only for an empty caption, so typed text keeps it
     * enabled.
     */
    private void restoreDefaultLayout() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        fullscreenImage.setVisibility(View.GONE);
        fullscreenImage.setDrawable(null);
        imageKeys[0] = "";
        composeLayout.setY(composeY);
        captionEdit.setHint(R.string.flip_compose_caption_placeholder_without_magazine_text);
        captionEdit.setTextSize(25);
        captionEdit.setHintTextColor(ContextCompat.getColor(this, R.color.gray_light));
        captionEdit.setTextColor(ContextCompat.getColor(this, R.color.black));
        userName.setTextColor(ContextCompat.getColor(this, R.color.gray_dark));
        avatarRectangle.setVisibility(View.VISIBLE);
        if (!captionEdit.hasFocus()) {
            lowerLayout.setVisibility(View.VISIBLE);
        }
        minimizedBottom.setVisibility(View.GONE);
        if (captionEdit.getText().length() == 0) {
             disablePostButton();
        }
    }

    /**
     * Places composeLayout at 10% of the display height; for example, a 2000 px tall display gives
     * a Y of 200.
     */
    private void positionVerticalLayout() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float deviceHeight = metrics.heightPixels;
        float layoutHeight = (float) (deviceHeight * 0.10);
        LinearLayout linearLayout = findViewById(R.id.flip_compose_vert_linear_layout);
        linearLayout.setY(layoutHeight);
    }

    /**
     * Must run before restoreDefaultLayout because it records composeY before moving composeLayout
     * to the top. Pan mode keeps the resized window from squeezing the full-screen image. The post
     * button is enabled whatever the caption holds.
     */
    private void showImageLayout() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        composeY = composeLayout.getY();
        fullscreenImage.setVisibility(View.VISIBLE);
        composeLayout.setY(0);
        captionEdit.setHint(R.string.flip_compose_caption_placeholder_with_image_text);
        captionEdit.setTextSize(15);
        captionEdit.setHintTextColor(ContextCompat.getColor(this, R.color.text_lightgray_inverted));
        captionEdit.setTextColor(ContextCompat.getColor(this, R.color.gray_90));
        userName.setTextColor(ContextCompat.getColor(this, R.color.lightgray));
        avatarRectangle.setVisibility(View.GONE);
        lowerLayout.setVisibility(View.GONE);
        minimizedBottom.setVisibility(View.GONE);
        enablePostButton();
    }

    /**
     * The post button follows whether the caption is empty. The avatar bar height becomes line
     * count times lineHeight, but only for 2 to 4 lines; for example, 3 lines at 60 px gives 180
     * px. With one line or five or more, the previous height stays.
     */
    public void onCaptionChanged() {
        if (captionEdit.getText().length() > 0) {
            enablePostButton();
        } else {
            disablePostButton();
        }
        int avatarHeight = captionEdit.getLineCount() * lineHeight;
        int lineCount = captionEdit.getLineCount();
        if (lineCount > 1 && lineCount < 5) {
            avatarRectangle.getLayoutParams().height = avatarHeight;
            avatarRectangle.requestLayout();
        }
    }

    /**
     * Posts first, then logs a flip usage event tagged with this screen as nav_from.
     */
    void submitPost() {
        String caption = captionEdit.getText().toString();
        postToMagazine(magazine, caption);
        UsageEvent.create(UsageEvent.EventAction.flip, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.nav_from, "flip_compose")
                .submit(true);
    }

    /**
     * Request code 4860 is matched in handleActivityResult, where a successful return finishes
     * this screen with RESULT_OK. Until a shared magazine's lookup has finished, a tap does nothing.
     */
    public void openWebView() {
        if (magazine == null) return;
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("remoteId", magazine.remoteid);
        startActivityForResult(intent, 4860);
    }

    /**
     * Hides the keyboard, switches to the image layout so composeY is recorded, and schedules the
     * chooser 100 ms later. It then calls restoreDefaultLayout at once, so the text layout is back
     * while the chooser opens; handleActivityResult calls showImageLayout again once an image
     * comes back.
     */
    public void openImagePicker() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(captionEdit.getWindowToken(), 0);
        showImageLayout();
        captionEdit.clearFocus();

        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                Intent pickIntent = new Intent();
                pickIntent.setType("image/*");
                pickIntent.setAction(Intent.ACTION_GET_CONTENT);
                final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // A fresh file named by the current time in milliseconds; if it cannot be created,
                // no chooser is launched at all.
                File cameraFile = ViewTextUtils.createFile(getApplicationContext(), "flip_compose_images", System.currentTimeMillis() + ".jpg");
                if (cameraFile != null) {
                    photoUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getResources().getString(R.string.share_file_provider_authorities), cameraFile);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    // The output URI belongs to this app's FileProvider, so read and write access
                    // is granted to every app able to handle the capture intent;
                    // handleActivityResult revokes it for request 8282.
                    List<ResolveInfo> resInfoList = getApplicationContext().getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getApplicationContext().grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    Intent chooserIntent = Intent.createChooser(pickIntent, getResources().getString(R.string.flip_compose_add_photo_button_title));
                    // Adds the camera capture as an extra entry next to the gallery pick targets
                    // in the chooser.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
                    lowerLayout.setVisibility(View.VISIBLE);
                    // Request code 8282 is the one handleActivityResult treats as an image result.
                    startActivityForResult(chooserIntent, 8282);
                }
            }
        }, 100);
        restoreDefaultLayout();
    }

    /**
     * Runs on each caption focus change and does nothing while the full-screen image is visible.
     * Gaining focus shows the minimized bar; losing it shows the lower bar. The newly shown bar
     * fades from 0 to full alpha over 300 ms after a 100 ms delay.
     */
    public void animateLayoutSwap(boolean visible) {
        if (fullscreenImage.getVisibility() == View.VISIBLE) return;
        ViewGroup invisibleView;
        if (visible) {
            lowerLayout.setVisibility(View.GONE);
            minimizedBottom.setVisibility(View.VISIBLE);
            minimizedBottom.setAlpha(0);
            invisibleView = minimizedBottom;
        } else {
            lowerLayout.setVisibility(View.VISIBLE);
            minimizedBottom.setVisibility(View.GONE);
            lowerLayout.setAlpha(0);
            invisibleView = lowerLayout;
        }
        ViewPropertyAnimatorCompat invisibleViewAnimator = ViewCompat.animate(invisibleView);
        invisibleViewAnimator.alpha(1.0f);
        invisibleViewAnimator.setStartDelay(100);
        invisibleViewAnimator.setDuration(300);
        invisibleViewAnimator.withEndAction(new Runnable() {
            public void run() {
                // Converts the root height to dp; for example, 1800 px at density 3.0 gives 600
                // dp, which is tall enough that the full lower bar is shown again even while the
                // caption has focus.
                float dpHeight = rootLayout.getHeight() / getResources().getDisplayMetrics().density;
                if (dpHeight >= 600) {
                    lowerLayout.setVisibility(View.VISIBLE);
                    minimizedBottom.setVisibility(View.GONE);
                }
            }
        });
        invisibleViewAnimator.setInterpolator(new DecelerateInterpolator());
        invisibleViewAnimator.withLayer();
        invisibleViewAnimator.start();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        handleActivityResult(requestCode, resultCode, intent);
    }

    public void onBackPressed() {
        // Y of 0 means the image layout is showing and a GONE lower bar means the minimized bar is
        // showing; either is reset to the default layout before the normal back handling runs.
        if (composeLayout.getY() == 0 || lowerLayout.getVisibility() == View.GONE) {
            restoreDefaultLayout();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flip_compose);
        FLToolbar toolbar = findViewById(R.id.toolbar);
        postButton = findViewById(R.id.flip_compose_post_button);
        postButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitPost();
            }
        });
        ImageView accountAvatar = findViewById(R.id.account_avatar);
        userName = findViewById(R.id.user_name);
        captionEdit = findViewById(R.id.flip_button_edit_text);
        composeLayout = findViewById(R.id.flip_compose_vert_linear_layout);
        avatarRectangle = findViewById(R.id.avatar_rectangle_color);
        fullscreenImage = findViewById(R.id.flip_compose_image_fullscreen);
        lowerLayout = findViewById(R.id.flip_compose_lower_layout);

        FLMediaView lowerBottomCameraIcon = findViewById(R.id.camera_icon);
        FLMediaView lowerBottomLinkIcon = findViewById(R.id.link_icon);
        minimizedBottom = findViewById(R.id.flip_compose_minimized_bottom);
        FLMediaView minimizedBottomCameraIcon = findViewById(R.id.flip_compose_minimized_camera);
        FLMediaView minimizedBottomLinkIcon = findViewById(R.id.flip_compose_minimized_link);
        TriangleView triangleView = findViewById(R.id.triangle);
        rootLayout = findViewById(R.id.root_layout);

        findViewById(R.id.relative_layout_small_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
            }
        });

        findViewById(R.id.linear_photo_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
            }
        });

        findViewById(R.id.relative_layout_small_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView();
            }
        });

        findViewById(R.id.linear_link_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView();
            }
        });

        // Every caption text change goes to onCaptionChanged.
        RxTextView.textChangeEvents(captionEdit).subscribe(new Consumer<TextViewTextChangeEvent>() {
            public void accept(TextViewTextChangeEvent event) {
                onCaptionChanged();
            }
        });

        // Each focus change calls animateLayoutSwap; true means the caption gained focus.
        RxView.focusChanges(captionEdit).subscribe(new Consumer<Boolean>() {
            public void accept(Boolean visible) {
                animateLayoutSwap(visible);
            }
        });

        setSupportActionBar(toolbar);

        User user = FlipboardManager.getInstance().getUser();
        // When there is no "flipboard" account, the avatar key and user name stay unset.
        Account flipboardAccount = user.getAccount("flipboard");
        if (flipboardAccount != null) {
            accountAvatarKey[0] = flipboardAccount.getIcon();
        }

        if (accountAvatar != null) {
            ImageLoader.RequestBuilder avatarImageLoader = ImageLoader.with(this);
            avatarImageLoader.circleCrop();
            // Loads accountAvatarKey[0], which may be null, with a circular crop and the default
            // avatar as placeholder.
            ImageLoader.LoadRequest avatarRequestBuilder = avatarImageLoader.load(accountAvatarKey[0]);
            avatarRequestBuilder.placeholder(R.drawable.avatar_default);
            avatarRequestBuilder.into(accountAvatar);
        }

        if (flipboardAccount != null && flipboardAccount.getName() != null) {
            userName.setText(flipboardAccount.getName());
        }

        lineHeight = captionEdit.getLineHeight();
        positionVerticalLayout();

        // A top-anchored gradient overlays the full-screen image, behind the caption that
        // showImageLayout lightens.
        Drawable gradient = SectionTitles.createGradient(ContextCompat.getColor(this, R.color.gradient_base), 8, Gravity.TOP);
        fullscreenImage.setForeground(gradient);
        lowerBottomLinkIcon.setBackground(ColorUtils.tint(ResourcesCompat.getDrawable(getResources(), R.drawable.link_icon, null), Color.BLACK));
        lowerBottomCameraIcon.setBackground(ColorUtils.tint(ResourcesCompat.getDrawable(getResources(), R.drawable.actionsheet_camera, null), Color.BLACK));
        minimizedBottomLinkIcon.setBackground(ColorUtils.tint(ResourcesCompat.getDrawable(getResources(), R.drawable.link_icon, null), Color.BLACK));
        minimizedBottomCameraIcon.setBackground(ColorUtils.tint(ResourcesCompat.getDrawable(getResources(), R.drawable.actionsheet_camera, null), Color.BLACK));
        triangleView.setColor(ContextCompat.getColor(this, R.color.background_light));

        final String remoteId = getIntent().getStringExtra("remoteId");
        Section section = user.findSectionById(remoteId);
        // Community sections fetch the full magazine list. Both the target ID and each magazine ID
        // get an "auth/" prefix when they lack one, so "abc" matches "auth/abc". doOnTerminate
        // runs checkMagazine after success or error, so a miss closes the screen.
        if (section != null && section.isCommunity()) {
            FlipboardManager.getInstance().getComposeHelper().fetchMagazines().observeOn(AndroidSchedulers.mainThread()).doOnTerminate(new Action() {
                @Override
                public void run() {
                    checkMagazine();
                }
            }).subscribe(new ApiSubscriber<List<Magazine>>() {
                @Override
                public void onNext(List<Magazine> magazines) {
                    String targetId = remoteId;
                    if (!targetId.startsWith("auth/")) {
                        targetId = "auth/" + targetId;
                    }
                    for (Magazine magazine : magazines) {
                        String remoteId = magazine.remoteid;
                        if (!remoteId.startsWith("auth/")) {
                            remoteId = "auth/" + remoteId;
                        }
                        if (remoteId.equals(targetId)) {
                            FlipComposeActivity.this.magazine = magazine;
                            break;
                        }
                    }
                }
            });
        } else {
            // Other sections resolve the magazine from the user's own list and check it at once.
            magazine = user.getMagazine(remoteId);
            checkMagazine();
        }
    }

    private void postToMagazine(Magazine magazine, String caption) {
        // imageKeys[0] is empty unless a picked image has finished loading.
        SocialActions.flipIntoMagazine(this, magazine, imageKeys[0], caption);
    }

    /**
     * For request 8282 the URI grants are revoked before the result code is checked, so they are
     * dropped even when the user cancels. Any result other than RESULT_OK stops here.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // When an image is picked from gallery or camera
        if (requestCode == 8282) {
            // Now we have to revoke permissions
            getApplicationContext().revokeUriPermission(photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 8282) {
            // A gallery pick returns its URI in data and replaces photoUri. A camera capture
            // returns no data, so the earlier output URI is kept, and with none the result is
            // ignored.
            if (data == null || data.getData() == null) {
                if (photoUri == null) {
                    return;
                }
            } else {
                photoUri = data.getData();
            }
            // Loads the image with a limit of 1024 and delivers it on the main thread under a
            // progress indicator. Success stores the image key and shows the bitmap. Failure logs,
            // restores the text layout and shows an upload error.
            FlipboardManager.getInstance().getComposeHelper().loadImage(this, photoUri, 1024).observeOn(AndroidSchedulers.mainThread()).compose(createProgressIndicator().<Pair<String, Bitmap>>toTransformer()).doOnNext(new Consumer<Pair<String, Bitmap>>() {
                @Override
                public void accept(Pair<String, Bitmap> keyAndBitmap) {
                    String imageKey = keyAndBitmap.getFirst();
                    Bitmap bitmap = keyAndBitmap.getSecond();
                    imageKeys[0] = imageKey;
                    fullscreenImage.setVisibility(View.VISIBLE);
                    fullscreenImage.setBitmap(bitmap);
                }
            }).doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    activitiesLog.error("%s", throwable);
                    restoreDefaultLayout();
                    toast().showError(getResources().getString(R.string.compose_upload_failed_title));
                }
            }).subscribe(new ApiSubscriber<Pair<String, Bitmap>>());
            // Called at once, before loading ends, so the image layout and an enabled post button
            // appear while imageKeys[0] is still empty.
            showImageLayout();
        } else if (requestCode == 4860) { // Returning from the web view
            setResult(RESULT_OK);
            finish();
        }
    }
}
