/*
 * Carries one push message between the push service and an app. It crosses process boundaries as a
 * Parcelable: writeToParcel writes the nine fields in a fixed order, and the Parcel constructor,
 * called through CREATOR, reads them back in that same order. toString turns the same fields into
 * a JSON object. Only type and ext can change after construction.
 */
package com.lanveria.android.push.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息
 * <p>
 * 推送服务交给应用的消息(Intent的extra "msg"/"message"),可跨包传递。
 */
public class LanveriaPushMessage implements Parcelable {
    private long msgid;
    /**
     * The string fields start as "" so that a message built with the no-arg constructor writes
     * empty strings rather than nulls. The nine-argument constructor stores whatever it is given,
     * including null.
     */
    private String appid = "";
    private int type;
    private String title = "";
    private String content = "";
    private String action = "";
    private String link = "";
    private String time = "";
    private String ext = "";

    public LanveriaPushMessage() {
    }

    public LanveriaPushMessage(long msgid, String appid, int type, String title, String content,
                               String action, String link, String time, String ext) {
        this.msgid = msgid;
        this.appid = appid;
        this.type = type;
        this.title = title;
        this.content = content;
        this.action = action;
        this.link = link;
        this.time = time;
        this.ext = ext;
    }

    protected LanveriaPushMessage(Parcel in) {
        // The Java evaluation order of the arguments makes the reads run left to right. That order
        // must match writeToParcel exactly: long, string, int, then six strings. Reordering either
        // side would shift every later field.
        this(in.readLong(), in.readString(), in.readInt(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString());
    }

    /**
     * Android looks up this static field by name to unparcel the message in the receiving process,
     * so it must stay public, static and named CREATOR.
     */
    public static final Creator<LanveriaPushMessage> CREATOR = new Creator<LanveriaPushMessage>() {
        @Override
        public LanveriaPushMessage createFromParcel(Parcel in) {
            return new LanveriaPushMessage(in);
        }

        @Override
        public LanveriaPushMessage[] newArray(int size) {
            return new LanveriaPushMessage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(msgid);
        dest.writeString(appid);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(action);
        dest.writeString(link);
        dest.writeString(time);
        dest.writeString(ext);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    public long getMsgid() {
        return msgid;
    }

    public String getAppid() {
        return appid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    /**
     * 消息的JSON文本,点击通知时交给启动Activity,也作为透传数据转发
     */
    @Override
    public String toString() {
        // If any field is null, JSONObject.put drops that key, so the JSON then lacks it instead
        // of holding a null. The JSONException catch covers put's checked exception; the object is
        // still returned with whatever keys were added before it.
        JSONObject object = new JSONObject();
        try {
            object.put("msgid", msgid);
            object.put("appid", appid);
            object.put("type", type);
            object.put("title", title);
            object.put("content", content);
            object.put("action", action);
            object.put("link", link);
            object.put("time", time);
            object.put("ext", ext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
