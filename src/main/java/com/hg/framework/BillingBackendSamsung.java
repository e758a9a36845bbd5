/*
 * Connects a billing backend to an in-app purchase helper obtained from h3.d_2.o, running each
 * request on an AsyncTask and reporting results to BillingManager. Only one request runs at a
 * time: enqueueTask starts a task when requestPending is false and otherwise parks it in
 * queuedTasks, and each of the four on* callbacks clears the flag and calls executeNextTask to
 * start a held task. Purchases are tracked in pendingPurchases by a random request id so that
 * onPayment can match a result to the item that was asked for. Successful purchases and restores
 * of consumable items record a value per item in consumableItems, which consumePurchase later
 * removes and hands to the helper.
 */
package com.hg.framework;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.billing.AbstractBillingBackend;
import com.hg.framework.manager.billing.BillingError;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import j3.b_2;
import j3.c_2;
import j3.d_2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the four j3 interfaces so that this object itself can be passed as the listener to
 * every helper call below.
 */
public class BillingBackendSamsung extends AbstractBillingBackend implements d_2, j3.a_2, c_2, b_2
{
    /**
     * Fixed mode handed to the helper in init and printed in the init debug log.
     */
    private static final f3.a_2.a_3 IAP_MODE = f3.a_2.a_3.OPERATION_MODE_PRODUCTION;

    /**
     * Read once from the "samsung.debug.logs" entry of the identifier map, defaulting to false; it
     * gates every debug log in this class.
     */
    private final boolean debugLogs;

    /**
     * Remembers which item a purchase request was for, so onPayment can find it again from the
     * request id that comes back with the result.
     */
    private class PendingPurchase
    {
        final String backendName;
        final String itemId;
        final String requestId;

        PendingPurchase(String backendName, String itemId)
        {
            this.backendName = backendName;
            this.itemId = itemId;
            // A fresh random UUID per purchase; it is the key in pendingPurchases and is sent
            // along with the item id, so two requests for the same item stay distinct.
            requestId = FrameworkWrapper.getRandomUUID();
        }
    }

    /**
     * Maps request id to PendingPurchase; entries are added in requestPurchase and removed in
     * onPayment once a request id is known.
     */
    private final HashMap pendingPurchases = new HashMap();

    /**
     * True from the moment a task is started until a callback arrives; every on* callback resets
     * it.
     */
    private boolean requestPending = false;

    /**
     * Tasks held back while another request is in flight, each mapped to the params array it will
     * later be executed with.
     */
    private final HashMap queuedTasks = new HashMap();

    /**
     * Maps item identifier to the transaction value from a successful purchase or restore; only
     * items accepted by isConsumeableItem are stored, and consumePurchase removes the entry it
     * uses.
     */
    private final HashMap consumableItems = new HashMap();

    /**
     * Released and cleared in dispose when it is non-null.
     */
    private h3.d_2 helper;

    public BillingBackendSamsung(String backendName, HashMap<String, String> identifierMap)
    {
        super(backendName, identifierMap);

        debugLogs = FrameworkWrapper.getBooleanProperty("samsung.debug.logs", identifierMap, false);
    }

    @Override
    public void init()
    {
        if (debugLogs)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("BillingBackendSamsung(");
            sb.append(backendIdentifier);
            sb.append("): init()\n");
            appendDebugInfo(sb);
            sb.append("    IAP_MODE: ").append(IAP_MODE).append("\n");
            sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(sb.toString());
        }

        // A helper is obtained for the current activity and given IAP_MODE; the other requests
        // obtain one the same way through h3.d_2.o each time they run.
        h3.d_2 helper = h3.d_2.o(FrameworkWrapper.getActivity());
        helper.z(IAP_MODE);
    }

    @Override
    public void isBillingSupported()
    {
        if (debugLogs)
        {
            FrameworkWrapper.logDebug("BillingBackendSamsung(" + backendIdentifier + "): isBillingSupported()\n" +
                    "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // Reports support as true immediately without asking the helper, so no task is queued and
        // requestPending is untouched.
        BillingManager.fireOnInAppPurchaseSupported(backendIdentifier, true);
    }

    @Override
    public void requestItemInformation()
    {
        if (debugLogs)
        {
            FrameworkWrapper.logDebug("BillingBackendSamsung(" + backendIdentifier + "): requestItemInformation()\n" +
                    "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // params[0] is the helper, params[1] the joined id string and params[2] this object as
        // listener, matching the enqueueTask call below.
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params)
            {
                ((h3.d_2) params[0]).r(
                        (String) params[1],
                        (c_2) params[2]);
                return null;
            }
        };

        String ids;
        // Native identifiers are preferred when any are configured; otherwise the item map's own
        // keys are sent. For example, values "x" and "y" join to "x, y".
        if (nativeIdentifierMap.size() > 0) {
            ids = TextUtils.join(", ", nativeIdentifierMap.values());
        }
        else {
            ids = TextUtils.join(", ", itemMap.keySet());
        }

        enqueueTask(task, h3.d_2.o(FrameworkWrapper.getActivity()), ids, this);
    }

    @Override
    public void requestPurchase(final String identifier)
    {
        // Translates the framework identifier to the store id before it is logged and sent.
        final String itemId = getNativeIdentifier(identifier);

        if (debugLogs)
        {
            FrameworkWrapper.logDebug("BillingBackendSamsung(" + backendIdentifier + "): requestPurchase()\n" +
                    "    Item Identifier: " + itemId + "\n" +
                    "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params)
            {
                PendingPurchase purchase = (PendingPurchase) params[1];
                ((h3.d_2) params[0]).B(
                        purchase.itemId,
                        purchase.requestId,
                        (d_2) params[2]);

                return null;
            }
        };

        // Registered before enqueueing, so the entry exists whether the task runs now or later
        // from the queue.
        PendingPurchase purchase = new PendingPurchase(backendIdentifier, itemId);
        pendingPurchases.put(purchase.requestId, purchase);
        enqueueTask(task, h3.d_2.o(FrameworkWrapper.getActivity()), purchase, this);
    }

    @Override
    public void consumePurchase(final String identifier)
    {
        if (debugLogs)
        {
            FrameworkWrapper.logDebug("BillingBackendSamsung(" + backendIdentifier + "): consumePurchase()\n" +
                    "    Item Identifier: " + identifier + "\n" +
                    "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // Only items that a purchase or restore has recorded can be consumed; for any other
        // identifier nothing is queued and no callback follows.
        if (consumableItems.containsKey(identifier))
        {
            AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
                @Override
                protected Void doInBackground(Object... params)
                {
                    ((h3.d_2) params[0]).m(
                            (String) params[1],
                            (j3.a_2) params[2]);
                    return null;
                }
            };

            // remove both supplies the recorded value as params[1] and drops the entry, so a
            // second consume of the same item does nothing until it is bought or restored again.
            enqueueTask(task,
                    h3.d_2.o(FrameworkWrapper.getActivity()),
                    consumableItems.remove(identifier),
                    this);
        }
    }

    @Override
    public void requestRestoreTransactions()
    {
        if (debugLogs)
        {
            FrameworkWrapper.logDebug("BillingBackendSamsung(" + backendIdentifier + "): requestRestoreTransactions()\n" +
                    "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // Passes the fixed string "all" with this object as listener; no ids from the item maps
        // are involved.
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params)
            {
                ((h3.d_2) params[0]).p(
                        "all",
                        (b_2) params[1]);
                return null;
            }
        };

        enqueueTask(task, h3.d_2.o(FrameworkWrapper.getActivity()), this);
    }

    /**
     * Starts the task at once when nothing is in flight, otherwise stores it. Example: a purchase
     * followed by a restore before the purchase callback arrives runs the purchase now and holds
     * the restore until the purchase result clears requestPending.
     */
    private void enqueueTask(AsyncTask task, Object... params)
    {
        if (requestPending)
        {
            queuedTasks.put(task, params);
        }
        else
        {
            requestPending = true;
            task.execute(params);
        }
    }

    /**
     * Called at the end of each callback right after requestPending is cleared; does nothing when
     * the queue is empty.
     */
    private void executeNextTask()
    {
        if (!requestPending && queuedTasks.size() > 0)
        {
            requestPending = true;

            // Wait a little while before performing the next request
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            // Takes whichever task the HashMap key iterator yields first; HashMap keeps no
            // insertion order, so held tasks are not guaranteed to run in the order they were
            // queued.
            AsyncTask task = (AsyncTask) queuedTasks.keySet().iterator().next();
            // remove returns the stored params array and drops the entry, so each held task is
            // executed once.
            task.execute(queuedTasks.remove(task));
        }
    }

    private void handlePurchaseSuccess(String itemId, String mTid, boolean isRestore)
    {
        // Maps the store id back to the framework item identifier, which is the key used in
        // consumableItems and in the BillingManager events.
        itemId = getItemIdentifier(itemId);

        if (debugLogs)
        {
            FrameworkWrapper.logDebug("BillingBackendSamsung(" + backendIdentifier + "): handlePurchaseSuccess()\n" +
                    "    Item Identifier: " + itemId + "\n" +
                    "    Restored: " + isRestore + "\n" +
                    "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // Stores the transaction value only for consumables, making them eligible for
        // consumePurchase; a later success for the same item replaces the value.
        if (isConsumeableItem(itemId))
        {
            consumableItems.put(itemId, mTid);
        }

        // Restores and new purchases both report the item with a quantity of 1, but through
        // different BillingManager events.
        if (isRestore)
        {
            BillingManager.fireOnTransactionRestored(backendIdentifier, itemId, 1);
        }
        else
        {
            BillingManager.fireOnRequestPurchaseSuccess(backendIdentifier, itemId, 1);
        }
    }

    @Override
    public void onGetProducts(ErrorVo error, ArrayList<l3.d_2> items)
    {
        // status used when no error object is delivered
        int errorCode = -1002;
        if (error != null)
        {
            errorCode = error.b();
        }

        if (debugLogs)
        {
            FrameworkWrapper.logDebug("BillingBackendSamsung(" + backendIdentifier + "): onGetProducts()\n" +
                    "    Request Status: " + errorCode + "\n" +
                    "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // Any status other than 0, or a null list, skips item creation but still fires
        // onReceivedItemInformation below, so callers get the completion event either way.
        if (errorCode == 0 && items != null)
        {
            for (l3.a_2 item: items)
            {
                // The store id is mapped to the framework identifier for the event, while the
                // debug line also prints the raw id in parentheses.
                String itemId = getItemIdentifier(item.b());
                String title = item.c();
                String description = item.d();

                if (debugLogs)
                {
                    FrameworkWrapper.logDebug("    - Item Identifier: " + itemId +
                            "( " + item.b() + ")" +
                            " Name: " + title +
                            " Price: " + description);
                }

                BillingManager.fireCreateNativeItemInformation(
                        backendIdentifier,
                        itemId,
                        title,
                        description);
            }
        }

        BillingManager.fireOnReceivedItemInformation(backendIdentifier);

        // Clears the in-flight flag and starts any held task; every callback ends this way, and
        // without it later requests would stay in queuedTasks.
        requestPending = false;
        executeNextTask();
    }

    @Override
    public void onGetOwnedProducts(ErrorVo error, ArrayList<l3.c_2> ownedItems)
    {
        // status used when no error object is delivered
        int errorCode = -1002;
        if (error != null)
        {
            errorCode = error.b();
        }

        if (debugLogs)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("BillingBackendSamsung(");
            sb.append(backendIdentifier);
            sb.append("): onGetOwnedProducts()\n");

            sb.append("    Request Status: ").append(errorCode).append("\n");

            if (ownedItems != null)
            {
                sb.append("    Owned Items: ").append(ownedItems.size()).append("\n");
                for (l3.a_2 item: ownedItems)
                {
                    sb.append("        - ").append(item.b()).append("\n");
                }
            }
            else
            {
                sb.append("    Owned Items: 0").append("\n");
            }

            sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(sb.toString());
        }

        if (errorCode == 0 && ownedItems != null)
        {
            for (l3.c_2 item: ownedItems)
            {
                // Only entries with a non-empty o() value are reported as restored, and that value
                // is what gets stored for consumables.
                if (!item.o().isEmpty())
                {
                    handlePurchaseSuccess(
                            item.b(),
                            item.o(),
                            true);
                }
            }
        }

        requestPending = false;
        executeNextTask();
    }

    @Override
    public void onPayment(ErrorVo error, PurchaseVo purchase)
    {
        // status used when no error object is delivered
        int errorCode = -1002;
        if (error != null)
        {
            errorCode = error.b();
        }

        if (debugLogs)
        {
            FrameworkWrapper.logDebug("BillingBackendSamsung(" + backendIdentifier + "): onPayment()\n" +
                    "    Request Status: " + errorCode +
                    "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        String itemId = null;
        String requestId =  null;
        boolean requestSuccessful = false;

        // A success needs status 0, a non-empty o() on the purchase, and a request id from n()
        // that matches a pending entry; the purchase's q() value is what gets recorded for
        // consumables.
        if (errorCode == 0)
        {
            requestId = purchase.n();
            if (!purchase.o().isEmpty() && requestId != null)
            {
                PendingPurchase pendingPurchase = (PendingPurchase) pendingPurchases.get(requestId);
                if (pendingPurchase != null)
                {
                    itemId = pendingPurchase.itemId;

                    handlePurchaseSuccess(
                            itemId,
                            purchase.q(),
                            false);

                    requestSuccessful = true;
                }
            }
        }

        if (!requestSuccessful)
        {
            // On failure the item comes from the purchase when one was delivered; with a null
            // purchase and exactly one pending request, that request is taken to be the one
            // answered, and with more than one no failure event fires.
            if (purchase != null)
            {
                itemId = getItemIdentifier(purchase.b());
            }
            // If we only have one pending purchase request we can assume it's
            // the one that will call this callback
            else if (pendingPurchases.size() == 1)
            {
                requestId = (String) pendingPurchases.keySet().iterator().next();

                PendingPurchase pendingPurchase = (PendingPurchase) pendingPurchases.get(requestId);
                if (pendingPurchase != null)
                {
                    itemId = pendingPurchase.itemId;
                }
            }

            if (itemId != null)
            {
                itemId = getItemIdentifier(itemId);

                // -1003 maps to already owned, -1005 and -1007 to unavailable, and any other
                // non-zero status to user canceled. Status 0 arrives here only when the purchase
                // lacked o() or n(), or n() matched no pending entry, and is reported as a
                // developer error.
                switch (errorCode)
                {
                    case -1003:
                    {
                        BillingManager.fireOnRequestPurchaseFailure(
                                backendIdentifier,
                                itemId,
                                BillingError.ERROR_ITEM_ALREADY_OWNED);
                        break;
                    }
                    case -1005:
                    case -1007:
                    {
                        BillingManager.fireOnRequestPurchaseFailure(
                                backendIdentifier,
                                itemId,
                                BillingError.ERROR_ITEM_UNAVAILABLE);
                        break;
                    }
                    case 0:
                    {
                        BillingManager.fireOnRequestPurchaseFailure(
                                backendIdentifier,
                                itemId,
                                BillingError.ERROR_DEVELOPER_ERROR);
                        break;
                    }
                    default:
                    {
                        BillingManager.fireOnRequestPurchaseFailure(
                                backendIdentifier,
                                itemId,
                                BillingError.ERROR_USER_CANCELED);
                        break;
                    }
                }
            }
        }

        // The pending entry is dropped only when a request id was found, that is on status 0 or
        // through the single-pending fallback.
        if (requestId != null)
        {
            pendingPurchases.remove(requestId);
        }

        requestPending = false;
        executeNextTask();
    }

    @Override
    public void onConsumePurchasedItems(ErrorVo error, ArrayList<l3.b_2> consumedItems)
    {
        if (debugLogs)
        {
            FrameworkWrapper.logDebug("BillingBackendSamsung(" + backendIdentifier + "): onConsumePurchasedItems()\n" +
                    "    Error Code: " + error.b() +
                    "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // The consume outcome is only logged; no BillingManager event fires, and the flag is
        // released whatever the status.
        requestPending = false;
        executeNextTask();
    }

    @Override
    public void dispose()
    {
        if (debugLogs)
        {
            FrameworkWrapper.logDebug("BillingBackendSamsung(" + backendIdentifier + "): dispose()\n" +
                    "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // The null check and reset mean repeated dispose calls release the helper only once.
        if (helper != null)
        {
            helper.n();
            helper = null;
        }
    }
}
