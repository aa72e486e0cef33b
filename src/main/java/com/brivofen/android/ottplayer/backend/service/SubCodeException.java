package com.brivofen.android.ottplayer.backend.service;

/**
 * A backend error reported to the caller by its ErrorBody subcode (e.g. 200003, 200019).
 */
public class SubCodeException extends Exception {
    private final int subcode;

    public SubCodeException(int subcode) {
        super("subcode " + subcode);
        this.subcode = subcode;
    }

    public int getSubcode() {
        return subcode;
    }
}
