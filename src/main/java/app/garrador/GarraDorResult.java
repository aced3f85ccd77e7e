/*
 * Event named "garraDorResult" carrying a GarraDor outcome: one constructor wraps a full
 * GarraDorResp, the other a pass flag and message. Fields the chosen constructor skips keep their
 * defaults, null or false.
 */
package app.garrador;

import com.melvetor.bg.phoneimpl.face_recognition.garrador.model.GarraDorResp;

import event.Event2;

public class GarraDorResult extends Event2 {
    private String message;
    private boolean passed;
    private GarraDorResp response;

    public GarraDorResult(GarraDorResp result) {
        super("garraDorResult");
        response = result;
    }

    public GarraDorResult(boolean passed, String message) {
        super("garraDorResult");
        this.passed = passed;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public GarraDorResp getResponse() {
        return response;
    }

    public boolean isPassed() {
        return passed;
    }
}
