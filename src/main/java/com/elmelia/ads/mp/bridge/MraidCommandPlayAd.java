package com.elmelia.ads.mp.bridge;

import java.util.Map;

/**
 * Forwards the play-ad command (parameters url and videoId) from the web view to its display
 * controller.
 */
class MraidCommandPlayAd extends MVDOCommand {

    public MraidCommandPlayAd(Map<String, String> params, MVDOWebView view) {
        super(params, view);
    }

    @Override
    void execute() {
        mView.getDisplayController().playAd(mParams.get("url"), mParams.get("videoId"));
    }

}
