/*
 * Screen that is given the available plans and the current subscription.
 */
package com.gallavio.client.ui;

import com.gallavio.client.account.SubscriptionInfo;

import java.util.Vector;

public interface ChooseSubscriptionScreen extends Screen {

    void setSubscriptions(Vector plans, SubscriptionInfo current);
}
