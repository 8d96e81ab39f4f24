/*
 * Plain holder for one content item. The getters and setters read and write its public fields
 * directly, with no checks or conversions, so both ways of access see the same values.
 */
package cc.rocket.kylin.model;

public class ContentDetail {

    public String title;
    /**
     * Kept as the text it was given; nothing here parses it.
     */
    public String publishTime;
    public int id;
    public int playTimes;
    public String summary;
    public int type;
    /**
     * picUrl and webUrl are stored as plain strings and are not checked.
     */
    public String picUrl;
    public String webUrl;
    /**
     * up and down are plain ints with no bounds.
     */
    public int up;
    public String source;
    public int down;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setPlayTimes(int playTimes) {
        this.playTimes = playTimes;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSummary() {
        return summary;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setUp(int up) {
        this.up = up;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setDown(int down) {
        this.down = down;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public int getPlayTimes() {
        return playTimes;
    }

    public int getType() {
        return type;
    }

    public int getUp() {
        return up;
    }

    public int getDown() {
        return down;
    }
}
