/*
 * Bundles a page position, the page HTML list and one HTML string; the list reference is stored as
 * given, so later changes by the sender are visible to receivers.
 */
package com.example.win.koo.event;

import java.util.List;

/**
 * 点击事件
 * 书页位置
 * 内容列表
 * 内容
 */

public class ReadEPUBEvent {
    public int position;
    public List<String>htmlList;
    public String html;

    public ReadEPUBEvent(int position, List<String> htmlList, String html) {
        this.position = position;
        this.htmlList = htmlList;
        this.html = html;
    }

    public int getPosition() {
        return position;
    }

    public List<String> getHtmlList() {
        return htmlList;
    }

    public String getHtml() {
        return html;
    }
}
