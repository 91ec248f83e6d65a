package com.elmelia.ads.mp.bridge;

import java.util.Map;

/**
 * Forwards the auto-close command from the web view to its display controller; parameter value
 * "on" turns auto close on, anything else turns it off.
 */
class MraidCommandAutoCloseAd extends MVDOCommand {

    public MraidCommandAutoCloseAd(Map<String, String> params, MVDOWebView view) {
        super(params, view);
    }

    @Override
    void execute() {
        mView.getDisplayController().autoCloseAd("on".equalsIgnoreCase(mParams.get("value")));
    }

}
