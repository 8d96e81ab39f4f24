/*
 * Mutable fields with no checks. An unset price stays null and unset numbers stay 0, so adjust
 * starts at 0 rather than 1.
 */
package cc.rocket.kylin.message.order;

/**
 * The plan being bought, filled from Maintab_recharge.Plan (or the web page) and read by the
 * payment handlers. price, adjustedPrice are decimal texts; adjust == 1 means adjustedPrice is
 * charged.
 */
public class PayOrder {
    public int planType;
    public int planId;
    public String name;
    public String price;
    public String adjustedPrice;
    public int adjust;
    public String googleSku;
    /** Set by PayPalPaymentHandler from the createPayPalOrder reply. */
    public String currency;
    public float paypalRate;
}
