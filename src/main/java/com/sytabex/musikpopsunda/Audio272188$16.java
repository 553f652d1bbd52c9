/*
 * Receives the result of an HTML fetch for one AudioItem. Codes -1 and -3 store the error
 * description in the activity's lastBadHtml, and other codes are ignored. On success the activity,
 * item and metadata go to Audio272188.access$3100.
 */
package com.sytabex.musikpopsunda;

final class Audio272188$16 implements HtmlFetchTask.LoadCallback {
    final Audio272188 activity;
    final AudioItem item;
    
    Audio272188$16(Audio272188 paramActivity, AudioItem paramAudioItem) {
        this.activity = paramActivity;
        this.item = paramAudioItem;
    }
    
    @Override
    public final void onError(final String description, final int code) {
        switch (code) {
            case -1:
            case -3:
                this.activity.lastBadHtml = description;
        }
    }
    
    @Override
    public final void onLoaded(final TrackMetadata metadata) {
        Audio272188.access$3100(this.activity, this.item, metadata);
    }
}
