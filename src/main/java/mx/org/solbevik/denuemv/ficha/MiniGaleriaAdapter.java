package mx.org.solbevik.denuemv.ficha;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

import mx.org.solbevik.denuemv.R;

/**
 * Adaptador: Convertir un Objeto de un ArrayList
 * en una Vista del RecyclerView
 */
public class MiniGaleriaAdapter extends RecyclerView.Adapter {

    List<String> urls;
    GaleriaActivity activity;
    Context context;
    /**
     * Maps each adapter position to the item view bound for it. A recycled view is rebound under
     * its new position only, so no entry points at a view that shows another image.
     */
    HashMap<Integer, View> thumbViews;
    Boolean enabled = true;
    /** The highlighted position, restored on a view bound for it. */
    int highlighted = -1;

    public MiniGaleriaAdapter(GaleriaActivity activity, Context context, List<String> urls) {
        this.activity = activity;
        this.context = context;
        this.urls = urls;
        this.thumbViews = new HashMap<>();
    }

    @Override
    public int getItemCount() {

        return urls.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        bindThumb((MiniViewHolder) viewHolder, i);
    }

    // Contiene la vista de cada miniatura del RecyclerView
    public class MiniViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumb;

        public MiniViewHolder(View v) {
            super(v);

            thumb = v.findViewById(R.id.image_mini_galleria);
        }
    }


    /**
     * Records the view for highlighting, loads the thumbnail and sets the tap action. While the
     * controls are visible, a tap jumps the pager and highlights the thumbnail. While they are
     * hidden, the first tap only shows them again.
     */
    public void bindThumb(final MiniViewHolder holder, final int position) {
        final String url = urls.get(position);
        thumbViews.values().remove(holder.itemView);
        thumbViews.put(position, holder.itemView);
        holder.itemView.setBackgroundColor(position == highlighted
                ? context.getResources().getColor(R.color.blancoTransparente) : Color.parseColor("#00ffffff"));

        Drawable defaultDrawable = context.getResources().getDrawable(R.drawable.imagen_vacia);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true).resetViewBeforeLoading(true)
                .showImageForEmptyUri(defaultDrawable)
                .showImageOnFail(defaultDrawable)
                .showImageOnLoading(defaultDrawable)
                .build();

        ImageLoader.getInstance().displayImage(url, holder.thumb, options);


        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.isControlsVisible()) {
                    activity.goToPage(position);
                    highlightThumb(position);
                } else {
                    activity.toggleControls();
                }
            }
        });
    }

    // Infla el Layout dentro del ViewHolder
    public MiniViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {

        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_mini_galeria, viewGroup, false);

        return new MiniViewHolder(itemView);
    }

    /**
     * Resets every recorded thumbnail and then marks index.
     */
    public void highlightThumb(int index)
    {
        highlighted = index;
        //Cambiar el background del thumb previamente resaltado
        for (View thumb : thumbViews.values()) {

            // Alpha 00 makes this fully transparent, which clears the previous highlight.
            thumb.setBackgroundColor(Color.parseColor("#00ffffff"));
        }

        // Cambiar el thumb al seleccionado
        View selectedThumb = thumbViews.get(index);
        // If no view is bound for index, bindThumb highlights the one bound for it later.
        if (selectedThumb != null) selectedThumb.setBackgroundColor(context.getResources().getColor(R.color.blancoTransparente));
    }
}
