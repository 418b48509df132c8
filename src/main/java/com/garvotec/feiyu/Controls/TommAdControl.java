/*
 * A vertical layout that fetches a list of ads through a pluggable provider and shows one child
 * view per ad. loadAds passes the fixed request address to the provider. The provider's callback
 * text is posted to this view's handler, where parseAds rebuilds the item list from the JSON and
 * renderItems asks the provider to build each view. Each built view carries its AdItem as its tag,
 * so a click goes back to the provider's onItemClick. setProvider must be called before loadAds,
 * because loadAds does nothing while no provider is set.
 */
package com.garvotec.feiyu.Controls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TommAdControl extends LinearLayout implements View.OnClickListener{

    private ImageView adImage = null;
    private Context context = null;
    private AdProvider provider = null;
    private String adUrl = "http://ads.example/adcenter/index.aspx?app=weather";
    /**
     * Created on the thread that constructs the control; loadAds uses it to move the provider's
     * result onto that thread before any child view is touched.
     */
    private Handler handler = new Handler();
    /**
     * Holds the ads from the latest parse and is cleared at the start of every parse.
     */
    private List<AdItem> items = new ArrayList<TommAdControl.AdItem>();

    public TommAdControl(Context context) {
        this(context, null);
    }

    public TommAdControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TommAdControl(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * A null view from the provider is skipped. The item is stored as the view's tag so onClick
     * can recover it, and a click listener the provider already set is kept rather than replaced.
     */
    private void addItemView(final AdItem item){
        if(handler != null){
            View view = this.provider.createView(item);
            if(view != null){
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(layoutParams);
                view.setTag(item);
                if(!view.hasOnClickListeners()) view.setOnClickListener(this);
                addView(view);
            }
        }
    }

    /**
     * Expects an object whose boolean "Result" is true and whose "RetObject" array holds the ads;
     * a missing field in an item becomes an empty string or 0 through the opt getters. Old items
     * and views are cleared first, so a false Result or an unparsable reply leaves the control
     * empty, while items parsed before a mid-array error are still rendered.
     */
    private void parseAds(String json){
        items.clear();
        removeAllViews();
        try{
            JSONObject obj = new JSONObject(json);
            if(obj.getBoolean("Result")){
                JSONArray arr = obj.getJSONArray("RetObject");
                for(int i = 0; i < arr.length(); i++){
                    JSONObject jsonItem = arr.getJSONObject(i);
                    AdItem item = new AdItem();
                    item.imageUrl = jsonItem.optString("ImageUrl");
                    item.link = jsonItem.optString("Link");
                    item.title = jsonItem.optString("Title");
                    item.size = jsonItem.optInt("Size");
                    item.color = jsonItem.optString("Color");
                    item.backColor = jsonItem.optString("BackColor");
                    item.clipboard = jsonItem.optString("ClipBoard");
                    items.add(item);
                }
            }
        }catch(Exception e){

        }
        // render.
        renderItems();
    }

    private void renderItems(){
        for(int i = 0; i < items.size(); i++){
            addItemView(items.get(i));
        }
    }

    public void loadAds(){
        if(this.provider != null){
            // The callback may arrive on any thread, so parsing and all view changes are posted to
            // the handler.
            this.provider.requestAds(adUrl, new AdCallback() {
                @Override
                public void onResult(Object sender, final String text) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            parseAds(text);
                        }
                    });
                }
            });
        }
    }

    public void setProvider(final AdProvider provider){
        this.provider = provider;
    }

    @Override
    public void onClick(View v) {
        // Only views built by addItemView carry an AdItem tag; clicks on any other view are
        // ignored.
        if(v.getTag() instanceof AdItem){
            AdItem item = (AdItem)v.getTag();
            this.provider.onItemClick(item);
        }
    }

    public static class AdItem{
        public String title;
        public String imageUrl;
        public String link;
        public String clipboard;
        public String color;
        public String backColor;
        public int size;
    }

    public static interface AdCallback{
        public void onResult(Object sender, String text);
    }

    /**
     * Supplies the network fetch, the view for each item and the click action, so the control
     * itself does no I/O.
     */
    public static interface AdProvider{
        public void requestAds(String url, AdCallback callback);
        public View createView(AdItem item);
        public void onItemClick(AdItem item);
    }
}
