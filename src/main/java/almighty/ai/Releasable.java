/*
 * Declares a single close operation for releasing a held resource.
 */
package almighty.ai;

public interface Releasable {

    /**
     * 关闭资源
     */
    void close();
}
