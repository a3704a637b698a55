/**
 * Holder for one selectable option with a number, title, value and selected flag, all public and
 * mutable; the no-argument constructor leaves them at 0, empty strings and false.
 */
public final class Option {
    public int number = 0;
    public String title = "";
    public String value = "";
    public boolean selected = false;

    public Option() {
    }

    private Option(String title, String value, int number, boolean selected, boolean reserved) {
        this.title = title;
        this.value = value;
        this.number = number;
        this.selected = selected;
    }

    public Option(String title, String value, int number, boolean selected) {
        this(title, value, number, selected, false);
    }
}
