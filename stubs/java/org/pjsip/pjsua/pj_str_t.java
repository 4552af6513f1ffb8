// Stand-in for the native PJSIP string struct (pjsua JNI): holds a Java string.
package org.pjsip.pjsua;

public class pj_str_t {
    private final String mValue;

    public pj_str_t(String value) {
        mValue = value;
    }

    public String getPtr() {
        return mValue;
    }
}
