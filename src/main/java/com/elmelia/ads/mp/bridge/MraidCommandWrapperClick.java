/*
 * Handles the wrapper-click bridge command by calling wrapperClick on the view's display
 * controller.
 */
package com.elmelia.ads.mp.bridge;

import java.util.Map;

class MraidCommandWrapperClick extends MVDOCommand {

    public MraidCommandWrapperClick(Map<String, String> params, MVDOWebView view) {
        super(params, view);
    }

    @Override
    void execute() {
        mView.getDisplayController().wrapperClick();
    }

}
