/*
 * Shows the account screen for one forum module, with an account card, a forum card and an
 * action-bar search field. After the activity is created, the fragment looks up the module from
 * the ARG_MODULE_ID argument, hides both cards and starts LoadAccountTask. In the background that
 * task loads the forum config, logs in with the stored credentials when there is no session, and
 * loads the user. Back on the UI thread it rebuilds both cards from the module state, shows them
 * and refreshes the options menu. Card rows start the forum activities with the module id, and
 * sign-out clears the stored user and credentials before ClearAccountTask signs out on the server.
 * The shared state (appContext, moduleId, accountData) comes from onCreate and onActivityCreated,
 * so those must run before any card, task or click handler.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.data.model.ForumModule;
import app.feed.support.ManagedAsyncTask;
import app.feed.support.MenuUtils;
import app.feed.util.AppLog;
import app.feed.util.ColorUtils;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import go.ksa.shopping.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own query-text and close listener for the action-bar SearchView;
 * setupSearchView registers it on that view.
 */
public class AccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Set in onCreate. Every card, task and click handler reaches the forum manager, settings and
     * theme through it.
     */
    public ApplicationContext appContext;
    /**
     * Null until onCreateOptionsMenu finds the search item; onQueryTextSubmit checks for null
     * before collapsing it.
     */
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    /**
     * Read from the ARG_MODULE_ID argument and passed unchanged to every forum activity and forum
     * manager call in this class.
     */
    public long moduleId;
    /**
     * Module state shared by the cards and tasks. LoadAccountTask fills its config and user, and
     * the sign-out dialog sets its user to null.
     */
    public ForumModule accountData;
    /**
     * The most recently started load; the refresh action starts a new one only after this one has
     * finished.
     */
    public LoadAccountTask loadTask;
    /**
     * Both cards are found in the activity's view tree, not the fragment's, and stay hidden until
     * the first load completes.
     */
    public CardViewNative accountCard;
    public CardViewNative forumCard;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() must be non-null and carry ARG_MODULE_ID, or this line throws before
        // anything is loaded.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        accountData = appContext.forumManager.getModule(moduleId);
        // The cards start GONE so nothing shows until LoadAccountTask.onPostExecute has built
        // their content and made them visible.
        accountCard = getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);
        forumCard = getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);
        // First load of the screen; its onPostExecute builds and shows both cards.
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 111 reloads the account so the cards reflect changes made in the launched
        // screen; other request codes cause no reload here.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the framework would not call onCreateOptionsMenu or onOptionsItemSelected
        // on this fragment.
        setHasOptionsMenu(true);
        // The cast only works when the application object is an ApplicationContext.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu resource must define both menu_refresh and menu_search, since they are looked
        // up right below.
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        // Any exception while configuring the items is logged, and the menu keeps whatever state
        // it had reached.
        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);

            // && binds tighter than ||, so search is hidden when guest search is off and nobody is
            // signed in, or whenever the host is not MainActivity. Example: signed out, guest
            // search on, inside MainActivity gives (false) || false, so search shows.
            if (!accountData.isGuestSearchEnabled() && !accountData.isSignedIn() || !(getActivity() instanceof MainActivity)) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                // The action view comes from the menu resource; setupSearchView configures it and
                // attaches this fragment as its listener.
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();

                // When the helper picks white as the contrast color for the action bar background,
                // both icons are tinted white; otherwise they are tinted grey600. The refresh icon
                // is retinted only in this branch, so it keeps its inflated look when search is
                // hidden.
                if (ColorUtils.getContrastColor(appContext.theme.getThemeColors().ActionBarBgColor) == Color.WHITE) {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuUtils.setIconTint(appContext, refreshMenuItem, R.color.white);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuUtils.setIconTint(appContext, searchMenuItem, R.color.white);
                } else {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuUtils.setIconTint(appContext, refreshMenuItem, R.color.grey600);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuUtils.setIconTint(appContext, searchMenuItem, R.color.grey600);
                }
            }
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout follows the theme. Because the parent is null, the root view's layout_
        // attributes from XML are not applied against a container here.
        if (appContext.theme.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A load that is pending or running is left alone, so repeated taps never start
                // two overlapping loads. A finished one is replaced by a new instance.
                if (loadTask == null || loadTask.getStatus() == ManagedAsyncTask.Status.FINISHED) {
                    loadTask = new LoadAccountTask();
                    loadTask.execute();
                }
                break;
            default:
                break;
        }

        // Every item, refresh included, also goes through the superclass, whose return value is
        // passed back.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turns this fragment's menu items back on each time it returns to the foreground.
        setMenuVisibility(true);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Returning false leaves typing to the SearchView's default handling; only submission does
        // anything here.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The module id and raw query go to the search screen, which is started from the
        // application context rather than the activity.
        Intent searchIntent = new Intent(appContext, ForumSearchActivity.class);
        searchIntent.putExtra("ARG_MODULE_ID", moduleId);
        searchIntent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(searchIntent);
        // Collapsing the expanded field after the search starts puts the action bar back in its
        // normal state when the user comes back.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        // True marks the submit as handled, so the SearchView does not also run its own default
        // submit action.
        return true;
    }

    @Override
    public boolean onClose() {
        // False lets the SearchView clear and collapse as it normally does.
        return false;
    }

    /**
     * Fades the progress bar out, and ProgressHideListener sets it GONE once the animation ends.
     * Does nothing while the fragment has no view.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar loadProgress = getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new ProgressHideListener(loadProgress));
                loadProgress.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    /**
     * Unlike fadeOutProgress, this does not check getView(); if there is no view, the exception is
     * caught and logged and nothing is shown.
     */
    public final void showProgressBar() {
        try {
            ProgressBar loadProgress = getView().findViewById(R.id.progress);
            loadProgress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    /**
     * Requires searchView to be set already; onCreateOptionsMenu calls it right after fetching the
     * action view.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            // The field starts collapsed to its icon and expands into a text field when tapped.
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            // The searchable metadata comes from the host activity's component. Without the search
            // service, the view still sends submissions to onQueryTextSubmit through the listener
            // set below.
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    /**
     * A card of forum-wide actions whose rows depend on the module's enabled features;
     * LoadAccountTask builds a new one on every load.
     */
    public class ForumMenuCard extends CardWithList {
        public List<ListObject> items;

        public ForumMenuCard(Context context) {
            super(context);
        }

        @Override
        public List<ListObject> initChildren() {
            // The list is rebuilt on each call. With people and statistics both enabled it is
            // [PEOPLE, STATISTICS]; with neither it is empty and the card shows only its header.
            items = new ArrayList<>();
            // Add MenuItem
            if (getAccountData().isPeopleEnabled()) {
                ForumMenuItem mi = new ForumMenuItem(this);
                mi.label = getString(R.string.people);
                // These action strings must match the ones compared in ForumMenuItem's click
                // listener.
                mi.action = "PEOPLE";
                mi.iconRes = R.drawable.account_outline;
                items.add(mi);
            }

            if (getAccountData().isStatisticsEnabled()) {
                ForumMenuItem mi = new ForumMenuItem(this);
                mi.label = getString(R.string.statistics);
                mi.action = "STATISTICS";
                mi.iconRes = R.drawable.label_variant_outline;
                items.add(mi);
            }

            return items;
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.theme.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent) {
            // Binds one row from its ForumMenuItem; the cast holds because initChildren only adds
            // ForumMenuItem objects to this card.
            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);
            ForumMenuItem mi = (ForumMenuItem) object;
            label.setText(mi.label);
            value.setText(mi.value);
            icon.setImageResource(mi.iconRes);
            // The icon takes the value text's current color, so the icon tint follows the row
            // layout's theme colors.
            icon.setColorFilter(value.getCurrentTextColor());
            return convertView;
        }

        @Override
        public void initCard() {
        }

        @Override
        public CardHeader initCardHeader() {
            // Nothing sets avatarUrl on this header, so its icon view is hidden and only the title
            // shows.
            ForumMenuHeader header = new ForumMenuHeader(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        /**
         * Header Card
         */
        public class ForumMenuHeader extends CardHeader {
            /**
             * Image address for the header icon; null or empty hides the icon.
             */
            public String avatarUrl;

            public ForumMenuHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup viewGroup, View header) {
                if (header != null) {
                    SimpleDraweeView iconView = header.findViewById(R.id.card_header_ico);
                    if (iconView != null) {

                        // An empty or null URL hides the icon completely; AccountMenuHeader falls
                        // back to a default avatar instead.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            iconView.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the old controller lets Fresco reuse it when the header
                                // is bound again, and tap-to-retry is off, so tapping does not
                                // retry a failed load. Parse or build errors are logged and leave
                                // the icon as it was.
                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).setTapToRetryEnabled(false)
                                        .setOldController(iconView.getController())
                                        .build();
                                iconView.setController(controller);
                            } catch (Exception e) {
                                AppLog.logError(e);
                            }
                        }
                    }
                    TextView title = header.findViewById(R.id.card_header_title);

                    if (title != null) {
                        // mTitle holds the text passed to setTitle in initCardHeader.
                        title.setText(mTitle);
                        if (appContext.theme.isDarkTheme()) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }


        /**
         * Row data plus the action tag that the click listener switches on; value is shown in
         * row_value.
         */
        public class ForumMenuItem extends DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            public String action;

            public ForumMenuItem(Card parentCard) {
                super(parentCard);
                // Each item installs a listener when it is constructed. The listener reads the
                // action from the clicked object it receives, not from the item that installed it.
                setupClickListener();
            }

            public final void setupClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject card) {
                        ForumMenuItem mCard = (ForumMenuItem) card;

                        // Only STATISTICS and PEOPLE are handled; any other action does nothing.
                        if (mCard.action.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (mCard.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * A card of sign-in-related actions; which rows appear depends on whether the module currently
     * has a signed-in user.
     */
    public class AccountMenuCard extends CardWithList {
        public List<ListObject> items;

        public AccountMenuCard(Context context) {
            super(context);
        }

        @Override
        public List<ListObject> initChildren() {
            // Rows come in a fixed order. Signed out with sign-up enabled gives [SIGNIN, SIGNUP].
            // Signed in with messages on and conversations off gives [MESSAGE, PROFILE, SIGNOUT].
            items = new ArrayList<>();
            // Add MenuItem
            if (!getAccountData().isSignedIn()) {
                AccountMenuItem mi = new AccountMenuItem(this);
                mi.label = getString(R.string.sign_in);
                mi.action = "SIGNIN";
                mi.iconRes = R.drawable.account_outline;
                items.add(mi);
            }
            if (!getAccountData().isSignedIn() && getAccountData().isSignUpEnabled()) {
                AccountMenuItem mi = new AccountMenuItem(this);
                mi.label = getString(R.string.sign_up);
                mi.action = "SIGNUP";
                mi.iconRes = R.drawable.account_outline;
                items.add(mi);
            }
            if (getAccountData().isSignedIn() && getAccountData().isMessageEnabled()) {
                AccountMenuItem mi = new AccountMenuItem(this);
                mi.label = getString(R.string.messages);
                mi.action = "MESSAGE";
                mi.iconRes = R.drawable.message_text_outline;
                items.add(mi);
            }

            if (getAccountData().isSignedIn() && getAccountData().isConversationEnabled()) {
                AccountMenuItem mi = new AccountMenuItem(this);
                mi.label = getString(R.string.conversations);
                mi.action = "CONVERSATION";
                mi.iconRes = R.drawable.message_text_outline;
                items.add(mi);
            }

            if (getAccountData().isSignedIn()) {
                AccountMenuItem mi = new AccountMenuItem(this);
                mi.label = getString(R.string.profile);
                mi.action = "PROFILE";
                mi.iconRes = R.drawable.account_outline;
                items.add(mi);
            }

            if (getAccountData().isSignedIn()) {
                AccountMenuItem mi = new AccountMenuItem(this);
                mi.label = getString(R.string.sign_out);
                mi.action = "SIGNOUT";
                mi.iconRes = R.drawable.logout_variant;
                items.add(mi);
            }
            return items;
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.theme.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent) {
            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);
            AccountMenuItem mi = (AccountMenuItem) object;
            label.setText(mi.label);
            value.setText(mi.value);
            icon.setImageResource(mi.iconRes);
            icon.setColorFilter(value.getCurrentTextColor());
            return convertView;
        }

        @Override
        public void initCard() {
        }

        @Override
        public CardHeader initCardHeader() {
            AccountMenuHeader header = new AccountMenuHeader(getContext());
            // The user name becomes the title only when a user is signed in and the name is
            // non-empty, and only then is the avatar URL copied; otherwise the title is the
            // generic account string and the header shows a default avatar.
            if (getAccountData().isSignedIn() && !TextUtils.isEmpty(getAccountData().user.userName)) {
                header.setTitle(getAccountData().user.userName);
                header.avatarUrl = getAccountData().user.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }

        /**
         * Header Card
         */
        public class AccountMenuHeader extends CardHeader {
            public String avatarUrl;

            public AccountMenuHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup viewGroup, View header) {
                if (header != null) {
                    SimpleDraweeView iconView = header.findViewById(R.id.card_header_ico);
                    if (iconView != null) {
                        // One try covers all three image branches, so a failure in any of them is
                        // only logged and leaves the previous image in place.
                        try {
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.theme.isDarkTheme()) {
                                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).setTapToRetryEnabled(false)
                                            .setOldController(iconView.getController())
                                            .build();
                                    iconView.setController(controller);
                                } else {
                                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).setTapToRetryEnabled(false)
                                            .setOldController(iconView.getController())
                                            .build();
                                    iconView.setController(controller);
                                }
                            } else {
                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).setTapToRetryEnabled(false)
                                        .setOldController(iconView.getController())
                                        .build();
                                iconView.setController(controller);
                            }
                        } catch (Exception e) {
                            AppLog.logError(e);
                        }
                    }
                    TextView title = header.findViewById(R.id.card_header_title);

                    if (title != null) {
                        title.setText(mTitle);
                        if (appContext.theme.isDarkTheme()) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }


        /**
         * Same row shape as ForumMenuItem, but the click listener below handles the account
         * actions.
         */
        public class AccountMenuItem extends DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            public String action;

            public AccountMenuItem(Card parentCard) {
                super(parentCard);
                setupClickListener();
            }

            public final void setupClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject card) {
                        // The cast holds because AccountMenuCard only adds AccountMenuItem
                        // objects; an action matching no branch does nothing.
                        AccountMenuItem mCard = (AccountMenuItem) card;
                        if (mCard.action.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (mCard.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (mCard.action.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (mCard.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (mCard.action.equals("PROFILE")) {
                            // The profile screen needs the user's name and id, so it opens only
                            // while a user is signed in at click time.
                            if (getAccountData().isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", getAccountData().user.userName);
                                intent.putExtra("ARG_USER_ID", getAccountData().user.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (mCard.action.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign-in and sign-up are started for a result through the host
                            // activity, with request codes 3 and 7, so the result goes to that
                            // activity's onActivityResult.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (mCard.action.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (mCard.action.equals("SIGNOUT")) {
                            // Sign-out asks for confirmation first; the "no" button has no
                            // listener and just dismisses the dialog.
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The in-memory user and the stored user name and
                                            // password are cleared on the UI thread before the
                                            // server sign-out runs in ClearAccountTask.
                                            getAccountData().user = null;
                                            appContext.settings.setForumUserName(getAccountData(), null);
                                            appContext.settings.setForumPassword(getAccountData(), null);
                                            ClearAccountTask task = new ClearAccountTask();
                                            task.execute();
                                            // Only a MainActivity host is asked to refresh the
                                            // module; any other host keeps its current cards.
                                            if (getActivity() instanceof MainActivity) {
                                                ((MainActivity) getActivity()).refreshModule(true, false, moduleId);
                                            }
                                        }
                                    }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets the progress bar GONE once the fade-out ends, so it stops taking layout space after the
     * animation.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the server sign-out and session reset off the UI thread; nothing in this class reads
     * cleared afterwards.
     */
    public class ClearAccountTask extends ManagedAsyncTask<Void, Void, Void> {
        public boolean cleared;

        public ClearAccountTask() {
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... voids) {
            // resetSession runs after signOut returns, whatever signOut returned.
            cleared = appContext.forumManager.signOut(moduleId);
            appContext.forumManager.resetSession();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                // Returns early once the fragment is detached; otherwise there is no further UI
                // work after sign-out.
                if (!isAdded()) {
                    return;
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Loads whatever account state is missing in the background, then rebuilds both cards on the
     * UI thread.
     */
    public class LoadAccountTask extends ManagedAsyncTask<Void, Void, Boolean> {
        public LoadAccountTask() {
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress bar appears as soon as
            // execute is called.
            showProgress();
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                // Each step runs only when its data is missing: config when none is loaded, login
                // when there is no session, and user loading when no user is cached. A refresh
                // with config and user already present calls none of these manager methods and
                // only rebuilds the cards.
                if (getAccountData().forumConfig == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (getAccountData().user == null) {
                    if (!appContext.forumManager.hasSession()) {
                        // The credentials come from the module's stored settings, the same values
                        // the sign-out dialog sets to null.
                        String username = appContext.settings.getForumUserName(getAccountData());
                        String password = appContext.settings.getForumPassword(getAccountData());
                        appContext.forumManager.login(username, password);
                    }
                    appContext.forumManager.loadUser(moduleId);
                }

                // True only if every needed step finished without throwing; any exception is
                // logged and the result becomes false.
                return true;
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // If the fragment was detached while loading, it returns before touching any views or
            // the activity.
            if (!isAdded()) {
                return;
            }

            // The cards are rebuilt whether the result is true or false, so they always show the
            // current state of accountData.
            CardWithList accountCardWithList = new AccountMenuCard(appContext);
            accountCardWithList.init();
            // The first load attaches the card. Later loads go through replaceCard with the
            // freshly built card instead.
            if (getAccountCard().getCard() == null) {
                // setCard is used only while the view has no card; after that, replaceCard swaps
                // in the new instance.
                getAccountCard().setCard(accountCardWithList);
            } else {
                getAccountCard().replaceCard(accountCardWithList);
            }
            getAccountCard().setVisibility(View.VISIBLE);

            CardWithList forumCardWithList = new ForumMenuCard(appContext);
            forumCardWithList.init();
            if (getForumCard().getCard() == null) {
                getForumCard().setCard(forumCardWithList);
            } else {
                getForumCard().replaceCard(forumCardWithList);
            }
            getForumCard().setVisibility(View.VISIBLE);
            // The search item follows the loaded config and user: the menu may predate them.
            getActivity().invalidateOptionsMenu();

            // Fades out the progress bar that onPreExecute showed.
            hideProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Delegates to showProgressBar and is called from LoadAccountTask.onPreExecute.
     */
    private void showProgress() {
        showProgressBar();
    }

    /**
     * Delegates to fadeOutProgress and is called at the end of LoadAccountTask.onPostExecute.
     */
    private void hideProgress() {
        fadeOutProgress();
    }

    /**
     * Returns the field as it is, so it is null until onActivityCreated has run.
     */
    private ForumModule getAccountData() {
        return accountData;
    }

    /**
     * Returns the card found in onActivityCreated; LoadAccountTask fills it and makes it visible.
     */
    private CardViewNative getAccountCard() {
        return accountCard;
    }

    private CardViewNative getForumCard() {
        return forumCard;
    }
}
