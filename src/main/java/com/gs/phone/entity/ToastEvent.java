/*
 * Carries a toast request across processes as a Parcelable: an integer event id such as the
 * constants 1 to 8, or -1 when unset, optional message parts with an insertion index, and older
 * account, number and content fields kept through deprecated members. makeToastStr splices a
 * caller-supplied string into the parts, and the Parcel constructor rebuilds an instance from the
 * fields writeToParcel writes, in the same order.
 */
package com.gs.phone.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class ToastEvent implements Parcelable
{
    public static final Creator<ToastEvent> CREATOR = new Creator<ToastEvent>() {
        public ToastEvent createFromParcel(Parcel in) {
            return new ToastEvent(in);
        }

        public ToastEvent[] newArray(int size) {
            return new ToastEvent[size];
        }
    };
    public static final int RECORDING_UNAVAILABLE_PATH = 1;
    public static final int RECORDING_FINISHED = 2;
    public static final int RECORDING_ENCODE_FAIL = 3;
    public static final int SAVE_RECORDING_FILE_FAIL = 4;
    public static final int SAVE_RECORDING_PATH_INVAILD = 5;
    public static final int RECORDING_FAILED = 6;
    public static final int NO_SPACE_STOP_RECORDING = 7;
    public static final int AOC_MSG = 8;
    /**
     * A mResPosition of -1 matches no loop index in makeToastStr, so by default the extra text is
     * left out when parts exist.
     */
    private int mEventId = -1;
    private int mResPosition = -1;
    private String[] mOtherStr = null;
    private int mAccountId;
    private String mNumber;
    private String mIPVTContent;

    public ToastEvent() {
    }

    public ToastEvent(int eventId) {
        this.mEventId = eventId;
    }

    /**
     * With no trailing arguments Java passes an empty array, not null, so makeToastStr then
     * returns an empty string rather than the extra text.
     */
    public ToastEvent(int eventId, int resPosition, String... otherStr) {
        this.mEventId = eventId;
        this.mResPosition = resPosition;
        this.mOtherStr = otherStr;
    }

    /**
     * The deprecated constructors leave mResPosition at -1 and mOtherStr null, so makeToastStr
     * returns the extra text unchanged for them.
     */
    @Deprecated
    public ToastEvent(int eventId, int accountId, String number) {
        this.setEventId(eventId);
        this.setAccountId(accountId);
        this.setNumber(number);
    }

    @Deprecated
    public ToastEvent(int eventId, int accountId) {
        this.setEventId(eventId);
        this.setAccountId(accountId);
    }

    @Deprecated
    public ToastEvent(int eventId, String IPVTContent) {
        this.setEventId(eventId);
        this.setIPVTContent(IPVTContent);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; createStringArray
     * restores a null array as null, keeping the null branch of makeToastStr.
     */
    protected ToastEvent(Parcel in) {
        this.mEventId = in.readInt();
        this.mResPosition = in.readInt();
        this.mOtherStr = in.createStringArray();
        this.mAccountId = in.readInt();
        this.mNumber = in.readString();
        this.mIPVTContent = in.readString();
    }

    public void setEventId(int eventId) {
        this.mEventId = eventId;
    }

    public int getEventId() {
        return this.mEventId;
    }

    @Deprecated
    public void setAccountId(int accountId) {
        this.mAccountId = accountId;
    }

    @Deprecated
    public int getAccountId() {
        return this.mAccountId;
    }

    @Deprecated
    public void setNumber(String number) {
        this.mNumber = number;
    }

    @Deprecated
    public String getNumber() {
        return this.mNumber;
    }

    @Deprecated
    public void setIPVTContent(String IPVTContent) {
        this.mIPVTContent = IPVTContent;
    }

    @Deprecated
    public String getIPVTContent() {
        return this.mIPVTContent;
    }

    public String[] getMsg() {
        return this.mOtherStr;
    }

    public void setMsg(String... msgs) {
        this.mOtherStr = msgs;
    }

    public String toString() {
        return "ToastEvent{mEventId=" + this.mEventId + ", mResPosition=" + this.mResPosition + ", mOtherStr=" + Arrays.toString(this.mOtherStr) + ", mAccountId=" + this.mAccountId + ", mNumber=\'" + this.mNumber + '\'' + ", mIPVTContent=\'" + this.mIPVTContent + '\'' + '}';
    }

    /**
     * Example: parts {"Call ", " ended"} with mResPosition 1 and xtra "Bob" give "Call Bob ended";
     * a position at or past the array length leaves xtra out.
     */
    public String makeToastStr(String xtra) {
        if(this.mOtherStr == null) {
            return xtra;
        } else {
            StringBuilder sb = new StringBuilder();

            // The extra text is inserted before the part at mResPosition
            for(int i = 0; i < this.mOtherStr.length; ++i) {
                if(this.mResPosition == i) {
                    sb.append(xtra);
                }

                sb.append(this.mOtherStr[i]);
            }

            return sb.toString();
        }
    }

    public String makeToastStr(Context context, int xtraStrRes) {
        return this.makeToastStr(context.getString(xtraStrRes));
    }

    /**
     * mResPosition and the message parts are not cleared, and the number and content become empty
     * strings rather than null.
     */
    public void resetInfo() {
        this.mEventId = -1;
        this.mAccountId = -1;
        this.mIPVTContent = "";
        this.mNumber = "";
    }

    /**
     * Returns 0 because the parcel holds only ints and strings, no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mEventId);
        dest.writeInt(this.mResPosition);
        dest.writeStringArray(this.mOtherStr);
        dest.writeInt(this.mAccountId);
        dest.writeString(this.mNumber);
        dest.writeString(this.mIPVTContent);
    }
}
