/*
 * Holds three explanation strings from one locale's entry in the settings file; the parser passes
 * an empty string, not null, for a missing line.
 */
package com.bellevo.appclonemultiaccount.upgrade.cloud;

/**
 * The three lines that explain a new version, in one language.
 */
public class NewVersionExplainBean {
    private final String exampleA;
    private final String exampleB;
    private final String exampleC;

    public NewVersionExplainBean(String exampleA, String exampleB, String exampleC) {
        this.exampleA = exampleA;
        this.exampleB = exampleB;
        this.exampleC = exampleC;
    }

    public String getExampleA() {
        return exampleA;
    }

    public String getExampleB() {
        return exampleB;
    }

    public String getExampleC() {
        return exampleC;
    }
}
