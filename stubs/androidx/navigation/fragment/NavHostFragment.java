package androidx.navigation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NavigationRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;

/**
 * Stand-in for AndroidX Navigation's NavHostFragment (the library is not served here): a
 * container whose NavController shows the graph's destinations as child fragments.
 */
public class NavHostFragment extends Fragment {
    private static final String KEY_GRAPH_ID = "android-support-nav:fragment:graphId";

    private NavController navController;

    @NonNull
    public static NavHostFragment create(@NavigationRes int graphResId) {
        NavHostFragment fragment = new NavHostFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_GRAPH_ID, graphResId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The controller of the nearest NavHostFragment that holds the fragment.
     */
    @NonNull
    public static NavController findNavController(@NonNull Fragment fragment) {
        // Only parent fragments are searched; Navigation also looks at the primary navigation
        // fragment and the view tree.
        Fragment current = fragment;
        while (current != null) {
            if (current instanceof NavHostFragment) {
                return ((NavHostFragment) current).getNavController();
            }
            current = current.getParentFragment();
        }
        throw new IllegalStateException("Fragment " + fragment + " does not have a NavController set");
    }

    @NonNull
    public NavController getNavController() {
        if (navController == null) {
            throw new IllegalStateException("NavController is not available before onCreate()");
        }
        return navController;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navController = new NavController(getChildFragmentManager(), getId());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        // the child destinations go into a view with this fragment's own id
        layout.setId(getId());
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int graphId = getArguments() == null ? 0 : getArguments().getInt(KEY_GRAPH_ID);
        if (graphId != 0) {
            // Runs on every view creation and never restores saved state; Navigation sets the
            // graph in onCreate and restores its back stack from saved state.
            navController.setGraph(requireContext(), graphId);
        }
    }
}
