/*
 * Wraps a single string fixed at construction and returns it on request.
 */
package quavero.appshare;

class TextHolder {
    private String text;

    TextHolder(String text) {
        this.text = text;
    }

    String getText() {
        return text;
    }

}
