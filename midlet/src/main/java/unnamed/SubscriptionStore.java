package unnamed;

import java.util.Vector;

/**
 * The subscription options received from the server, in arrival order.
 */
public final class SubscriptionStore {
    private static SubscriptionStore instance;

    private final Vector subscriptions = new Vector();

    private SubscriptionStore() {
    }

    public static synchronized SubscriptionStore getInstance() {
        if (instance == null) {
            instance = new SubscriptionStore();
        }
        return instance;
    }

    public void add(final Subscription subscription) {
        subscriptions.addElement(subscription);
    }

    /** The options; never null. */
    public Vector getSubscriptions() {
        return subscriptions;
    }
}
