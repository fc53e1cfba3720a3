/*
 * Turns a flat list of StatusRecord transactions into a ListView list grouped by date. The
 * constructor copies the records and runs groupItemsByDate once. That builds groupedItems: one
 * header record for each distinct date, each followed by every transaction of that date. getCount,
 * getItem and getView all index into groupedItems, and getView inflates either the header or the
 * row layout for each position.
 */
package app.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melnevik.onlineorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.model.DatedItem;
import app.model.StatusRecord;

/**
 * Groups transactions under date headers. Header rows are StatusRecords with isHeader true, and
 * every other row is a transaction.
 */
public class TransactionAdapter extends BaseAdapter {

    /**
     * A copy of the caller's list, so adding to or removing from that list later does not change
     * this adapter.
     */
    private final List<StatusRecord> sourceItems = new ArrayList<>();
    /**
     * Built only by groupItemsByDate, which runs once, from the constructor.
     */
    private List<StatusRecord> groupedItems;
    private final List<String> headers = new ArrayList<>();
    private LayoutInflater inflater;
    private final Activity activity;

    public TransactionAdapter(List<StatusRecord> sourceItems, Activity activity) {
        this.sourceItems.addAll(sourceItems);
        this.activity = activity;

        groupItemsByDate();
    }

    private void groupItemsByDate() {

        List<String> dates = new ArrayList<>();

        for (int i = 0; i < sourceItems.size(); i++) {
            dates.add(sourceItems.get(i).getDate());
        }

        // The HashSet drops repeated dates but gives no set order; the sort below fixes the final
        // order.
        Set<String> uniqueDates = new HashSet<>(dates);

        headers.clear();
        headers.addAll(uniqueDates);

        List<DatedItem> tempList = new ArrayList<>();

        // For each distinct date, the first source record with that date supplies the timestamp
        // used to sort its group.
        for (int i = 0; i < headers.size(); i++) {

            for (int j = 0; j < sourceItems.size(); j++) {

                if (headers.get(i).equals(sourceItems.get(j).getDate())) {
                    DatedItem datedItem = new DatedItem();
                    datedItem.setTitle(headers.get(i));
                    datedItem.setDate(sourceItems.get(j).getTimestamp());
                    tempList.add(datedItem);

                    break;

                }

            }

        }

        // Orders the groups using DatedItem's own comparison of those timestamps.
        Collections.sort(tempList);

        groupedItems = new ArrayList<>();

        // Example: records dated A, B, A whose groups sort B first give header B, the second
        // record, header A, then the first and third records. Within a group, records keep their
        // source order.
        for (int i = 0; i < tempList.size(); i++) {

            StatusRecord header = new StatusRecord();
            header.setHeader(true);
            header.setDate(tempList.get(i).getTitle());
            groupedItems.add(header);

            for (int j = 0; j < sourceItems.size(); j++) {

                if (sourceItems.get(j).getDate().equals(tempList.get(i).getTitle())) {
                    groupedItems.add(sourceItems.get(j));
                }

            }

        }

    }

    @Override
    public int getCount() {
        return groupedItems.size();
    }

    @Override
    public Object getItem(int location) {
        return groupedItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row's index in groupedItems.
        return position;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The inflater is fetched once, on the first getView call.
        if (inflater == null) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // convertView is not reused: every call inflates a new layout and loads both typefaces
        // again.
        View view;
        Typeface fontNormal = Typeface.createFromAsset(activity.getAssets(), "IRANSansMobile.ttf");
        Typeface fontLight = Typeface.createFromAsset(activity.getAssets(), "IRANSansMobile_Light.ttf");

        // isHeader picks the header layout, so source records must have it false or they render
        // as headers.
        if (groupedItems.get(position).isHeader()) {
            view = inflater.inflate(R.layout.transaction_header, null);
            TextView txtDate = view.findViewById(R.id.txtDate);
            txtDate.setTypeface(fontNormal);
            txtDate.setText(groupedItems.get(position).getDate());

        } else {
            view = inflater.inflate(R.layout.transaction_row, null);
            TextView txtCredit = view.findViewById(R.id.txtCredits);
            TextView txtReason = view.findViewById(R.id.txtReason);
            TextView txtTime = view.findViewById(R.id.txtTime);

            txtCredit.setTypeface(fontNormal);
            txtReason.setTypeface(fontLight);
            txtTime.setTypeface(fontLight);

            // Positive records show in the settle colour with a trailing plus. The rest show in the
            // removal colour with a trailing minus. Both follow the amount and the currency word.
            if(groupedItems.get(position).isPositive()) {
                txtCredit.setTextColor(ContextCompat.getColor(activity, R.color.transactionSettle));
                txtCredit.setText(groupedItems.get(position).getAmount() + " تومان +");
            } else {
                txtCredit.setTextColor(ContextCompat.getColor(activity, R.color.transactionRemoval));
                txtCredit.setText(groupedItems.get(position).getAmount() + " تومان -");
            }

            txtTime.setText(groupedItems.get(position).getTime());
            txtReason.setText(groupedItems.get(position).getReason());

        }

        return view;

    }

}
