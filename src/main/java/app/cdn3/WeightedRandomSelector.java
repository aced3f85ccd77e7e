/*
 * Picks a list index with probability proportional to its integer weight. A process-wide singleton
 * holds one SecureRandom; with sampling on, the draw comes instead from SamplingUtil with the
 * fixed salt "cdn", so a device gets the same pick all day.
 */
package app.cdn3;

import androidx.annotation.NonNull;

import java.security.SecureRandom;
import java.util.List;

public class WeightedRandomSelector {
    private final SecureRandom secureRandom;

    /**
     * inside static class
     */
    private static class SingletonHolder {
        private static final WeightedRandomSelector INSTANCE = new WeightedRandomSelector();
    }

    /**
     * private default constructor
     */
    private WeightedRandomSelector() {
        secureRandom = new SecureRandom();
    }

    public static WeightedRandomSelector getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @param weight  list of weight
     * @return index of the picked weight, -1 if the list is empty
     */
    public int pickWeightedIndex(@NonNull List<Integer> weight, boolean sampling) {
        // The weights must sum to a positive value: a zero sum throws inside SecureRandom.nextInt
        // or SamplingUtil's modulo.
        if (weight.size() == 0) {
            return -1;
        }
        int sum = 0;
        for (Integer i : weight) {
            sum += i;
        }
        int r;
        if(sampling) {
            r = SamplingUtil.getRandomValue("cdn", sum);
            if (r == -1) {
                r = 0;
            }
        } else {
            r = randomInt(sum);
        }
        // Each index owns [_sum2, _sum). For weights [3,1,2] and r = 4, the ranges are [0,3),
        // [3,4) and [4,6), so index 2 is returned.
        int _sum = 0;
        int _sum2 = 0;
        for (int i = 0; i < weight.size(); i++) {
            int weightItem = weight.get(i);
            _sum += weightItem;
            if (r >= _sum2 && r < _sum) {
                return i;
            }
            _sum2 = _sum;
        }
        // Reached when r lies outside every range, e.g. a cached sampling value from an earlier,
        // larger sum.
        return 0;
    }

    public int randomInt(int bound) {
        return secureRandom.nextInt(bound);
    }
}
