/*
 * Base RecyclerView adapter for version and extension lists. It owns the rows and their binding,
 * while subclasses decide what a row click, a switch click and a delete do. Rows are replaced all
 * at once through replaceList, and isLocalExtension decides on each bind whether the two switches
 * appear.
 */
package online.valvabex.common.versionAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import online.valvabex.progress.R;

/**
 * 版本、扩展列表：每行显示名称和大小，本地扩展另有“开启”“显示”两个开关
 */
public abstract class VersionListRecyclerAdapter extends RecyclerView.Adapter<VersionListRecyclerAdapter.ViewHolder> {

    /**
     * replaceList copies the elements into this list, so later changes to the caller's list do not
     * show until it is passed in again.
     */
    protected final List<VersionData> list = new ArrayList<>();

    /**
     * 是否为本地扩展列表（显示两个开关）
     */
    public boolean isLocalExtension = false;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.version_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VersionData data = list.get(position);
        holder.name.setText(data.getName());
        holder.size.setText(data.getSize());
        // Checked states are set on every bind because holders are reused; without this, a row
        // would show the state of the row that last used the holder.
        holder.enable.setChecked(data.isEnable());
        holder.show.setChecked(data.isShow());
        // isLocalExtension is read on every bind, so changing it takes effect only once rows are
        // rebound.
        int switchVisibility = isLocalExtension ? View.VISIBLE : View.GONE;
        holder.enable.setVisibility(switchVisibility);
        holder.show.setVisibility(switchVisibility);
        // Listeners are replaced on each bind and capture this row's data, so a recycled holder
        // never reports an earlier row.
        holder.itemView.setOnClickListener(v -> onItemClick(v, data));
        // Click listeners are used rather than checked-change listeners, so the setChecked calls
        // above do not trigger onSwitch. The switch has already toggled when onSwitch runs, and
        // the data's enable and show fields are left for the subclass to update.
        holder.enable.setOnClickListener(v -> onSwitch(v, data));
        holder.show.setOnClickListener(v -> onSwitch(v, data));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    protected abstract void onItemClick(View view, VersionData data);

    protected abstract void onSwitch(View view, VersionData data);

    public abstract void onItemDelete(VersionData data);

    public void replaceList(List<VersionData> data) {
        list.clear();
        list.addAll(data);
        // notifyDataSetChanged rebinds every visible row.
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView size;
        final SwitchCompat enable;
        final SwitchCompat show;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.version_list_name);
            size = itemView.findViewById(R.id.version_list_size);
            enable = itemView.findViewById(R.id.extension_list_enable);
            show = itemView.findViewById(R.id.extension_list_show);
        }
    }
}
