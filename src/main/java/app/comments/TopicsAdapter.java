/*
 * Shows a list of topic labels in a RecyclerView, one topics_layout row per element. The host
 * activity is used only as the inflation context. onCreateViewHolder inflates a row whose label
 * TextView TopicViewHolder looks up, and onBindViewHolder casts the holder and hands it to bind,
 * which sets that label from the element at the position.
 */
package app.comments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import beltavel.main.R;
import beltavel.main.profile.ProfileDetailActivity;

public class TopicsAdapter extends RecyclerView.Adapter{

    /**
     * Elements must be CharSequence; bind casts each one.
     */
    ArrayList topics;
    ProfileDetailActivity activity;



    public class TopicViewHolder extends RecyclerView.ViewHolder {

        TextView label;
        public TopicViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.topics);
        }

    }

    public TopicsAdapter(ProfileDetailActivity activity, ArrayList topics) {
        this.activity = activity;
        // The list is kept by reference, so the caller's list is what the adapter reads.
        this.topics = topics;
    }

    public void bind(TopicsAdapter.TopicViewHolder holder, final int position) {
        CharSequence label = (CharSequence) topics.get(position);
        holder.label.setText(label);

    }

    @Override
    public TopicsAdapter.TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.topics_layout,parent,false);
        return new TopicViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((TopicViewHolder) holder,position);
    }

}
