/*
 * Stand-in for the billing library's BillingProcessor (com.anjlab.android.iab.v3). The served
 * library needs Google Play's billing service, which cannot run here, so this is the store's plain
 * stand-in: it answers unpaid. It holds no owned purchases, a purchase flow ends as cancelled by the
 * user, and listings are made from the SKU id. The owned store below is package-private, so only a
 * test placed in this package among the tests can make a purchase owned.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingProcessor {

    public interface IBillingHandler {
        void onProductPurchased(String productId, PurchaseInfo details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    public interface ISkuDetailsResponseListener {
        void onSkuDetailsResponse(List<SkuDetails> products);

        void onSkuDetailsError(String error);
    }

    public interface IPurchasesResponseListener {
        void onPurchasesSuccess();

        void onPurchasesError();
    }

    /** Error code the store gives when the user leaves the purchase flow without buying. */
    private static final int USER_CANCELLED = 1;

    /** The store's price of one day of a subscription, in its currency. */
    private static final BigDecimal PRICE_PER_DAY = new BigDecimal("0.10");
    private static final String CURRENCY = "USD";
    private static final Pattern DAYS = Pattern.compile("days_(\\d+)");

    /** Owned subscriptions by product id. Empty: nobody has paid. Not public on purpose. */
    static final Map<String, PurchaseInfo> ownedSubscriptions =
            Collections.synchronizedMap(new LinkedHashMap<String, PurchaseInfo>());

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IBillingHandler handler;
    private volatile boolean released;

    private BillingProcessor(IBillingHandler handler) {
        this.handler = handler;
    }

    public static BillingProcessor newBillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        return new BillingProcessor(handler);
    }

    public void initialize() {
        post(new Runnable() {
            @Override
            public void run() {
                if (handler != null)
                    handler.onBillingInitialized();
            }
        });
    }

    public void loadOwnedPurchasesFromGoogleAsync(final IPurchasesResponseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onPurchasesSuccess();
            }
        });
    }

    public List<String> listOwnedSubscriptions() {
        synchronized (ownedSubscriptions) {
            return new ArrayList<>(ownedSubscriptions.keySet());
        }
    }

    public PurchaseInfo getSubscriptionPurchaseInfo(String productId) {
        return ownedSubscriptions.get(productId);
    }

    public void getSubscriptionListingDetailsAsync(final String productId, final ISkuDetailsResponseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                Matcher m = DAYS.matcher(productId == null ? "" : productId);
                if (!m.find()) {
                    listener.onSkuDetailsError("Unknown product: " + productId);
                    return;
                }
                BigDecimal price = PRICE_PER_DAY.multiply(new BigDecimal(m.group(1)));
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
                format.setCurrency(Currency.getInstance(CURRENCY));
                List<SkuDetails> products = new ArrayList<>();
                products.add(new SkuDetails(CURRENCY, price.doubleValue(), format.format(price)));
                listener.onSkuDetailsResponse(products);
            }
        });
    }

    /** Starts the purchase flow: it ends as bought only for a product the store already owns. */
    public void subscribe(Activity activity, final String productId) {
        post(new Runnable() {
            @Override
            public void run() {
                if (handler == null)
                    return;
                PurchaseInfo owned = ownedSubscriptions.get(productId);
                if (owned != null)
                    handler.onProductPurchased(productId, owned);
                else
                    handler.onBillingError(USER_CANCELLED, null);
            }
        });
    }

    public void release() {
        released = true;
    }

    private void post(final Runnable r) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!released)
                    r.run();
            }
        });
    }
}
