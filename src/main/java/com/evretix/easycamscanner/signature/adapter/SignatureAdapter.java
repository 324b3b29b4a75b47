package com.evretix.easycamscanner.signature.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.evretix.easycamscanner.R;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

import kotlin.jvm.internal.Intrinsics;

public final class SignatureAdapter extends RecyclerView.Adapter<SignatureAdapter.ViewHolder> {

    /**
     * The caller's list is kept as is, not copied. Later changes to it reach the item count and
     * binding directly.
     */
    private final ArrayList<String> images;  // të dhënat që do shfaqen
    private final OnSignClickListener clickListener; // callback në click


    public SignatureAdapter(ArrayList<String> imageList, OnSignClickListener listener) {
        Intrinsics.checkNotNullParameter(imageList, "imageList");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.images = imageList;
        this.clickListener = listener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");

        //Merr pozicionin e elementit dhe e merr foton nga lista images
        // Përdor biblioteken Glide për të ngarkuar imazhin në ImageView të ViewHolder-it
        //URL-ja apo path-i i fotos merret nga images[position]
        //.into(holder.imageView) e vendos imazhin në ImageView të brendshëm të ViewHolder-it
        Glide.with(holder.getImageView())
                .load(images.get(position))
                .into(holder.getImageView());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.signature_item_layout, parent, false);

        //Kjo metode thirret kur RecyclerView duhet ta krijojë një item të ri (rreshtin grafik) që do shfaqet.
        // Ajo “fryn” layout-in signature_item_layout.xml dhe kthen një objekt të tipit ViewHolder.
        //layoutInflater.inflate(layoutResId, parent, attachToRoot)
        //R.layout.signature_item_layout → layout që duam të fryjmë
        //parent → ViewGroup ku do të shtohet view
        //false → false do të thotë: mos e bashko direkt me parent, vetëm e fryj
        //Kjo kthen view për item-in e RecyclerView.
        return new ViewHolder(view, clickListener);
    }


    @Override
    public int getItemCount() {
        return images.size();
    }

    // Klasa e brendshme ViewHolder
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        public ViewHolder(View itemView, OnSignClickListener listener) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            Intrinsics.checkNotNullParameter(listener, "listener");

            // Merreme ImageView nga itemView
            View v = itemView.findViewById(R.id.imageView);
            // The cast assumes R.id.imageView in signature_item_layout is an ImageView. If the id
            // is missing, v is null and setting the click listener throws.
            imageView = (ImageView) v;

            // Vendosim OnClickListener
            //setOnClickListener, përdoret kur klikohet dikush.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The listener gets the whole row view, not the clicked ImageView or a
                    // position. Callers must find the item from that view.
                    listener.onSignClicked(itemView);
                }
            });
        }

        public final ImageView getImageView() {
            return imageView;
        }
    }

    // Interface  për click
    public interface OnSignClickListener {
        void onSignClicked(View view);
    }
}
