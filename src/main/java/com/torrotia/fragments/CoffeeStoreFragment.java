/*
 * Dialog where the user picks a number of coffees from 1 to 10, sees the unit and total prices
 * from CoffeeStore, and starts a purchase. onViewCreated finds the views and attaches the
 * listeners. Each time the dialog starts, onStart redraws the count and prices and shows the store
 * panel again. A successful purchase switches to the thanks panel on the main thread, and both
 * close buttons dismiss. Because the button fragments keep one shared instance, the chosen count
 * carries over from one opening to the next.
 */
package com.torrotia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.SkuDetails;
import com.torrotia.C;
import com.torrotia.R;
import com.torrotia.util.CoffeeStore;
import com.torrotia.util.LocalStorage;
import com.torrotia.util.Store;

public class CoffeeStoreFragment extends DialogFragment {
    /**
     * Upper bound for the count; changeCoffeeCount clamps the value into the range 1 to
     * MAX_COFFEES.
     */
    private static final int MAX_COFFEES = 10;

    private Context context = null;

    private Button minusBtn = null, plusBtn = null;
    private TextView coffeeCountLabel = null;
    private TextView unitPriceLabel = null;
    private TextView totalPriceLabel = null;
    private Button closeButton = null;
    private Button thanksCloseButton = null;
    private Button purchaseButton = null;

    private View storeContents = null;
    private View storeThanks = null;

    /**
     * Starts at 1 and is never reset by onStart, so reopening the dialog keeps the previous
     * choice.
     */
    private int coffeeCount = 1;


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = view.getContext();

        this.unitPriceLabel = view.findViewById(R.id.coffeeUnitPrice);
        this.totalPriceLabel = view.findViewById(R.id.coffeeTotalPrice);
        this.coffeeCountLabel = view.findViewById(R.id.coffeeCount);

        this.storeContents = view.findViewById(R.id.storeContents);
        this.storeThanks = view.findViewById(R.id.storeThanks);

        this.purchaseButton = view.findViewById(R.id.coffeePurchaseBtn);

        this.closeButton = view.findViewById(R.id.coffeeDialogClose);
        this.thanksCloseButton = view.findViewById(R.id.coffeeThanksDialogClose);


        // One close listener type serves both panels: the store panel and the thanks panel each
        // have their own close button.
        this.purchaseButton.setOnClickListener(new OnPurchaseClicked());
        this.closeButton.setOnClickListener(new OnCloseClicked());
        this.thanksCloseButton.setOnClickListener(new OnCloseClicked());

        this.minusBtn = view.findViewById(R.id.coffeeMinus);
        this.plusBtn = view.findViewById(R.id.coffeePlus);
        this.minusBtn.setOnClickListener(new OnCountClicked(-1));
        this.plusBtn.setOnClickListener(new OnCountClicked(1));
    }

    @Override
    public void onStart() {
        super.onStart();
        // A step of 0 only reapplies the clamp and fills the label and prices, which are needed
        // because the views may be new after onViewCreated.
        changeCoffeeCount(0);

        // Reset so that a dialog reopened after a purchase shows the store again, not the thanks
        // panel.
        storeContents.setVisibility(View.VISIBLE);
        storeThanks.setVisibility(View.GONE);
    }


    // UI //

    class OnCloseClicked implements View.OnClickListener {
        public void onClick(View v) {
            dismiss();
        }
    }

    /**
     * One listener type serves both buttons: the step is -1 for minus and +1 for plus.
     */
    class OnCountClicked implements View.OnClickListener {
        int incr = 1;
        public OnCountClicked(int incr) {
            this.incr = incr;
        }
        public void onClick(View v) {
            changeCoffeeCount(incr);
        }
    }

    class OnPurchaseClicked implements View.OnClickListener {
        public void onClick(View v) {
            // Uses "US" when no country code is stored; updatePrice reads the same key with the
            // same default, so the purchase and the shown prices use the same country.
            String countryCode = LocalStorage.getString("countryCode", "US");
            CoffeeStore.purchaseCoffee(coffeeCount, countryCode, new Store.Callback() {
                @Override
                public void onSuccess(Object result) {
                    Log.v(C.TAG, "Purchased coffee");
                    // The callback may arrive off the main thread, so the view change is posted to
                    // the main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            storeContents.setVisibility(View.GONE);
                            storeThanks.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    // A failure is only logged; the store panel stays visible, so the purchase
                    // button can be tapped again.
                    Log.v(C.TAG, "Error purchasing", e);
                }
            });
        }
    }

    private void changeCoffeeCount(int incr) {
        this.coffeeCount += incr;
        // Clamp after stepping: at 10, plus gives 11 and then 10; at 1, minus gives 0 and then 1.
        this.coffeeCount = Math.max(1, Math.min(MAX_COFFEES, this.coffeeCount));

        // Concatenating with an empty string yields a String; passing the int alone would call the
        // setText overload that takes a resource id.
        this.coffeeCountLabel.setText("" + this.coffeeCount);
        updatePrice();
    }

    private void updatePrice() {
        try {
            String countryCode = LocalStorage.getString("countryCode", "US");
            // Two lookups: one for a single coffee to show the unit price, one for the current
            // count to show the total.
            SkuDetails detailsUnit = CoffeeStore.getCoffeeDetails(1, countryCode);
            SkuDetails detailsTotal = CoffeeStore.getCoffeeDetails(this.coffeeCount, countryCode);

            String unitPrice = detailsUnit.getPrice();
            String totalPrice = detailsTotal.getPrice();

            this.unitPriceLabel.setText(context.getString(R.string.store_coffee_unit, unitPrice));
            this.totalPriceLabel.setText(context.getString(R.string.store_coffee_total, totalPrice));
        } catch (Exception e) {
            // Retried while the dialog is added; onStart starts it again when the dialog reshows.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) updatePrice();
                }
            }, 1000);
        }
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        return inflater.inflate(R.layout.fragment_coffee_store, container, false);
    }
}
