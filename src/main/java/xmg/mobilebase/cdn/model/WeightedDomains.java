/*
 * Fills two index-aligned lists, so weights.get(i) always belongs to domains.get(i).
 */
package xmg.mobilebase.cdn.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the config form "domain:weight" (weight 1 when left out) of the preheat and backup
 * strategies into parallel domain and weight lists.
 */
final class WeightedDomains {
    private WeightedDomains() {
    }

    static void parse(List<String> entries, @NonNull List<String> domains, @NonNull List<Integer> weights) {
        // Both outputs are cleared first, so a repeat call replaces rather than appends, and null
        // input leaves them empty.
        domains.clear();
        weights.clear();
        if (entries == null) {
            return;
        }
        for (String entry : entries) {
            if (TextUtils.isEmpty(entry)) {
                continue;
            }
            String domain = entry.trim();
            int weight = 1;
            // lastIndexOf splits "cdn.example.com:70" into cdn.example.com and 70; a leading colon
            // as in ":5" is not split, and a bad number as in "a.com:x" keeps the whole entry with
            // weight 1.
            int colon = domain.lastIndexOf(':');
            if (colon > 0) {
                try {
                    weight = Integer.parseInt(domain.substring(colon + 1).trim());
                    domain = domain.substring(0, colon).trim();
                } catch (NumberFormatException e) {
                    weight = 1;
                }
            }
            // Entries such as "a.com:0" or "a.com:-2" are dropped.
            if (!domain.isEmpty() && weight > 0) {
                domains.add(domain);
                weights.add(weight);
            }
        }
    }

    static List<String> newList() {
        return new ArrayList<>();
    }
}
