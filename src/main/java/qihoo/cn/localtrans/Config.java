/*
 * Switch that turns all Logger output on; it is off by default.
 */
package qihoo.cn.localtrans;

public class Config {
    public static boolean debugEnabled = false;
}
