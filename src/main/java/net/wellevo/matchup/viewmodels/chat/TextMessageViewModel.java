/*
 * Plain text message whose single text field fires a change event when it differs.
 */
package net.wellevo.matchup.viewmodels.chat;

public class TextMessageViewModel extends MessageViewModelBase {

    private String text;

    public TextMessageViewModel() {
    }


    public String getText() {
        return text;
    }

    public void setText(String text) {
        String old = this.text;
        this.text = text;
        firePropertyChange("text", old, text);
    }

}
