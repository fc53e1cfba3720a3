/*
 * Adapts a list of TextHolder notes to a RecyclerView. Each row is built in code as a full-width
 * TextView at 14sp in a font loaded from assets, and is bound by position to the note's text. The
 * list is held as given, so changes to it show only after the caller notifies the adapter.
 */
package app.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.model.TextHolder;

/**
 * Lists the notes of an app update, one text row per note.
 */
public class UpdateNoteAdapter extends RecyclerView.Adapter<UpdateNoteAdapter.NoteHolder> {
    private final List<TextHolder> notes;
    /**
     * Used only to reach the assets when rows are created.
     */
    private final Context context;

    public UpdateNoteAdapter(List<TextHolder> notes, Context context) {
        this.notes = notes;
        this.context = context;
    }

    @Override
    public NoteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView noteText = new TextView(parent.getContext());
        noteText.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        noteText.setGravity(Gravity.START);
        noteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The font is loaded each time a row is created, not each time one is bound.
        noteText.setTypeface(Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf"));
        return new NoteHolder(noteText);
    }

    @Override
    public void onBindViewHolder(NoteHolder holder, int position) {
        // The position indexes straight into notes, so getItemCount must match the list's current
        // size.
        holder.noteText.setText(notes.get(position).getText());
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    /**
     * Keeps a reference to the row's TextView so binding needs no view lookup.
     */
    static class NoteHolder extends RecyclerView.ViewHolder {
        final TextView noteText;

        NoteHolder(TextView noteText) {
            super(noteText);
            this.noteText = noteText;
        }
    }
}
