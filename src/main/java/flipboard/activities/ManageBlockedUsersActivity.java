/*
 * Lists the users blocked on the flipboard service and lets the user unblock some of them by
 * unchecking rows and saving. On start, the blocks are loaded on an io thread, bound to the
 * activity's lifecycle, and every returned row is checked. Unchecking any row shows the save menu
 * item. Saving gathers the ids of unchecked rows into a single unblock request, then finishes the
 * screen on success or shows a toast on error. The adapter holds the loaded users, while the
 * ListView's checked state holds the selection.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import flipboard.app.R;
import app.rx.ActivityLifecycleProvider;
import app.rx.ApiSubscriber;
import flipboard.gui.ToastUtils;
import flipboard.gui.UsernameTextView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.model.Image;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.service.FlipboardManager;
import flipboard.util.ImageLoader;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class ManageBlockedUsersActivity extends FlipboardActivity {
    BlockedUsersAdapter adapter;
    ListView blockedList;

    /**
     * Set in onCreateOptionsMenu; updateSaveItemVisibility uses it, so row clicks depend on the
     * menu having been created.
     */
    private MenuItem saveItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_blocked_users);
        blockedList = findViewById(R.id.blocked_list);
        FLToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.save) {
                    saveBlockedUsers();
                    return true;
                }
                return false;
            }
        });

        adapter = new BlockedUsersAdapter(ManageBlockedUsersActivity.this);
        blockedList.setAdapter(adapter);
        // Shown in place of the list while the adapter holds no users.
        blockedList.setEmptyView(findViewById(R.id.list_empty_text));
        blockedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click has already changed the row's checked state, so save visibility is
                // worked out again from all rows.
                updateSaveItemVisibility();
            }
        });

        // load blocked users
        FlipboardManager.getInstance().getFlapClient().getNetwork().blocks("flipboard")
                .subscribeOn(Schedulers.io())
                .compose(ActivityLifecycleProvider.<BlockedUsersResponse>bind(this))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(createProgressIndicator().<BlockedUsersResponse>toTransformer())
                .subscribe(new ApiSubscriber<BlockedUsersResponse>() {
                    @Override
                    public void onNext(BlockedUsersResponse blockedUsersResponse) {
                        // select all items
                        adapter.setItems(blockedUsersResponse.items);
                        // Every row starts checked, meaning still blocked, so nothing is unblocked
                        // unless the user unchecks it; save stays hidden at this point.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            blockedList.setItemChecked(i, true);
                        }
                    }
                });
    }

    private void saveBlockedUsers() {
        // Walks every row index and keeps only the unchecked ones. For example, five rows with 1
        // and 3 unchecked give [id1, id3], sent in one unblock call.
        Observable.range(0, adapter.getCount())
                .subscribeOn(Schedulers.io()) // creates 0 - adapter.getCount()
                .filter(new Predicate<Integer>() {
                    @Override
                    public boolean test(Integer integer) {
                        return !blockedList.isItemChecked(integer);
                    }
                }) // filtered integers to only include items not selected
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) {
                        return adapter.getItem(integer).userID; // retrieve the userIDs of the items
                    }
                })
                .toList() // convert to list
                .flatMapObservable(new Function<List<String>, Observable<FlapObjectResult>>() {
                    @Override
                    public Observable<FlapObjectResult> apply(List<String> userIds) {
                        // All collected ids go out in one request rather than one request per
                        // user.
                        return FlipboardManager.getInstance().getFlapClient().getNetwork().unblock(userIds, "flipboard")
                                .subscribeOn(Schedulers.io());
                    }
                })
                .compose(ActivityLifecycleProvider.<FlapObjectResult>bind(this))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<FlapObjectResult>() {
                    @Override
                    public void onComplete() {
                        // The screen closes only after the unblock stream completes; on error it
                        // stays open so the user can try again.
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.show(ManageBlockedUsersActivity.this, getString(R.string.compose_upload_failed_title));
                    }
                });
    }

    /**
     * Toggles the save item. It is visible when any row is unchecked.
     */
    void updateSaveItemVisibility() {
        // Three checked rows keep save hidden, while any unchecked row shows it; with no rows at
        // all it stays hidden.
        boolean hasUncheckedItem = false;
        for (int i = 0; i < blockedList.getCount(); i++) {
            if (!blockedList.isItemChecked(i)) {
                hasUncheckedItem = true;
                break;
            }
        }
        saveItem.setVisible(hasUncheckedItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_manage_blocked_users, menu);
        saveItem = menu.findItem(R.id.save);
        // Applies the current check state at once; before the list loads there are no rows, so
        // save starts hidden.
        updateSaveItemVisibility();
        return true;
    }

    /**
     * Holds the loaded list; until setItems is called the list is null and the count is 0.
     */
    static class BlockedUsersAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        private List<FeedSectionLink> items;

        BlockedUsersAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setItems(List<FeedSectionLink> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public FeedSectionLink getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the title's hash, so two users with the same title share an id.
            return items.get(position).title.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            BlockedUserViewHolder viewHolder;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_blocked_user, parent, false);
                viewHolder = new BlockedUserViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (BlockedUserViewHolder) view.getTag();
            }

            FeedSectionLink item = getItem(position);
            // Avatars with a usable URL are loaded circle-cropped over a gray placeholder;
            // otherwise the default avatar is set, which also replaces a recycled row's old image.
            if (item.image != null && item.image.hasValidUrl()) {
                ImageLoader.RequestBuilder request = ImageLoader.with(inflater.getContext());
                request.circleCrop();
                request.placeholder(R.drawable.light_gray_box);
                request.load(item.image).into(viewHolder.avatarView);
            } else {
                viewHolder.avatarView.setImageResource(R.drawable.avatar_default);
            }

            viewHolder.nameView.setText(item.title);
            viewHolder.nameView.setVerifiedType(item.verifiedType);
            viewHolder.descriptionView.setText(item.description);

            return view;
        }

        /**
         * Caches a row's views in its tag so recycled rows skip findViewById.
         */
        static class BlockedUserViewHolder {
            ImageView avatarView;
            UsernameTextView nameView;
            TextView descriptionView;

            BlockedUserViewHolder(View view) {
                avatarView = view.findViewById(R.id.avatar_image);
                nameView = view.findViewById(R.id.title);
                descriptionView = view.findViewById(R.id.description);
            }
        }
    }

    @Override
    public String getScreenName() {
        return "manage_blocked_users";
    }
}
