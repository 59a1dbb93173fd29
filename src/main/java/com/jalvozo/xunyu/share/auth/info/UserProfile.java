/*
 * Plain holder that a platform login fills with the user's id, nickname, gender code and two
 * avatar strings. Setters store values exactly as given.
 */
package com.jalvozo.xunyu.share.auth.info;

/**
 * A platform user's profile. Gender is 1 male, 2 female, 0 other.
 */
public class UserProfile {
    private String userId;
    private String nickname;
    /**
     * An unset gender is 0, the same code as other.
     */
    private int gender;
    private String avatar;
    private String avatarLarge;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatarLarge() {
        return avatarLarge;
    }

    public void setAvatarLarge(String avatarLarge) {
        this.avatarLarge = avatarLarge;
    }
}
