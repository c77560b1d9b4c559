/*
 * An unchanging value holding one plan's names, description, message code, price with currency,
 * quota, period and two flags, all fixed by the constructor. Quota and period are kept as the
 * strings given.
 */
package com.gallavio.client.account;

/**
 * A subscription plan offered by the server.
 */
public class SubscriptionPlan {

    private final String name;
    private final String displayName;
    private final String description;
    private final String messageCode;
    /**
     * A double, so a price such as 9.99 is held as the nearest binary value, and toString prints
     * it with Java's default double text, for example 10.0.
     */
    private final double price;
    private final boolean activatable;
    private final String currency;
    private final String quota;
    private final String period;
    private final boolean defaultPlan;

    /**
     * The last parameter, isDefault, is stored in defaultPlan and read back through isDefaultPlan.
     */
    public SubscriptionPlan(String name, String displayName, String description, String messageCode,
                            double price, boolean activatable, String currency, String quota,
                            String period, boolean isDefault) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.messageCode = messageCode;
        this.price = price;
        this.activatable = activatable;
        this.currency = currency;
        this.quota = quota;
        this.period = period;
        this.defaultPlan = isDefault;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getMessageCode() {
        return messageCode;
    }

    public double getPrice() {
        return price;
    }

    public boolean isActivatable() {
        return activatable;
    }

    public String getCurrency() {
        return currency;
    }

    public String getQuota() {
        return quota;
    }

    /** The renewal period; "forever" means the plan never renews. */
    public String getPeriod() {
        return period;
    }

    public boolean isDefaultPlan() {
        return defaultPlan;
    }

    /**
     * Example: name "basic", price 0.0, currency "EUR" and period "forever" give
     * "SubscriptionPlan[basic, 0.0 EUR, forever]".
     */
    public String toString() {
        return "SubscriptionPlan[" + name + ", " + price + " " + currency + ", " + period + "]";
    }
}
