// Stand-in for the microblog app's SDK: the text part of a share message.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
