/*
 * Supplies a business name; the holder's fallback returns null.
 */
package xmg.mobilebase.http;

public interface OkBizService {

    /**
     * @return bizName
     */
    String getBizName();
}
