/*
 * Stand-in for TagsEditText of the tagsedittext library (mabbas007), which no registry serves: a
 * text field holding tags, with only the members the app calls. A tag is a word that a space, a
 * comma or a new line ends; the word still being typed is not a tag yet.
 */
package mabbas007.tagsedittext;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class TagsEditText extends EditText {

    public TagsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<String> getTags() {
        List<String> tags = new ArrayList<>();
        String text = getText().toString();
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ' || c == ',' || c == '\n') {
                if (word.length() > 0)
                    tags.add(word.toString());
                word.setLength(0);
            } else {
                word.append(c);
            }
        }
        return tags;
    }

    public void setTags(String... tags) {
        setText(tags.length == 0 ? "" : TextUtils.join(" ", tags) + " ");
    }
}
