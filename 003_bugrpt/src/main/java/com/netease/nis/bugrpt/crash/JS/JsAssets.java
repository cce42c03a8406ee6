package com.netease.nis.bugrpt.crash.JS;

/**
 * The script injected into monitored WebViews and its key; both are hidden and stay blank.
 */
public final class JsAssets {

    public static final String ENCRYPTED_SCRIPT = "";

    public static final String SCRIPT_KEY = "";
}
