package xmg.mobilebase.almighty.file.model;

/**
 * What happened to a component's files.
 */
public enum AlmightyFileAction {
    NEW_CREATE
}
