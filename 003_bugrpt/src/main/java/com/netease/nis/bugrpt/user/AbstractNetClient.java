package com.netease.nis.bugrpt.user;

import android.util.Pair;

/**
 * Transport for the crash and startup uploads; HttpNetClient is the default, an app may set its own.
 */
public interface AbstractNetClient {

    /** POSTs the form data to the url; returns (HTTP status, body), or null when nothing came back. */
    Pair<Integer, String> send(String url, String data, int timeoutMillis);
}
