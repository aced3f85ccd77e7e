package xmg.mobilebase.almighty.report;

import xmg.mobilebase.ai.interfaces.report.AiReporter;

/**
 * The host's reporter for counts, key-value and PMM events; the same contract as the AI plugin's
 * AiReporter.
 */
public interface AlmightyReporter extends AiReporter {
}
