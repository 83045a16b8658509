/*
 * Holds one task's counters, caps and progress as a plain value object, read and written through
 * its getters and setters.
 */
package com.brirefen.fruitapp.utils;

/**
 * One daily task: its impression and click counters, its state ("Start", "Resume", "Completed" or
 * "Failed"), the topics read for it and the time it ended.
 */
public class Task {
    private int clicks;
    private int impressions;
    private int maxClicks;
    private int maxImpressions;
    private String state;
    private String readTopics;
    private String timeStamp;

    /**
     * Builds a task that has not begun: zero clicks and impressions, state "Start", no topics read
     * and time stamp "none". The caps come impressions first, then clicks, which is the reverse of
     * the full constructor's order, so swapping the arguments here would swap the two caps.
     */
    public Task(int maxImpressions, int maxClicks) {
        this(0, 0, maxClicks, maxImpressions, "Start", "", "none");
    }

    /**
     * Stores every value as given and checks none of them, so a count above its cap or a state
     * outside the four listed ones is kept.
     */
    public Task(int clicks, int impressions, int maxClicks, int maxImpressions, String state, String readTopics, String timeStamp) {
        this.clicks = clicks;
        this.impressions = impressions;
        this.maxClicks = maxClicks;
        this.maxImpressions = maxImpressions;
        this.state = state;
        this.readTopics = readTopics;
        this.timeStamp = timeStamp;
    }

    public int getClicks() {
        return clicks;
    }

    public void setClicks(int clicks) {
        this.clicks = clicks;
    }

    public int getImpressions() {
        return impressions;
    }

    public void setImpressions(int impressions) {
        this.impressions = impressions;
    }

    public int getMaxClicks() {
        return maxClicks;
    }

    public void setMaxClicks(int maxClicks) {
        this.maxClicks = maxClicks;
    }

    public int getMaxImpressions() {
        return maxImpressions;
    }

    public void setMaxImpressions(int maxImpressions) {
        this.maxImpressions = maxImpressions;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getReadTopics() {
        return readTopics;
    }

    public void setReadTopics(String readTopics) {
        this.readTopics = readTopics;
    }

    /**
     * The time stamp has no setter, so it keeps the value it was built with.
     */
    public String getTimeStamp() {
        return timeStamp;
    }
}
