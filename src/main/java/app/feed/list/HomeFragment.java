/*
 * Builds the home screen from the stored modules. onActivityCreated reads them from the database,
 * fills the activity's tab strip with one tab per module, selects the remembered tab and shows
 * that module's screen in the ui_home_content child container. Later tab selections go through
 * tabListener to showModule, which replaces the child fragment and sets the toolbar title. The
 * selected index survives recreation through onSaveInstanceState. The listener is removed in
 * onDestroyView because the tab strip belongs to the activity, not to this fragment's view.
 */
package app.feed.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.feed.support.TitleUtils;
import app.feed.util.AppLog;
import app.forum.account.AccountFragment;
import go.ksa.shopping.R;

/**
 * The start screen: one tab per module in the activity's tab strip; the selected module's screen
 * shows as a child fragment.
 */
public class HomeFragment extends Fragment {
    private static final String STATE_SELECTED_TAB = "SelectedTab";

    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public List<Module> modules = new ArrayList<>();
    public TabLayout tabLayout;
    /**
     * Index into modules of the shown tab. It is restored from saved state and reset to 0 when it
     * is past the end, e.g. 3 saved while only 2 modules are now stored.
     */
    public int selectedTab = 0;

    public final TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            selectedTab = tab.getPosition();
            showModule(selectedTab);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * The screen of a module: a feed list for the feed types, the account screen for a forum.
     */
    public static Fragment createModuleFragment(String type, Long moduleId, boolean hideTabStrip) {
        // A Forum gets AccountFragment with only the module id. Every other type gets
        // FeedItemListFragment: Media, FeedGroup and FeedQuery keep their type as DisplayType, and
        // any other type becomes "Module".
        Bundle args = new Bundle();
        Fragment fragment;
        if ("Forum".equals(type)) {
            fragment = new AccountFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
        } else {
            fragment = new FeedItemListFragment();
            String displayType = "Module";
            if ("Media".equals(type) || "FeedGroup".equals(type) || "FeedQuery".equals(type)) {
                displayType = type;
            }
            args.putString("DisplayType", displayType);
            args.putLong("ModuleId", moduleId);
            args.putBoolean("HideTabStrip", hideTabStrip);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_home_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            appContext = (ApplicationContext) getActivity().getApplicationContext();
            mainActivity = (MainActivity) getActivity();
            if (savedInstanceState != null) {
                selectedTab = savedInstanceState.getInt(STATE_SELECTED_TAB, 0);
            }

            List<Module> list = appContext.database.getModules();
            modules = list != null ? list : new ArrayList<>();

            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            // The strip outlives this view, so listeners and tabs from an earlier view are cleared
            // first; otherwise each recreation would add a second set of tabs.
            tabLayout.clearOnTabSelectedListeners();
            tabLayout.removeAllTabs();
            for (Module module : modules) {
                // Tabs are added unselected, so building the strip fires no selection.
                tabLayout.addTab(tabLayout.newTab().setText(TitleUtils.localize(appContext, module.getName())), false);
            }
            mainActivity.setAppBarVisibility(View.VISIBLE);

            if (selectedTab >= modules.size()) {
                selectedTab = 0;
            }
            if (!modules.isEmpty()) {
                // The listener is not attached yet, so this select only highlights the tab and
                // does not call showModule.
                tabLayout.getTabAt(selectedTab).select();
                // A child kept by the child fragment manager (back from another screen) stays.
                if (getChildFragmentManager().findFragmentById(R.id.ui_home_content) == null) {
                    showModule(selectedTab);
                } else {
                    // The kept child already shows the module, so only the toolbar title needs
                    // restoring.
                    mainActivity.setToolbarTitle(TitleUtils.localize(appContext, modules.get(selectedTab).getName()));
                }
            }
            // Attached only after the initial selection, so that selection cannot call showModule
            // a second time.
            tabLayout.addOnTabSelectedListener(tabListener);
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tabLayout != null) {
            tabLayout.removeOnTabSelectedListener(tabListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_TAB, selectedTab);
    }

    public void showModule(int index) {
        // An out-of-range index, or a call while the fragment has no view, does nothing, since the
        // transaction needs the content container.
        if (index < 0 || index >= modules.size() || getView() == null) {
            return;
        }
        Module module = modules.get(index);
        mainActivity.setToolbarTitle(TitleUtils.localize(appContext, module.getName()));
        Fragment fragment = createModuleFragment(module.getType(), module.getModuleId(), false);
        // replace keeps a single module screen in the container at a time; every module uses the
        // same tag.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.ui_home_content, fragment, "HomeModuleFragment")
                .commit();
    }

    /**
     * Reopens the module's screen when it is the selected tab.
     */
    public void reloadModule(long moduleId) {
        // Only the module of the shown tab is rebuilt; a reload request for any other module is
        // ignored.
        if (selectedTab < modules.size() && modules.get(selectedTab).getModuleId() == moduleId) {
            showModule(selectedTab);
        }
    }
}
