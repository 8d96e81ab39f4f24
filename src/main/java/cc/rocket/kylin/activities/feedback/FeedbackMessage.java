/*
 * Holds one message of a case thread: an owner code, the text, the case id and a time string. The
 * dialog adapter reads the owner, the text and the time.
 */
package cc.rocket.kylin.activities.feedback;

public class FeedbackMessage {
	private int owner;
	private String content;
	private int caseId = 0;
	private String time;
	public String getContent(){
		return this.content;
	}
	
	public void setCaseId(int caseId){
		this.caseId = caseId;
	}
	
	public void setContent(String content){
		this.content = content;
	}
	
	public String getTime(){
		return time;
	}
	
	public void setOwner(int owner){
		this.owner = owner;
	}
	
	public void setTime(String time){
		this.time = time;
	}
	public int getOwner(){
		return owner;
	}
}
