package config;

import androidx.annotation.NonNull;

import xmg.mobilebase.ai.interfaces.config.AiConfigSystem;

/**
 * The experiment settings the old AI SDK (xmg.mobilebase.ai) is run with: its sessions ask
 * getAbTest() for their AB switches, its services and debug console keep the config they were
 * given. experiment.ExperimentManager hands it out.
 */
public interface ExperimentConfig {
    @NonNull
    AiConfigSystem getAbTest();
}
