/*
 * One amount, kept as text, that ServiceAmountAdapter shows in a grid cell.
 */
package plus.sbs.NSTel;

public class AmountItem {

    private String amount;

    public AmountItem(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }
}
