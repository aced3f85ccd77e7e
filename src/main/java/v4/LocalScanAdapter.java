/*
 * Feeds a list view with scan test rows. updateData takes a new run's items and copies onto each
 * one the text, cost and match flag that the same file path had in the current list, then replaces
 * the list and redraws. getView reads those previous* fields to show "old->new" for text and cost,
 * and colours the cost line green or red by the new match flag.
 */
package v4;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvetor.bg.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of the scan test list: path, decoded text, and cost with the match flag. A new run keeps
 * each picture's previous result beside the new one, so changes show as "old->new".
 */
public class LocalScanAdapter extends BaseAdapter {
    private final Context context;
    private List<LocalScanItem> results = new ArrayList<>();
    private Map<String, Integer> indexes = new HashMap<>();

    public LocalScanAdapter(Context context) {
        this.context = context;
    }

    /**
     * indexes: each file path's row in newResults.
     */
    public void updateData(List<LocalScanItem> newResults, Map<String, Integer> indexes) {
        // Indexes the current rows by file path and skips null rows; with duplicate paths the
        // later row wins.
        Map<String, LocalScanItem> previous = new HashMap<>();
        for (LocalScanItem item : results) {
            if (item != null) {
                previous.put(item.filePath, item);
            }
        }
        for (LocalScanItem item : newResults) {
            LocalScanItem old = item == null ? null : previous.get(item.filePath);
            if (old != null) {
                // The new item is changed in place, so the caller's objects also carry the old
                // values. Example: an old row "abc" at 40 ms and a new "abd" at 35 ms show as
                // "abc->abd" and "40->35ms".
                item.previousText = old.text;
                item.previousCost = old.cost;
                item.previousMatched = old.matched;
            }
        }
        // A copy, so later changes to the caller's list don't alter the rows until the next
        // update.
        this.results = new ArrayList<>(newResults);
        // A null argument becomes an empty map, so the field is never null.
        this.indexes = indexes == null ? new HashMap<>() : indexes;
        notifyDataSetChanged();
    }

    public List<LocalScanItem> getResults() {
        return results;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public LocalScanItem getItem(int position) {
        // Out-of-range positions give null, and getView then returns the view without filling it.
        return position >= 0 && position < results.size() ? results.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.local_scan_item, parent, false);
        LocalScanItem item = getItem(position);
        if (item != null) {
            // previousMatched is set only when updateData found an earlier row for this path, so a
            // row shows the arrow form even when nothing differs.
            boolean changed = item.previousMatched != null;
            ((TextView) view.findViewById(R.id.img_path)).setText(item.filePath);
            ((TextView) view.findViewById(R.id.summary)).setText(changed ? item.previousText + "->" + item.text : item.text);
            TextView time = view.findViewById(R.id.time);
            // Example: previous cost 40, cost 35 and matched true give "40->35ms true" in green.
            time.setText((changed ? item.previousCost + "->" : "") + item.cost + "ms " + item.matched);
            time.setTextColor(item.matched ? Color.GREEN : Color.RED);
        }
        return view;
    }
}
