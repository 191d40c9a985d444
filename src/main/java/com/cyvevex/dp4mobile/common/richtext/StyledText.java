/*
 * Mutable holder for a label, hint, footer and a list of TextRun entries; every field starts null,
 * and setRuns keeps the given list reference, so later changes to that list show through getRuns.
 */
package com.cyvevex.dp4mobile.common.richtext;

import java.util.List;

public class StyledText {
    private String label;
    private String hint;
    private String footer;
    private List<TextRun> runs;

    public String getLabel() { return label; }
    public String getHint() { return hint; }
    public List<TextRun> getRuns() { return runs; }

    public void setLabel(String label) { this.label = label; }
    public void setHint(String hint) { this.hint = hint; }
    public void setRuns(List<TextRun> runs) { this.runs = runs; }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

}
