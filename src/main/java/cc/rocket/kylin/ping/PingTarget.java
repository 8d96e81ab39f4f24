/*
 * Plain holder for one ping target, with private fields behind accessors that store and return
 * values unchecked.
 */
package cc.rocket.kylin.ping;

public class PingTarget {

    private int maxDelay;

    private String ip;

    private int groupId;

    /**
     * loss is held as text, unlike the int delays, and nothing here parses it.
     */
    private String loss;

    /**
     * creationDate has a setter but no getter, so this class keeps it without giving it back.
     */
    private String creationDate;

    private int type;

    /**
     * The three delays are set separately; nothing keeps min at most avg at most max.
     */
    private int avgDelay;

    private int minDelay;

    /**
     * The port is also text and is not checked.
     */
    private String port;

    private int dialup;

    public int getDialup() {
        return dialup;
    }

    public void setDialup(int dialup) {
        this.dialup = dialup;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPort() {
        return port;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setLoss(String loss) {
        this.loss = loss;
    }

    public void setMinDelay(int minDelay) {
        this.minDelay = minDelay;
    }

    public String getIp() {
        return ip;
    }

    public void setAvgDelay(int avgDelay) {
        this.avgDelay = avgDelay;
    }

    public int getMinDelay() {
        return minDelay;
    }

    public void setMaxDelay(int maxDelay) {
        this.maxDelay = maxDelay;
    }

    public int getAvgDelay() {
        return avgDelay;
    }

    public int getMaxDelay() {
        return maxDelay;
    }

    public String getLoss() {
        return loss;
    }
}
