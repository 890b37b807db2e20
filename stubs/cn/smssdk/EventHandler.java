// Stand-in for MobTech SMSSDK's cn.smssdk.EventHandler (SDK not served by any registry): receives
// the outcome of each SMSSDK request. result is SMSSDK.RESULT_COMPLETE (-1) on success, otherwise
// SMSSDK.RESULT_ERROR with a Throwable as data.
package cn.smssdk;

public abstract class EventHandler {
    public abstract void afterEvent(int event, int result, Object data);
}
