package xmg.mobilebase.common_upgrade;

/**
 * Form of a downloaded hot patch, handed to PatchListener. The tree names no form yet; the
 * listener takes the type only.
 */
public enum PatchType {
}
