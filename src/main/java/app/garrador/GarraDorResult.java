package app.garrador;

import com.melvetor.bg.phoneimpl.face_recognition.garrador.model.GarraDorResp;

import event.Event2;

public class GarraDorResult extends Event2 {
    private String message;
    private boolean cancelled;
    private GarraDorResp response;

    /**
     * Leaves cancelled false and message null, so callers of this form read the outcome from
     * getResponse().
     */
    public GarraDorResult(GarraDorResp result) {
        super("garraDorResult");
        response = result;
    }

    /**
     * Leaves response null; only cancelled and message are set.
     */
    public GarraDorResult(boolean cancelled, String message) {
        super("garraDorResult");
        this.cancelled = cancelled;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public GarraDorResp getResponse() {
        return response;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
