/*
 * Gives the identity OCR detector an enablement check that runs AlmightyPuppetImpl's ensureStarted
 * and returns its Boolean result whenever the superclass calls it.
 */
package app.ocr;

import almighty.puppet.AlmightyPuppetImpl;
import xmg.mobilebase.almighty.ai_biz.ocr.IdentityOcrDetectImpl;

public class OcrAlmightyImpl extends IdentityOcrDetectImpl {

    public OcrAlmightyImpl() {
        super(() -> isOcrEnabled());
    }

    private static Boolean isOcrEnabled() {
        return AlmightyPuppetImpl.getInstance().ensureStarted();
    }
}
