// Stand-in for the operator's SMS billing service, which can't be had here: the game's paid
// offers are sent as SMS payments. It answers unpaid; only a test's own call to setPaid changes
// that.
public class SmsBilling {

    private static boolean paid = false;

    /** Sends the payment for the offer with the given code; true when it was paid. */
    public static boolean pay(int code) {
        return paid;
    }

    public static void setPaid(boolean value) {
        paid = value;
    }
}
