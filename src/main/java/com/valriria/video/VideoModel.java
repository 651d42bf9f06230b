/*
 * Holds one list entry for VideoAdapter. The seven-argument constructor builds a video with its
 * title, type, thumbnail, and playback, share and download URLs, setting ads to "NO". The
 * one-argument constructor builds an ad placeholder whose other fields stay null.
 */
package com.valriria.video;

class VideoModel {

    private String id;
    private String title;
    private String urlVideo;
    private String shareVideoUrl;
    private String thumbnail;
    private String type;
    private String ads;
    private String downloadUrl;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    VideoModel(String id, String title, String type, String thumbnail, String urlVideo, String shareVideoUrl, String downloadUrl) {

        this.id = id;
        this.title = title;
        this.type = type;
        this.thumbnail = thumbnail;
        this.urlVideo = urlVideo;
        this.shareVideoUrl = shareVideoUrl;
        this.downloadUrl = downloadUrl;
        ads = "NO";
    }

    /**
     * Only ads is set here; the getters for the video fields return null, so such an entry has to
     * carry "ADS" so that the adapter never binds it as a video.
     */
    VideoModel(String ads) {

        this.ads = ads;
    }

    String getAds() {
        return ads;
    }

    public String getId() {
        return id;
    }

    String getTitle() {
        return title;
    }

    String getType() {
        return type;
    }

    String getThumbnail() {
        return thumbnail;
    }

    String getUrlVideo() {
        return urlVideo;
    }

    String getShareVideoUrl() {
        return shareVideoUrl;
    }

}
