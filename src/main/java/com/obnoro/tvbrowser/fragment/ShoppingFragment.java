/*
 * Shows a grid of shopping items fetched as JSON for the channel named in the fragment's
 * arguments, and opens an item's detail page when it is clicked. loadItems runs when the view is
 * created and again from onReadArguments, queuing a Volley request. Both its success and its error
 * callbacks end in showItems, which does nothing once the view is gone and otherwise rebuilds the
 * grid and toggles the empty text. ItemAdapter fills each item_shopping row from one ShoppingItem
 * and reuses recycled rows.
 */
package com.obnoro.tvbrowser.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.bean.ShoppingItem;
import com.obnoro.tvbrowser.request.AppContainer;
import com.obnoro.tvbrowser.request.JsonRequest;
import com.obnoro.tvbrowser.util.UrlFactory;
import com.quamerio.lib.android.util.Logger;

/**
 * The items of the shopping channel "extra_shopping_channel"; a click opens the item.
 */
public class ShoppingFragment extends BaseFragment {

    private static final String TAG = "ShoppingFragment";
    // the list URL's shop site and item count: nothing else in the app names them
    private static final int SHOP_SITE_ID = 1;
    private static final int MAX_ITEM_COUNT = 60;

    private GridView grid = null;
    private View emptyText = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shopping, container, false);
        grid = (GridView) view.findViewById(R.id.grid_shopping);
        emptyText = view.findViewById(R.id.txt_shopping_empty);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Bundle args = new Bundle();
                // The clicked item's id becomes "extra_shopping_item_id", which
                // ShoppingItemFragment reads to load that item's detail.
                args.putString("extra_shopping_item_id", ((ShoppingItem) parent.getItemAtPosition(position)).getId());
                ((MainActivity) getActivity()).showFragmentWithArgs(FragmentType.SHOPPING_ITEM, args);
            }
        });
        // Loading starts only after grid and emptyText are assigned, because showItems writes to
        // both of them.
        loadItems();
        return view;
    }

    @Override
    public void onReadArguments(Bundle arguments) {
        loadItems();
    }

    private void loadItems() {
        // The URL combines SHOP_SITE_ID, MAX_ITEM_COUNT and the channel string, so the fragment
        // must have been given arguments before this runs.
        String url = UrlFactory.getShoppingItemsUrl(SHOP_SITE_ID, MAX_ITEM_COUNT, getArguments().getString("extra_shopping_channel"));
        AppContainer.INSTANCE.getContentQueue().add(new JsonRequest<>(0, url, ShoppingItem[].class,
                new Response.Listener<ShoppingItem[]>() {
                    @Override
                    public void onResponse(ShoppingItem[] items) {
                        // A null body is treated as an empty array, so showItems can read its
                        // length and show the empty text.
                        showItems(items == null ? new ShoppingItem[0] : items);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.debug(TAG, "load items fail: " + error.getLocalizedMessage());
                        // A failed request ends in the same empty state as a response with no
                        // items.
                        showItems(new ShoppingItem[0]);
                    }
                }));
    }

    private void showItems(ShoppingItem[] items) {
        // A response can arrive after the view is destroyed; grid and emptyText would then belong
        // to a dead layout, so nothing is drawn.
        if (getView() == null) {
            return;
        }
        // Each load installs a new adapter that replaces the previous contents, then moves focus
        // into the grid.
        grid.setAdapter(new ItemAdapter(items));
        emptyText.setVisibility(items.length == 0 ? View.VISIBLE : View.GONE);
        grid.requestFocus();
    }

    private class ItemAdapter extends ArrayAdapter<ShoppingItem> {

        ItemAdapter(ShoppingItem[] items) {
            super(getActivity(), R.layout.item_shopping, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, and every text view is rewritten for each
            // position, so no text from an earlier item remains.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.item_shopping, parent, false);
            // Both prices go through the txt_price format string, and sales and comment counts
            // share txt_sales_comments, which takes two arguments.
            ShoppingItem item = getItem(position);
            ((TextView) view.findViewById(R.id.txt_item_title)).setText(item.getTitle());
            ((TextView) view.findViewById(R.id.txt_price)).setText(getString(R.string.txt_price, item.getPrice()));
            ((TextView) view.findViewById(R.id.txt_price_origin)).setText(getString(R.string.txt_price, item.getOriginPrice()));
            ((TextView) view.findViewById(R.id.txt_discount)).setText(item.getDiscount());
            ((TextView) view.findViewById(R.id.txt_sales_and_comments)).setText(
                    getString(R.string.txt_sales_comments, item.getSales(), item.getComments()));
            return view;
        }
    }

    @Override
    public String getPageName() {
        return FragmentType.SHOPPING.name();
    }
}
