/*
 * Shows an order's lines in a RecyclerView, followed by one summary footer. getItemCount reports
 * one more than the item count, and getItemViewType marks that last position as the footer (type
 * 0) and the rest as rows (type 1). onCreateViewHolder inflates the layout for the type, and the
 * holder keeps that type. onBindViewHolder then fills either the row fields from a ValuePair or
 * the footer fields from the price strings given to the constructor. Prices arrive as display
 * strings and are reduced to plain integers before being reformatted with the app's currency
 * suffix.
 */
package app.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnevik.onlineorder.R;

import java.util.List;

import app.model.AndroidUtils;
import app.model.ValuePair;

public class OrderContentAdapter extends RecyclerView.Adapter<OrderContentAdapter.OrderContentViewHolder> {

    /**
     * Rows only; the footer has no entry here, so positions run from 0 to items.size(), with the
     * last one reserved for the footer.
     */
    private final List<ValuePair> items;
    private final Context context;
    /**
     * Footer price strings. All but deliveryPrice must reduce to a plain integer once the currency
     * word and commas are removed, or the footer bind throws NumberFormatException.
     */
    private final String sumPrice;
    private final String discount;
    private final String totalPrice;
    private final String tax;
    private final String deliveryPrice;

    public OrderContentAdapter(List<ValuePair> items, Context context, String sumPrice, String discount, String totalPrice, String tax, String deliveryPrice){
        this.items = items;
        this.sumPrice = sumPrice;
        this.discount = discount;
        this.totalPrice = totalPrice;
        this.tax = tax;
        this.deliveryPrice = deliveryPrice;
        this.context = context;
    }

    /**
     * True only for the position just past the last item. Example: with 3 items, positions 0 to 2
     * are rows and position 3 is the footer.
     */
    private boolean isFooter(int position) {
        return items.size() == position;
    }

    @Override
    public int getItemViewType(int position) {
        if (isFooter(position)) {
            // These two codes must match the checks in onCreateViewHolder, onBindViewHolder and
            // the holder constructor.
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public OrderContentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        if (viewType == 1) {
            View normalRowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_content_normal_row, viewGroup, false);
            return new OrderContentViewHolder(normalRowView, 1, context);
        }

        if (viewType == 0) {
            View footerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_content_footer, viewGroup, false);
            return new OrderContentViewHolder(footerView, 0, context);
        }

        // Reached only for a view type other than 0 or 1, and getItemViewType returns only those
        // two.
        return null;

    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(OrderContentViewHolder viewHolder, int position) {

        // Branches on the type stored in the holder, not on the position.
        if (viewHolder.viewType == 1) {

            viewHolder.title.setSingleLine(true);
            viewHolder.title.setEllipsize(TextUtils.TruncateAt.END);

            // Row numbers are 1-based, so position 0 shows "1".
            viewHolder.rowNumber.setText(String.valueOf(position + 1));
            viewHolder.title.setText(items.get(position).getTitle());
            // Example: a price of "12,500" followed by the currency word becomes "12500" once the
            // word and commas are removed and the string is trimmed. It parses to 12500 and goes
            // through AndroidUtils.formatNumber before the Currency string is appended. Any other
            // leftover character, or a value outside int range, makes parseInt throw.
            viewHolder.price.setText(
                    AndroidUtils.formatNumber(Integer.parseInt(items.get(position).getPrice()
                                                    .replace("تومان", "")
                                                    .replace(",", "").trim())) + context.getString(R.string.Currency));

        }  else if (viewHolder.viewType == 0) {

            // Same strip, parse and format steps as a row price, applied in turn to the sum, tax,
            // discount and total.
            viewHolder.sumPriceView.setText(
                    AndroidUtils.formatNumber(Integer.parseInt(sumPrice
                                                    .replace("تومان", "")
                                                    .replace(",", "").trim())) + context.getString(R.string.Currency));

            viewHolder.taxView.setText(
                    AndroidUtils.formatNumber(Integer.parseInt(tax
                                                    .replace("تومان", "")
                                                    .replace(",", "").trim())) + context.getString(R.string.Currency));

            viewHolder.discountView.setText(
                    AndroidUtils.formatNumber(Integer.parseInt(discount
                                                    .replace("تومان", "")
                                                    .replace(",", "").trim())) + context.getString(R.string.Currency));

            viewHolder.totalPriceView.setText(
                    AndroidUtils.formatNumber(Integer.parseInt(totalPrice
                                                    .replace("تومان", "")
                                                    .replace(",", "").trim())) + context.getString(R.string.Currency));

            // The delivery price is shown exactly as given, with no parsing and no currency
            // suffix.
            viewHolder.deliveryPriceView.setText(deliveryPrice);

        }

    }

    @Override
    public int getItemCount() {
        // The extra one is the footer, so an empty items list still shows a footer at position 0.
        return items.size() + 1;
    }

    static class OrderContentViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set from the view type at creation and decides which of the two field groups below gets
         * bound; the other group stays null.
         */
        int viewType;
        Context context;

        // Normal Row
        TextView rowNumber;
        TextView price;
        TextView title;

        // Footer
        TextView sumPriceView;
        TextView totalPriceView;
        TextView taxView;
        TextView discountView;
        TextView deliveryPriceView;

        /**
         * Label views; they receive fonts only.
         */
        TextView sumPriceText;
        TextView totalPriceText;
        TextView taxText;
        TextView discountText;
        TextView deliveryPriceText;

        OrderContentViewHolder(View itemView, int viewType, Context context) {
            super(itemView);

            this.context = context;
            this.viewType = viewType;

            // Each type looks up and styles only the views of its own layout.
            if (viewType == 1) {
                bindRowViews();
                applyRowFonts();
            } else if (viewType == 0) {
                bindFooterViews();
                applyFooterFonts();
            }
        }

        private void bindFooterViews() {
            sumPriceText = itemView.findViewById(R.id.txtSumPriceText);
            discountText = itemView.findViewById(R.id.txtDiscountText);
            sumPriceView = itemView.findViewById(R.id.txtSumPrice);
            discountView = itemView.findViewById(R.id.txtDiscount);
            totalPriceView = itemView.findViewById(R.id.txtTotalPrice);
            totalPriceText = itemView.findViewById(R.id.txtTotalPriceText);
            taxView = itemView.findViewById(R.id.txtTax);
            taxText = itemView.findViewById(R.id.txtTaxText);
            deliveryPriceText = itemView.findViewById(R.id.txtDeliveryPriceText);
            deliveryPriceView = itemView.findViewById(R.id.txtDeliveryPrice);
        }

        private void bindRowViews() {
            rowNumber = itemView.findViewById(R.id.txtRowNumber);
            price = itemView.findViewById(R.id.txtPrice);
            title = itemView.findViewById(R.id.txtTitle);
        }

        /**
         * The total price and its label use the bold face; every other footer view uses the light
         * one.
         */
        private void applyFooterFonts() {
            Typeface fontLight = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Light.ttf");
            Typeface fontBold = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Bold.ttf");

            sumPriceView.setTypeface(fontLight);
            discountText.setTypeface(fontLight);
            sumPriceText.setTypeface(fontLight);
            discountView.setTypeface(fontLight);
            totalPriceView.setTypeface(fontBold);
            totalPriceText.setTypeface(fontBold);
            taxView.setTypeface(fontLight);
            taxText.setTypeface(fontLight);
            deliveryPriceView.setTypeface(fontLight);
            deliveryPriceText.setTypeface(fontLight);
        }

        private void applyRowFonts() {
            Typeface fontNormal = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");
            Typeface fontLight = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Light.ttf");

            rowNumber.setTypeface(fontLight);
            title.setTypeface(fontNormal);
            price.setTypeface(fontLight);
        }

    }

}
