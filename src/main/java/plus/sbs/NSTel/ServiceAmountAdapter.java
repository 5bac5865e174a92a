/*
 * Binds a list of AmountItem to RecyclerView cells inflated from item_amount, putting each
 * amount's text in its cell. The adapter keeps the list it was given, so later changes to that
 * list show only after the adapter is notified.
 */
package plus.sbs.NSTel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/** One grid cell for each amount. */
public class ServiceAmountAdapter extends RecyclerView.Adapter<ServiceAmountAdapter.AmountViewHolder> {

    private Context context;
    private ArrayList<AmountItem> amountItems;

    public ServiceAmountAdapter(Context context, ArrayList<AmountItem> amountItems) {
        this.context = context;
        this.amountItems = amountItems;
    }

    @Override
    public AmountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false the RecyclerView adds the cell itself, while parent still
        // supplies the layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_amount, parent, false);
        return new AmountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AmountViewHolder holder, int position) {
        holder.amountText.setText(amountItems.get(position).getAmount());
    }

    @Override
    public int getItemCount() {
        return amountItems.size();
    }

    static class AmountViewHolder extends RecyclerView.ViewHolder {

        TextView amountText;

        AmountViewHolder(View itemView) {
            super(itemView);
            // The root view of item_amount must itself be a TextView, or this cast throws
            // ClassCastException.
            amountText = (TextView) itemView;
        }
    }
}
