package app.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melnevik.onlineorder.R;
import com.melnevik.onlineorder.ShoppingBag;

import java.util.ArrayList;
import java.util.List;

import app.model.Box;
import app.model.DeviceInfo;
import app.model.ItemList;

import static app.model.AndroidUtils.applyPercent;
import static app.model.AndroidUtils.formatNumber;
import static app.model.AndroidUtils.multiplyPercent;
import static app.model.AndroidUtils.subtractPercent;
import static app.storage.AppConstants.currentBranch;
import static app.storage.AppConstants.discounts;
import static app.storage.AppConstants.bagItems;

/**
 * این لیست مربوط به فاکتور خرید می باشد
 * و شامل آیتم هایی است که خریدار انتخاب کرده است
 */
public class FactorAdapter extends RecyclerView.Adapter<FactorAdapter.FactorViewHolder> {

    private final ItemList cartItems;
    private final Context mContext;

    public FactorAdapter(ItemList cartItems, Context context) {

        this.cartItems = cartItems;
        this.mContext = context;
    }

    /**
     * Highest discount percent among the type-0 offers whose threshold the current total reaches.
     */
    private int getMaxDiscountPercent() {

        // Collects type-0 offers for the current branch; an offer whose branchId is 0 applies to every
        // branch.
        List<DeviceInfo> specialOffers = new ArrayList<>();
        // offers of this type for the current branch or for all branches
        for (int i = 0; i < discounts.size(); i++) {

            if (discounts.get(i).getType() == 0) {

                if (discounts.get(i).getBranchId() == (currentBranch.getId()) || discounts.get(i).getBranchId() == 0) {

                    specialOffers.add(discounts.get(i));
                }
            }
        }

        if (specialOffers.size() > 0) {

            List<DeviceInfo> candidateList = new ArrayList<>();
            // An offer's threshold (getAllowedFrom) is compared with the subtotal plus applyPercent of
            // it at the tax percent, not with the bare subtotal.
            int totalWithTax = getSubtotal() + applyPercent(getSubtotal(), currentBranch.getTaxPercent());
            for (int i = 0; i < specialOffers.size(); i++) {

                // only offers whose threshold is reached by the total
                if (specialOffers.get(i).getAllowedFrom() <= totalWithTax) {

                    candidateList.add(specialOffers.get(i));
                }
            }

            if (candidateList.size() > 0) {

                // The comparison is strict, so on a tie the earliest offer wins, and offers with a
                // percent of 0 or less are never picked; then discountIndex stays -1 and 0 is
                // returned.
                int maxDiscount = 0, discountIndex = -1;
                for (int i = 0; i < candidateList.size(); i++) {

                    if (candidateList.get(i).getPercent() > maxDiscount) {

                        maxDiscount = candidateList.get(i).getPercent();
                        discountIndex = i;
                    }
                }

                if (discountIndex > -1) return candidateList.get(discountIndex).getPercent();
            }
        }

        return 0;
    }

    /**
     * به منظور محاسبه قیمت کل فاکتور خرید
     * اینجا مبلغ کل بر اساس محصولات موجود در سبد محاسبه می شود
     *
     * @return مبلغ کل خرید
     */
    private int getSubtotal() {

        int subtotal = 0;

        for (int i = 0; i < bagItems.size(); i++) {

            // A line of 3 at 25000 adds 75000. Only the bagItems list is summed, not cartItems.
            subtotal += bagItems.get(i).getQuantity() * bagItems.get(i).getPrice();
        }

        return subtotal;
    }

    private int getTotalDiscount() {

        int total = 0, discountPercent, discountAmount;

        for (int i = 0; i < bagItems.size(); i++) {

            // Each line gets the larger of its own discount percent and the best offer
            // percent; the two never stack. The offer percent is recomputed for every line, and
            // each call rescans discounts.
            discountPercent = Math.max(bagItems.get(i).getDiscountPercent(), getMaxDiscountPercent());

            if (discountPercent > 0)
                total += (bagItems.get(i).getQuantity() * multiplyPercent(bagItems.get(i).getPrice(), discountPercent));
        }

        // A type-1 amount, when one applies, is added on top of the summed discounts.
        discountAmount = getMaxDiscountAmount();
        return discountAmount > 0 ? total + discountAmount : total;
    }

    /**
     * اینجا رویداد حذف آیتم فروشی از لیست فاکتور در سبد خرید
     * و همچنین تعداد آن را صفر می کنیم
     */
    private void removeItem(int position, View view) {

        // تعداد آیتم برابر صفر می شود
        cartItems.getItems().get(position).setQuantity(0);

        // فاکتور خرید هم صفر می شود
        int index = indexOfItem(cartItems.getItems().get(position).getFoodId());
        if (index > -1) bagItems.get(index).setQuantity(0);

        // حذف آیتم از لیست فاکتور
        removeItemByName(cartItems.getItems().get(position).getName());

        // Totals are recomputed after the entry is dropped, so the removed line no longer counts.
        ShoppingBag.txtSumPrice.setText(formatNumber(getSubtotal()) + mContext.getString(R.string.Currency));

        ShoppingBag.txtTax.setText(formatNumber(applyPercent(getSubtotal(), currentBranch.getTaxPercent()))
                + mContext.getString(R.string.Currency));

        ShoppingBag.txtDiscount.setText(formatNumber(getTotalDiscount()) + mContext.getString(R.string.Currency));

        ShoppingBag.txtTotalPrice.setText(formatNumber((getSubtotal() + applyPercent(getSubtotal(), currentBranch.getTaxPercent())) -
                getTotalDiscount()) + mContext.getString(R.string.Currency));

        // A full rebind is needed because later rows shift up, and their click listeners captured
        // their old positions.
        notifyDataSetChanged();
    }

    /**
     * اینجا رویداد افزایش موجودی هر یک از آیتم های فروشی موجود در فاکتور خرید
     * انجام می شود
     */
    private void increaseCount(FactorViewHolder holder, int position, View view) {

        // تعداد موجودی
        int count = Integer.parseInt(holder.countView.getText().toString());
        // The count is read back from the TextView, so the displayed text is the source of the
        // quantity; it is capped at 99.
        if (count == 99) return; // وقتی تعداد موجودی آیتم فاکتور خرید به 99 رسید دیگر اضافه نمی شود

        holder.countView.setText(String.valueOf(++count));
        // The cart item and its invoice entry are both updated, because the totals read only the
        // invoice list.
        cartItems.getItems().get(position).setQuantity(count);

        int index = indexOfItem(cartItems.getItems().get(position).getFoodId());
        if (index > -1) bagItems.get(index).setQuantity(count);

        ShoppingBag.txtSumPrice.setText(formatNumber(getSubtotal()) + mContext.getString(R.string.Currency));
        ShoppingBag.txtTax.setText(formatNumber(applyPercent(getSubtotal(), currentBranch.getTaxPercent())) + mContext.getString(R.string.Currency));
        ShoppingBag.txtDiscount.setText(formatNumber(getTotalDiscount()) + mContext.getString(R.string.Currency));
        ShoppingBag.txtTotalPrice.setText(formatNumber((getSubtotal() + (applyPercent(getSubtotal(), currentBranch.getTaxPercent()))) -
                getTotalDiscount()) + mContext.getString(R.string.Currency));
    }

    /**
     * اینجا رویداد کاهش موجودی هر یک از آیتم های فروشی موجود در فاکتور خرید
     * انجام می شود
     */
    private void decreaseCount(FactorViewHolder holder, int position, View view) {

        // تعداد موجودی
        int count = Integer.parseInt(holder.countView.getText().toString());

        // This branch means the count is 2 or more. A count of 1 falls to 0 in the next branch,
        // but the row stays in the list until removeEmptyItems runs on detach. At 0 nothing
        // changes, but the totals are still refreshed.
        if (count > 0 && count != 1) { // تعداد حداقل می تواند صفر باشد

            cartItems.getItems().get(position).setQuantity(--count);

            int index = indexOfItem(cartItems.getItems().get(position).getFoodId());
            if (index > -1) bagItems.get(index).setQuantity(count);

            holder.countView.setText(String.valueOf(count));

        } else if (count == 1) {

            cartItems.getItems().get(position).setQuantity(--count);

            int index = indexOfItem(cartItems.getItems().get(position).getFoodId());
            if (index > -1) bagItems.get(index).setQuantity(0);

            holder.countView.setText(String.valueOf(count));
        }

        ShoppingBag.txtSumPrice.setText(formatNumber(getSubtotal()) + mContext.getString(R.string.Currency));

        ShoppingBag.txtTax.setText(formatNumber(applyPercent(getSubtotal(), currentBranch.getTaxPercent()))
                + mContext.getString(R.string.Currency));

        ShoppingBag.txtDiscount.setText(formatNumber(getTotalDiscount()) + mContext.getString(R.string.Currency));

        ShoppingBag.txtTotalPrice.setText(formatNumber((getSubtotal() + (applyPercent(getSubtotal(), currentBranch.getTaxPercent())))
                - getTotalDiscount()) + mContext.getString(R.string.Currency));
    }

    /**
     * اینجا بر اساس نام محصول، کلیه محصولات موجود در لیست فاکتور خرید
     * شناسایی و حذف می شوند
     */
    private void removeItemByName(String product) {

        // Builds a new list that keeps every entry whose name differs, so all entries with that
        // name are dropped, including duplicates.
        List<Box> products = new ArrayList<>();
        for (int i = 0, size = bagItems.size(); i < size; i++) {

            if (!bagItems.get(i).getName().equals(product)) {

                // حذف محصولات قبلی بر اساس نام محصول
                products.add(bagItems.get(i));
            }
        }

        // جایگزینی لیست جدید محصولات بجای لیست قبلی
        cartItems.setItems(products);
        // The field is reassigned to the new list rather than edited in place. The same list is
        // also handed to cartItems.
        bagItems = products;
    }

    /**
     * اینجا آیتم های درخواستی که موجودی آن ها صفر می باشد حذف می شوند
     */
    private void removeEmptyItems() {

        // Walks backwards so that remove(i) never shifts an index not yet visited.
        for (int i = cartItems.getItems().size() - 1; i >= 0; i--) {

            // حذف آیتم های درخواستی که موجودی آن ها صفر می باشد
            if (cartItems.getItems().get(i).getQuantity() == 0) {

                cartItems.getItems().remove(i);
            }
        }
    }

    /**
     * اینجا اندیس آیتم فروشی در لیست فاکتور خرید
     * بر اساس کد شناسه آن محاسبه می شود
     */
    private int indexOfItem(int id) {

        for (int i = 0; i < bagItems.size(); i++) {

            // The first match wins, and -1 means the id is absent.
            if (bagItems.get(i).getFoodId() == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Largest amount among the type-1 offers whose threshold the current total reaches.
     *
     * @return the amount, or 0 when no offer applies
     */
    private int getMaxDiscountAmount() {

        // Same filtering as getMaxDiscountPercent, but for type-1 offers.
        List<DeviceInfo> specialOffers = new ArrayList<>();
        // offers of this type for the current branch or for all branches
        for (int i = 0; i < discounts.size(); i++) {

            if (discounts.get(i).getType() == 1) {

                if (discounts.get(i).getBranchId() == (currentBranch.getId()) || discounts.get(i).getBranchId() == 0) {

                    specialOffers.add(discounts.get(i));
                }
            }
        }

        if (specialOffers.size() > 0) {

            List<DeviceInfo> candidateList = new ArrayList<>();
            int totalWithTax = getSubtotal() + applyPercent(getSubtotal(), currentBranch.getTaxPercent());
            for (int i = 0; i < specialOffers.size(); i++) {

                // only offers whose threshold is reached by the total
                if (specialOffers.get(i).getAllowedFrom() <= totalWithTax) {

                    candidateList.add(specialOffers.get(i));
                }
            }

            if (candidateList.size() > 0) {

                int maxDiscount = 0, discountIndex = -1;
                for (int i = 0; i < candidateList.size(); i++) {

                    // Picks the largest getGiftAmount among the reached offers; that amount is added
                    // in getTotalDiscount. Ties keep the earliest offer, and amounts of 0 or
                    // less are never chosen.
                    if (candidateList.get(i).getGiftAmount() > maxDiscount) {

                        maxDiscount = candidateList.get(i).getGiftAmount();
                        discountIndex = i;
                    }
                }

                if (discountIndex > -1) return candidateList.get(discountIndex).getGiftAmount();
            }
        }

        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(FactorViewHolder holder, @SuppressLint("RecyclerView") int position) {

        if (cartItems.getItems().size() > 0) {

            // product name stays on a single line
            holder.nameView.setSingleLine(true);
            holder.nameView.setEllipsize(TextUtils.TruncateAt.END);

            ViewGroup.MarginLayoutParams marginLayoutParams =
                    (RecyclerView.LayoutParams) holder.rootLayout.getLayoutParams();

            // Convert dp values for the device's resolution
            Resources resources = mContext.getResources();
            // Every margin is 0dp except a 5dp top margin on the first row. The else branch resets
            // them explicitly because a recycled holder keeps the margins of its previous row.
            int endMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 0, resources.getDisplayMetrics());

            int startMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 0, resources.getDisplayMetrics());

            if (position == 0) {

                int topMargin = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());

                int bottomMargin = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 0, resources.getDisplayMetrics());

                marginLayoutParams.setMargins(startMargin, topMargin, endMargin, bottomMargin);

            } else {

                int topBottomMargin = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 0, resources.getDisplayMetrics());

                marginLayoutParams.setMargins(startMargin, topBottomMargin, endMargin, topBottomMargin);
            }

            // Assigning margins correctly to rootLayout
            holder.rootLayout.setLayoutParams(marginLayoutParams);

            ViewCompat.setElevation(holder.deleteButton, 100F);

            // Strike-through is cleared first because a recycled holder may still carry it from a
            // discounted row.
            holder.priceView.setPaintFlags(holder.priceView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

            // رویداد حذف آیتم فروشی از لیست فاکتور در سبد خرید
            holder.deleteButton.setOnClickListener(view -> removeItem(position, view));

            holder.nameView.setText(cartItems.getItems().get(position).getName());
            holder.countView.setText(String.valueOf(cartItems.getItems().get(position).getQuantity()));

            // The font is loaded from assets on every bind.
            Typeface light = Typeface.createFromAsset(mContext.getAssets(), "IRANSansMobile_Light.ttf");

            // With the item's own discount percent, the struck-through list price is shown
            // here without the currency suffix; the discounted price carries it.
            if (cartItems.getItems().get(position).getDiscountPercent() > 0) {

                // عرضه به تخفیف
                holder.priceView.setTypeface(light, Typeface.ITALIC);
                holder.priceView.setText(formatNumber(cartItems.getItems().get(position).getPrice()));

                // خط کشیدن روی قیمت اولیه کالا
                holder.priceView.setPaintFlags(holder.priceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                // قیمت بعد از تخفیف
                String afterDiscount = formatNumber(subtractPercent(cartItems.getItems().get(position).getPrice(),
                        cartItems.getItems().get(position).getDiscountPercent())) +
                        mContext.getString(R.string.Currency);

                holder.discountedPriceView.setText(afterDiscount);

            } else {

                holder.priceView.setTypeface(light);
                holder.priceView.setText(formatNumber(cartItems.getItems().get(position).getPrice()) +
                        mContext.getString(R.string.Currency));

                // Cleared so that a recycled row does not show a stale discounted price.
                holder.discountedPriceView.setText(null);

            }

            // Both listeners capture the bind-time position, which is only valid until the list
            // changes.
            holder.addButton.setOnClickListener(view -> increaseCount(holder, position, view));
            holder.removeButton.setOnClickListener(view -> decreaseCount(holder, position, view));
        }
    }

    @Override
    public FactorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.factor_cardview, parent, false);
        return new FactorViewHolder(v, mContext);
    }

    @Override
    public int getItemCount() {

        return cartItems.getItems().size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * اینجا مثل این است که لیست آیتم هایی که در لیست فاکتور خرید تغییر
     * داده شده است را دوباره جایگزین آیتم های قبلی می کنیم
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {

        // Rows zeroed by the user are purged first. The old invoice list is then cleared, unless
        // it is the cart's own list, and bagItems is pointed at the cart's list.
        super.onDetachedFromRecyclerView(recyclerView);


        // به منظور حذف آیتم های صفر شده یا همان آیتم های حذف شده از سمت
        // کاربر
        removeEmptyItems();


        // حذف آیتم های قبلی
        if (bagItems != cartItems.getItems()) bagItems.clear();

        // ذخیره مجدد آیتم های فروشی
        bagItems = cartItems.getItems();
    }

    static class FactorViewHolder extends RecyclerView.ViewHolder {

        Context context;
        LinearLayout rootLayout;
        TextView discountedPriceView, nameView, priceView, deleteButton, countView;
        Button addButton, removeButton;

        FactorViewHolder(View itemView, Context context) {

            super(itemView);

            this.context = context;

            // bindViews must run first, since setTypeface uses the fields it assigns.
            bindViews();
            setTypeface();
        }

        private void bindViews() {

            rootLayout = itemView.findViewById(R.id.rootLayout);

            deleteButton = itemView.findViewById(R.id.txtDelete);
            nameView = itemView.findViewById(R.id.txtFoodName);
            priceView = itemView.findViewById(R.id.txtFoodPrice);
            discountedPriceView = itemView.findViewById(R.id.txtFoodPriceAfterDiscount);
            countView = itemView.findViewById(R.id.txtFoodCount);

            // دکمه های اضافه کردن یا کسر کردن آیتم فروشی از لیست فاکتور خرید
            addButton = itemView.findViewById(R.id.btnAddFood);
            removeButton = itemView.findViewById(R.id.btnRemoveFood);
        }

        private void setTypeface() {

            Typeface regular = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");
            Typeface light = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Light.ttf");
            Typeface iconFont = Typeface.createFromAsset(context.getAssets(), "razeghiapp.ttf");


            deleteButton.setTypeface(iconFont);
            nameView.setTypeface(regular);
            priceView.setTypeface(light);
            countView.setTypeface(light);
            addButton.setTypeface(iconFont);
            removeButton.setTypeface(iconFont);
            discountedPriceView.setTypeface(light);
        }
    }
}
