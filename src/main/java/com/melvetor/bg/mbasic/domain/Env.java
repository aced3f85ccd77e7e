package com.melvetor.bg.mbasic.domain;

/**
 * Server environment: TEST, or PROC (production).
 */
public enum Env {
    TEST,
    PROC;

    /**
     * The env flag of DebugHelper.getEnvFlag: 1 is TEST, anything else PROC.
     */
    public static Env getEnv(int envType) {
        return envType == 1 ? TEST : PROC;
    }
}
