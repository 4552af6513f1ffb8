// Stand-in for the native PJSIP call info struct (pjsua JNI): the state of one call.
package org.pjsip.pjsua;

public class pjsua_call_info {
    public int id;
    public int acc_id;
    public int state;
    public int last_status;
    public int media_status;
    public boolean incoming;
    public String remote_info;
    int peer = -1;

    void copyTo(pjsua_call_info info) {
        info.id = id;
        info.acc_id = acc_id;
        info.state = state;
        info.last_status = last_status;
        info.media_status = media_status;
        info.incoming = incoming;
        info.remote_info = remote_info;
    }
}
