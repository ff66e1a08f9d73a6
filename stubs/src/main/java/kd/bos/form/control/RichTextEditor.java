// Stand-in for the platform's rich text editor: only the members this module calls (the view keeps the text).
package kd.bos.form.control;

import kd.bos.standin.FormView;

public class RichTextEditor extends Control {

    public RichTextEditor(FormView view, String key) {
        super(view, key);
    }

    public String getText() {
        return (String) view.state(getKey());
    }

    public void setText(String text) {
        view.setState(getKey(), text);
    }
}
