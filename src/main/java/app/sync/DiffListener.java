/*
 * Callback that receives the old and new string lists when they change, or a reset notice.
 */
package app.sync;

import java.util.List;

public interface DiffListener {

    void onListsChanged(List<String> oldList, List<String> newList);

    void onReset();
}
