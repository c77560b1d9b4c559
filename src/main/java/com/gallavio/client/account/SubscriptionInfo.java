/*
 * Holds one subscription's plan name, renewal, deletion date and status as fixed strings, plus a
 * SubscriptionPlan that callers attach after construction. The plan stays null until
 * setSubscriptionPlan is called.
 */
package com.gallavio.client.account;

/**
 * The user's current subscription: plan name, next renewal, deletion date and status
 * ("active", "payment_required", ...).
 */
public class SubscriptionInfo {

    private final String plan;
    private final String nextRenewal;
    private final String deleteDate;
    private final String status;
    /**
     * The only field the constructors leave unset; it is null until setSubscriptionPlan runs.
     */
    private SubscriptionPlan subscriptionPlan;

    public SubscriptionInfo(String plan, String nextRenewal, String deleteDate, String status) {
        this.plan = plan;
        this.nextRenewal = nextRenewal;
        this.deleteDate = deleteDate;
        this.status = status;
    }

    /**
     * For subscriptions without a deletion date; getDeleteDate then returns null.
     */
    public SubscriptionInfo(String plan, String nextRenewal, String status) {
        this(plan, nextRenewal, null, status);
    }

    public String getPlan() {
        return plan;
    }

    public String getNextRenewal() {
        return nextRenewal;
    }

    public String getDeleteDate() {
        return deleteDate;
    }

    public String getStatus() {
        return status;
    }

    public SubscriptionPlan getSubscriptionPlan() {
        return subscriptionPlan;
    }

    public void setSubscriptionPlan(SubscriptionPlan subscriptionPlan) {
        this.subscriptionPlan = subscriptionPlan;
    }
}
