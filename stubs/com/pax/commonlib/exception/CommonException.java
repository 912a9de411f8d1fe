// Stands in for the maker's library (com.pax.commonlib), which is not to be had here: just the
// members that BaiFuTong and BaiFuTongException call.
package com.pax.commonlib.exception;

/**
 * A checked exception that carries an int code; its message is the text that
 * ExceptionCodeParser holds for that code, or the code itself where none is registered.
 */
public class CommonException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int exceptionCode;

    public CommonException(int exceptionCode) {
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }

    @Override
    public String getMessage() {
        return ExceptionCodeParser.getInstance().parse(exceptionCode);
    }
}
