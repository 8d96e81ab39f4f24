package cc.rocket.kylin.ping;

public class PingTarget {

    private int vipLevel;

    private String nickname;

    private int level;

    private String avatar;

    private String serial;

    private int score;

    private int coins;

    private int rank;

    private String region;

    private int ticketCount;

    public int getTicketCount() {
        return ticketCount;
    }

    public void setTicketCount(int ticketCount) {
        this.ticketCount = ticketCount;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public int getLevel() {
        return level;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getScore() {
        return score;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getNickname() {
        return nickname;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public int getRank() {
        return rank;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public int getCoins() {
        return coins;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public String getAvatar() {
        return avatar;
    }
}
