/*
 * Handles the skip-ad bridge command by calling skipAd on the view's display controller.
 */
package com.elmelia.ads.mp.bridge;

import java.util.Map;

class MraidCommandSkipAd extends MVDOCommand {

    public MraidCommandSkipAd(Map<String, String> params, MVDOWebView view) {
        super(params, view);
    }

    @Override
    void execute() {
        mView.getDisplayController().skipAd();
    }

}
