/*
 * Three kinds of file change: create, update and delete.
 */
package xmg.mobilebase.ai.interfaces.file.model;

public enum AiFileAction {
    /**
     * 新建
     */
    NEW_CREATE,
    /**
     * 更新
     */
    UPDATE,
    /**
     * 删除
     */
    DELETE
}
