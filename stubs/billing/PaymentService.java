/*
 * Stand-in for the payment service that PayActivity hands an order to (billing cannot be had
 * here): it takes no money and answers every order unpaid.
 */
package billing;

public final class PaymentService {

    private PaymentService() {
    }

    /** Answers whether the order of that bill number, fee and pay type was paid: never. */
    public static boolean pay(String billNum, long totalFee, int payType) {
        return false;
    }
}
