/*
 * Carries the three audio routing flags of the calls across process boundaries as a Parcelable.
 * The flags travel as one boolean array and are read back by position, so the order (microphone
 * mute, speakerphone, Bluetooth SCO) must match in writeToParcel and createFromParcel.
 */
package zentera.sip.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Audio routing of the calls, as the service reads it from the AudioManager.
 */
public class MediaState implements Parcelable {
    public boolean isMicrophoneMute;
    public boolean isSpeakerphoneOn;
    public boolean isBluetoothScoOn;

    public MediaState(boolean microphoneMute, boolean speakerphoneOn, boolean bluetoothScoOn) {
        isMicrophoneMute = microphoneMute;
        isSpeakerphoneOn = speakerphoneOn;
        isBluetoothScoOn = bluetoothScoOn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array order fixes the indices createFromParcel reads: 0 is mute, 1 is speakerphone
        // and 2 is SCO.
        dest.writeBooleanArray(new boolean[]{isMicrophoneMute, isSpeakerphoneOn, isBluetoothScoOn});
    }

    public static final Parcelable.Creator<MediaState> CREATOR = new Parcelable.Creator<MediaState>() {
        public MediaState createFromParcel(Parcel in) {
            boolean[] values = in.createBooleanArray();
            return new MediaState(values[0], values[1], values[2]);
        }

        public MediaState[] newArray(int size) {
            return new MediaState[size];
        }
    };
}
