package com.garrotor.capi;

import java.io.IOException;

/**
 * Why a content API call failed.
 */
public class VerveError {

    public enum Kind {
        /** The server could not be reached or answered with an error. */
        NETWORK,
        /** The server's answer could not be read. */
        DATA
    }

    private final Kind kind;
    private final String message;
    private final Exception exception;

    public VerveError(Kind kind, String message, Exception exception) {
        this.kind = kind;
        this.message = message;
        this.exception = exception;
    }

    public static VerveError createFromException(Exception e) {
        return new VerveError(e instanceof IOException ? Kind.NETWORK : Kind.DATA, e.getMessage(), e);
    }

    public Kind getKind() {
        return kind;
    }

    public String getMessage() {
        return message;
    }

}
