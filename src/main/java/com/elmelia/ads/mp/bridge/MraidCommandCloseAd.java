package com.elmelia.ads.mp.bridge;

import java.util.Map;

/**
 * Forwards the close-ad command from the web view to its display controller.
 */
class MraidCommandCloseAd extends MVDOCommand {

    public MraidCommandCloseAd(Map<String, String> params, MVDOWebView view) {
        super(params, view);
    }

    @Override
    void execute() {
        mView.getDisplayController().closeAd();
    }

}
