/*
 * Builds a profile from a Weibo users/show JSON reply. It fills the common profile fields and adds
 * city, province and the HD avatar URL, so the user info arrives as one object.
 */
package com.jalvozo.xunyu.share.auth.info;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboUserInfo extends UserProfile{
    private String city;
    private String avatarHd;
    private String province;

    /**
     * Every field read here is required. getLong and getString throw JSONException if one is
     * missing, and fetchUserInfo turns that into onError.
     */
    public static WeiboUserInfo parse(JSONObject jsonObject) throws JSONException {
        WeiboUserInfo info = new WeiboUserInfo();
        // The id is read as a number and stored as text, so a numeric 42 becomes "42"; a value
        // that cannot be read as a long throws JSONException.
        info.setUserId(String.valueOf(jsonObject.getLong("id")));
        info.setNickname(jsonObject.getString("screen_name"));
        String gender = jsonObject.getString("gender");
        // Maps the gender letter to a code: "m" gives 1, "f" gives 2, and any other value gives 0.
        if(TextUtils.equals(gender, "m")){
            info.setGender(1);
        } else if(TextUtils.equals(gender, "f")){
            info.setGender(2);
        }else {
            info.setGender(0);
        }
        info.setAvatar(jsonObject.getString("profile_image_url"));
        info.setAvatarLarge(jsonObject.getString("avatar_large"));
        info.setAvatarHd(jsonObject.getString("avatar_hd"));
        info.setCity(jsonObject.getString("city"));
        info.setProvince(jsonObject.getString("province"));
        return info;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    public void setAvatarHd(String avatarHd) {
        this.avatarHd = avatarHd;
    }

    public String getAvatarHd() {
        return avatarHd;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getProvince() {
        return province;
    }
}
