/*
 * Adapts a list of Item objects to a spinner, in which the closed spinner shows an item's text
 * with its arrow image, while drop-down rows hide the arrow and grey out disabled items. Both
 * kinds of view come from buildView, told apart by its clicked flag, and isEnabled reports each
 * item's enabled state. Items sort, compare equal and hash by rank alone.
 */
package app.ui.output;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalrelio.raindrop.R;

import java.util.ArrayList;

public class ResSpinnerAdapter extends ArrayAdapter<ResSpinnerAdapter.Item> {


    public ResSpinnerAdapter(@NonNull Context context, int resource, @NonNull ArrayList<Item> objects) {
        super(context, resource, objects);
    }

    /**
     * clicked is true for drop-down rows and false for the closed view, and it decides view reuse,
     * the disabled styling and whether the arrow image is hidden.
     */
    public final View buildView(final int position, View convertView, boolean clicked){
        Log.d("SpinnerAdapter", "initView: cl:" + clicked );
        // Only drop-down rows reuse the recycled view, and only one that showed no disabled item
        // (such a row keeps its consuming click listener and grey text).
        if ( convertView == null || !clicked || convertView.hasOnClickListeners()) {
            convertView=LayoutInflater.from(getContext()).inflate(R.layout.layout_resspinner_item,null);
        }
        Item item = getItem(position);
        TextView txt = convertView.findViewById(R.id.resspinner_text);
        txt.setText(item.text);
        if ( !item.enabled && clicked){
            // The listener only logs, but having one makes the row take the tap itself, so the
            // spinner does not select the disabled item.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("SpinnerAdapter", "onClick: " + position );
                }
            });
            txt.setTextColor(Color.GRAY);
        }
        TextView pro = convertView.findViewById(R.id.pro_text);
        pro.setVisibility(item.showPro ? View.VISIBLE : View.GONE);
        ImageView cl = convertView.findViewById(R.id.res_spinner_but);
        if ( clicked){
            cl.setVisibility(View.GONE);
        }

        return convertView;
    }


    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return buildView(position, convertView, true);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return buildView(position, convertView, false);
    }

    @Override
    public boolean isEnabled(int position) {
        Item item = getItem(position);
        return item.enabled;
    }

    public static class Item implements Comparable<Item>{
        public String text;
        public int rank;
        public boolean enabled = true;
        public boolean showPro;

        public Item(String text, int rank) {
            this.text = text;
            this.rank = rank;
        }

        /**
         * Negative, zero or positive as this rank is below, equal to or above the other, so
         * sorting puts lower ranks first.
         */
        @Override
        public int compareTo(@NonNull Item o) {
            return rank - o.rank;
        }

        /**
         * Equality uses rank only, so two items with equal rank but different text are equal, and
         * a lookup such as getPosition returns the first item with that rank.
         */
        @Override
        public boolean equals(@NonNull Object obj) {
            if ( obj instanceof Item){
                Item it = (Item) obj;
                return rank == it.rank;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return rank;
        }
    }
}
