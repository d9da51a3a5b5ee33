package unnamed;

/**
 * Subscription option from the server (getmessage type 3): an SMS text to send to a number.
 */
public final class Subscription {
    /** SMS recipient. */
    private String number;

    /** Price shown to the user. */
    private String price;

    /** Display name. */
    private String notify;

    /** SMS text. */
    private String syntax;

    public String getNumber() {
        return number;
    }

    public String getPrice() {
        return price;
    }

    public String getNotify() {
        return notify;
    }

    public String getSyntax() {
        return syntax;
    }

    public void setNumber(final String number) {
        this.number = number;
    }

    public void setPrice(final String price) {
        this.price = price;
    }

    public void setNotify(final String notify) {
        this.notify = notify;
    }

    public void setSyntax(final String syntax) {
        this.syntax = syntax;
    }

    public String toString() {
        return "[" + number + "; " + price + "; " + notify + "; " + syntax + "]";
    }
}
