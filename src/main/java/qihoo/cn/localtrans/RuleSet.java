package qihoo.cn.localtrans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import qihoo.cn.localtrans.rule.Rule;

/**
 * 书站精准翻译库的规则集.
 * 每个站对应一个规则集.
 * <p/>
 * 一个规则集中可以配置一组规则,这种规则根据优先级进行分组.一个分组中,可能有多条规则.
 * 这样翻译的时候,就按优先级逐组的去尝试翻译.如果本组翻译成功,就不再继续尝试.
 */
public class RuleSet {
    List<List<Rule>> ruleGroups = new ArrayList<>();

    /**
     * Keyed by priority, so adding the same priority twice keeps only the last list.
     */
    HashMap<Integer, PriorityEntry> pendingRules = new HashMap<>();

    RuleSet() {
    }

    public void addRules(int priority, List<Rule> rules) {
        if (null == rules || rules.size() == 0) {
            return;
        }
        pendingRules.put(priority, new PriorityEntry(priority, rules));
    }

    /**
     * Moves the pending groups into ruleGroups in ascending priority value, so lower values are
     * tried first. pendingRules is emptied afterwards, so a later load (a rule update) can add
     * groups to the same set.
     */
    public void sortRules() {
        if (null == pendingRules || pendingRules.size() == 0) {
            return;
        }
        PriorityEntry[] tmpArray = new PriorityEntry[pendingRules.size()];
        tmpArray = pendingRules.values().toArray(tmpArray);
        Arrays.sort(tmpArray, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return comparePriority((PriorityEntry) lhs, (PriorityEntry) rhs);
            }

            public int comparePriority(PriorityEntry l, PriorityEntry r) {
                return l.priority - r.priority;
            }
        });
        for (PriorityEntry entry : tmpArray) {
            ruleGroups.add(entry.rules);
        }
        pendingRules.clear();
    }

    public int size() {
        return ruleGroups.size();
    }

    /**
     * Index 0 is the group with the lowest priority value.
     */
    public List<Rule> getRules(int idx) {
        return ruleGroups.get(idx);
    }

    class PriorityEntry {
        int priority;
        List<Rule> rules;

        PriorityEntry(int p, List<Rule> rs) {
            priority = p;
            rules = rs;
        }
    }
}
