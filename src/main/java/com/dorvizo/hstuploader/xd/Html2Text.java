/*
 * Collects the text that the Swing HTML parser reports, and adds a newline after each end tag or
 * simple tag that breaks the flow, such as p or br. For example, <p>First</p><p>Second</p> becomes
 * First, a newline, Second, a newline.
 */
package com.dorvizo.hstuploader.xd;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * The text of an HTML page, a line for each block, through the JDK's HTML parser.
 */
public class Html2Text extends HTMLEditorKit.ParserCallback {
    StringBuilder text = new StringBuilder();

    public void parse(Reader in) throws IOException {
        // The buffer is reset on each parse, so getText returns only the last page parsed with
        // this instance.
        text = new StringBuilder();
        // The third argument true ignores a charset declared inside the page, instead of the
        // parser stopping when it differs from the reader's.
        new ParserDelegator().parse(in, this, true);
        in.close();
    }

    @Override
    public void handleText(char[] data, int pos) {
        text.append(data);
    }

    @Override
    public void handleEndTag(HTML.Tag tag, int pos) {
        if (tag.breaksFlow()) {
            text.append('\n');
        }
    }

    @Override
    public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
        if (tag.breaksFlow()) {
            text.append('\n');
        }
    }

    public String getText() {
        return text.toString();
    }
}
