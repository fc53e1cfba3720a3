// Stand-in for the search view library's suggestion item (that library is not served by any registry).
// One line of text shown as a suggestion or kept in the search history.
package search;

public class SearchItem {

    private final CharSequence text;

    public SearchItem(CharSequence text) {
        this.text = text;
    }

    public CharSequence getText() {
        return text;
    }
}
