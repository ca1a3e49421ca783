/*
 * Supplies spinner rows by inflating custom_spinner_item for each position and filling its image
 * and its text from the two arrays.
 */
package com.drabera.jaras;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Spinner adapter showing an image and a licence type per row; images and licenceTypes are paired
 * by position.
 */
public class CustomAdapter extends BaseAdapter {

    /**
     * The row count comes from this array, so licenceTypes must be at least as long, or getItem
     * and getView throw for the extra positions.
     */
    private int[] _images;
    private MainActivity.LicenceType[] _licenceTypes;
    private LayoutInflater inflater;

    public CustomAdapter(Context context, int[] images, MainActivity.LicenceType[] licenceTypes) {
        this._images = images;
        this._licenceTypes = licenceTypes;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return _images.length;
    }

    @Override
    public Object getItem(int position) {
        return _licenceTypes[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to its row only while the arrays
        // keep their order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call. attachToRoot is false because the spinner adds the
        // returned view itself.
        View view = inflater.inflate(R.layout.custom_spinner_item, parent, false);
        ImageView imageView = view.findViewById(R.id.imageView);
        TextView textView = view.findViewById(R.id.textView);
        imageView.setImageResource(_images[position]);
        textView.setText(_licenceTypes[position].toString());
        return view;
    }
}
