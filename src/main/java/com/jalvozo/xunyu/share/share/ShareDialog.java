/*
 * Bottom sheet that shows share targets in a grid and reports which one was tapped. Callers create
 * it, call setModels, optionally loadSchematicImage, then showWithListener. show does not open the
 * sheet when there are no models or the activity is going away. A tap either runs the model's own
 * callback or passes the platform id to the listener, then closes the sheet. A static field tracks
 * the open sheet so that showing a new one closes the previous one.
 */
package com.jalvozo.xunyu.share.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.share.ShareManager;
import com.jalvozo.xunyu.share.model.PlatformModel;

import java.util.ArrayList;

public class ShareDialog extends BottomDialog implements View.OnClickListener{
    private PlatformSelectListener listener;
    private final RecyclerView recyclerView;
    private final ItemAdapter adapter;
    /**
     * Starts empty, so show returns early until setModels is called.
     */
    private PlatformModel[] models = new PlatformModel[0];
    /**
     * Sheet currently tracked as open, across the whole process; cleared by dismiss.
     */
    private static ShareDialog instance;

    public static ShareDialog create(Context context){
        return new ShareDialog(context);
    }

    /**
     * Private, so instances come only from create.
     */
    private ShareDialog(@NonNull Context context) {
        super(context);
        setContentView(R.layout.layout_bottom_share);
        TextView cancelText = findViewById(R.id.share_dialog_cancel_btn);
        cancelText.setOnClickListener(this);
        recyclerView = findViewById(R.id.rv_share);
        // Turned off so the grid does not scroll on its own inside the sheet.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.addItemDecoration(new DividerDecoration());
        adapter = new ItemAdapter();
        recyclerView.setAdapter(adapter);
    }
    /**
     * The first call installs a vertical grid manager; later calls only change the span count, and
     * a manager that is not a grid is left alone.
     */
    private void setSpanCount(int spanCount){
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if(manager == null){
            GridLayoutManager glm = new GridLayoutManager(getContext(), spanCount, GridLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(glm);
        }else {
            if(manager instanceof GridLayoutManager){
                GridLayoutManager glm = (GridLayoutManager) manager;
                glm.setSpanCount(spanCount);
            }
        }
    }
    @Override
    public void dismiss() {
        // Cleared on any dismiss, even of a sheet that is not the tracked one.
        instance = null;
        super.dismiss();
    }

    public void setModels(PlatformModel[] platformModels){
        // The original array is kept for the emptiness check in show, while the adapter gets a new
        // array with the same entries.
        models = platformModels;
        ArrayList<PlatformModel> modelList = new ArrayList<>();
        // A null array throws a NullPointerException in this loop.
        for (PlatformModel model: models) {
            modelList.add(model);
        }
        PlatformModel[] newModels = new PlatformModel[modelList.size()];
        int i = 0;
        for (PlatformModel model: modelList) {
            newModels[i] = model;
            i++;
        }
        // Columns equal the tile count clamped to 1..4: 2 tiles give 2 columns, 6 give 4, and 0
        // gives 1.
        setSpanCount(Math.max(Math.min(newModels.length, 4), 1));
        adapter.setModels(newModels);
    }
    /**
     * Shows an optional preview image and fades it in; a null or empty argument leaves the view
     * untouched.
     */
    public void loadSchematicImage(String image){
        if(TextUtils.isEmpty(image)){
            return;
        }
        final ImageView imageView = findViewById(R.id.share_dialog_schematic_image);
        if(image.startsWith("base64://")){
            String imageString = image.substring("base64://".length());
            byte[] bytes = Base64.decode(imageString, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image, which leaves the view
            // blank.
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            imageView.setImageBitmap(imageBitmap);
        }else {
            Glide.with(imageView).load(image).into(imageView);
        }
        imageView.setVisibility(View.VISIBLE);
        ViewTreeObserver observer = imageView.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing itself first makes the fade run once, on the first draw after the view
                // is made visible.
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                // Animates alpha to 1 after a 500 ms delay, over 200 ms.
                imageView.animate().alpha(1.0f).setStartDelay(500).setDuration(200).start();
                // Returning false cancels this one draw pass before the animation begins.
                return false;
            }
        });
    }
    /**
     * Closes any tracked sheet, shows this one, then records it as current.
     */
    public void showWithListener(PlatformSelectListener listener){
        this.listener = listener;
        // Exceptions from dismiss or show are swallowed; if show throws, this sheet is not
        // recorded.
        try {
            if(instance != null){
                instance.dismiss();
            }
            show();
            // show can return without opening, when there are no models or the activity is dying,
            // and this sheet is still recorded as current.
            instance = this;
        } catch (Exception e) {
        }
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.share_dialog_cancel_btn){
            dismiss();
        }
    }
    @Override
    public void show() {
        if(models == null || models.length <= 0){
            return;
        }
        Context context = getContext();
        // A finishing or destroyed activity keeps the sheet closed; a context that is not an
        // Activity skips this check.
        if(context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
        }
        super.show();
    }


    // platform ids: 1 WeChat, 2 WeChat timeline, 3 Weibo, 5 copy link, 7 save to album
    Drawable iconFor(int platform){
        // Returns null for any other id, which leaves the tile's image empty.
        if(platform == ShareManager.PLATFORM_WECHAT){
            return getContext().getDrawable(R.drawable.share_weixin_icon);
        } else if(platform == ShareManager.PLATFORM_WX_MOMENT){
            return getContext().getDrawable(R.drawable.share_timeline_icon);
        }else if(platform == ShareManager.PLATFORM_WEIBO){
            return getContext().getDrawable(R.drawable.share_weibo_icon);
        }else if(platform == ShareManager.PLATFORM_POSTER){
            return getContext().getDrawable(R.drawable.share_clipboard_icon);
        }else if(platform == ShareManager.PLATFORM_SAVE_TO_GALLERY){
            return getContext().getDrawable(R.drawable.share_down_icon);
        }
        return null;
    }
    /**
     * Falls back to an empty label for any other id.
     */
    String labelFor(int platform){
        if(platform == ShareManager.PLATFORM_WECHAT){
            return getContext().getString(R.string.share_wexin);
        } else if(platform == ShareManager.PLATFORM_WX_MOMENT){
            return getContext().getString(R.string.share_circle);
        }else if(platform == ShareManager.PLATFORM_WEIBO){
            return getContext().getString(R.string.share_webo);
        }else if(platform == ShareManager.PLATFORM_POSTER){
            return getContext().getString(R.string.share_link);
        }else if(platform == ShareManager.PLATFORM_SAVE_TO_GALLERY){
            return getContext().getString(R.string.share_save_album);
        }
        return "";
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder>{
        /**
         * Array set by the outer setModels; separate from the outer models field.
         */
        private PlatformModel[] models;
        @Override
        public int getItemCount() {
            return models == null ? 0 : models.length;
        }
        @Override
        public void onBindViewHolder(@NonNull final ItemViewHolder holder, final int position) {
            if(models == null || models.length <= 0){
                return;
            }
            final PlatformModel model = models[position];
            final int platform = model.platform;
            // A custom image or text on the model takes priority over the built-in icon or label
            // for its platform.
            if(model.imageId != -1){
                holder.imageView.setImageDrawable(getContext().getDrawable(model.imageId));
            }else {
                holder.imageView.setImageDrawable(iconFor(platform));
            }
            if(!TextUtils.isEmpty(model.text)){
                holder.textView.setText(model.text);
            }else {
                holder.textView.setText(labelFor(platform));
            }
            // Platform and model are captured on each bind, so a recycled holder gets a new click
            // listener for its current item.
            holder.itemView.setOnClickListener(view -> onItemClick(platform, model, view));
        }
        private void onItemClick(int platform, PlatformModel model, View view){
            // platform 6 is a custom entry that runs its own callback
            if(platform == 6){
                // A custom tile with no callback only closes the sheet.
                if(model.callback != null){
                    model.callback.onTrigger();
                }
            }else {
                if(listener != null){
                    listener.onSelected(platform);
                }
            }
            // Every tap closes the sheet after its action, which also clears the tracked instance.
            ShareDialog.this.dismiss();
        }
        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // Inflated with no parent, so the item root's layout params from XML are ignored and
            // the RecyclerView supplies defaults.
            View itemView = android.view.View.inflate(getContext(),
                    R.layout.layout_share_item, null);
            return new ItemViewHolder(itemView);
        }

        public void setModels(PlatformModel[] platformModels) {
            models = platformModels;
            notifyDataSetChanged();
        }
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder{
        private ImageView imageView;
        private TextView textView;
        public ItemViewHolder(@NonNull android.view.View view) {
            super(view);
            imageView = view.findViewById(R.id.iv_share_item);
            textView = view.findViewById(R.id.tv_share_item);
        }
    }

    private static class DividerDecoration extends RecyclerView.ItemDecoration{
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
            Drawable divider = new ColorDrawable(Color.parseColor("#EBEBEB"));
            drawDivider(c, parent, divider);
        }
        /**
         * Draws a 2-pixel band under each visible child, spanning its width plus side margins; a
         * child whose bottom edge and margin sum to y=100 gets a band from y=100 to y=102.
         */
        private void drawDivider(Canvas c, RecyclerView parent, Drawable divider) {
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                android.view.View child = parent.getChildAt(i);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                int left = child.getLeft() - layoutParams.leftMargin;
                int right = child.getRight() + layoutParams.rightMargin;
                int bottom = child.getBottom() + layoutParams.bottomMargin;
                // Named top but holds the lower edge, bottom plus 2, since setBounds takes left,
                // top, right, bottom.
                int top = bottom + 2;
                divider.setBounds(left, bottom, right, top);
                divider.draw(c);
            }
        }
    }
}
