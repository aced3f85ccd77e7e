package app.holder2;

/**
 * An object kept by ObjectHolder for a module under a key.
 */
public class HolderItem {
}
