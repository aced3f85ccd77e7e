/*
 * Holds the process-wide listener registries for config, AB and experiment-key changes plus
 * several unkeyed callback lists, reached through a lazily built singleton. Each keyed registry
 * maps a key (null allowed, as HashMap accepts it) to a list of (flag, listener) pairs. The map's
 * monitor guards only the lookup and creation of a list, and each list's own monitor guards its
 * contents. Register and unregister methods change those lists in place, while the keyed getters
 * hand out copies so callers can iterate and notify without holding a lock.
 */
package xmg.mobilebase.arch.config.internal;

import android.util.Pair;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import app.callback4.AbChangeListener;
import app.callback4.ExpAbChangeListener;
import app.callback4.PairCallback;
import app.callback4.PairListener;
import app.callback4.RangeListener;
import app.callback4.TripleListener;
import log.Logger;
import xmg.mobilebase.arch.config.GlobalListener;

public class ListenerManager {
   /**
    * Volatile so the double-checked locking in getInstance publishes a fully built manager to
    * other threads.
    */
   private static volatile ListenerManager instance;
   /**
    * Per-key config listeners; the Boolean in each pair is the flag given at registration, stored
    * and returned as is.
    */
   final Map<String, List<Pair<Boolean, TripleListener>>> listenerMap = new HashMap();
   final Map<String, List<Pair<Boolean, AbChangeListener>>> abListenerMap = new HashMap();
   final Map<String, List<Pair<Boolean, ExpAbChangeListener>>> expKeyListenerMap = new HashMap();
   /**
    * Unkeyed lists are added to under the manager's monitor; the pair and range lists are handed
    * out live by their getters, and only the global list is copied when read.
    */
   private final List<GlobalListener> globalListeners = new ArrayList();
   private final List<AbChangeListener> abChangeListeners = new ArrayList();
   private final List<PairCallback> pairCallbacks = new ArrayList();
   private final List<PairListener> pairListeners = new ArrayList();
   private final List<RangeListener> rangeListeners = new ArrayList();

   private ListenerManager() {
   }

   /**
    * The unsynchronized first check skips the lock once the instance exists; the second check
    * inside the lock stops two racing threads from each building one.
    */
   public static ListenerManager getInstance() {
      if (instance == null) {
         synchronized(ListenerManager.class) {
            if (instance == null) {
               instance = new ListenerManager();
            }
         }
      }
      return instance;
   }

   /**
    * Returns an immutable empty list when the key was never registered, otherwise a fresh
    * ArrayList copied under the list's monitor, so later registrations do not affect a copy a
    * caller is iterating.
    */
   public List<Pair<Boolean, AbChangeListener>> getAbListeners(@Nullable String key) {
      List<Pair<Boolean, AbChangeListener>> listeners;
      // The list reference is fetched under the map lock but copied under its own lock, so the two
      // locks are never held together here.
      synchronized(this.abListenerMap) {
         listeners = this.abListenerMap.get(key);
      }
      List<Pair<Boolean, AbChangeListener>> result = Collections.emptyList();
      if (listeners != null) {
         synchronized(listeners) {
            result = new ArrayList(listeners);
         }
      }
      return result;
   }

   public List<Pair<Boolean, ExpAbChangeListener>> getExpKeyListeners(@Nullable String key) {
      List<Pair<Boolean, ExpAbChangeListener>> listeners;
      synchronized(this.expKeyListenerMap) {
         listeners = this.expKeyListenerMap.get(key);
      }
      List<Pair<Boolean, ExpAbChangeListener>> result = Collections.emptyList();
      if (listeners != null) {
         synchronized(listeners) {
            result = new ArrayList(listeners);
         }
      }
      return result;
   }

   public List<Pair<Boolean, TripleListener>> getListeners(@Nullable String key) {
      List<Pair<Boolean, TripleListener>> listeners;
      synchronized(this.listenerMap) {
         listeners = this.listenerMap.get(key);
      }
      List<Pair<Boolean, TripleListener>> result = Collections.emptyList();
      if (listeners != null) {
         synchronized(listeners) {
            result = new ArrayList(listeners);
         }
      }
      return result;
   }

   /**
    * Returns true when the listener was newly added or its flag changed, and false when it was
    * already present with the same flag or is null. For example, registering L with true, then L
    * with true again, then L with false returns true, false, true and leaves one pair (false, L).
    */
   public boolean registerAbChangeListener(@Nullable String key, boolean flag, AbChangeListener listener) {
      if (listener == null) {
         Logger.w("RemoteConfig.ListenerManager", "registerAbChangeListener listener is null");
         return false;
      }
      List<Pair<Boolean, AbChangeListener>> listeners;
      // Creates and stores the key's list on first use so later calls share the same list object
      // and its monitor.
      synchronized(this.abListenerMap) {
         listeners = this.abListenerMap.get(key);
         if (listeners == null) {
            listeners = new ArrayList();
            this.abListenerMap.put(key, listeners);
         }
      }
      // 0: not registered yet, 1: already registered with the same flag, 2: flag updated
      int state;
      synchronized(listeners) {
         state = 0;
         ListIterator<Pair<Boolean, AbChangeListener>> iterator = listeners.listIterator();
         while(iterator.hasNext()) {
            Pair<Boolean, AbChangeListener> pair = iterator.next();
            // Matching uses equals, so two distinct listener objects that compare equal count as
            // one registration.
            if (pair.second.equals(listener)) {
               if (flag == pair.first) {
                  state = 1;
               } else {
                  state = 2;
                  // ListIterator.set swaps the pair in place, keeping the listener's position in
                  // the notification order.
                  iterator.set(new Pair<>(flag, listener));
               }
            }
         }
         // Appending only when no match was seen keeps one entry per listener.
         if (state == 0) {
            listeners.add(new Pair<>(flag, listener));
         }
      }
      return state != 1;
   }

   /**
    * Null is ignored; the same listener added twice is stored twice, since no duplicate check is
    * made.
    */
   public synchronized void registerPairListener(PairListener listener) {
      if (listener != null) {
         this.pairListeners.add(listener);
      }
   }

   public synchronized void registerPairCallback(PairCallback callback) {
      if (callback != null) {
         this.pairCallbacks.add(callback);
      }
   }

   /**
    * Same add, flag-update and return rules as registerAbChangeListener, applied to the
    * experiment-key registry.
    */
   public boolean registerExpKeyChangeListener(@Nullable String key, boolean flag, ExpAbChangeListener listener) {
      if (listener == null) {
         Logger.w("RemoteConfig.ListenerManager", "registerExpKeyChangeListener listener is null");
         return false;
      }
      List<Pair<Boolean, ExpAbChangeListener>> listeners;
      synchronized(this.expKeyListenerMap) {
         listeners = this.expKeyListenerMap.get(key);
         if (listeners == null) {
            listeners = new ArrayList();
            this.expKeyListenerMap.put(key, listeners);
         }
      }
      // 0: not registered yet, 1: already registered with the same flag, 2: flag updated
      int state;
      synchronized(listeners) {
         state = 0;
         ListIterator<Pair<Boolean, ExpAbChangeListener>> iterator = listeners.listIterator();
         while(iterator.hasNext()) {
            Pair<Boolean, ExpAbChangeListener> pair = iterator.next();
            if (pair.second.equals(listener)) {
               if (flag == pair.first) {
                  state = 1;
               } else {
                  state = 2;
                  iterator.set(new Pair<>(flag, listener));
               }
            }
         }
         if (state == 0) {
            listeners.add(new Pair<>(flag, listener));
         }
      }
      return state != 1;
   }

   /**
    * Same add, flag-update and return rules as registerAbChangeListener, applied to the config-key
    * registry.
    */
   public boolean registerListener(@Nullable String key, boolean flag, TripleListener listener) {
      if (listener == null) {
         Logger.w("RemoteConfig.ListenerManager", "registerListener listener is null");
         return false;
      }
      List<Pair<Boolean, TripleListener>> listeners;
      synchronized(this.listenerMap) {
         listeners = this.listenerMap.get(key);
         if (listeners == null) {
            listeners = new ArrayList();
            this.listenerMap.put(key, listeners);
         }
      }
      // 0: not registered yet, 1: already registered with the same flag, 2: flag updated
      int state;
      synchronized(listeners) {
         state = 0;
         ListIterator<Pair<Boolean, TripleListener>> iterator = listeners.listIterator();
         while(iterator.hasNext()) {
            Pair<Boolean, TripleListener> pair = iterator.next();
            if (pair.second.equals(listener)) {
               if (flag == pair.first) {
                  state = 1;
               } else {
                  state = 2;
                  iterator.set(new Pair<>(flag, listener));
               }
            }
         }
         if (state == 0) {
            listeners.add(new Pair<>(flag, listener));
         }
      }
      return state != 1;
   }

   /**
    * Returns false when the key has no list or nothing matched; an emptied list stays in the map
    * and is reused by the next registration for that key.
    */
   public boolean unregisterExpKeyChangeListener(@Nullable String key, @Nullable ExpAbChangeListener listener) {
      List<Pair<Boolean, ExpAbChangeListener>> listeners;
      synchronized(this.expKeyListenerMap) {
         listeners = this.expKeyListenerMap.get(key);
      }
      boolean removed = false;
      if (listeners != null) {
         synchronized(listeners) {
            // a null listener removes every listener of the key
            if (listener == null) {
               if (!listeners.isEmpty()) {
                  removed = true;
               }
               listeners.clear();
            } else {
               Iterator<Pair<Boolean, ExpAbChangeListener>> iterator = listeners.iterator();
               while(iterator.hasNext()) {
                  // Every pair whose listener equals the argument is removed, not just the first.
                  if (iterator.next().second.equals(listener)) {
                     iterator.remove();
                     removed = true;
                  }
               }
            }
         }
      }
      return removed;
   }

   /**
    * Returns the live list without taking any lock.
    */
   public List<AbChangeListener> getAbChangeListeners() {
      return this.abChangeListeners;
   }

   /**
    * The lock covers only handing out the reference. Callers receive the live list (a copy for
    * global listeners) and iterate it outside this monitor.
    */
   public synchronized List<RangeListener> getRangeListeners() {
      return this.rangeListeners;
   }

   /**
    * Returns the live list, so pair listeners registered later show through it.
    */
   public synchronized List<PairListener> getPairListeners() {
      return this.pairListeners;
   }

   public synchronized List<PairCallback> getPairCallbacks() {
      return this.pairCallbacks;
   }

   /**
    * The copy is made under the monitor so addGlobalListener and removeGlobalListener cannot
    * change the list while it is being copied.
    */
   public synchronized List<GlobalListener> getGlobalListeners() {
      return new ArrayList(this.globalListeners);
   }

   /**
    * Each call appends another entry, so adding the same listener twice stores it twice.
    */
   public synchronized void addGlobalListener(GlobalListener listener) {
      this.globalListeners.add(listener);
   }

   /**
    * List.remove(Object) drops only the first entry equal to the listener, so a listener added
    * twice needs two removals.
    */
   public synchronized void removeGlobalListener(GlobalListener listener) {
      this.globalListeners.remove(listener);
   }
}
