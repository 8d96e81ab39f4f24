/*
 * Plain holder for one feedback case, with private fields behind getters and setters that store
 * and return values as given. createTime stays text, and unread is an int.
 */
package cc.rocket.kylin.model;

public class FeedbackCase {

    private String createTime;
    private int caseId;
    private String title;
    private int unread;

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getCaseId() {
        return caseId;
    }

    public void setCaseId(int caseId) {
        this.caseId = caseId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getTitle() {
        return title;
    }
}
