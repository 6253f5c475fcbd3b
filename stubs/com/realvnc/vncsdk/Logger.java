// Stand-in for the proprietary screen-sharing SDK's logger (com.realvnc.vncsdk.Logger): the SDK's
// messages would go to the Android log; this stand-in writes none.
package com.realvnc.vncsdk;

public class Logger {
    public static void createAndroidLogger() {
    }
}
