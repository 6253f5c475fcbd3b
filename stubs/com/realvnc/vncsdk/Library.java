// Stand-in for the proprietary screen-sharing SDK (com.realvnc.vncsdk), which is not served here.
// The SDK cannot run without its licence, which this stand-in never holds: init always fails.
package com.realvnc.vncsdk;

public class Library {
    public enum EventLoopType { ANDROID }

    public static class VncException extends Exception {
        public VncException(String message) {
            super(message);
        }
    }

    public static void init(EventLoopType eventLoopType) throws VncException {
        throw new VncException("no screen-sharing licence");
    }
}
