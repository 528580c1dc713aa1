package com.obnoro.tvbrowser.fragment.playhistory.model;

/**
 * The progress of one episode as the web page gets it (Gson: the field names are the JSON keys).
 */
public class EpisodeProgress {

    private final int episodeNumber;
    private final int position;
    private final int duration;
    private final String date;

    public EpisodeProgress(int episodeNumber, int position, int duration, String date) {
        this.episodeNumber = episodeNumber;
        this.position = position;
        this.duration = duration;
        this.date = date;
    }
}
