/*
 * Pairs a rule type with its value as two strings named like their JSON keys. Nothing here gives
 * either string a meaning.
 */
package com.lordevia.wrapper;

public class SBMessageRule {

    private String rule_type;
    private String value;

    public SBMessageRule() {
    }

    public String getRule_type() {
        return rule_type;
    }

    public void setRule_type(String rule_type) {
        this.rule_type = rule_type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
