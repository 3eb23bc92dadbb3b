/*
 * Hosts one fragment picked by the integer "generic_fragment_type" intent extra, which
 * createIntent sets along with a title and a navigation source. onCreate maps the type to a
 * fragment, picks a layout with or without toolbar and commits the fragment into
 * R.id.fragment_container. getScreenName and finish read the same stored type. Activity results
 * are passed on to the hosted fragments, and the fragment's user-visible hint is set on create and
 * cleared on destroy.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import flipboard.app.R;
import app.util.MapUtils;

import flipboard.gui.PinValidatorFragment;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.discover.DiscoverFragment;
import flipboard.gui.personal.AccountsFragment;
import flipboard.gui.requestlog.RequestLogFragment;
import flipboard.gui.section.MagazineEmptyFragment;
import flipboard.gui.section.MagazineGridFragment;
import flipboard.gui.section.SuggestedUsersFragment;
import flipboard.gui.section.UserListFragment;

import java.util.List;

public class GenericFragmentActivity extends FlipboardActivity {
    /**
     * Fragment types 16 and 26 get the container layout without a toolbar; all other types get a
     * toolbar.
     */
    private static final List<Integer> fragmentTypesWithoutToolbar = MapUtils.listOf(
            new Integer[]{Integer.valueOf(16), Integer.valueOf(26)});

    private int fragmentType;
    private Fragment fragment;

    public static Intent createIntent(Context context, String title, int genericFragmentType, String navFrom) {
        Intent intent = new Intent(context, GenericFragmentActivity.class);
        intent.putExtra("fragment_title", title);
        intent.putExtra("generic_fragment_type", genericFragmentType);
        intent.putExtra("extra_nav_from", navFrom);
        return intent;
    }

    @Override
    public String getScreenName() {
        // Unknown types, including the default 0, are reported as "unnamed_generic".
        switch (fragmentType) {
            case 2:
                return "accounts";
            case 3:
                return "request_log";
            case 4:
                return "user_list";
            case 5:
                return "suggested_users";
            case 10:
                return "magazine_grid";
            case 18:
                return "pin_validator";
            case 12:
                return "magazine_empty";
            case 13:
                return "barcode_authenticator";
            case 15:
                return "licenses";
            case 16:
                return "magazine_contributors";
            case 26:
                return "discover_generic";
            case 27:
                return "generic_webview";
            default:
                return "unnamed_generic";
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Type 26 leaves with a slide-out-to-bottom animation, set after super.finish.
        if(fragmentType == 26) {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every non-null fragment in the manager receives the result, so a hosted fragment sees
        // results of requests it started.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras there is no fragment type, so it finishes at once.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        // A missing type reads as 0, which matches no case, so no fragment is created and only the
        // toolbar layout is shown.
        fragmentType = bundle.getInt("generic_fragment_type", 0);
        String navFrom = bundle.getString("extra_nav_from");
        switch (fragmentType) {
            case 2:
                fragment = AccountsFragment.newInstance(false);
                break;
            case 3:
                fragment = new RequestLogFragment();
                break;
            case 4:
                fragment = new UserListFragment();
                fragment.setArguments(bundle);
                break;
            case 5:
                fragment = SuggestedUsersFragment.newInstance(bundle.getString("extra_user_id"), navFrom);
                // Types 5 and 26 clear touchEnabled.
                touchEnabled = false;
                break;
            case 10:
                fragment = MagazineGridFragment.newInstance(bundle.getString("extra_section_id"), navFrom);
                break;
            case 18:
                fragment = PinValidatorFragment.newInstance();
                break;
            case 12:
                fragment = new MagazineEmptyFragment();
                break;
            case 13:
                // Type 13 receives the token URI from the "extra_token_uri" parcelable extra.
                fragment = BarcodeAuthenticatorFragment.newInstance((Uri) bundle.getParcelable("extra_token_uri"));
                break;
            case 15:
                fragment = LicensesFragment.newInstance();
                break;
            case 16:
                fragment = MagazineContributorsFragment.newInstance(bundle.getString("extra_section_id"));
                break;
            case 26:
                fragment = new DiscoverFragment();
                touchEnabled = false;
                break;
            case 27:
                fragment = GenericWebViewFragment.newInstance(bundle.getString("extra_url"), navFrom);
                break;
        }
        FLToolbar toolbar = null;
        String title = bundle.getString("fragment_title");
        // fragmentType is autoboxed, so contains compares by Integer equality.
        if (GenericFragmentActivity.fragmentTypesWithoutToolbar.contains(fragmentType)) {
            setContentView(R.layout.fragment_container);
        } else {
            setContentView(R.layout.fragment_container_with_toolbar);
            toolbar = findViewById(R.id.toolbar);
            // toolbar is set only on this branch, which is why the title below needs the null
            // check.
            setupToolbar(toolbar);
            // Type 12 also draws the toolbar divider.
            if(fragmentType == 12) {
                toolbar.setDividerEnabled(true);
            }
        }
        if (title != null && toolbar != null) {
            toolbar.setTitle(title);
        }
        if (fragment != null) {
            androidx.fragment.app.FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.replace(R.id.fragment_container, fragment, "generic_fragment_type");
            fm.commit();
            // The hint is set right after commit; the transaction itself runs asynchronously.
            fragment.setUserVisibleHint(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fragment != null) {
            fragment.setUserVisibleHint(false);
        }
    }
}
