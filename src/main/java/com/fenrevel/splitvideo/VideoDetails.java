package com.fenrevel.splitvideo;

/**
 * One part to export: the source video and the part's span in milliseconds.
 */
public class VideoDetails {
    private final String videoPath;
    private final long startTime;
    private final long endTime;

    public VideoDetails(String videoPath, long startTime, long endTime) {
        this.videoPath = videoPath;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
