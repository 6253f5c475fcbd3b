// Stand-in for the desk-phone vendor's device SDK class com.base.GMI.GMIInstance: only its type is
// used (InnerWebview.setJavascriptInterface), no member is called.
package com.base.GMI;

public class GMIInstance {
}
