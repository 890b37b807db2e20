/*
 * Holds one regex rewrite; prefixRules is stored only when preprocess is nonzero, and the
 * four-argument constructor always marks the rule valid.
 */
package qihoo.cn.transrule;

public class TransRule {

	private static final String TAG = TransRuleManager.class.getSimpleName();
	
	String query;
	String replacement;
	int preprocess;
	String prefixRules;
	private boolean valid = false;
	
	private TransRule(){
	}
	protected TransRule(String query, String replacement, int isPeprocess, String prefixRules){		
		this.query = query;
		this.replacement = replacement;
		this.preprocess = isPeprocess;
		if(this.preprocess!=0){
			this.prefixRules = prefixRules;
		}
		valid = true;
	}	
	public boolean isValid() {
		return valid;
	}
}
