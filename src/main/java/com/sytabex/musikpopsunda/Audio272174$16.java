package com.sytabex.musikpopsunda;

final class Audio272174$16 implements RemoteTrackInfoTask.DownloadListener {
    final Audio272174 owner;
    final AudioItem item;

    Audio272174$16(Audio272174 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackResult(TrackResult trackResult) {
        owner.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -1:
            case -3:
                owner.lastBadHtml = html;
                break;
        }
    }
}
