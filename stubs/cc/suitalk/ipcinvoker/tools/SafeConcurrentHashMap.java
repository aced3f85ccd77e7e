// Stand-in for the IPCInvoker library (cc.suitalk.ipcinvoker, not served): a ConcurrentHashMap
// that takes null keys and values without throwing: a null key reads as absent, putting a null
// key is ignored and putting a null value removes the key.
package cc.suitalk.ipcinvoker.tools;

import java.util.concurrent.ConcurrentHashMap;

public class SafeConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

    @Override
    public V get(Object key) {
        return key == null ? null : super.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return key != null && super.containsKey(key);
    }

    @Override
    public V put(K key, V value) {
        if (key == null) {
            return null;
        }
        if (value == null) {
            return super.remove(key);
        }
        return super.put(key, value);
    }

    @Override
    public V remove(Object key) {
        return key == null ? null : super.remove(key);
    }
}
