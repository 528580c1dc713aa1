/*
 * Loads one shopping item's detail by the id in the fragment's arguments and fills three views
 * from it: a list of square images, a list of comments with an empty-state text, and a QR image.
 * loadItem runs when the view is created and again from onReadArguments. The response is applied
 * only while the view exists and the body is non-null. A failed request is only logged, so the
 * views keep whatever they showed before.
 */
package com.obnoro.tvbrowser.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.bean.ShoppingComment;
import com.obnoro.tvbrowser.bean.ShoppingItemDetail;
import com.obnoro.tvbrowser.request.AppContainer;
import com.obnoro.tvbrowser.request.JsonRequest;
import com.obnoro.tvbrowser.util.UrlFactory;
import com.quamerio.lib.android.util.Logger;

/**
 * The shopping item "extra_shopping_item_id": its images, its comments and the buy QR image.
 */
public class ShoppingItemFragment extends BaseFragment {

    private static final String TAG = "ShoppingItemFragment";

    private ListView imageList = null;
    private ListView commentList = null;
    private View noCommentText = null;
    private SimpleDraweeView qrcodeImage = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shopping_item, container, false);
        imageList = (ListView) view.findViewById(R.id.list_images);
        commentList = (ListView) view.findViewById(R.id.list_comment);
        noCommentText = view.findViewById(R.id.txt_comment_empty);
        qrcodeImage = (SimpleDraweeView) view.findViewById(R.id.img_qrcode);
        // Loading starts after all four views are looked up, since showItem writes to each of
        // them.
        loadItem();
        return view;
    }

    @Override
    public void onReadArguments(Bundle arguments) {
        loadItem();
    }

    private void loadItem() {
        // The id comes from "extra_shopping_item_id", which ShoppingFragment puts into the
        // arguments when an item is clicked.
        String url = UrlFactory.getShoppingItemUrl(getArguments().getString("extra_shopping_item_id"));
        AppContainer.INSTANCE.getContentQueue().add(new JsonRequest<>(0, url, ShoppingItemDetail.class,
                new Response.Listener<ShoppingItemDetail>() {
                    @Override
                    public void onResponse(ShoppingItemDetail detail) {
                        // Both checks guard showItem: after the view is destroyed the fields point
                        // at a dead layout, and a null detail has nothing to show.
                        if (getView() != null && detail != null) {
                            showItem(detail);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Nothing is shown on failure, and there is no retry, so the screen stays
                        // as it was.
                        Logger.debug(TAG, "load item fail: " + error.getLocalizedMessage());
                    }
                }));
    }

    private void showItem(ShoppingItemDetail detail) {
        // Each image URL is drawn by a Fresco SimpleDraweeView, created in code when there is no
        // recycled view to reuse.
        imageList.setAdapter(new ArrayAdapter<String>(getActivity(), 0, detail.getImages()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SimpleDraweeView image = convertView != null ? (SimpleDraweeView) convertView : new SimpleDraweeView(getContext());
                // A width that fills the list, a WRAP_CONTENT height and an aspect ratio of 1.0
                // together make each image as tall as it is wide.
                image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                image.setAspectRatio(1.0f);
                image.setImageURI(Uri.parse(getItem(position)));
                return image;
            }
        });
        // Comment rows are inflated from item_shopping_comment, and recycled rows are reused, with
        // the user and the content rewritten each time.
        commentList.setAdapter(new ArrayAdapter<ShoppingComment>(getActivity(), R.layout.item_shopping_comment, detail.getComments()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_shopping_comment, parent, false);
                ((TextView) view.findViewById(R.id.txt_user)).setText(getItem(position).getUser());
                ((TextView) view.findViewById(R.id.txt_comment)).setText(getItem(position).getContent());
                return view;
            }
        });
        // When the comment list has no rows, the ListView is hidden and noCommentText is shown in
        // its place.
        commentList.setEmptyView(noCommentText);
        qrcodeImage.setImageURI(Uri.parse(detail.getQrcode()));
        // Focus starts on the image list once everything is filled.
        imageList.requestFocus();
    }

    @Override
    public String getPageName() {
        return FragmentType.SHOPPING_ITEM.name();
    }
}
