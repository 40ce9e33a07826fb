/*
 * Builds the grid of parameter cards for one tracked device. Each TopSheetParam becomes a row: its
 * title comes from the param, and getParamValue finds its value in the user info, the device's
 * hardware JSON or the matching entry in the shared deviceModels list. updateItems changes the
 * params list in place. setExpanded switches between a three-row preview and the full list, and
 * updateDevice swaps the device being shown. A row click reports the param and its adapter
 * position through OnItemClickListener.
 */
package com.app.rtt.viewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.settings.dao.TopSheetParam;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.R;
import com.lib.logger.Logger;

import java.util.List;

import org.json.JSONObject;

public class CardsGridItemAdapter extends RecyclerView.Adapter<CardsGridItemAdapter.ParamViewHolder> {

    /**
     * This is the same list object the caller passed in, so when updateItems clears and refills it
     * the caller sees those changes too.
     */
    private final List<TopSheetParam> params;
    private final Context context;
    private Commons.DeviceInfo dev;
    private boolean expanded = false;
    DeviceModel device;
    /**
     * getParamValue locks on this list while scanning it, so code that changes it from another
     * thread should hold the same lock.
     */
    private List<DeviceModel> deviceModels;


    public interface OnItemClickListener {
        void onItemClick(TopSheetParam param, int position);
    }

    private final OnItemClickListener listener;

    public CardsGridItemAdapter(Context context, List<TopSheetParam> params,
                                Commons.DeviceInfo dev, DeviceModel device,List<DeviceModel> deviceModels,
                                OnItemClickListener listener) {
        this.context = context;
        this.params = params;
        this.dev = dev;
        this.device = device;
        this.deviceModels = deviceModels;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ParamViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.top_panel_item, parent, false);
        return new ParamViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ParamViewHolder holder, int position) {
        TopSheetParam param = params.get(position);
        holder.bind(param);
    }

    /**
     * Clears before copying, so newParams must be a different list object from params; passing the
     * same list would empty it first and leave the grid blank.
     */
    public void updateItems(List<TopSheetParam> newParams) {
        params.clear();
        params.addAll(newParams);
        notifyDataSetChanged();
    }

    public void setExpanded(boolean expanded) {
        if (this.expanded != expanded) {
            this.expanded = expanded;
            notifyDataSetChanged();
        }
    }

    /**
     * Only swaps the references and sends no notify, so visible rows show the new device's values
     * only after the next rebind, such as from updateItems or a real change through setExpanded.
     */
    public void updateDevice(Commons.DeviceInfo dev, DeviceModel device) {
        this.dev = dev;
        this.device = device;
    }

    @Override
    public int getItemCount() {

        // The collapsed grid shows at most three rows. With 5 params this returns 3 when collapsed
        // and 5 when expanded, with 2 params it returns 2 either way, and an empty list gives 0.
        if (params.size() == 0) {
            return 0;
        } else if (params.size() < 3) {
            return  params.size();
        } else if (expanded) {
            return params.size();
        } else {
            return Math.min(3, params.size());
        }
    }

    public String getParamValue(TopSheetParam param) {
        try {
            if (param.getItemCode() == null) {
                return "";
            }
            String itemKey = param.getItemCode();

            // User info — only if device info available
            if (itemKey.equalsIgnoreCase("username") ||
                    itemKey.equalsIgnoreCase("device") ||
                    itemKey.equalsIgnoreCase("devname")) {
                if (dev == null) {
                    return "";
                }
                switch (itemKey) {
                    case "username":
                        if (dev.getLink() == null) {
                            return dev.GetUsername();
                        }
                        return "-";
                    case "device":
                        return dev.GetModel() != null ? dev.GetModel() : "-";
                    case "devname":
                        return dev.GetDeviceName();
                }
                return "";
            }

            // This check comes before the null and enabled checks on device, so the active-state
            // text is requested even when device is null or disabled.
            if (itemKey.equalsIgnoreCase("diff_time")) {
                return Commons.getTrackerActiveState(context,device);
            }

            if (device == null || !device.isEnabled()) {
                return "";
            }
            // Device data, only if loaded
            JSONObject hwJson = Commons.GetDeviceData(context, 1, device.getCode());

            if (hwJson == null) {
                return "";
            }

            DeviceModel dev_tracker;
            // Takes the first entry in deviceModels whose code equals the current device's code.
            synchronized (deviceModels) {
                dev_tracker = null;
                for (DeviceModel m : deviceModels) {
                    if (m.getCode().equals(device.getCode())) {
                        dev_tracker = m;
                        break;
                    }
                }
            }

            if (dev_tracker == null) {
                return "-";
            }
            // When getGpslbs() equals "s" in any case and both coordinates are exactly 1.1, every
            // param, battery included, shows "-".
            if(dev_tracker.getGpslbs().equalsIgnoreCase("s") && dev_tracker.getLatitude()==1.1 && dev_tracker.getLongitude()==1.1) {
                return "-";
            }
            if (itemKey.equalsIgnoreCase("battery") && dev_tracker != null) {
               return dev_tracker.getBattery(context);
            }
            // Any other code is looked up in the hardware JSON using the code exactly as stored,
            // so case matters here, and a key that is not present gives "-".
            return hwJson.optString(itemKey, "-");

        } catch (Exception e) {
            Logger.e("TopSheetAdapter", "Error parsing param " + param.getItemCode(), e, false);
            return "";
        }
    }

    class ParamViewHolder extends RecyclerView.ViewHolder {
        TextView paramValue;
        TextView paramMeasure;
        TextView paramTitle;

        public ParamViewHolder(@NonNull View itemView) {
            super(itemView);
            paramValue = itemView.findViewById(R.id.item_value);
            paramMeasure = itemView.findViewById(R.id.item_measure);
            paramTitle = itemView.findViewById(R.id.item_title);
            // The position is read at click time rather than at bind, so a row that has moved
            // still reports its current param. NO_POSITION, which appears while the row is being
            // removed or layout is pending, is skipped.
            itemView.setOnClickListener(v -> {
                int pos = getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && listener != null) {
                    listener.onItemClick(params.get(pos), pos);
                }
            });

        }

        void bind(TopSheetParam param) {
            // header
            if (param.isHeaderShow()) {
                paramTitle.setVisibility(View.VISIBLE);
                paramTitle.setText(param.getParamString(context));
            } else {
                paramTitle.setVisibility(View.GONE);
            }
            String text = getParamValue(param);
            // Empty or blank results, such as those for a missing device or a failed lookup, are
            // shown as "-" so the value cell is never blank.
            if(text.trim().isEmpty()) {
                text="-";
            }
            paramValue.setText(text);
        }

    }

}
