/*
 * Lists VideoItem tracks in a RecyclerView, each row showing a title and an hh:mm:ss duration. A
 * row's play button plays that track through the host AudioPickerActivity's mediaPlayer.
 * onCreateViewHolder inflates each row and attaches holderListener, and onBindViewHolder fills the
 * row from items. The play button toggles selectedHolder, the adapter-wide record of the playing
 * row: tapping the playing row stops and resets the player, and tapping another row clears the old
 * icon and loads the new track. Clicking the row layout or thumbnail goes through holderListener,
 * which returns the track's path, duration, id and title to the caller with RESULT_OK and finishes
 * the host.
 */
package app.picker.adapters;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrelio.raindrop.R;
import com.lorvalor.mediapickeraar.activities.AudioPickerActivity;

import java.io.IOException;
import java.util.List;

import media.picker.model.VideoItem;

public class AudioListAdapter extends RecyclerView.Adapter
{

    public AudioListAdapter(List<VideoItem> videos, Context context)
    {
        // The list is kept by reference, so getItemCount and binding always read the caller's
        // current list.
        this.items = videos;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
       // The cast holds because onCreateViewHolder only ever creates AudioViewHolder instances.
       AudioViewHolder videoHolder = (AudioViewHolder) holder;

       //Get the item.
       VideoItem videoItem = items.get(position);

       // The play click reads item.id from here, and the pick listener returns this item.
       videoHolder.item = videoItem;

        // The title is shown and returned as the title extra when a track is
        // picked.
        String title = videoItem.title;
        videoHolder.titleView.setText(title);

        //Get the duration in seconds
        int durationSecs = videoItem.duration / 1000;

        // For 3,725,000 ms: 3725 s gives hours 1, minutes 62 % 60 = 2 and seconds 5, shown as
        // 01:02:05.
        int hours = durationSecs / (60 * 60);
        int minutes = (durationSecs / 60) % 60;
        int seconds = durationSecs % 60;

        // %02d pads to at least two digits; 100 hours or more print in full, as in 100:00:00.
        String durationText = String.format("%02d:%02d:%02d", hours, minutes, seconds);

        videoHolder.durationView.setText(durationText);

        // The play click compares this value with selectedHolder.position to tell whether the
        // tapped row is the one already playing.
        videoHolder.position = position;
    }

    /**
     * RecyclerView binds through this payload overload, so every bind, scrolling included, fills
     * the row through the two-argument method and then replays the fall-down animation; the
     * payload list is not read.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List list)
    {
        AudioViewHolder viewHolder = (AudioViewHolder) holder;
        onBindViewHolder(viewHolder, position);

        Animation fallDown = AnimationUtils.loadAnimation(viewHolder.rootView.getContext(), R.anim.mp_item_fall_down);
        viewHolder.rootView.startAnimation(fallDown);

        Log.d("AudioListAdapter", "Bind:" + position);
    }

    /**
     * Looks up the row's views once per inflated row, stores the bound item and position, and
     * wires the play button and the two pick targets.
     */
    public class AudioViewHolder extends RecyclerView.ViewHolder
    {
        public View rootView;
        public ImageView thumbnailView;
        public TextView titleView;
        public TextView durationView;
        public ImageView playButton;
        public LinearLayout mainLayout;
        public VideoItem item;
        public int position;

        //Listener that gets triggered on clicks.
        public AudioClickListener listener;

        public AudioViewHolder(View itemView)
        {
            super(itemView);

            this.rootView = itemView;

            this.thumbnailView = itemView.findViewById(R.id.audioitem_image);
            this.titleView = itemView.findViewById(R.id.audioitem_title);
            this.durationView = itemView.findViewById(R.id.audioitem_duration);
            this.playButton = itemView.findViewById(R.id.audioitem_playbut);
            this.mainLayout = itemView.findViewById(R.id.audioitem_main);

            this.playButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // selectedHolder is shared by all rows, so it names the single row the adapter
                    // treats as playing, or null.
                    if (selectedHolder != null) {
                        // A tap on the playing row acts as stop: the icon goes back, the selection
                        // clears and the player is stopped and reset; the return keeps the track
                        // from being loaded again.
                        if(selectedHolder.position == position)
                        {
                            selectedHolder.setPlaying(false);
                            selectedHolder = null;

                            AudioPickerActivity host = (AudioPickerActivity) AudioListAdapter.this.host;
                            host.mediaPlayer.stop();
                            host.mediaPlayer.reset();
                            return;
                        }
                        else
                        {
                            // Only the old row's icon is reset here; the player itself is stopped
                            // and reset in the try block below.
                            selectedHolder.setPlaying(false);
                        }
                    }

                    // AudioViewHolder.this is needed because a plain this would be the anonymous
                    // click listener.
                    selectedHolder = AudioViewHolder.this;
                    selectedHolder.setPlaying(true);

                    //Load the clicked track into the host's player.
                    AudioPickerActivity activity = (AudioPickerActivity) host;
                    try
                    {
                        // reset puts the player back in the idle state, the only state in which
                        // setDataSource may be called, so both calls run before each new track.
                        activity.mediaPlayer.stop();
                        activity.mediaPlayer.reset();
                        // The track is opened by its MediaStore audio id, not by path. A missing
                        // track throws FileNotFoundException, which is an IOException, and the row
                        // returns to the stopped state.
                        ParcelFileDescriptor descriptor = activity.getContentResolver().openFileDescriptor(
                                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.id), "r");
                        activity.mediaPlayer.setDataSource(descriptor.getFileDescriptor());
                        // The player holds its own copy of the descriptor once setDataSource returns.
                        descriptor.close();
                        // prepare() blocks until the source is ready; this handler only prepares
                        // the track and never calls start().
                        activity.mediaPlayer.prepare();
                    }
                    catch (IOException e)
                    {
                        // selectedHolder is this row at this point, so clearing it leaves no row
                        // selected.
                        e.printStackTrace();
                        selectedHolder.setPlaying(false);
                        selectedHolder = null;
                    }
                }
            });

            /** When the entire layout is clicked, make sure to fire this. */
            mainLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // listener is set by onCreateViewHolder right after the holder is built,
                    // before the row can be clicked.
                    listener.onAudioPicked(AudioViewHolder.this);
                }
            });

            // The thumbnail picks the track just as a click on the main layout does.
            thumbnailView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onAudioPicked(AudioViewHolder.this);
                }
            });
        }

        /**
         * Sets {@link #playButton}'s image to an animated vector drawable showing
         * the playing or the stopped state and starts its animation.
         * */
        public void setPlaying(boolean isPlayingNow)
        {
            Drawable drawable = isPlayingNow
                    ? itemView.getContext().getDrawable(R.drawable.playbut_anim03)
                    : itemView.getContext().getDrawable(R.drawable.playbut_anim04);

            playButton.setImageDrawable(drawable);
            // Both drawables must be animated vector drawables for this cast; each call swaps in a
            // fresh drawable and starts its animation.
            AnimatedVectorDrawable avd = (AnimatedVectorDrawable)drawable;
            avd.start();
        }
    }

    /**
     * One instance is shared by every holder this adapter creates.
     */
    public AudioClickListener holderListener = new AudioClickListener()
    {
        @Override
        public void onAudioPicked(AudioViewHolder obj)
        {
            //Return the picked track to the caller.
            Activity activity = (AudioPickerActivity) host;
            VideoItem picked = obj.item;
            Intent intent = new Intent();
            // The caller reads the result by these extra names: path, duration, id and title.
            intent.putExtra("path", picked.path);
            intent.putExtra("duration", picked.duration);
            intent.putExtra("id", picked.id);
            intent.putExtra("title", picked.title);
            activity.setResult(Activity.RESULT_OK, intent);
            // setResult must come before finish for the result to reach the caller.
            activity.finish();
        }
    };

    /**
     * Null whenever no row is playing; set and cleared only by the play button handler.
     */
    public AudioViewHolder selectedHolder;

    /**
     * Receives the holder of the clicked row, so the handler can read its bound item.
     */
    public interface AudioClickListener
    {
        public void onAudioPicked(AudioViewHolder holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the view itself; passing parent still
        // applies the layout's parameters.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_audio_pick, parent, false);
        AudioViewHolder holder = new AudioViewHolder(view);

        holder.listener = holderListener;
        return holder;
    }

    /**
     * The click handlers cast this to AudioPickerActivity, so it must be that activity by the time
     * a row is tapped.
     */
    public AudioPickerHost host;

    public List<VideoItem> items;

    /**
     * Declares no members; it only serves as the type of host.
     */
    public static interface AudioPickerHost
    {
    }





}
