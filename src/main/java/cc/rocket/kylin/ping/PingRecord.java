/*
 * One UDP probe: its id, send time and reply time in ms, where endTime 0 means no reply.
 */
package cc.rocket.kylin.ping;

public class PingRecord {
    public int id;
    public long startTime;
    public long endTime;
    
     @Override
     public String toString() {
         return "id:" + id + " start_time:" + startTime + " end_time:" + endTime;
     }
}
