/*
 * Carries one URL through RuleApplier; transUrl is set only when success becomes true.
 */
package qihoo.cn.transrule;

public class TransResult {

	public String originalUrl;
	public String transUrl;
	public boolean success;
	
}
