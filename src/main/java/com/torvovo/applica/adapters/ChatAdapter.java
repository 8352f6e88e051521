/*
 * Renders a conversation as chat bubbles in a RecyclerView, one row per ChatMessage. Binding picks
 * the side and colours from the message direction, then picks the body from the content type:
 * plain text, a file name with a type icon, or an image thumbnail loaded by Glide. The id and the
 * isSent flag drive a progress bar and a failure label. The consultant avatar is loaded into each
 * holder's own Glide target, and taps and long presses go to OnListItemListener.
 */
package com.torvovo.applica.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.torvovo.applica.R;
import com.torvovo.applica.models.ChatMessage;
import com.torvovo.applica.utils.FontAwesomeTextView;
import com.torvovo.applica.utils.Utilities;

import java.util.Collections;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MyViewHolder> {

    /**
     * Starts as an immutable empty list. The constructor replaces it with the caller's list, held
     * by reference, so changes to that list show once the caller notifies the adapter.
     */
    private List<ChatMessage> chatMessages = Collections.emptyList();
    private Context context;

    private OnListItemListener mListener;
    private LayoutInflater inflater = null;
    /**
     * Image source for the avatar shown beside messages not sent by this user; it is passed to
     * Glide as given.
     */
    private String consultantAvatar;


    public ChatAdapter(Context context, List<ChatMessage> messages, String logo,OnListItemListener mListener) {
        this.context = context;
        this.chatMessages = messages;
        this.mListener = mListener;
        consultantAvatar = logo;

        // The inflater is fetched once from the constructor's context and reused for every row.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.chatbubble, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        holder.mItem = chatMessages.get(position);
        final ChatMessage message = chatMessages.get(position);

        // Only the exact direction "self" is drawn as the user's own message: a red bubble on the
        // right, white text and no avatar. Any other value, including empty or null, gets the grey
        // left-hand bubble with black text and a visible avatar.
        if(!TextUtils.isEmpty(message.getDirection())&&message.getDirection().equals("self")){
            holder.rlMessage.setBackgroundResource(R.drawable.chat_bubble_red);
            holder.parent_layout.setGravity(Gravity.RIGHT);
            holder.parent_layout.setHorizontalGravity(Gravity.RIGHT);
            holder.msg.setTextColor(Color.WHITE);
            holder.faFileImage.setTextColor(Color.WHITE);
            holder.ivProfile.setVisibility(View.GONE);
            // Both branches convert the sent time to local time through the shared Utilities
            // instance.
            holder.sentDate.setText((Utilities.getInstance(context).getTimeInLocalTimeZone(message.getSentAt())));
        }
        else {
            holder.msg.setTextColor(Color.BLACK);
            holder.faFileImage.setTextColor(Color.BLACK);
            holder.rlMessage.setBackgroundResource(R.drawable.chat_bubble_grey);
            holder.parent_layout.setGravity(Gravity.LEFT);
            holder.parent_layout.setHorizontalGravity(Gravity.LEFT);
            holder.ivProfile.setVisibility(View.VISIBLE);
            holder.thumbnail_progressBar.setVisibility(View.GONE);
            holder.sentDate.setText((Utilities.getInstance(context).getTimeInLocalTimeZone(message.getSentAt())));


        }
        // An empty or null content type leaves the text, icon and thumbnail as the recycled view
        // last had them, and no click listeners are attached on this bind.
        if(!(TextUtils.isEmpty(message.getContentType()))){
            // Debug log for content that holds "JPG"; it has no effect on what is shown.
            if(message.getContent() != null && message.getContent().contains("JPG"))
                Log.d("message",message.toString());
            // Text messages hide the file icon and the thumbnail. An empty content leaves the
            // previous text in place.
            if(message.getContentType().equals("message"))
            {


                holder.faFileImage.setVisibility(View.GONE);
                holder.thumbnail_Image.setVisibility(View.GONE);
                if(!TextUtils.isEmpty(message.getContent())){
                    String msg=message.getContent();
                    // Only the text before the first "###" is shown. For example, "Hello###ref"
                    // displays "Hello", and "###" alone displays "". split takes a regex, but "###"
                    // has no special characters.
                    if(msg.contains("###")){
                        String[] msgData=msg.split("###", 2);
                        holder.msg.setText(msgData[0]);
                    }else {
                        holder.msg.setText(message.getContent());

                    }


                }
            }
            else if(message.getContentType().equals("file"))
            {
                // File messages first show the file name with a file icon. The branches below swap
                // the icon or replace the row with a thumbnail.
                holder.msg.setText(message.getFileName());
                holder.faFileImage.setVisibility(View.VISIBLE);
                if(message.getFileType()!=null){
                    // Any file type containing "image" becomes a thumbnail. The name and icon are
                    // hidden, and the thumbnail spinner runs until Glide reports success or
                    // failure.
                    if(message.getFileType().contains("image"))
                    {
                        holder.thumbnail_progressBar.setVisibility(View.VISIBLE);
                        holder.thumbnail_Image.setVisibility(View.VISIBLE);
                        holder.faFileImage.setVisibility(View.GONE);
                        holder.msg.setText("");
                        holder.progressBar.setVisibility(View.GONE);
                        holder.thumbnail_progressBar.setVisibility(View.VISIBLE);

                        // The file content is used as the image source. It is decoded at 700 by
                        // 700 and centre-cropped, with both the source and the result cached on
                        // disk.
                        Glide.with(context).load(message.getContent()).
                                override(700, 700).
                                diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop()
                                .dontAnimate().listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                holder.thumbnail_progressBar.setVisibility(View.GONE);
                                Log.d("glide","exception");

                                // Returning false in both callbacks lets Glide go on to set the
                                // result or the error state on the ImageView itself.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                holder.thumbnail_progressBar.setVisibility(View.GONE);
                                // Once a thumbnail has loaded, this holder is kept out of the
                                // recycling pool so its image is not handed to another message.
                                holder.setIsRecyclable(false);
                                Log.d("glide","resource ready");

                                return false;
                            }
                        }).
                                into(holder.thumbnail_Image);
                    }
                    else if(message.getFileType().equals("document"))
                    {
                        holder.thumbnail_Image.setVisibility(View.GONE);

                        // Document, spreadsheet and pdf types each get their own icon. The exact
                        // strings are compared, so any other value falls to the generic icon
                        // below.
                        holder.faFileImage.setText(R.string.fa_file_word_o);
                    }
                    else if(message.getFileType().equals("spreedsheet"))
                        holder.faFileImage.setText(R.string.fa_file_excel_o);
                    else if(message.getFileType().equals("pdf"))
                        holder.faFileImage.setText(R.string.fa_file_pdf_o);
                    else {
                        // Unknown types keep the generic icon and hide the thumbnail.
                        holder.faFileImage.setText(R.string.fa_file_o);
                        holder.thumbnail_Image.setVisibility(View.GONE);
                    }

                }
                else{
                    // A file with no type keeps the generic icon.
                    holder.faFileImage.setText(R.string.fa_file_o);
                }

            }
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap is forwarded only for a message that has an id, and only when a
                    // listener was given.
                    if(!TextUtils.isEmpty(message.getId()))
                    if(null != mListener){

                        mListener.onClickListItem(message);
                    }
                }
            });
            holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(TextUtils.isEmpty(message.getId()))
                        if(null != mListener){
                            mListener.onLongClickListItem(holder.mItem);
                        }
                    return false;
                }
            });




        }
        if(message.isSent())
        {
            holder.tvTextFailed.setVisibility(View.GONE);
        }
        else{
            holder.tvTextFailed.setVisibility(View.VISIBLE);
        }

        // An empty id marks a message still waiting for the server, which shows the progress bar.
        // Once the message has an id, the bar is hidden.
        if(!TextUtils.isEmpty(message.getId())){
            holder.progressBar.setVisibility(View.GONE);
        }else{
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        // This second check runs last and decides the progress bar: an unsent message shows the
        // failure label and no spinner, even without an id. For example, an empty id with sent
        // true gives the spinner only; an id with sent true gives neither; sent false gives only
        // the failure label.
        if(message.isSent())
        {
            holder.tvTextFailed.setVisibility(View.GONE);
        }
        else{
            holder.tvTextFailed.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
        }



        // The avatar is requested for every row, even rows whose avatar view is hidden. Its bitmap
        // reaches ivProfile through the holder's own target rather than through Glide's ImageView
        // handling.
        Glide.with(context).asBitmap().load(consultantAvatar).placeholder(R.drawable.ic_default_consultant).into(holder.target);

    }

    @Override
    public long getItemId(int position) {
        // Ids are only positions, so they are not tied to a message and shift when messages are
        // inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a holder only for the
        // position it was created for.
        return position;
    }

    @Override
    public int getItemCount() {
        return (chatMessages.size());
    }


    class MyViewHolder extends RecyclerView.ViewHolder implements ViewTreeObserver.OnPreDrawListener {
        private TextView msg;
        private TextView tvTextFailed;
        private LinearLayout layout;
        private LinearLayout parent_layout;
        private CircularImageView ivProfile;
        private ProgressBar progressBar;
        private FrameLayout rlMessage;
        private FontAwesomeTextView faFileImage;
        private ProgressBar thumbnail_progressBar;
        private ImageView thumbnail_Image;
        private TextView sentDate;
        private View mView;

        public MyViewHolder(View view) {
            super(view);
            mView = view;
            msg = view.findViewById(R.id.message_text);
            tvTextFailed = view.findViewById(R.id.tv_text_fail);
            layout = view.findViewById(R.id.bubble_layout);
            parent_layout = view.findViewById(R.id.bubble_layout_parent);
            ivProfile = view.findViewById(R.id.iv_profile);
            progressBar = view.findViewById(R.id.progress_bar);
            rlMessage = view.findViewById(R.id.rl_message);
            faFileImage = view.findViewById(R.id.message_file);
            thumbnail_Image=view.findViewById(R.id.thumbnail_image);
            thumbnail_progressBar=view.findViewById(R.id.thumbnailProgress);
            sentDate=view.findViewById(R.id.sentdate);



        }

        private ChatMessage mItem;


        /**
         * Receives the avatar bitmap and puts it into ivProfile. Clearing the load leaves the last
         * bitmap in place.
         */
        public CustomTarget target = new CustomTarget<Bitmap>() {
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }

            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                ivProfile.setImageBitmap(resource);
            }
        };


        @Override
        public boolean onPreDraw() {
            return false;
        }
    }

    public  interface OnListItemListener {

        void onLongClickListItem(ChatMessage item);
        void onClickListItem(ChatMessage item);
    }


}
