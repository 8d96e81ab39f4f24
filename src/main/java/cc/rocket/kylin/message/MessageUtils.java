/*
 * Posts payment outcomes to a Handler as reused Messages: what=2 signals success, and what=1
 * signals failure with optional message text in obj.
 */
package cc.rocket.kylin.message;

import android.os.Handler;
import android.os.Message;

public class MessageUtils {
    public static void sendSuccess(Handler handler) {
        Message msg = handler.obtainMessage();
        msg.what = 2;
        handler.sendMessage(msg);
    }

    public static void sendFailure(Handler handler, String extra) {
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.obj = extra;
        handler.sendMessage(msg);
    }
}
