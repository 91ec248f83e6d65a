package com.elmelia.ads.mp.bridge;

import java.util.Map;

/**
 * A command the overlay page sends, with its query parameters, run against the web view that
 * received it.
 */
abstract class MVDOCommand {

    protected Map<String, String> mParams;
    protected MVDOWebView mView;

    public MVDOCommand(Map<String, String> params, MVDOWebView view) {
        mParams = params;
        mView = view;
    }

    abstract void execute();

}
