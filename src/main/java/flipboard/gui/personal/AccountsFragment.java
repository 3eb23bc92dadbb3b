/*
 * Shows the sign-in services as one list with two sections: a "your accounts" section for services
 * the user is logged into, and an "add account" section for the rest. On activity creation it
 * attaches an empty adapter and asks the manager to load services.json with itself as listener. It
 * also subscribes to user events, bound to the activity lifecycle. onDataLoaded parses and caches
 * the services, and both it and the event subscription fill the adapter through buildListItems.
 * Tapping a row starts a login, confirming first for an anonymous user on twitter, or opens that
 * service's lists when an account exists.
 */
package flipboard.gui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.app.R;

import flipboard.json.JsonUtils;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.PageFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.gui.ServiceAccountsAdapter;
import flipboard.gui.ToastUtils;
import flipboard.gui.dialog.ConfirmDialog;
import flipboard.gui.dialog.DialogDismissListener;
import flipboard.model.ConfigService;
import flipboard.model.ConfigServices;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemBase;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.service.Account;
import flipboard.service.ConfigLoader;
import flipboard.service.ConfigServiceRegistry;
import flipboard.service.User;
import flipboard.service.UserEvent;
import flipboard.service.FlipboardManager;
import flipboard.service.AccountChanged;
import flipboard.service.UserStateChanged;
import flipboard.util.IntentUtil;
import flipboard.util.Logger;
import flipboard.toolbox.usage.UsageEvent;

import app.rx.ActivityLifecycleProvider;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AccountsFragment extends PageFragment implements ConfigLoader.ConfigListener,
        AdapterView.OnItemClickListener {
    /**
     * Tag for the per-service login state that buildListItems logs.
     */
    private static Logger log = Logger.create("social_networks");

    private ListView listView;
    /**
     * Created in onActivityCreated; both the posted load result and the event subscription replace
     * its items.
     */
    ServiceAccountsAdapter adapter;
    private ConfigLoader servicesFetch;
    /**
     * Last parsed services list. It stays null until the first load, so the event handler has
     * nothing to rebuild from before then.
     */
    List<ConfigService> services;
    /**
     * Read back from the arguments in onCreate; it only gates the usage event in
     * setUserVisibleHint.
     */
    private boolean isDrawerTab;

    /**
     * Stores the flag in the arguments bundle so it survives fragment recreation; onCreate reads
     * it back under the same key.
     */
    public static AccountsFragment newInstance(boolean isDrawerTab) {
        AccountsFragment fragment = new AccountsFragment();
        Bundle args = new Bundle();
        args.putBoolean("argument_is_tab", isDrawerTab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The list itself is the fragment's root view. Dividers are removed because sections are
        // separated by header rows instead.
        listView = (ListView) inflater.inflate(R.layout.left_drawer_listview, null);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FlipboardActivity activity = getFlipboardActivity();
        if (activity == null) {
            return;
        }

        adapter = new ServiceAccountsAdapter(activity, null, null);
        listView.setAdapter(adapter);

        // The handle is kept so onDestroy can detach this listener from the load.
        servicesFetch = FlipboardManager.getInstance().loadConfig("services.json", this);
        listView.setOnItemClickListener(this);

        // Delivered on the main thread because the handler writes to the adapter, and disposed
        // with the activity through the lifecycle binding.
        User.eventBus.events()
                .filter(new Predicate<UserEvent>() {
                    @Override
                    public boolean test(UserEvent event) {
                        // Only account and user-state changes trigger a rebuild; other user
                        // events are ignored.
                        return event instanceof AccountChanged || event instanceof UserStateChanged;
                    }
                })
                .compose(ActivityLifecycleProvider.<UserEvent>bind(this))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<UserEvent>() {
                    @Override
                    public void accept(UserEvent input) {
                        // Rebuilds from the cached services list, so login changes show up without
                        // fetching services.json again; before it arrives, its load builds the list.
                        if (services != null) {
                            adapter.setItems(buildListItems(services));
                        }
                    }
                })
                .subscribe();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the fragment having been created through newInstance, which puts this key in
        // the arguments.
        isDrawerTab = getArguments().getBoolean("argument_is_tab");
    }

    @Override
    public void setUserVisibleHint(boolean tabShown) {
        super.setUserVisibleHint(tabShown);
        if (isDrawerTab) {
            // Submitted on every visibility-hint call whatever tabShown is, but only by instances
            // created as a drawer tab.
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
                    .set(UsageEvent.CommonEventData.type, "accounts")
                    .submit();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row at this position is cast back to ConfigService so its id can select the account.
        final ConfigService service = (ConfigService) adapter.getItem(position);
        User user = FlipboardManager.getInstance().getUser();
        // With no account for this id the tap leads to login; with an account it opens the
        // service's content.
        if (user.getAccount(service.id) == null) {
            // not logged in
            if (user.isAnonymous() && "twitter".equals(service.id)) {
                // ask before creating an account from this service
                String message = String.format(getString(R.string.create_account_from_social_network_by_continuing),
                        service.getName());
                ConfirmDialog dialog = new ConfirmDialog();
                dialog.setMessage(message);
                dialog.setPositiveButton(R.string.ok_button);
                dialog.setNegativeButton(R.string.not_now_button);
                dialog.setDialogListener(new DialogDismissListener() {
                    @Override
                    public void onPositiveButtonClicked(androidx.fragment.app.DialogFragment dialogFragment) {
                        launchServiceLogin(service);
                    }
                });
                dialog.show(getFragmentManager(), "alert_dialog");
            } else {
                launchServiceLogin(service);
            }
        } else {
            // For example, service id "twitter" gives "getMyLists?service=twitter".
            String serviceUrl = "getMyLists?service=" + service.id;
            IntentUtil.openServiceSection(getActivity(), service, serviceUrl, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the config load from calling back into this fragment once it is destroyed.
        servicesFetch.removeListener(this);
    }

    @Override
    public void onDataLoaded(String uri, byte[] data, boolean isFromCache) throws IOException {
        // A null parse result is turned into an IOException for the loader to handle; the cached
        // list and adapter are then left unchanged.
        ConfigServices configServices = JsonUtils.fromJson(data, ConfigServices.class);
        if (configServices == null) {
            throw new IOException("Bad data in services.json");
        }
        // Cached so user events can rebuild the list without reloading services.json.
        services = configServices.services;

        final List<ContentDrawerListItem> items = buildListItems(services);
        // Only the adapter update is posted through the manager; parsing and list building happen
        // in this callback.
        FlipboardManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(items);
            }
        });
    }

    /**
     * Works in two passes. The first collects "add account" candidates: services with showSignIn,
     * except flipboard, googleplus and facebook. The second walks the services in order, adding a
     * row for each logged-in service and removing it from the candidates. Example: twitter logged
     * in and tumblr logged out with showSignIn gives the "your accounts" header, a twitter row,
     * the "add account" header, then tumblr.
     */
    List<ContentDrawerListItem> buildListItems(List<ConfigService> serviceList) {
        List<ConfigService> loggedOutServices = new ArrayList<ConfigService>(serviceList.size());
        for (ConfigService service : serviceList) {
            if (service.showSignIn &&
                    !service.id.equals("flipboard") &&
                    !service.id.equals("googleplus") &&
                    !service.id.equals("facebook")) {
                loggedOutServices.add(service);
            }
        }

        List<ContentDrawerListItem> listItems
                = new ArrayList<ContentDrawerListItem>(serviceList.size());
        User user = FlipboardManager.getInstance().getUser();
        int itemsAdded = 0;
        for (ConfigService service : serviceList) {
            Account account = user.getAccount(service.id);
            log.info("    service %s: logged in = %s", service.id, account != null);

            // When the registry says not to show thanks, it is dropped from both sections, even
            // when logged in.
            if (service.id.equals("thanks") && !ConfigServiceRegistry.shouldShowThanks()) {
                loggedOutServices.remove(service);
                continue;
            }

            // googlereader is never offered for sign-in; it appears only when an account already
            // exists.
            if (account == null && service.id.equals("googlereader")) {
                loggedOutServices.remove(service);
                continue;
            }

            // These three ids never get a "your accounts" row, which matches their exclusion from
            // the candidates in the first pass.
            if (account == null || // user not logged in
                    service.id.equals("flipboard") ||
                    service.id.equals("googleplus") ||
                    service.id.equals("facebook")) {
                continue;
            }

            ContentDrawerListItemBase listItem = service.copy();
            // String.valueOf turns a null icon or description into the text "null" rather than
            // failing.
            listItem.icon = String.valueOf(account.getIcon());
            listItem.clipRound = true;

            listItem.description = String.valueOf(account.getDescription());

            // The header is added just before the first logged-in row, so there is no empty "your
            // accounts" section.
            if (itemsAdded == 0) {
                listItems.add(new ContentDrawerListItemHeader(String.valueOf(FlipboardManager.getInstance().getAppContext().
                        getString(R.string.your_accounts)), null));
            }
            itemsAdded++;

            listItems.add(listItem);
            loggedOutServices.remove(service);
        }

        // the "add account" section only appears while some services are still logged out
        if (loggedOutServices.size() > 0) {
            String displayString = FlipboardManager.getInstance().getAppContext().getString(R.string.add_account_section_title);
            listItems.add(new ContentDrawerListItemHeader(displayString, null));
            listItems.addAll(loggedOutServices);
        }

        return listItems;
    }

    @Override
    public void onLoadFailed(String errorMessage) {
        // Only logged; the list keeps whatever it last showed, which is nothing if no load ever
        // succeeded.
        Logger.main.error("Loading services failed");
    }

    public void launchServiceLogin(ConfigService service) {
        // Login needs the network; without it the user gets a toast and no activity starts.
        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            ToastUtils.show(getFlipboardActivity(), getString(R.string.network_not_available));
            return;
        }

        Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
        intent.putExtra("service", service.id);
        // Only thanks carries this entry-point extra, and the id is matched here without regard to
        // case.
        if (service.id.equalsIgnoreCase("thanks")) {
            intent.putExtra("extra_entry_point_for_thanks_login", "accountslist");
        }
        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialPane");
        startActivity(intent);
    }
}
