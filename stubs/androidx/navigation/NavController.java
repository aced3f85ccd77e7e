package androidx.navigation;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.annotation.IdRes;
import androidx.annotation.NavigationRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for AndroidX Navigation's NavController (the library is not served here): reads a
 * navigation graph resource of fragment destinations and their actions, and moves between them
 * inside its host's container, one back-stack entry per navigate.
 */
public class NavController {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    private final FragmentManager fragmentManager;
    private final int containerId;

    /** destination id -> fragment class name */
    private final SparseArray<String> destinations = new SparseArray<>();
    /** action id -> destination id, per destination that declares it (and graph-wide ones) */
    private final SparseArray<SparseIntArray> actions = new SparseArray<>();
    private int startDestination;
    private int currentDestination;

    public NavController(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    /**
     * Reads the graph: navigation (startDestination), fragment (id, name) and action (id,
     * destination) elements; an action outside a fragment applies to every destination.
     */
    public void setGraph(Context context, @NavigationRes int graphResId) {
        try (XmlResourceParser parser = context.getResources().getXml(graphResId)) {
            int owner = 0;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("navigation".equals(tag)) {
                        // A nested navigation element overwrites the start destination here and
                        // its fragments join the one flat graph; Navigation keeps nested graphs
                        // apart.
                        startDestination = parser.getAttributeResourceValue(APP_NS, "startDestination", 0);
                    } else if ("fragment".equals(tag)) {
                        owner = parser.getAttributeResourceValue(ANDROID_NS, "id", 0);
                        destinations.put(owner, parser.getAttributeValue(ANDROID_NS, "name"));
                    } else if ("action".equals(tag)) {
                        int id = parser.getAttributeResourceValue(ANDROID_NS, "id", 0);
                        // Only id and destination are read; popUpTo, animations and argument
                        // defaults of an action are ignored, unlike Navigation.
                        int destination = parser.getAttributeResourceValue(APP_NS, "destination", 0);
                        SparseIntArray map = actions.get(owner);
                        if (map == null) {
                            map = new SparseIntArray();
                            actions.put(owner, map);
                        }
                        map.put(id, destination);
                    }
                } else if (event == XmlPullParser.END_TAG && "fragment".equals(parser.getName())) {
                    owner = 0;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read navigation graph " + graphResId, e);
        }
        if (fragmentManager.findFragmentById(containerId) == null && startDestination != 0) {
            show(startDestination, null, false);
        }
        // Set to the start destination even when the container already shows another one, as after
        // recreation; Navigation restores its own back stack from saved state instead.
        currentDestination = startDestination;
    }

    public void navigate(@IdRes int resId) {
        navigate(resId, null);
    }

    /**
     * resId is an action of the current destination (or of the graph), or a destination id.
     */
    public void navigate(@IdRes int resId, @Nullable Bundle args) {
        int destination = resolve(resId);
        if (destination == 0 || destinations.get(destination) == null) {
            throw new IllegalArgumentException("navigation action/destination " + resId
                    + " cannot be found from the current destination " + currentDestination);
        }
        show(destination, args, true);
        currentDestination = destination;
    }

    private int resolve(int resId) {
        SparseIntArray own = actions.get(currentDestination);
        if (own != null && own.indexOfKey(resId) >= 0) {
            return own.get(resId);
        }
        SparseIntArray global = actions.get(0);
        if (global != null && global.indexOfKey(resId) >= 0) {
            return global.get(resId);
        }
        return destinations.get(resId) != null ? resId : 0;
    }

    private void show(int destination, @Nullable Bundle args, boolean addToBackStack) {
        String className = destinations.get(destination);
        Fragment fragment = fragmentManager.getFragmentFactory()
                .instantiate(NavController.class.getClassLoader(), className);
        fragment.setArguments(args);
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction()
                .replace(containerId, fragment, String.valueOf(destination));
        if (addToBackStack) {
            transaction.addToBackStack(String.valueOf(destination));
        }
        transaction.commit();
    }

    /**
     * Back to the previous destination; false at the start destination.
     */
    public boolean popBackStack() {
        int count = fragmentManager.getBackStackEntryCount();
        if (count == 0) {
            return false;
        }
        fragmentManager.popBackStack();
        currentDestination = count > 1
                ? Integer.parseInt(fragmentManager.getBackStackEntryAt(count - 2).getName())
                : startDestination;
        return true;
    }

    public boolean navigateUp() {
        return popBackStack();
    }
}
