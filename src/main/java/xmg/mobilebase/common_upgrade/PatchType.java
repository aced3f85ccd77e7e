package xmg.mobilebase.common_upgrade;

/**
 * Form of a downloaded hot patch, handed to PatchListener. No form is defined; the listener takes
 * the type only.
 */
public enum PatchType {
}
