/*
 * Parses a JSON invoice into charges, payment methods and payments, and works out fare totals in
 * integer amounts. The constructor builds one Charge per JSON charge and splits any experience_fee
 * line item out of the transportation charge into its own charge. addCharges then moves charges
 * into the ordered `charges` vector one category at a time. Payment instruments are indexed by
 * token so that each paid and pending Payment can be linked to its PaymentMethod, and the fare
 * totals start from the unpaid amount. The query methods scan `charges` or `payments` in insertion
 * order and act on the first match.
 */
package com.rensato.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Invoice implements Serializable {
  public Vector<Charge> charges = new Vector<Charge>();
  public List<Payment> payments = new ArrayList<Payment>();
  public HashMap<String, PaymentMethod> paymentMethods = new HashMap<String, PaymentMethod>();
  public String currency;
  public int grossFare = 0;
  public int netFare = 0;
  public int pendingGrossFare = 0;
  public int pendingNetFare = 0;
  public int creditsUsed = 0;
  /**
   * Holds the amount of the last credit_balance payment seen, paid or pending, rather than a sum.
   */
  public int unpaid = 0; // total unpaid amount

  public Invoice() {
  }

  public Invoice(JSONObject json) throws JSONException {
    currency = json.getString("currency");

    JSONArray jsonArray = json.getJSONArray("charges");
    Charge[] list = new Charge[jsonArray.length()];
    for (int i = 0; i < jsonArray.length(); i++) {
      list[i] = new Charge(jsonArray.getJSONObject(i));
    }

    //will extract exist experience fee charge as separated charge item to list if have one
    Charge charge = extractExperienceFeeToCharge(list, "transportation", "experience_fee");
    // The split-out charge is appended last so the experience_fee pass of addCharges below picks
    // it up.
    if (charge != null) {
      list = Arrays.copyOf(list, list.length + 1);
      list[list.length - 1] = charge;
    }

    // The order of these calls fixes the order of `charges`. A charge whose category is not listed
    // here is never added. Zero-amount tolls, experience_fee, bonus and extras charges are
    // dropped.
    addCharges(list, "transportation", true);
    addCharges(list, "gratuity", true);
    addCharges(list, "tolls", false);
    addCharges(list, "flywheel_service_fee", true);
    addCharges(list, "experience_fee", false);
    addCharges(list, "bonus", false);
    addCharges(list, "extras", false);

    //fill paymentMethods
    jsonArray = json.getJSONArray("payment_instruments");
    for (int i = 0; i < jsonArray.length(); i++) {
      PaymentMethod pm = new PaymentMethod(jsonArray.getJSONObject(i));
      paymentMethods.put(pm.token, pm);
    }

    //extract payments
    JSONObject paymentsObj = json.getJSONObject("payments");
    unpaid = paymentsObj.optInt("unpaid", 0);
    // Every total starts at the unpaid amount. With unpaid 500 and paid credit 200 plus card 1000,
    // grossFare becomes 1700, netFare becomes 1500 and creditsUsed becomes 200.
    pendingNetFare = pendingGrossFare = netFare = grossFare = unpaid;

    //charged amounts
    jsonArray = paymentsObj.getJSONArray("paid");
    for (int i = 0; i < jsonArray.length(); i++) {
      Payment payment = new Payment(jsonArray.getJSONObject(i));
      payments.add(payment);
      // paymentMethods must already be filled, since the token lookup happens here.
      payment.paymentMethod = paymentMethods.get(payment.token);
      grossFare += payment.amount;
      if (payment.paymentMethod.type.equals("credit_balance"))
        creditsUsed = payment.amount;
      else
        netFare += payment.amount;
    }

    jsonArray = paymentsObj.getJSONArray("pending");
    // When any pending payment exists, pendingNetFare restarts from 0 and so leaves out the unpaid
    // amount. pendingGrossFare still starts from unpaid.
    if (jsonArray.length() > 0)
      pendingNetFare = 0;
    for (int i = 0; i < jsonArray.length(); i++) {
      Payment payment = new Payment(jsonArray.getJSONObject(i));
      payments.add(payment);
      payment.paymentMethod = paymentMethods.get(payment.token);
      pendingGrossFare += payment.amount;
      if (payment.paymentMethod.type.equals("credit_balance"))
        creditsUsed = payment.amount;
      else
        pendingNetFare += payment.amount;
    }
  }

  /**
   * extract charge item (experience fee or service fee etc) from given charges list
   * and make a separated charge that include this charge item
   *
   * @param allCharges         the charges to search
   * @param chargeCategory     the parent charge category
   * @param chargeItemCategory charge item category that need to extracted
   * @return the new charge, or null if no such charge item was found
   */
  private Charge extractExperienceFeeToCharge(Charge[] allCharges, String chargeCategory, String chargeItemCategory) {
    // Only the first matching item in the first matching charge is extracted; later matches stay
    // in their charges. A null chargeCategory matches every charge.
    for (int i = 0; i < allCharges.length; ++i) {
      Charge charge = allCharges[i];
      if (charge != null && (chargeCategory == null || chargeCategory.equals(charge.category))) {
        for (int index = 0; index < charge.line_items.length; index++) {//find out experience fee
          LineItem item = charge.line_items[index];
          if (item != null && item.category.equals(chargeItemCategory)) {
            // A transportation charge with fare 1000 and experience_fee 200 has totalAmount 1200;
            // it drops to 1000, and the new charge totals 200. The item stays in the original
            // line_items array, so calculateTotals on that charge would count it again.
            charge.totalAmount -= item.amount;//exclude this charge item for original charge
            charge.totalAmountBeforeDiscount -= item.amount;
            //make a new charge to includes this charge item
            Charge newCharge = new Charge();
            newCharge.category = chargeItemCategory;
            newCharge.line_items = new LineItem[1];
            newCharge.line_items[0] = item;
            // Copying the flag makes isCategoryBeCharged("experience_fee") answer the same as for
            // the parent charge.
            newCharge.mToBeCharged = charge.mToBeCharged;
            newCharge.calculateTotals();
            return newCharge;
          }
        }
      }
    }

    return null;
  }

  /**
   * Moves matching charges from allCharges into `charges` and sets each moved slot to null, so a
   * later call cannot add the same charge twice. A null category matches any charge.
   */
  private void addCharges(Charge[] allCharges, String category, boolean includeZeroAmounts) {
    for (int i = 0; i < allCharges.length; ++i) {
      Charge charge = allCharges[i];
      if (charge != null && (category == null || category.equals(charge.category))) {
        // A fully discounted charge, with totalAmount 0 and totalAmountBeforeDiscount non-zero,
        // still counts as non-zero and is kept.
        if (includeZeroAmounts || (charge.totalAmount != 0 || charge.totalAmountBeforeDiscount != 0)) {
          charges.add(charge);
          allCharges[i] = null;
        }
      }
    }
  }

  /**
   * Returns true when `charges` is empty.
   */
  public boolean isAllItemsBeCharged() {
    boolean beCharged = true;
    for (Charge charge : charges) {
      if (!charge.mToBeCharged) {
        beCharged = false;
        break;
      }
    }

    return beCharged;
  }

  /**
   * Also returns true when `charges` is empty, so both this and isAllItemsBeCharged can be true at
   * once.
   */
  public boolean isAllItemsNotCharged() {
    boolean notCharged = true;
    for (Charge charge : charges) {
      if (charge.mToBeCharged) {
        notCharged = false;
        break;
      }
    }

    return notCharged;
  }

  /**
   * @param category charge category name
   * @return whether the given charge category to be charged or not, default return true even if not time be charged
   */
  public boolean isCategoryBeCharged(String category) {
    boolean beCharged = true;//default to be charged when unknown
    for (Charge charge : charges) {
      if (category.equals(charge.category)) {
        beCharged = charge.mToBeCharged;
        break;
      }
    }

    return beCharged;
  }

  /**
   * Returns null when no charge has this category; a null category throws on equals.
   */
  public Charge getChargeByCategory(String category) {
    Charge theCharge = null;
    for (Charge charge : charges) {
      if (category.equals(charge.category)) {
        theCharge = charge;
        break;
      }
    }

    return theCharge;
  }

  /**
   * Returns the first matching charge's total after discount, or 0 when the category is absent.
   */
  public int getTotalAmount(String category) {
    int totalAmount = 0;
    for (Charge charge : charges) {
      if (category.equals(charge.category)) {
        totalAmount = charge.totalAmount;
        break;
      }
    }

    return totalAmount;
  }

  /**
   * Returns the first "fare" line item in any charge of this category, or 0 when there is none.
   */
  public int getBaseFare(String category) {
    for (Charge charge : charges) {
      if (category.equals(charge.category) && charge.line_items != null) {
        for (LineItem item : charge.line_items) {
          if ("fare".equals(item.category)) {
            return item.amount;
          }
        }
      }
    }

    return 0;
  }

  public boolean creditBalanceApplied() {
    boolean applied = false;
    for (Payment payment : payments) {
      // A credit_balance payment of 0 or less does not count as applied.
      if ("credit_balance".equals(payment.paymentMethod.type)
          && payment.amount > 0) {
        applied = true;
        break;
      }
    }

    return applied;
  }

  /**
   * Paid payments are added before pending ones, so a paid method wins. Returns null if every
   * payment uses credit_balance.
   */
  public PaymentMethod getNonCreditBalancePaymentMethod() {
    PaymentMethod nonCreditBalanceMethod = null;
    for (Payment payment : payments) {
      if (!"credit_balance".equals(payment.paymentMethod.type)) {
        nonCreditBalanceMethod = payment.paymentMethod;
        break;
      }
    }

    return nonCreditBalanceMethod;
  }

  public static class Payment implements Serializable {
    public String token;
    public int amount;
    public PaymentMethod paymentMethod;

    public Payment(JSONObject json) throws JSONException {
      amount = json.getInt("amount");
      token = json.getString("token");
    }
  }

  public static class Charge implements Serializable {
    public String category;
    public LineItem[] line_items;
    public int totalAmount;
    public int totalAmountBeforeDiscount;
    public int tolls;
    public boolean mToBeCharged;

    public Charge() {
    }

    /**
     * Requires category and line_items; to_be_charged defaults to true when absent.
     */
    public Charge(JSONObject json) throws JSONException {
      this.category = json.getString("category");

      //if not exist return default true
      mToBeCharged = json.optBoolean("to_be_charged", true);

      JSONArray jsonArray = json.getJSONArray("line_items");
      line_items = new LineItem[jsonArray.length()];
      for (int i = 0; i < line_items.length; i++) {
        this.line_items[i] = new LineItem(jsonArray.getJSONObject(i));
      }
      calculateTotals();
    }

    /**
     * For fare 1000, tolls 300 and discount 200, totalAmount is 1100, totalAmountBeforeDiscount is
     * 1300 and tolls is 300. Discount items only reduce totalAmount. Tolls items also count toward
     * both totals, and `tolls` keeps the last tolls item.
     */
    public void calculateTotals() {
      totalAmountBeforeDiscount = totalAmount = tolls = 0;
      for (int i = 0; i < line_items.length; i++) {
        if ("tolls".equals(line_items[i].category))
          tolls = line_items[i].amount;

        if ("discount".equals(line_items[i].category))
          totalAmount -= line_items[i].amount;
        else {
          totalAmount += line_items[i].amount;
          totalAmountBeforeDiscount += line_items[i].amount;
        }
      }
    }
  }

  public static class LineItem implements Serializable {
    public String category;
    public int amount;

    public LineItem(JSONObject json) throws JSONException {
      this.category = json.getString("category");
      // a missing or null amount counts as 0
      try {
        this.amount = json.getInt("amount");
      } catch (Exception e) {
        this.amount = 0;
      }
    }

    public LineItem(String category, int amount) {
      this.category = category;
      this.amount = amount;
    }
  }
}
