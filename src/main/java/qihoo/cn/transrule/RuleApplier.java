/*
 * Runs a host's list of rule indexes, in order, over one TransResult, each rule rewriting the
 * output of the one before.
 */
package qihoo.cn.transrule;

import android.text.TextUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RuleApplier {

	private static final String TAG = TransRuleManager.class.getSimpleName(); 
	private boolean ready = false;
	List<TransRule> rules;
	
	public RuleApplier(List<TransRule> rules){
		this.rules = rules;
		ready = true;
	}
	
	/**
	 * Each rid is parsed as an index into rules, so a non-numeric or out-of-range id throws.
	 * Returns tr untouched when it is null or has no originalUrl.
	 */
	public TransResult applyRules(String[] rids, TransResult tr) throws JSONException{
		if(isReady() && tr!=null && !TextUtils.isEmpty(tr.originalUrl)){
			String url = tr.originalUrl;
			for(int i = 0; i < rids.length; i++){
				TransRule r = this.rules.get(Integer.valueOf(rids[i]));
				// regex replacement for this rule
				url = url.replaceAll(r.query, r.replacement);
				if(1 == r.preprocess){
					JSONObject params = new JSONObject(); 
					// bookid comes from the original URL, not the rewritten one; prefixid is
					// integer division, e.g. bookid 12345 with prefixRules 1000 gives 12.
					String bookid = extractFirstGroup(tr.originalUrl, r.query);
					params.put("bookid", bookid);
					params.put("prefixid", String.valueOf(Integer.valueOf(bookid) / Integer.valueOf(r.prefixRules)));
					url = replaceTemplate(params, url);
				}
			}
			tr.transUrl = url;
			tr.success = true;
		}
		return tr;
	}
	
	public boolean isReady(){
		return ready;
	}
	
	/**
	 * Every {name} in the template must be bookid or prefixid, or getString throws JSONException.
	 */
	private String replaceTemplate(JSONObject params, String template) throws JSONException{
		Pattern ptn = Pattern.compile("\\{([^{}]+)\\}");
		Matcher m = ptn.matcher(template);
		String g = "";
		while(m.find()){
			g = m.group(1);
			template = template.replaceAll("\\{" + g + "\\}", Matcher.quoteReplacement(params.getString(g)));
		}
		return template;
	}
	
	private String extractFirstGroup(String content, String regex){
		String first = null;
		Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(content);
        if(m.find()){
            first = m.group(1);
        }
        return first;
	}
}
