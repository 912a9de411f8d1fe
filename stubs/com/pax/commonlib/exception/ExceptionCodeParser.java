// Stands in for the maker's library (com.pax.commonlib), which is not to be had here: just the
// members that BaiFuTong and BaiFuTongException call.
package com.pax.commonlib.exception;

import java.util.HashMap;
import java.util.Map;

/** Holds the text for each exception code, as registered by the library's users. */
public class ExceptionCodeParser {

    private static final ExceptionCodeParser INSTANCE = new ExceptionCodeParser();

    private final Map<Integer, String> codeToMsg = new HashMap<>();

    private ExceptionCodeParser() {
    }

    public static ExceptionCodeParser getInstance() {
        return INSTANCE;
    }

    public synchronized void setExceptionCodeToMsgMapping(HashMap<Integer, String> mapping) {
        codeToMsg.putAll(mapping);
    }

    /** The registered text for the code, or the code itself where none is registered. */
    synchronized String parse(int code) {
        String msg = codeToMsg.get(code);
        return msg != null ? msg : String.valueOf(code);
    }
}
