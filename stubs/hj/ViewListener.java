package hj;

/**
 * Stand-in for the view listener type of the maker's prebuilt AV SDK (obfuscated package hj); the
 * GL views only hold a reference of this type.
 */
public interface ViewListener {
}
