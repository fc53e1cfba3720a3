/*
 * Shows branches as image cards in a RecyclerView and opens the food menu for the branch that is
 * tapped. Each bind sets the name, an online or offline badge, an optional distance row and an
 * image loaded through the shared Volley image loader. For an online branch, a color animation
 * that repeats without end runs on the status icon. The animation is kept on the holder so that
 * the next bind of that holder cancels it first. The chosen branch reaches the next screen through
 * AppConstants.currentBranch.
 */
package app.menu;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.melnevik.onlineorder.FoodsMenu;
import com.melnevik.onlineorder.R;

import java.util.List;

import app.model.NotificationCard;
import cache.VolleySingleton;
import app.storage.AppConstants;

public class BranchAdapter extends RecyclerView.Adapter<BranchAdapter.BranchHolder> {
    private final Context context;

    private final List<NotificationCard> branches;

    public BranchAdapter(List<NotificationCard> branches, Context context) {
        this.context = context;

        this.branches=branches;
    }

    /**
     * The chosen branch is passed through AppConstants.currentBranch, not the intent. It is set
     * before the start call so the next screen finds it.
     */
    private void openFoodsMenu(int position, View v) {
        AppConstants.currentBranch=null;
        AppConstants.currentBranch=branches.get(position);
        Intent intent = new Intent(context, FoodsMenu.class);
        // NEW_TASK is needed because the stored context may not be an activity, and starting an
        // activity from a non-activity context without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return branches.size();
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final BranchAdapter.BranchHolder holder, @SuppressLint("RecyclerView") final int position) {

        if (branches.size()>0) {
            // Draws the gradient overlay above its sibling views in the card.
            holder.gradientView.bringToFront();

            holder.nameText.setText(branches.get(position).getName());
            // A recycled holder still runs the blink of the row it showed before.
            if (holder.blink != null) holder.blink.cancel();
            if (branches.get(position).isEnabled()) {
                holder.onlineStatusLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.online_background));
                holder.statusText.setText(context.getString(R.string.Online));
                //Set Status Blink
                Integer colorFrom =context.getResources().getColor(R.color.onlineBackColor);
                Integer colorTo = context.getResources().getColor(R.color.whiteTextColor);
                // Moves from the online background color to white over 1000 ms, and REVERSE brings
                // it back over the next 1000 ms. INFINITE keeps it going until cancel is called.
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.setDuration(1000);
                colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
                colorAnimation.setRepeatCount(ValueAnimator.INFINITE);
                // On each frame, updateTextColor writes the interpolated color into
                // statusIconText.
                colorAnimation.addUpdateListener(animator -> updateTextColor(holder, animator));
                colorAnimation.start();
                // Stored so that the cancel check at the top of the next bind of this holder can
                // stop it.
                holder.blink = colorAnimation;
                //end animation
            } else {
                holder.onlineStatusLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.meal_background));
                holder.statusText.setText(context.getString(R.string.Offline));
                // The animation for this holder was already cancelled above, so this fixed white
                // color is not overwritten on later frames.
                holder.statusIconText.setTextColor(context.getResources().getColor(R.color.whiteTextColor));
            }
                // A distance text of "0" hides the extra info row. Any other value is shown as its text.
                if (!branches.get(position).getDistanceText().equals("0")) {
                holder.mealLayout.setVisibility(View.VISIBLE);
                holder.distanceText.setText(branches.get(position).getDistanceText());
                holder.distanceIconText.setTextColor(Color.WHITE);
            } else {
                holder.mealLayout.setVisibility(View.GONE);
            }
            holder.branchImage.setImageDrawable( ContextCompat.getDrawable(context, R.drawable.branchimage));
            holder.branchImage.setImageUrl(branches.get(position).getIconUrl(), VolleySingleton.getInstance().getImageLoader());
            // Only the image is clickable, and the position captured here chooses the branch
            // passed on by openFoodsMenu.
            holder.branchImage.setOnClickListener(v -> openFoodsMenu(position,v));
        }

    }

    @Override
    public BranchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.branch_cardview, parent, false);

        return new BranchHolder(itemView,context);
    }



    /**
     * The animated value is an Integer holding an ARGB color, because ArgbEvaluator produced it
     * from two Integer colors.
     */
    private static void updateTextColor(BranchHolder holder, ValueAnimator animator) {
        holder.statusIconText.setTextColor((Integer)animator.getAnimatedValue());
    }

    /**
     * Finds views and applies typefaces once per holder. blink holds the status animation started
     * by the latest online bind, or null if this holder has never shown an online branch.
     */
    static class BranchHolder extends RecyclerView.ViewHolder{
        LinearLayout mealLayout,onlineStatusLayout;
        TextView nameText, statusText, statusIconText, distanceText, distanceIconText;
        View gradientView;
        NetworkImageView branchImage;
        Context context;
        ValueAnimator blink;

        BranchHolder(View view, Context context) {
            super(view);
            this.context=context;
            findViews();
            applyFonts();

        }

        private void findViews(){
          mealLayout= itemView.findViewById(R.id.mealLayout);
          onlineStatusLayout=itemView.findViewById(R.id.onlineStatusLayout);
          gradientView=itemView.findViewById(R.id.viewGradient);
          CardView branchCardView= itemView.findViewById(R.id.branchCardView);
          nameText= itemView.findViewById(R.id.txtBranchName);
          statusText=itemView.findViewById(R.id.txtStatus);
          statusIconText=itemView.findViewById(R.id.txtStatusIcon);
          distanceText=itemView.findViewById(R.id.txtDistance);
          distanceIconText=itemView.findViewById(R.id.txtDistanceIcon);
          branchImage=itemView.findViewById(R.id.imgBranch);

        }
        private void applyFonts(){
            Typeface textFont= Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");
            Typeface textfontLight= Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Light.ttf");
            Typeface iconFont=Typeface.createFromAsset(context.getAssets(), "razeghiapp.ttf");
            nameText.setTypeface(textFont);
            statusText.setTypeface(textfontLight);
            distanceText.setTypeface(textfontLight);
            statusIconText.setTypeface(iconFont);
            distanceIconText.setTypeface(iconFont);
        }
    }
}
