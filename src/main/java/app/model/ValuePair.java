package app.model;

/**
 * Holder of two strings; both stay null until their setters are called.
 */
public class ValuePair {
    private String firstValue;
    private String secondValue;
    public String getSecondValue() {
        return secondValue;
    }

    public String getFirstValue() {
        return firstValue;
    }

    public void setFirstValue(String firstValue) {
        this.firstValue = firstValue;
    }

    public void setSecondValue(String secondValue) {
        this.secondValue = secondValue;
    }
}
