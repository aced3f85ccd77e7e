package almighty.plugin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import almighty.ai.IdentifiedAiModel;
import almighty.base.AlmightyBaseModule;
import almighty.host.AlmightyHost;
import xmg.mobilebase.almighty.service.ai.AlmightyAiJni;
import app.module.api.AlmightyModuleApi;
import log.Logger;
import xmg.mobilebase.almighty.ai.manager.AlmightyAiDeviceManager;
import xmg.mobilebase.almighty.ai.manager.AlmightyAiModelManager;
import xmg.mobilebase.almighty.ai.service.AlmightyAiServiceImpl;
import xmg.mobilebase.almighty.service.ai.AlmightyAiService;

/**
 * The AI plugin of the Almighty host. Started in every process, it registers the given session
 * classes and processors with the model manager, loads the device config and adds the AI service
 * to the host's service manager under the AlmightyAiService interface name.
 */
public class ModulePlugin extends AlmightyBaseModule implements AlmightyModuleApi {
    private static final String TAG = "Almighty.ModulePlugin";

    @NonNull
    private final Map<String, Class<? extends AlmightyAiJni>> aiJnis;
    @Nullable
    private final List<IdentifiedAiModel> processors;

    public ModulePlugin(@NonNull Map<String, Class<? extends AlmightyAiJni>> aiJnis, @Nullable List<IdentifiedAiModel> processors) {
        this.aiJnis = aiJnis;
        this.processors = processors;
    }

    @Override
    protected boolean onStart() {
        AlmightyAiModelManager.registerAiJnis(aiJnis);
        if (processors != null) {
            AlmightyAiModelManager.registerProcessors(processors);
        }
        AlmightyHost host = getHost();
        AlmightyAiDeviceManager.loadDeviceConfig(host);
        String serviceName = AlmightyAiService.class.getName();
        if (host.getServiceManager().getService(serviceName) != null) {
            return true;
        }
        boolean added = host.getServiceManager().addService(new AlmightyAiServiceImpl(serviceName));
        Logger.info(TAG, "add ai service:%b", added);
        return added;
    }

    @NonNull
    @Override
    public String getId() {
        return "AlmightyAiPlugin";
    }

    @NonNull
    @Override
    public Process getProcess() {
        return Process.ALL;
    }
}
