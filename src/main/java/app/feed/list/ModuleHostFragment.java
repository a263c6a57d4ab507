/*
 * Shows one module's screen on its own, outside the home tabs. newInstance stores the type, id and
 * guid as arguments. onActivityCreated hides the app bar and builds the screen through
 * HomeFragment.createModuleFragment with the tab strip hidden. reloadModule rebuilds the screen
 * only for the hosted module id.
 */
package app.feed.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

import go.ksa.shopping.R;

/**
 * Shows one module's screen outside the home tabs (opened by MainActivity.openModule).
 */
public class ModuleHostFragment extends Fragment {
    public static final String ARG_TYPE = "ModuleType";
    public static final String ARG_MODULE_ID = "ModuleId";
    public static final String ARG_GUID = "ModuleGuid";

    public static ModuleHostFragment newInstance(String type, Long moduleId, String guid) {
        ModuleHostFragment fragment = new ModuleHostFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        args.putLong(ARG_MODULE_ID, moduleId);
        args.putString(ARG_GUID, guid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_module_host, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setAppBarVisibility(View.GONE);
        // A child restored by the child fragment manager after recreation is kept rather than
        // replaced.
        if (getChildFragmentManager().findFragmentById(R.id.ui_module_host_content) == null) {
            showModule();
        }
    }

    public long getModuleId() {
        return getArguments().getLong(ARG_MODULE_ID);
    }

    public void showModule() {
        // With no view there is no container for the transaction, so the call does nothing.
        if (getView() == null) {
            return;
        }
        Fragment fragment = HomeFragment.createModuleFragment(getArguments().getString(ARG_TYPE), getModuleId(), true);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.ui_module_host_content, fragment, "HostModuleFragment")
                .commit();
    }

    public void reloadModule(long moduleId) {
        // Requests for any other module id are ignored.
        if (moduleId == getModuleId()) {
            showModule();
        }
    }
}
