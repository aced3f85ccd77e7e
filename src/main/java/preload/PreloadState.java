package preload;

/**
 * The state of one url in the player's preloader, as the native preloader hands it back to
 * TronPreloader.
 */
public class PreloadState {
}
