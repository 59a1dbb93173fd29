/*
 * Push message model that fastjson fills from the snake_case keys of a notification's custom
 * content. It is parcelable so it can travel inside an Intent bundle. openType selects the action
 * in PushMessageDispatcher, and openPayload is a JSON string of its own that gets parsed a second
 * time there.
 */
package com.jalvozo.xunyu.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class PushMsg implements Parcelable {
    @JSONField(name = "view_type")
    public int viewType;
    @JSONField(name = "view_payload")
    public String viewPayload;
    @JSONField(name = "open_type")
    public int openType;
    @JSONField(name = "open_payload")
    public String openPayload;
    @JSONField(name = "url")
    public String url;

    /**
     * fastjson builds instances through this no-argument constructor before setting fields.
     */
    public PushMsg() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly. Reordering
        // one side makes every later field read the wrong value.
        dest.writeInt(this.viewType);
        dest.writeString(this.viewPayload);
        dest.writeInt(this.openType);
        dest.writeString(this.openPayload);
        dest.writeString(this.url);
    }

    protected PushMsg(Parcel in) {
        this.viewType = in.readInt();
        this.viewPayload = in.readString();
        this.openType = in.readInt();
        this.openPayload = in.readString();
        this.url = in.readString();
    }

    public static final Creator<PushMsg> CREATOR = new Creator<PushMsg>() {
        @Override
        public PushMsg createFromParcel(Parcel source) {
            return new PushMsg(source);
        }

        @Override
        public PushMsg[] newArray(int size) {
            return new PushMsg[size];
        }
    };
}
