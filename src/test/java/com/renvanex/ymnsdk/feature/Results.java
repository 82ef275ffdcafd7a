/*
 * Keeps, in arrival order and under its own lock, each result that sendResult passes to it as
 * "code message", so tests can read a copy from all() or only the codes.
 */
package com.renvanex.ymnsdk.feature;

import java.util.ArrayList;
import java.util.List;

/**
 * A host's result listener that keeps every result as "code message".
 */
public class Results implements YmnPluginWrapper.ResultListener {
    private final List<String> results = new ArrayList<>();

    @Override
    public synchronized void onResult(YmnPluginWrapper plugin, int code, String message) {
        results.add(code + " " + message);
    }

    public synchronized List<String> all() {
        return new ArrayList<>(results);
    }

    public synchronized List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (String result : results) {
            // The code is the text before the first space, for example "1 unpaid" gives 1, and it
            // always parses because onResult wrote it from an int.
            codes.add(Integer.valueOf(result.split(" ")[0]));
        }
        return codes;
    }
}
