/*
 * Process-wide StorageFactory that forwards openStorage to a delegate chosen on first use. The
 * delegate is an instance of the class given to setDelegateClass, or DefaultStorageFactory when no
 * class is set or instantiation fails. The singleton uses double-checked locking on a volatile
 * field. setDelegateClass has to run before the first openStorage, because the delegate is cached
 * after that.
 */
package app.storage3;

import kvstore.DefaultStorageFactory;

public class DelegatingStorageFactory implements StorageFactory {

    private static volatile DelegatingStorageFactory instance;
    private StorageFactory delegate;
    private static Class<? extends StorageFactory> delegateClass;

    public static DelegatingStorageFactory getInstance() {
        if (instance == null) {
            synchronized (DelegatingStorageFactory.class) {
                // The second check stops two threads that both saw null from creating two
                // instances.
                if (instance == null) {
                    instance = new DelegatingStorageFactory();
                }
            }
        }
        return instance;
    }

    private StorageFactory getDelegate() {

        if (delegate == null) {
            if (delegateClass != null) {
                try {
                    delegate = delegateClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Also covers a registered class that could not be instantiated.
        if (delegate == null) {
            delegate = new DefaultStorageFactory();
        }

        return delegate;
    }

    private DelegatingStorageFactory() {
    }

    /**
     * Static, so it only matters while no delegate has been created yet.
     */
    public static void setDelegateClass(Class<? extends StorageFactory> delegateClass) {
        DelegatingStorageFactory.delegateClass = delegateClass;
    }

    @Override
    public Storage openStorage(String key, boolean spanProc) {
        return getDelegate().openStorage(key, spanProc);
    }
}
