/*
 * Carries one HTML string; the field is public and also readable through getHtml.
 */
package com.example.win.koo.event;

public class CaptureEvent {
    public String html;
    public CaptureEvent(String html){
        this.html=html;
    }

    public String getHtml() {
        return html;
    }
}
