// Stand-in for the IPCInvoker library (cc.suitalk.ipcinvoker, not served): what the monitor is told
// about one task call. Obfuscated name: cc.suitalk.ipcinvoker.n_2 (b = invokeProcess,
// c = execProcess, f = taskClass, g = extras).
package cc.suitalk.ipcinvoker;

import java.util.HashMap;
import java.util.Map;

public final class InvokeTaskInfo {

    public final String invokeProcess;
    public final String execProcess;
    public final String taskClass;
    public final Map<String, Object> extras = new HashMap<>();

    public InvokeTaskInfo(String invokeProcess, String execProcess, String taskClass) {
        this.invokeProcess = invokeProcess;
        this.execProcess = execProcess;
        this.taskClass = taskClass;
    }
}
