/*
 * Shows each command's name and text from the given list and turns a tap on a row into an SMS to
 * the tracker. The view holder wires the click, resolves the row's current adapter position and
 * hands that command to send. send takes the phone from the device given at construction and opens
 * the SMS app with the command's text already filled in. A missing app is reported with a toast.
 */
package com.app.rtt.viewer.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.deivcefragments.SmsCollection;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.lib.customtools.CustomTools;

import java.util.List;

/**
 * The SMS commands of the collection assigned to a tracker, in the info panel's SMS tab. A tap sends
 * the command's text to the tracker's phone number through the SMS app; a tracker without a number
 * calls the listener instead.
 */
public class SmsCommandAdapter extends RecyclerView.Adapter<SmsCommandAdapter.ViewHolder> {

    public interface OnPhoneEmptyListener {
        void onPhoneEmpty();
    }

    private final Context context;
    private final List<SmsCollection.SmsCommand> commands;
    private final Commons.DeviceInfo device;
    private final OnPhoneEmptyListener listener;

    public SmsCommandAdapter(Context context, List<SmsCollection.SmsCommand> commands, Commons.DeviceInfo device,
                             OnPhoneEmptyListener listener) {
        this.context = context;
        this.commands = commands;
        this.device = device;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sms_commannds_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The name goes in the title line; the raw command text is shown as the description, so
        // the user sees exactly what will be sent.
        holder.nameText.setText(commands.get(position).getName());
        holder.descText.setText(commands.get(position).getCommand());
    }

    @Override
    public int getItemCount() {
        return commands.size();
    }

    /**
     * The device's phone list is "phone,more,...": the first one is the tracker's own number.
     */
    private void send(SmsCollection.SmsCommand command) {
        // A null device or null phone gives "", and so does an empty phone string, because split
        // on "" yields [""]. For "123, 456" the result is "123".
        String phone = device != null && device.getPhone() != null ? device.getPhone().split(",")[0].trim() : "";
        if (phone.isEmpty()) {
            // The listener is optional: with none set, a tap on a tracker without a number does
            // nothing.
            if (listener != null)
                listener.onPhoneEmpty();
            return;
        }
        // ACTION_SENDTO with an smsto: URI limits the choice to messaging apps. Uri.encode keeps
        // characters such as '+' or spaces intact inside the URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phone)));
        intent.putExtra("sms_body", command.getCommand());
        // NEW_TASK lets the activity start even when the stored context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CustomTools.ShowToast(context, context.getString(R.string.app_open_error));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final TextView descText;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name_text);
            descText = itemView.findViewById(R.id.desc_text);
            // The row layout's more button is hidden here, so tapping the card is the only action.
            itemView.findViewById(R.id.more_button).setVisibility(View.GONE);
            itemView.findViewById(R.id.sms_card).setOnClickListener(view -> {
                // The position is read at click time, not bind time, so it stays right after
                // inserts or moves. NO_POSITION shows up while the row is being removed or laid
                // out.
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION)
                    send(commands.get(pos));
            });
        }
    }
}
