/*
 * Stand-in for the share SDK, which no registry serves: the share targets the app lists.
 * ShareAction hands every share to Android's share chooser, so these only name the targets.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA,
    WEIXIN,
    WEIXIN_CIRCLE,
    WEIXIN_FAVORITE,
    QQ,
    QZONE
}
